// Stand-in for Minecraft's SoundEvents. Holds only what Railways Untold calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent ANVIL_PLACE = new SoundEvent(new ResourceLocation("block.anvil.place"));

    private SoundEvents() {}
}
