package com.draratro.singstar;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Starts the app under Robolectric, as the README's start command: launches the manifest's
 * launcher activity on the loopback Wi-Fi, as a returning user who has seen the tutorial, runs
 * it for a few seconds and saves the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Screens.wifiOnLoopback();
        RuntimeEnvironment.getApplication().getSharedPreferences("hasRunBefore", 0).edit().putBoolean("hasRun", true).commit();
        Activity activity = Screens.launch().get();
        Screens.idle(Long.getLong("start.seconds", 4) * 1000);
        File file = Screens.save(activity, "target/screen.png");
        System.out.println("Screenshot: " + file);
    }
}
