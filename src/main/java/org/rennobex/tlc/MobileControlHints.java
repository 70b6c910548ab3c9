/*
 * Rewrites PC-oriented control hint text into wording for touch-screen or gamepad play. format
 * normalizes line endings and non-breaking spaces, and replaces quoted mouse-button names with
 * action labels. It then tidies some uppercase words, folds the four-direction movement sentence
 * into a single stick hint, and substitutes each bracketed GAME_ACTION, HUD or MINIMAP token.
 * Token wording comes from label, which branches on whether InputLabels reports a gamepad and asks
 * ControllerBindings for button names. For InputLabels.REMOTE, remoteLabel overrides a few keys
 * and otherwise falls back to label with XBOX.
 */
package org.rennobex.tlc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MobileControlHints {
    /**
     * Group 1 is the key without brackets, so "[HUD_ICON_RENOWN]" yields "HUD_ICON_RENOWN", which
     * is the form label switches on.
     */
    private static final Pattern TOKEN =
            Pattern.compile("\\[((?:GAME_ACTION|HUD|MINIMAP)_[A-Z0-9_]+)\\]");
    /**
     * The button name may be wrapped in a straight quote, a guillemet or a double quote, and the
     * match is case-sensitive, unlike PC_BLOCK.
     */
    private static final Pattern PC_SELECT =
            Pattern.compile("['«\\\"](?:Left Mouse Button|LMB)['»\\\"]");
    private static final Pattern PC_BACK =
            Pattern.compile("['«\\\"](?:Right Mouse Button|RMB)['»\\\"]");
    private static final Pattern PC_BLOCK =
            Pattern.compile("['«\\\"](?:Middle Mouse Button|MMB)['»\\\"]",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern ATTACK_WORD =
            Pattern.compile("attack|strike", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * This accepts "[UP], [LEFT], [DOWN] and [RIGHT]", the same with ", and", or with a plain
     * comma before RIGHT, always in that order.
     */
    private static final Pattern MOVEMENT =
            Pattern.compile("\\[GAME_ACTION_MOVEMENT_UP\\],\\s*"
                    + "\\[GAME_ACTION_MOVEMENT_LEFT\\],\\s*"
                    + "\\[GAME_ACTION_MOVEMENT_DOWN\\]\\s*"
                    + "(?:,?\\s*and|,)\\s*"
                    + "\\[GAME_ACTION_MOVEMENT_RIGHT\\]");

    private MobileControlHints() {}

    /**
     * A null raw gives "", but labels must be non-null because it is dereferenced before any token
     * work, while bindings is only used when a gamepad button label is needed.
     */
    static String format(String raw, InputLabels labels, ControllerBindings bindings) {
        if (raw == null) return "";
        // Non-breaking spaces become plain spaces so the \s in MOVEMENT and the " +" cleanup at
        // the end can match them.
        String text = raw.replace('\u00a0', ' ').replace("\r\n", "\n").trim();
        // An attack or strike word anywhere in the text makes every quoted left-click become the
        // attack label.
        boolean desiredAttack = ATTACK_WORD.matcher(text).find();
        String desired = desiredAttack
                ? label("GAME_ACTION_ATTACK", labels, bindings)
                : labels.hasGamepad() || labels == InputLabels.REMOTE
                        ? labels.confirm() : "the desired option";
        text = PC_SELECT.matcher(text).replaceAll(Matcher.quoteReplacement(desired));
        // For example, "using “Attack”" becomes "with “Attack”", and only that exact phrase is
        // changed.
        if (desiredAttack) text = text.replace("using " + desired, "with " + desired);
        text = PC_BACK.matcher(text).replaceAll(Matcher.quoteReplacement(
                labels.hasGamepad() || labels == InputLabels.REMOTE
                        ? labels.back() : "“Back”"));
        text = PC_BLOCK.matcher(text).replaceAll(Matcher.quoteReplacement(
                label("GAME_ACTION_BLOCK", labels, bindings)));
        // Without a '[' no token or movement run can match, so the word tidying and the
        // space-before-punctuation cleanup are also skipped.
        if (!text.contains("[")) return text;

        // "GREEN DOTS" must be replaced before "GREEN", or the second replace would produce "green
        // DOTS", and the \b boundaries leave "[MINIMAP_…" tokens intact because '_' counts as a
        // word character.
        text = text.replace("This button is used", "This action is used")
                .replaceAll("\\bMINIMAP\\b", "the minimap")
                .replace("GREEN DOTS", "green dots")
                .replace("GREEN", "green");
        // Replace the sentence listing all four movement directions with a single stick hint.
        Matcher movement = MOVEMENT.matcher(text);
        if (movement.find()) {
            String replacement = labels.hasGamepad()
                    ? "Move with the left stick on your controller."
                    : "Move with the stick on the left side of the screen.";
            // The whole sentence around the match is replaced; with no earlier period lastIndexOf
            // gives -1, so start becomes 0. For example, "Walk. Use [UP], [LEFT], [DOWN] and
            // [RIGHT] to move. Go." becomes "Walk. Move with … Go.", and if no period follows the
            // match, only the text after the match is kept.
            int start = text.lastIndexOf('.', movement.start()) + 1;
            int end = text.indexOf('.', movement.end());
            text = (text.substring(0, start).trim() + " " + replacement + " "
                    + text.substring(end < 0 ? movement.end() : end + 1).trim()).trim();
        }
        Matcher m = TOKEN.matcher(text);
        // appendReplacement copies the unmatched text before each token into out, and appendTail
        // adds whatever follows the last token.
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String key = m.group(1);
            String value = labels == InputLabels.REMOTE
                    ? remoteLabel(key, bindings)
                    : label(key, labels, bindings);
            // An unknown action key gets a generic phrase, while an unknown HUD or MINIMAP key is
            // dropped, leaving spaces that the final cleanup removes.
            if (value == null) {
                value = key.startsWith("GAME_ACTION_")
                        ? "the button for this action" : "";
            }
            // Quoting keeps any '$' or '\' in a label from being read as a group reference.
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        // Spaces before punctuation left by removed tokens are deleted, so "see [HUD_X]." becomes
        // "see ." and then "see.".
        return m.appendTail(out).toString()
                .replaceAll(" +([,.!?:])", "$1")
                .trim();
    }

    /**
     * A remote shows "OK" for confirm-style actions and “Back” for pause and unselect, and every
     * other key uses the XBOX gamepad wording.
     */
    private static String remoteLabel(String key, ControllerBindings b) {
        return switch (key) {
            case "GAME_ACTION_INTERACT", "GAME_ACTION_SKIP_CUT_SCENE",
                    "GAME_ACTION_INVENTORY_SELECT" -> "OK";
            case "GAME_ACTION_TOGGLE_LIVE_GUI", "GAME_ACTION_INVENTORY_UNSELECT" -> "“Back”";
            default -> label(key, InputLabels.XBOX, b);
        };
    }

    /**
     * Returns null for any key not listed, which format turns into a fallback, and gp picks
     * controller button names over on-screen touch control names.
     */
    private static String label(String key, InputLabels labels, ControllerBindings b) {
        boolean gp = labels.hasGamepad();
        return switch (key) {
            case "GAME_ACTION_MOVEMENT_UP" ->
                    gp ? "left stick forward" : "stick forward";
            case "GAME_ACTION_MOVEMENT_DOWN" ->
                    gp ? "left stick back" : "stick back";
            case "GAME_ACTION_MOVEMENT_LEFT" ->
                    gp ? "left stick left" : "stick left";
            case "GAME_ACTION_MOVEMENT_RIGHT" ->
                    gp ? "left stick right" : "stick right";
            case "GAME_ACTION_INTERACT" ->
                    gp ? b.label(labels, TouchControlsView.INTERACT) : "“Talk” or “Interact”";
            case "GAME_ACTION_ATTACK" ->
                    gp ? b.label(labels, TouchControlsView.ATTACK) : "“Attack”";
            case "GAME_ACTION_INVENTORY_SELECT" -> gp ? labels.confirm() : "the desired option";
            case "GAME_ACTION_INVENTORY_UNSELECT" -> gp ? labels.back() : "“Back”";
            case "GAME_ACTION_BLOCK" ->
                    gp ? b.label(labels, TouchControlsView.BLOCK) : "“Block”";
            // The "(hold and release)" suffix is added in both branches, unlike keys whose whole
            // value depends on gp.
            case "GAME_ACTION_FIRE_RANGED_WEAPON" ->
                    (gp ? b.label(labels, TouchControlsView.ATTACK) : "the shoot button")
                            + " (hold and release)";
            case "GAME_ACTION_UNSHEATHE_MELEE_WEAPON" ->
                    gp ? b.label(labels, TouchControlsView.WEAPON) : "“Weapons”";
            case "GAME_ACTION_UNSHEATHE_RANGED_WEAPON" ->
                    gp ? b.label(labels, TouchControlsView.RANGED) : "“Draw bow”";
            case "GAME_ACTION_OPEN_ITEMS_MENU" -> "“Inventory → Items” in the pause menu";
            case "GAME_ACTION_OPEN_WEAPONS_MENU" -> "“Inventory → Weapons” in the pause menu";
            case "GAME_ACTION_OPEN_EXPRESSIONS_MENU" ->
                    "“Skills → Expressions” in the pause menu";
            case "GAME_ACTION_OPEN_MAGIC_MENU" -> "“Skills → Will” in the pause menu";
            case "GAME_ACTION_OPEN_CURRENT_QUESTS_MENU" ->
                    "“Hero Status → Quests” in the pause menu";
            case "GAME_ACTION_LOCK_TARGET" ->
                    gp ? b.label(labels, TouchControlsView.TARGET) : "aim";
            case "GAME_ACTION_CENTRE_CAMERA" -> "center camera";
            case "GAME_ACTION_TOGGLE_VIEW_HERO_MODE" -> "change view";
            case "GAME_ACTION_CYCLE_THROUGH_SPELLS_KEYBOARD" ->
                    gp ? b.label(labels, ControllerBindings.SPELLS) : "“Sets”";
            case "GAME_ACTION_ACTIVATE_SPELL_MODE" ->
                    gp ? b.label(labels, TouchControlsView.MAGIC) : "“Will”";
            case "GAME_ACTION_SPECIAL_ATTACK" ->
                    gp ? b.label(labels, TouchControlsView.ALTERNATE) : "“Flourish”";
            // Rolling is described as the block button, or the shield control on touch, combined
            // with a stick direction.
            case "GAME_ACTION_ROLL" -> (gp ? b.label(labels, TouchControlsView.BLOCK)
                    : "shield") + " and a direction on the stick";
            case "GAME_ACTION_RUN" ->
                    gp ? b.label(labels, TouchControlsView.RUN) : "stick fully forward";
            case "GAME_ACTION_SNEAK" ->
                    gp ? b.label(labels, TouchControlsView.SNEAK) : "“Sneak”";
            case "GAME_ACTION_ATTRACT_EXPERIENCE_ORBS" ->
                    gp ? b.label(labels, TouchControlsView.MAGIC) : "“Collect experience”";
            case "GAME_ACTION_CHARGE_GUILD_SEAL" ->
                    (gp ? b.label(labels, TouchControlsView.GUILD_SEAL) : "the minimap")
                            + " (hold)";
            case "GAME_ACTION_SKIP_CUT_SCENE" -> gp ? labels.back() : "“Skip”";
            case "GAME_ACTION_TOGGLE_LIVE_GUI" ->
                    gp ? b.label(labels, TouchControlsView.PAUSE) : "the pause button";
            case "GAME_ACTION_TOGGLE_FIRST_PERSON_TARGETING" ->
                    (gp ? b.label(labels, TouchControlsView.ALTERNATE) : "“Aim”") + " with the bow";
            case "GAME_ACTION_TAVERN_GAME_ACTION_BUTTON" ->
                    gp ? labels.confirm() : "minigame action";
            case "GAME_ACTION_FISHING_REEL_IN" ->
                    gp ? labels.confirm() : "“Reel in”";
            // The HUD and MINIMAP entries name on-screen icons, so their wording does not depend
            // on gp.
            case "HUD_COMBAT_FLOURISH_ICON" -> "“Flourish”";
            case "HUD_ICON_EXP_GENERAL" -> "general experience";
            case "HUD_DEED_GOOD_ICON" -> "good deed icon";
            case "HUD_DEED_BAD_ICON" -> "evil deed icon";
            case "HUD_STEALTH_EYE_RED" -> "red eye icon";
            case "HUD_ORB_QUEST_CORE" -> "quest marker";
            case "HUD_ICON_RENOWN" -> "renown";
            case "HUD_COMBAT_MULTIPLIER_ICON" -> "combat multiplier";
            case "MINIMAP_ICON_ENTRANCE_CORE" -> "area exit marker";
            default -> null;
        };
    }
}
