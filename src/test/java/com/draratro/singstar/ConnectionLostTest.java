/*
 * Drives the app against a console that stops answering: from the main menu, while the app is
 * stopped, and on the code-entry screen. Each test silences the console and waits for the
 * connection-lost panel. Two tests share a helper that checks the panel and its blur, taps
 * Continue, and connects again once the console answers. The third test stops and restarts the app
 * with the panel up and counts the analytics events logged.
 */
package com.draratro.singstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.draratro.singstar.ApplicationController.Screen;
import com.draratro.singstar.anim.CustomBlurClipDrawable;

import console.Console;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The console going silent, as when it is switched off or leaves the network. */
public class ConnectionLostTest extends PhoneTest {

    /** The blurred screen with the connection-lost panel; Continue leads back to discovery, from where the console connects again. */
    private void continueFromTheLostConnection(long ms) {
        // The panel is looked up once and polled. Waiting for the Continue text as well means the
        // button is shown before it is tapped below.
        View panel = activity.findViewById(R.id.mainErrorMessageLayout);
        assertTrue(Screens.waitFor(() -> panel.isShown() && Screens.shows(activity, text(R.string.ID_CONTINUE_BUTTON)), ms));
        assertTrue(Screens.shows(activity, text(R.string.ID_CONNECTION_LOST_TITLE)));
        // A drawable's level runs from 0 to 10000, so this asks for at least one shown blur image
        // set to its full level.
        assertTrue(!Screens.shown(activity.getWindow().getDecorView(), ImageView.class,
                view -> view.getDrawable() instanceof CustomBlurClipDrawable && view.getDrawable().getLevel() == 10000).isEmpty());

        Screens.tapText(activity, text(R.string.ID_CONTINUE_BUTTON));
        assertTrue(Screens.waitFor(() -> Screens.screen(activity) == Screen.DISCOVERY, 6000));
        // The stop is awaited while the console is still silent, so the reconnection below starts
        // from a stopped network and not the lost one.
        assertTrue("the lost connection's network has stopped",
                Screens.waitFor(() -> !((ApplicationController) activity.getApplication()).isNetworkRunning(), 3000));
        // The console must answer again before connect() can reach it.
        console.setSilent(false);
        connect();
        // Both sides must agree: the app on the main menu and the console seeing the phone
        // connected.
        assertTrue(Screens.waitFor(() -> Screens.screen(activity) == Screen.MAINMENU && console.isPhoneConnected(), 8000));
    }

    @Test
    public void silentConsoleBlursTheScreenAndContinueGoesBackToDiscovery() throws Exception {
        toTheMainMenu(new Console.Settings());
        console.setSilent(true);
        // The long 25 s wait gives the foreground app time to notice the silence by itself.
        continueFromTheLostConnection(25000);
    }

    @Test
    public void connectionLostOnCodeEntryWhileThePhoneWasAwayIsHandledOnce() throws Exception {
        // A code on the console makes the phone stop on PIN entry instead of going on to the main
        // menu.
        startConsole(new Console.Settings().code("1234"));
        startApp();
        connect();
        assertTrue(Screens.waitFor(() -> Screens.screen(activity) == Screen.PIN_ENTRY, 8000));
        Screens.idle(1000);
        // The activity is stopped before the silence, so the whole 20 s loss happens while the
        // phone is away.
        controller.pause().stop();
        console.setSilent(true);
        Screens.idle(20000);
        controller.restart().resume();
        View panel = activity.findViewById(R.id.mainErrorMessageLayout);
        assertTrue(Screens.waitFor(() -> panel.isShown() && Screens.shows(activity, text(R.string.ID_CONTINUE_BUTTON)), 5000));

        // A second stop and restart with the panel still up must not report the loss again.
        controller.pause().stop();
        controller.restart().resume();
        Screens.idle(1000);
        // Exactly one EasyTracker log line carries the ConnectionLost event, so the return and the
        // later restart count once between them.
        assertEquals(1, ShadowLog.getLogsForTag("EasyTracker").stream().filter(log -> log.msg.contains("&ea=ConnectionLost")).count());
    }

    @Test
    public void connectionLostWhileThePhoneWasAwayShowsOnItsReturn() throws Exception {
        toTheMainMenu(new Console.Settings());
        controller.pause().stop();
        console.setSilent(true);
        Screens.idle(20000);
        // Only 5 s here: on its return the app should already know the connection went.
        controller.restart().resume();
        continueFromTheLostConnection(5000);
    }
}
