/*
 * Static helpers, most of them native, over an Activity, JSON objects, Uri values and strings,
 * plus shared constants and a main-thread Handler.
 */
package io.avm.bridge;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public final class StorageBridge {
    static { np.dcc.protect.EntryPoint.stub(7); }

    /**
     * These names are read from StringTable by index during class initialization, after the static
     * block above has run.
     */
    public static final String prefsName = StringTable.get(3);
    public static final String configKey = StringTable.get(272);
    public static final String tokenKey = StringTable.get(273);
    /**
     * Bound to the main Looper, so any Runnable posted to it runs on the UI thread, whatever
     * thread posts it.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The public entry point to the private native c.
     */
    public static String decode(String s) { return c(s); }
    public static native void b();
    public static native void g(Activity activity);
    public static native void d(JSONObject json, String key, int value);
    public static native void h(JSONObject json, String key);
    public static native JSONObject e(String text);
    public static native JSONObject i(String base, String token);
    public static native Uri f(String json);
    private static native String c(String s);
}
