/*
 * Draws touch game controls and turns touches into calls on GameActivity's static native methods.
 * The host pushes mode, a gameState bit set, a quick-slot mask, art and labels through setters.
 * onDraw and hit() branch on that state using the same geometry helpers, so what is drawn and what
 * can be touched agree. Each pointer id maps to a Finger whose role is fixed at press, so moves
 * and releases reach the control that was pressed. Positions come from a HudPlacement plus window
 * insets. editLayout reuses this geometry in a layoutOnly copy inside a full-screen editor, and
 * showSettings saves preferences and re-applies them through readSettings.
 */
package org.rennobex.tlc;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.function.Consumer;

final class TouchControlsView extends View {
    /**
     * Roles 0 and up are action codes. On press and release, onTouchEvent passes most of them
     * straight to GameActivity.nativeAction. TARGET, CYCLE_SPELLS, EXPERIENCE and MAGIC (while
     * spells are available) get their own handling. CONFIRM, BACK, PAUSE and the four directions
     * also arrive through handlePickerAction from the controller path.
     */
    static final int INTERACT = 0;
    static final int ATTACK = 1;
    static final int BLOCK = 2;
    static final int TARGET = 3;
    static final int RUN = 4;
    static final int WEAPON = 5;
    static final int PAUSE = 6;
    static final int CONFIRM = 7;
    static final int BACK = 8;
    /**
     * UP, DOWN, LEFT and RIGHT are the codes 9 to 12. MINI_DIRECTIONS lists them clockwise from
     * UP, and miniX/miniY place a button for each in a plus shape.
     */
    static final int UP = 9;
    static final int RIGHT = 12;
    static final int LEFT = 11;
    static final int DOWN = 10;
    static final int RANGED = 13;
    static final int MAGIC = 14;
    static final int ALTERNATE = 15;
    static final int SNEAK = 16;
    static final int GUILD_SEAL = 17;
    private static final int CYCLE_SPELLS = 18;
    static final int EXPERIENCE = 26;
    static final int PORTAL_SHORTCUT_ITEM = Integer.MAX_VALUE;
    /**
     * Negative roles are local to this view and name controls that need handling here before
     * anything is sent. hit() returns one of them or an action role, and NONE means the touch is
     * dropped.
     */
    private static final int NONE = -8;
    private static final int MENU = -3;
    private static final int STICK = -2;
    private static final int CAMERA = -1;
    private static final int FIST = -12;
    private static final int CONTEXT = -13;
    private static final int MINIMAP = -14;
    private static final int PORTAL_SHORTCUT = -15;
    private static final int MORE_SLOTS = -16;
    private static final int FLOURISH = -17;
    /**
     * Quick-slot roles are encoded as QUICK_SLOT_FIRST - slot, so slot 0 is -20 and slot 13 is
     * -33. The checks role <= QUICK_SLOT_FIRST && role > MINI_FIRST recover the slot as
     * QUICK_SLOT_FIRST - role. Mini-game roles are MINI_FIRST - code, so LEFT (11) becomes -51 and
     * comes back on release as -40 - (-51) = 11.
     */
    private static final int QUICK_SLOT_FIRST = -20;
    private static final int MINI_FIRST = -40;
    private static final int ACCEPT = -9;
    private static final int DECLINE = -10;
    private static final int NEXT = -11;
    private static final int SKIP = -7;
    /**
     * Both picker grids wrap after five cells. hitPicker, drawPicker and the UP/DOWN steps in
     * handlePickerAction all use this width.
     */
    private static final int PICKER_COLUMNS = 5;
    /**
     * Quick slots 0 to 13 keep their item art at the same indexes of controlArt. drawQuickSlots
     * draws a slot button only in this range or for the portal slot.
     */
    private static final int ITEM_SLOTS = 14;
    /**
     * Covers bits 0 to 8 of quickSlots. slotAt lists the set bits above this mask before the ones
     * inside it.
     */
    private static final int HOTBAR_MASK = 0x1ff;
    /**
     * mapScale divides the wanted map diameter by this width, so mapRadius() = mapScale * 64 gives
     * back half of the wanted size.
     */
    private static final float RETAIL_MINIMAP_PIXELS = 128f;
    private static final int[] MINI_DIRECTIONS = {UP, RIGHT, DOWN, LEFT};
    /**
     * Hit testing and drawing walk this array in order. On an exact tie in scaled distance, hit()
     * keeps the earlier role, and onDraw paints later roles over earlier ones.
     */
    private static final int[] GAME_ACTIONS =
            {ATTACK, BLOCK, TARGET, WEAPON, RANGED, MAGIC, ALTERNATE, CYCLE_SPELLS, INTERACT, SNEAK,
                    EXPERIENCE};
    /**
     * Preference key for the quick slot that stands for the teleport. portalSlot() keeps stored
     * values 0 to 8 and otherwise falls back to PORTAL_SLOT, 14, whose bit lies above HOTBAR_MASK.
     */
    private static final String PORTAL_SLOT_KEY = "portal.quickSlot";
    private static final int PORTAL_SLOT = 14;

    /**
     * hit(), onDraw and hasTelevisionOverlay each branch on this value, and setMode resets host
     * input whenever it changes.
     */
    enum Mode { MENU, MODAL, GAMEPLAY, CINEMATIC, CHOICE, MESSAGE, DIALOG, MOVIE, LOADING, FISHING, FIREHEART }

    /**
     * This one Paint is shared by every drawing helper, so each helper sets the style and colour
     * it draws with. State such as alpha or text size can carry over from one helper to the next.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Maps a pointer id to the Finger created at its down event. An id with no entry is a touch
     * that hit nothing; while a picker is open, such touches go to the picker.
     */
    private final SparseArray<Finger> fingers = new SparseArray<>();
    private final int touchSlop;
    /**
     * True for the editor copy made by editLayout. That copy skips readSettings, the native call
     * in updateHudLayout and the subtitle update on the host activity.
     */
    private final boolean layoutOnly;
    private final SharedPreferences preferences;
    private final float density;

    private Mode mode = Mode.MENU;
    private boolean controllerActive;
    /**
     * While this is true, MESSAGE mode offers no Next prompt (see canContinue).
     */
    private boolean tutorialCardVisible;
    private String acceptLabel = "Yes";
    private String declineLabel = "No";

    /**
     * Gates the minimap hit test in hit(), so a tap or hold on the map area registers only while
     * this is set.
     */
    private boolean minimapVisible;

    /**
     * Makes EXPERIENCE visible in visibleAction and in the controller hints in onDraw.
     */
    private boolean experienceAvailable;

    /**
     * Flags within gameState. has() tests for any of the bits it is passed, so a combined mask
     * such as IS_SNEAKING | DRAWN_RANGED | CAN_FLOURISH means "any of them".
     */
    private static final int HOSTILE_TARGET = 1 << 21;

    private static final int IS_SNEAKING = 1 << 30;

    private static final int CAN_TALK = 1 << 20;

    private static final int CAN_ADVANCE = 1 << 22;

    private static final int TARGET_FOCUSED = 1 << 25;

    private static final int CAN_SKIP = 1 << 18;

    private static final int FIREHEART_CHOICE = 1 << 28;

    /**
     * Changed only through setGameState, which also leaves magic mode or ends sprint when the new
     * flags no longer allow them.
     */
    private int gameState;

    private static final int DRAWN_MELEE = 1 << 13;

    private static final int DRAWN_RANGED = 1 << 14;

    private static final int HAS_MELEE = 1 << 8;

    private static final int HAS_MAGIC = 1 << 9;

    private static final int HAS_RANGED = 1 << 11;

    private static final int HAS_TARGET = 1 << 12;

    private static final int CAN_FLOURISH = 1 << 15;

    private static final int CAN_INTERACT = 1 << 6;

    private static final int CAN_SNEAK = 1 << 29;

    private static final int CAN_ATTACK = 1 << 7;

    /**
     * The low ten bits of nativeSpellSetState() mark which spell sets exist. assignedSpell reads
     * bits 12 and 13. The bits from 16 up hold the active set index plus one, so 0 there gives -1,
     * meaning no active set.
     */
    private static final int SPELL_SET_MASK = 0x3ff;

    /**
     * The bar shows up to three quick slots at a time. When more bits are set, a "more" button
     * opens the item picker, which lists all of them.
     */
    private static final int SLOTS_PER_PAGE = 3;

    /**
     * Entered by tapping MAGIC while hasMagic() is true. It relabels ATTACK and ALTERNATE as
     * spells, hides RANGED, WEAPON, BLOCK and INTERACT, and turns sprint off.
     */
    private boolean magicMode;


    /**
     * Indexes into controlArt. 0 to 13 hold quick-slot item art and 14 to 27 hold control icons.
     * From 28 there are two images per spell set: set n uses 28 + 2n and 28 + 2n + 1, which fits
     * ten sets in the 48 entries.
     */
    private static final int ART_FIST = 14;
    private static final int ART_SWORD = 15;
    private static final int ART_SHEATHE_SWORD = 16;
    private static final int ART_ARROW = 17;
    private static final int ART_SHEATHE_ARROW = 18;
    private static final int ART_SHIELD = 19;
    private static final int ART_TARGET = 20;
    private static final int ART_TARGET_ON = 21;
    private static final int ART_MAGIC = 22;
    private static final int ART_FLOURISH = 23;
    private static final int ART_INTERACT = 24;
    private static final int ART_TALK = 25;
    private static final int ART_SPELL_ONE = 26;
    private static final int ART_SPELL_TWO = 27;
    private static final int ART_SET_FIRST = 28;
    private final Bitmap[] controlArt = new Bitmap[ART_SET_FIRST + 5 * 4];
    /**
     * Holds the last pixel array seen for each art index, so setQuickSlotArt rebuilds a Bitmap
     * only when the contents change.
     */
    private final int[][] controlPixels = new int[controlArt.length][];
    private final RectF artBounds = new RectF();
    private final RectF gameBounds = new RectF();

