/*
 * Runs the native game inside an SDL activity and lays Android views over its surface: a touch
 * HUD, movie, dialogue and loading captions, a tutorial hint, pause and frontend menus, a quest
 * notice and an FPS label. getArguments turns stored launch preferences into engine arguments, and
 * onCreate builds the overlays in stacking order. syncTouchMode polls the native GUI bitmask and a
 * set of revision counters, re-fetches text only when a counter moves, and from that picks which
 * overlay shows and which mode the HUD uses. The paused, frontendVisible and questVisible flags
 * are written only there, and they gate how back presses, touches and navigation actions are
 * routed. resetInput runs on every overlay transition so no press stays held across one.
 */
package org.rennobex.tlc;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.util.function.IntConsumer;

import org.libsdl.app.SDLActivity;

/** Fullscreen SDL activity with touch, controller and menu overlays. */
public class GameActivity extends SDLActivity implements InputManager.InputDeviceListener {
	// Bits reported by nativePlayerGui().
	private static final int GUI_PAUSED = 1 << 1;
	/**
	 * Each flag is one bit of the value returned by nativePlayerGui, and several can be set at
	 * once; syncTouchMode settles precedence, for example a movie bit overrides pause and loading.
	 */
	private static final int GUI_CHOICE = 1 << 5, GUI_CINEMATIC = 1 << 2, GUI_MOVIE = 1 << 3,
			GUI_LOADING = 1 << 4,
			GUI_TUTORIAL = 1 << 10, GUI_DIALOG = 1 << 16, GUI_MODAL = 1 << 17, GUI_GAMEPLAY = 1 << 19,
			GUI_REGION_TRANSITION = 1 << 31, GUI_PAUSE_FRAME = 1 << 23, GUI_FISHING = 1 << 26,
			GUI_FIREHEART = 1 << 27;
	/**
	 * Section id that resumeFromPause hands to nativePauseSection.
	 */
	private static final int PAUSE_RESUME = 26;
	/**
	 * Package-visible prompt codes for nativePrompt; inside this class backInGame and
	 * navigateMiniGame are the senders.
	 */
	static final int PROMPT_SKIP = 0, PROMPT_ACCEPT = 1, PROMPT_DECLINE = 2, PROMPT_CONTINUE = 3,
			PROMPT_INTERACT = 4, PROMPT_MINI_CONFIRM = 6, PROMPT_MINI_BACK = 7, PROMPT_MINI_UP = 8,
			PROMPT_MINI_RIGHT = 9, PROMPT_MINI_DOWN = 10, PROMPT_MINI_LEFT = 11;

	/**
	 * Kept as a field so layoutDialogue can change the bottom margin in place and re-apply the
	 * same params object.
	 */
	private RelativeLayout.LayoutParams dialogueLayout;
	private TutorialHintView tutorialHint;
	private TouchControlsView controls;
	private TextView movieCaption, dialogueCaption, loadingCaption, fpsLabel;
	private PauseControlsView pauseControls;
	private FrontendMenuView frontendMenu;
	private QuestNoticeView questNotice;
	private InputManager inputManager;
	private ControllerInput controller;
	private ControllerBindings bindings;
	/**
	 * Non-null only between captureBinding and the next receiveBinding or cancelBindingCapture;
	 * while it is set, back cancels the capture instead of navigating.
	 */
	private IntConsumer bindingCapture;
	/**
	 * Holds the render scale and display options the engine was launched with, as written by
	 * getArguments. renderModePending compares requests against them, and syncTouchMode uses them
	 * to decide whether frame geometry is worth polling. They are volatile so that other threads
	 * see the values getArguments stored.
	 */
	private volatile int runningRenderScale = 100;
	private volatile DisplayOptions runningDisplay = DisplayOptions.DEFAULT;
	/**
	 * Mirrors of the last state syncTouchMode derived; the other input paths read them to decide
	 * where an event goes.
	 */
	private boolean paused, fpsCounter, frontendVisible, questVisible, touchRoutedToHiddenControls, television;
	/**
	 * openMapUntil is an uptime deadline in milliseconds for a pending map request. frameGeometry
	 * is the last packed geometry from the engine, and 0 means none has been received yet.
	 */
	private long openMapUntil, frameGeometry;
	/**
	 * Each revision field keeps the last native counter seen, so text and art are fetched again
	 * only when the counter differs. They start at -1, and so does appliedCas, so the first poll
	 * normally counts as a change.
	 */
	private int configuredCas, appliedCas = -1, loadingRevision = -1, movieCaptionRevision = -1,
			frontendRevision = -1, questRevision = -1, fpsSampleCount, dialogueRevision = -1,
			choiceRevision = -1, quickSlotRevision = -1, hintBindingRevision = -1;
	/**
	 * Zero means no FPS baseline has been taken yet.
	 */
	private long fpsSampleTime;
	/**
	 * Reused on every routed touch so getLocationInWindow does not allocate.
	 */
	private final int[] hiddenControlsLocation = new int[2];
	/**
	 * A non-null value keeps the loading caption shown even without the loading bit.
	 */
	private String loadingText;
	/**
	 * Labels used for the last dialogue formatting; syncTouchMode compares them by reference to
	 * detect an input switch.
	 */
	private InputLabels dialogueInput;
	private String dialogueText = "";
	private boolean configuredAntialiasing, appliedAntialiasing;
	/**
	 * True while the launcher still has audio or graphics options that the engine has not
	 * acknowledged.
	 */
	private volatile boolean checkLaunchOptions;

