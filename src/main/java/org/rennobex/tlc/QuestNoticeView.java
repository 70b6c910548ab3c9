/*
 * A full-screen overlay holds one centred card with heading, title, scrolling body and rewards,
 * plus a confirm button that asks native code to continue the quest. setNotice stores the text and
 * a revision, syncVisibility shows the card only while paused with a non-zero revision and
 * refreshes the button label from the input bindings, and navigate maps pad buttons to confirming
 * or scrolling. Revision 0 is the no-notice state: it keeps the overlay hidden and makes
 * confirming do nothing.
 */
package org.rennobex.tlc;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class QuestNoticeView extends FrameLayout {
    private final float density;
    private final LinearLayout card;
    private final TextView heading;
    private final TextView title;
    private final TextView body;
    private final TextView rewards;
    private final TextView confirm;
    private final ScrollView details;
    private String confirmText;
    private int revision;

    QuestNoticeView(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        // Clickable so touches around the card stop at this view instead of reaching views below.
        setClickable(true);
        setVisibility(GONE);
        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(28), dp(20), dp(28), dp(20));
        card.setBackground(PauseTheme.loading(density));
        // The 580dp width is replaced in onMeasure by the smaller of that and 82% of the available
        // width.
        addView(card, new LayoutParams(dp(580), LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER));
        heading = label(16, PauseTheme.GOLD, Typeface.BOLD,
                android.view.Gravity.CENTER);
        title = label(28, PauseTheme.IVORY, Typeface.BOLD,
                android.view.Gravity.CENTER);
        addLabel(card, heading, 0);
        addLabel(card, title, 4);
        // Body and rewards share one ScrollView, so long text scrolls while heading, title and
        // button stay in place.
        details = new ScrollView(context);
        details.setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);
        details.setFocusable(false);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        details.addView(column);
        body = label(19, PauseTheme.IVORY, Typeface.NORMAL,
                android.view.Gravity.START);
        rewards = label(17, PauseTheme.TITLE, Typeface.NORMAL,
                android.view.Gravity.START);
        addLabel(column, body, 0);
        addLabel(column, rewards, 12);
        LinearLayout.LayoutParams scroll = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        scroll.topMargin = dp(16);
        card.addView(details, scroll);
        confirm = label(19, PauseTheme.INK, Typeface.BOLD,
                android.view.Gravity.CENTER);
        confirm.setMinHeight(dp(46));
        confirm.setPadding(dp(16), dp(6), dp(16), dp(6));
        confirm.setBackground(PauseTheme.control(density, true));
        confirm.setOnClickListener(view -> continueQuest());
        addLabel(card, confirm, 18);
    }

    private int dp(int value) {
        return Math.round(value * density);
    }

    private TextView label(int sp, int color, int style, int align) {
        TextView view = new TextView(getContext());
        view.setTextColor(color);
        view.setTextSize(sp);
        view.setTypeface(Typeface.create("serif", style));
        view.setGravity(align);
        return view;
    }

    private void addLabel(LinearLayout parent, TextView view, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(top);
        parent.addView(view, params);
    }

    // Caps the scrolling details so the whole card fits in 84% of the height.
    @Override protected void onMeasure(int wSpec, int hSpec) {
        int available = MeasureSpec.getSize(wSpec);
        int maxHeight = MeasureSpec.getSize(hSpec);
        card.getLayoutParams().width = Math.min(dp(580), available * 82 / 100);
        // Reset before measuring so a cap from an earlier pass does not stick after the size or
        // text changes.
        details.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        super.onMeasure(wSpec, hSpec);
        // Chrome is everything in the card except the details. With height 1000 and chrome 400,
        // 440 is allowed, so details measuring 600 are capped and the card is measured again; the
        // 54dp floor keeps some details on very short screens.
        int chrome = card.getMeasuredHeight() - details.getMeasuredHeight();
        int allowed = Math.max(dp(54), maxHeight * 84 / 100 - chrome);
        if (details.getMeasuredHeight() > allowed) {
            details.getLayoutParams().height = allowed;
            super.onMeasure(wSpec, hSpec);
        }
    }

    void setNotice(String[] notice) {
        // The notice array holds, in order, an unsigned revision string, heading, title, body,
        // rewards and confirm text. Null clears only the revision, leaving the old text on a
        // hidden view.
        revision = notice == null ? 0 : Integer.parseUnsignedInt(notice[0]);
        if (notice == null) {
            return;
        }
        heading.setText(notice[1]);
        title.setText(notice[2]);
        body.setText(notice[3]);
        body.setVisibility(notice[3].isEmpty() ? GONE : VISIBLE);
        rewards.setText(notice[4]);
        rewards.setVisibility(notice[4].isEmpty() ? GONE : VISIBLE);
        // The scroll area goes only when both body and rewards are empty, so no empty margin is
        // left.
        details.setVisibility(notice[3].isEmpty() && notice[4].isEmpty()
                ? GONE : VISIBLE);
        // Each new notice starts scrolled to the top.
        details.scrollTo(0, 0);
        confirmText = notice[5];
    }

    boolean syncVisibility(boolean pause, InputLabels input) {
        boolean shown = pause && revision != 0;
        if (shown) {
            // The text is set only when it changed, so repeated syncs leave the button untouched.
            String label = input.prompt(input.confirm(), confirmText);
            if (!label.contentEquals(confirm.getText())) {
                confirm.setText(label);
            }
        }
        setVisibility(shown ? VISIBLE : GONE);
        return shown;
    }

    /**
     * Returns true for every button while visible, even buttons with no action here, and false
     * while hidden.
     */
    boolean navigate(int button) {
        if (getVisibility() != VISIBLE) {
            return false;
        }
        switch (button) {
            case TouchControlsView.INTERACT:
            case TouchControlsView.CONFIRM:
                continueQuest();
                break;
            case TouchControlsView.UP:
                // Up and down scroll the details 72dp at a time.
                details.smoothScrollBy(0, -dp(72));
                break;
            case TouchControlsView.DOWN:
                details.smoothScrollBy(0, dp(72));
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Passes the revision of the notice that was set; with no notice nothing is sent.
     */
    private void continueQuest() {
        if (revision != 0) {
            GameActivity.nativeQuestContinue(revision);
        }
    }
}
