/*
 * Declares a single static native method that takes an Activity, so its body runs in native code.
 */
package io.avm.bridge;

import android.app.Activity;

public final class ActivityHelper {
    static { np.dcc.protect.EntryPoint.stub(4); }

    public static native void g(Activity activity);
}