	/**
	 * Returns the GUI_* bitmask that syncTouchMode and layoutDialogue decode.
	 */
	private static native int nativePlayerGui();
	static native int nativePauseState();
	static native boolean nativePausePreviewReady(int pause, int frame, int map, int preference);
	private static native boolean nativeExperienceAvailable();
	/**
	 * Packed value: bits 0–15 give the width fraction and bits 16–31 the height fraction used by
	 * frameBounds, and bits 48–63 are read by renderPixelScale.
	 */
	private static native long nativeFrameGeometry();
	private static native int nativePresentedFrameCount();
	private static native int nativeMovieCaptionRevision();
	private static native String nativeMovieCaption();
	private static native String nativeDialogue();
	private static native int nativeDialogueRevision();
	private static native int nativeLoadingRevision();
	private static native String nativeLoadingText();
	static native void nativeApplyPauseOptions(int packed);
	static native void nativeApplyFrontendOptions(int menuRows, int packed);
	static native int nativePauseOptions();
	private static native void nativeGameplayFov(int degrees);
	static native void nativeProfileName(int slot, String name);
	static native String[] nativePauseCard();
	static native int nativePauseCardRevision();
	private static native int nativeFrontendRevision();
	private static native int nativeQuestRevision();
	private static native int nativeChoiceRevision();
	private static native String[] nativeFrontendMenu();
	private static native String[] nativeQuestNotice();
	private static native String[] nativeChoiceLabels();
	static native boolean nativeHasGuildSeal();
	private static native boolean nativeMinimapVisible();
	private static native int nativeQuickSlots();
	private static native int nativeQuickSlotRevision();
	private static native String[] nativeQuickSlotLabels();
	private static native int[][] nativeQuickSlotIcons();
	static native int nativePresentedTradePreview();
	static native int nativeSpellSetState();
	static native void nativeTap(float x, float y, float width, float height);
	static native void nativeFrontendRow(int rows, int firstRow);
	static native void nativeFrontendFocus(int rows, int row);
	static native void nativeSelectSpellSet(int set);
	private static native void nativePresentationEffects(int cas, boolean antialiasing);
	private static native void nativePipelineCacheIdle(boolean idle);
	private static native void nativePerformanceHintsForeground(boolean foreground);
	private static native void nativeFrameOptions(int framesPerSecond, boolean counter);
	/**
	 * Returns -1 when there is nothing new; otherwise its low and high 32-bit halves are handed to
	 * LaunchPreferences.acknowledge.
	 */
	private static native long nativeTakeAppliedLaunchOptions();
	static native void nativeToggleTouchTarget();
	static native void nativeExperienceHeld(boolean held);
	static native void nativeControllerExperience(boolean held);
	static native void nativePrompt(int prompt);
	static native void nativeQuestContinue(int prompt);
	static native void nativePauseSection(int section);
	static native void nativePanMap(float dx, float dy);
	static native void nativeMovement(float x, float y);
	static native void nativeCamera(float x, float y);
	static native void nativeRelease();
	static native void nativeAction(int action, boolean held);
	static native void nativeHudLayout(int width, int height, int safeTop, int safeRight,
			int safeBottom, int safeLeft);
	static native void nativeQuickSlot(int slot, boolean held);
	static native void nativeAssignQuickSlot(int slot, int action);
	static native long nativeGuildVideo(int movie, long previous, int[] pixels, int[] size);

	/**
	 * Boxes with two or more buttons go to GameMessageDialog, and its return value is passed back
	 * to SDL as the result.
	 */
	@Override
	public int messageboxShowMessageBox(int flags, String title, String message, int[] buttonFlags,
			int[] buttonIds, String[] buttonTexts, int[] colors) {
		// Single-button boxes keep SDL's stock dialog.
		if (buttonIds.length < 2)
			return super.messageboxShowMessageBox(flags, title, message, buttonFlags, buttonIds, buttonTexts, colors);
		return GameMessageDialog.show(this, title, message, buttonFlags, buttonIds, buttonTexts);
	}

	boolean isTelevision() {
		return television;
	}

	/**
	 * These getters build a fresh LaunchPreferences on every call, so they report the saved
	 * settings and not the values the engine is running with.
	 */
	int renderScale() {
		return new LaunchPreferences(this).scale();
	}

	DisplayOptions displayOptions() {
		return new LaunchPreferences(this).displayOptions();
	}

	boolean casEnabled() {
		return new LaunchPreferences(this).casEnabled();
	}

	int casSharpness() {
		return new LaunchPreferences(this).sharpness();
	}

	View gameSurface() {
		return mSurface;
	}

	boolean antialiasing() {
		return new LaunchPreferences(this).antialiasing();
	}

	int gameplayFov() {
		return new LaunchPreferences(this).gameplayFov();
	}

	/**
	 * Saves the field of view first and then pushes it to the engine, so the value survives a
	 * relaunch.
	 */
	void applyGameplayFov(int degrees) {
		final var preferences = new LaunchPreferences(this);
		preferences.setGameplayFov(degrees);
		nativeGameplayFov(degrees);
	}

	/**
	 * True when resolution or aspect differ from the running values; scale matters only while
	 * resolution is 0, because && binds tighter than ||. Example: the engine runs at scale 100
	 * with resolution 0. A request for scale 75 with resolution 0 gives true, while scale 75 with
	 * an unchanged nonzero resolution gives false.
	 */
	boolean renderModePending(int scale, int resolution, int aspect) {
		return resolution != runningDisplay.resolution || aspect != runningDisplay.aspect
				|| resolution == 0 && scale != runningRenderScale;
	}

