/*
 * Holds a PackageStateTask and a JSONObject in public final fields, set once by the constructor,
 * next to a native run method that any thread can call.
 */
package io.avm.bridge;

import org.json.JSONObject;

public final class JsonTaskRunnable implements Runnable {
    static { np.dcc.protect.EntryPoint.stub(27); }

    public final PackageStateTask task;
    public final JSONObject json;

    public JsonTaskRunnable(final PackageStateTask task, final JSONObject json) {
        this.task = task;
        this.json = json;
    }

    @Override
    public final native void run();
}
