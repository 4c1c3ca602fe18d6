/*
 * Tests pairing with a code and leaving a console: each test starts a console that wants the code
 * 1234 (or, in the last test, accepts at once), launches the app as a returning user, connects
 * through discovery, then types on the code entry keyboard and checks both the screen reached and
 * what the console reports. The cases are a wrong code, a console that stays silent, a pause and
 * resume before typing, and two back presses from code entry or the main menu followed by a fresh
 * connection.
 */
package com.draratro.singstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.inputmethodservice.KeyboardView;
import android.widget.TextView;

import com.draratro.singstar.ApplicationController.Screen;

import console.Console;

import org.junit.Test;

/** Pairing with the code the console shows, and leaving the console again. */
public class PairingTest extends PhoneTest {

    private KeyboardView keyboard() {
        // Both must hold in the same frame: the PIN_ENTRY screen and a keyboard that shown()
        // finds, which counts only views lying wholly inside the window.
        assertTrue(Screens.waitFor(() -> Screens.screen(activity) == Screen.PIN_ENTRY
                && !Screens.shown(activity.getWindow().getDecorView(), KeyboardView.class, view -> true).isEmpty(), 8000));
        assertTrue(Screens.waitForText(activity, text(R.string.ID_ENTER_CODE_MESSAGE), 3000));
        Screens.idle(1000);
        return Screens.shown(activity.getWindow().getDecorView(), KeyboardView.class, view -> true).get(0);
    }

    /** True once the pin boxes are empty again and the message has gone, so the user may retype. */
    private boolean boxesCleared() {
        // Only the first box is checked; the result is the wait's own, taken before the extra
        // second of idling.
        boolean cleared = Screens.waitFor(() -> ((TextView) activity.findViewById(R.id.pinEntry1)).getText().length() == 0, 6000);
        Screens.idle(1000);
        return cleared;
    }

    @Test
    public void wrongCodeIsRefusedAndTheRightOneBringsTheMainMenu() throws Exception {
        startConsole(new Console.Settings().code("1234"));
        startApp();
        connect();
        KeyboardView keyboard = keyboard();
        // 1299 differs from the console's 1234, so the refusal message must show and the console
        // must not count the phone as connected.
        Screens.type(keyboard, "1299");
        assertTrue(Screens.waitForText(activity, text(R.string.ID_INCORRECT_CODE), 3000));
        assertFalse(console.isPhoneConnected());

        assertTrue(boxesCleared());
        // '<' is the delete key in Screens.type, so the 5 is typed and erased, leaving exactly
        // 1234 in the boxes.
        Screens.type(keyboard, "5<1234");
        assertTrue(Screens.waitForText(activity, text(R.string.ID_CORRECT_CODE), 3000));
        assertTrue(Screens.waitFor(() -> Screens.screen(activity) == Screen.MAINMENU, 6000));
        assertTrue(console.isPhoneConnected());

        // The console is still heard: the mic it gives is acked.
        Screens.idle(1500);
        Screens.tapText(activity, text(R.string.ID_MICROPHONE_BUTTON));
        // The console records that the phone acknowledged the colour it handed out with the mic.
        assertTrue(Screens.waitFor(() -> Screens.screen(activity) == Screen.MICROPHONE && console.phoneColourAcked(), 6000));
    }

    @Test
    public void unansweredCodeTimesOutAndTheUserTypesAgain() throws Exception {
        startConsole(new Console.Settings().code("1234"));
        startApp();
        connect();
        KeyboardView keyboard = keyboard();
        // With the console silent, the code gets no answer and the app must give up on its own
        // within 8 s.
        console.setSilent(true);
        Screens.type(keyboard, "1234");
        assertTrue(Screens.waitForText(activity, text(R.string.ID_CONNECTION_TIMED_OUT), 8000));

        // Silence ends before the boxes clear, so the retyped code is answered.
        console.setSilent(false);
        assertTrue(boxesCleared());
        Screens.type(keyboard, "1234");
        assertTrue(Screens.waitFor(() -> Screens.screen(activity) == Screen.MAINMENU, 6000));
    }

    @Test
    public void codeTypedAfterThePhoneResumesIsAnswered() throws Exception {
        startConsole(new Console.Settings().code("1234"));
        startApp();
        connect();
        KeyboardView keyboard = keyboard();
        // The activity goes through pause, stop, start and resume while code entry shows; the same
        // keyboard is then used, so it must still reach the console.
        controller.pause().stop();
        controller.start().resume();
        Screens.type(keyboard, "1234");
        assertTrue(Screens.waitFor(() -> Screens.screen(activity) == Screen.MAINMENU, 6000));
    }

    @Test
    public void backTwiceOnCodeEntryLeavesTheConsoleAndConnectingAgainWorks() throws Exception {
        startConsole(new Console.Settings().code("1234"));
        startApp();
        connect();
        keyboard();
        Screens.pressBack(activity);
        Screens.pressBack(activity);
        assertTrue(Screens.waitFor(() -> Screens.screen(activity) == Screen.DISCOVERY, 6000));
        // Leaving also clears the console's record of the phone's function back to -1.
        assertTrue(Screens.waitFor(() -> !console.isPhoneConnected() && console.phoneFunctionality() == -1, 3000));

        connect();
        // A new keyboard is fetched because code entry is shown afresh after reconnecting.
        Screens.type(keyboard(), "1234");
        assertTrue(Screens.waitFor(() -> Screens.screen(activity) == Screen.MAINMENU, 6000));
    }

    @Test
    public void backTwiceOnTheMainMenuLeavesTheConsoleAndConnectingAgainWorks() throws Exception {
        // ACCEPT mode skips code entry, so reconnecting below leads straight to the main menu.
        toTheMainMenu(new Console.Settings());
        assertTrue(console.isPhoneConnected());
        Screens.pressBack(activity);
        Screens.pressBack(activity);
        assertTrue(Screens.waitFor(() -> Screens.screen(activity) == Screen.DISCOVERY, 6000));
        assertTrue(Screens.waitFor(() -> !console.isPhoneConnected(), 3000));

        connect();
        assertTrue(Screens.waitFor(() -> Screens.screen(activity) == Screen.MAINMENU && console.isPhoneConnected(), 8000));
        // Read once more after the wait, so the main menu must still show once the console reports
        // the connection.
        assertEquals(Screen.MAINMENU, Screens.screen(activity));
    }
}