    private final TextPaint slotTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG
            | Paint.FILTER_BITMAP_FLAG);

    private final Typeface actionTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    /**
     * Which overlay grid is open. While it is not NONE, onDraw draws only the picker in the modes
     * that reach that branch, and touches not owned by a Finger go to the picker.
     */
    private Picker picker = Picker.NONE;

    /**
     * Controller focus index in the open grid, moved by handlePickerAction and confirmed with
     * CONFIRM.
     */
    private int pickerFocus;

    /**
     * Uptime when the picker opened; drawPicker fades it in over 150 ms from this point.
     */
    private long pickerOpened;

    /**
     * Uptime when closing began, or 0 while the picker is open. A non-zero value makes the picker
     * ignore input until drawPicker finishes the 125 ms fade and clears it.
     */
    private long pickerClosing;
    private final RectF pickerBounds = new RectF();
    /**
     * Cell index under the finger at touch-down, or -1. A release selects a cell only if it lands
     * on the same one, so sliding off cancels the choice.
     */
    private int pickerPressed = -1;

    private enum Picker { NONE, ITEMS, SPELLS }

    /**
     * Settings filled by applySettings, either as fractions or as percents. For example, a camera
     * setting of 150 becomes cameraSensitivity 1.5.
     */
    private float cameraSensitivity = 1;
    private float stickScale = 1;
    private float opacity = 1;
    private int healthSize = 100;
    private int mapSize = 100;
    private int subtitleSize = 100;
    /**
     * Ends a teleport charge. setTeleportCharging posts it 8000 ms after charging begins.
     */
    private final Runnable finishTeleportCharge = () -> setTeleportCharging(false);
    private boolean invertCamera;
    private boolean autoSprint;
    /**
     * Per-element positions and scales. Every placedX/placedY and scale lookup reads it, so
     * applySettings must set it before any geometry call.
     */
    private HudPlacement hud;
    /**
     * safe holds the insets that touch controls keep clear of; width() and height() are the view
     * size minus these. placementInsets gives the outer limits passed to hud for clamping placed
     * elements.
     */
    private Rect safe = new Rect();
    private Rect placementInsets = new Rect();
    /**
     * Bit set of the quick slots to show, with bit n for slot n. setQuickSlots ORs in the portal
     * bit while teleporting is available.
     */
    private int quickSlots;

    /**
     * Returns true only when either inset rectangle differs from the stored one. Callers therefore
     * re-run layout and reset input only on a real change.
     */
    private boolean applyHudInsets(WindowInsets insets) {
        Rect touchSafe = TouchInsets.from(insets);
        Rect placement = TouchInsets.forHudPlacement(insets);
        if (touchSafe.equals(safe) && placement.equals(placementInsets))
            return false;
        safe = touchSafe;
        placementInsets = placement;
        return true;
    }

    /**
     * Controller cursor position as fractions of the view size; onDraw multiplies by getWidth()
     * and getHeight(). A value of -1 means no cursor, which is why hasTelevisionOverlay tests
     * pointerX >= 0.
     */
    private float pointerX = -1;
    private float pointerY = -1;

    /**
     * teleportAvailable turns the portal slot into a Teleport button. teleportCharging mirrors the
     * last GUILD_SEAL state that was sent.
     */
    private boolean teleportAvailable;
    private boolean teleportCharging;

    private final Path iconPath = new Path();
    private final Matrix controlGradientMatrix = new Matrix();
    /**
     * These gradients have unit radius. circle() scales and moves them onto each button through
     * controlGradientMatrix, so one shader serves every size. activeGradient is used for pressed
     * or toggled faces.
     */
    private final RadialGradient controlGradient = new RadialGradient(-0.26f, -0.53f, 1.6f,
            new int[] {0xd1787466, 0xbe373631, 0xc0181918},
            new float[] {0, 0.49f, 1}, Shader.TileMode.CLAMP);
    private final RadialGradient activeGradient = new RadialGradient(-0.26f, -0.53f, 1.6f,
            new int[] {0xf2c9ad74, 0xe1876337, 0xde2e281e},
            new float[] {0, 0.49f, 1}, Shader.TileMode.CLAMP);
    /**
     * Rectangle of the interact pill. layoutContextAction writes it, and hit(), the drawing code
     * and the editor read it right after that call.
     */
    private final RectF contextBounds = new RectF();
    private final TextPaint promptText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Calls GameActivity.syncTouchMode every 80 ms. onWindowFocusChanged starts the polling on
     * focus and removes it on loss, and onDetachedFromWindow removes it so no callback outlives
     * the view.
     */
    private final Runnable followGameMode = new Runnable() {
        @Override public void run() {
            ((GameActivity) getContext()).syncTouchMode();
            postDelayed(this, 80);
        }
    };
    /**
     * sprint is the last RUN state sent. stickX/stickY hold the stick deflection on the unit
     * circle. drawnStickX/drawnStickY record what onDraw last painted, so movement() asks for a
     * redraw only once the knob would move at least a pixel.
     */
    private boolean sprint;
    private float stickX;
    private float stickY;
    private float drawnStickX;
    private float drawnStickY;

    /**
     * Per-pointer touch record. role is fixed at down. moved latches once the pointer strays past
     * touchSlop from its start. heldMagic marks a MAGIC press that was sent as a held action.
     * longPress marks a minimap hold that started a teleport charge.
     */
    private static final class Finger {
        int role;
        float startX;
        float startY;
        float x;
        float y;
        boolean moved;
        boolean heldMagic;
        boolean longPress;

        Finger(int role, float x, float y) {
            this.role = role;
            this.startX = this.x = x;
            this.startY = this.y = y;
        }
    }

    /**
     * Creates the live overlay, which reads its saved settings at once.
     */
    TouchControlsView(Context context) {
        this(context, false);
    }

    /**
     * portalSlot gets its stored value here, so slot lookups have it before setQuickSlots first
     * re-reads it. The layoutOnly copy skips readSettings because editLayout applies settings to
     * it directly.
     */
    private TouchControlsView(Context context, boolean layoutOnly) {
        super(context);
        this.density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.layoutOnly = layoutOnly;
        preferences = TouchControlSettings.preferences(context);
        portalSlot = portalSlot(context);
        if (!layoutOnly)
            readSettings();
        setContentDescription("Fable touch controls");
        setFocusable(false);
    }

    /**
     * Opens the layout editor on a separate layoutOnly copy of this view. The copy works on the
     * object returned by initial.copy(). Save passes that same object to result, and Cancel calls
     * nothing.
     */
    static void editLayout(View base, TouchControlSettings settings, HudPlacement initial,
            Consumer<HudPlacement> result) {
        TouchControlsView preview = new TouchControlsView(base.getContext(), true);
        preview.applySettings(settings, initial.copy());
        View root = base.getRootView();
        WindowInsets rootInset = root.getRootWindowInsets();
        if (rootInset != null)
            preview.applyHudInsets(rootInset);
        // The copy is never attached to a window, so it is laid out by hand to the root's size.
        // width(), height() and all placement maths read getWidth() and getHeight().
        preview.layout(0, 0, root.getWidth(), root.getHeight());
        preview.showLayoutEditor(result);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        removeCallbacks(followGameMode);
        if (hasFocus)
            post(followGameMode);
    }

    /**
     * Returns early when nothing changes, so host input is reset only when the mode really
     * switches.
     */
    void setMode(Mode value) {
        if (mode == value)
            return;
        mode = value;
        ((GameActivity) getContext()).resetInput();
    }

    /**
     * Losing availability also stops any charge, which sends GUILD_SEAL false.
     */
    void setTeleportAvailable(boolean value) {
        if (teleportAvailable == value)
            return;
        teleportAvailable = value;
        if (!value)
            setTeleportCharging(false);
        invalidate();
    }

    /**
     * Sends GUILD_SEAL with the new state and, when charging starts, schedules
     * finishTeleportCharge for 8000 ms later. Because removeCallbacks runs first, a stop cancels
     * the timeout and a restart gets a full 8 s.
     */
    private void setTeleportCharging(boolean value) {
        if (teleportCharging == value)
            return;
        teleportCharging = value;
        removeCallbacks(finishTeleportCharge);
        GameActivity.nativeAction(GUILD_SEAL, value);
        if (value)
            postDelayed(finishTeleportCharge, 8000);
        invalidate();
    }

    Mode mode() {
        return mode;
    }

    /**
     * Validates the stored slot: 0 to 8 are kept, and anything else, say 12, gives PORTAL_SLOT,
     * 14.
     */
    static int portalSlot(Context context) {
        int slot = TouchControlSettings.preferences(context).getInt(PORTAL_SLOT_KEY, PORTAL_SLOT);
        return slot >= 0 && slot < 9 ? slot : PORTAL_SLOT;
    }

    /**
     * Stores the slot without a range check; portalSlot() filters the value when it is read.
     */
    static void assignPortalSlot(Context context, int slot) {
        TouchControlSettings.preferences(context).edit().putInt(PORTAL_SLOT_KEY, slot).apply();
    }

    /**
     * subtitleSize is a percent, so 125 gives 1.25.
     */
    float subtitleScale() {
        return subtitleSize / 100f;
    }

    /**
     * After a state change, magic mode is left if magic is gone, which sends MAGIC false. A
     * running sprint is released with RUN false if canRun() is now false.
     */
    void setGameState(int value) {
        if (gameState == value)
            return;
        gameState = value;
        if (magicMode && !hasMagic())
            setMagicMode(false);
        if (sprint && !canRun()) {
            sprint = false;
            GameActivity.nativeAction(RUN, false);
        }
        invalidate();
    }

    private int portalSlot = PORTAL_SLOT;

    /**
     * Re-reads the portal slot on every call, so a newly assigned slot takes effect. The portal
     * bit is ORed in before the equality check: with value 0b101, portalSlot 3 and teleport
     * available, quickSlots becomes 0b1101.
     */
    void setQuickSlots(int value) {
        portalSlot = portalSlot(getContext());
        if (teleportAvailable)
            value |= 1 << portalSlot;
        if (quickSlots == value)
            return;
        quickSlots = value;
        invalidate();
    }

    private String[] quickSlotLabels;

    /**
     * Each pixel array is [width, height, then width*height ARGB ints], so a 2x2 image needs 6
     * ints, and each side must be 1 to 128. Indexes beyond pixels, null arrays and malformed
     * arrays leave the art null, and drawArt then returns false. Arrays.equals compares contents
     * and skips unchanged entries, including null against null.
     */
    void setQuickSlotArt(String[] labels, int[][] pixels) {
        quickSlotLabels = labels;
        for (int slot = 0; slot < controlArt.length; ++slot) {
            int[] slotPixels = pixels != null && slot < pixels.length ? pixels[slot] : null;
            if (Arrays.equals(slotPixels, controlPixels[slot]))
                continue;
            controlPixels[slot] = slotPixels;
            controlArt[slot] = null;
            if (slotPixels == null || slotPixels.length < 3)
                continue;
            int width = slotPixels[0];
            int height = slotPixels[1];
            if (width > 0 && width <= 128 && height > 0 && height <= 128
                    && slotPixels.length == width * height + 2)
                controlArt[slot] = Bitmap.createBitmap(slotPixels, 2, width, width, height,
                        Bitmap.Config.ARGB_8888);
        }
        invalidate();
    }

    void setMinimapVisible(boolean value) {
        if (minimapVisible == value)
            return;
        minimapVisible = value;
        invalidate();
    }

    void setExperienceAvailable(boolean value) {
        if (experienceAvailable == value)
            return;
        experienceAvailable = value;
        invalidate();
    }

    void setTutorialCardVisible(boolean value) {
        if (tutorialCardVisible == value)
            return;
        tutorialCardVisible = value;
        invalidate();
    }

    /**
     * Labels that are missing, null or blank after trimming fall back to Yes and No.
     */
    void setChoiceLabels(String[] labels) {
        acceptLabel = choiceLabel(labels, 0, "Yes");
        declineLabel = choiceLabel(labels, 1, "No");
        invalidate();
    }

    private static String choiceLabel(String[] labels, int index, String fallback) {
        if (labels != null && index < labels.length && labels[index] != null) {
            String trimmed = labels[index].trim();
            if (!trimmed.isEmpty())
                return trimmed;
        }
        return fallback;
    }

    /**
     * True when any of the given bits is set in gameState.
     */
    private boolean has(int bit) {
        return (gameState & bit) != 0;
    }

    boolean hasRangedDrawn() {
        return has(DRAWN_RANGED);
    }

    boolean hasMeleeDrawn() {
        return has(DRAWN_MELEE);
    }

    boolean canToggleMelee() {
        return has(HAS_MELEE);
    }

    boolean canToggleRanged() {
        return has(HAS_RANGED);
    }

    boolean canInteract() {
        return has(CAN_INTERACT);
    }
    boolean canSneak() {
        return has(CAN_SNEAK);
    }

    boolean isSneaking() {
        return has(IS_SNEAKING);
    }

    /**
     * Running is blocked while sneaking, while a bow is drawn, or when CAN_FLOURISH is set.
     */
    boolean canRun() {
        return !has(IS_SNEAKING | DRAWN_RANGED | CAN_FLOURISH);
    }

    boolean canFlourish() {
        return has(CAN_FLOURISH);
    }

    boolean hasMagic() {
        return has(HAS_MAGIC);
    }

    /**
     * In FIREHEART mode, this flag chooses between the Yes/No prompts and the quit-and-arrows
     * layout.
     */
    boolean isFireheartChoice() {
        return mode == Mode.FIREHEART && has(FIREHEART_CHOICE);
    }

    void setControllerActive(boolean value) {
        if (controllerActive == value)
            return;
        controllerActive = value;
        invalidate();
    }

    /**
     * Coordinates are fractions of the view from 0 to 1; pass -1 to hide the cursor.
     */
    void setControllerCursor(float x, float y) {
        pointerX = x;
        pointerY = y;
        invalidate();
    }

    /**
     * Uses the same sensitivity and inversion as the touch camera drag in onTouchEvent.
     */
    void moveControllerCamera(float horizontal, float vertical) {
        GameActivity.nativeCamera(horizontal * cameraSensitivity,
                vertical * cameraSensitivity * (invertCamera ? -1 : 1));
    }

    /**
     * Relayout and input reset happen only when applyHudInsets reports a change. The insets are
     * returned unconsumed.
     */
    @Override public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        if (applyHudInsets(insets)) {
            updateHudLayout();
            ((GameActivity) getContext()).resetInput();
            invalidate();
        }
        return insets;
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updateHudLayout();
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(followGameMode);
        super.onDetachedFromWindow();
    }

    /**
     * Reads both the settings and the placement fresh from preferences. It runs at startup and
     * after the settings dialogs save.
     */
    private void readSettings() {
        applySettings(new TouchControlSettings(preferences), new HudPlacement(preferences));
    }

    /**
     * Camera, stick and opacity become fractions used as multipliers, while health, map and
     * subtitle sizes stay percents. hud is replaced before updateHudLayout, so the native layout
     * uses the new placement.
     */
    private void applySettings(TouchControlSettings values, HudPlacement placement) {
        cameraSensitivity = values.get(TouchControlSettings.Percent.CAMERA) / 100f;
        stickScale = values.get(TouchControlSettings.Percent.STICK) / 100f;
        opacity = values.get(TouchControlSettings.Percent.OPACITY) / 100f;
        healthSize = values.get(TouchControlSettings.Percent.HEALTH);
        mapSize = values.get(TouchControlSettings.Percent.MAP);
        subtitleSize = values.get(TouchControlSettings.Percent.SUBTITLES);
        invertCamera = values.invertCamera;
        autoSprint = values.autoSprint;
        hud = placement;
        updateHudLayout();
        if (!layoutOnly)
            ((GameActivity) getContext()).updateSubtitleSize(subtitleScale());
        invalidate();
    }

    /**
     * Sends the health bar and minimap placement to native code in fixed point: scales times 256,
     * and positions as parts of 1024 of the game frame. For example, a health bar 100 px into a
     * 2000 px wide frame gives round(100 * 1024 / 2000) = 51. The map x is measured back from the
     * frame's right edge less a 7 * mapScale margin, and y includes a 4 * mapScale margin. The
     * call is skipped before the view has a size and in the editor copy.
     */
    void updateHudLayout() {
        if (layoutOnly || getWidth() <= 0 || getHeight() <= 0)
            return;
        GameActivity game = (GameActivity) getContext();
        game.frameBounds(gameBounds, getWidth(), getHeight());
        float frameWidth = gameBounds.width();
        float frameHeight = gameBounds.height();
        float pixelScale = game.renderPixelScale(frameHeight);
        float mapScale = mapScale();
        GameActivity.nativeHudLayout(
                Math.round(healthScale() * pixelScale * 256),
                Math.round(pixelScale * mapScale * 256),
                Math.round((healthLeft() - gameBounds.left) * 1024 / frameWidth),
                Math.round((healthTop() - gameBounds.top) * 1024 / frameHeight),
                Math.round((gameBounds.right - mapRight() - 7 * mapScale) * 1024 / frameWidth),
                Math.round((mapTop() - gameBounds.top - mapScale * 4) * 1024 / frameHeight));
    }

    /**
     * Health bar scale comes from the smaller screen side. At density 3 and a 1080 px side,
     * max(204, 92.9) / 72 = 2.83 is clamped to 2.35. This is then multiplied by healthSize percent
     * and the element scale, and capped at 3.99 and at width / 235 so the 224-unit bar fits
     * across.
     */
    private float healthScale() {
        float screen = Math.min(width(), height());
        float scale = Math.max(1.35f, Math.min(2.35f, Math.max(density * 68, screen * 0.086f) / 72))
                * healthSize / 100f * hud.scale(HudPlacement.HEALTH);
        return Math.min(Math.min(3.99f, width() / 235f), scale);
    }

    /**
     * Map scale relative to a 128-pixel map, rounded to 1/256 so the value updateHudLayout
     * multiplies by 256 is whole. With density 3, a 1080 px side and 100%: max(172.8, 336, 151.2)
     * = 336, capped at 0.28 * 1080 = 302.4, times scale 1, then capped at 453.6. 302.4 / 128 * 256
     * rounds to 605, so the scale is 605/256 ≈ 2.363.
     */
    private float mapScale() {
        float screen = Math.min(width(), height());
        return Math.round(Math.min(screen * 0.42f, Math.min(screen * 0.28f,
                Math.max(172.8f, Math.max(density * 112, screen * 0.14f)) * mapSize / 100f)
                * hud.scale(HudPlacement.MINIMAP)) / RETAIL_MINIMAP_PIXELS * 256f) / 256f;
    }

    /**
     * Builds a labelled SeekBar on a 0-based range: min 50, max 200 and value 100 give max 150 and
     * progress 50, and the label shows min + progress as a percent. Callers read getProgress() +
     * min back. Callers may replace the listener installed here, as showLayoutEditor does.
     */
    private SeekBar slider(LinearLayout root, String name, int min, int max, int value) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackground(PauseTheme.control(density, false));
        int padding = Math.round(12 * density);
        row.setPadding(padding, Math.round(6 * density), padding, 0);
        LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(-1, -2);
        rowLayout.bottomMargin = Math.round(6 * density);
        root.addView(row, rowLayout);
        TextView label = new TextView(getContext());
        label.setTextSize(17);
        label.setTextColor(PauseTheme.IVORY);
        label.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        row.addView(label);
        SeekBar bar = new SeekBar(getContext());
        bar.setMinimumHeight(Math.round(48 * density));
        bar.setProgressTintList(ColorStateList.valueOf(PauseTheme.GOLD));
        bar.setThumbTintList(ColorStateList.valueOf(PauseTheme.GOLD));
        bar.setMax(max - min);
        bar.setProgress(value - min);
        label.setText(name + "  " + value + "% ");
        bar.setContentDescription(name);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar control, int progress, boolean user) {
                label.setText(name + "  " + (min + progress) + "% ");
            }

            @Override public void onStartTrackingTouch(SeekBar control) {
            }

            @Override public void onStopTrackingTouch(SeekBar control) {
            }
        });
        row.addView(bar);
        return bar;
    }

    /**
     * Builds the full-screen settings dialog. The sliders start from a fresh TouchControlSettings
     * read. Apply writes the slider, invert and sprint values back through that same object,
     * saves, and re-reads everything with readSettings. Reset clears every key in preferences and
     * re-reads the defaults. Cancel just dismisses.
     */
    void showSettings() {
        ((GameActivity) getContext()).resetInput();
        Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Material_NoActionBar_Fullscreen);
        FrameLayout scrim = new FrameLayout(getContext());
        scrim.setBackground(PauseTheme.sidebar(density));
        final int outer = Math.round(24 * density);
        // Pads the content by the touch-safe insets plus 24 dp on each side, recomputed whenever
        // the dialog window's insets change.
        scrim.setOnApplyWindowInsetsListener((view, incoming) -> {
            Rect inset = TouchInsets.from(incoming);
            view.setPadding(inset.left + outer, inset.top + outer, inset.right + outer,
                    inset.bottom + outer);
            return incoming;
        });
        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        int pageInset = outer * 2;
        // The panel is at most 680 dp wide and at least 1 px, even in a narrow window.
        int panelWidth = Math.min(Math.round(680 * density),
                Math.max(1, getWidth() - safe.left - safe.right - pageInset));
        scrim.addView(panel, new FrameLayout.LayoutParams(panelWidth, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        TextView title = new TextView(getContext());
        title.setText("Display and controls");
        title.setTextSize(26);
        title.setTextColor(PauseTheme.TITLE);
        title.setTypeface(Typeface.create("serif", Typeface.BOLD));
        title.setGravity(Gravity.CENTER);
        title.setBackground(PauseTheme.title(density));
        int titleInset = outer / 2;
        title.setPadding(titleInset, Math.round(5 * density), titleInset, Math.round(5 * density));
        title.setAccessibilityHeading(true);
        LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(-1, -2);
        titleLayout.bottomMargin = Math.round(10 * density);
        panel.addView(title, titleLayout);
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // The layout editor opens on top of this dialog. Its Save stores the edited placement and
        // re-reads settings right away, independent of this dialog's Apply.
        content.addView(settingsButton("HUD layout and sizes", true,
                () -> editLayout(this, new TouchControlSettings(preferences), hud,
                        editedPlacement -> {
                            editedPlacement.save(preferences);
                            readSettings();
                        })), new LinearLayout.LayoutParams(-1, -2));
        TouchControlSettings values = new TouchControlSettings(preferences);
        SeekBar[] bars = new SeekBar[TouchControlSettings.Percent.values().length];
        for (TouchControlSettings.Percent item : TouchControlSettings.Percent.values())
            bars[item.ordinal()] = slider(content, item.label, item.min, item.max, values.get(item));
        CheckBox invert = new CheckBox(getContext());
        invert.setText("Invert camera Y-axis");
        styleSettingToggle(invert);
        invert.setChecked(invertCamera);
        content.addView(invert);
        CheckBox sprintBox = new CheckBox(getContext());
        sprintBox.setText("Run at full forward stick tilt");
        styleSettingToggle(sprintBox);
        sprintBox.setChecked(autoSprint);
        content.addView(sprintBox);
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(content);
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setGravity(Gravity.END);
        buttons.setPadding(0, Math.round(8 * density), 0, 0);
        buttons.addView(settingsButton("Reset", false, () -> {
            preferences.edit().clear().apply();
            readSettings();
            dialog.dismiss();
        }));
        buttons.addView(settingsButton("Cancel", false, dialog::dismiss));
        buttons.addView(settingsButton("Apply", true, () -> {
            for (TouchControlSettings.Percent item : TouchControlSettings.Percent.values())
                values.set(item, bars[item.ordinal()].getProgress() + item.min);
            values.invertCamera = invert.isChecked();
            values.autoSprint = sprintBox.isChecked();
            values.save(preferences);
            readSettings();
            dialog.dismiss();
        }));
        panel.addView(buttons, new LinearLayout.LayoutParams(-1, -2));
        dialog.setContentView(scrim);
        Window window = dialog.getWindow();
        GameWindow.immerse(window);
        dialog.show();
        // The window is sized to fill the screen after show(), and immerse is applied both before
        // and after show().
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        GameWindow.immerse(window);
        // Asks for insets again so the padding listener runs on the shown window.
        scrim.requestApplyInsets();
    }

    private void styleSettingToggle(CheckBox box) {
        box.setTextSize(17);
        box.setTextColor(PauseTheme.IVORY);
        box.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        box.setMinHeight(Math.round(48 * density));
        box.setButtonTintList(ColorStateList.valueOf(PauseTheme.GOLD));
    }

    /**
     * Primary buttons use INK text on the primary control background; the others use IVORY text.
     */
    private Button settingsButton(String text, boolean primary, Runnable action) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setMinHeight(Math.round(48 * density));
        button.setTextColor(primary ? PauseTheme.INK : PauseTheme.IVORY);
        button.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        button.setBackground(PauseTheme.control(density, primary));
        button.setPadding(Math.round(12 * density), 0, Math.round(12 * density), 0);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.leftMargin = Math.round(6 * density);
        button.setLayoutParams(layout);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * The spinner picks an element, the slider sets its scale between 65% and 155%, and the
     * preview underneath is dragged by touch or moved with the D-pad. Edits go straight into this
     * copy's hud. Save hands hud to result, and Cancel dismisses without calling result.
     */
    private void showLayoutEditor(Consumer<HudPlacement> result) {
        Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Material_NoActionBar_Fullscreen);
        FrameLayout root = new FrameLayout(getContext());
        root.setBackground(PauseTheme.sidebar(density));
        LinearLayout toolbar = new LinearLayout(getContext());
        toolbar.setOrientation(LinearLayout.VERTICAL);
        toolbar.setBackground(PauseTheme.control(density, false));
        int padding = Math.round(8 * density);
        toolbar.setPadding(padding, padding, padding, padding);
        Spinner targets = new Spinner(getContext());
        String[] names = new String[HudPlacement.ELEMENTS.length];
        for (int index = 0; index < names.length; ++index)
            names[index] = HudPlacement.name(HudPlacement.ELEMENTS[index]);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        targets.setAdapter(adapter);
        targets.setContentDescription("HUD element");
        toolbar.addView(targets, new LinearLayout.LayoutParams(-1, Math.round(43 * density)));
        LayoutPreview preview = new LayoutPreview(getContext(), targets);
        SeekBar scale = slider(toolbar, "Element size", 65, 155,
                Math.round(hud.scale(HudPlacement.STICK) * 100));
        // Replaces the listener that slider() installed, so the label (child 0 of the slider's
        // row) is updated here. Only user changes resize the element; a programmatic setProgress
        // from spinner selection or Reset just refreshes the label. Progress 35 means 35 + 65 =
        // 100%.
        scale.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar control, int progress, boolean user) {
                TextView label = (TextView)
                        ((LinearLayout) control.getParent()).getChildAt(0);
                int percent = progress + 65;
                label.setText("Element size  " + percent + "%");
                if (user) {
                    hud.resize(HudPlacement.ELEMENTS[targets.getSelectedItemPosition()],
                            percent / 100f);
                    preview.placeToolbar();
                    preview.invalidate();
                }
            }

            @Override public void onStartTrackingTouch(SeekBar control) {
            }

            @Override public void onStopTrackingTouch(SeekBar control) {
            }
        });
        root.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        // Selecting an element loads that element's scale into the slider; a scale of 1.2 sets
        // progress to 120 - 65 = 55.
        targets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                scale.setProgress(Math.round(hud.scale(HudPlacement.ELEMENTS[position]) * 100) - 65);
                preview.placeToolbar();
                preview.invalidate();
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        LinearLayout actions = new LinearLayout(getContext());
        actions.setGravity(Gravity.CENTER);
        // Move gives the preview focus so D-pad keys reach its onKeyDown. A, B or centre hands
        // focus back to the spinner.
        actions.addView(settingsButton("Move", false, () -> {
            preview.setFocusableInTouchMode(true);
            preview.setFocusable(true);
            preview.requestFocus();
        }));
        preview.setOnFocusChangeListener((view, focused) -> preview.invalidate());
        actions.addView(settingsButton("Reset", false, () -> {
            // After hud.reset(), the slider is set to 100% without resizing anything, because the
            // change does not come from the user.
            hud.reset();
            scale.setProgress(35);
            preview.placeToolbar();
            preview.invalidate();
        }));
        actions.addView(settingsButton("Cancel", false, dialog::dismiss));
        actions.addView(settingsButton("Save", true, () -> {
            result.accept(hud);
            dialog.dismiss();
        }));
        for (int index = 0; index < actions.getChildCount(); ++index) {
            Button button = (Button) actions.getChildAt(index);
            button.setSingleLine(true);
            int horizontalPadding = padding / 2;
            button.setPadding(horizontalPadding, 0, horizontalPadding, 0);
            button.setAutoSizeTextTypeUniformWithConfiguration(11, 15, 1,
                    TypedValue.COMPLEX_UNIT_SP);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0,
                    Math.round(46 * density), 1);
            int buttonMargin = padding / 3;
            layout.setMargins(buttonMargin, 0, buttonMargin, 0);
            button.setLayoutParams(layout);
        }
        toolbar.addView(actions);
        // The toolbar is at most 385 dp wide or 72% of the safe width.
        root.addView(toolbar, new FrameLayout.LayoutParams(
                Math.min(Math.round(385 * density), Math.round(width() * 0.72f)), -2,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        preview.toolbar = toolbar;
        // New insets change safe, so the toolbar is placed again against them.
        root.setOnApplyWindowInsetsListener((view, incoming) -> {
            if (applyHudInsets(incoming)) {
                preview.placeToolbar();
                preview.invalidate();
            }
            return incoming;
        });
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        GameWindow.immerse(window);
        dialog.show();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        GameWindow.immerse(window);
        root.requestApplyInsets();
        // Placed once more after layout, when the toolbar has a measured size.
        preview.post(preview::placeToolbar);
    }

    /**
     * Editor surface that draws each HUD element through the outer view's geometry helpers and
     * turns drags and D-pad presses into hud.move calls. bounds is scratch space filled by
     * boundsFor, so each caller reads it right after the call.
     */
    private final class LayoutPreview extends View {
        private final Spinner targets;
        private final RectF bounds = new RectF();
        private View toolbar;
        /**
         * dragging holds the element id being dragged, or -1; dragPointer holds the pointer id
         * that owns the drag. offsetX/offsetY keep the grab point's distance from the element's
         * anchor, so the element does not jump to the finger.
         */
        private int dragging = -1;
        private int dragPointer = -1;
        private float downX;
        private float downY;
        private float offsetX;
        private float offsetY;
        private boolean moved;

        LayoutPreview(Context context, Spinner selected) {
            super(context);
            targets = selected;
            setContentDescription("Drag an element to move it");
        }

        /**
         * Falls back to the first element when the spinner reports no selection (-1).
         */
        private int selected() {
            return HudPlacement.ELEMENTS[Math.max(0, targets.getSelectedItemPosition())];
        }

        // The next, choice and skip elements only appear in prompts and cutscenes.
        private boolean contextOnly(int element) {
            return element == HudPlacement.CONTINUE || element == HudPlacement.DECISION
                    || element == HudPlacement.SKIP;
        }

        /**
         * The selected element is always drawn. Prompt-only elements appear only when selected,
         * and selecting one hides everything else. INTERACT and CYCLE_SPELLS are drawn only when
         * selected, and then ATTACK or BLOCK is hidden: CYCLE_SPELLS has BLOCK's default spot, and
         * INTERACT shares ATTACK's default x.
         */
        private boolean shown(int element, int selected) {
            if (element == selected)
                return true;
            if (contextOnly(element) || contextOnly(selected))
                return false;
            return element != INTERACT
                    && element != CYCLE_SPELLS
                    && !(element == ATTACK && selected == INTERACT)
                    && !(element == BLOCK && selected == CYCLE_SPELLS);
        }

        /**
         * Moves the toolbar to the bottom when the selected element's bounds overlap the toolbar's
         * centred column and reach within the toolbar's height plus 8 dp of the safe top. Layout
         * params are set only when something changed, so repeated calls trigger no extra layout
         * pass.
         */
        private void placeToolbar() {
            if (toolbar == null)
                return;
            int selected = selected();
            boundsFor(selected);
            boolean belowSelection =
                    bounds.left < (getWidth() + toolbar.getWidth()) * 0.5f
                            && bounds.right > (getWidth() - toolbar.getWidth()) * 0.5f
                            && bounds.top < safe.top + toolbar.getHeight() + 8 * density;
            FrameLayout.LayoutParams layout =
                    (FrameLayout.LayoutParams) toolbar.getLayoutParams();
            int gravity = (belowSelection ? Gravity.BOTTOM : Gravity.TOP)
                    | Gravity.CENTER_HORIZONTAL;
            int clearance = Math.round(8 * density);
            int top = safe.top + clearance;
            int bottom = safe.bottom + clearance;
            if (layout.gravity == gravity && layout.topMargin == top
                    && layout.bottomMargin == bottom) {
                return;
            }
            layout.gravity = gravity;
            layout.topMargin = top;
            layout.bottomMargin = bottom;
            toolbar.setLayoutParams(layout);
        }

        /**
         * Keeps the outer view's size equal to the preview's, because every geometry helper reads
         * the outer getWidth() and getHeight().
         */
        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            TouchControlsView.this.layout(0, 0, width, height);
            post(this::placeToolbar);
        }

        /**
         * Fills bounds for one element using the same helpers as live drawing. QUICK_SLOTS runs
         * from one stride left of the centre to 1.84 strides right, covering three sample slots
         * and the "…" button. DECISION spans from the left of the decline box to the right of the
         * accept box.
         */
        private void boundsFor(int element) {
            switch (element) {
                case INTERACT -> {
                    layoutContextAction();
                    bounds.set(contextBounds);
                }
                case HudPlacement.HEALTH -> {
                    float scale = healthScale();
                    bounds.set(healthLeft(), healthTop(), healthLeft() + 224 * scale,
                            healthTop() + 50 * scale);
                }
                case HudPlacement.MINIMAP -> centerBounds(mapRight() - mapRadius(),
                        mapTop() + mapRadius(), mapRadius(), mapRadius());
                case HudPlacement.STICK -> centerBounds(sx(), sy(), stickRadius(), stickRadius());
                case HudPlacement.QUICK_SLOTS -> {
                    float radius = slotRadius();
                    float center = slotCenter();
                    bounds.set(center - slotStride() - radius, slotY() - radius,
                            center + slotStride() * 1.84f + radius, slotY() + radius);
                }
                case HudPlacement.SKIP ->
                        centerBounds(skipX(), skipY(), skipRadius(), skipRadius());
                case HudPlacement.CONTINUE -> centerBounds(promptX(NEXT), promptCenterY(NEXT),
                        promptWidth(NEXT), promptHeight(NEXT));
                case HudPlacement.DECISION -> bounds.set(promptX(DECLINE) - promptWidth(DECLINE),
                        promptCenterY(DECLINE) - promptHeight(DECLINE), promptX(ACCEPT)
                                + promptWidth(ACCEPT), promptCenterY(ACCEPT)
                        + promptHeight(ACCEPT));
                default -> centerBounds(ax(element), ay(element), actionRadius(element),
                        actionRadius(element));
            }
        }

        private void centerBounds(float x, float y, float halfWidth, float halfHeight) {
            bounds.set(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
        }

        /**
         * Unselected elements are drawn first and the selected one last, so it sits on top with
         * its gold outline. The hint shows only while Move has given the preview focus.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (getWidth() == 0 || getHeight() == 0)
                return;
            int selected = selected();
            for (int element : HudPlacement.ELEMENTS) {
                if (element != selected && shown(element, selected)) {
                    drawElement(canvas, element, false);
                }
            }
            drawElement(canvas, selected, true);
            if (hasFocus()) {
                drawHudText(canvas, "D-pad to move, A / ✕ to finish",
                        safe.left + width() * 0.5f, safe.top + height() * 0.94f, 15 * density,
                        width() * 0.9f);
            }
        }

        private void drawElement(Canvas canvas, int element, boolean selected) {
            boundsFor(element);
            float x = bounds.centerX();
            float y = bounds.centerY();
            // Circles use half the bounds height as their radius. The health bar, the pill and the
            // prompts draw from their own rectangles instead.
            float radius = bounds.height() * 0.5f;
            switch (element) {
                case INTERACT -> drawContextAction(canvas, "Interact");
                case HudPlacement.STICK -> {
                    circle(canvas, x, y, radius, "", selected);
                    circle(canvas, x, y, radius * 0.35f, "", true);
                }
                case HudPlacement.QUICK_SLOTS -> {
                    float center = slotCenter();
                    for (int slot = -1; slot <= 1; ++slot) {
                        circle(canvas, center + slotStride() * slot, y, radius,
                                Integer.toString(slot + 2), selected);
                    }
                    circle(canvas, center + slotStride() * 1.84f, y, radius, "…", selected);
                }
                case HudPlacement.MINIMAP -> circle(canvas, x, y, radius, "Map", selected);
                case HudPlacement.HEALTH -> {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0xff952e2b);
                    canvas.drawRoundRect(bounds.left, bounds.top, bounds.right, y - 2, 4 * density,
                            4 * density, paint);
                    paint.setColor(0xff286594);
                    canvas.drawRoundRect(bounds.left, y + 2, bounds.left + bounds.width() * 0.7f,
                            bounds.bottom, 4 * density, 4 * density, paint);
                }
                case HudPlacement.SKIP -> circle(canvas, x, y, radius, "Skip", selected);
                case HudPlacement.CONTINUE -> drawPrompt(canvas, NEXT, "Next");
                case HudPlacement.DECISION -> {
                    drawPrompt(canvas, DECLINE, "No");
                    drawPrompt(canvas, ACCEPT, "Yes");
                }
                default -> drawAction(canvas, element, x, y, radius);
            }
            if (selected) {
                paint.setColor(PauseTheme.GOLD);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2 * density);
                canvas.drawRoundRect(bounds, 8 * density, 8 * density, paint);
            }
        }

        /**
         * On the first finger down, picks the touched element: the selected one wins if it is
         * under the finger; otherwise the shown element whose centre is nearest, among those
         * containing the point. The spinner then selects it, since ELEMENTS indexes match spinner
         * positions, and the drag begins. Only the pointer that started the drag moves it.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            int pointer = event.getActionIndex();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN -> {
                    float x = event.getX();
                    float y = event.getY();
                    int selected = selected();
                    int touched = -1;
                    double nearest = Double.POSITIVE_INFINITY;
                    for (int index = 0; index < HudPlacement.ELEMENTS.length; ++index) {
                        int element = HudPlacement.ELEMENTS[index];
                        if (!shown(element, selected))
                            continue;
                        boundsFor(element);
                        if (bounds.contains(x, y)) {
                            if (element == selected) {
                                touched = index;
                                break;
                            }
                            double distance = Math.hypot(x - bounds.centerX(), y - bounds.centerY());
                            if (distance < nearest) {
                                nearest = distance;
                                touched = index;
                            }
                        }
                    }
                    if (touched >= 0) {
                        targets.setSelection(touched);
                        dragging = HudPlacement.ELEMENTS[touched];
                        dragPointer = event.getPointerId(pointer);
                        downX = x;
                        downY = y;
                        moved = false;
                        boundsFor(dragging);
                        offsetX = x - anchorX(dragging);
                        offsetY = y - bounds.centerY();
                        invalidate();
                    }
                }
                case MotionEvent.ACTION_MOVE -> {
                    int index = event.findPointerIndex(dragPointer);
                    if (dragging >= 0 && index >= 0) {
                        moveDragged(event.getX(index), event.getY(index));
                    }
                }
                // Releasing the dragging pointer applies its last position before ending, so a
                // lift that arrives without a prior move still counts.
                case MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP -> {
                    if (dragging >= 0 && event.getPointerId(pointer) == dragPointer) {
                        moveDragged(event.getX(pointer), event.getY(pointer));
                        finishDrag();
                    }
                }
                // A cancel ends the drag where it stands; moves already applied stay.
                case MotionEvent.ACTION_CANCEL -> finishDrag();
                default -> {
                }
            }
            return true;
        }

        /**
         * Gives the point that hud.move positions. Quick slots use slotCenter because their bounds
         * are lopsided. INTERACT uses ax because the pill extends to the left of it. Other
         * elements use the centre of bounds, so boundsFor must run first.
         */
        private float anchorX(int element) {
            return element == HudPlacement.QUICK_SLOTS ? slotCenter()
                    : element == INTERACT ? ax(INTERACT)
                    : bounds.centerX();
        }

        /**
         * Ignores movement within touchSlop of the down point until the first real move. After
         * that it sends the anchor as a fraction of the safe area: with width() 2000, safe.left 0
         * and an anchor at 500 px, x is 0.25.
         */
        private void moveDragged(float x, float y) {
            if (!moved && Math.hypot(x - downX, y - downY) < touchSlop)
                return;
            moved = true;
            hud.move(dragging, (x - offsetX - safe.left) / width(),
                    (y - offsetY - safe.top) / height());
            invalidate();
        }

        private void finishDrag() {
            dragging = -1;
            dragPointer = -1;
            placeToolbar();
        }

        /**
         * A, B and D-pad centre leave Move mode by handing focus back to the spinner. Arrows step
         * the selected element by 1.5% of the width or 2.5% of the height, which is 30 px on a
         * 2000 px wide area. Other keys go to the default handling.
         */
        @Override public boolean onKeyDown(int key, KeyEvent event) {
            boolean center = key == KeyEvent.KEYCODE_BUTTON_A
                    || key == KeyEvent.KEYCODE_BUTTON_B
                    || key == KeyEvent.KEYCODE_DPAD_CENTER;
            if (center) {
                setFocusable(false);
                targets.requestFocus();
                return true;
            }
            int moveX = 0;
            int moveY = 0;
            switch (key) {
                case KeyEvent.KEYCODE_DPAD_LEFT -> moveX = -1;
                case KeyEvent.KEYCODE_DPAD_RIGHT -> moveX = 1;
                case KeyEvent.KEYCODE_DPAD_UP -> moveY = -1;
                case KeyEvent.KEYCODE_DPAD_DOWN -> moveY = 1;
                default -> {
                    return super.onKeyDown(key, event);
                }
            }
            int selected = selected();
            boundsFor(selected);
            hud.move(selected,
                    (anchorX(selected) - safe.left) / width() + moveX * 0.015f,
                    (bounds.centerY() - safe.top) / height() + moveY * 0.025f);
            placeToolbar();
            invalidate();
            return true;
        }
    }

    /**
     * Size of the safe area, at least 1 so fractions computed from it never divide by zero.
     */
    private float width() {
        return Math.max(1, getWidth() - safe.left - safe.right);
    }

    private float height() {
        return Math.max(1, getHeight() - safe.top - safe.bottom);
    }
    /**
     * Base button radius: 6.2% of the safe height, clamped to 21–35 dp. At density 3 and a 1000 px
     * height, 62 is raised to 63.
     */
    private float radius() {
        return Math.max(21 * density, Math.min(35 * density, height() * 0.062f));
    }

    private float placedX(int element, float defaultX, float halfWidth) {
        return placedX(element, defaultX, halfWidth, halfWidth);
    }

    /**
     * Delegates to hud with the safe origin and size, the clamp range between placementInsets, and
     * two half widths. The three-argument overload passes the same value for both.
     */
    private float placedX(int element, float defaultX, float legacyHalfWidth,
            float halfWidth) {
        return hud.x(element, defaultX, safe.left, width(), placementInsets.left,
                getWidth() - placementInsets.right, legacyHalfWidth, halfWidth);
    }

    private float placedY(int element, float defaultY, float halfHeight) {
        return hud.y(element, defaultY, safe.top, height(), placementInsets.top,
                getHeight() - placementInsets.bottom, halfHeight);
    }

    /**
     * The default stick centre is 14% across, or far enough in that the stick plus 12 dp clears
     * the safe left edge.
     */
    private float sx() {
        return placedX(HudPlacement.STICK,
                safe.left + Math.max(width() * 0.14f, stickRadius() + 12 * density),
                stickRadius());
    }

    private float sy() {
        return placedY(HudPlacement.STICK,
                safe.top + Math.min(height() * 0.78f, height() - stickRadius() - 12 * density),
                stickRadius());
    }

    /**
     * Stick radius comes from the base radius, the stick setting and the element scale, and is
     * capped at 24% of the safe height.
     */
    private float stickRadius() {
        return Math.min(radius() * 1.7f * stickScale * hud.scale(HudPlacement.STICK),
                height() * 0.24f);
    }
    /**
     * Row 34 dp below the safe top, used for the skip button and the fallback action position.
     */
    private float topY() {
        return safe.top + 34 * density;
    }

    private float mapRadius() {
        return mapScale() * 64f;
    }

    /**
     * Returns the map's right edge. By default the map sits left of the pause button, with a 10 dp
     * gap plus a 7 * mapScale margin. Once the game frame is known, the edge is clamped so the
     * whole map stays inside it.
     */
    private float mapRight() {
        float legacy = defaultActionX(PAUSE) - actionRadius(PAUSE)
                - 10 * density - mapScale() * 7 - mapRadius();
        float x = placedX(HudPlacement.MINIMAP, legacy, 8 * density + mapRadius()) + mapRadius();
        return gameBounds.isEmpty() ? x : Math.max(gameBounds.left + mapRadius() * 2,
                Math.min(gameBounds.right - mapScale() * 7, x));
    }

    /**
     * Returns the map's top edge. The default centre is 10 dp plus a 4 * mapScale margin plus the
     * radius below the safe top, and the result is clamped inside the game frame when that is
     * known.
     */
    private float mapTop() {
        float legacy = safe.top + 10 * density + mapScale() * 4 + mapRadius();
        float y = placedY(HudPlacement.MINIMAP, legacy, 8 * density + mapRadius()) - mapRadius();
        return gameBounds.isEmpty() ? y : Math.max(gameBounds.top + mapScale() * 4,
                Math.min(gameBounds.bottom - mapRadius() * 2, y));
    }

    /**
     * The health bar is 224 by 50 units at healthScale. Placement works on its centre; this method
     * and healthTop return the left and top edges, clamped inside the game frame when it is known.
     */
    private float healthLeft() {
        float scale = healthScale();
        float half = 112 * scale;
        float center = placedX(HudPlacement.HEALTH,
                safe.left + 10 * density + half, half) - half;
        return gameBounds.isEmpty() ? center : Math.max(gameBounds.left,
                Math.min(gameBounds.right - half * 2, center));
    }

    private float healthTop() {
        float scale = healthScale();
        float half = 25 * scale;
        float center = placedY(HudPlacement.HEALTH,
                safe.top + 10 * density + half, half) - half;
        return gameBounds.isEmpty() ? center : Math.max(gameBounds.top,
                Math.min(gameBounds.bottom - half * 2, center));
    }

    /**
     * Skip button radius is 34 dp times its element scale; by default it sits 52 dp in from the
     * right at topY.
     */
    private float skipRadius() {
        return 34 * density * hud.scale(HudPlacement.SKIP);
    }

    private float skipX() {
        return placedX(HudPlacement.SKIP, safe.left + width() - 52 * density, skipRadius());
    }

    private float skipY() {
        return placedY(HudPlacement.SKIP, topY(), skipRadius());
    }

    /**
     * PAUSE is a fixed 24 dp, ATTACK is 1.32 times the base radius, and the rest use the base
     * radius. Action roles double as hud element ids for the scale lookup.
     */
    private float actionRadius(int role) {
        return (role == PAUSE ? 24 * density
                : role == ATTACK ? radius() * 1.32f : radius()) * hud.scale(role);
    }

    private float ax(int role) {
        return placedX(role, defaultActionX(role), actionRadius(role));
    }

    /**
     * Default columns measured from the right edge: right, right - 2.65r and right - 5.05r. right
     * leaves room for ATTACK's larger radius plus 15 dp. SNEAK sits just right of the stick, and
     * PAUSE in the top right corner.
     */
    private float defaultActionX(int role) {
        float right = safe.left + width() - radius() * 1.32f - 15 * density;
        return switch (role) {
            case INTERACT -> right;
            case ATTACK -> right;
            case WEAPON -> right - radius() * 2.65f;
            case RANGED -> right - radius() * 5.05f;
            case MAGIC -> right - radius() * 5.05f;
            case ALTERNATE -> right;
            case SNEAK -> sx() + stickRadius() + radius();
            case CYCLE_SPELLS -> right - radius() * 2.65f;
            case BLOCK -> right - radius() * 2.65f;
            case TARGET -> right;
            case EXPERIENCE -> right - radius() * 2.65f;
            case PAUSE -> safe.left + width() - actionRadius(PAUSE) - 10 * density;
            default -> safe.left + 34 * density;
        };
    }

    private float ay(int role) {
        return placedY(role, defaultActionY(role), actionRadius(role));
    }

    /**
     * Default rows measured up from the bottom: bottom, bottom - 2.65r and bottom - 5.1r. Out of
     * combat, INTERACT shares ATTACK's spot. In combat it rises 7.05 radii above bottom, but stops
     * at topY plus one radius.
     */
    private float defaultActionY(int role) {
        float bottom = safe.top + height() - radius() * 1.32f - 15 * density;
        return switch (role) {
            case ATTACK -> bottom;
            case WEAPON -> bottom - radius() * 2.65f;
            case RANGED -> bottom;
            case MAGIC -> bottom - radius() * 2.65f;
            case ALTERNATE -> bottom - radius() * 5.1f;
            case SNEAK -> bottom - radius() * 0.35f;
            case CYCLE_SPELLS -> bottom;
            case BLOCK -> bottom;
            case TARGET -> bottom - radius() * 2.65f;
            case EXPERIENCE -> bottom - radius() * 5.1f;
            case PAUSE -> safe.top + actionRadius(PAUSE) + 10 * density;
            case INTERACT -> combatActive()
                    ? Math.max(topY() + radius(),
                    bottom - radius() * 7.05f) : bottom;
            default -> topY();
        };
    }

    /**
     * Maps a point to a role for the current mode, using the drawing helpers. FISHING and
     * FIREHEART return -47 and -48; on release, onTouchEvent passes MINI_FIRST - role to
     * navigateMiniGame, so these arrive as 7 (CONFIRM) and 8 (BACK). MODAL and MENU return MENU,
     * so a tap there is forwarded as a raw position.
     */
    private int hit(float x, float y) {
        if (mode == Mode.FISHING) {
            if (promptHit(x, y, NEXT))
                return -47;
            if (Math.hypot(x - sx(), y - promptY()) <= 27 * density)
                return -48;
            return NONE;
        }
        if (mode == Mode.FIREHEART) {
            if (isFireheartChoice()) {
                if (promptHit(x, y, ACCEPT))
                    return -47;
                if (promptHit(x, y, DECLINE))
                    return -48;
                return NONE;
            }
            if (promptHit(x, y, NEXT))
                return -48;
            for (int role : MINI_DIRECTIONS) {
                if (Math.hypot(x - miniX(role), y - miniY(role)) <= 23 * density)
                    return MINI_FIRST - role;
            }
            return NONE;
        }
        // Movies and cinematics accept a touch only on the skip button, with 15% extra radius.
        if (mode == Mode.MOVIE || mode == Mode.CINEMATIC) {
            return canSkip() && Math.hypot(x - skipX(), y - skipY()) <= skipRadius() * 1.15f
                    ? SKIP : NONE;
        }
        if (mode == Mode.LOADING)
            return NONE;
        if (mode == Mode.MODAL)
            return MENU;
        if (mode == Mode.CHOICE) {
            if (promptHit(x, y, ACCEPT))
                return ACCEPT;
            if (promptHit(x, y, DECLINE))
                return DECLINE;
            return NONE;
        }
        if (mode == Mode.MESSAGE || mode == Mode.DIALOG) {
            return canContinue() && promptHit(x, y, NEXT) ? NEXT : NONE;
        }
        // Gameplay priority is pause, minimap, a focused target button, the nearest visible
        // action, quick slots, the stick, then camera. Actions are compared by distance divided by
        // radius and accepted below 1.1, so a touch 50 px from an 80 px ATTACK scores 0.625. The
        // interact pill returns CONTEXT at once whenever it contains the point.
        if (mode == Mode.GAMEPLAY) {
            if (Math.hypot(x - ax(PAUSE), y - ay(PAUSE)) <= actionRadius(PAUSE) * 1.16f)
                return PAUSE;
            float size = mapRadius();
            if (minimapVisible && Math.hypot(x - mapRight() + size, y - mapTop() - size) <= size)
                return MINIMAP;
            if (targetSelected() && inTargetButton(x, y, 0))
                return TARGET;
            int best = -1;
            double bestDistance = 1.1d;
            for (int role : GAME_ACTIONS) {
                if (!visibleAction(role))
                    continue;
                if (role == INTERACT) {
                    layoutContextAction();
                    if (contextBounds.contains(x, y))
                        return CONTEXT;
                    continue;
                }
                double distance = Math.hypot(x - ax(role), y - ay(role)) / actionRadius(role);
                if (distance < bestDistance) {
                    best = role;
                    bestDistance = distance;
                }
            }
            if (best != -1)
                return best;
            int shortcut = hitQuickSlot(x, y);
            if (shortcut != NONE)
                return shortcut;
            if (Math.hypot(x - sx(), y - sy()) <= stickRadius() + 12 * density)
                return STICK;
            // Outside every control, only the right 58% of the safe area starts a camera drag.
            return x >= safe.left + width() * 0.42f ? CAMERA : NONE;
        }
        return MENU;
    }

    /**
     * Slots sit one stride apart starting at firstSlotX and accept touches within 1.2 radii across
     * and one radius vertically. The portal slot returns PORTAL_SHORTCUT; other slots return
     * QUICK_SLOT_FIRST - slot.
     */
    private int hitQuickSlot(float x, float y) {
        if (quickSlots == 0 || Math.abs(y - slotY()) > slotRadius())
            return NONE;
        if (pageCount() > 1 && Math.abs(x - moreSlotsX()) <= slotRadius())
            return MORE_SLOTS;
        float center = firstSlotX();
        for (int index = 0; index < pageSize(); ++index) {
            if (Math.abs(x - center) <= slotRadius() * 1.2f) {
                int slot = slotAt(index);
                return teleportAvailable && slot == portalSlot ? PORTAL_SHORTCUT
                        : QUICK_SLOT_FIRST - slot;
            }
            center += slotStride();
        }
        return NONE;
    }

    /**
     * Rows at 75% down the safe area, used for NEXT and as the centre height of the mini-game
     * buttons.
     */
    private float promptY() {
        return safe.top + height() * 0.75f;
    }
    /**
     * Rectangle test that uses promptWidth and promptHeight as half extents.
     */
    private boolean promptHit(float x, float y, int role) {
        return Math.abs(x - promptX(role)) <= promptWidth(role)
                && Math.abs(y - promptCenterY(role)) <= promptHeight(role);
    }
    /**
     * The four mini-game buttons form a plus, each 48 dp out from a centre 82 dp in from the left.
     * The centre sits at promptY but at least 76 dp above the safe bottom.
     */
    private float miniX(int role) {
        return safe.left + 82 * density
                + (role == RIGHT ? 48 * density : role == LEFT ? -48 * density : 0);
    }

    private float miniY(int role) {
        float centre = Math.min(promptY(), safe.top + height() - 76 * density);
        return centre + (role == UP ? -48 * density : role == DOWN ? 48 * density : 0);
    }
    /**
     * True while any tracked finger holds the role; drawing uses it to show pressed faces.
     */
    private boolean actionHeld(int role) {
        for (int index = 0; index < fingers.size(); ++index) {
            if (fingers.valueAt(index).role == role)
                return true;
        }
        return false;
    }

    /**
     * Counts as combat when a target is focused or hostile, a weapon is drawn, ATTACK is held, or
     * magic mode is on. Combat moves INTERACT up and lets BLOCK show.
     */
    private boolean combatActive() {
        return has(TARGET_FOCUSED | HOSTILE_TARGET | DRAWN_RANGED | DRAWN_MELEE)
                || actionHeld(ATTACK) || magicMode;
    }

    private boolean targetSelected() {
        return has(TARGET_FOCUSED);
    }
    private boolean inTargetButton(float x, float y, float slop) {
        return Math.hypot(x - ax(TARGET), y - ay(TARGET))
                <= actionRadius(TARGET) * 1.1f + slop;
    }
    /**
     * Movies can always be skipped; cinematics only with CAN_SKIP, because && binds before ||.
     */
    boolean canSkip() {
        return mode == Mode.MOVIE || mode == Mode.CINEMATIC && has(CAN_SKIP);
    }

    /**
     * Messages can continue unless a tutorial card is up; dialogue needs CAN_ADVANCE.
     */
    boolean canContinue() {
        return (mode == Mode.MESSAGE && !tutorialCardVisible)
                || (mode == Mode.DIALOG && has(CAN_ADVANCE));
    }

    /**
     * Measures stick deflection in stick radii, clipped to the unit circle: a finger 150 px right
     * of centre with radius 100 gives 1.5, scaled back to 1. Auto-sprint needs a mostly upward
     * tilt (rawY below -0.6). It starts at length 0.94 and stays on until length drops under 0.71,
     * so it does not flicker at the edge. A redraw is requested only when the knob moved at least
     * 1 px from where onDraw last put it.
     */
    private void movement(Finger finger) {
        float radius = stickRadius();
        float rawX = (finger.x - sx()) / radius;
        float rawY = (finger.y - sy()) / radius;
        float length = (float) Math.hypot(rawX, rawY);
        if (length > 1) {
            rawX /= length;
            rawY /= length;
        }
        stickX = rawX;
        stickY = rawY;
        GameActivity.nativeMovement(rawX, rawY);
        boolean run = autoSprint && canRun() && !magicMode
                && length >= (sprint ? 0.71f : 0.94f) && rawY < -0.6f;
        if (run != sprint) {
            sprint = run;
            GameActivity.nativeAction(RUN, run);
            postInvalidateOnAnimation();
        }
        float dx = (stickX - drawnStickX) * radius;
        float dy = (stickY - drawnStickY) * radius;
        if (dx * dx + dy * dy >= 1)
            postInvalidateOnAnimation();
    }

    /**
     * Sprint is dropped before entering magic mode, because movement() does not sprint while magic
     * mode is on.
     */
    private void setMagicMode(boolean value) {
        if (magicMode == value)
            return;
        if (value && sprint) {
            sprint = false;
            GameActivity.nativeAction(RUN, false);
        }
        magicMode = value;
        GameActivity.nativeAction(MAGIC, value);
        invalidate();
    }

    /**
     * Routes each pointer. CANCEL resets host input unless a controller is active. DOWN hit-tests
     * once and records a Finger. MOVE updates stick and camera fingers. UP acts on the stored
     * role, mostly only if the finger did not move and still lies on the same control.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int pointer = event.getActionIndex();
        int id = event.getPointerId(pointer);
        GameActivity game = (GameActivity) getContext();
        if (action == MotionEvent.ACTION_CANCEL) {
            if (!controllerActive)
                game.resetInput();
            return true;
        }
        // While a picker is open, fingers that did not start on a control go to the picker.
        if (picker != Picker.NONE && fingers.get(id) == null) {
            if (pickerClosing != 0)
                return true;
            // Press and release must land on the same picker cell; a release elsewhere does
            // nothing. If both press and release fall off the grid, both are -1, and
            // pickShortcut(-1) closes the picker.
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
                pickerPressed = hitPicker(event.getX(pointer), event.getY(pointer));
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                int released = hitPicker(event.getX(pointer), event.getY(pointer));
                if (released == pickerPressed)
                    pickShortcut(released);
            }
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            if (action == MotionEvent.ACTION_DOWN)
                game.useTouchInput();
            float x = event.getX(pointer);
            float y = event.getY(pointer);
            int role = hit(x, y);
            if (role == NONE)
                return true;
            // A second finger on a control that is already held is ignored, except MENU, which can
            // have several fingers at once.
            for (int index = 0; index < fingers.size(); ++index) {
                if (fingers.valueAt(index).role == role && role != MENU)
                    return true;
            }
            Finger finger = new Finger(role, x, y);
            fingers.put(id, finger);
            // With no magic available, MAGIC acts as a plain held action; otherwise it is a tap
            // that toggles magic mode on release.
            finger.heldMagic = role == MAGIC && !hasMagic();
            if (role == EXPERIENCE) {
                // Experience is a hold: true is sent here and false on release.
                GameActivity.nativeExperienceHeld(true);
            } else if (role >= 0 && role != TARGET && role != CYCLE_SPELLS
                    && (role != MAGIC || finger.heldMagic)) {
                GameActivity.nativeAction(role, true);
            } else if (role == STICK) {
                // Touching the stick cancels a teleport charge.
                setTeleportCharging(false);
                movement(finger);
            } else if (role <= QUICK_SLOT_FIRST && role > MINI_FIRST) {
                // Quick slots are pressed here and released on UP through the same
                // QUICK_SLOT_FIRST - role decoding.
                GameActivity.nativeQuickSlot(QUICK_SLOT_FIRST - role, true);
            } else if (role == MINIMAP) {
                // Holding the minimap charges the teleport.
                postDelayed(() -> {
                    // The hold counts only if the same finger is still down, has not moved past
                    // slop, the mode is still gameplay, and teleporting is available.
                    if (fingers.get(id) == finger && !finger.moved && mode == Mode.GAMEPLAY
                            && teleportAvailable) {
                        finger.longPress = true;
                        setTeleportCharging(true);
                    }
                }, ViewConfiguration.getLongPressTimeout());
            }
            // These roles draw a pressed state, so the press needs a redraw.
            if (role == STICK || role == CONTEXT || role == PORTAL_SHORTCUT
                    || role <= QUICK_SLOT_FIRST || role >= 0)
                postInvalidateOnAnimation();
        } else if (action == MotionEvent.ACTION_MOVE) {
            for (int index = 0; index < event.getPointerCount(); ++index) {
                Finger finger = fingers.get(event.getPointerId(index));
                if (finger == null)
                    continue;
                float x = event.getX(index);
                float y = event.getY(index);
                boolean wasMoving = finger.moved;
                // moved latches: once the finger passes slop from its start, coming back does not
                // clear it.
                if (Math.hypot(x - finger.startX, y - finger.startY) > touchSlop)
                    finger.moved = true;
                // A camera drag sends the change since the last sample as a fraction of the view
                // size, times sensitivity. The first sample past slop measures from the start
                // point, so the slop distance is not lost: 40 px across a 2000 px wide view at
                // sensitivity 1 sends 0.02.
                if (finger.role == CAMERA && finger.moved) {
                    float fromX = wasMoving ? finger.x : finger.startX;
                    float fromY = wasMoving ? finger.y : finger.startY;
                    float dx = (x - fromX) / getWidth() * cameraSensitivity;
                    float dy = (y - fromY) / getHeight() * cameraSensitivity;
                    if (invertCamera)
                        dy = -dy;
                    GameActivity.nativeCamera(dx, dy);
                }
                finger.x = x;
                finger.y = y;
                if (finger.role == STICK)
                    movement(finger);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            // Release handling by role. Most tap-style roles act only if the finger never moved
            // and hit() still returns the same role.
            Finger finger = fingers.get(id);
            if (finger != null) {
                float x = event.getX(pointer);
                float y = event.getY(pointer);
                if (finger.role == MAGIC) {
                    if (finger.heldMagic)
                        GameActivity.nativeAction(MAGIC, false);
                    else if (hasMagic() && !finger.moved && hit(x, y) == MAGIC)
                        setMagicMode(!magicMode);
                } else if (finger.role == TARGET) {
                    // TARGET toggles on release if the finger is still within the button plus
                    // touchSlop, which allows some drift.
                    if (inTargetButton(x, y, touchSlop))
                        GameActivity.nativeToggleTouchTarget();
                } else if (finger.role == CYCLE_SPELLS) {
                    if (!finger.moved && hit(x, y) == CYCLE_SPELLS)
                        openSpellPicker();
                } else if (finger.role == EXPERIENCE) {
                    GameActivity.nativeExperienceHeld(false);
                } else if (finger.role == PORTAL_SHORTCUT) {
                    // Tapping the portal slot toggles charging. Holding the minimap starts a
                    // charge, and releasing that hold stops it.
                    if (!finger.moved && hit(x, y) == PORTAL_SHORTCUT)
                        setTeleportCharging(!teleportCharging);
                } else if (finger.role >= 0) {
                    GameActivity.nativeAction(finger.role, false);
                } else if (finger.role <= QUICK_SLOT_FIRST && finger.role > MINI_FIRST) {
                    GameActivity.nativeQuickSlot(QUICK_SLOT_FIRST - finger.role, false);
                } else if (finger.role == MINIMAP && finger.longPress) {
                    setTeleportCharging(false);
                } else if (finger.role == STICK) {
                    // Releasing the stick zeroes movement and ends any sprint.
                    stickY = 0;
                    stickX = 0;
                    GameActivity.nativeMovement(0, 0);
                    if (sprint) {
                        sprint = false;
                        GameActivity.nativeAction(RUN, false);
                    }
                } else if (finger.role == MENU && !finger.moved) {
                    // MENU taps forward the point and the view size to native code.
                    GameActivity.nativeTap(x, y, getWidth(), getHeight());
                } else if (!finger.moved && hit(x, y) == finger.role) {
                    if (finger.role == SKIP)
                        GameActivity.nativePrompt(GameActivity.PROMPT_SKIP);
                    if (finger.role == ACCEPT)
                        GameActivity.nativePrompt(GameActivity.PROMPT_ACCEPT);
                    if (finger.role == DECLINE)
                        GameActivity.nativePrompt(GameActivity.PROMPT_DECLINE);
                    if (finger.role == NEXT)
                        GameActivity.nativePrompt(GameActivity.PROMPT_CONTINUE);
                    // MINI_FIRST - role turns -49 to -52 back into the direction codes 9 to 12,
                    // and -47/-48 into 7 and 8.
                    if (finger.role <= MINI_FIRST)
                        game.navigateMiniGame(MINI_FIRST - finger.role);
                    if (finger.role == CONTEXT)
                        GameActivity.nativePrompt(GameActivity.PROMPT_INTERACT);
                    if (finger.role == MINIMAP)
                        game.openMap();
                    if (finger.role == MORE_SLOTS)
                        openPicker(Picker.ITEMS);
                }
                // The finger is removed before the redraw, so the control paints as released.
                fingers.remove(id);
                if (finger.role == STICK || finger.role == CONTEXT || finger.role == PORTAL_SHORTCUT
                        || finger.role <= QUICK_SLOT_FIRST || finger.role >= 0)
                    postInvalidateOnAnimation();
            }
        }
        return true;
    }

    /**
     * Drops all tracked fingers and the local stick, sprint, magic and picker state at once. Of
     * these steps, only the teleport stop can send a native call, through setTeleportCharging.
     */
    void resetGestures() {
        fingers.clear();
        setTeleportCharging(false);
        stickY = 0;
        stickX = 0;
        sprint = false;
        magicMode = false;
        clearPicker();
        invalidate();
    }

    /**
     * Tests bit 12 + slot of the spell set state. + binds tighter than <<, so slot 1 tests 1 <<
     * 13.
     */
    boolean assignedSpell(int slot) {
        return ((1 << 12 + slot) & GameActivity.nativeSpellSetState()) != 0;
    }

    /**
     * A held control stays visible until released, so its Finger keeps a drawn target even if
     * state changes mid-press. Otherwise visibility follows gameState and magic mode; CYCLE_SPELLS
     * needs magic mode and at least two spell sets.
     */
    private boolean visibleAction(int role) {
        if (actionHeld(role))
            return true;
        return switch (role) {
            case INTERACT -> has(CAN_INTERACT) && !magicMode;
            case ATTACK -> magicMode ? assignedSpell(0)
                    : has(CAN_ATTACK) && (combatActive() || !has(CAN_INTERACT));
            case RANGED -> canToggleRanged() && !magicMode;
            case EXPERIENCE -> experienceAvailable;
            case CYCLE_SPELLS -> magicMode && Integer.bitCount(
                    GameActivity.nativeSpellSetState() & SPELL_SET_MASK) > 1;
            case BLOCK -> !magicMode && has(CAN_ATTACK) && combatActive();
            case TARGET -> targetSelected() || has(HAS_TARGET) && has(CAN_ATTACK);
            case MAGIC -> hasMagic() || combatActive();
            case WEAPON -> canToggleMelee() && !magicMode;
            case ALTERNATE -> magicMode ? assignedSpell(1) : has(DRAWN_RANGED | CAN_FLOURISH);
            case SNEAK -> canSneak() && (isSneaking()
                    || !has(DRAWN_MELEE | DRAWN_RANGED) && !magicMode);
            default -> false;
        };
    }

    /**
     * Draws a button face: a gradient fill scaled to the radius, outer and inner rims, then an
     * optional bold label shrunk to fit 1.72 radii. A 120 px label on a 50 px radius is scaled by
     * 86/120. An empty label stops after the rims. Alpha follows the opacity setting.
     */
    private void circle(Canvas canvas, float x, float y, float radius,
            String label, boolean active) {
        RadialGradient face = active ? activeGradient : controlGradient;
        controlGradientMatrix.setScale(radius, radius);
        controlGradientMatrix.postTranslate(x, y);
        face.setLocalMatrix(controlGradientMatrix);
        paint.setAlpha(Math.round(255 * opacity));
        paint.setShader(face);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, radius, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(0xffab9b81);
        paint.setAlpha(Math.round(214 * opacity));
        canvas.drawCircle(x, y, radius, paint);
        paint.setStrokeWidth(density);
        paint.setColor(0xffffebc9);
        paint.setAlpha(Math.round(108 * opacity));
        canvas.drawCircle(x, y, Math.max(0, radius - 2 * density), paint);
        if (label.isEmpty())
            return;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setAlpha(Math.round(255 * opacity));
        paint.setTextSize(13 * density);
        float requestedWidth = paint.measureText(label);
        if (requestedWidth > radius * 1.72f)
            paint.setTextSize(paint.getTextSize() * radius * 1.72f / requestedWidth);
        float baseline = y - (paint.ascent() + paint.descent()) * 0.5f;
        canvas.drawText(label, x, baseline, paint);
    }

    /**
     * The controller sneak hint needs an active controller, a visible SNEAK action, and the host's
     * approval.
     */
    private boolean showControllerSneak() {
        return controllerActive && visibleAction(SNEAK)
                && ((GameActivity) getContext()).canShowControllerSneakHint();
    }

    /**
     * Reports whether this view has anything on screen for the current mode. The switch expression
     * must cover every Mode, so a new mode has to be added here.
     */
    boolean hasTelevisionOverlay() {
        return switch (mode) {
            case CINEMATIC, MOVIE -> canSkip();
            case CHOICE, FISHING, FIREHEART -> true;
            case MESSAGE, DIALOG -> canContinue();
            case LOADING -> false;
            case MENU, MODAL -> picker != Picker.NONE || pointerX >= 0;
            case GAMEPLAY -> picker != Picker.NONE || (controllerActive
                    && (canInteract() || showControllerSneak() || experienceAvailable));
        };
    }

    /**
     * Branches in the same mode order as hit(), so each mode draws the controls it accepts. An
     * open picker replaces the gameplay controls, and with a controller or a TV only the cursor
     * and a few labelled hints are drawn. Otherwise it draws pause, the stick, visible actions in
     * GAME_ACTIONS order, and the quick slots.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        GameActivity game = (GameActivity) getContext();
        boolean tv = game.isTelevision();
        InputLabels labels = game.inputLabels();
        if (mode == Mode.FISHING) {
            drawPrompt(canvas, NEXT, labels.prompt(labels.confirm(), "Reel in"));
            circle(canvas, sx(), promptY(), 27 * density, labels.prompt(labels.back(), "Quit"),
                    false);
            return;
        }
        if (mode == Mode.FIREHEART) {
            if (isFireheartChoice()) {
                drawPrompt(canvas, ACCEPT, labels.prompt(labels.confirm(), "Yes"));
                drawPrompt(canvas, DECLINE, labels.prompt(labels.back(), "No"));
            } else {
                drawPrompt(canvas, NEXT, labels.prompt(labels.back(), "Quit"));
            }
            if (!isFireheartChoice()) {
                if (labels.hasGamepad() || tv) {
                    drawPrompt(canvas, DECLINE, "D-pad · move");
                } else {
                    String[] arrows = new String[] {"↑", "→", "↓", "←"};
                    for (int index = 0; index < MINI_DIRECTIONS.length; ++index)
                        circle(canvas, miniX(MINI_DIRECTIONS[index]), miniY(MINI_DIRECTIONS[index]),
                                23 * density, arrows[index], false);
                }
            }
            return;
        }
        if (mode == Mode.MOVIE || mode == Mode.CINEMATIC) {
            // The skip button shows the back label with a gamepad and the confirm label without
            // one.
            if (canSkip())
                circle(canvas, skipX(), skipY(), skipRadius(),
                        labels.prompt(labels.hasGamepad() ? labels.back() : labels.confirm(),
                                "Skip"), false);
            return;
        }

        if (mode == Mode.LOADING)
            return;
        if (mode == Mode.CHOICE) {
            drawPrompt(canvas, DECLINE, labels.prompt(labels.back(), declineLabel));
            drawPrompt(canvas, ACCEPT, labels.prompt(labels.confirm(), acceptLabel));
            return;
        }
        if (mode == Mode.MESSAGE || mode == Mode.DIALOG) {
            if (canContinue())
                drawPrompt(canvas, NEXT, labels.prompt(labels.confirm(), "Next"));
            return;
        }
        if (picker != Picker.NONE) {
            drawPicker(canvas);
            return;
        }
        if (controllerActive || tv) {
            if ((mode == Mode.MENU || mode == Mode.MODAL) && pointerX >= 0)
                drawControllerCursor(canvas, paint, pointerX * getWidth(),
                        pointerY * getHeight(), 9 * density);
            if (mode == Mode.GAMEPLAY && canInteract() && controllerActive)
                drawContextAction(canvas);
            if (mode == Mode.GAMEPLAY && showControllerSneak())
                circle(canvas, ax(SNEAK), ay(SNEAK), actionRadius(SNEAK),
                        labels.prompt(controllerButton(SNEAK), sneakLabel()), isSneaking());
            if (mode == Mode.GAMEPLAY && controllerActive && experienceAvailable)
                circle(canvas, ax(EXPERIENCE), ay(EXPERIENCE), actionRadius(EXPERIENCE),
                        labels.prompt(controllerButton(MAGIC), "Experience"), false);
            return;
        }
        if (mode == Mode.MODAL || mode == Mode.MENU)
            return;

        drawAction(canvas, PAUSE, ax(PAUSE), ay(PAUSE), actionRadius(PAUSE));
        float radius = stickRadius();
        circle(canvas, sx(), sy(), radius, "", sprint);
        drawStickDirections(canvas, radius);
        // Records the knob position painted now, so movement() can tell whether the next sample is
        // worth a redraw. The knob moves up to 0.62 radii from the centre.
        drawnStickX = stickX;
        drawnStickY = stickY;
        circle(canvas, sx() + stickX * radius * 0.62f, sy() + stickY * radius * 0.62f,
                radius * 0.36f, "", true);
        for (int role : GAME_ACTIONS) {
            if (!visibleAction(role))
                continue;
            if (role == INTERACT)
                drawContextAction(canvas);
            else
                drawAction(canvas, role, ax(role), ay(role), actionRadius(role));
        }
        drawQuickSlots(canvas);
    }

    /**
     * Draws up to three slots per page in slotAt order. The portal slot gets a drawn icon and
     * Teleport text instead of art. Slots 0 to 8 get a gold badge numbered slot + 1. A held slot
     * shows its name above it on a one-line plate, and names appear inside the button only when
     * there is no art bitmap.
     */
    private void drawQuickSlots(Canvas canvas) {
        if (quickSlots == 0)
            return;
        float center = firstSlotX();
        float radius = slotRadius();
        float y = slotY();
        if (pageCount() > 1)
            circle(canvas, moreSlotsX(), y, radius * 0.78f, "⋯", false);
        for (int index = 0; index < pageSize(); ++index) {
            int slot = slotAt(index);
            boolean held = actionHeld(QUICK_SLOT_FIRST - slot);
            boolean portal = teleportAvailable && slot == portalSlot;
            if (portal || slot >= 0 && slot < ITEM_SLOTS) {
                circle(canvas, center, y, radius, "", portal
                        ? teleportCharging || actionHeld(PORTAL_SHORTCUT) : held);
                boolean drawnArt = portal || drawArt(canvas, slot, center, y, radius * 0.88f);
                String slotName = portal ? "Teleport" : quickSlotLabels != null
                        && slot < quickSlotLabels.length ? quickSlotLabels[slot] : null;
                if (portal) {
                    drawPortalIcon(canvas, center, y - radius * 0.22f, radius);
                    drawHudText(canvas, slotName, center, y + radius * 0.49f,
                            radius * 0.34f, radius * 1.65f);
                }
                if (!drawnArt && slotName != null && !slotName.isEmpty())
                    drawSlotName(canvas, slotName, center, y, radius * 1.65f,
                            radius * 0.34f, false);
                if (slot < 9) {
                    float badgeRadius = radius * 0.32f;
                    float badgeX = center + radius * 0.69f;
                    float badgeY = y + radius * 0.69f;
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(PauseTheme.GOLD);
                    canvas.drawCircle(badgeX, badgeY, badgeRadius, paint);
                    paint.setColor(0xf1241a12);
                    canvas.drawCircle(badgeX, badgeY, radius * 0.28f, paint);
                    drawHudText(canvas, Integer.toString(slot + 1), badgeX, badgeY,
                            radius * 0.37f, radius * 0.47f);
                }
                if (held && slotName != null && !slotName.isEmpty())
                    drawSlotName(canvas, slotName, center, y - radius * 1.55f,
                            radius * 5, radius * 0.4f, true);
            }
            center += slotStride();
        }
    }

    /**
     * Cells are at most 79 by 68 dp, shrunk so five columns fit in 81% of the safe width and each
     * row takes at most 22% of its height.
     */
    private float pickerCellWidth() {
        return Math.min(79 * density, width() * 0.81f / PICKER_COLUMNS);
    }

    private float pickerCellHeight() {
        return Math.min(68 * density, height() * 0.22f);
    }

    /**
     * Sizes the panel for count cells. For 7 cells there are two rows, and the width is min(5, 7)
     * cells plus 16 dp, but at least 220 dp. The panel is centred with its bottom 15 dp above the
     * safe bottom, and 43 dp is added above the rows for the title and margins.
     */
    private void layoutPicker(int count) {
        int rows = (count + PICKER_COLUMNS - 1) / PICKER_COLUMNS;
        float width = Math.max(220 * density, Math.min(PICKER_COLUMNS, count)
                * pickerCellWidth() + 16 * density);
        float bottom = safe.top + height() - 15 * density;
        float left = safe.left + (width() - width) * 0.5f;
        pickerBounds.set(left, bottom - rows * pickerCellHeight() - 43 * density,
                left + width, bottom);
    }

    /**
     * Returns the cell index under a point, or -1. The grid starts 34 dp below the panel top and
     * is centred; a point in row 1, column 2 gives 1 * 5 + 2 = 7, which becomes -1 when only seven
     * cells exist.
     */
    private int hitPicker(float x, float y) {
        int count = Integer.bitCount(pickerMask());
        layoutPicker(count);
        float width = Math.min(count, PICKER_COLUMNS) * pickerCellWidth();
        float left = pickerBounds.centerX() - width * 0.5f;
        float top = pickerBounds.top + 34 * density;
        if (x < left || x >= left + width || y < top || y >= pickerBounds.bottom)
            return -1;
        int row = (int) ((y - top) / pickerCellHeight());
        int column = (int) ((x - left) / pickerCellWidth());
        int index = row * PICKER_COLUMNS + column;
        if (index >= count)
            return -1;
        return index;
    }

    /**
     * Fades in over 150 ms and out over 125 ms, sliding down up to 14 dp with an offset of (1 -
     * progress) squared. While animating it draws into an alpha layer and keeps requesting frames.
     * When the closing fade ends, clearPicker runs here, which is what finally closes the picker.
     */
    private void drawPicker(Canvas canvas) {
        int count = Integer.bitCount(pickerMask());
        layoutPicker(count);
        long now = SystemClock.uptimeMillis();
        float progress = pickerClosing != 0
                ? Math.max(0f, 1f - (now - pickerClosing) / 125f)
                : Math.min(1f, (now - pickerOpened) / 150f);
        if (pickerClosing != 0 && progress <= 0f) {
            clearPicker();
            invalidate();
            return;
        }
        float motion = 1f - progress;
        canvas.save();
        canvas.translate(0, motion * motion * 14 * density);
        if (progress < 1f) {
            canvas.saveLayerAlpha(pickerBounds, Math.round(255 * progress));
            postInvalidateOnAnimation();
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xf3241b13);
        canvas.drawRoundRect(pickerBounds, 12 * density, 12 * density, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(PauseTheme.GOLD);
        canvas.drawRoundRect(pickerBounds, 12 * density, 12 * density, paint);

        boolean spells = picker == Picker.SPELLS;
        // Active set index from the high bits; that cell gets the same fill as the focused one.
        // The value is -1 for the item picker.
        int activeSet = spells ? (GameActivity.nativeSpellSetState() >>> 16) - 1 : -1;
        String title = spells ? "Spell sets" : "Quick slots";
        drawHudText(canvas, title, pickerBounds.centerX(), pickerBounds.top + 18 * density,
                14 * density, pickerBounds.width() * 0.9f);
        float cellWidth = pickerCellWidth();
        float cellHeight = pickerCellHeight();
        for (int index = 0; index < count; ++index) {
            int item = pickerItem(index);
            int column = index % PICKER_COLUMNS;
            int row = index / PICKER_COLUMNS;
            float left = pickerBounds.centerX()
                    - Math.min(count, PICKER_COLUMNS) * cellWidth * 0.5f
                    + (column + 0.5f) * cellWidth;
            float top = pickerBounds.top + 34 * density
                    + (row + 0.5f) * cellHeight;
            artBounds.set(left - cellWidth * 0.47f, top - cellHeight * 0.45f,
                    left + cellWidth * 0.47f, top + cellHeight * 0.45f);
            paint.setStyle(Paint.Style.FILL);
            boolean focused = controllerActive && pickerFocus == index;
            paint.setColor(focused || item == activeSet ? 0xb079542b : 0xb0483522);
            canvas.drawRoundRect(artBounds, 6 * density, 6 * density, paint);
            if (focused) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2 * density);
                paint.setColor(PauseTheme.GOLD);
                canvas.drawRoundRect(artBounds, 6 * density, 6 * density, paint);
            }
            if (spells) {
                for (int handed = 0; handed < 2; ++handed) {
                    float spellCenter = left + (handed == 0 ? -0.2f : 0.2f) * cellWidth;
                    float spellY = top - 0.1f * cellHeight;
                    drawArt(canvas, ART_SET_FIRST + item * 2 + handed, spellCenter,
                            spellY, Math.min(cellWidth * 0.2f, cellHeight * 0.25f));
                }
                drawHudText(canvas, "Set " + (index + 1), left, top + cellHeight * 0.29f,
                        11 * density, cellWidth * 0.9f);
            } else {
                if (teleportAvailable && item == portalSlot) {
                    drawPortalIcon(canvas, left, top - cellHeight * 0.13f,
                            cellHeight * 0.52f);
                    drawHudText(canvas, "Teleport", left, top + cellHeight * 0.26f,
                            10 * density, cellWidth * 0.88f);
                    continue;
                }
                float artY = top - cellHeight * 0.13f;
                drawArt(canvas, item, left, artY, Math.min(cellHeight * 0.29f, cellWidth * 0.35f));
                String name = quickSlotLabels != null && item < quickSlotLabels.length
                        ? quickSlotLabels[item] : null;
                if (name != null)
                    drawSlotName(canvas, name, left, top + cellHeight * 0.26f,
                            cellWidth * 0.88f, 10 * density, false);
            }
        }
        if (progress < 1f)
            canvas.restore();
        canvas.restore();
    }

    /**
     * size is half the larger side, so a 64x32 bitmap with size 20 fills 40 by 20 px around (x,
     * y). Returns false when there is no art, so callers can fall back; negative indexes count as
     * no art.
     */
    private boolean drawArt(Canvas canvas, int item, float x, float y, float size) {
        Bitmap art = item < 0 ? null : controlArt[item];
        if (art == null)
            return false;
        float scale = size / Math.max(art.getWidth(), art.getHeight());
        float drawnWidth = art.getWidth() * scale;
        float drawnHeight = art.getHeight() * scale;
        artBounds.set(x - drawnWidth, y - drawnHeight, x + drawnWidth, y + drawnHeight);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(Math.round(255 * opacity));
        canvas.drawBitmap(art, null, artBounds, paint);
        return true;
    }

    /**
     * Shrinks the text so its longest word fits the width, but not below 75% of the requested
     * size; longer names wrap to two lines with an ellipsis. Marquee mode skips the fitting and
     * draws one line on a filled plate sized to the text. The text is centred on (x, y).
     */
    private void drawSlotName(Canvas canvas, String text, float x, float y,
            float width, float requestedSize, boolean marquee) {
        slotTextPaint.setTextSize(requestedSize);
        slotTextPaint.setTypeface(actionTypeface);
        slotTextPaint.setColor(PauseTheme.IVORY);
        if (!marquee) {
            float longestWord = 0;
            int start = 0;
            for (int index = 0; index <= text.length(); ++index) {
                if (index >= text.length() || Character.isWhitespace(text.charAt(index))) {
                    longestWord = Math.max(longestWord, slotTextPaint.measureText(
                            text, start, index));
                    start = index + 1;
                }
            }
            if (longestWord > width) {
                float fittedSize = Math.max(0.75f, width / longestWord) * requestedSize;
                slotTextPaint.setTextSize(fittedSize);
            }
        }
        if (marquee) {
            float plateWidth = Math.min(width, slotTextPaint.measureText(text)) * 0.5f
                    + requestedSize * 0.55f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xeb201810);
            canvas.drawRoundRect(x - plateWidth, y - requestedSize * 0.8f,
                    x + plateWidth, y + requestedSize * 0.8f, requestedSize * 0.55f,
                    requestedSize * 0.55f, paint);
        }
        StaticLayout layout = StaticLayout.Builder
                .obtain(text, 0, text.length(), slotTextPaint, (int) Math.max(1, width))
                .setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false)
                .setMaxLines(marquee ? 1 : 2)
                .setEllipsize(TextUtils.TruncateAt.END)
                .build();
        canvas.save();
        canvas.translate(x - layout.getWidth() * 0.5f, y - layout.getHeight() * 0.5f);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Draws centred single-line text, shrunk to maxWidth. Null text is skipped, which lets
     * drawAction pass a null label for icon-only buttons.
     */
    private void drawHudText(Canvas canvas, String text, float x, float y,
            float requestedSize, float maxWidth) {
        if (text == null)
            return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(PauseTheme.IVORY);
        paint.setAlpha(Math.round(255 * opacity));
        paint.setTypeface(actionTypeface);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(requestedSize);
        float requestedWidth = paint.measureText(text);
        if (requestedWidth > maxWidth)
            paint.setTextSize(requestedSize * maxWidth / requestedWidth);
        canvas.drawText(text, x,
                y - (paint.ascent() + paint.descent()) * 0.5f, paint);
    }

    /**
     * The pill's right edge is ax + radius, kept inside the right placement inset. Its width is
     * 145 dp times the element scale, at most 30% of the safe width. When RANGED is visible on
     * about the same row, the pill narrows to end 4 dp short of it, but only if that leaves 2.8
     * radii. Finally the pill is pushed right so its left edge stays inside the left inset.
     */
    private void layoutContextAction() {
        float radius = actionRadius(INTERACT);
        float x = ax(INTERACT);
        float y = ay(INTERACT);
        float width = Math.min(145 * density * hud.scale(INTERACT),
                width() * 0.3f);
        float right = Math.min(getWidth() - placementInsets.right, x + radius);
        if (visibleAction(RANGED) && Math.abs(y - ay(RANGED))
                < radius * 0.83f + actionRadius(RANGED)) {
            float spaceBeforeRanged = right - ax(RANGED) - actionRadius(RANGED) - 4 * density;
            if (spaceBeforeRanged >= radius * 2.8f)
                width = Math.min(width, spaceBeforeRanged);
        }
        right = Math.max(placementInsets.left + width, right);
        float left = right - width;
        contextBounds.set(left, y - radius * 0.83f, right, y + radius * 0.83f);
    }

    private void drawContextAction(Canvas canvas) {
        layoutContextAction();
        drawContextAction(canvas, has(CAN_TALK) ? "Talk" : "Interact");
    }

    /**
     * Fills the pill, with a different fill while it is held, and strokes a gold rim. The icon
     * sits at the left end and the label is centred in the remaining space, shrunk to fit, or left
     * out when no room remains. With a controller, the label carries the bound button.
     */
    private void drawContextAction(Canvas canvas, String label) {
        float height = contextBounds.height();
        float radius = height * 0.5f;
        float y = contextBounds.centerY();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(actionHeld(CONTEXT) ? 0xd8705229 : 0xdd211b15);
        paint.setAlpha(Math.round(paint.getAlpha() * opacity));
        canvas.drawRoundRect(contextBounds, radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.25f * density);
        paint.setColor(PauseTheme.GOLD);
        paint.setAlpha(Math.round(220 * opacity));
        canvas.drawRoundRect(contextBounds, radius, radius, paint);
        drawAction(canvas, INTERACT, contextBounds.left + radius, y, radius * 0.92f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(PauseTheme.IVORY);
        paint.setAlpha(Math.round(255 * opacity));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create("serif", Typeface.BOLD));
        paint.setTextSize(16 * density);
        if (controllerActive)
            label = ((GameActivity) getContext()).inputLabels()
                    .prompt(controllerButton(INTERACT), label);
        float maxWidth = contextBounds.width() - radius * 2 - 7 * density;
        if (maxWidth > 0) {
            float width = paint.measureText(label);
            if (width > maxWidth)
                paint.setTextSize(paint.getTextSize() * maxWidth / width);
            float baseline = y - (paint.ascent() + paint.descent()) * 0.5f;
            canvas.drawText(label, contextBounds.centerX() + radius, baseline, paint);
        }
    }

    /**
     * Draws four triangles 0.72–0.88 radii out from the centre, rotating 90 degrees for each; they
     * are brighter while sprinting.
     */
    private void drawStickDirections(Canvas canvas, float radius) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(PauseTheme.IVORY);
        paint.setAlpha(Math.round((sprint ? 200 : 118) * opacity));
        int state = canvas.save();
        canvas.translate(sx(), sy());
        for (int index = 0; index < 4; ++index) {
            iconPath.reset();
            iconPath.moveTo(0, -radius * 0.88f);
            iconPath.lineTo(-radius * 0.1f, -radius * 0.72f);
            iconPath.lineTo(radius * 0.1f, -radius * 0.72f);
            iconPath.close();
            canvas.drawPath(iconPath, paint);
            canvas.rotate(90);
        }
        canvas.restoreToCount(state);
    }

    /**
     * Draws a box with half extents promptWidth and promptHeight. The label takes up to two lines
     * within the box minus 9 dp on each side, and its text size scales with the prompt element.
     */
    private void drawPrompt(Canvas canvas, int role, String text) {
        float x = promptX(role);
        float y = promptCenterY(role);
        float width = promptWidth(role);
        float height = promptHeight(role);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xf0243846);
        canvas.drawRoundRect(x - width, y - height, x + width, y + height, 7 * density,
                7 * density, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(PauseTheme.GOLD);
        canvas.drawRoundRect(x - width, y - height, x + width, y + height, 7 * density,
                7 * density, paint);
        promptText.setColor(PauseTheme.IVORY);
        promptText.setTextSize(17 * density * hud.scale(promptElement(role)));
        promptText.setTypeface(Typeface.create("serif", Typeface.BOLD));
        int labelWidth = Math.max(1, Math.round((width - 9 * density) * 2));
        StaticLayout label = StaticLayout.Builder
                .obtain(text, 0, text.length(), promptText, labelWidth)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false).setMaxLines(2)
                .setEllipsize(TextUtils.TruncateAt.END).build();
        int saved = canvas.save();
        canvas.translate(x - labelWidth * 0.5f, y - label.getHeight() * 0.5f);
        label.draw(canvas);
        canvas.restoreToCount(saved);
    }

    /**
     * Strokes two nested ovals at 8.5% of size, then leaves the paint in FILL style.
     */
    private void drawPortalIcon(Canvas canvas, float x, float y, float size) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.085f);
        paint.setColor(0xffead4a1);
        float outerWidth = size * 0.32f;
        float outerHeight = size * 0.38f;
        canvas.drawOval(x - outerWidth, y - outerHeight, x + outerWidth, y + outerHeight, paint);
        float innerWidth = size * 0.2f;
        canvas.drawOval(x - innerWidth, y - size * 0.29f, x + innerWidth, y + size * 0.28f, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * NEXT defaults to 75% down the safe area and the decision pair to 81%.
     */
    private float promptCenterY(int role) {
        return placedY(promptElement(role), role == NEXT ? promptY() : safe.top + height() * 0.81f,
                promptHeight(role));
    }

    private float promptHeight(int role) {
        return 26 * density * hud.scale(promptElement(role));
    }

    /**
     * Returns a half width. NEXT allows up to 62 dp or 16% of the width, and decisions up to 142
     * dp or 23%; the result is scaled by the element scale, then capped at 24% or 22% of the safe
     * width.
     */
    private float promptWidth(int role) {
        float cap = role == NEXT ? Math.min(62 * density, width() * 0.16f)
                : Math.min(142 * density, width() * 0.23f);
        return Math.min(width() * (role == NEXT ? 0.24f : 0.22f),
                cap * hud.scale(promptElement(role)));
    }

    /**
     * NEXT defaults to the right side with a 16 dp margin. The decision pair is placed as one
     * element at the centre, with ACCEPT offset right and DECLINE offset left by the half width
     * plus 7 dp.
     */
    private float promptX(int role) {
        if (role == NEXT)
            return placedX(HudPlacement.CONTINUE,
                    safe.left + width() - promptWidth(role) - 16 * density, promptWidth(role));
        float offset = promptWidth(role) + 7 * density;
        return placedX(HudPlacement.DECISION, safe.left + width() * 0.5f,
                promptWidth(role) + offset) + (role == ACCEPT ? offset : -offset);
    }

    /**
     * Slot radius is 26 dp times the element scale. It is limited to 0.43/11 of the width before
     * scaling and 0.48/9.8 of the width after scaling.
     */
    private float slotRadius() {
        return Math.min(width() * 0.48f / 9.8f,
                Math.min(26 * density, width() * 0.43f / 11f)
                        * hud.scale(HudPlacement.QUICK_SLOTS));
    }

    private float slotY() {
        return placedY(HudPlacement.QUICK_SLOTS, safe.top + height() - slotRadius() - 12 * density,
                slotRadius());
    }

    /**
     * Gives ceil(slots / 3), at least 1; seven set bits give 3 pages.
     */
    private int pageCount() {
        return Math.max(1, (Integer.bitCount(quickSlots) + SLOTS_PER_PAGE - 1)
                / SLOTS_PER_PAGE);
    }

    private int pageSize() {
        return Math.min(SLOTS_PER_PAGE, Integer.bitCount(quickSlots));
    }

    // The portal comes first, then slots beyond the hotbar, then the hotbar slots.
    private int slotAt(int index) {
        int portal = teleportAvailable ? 1 << portalSlot : 0;
        if (portal != 0) {
            if (index == 0)
                return portalSlot;
            --index;
        }
        int remaining = quickSlots & ~portal;
        int page = remaining & ~HOTBAR_MASK;
        int size = Integer.bitCount(page);
        if (index >= size) {
            index -= size;
            page = remaining & HOTBAR_MASK;
        }
        for (int skipped = index; skipped > 0 && page != 0; --skipped)
            page &= page - 1;
        return page == 0 ? -1 : Integer.numberOfTrailingZeros(page);
    }

    private float slotStride() {
        return slotRadius() * 2.68f;
    }

    /**
     * The default centre is 49% across. hud gets a half width of one stride plus a radius on the
     * left and 1.84 strides plus a radius on the right, which makes room for the more button.
     */
    private float slotCenter() {
        float r = slotRadius();
        float slots = slotStride();
        return placedX(HudPlacement.QUICK_SLOTS, safe.left + width() * 0.49f,
                slots + r, slots * 1.84f + r);
    }

    /**
     * Centres the page on slotCenter; with three slots, the first is one stride to the left.
     */
    private float firstSlotX() {
        return slotCenter() - (pageSize() - 1) * slotStride() * 0.5f;
    }

    /**
     * The more button sits 0.84 strides past the last slot.
     */
    private float moreSlotsX() {
        return firstSlotX() + (pageSize() - 1 + 0.84f) * slotStride();
    }
    boolean hasOpenPicker() {
        return picker != Picker.NONE;
    }

    /**
     * Handles controller input while a picker is open, and returns false only when none is open.
     * LEFT and RIGHT wrap around all cells, UP moves a row up if one exists, and DOWN moves a row
     * down but stops at the last cell. With 7 cells, RIGHT from 6 goes to 0, and DOWN from 4 goes
     * to 6.
     */
    boolean handlePickerAction(int action) {
        if (!hasOpenPicker())
            return false;
        if (pickerClosing != 0)
            return true;
        int count = Integer.bitCount(pickerMask());
        if (action == BACK || action == PAUSE) {
            closePicker();
            return true;
        }
        if (action == CONFIRM) {
            pickShortcut(pickerFocus);
            return true;
        }
        if (count > 0) {
            if (action == LEFT || action == RIGHT)
                pickerFocus = Math.floorMod(pickerFocus + (action == RIGHT ? 1 : -1), count);
            if (action == UP && pickerFocus >= PICKER_COLUMNS)
                pickerFocus -= PICKER_COLUMNS;
            if (action == DOWN && pickerFocus / PICKER_COLUMNS
                    < (count - 1) / PICKER_COLUMNS)
                pickerFocus = Math.min(count - 1, pickerFocus + PICKER_COLUMNS);
        }
        invalidate();
        return true;
    }

    void openItemPicker() {
        if (mode == Mode.GAMEPLAY && quickSlots != 0)
            openPicker(Picker.ITEMS);
    }

    /**
     * Opens only in gameplay and only with at least two spell sets.
     */
    boolean openSpellPicker() {
        if (mode == Mode.GAMEPLAY
                && Integer.bitCount(GameActivity.nativeSpellSetState() & SPELL_SET_MASK) >= 2) {
            openPicker(Picker.SPELLS);
            return true;
        }
        return false;
    }

    /**
     * For spells, focus starts on the active set, counted as the number of existing sets below it:
     * mask 0b1011 with set 3 active gives bitCount(0b011) = 2.
     */
    private void openPicker(Picker value) {
        picker = value;
        pickerFocus = 0;
        pickerPressed = -1;
        pickerClosing = 0;
        if (value == Picker.SPELLS) {
            int spells = GameActivity.nativeSpellSetState();
            int active = (spells >>> 16) - 1;
            if (active >= 0 && active < 10)
                pickerFocus = Integer.bitCount(spells & SPELL_SET_MASK & (1 << active) - 1);
        }
        pickerOpened = SystemClock.uptimeMillis();
        invalidate();
    }

    /**
     * Starts the close animation only; drawPicker clears the state when the animation ends.
     */
    private void closePicker() {
        if (picker != Picker.NONE && pickerClosing == 0) {
            pickerClosing = SystemClock.uptimeMillis();
            invalidate();
        }
    }

    private void clearPicker() {
        picker = Picker.NONE;
        pickerClosing = 0;
        pickerPressed = -1;
    }

    /**
     * The item picker reuses the quick-slot order; the spell picker lists set bits from the lowest
     * up.
     */
    private int pickerItem(int index) {
        if (picker == Picker.ITEMS)
            return slotAt(index);
        int mask = pickerMask();
        for (int skipped = index; skipped > 0 && mask != 0; --skipped)
            mask &= mask - 1;
        return mask == 0 ? -1 : Integer.numberOfTrailingZeros(mask);
    }

    private int pickerMask() {
        return picker == Picker.SPELLS ? GameActivity.nativeSpellSetState()
                & SPELL_SET_MASK : quickSlots;
    }

    /**
     * An index outside the grid just closes the picker. An item slot is pressed and released in
     * one go, the portal toggles charging, and a spell set is selected by its bit index; the
     * picker then closes.
     */
    private void pickShortcut(int index) {
        int count = Integer.bitCount(pickerMask());
        if (index < 0 || index >= count) {
            closePicker();
            return;
        }
        int item = pickerItem(index);
        if (picker == Picker.SPELLS) {
            GameActivity.nativeSelectSpellSet(item);
        } else if (teleportAvailable && item == portalSlot) {
            setTeleportCharging(!teleportCharging);
        } else if (item >= 0) {
            GameActivity.nativeQuickSlot(item, true);
            GameActivity.nativeQuickSlot(item, false);
        }
        closePicker();
    }

    /**
     * Label of the controller button bound to the role, from the host's bindings.
     */
    private String controllerButton(int role) {
        GameActivity game = (GameActivity) getContext();
        return game.controllerBindings().label(game.inputLabels(), role);
    }
    /**
     * Prompt roles map to two placement elements: NEXT to CONTINUE, and every other role to
     * DECISION.
     */
    private int promptElement(int role) {
        return role == NEXT ? HudPlacement.CONTINUE : HudPlacement.DECISION;
    }

    private String sneakLabel() {
        return isSneaking() ? "Stand up" : "Sneak";
    }

    /**
     * Falls back to the generic magic art when that spell has no bitmap.
     */
    private int spellArt(int art) {
        return controlArt[art] == null ? ART_MAGIC : art;
    }

    /**
     * Draws one action: the face (pressed when held or toggled), then bitmap art if there is one,
     * else a vector icon in a space scaled to the radius, then the label. A 0.078 stroke there is
     * 7.8% of the radius. ATTACK takes the spell, bow or fist icon depending on state, and
     * ALTERNATE the target or flourish icon outside magic mode.
     */
    private void drawAction(Canvas canvas, int role, float x, float y, float radius) {
        if (role == SNEAK) {
            circle(canvas, x, y, radius, sneakLabel(), isSneaking()
                    || actionHeld(role));
            return;
        }
        circle(canvas, x, y, radius, "", actionHeld(role)
                || role == MAGIC && magicMode || role == TARGET && targetSelected());
        if (role == EXPERIENCE) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff689d4d);
            canvas.drawCircle(x, y - radius * 0.34f, radius * 0.3f, paint);
            paint.setColor(0xffd8f5a7);
            canvas.drawCircle(x - radius * 0.07f, y - radius * 0.41f, radius * 0.16f, paint);
            drawHudText(canvas, "Collect", x, y + radius * 0.25f, radius * 0.37f,
                    radius * 1.65f);
            drawHudText(canvas, "experience", x, y + radius * 0.6f, radius * 0.37f,
                    radius * 1.52f);
            return;
        }

        String label = null;
        int art = -1;
        switch (role) {
            case INTERACT:
                art = has(CAN_TALK) ? ART_TALK : ART_INTERACT;
                break;
            case ATTACK:
                label = magicMode ? "Spell I" : has(DRAWN_RANGED) ? "Shoot" : "Attack";
                art = magicMode ? spellArt(ART_SPELL_ONE)
                        : has(DRAWN_RANGED) ? ART_ARROW
                        : has(DRAWN_MELEE) ? ART_SWORD : ART_FIST;
                break;
            case BLOCK:
                label = "Block";
                art = ART_SHIELD;
                break;
            case TARGET:
                label = targetSelected() ? "Unlock target" : "Target";
                art = targetSelected() ? ART_TARGET_ON : ART_TARGET;
                break;
            case WEAPON:
                label = has(DRAWN_MELEE) ? "Put away" : "Weapons";
                art = has(DRAWN_MELEE) ? ART_SHEATHE_SWORD : ART_SWORD;
                break;
            case ALTERNATE:
                label = magicMode ? "Spell II" : has(DRAWN_RANGED) ? "Aim" : "Flourish";
                art = magicMode ? spellArt(ART_SPELL_TWO)
                        : has(DRAWN_RANGED) ? -1 : ART_FLOURISH;
                break;
            case RANGED:
                label = has(DRAWN_RANGED) ? "Put bow away" : "Draw bow";
                art = has(DRAWN_RANGED) ? ART_SHEATHE_ARROW : ART_ARROW;
                break;
            case MAGIC:
                label = magicMode ? "To combat" : "Will";
                art = magicMode ? ART_SWORD : ART_MAGIC;
                break;
            case CYCLE_SPELLS:
                label = "Sets";
                break;
            default:
                break;
        }

        float iconCenterY = label == null ? y : y - radius * 0.2f;
        boolean artDrawn = drawArt(canvas, art, x, iconCenterY, radius * 0.68f);
        if (artDrawn) {
            drawHudText(canvas, label, x, y + radius * 0.51f, radius * 0.36f,
                    radius * 1.56f);
            return;
        }

        canvas.save();
        canvas.translate(x, iconCenterY);
        canvas.scale(radius, radius);
        paint.setColor(0xfff4e6c8);
        paint.setAlpha(Math.round(245 * opacity));
        paint.setStrokeWidth(0.078f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        iconPath.reset();
        int drawnRole = role;
        if (role == ATTACK && magicMode)
            drawnRole = MAGIC;
        else if (role == ATTACK && has(DRAWN_RANGED))
            drawnRole = RANGED;
        else if (role == ATTACK && !has(DRAWN_MELEE))
            drawnRole = FIST;
        if (role == ALTERNATE && !magicMode)
            drawnRole = has(DRAWN_RANGED) ? TARGET : FLOURISH;
        switch (drawnRole) {
            case INTERACT -> {
                if (has(CAN_TALK)) {
                    canvas.drawRoundRect(-0.52f, -0.36f, 0.52f, 0.24f, 0.2f, 0.2f, paint);
                    iconPath.moveTo(-0.22f, 0.24f);
                    iconPath.lineTo(-0.32f, 0.44f);
                    iconPath.lineTo(0.02f, 0.24f);
                    Paint.Style style = paint.getStyle();
                    paint.setStyle(Paint.Style.FILL);
                    for (int dot = -1; dot <= 1; ++dot) {
                        canvas.drawCircle(dot * 0.23f, -0.06f, 0.06f, paint);
                    }
                    paint.setStyle(style);
                } else {
                    iconPath.moveTo(-0.16f, 0.43f);
                    iconPath.lineTo(-0.43f, 0.02f);
                    iconPath.quadTo(-0.48f, -0.13f, -0.34f, -0.1f);
                    iconPath.lineTo(-0.2f, 0.02f);
                    iconPath.lineTo(-0.2f, -0.31f);
                    iconPath.quadTo(-0.11f, -0.5f, -0.04f, -0.31f);
                    iconPath.lineTo(-0.04f, -0.03f);
                    iconPath.lineTo(0.05f, -0.42f);
                    iconPath.quadTo(0.13f, -0.55f, 0.19f, -0.39f);
                    iconPath.lineTo(0.13f, -0.05f);
                    iconPath.lineTo(0.26f, -0.28f);
                    iconPath.quadTo(0.37f, -0.36f, 0.36f, -0.17f);
                    iconPath.lineTo(0.3f, 0.2f);
                    iconPath.lineTo(0.16f, 0.43f);
                    iconPath.close();
                }
            }
            case FIST -> {
                iconPath.moveTo(-0.36f, 0.2f);
                iconPath.lineTo(-0.42f, -0.15f);
                iconPath.quadTo(-0.42f, -0.29f, -0.3f, -0.29f);
                iconPath.lineTo(-0.24f, -0.29f);
                iconPath.quadTo(-0.2f, -0.41f, -0.1f, -0.41f);
                iconPath.lineTo(0.04f, -0.41f);
                iconPath.quadTo(0.14f, -0.41f, 0.17f, -0.32f);
                iconPath.lineTo(0.28f, -0.31f);
                iconPath.quadTo(0.43f, -0.3f, 0.43f, -0.13f);
                iconPath.lineTo(0.37f, 0.15f);
                iconPath.quadTo(0.33f, 0.31f, 0.2f, 0.36f);
                iconPath.lineTo(-0.2f, 0.36f);
                iconPath.close();
                canvas.drawLine(-0.24f, -0.28f, -0.23f, -0.1f, paint);
                canvas.drawLine(-0.02f, -0.4f, -0.02f, -0.17f, paint);
                canvas.drawLine(0.17f, -0.31f, 0.17f, -0.13f, paint);
                canvas.drawLine(-0.33f, 0.06f, 0.11f, 0.04f, paint);
            }
            case CYCLE_SPELLS -> {
                canvas.drawLine(-0.42f, -0.21f, 0.42f, -0.21f, paint);
                canvas.drawLine(0.24f, -0.38f, 0.42f, -0.21f, paint);
                canvas.drawLine(0.24f, -0.04f, 0.42f, -0.21f, paint);
                canvas.drawLine(0.42f, 0.21f, -0.42f, 0.21f, paint);
                canvas.drawLine(-0.24f, 0.04f, -0.42f, 0.21f, paint);
                canvas.drawLine(-0.24f, 0.38f, -0.42f, 0.21f, paint);
            }
            case ATTACK -> {
                iconPath.moveTo(-0.39f, 0.43f);
                iconPath.lineTo(0.4f, -0.4f);
                iconPath.lineTo(0.31f, -0.03f);
                iconPath.lineTo(-0.18f, 0.3f);
                iconPath.close();
                canvas.drawLine(-0.38f, 0.1f, -0.07f, 0.41f, paint);
            }
            case WEAPON -> {
                iconPath.moveTo(-0.34f, 0.4f);
                iconPath.lineTo(0.36f, -0.37f);
                iconPath.lineTo(0.44f, -0.28f);
                iconPath.lineTo(-0.18f, 0.43f);
                iconPath.close();
                canvas.drawLine(-0.5f, 0.06f, -0.14f, 0.37f, paint);
                canvas.drawLine(-0.38f, 0.15f, -0.5f, 0.35f, paint);
            }
            case PAUSE -> {
                paint.setStrokeWidth(0.16f);
                canvas.drawLine(-0.15f, -0.29f, -0.15f, 0.29f, paint);
                canvas.drawLine(0.15f, -0.29f, 0.15f, 0.29f, paint);
            }
            case RANGED -> {
                iconPath.moveTo(-0.42f, -0.35f);
                iconPath.quadTo(0.23f, -0.24f, 0.33f, 0.43f);
                iconPath.close();
                canvas.drawLine(-0.38f, 0.38f, 0.4f, -0.39f, paint);
            }
            case BLOCK -> {
                iconPath.moveTo(0f, -0.44f);
                iconPath.lineTo(0.4f, -0.27f);
                iconPath.lineTo(0.34f, 0.12f);
                iconPath.quadTo(0.3f, 0.3f, 0f, 0.48f);
                iconPath.quadTo(-0.3f, 0.3f, -0.34f, 0.12f);
                iconPath.lineTo(-0.4f, -0.27f);
                iconPath.close();
            }
            case TARGET -> {
                canvas.drawCircle(0, 0, 0.34f, paint);
                canvas.drawLine(0, -0.48f, 0, -0.2f, paint);
                canvas.drawLine(0, 0.2f, 0, 0.48f, paint);
                canvas.drawLine(-0.48f, 0, -0.2f, 0, paint);
                canvas.drawLine(0.2f, 0, 0.48f, 0, paint);
            }
            case MAGIC, ALTERNATE -> {
                iconPath.moveTo(0.08f, -0.48f);
                iconPath.lineTo(-0.31f, 0.09f);
                iconPath.lineTo(-0.01f, 0.09f);
                iconPath.lineTo(-0.08f, 0.46f);
                iconPath.lineTo(0.34f, -0.1f);
                iconPath.lineTo(0.04f, -0.1f);
                iconPath.close();
                if (role == ALTERNATE)
                    canvas.drawCircle(0f, 0f, 0.52f, paint);
            }
            case FLOURISH -> {
                iconPath.moveTo(0, -0.53f);
                iconPath.lineTo(0.13f, -0.13f);
                iconPath.lineTo(0.53f, 0f);
                iconPath.lineTo(0.13f, 0.13f);
                iconPath.lineTo(0, 0.53f);
                iconPath.lineTo(-0.13f, 0.13f);
                iconPath.lineTo(-0.53f, 0f);
                iconPath.lineTo(-0.13f, -0.13f);
                iconPath.close();
            }
            default -> {
            }
        }
        // These icons are filled with a tint and then outlined; the rest are stroked only.
        if (drawnRole == ATTACK || drawnRole == BLOCK || drawnRole == MAGIC) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(drawnRole == MAGIC ? 0xff8e9eff : 0xffb79d69);
            paint.setAlpha(Math.round(218 * opacity));
            canvas.drawPath(iconPath, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(drawnRole == MAGIC ? 0xfff0e8ff : 0xfff4e6c8);
            paint.setAlpha(Math.round(245 * opacity));
        }
        canvas.drawPath(iconPath, paint);
        canvas.restore();
        drawHudText(canvas, label, x, y + radius * 0.51f, radius * 0.36f,
                radius * 1.56f);
    }

    /**
     * Static, so other views can draw the same cursor with their own Paint. It leaves that paint
     * in FILL style with the rim colour set.
     */
    static void drawControllerCursor(Canvas canvas, Paint paint, float x, float y, float radius) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xe4161714);
        canvas.drawCircle(x, y, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius * 0.19f);
        paint.setColor(0xfff1d5a0);
        canvas.drawCircle(x, y, radius, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, radius * 0.26f, paint);
    }

}
