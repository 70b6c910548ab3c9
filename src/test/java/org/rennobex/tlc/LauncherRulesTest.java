/*
 * Robolectric tests of the value rules under the launcher's stores: when queued audio and graphics
 * options are cleared, how stored field of view, display, touch and HUD values are clamped or
 * defaulted on read, and how controller bindings swap, persist per layout, reset, copy
 * replacements and caption keys. Several checks read back through a new object on the same
 * preferences, so they check what was actually stored.
 */
package org.rennobex.tlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the launcher rests on. */
@RunWith(RobolectricTestRunner.class)
public class LauncherRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pendingOptionsAreAcknowledgedOnlyOnAnExactMatch() {
        LaunchPreferences preferences = new LaunchPreferences(context);
        preferences.queueAudio(7);
        preferences.queueGraphics(9);
        preferences.recordGameOptions(4, 1);
        // A game report does not replace a queued audio value; audio() still gives the queued 7.
        assertEquals(7, preferences.audio());
        // 6 and -1 match neither queued value, so both stay pending.
        preferences.acknowledge(6, -1);
        assertEquals(7, preferences.pendingAudio());
        assertEquals(9, preferences.pendingGraphics());
        // Both match exactly, so both queues clear to -1.
        preferences.acknowledge(7, 9);
        assertEquals(-1, preferences.pendingAudio());
        assertEquals(-1, preferences.pendingGraphics());
        preferences.recordGameOptions(5, 11);
        // With nothing queued, a game report sets the value read back.
        assertEquals(11, preferences.graphics());
    }

    @Test
    public void storedValuesAreClampedOnRead() {
        LaunchPreferences preferences = new LaunchPreferences(context);
        assertEquals(LaunchPreferences.FOV_DEFAULT, preferences.gameplayFov());
        preferences.setGameplayFov(130);
        // Field of view is clamped to 70..120 when read, and the default applies when nothing is
        // stored.
        assertEquals(120, preferences.gameplayFov());
        preferences.setGameplayFov(10);
        assertEquals(70, preferences.gameplayFov());
        preferences.setOutput(80, true, 150, false, new DisplayOptions(99, -1, 3, true));
        // The 150 is held at 100; activeSharpness equals sharpness while the second argument is
        // true and is 0 when it is false.
        assertEquals(100, preferences.sharpness());
        assertEquals(100, preferences.activeSharpness());
        DisplayOptions display = preferences.displayOptions();
        // Out-of-range indices 99, -1 and 3 each read back as 0.
        assertEquals(0, display.resolution);
        assertEquals(0, display.aspect);
        assertEquals(0, display.limit);
        preferences.setOutput(80, false, 0, false, new DisplayOptions(7, 6, 2, false));
        assertEquals(0, preferences.activeSharpness());
        assertEquals(50, preferences.sharpness());
        display = preferences.displayOptions();
        // Valid indices read back as 1440 rows, 60 fps and 21:9, and index 0 labels as Auto and
        // Unlimited.
        assertEquals(1440, display.height());
        assertEquals(60, display.framesPerSecond());
        assertEquals("21:9", DisplayOptions.aspectLabel(display.aspect));
        assertEquals("Auto", DisplayOptions.resolutionLabel(0));
        assertEquals("Unlimited", DisplayOptions.limitLabel(0));
    }

    @Test
    public void touchSettingsAndHudPlacementAreClampedAndKept() {
        SharedPreferences stored = TouchControlSettings.preferences(context);
        TouchControlSettings touch = new TouchControlSettings();
        touch.set(TouchControlSettings.Percent.STICK, 500);
        touch.set(TouchControlSettings.Percent.OPACITY, 0);
        touch.autoSprint = false;
        touch.save(stored);
        TouchControlSettings read = new TouchControlSettings(stored);
        // 500 is held at the stick maximum of 130, and 0 at the opacity minimum of 30.
        assertEquals(130, read.get(TouchControlSettings.Percent.STICK));
        assertEquals(30, read.get(TouchControlSettings.Percent.OPACITY));
        assertFalse(read.autoSprint);

        HudPlacement placement = new HudPlacement(stored);
        placement.resize(HudPlacement.MINIMAP, 2f);
        placement.move(HudPlacement.MINIMAP, 0.25f, 2f);
        placement.save(stored);
        HudPlacement kept = new HudPlacement(stored);
        // A resize to 2 reads back as 1.55.
        assertEquals(1.55f, kept.scale(HudPlacement.MINIMAP), 0f);
        // A stored position is a share of the extent, then kept inside the bounds and insets.
        assertEquals(300f, kept.x(HudPlacement.MINIMAP, 5f, 100f, 800f, 0f, 1000f, 10f, 10f), 0f);
        // x is 100 + 0.25 × 800 = 300; y wants 2 × 600 = 1200 and is held at 600 − 10 = 590.
        assertEquals(590f, kept.y(HudPlacement.MINIMAP, 5f, 0f, 600f, 0f, 600f, 10f), 0f);
        // An unset one takes the default within the origin's span; no room gives the midpoint.
        assertEquals(110f, kept.x(HudPlacement.STICK, 5f, 100f, 800f, 0f, 1000f, 10f, 10f), 0f);
        // Insets 120 and 100 leave no room in 0..200, so the result is the midpoint of 120 and 200
        // − 100, which is 110.
        assertEquals(110f, kept.x(HudPlacement.MINIMAP, 5f, 0f, 10f, 0f, 200f, 120f, 100f), 0f);
    }

    @Test
    public void bindingsSwapResetReplaceAndCaption() {
        ControllerBindings bindings = new ControllerBindings(context);
        int revision = bindings.revision();
        // Binding Run (4) to A moves Run's old key to Talk (0).
        assertTrue(bindings.bind(InputLabels.XBOX, 4, KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(KeyEvent.KEYCODE_BUTTON_THUMBL, bindings.key(InputLabels.XBOX, 0));
        assertEquals(4, bindings.action(InputLabels.XBOX, KeyEvent.KEYCODE_BUTTON_A));
        // A volume key is refused and changes nothing; only the accepted bind raised the revision,
        // by one.
        assertFalse(bindings.bind(InputLabels.XBOX, 4, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(revision + 1, bindings.revision());
        // Saved per layout and read back.
        ControllerBindings read = new ControllerBindings(context);
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, read.key(InputLabels.XBOX, 4));
        // The PlayStation layout keeps its own default A for action 0.
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, read.key(InputLabels.PLAYSTATION, 0));
        // Reset is stored: a new object reads Run's default THUMBL again.
        read.reset(InputLabels.XBOX);
        assertEquals(KeyEvent.KEYCODE_BUTTON_THUMBL,
                new ControllerBindings(context).key(InputLabels.XBOX, 4));
        int[] values = ControllerBindings.defaults();
        values[0] = KeyEvent.KEYCODE_DPAD_LEFT;
        // Changing the array after replace does not alter what is stored.
        read.replace(InputLabels.PLAYSTATION, values);
        values[0] = KeyEvent.KEYCODE_BUTTON_Y;
        assertEquals(KeyEvent.KEYCODE_DPAD_LEFT,
                new ControllerBindings(context).key(InputLabels.PLAYSTATION, 0));
        // UNBOUND maps to no action, -1.
        assertEquals(-1, read.action(InputLabels.XBOX, ControllerBindings.UNBOUND));
        // Unbound stealth shows the flourish key.
        assertEquals(ControllerBindings.caption(InputLabels.XBOX, KeyEvent.KEYCODE_BUTTON_B),
                read.label(InputLabels.XBOX, 16));
        assertEquals("Unassigned", ControllerBindings.caption(InputLabels.XBOX, ControllerBindings.UNBOUND));
        // D-pad keys caption as arrows, and UNBOUND as Unassigned.
        assertEquals("\u2190", ControllerBindings.caption(InputLabels.XBOX, KeyEvent.KEYCODE_DPAD_LEFT));
    }
}
