// Stand-in for Immersive Railroading's RailSettings. Holds only what Railways Untold calls.
package cam72cam.immersiverailroading.items.nbt;

import java.util.function.Consumer;

import cam72cam.immersiverailroading.library.Gauge;
import cam72cam.immersiverailroading.library.TrackDirection;
import cam72cam.immersiverailroading.library.TrackItems;
import cam72cam.immersiverailroading.library.TrackPositionType;
import cam72cam.immersiverailroading.library.TrackSmoothing;
import cam72cam.mod.item.ItemStack;

/** The settings a track blueprint builds with. Immutable; {@link #with} makes a changed copy. */
public class RailSettings {
    public final Gauge gauge;
    public final String track;
    public final TrackItems type;
    /** Straight: cells including both ends. Turn and switch: the radius plus one. */
    public final int length;
    public final float degrees;
    public final float curvosity;
    public final TrackPositionType posType;
    public final TrackSmoothing smoothing;
    public final TrackDirection direction;
    /** Drawn on top of the bed; no block is placed for it. */
    public final ItemStack railBed;
    /** Placed under the track where nothing supports it. */
    public final ItemStack railBedFill;
    public final boolean isPreview;
    public final boolean isGradeCrossing;

    private RailSettings(Mutable m) {
        this.gauge = m.gauge;
        this.track = m.track;
        this.type = m.type;
        this.length = m.length;
        this.degrees = m.degrees;
        this.curvosity = m.curvosity;
        this.posType = m.posType;
        this.smoothing = m.smoothing;
        this.direction = m.direction;
        this.railBed = m.railBed;
        this.railBedFill = m.railBedFill;
        this.isPreview = m.isPreview;
        this.isGradeCrossing = m.isGradeCrossing;
    }

    /**
     * The settings stored on a blueprint stack. The stand-in's stacks store none, so every stack
     * reads a new blueprint's settings: a 10-cell standard-gauge straight with no bed.
     */
    public static RailSettings from(ItemStack stack) {
        return new RailSettings(new Mutable());
    }

    public RailSettings with(Consumer<Mutable> changes) {
        Mutable mutable = new Mutable(this);
        changes.accept(mutable);
        return new RailSettings(mutable);
    }

    /** The settings' fields, open for change. */
    public static class Mutable {
        public Gauge gauge = Gauge.from(Gauge.STANDARD);
        public String track = "default";
        public TrackItems type = TrackItems.STRAIGHT;
        public int length = 10;
        public float degrees = 90;
        public float curvosity = 1;
        public TrackPositionType posType = TrackPositionType.FIXED;
        public TrackSmoothing smoothing = TrackSmoothing.BOTH;
        public TrackDirection direction = TrackDirection.NONE;
        public ItemStack railBed = ItemStack.EMPTY;
        public ItemStack railBedFill = ItemStack.EMPTY;
        public boolean isPreview;
        public boolean isGradeCrossing;

        Mutable() {
        }

        Mutable(RailSettings s) {
            gauge = s.gauge;
            track = s.track;
            type = s.type;
            length = s.length;
            degrees = s.degrees;
            curvosity = s.curvosity;
            posType = s.posType;
            smoothing = s.smoothing;
            direction = s.direction;
            railBed = s.railBed;
            railBedFill = s.railBedFill;
            isPreview = s.isPreview;
            isGradeCrossing = s.isGradeCrossing;
        }
    }
}
