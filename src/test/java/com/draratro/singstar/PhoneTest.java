package com.draratro.singstar;

import android.app.Activity;

import console.Console;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A phone on the console stand-in's network: the app, started as a returning user, and the
 * console, started by the test. Both are closed after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {

    protected static final String CONSOLE = "Living Room Console";

    protected Console console;
    protected ActivityController<? extends Activity> controller;
    protected Activity activity;

    protected void startConsole(Console.Settings settings) throws Exception {
        console = new Console(settings.name(CONSOLE));
        console.start();
    }

    protected void startApp() throws Exception {
        controller = Screens.launchReturning();
        activity = controller.get();
    }

    /** Taps the mic button, waits for the console's row and taps it. */
    protected void connect() {
        Screens.tapMicButton(activity);
        if (!Screens.waitForText(activity, CONSOLE, 10000)) {
            throw new AssertionError("the console is not listed");
        }
        Screens.tapText(activity, CONSOLE);
    }

    /** Connects to a console that accepts the phone at once, and waits for the main menu. */
    protected void toTheMainMenu(Console.Settings settings) throws Exception {
        startConsole(settings.mode(Console.Mode.ACCEPT));
        startApp();
        connect();
        if (!Screens.waitFor(() -> Screens.screen(activity) == ApplicationController.Screen.MAINMENU, 6000)) {
            throw new AssertionError("the main menu does not show");
        }
        Screens.idle(1500);
    }

    protected String text(int id) {
        return activity.getString(id);
    }

    @After
    public void closePhoneAndConsole() {
        if (controller != null) {
            Screens.close(controller);
        }
        if (console != null) {
            console.close();
        }
    }
}
