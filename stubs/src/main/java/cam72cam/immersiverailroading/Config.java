// Stand-in for Immersive Railroading's Config. Holds only what Railways Untold calls.
package cam72cam.immersiverailroading;

/** IR's configuration, with IR's defaults; a host or test may change the values. */
public class Config {
    public static class ConfigDamage {
        /** Track must stand on solid blocks (up to {@link ConfigBalance#trackFloatingPercent} may float). */
        public static boolean requireSolidBlocks = true;
    }

    public static class ConfigBalance {
        /** The fraction of a piece's cells that may lack support when solid blocks are required. */
        public static double trackFloatingPercent = 0.05;
    }
}
