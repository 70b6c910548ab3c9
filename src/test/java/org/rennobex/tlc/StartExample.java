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
 * would open it, draws the screen to target/launcher.png and prints the texts on it.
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
    }
}
