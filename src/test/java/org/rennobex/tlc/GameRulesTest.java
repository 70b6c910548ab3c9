/*
 * Robolectric tests pinning rules the game screen depends on: how tokenised hint text is reworded
 * for touch, Xbox and remote input, how revisions and packed pause state from the shadowed native
 * side are decoded, and how a packed frame geometry value sizes, centres and scales the rendered
 * frame. The game tests set static fields on ShadowGameActivity, then call GameActivityTest.ticks
 * so the activity reads the new values before the test asserts on its views or recorded native
 * calls.
 */
package org.rennobex.tlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the game screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
    @Test
    public void controlHintsNameTheControlsOfEachInput() {
        ControllerBindings bindings = new ControllerBindings(RuntimeEnvironment.getApplication());
        // The space before the final period is gone in every expected result, and for the remote
        // the Interact token becomes OK while Attack keeps the Xbox X caption.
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
        // An unrecognised action token still yields readable text rather than the raw token.
        assertEquals("Use the button for this action.",
                MobileControlHints.format("Use [GAME_ACTION_UNKNOWN].", InputLabels.TOUCH, bindings));
    }

    @Test
    public void engineDataLayouts() {
        // Revisions: a frontend revision past the int range keeps its low 32 bits, a quest
        // revision is unsigned.
        GameActivity game = GameActivityTest.start(null);
        String[] menu = GameMenusTest.menu(0, "0", "0", "0", "0", "0", "0", "", "Start", "Quit");
        // 4294967297 is 2^32 + 1, so only its low 32 bits, 1, reach the row call.
        menu[0] = "4294967297";
        GameMenusTest.show(menu);
        LauncherActivityTest.tap(game, "Quit");
        assertEquals(java.util.List.of("1, 1"), GameActivityTest.calls("nativeFrontendRow"));
        GameMenusTest.show(null);
        ShadowGameActivity.gui = GameActivityTest.GAMEPLAY;
        ShadowGameActivity.questRevision = 1;
        // 4294967295 is 2^32 − 1; as an unsigned 32-bit revision held in an int it reaches
        // nativeQuestContinue as -1.
        ShadowGameActivity.questNotice = new String[] {"4294967295", "", "Quest", "", "", "Go"};
        GameActivityTest.ticks(1);
        LauncherActivityTest.tap(game, "Go");
        assertEquals(java.util.List.of("-1"), GameActivityTest.calls("nativeQuestContinue"));

        // Pause state on the status page: the top nibble is the subpage, items are bits 24-27.
        ShadowGameActivity.questRevision = 2;
        ShadowGameActivity.questNotice = null;
        ShadowGameActivity.gui = GameActivityTest.PAUSED;
        // Top nibble 2 selects a subpage that shows Completed quests and the ‹ Quests label, and
        // 0b0011 sets two of the item bits 24-27.
        ShadowGameActivity.pauseState = GameMenusTest.READY | 7 | 1 << 17 | 2 << 28 | 0b0011 << 24;
        GameActivityTest.ticks(1);
        assertTrue(GameActivityTest.shown(game).contains("Completed quests"));
        assertTrue(GameActivityTest.shown(game).contains("‹  Quests"));
    }

    @Test
    public void frameGeometryPlacesTheRenderedFrame() {
        new LaunchPreferences(RuntimeEnvironment.getApplication()).setOutput(100, false, 0, false,
                new DisplayOptions(0, 1, 0, false));
        GameActivity game = GameActivityTest.start(null);
        android.graphics.RectF frame = new android.graphics.RectF();
        // With no geometry received yet, the frame fills the 1920x1080 surface and one render
        // pixel is one screen pixel.
        game.frameBounds(frame, 1920, 1080);
        assertEquals(new android.graphics.RectF(0, 0, 1920, 1080), frame);
        assertEquals(1f, game.renderPixelScale(720), 0f);
        // Width and height fractions in the low 32 bits, the render height in the top 16.
        ShadowGameActivity.frameGeometry = 32768L | 49152L << 16 | 1440L << 48;
        GameActivityTest.ticks(1);
        game.frameBounds(frame, 1920, 1080);
        assertEquals(480f, frame.left, 0.1f);
        assertEquals(1440f, frame.right, 0.1f);
        assertEquals(1080 * 49152f / 65535, frame.height(), 0.1f);
        assertEquals(2f, game.renderPixelScale(720), 0f);
        // A zero argument yields scale 1.
        assertEquals(1f, game.renderPixelScale(0), 0f);
    }
}
