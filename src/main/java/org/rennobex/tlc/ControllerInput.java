/*
 * Routes key and joystick events from one acquired controller into held game actions, menu and
 * mini-game navigation, prompt replies, picker input and camera or cursor motion. key() and
 * motion() are the entry points. Both check window focus and binding capture before mapping raw
 * codes by the current view mode through button() or gameplayButton(). A mapped button is consumed
 * by menus, prompts or panels where possible; whatever remains goes into the held counts through
 * hold(). Stick deflection also becomes a camera velocity that a posted runnable applies once per
 * animation frame, until the velocity returns to zero.
 */
package org.rennobex.tlc;

import android.os.SystemClock;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;

/**
 * Translates physical controller events into game actions, held action counts, map
 * cursor movement, and menu navigation while keeping device handling out of the view.
 */
final class ControllerInput {
    /**
     * Sentinel device id meaning no controller is acquired; active() and isDevice() compare
     * against it.
     */
    private static final int NO_DEVICE = Integer.MIN_VALUE;

    private final GameActivity activity;
    private final TouchControlsView view;
    /**
     * Key code mapped to the action chosen on key down, so the matching up event releases that
     * same action even if the mode or bindings changed in between.
     */
    private final SparseArray<Integer> pressed = new SparseArray<>();
    // Press count per action id; an action is released natively when its count drops to 0.
    private final int[] held = new int[18];
    /**
     * Only this device's up events, repeats and stick motion change held state; a fresh down from
     * another device switches to it through acquire().
     */
    private int device = NO_DEVICE;
    /**
     * Current analog direction per axis as a direction id, 0 when neutral; key() also ignores a
     * d-pad press that repeats it.
     */
    private int horizontal;
    private int vertical;
    /**
     * Action pressed by the current axis or trigger state, or -1, kept so it can be released when
     * that state changes.
     */
    private int horizontalAction = -1;
    private int verticalAction = -1;
    private int leftTriggerAction = -1;
    private int rightTriggerAction = -1;
    private InputLabels inputLabels = InputLabels.XBOX;
    /**
     * Bitmask of held d-pad keys, bit 1 << n for directions UP to RIGHT.
     */
    private int digitalDirections;
    /**
     * Last trigger state, which selects the press or release threshold in motion().
     */
    private boolean leftTrigger;
    private boolean rightTrigger;
    /**
     * Signed squares of stick deflection; while either is nonzero the camera runnable keeps
     * reposting itself.
     */
    private float cameraX;
    private float cameraY;
    /**
     * Uptime of the last camera step, used to scale motion by elapsed time.
     */
    private long cameraTime;
    /**
     * True while updateCamera is posted, so at most one is pending.
     */
    private boolean cameraQueued;
    /**
     * Menu cursor position in normalized screen units, starting at the centre.
     */
    private float menuX = 0.5f;
    private float menuY = 0.5f;
    /**
     * False until the cursor is first shown, so the first CONFIRM reveals the cursor instead of
     * tapping.
     */
    private boolean cursorVisible;
    /**
     * Each frame moves exactly one target, picked in order: map panning, then the menu cursor,
     * then the gameplay camera. Example: cameraX 0.5 after 16 ms pans the map by 0.5 * 30 * 0.016
     * = 0.24.
     */
    private final Runnable updateCamera = new Runnable() {
        @Override
        public void run() {
            // Cleared first so scheduleCamera() at the end can post the next frame.
            cameraQueued = false;
            if (cameraX == 0 && cameraY == 0) return;
            long now = SystemClock.uptimeMillis();
            // Elapsed time is capped at 50 ms, so a stalled frame moves no more than 50 ms would.
            float seconds = Math.min(50, now - cameraTime) * 0.001f;
            cameraTime = now;
            if (activity.canPanControllerMap()) {
                GameActivity.nativePanMap(cameraX * 30f * seconds, cameraY * 30f * seconds);
            } else if (activity.hasControllerCursor()) {
                moveMenuCursor(cameraX * 0.8f * seconds, cameraY * 0.8f * seconds);
            } else if (view.mode() == TouchControlsView.Mode.GAMEPLAY) {
                view.moveControllerCamera(cameraX * 0.65f * seconds, cameraY * 0.65f * seconds);
            } else return;
            scheduleCamera();
        }
    };

