/*
 * Keeps per-layout gamepad key bindings for game actions, with Xbox and PlayStation layouts stored
 * apart. The constructor loads each layout from SharedPreferences, falling back to DEFAULTS. bind,
 * reset and replace change the in-memory array first, then queue the preference writes, and each
 * bumps revision. action, key and label read the arrays, and caption turns key codes into display
 * text.
 */
package org.rennobex.tlc;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

final class ControllerBindings {
    /**
     * Marks an action with no key; action() never matches it, so unbound slots cannot be
     * triggered.
     */
    static final int UNBOUND = KeyEvent.KEYCODE_UNKNOWN;
    /**
     * Action ids that sit beside the TouchControlsView constants and exist only for gamepad
     * bindings.
     */
    static final int SHORTCUTS = 18;
    static final int SPELLS = 19;
    static final int MAP = 20;

    // Action ids, in the order their key codes are stored.
    static final int[] ACTIONS = {
            TouchControlsView.INTERACT, // Talk and interact
            TouchControlsView.ATTACK, // Attack, shoot and first spell
            TouchControlsView.ALTERNATE, // Flourish, aim and second spell
            TouchControlsView.BLOCK, // Block and roll
            TouchControlsView.TARGET, // Lock on
            TouchControlsView.MAGIC, // Cast and collect experience
            TouchControlsView.WEAPON, // Melee weapons
            TouchControlsView.RANGED, // Bow
            TouchControlsView.RUN, // Run
            TouchControlsView.SNEAK, // Stealth
            TouchControlsView.GUILD_SEAL, // Guild Seal
            MAP,
            SHORTCUTS,
            SPELLS,
            TouchControlsView.PAUSE  // Pause
    };

    /**
     * Parallel to ACTIONS, one default key per position; stealth starts unbound, and label() then
     * shows the flourish key for it.
     */
    private static final int[] DEFAULTS = {
            KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_BUTTON_X,
            KeyEvent.KEYCODE_BUTTON_B,
            KeyEvent.KEYCODE_BUTTON_Y,
            KeyEvent.KEYCODE_BUTTON_L2,
            KeyEvent.KEYCODE_BUTTON_R2,
            KeyEvent.KEYCODE_BUTTON_R1,
            KeyEvent.KEYCODE_BUTTON_L1,
            KeyEvent.KEYCODE_BUTTON_THUMBL,
            UNBOUND,
            KeyEvent.KEYCODE_BUTTON_THUMBR,
            KeyEvent.KEYCODE_BUTTON_SELECT,
            KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_BUTTON_START
    };

    private final SharedPreferences preferences;

    /**
     * One key-code array per layout: row 0 is Xbox (or any layout other than PlayStation) and row
     * 1 is PlayStation, as chosen by index().
     */
    private final int[][] codes = new int[2][];

    /**
     * Counts changes made through bind, reset and replace, so callers can compare it with an
     * earlier value to see whether the bindings changed.
     */
    private int revision;

    ControllerBindings(final Context context) {
        preferences = context.getSharedPreferences("gamepad-bindings", Context.MODE_PRIVATE);

        final InputLabels[] labels = {InputLabels.XBOX, InputLabels.PLAYSTATION};
        for (int index = 0; index < labels.length; index++) {
            final InputLabels label = labels[index];
            // Clones DEFAULTS so later binds never change the shared defaults, and positions with
            // no saved value keep their default.
            final int[] saved = DEFAULTS.clone();
            for (int position = 0; position < ACTIONS.length; position++)
                saved[position] = preferences.getInt(preferenceKey(label, ACTIONS[position]),
                        saved[position]);
            codes[index(label)] = saved;
        }
    }

    int revision() {
        return revision;
    }

    /**
     * Scans positions in ACTIONS order and returns the first action holding the key, or -1 when
     * none does.
     */
    int action(final InputLabels labels, final int keyCode) {
        if (keyCode == UNBOUND)
            return -1;
        final int[] current = codes[index(labels)];
        for (int position = 0; position < current.length; position++)
            if (current[position] == keyCode)
                return ACTIONS[position];
        return -1;
    }

    /**
     * Returns UNBOUND for an action id that is not in ACTIONS.
     */
    int key(final InputLabels labels, final int action) {
        final int position = position(action);
        return position < 0 ? UNBOUND : codes[index(labels)][position];
    }

    /**
     * Rejects unknown actions and keys that canBind refuses. A key already held by another action
     * is swapped: on Xbox defaults, binding ATTACK (X) to A, which INTERACT holds, moves X to
     * INTERACT and A to ATTACK, and both are saved.
     */
    boolean bind(final InputLabels labels, final int action, final int keyCode) {
        final int position = position(action);
        if (position < 0 || !canBind(keyCode))
            return false;
        final int[] current = codes[index(labels)];
        // Binding the same key again succeeds without writing anything or bumping revision.
        if (current[position] == keyCode)
            return true;

        final int existing = action(labels, keyCode);
        final SharedPreferences.Editor editor = preferences.edit();
        // When no action holds the key, existing is -1, and this lookup finds no slot as long as
        // no action id is -1, so only the target slot changes.
        final int exchange = position(existing);
        if (exchange >= 0) {
            current[exchange] = current[position];
            editor.putInt(preferenceKey(labels, ACTIONS[exchange]), current[exchange]);
        }
        current[position] = keyCode;
        // apply() saves in the background; the in-memory array already holds the new key.
        editor.putInt(preferenceKey(labels, action), keyCode).apply();
        revision++;
        return true;
    }

