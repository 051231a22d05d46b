// Stand-in for Immersive Railroading's IRItems. Holds only what Railways Untold calls.
package cam72cam.immersiverailroading;

import cam72cam.mod.item.CustomItem;

/** IR's items. IR's blocks register together with them, as IR registers both when it loads. */
public final class IRItems {
    public static final CustomItem ITEM_TRACK_BLUEPRINT = new CustomItem(IRBlocks.MODID, "item_rail");

    static {
        // Loading IR's items loads its blocks too.
        java.util.Objects.requireNonNull(IRBlocks.BLOCK_RAIL);
    }

    private IRItems() {}
}
