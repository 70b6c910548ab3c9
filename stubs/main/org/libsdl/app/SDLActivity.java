/*
 * Stand-in for SDL's Java activity, which no registry serves. It keeps only what GameActivity
 * uses: the content layout holding the game surface, the library and argument lists, the message
 * box and the command hook. Starting the game means, here, logging what SDL would load and pass.
 */
package org.libsdl.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    protected SurfaceView mSurface;
    protected ViewGroup mLayout;

    protected String[] getLibraries() {
        return new String[] {"SDL3", "main"};
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSurface = new SurfaceView(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mLayout);
        for (String library : getLibraries()) Log.i(TAG, "load library " + library);
        Log.i(TAG, "main arguments: " + String.join(" ", getArguments()));
    }

    /**
     * Shows the message with its first button and blocks the calling (non-UI) thread until the
     * box closes; returns the pressed button's id, or -1 when it was dismissed otherwise.
     */
    public int messageboxShowMessageBox(int flags, String title, String message,
            int[] buttonFlags, int[] buttonIds, String[] buttonTexts, int[] colors) {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicInteger result = new AtomicInteger(-1);
        runOnUiThread(() -> {
            AlertDialog.Builder box = new AlertDialog.Builder(this).setTitle(title)
                    .setMessage(message).setOnDismissListener(dialog -> latch.countDown());
            if (buttonIds.length > 0) {
                box.setPositiveButton(buttonTexts[0], (dialog, which) -> result.set(buttonIds[0]));
            }
            box.show();
        });
        try {
            latch.await();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        return result.get();
    }

    /** SDL handles window commands here; the stand-in has none of its own. */
    protected boolean sendCommand(int command, Object data) {
        return false;
    }
}
