/*
 * Shows tutorial text in a card anchored to the bottom of the screen, with a scrolling text area
 * above a single button. While text remains below the visible area, the button pages down through
 * it. Once the end is reached, the button sends GameActivity.PROMPT_CONTINUE and then stays
 * disabled until allowRetry runs 600 ms later. Outside code drives the view through setText,
 * setTextScale and navigate. onMeasure limits the scroll height so the button stays on screen, and
 * onLayout refreshes the button label once the new sizes are known.
 */
package org.rennobex.tlc;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class TutorialHintView extends FrameLayout {
    private final GameActivity activity;
    private final LinearLayout card;
    private final ScrollView scroll;
    private final TextView body;
    private final Button next;
    private final Rect safe = new Rect();
    private InputLabels input = InputLabels.TOUCH;
    private boolean submitted;
    /**
     * Posted after a submit to clear the submitted lock and re-enable the button; setText with
     * reset cancels it if it is still pending.
     */
    private final Runnable allowRetry = () -> {
        submitted = false;
        updateButton();
    };
    private float size = 1f;

    TutorialHintView(GameActivity activity) {
        super(activity);
        this.activity = activity;
        setVisibility(GONE);

        card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(12), dp(16), dp(10));
        card.setBackground(PauseTheme.loading(getResources().getDisplayMetrics().density));
        addView(card, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(true);
        scroll.setScrollbarFadingEnabled(false);
        // Scrolling can bring the end of the text into view, or move it away, which switches the
        // fallback label between "Read more" and "Continue".
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> updateButton());

        body = new TextView(activity);
        body.setTextColor(PauseTheme.IVORY);
        body.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        body.setLineSpacing(dp(3), 1f);
        body.setTextSize(16);
        body.setPaddingRelative(0, 0, dp(8), 0);
        body.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        card.addView(scroll, new LinearLayout.LayoutParams(-1, -2));

        next = new Button(activity);
        next.setAllCaps(false);
        next.setTextSize(16);
        next.setTextColor(PauseTheme.INK);
        next.setTypeface(Typeface.create("serif", Typeface.BOLD));
        next.setMinHeight(dp(48));
        next.setBackground(PauseTheme.control(getResources().getDisplayMetrics().density, true));
        next.setPadding(dp(14), 0, dp(14), 0);
        next.setOnClickListener(v -> advance());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-2, -2);
        buttonParams.gravity = Gravity.RIGHT;
        buttonParams.topMargin = dp(8);
        card.addView(next, buttonParams);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * With reset, the lock, any pending retry and the scroll position are all cleared; without it
     * they carry over from the previous text. The text is replaced only when it differs, which
     * avoids needless relayout and repeated announcements from the polite live region.
     */
    void setText(String text, InputLabels labels, boolean reset) {
        input = labels;
        if (reset) {
            removeCallbacks(allowRetry);
            submitted = false;
            scroll.scrollTo(0, 0);
        }
        if (!text.contentEquals(body.getText())) {
            body.setText(text);
        }
        updateButton();
    }

    void setTextScale(float scale) {
        // An unchanged scale returns early, so setTextSize does not trigger a relayout.
        if (size == scale) {
            return;
        }
        size = scale;
        body.setTextSize(scale * 16);
    }

    private void updateButton() {
        // canScrollVertically(1) is true while text remains below the visible area. The fallback
        // is handed to the current input labels, which produce the final label from the confirm
        // action.
        String fallback = scroll.canScrollVertically(1) ? "Read more" : "Continue";
        String label = input.prompt(input.confirm(), fallback);
        if (!label.contentEquals(next.getText())) {
            next.setText(label);
        }
        next.setEnabled(!submitted);
    }

    private void scrollPage(int direction) {
        // Scrolls by one viewport minus one line, so the last visible line stays in view, and
        // never by less than 30 dp; e.g. a 308 px viewport with 44 px lines scrolls 264 px.
        int amount = Math.max(dp(30), scroll.getHeight() - body.getLineHeight());
        scroll.smoothScrollBy(0, direction * amount);
    }

    private void advance() {
        if (scroll.canScrollVertically(1)) {
            scrollPage(1);
        } else if (!submitted) {
            submitted = true;
            updateButton();
            GameActivity.nativePrompt(GameActivity.PROMPT_CONTINUE);
            postDelayed(allowRetry, 600);
        }
    }

    boolean navigate(int action) {
        // Returns false when hidden or for an unhandled action, so the caller can route the key
        // elsewhere; up and down turn the page and confirm acts as the button.
        if (getVisibility() != VISIBLE) {
            return false;
        }
        switch (action) {
            case TouchControlsView.UP -> scrollPage(-1);
            case TouchControlsView.DOWN -> scrollPage(1);
            case TouchControlsView.CONFIRM -> advance();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the first touch of each gesture switches the activity to touch input.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            activity.useTouchInput();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        safe.set(TouchInsets.from(insets));
        // Keeps the card clear of the insets, with 12 dp at the sides and 24 dp below; the insets
        // are returned unconsumed.
        setPadding(safe.left + dp(12), safe.top, safe.right + dp(12), safe.bottom + dp(24));
        return insets;
    }

    private int measureBody(int width) {
        // Measures the body at the card's inner width with unbounded height to get the full text
        // height; max(1, …) keeps the width positive.
        body.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width - card.getPaddingLeft() - card.getPaddingRight()), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return body.getMeasuredHeight();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
        int height = MeasureSpec.getSize(heightSpec) - getPaddingTop() - getPaddingBottom();
        // The scroll cap is 37% of the available height, clamped to 40–154 dp; e.g. 600 px at
        // density 1 gives 222, capped to 154. Short text takes only its own height.
        int maxScroll = Math.max(dp(40), Math.min(dp(154), height * 37 / 100));
        card.getLayoutParams().width = Math.max(1, Math.min(dp(526), width));
        int needed = Math.min(maxScroll, measureBody(card.getLayoutParams().width));
        scroll.getLayoutParams().height = needed;
        // The layout params must be set before super.onMeasure so the card is measured with them.
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The scroll extent is only final after layout, so the label is checked again here.
        updateButton();
    }
}
