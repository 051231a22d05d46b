// Stand-in for Architectury's ExtendedMenuProvider. Holds only what Railways Untold calls.
package dev.architectury.registry.menu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.MenuProvider;

/** A menu provider that also writes the extra data the client needs to build its side of the menu. */
public interface ExtendedMenuProvider extends MenuProvider {
    void saveExtraData(FriendlyByteBuf buf);
}
