/*
 * Groups three static native functions that take strings; being abstract, the class cannot be
 * instantiated directly.
 */
package io.avm.bridge;

public abstract class NativeHelper {
    static { np.dcc.protect.EntryPoint.stub(26); }

    public static native int a(String first, String second);
    public static native String[] b(String list);
    public static native String c(String key);
}