	void frameBounds(RectF bounds, int width, int height) {
		// Centre the rendered frame in the surface; the geometry packs the frame's width and
		// height as 16-bit fractions of the surface size.
		final long geometry = frameGeometry;
		final float scale = geometry == 0 ? 1f : (geometry & 0xffffL) / 65535f;
		// Only width uses scale; height decodes its own field. Example: a low field of 32767 on a
		// 1920-wide surface gives a width of about 960 and a left edge of about 480.
		float frameWidth = (geometry == 0 ? width : width * scale);
		float frameHeight = (geometry == 0 ? height :
				height * ((geometry >>> 16) & 0xffffL) / 65535f);
		bounds.set((width - frameWidth)/2, (height - frameHeight)/2,
				(width + frameWidth)/2, (height + frameHeight)/2);
	}

	float renderPixelScale(float frameHeight) {
		final long geometry = frameGeometry;
		// Only the top 16 bits are used here, divided by the given pixel size. For example, a top
		// field of 1440 and a frameHeight of 720 give 2. A missing geometry or a non-positive
		// frameHeight yields 1, so the result never divides by zero.
		return geometry == 0 || frameHeight <= 0 ? 1f : (geometry >>> 48) / frameHeight;
	}

	/**
	 * Records the running scale and display before building the argument list, so
	 * renderModePending and syncTouchMode compare against what this launch actually used. A
	 * negative pending value means nothing is pending. A missing game-directory extra becomes an
	 * empty argument value.
	 */
	@Override protected String[] getArguments() {
		final var preferences = new LaunchPreferences(this);
		runningRenderScale = preferences.scale();
		runningDisplay = preferences.displayOptions();
		int audio = preferences.pendingAudio(), graphics = preferences.pendingGraphics();
		checkLaunchOptions = audio >= 0 || graphics >= 0;
		boolean opensles = preferences.preferOpenSLES();
		String gameDir = getIntent().getStringExtra("game-directory");
		return new String[] {
			"--render-scale=" + runningRenderScale,
			"--render-resolution=" + runningDisplay.height(),
			"--render-aspect=" + runningDisplay.aspect,
			"--fps-limit=" + runningDisplay.framesPerSecond(),
			"--fps-counter=" + (runningDisplay.counter ? 1 : 0),
			"--gameplay-fov=" + preferences.gameplayFov(),
			"--launcher-audio=" + audio,
			"--launcher-graphics=" + graphics,
			"--prefer-opensles=" + (opensles ? 1 : 0),
			"--game-directory=" + (gameDir == null ? "" : gameDir)
		};
	}

	/**
	 * Saves the settings and updates the configured CAS (0 when CAS is off) and antialiasing.
	 * Those reach the engine on the next syncTouchMode, and only in states that allow them, while
	 * frame options are sent at once. runningRenderScale and runningDisplay are left as they are.
	 */
	void applyGraphicsOutput(int renderMode, boolean cas, int requestedSharpness, boolean antialiased,
			DisplayOptions display) {
		new LaunchPreferences(this).setOutput(renderMode, cas, requestedSharpness, antialiased, display);
		this.configuredCas = cas ? requestedSharpness : 0;
		this.configuredAntialiasing = antialiased;
		this.fpsCounter = display.counter;
		nativeFrameOptions(display.framesPerSecond(), display.counter);
	}

	@Override protected String[] getLibraries() {
		return new String[] {"SDL3", "fable"};
	}

