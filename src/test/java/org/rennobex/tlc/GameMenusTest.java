/*
 * Robolectric tests of the game's own menus: frontend menus, quest notices, tutorial cards, the
 * trade world panel, the pause menu with its sections, cards and settings pages, and the map. Each
 * test writes string arrays or packed ints into ShadowGameActivity in the layout the activity
 * reads, publishes them with a raised revision and a poll, taps the rendered views by their text
 * and checks the recorded native calls. menu and trade build frontend arrays, page packs the pause
 * state, and paused and gamePoint set up and translate for the pause tests.
 */
package org.rennobex.tlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.rennobex.tlc.GameActivityTest.calls;
import static org.rennobex.tlc.GameActivityTest.shown;
import static org.rennobex.tlc.GameActivityTest.start;
import static org.rennobex.tlc.GameActivityTest.ticks;
import static org.rennobex.tlc.LauncherActivityTest.tap;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameMenusTest {
    /**
     * gui flag bits the shadow reports for the pause frame and the tutorial card.
     */
    static final int PAUSE_FRAME = 1 << 23, TUTORIAL = 1 << 10;
    /** Pause state: ready, and all six sections enabled. */
    static final int READY = 1 << 16 | 0x3f << 8;

    /**
     * A frontend menu: revision, title, body, back, display and controls, settings level and
     * value, tap to continue, trade mode and fields 9 to 14 as given, profile limit and name,
     * hold-to-delete flags, then the rows.
     */
    static String[] menu(int revision, String back, String controls, String settings, String value,
            String tap, String profileLimit, String holds, String... rows) {
        // The header always has 18 fields; fields 8 to 14 are filled with neutral values that
        // trade overrides.
        String[] header = {String.valueOf(revision), "Title", "", back, controls, settings, value,
                tap, "0", "", "0", "0", "", "", "0", profileLimit, "", holds};
        // Rows start at index 18; copyOf pads the header to the full length before they are copied
        // in.
        String[] menu = Arrays.copyOf(header, 18 + rows.length);
        System.arraycopy(rows, 0, menu, 18, rows.length);
        return menu;
    }

    static void show(String[] menu) {
        // Each call raises the revision so the poll takes the new menu, even when the array is
        // null and the menu is meant to close.
        ShadowGameActivity.frontendRevision++;
        ShadowGameActivity.frontendMenu = menu;
        ticks(1);
    }

    static void press(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // A single touch at (5, 5) in the view's own coordinates, with both times now.
        MotionEvent event = MotionEvent.obtain(now, now, action, 5, 5, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void frontendMenusSendRowsBackProfilesAndSettings() throws Exception {
        GameActivity game = start(null);
        // Back and the display-and-controls button are on; rows 0 and 1 are Start and Options.
        show(menu(7, "1", "1", "0", "0", "0", "0", "", "Start", "Options"));
        tap(game, "Options");
        tap(game, "‹  Back");
        // The Options row goes out as row 1 and the Back button as row -1.
        assertEquals(List.of("7, 1", "7, -1"), calls("nativeFrontendRow"));
        tap(game, "Display and controls");
        // The display-and-controls button opens a dialog rather than sending a row.
        assertTrue(LauncherActivityTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Invert camera Y-axis"));
        ShadowDialog.getLatestDialog().dismiss();

        ShadowGameActivity.CALLS.clear();
        show(menu(8, "0", "0", "0", "0", "1", "0", "", "Start"));
        tap(game, "Tap to continue");
        game.onBackPressed();
        // Tap to continue sends row 0; back on a menu without Back sends nothing more.
        assertEquals(List.of("8, 0"), calls("nativeFrontendRow"));

        // The profile name: empty and unsafe names are refused, a good one is sent.
        show(menu(9, "1", "0", "0", "0", "0", "16", ""));
        EditText name = LauncherActivityTest.first(game.getWindow().getDecorView(), EditText.class, null);
        // Blank, dot-only and slash-containing names each leave the error on the field and send
        // nothing.
        for (String refused : new String[] {"  ", "..", "Bad/Name"}) {
            name.setText(refused);
            tap(game, "Create");
            assertEquals("Enter a name without special characters", String.valueOf(name.getError()));
        }
        name.setText(" Sparrow ");
        tap(game, "Create");
        // The accepted name goes out trimmed, with the menu's revision.
        assertEquals(List.of("9, Sparrow"), calls("nativeProfileName"));

        // Holding a profile row offers its deletion.
        ShadowGameActivity.CALLS.clear();
        // The holds field "01" lets only the second row be held, so Hero offers no deletion.
        show(menu(10, "1", "0", "0", "0", "0", "0", "01", "Hero", "Sparrow"));
        View sparrow = LauncherActivityTest.find(game.getWindow().getDecorView(), "Sparrow");
        press(sparrow, MotionEvent.ACTION_DOWN);
        // Three seconds is more than enough for the long press to fire before the finger lifts.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        press(sparrow, MotionEvent.ACTION_UP);
        assertNull(LauncherActivityTest.find(game.getWindow().getDecorView(), "Delete profile “Hero”"));
        // A gamepad connected now relabels Back, not the delete button beside it.
        ControllerTest.connect(game, "Xbox Wireless Controller", 0x045e);
        game.onInputDeviceAdded(ControllerTest.PAD);
        ticks(1);
        tap(game, "Delete profile “Sparrow”");
        // Deleting the held row sends 256 plus its index: Sparrow at row 1 gives 257.
        assertEquals(List.of("10, 257"), calls("nativeFrontendRow"));
        // On a menu without Back, the held row's delete button shows in the footer alone.
        show(menu(12, "0", "0", "0", "0", "0", "0", "1", "Hero"));
        View hero = LauncherActivityTest.find(game.getWindow().getDecorView(), "Hero");
        press(hero, MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        press(hero, MotionEvent.ACTION_UP);
        tap(game, "Delete profile “Hero”");
        // Hero at row 0 gives 256, with the revision of the menu it was deleted from.
        assertEquals(List.of("10, 257", "12, 256"), calls("nativeFrontendRow"));

        // A settings page loads the packed options and Apply sends them.
        show(menu(11, "1", "0", "4", String.valueOf(40 | 70 << 8 | 100 << 16), "0", "0", ""));
        // The low byte, 40, is the music volume shown on the slider's label.
        assertTrue(shown(game).contains("Music   40%"));
        tap(game, "Apply");
        // Apply with nothing changed sends back the same packed value.
        assertEquals(List.of("11, " + (40 | 70 << 8 | 100 << 16)), calls("nativeApplyFrontendOptions"));
    }

    @Test
    public void questNoticeShowsAndContinues() {
        GameActivity game = start(null);
        ShadowGameActivity.gui = GameActivityTest.GAMEPLAY;
        ShadowGameActivity.questRevision = 1;
        // The first field, 12, is the id that continuing echoes back.
        ShadowGameActivity.questNotice = new String[] {"12", "New quest", "The Oakvale raid",
                "Defend the village.", "Reward: 500 gold", "Accept"};
        ticks(1);
        assertTrue(shown(game).containsAll(List.of("New quest", "The Oakvale raid",
                "Defend the village.", "Reward: 500 gold", "Accept")));
        tap(game, "Accept");
        // Accept sends only the notice's id.
        assertEquals(List.of("12"), calls("nativeQuestContinue"));
        // A new revision with null clears the notice and its button.
        ShadowGameActivity.questRevision = 2;
        ShadowGameActivity.questNotice = null;
        ticks(1);
        assertFalse(shown(game).contains("Accept"));
    }

    @Test
    public void tutorialCardShowsHintsAndContinues() {
        GameActivity game = start(null);
        ShadowGameActivity.gui = TUTORIAL;
        ShadowGameActivity.dialogueRevision = 1;
        // Action placeholders in the hint are replaced by the action's name in quotation marks.
        ShadowGameActivity.dialogue = "Press [GAME_ACTION_ATTACK] to strike.";
        ticks(1);
        assertTrue(shown(game).toString(), shown(game).contains("Press “Attack” to strike."));
        tap(game, "Continue");
        // Continue on the tutorial card answers prompt 3.
        assertEquals(List.of("3"), calls("nativePrompt"));
    }

    /** The world panel of a trade menu: fields 9 to 14 and the rows. */
    static String[] trade(int revision, String selection, String... rows) {
        String[] menu = menu(revision, "1", "0", "0", "0", "0", "0", "", rows);
        // Field 8 selects the world panel, 11 the selection echoed by the engine, and 13 the
        // commit button's label.
        menu[8] = "2";
        menu[11] = selection;
        menu[12] = "10";
        menu[13] = "Learn";
        // Field 14's value, 7, comes back as the first argument of nativeGuildVideo.
        menu[14] = "7";
        return menu;
    }

    @Test
    public void tradeWorldPanelSelectsConfirmsAndShowsTheGuildVideo() throws Exception {
        GameActivity game = start(null);
        ShadowGameActivity.guildVideoWidth = 2;
        ShadowGameActivity.guildVideoHeight = 1;
        // A 2 × 1 frame of two opaque pixels, published as sequence 5.
        ShadowGameActivity.guildVideoPixels = new int[] {0xff112233, 0xff445566};
        ShadowGameActivity.guildVideoSequence = 5;
        show(trade(20, "-1", "Physique", "Speed"));
        assertTrue(shown(game).containsAll(List.of("Title", "Physique", "Speed", "Learn")));
        tap(game, "Physique");
        // Tapping a row only sends focus; nothing is committed yet.
        assertEquals(List.of("20, 0"), calls("nativeFrontendFocus"));
        // Learn stays disabled until the engine echoes the selection in field 11.
        assertFalse(LauncherActivityTest.find(game.getWindow().getDecorView(), "Learn").isEnabled());
        // The engine echoes the selection; then Learn commits it.
        show(trade(21, "0", "Physique", "Speed"));
        // With the selection echoed, Learn commits row 0 of revision 21.
        tap(game, "Learn");
        assertEquals(List.of("21, 0"), calls("nativeFrontendRow"));
        // The second row is unavailable, so selecting it never enables Learn.
        tap(game, "Speed");
        show(trade(22, "1", "Physique", "Speed"));
        // The engine echoes row 1, yet Learn stays disabled.
        assertFalse(LauncherActivityTest.find(game.getWindow().getDecorView(), "Learn").isEnabled());

        // Lets the video preview's timer fall due before the next poll asks for a frame.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ticks(1);
        // The request carries field 14's 7 and the published sequence 5.
        assertTrue(calls("nativeGuildVideo").toString(), calls("nativeGuildVideo").contains("7, 5"));
        android.graphics.Bitmap frame = guildFrame(game.getWindow().getDecorView());
        // Pixel (1, 0) is the second of the two published values, so the frame was copied in row
        // order.
        assertEquals(0xff445566, frame.getPixel(1, 0));

        // A merchant shows the purse; a plain trade list sends a tapped row at once.
        String[] merchant = trade(23, "0", "Apple");
        // Mode 4 shows a merchant, with field 9 as the purse.
        merchant[8] = "4";
        merchant[9] = "250";
        show(merchant);
        assertTrue(shown(game).contains("Gold  250"));
        String[] list = trade(24, "0", "Sell", "Leave");
        // Mode 1 is a plain list: a tap sends its row at once, here Leave as row 1.
        list[8] = "1";
        show(list);
        tap(game, "Leave");
        assertEquals(List.of("21, 0", "24, 1"), calls("nativeFrontendRow"));
    }

    /** The frame the world panel's video preview holds. */
    static android.graphics.Bitmap guildFrame(View view) throws Exception {
        // Walks each view's class chain looking for a nested TradeMenuView class that declares the
        // field.
        for (Class<?> type = view.getClass(); type != null; type = type.getSuperclass()) {
            if (!type.getName().startsWith("org.rennobex.tlc.TradeMenuView$")) continue;
            // The field is private, so it is opened by reflection; a nested class without it
            // throws NoSuchFieldException.
            java.lang.reflect.Field bitmap = type.getDeclaredField("bitmap");
            bitmap.setAccessible(true);
            return (android.graphics.Bitmap) bitmap.get(view);
        }
        // Otherwise searches children depth first and returns the first frame found.
        if (view instanceof android.view.ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                android.graphics.Bitmap found = guildFrame(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        // Null when nothing under this view holds a preview.
        return null;
    }

    /**
     * Starts a game already paused with all sections ready and clears the calls made on the way.
     */
    static GameActivity paused() {
        GameActivity game = start(null);
        ShadowGameActivity.gui = GameActivityTest.PAUSED;
        ShadowGameActivity.pauseState = READY;
        ticks(1);
        ShadowGameActivity.CALLS.clear();
        return game;
    }

    static void page(int page, int detail, int items) {
        // Packs the page into the low bits, the detail from bit 17 and the item mask from bit 24,
        // over READY's bits 8 to 13 and 16; the page must stay below 256 and the detail below 128.
        // page(3, 0, 0b0101) gives READY | 3 | 5 << 24.
        ShadowGameActivity.pauseState = READY | page | detail << 17 | items << 24;
        ticks(1);
    }

    @Test
    public void pauseMenuSectionsOverviewBackResumeSaveAndClosing() {
        GameActivity game = paused();
        assertTrue(shown(game).containsAll(List.of("Pause", "Inventory   ›", "Map   ›",
                "Resume game", "Save game")));
        tap(game, "Inventory   ›");
        // Mask 0b0101 sets bits 0 and 2: Weapons and Clothing are shown, Items is left out.
        page(3, 0, 0b0101);
        assertTrue(shown(game).containsAll(List.of("Weapons   ›", "Clothing   ›")));
        assertFalse(shown(game).contains("Items   ›"));
        tap(game, "Clothing   ›");
        tap(game, "‹  Categories");
        // Inventory sends section 0, Clothing 10 and the Categories link 6.
        assertEquals(List.of("0", "10", "6"), calls("nativePauseSection"));
        page(0, 0, 0);
        tap(game, "Save game");
        tap(game, "Resume game");
        // Save game sends 27 and Resume game 26, after the earlier three.
        assertEquals(List.of("0", "10", "6", "27", "26"), calls("nativePauseSection"));
        // While the pause frame stays after unpausing, the menu plays its closing animation and
        // takes no second resume.
        ShadowGameActivity.gui = PAUSE_FRAME;
        ticks(1);
        // With only the pause frame bit left, the menu is closing rather than gone.
        assertTrue(GameActivityTest.view(game, PauseControlsView.class).isClosing());
        game.onBackPressed();
        // Back during the closing animation sends nothing: the count stays at five.
        assertEquals(5, calls("nativePauseSection").size());
        ShadowGameActivity.gui = GameActivityTest.GAMEPLAY;
        ticks(1);
        // Once gameplay resumes, the menu is hidden completely.
        assertEquals(View.GONE, GameActivityTest.view(game, PauseControlsView.class).getVisibility());
    }

    /** The game point x, y (0 to 65535 across the frame) as the tap the engine receives. */
    static String gamePoint(GameActivity game, int x, int y) {
        // Scales 0..65535 to the surface's pixels: x 32767 on a 1080-wide surface gives about 540.
        // The size is printed as a float with ".0", as the tap's arguments are.
        float width = game.gameSurface().getWidth(), height = game.gameSurface().getHeight();
        return x * (width / 65_535f) + ", " + y * (height / 65_535f) + ", " + (int) width + ".0, "
                + (int) height + ".0";
    }

    @Test
    public void pauseCardsRowsTabsScrollingAndQuickSlots() {
        GameActivity game = paused();
        // Header: preview, description, rectangle, up x/y, down x/y, occupied slots; then rows of
        // label, x, y, "+" x, section, quick-slot item.
        ShadowGameActivity.pauseCardRevision = 1;
        // Header: no preview, the description, no rectangle, up at 100/200, down at 0/0 so no Down
        // button, slot mask 1. Then five rows of six fields: Blades; Iron sword at 1000/2000;
        // Strength at 300/400 with "+" at 500; Next to section 12; Potion, quick-slot item 5.
        ShadowGameActivity.pauseCard = new String[] {"0", "A short blade.", "0", "100", "200", "0",
                "0", "1", "Blades", "0", "0", "0", "-1", "0", "Iron sword", "1000", "2000", "0", "-1",
                "0", "Strength", "300", "400", "500", "-1", "0", "Next", "0", "0", "0", "12", "0",
                "Potion", "0", "0", "0", "-1", "5"};
        // Detail 1 with mask 0b0011 shows the Weapons and Items tabs.
        page(3, 1, 0b0011);
        assertTrue(shown(game).containsAll(List.of("Blades", "A short blade.", "Weapons", "Items",
                "↑  Up", "− Strength".replace(" ", "   "), "+")));
        assertFalse(shown(game).contains("↓  Down"));
        tap(game, "Iron sword");
        tap(game, "+");
        tap(game, "↑  Up");
        // Each tap goes out as a game point: the row, then "+" at (500, 400) on the row's y, then
        // Up.
        assertEquals(List.of(gamePoint(game, 1000, 2000), gamePoint(game, 500, 400),
                gamePoint(game, 100, 200)), calls("nativeTap"));
        tap(game, "Next");
        tap(game, "Items");
        // Next opens its section 12, and the Items tab sends 9.
        assertEquals(List.of("12", "9"), calls("nativePauseSection"));
        // A quick-slot row opens the chooser: slot 1 is taken, slot 2 is free.
        tap(game, "Potion");
        View chooser = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(LauncherActivityTest.find(chooser, "1\nReplace"));
        LauncherActivityTest.find(chooser, "2\nUnassigned").performClick();
        // Slots are shown from 1 but sent from 0: the slot labelled 2 goes out as 1, after item 5.
        assertEquals(List.of("5, 1"), calls("nativeAssignQuickSlot"));
    }

    @Test
    public void pauseSettingsPagesLoadEditAndApply() {
        GameActivity game = paused();
        // Music 40 in the low byte, sound effects 70 in the next and speech 100 in the third.
        ShadowGameActivity.pauseOptions = 40 | 70 << 8 | 100 << 16;
        page(4, 4, 0);
        assertTrue(shown(game).containsAll(List.of("Music   40%", "Sound effects   70%", "Speech   100%")));
        LauncherActivityTest.first(game.getWindow().getDecorView(), android.widget.SeekBar.class, "Music")
                .setProgress(55);
        tap(game, "Apply");
        // Only the low byte changes: 55 | 70 << 8 | 100 << 16.
        assertEquals(List.of(String.valueOf(55 | 70 << 8 | 100 << 16)), calls("nativeApplyPauseOptions"));
        // The applied audio is also stored in the launch preferences.
        assertEquals(55 | 70 << 8 | 100 << 16, new LaunchPreferences(game).audio());

        // Game settings: the field of view is applied to the game and kept for the next launch.
        ShadowGameActivity.pauseOptions = 1 | 50 << 8;
        // The low bit, 1, turns the switch on.
        page(4, 3, 0);
        assertTrue(LauncherActivityTest.first(game.getWindow().getDecorView(), android.widget.Switch.class,
                null).isChecked());
        LauncherActivityTest.first(game.getWindow().getDecorView(), android.widget.SeekBar.class,
                "Field of view (FOV)").setProgress(30);
        tap(game, "Apply");
        // The test expects slider progress 30 to be sent as a field of view of 100, which is also
        // kept for the next launch.
        assertEquals(List.of("100"), calls("nativeGameplayFov"));
        assertEquals(100, new LaunchPreferences(game).gameplayFov());

        // Graphics: the output options are stored, and the frame options take effect now.
        page(4, 5, 0);
        LauncherActivityTest.first(game.getWindow().getDecorView(), android.widget.SeekBar.class,
                "Frame rate limit").setProgress(1);
        tap(game, "Apply");
        // The frame rate limit at progress 1 is sent as 30 along with the FPS counter's state, and
        // is also stored.
        assertEquals(List.of("30, false"), calls("nativeFrameOptions"));
        assertEquals(30, new LaunchPreferences(game).displayOptions().framesPerSecond());
        assertTrue(shown(game).contains(
                "Changes to the FPS counter and frame rate limit take effect immediately."));
        LauncherActivityTest.first(game.getWindow().getDecorView(), android.widget.SeekBar.class,
                "Game resolution").setProgress(2);
        assertTrue(shown(game).contains(
                "Resolution and aspect ratio changes take effect the next time you launch the game."));

        // Controller: a row captures the next gamepad button.
        page(4, 6, 0);
        // The Run row shows the caption of its current button, the left thumb.
        tap(game, "Run   ·   " + ControllerBindings.caption(InputLabels.XBOX,
                android.view.KeyEvent.KEYCODE_BUTTON_THUMBL));
        assertTrue(shown(game).contains("Press a button for “Run”"));
        LauncherActivityTest.key(game, android.view.KeyEvent.KEYCODE_BUTTON_Y);
        // The captured Y becomes the Xbox binding for action 4, the Run row.
        assertEquals(android.view.KeyEvent.KEYCODE_BUTTON_Y,
                game.controllerBindings().key(InputLabels.XBOX, 4));
    }

    @Test
    public void mapPansTapsAndOpensFromTheHud() throws Exception {
        GameActivity game = start(null);
        ShadowGameActivity.gui = GameActivityTest.GAMEPLAY;
        ShadowGameActivity.minimapVisible = true;
        ticks(1);
        // A tap on the minimap asks for section 3, which is checked once the pause state appears.
        TouchHudTest.tap(game, TouchHudTest.MINIMAP);
        ShadowGameActivity.gui = GameActivityTest.PAUSED;
        ShadowGameActivity.pauseState = READY;
        ticks(1);
        assertEquals(List.of("3"), calls("nativePauseSection"));

        // The map card shows the whole game frame as a rectangle.
        ShadowGameActivity.pausePreviewReady = true;
        ShadowGameActivity.pauseCardRevision = 1;
        // The first field has its upper 32 bits all set, and the rectangle flag is on.
        ShadowGameActivity.pauseCard = new String[] {Long.toUnsignedString(0xFFFFFFFF00000000L),
                "", "1", "0", "0", "0", "0", "0"};
        page(6, 0, 0);
        // Two more polls let the preview readiness reach the view before panning is checked.
        ticks(2);
        PauseControlsView pause = GameActivityTest.view(game, PauseControlsView.class);
        assertTrue(pause.canPanMap());
        // A point inside the card's area, 70% across and 60% down.
        float x = pause.getWidth() * 0.7f, y = pause.getHeight() * 0.6f;
        drag(pause, x, y, x - 40, y);
        String[] pan = calls("nativePanMap").get(0).split(", ");
        // Dragging 40 pixels left pans with a positive x and zero y.
        assertTrue(Float.parseFloat(pan[0]) > 0);
        assertEquals(0f, Float.parseFloat(pan[1]), 0f);
        drag(pause, x, y, x, y);
        // A drag that ends where it began counts as a tap, not a pan.
        assertEquals(1, calls("nativeTap").size());
    }

    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        // Down, move and up share one timestamp, so the gesture has no duration.
        for (Object[] step : new Object[][] {{MotionEvent.ACTION_DOWN, fromX, fromY},
                {MotionEvent.ACTION_MOVE, toX, toY}, {MotionEvent.ACTION_UP, toX, toY}}) {
            MotionEvent event = MotionEvent.obtain(now, now, (int) step[0], (float) step[1], (float) step[2], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
