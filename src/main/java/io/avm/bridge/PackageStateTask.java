/*
 * Holds SharedPreferences, a key and a PackageInfo in public final fields, set once by the
 * constructor, next to a native run method, so the task can be queued on a Handler or executor.
 */
package io.avm.bridge;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

public final class PackageStateTask implements Runnable {
    static { np.dcc.protect.EntryPoint.stub(5); }

    public final SharedPreferences prefs;
    public final String key;
    public final PackageInfo info;

    /**
     * Stores the three references exactly as given, with no null checks.
     */
    public PackageStateTask(final SharedPreferences prefs, final String key,
                            final PackageInfo info) {
        this.prefs = prefs;
        this.key = key;
        this.info = info;
    }

    @Override
    public final native void run();
}
