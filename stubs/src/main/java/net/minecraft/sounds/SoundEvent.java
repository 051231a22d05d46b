// Stand-in for Minecraft's SoundEvent: a sound by id. Holds only what Railways Untold calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public record SoundEvent(ResourceLocation location) {}