    ControllerInput(GameActivity activity, TouchControlsView view) {
        this.activity = activity;
        this.view = view;
    }

    boolean active() {
        return device != NO_DEVICE;
    }

    InputLabels labels() {
        return inputLabels;
    }

    boolean isDevice(int id) {
        return device == id;
    }

    /**
     * Grabs a device only when none is active, and never a virtual one.
     */
    void attachIfGamepad(InputDevice source) {
        if (!active() && hasGamepad(source) && !source.isVirtual()) acquire(source.getId());
    }

    /**
     * For the current device only its labels are reloaded; any other device, or null, goes through
     * attachIfGamepad(), which ignores it while a device is active.
     */
    void refreshDevice(InputDevice source) {
        if (source == null || !isDevice(source.getId())) attachIfGamepad(source);
        else {
            inputLabels = InputLabels.forDevice(source);
            view.invalidate();
        }
    }

    /**
     * Held counts and the camera velocity are left unchanged; reset() clears those.
     */
    void deactivate() {
        device = NO_DEVICE;
        view.setControllerActive(false);
        activity.showControllerCursor(-1, -1);
    }

    /**
     * The counts are zeroed directly, without calling nativeAction for actions still held.
     */
    void reset() {
        pressed.clear();
        Arrays.fill(held, 0);
        horizontal = vertical = 0;
        horizontalAction = verticalAction = leftTriggerAction = rightTriggerAction = -1;
        digitalDirections = 0;
        leftTrigger = rightTrigger = false;
        cameraX = cameraY = 0;
        cameraQueued = false;
        view.removeCallbacks(updateCamera);
        cursorVisible = false;
    }

    /**
     * Re-acquiring the same id does nothing; a new id switches input mode and reloads the labels
     * for that device.
     */
    private void acquire(int id) {
        if (id == device) return;
        activity.useControllerInput();
        device = id;
        inputLabels = InputLabels.forDevice(InputDevice.getDevice(id));
        view.setControllerActive(true);
        view.invalidate();
    }

