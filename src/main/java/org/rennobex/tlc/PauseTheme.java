/*
 * Builds the pause screen's drawables from a fixed palette: factories pair a three-stop vertical
 * gradient with a trim colour and a bevel size, and one private Drawable paints them. Frame does
 * its geometry work in onBoundsChange, caching two bevelled outlines, a gradient and optional
 * corner curves, and draw only paints those cached shapes. Control backgrounds wrap Frames in
 * state lists so the view's selected or activated state picks which Frame shows.
 */
package org.rennobex.tlc;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;

final class PauseTheme {
    static final int INK = 0xFF302013;
    static final int IVORY = 0xFFFFEBCD;
    static final int GOLD = 0xFFD9B576;
    static final int TITLE = 0xFFFFDDA1;
    private static final int BRONZE = 0xFF947346;
    private static final int LINING = 0xFF725435;

    private PauseTheme() {
    }

    /**
     * These five panel factories differ only in colours, trim and bevel, and all pass true for
     * ornament. Each call returns a new Frame, because a Drawable holds its own bounds.
     */
    static Drawable sidebar(float density) {
        return new Frame(density, 0xFF253643, 0xFF181E27, 0xFF101720,
                BRONZE, 12f, true);
    }

    static Drawable title(float density) {
        return new Frame(density, 0xFF3A5261, 0xFF213745, 0xFF172B39,
                GOLD, 7f, true);
    }

    static Drawable list(float density) {
        return new Frame(density, 0xFF352C21, 0xFF211E1A, 0xFF181715,
                BRONZE, 10f, true);
    }

    static Drawable parchment(float density) {
        return new Frame(density, 0xFFE2C797, 0xFFF0D8AC, 0xFFCCAC77,
                LINING, 9f, true);
    }

    static Drawable loading(float density) {
        return new Frame(density, 0xFA304252, 0xF522303B, 0xF31B242D,
                GOLD, 8f, true);
    }

