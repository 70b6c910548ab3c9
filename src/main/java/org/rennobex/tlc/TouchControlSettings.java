/*
 * Holds the touch-control tuning values and persists them in a private shared-preferences file.
 * Each percentage sits in an array slot chosen by its enum ordinal and is clamped to that entry's
 * range whenever it is set, including on load; the two flags are stored alongside under fixed
 * keys.
 */
package org.rennobex.tlc;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

final class TouchControlSettings {
    /**
     * Each entry carries its preference key, a display label and the inclusive range that set
     * clamps to; the default of 100 lies inside every range.
     */
    enum Percent {
        CAMERA("cameraSensitivity","Swipe and right stick turn speed",40,200),
        STICK("stickSize","Stick size",70,130),
        OPACITY("controlOpacity","Button opacity",30,100),
        HEALTH("healthSize","Health and Will bar size",80,160),
        MAP("mapSize","Minimap size",80,160),
        SUBTITLES("subtitleSize","Subtitle size",85,140);

        final String key,label; final int min,max;
        Percent(String key,String label,int min,int max) { this.key=key; this.label=label; this.min=min; this.max=max; }
    }

    private final int[] percentages=new int[Percent.values().length];
    boolean invertCamera;
    boolean autoSprint=true;

    TouchControlSettings() { Arrays.fill(percentages,100); }
    TouchControlSettings(SharedPreferences preferences) {
        // Loading goes through set, so a stored CAMERA value of 250 comes back as 200.
        for (Percent setting:Percent.values()) set(setting,preferences.getInt(setting.key,100));
        invertCamera=preferences.getBoolean("invertCamera",false); autoSprint=preferences.getBoolean("autoSprint",true);
    }
    static SharedPreferences preferences(Context context) { return context.getSharedPreferences("touch-controls",0); }
    int get(Percent setting) { return percentages[setting.ordinal()]; }
    void set(Percent setting,int value) {
        percentages[setting.ordinal()]=Math.max(setting.min,Math.min(setting.max,value));
    }
    void save(SharedPreferences preferences) {
        SharedPreferences.Editor editor=preferences.edit();
        for (Percent setting:Percent.values()) editor.putInt(setting.key,get(setting));
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // save does not wait for the write.
        editor.putBoolean("invertCamera",invertCamera).putBoolean("autoSprint",autoSprint).apply();
    }
}
