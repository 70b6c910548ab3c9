/*
 * Immutable display settings stored as indexes into fixed option tables. The constructor turns any
 * out-of-range index into 0, the automatic or unlimited entry, so the accessors can index the
 * tables directly.
 */
package org.rennobex.tlc;

/** Display settings: resolution, aspect ratio, frame limit and frame counter. */
final class DisplayOptions {
    /**
     * Entry 0 is automatic.
     */
    private static final int[] HEIGHTS = { 0, 480, 540, 720, 900, 1080, 1200, 1440 };
    private static final String[] ASPECTS = { "Auto", "4:3", "5:4", "3:2", "16:10", "16:9", "21:9" };
    /**
     * Entry 0 means no frame limit.
     */
    private static final int[] LIMITS = { 0, 30, 60 };

    static final int RESOLUTIONS = HEIGHTS.length;
    static final int ASPECT_RATIOS = ASPECTS.length;
    static final int FRAME_LIMITS = LIMITS.length;

    static final DisplayOptions DEFAULT = new DisplayOptions(0, 0, 0, false);

    final int resolution;
    final int aspect;
    final int limit;
    final boolean counter;

    DisplayOptions(int resolution, int aspect, int limit, boolean counter) {
        // Example: a stored resolution of 9 becomes 0.
        this.resolution = index(resolution, RESOLUTIONS);
        this.aspect = index(aspect, ASPECT_RATIOS);
        this.limit = index(limit, FRAME_LIMITS);
        this.counter = counter;
    }

    /** 0 means automatic. */
    int height() { return HEIGHTS[resolution]; }

    int framesPerSecond() { return LIMITS[limit]; }

    /**
     * Label methods do not clamp; they expect an index below the matching count.
     */
    static String resolutionLabel(int value) {
        return value == 0 ? "Auto" : HEIGHTS[value] + "p";
    }

    static String aspectLabel(int value) { return ASPECTS[value]; }

    static String limitLabel(int value) {
        return value == 0 ? "Unlimited" : LIMITS[value] + " FPS";
    }

    private static int index(int value, int count) {
        return value >= 0 && value < count ? value : 0;
    }
}
