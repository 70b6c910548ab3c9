/*
 * Shows a chosen part of the live game surface as a preview by scaling and translating that
 * surface view, and turns taps on the preview back into game-surface pixels for native code.
 * layoutPreview decodes a packed rectangle into source pixels inside the game frame that
 * GameActivity reports, then fit computes the on-screen frame and the view transform. tap reads
 * that frame and source rectangle, so it only maps after a layout; reset clears both.
 */
package org.rennobex.tlc;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

final class PauseViewport {
    private final View gameSurface;
    private final RectF frame = new RectF();
    private final RectF sourcePixels = new RectF();
    private final RectF gameFrame = new RectF();

    PauseViewport(View gameSurface) {
        this.gameSurface = gameSurface;
    }

    void layoutPreview(Rect allocation, long bounds, boolean square) {
        layoutPreview(allocation, bounds, square, 0, 0);
    }

    void layoutPreview(Rect allocation, long bounds, boolean square, int outsetX,
                       int outsetY) {
        // Bounds of 0 mean no preview. An unlaid-out surface cannot be mapped either, so the
        // transform is cleared.
        if (bounds == 0L || allocation.isEmpty()
                || gameSurface.getWidth() <= 0
                || gameSurface.getHeight() <= 0) {
            reset();
            return;
        }
        setSource(bounds);
        fit(allocation, square, outsetX, outsetY);
    }

    /**
     * Fields are fractions of the game frame, e.g. left 0 and right 32768 (about 0.5) cover its
     * left half.
     */
    private void setSource(long bounds) {
        updateGameFrame();
        float width = gameFrame.width();
        float height = gameFrame.height();
        sourcePixels.set(
                gameFrame.left + edge(bounds, 0) * width,
                gameFrame.top + edge(bounds, 16) * height,
                gameFrame.left + edge(bounds, 32) * width,
                gameFrame.top + edge(bounds, 48) * height);
    }

    /**
     * Needs the surface's context to be GameActivity; the frame is recomputed from the current
     * surface size.
     */
    private void updateGameFrame() {
        ((GameActivity) gameSurface.getContext()).frameBounds(gameFrame,
                gameSurface.getWidth(), gameSurface.getHeight());
    }

    // Each 16-bit field of the packed value is one edge, normalized to 0..1.
    private static float edge(long bounds, int shift) {
        return (bounds >>> shift & 0xFFFFL) / 65_535f;
    }

    // Scales and offsets the live game surface so the source rectangle fills
    // a frame centred in the allocation.
    private void fit(Rect allocation, boolean square, int outsetX,
                      int outsetY) {
        // A packed rectangle whose right or bottom does not exceed its left or top ends here.
        if (sourcePixels.isEmpty()) {
            reset();
            return;
        }
        float availableWidth = allocation.width();
        float availableHeight = allocation.height();
        float width;
        float height;
        // Square stretches the source to a square, so scaleX and scaleY differ for a non-square
        // source; otherwise one scale keeps the aspect, e.g. 200x100 in a 400x300 allocation gives
        // scale 2 and a 400x200 frame.
        if (square) {
            width = height = Math.min(availableWidth, availableHeight);
        } else {
            float scale = Math.min(availableWidth / sourcePixels.width(),
                    availableHeight / sourcePixels.height());
            width = sourcePixels.width() * scale;
            height = sourcePixels.height() * scale;
        }
        float left = allocation.exactCenterX() - width * .5f;
        float top = allocation.exactCenterY() - height * .5f;
        frame.set(left, top, left + width, top + height);
        // Zero pivots make scaling grow from the view's top-left, so translation only has to place
        // the scaled source corner on the frame corner, minus the view's layout position.
        gameSurface.setPivotX(0f);
        gameSurface.setPivotY(0f);
        float scaleX = width / sourcePixels.width();
        float scaleY = height / sourcePixels.height();
        gameSurface.setScaleX(scaleX);
        gameSurface.setScaleY(scaleY);
        // Outsets move the surface but not frame, which tap still reads.
        gameSurface.setTranslationX(left + outsetX
                - sourcePixels.left * scaleX - gameSurface.getLeft());
        gameSurface.setTranslationY(top + outsetY
                - sourcePixels.top * scaleY - gameSurface.getTop());
    }

    RectF frame() {
        return frame;
    }

    /**
     * Returns false outside frame, and an empty frame after reset holds no point. Inside, the
     * offset within frame is rescaled onto the source rectangle.
     */
    boolean tap(float x, float y) {
        if (!frame.contains(x, y)) {
            return false;
        }
        sendTap(sourcePixels.left + (x - frame.left) * sourcePixels.width()
                / frame.width(), sourcePixels.top + (y - frame.top)
                * sourcePixels.height() / frame.height());
        return true;
    }

    /**
     * x and y use the same 0..65535 units as the packed edges, spread across the current game
     * frame.
     */
    void tapGamePoint(int x, int y) {
        updateGameFrame();
        sendTap(gameFrame.left + x * (gameFrame.width() / 65_535f),
                gameFrame.top + y * (gameFrame.height() / 65_535f));
    }

    private void sendTap(float x, float y) {
        GameActivity.nativeTap(x, y, gameSurface.getWidth(),
                gameSurface.getHeight());
    }

    /**
     * Skips the view writes when no preview is active.
     */
    void reset() {
        if (frame.isEmpty()) {
            return;
        }
        frame.setEmpty();
        gameSurface.setTranslationX(0f);
        gameSurface.setTranslationY(0f);
        gameSurface.setScaleX(1f);
        gameSurface.setScaleY(1f);
    }
}
