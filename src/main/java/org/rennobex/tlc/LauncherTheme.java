/*
 * Supplies the launcher's look: colour and typeface constants, factories for styled text views,
 * buttons and gradient panels, and custom-drawn pieces. Each button gets a StateListDrawable whose
 * states hold Frame drawables. A Frame traces a notched outline with plaque(), fills it with
 * gradients and a grain overlay, then optionally draws a glyph through drawIcon. Grain's bitmap is
 * built once from a fixed seed and shared by every Frame. Artwork shows a cropped, edge-faded
 * cover image, or a text title if the asset cannot be read. Ornament draws a divider, and dp()
 * converts sizes for all of these.
 */
package org.rennobex.tlc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * Shared colours, typefaces, drawables and views for the launcher screens.
 */
final class LauncherTheme {

	private LauncherTheme() {}

	static final int INK = 0xFF2E170E;
	static final int CREAM = 0xFFFFE2AB;
	static final int AMBER = 0xFFFFC65A;
	static final int GOLD = 0xFFE6AA49;
	static final int PLUM = 0xFF240719;
	static final Typeface SERIF = Typeface.create("serif", Typeface.NORMAL);
	static final Typeface TITLE = Typeface.create("serif", Typeface.BOLD);

	/**
	 * Multiplies by the display density and rounds to the nearest pixel; 16 dp at density 2.75
	 * gives 44 px.
	 */
	static int dp(Context context, float value) {
		return Math.round(value * context.getResources().getDisplayMetrics().density);
	}

	static GradientDrawable backdrop() {
		return new GradientDrawable(GradientDrawable.Orientation.TL_BR,
				new int[]{PLUM, 0xFF2D0B1C, 0xFF170615});
	}

	/**
	 * A primary, enabled frame showing the SETTINGS glyph, for use as a heading background.
	 */
	static Drawable heading() {
		return new Frame(Icon.SETTINGS, true, false);
	}

	static TextView text(Context context, String value, float px, int color, boolean title) {
		TextView view = new TextView(context);
		view.setText(value);
		// setTextSize(float) treats its argument as scaled sp units, so px is interpreted in sp
		// here.
		view.setTextSize(px);
		view.setTextColor(color);
		view.setTypeface(title ? TITLE : SERIF);
		return view;
	}

	static Button button(Context context, String label, Icon icon, boolean primary,
			float px, Runnable action) {
		Button button = new Button(context);
		button.setAllCaps(false);
		button.setText(label);
		button.setTypeface(TITLE);
		button.setTextColor(INK);
		button.setLetterSpacing(0f);
		button.setTextSize(px);
		button.setGravity(Gravity.CENTER);
		boolean hasIcon = icon != null;
		// With an icon, the 55 dp left padding keeps the label clear of the glyph that Frame draws
		// near the left end.
		button.setPadding(dp(context, hasIcon ? 55 : 16), dp(context, 6),
				dp(context, hasIcon ? 19 : 16), dp(context, 6));
		// Clearing the tint and the state animator stops theme tinting and press elevation from
		// altering the custom frame.
		button.setBackgroundTintList(null);
		button.setStateListAnimator(null);
		// The state list uses the first entry that matches, so disabled is checked first. Pressed,
		// focused and selected all get primary styling, and the empty state set must come last
		// because it matches every state.
		StateListDrawable state = new StateListDrawable();
		state.addState(new int[]{-android.R.attr.state_enabled}, new Frame(icon, false, true));
		state.addState(new int[]{android.R.attr.state_pressed}, new Frame(icon, true, false));
		state.addState(new int[]{android.R.attr.state_focused}, new Frame(icon, true, false));
		state.addState(new int[]{android.R.attr.state_selected}, new Frame(icon, true, false));
		state.addState(new int[0], new Frame(icon, primary, false));
		button.setBackground(state);
		button.setMinHeight(dp(context, 48));
		// Clears the View-level minimum height so that the 48 dp TextView minimum set above is the
		// effective floor.
		button.setMinimumHeight(0);
		// action must be non-null; it runs on every click.
		button.setOnClickListener(view -> action.run());
		return button;
	}

