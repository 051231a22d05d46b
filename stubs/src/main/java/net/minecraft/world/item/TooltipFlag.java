// Stand-in for Minecraft's TooltipFlag. Holds only what Railways Untold calls.
package net.minecraft.world.item;

/**
 * No methods here; Minecraft's TooltipFlag has isAdvanced.
 */
public interface TooltipFlag {

}
