/*
 * Each test sets up a test console to challenge, accept, refuse or stay silent, starts the app and
 * connects. It then waits for the screen or error panel that answer leads to. The later tests also
 * check that after a refusal, silence or a taken port the app stays on discovery and a second tap
 * on the console still works.
 */
package com.draratro.singstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draratro.singstar.ApplicationController.Screen;

import console.Console;

import org.junit.Test;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/** Tapping a console in the list connects to it; its answer decides the next screen. */
public class ConnectTest extends PhoneTest {

    @Test
    public void consoleThatAsksForACodeBringsCodeEntry() throws Exception {
        startConsole(new Console.Settings().mode(Console.Mode.CHALLENGE));
        startApp();
        connect();
        assertTrue(Screens.waitFor(() -> Screens.screen(activity) == Screen.PIN_ENTRY, 6000));
        assertTrue(Screens.waitForText(activity, text(R.string.ID_ENTER_CODE_MESSAGE), 3000));
    }

    @Test
    public void consoleThatAcceptsBringsTheMainMenu() throws Exception {
        startConsole(new Console.Settings().mode(Console.Mode.ACCEPT));
        startApp();
        connect();
        assertTrue(Screens.waitFor(() -> Screens.screen(activity) == Screen.MAINMENU, 6000));
        assertTrue(Screens.waitForText(activity, text(R.string.ID_MICROPHONE_BUTTON), 3000));
        assertTrue(console.isPhoneConnected());
        // This scans every live thread, so any thread whose class name ends in
        // $DiscoveryQueueThread that is still running after the wait fails the test.
        assertTrue("the discovery screen's worker ends", Screens.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getName().endsWith("$DiscoveryQueueThread")), 2000));
    }

    @Test
    public void tooManyDevicesShowsItsPanel() throws Exception {
        startConsole(new Console.Settings().refuse(0));
        startApp();
        connect();
        assertTrue(Screens.waitFor(() -> text(R.string.ID_TOO_MANY_DEVICES).equals(Screens.errorPanel(activity)), 6000));
        // A refusal must leave the app on discovery, with only the panel changing.
        assertEquals(Screen.DISCOVERY, Screens.screen(activity));
    }

    @Test
    public void updateRequiredShowsItsPanel() throws Exception {
        startConsole(new Console.Settings().refuse(2));
        startApp();
        connect();
        assertTrue(Screens.waitFor(() -> text(R.string.ID_UPDATE_NEEDED_APP_STORE).equals(Screens.errorPanel(activity)), 6000));
        assertEquals(Screen.DISCOVERY, Screens.screen(activity));
    }

    @Test
    public void aRefusalWithoutAPanelLetsTheNextRefusalShowItsPanel() throws Exception {
        // The same settings object is kept so that the second refusal's code can be changed in
        // place below.
        Console.Settings settings = new Console.Settings().refuse(ConnectionErrorCodes.ERROR_INVALID_IDENTIFIER);
        startConsole(settings);
        startApp();
        connect();
        // Waits out the first refusal, which is expected to show no panel, before checking that
        // the app stayed on discovery.
        Screens.idle(6000);
        assertEquals(Screen.DISCOVERY, Screens.screen(activity));

        settings.errorCode = ConnectionErrorCodes.ERROR_TOO_MANY_CONNECTIONS;
        Screens.tapText(activity, CONSOLE);
        assertTrue(Screens.waitFor(() -> text(R.string.ID_TOO_MANY_DEVICES).equals(Screens.errorPanel(activity)), 6000));
    }

    @Test
    public void noAnswerGoesBackToTheListAndTheConsoleCanBeTappedAgain() throws Exception {
        startConsole(new Console.Settings().mode(Console.Mode.ACCEPT));
        startApp();
        // The console is silenced only after the app starts, and the list must still show it once
        // the connect attempt gets no answer.
        console.setSilent(true);
        connect();
        Screens.idle(6000);
        assertEquals(Screen.DISCOVERY, Screens.screen(activity));
        assertTrue(Screens.shows(activity, CONSOLE));

        console.setSilent(false);
        Screens.tapText(activity, CONSOLE);
        assertTrue(Screens.waitFor(() -> Screens.screen(activity) == Screen.MAINMENU, 6000));
    }

    @Test
    public void phoneWhoseGamePortIsTakenStopsItsNetworkAndCanTryAgain() throws Exception {
        startConsole(new Console.Settings().mode(Console.Mode.ACCEPT));
        startApp();
        try (DatagramSocket otherApp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 12000))) {
            connect();
            Screens.idle(6000);
            assertEquals(Screen.DISCOVERY, Screens.screen(activity));
            // The failed attempt must also stop the app's network, as seen through
            // isNetworkRunning.
            assertTrue("the failed connection's network has stopped",
                    Screens.waitFor(() -> !((ApplicationController) activity.getApplication()).isNetworkRunning(), 3000));
        }
        Screens.tapText(activity, CONSOLE);
        assertTrue(Screens.waitFor(() -> Screens.screen(activity) == Screen.MAINMENU, 6000));
    }
}
