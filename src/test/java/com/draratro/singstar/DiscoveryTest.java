package com.draratro.singstar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import console.Console;

import org.junit.Test;

/** The search for consoles on the discovery screen. */
public class DiscoveryTest extends PhoneTest {

    private boolean noGamesFound() {
        return Screens.waitFor(() -> text(R.string.ID_NO_GAMES_FOUND_SYSTEM).equals(Screens.errorPanel(activity)), 10000);
    }

    @Test
    public void listsAnsweringConsolesDropsSilentOnesAndTriesAgain() throws Exception {
        startApp();
        Screens.tapMicButton(activity);
        assertTrue(noGamesFound());

        startConsole(new Console.Settings());
        Screens.tapText(activity, text(R.string.ID_TRY_AGAIN));
        assertTrue(Screens.waitForText(activity, CONSOLE, 10000));

        console.close();
        assertTrue(Screens.waitFor(() -> !Screens.shows(activity, CONSOLE), 15000));
    }

    @Test
    public void searchAfterAResumeListsNewConsolesAndDropsGoneOnes() throws Exception {
        try (Console porch = new Console(new Console.Settings().name("Porch Console").address("127.0.0.3"))) {
            porch.start();
            startApp();
            Screens.tapMicButton(activity);
            assertTrue(Screens.waitForText(activity, "Porch Console", 10000));
            controller.pause().stop();
            porch.close();
            startConsole(new Console.Settings());
            controller.start().resume();

            assertTrue(Screens.waitForText(activity, CONSOLE, 10000));
            assertTrue(Screens.waitFor(() -> !Screens.shows(activity, "Porch Console"), 15000));
        }
    }

    @Test
    public void searchStartsAgainWhenTheWifiChangedWhilePaused() throws Exception {
        startConsole(new Console.Settings());
        startApp();
        Screens.tapMicButton(activity);
        assertTrue(Screens.waitForText(activity, CONSOLE, 10000));

        controller.pause().stop();
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setSSID("\"Other\"");
        console.close();
        controller.start().resume();
        assertTrue(Screens.waitFor(() -> !Screens.shows(activity, CONSOLE), 5000));

        startConsole(new Console.Settings());
        assertTrue(Screens.waitForText(activity, CONSOLE, 10000));
    }

    @Test
    public void losingTheWifiWhileSearchingShowsNoGamesFound() throws Exception {
        startConsole(new Console.Settings());
        startApp();
        Screens.tapMicButton(activity);
        assertTrue(Screens.waitForText(activity, CONSOLE, 10000));
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Screens.waitFor(() -> text(R.string.ID_NO_GAMES_FOUND_SYSTEM).equals(Screens.errorPanel(activity)), 4000));
    }
}