    boolean key(KeyEvent e) {
        // Because && binds tighter than ||, only DPAD-source events need the hasGamepad check;
        // gamepad and joystick sources pass directly.
        boolean game = e.isFromSource(InputDevice.SOURCE_GAMEPAD)
                || e.isFromSource(InputDevice.SOURCE_JOYSTICK)
                || e.isFromSource(InputDevice.SOURCE_DPAD)
                && hasGamepad(e.getDevice());
        // Keys from other sources are used only as a TV remote.
        if (!game) return activity.isTelevision() && remoteKey(e);
        int key = e.getKeyCode();
        if (!activity.hasWindowFocus()) return false;
        // While a binding is captured, every key is consumed and only its first down is recorded.
        if (activity.isCapturingBinding()) {
            if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0)
                activity.receiveBinding(key);
            return true;
        }
        int button = directionKey(key);
        // Up events from other devices are not matched here and are consumed below without effect.
        if (e.getAction() == KeyEvent.ACTION_UP && isDevice(e.getDeviceId())) {
            if (button != 0) digitalDirections &= ~(1 << button);
            Integer active = pressed.get(key);
            if (active != null) {
                pressed.remove(key);
                hold(active, false);
            }
            return true;
        }
        // Any other action value is consumed.
        if (e.getAction() != KeyEvent.ACTION_DOWN) return true;
        // Auto-repeat only scrolls menus with d-pad keys; repeats never press actions.
        if (e.getRepeatCount() != 0) {
            if (button != 0 && isDevice(e.getDeviceId()) && !view.hasOpenPicker())
                navigateMenus(button);
            return true;
        }
        // A second down for a key already pressed on this device is ignored.
        if (pressed.indexOfKey(key) >= 0 && isDevice(e.getDeviceId())) return true;
        // Any fresh down takes over the controller, so pressing a button on another pad switches
        // to it.
        acquire(e.getDeviceId());
        if (button != 0) {
            digitalDirections |= 1 << button;
            // The stick or hat already produced this direction, so it is not pressed twice.
            if (button == horizontal || button == vertical) return true;
        }
        // An open picker takes every key: A or center confirms, B or Start goes back, d-pad keys
        // pass their direction, anything else 0.
        if (view.hasOpenPicker()) {
            if (key == KeyEvent.KEYCODE_BUTTON_A || key == KeyEvent.KEYCODE_DPAD_CENTER)
                button = TouchControlsView.CONFIRM;
            else if (key == KeyEvent.KEYCODE_BUTTON_B || key == KeyEvent.KEYCODE_BUTTON_START)
                button = TouchControlsView.BACK;
            view.handlePickerAction(button);
            return true;
        }
        // From here the order decides which consumer wins: menus, mini game, prompts, panels,
        // spell picker, then menu cursor. Only a button none of them takes becomes a held action.
        button = button(key);
        if (button < 0) return true;
        if (navigateMenus(button)) return true;
        if (!activity.isPausedInGame() && activity.navigateMiniGame(button)) return true;
        if (!activity.isPausedInGame() && handlePrompt(view.mode(), button)) return true;
        if (openGameplayPanel(button)) return true;
        // With MAGIC held, BLOCK opens the spell picker instead.
        if (button == TouchControlsView.BLOCK && held[TouchControlsView.MAGIC] > 0
                && view.hasMagic()
                && view.openSpellPicker()) { preparePickerInput(); return true; }
        if (activity.hasControllerCursor() && controlMenuCursor(button)) return true;
        // Recorded so the up event releases exactly this action.
        pressed.put(key, button);
        hold(button, true);
        return true;
    }

    private boolean navigateMenus(int button) {
        return activity.navigateQuest(button) || activity.navigateFrontend(button)
                || activity.navigatePause(button) || activity.navigateTutorial(button);
    }

    /**
     * Handles d-pad and enter keys from a remote: it switches to touch input and never touches the
     * held counts. Arrow keys repeat, while CONFIRM fires once per press.
     */
    private boolean remoteKey(KeyEvent e) {
        if (!activity.hasWindowFocus()) return false;
        int button = -1;
        switch (e.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP: button = TouchControlsView.UP; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: button = TouchControlsView.DOWN; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: button = TouchControlsView.LEFT; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: button = TouchControlsView.RIGHT; break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER: button = TouchControlsView.CONFIRM; break;
            default: return false;
        }
        if (e.getAction() != KeyEvent.ACTION_DOWN) return true;
        if (button == TouchControlsView.CONFIRM && e.getRepeatCount() != 0) return true;
        activity.useTouchInput();
        if (navigateMenus(button) || activity.navigateMiniGame(button)) return true;
        if (activity.hasControllerCursor()) return controlMenuCursor(button);
        // Arrow keys outside menus are consumed with no effect.
        if (button != TouchControlsView.CONFIRM) return true;
        // CONFIRM sends the prompt that suits the mode: skip, continue, accept or interact.
        switch (view.mode()) {
            case MOVIE:
            case CINEMATIC:
                if (view.canSkip()) GameActivity.nativePrompt(GameActivity.PROMPT_SKIP);
                break;
            case MESSAGE:
            case DIALOG:
                if (view.canContinue()) GameActivity.nativePrompt(GameActivity.PROMPT_CONTINUE);
                break;
            case CHOICE: GameActivity.nativePrompt(GameActivity.PROMPT_ACCEPT); break;
            case GAMEPLAY: GameActivity.nativePrompt(GameActivity.PROMPT_INTERACT); break;
            default: break;
        }
        return true;
    }

    private static boolean hasGamepad(InputDevice source) {
        return source != null
                && (source.supportsSource(InputDevice.SOURCE_GAMEPAD)
                || source.supportsSource(InputDevice.SOURCE_JOYSTICK));
    }

    /**
     * Maps a key by view mode, treating a paused game as MENU; -1 means the key does nothing, and
     * key() still consumes it. Example: in MOVIE mode B gives PAUSE and A gives -1; only MESSAGE,
     * not DIALOG, scrolls with up and down.
     */
    private int button(int key) {
        TouchControlsView.Mode mode = view.mode();
        if (activity.isPausedInGame()) mode = TouchControlsView.Mode.MENU;
        if (mode == TouchControlsView.Mode.LOADING) return -1;
        if (mode == TouchControlsView.Mode.GAMEPLAY) return gameplayButton(key);
        if (mode == TouchControlsView.Mode.CINEMATIC || mode == TouchControlsView.Mode.MOVIE)
            return key == KeyEvent.KEYCODE_BUTTON_START || key == KeyEvent.KEYCODE_BUTTON_B
                    ? TouchControlsView.PAUSE : -1;
        if (mode == TouchControlsView.Mode.MESSAGE || mode == TouchControlsView.Mode.DIALOG) {
            if (key == KeyEvent.KEYCODE_BUTTON_A || key == KeyEvent.KEYCODE_DPAD_CENTER)
                return TouchControlsView.CONFIRM;
            return mode == TouchControlsView.Mode.MESSAGE
                    && key == KeyEvent.KEYCODE_DPAD_UP ? TouchControlsView.UP
                    : mode == TouchControlsView.Mode.MESSAGE
                            && key == KeyEvent.KEYCODE_DPAD_DOWN ? TouchControlsView.DOWN : -1;
        }
        if (mode == TouchControlsView.Mode.CHOICE) {
            if (key == KeyEvent.KEYCODE_BUTTON_A || key == KeyEvent.KEYCODE_DPAD_CENTER)
                return TouchControlsView.CONFIRM;
            return key == KeyEvent.KEYCODE_BUTTON_B ? TouchControlsView.BACK : -1;
        }
        // Remaining modes use a fixed layout, unaffected by bindings.
        if (key == KeyEvent.KEYCODE_BUTTON_A || key == KeyEvent.KEYCODE_DPAD_CENTER)
            return TouchControlsView.CONFIRM;
        if (key == KeyEvent.KEYCODE_BUTTON_B) return TouchControlsView.BACK;
        if (key == KeyEvent.KEYCODE_BUTTON_START) return TouchControlsView.PAUSE;
        switch (key) {
            case KeyEvent.KEYCODE_DPAD_UP: return TouchControlsView.UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return TouchControlsView.DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return TouchControlsView.LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return TouchControlsView.RIGHT;
            default: return -1;
        }
    }

    /**
     * Looks up the bound action and then drops it (-1) when the view does not allow it now; RUN is
     * also dropped while MAGIC is held.
     */
    private int gameplayButton(int key) {
        ControllerBindings bindings = activity.controllerBindings();
        int button = bindings.action(inputLabels, key);
        if (button == TouchControlsView.WEAPON && !view.canToggleMelee()
                || button == TouchControlsView.RANGED && !view.canToggleRanged())
            return -1;
        if (button == TouchControlsView.RUN
                && (!view.canRun() || held[TouchControlsView.MAGIC] > 0))
            return -1;
        if (button == TouchControlsView.SNEAK && !view.canSneak() && !view.isSneaking()) return -1;
        // While MAGIC is held, ATTACK and ALTERNATE select spell slots 0 and 1, and only count
        // when that slot has a spell.
        if (held[TouchControlsView.MAGIC] > 0 && (button == TouchControlsView.ATTACK
                || button == TouchControlsView.ALTERNATE))
            return view.assignedSpell(button == TouchControlsView.ATTACK ? 0 : 1) ? button : -1;
        // With sneak unbound, ALTERNATE doubles as sneak: it first ends sneaking, then flourishes
        // or uses a drawn ranged weapon, and otherwise starts sneaking unless a melee weapon is
        // drawn.
        if (button == TouchControlsView.ALTERNATE && held[TouchControlsView.MAGIC] <= 0) {
            boolean sneakUnbound =
                    bindings.key(inputLabels, TouchControlsView.SNEAK) == ControllerBindings.UNBOUND;
            if (sneakUnbound && view.isSneaking()) return TouchControlsView.SNEAK;
            if (view.canFlourish() || view.hasRangedDrawn()) return button;
            if (sneakUnbound && view.canSneak() && !view.hasMeleeDrawn())
                return TouchControlsView.SNEAK;
            return -1;
        }
        return button;
    }

    /**
     * True when the sneak key, or the shared ALTERNATE key if sneak is unbound, would sneak right
     * now.
     */
    boolean canShowSneakHint() {
        ControllerBindings bindings = activity.controllerBindings();
        int key = bindings.key(inputLabels, TouchControlsView.SNEAK);
        if (key == ControllerBindings.UNBOUND)
            key = bindings.key(inputLabels, TouchControlsView.ALTERNATE);
        // Uses the same filters that a real press would go through.
        return gameplayButton(key) == TouchControlsView.SNEAK;
    }

    /**
     * The quick-slot, spell-set and map actions open panels and are consumed even if no picker
     * opens, so they never reach the held counts.
     */
    private boolean openGameplayPanel(int button) {
        // Outside unpaused gameplay these buttons are not panels and fall through.
        if (activity.isPausedInGame() || view.mode() != TouchControlsView.Mode.GAMEPLAY) return false;
        if (button == ControllerBindings.SHORTCUTS) {
            view.openItemPicker();
            // openItemPicker() returns nothing, so success is checked through hasOpenPicker().
            if (view.hasOpenPicker()) preparePickerInput();
            return true;
        }
        if (button == ControllerBindings.SPELLS) {
            if (view.openSpellPicker()) preparePickerInput();
            return true;
        }
        if (button == ControllerBindings.MAP) { activity.openMap(); return true; }
        return false;
    }

    /**
     * Used by the trigger and stick paths in gameplay; it applies the panel, prompt and
     * spell-picker checks that key() applies. Returns the action now held, or -1 when nothing was
     * held, so the caller knows what to release later.
     */
    private int pressGameplay(int button) {
        if (button < 0 || view.hasOpenPicker() || openGameplayPanel(button)
                || handlePrompt(view.mode(), button))
            return -1;
        if (button == TouchControlsView.BLOCK && held[TouchControlsView.MAGIC] > 0
                && view.openSpellPicker()) {
            preparePickerInput();
            return -1;
        }
        hold(button, true);
        return button;
    }

    /**
     * Movie, choice, message and dialog modes consume every button, even when nothing is sent. In
     * a choice, BACK declines and any other button accepts.
     */
    private boolean handlePrompt(TouchControlsView.Mode mode, int button) {
        if (mode == TouchControlsView.Mode.MOVIE || mode == TouchControlsView.Mode.CINEMATIC) {
            if (view.canSkip()) GameActivity.nativePrompt(GameActivity.PROMPT_SKIP);
            return true;
        }
        if (mode == TouchControlsView.Mode.CHOICE) {
            GameActivity.nativePrompt(button == TouchControlsView.BACK
                    ? GameActivity.PROMPT_DECLINE : GameActivity.PROMPT_ACCEPT);
            return true;
        }
        if (mode == TouchControlsView.Mode.MESSAGE || mode == TouchControlsView.Mode.DIALOG) {
            if (button == TouchControlsView.CONFIRM && view.canContinue())
                GameActivity.nativePrompt(GameActivity.PROMPT_CONTINUE);
            return true;
        }
        // INTERACT goes to the native prompt instead of the held counts.
        if (mode == TouchControlsView.Mode.GAMEPLAY && button == TouchControlsView.INTERACT) {
            GameActivity.nativePrompt(GameActivity.PROMPT_INTERACT);
            return true;
        }
        return false;
    }

    boolean motion(MotionEvent e) {
        // Only joystick ACTION_MOVE events are handled; others are left for the system.
        if (!e.isFromSource(InputDevice.SOURCE_JOYSTICK)
                || e.getActionMasked() != MotionEvent.ACTION_MOVE || !activity.hasWindowFocus())
            return false;
        TouchControlsView.Mode mode = activity.isPausedInGame()
                ? TouchControlsView.Mode.MENU : view.mode();
        // These modes swallow all stick and trigger motion.
        if (mode == TouchControlsView.Mode.LOADING || mode == TouchControlsView.Mode.MOVIE
                || mode == TouchControlsView.Mode.CINEMATIC
                || mode == TouchControlsView.Mode.CHOICE
                || mode == TouchControlsView.Mode.DIALOG) return true;
        boolean gameplay = mode == TouchControlsView.Mode.GAMEPLAY;
        // In these modes the sticks never drive the camera.
        boolean tool = mode == TouchControlsView.Mode.FIREHEART
                || mode == TouchControlsView.Mode.FISHING;
        float moveX = axis(e, MotionEvent.AXIS_X);
        float moveY = axis(e, MotionEvent.AXIS_Y);
        float lookX = axis(e, MotionEvent.AXIS_Z);
        float lookY = axis(e, MotionEvent.AXIS_RZ);
        // Some pads report the right stick on RX/RY instead of Z/RZ.
        if (!hasAxis(e, MotionEvent.AXIS_Z) || !hasAxis(e, MotionEvent.AXIS_RZ))
            { lookX = axis(e, MotionEvent.AXIS_RX); lookY = axis(e, MotionEvent.AXIS_RY); }
        float hatX = axis(e, MotionEvent.AXIS_HAT_X);
        float hatY = axis(e, MotionEvent.AXIS_HAT_Y);
        // Whichever of the trigger or brake axis reports more pressure counts.
        float left = Math.max(axis(e, MotionEvent.AXIS_LTRIGGER),
                axis(e, MotionEvent.AXIS_BRAKE));
        float right = Math.max(axis(e, MotionEvent.AXIS_RTRIGGER),
                axis(e, MotionEvent.AXIS_GAS));
        // Lower release threshold than press threshold to avoid trigger chatter.
        boolean aimPressed = gameplay && left > (leftTrigger ? 0.30f : 0.55f);
        boolean attackPressed = gameplay && right > (rightTrigger ? 0.30f : 0.55f);
        // During capture a trigger or hat past 0.65 records its key code, in the order shown; the
        // sticks record nothing.
        if (activity.isCapturingBinding()) {
            if (left > 0.65f) activity.receiveBinding(KeyEvent.KEYCODE_BUTTON_L2);
            else if (right > 0.65f) activity.receiveBinding(KeyEvent.KEYCODE_BUTTON_R2);
            else if (hatX < -0.65f) activity.receiveBinding(KeyEvent.KEYCODE_DPAD_LEFT);
            else if (hatX > 0.65f) activity.receiveBinding(KeyEvent.KEYCODE_DPAD_RIGHT);
            else if (hatY < -0.65f) activity.receiveBinding(KeyEvent.KEYCODE_DPAD_UP);
            else if (hatY > 0.65f) activity.receiveBinding(KeyEvent.KEYCODE_DPAD_DOWN);
            return true;
        }
        // A second pad takes over only when it reports input beyond the dead zone, so a resting
        // pad does not steal control.
        if (!isDevice(e.getDeviceId())) {
            if (moveX != 0 || moveY != 0 || lookX != 0 || lookY != 0
                    || hatX != 0 || hatY != 0 || aimPressed || attackPressed) acquire(e.getDeviceId());
            else return true;
        }
        boolean picker = view.hasOpenPicker();
        // In gameplay without a picker, only the hat steers selections because the left stick
        // moves the player; elsewhere the hat wins when nonzero, otherwise the left stick is used.
        int nextX = direction(hatX == 0 && (!gameplay || picker) ? moveX : hatX,
                horizontal, TouchControlsView.LEFT, TouchControlsView.RIGHT);
        int nextY = direction(hatY == 0 && (!gameplay || picker) ? moveY : hatY,
                vertical, TouchControlsView.UP, TouchControlsView.DOWN);
        // Runs before horizontal and vertical are updated, so the old direction is compared with
        // the new one.
        horizontalAction = moveSelection(horizontal, nextX, horizontalAction, gameplay);
        verticalAction = moveSelection(vertical, nextY, verticalAction, gameplay);
        horizontal = nextX;
        vertical = nextY;
        // Read again because moveSelection() may have opened a picker.
        picker = view.hasOpenPicker();
        boolean cursor = activity.hasControllerCursor();
        if (!tool && !picker && (gameplay || cursor || activity.canPanControllerMap())) {
            // With the right stick idle, the left stick moves the menu cursor.
            if (cursor && lookX == 0 && lookY == 0) { lookX = moveX; lookY = moveY; }
            float previousX = cameraX;
            float previousY = cameraY;
            // Squaring while keeping the sign gives finer control near the centre: 0.5 becomes
            // 0.25 and -0.8 becomes -0.64.
            cameraX = lookX * Math.abs(lookX);
            cameraY = lookY * Math.abs(lookY);
            // The clock restarts only when the camera starts from rest, so the first frame does
            // not count idle time.
            if (!cameraQueued && previousX == 0 && previousY == 0)
                cameraTime = SystemClock.uptimeMillis();
            scheduleCamera();
        }
        if (gameplay) {
            // Movement is zeroed while a picker is open.
            GameActivity.nativeMovement(picker ? 0 : moveX, picker ? 0 : moveY);
            // Triggers go through the L2 and R2 bindings, and only when their state changes.
            if (aimPressed != leftTrigger)
                leftTriggerAction = triggerChange(aimPressed, leftTriggerAction, KeyEvent.KEYCODE_BUTTON_L2);
            if (attackPressed != rightTrigger)
                rightTriggerAction = triggerChange(attackPressed, rightTriggerAction,
                        KeyEvent.KEYCODE_BUTTON_R2);
            leftTrigger = aimPressed;
            rightTrigger = attackPressed;
        }
        return true;
    }

    /**
     * A press returns the action now held, or -1; a release frees the action recorded earlier.
     */
    private int triggerChange(boolean down, int button, int key) {
        if (down) return pressGameplay(gameplayButton(key));
        if (button >= 0) hold(button, false);
        return -1;
    }

    private static boolean hasAxis(MotionEvent e, int axis) {
        InputDevice source = e.getDevice();
        return source != null && source.getMotionRange(axis, e.getSource()) != null;
    }

    /**
     * The dead zone is the larger of 0.15 and the device's flat range, and values inside it read
     * as 0. Example: flat 0.1 gives 0.15, so 0.12 reads 0 and 0.2 reads 0.2.
     */
    private static float axis(MotionEvent e, int axis) {
        float value = e.getAxisValue(axis);
        InputDevice source = e.getDevice();
        InputDevice.MotionRange range = source == null ? null
                : source.getMotionRange(axis, e.getSource());
        float dead = Math.max(0.15f, range == null ? 0 : range.getFlat());
        return Math.abs(value) > dead ? value : 0;
    }

    /**
     * Returns the action the axis holds after the change. An unchanged direction keeps its action;
     * otherwise the old one is released first. Neutral, or a direction already held on the d-pad,
     * holds nothing.
     */
    private int moveSelection(int old, int direction, int button, boolean gameplay) {
        if (old == direction) return button;
        if (button >= 0) hold(button, false);
        if (direction == 0 || (digitalDirections & (1 << direction)) != 0) return -1;
        if (view.handlePickerAction(direction)) return -1;
        // In gameplay the stick direction is resolved through the binding of the matching d-pad
        // key.
        if (gameplay) return pressGameplay(gameplayButton(dpadCode(direction)));
        if (navigateMenus(direction) || activity.navigateMiniGame(direction)
                || view.mode() == TouchControlsView.Mode.MESSAGE
                || activity.hasControllerCursor() && controlMenuCursor(direction)) return -1;
        hold(direction, true);
        return direction;
    }

    /**
     * Step sizes are in normalized units, slightly larger horizontally; returns false for buttons
     * the cursor does not use.
     */
    private boolean controlMenuCursor(int button) {
        switch (button) {
            case TouchControlsView.CONFIRM:
                if (cursorVisible) activity.tapControllerMenu(menuX, menuY);
                else moveMenuCursor(0, 0);
                return true;
            case TouchControlsView.UP: moveMenuCursor(0, -0.016f); return true;
            case TouchControlsView.DOWN: moveMenuCursor(0, 0.016f); return true;
            case TouchControlsView.LEFT: moveMenuCursor(-0.025f, 0); return true;
            case TouchControlsView.RIGHT: moveMenuCursor(0.025f, 0); return true;
            default: return false;
        }
    }

    private void moveMenuCursor(float x, float y) {
        // Clamped to [0.005, 0.995]; example: 0.99 + 0.025 gives 0.995.
        menuX = Math.max(0.005f, Math.min(0.995f, menuX + x));
        menuY = Math.max(0.005f, Math.min(0.995f, menuY + y));
        cursorVisible = true;
        activity.showControllerCursor(menuX, menuY);
    }

    /**
     * Counts let several sources share one action, such as a key and a trigger bound alike. Native
     * press and release fire only on the 0 to 1 and 1 to 0 transitions; a release at count 0 is
     * ignored. MAGIC also toggles nativeControllerExperience.
     */
    private void hold(int button, boolean down) {
        if (down && held[button]++ == 0) {
            if (button == TouchControlsView.MAGIC) GameActivity.nativeControllerExperience(true);
            GameActivity.nativeAction(button, true);
        } else if (!down && held[button] > 0 && --held[button] == 0) {
            if (button == TouchControlsView.MAGIC) GameActivity.nativeControllerExperience(false);
            GameActivity.nativeAction(button, false);
        }
    }

    private void scheduleCamera() {
        // Nothing is posted when the velocity is zero or a frame is already pending.
        if (!cameraQueued && (cameraX != 0 || cameraY != 0)) {
            cameraQueued = true;
            view.postOnAnimation(updateCamera);
        }
    }

    /**
     * Stops camera and movement and releases every held action except MAGIC, which stays held while
     * the picker is open. The up events of those keys then find a zero count and do nothing.
     */
    private void preparePickerInput() {
        cameraX = cameraY = 0;
        cameraQueued = false;
        view.removeCallbacks(updateCamera);
        GameActivity.nativeMovement(0, 0);
        for (int i = 0; i < held.length; i++) {
            if (i != TouchControlsView.MAGIC && held[i] != 0) {
                held[i] = 0;
                GameActivity.nativeAction(i, false);
            }
        }
    }

    /**
     * Returns the first id for negative values, the second for positive ones, and 0 between them.
     * Example: 0.5 gives 0 from neutral, but keeps an already held direction.
     */
    private static int direction(float value, int old, int down, int up) {
        // Leaving the neutral position needs a larger deflection than staying held.
        float limit = old == 0 ? 0.62f : 0.42f;
        if (value < -limit) return down;
        if (value > limit) return up;
        return 0;
    }

    /**
     * Returns 0 for keys that are not on the d-pad; 0 also means neutral elsewhere in this class.
     */
    private static int directionKey(int key) {
        switch (key) {
            case KeyEvent.KEYCODE_DPAD_UP: return TouchControlsView.UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return TouchControlsView.DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return TouchControlsView.LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return TouchControlsView.RIGHT;
            default: return 0;
        }
    }

    /**
     * Reverse of directionKey(); returns 0 for anything other than a direction.
     */
    private static int dpadCode(int button) {
        switch (button) {
            case TouchControlsView.UP: return KeyEvent.KEYCODE_DPAD_UP;
            case TouchControlsView.DOWN: return KeyEvent.KEYCODE_DPAD_DOWN;
            case TouchControlsView.LEFT: return KeyEvent.KEYCODE_DPAD_LEFT;
            case TouchControlsView.RIGHT: return KeyEvent.KEYCODE_DPAD_RIGHT;
            default: return 0;
        }
    }

}
