/*
 * A menu overlay that native game code fills and reads back through GameActivity's static calls.
 * showMenu unpacks one string array into a title, a details text, a wallet or experience line and
 * a list of row buttons, and rebuilds the buttons only when the mode, availability or labels
 * change. Taps, gamepad actions and the Back button report rows to native with the menu's
 * revision. In world-panel modes, onLayout places a PauseViewport under the preview area and
 * onDraw fills the view except for an oval there. The nested VideoPreview fetches movie frames
 * only when syncVideo is called, at most once per 33 ms.
 */
package org.rennobex.tlc;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * All state is rebuilt from the latest showMenu array, and every native call carries that array's
 * revision.
 */
final class TradeMenuView extends FrameLayout {
    /**
     * Opaque fill that onDraw uses around world panels; other modes get a translucent dim instead.
     */
    static final int WORLD_BACKGROUND = 0xff141b21;
    private final PauseControlsView style;
    private final LinearLayout panel;
    private final PauseViewport worldViewport;
    private final TextView title;
    private final TextView wallet;
    private final TextView experience;
    private final ScrollView listScroll;
    private final LinearLayout items;
    private final ScrollView detailsScroll;
    private final TextView description;
    private final LinearLayout detailsPanel;
    private final VideoPreview worldPreview;
    private final TextView confirmHint;
    private final Button confirm;
    private final Button back;
    /**
     * Parallel to the children of items: index i is both the button and the row number sent to
     * native.
     */
    private final ArrayList<Button> buttons = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF previewRect = new RectF();
    private final Path shade = new Path();
    /**
     * Kept so the next showMenu can compare them and skip the rebuild when nothing changed.
     */
    private String[] labels = new String[0];
    /**
     * One character per label, '1' for available and '0' for unavailable, read by row index.
     */
    private String available = "";
    private String actionLabel = "Select";
    private boolean canGoBack, merchant, merchantPreviewReady, training, worldPanel, confirmation;
    /**
     * Row native reports as selected in data[11]; -1 outside world panels.
     */
    private int engineSelection = -1;
    private int revision;
    /**
     * Locally focused row, -1 when none.
     */
    private int selected;
    /**
     * Preview handle from data[10], 0 for none; a change triggers a relayout so onLayout
     * repositions the viewport.
     */
    private long preview;
    private InputLabels input = InputLabels.TOUCH;

    /**
     * Builds a vertical panel: a header with title and wallet, a hidden experience strip, a body
     * with the row list beside a details column (video over scrolling text), and a footer with
     * Back, hint and confirm.
     */
    TradeMenuView(GameActivity activity, PauseControlsView style) {
        super(activity);
        this.style = style;
        worldViewport = new PauseViewport(activity.gameSurface());
        // FrameLayout skips onDraw by default, and onDraw paints the shade and the ring.
        setWillNotDraw(false);
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(style.dp(6), style.dp(8), style.dp(6), style.dp(8));
        addView(panel, new LayoutParams(-1, -1));

        LinearLayout header = new LinearLayout(activity);
        header.setPadding(style.dp(14), 0, style.dp(14), 0);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackground(PauseTheme.title(style.density()));
        title = text(23, PauseTheme.TITLE, true);
        title.setAccessibilityHeading(true);
        wallet = text(16, PauseTheme.GOLD, true);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(wallet);
        // In these LayoutParams, -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        panel.addView(header, new LinearLayout.LayoutParams(-1, style.dp(48)));
        experience = text(15, PauseTheme.GOLD, true);
        experience.setGravity(Gravity.CENTER);
        experience.setPadding(style.dp(8), style.dp(5), style.dp(8), style.dp(5));
        experience.setBackground(PauseTheme.sidebar(style.density()));
        experience.setVisibility(View.GONE);
        LinearLayout.LayoutParams experienceParams = new LinearLayout.LayoutParams(-1, -2);
        experienceParams.topMargin = style.dp(7);
        panel.addView(experience, experienceParams);

        LinearLayout body = new LinearLayout(activity);
        // Height 0 with weight 1 gives the body all height left between the header and the footer.
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, 0, 1);
        bodyParams.topMargin = bodyParams.bottomMargin = style.dp(8);
        panel.addView(body, bodyParams);

