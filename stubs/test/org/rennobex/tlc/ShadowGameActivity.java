/*
 * Stand-in for the game engine, whose native library we do not have: a Robolectric shadow of
 * GameActivity's native methods. What the engine would report is held in plain fields that runs
 * and tests set; every call that sends something into the engine is recorded, in order, with its
 * arguments, in CALLS. It decides no game logic. Registered in robolectric.properties; reset()
 * clears it, and GameActivityTest.start calls it for each game, since Robolectric runs the
 * @Resetter of its own shadows only.
 */
package org.rennobex.tlc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

/**
 * Each report method returns only the static field that was last set for it. Each send method only
 * appends to CALLS, so nothing the activity sends changes what the activity reads back. The one
 * exception is nativeTakeAppliedLaunchOptions, which resets its own field to -1. All of these
 * fields are static, so every GameActivity instance sees the same values until reset() runs.
 */
@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowActivity {
    /** Calls into the engine, as "name(arg, arg)". */
    public static final List<String> CALLS = new ArrayList<>();

    public static int gui, pauseState, pauseOptions, presentedFrameCount, presentedTradePreview;
    public static int spellSetState, quickSlots;
    public static boolean pausePreviewReady, experienceAvailable, hasGuildSeal, minimapVisible;
    public static long frameGeometry;
    /** What nativeTakeAppliedLaunchOptions hands over once; -1 when nothing was applied. */
    public static long appliedLaunchOptions = -1;
    public static int movieCaptionRevision, dialogueRevision, loadingRevision, pauseCardRevision;
    public static int frontendRevision, questRevision, choiceRevision, quickSlotRevision;
    public static String movieCaption, dialogue, loadingText;
    public static String[] pauseCard, frontendMenu, questNotice, choiceLabels, quickSlotLabels;
    public static int[][] quickSlotIcons;
    /** The guild video's current frame (ARGB, row by row), its size and its sequence number. */
    public static int[] guildVideoPixels;
    public static int guildVideoWidth, guildVideoHeight;
    public static long guildVideoSequence;

    @Resetter
    public static void reset() {
        CALLS.clear();
        gui = pauseState = pauseOptions = presentedFrameCount = presentedTradePreview = 0;
        spellSetState = quickSlots = 0;
        pausePreviewReady = experienceAvailable = hasGuildSeal = minimapVisible = false;
        frameGeometry = 0;
        appliedLaunchOptions = -1;
        movieCaptionRevision = dialogueRevision = loadingRevision = pauseCardRevision = 0;
        frontendRevision = questRevision = choiceRevision = quickSlotRevision = 0;
        movieCaption = dialogue = loadingText = null;
        pauseCard = frontendMenu = questNotice = choiceLabels = quickSlotLabels = null;
        quickSlotIcons = null;
        guildVideoPixels = null;
        guildVideoWidth = guildVideoHeight = 0;
        guildVideoSequence = 0;
    }

    /** The recorded calls of one method, as their argument lists. */
    public static List<String> calls(String method) {
        return CALLS.stream().filter(call -> call.startsWith(method + "("))
                .map(call -> call.substring(method.length() + 1, call.length() - 1))
                .collect(Collectors.toList());
    }

    private static void record(String method, Object... arguments) {
        CALLS.add(method + "(" + Arrays.stream(arguments).map(String::valueOf)
                .collect(Collectors.joining(", ")) + ")");
    }

    @Implementation protected static int nativePlayerGui() { return gui; }
    @Implementation protected static int nativePauseState() { return pauseState; }
    @Implementation protected static boolean nativePausePreviewReady(int pause, int frame, int map,
            int preference) { return pausePreviewReady; }
    @Implementation protected static boolean nativeExperienceAvailable() { return experienceAvailable; }
    @Implementation protected static long nativeFrameGeometry() { return frameGeometry; }
    @Implementation protected static int nativePresentedFrameCount() { return presentedFrameCount; }
    @Implementation protected static int nativeMovieCaptionRevision() { return movieCaptionRevision; }
    @Implementation protected static String nativeMovieCaption() { return movieCaption; }
    @Implementation protected static String nativeDialogue() { return dialogue; }
    @Implementation protected static int nativeDialogueRevision() { return dialogueRevision; }
    @Implementation protected static int nativeLoadingRevision() { return loadingRevision; }
    @Implementation protected static String nativeLoadingText() { return loadingText; }
    @Implementation protected static int nativePauseOptions() { return pauseOptions; }
    @Implementation protected static String[] nativePauseCard() { return pauseCard; }
    @Implementation protected static int nativePauseCardRevision() { return pauseCardRevision; }
    @Implementation protected static int nativeFrontendRevision() { return frontendRevision; }
    @Implementation protected static int nativeQuestRevision() { return questRevision; }
    @Implementation protected static int nativeChoiceRevision() { return choiceRevision; }
    @Implementation protected static String[] nativeFrontendMenu() { return frontendMenu; }
    @Implementation protected static String[] nativeQuestNotice() { return questNotice; }
    @Implementation protected static String[] nativeChoiceLabels() { return choiceLabels; }
    @Implementation protected static boolean nativeHasGuildSeal() { return hasGuildSeal; }
    @Implementation protected static boolean nativeMinimapVisible() { return minimapVisible; }
    @Implementation protected static int nativeQuickSlots() { return quickSlots; }
    @Implementation protected static int nativeQuickSlotRevision() { return quickSlotRevision; }
    @Implementation protected static String[] nativeQuickSlotLabels() { return quickSlotLabels; }
    @Implementation protected static int[][] nativeQuickSlotIcons() { return quickSlotIcons; }
    @Implementation protected static int nativePresentedTradePreview() { return presentedTradePreview; }
    @Implementation protected static int nativeSpellSetState() { return spellSetState; }

    @Implementation protected static long nativeTakeAppliedLaunchOptions() {
        long applied = appliedLaunchOptions;
        appliedLaunchOptions = -1;
        return applied;
    }

    /**
     * Copies the current frame into pixels and its size into size; -1 when pixels is too small,
     * 0 when the frame is the one already taken, else the frame's sequence.
     */
    @Implementation protected static long nativeGuildVideo(int movie, long previous, int[] pixels,
            int[] size) {
        record("nativeGuildVideo", movie, previous);
        if (guildVideoPixels == null || guildVideoSequence == previous) return 0;
        size[0] = guildVideoWidth;
        size[1] = guildVideoHeight;
        if (pixels == null || pixels.length < guildVideoWidth * guildVideoHeight) return -1;
        System.arraycopy(guildVideoPixels, 0, pixels, 0, guildVideoWidth * guildVideoHeight);
        return guildVideoSequence;
    }

    @Implementation protected static void nativeApplyPauseOptions(int packed) {
        record("nativeApplyPauseOptions", packed);
    }
    @Implementation protected static void nativeApplyFrontendOptions(int menuRows, int packed) {
        record("nativeApplyFrontendOptions", menuRows, packed);
    }
    @Implementation protected static void nativeGameplayFov(int degrees) {
        record("nativeGameplayFov", degrees);
    }
    @Implementation protected static void nativeProfileName(int slot, String name) {
        record("nativeProfileName", slot, name);
    }
    @Implementation protected static void nativeTap(float x, float y, float width, float height) {
        record("nativeTap", x, y, width, height);
    }
    @Implementation protected static void nativeFrontendRow(int rows, int firstRow) {
        record("nativeFrontendRow", rows, firstRow);
    }
    @Implementation protected static void nativeFrontendFocus(int rows, int row) {
        record("nativeFrontendFocus", rows, row);
    }
    @Implementation protected static void nativeSelectSpellSet(int set) {
        record("nativeSelectSpellSet", set);
    }
    @Implementation protected static void nativePresentationEffects(int cas, boolean antialiasing) {
        record("nativePresentationEffects", cas, antialiasing);
    }
    @Implementation protected static void nativePipelineCacheIdle(boolean idle) {
        record("nativePipelineCacheIdle", idle);
    }
    @Implementation protected static void nativePerformanceHintsForeground(boolean foreground) {
        record("nativePerformanceHintsForeground", foreground);
    }
    @Implementation protected static void nativeFrameOptions(int framesPerSecond, boolean counter) {
        record("nativeFrameOptions", framesPerSecond, counter);
    }
    @Implementation protected static void nativeToggleTouchTarget() {
        record("nativeToggleTouchTarget");
    }
    @Implementation protected static void nativeExperienceHeld(boolean held) {
        record("nativeExperienceHeld", held);
    }
    @Implementation protected static void nativeControllerExperience(boolean held) {
        record("nativeControllerExperience", held);
    }
    @Implementation protected static void nativePrompt(int prompt) {
        record("nativePrompt", prompt);
    }
    @Implementation protected static void nativeQuestContinue(int prompt) {
        record("nativeQuestContinue", prompt);
    }
    @Implementation protected static void nativePauseSection(int section) {
        record("nativePauseSection", section);
    }
    @Implementation protected static void nativePanMap(float dx, float dy) {
        record("nativePanMap", dx, dy);
    }
    @Implementation protected static void nativeMovement(float x, float y) {
        record("nativeMovement", x, y);
    }
    @Implementation protected static void nativeCamera(float x, float y) {
        record("nativeCamera", x, y);
    }
    @Implementation protected static void nativeRelease() {
        record("nativeRelease");
    }
    @Implementation protected static void nativeAction(int action, boolean held) {
        record("nativeAction", action, held);
    }
    @Implementation protected static void nativeHudLayout(int width, int height, int safeTop,
            int safeRight, int safeBottom, int safeLeft) {
        record("nativeHudLayout", width, height, safeTop, safeRight, safeBottom, safeLeft);
    }
    @Implementation protected static void nativeQuickSlot(int slot, boolean held) {
        record("nativeQuickSlot", slot, held);
    }
    @Implementation protected static void nativeAssignQuickSlot(int slot, int action) {
        record("nativeAssignQuickSlot", slot, action);
    }
}
