/*
 * Provides two window helpers: a check for television-style devices, and a routine that makes a
 * window full screen with the system bars hidden and content drawn into display cutouts. The
 * immerse routine branches on API 30, using the insets controller from that version and legacy
 * system UI visibility flags before it.
 */
package org.rennobex.tlc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

/** Shared full-screen window handling. */
final class GameWindow {
    private GameWindow() {}

    static boolean isTelevision(Context context) {
        // A device counts as a television if it declares the leanback feature or its current UI
        // mode type is television; either one is enough.
        return context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || (context.getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_TYPE_MASK)
                        == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    static void immerse(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        WindowManager.LayoutParams attributes = window.getAttributes();
        // Before API 30 only short-edge cutouts can be drawn into; from API 30 content may extend
        // into cutouts on every edge.
        int cutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        // Attributes are written back only when the mode changes, so repeated calls do not trigger
        // a needless relayout.
        if (attributes.layoutInDisplayCutoutMode != cutoutMode) {
            attributes.layoutInDisplayCutoutMode = cutoutMode;
            window.setAttributes(attributes);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            }
        } else {
            // The sticky immersive flags give the same swipe-to-reveal behaviour on older
            // versions, and the layout flags keep content laid out as if the bars were absent.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }
}