        listScroll = new ScrollView(activity);
        listScroll.setFillViewport(true);
        items = new LinearLayout(activity);
        items.setOrientation(LinearLayout.VERTICAL);
        listScroll.addView(items, new FrameLayout.LayoutParams(-1, -2));
        // The list and the details column both have width 0 and weight 1, so they split the body
        // evenly.
        body.addView(listScroll, new LinearLayout.LayoutParams(0, -1, 1));

        detailsScroll = new ScrollView(activity);
        description = text(16, PauseTheme.IVORY, false);
        description.setLineSpacing(style.dp(3), 1.0f);
        description.setPadding(style.dp(12), style.dp(8), style.dp(10), style.dp(8));
        description.setBackground(PauseTheme.sidebar(style.density()));
        detailsPanel = new LinearLayout(activity);
        detailsPanel.setOrientation(LinearLayout.VERTICAL);
        worldPreview = new VideoPreview(activity);
        worldPreview.setVisibility(View.GONE);
        detailsPanel.addView(worldPreview,
                new LinearLayout.LayoutParams(-1, style.dp(150)));
        detailsScroll.addView(description, new FrameLayout.LayoutParams(-1, -2));
        detailsPanel.addView(detailsScroll,
                new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout.LayoutParams detailParams =
                new LinearLayout.LayoutParams(0, -1, 1);
        detailParams.leftMargin = style.dp(10);
        body.addView(detailsPanel, detailParams);

        LinearLayout footer = new LinearLayout(activity);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        // Row -1 is the same value navigate sends for back and pause.
        back = style.button("\u2039  Back", false, () -> GameActivity.nativeFrontendRow(revision, -1));
        footer.addView(back, new LinearLayout.LayoutParams(-2, -2));
        confirm = style.button("Select", true, this::confirmSelection);
        confirm.setVisibility(View.GONE);
        confirmHint = text(14, PauseTheme.IVORY, true);
        confirmHint.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        confirmHint.setVisibility(View.GONE);
        // The weighted hint takes the spare footer width and pushes confirm to the right edge.
        footer.addView(confirmHint, new LinearLayout.LayoutParams(0, -2, 1));
        footer.addView(confirm, new LinearLayout.LayoutParams(-2, -2));
        panel.addView(footer, new LinearLayout.LayoutParams(-1, -2));
    }

