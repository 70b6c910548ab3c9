/*
 * Keeps a position and a size for each movable HUD element and writes them to shared preferences
 * under keys built from the element id. Positions are stored as fractions of an area; x and y turn
 * them into pixels and clamp them to bounds the caller gives. An unset position yields the
 * caller's default instead. Element ids index directly into fixed-size arrays, and only ids listed
 * in ELEMENTS are loaded and saved.
 */
package org.rennobex.tlc;

import android.content.SharedPreferences;

import java.util.Arrays;

/** Persists normalized HUD positions and scales. An unset (NaN) position falls back to the default. */
final class HudPlacement {
    static final int STICK = 19, SPELL_SETS = 18, QUICK_SLOTS = 20, MINIMAP = 21, HEALTH = 22,
            CONTINUE = 23, DECISION = 24, SKIP = 25;
    /**
     * The ids that are loaded, saved and named; any other id keeps its reset values.
     */
    static final int[] ELEMENTS = {STICK, TouchControlsView.ATTACK, TouchControlsView.INTERACT,
            TouchControlsView.BLOCK, TouchControlsView.TARGET, TouchControlsView.WEAPON,
            TouchControlsView.RANGED, TouchControlsView.MAGIC, TouchControlsView.ALTERNATE,
            SPELL_SETS, TouchControlsView.SNEAK, TouchControlsView.PAUSE, QUICK_SLOTS, MINIMAP,
            HEALTH, CONTINUE, DECISION, SKIP, TouchControlsView.EXPERIENCE};

    /**
     * Indexed by element id, so every id must be below 27.
     */
    private final float[] x = new float[27], y = new float[27], scale = new float[27];

    HudPlacement(SharedPreferences preferences) {
        // Resets first so that ids outside ELEMENTS hold NaN and scale 1 rather than zero.
        reset();
        for (int id : ELEMENTS) {
            x[id] = preferences.getFloat(key(id, "x"), Float.NaN);
            y[id] = preferences.getFloat(key(id, "y"), Float.NaN);
            scale[id] = preferences.getFloat(key(id, "scale"), 1f);
        }
    }

    private HudPlacement(HudPlacement source) {
        System.arraycopy(source.x, 0, x, 0, x.length);
        System.arraycopy(source.y, 0, y, 0, y.length);
        System.arraycopy(source.scale, 0, scale, 0, scale.length);
    }

    /**
     * Returns an independent copy, so edits can be tried and thrown away without touching this
     * instance.
     */
    HudPlacement copy() { return new HudPlacement(this); }

    void reset() { Arrays.fill(x, Float.NaN); Arrays.fill(y, Float.NaN); Arrays.fill(scale, 1f); }

    void save(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        for (int id : ELEMENTS) {
            // Unset positions are written as NaN and read back as NaN, so an unset element stays
            // unset across a save.
            editor.putFloat(key(id, "x"), x[id]).putFloat(key(id, "y"), y[id])
                    .putFloat(key(id, "scale"), scale[id]);
        }
        editor.apply();
    }

    void move(int element, float left, float top) { x[element] = left; y[element] = top; }
    /**
     * Clamps scale to the range 0.65 through 1.55, so a request of 2 stores 1.55.
     */
    void resize(int element, float value) { scale[element] = Math.max(0.65f, Math.min(1.55f, value)); }
    float scale(int element) { return scale[element]; }

    float x(int element, float defaultValue, float origin, float extent,
            float minimum, float maximum, float startInset, float endInset) {
        return position(x[element], defaultValue, origin, extent, minimum, maximum, startInset, endInset);
    }

    float y(int element, float defaultValue, float origin, float extent,
            float minimum, float maximum, float inset) {
        // Uses the same inset at both ends, unlike x, which takes separate start and end insets.
        return position(y[element], defaultValue, origin, extent, minimum, maximum, inset, inset);
    }

    /** A stored position is clamped to the given bounds; an unset one is clamped to the origin's span. */
    private static float position(float stored, float defaultValue, float origin, float extent,
            float minimum, float maximum, float startInset, float endInset) {
        boolean finite = Float.isFinite(stored);
        // Example with origin 100, extent 1000, bounds 0 to 1200 and insets of 10: a stored 0.5
        // maps to 100 + 0.5 * 1000 = 600 within 10 to 1190, while an unset value uses the default
        // clamped to 110 to 1090.
        float left = (finite ? minimum : origin) + startInset;
        float right = (finite ? maximum : origin + extent) - endInset;
        // When the insets leave no room, returns the midpoint of the crossed bounds instead of
        // clamping to an inverted range.
        if (left > right) return (left + right) * 0.5f;
        float value = finite ? origin + stored * extent : defaultValue;
        return Math.max(left, Math.min(right, value));
    }

    static String name(int element) {
        switch (element) {
            case TouchControlsView.INTERACT: return "Interact and talk";
            case TouchControlsView.ATTACK: return "Attack and shoot";
            case TouchControlsView.BLOCK: return "Block";
            case TouchControlsView.TARGET: return "Lock on";
            case TouchControlsView.WEAPON: return "Sword";
            case TouchControlsView.PAUSE: return "Pause";
            case TouchControlsView.RANGED: return "Bow";
            case TouchControlsView.MAGIC: return "Will";
            case TouchControlsView.ALTERNATE: return "Secondary action";
            case TouchControlsView.SNEAK: return "Stealth";
            case SPELL_SETS: return "Spell sets";
            case STICK: return "Movement stick";
            case QUICK_SLOTS: return "Quick slots";
            case MINIMAP: return "Minimap";
            case HEALTH: return "Health and Will bars";
            case CONTINUE: return "Next button";
            case DECISION: return "Choose Yes or No";
            case SKIP: return "Skip cutscene";
            case TouchControlsView.EXPERIENCE: return "Collect experience";
            // Ids without a name give an empty string.
            default: return "";
        }
    }

    /**
     * For example, element 22 and property x give hud.22.x.
     */
    private static String key(int element, String property) { return "hud." + element + "." + property; }
}
