package org.rennobex.tlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import java.util.concurrent.TimeUnit;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    static ActivityController<GameActivity> controller;

    /** Starts the game screen as the launcher does, with its window focused so the poll runs. */
    static GameActivity start(String gameDirectory) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
        if (gameDirectory != null) intent.putExtra(LauncherActivity.GAME_DIRECTORY, gameDirectory);
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        return controller.get();
    }

    /** Lets the 80 ms poll run the given number of times. */
    static void ticks(int count) {
        for (int i = 0; i < count; i++) ShadowLooper.idleMainLooper(80, TimeUnit.MILLISECONDS);
    }

    static List<String> calls(String method) {
        return ShadowGameActivity.calls(method);
    }

    @Test
    public void launcherSettingsReachTheEngineAsItsCommandLine() {
        LaunchPreferences preferences = new LaunchPreferences(RuntimeEnvironment.getApplication());
        preferences.setOutput(75, true, 40, true, new DisplayOptions(3, 5, 2, true));
        preferences.setGameplayFov(100);
        preferences.queueAudio(12);
        preferences.queueGraphics(34);
        preferences.setPreferOpenSLES(true);
        ShadowLog.clear();
        start("/storage/usb/game");
        List<String> logged = ShadowLog.getLogsForTag("SDL").stream().map(item -> item.msg).toList();
        assertEquals(List.of("load library SDL3", "load library fable",
                "main arguments: --render-scale=75 --render-resolution=720 --render-aspect=5"
                        + " --fps-limit=60 --fps-counter=1 --gameplay-fov=100 --launcher-audio=12"
                        + " --launcher-graphics=34 --prefer-opensles=1"
                        + " --game-directory=/storage/usb/game"), logged);
    }
}
