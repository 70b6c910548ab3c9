package org.rennobex.tlc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the README's start command. It plays the host's part, starts the launcher as a user
 * would open it, then the game screen with the launcher's intent and the engine stand-in showing a
 * title menu; each screen is drawn to target/NAME.png and the texts on it are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h450dp-land-mdpi")
public class StartExample {
    static void show(String name, View root) throws IOException {
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(450, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 800, 450);
        Bitmap screen = Bitmap.createBitmap(800, 450, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (target/" + name + ".png)");
        for (String text : LauncherActivityTest.texts(root)) System.out.println("  " + text);
    }

    @Test
    public void start() throws IOException {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        show("launcher", launcher.getWindow().getDecorView());

        GameActivityTest.start(null);
        // The engine stand-in reports a title menu: revision, title, body, back, display and
        // controls, settings level and page, tap to continue, trade, trade fields 9 to 14,
        // profile name limit and value, hold-to-delete flags, then the rows.
        ShadowGameActivity.frontendRevision = 1;
        ShadowGameActivity.frontendMenu = new String[] {"1", "Main menu", "", "0", "1", "0", "0",
                "0", "0", "", "", "", "", "", "", "0", "", "", "Continue", "New game", "Load game",
                "Options", "Quit"};
        GameActivityTest.ticks(3);
        show("game", GameActivityTest.controller.get().getWindow().getDecorView());
    }
}
