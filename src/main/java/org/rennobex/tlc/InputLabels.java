/*
 * Maps a controller family to on-screen button names and prompts. Button names are translated to
 * glyphs for the PLAYSTATION constant and left unchanged for every other constant. forDevice picks
 * the family from a device, and prompt joins a button name with an action.
 */
package org.rennobex.tlc;

import android.view.InputDevice;

import java.util.Locale;

/** Names actions for the connected controller family. */
enum InputLabels {
    TOUCH, REMOTE, XBOX, PLAYSTATION;

    static InputLabels forDevice(InputDevice device) {
        // A missing device falls back to XBOX.
        if (device == null) return XBOX;
        String name = device.getName().toLowerCase(Locale.ROOT);
        // A match on the fixed vendor id or on any one of the name fragments is enough.
        if (device.getVendorId() == 0x054c || name.contains("dualshock")
                || name.contains("dualsense") || name.contains("playstation")) {
            return PLAYSTATION;
        }
        return XBOX;
    }

    boolean hasGamepad() { return this == XBOX || this == PLAYSTATION; }

    String button(String xboxName) {
        if (this != PLAYSTATION) return xboxName;
        switch (xboxName) {
            case "A": return "\u2715";
            case "B": return "\u25cb";
            case "X": return "\u25a1";
            case "Y": return "\u25b3";
            case "LB": return "L1";
            case "RB": return "R1";
            case "LT": return "L2";
            case "RT": return "R2";
            case "LS": return "L3";
            case "RS": return "R3";
            case "Menu": return "OPTIONS";
            case "View": return "SHARE";
            default: return xboxName;
        }
    }

    /**
     * TOUCH has no button to name and gets an empty string, which prompt turns into the action
     * alone.
     */
    String confirm() { return this == REMOTE ? "OK" : hasGamepad() ? button("A") : ""; }
    String back() { return this == REMOTE ? "Back" : hasGamepad() ? button("B") : ""; }

    String prompt(String button, String action) {
        // For example, prompt("A", "Select") gives A, then three spaces, then Select.
        return button.isEmpty() ? action : button + "   " + action;
    }
}
