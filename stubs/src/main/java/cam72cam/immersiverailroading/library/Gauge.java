// Stand-in for Immersive Railroading's Gauge. Holds only what Railways Untold calls.
package cam72cam.immersiverailroading.library;

/** A track gauge in metres; everything IR builds scales with it against standard gauge. */
public final class Gauge {
    public static final double STANDARD = 1.435;

    private final double value;

    private Gauge(double value) {
        this.value = value;
    }

    public static Gauge from(double gauge) {
        if (!(gauge > 0)) {
            throw new IllegalArgumentException("Not a gauge: " + gauge);
        }
        return new Gauge(gauge);
    }

    /** The gauge against standard gauge (1.0 for 1.435 m). */
    public double scale() {
        return value / STANDARD;
    }

    @Override
    public String toString() {
        return value + "m";
    }
}