    /**
     * Removes the saved keys rather than writing defaults, so the next constructor also falls back
     * to DEFAULTS.
     */
    void reset(final InputLabels labels) {
        codes[index(labels)] = DEFAULTS.clone();
        final SharedPreferences.Editor editor = preferences.edit();
        for (final int action : ACTIONS)
            editor.remove(preferenceKey(labels, action));
        editor.apply();
        revision++;
    }

    /**
     * With Xbox defaults, SNEAK is UNBOUND, so its label is the ALTERNATE key B, passed through
     * labels.button("B").
     */
    String label(final InputLabels labels, final int action) {
        final int code = key(labels, action);
        // An unbound stealth action shows the flourish key.
        return caption(labels, code == UNBOUND && action == TouchControlsView.SNEAK
                ? key(labels, TouchControlsView.ALTERNATE) : code);
    }

    /**
     * Accepts any gamepad button, or a key code from DPAD_UP to DPAD_RIGHT (up, down, left and
     * right); DPAD_CENTER lies above this range and is refused.
     */
    static boolean canBind(final int keyCode) {
        return KeyEvent.isGamepadButton(keyCode)
                || keyCode >= KeyEvent.KEYCODE_DPAD_UP
                && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    /**
     * Any id that is not one of the listed actions gives an empty string.
     */
    static String name(final int action) {
        switch (action) {
            case TouchControlsView.INTERACT:
                return "Talk and interact";
            case TouchControlsView.ATTACK:
                return "Attack, shoot and first spell";
            case TouchControlsView.BLOCK:
                return "Block and roll";
            case TouchControlsView.TARGET:
                return "Lock on";
            case TouchControlsView.RUN:
                return "Run";
            case TouchControlsView.WEAPON:
                return "Melee weapons";
            case TouchControlsView.PAUSE:
                return "Pause";
            case TouchControlsView.RANGED:
                return "Bow";
            case TouchControlsView.MAGIC:
                return "Cast and collect experience";
            case TouchControlsView.ALTERNATE:
                return "Flourish, aim and second spell";
            case TouchControlsView.SNEAK:
                return "Stealth";
            case TouchControlsView.GUILD_SEAL:
                return "Guild Seal";
            case SHORTCUTS:
                return "Quick slots";
            case SPELLS:
                return "Spell sets";
            case MAP:
                return "Map";
        default:
            return "";
        }
    }

    /**
     * Returns a copy, so callers cannot change the shared defaults.
     */
    static int[] defaults() {
        return DEFAULTS.clone();
    }

    /**
     * Returns a copy; edits to it change nothing until passed to replace().
     */
    int[] snapshot(final InputLabels labels) {
        return codes[index(labels)].clone();
    }

    /**
     * values must have at least ACTIONS.length entries, in ACTIONS order, or the loop throws; a
     * clone is stored, so the caller's array stays separate.
     */
    void replace(final InputLabels labels, final int[] values) {
        final SharedPreferences.Editor editor = preferences.edit();
        for (int index = 0; index < ACTIONS.length; index++)
            editor.putInt(preferenceKey(labels, ACTIONS[index]), values[index]);
        codes[index(labels)] = values.clone();
        editor.apply();
        revision++;
    }

    /**
     * Codes not listed fall back to the platform key name with the KEYCODE_BUTTON_ prefix removed,
     * so KEYCODE_BUTTON_C shows as C, while other names keep their full text.
     */
    static String caption(final InputLabels labels, final int code) {
        switch (code) {
        case UNBOUND:
            return "Unassigned";
        case KeyEvent.KEYCODE_DPAD_UP:
            return "\u2191";
        case KeyEvent.KEYCODE_DPAD_DOWN:
            return "\u2193";
        case KeyEvent.KEYCODE_DPAD_LEFT:
            return "\u2190";
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            return "\u2192";
        case KeyEvent.KEYCODE_BUTTON_A:
            return labels.button("A");
        case KeyEvent.KEYCODE_BUTTON_B:
            return labels.button("B");
        case KeyEvent.KEYCODE_BUTTON_X:
            return labels.button("X");
        case KeyEvent.KEYCODE_BUTTON_Y:
            return labels.button("Y");
        case KeyEvent.KEYCODE_BUTTON_L1:
            return labels.button("LB");
        case KeyEvent.KEYCODE_BUTTON_R1:
            return labels.button("RB");
        case KeyEvent.KEYCODE_BUTTON_L2:
            return labels.button("LT");
        case KeyEvent.KEYCODE_BUTTON_R2:
            return labels.button("RT");
        case KeyEvent.KEYCODE_BUTTON_THUMBL:
            return labels.button("LS");
        case KeyEvent.KEYCODE_BUTTON_THUMBR:
            return labels.button("RS");
        case KeyEvent.KEYCODE_BUTTON_START:
            return labels.button("Menu");
        case KeyEvent.KEYCODE_BUTTON_SELECT:
            return labels.button("View");
        default:
            return KeyEvent.keyCodeToString(code).replace("KEYCODE_BUTTON_", "");
        }
    }

    private static int position(final int action) {
        for (int index = 0; index < ACTIONS.length; index++)
            if (ACTIONS[index] == action)
                return index;
        return -1;
    }

    /**
     * Any label other than PLAYSTATION, null included, maps to row 0.
     */
    private static int index(final InputLabels labels) {
        return labels == InputLabels.PLAYSTATION ? 1 : 0;
    }

    /**
     * Builds the key from labels.name(), a dot and the action number, so the two layouts never
     * share a preference key.
     */
    private static String preferenceKey(final InputLabels labels, final int action) {
        return labels.name() + "." + action;
    }
}