	/**
	 * Window state and the configured effect settings are read before any overlay exists. If the
	 * SDL base left mLayout null, no overlays, controller or back callback are created, and the
	 * methods that check controls for null then do nothing.
	 */
	@Override protected void onCreate(Bundle state) {
		super.onCreate(state);
		television = GameWindow.isTelevision(this);
		bindings = new ControllerBindings(this);
		final var launch = new LaunchPreferences(this);
		configuredCas = launch.activeSharpness();
		configuredAntialiasing = launch.antialiasing();
		fpsCounter = launch.displayOptions().counter;
		GameWindow.immerse(getWindow());
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (mLayout == null) return;

		// Views are added in stacking order, so the HUD sits just above the game surface and each
		// later overlay draws on top of it, with the FPS label topmost.
		controls = new TouchControlsView(this);
		controls.setKeepScreenOn(true);
		// A null system icon hides the mouse pointer over the HUD.
		controls.setPointerIcon(PointerIcon.getSystemIcon(this, PointerIcon.TYPE_NULL));
		mLayout.addView(controls, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		movieCaption = new TextView(this);
		movieCaption.setTextColor(Color.WHITE);
		movieCaption.setShadowLayer(3f, 1f, 2f, 0xff000000);
		movieCaption.setGravity(Gravity.CENTER);
		movieCaption.setTextSize(18);
		movieCaption.setVisibility(View.GONE);
		final var movieLayout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		movieLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		movieLayout.setMargins(dp(48), 0, dp(48), dp(24));
		mLayout.addView(movieCaption, movieLayout);

		dialogueCaption = new TextView(this);
		dialogueCaption.setTextColor(PauseTheme.IVORY);
		dialogueCaption.setTypeface(Typeface.create("serif", Typeface.BOLD));
		dialogueCaption.setGravity(Gravity.CENTER);
		dialogueCaption.setTextSize(21);
		dialogueCaption.setPadding(dp(18), dp(7), dp(18), dp(7));
		// Shares the loading caption's panel background.
		dialogueCaption.setBackground(PauseTheme.loading(getResources().getDisplayMetrics().density));
		dialogueCaption.setVisibility(View.GONE);
		dialogueLayout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialogueLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		dialogueLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mLayout.addView(dialogueCaption, dialogueLayout);

		tutorialHint = new TutorialHintView(this);
		tutorialHint.setVisibility(View.GONE);
		mLayout.addView(tutorialHint, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Applies the HUD's stored subtitle scale once the movie caption, dialogue caption and
		// tutorial hint all exist.
		updateSubtitleSize(controls.subtitleScale());

		loadingCaption = new TextView(this);
		loadingCaption.setTextColor(PauseTheme.IVORY);
		loadingCaption.setTypeface(Typeface.create("serif", Typeface.NORMAL));
		loadingCaption.setTextSize(18);
		loadingCaption.setGravity(Gravity.CENTER);
		loadingCaption.setPadding(dp(22), dp(10), dp(22), dp(11));
		loadingCaption.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		loadingCaption.setBackground(PauseTheme.loading(getResources().getDisplayMetrics().density));
		loadingCaption.setVisibility(View.GONE);
		final var loadingLayout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		loadingLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		loadingLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mLayout.addView(loadingCaption, loadingLayout);
		// Re-fit the loading and dialogue captions whenever the layout size changes.
		mLayout.addOnLayoutChangeListener((view, left, top, right, bottom,
				oldLeft, oldTop, oldRight, oldBottom) -> {
			final int width = right - left, height = bottom - top;
			// Acting only when the size really changed keeps the margin updates below from
			// starting new layout passes without end.
			if (width != oldRight - oldLeft || height != oldBottom - oldTop) {
				// Example: at density 2 and a width of 1080, dp(720) is 1440 and 1080*3/4 is 810,
				// so the caption may be at most 810 pixels wide.
				loadingCaption.setMaxWidth(Math.min(dp(720), width * 3 / 4));
				layoutDialogue(nativePlayerGui());
				loadingLayout.bottomMargin = height * 17 / 100;
				loadingCaption.setLayoutParams(loadingLayout);
			}
		});

		// The pause and frontend menus both receive the HUD's settings opener as a callback.
		pauseControls = new PauseControlsView(this, mSurface, controls::showSettings);
		mLayout.addView(pauseControls, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		frontendMenu = new FrontendMenuView(this, pauseControls, controls::showSettings);
		mLayout.addView(frontendMenu, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		questNotice = new QuestNoticeView(this);
		mLayout.addView(questNotice, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		fpsLabel = new TextView(this);
		fpsLabel.setTextColor(0xffffffff);
		fpsLabel.setBackgroundColor(0xb0000000);
		fpsLabel.setTextSize(13);
		fpsLabel.setGravity(Gravity.CENTER);
		fpsLabel.setPadding(dp(7), dp(3), dp(7), dp(3));
		fpsLabel.setVisibility(View.GONE);
		final var fpsLayout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		fpsLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		fpsLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		fpsLayout.topMargin = dp(10);
		mLayout.addView(fpsLabel, fpsLayout);
		// The controller needs the HUD, so it must be created after it. A null handler delivers
		// device callbacks on this thread's looper.
		controller = new ControllerInput(this, controls);
		inputManager = (InputManager)getSystemService(INPUT_SERVICE);
		inputManager.registerInputDeviceListener(this, null);
		// Attaches pads that were already connected before the listener was registered.
		detectConnectedController();
		// From API 33 back presses arrive through this callback; on older systems they come
		// through onBackPressed and dispatchKeyEvent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
					OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::backInGame);
		// Re-apply insets now that the overlays are attached.
		mLayout.requestApplyInsets();
	}

	/**
	 * Converts density-independent pixels to pixels, rounding to the nearest pixel.
	 */
	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	/**
	 * Each caption keeps its own base size, 18 or 21 sp, times the multiplier. Null checks allow
	 * calls before onCreate has built the views.
	 */
	void updateSubtitleSize(float multiplier) {
		if (movieCaption != null) movieCaption.setTextSize(18 * multiplier);
		if (dialogueCaption != null) dialogueCaption.setTextSize(21 * multiplier);
		if (tutorialHint != null) tutorialHint.setTextScale(multiplier);
	}

	private void layoutDialogue(int gui) {
		final int width = mLayout.getWidth(), height = mLayout.getHeight();
		final boolean choice = (gui & GUI_CHOICE) != 0, dialog = (gui & GUI_DIALOG) != 0;
		// Choice lists allow 78% of the width, dialogs 62% and anything else 80%, capped at 720
		// dp. Example: width 2000 at density 2 with a dialog gives 1240, and with a choice gives
		// 1440. A width of 0 before the first layout gives 0, which the check below ignores.
		final int maximum = Math.min(dp(720), width * (choice ? 78 : dialog ? 62 : 80) / 100);
		if (maximum > 0 && dialogueCaption.getMaxWidth() != maximum)
			dialogueCaption.setMaxWidth(maximum);
		// Lift the caption further while a choice list is shown.
		final int bottomInset = Math.max(dp(38), height * (choice ? 30 : 11) / 100);
		if (dialogueLayout.bottomMargin != bottomInset) {
			dialogueLayout.bottomMargin = bottomInset;
			dialogueCaption.setLayoutParams(dialogueLayout);
		}
	}

	/**
	 * Does one poll of the engine state. The steps run in order: geometry, effects, launch
	 * acknowledgement, dialogue, loading, quest, frontend, pause, and finally the HUD mode and
	 * visibility. Later steps use the loading, obscuring and questVisible values that earlier
	 * steps compute.
	 */
	void syncTouchMode() {
		refreshMovieCaption();
		final int gui = nativePlayerGui();
		// The frame only differs from the surface when it is scaled, cropped or resized.
		if (runningDisplay.aspect != 0 || runningDisplay.resolution != 0 || runningRenderScale != 100) {
			// A new geometry moves the HUD and both menus, since their layout follows frameBounds.
			final long geometry = nativeFrameGeometry();
			if (geometry != 0 && geometry != frameGeometry) {
				frameGeometry = geometry;
				controls.updateHudLayout();
				pauseControls.requestLayout();
				frontendMenu.requestLayout();
			}
		}
		updateFpsLabel(fpsCounter && (gui & GUI_GAMEPLAY) != 0);
		// CAS is sent only during gameplay and antialiasing only during gameplay or pause. Either
		// one reaches the engine only when the pair changes.
		final int cas = (gui & GUI_GAMEPLAY) != 0 ? configuredCas : 0;
		final boolean antialiasing = configuredAntialiasing
				&& ((gui & (GUI_GAMEPLAY | GUI_PAUSED)) != 0);
		if (cas != appliedCas || antialiasing != appliedAntialiasing) {
			appliedCas = cas;
			appliedAntialiasing = antialiasing;
			nativePresentationEffects(cas, antialiasing);
		}
		if (checkLaunchOptions) {
			final long applied = nativeTakeAppliedLaunchOptions();
			if (applied != -1) {
				final var launch = new LaunchPreferences(this);
				// Once nothing is pending, polling for launch options stops.
				launch.acknowledge((int)applied, (int)(applied >>> 32));
				checkLaunchOptions = launch.pendingAudio() >= 0
						|| launch.pendingGraphics() >= 0;
			}
		}
		final int dialogueSequence = nativeDialogueRevision();
		final boolean dialogueChanged = dialogueRevision != dialogueSequence;
		final InputLabels labels = inputLabels();
		if (dialogueChanged) {
			dialogueRevision = dialogueSequence;
			dialogueText = nativeDialogue();
		}
		// The caption is formatted again when the text, the input labels or the controller
		// bindings change, because the formatted hint depends on all three. The tutorial hint is
		// told whether the text itself changed.
		if (dialogueChanged || dialogueInput != labels
				|| hintBindingRevision != bindings.revision()) {
			dialogueInput = labels;
			hintBindingRevision = bindings.revision();
			final String text = MobileControlHints.format(dialogueText, labels, bindings);
			dialogueCaption.setText(text);
			tutorialHint.setText(text, labels, dialogueChanged);
		}
		final int sequence = nativeLoadingRevision();
		if (loadingRevision != sequence) {
			loadingRevision = sequence;
			loadingText = nativeLoadingText();
		}
		// A movie always suppresses loading, even when loading text is present.
		final boolean loading = (loadingText != null || (gui & GUI_LOADING) != 0) &&
				(gui & GUI_MOVIE) == 0;
		// A region transition also obscures the screen, but not while a movie is playing.
		final boolean obscuring = loading
				|| (gui & (GUI_REGION_TRANSITION | GUI_MOVIE)) == GUI_REGION_TRANSITION;
		final int questRevisionNow = nativeQuestRevision();
		if (questRevision != questRevisionNow) {
			questRevision = questRevisionNow;
			questNotice.setNotice(nativeQuestNotice());
		}
		// Clear held input whenever the quest notice appears or disappears.
		if (questNotice.syncVisibility(!loading
				&& (gui & (GUI_REGION_TRANSITION | GUI_MOVIE | GUI_PAUSED)) == 0, labels) != questVisible) {
			questVisible = !questVisible;
			resetInput();
		}
		final boolean subtitleVisible = !loading && !questVisible &&
				(gui & (GUI_REGION_TRANSITION | GUI_MOVIE | GUI_PAUSED)) == 0 && dialogueCaption.length() > 0;
		// When the tutorial bit is set, the tutorial card replaces the plain caption.
		final boolean tutorialVisible = subtitleVisible && (gui & GUI_TUTORIAL) != 0;
		if (subtitleVisible && !tutorialVisible) layoutDialogue(gui);
		tutorialHint.setVisibility(tutorialVisible ? View.VISIBLE : View.GONE);
		controls.setTutorialCardVisible(tutorialVisible);
		dialogueCaption.setVisibility(subtitleVisible && !tutorialVisible
				? View.VISIBLE : View.GONE);
		if (loading) {
			// Blank loading text falls back to a default line. contentEquals skips setting the
			// same text again, which would otherwise re-announce it in the live region.
			final String text = loadingText == null ? "" : loadingText.trim();
			final String line = text.isEmpty() ? "Loading…" : text;
			if (!line.contentEquals(loadingCaption.getText())) {
				final int separator = line.indexOf("\n\n");
				final SpannableString styled = new SpannableString(line);
				// Text before the first blank line becomes a larger bold title. Example: "Act
				// II\n\nThe road" has its separator at 6, so the first six characters are styled.
				// The text was trimmed, so the separator can never be at 0.
				if (separator > 0) {
					styled.setSpan(new ForegroundColorSpan(PauseTheme.TITLE), 0, separator,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					styled.setSpan(new StyleSpan(Typeface.BOLD), 0, separator,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					styled.setSpan(new RelativeSizeSpan(1.2f), 0, separator,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				loadingCaption.setText(styled);
			}
		}
		loadingCaption.setVisibility(loading ? View.VISIBLE : View.GONE);
		frontendMenu.setInputLabels(labels);
		final int frontendSequence = nativeFrontendRevision();
		if (frontendRevision != frontendSequence) {
			frontendRevision = frontendSequence;
			frontendMenu.showMenu(nativeFrontendMenu());
		}
		final boolean nextFrontend = frontendMenu.syncVisibility(
				!obscuring && !questVisible && (gui & GUI_MOVIE) == 0);
		if (frontendVisible != nextFrontend) {
			frontendVisible = nextFrontend;
			resetInput();
		}
		final boolean nextPaused = !obscuring && (gui & GUI_PAUSED) != 0
				&& (gui & GUI_MOVIE) == 0;
		// While the pause-frame bit stays set after pause ends, each call keeps the menu closing
		// and returns early. paused, resetInput and HUD visibility then change only once that bit
		// clears.
		final boolean animate = paused && !nextPaused && !obscuring && (gui & GUI_MOVIE) == 0
				&& (gui & GUI_PAUSE_FRAME) != 0;
		pauseControls.setClosing(animate);
		if (animate) return;
		if (nextPaused != paused) {
			paused = nextPaused;
			nativePipelineCacheIdle(paused);
			// Drop any input held across the pause transition.
			resetInput();
			if (paused) pauseControls.showMenu();
			else pauseControls.close();
		}
		if (paused) {
			final int pauseState = nativePauseState();
			pauseControls.syncMenu(pauseState);
			pauseControls.setInputLabels(labels);
			// The map request is honoured only within its 1800 ms window and once the pause state
			// reports the required bit.
			if (openMapUntil > SystemClock.uptimeMillis() && (pauseState & (1 << 16)) != 0) {
				openMapUntil = 0;
				// A pending map request switches the freshly opened pause menu to its map section.
				if ((pauseState & (1 << 11)) != 0) pauseControls.requestSection(3);
			}
		}
		if (!paused) {
			// Modes are tested in precedence order and the first match wins. For example, a mask
			// with both the choice and gameplay bits gives CHOICE.
			if ((gui & GUI_MOVIE) != 0) controls.setMode(TouchControlsView.Mode.MOVIE);
			else if (obscuring) controls.setMode(TouchControlsView.Mode.LOADING);
			else if ((gui & GUI_CHOICE) != 0) controls.setMode(TouchControlsView.Mode.CHOICE);
			else if ((gui & GUI_TUTORIAL) != 0) controls.setMode(TouchControlsView.Mode.MESSAGE);
			else if ((gui & GUI_DIALOG) != 0) controls.setMode(TouchControlsView.Mode.DIALOG);
			else if ((gui & GUI_FISHING) != 0) controls.setMode(TouchControlsView.Mode.FISHING);
			else if ((gui & GUI_FIREHEART) != 0) controls.setMode(TouchControlsView.Mode.FIREHEART);
			else if ((gui & GUI_MODAL) != 0) controls.setMode(TouchControlsView.Mode.MODAL);
			else if ((gui & GUI_CINEMATIC) != 0) controls.setMode(TouchControlsView.Mode.CINEMATIC);
			else if ((gui & GUI_GAMEPLAY) != 0) controls.setMode(TouchControlsView.Mode.GAMEPLAY);
			else controls.setMode(TouchControlsView.Mode.MENU);
			controls.setGameState(gui);
			controls.setExperienceAvailable(nativeExperienceAvailable());
			controls.setTeleportAvailable((gui & GUI_GAMEPLAY) != 0
					&& nativeHasGuildSeal());
			// Outside gameplay the HUD gets zero quick slots. Slot art is refreshed only in
			// gameplay, so a change made elsewhere is picked up on return because the stored
			// revision is still old.
			controls.setQuickSlots((gui & GUI_GAMEPLAY) != 0 ? nativeQuickSlots() : 0);
			if ((gui & GUI_GAMEPLAY) != 0) {
				final int slotSequence = nativeQuickSlotRevision();
				if (slotSequence != quickSlotRevision) {
					quickSlotRevision = slotSequence;
					controls.setQuickSlotArt(nativeQuickSlotLabels(), nativeQuickSlotIcons());
				}
			}
			controls.setMinimapVisible((gui & GUI_GAMEPLAY) != 0 && nativeMinimapVisible());
			// Choice labels are fetched only while a choice is shown, so a counter change made
			// meanwhile is caught the next time one appears.
			if ((gui & GUI_CHOICE) != 0) {
				final int choiceSequence = nativeChoiceRevision();
				if (choiceSequence != choiceRevision) {
					choiceRevision = choiceSequence;
					controls.setChoiceLabels(nativeChoiceLabels());
				}
			}
		}
		// Must come last so visibility reflects the flags this call just updated.
		syncControlsVisibility();
	}

	/**
	 * The first visible call only takes a baseline, and the label appears after the next sample at
	 * least a second later. Example: 120 frames over 2000 ms shows "60 FPS". Hiding the label
	 * clears the baseline, so stale counts are never mixed in.
	 */
	private void updateFpsLabel(boolean visible) {
		if (!visible) {
			if (fpsLabel.getVisibility() != View.GONE) fpsLabel.setVisibility(View.GONE);
			fpsSampleTime = 0;
			return;
		}
		final long now = SystemClock.elapsedRealtime();
		if (fpsSampleTime != 0 && now - fpsSampleTime < 1000) return;
		final int frames = nativePresentedFrameCount();
		if (fpsSampleTime != 0) {
			final int fps = Math.round((frames - fpsSampleCount) * 1000f /
					(now - fpsSampleTime));
			fpsLabel.setText(fps + " FPS");
			if (fpsLabel.getVisibility() != View.VISIBLE)
				fpsLabel.setVisibility(View.VISIBLE);
		}
		fpsSampleTime = now;
		fpsSampleCount = frames;
	}

	private void syncControlsVisibility() {
		// Any full-screen menu or the quest notice hides the HUD; INVISIBLE keeps its size for
		// layout and touch translation.
		boolean visible = !paused && !frontendVisible && !questVisible;
		// On TV the HUD is only shown while it has an overlay to present.
		if (visible && television) visible = controls.hasTelevisionOverlay();
		controls.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	boolean navigateTutorial(int action) {
		return tutorialHint.navigate(action);
	}

	boolean navigateQuest(int action) {
		// Returns false while the notice is hidden, so the action falls through to other handlers.
		return questVisible && questNotice.navigate(action);
	}

	/** Press and release a game action. */
	void pulseAction(int action) {
		nativeAction(action, true);
		nativeAction(action, false);
	}

	/**
	 * Works only from gameplay and at most once per 1.8 s window. Opening pause is the only action
	 * here; syncTouchMode later reads the deadline to switch sections.
	 */
	void openMap() {
		if (!paused && controls.mode() == TouchControlsView.Mode.GAMEPLAY &&
				openMapUntil <= SystemClock.uptimeMillis()) {
			openMapUntil = SystemClock.uptimeMillis() + 1800;
			// Remember the request so the pause menu can jump to the map once it opens.
			pulseAction(TouchControlsView.PAUSE);
		}
	}

	void resumeFromPause() {
		// Ignored while the close animation runs, so the resume section is not sent twice.
		if (paused && !pauseControls.isClosing()) nativePauseSection(PAUSE_RESUME);
	}

	/**
	 * Handlers are checked in priority order: quest notice, binding capture, HUD picker, frontend,
	 * pause menu, then the HUD mode. Loading screens ignore back, and on non-TV devices so do
	 * choices.
	 */
	private void backInGame() {
		// The quest notice handles its own input.
		if (questVisible) return;
		// Back cancels a pending binding capture.
		if (bindingCapture != null) {
			cancelBindingCapture();
			return;
		}
		if (controls != null && controls.handlePickerAction(TouchControlsView.BACK)) return;
		if (frontendVisible) frontendMenu.goBack();
		else if (paused) {
			if (pauseControls.isClosing()) return;
			if (pauseControls.isBrowsing()) pauseControls.back();
			else resumeFromPause();
		} else if (controls != null && controls.mode() != TouchControlsView.Mode.LOADING) {
			switch (controls.mode()) {
			case MOVIE, CINEMATIC -> nativePrompt(PROMPT_SKIP);
			case CHOICE -> {
				if (television) nativePrompt(PROMPT_DECLINE);
			}
			case FISHING, FIREHEART -> {
				if (!controls.isFireheartChoice()) nativePrompt(PROMPT_MINI_BACK);
			}
			case MENU, MODAL -> pulseAction(TouchControlsView.BACK);
			case GAMEPLAY -> pulseAction(TouchControlsView.PAUSE);
			default -> {
			}
			}
		}
	}

	@Override public void onBackPressed() {
		backInGame();
	}

	/**
	 * Clears HUD gestures and controller state before telling the engine to release. A cursor
	 * position of (-1, -1) hides the controller cursor.
	 */
	void resetInput() {
		if (controls != null) controls.resetGestures();
		if (controller != null) controller.reset();
		nativeRelease();
		showControllerCursor(-1f, -1f);
	}

	/** Hand input back to touch if a controller was active. */
	void useTouchInput() {
		if (controller == null || !controller.active()) return;
		resetInput();
		controller.deactivate();
	}

	/**
	 * Clears held touch state when input moves to a controller.
	 */
	void useControllerInput() {
		resetInput();
	}

	boolean canShowControllerSneakHint() {
		return controller != null && controller.canShowSneakHint();
	}

	ControllerBindings controllerBindings() {
		return bindings;
	}

	boolean isCapturingBinding() {
		return bindingCapture != null;
	}

	/** Hand the next bindable button press to the callback. */
	void captureBinding(IntConsumer callback) {
		resetInput();
		bindingCapture = callback;
	}

	void cancelBindingCapture() {
		final var callback = bindingCapture;
		if (callback == null) return;
		// The field is cleared before the callback runs, so the callback may start a new capture
		// without it being wiped.
		bindingCapture = null;
		// Zero reports that no button was captured.
		callback.accept(KeyEvent.KEYCODE_UNKNOWN);
	}

	boolean receiveBinding(int keyCode) {
		if (bindingCapture == null) return false;
		// Keys that cannot be bound return false and leave the capture armed, so they go through
		// normal handling.
		if (!ControllerBindings.canBind(keyCode)) return false;
		final var callback = bindingCapture;
		bindingCapture = null;
		callback.accept(keyCode);
		return true;
	}

	/** Confirm and back work in both mini-games; directions only in Fireheart. */
	boolean navigateMiniGame(int action) {
		final boolean fireheart = controls.mode() == TouchControlsView.Mode.FIREHEART;
		final boolean fishing = controls.mode() == TouchControlsView.Mode.FISHING;
		if (!fireheart && !fishing) return false;
		switch (action) {
		case TouchControlsView.CONFIRM -> nativePrompt(PROMPT_MINI_CONFIRM);
		case TouchControlsView.BACK -> nativePrompt(PROMPT_MINI_BACK);
		case TouchControlsView.UP -> {
			if (fireheart) nativePrompt(PROMPT_MINI_UP);
		}
		case TouchControlsView.DOWN -> {
			if (fireheart) nativePrompt(PROMPT_MINI_DOWN);
		}
		case TouchControlsView.LEFT -> {
			if (fireheart) nativePrompt(PROMPT_MINI_LEFT);
		}
		case TouchControlsView.RIGHT -> {
			if (fireheart) nativePrompt(PROMPT_MINI_RIGHT);
		}
		default -> {
		}
		}
		// Any action counts as handled in a mini-game, even one it ignores, so it never reaches
		// other handlers.
		return true;
	}

	/** An active controller wins; otherwise remote labels on TV and touch labels elsewhere. */
	InputLabels inputLabels() {
		return controller != null && controller.active() ? controller.labels()
				: television ? InputLabels.REMOTE : InputLabels.TOUCH;
	}

	boolean isPausedInGame() {
		return paused;
	}

	boolean navigatePause(int action) {
		// While the pause menu is closing every action counts as handled, so none reaches
		// gameplay.
		return paused && (pauseControls.isClosing() || pauseControls.navigate(action));
	}

	boolean navigateFrontend(int action) {
		return frontendVisible && frontendMenu.navigate(action);
	}

	/** Stop a controller stroke or held remap capture when its subpage changes. */
	void pausePageChanged() {
		cancelBindingCapture();
		if (controller != null) controller.reset();
		showControllerCursor(-1f, -1f);
	}

	/** Tap the menu at a cursor position given as fractions of the HUD size. */
	void tapControllerMenu(float x, float y) {
		nativeTap(x * controls.getWidth(), y * controls.getHeight(),
				controls.getWidth(), controls.getHeight());
	}

	/** The controller cursor is only offered over in-game menus and modals. */
	boolean hasControllerCursor() {
		return !frontendVisible && !paused && !questVisible && (controls.mode() == TouchControlsView.Mode.MENU
				|| controls.mode() == TouchControlsView.Mode.MODAL);
	}

	boolean canPanControllerMap() {
		return paused && pauseControls.canPanMap();
	}

	void showControllerCursor(float x, float y) {
		if (controls != null) controls.setControllerCursor(x, y);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is consumed on both down and up but acts only on an up that was not cancelled.
		// Without window focus it goes through normal dispatch. Other keys reach the controller
		// before SDL.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && hasWindowFocus()) {
			if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
				backInGame();
			return true;
		}
		return (controller != null && controller.key(event)) || super.dispatchKeyEvent(event);
	}

	/**
	 * True only for the modes whose HUD takes touches directly, and only when no full-screen
	 * overlay is open.
	 */
	private boolean routeTouchToControls() {
		if (controls == null || paused || frontendVisible || questVisible) return false;
		final var mode = controls.mode();
		return mode == TouchControlsView.Mode.GAMEPLAY || mode == TouchControlsView.Mode.MENU
				|| mode == TouchControlsView.Mode.MODAL;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// A finger on the screen hands input back from the controller.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN
				&& event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)) useTouchInput();
		final int action = event.getActionMasked();
		// On TV a gesture that starts while the HUD is hidden is sent to it for its whole length.
		if (action == MotionEvent.ACTION_DOWN) {
			touchRoutedToHiddenControls = television && routeTouchToControls()
					&& controls.getVisibility() != View.VISIBLE;
		}
		if (touchRoutedToHiddenControls) {
			if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
				touchRoutedToHiddenControls = false;
			}
			// If routing stops applying mid-gesture, the remaining events are consumed and dropped
			// so they never reach the surface.
			if (!routeTouchToControls()) return true;
			// Translate the event into the HUD's own coordinates.
			final var local = MotionEvent.obtain(event);
			controls.getLocationInWindow(hiddenControlsLocation);
			local.offsetLocation(-hiddenControlsLocation[0], -hiddenControlsLocation[1]);
			try {
				return controls.onTouchEvent(local);
			} finally {
				local.recycle();
			}
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		// The controller sees joystick and other generic motion before SDL does.
		return (controller != null && controller.motion(event)) || super.dispatchGenericMotionEvent(event);
	}

	private void detectConnectedController() {
		for (int id : inputManager.getInputDeviceIds())
			controller.attachIfGamepad(inputManager.getInputDevice(id));
	}

	@Override public void onInputDeviceAdded(int deviceId) {
		if (controller != null) controller.attachIfGamepad(inputManager.getInputDevice(deviceId));
	}

	@Override public void onInputDeviceChanged(int deviceId) {
		if (controller != null) controller.refreshDevice(inputManager.getInputDevice(deviceId));
	}

	@Override public void onInputDeviceRemoved(int deviceId) {
		// Only removal of the device in use matters; input falls back to touch, then any other
		// connected pad is attached.
		if (controller != null && controller.isDevice(deviceId)) {
			useTouchInput();
			detectConnectedController();
		}
	}

	void refreshMovieCaption() {
		final int sequence = nativeMovieCaptionRevision();
		// Visibility follows the text, so null or empty text hides the caption.
		if (movieCaption == null || movieCaptionRevision == sequence) return;
		movieCaptionRevision = sequence;
		final String text = nativeMovieCaption();
		movieCaption.setText(text);
		movieCaption.setVisibility(text != null && !text.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override protected void onPause() {
		// Without overlays no native hints are set; otherwise held input is released before the
		// activity pauses.
		if (controls != null) {
			nativePerformanceHintsForeground(false);
			// Release held input and idle the pipeline cache while in the background.
			resetInput();
			nativePipelineCacheIdle(true);
		}
		super.onPause();
	}

	@Override protected void onResume() {
		super.onResume();
		if (controls != null) {
			nativePerformanceHintsForeground(true);
			// The pipeline cache stays idle if the game was left paused.
			nativePipelineCacheIdle(paused);
		}
		GameWindow.immerse(getWindow());
	}

	@Override
	protected boolean sendCommand(int command, Object param) {
		// Re-apply immersive mode when SDL changes the window style.
		if (command == 2) {
			runOnUiThread(() -> GameWindow.immerse(getWindow()));
			return true;
		}
		return super.sendCommand(command, param);
	}

	@Override protected void onDestroy() {
		// The listener exists only when onCreate got far enough to create inputManager.
		if (inputManager != null) inputManager.unregisterInputDeviceListener(this);
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) GameWindow.immerse(getWindow());
		// Losing focus may swallow ACTION_UP, so release everything that is held.
		else if (controls != null) resetInput();
	}
}
