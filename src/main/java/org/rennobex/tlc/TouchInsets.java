/*
 * Computes the screen-edge margins that touch controls keep clear of, as a Rect of per-edge pixel
 * insets. Both methods take each edge's maximum over several inset sources. from also includes the
 * mandatory gesture areas, while forHudPlacement uses only bar and cutout insets and falls back to
 * from before Android Q.
 */
package org.rennobex.tlc;

import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

final class TouchInsets {
    private TouchInsets() {}

    /**
     * Example: a bottom system window inset of 40, no cutout and a mandatory gesture inset of 60
     * give a bottom of 60.
     */
    static Rect from(WindowInsets insets) {
        Rect resolved = new Rect(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        DisplayCutout cutout = insets.getDisplayCutout();
        // getDisplayCutout returns null when there is no cutout, and the other insets are then
        // left unchanged.
        if (cutout != null) {
            resolved.left = Math.max(resolved.left, cutout.getSafeInsetLeft());
            resolved.top = Math.max(resolved.top, cutout.getSafeInsetTop());
            resolved.right = Math.max(resolved.right, cutout.getSafeInsetRight());
            resolved.bottom = Math.max(resolved.bottom, cutout.getSafeInsetBottom());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Insets gestures = insets.getMandatorySystemGestureInsets();
            resolved.left = Math.max(resolved.left, gestures.left);
            resolved.top = Math.max(resolved.top, gestures.top);
            resolved.right = Math.max(resolved.right, gestures.right);
            resolved.bottom = Math.max(resolved.bottom, gestures.bottom);
        }
        return resolved;
    }

    // Like from(), but without the mandatory system gesture insets.
    static Rect forHudPlacement(WindowInsets insets) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return from(insets);
        Insets gestures;
        // From Android R the typed query combines system bars and cutout; on Q the
        // tappable-element insets are used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            gestures = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        else
            gestures = insets.getTappableElementInsets();
        Rect resolved = new Rect(gestures.left, gestures.top, gestures.right, gestures.bottom);
        DisplayCutout cutout = insets.getDisplayCutout();
        // The cutout safe insets are merged as in from, so on either branch the HUD stays clear of
        // the cutout.
        if (cutout != null) {
            resolved.left = Math.max(resolved.left, cutout.getSafeInsetLeft());
            resolved.top = Math.max(resolved.top, cutout.getSafeInsetTop());
            resolved.right = Math.max(resolved.right, cutout.getSafeInsetRight());
            resolved.bottom = Math.max(resolved.bottom, cutout.getSafeInsetBottom());
        }
        return resolved;
    }
}