    private TextView text(int size, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    /**
     * Fields used: 0 revision, 1 title, 2 details, 3 back flag, 8 mode, 9 gold or experience, 10
     * preview handle, 11 engine selection, 12 availability, 13 action label, 14 movie, 18 onward
     * row labels. Mode "2" is a plain world panel, "3" a confirmation, "4" a merchant and "5" a
     * merchant confirmation.
     */
    void showMenu(String[] data) {
        // Narrowing to int keeps only the low 32 bits of the parsed value.
        revision = (int) Long.parseLong(data[0]);
        merchant = "4".equals(data[8]) || "5".equals(data[8]);
        // Runs after revision and merchant are updated, because it compares both.
        updateMerchantPreview();
        boolean transactionFrame = "3".equals(data[8]) || "5".equals(data[8]);
        boolean worldFrame = transactionFrame || "2".equals(data[8]) || merchant;
        // Computed before worldPanel and confirmation are overwritten, so it compares the old mode
        // with the new one.
        boolean layoutChanged = worldFrame != worldPanel || transactionFrame != confirmation;
        worldPanel = worldFrame;
        confirmation = transactionFrame;
        engineSelection = worldFrame ? Integer.parseInt(data[11]) : -1;
        // Only world panels outside confirmation need a confirm button; in every other mode a row
        // activates when tapped.
        confirm.setVisibility(worldPanel && !confirmation ? View.VISIBLE : View.GONE);
        actionLabel = data[13].isEmpty() ? "Select" : data[13];
        String confirmLabel = input.hasGamepad()
                ? input.prompt(input.confirm(), actionLabel) : actionLabel;
        confirm.setText(confirmLabel);
        String[] newLabels = Arrays.copyOfRange(data, 18, data.length);
        String availability = data[12];
        // INVISIBLE keeps the hint's weighted space so the confirm button stays at the right edge;
        // GONE drops it entirely.
        confirmHint.setVisibility(input.hasGamepad() && (!worldPanel || confirmation) ? View.VISIBLE
                : worldPanel && !confirmation ? View.INVISIBLE : View.GONE);
        if (layoutChanged) {
            panel.setPadding(style.dp(worldPanel ? 24 : 6), style.dp(worldPanel ? 16 : 8),
                    style.dp(worldPanel ? 24 : 6), style.dp(worldPanel ? 16 : 8));
            // Leaving world mode clears the viewport, since onLayout only places it for world
            // panels.
            if (!worldPanel) worldViewport.reset();
        }
        canGoBack = "1".equals(data[3]);
        // INVISIBLE rather than GONE keeps the footer layout stable.
        back.setVisibility(canGoBack ? View.VISIBLE : View.INVISIBLE);
        title.setText(data[1]);
        // The same field is gold for merchants and experience for other world panels.
        wallet.setVisibility(merchant && !data[9].isEmpty() ? View.VISIBLE : View.GONE);
        wallet.setText(data[9].isEmpty() ? "" : "Gold  " + data[9]);
        training = worldPanel && !merchant && !data[9].isEmpty();
        experience.setVisibility(training ? View.VISIBLE : View.GONE);
        experience.setText(data[9]);
        // The join below needs at least one space or tab before the break: "gold \nand" becomes
        // "gold and", while "gold\nand" stays as it is.
        String details = data[2].trim();
        // Joins hard-wrapped lines that continue with a lowercase word.
        if (worldPanel)
            details = details.replaceAll("[ \t]+\\r?\\n(?=\\p{Ll})", " ");
        // Text and scroll are reset only when the text differs, so refreshing the same menu keeps
        // the reader's place.
        if (!details.contentEquals(description.getText())) {
            description.setText(details);
            detailsScroll.scrollTo(0, 0);
        }
        description.setVisibility(details.isEmpty() ? View.GONE : View.VISIBLE);
        // Parsed as unsigned so handles above Long.MAX_VALUE survive as negative longs; 0 means no
        // preview.
        long nextPreview = Long.parseUnsignedLong(data[10]);
        int movie = worldPanel ? Integer.parseUnsignedInt(data[14]) : 0;
        worldPreview.setMovie(movie);
        worldPreview.setVisibility(worldPanel && (nextPreview != 0 || movie != 0) ? View.VISIBLE : View.GONE);
        // With nothing to show, the details column is removed and the list takes the full body
        // width.
        detailsPanel.setVisibility(details.isEmpty() && nextPreview == 0 && movie == 0 ? View.GONE : View.VISIBLE);
        if (preview != nextPreview) {
            preview = nextPreview;
            requestLayout();
        }
        // Same mode, availability and labels: keep the existing buttons and only refresh focus and
        // the confirm state.
        if (!layoutChanged && available.equals(availability) && Arrays.equals(labels, newLabels)) {
            if (worldPanel) focus(engineSelection);
            syncConfirm();
            return;
        }
        labels = newLabels;
        available = availability;
        items.removeAllViews();
        buttons.clear();
        // Reset before focus so focus does not try to deselect a button that was just removed.
        selected = -1;
        listScroll.scrollTo(0, 0);
        for (int i = 0; i < labels.length; ++i) {
            int option = i;
            Button button = style.button(labels[i], false, () -> {
                // In world panels outside confirmation a tap only moves the selection; the confirm
                // button then activates it.
                if (worldPanel && !confirmation) requestSelection(option);
                else GameActivity.nativeFrontendRow(revision, option);
            });
            // Unavailable rows are dimmed; only in confirmation are they also disabled, so
            // elsewhere they can still be tapped to select them.
            if (worldPanel && available.charAt(i) == '0') {
                button.setAlpha(0.66f);
                button.setTextColor(0xffd4d4d4);
                button.setBackground(PauseTheme.unavailableControl(style.density()));
                button.setContentDescription(labels[i] + ", unavailable");
                if (confirmation) button.setEnabled(false);
            }
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            button.setPadding(style.dp(16), style.dp(5), style.dp(10), style.dp(5));
            LinearLayout.LayoutParams item =
                    new LinearLayout.LayoutParams(-1, -2);
            item.bottomMargin = style.dp(5);
            items.addView(button, item);
            buttons.add(button);
        }
        // World panels follow the engine's selection; otherwise a gamepad starts on the first row
        // and touch starts with nothing focused.
        if (worldPanel) focus(engineSelection);
        else if (input.hasGamepad()) focus(0);
        syncConfirm();
    }

    /**
     * Relabels the prompts for the new input device and focuses a row when a gamepad appears with
     * nothing focused.
     */
    void setInputLabels(InputLabels labels) {
        input = labels;
        back.setText(labels.hasGamepad()
                ? labels.prompt(labels.back(), "Back") : "\u2039  Back");
        confirm.setText(labels.hasGamepad()
                ? labels.prompt(labels.confirm(), actionLabel) : actionLabel);
        confirmHint.setText(labels.prompt(labels.confirm(), "Select"));
        confirmHint.setVisibility(labels.hasGamepad() && (!worldPanel || confirmation) ? View.VISIBLE
                : worldPanel && !confirmation ? View.INVISIBLE : View.GONE);
        if (labels.hasGamepad() && selected < 0)
            focus(worldPanel ? engineSelection : 0);
    }

    /**
     * Out-of-range indices and the current row are ignored, and negative indices clear focus. For
     * example, engineSelection 5 with three buttons keeps the old focus. Unavailable rows in
     * non-training world panels take focus without the selected look.
     */
    private void focus(int next) {
        if (next >= buttons.size() || next == selected) return;
        if (selected >= 0) buttons.get(selected).setSelected(false);
        selected = next;
        if (selected < 0) return;
        Button button = buttons.get(selected);
        button.setSelected(!worldPanel || training || available.charAt(selected) == '1');
        Rect bounds = new Rect();
        button.getDrawingRect(bounds);
        // Scrolls the list so the focused button is visible.
        button.requestRectangleOnScreen(bounds);
    }

    private void confirmSelection() {
        // Checked here because navigate calls this directly, bypassing the button's own enabled
        // state.
        if (confirm.isEnabled()) GameActivity.nativeFrontendRow(revision, selected);
    }

    /**
     * Ready only when the local focus matches the engine's selection and that row is available.
     * With selected and engineSelection both 2, "101" enables confirm but "110" does not.
     */
    private void syncConfirm() {
        boolean ready = selected >= 0 && selected == engineSelection
                && selected < available.length() && available.charAt(selected) == '1';
        confirm.setEnabled(ready);
        confirm.setAlpha(ready ? 1 : 0.48f);
    }

    private void requestSelection(int index) {
        focus(index);
        syncConfirm();
        // engineSelection changes only on the next showMenu, so confirm stays disabled until
        // native sends the selection back.
        GameActivity.nativeFrontendFocus(revision, index);
    }

    // Back and pause go back, up and down move, confirm activates.
    boolean navigate(int action) {
        // Every action is consumed (true is always returned), even when it does nothing.
        if (action == TouchControlsView.BACK || action == TouchControlsView.PAUSE) {
            if (canGoBack) GameActivity.nativeFrontendRow(revision, -1);
        } else if (!buttons.isEmpty()) {
            if (action == TouchControlsView.UP || action == TouchControlsView.DOWN) {
                // Clamped to the list: UP from row 0 stays at 0, and with no focus either
                // direction lands on row 0.
                int next = selected < 0 ? 0 : Math.max(0,
                        Math.min(buttons.size() - 1, selected
                                + (action == TouchControlsView.UP ? -1 : 1)));
                if (next != selected) {
                    // Outside confirmation, moving also informs native; in confirmation focus
                    // moves only locally.
                    if (!confirmation) requestSelection(next);
                    else focus(next);
                }
            } else if (action == TouchControlsView.CONFIRM) {
                if (worldPanel && !confirmation) {
                    // If the focused row is already the engine's selection it is confirmed;
                    // otherwise native is first asked to select it, and a second press confirms.
                    if (selected >= 0 && selected == engineSelection)
                        confirmSelection();
                    else requestSelection(selected >= 0 ? selected : 0);
                } else {
                    // With nothing focused, row 0 is focused before its button is clicked.
                    if (selected < 0) focus(0);
                    Button button = buttons.get(selected);
                    if (button.isEnabled()) button.performClick();
                }
            }
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Recomputes the preview oval and the shade path after the children are placed.
        super.onLayout(changed, left, top, right, bottom);
        previewRect.setEmpty();
        if (worldPanel) {
            Rect target = new Rect();
            // The target stays empty without a preview handle or while the view is not shown.
            if (preview != 0 && isShown()) {
                worldPreview.getDrawingRect(target);
                offsetDescendantRectToMyCoords(worldPreview, target);
                // The 7 dp inset matches the margin VideoPreview subtracts from its radius.
                target.inset(style.dp(7), style.dp(7));
                Rect bounds = new Rect();
                detailsPanel.getDrawingRect(bounds);
                offsetDescendantRectToMyCoords(detailsPanel, bounds);
                // A preview not wholly inside the details column, for example scrolled or squeezed
                // out, is dropped.
                if (!bounds.contains(target)) target.setEmpty();
            }
            int[] here = new int[2];
            int[] surface = new int[2];
            // The view's offset from the game surface's parent is passed along with the target,
            // both in window coordinates.
            getLocationInWindow(here);
            ((View) ((GameActivity) getContext()).gameSurface().getParent())
                    .getLocationInWindow(surface);
            worldViewport.layoutPreview(target, preview, true,
                    here[0] - surface[0], here[1] - surface[1]);
            // Merchants get no cut-out until native reports the preview presented for this
            // revision.
            if (!merchant || merchantPreviewReady)
                previewRect.set(worldViewport.frame());
        }
        shade.reset();
        // EVEN_ODD makes the oval inside the full rectangle a hole, so filling the path leaves the
        // oval unpainted.
        shade.setFillType(Path.FillType.EVEN_ODD);
        shade.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (!previewRect.isEmpty()) shade.addOval(previewRect, Path.Direction.CW);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        // Opaque around world panels, translucent dim otherwise.
        paint.setColor(worldPanel ? WORLD_BACKGROUND : 0xb8151411);
        canvas.drawPath(shade, paint);
        if (!previewRect.isEmpty()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(style.dp(2));
            paint.setColor(PauseTheme.GOLD);
            canvas.drawOval(previewRect, paint);
        }
    }

    boolean isWorldPanel() {
        return worldPanel && getVisibility() == VISIBLE;
    }

    /**
     * Clearing readiness means a merchant preview needs a fresh native report before it is shown
     * again.
     */
    void hidePreview() {
        worldViewport.reset();
        merchantPreviewReady = false;
    }

    private void updateMerchantPreview() {
        // Ready when native's presented trade preview matches this menu's revision.
        boolean ready = merchant
            && GameActivity.nativePresentedTradePreview() == revision;
        if (ready != merchantPreviewReady) {
            merchantPreviewReady = ready;
            requestLayout();
        }
    }

    /**
     * For merchants this polls readiness; otherwise a preview whose viewport frame is still empty
     * gets another layout pass. In both cases the movie frame is refreshed.
     */
    void syncVideo() {
        if (merchant) updateMerchantPreview();
        else if (preview != 0 && worldViewport.frame().isEmpty()) requestLayout();
        worldPreview.syncFrame();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (worldViewport == null || !worldPanel) return;
        // Hiding clears the viewport; showing again relayouts so onLayout rebuilds it.
        if (visibility != View.VISIBLE) worldViewport.reset();
        else requestLayout();
    }

    /**
     * Draws native movie frames as a gold-ringed circle filled through a bitmap shader.
     */
    private final class VideoPreview extends View {
        private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);
        private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix matrix = new Matrix();
        /**
         * Filled by native with the frame width and height.
         */
        private final int[] dimensions = new int[2];
        private Bitmap bitmap;
        /**
         * Pixel buffer reused across frames and sized from dimensions when native asks for it.
         */
        private int[] colors;
        private int movie;
        /**
         * Token of the last frame drawn; 0 means none yet, so onDraw draws nothing.
         */
        private long sequence;
        private long nextSync;

        VideoPreview(GameActivity activity) {
            super(activity);
            border.setStyle(Paint.Style.STROKE);
            border.setColor(PauseTheme.GOLD);
            border.setStrokeWidth(style.dp(2));
        }

        void setMovie(int next) {
            if (movie == next) return;
            movie = next;
            // Resetting the token hides the old movie's pixels until the new movie delivers a
            // frame.
            sequence = 0;
            nextSync = 0;
            invalidate();
        }

        void syncFrame() {
            if (movie == 0) return;
            long now = SystemClock.uptimeMillis();
            if (now < nextSync) return;
            // Caps polling at about 30 frames per second.
            nextSync = now + 33;
            long next = GameActivity.nativeGuildVideo(movie, sequence, colors, dimensions);
            // -1 means the pixel buffer is missing or too small for the reported size.
            if (next == -1) {
                // The first call reported the needed size in dimensions, so one retry with a
                // buffer that large follows.
                colors = new int[dimensions[0] * dimensions[1]];
                next = GameActivity.nativeGuildVideo(movie, sequence, colors, dimensions);
            }
            // Zero or negative means no new frame, so the current image stays.
            if (next <= 0) return;
            int width = dimensions[0];
            int height = dimensions[1];
            // The shader is bound to one bitmap, so a size change needs a new shader and a refit.
            if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                imagePaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP,
                        Shader.TileMode.CLAMP));
                fitFrame();
            }
            bitmap.setPixels(colors, 0, width, 0, 0, width, height);
            sequence = next;
            invalidate();
        }
        private float radius() {
            // Half the shorter side less 7 dp, never negative; a 150 dp tall view that is wider
            // than tall gives 68 dp.
            return Math.max(0, Math.min(getWidth(), getHeight()) * .5f - style.dp(7));
        }

        private void fitFrame() {
            if (bitmap == null) return;
            // The shorter bitmap side spans the diameter and the longer one is cropped by the
            // circle. A 320x240 frame with radius 68 px scales by 136/240, about 0.567, to roughly
            // 181x136, centered.
            float scale = radius() * 2 / Math.min(bitmap.getWidth(), bitmap.getHeight());
            matrix.setScale(scale, scale);
            matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) * .5f,
                    (getHeight() - bitmap.getHeight() * scale) * .5f);
            imagePaint.getShader().setLocalMatrix(matrix);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            fitFrame();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (sequence == 0 || radius() <= 0) return;
            canvas.drawCircle(getWidth() * .5f, getHeight() * .5f, radius(), imagePaint);
            canvas.drawCircle(getWidth() * .5f, getHeight() * .5f, radius(), border);
        }
    }
}