	static GradientDrawable panel(boolean primary) {
		GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				primary
						? new int[]{0xFFF0CF95, 0xFFC28E52, 0xFF9D6138}
						: new int[]{0xFF4A1F22, 0xFF2C0E1E, 0xFF1A0818});
		// Radius and stroke are raw pixels, not dp, so they do not scale with screen density.
		background.setCornerRadius(15f);
		background.setStroke(2, primary ? 0xFF71411C : GOLD);
		return background;
	}

	/**
	 * Outline of a plaque with angled, notched ends; {@code side} sets how deep each end reaches.
	 */
	private static Path plaque(float left, float top, float right, float bottom, float side) {
		Path path = new Path();
		// Both end tips sit at this vertical centre. With left 2, top 2, bottom 46 and side 8, the
		// path runs from (2, 24) to (7.2, 20.64), (10, 5.84), then (15.2, 2), where the straight
		// top edge begins. The top and bottom edges only run forward while right - left exceeds
		// 3.3 * side.
		float middle = (top + bottom) * 0.5f;
		path.moveTo(left, middle);
		path.lineTo(left + side * 0.65f, middle - side * 0.42f);
		path.lineTo(left + side, top + side * 0.48f);
		path.lineTo(left + side * 1.65f, top);
		path.lineTo(right - side * 1.65f, top);
		path.lineTo(right - side, top + side * 0.48f);
		path.lineTo(right - side * 0.65f, middle - side * 0.42f);
		path.lineTo(right, middle);
		path.lineTo(right - side * 0.65f, middle + side * 0.42f);
		path.lineTo(right - side, bottom - side * 0.48f);
		path.lineTo(right - side * 1.65f, bottom);
		path.lineTo(left + side * 1.65f, bottom);
		path.lineTo(left + side, bottom - side * 0.48f);
		path.lineTo(left + side * 0.65f, middle + side * 0.42f);
		path.close();
		return path;
	}

	private static void drawIcon(Canvas canvas, Paint paint, Icon icon, float x, float y, float size) {
		// The translate and scale let each icon be written in unit coordinates around (x, y),
		// roughly -1 to 1, scaled by size. restore() undoes this for the caller.
		canvas.save();
		canvas.translate(x, y);
		canvas.scale(size, size);
		paint.setColor(INK);
		Path path = new Path();
		switch (icon) {
			case PLAY -> {
				path.moveTo(-.52f, -.8f);
				path.lineTo(.85f, 0f);
				path.lineTo(-.52f, .8f);
				path.close();
			}
			case FOLDER -> {
				path.moveTo(-.88f, .61f);
				path.lineTo(-.88f, -.6f);
				path.lineTo(-.25f, -.6f);
				path.lineTo(-.03f, -.34f);
				path.lineTo(.79f, -.34f);
				path.lineTo(.96f, -.15f);
				path.lineTo(.72f, .61f);
				path.close();
			}
			case TELEGRAM -> {
				// Draws a filled circle first, then the cream path over it.
				paint.setColor(0xFF16354C);
				canvas.drawCircle(0, 0, 1.08f, paint);
				paint.setColor(CREAM);
				path.moveTo(-.70f, -.05f);
				path.lineTo(.73f, -.58f);
				path.lineTo(.38f, .71f);
				path.lineTo(.03f, .42f);
				path.lineTo(-.23f, .59f);
				path.lineTo(-.13f, .19f);
				path.lineTo(.50f, -.35f);
				path.lineTo(-.32f, .11f);
				path.close();
			}
			default -> {
				// Glyph icons draw text and leave path empty, so the drawPath after the switch
				// draws nothing for them.
				paint.setTypeface(Typeface.DEFAULT_BOLD);
				paint.setTextSize(1.78f);
				paint.setTextAlign(Paint.Align.CENTER);
				String glyph = switch (icon) {
					case SETTINGS -> "⚙";
					case DISPLAY -> "▣";
					case SOUND -> "♪";
					case GAMEPAD -> "✥";
					case BACK -> "‹";
					case RESET -> "↺";
					// Covers CHECK. PLAY, FOLDER and TELEGRAM are handled by the outer switch and
					// never reach this one.
					default -> "✓";
				};
				// ascent is negative, so shifting the baseline by -(ascent + descent) / 2 centres
				// the glyph vertically on the origin.
				canvas.drawText(glyph, 0, -(paint.ascent() + paint.descent()) * 0.5f, paint);
			}
		}
		canvas.drawPath(path, paint);
		canvas.restore();
	}

	enum Icon { PLAY, SETTINGS, FOLDER, TELEGRAM, DISPLAY, SOUND, GAMEPAD, BACK, RESET, CHECK }

	/** Vector heading/button frame; text and state stay live outside the artwork. */
	private static final class Frame extends Drawable {
		private final Icon icon;
		private final boolean primary;
		private final boolean disabled;
		/**
		 * This one Paint is reused for every pass, so each pass sets its own style, shader and
		 * colour before drawing.
		 */
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final BitmapShader grain = new BitmapShader(Grain.TEXTURE,
				Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

		Frame(Icon icon, boolean primary, boolean disabled) {
			this.icon = icon;
			this.primary = primary;
			this.disabled = disabled;
		}

		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			float w = bounds.width();
			float h = bounds.height();
			// The end depth follows the smaller of height and width. For 200 x 48 bounds,
			// min(8.16, 12) gives 8.16.
			float side = Math.min(h * .17f, w * .06f);
			canvas.save();
			canvas.translate(bounds.left, bounds.top);
			// The 2 px margin keeps the strokes inside the bounds.
			Path frame = plaque(2f, 2f, w - 2f, h - 2f, side);

			if (primary) {
				paint.setStyle(Paint.Style.STROKE);
				// The glow stroke is drawn before the fill, so the fill covers its inner half and
				// only the outer half shows.
				paint.setStrokeWidth(Math.max(3f, h * .08f));
				paint.setColor(0x99DE761C);
				canvas.drawPath(frame, paint);
			}
			paint.setStyle(Paint.Style.FILL);
			paint.setShader(new LinearGradient(0, 0, 0, h,
					primary
							? new int[]{0xFFFFE39B, 0xFFE5922B, 0xFF643017, 0xFFFFBF5E}
							: new int[]{0xFFB7854A, 0xFF5D381E, 0xFF321817, 0xFF9B6333},
					null, Shader.TileMode.CLAMP));
			canvas.drawPath(frame, paint);
			paint.setShader(null);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1.5f);
			paint.setColor(primary ? 0xFFFFEDB4 : 0xFFD0A063);
			canvas.drawPath(frame, paint);

			// The inner core sits at least 5 px in; for h = 48 the inset is 5.04 and the core's
			// end depth is 6.28.
			float inset = Math.max(5f, h * .105f);
			Path core = plaque(inset, inset, w - inset, h - inset, side * .77f);
			paint.setStyle(Paint.Style.FILL);
			// disabled takes precedence over primary when choosing the core gradient.
			paint.setShader(new LinearGradient(0, 0, 0, h,
					disabled
							? new int[]{0xFFB89972, 0xFFAA8356, 0xFF765139}
							: primary
							? new int[]{0xFFFFE4A6, 0xFFFFC96F, 0xFFCC843B}
							: new int[]{0xFFE9C691, 0xFFD4A970, 0xFF9C653B},
					null, Shader.TileMode.CLAMP));
			canvas.drawPath(core, paint);
			// The second pass lays the tiled grain over the gradient. Texture alpha is only 4 to
			// 19, so the grain is faint.
			paint.setShader(grain);
			canvas.drawPath(core, paint);
			paint.setShader(null);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1f);
			paint.setColor(primary ? 0xFF8A4116 : 0xFF6A4125);
			canvas.drawPath(core, paint);

			if (icon != null) {
				paint.setStyle(Paint.Style.FILL);
				// This local shadows the field, which is why the call uses this.icon. For 200 x 48
				// the size is 12 and the centre x is 2 + 5.04 + 8.16 + 12 = 27.2.
				float icon = Math.min(h * .25f, w * .105f);
				drawIcon(canvas, paint, this.icon, 2f + (inset + side + icon), h * .5f, icon);
			}
			canvas.restore();
		}

		@Override
		public void setAlpha(int alpha) {
			paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter filter) {
			paint.setColorFilter(filter);
		}

		@Override
		public int getOpacity() {
			// Translucent, because the pixels outside the plaque outline stay transparent.
			return PixelFormat.TRANSLUCENT;
		}
	}

	private static final class Grain {
		private static final Bitmap TEXTURE = makeTexture();

		private static Bitmap makeTexture() {
			int[] pixels = new int[96 * 96];
			// The fixed seed yields the same texture on every run.
			Random random = new Random(720);
			for (int index = 0; index < pixels.length; index++) {
				int level = 4 + random.nextInt(16);
				int dark = random.nextBoolean() ? 0xF6D8A1 : 0x653519;
				// level fills the alpha byte (4 to 19) above one of two 24-bit colours; the bitmap
				// is 96 x 96 and tiles with REPEAT.
				pixels[index] = (level << 24) | dark;
			}
			return Bitmap.createBitmap(pixels, 96, 96, Bitmap.Config.ARGB_8888);
		}
	}

	/** Left part of the cover illustration, feathered at its edges; falls back to a title. */
	static final class Artwork extends View {
		private final Bitmap cover;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		private final Paint feather = new Paint();
		private final RectF target = new RectF();

		Artwork(Context context) {
			super(context);
			setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
			Bitmap loaded;
			try (InputStream input = context.getAssets().open("launcher/cover-reference.webp")) {
				BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(input, false);
				try {
					// Only the left 53.6% of the image is decoded, at full height.
					Rect rail = new Rect(0, 0, Math.round(decoder.getWidth() * .536f), decoder.getHeight());
					loaded = decoder.decodeRegion(rail, null);
				} finally {
					// Releasing the decoder in finally frees it even if decodeRegion throws.
					decoder.recycle();
				}
			} catch (IOException error) {
				// A null cover makes onDraw fall back to drawing the title.
				loaded = null;
				Log.w("Fable", "Launcher illustration unavailable", error);
			}
			cover = loaded;
			// DST_IN keeps the drawn cover pixels scaled by the source alpha, so the gradient
			// rectangles act as masks.
			feather.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (cover == null) {
				paint.setColor(CREAM);
				paint.setTypeface(TITLE);
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setTextSize(dp(getContext(), 44));
				// The y value is the text baseline, so the title sits just above the view's
				// centre.
				canvas.drawText("Fable", getWidth() * .5f, getHeight() * .5f, paint);
				return;
			}
			// The smaller ratio keeps the whole image visible and centred. For a 400 x 600 view
			// and a 536 x 1000 cover, the scale is 0.6, giving 321.6 x 600 at left 39.2.
			float scale = Math.min(getWidth() / (float) cover.getWidth(),
					getHeight() / (float) cover.getHeight());
			float width = cover.getWidth() * scale;
			float height = cover.getHeight() * scale;
			float left = (getWidth() - width) * .5f;
			float top = (getHeight() - height) * .5f;
			target.set(left, top, left + width, top + height);
			// The offscreen layer confines the DST_IN masks to the cover. Without it they would
			// also erase whatever lies beneath; restoreToCount composites the result.
			int save = canvas.saveLayer(target, null);
			canvas.drawBitmap(cover, null, target, paint);
			// Alpha rises from 0 to full across the first 6.5% of the width and falls back from
			// 96.5%. The vertical pass multiplies with it, so the corners fade both ways.
			feather.setShader(new LinearGradient(left, 0, left + width, 0,
					new int[]{0x00FFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0x00FFFFFF},
					new float[]{0f, .065f, .965f, 1f}, Shader.TileMode.CLAMP));
			canvas.drawRect(target, feather);
			feather.setShader(new LinearGradient(0, top, 0, top + height,
					new int[]{0x00FFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0x00FFFFFF},
					new float[]{0f, .063f, .956f, 1f}, Shader.TileMode.CLAMP));
			canvas.drawRect(target, feather);
			canvas.restoreToCount(save);
		}
	}

	/** Thin AMBER divider line with three diamonds across its middle. */
	static final class Ornament extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		Ornament(Context context) {
			super(context);
			setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float centerX = getWidth() * .5f;
			float centerY = getHeight() * .5f;
			// The line fades to transparent at both ends; this shader is cleared before the
			// diamonds are drawn.
			paint.setShader(new LinearGradient(0, centerY, getWidth(), centerY,
					new int[]{0x00E8A84B, AMBER, 0x00E8A84B}, null, Shader.TileMode.CLAMP));
			paint.setStrokeWidth(dp(getContext(), 1));
			canvas.drawLine(0, centerY, getWidth(), centerY, paint);
			paint.setShader(null);
			for (int delta = -1; delta <= 1; delta++) {
				// Sizes derive from the half-height. For a 20 px tall view, the centre diamond is
				// 8 tall and the side ones 4.5, placed 13.5 px either side.
				float size = centerY * (delta == 0 ? .8f : .45f);
				float x = centerX + delta * centerY * 1.35f;
				Path diamond = new Path();
				diamond.moveTo(x, centerY - size);
				diamond.lineTo(x + size * .72f, centerY);
				diamond.lineTo(x, centerY + size);
				diamond.lineTo(x - size * .72f, centerY);
				diamond.close();
				paint.setColor(0xFF9F4819);
				canvas.drawPath(diamond, paint);
				// The outline reuses the 1 dp stroke width. The style returns to FILL so the next
				// diamond is filled before it is outlined.
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(AMBER);
				canvas.drawPath(diamond, paint);
				paint.setStyle(Paint.Style.FILL);
			}
		}
	}
}
