/*
 * Reads and writes launch settings from two private preference files: graphics output in one, and
 * the profile of field of view, audio and graphics flags in the other. Audio and graphics flags
 * use a queue and acknowledge pair: queued values are also kept as pending until the same values
 * are acknowledged. Values the game reports are ignored while a pending value exists.
 */
package org.rennobex.tlc;

import android.content.Context;
import android.content.SharedPreferences;

/** Stores output settings and the launcher profile in separate preference files. */
final class LaunchPreferences {
    static final int CAS_DEFAULT_STRENGTH = 50;
    static final int FOV_DEFAULT = 90, FOV_MIN = 70, FOV_MAX = 120;
    static final int AUDIO_DEFAULTS = 5918780;
    static final int GRAPHICS_DEFAULTS = 76287;

    private static final String AUDIO = "audio", GRAPHICS = "graphics";
    private final SharedPreferences output, profile;

    LaunchPreferences(Context context) {
        output = context.getSharedPreferences("graphics-output", Context.MODE_PRIVATE);
        profile = context.getSharedPreferences("launcher-profile", Context.MODE_PRIVATE);
    }

    int scale() {
        return output.getInt("scale", 100);
    }

    boolean casEnabled() {
        // Without an explicit enabled flag, a stored strength above zero counts as enabled.
        return output.getBoolean("cas-enabled", output.getInt("cas", 0) > 0);
    }

    int sharpness() {
        int stored = output.getInt("cas", 0);
        // Strength is capped at 100, and a missing or non-positive value falls back to the
        // default; for example, 140 gives 100 and 0 gives 50.
        return stored > 0 ? Math.min(stored, 100) : CAS_DEFAULT_STRENGTH;
    }

    int activeSharpness() {
        return casEnabled() ? sharpness() : 0;
    }

    boolean antialiasing() {
        return output.getBoolean("fxaa", false);
    }

    DisplayOptions displayOptions() {
        return new DisplayOptions(output.getInt("resolution", 0), output.getInt("aspect", 0),
                output.getInt("fps-limit", 0), output.getBoolean("fps-counter", false));
    }

    int gameplayFov() {
        // Clamped on read but not on write, so a stored 150 reads as 120.
        return Math.max(FOV_MIN, Math.min(FOV_MAX, profile.getInt("gameplay-fov", FOV_DEFAULT)));
    }

    void setGameplayFov(int degrees) {
        profile.edit().putInt("gameplay-fov", degrees).apply();
    }

    int audio() {
        return profile.getInt(AUDIO, AUDIO_DEFAULTS);
    }

    int graphics() {
        return profile.getInt(GRAPHICS, GRAPHICS_DEFAULTS);
    }

    int pendingAudio() {
        // -1 means nothing is pending.
        return profile.getInt(AUDIO + "-pending", -1);
    }

    int pendingGraphics() {
        return profile.getInt(GRAPHICS + "-pending", -1);
    }

    boolean preferOpenSLES() {
        return profile.getBoolean("prefer-opensles", false);
    }

    void setOutput(int scale, boolean casEnabled, int sharpness, boolean antialiasing, DisplayOptions options) {
        output.edit().putInt("scale", scale).putBoolean("cas-enabled", casEnabled).putInt("cas", sharpness)
                .putBoolean("fxaa", antialiasing).putInt("resolution", options.resolution)
                .putInt("aspect", options.aspect).putInt("fps-limit", options.limit)
                .putBoolean("fps-counter", options.counter).apply();
    }

    void queueAudio(int flags) {
        queue(AUDIO, flags);
    }

    void setPreferOpenSLES(boolean enabled) {
        profile.edit().putBoolean("prefer-opensles", enabled).apply();
    }

    void queueGraphics(int flags) {
        queue(GRAPHICS, flags);
    }

    private void queue(String key, int flags) {
        // Writes the current value and its pending copy in one edit.
        profile.edit().putInt(key, flags).putInt(key + "-pending", flags).apply();
    }

    void acknowledge(int audio, int graphics) {
        SharedPreferences.Editor edit = profile.edit();
        // Clears a pending value only when the acknowledged value matches it, so a different value
        // queued since then stays pending; a negative argument leaves its pending value as it is.
        if (audio >= 0 && pendingAudio() == audio) edit.remove(AUDIO + "-pending");
        if (graphics >= 0 && pendingGraphics() == graphics) edit.remove(GRAPHICS + "-pending");
        edit.apply();
    }

    void recordGameOptions(int type, int value) {
        // Type 4 records audio and type 5 graphics; any other type, a negative value, or a pending
        // value for that key leaves the profile unchanged, so a queued choice is not overwritten
        // before it is acknowledged.
        String key = type == 4 ? AUDIO : type == 5 ? GRAPHICS : null;
        if (key == null || value < 0 || profile.getInt(key + "-pending", -1) >= 0) return;
        profile.edit().putInt(key, value).apply();
    }
}
