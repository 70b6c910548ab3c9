/*
 * Stand-in for the protector's loader, whose native library cannot be had. Nothing is loaded:
 * the classes that call it keep their native bodies unresolved.
 */
package np.dcc.protect;

public final class EntryPoint {
    private EntryPoint() {
    }

    /** The real loader binds the natives of the calling class; this one loads nothing. */
    public static void stub(int index) {
    }
}
