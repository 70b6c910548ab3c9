package org.rennobex.tlc;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the game screen's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
    @Test
    public void controlHintsNameTheControlsOfEachInput() {
        ControllerBindings bindings = new ControllerBindings(RuntimeEnvironment.getApplication());
        String raw = "Press [GAME_ACTION_ATTACK] to strike, then [GAME_ACTION_INTERACT] .";
        assertEquals("Press “Attack” to strike, then “Talk” or “Interact”.",
                MobileControlHints.format(raw, InputLabels.TOUCH, bindings));
        assertEquals("Press " + ControllerBindings.caption(InputLabels.XBOX, KeyEvent.KEYCODE_BUTTON_X)
                + " to strike, then " + ControllerBindings.caption(InputLabels.XBOX, KeyEvent.KEYCODE_BUTTON_A) + ".",
                MobileControlHints.format(raw, InputLabels.XBOX, bindings));
        assertEquals("Press " + ControllerBindings.caption(InputLabels.XBOX, KeyEvent.KEYCODE_BUTTON_X)
                + " to strike, then OK.", MobileControlHints.format(raw, InputLabels.REMOTE, bindings));
        // The word alone becomes "the minimap"; inside a token it stays part of the token.
        assertEquals("Open the minimap and find the area exit marker.", MobileControlHints.format(
                "Open MINIMAP and find the [MINIMAP_ICON_ENTRANCE_CORE].", InputLabels.TOUCH, bindings));
        assertEquals("Use the button for this action.",
                MobileControlHints.format("Use [GAME_ACTION_UNKNOWN].", InputLabels.TOUCH, bindings));
    }
}