    /**
     * Filled chooses the bright variants for the selected and default states; the activated Frame
     * is the same either way, and no control Frame gets corner curves.
     */
    static Drawable control(float density, boolean filled) {
        // A StateListDrawable uses the first entry whose states all match, so selected wins over
        // activated when both are set. The empty set added last is the fallback; adding it first
        // would hide the other entries.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_selected},
                filled ? new Frame(density, 0xFFFFEDB8, 0xFFE6BE79, 0xFFD5A061,
                        0xFFFFF0C5, 7f, false)
                        : new Frame(density, 0xFF4E6976, 0xFF314D5D, 0xFF223541,
                        0xFFFFDEA2, 7f, false));
        states.addState(new int[] {android.R.attr.state_activated},
                new Frame(density, 0xFF486271, 0xFF283F4C, 0xFF1B2C37,
                        GOLD, 7f, false));
        states.addState(new int[0], filled ? new Frame(density, 0xFFF4D89D,
                0xFFD8AF71, 0xFFC08B52, 0xFFFFE1AD, 7f, false)
                : new Frame(density, 0xFF46382A, 0xFF342B22, 0xFF231D18,
                BRONZE, 7f, false));
        return new RippleDrawable(ColorStateList.valueOf(0x55FFE2AD),
                states, null);
    }

    /**
     * Greyed variant with only selected and default states and no ripple wrapper, so a selected
     * unavailable control still stands out.
     */
    static Drawable unavailableControl(float density) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_selected},
                new Frame(density, 0xFF545961, 0xFF40444A, 0xFF35383C,
                        0xFFCCCCCC, 7f, false));
        states.addState(new int[0], new Frame(density, 0xFF3B3D41,
                0xFF2C2E31, 0xFF26272A, 0xFF808388, 7f, false));
        return states;
    }

    /**
     * One stroke equals density pixels, so every size here is in density-independent units scaled
     * at draw time.
     */
    private static final class Frame extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path outer = new Path();
        private final Path inside = new Path();
        private final Path corners = new Path();
        private final float density;
        private final int top;
        private final int middle;
        private final int bottom;
        private final int trim;
        private final float bevel;
        private final boolean ornament;
        private Shader gradient;
        /**
         * Applied through an offscreen layer in draw, because the paint's colour is overwritten
         * for each pass.
         */
        private int alpha = 255;

        Frame(float density, int top, int middle, int bottom, int trim,
              float bevel, boolean ornament) {
            this.density = density;
            this.top = top;
            this.middle = middle;
            this.bottom = bottom;
            this.trim = trim;
            // Bevel arrives in dp and is kept in pixels, e.g. 12 at density 2 becomes 24.
            this.bevel = bevel * density;
            this.ornament = ornament;
        }

        @Override protected void onBoundsChange(Rect bounds) {
            if (bounds.isEmpty()) {
                return;
            }
            float stroke = density;
            outline(outer, bounds, stroke, bevel);
            // The inner shape sits two strokes inside the outer one and its cut shrinks by the
            // same amount, so the diagonals stay parallel: at density 2 and bevel 24 the outer
            // path is inset 2 with cut 24, the inner inset 6 with cut max(2, 20) = 20.
            outline(inside, bounds, stroke * 3f,
                    Math.max(stroke, bevel - stroke * 2f));
            // The gradient runs from bounds top to bottom in canvas coordinates, with the middle
            // colour at 52% of the height.
            gradient = new LinearGradient(0f, bounds.top, 0f, bounds.bottom,
                    new int[] {top, middle, bottom}, new float[] {0f,
                    52f / 100f, 1f}, Shader.TileMode.CLAMP);
            // Rewound before the size check, so a frame that shrinks below the limit drops curves
            // added for its earlier, larger bounds.
            corners.rewind();
            // Corner flourishes only fit on frames large enough to hold them.
            if (!ornament || bounds.width() < stroke * 64f
                    || bounds.height() < stroke * 32f) {
                return;
            }
            // Signs of ±1 mirror one drawing routine into all four corners, each placed six
            // strokes in from both edges.
            float inset = stroke * 6f;
            corner(bounds.left + inset, bounds.top + inset, 1f, 1f);
            corner(bounds.right - inset, bounds.top + inset, -1f, 1f);
            corner(bounds.left + inset, bounds.bottom - inset, 1f, -1f);
            corner(bounds.right - inset, bounds.bottom - inset, -1f, -1f);
        }

        private void outline(Path path, Rect bounds, float inset, float cut) {
            float left = bounds.left + inset;
            float right = bounds.right - inset;
            float top = bounds.top + inset;
            float bottom = bounds.bottom - inset;
            path.rewind();
            if (right <= left || bottom <= top) {
                return;
            }
            // Clamped to half the shorter side so opposite cuts meet at most and never cross; a 10
            // by 40 area with cut 24 uses 5.
            cut = Math.min(cut, Math.min(right - left, bottom - top)
                    * .5f);
            path.moveTo(left + cut, top);
            path.lineTo(right - cut, top);
            path.lineTo(right, top + cut);
            path.lineTo(right, bottom - cut);
            path.lineTo(right - cut, bottom);
            path.lineTo(left + cut, bottom);
            path.lineTo(left, bottom - cut);
            path.lineTo(left, top + cut);
            path.close();
        }

        /**
         * Adds a cubic arc whose ends lie 14 strokes along each edge and a smaller quadratic arc
         * inside it; dx and dy set which way each axis runs.
         */
        private void corner(float x, float y, float dx, float dy) {
            float stroke = density;
            dx *= stroke;
            dy *= stroke;
            corners.moveTo(x, y + dy * 14f);
            corners.cubicTo(x, y + dy * 4f, x + dx * 4f, y,
                    x + dx * 14f, y);
            corners.moveTo(x + dx * 2f, y + dy * 9f);
            corners.quadTo(x + dx * 6f, y + dy * 3f,
                    x + dx * 9f, y + dy * 2f);
        }

        @Override public void draw(Canvas canvas) {
            if (gradient == null || alpha == 0) {
                return;
            }
            Rect bounds = getBounds();
            int layer = -1;
            // A layer fades all passes together; per-pass alpha would let the overlapping fill and
            // strokes show through each other.
            if (alpha < 255) {
                layer = canvas.saveLayerAlpha(bounds.left, bounds.top,
                        bounds.right, bounds.bottom, alpha);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF16100C);
            // This dark fill shows only in the band between the two outlines, because the gradient
            // covers the inner shape next.
            canvas.drawPath(outer, paint);
            paint.setShader(gradient);
            canvas.drawPath(inside, paint);
            // Cleared so the stroke passes use the plain trim colour instead of the gradient.
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(trim);
            canvas.drawPath(outer, paint);
            // The inner outline and corner curves use the trim's RGB with alpha forced to 0x65,
            // about 40% opacity.
            paint.setColor(0x65000000 | (trim & 0x00FFFFFF));
            canvas.drawPath(inside, paint);
            if (!corners.isEmpty()) {
                canvas.drawPath(corners, paint);
            }
            if (layer != -1) {
                canvas.restoreToCount(layer);
            }
        }

        @Override public void setAlpha(int value) {
            if (alpha == value) {
                return;
            }
            alpha = value;
            invalidateSelf();
        }

        @Override public int getAlpha() {
            return alpha;
        }

        /**
         * The filter sits on the one shared paint, so it affects every pass, including the
         * gradient fill.
         */
        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
            invalidateSelf();
        }

        /**
         * Translucent because the cut corners leave transparent pixels and alpha may be below 255.
         */
        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
