// Stand-in for Immersive Railroading's RailInfo. Holds only what Railways Untold calls.
package cam72cam.immersiverailroading.util;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import cam72cam.immersiverailroading.items.nbt.RailSettings;
import cam72cam.immersiverailroading.library.SwitchState;
import cam72cam.immersiverailroading.track.BuilderBase;
import cam72cam.immersiverailroading.track.BuilderCubicCurve;
import cam72cam.immersiverailroading.track.BuilderStraight;
import cam72cam.immersiverailroading.track.BuilderSwitch;
import cam72cam.immersiverailroading.track.BuilderTurn;
import cam72cam.mod.math.Vec3i;
import cam72cam.mod.world.World;

/** One track piece: its settings, where it starts, where a custom piece ends, and its switch state. */
public class RailInfo {
    public final RailSettings settings;
    public final PlacementInfo placementInfo;
    /** The end of a CUSTOM piece (its yaw points back along the piece); null for other kinds. */
    @Nullable
    public final PlacementInfo customInfo;
    public final SwitchState switchState;
    public final SwitchState switchForced;
    public final double tablePos;

    public RailInfo(RailSettings settings, PlacementInfo placementInfo, @Nullable PlacementInfo customInfo,
                    SwitchState switchState, SwitchState switchForced, double tablePos) {
        this.settings = settings;
        this.placementInfo = placementInfo;
        this.customInfo = customInfo;
        this.switchState = switchState;
        this.switchForced = switchForced;
        this.tablePos = tablePos;
    }

    public RailInfo withSettings(Consumer<RailSettings.Mutable> changes) {
        return new RailInfo(settings.with(changes), placementInfo, customInfo, switchState, switchForced, tablePos);
    }

    /** The builder of this piece with its placement position taken in block {@code pos}. */
    public BuilderBase getBuilder(World world, Vec3i pos) {
        return switch (settings.type) {
            case STRAIGHT -> new BuilderStraight(this, world, pos);
            case TURN -> new BuilderTurn(this, world, pos);
            case SWITCH -> new BuilderSwitch(this, world, pos);
            case CUSTOM -> new BuilderCubicCurve(this, world, pos);
        };
    }
}
