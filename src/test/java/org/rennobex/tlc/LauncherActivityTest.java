package org.rennobex.tlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(texts(group.getChildAt(i)));
        }
        return found;
    }

    @Test
    public void opensWithEveryButtonAndAsksForTheGameFolder() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        List<String> shown = texts(launcher.getWindow().getDecorView());
        for (String label : new String[] {"Play", "Game data folder", "Settings", "Telegram",
                "Last session log", "Licenses"}) {
            assertTrue(label + " in " + shown, shown.contains(label));
        }
        assertTrue(shown.toString(), shown.stream().anyMatch(text ->
                text.startsWith("Select the folder containing") && text.endsWith("the data directory.")));
    }
}
