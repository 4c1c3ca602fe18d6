/*
 * Follows the app into the tutorial activity and back: on the first launch, from the question-mark
 * button, and from the main menu's Help. The tutorial's controller is kept in a field beside the
 * main one. follow waits for the current activity to finish and starts the next one. pageText and
 * dot read the pager's current page and its full dot. The teardown closes the tutorial if a test
 * left it open.
 */
package com.draratro.singstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratro.singstar.ApplicationController.Screen;

import console.Console;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The tutorial: shown on the first run, and from the "?" and the main menu's Help. */
public class HelpTest extends PhoneTest {

    /**
     * Set by follow while the tutorial is shown; null once backFromTheTutorial returns.
     */
    private ActivityController<? extends Activity> tutorial;

    /** Follows the shown screen's move to the tutorial, or back from it. */
    private ActivityController<? extends Activity> follow(ActivityController<? extends Activity> from) throws Exception {
        // The move is detected by the old activity finishing; the activity it started is then
        // brought up from it.
        assertTrue(Screens.waitFor(() -> from.get().isFinishing(), 10000));
        return Screens.startNext(from);
    }

    private ViewPager pager() {
        return (ViewPager) tutorial.get().findViewById(R.id.pager);
    }

    /** The text of the page the pager has come to; its scroll settles as the screen draws. */
    private String pageText() {
        for (int i = 0; i < pager().getChildCount(); i++) {
            View page = pager().getChildAt(i);
            // The current page is the child whose left edge equals currentItem times the pager
            // width. For example, item 2 on a 720 px pager starts at 1440. The child index is not
            // used.
            if (page.getLeft() == pager().getCurrentItem() * pager().getWidth()) {
                return ((TextView) page.findViewById(android.R.id.text1)).getText().toString();
            }
        }
        // null when no child sits at the current item's place.
        return null;
    }

    /** The page whose dot is full. */
    private int dot() {
        int[] dots = { R.id.pageEntry1, R.id.pageEntry2, R.id.pageEntry3, R.id.pageEntry4, R.id.pageEntry5 };
        for (int page = 0; page < dots.length; page++) {
            ImageView dot = (ImageView) tutorial.get().findViewById(dots[page]);
            // Drawables from the same resource share a ConstantState, so comparing these tells the
            // full dot from the empty ones.
            if (dot.getDrawable().getConstantState().equals(tutorial.get().getResources().getDrawable(R.drawable.circle_full).getConstantState())) {
                return page;
            }
        }
        // -1 when no dot is full.
        return -1;
    }

    private void swipeToTheNextPage() {
        // A leftward drag of 80% of the width turns to the next page. The idle lets the pager
        // settle.
        Screens.drag(pager(), -0.8f * pager().getWidth(), 0);
        Screens.idle(1000);
    }

    /** Back from the tutorial: the main screen starts again, on the screen the user came from. */
    private void backFromTheTutorial() throws Exception {
        // The main screen returns as a new controller, so both fields are replaced. Clearing
        // tutorial keeps the teardown from closing it.
        controller = follow(tutorial);
        activity = controller.get();
        tutorial = null;
    }

    @Override
    public void closePhoneAndConsole() {
        if (tutorial != null) {
            // The tutorial is closed before the main activity and console in super.
            Screens.close(tutorial);
        }
        super.closePhoneAndConsole();
    }

    @Test
    public void firstRunShowsTheTutorialAfterTheLogoAndLaterRunsDoNot() throws Exception {
        Screens.wifiOnLoopback();
        controller = Screens.launch();
        activity = controller.get();
        // On the first run, the logo screen finishes into the tutorial by itself.
        tutorial = follow(controller);
        assertTrue(tutorial.get() instanceof HelpScreenActivity);
        Screens.tapText(tutorial.get(), text(R.string.ID_HELP_SKIP));
        backFromTheTutorial();
        assertTrue(Screens.waitFor(() -> Screens.screen(activity) == Screen.DISCOVERY, 5000));

        // Destroying and launching again counts as a later run.
        controller.pause().stop().destroy();
        controller = Screens.launch();
        activity = controller.get();
        Screens.idle(5000);
        assertFalse(activity.isFinishing());
        // After 5 s, the activity has not finished and has started nothing, so no tutorial
        // follows.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void questionMarkOpensFivePagesThatTurnByThemselvesAndByHand() throws Exception {
        startApp();
        Screens.tap(activity.findViewById(R.id.imageButton1));
        tutorial = follow(controller);
        assertEquals(5, pager().getAdapter().getCount());
        assertEquals(0, dot());
        assertEquals(text(R.string.ID_HELP_USE_DEVICE_AS_MIC), pageText());

        // Up to 9 s for the pager to turn by itself from page 0 to page 1.
        assertTrue(Screens.waitFor(() -> pager().getCurrentItem() == 1, 9000));
        assertEquals(1, dot());
        assertEquals(text(R.string.ID_HELP_NEED_SYSTEM), pageText());
        swipeToTheNextPage();
        assertEquals(2, pager().getCurrentItem());
        assertEquals(2, dot());

        // Back leaves the tutorial for discovery, where startApp had left the app.
        Screens.pressBack(tutorial.get());
        backFromTheTutorial();
        assertTrue(Screens.waitFor(() -> Screens.screen(activity) == Screen.DISCOVERY, 5000));
    }

    @Test
    public void helpFromTheMainMenuContinuesBackToTheMainMenu() throws Exception {
        toTheMainMenu(new Console.Settings());
        Screens.tapText(activity, text(R.string.ID_HELP_BUTTON));
        tutorial = follow(controller);
        // Four swipes take the pager from page 0 to page 4, the last of the five.
        for (int page = 1; page < 5; page++) {
            swipeToTheNextPage();
        }
        assertEquals(4, dot());
        // The last page offers Continue instead of the Skip tapped on the first run.
        Screens.tapText(tutorial.get(), text(R.string.ID_CONTINUE_BUTTON));
        backFromTheTutorial();
        assertTrue(Screens.waitFor(() -> Screens.screen(activity) == Screen.MAINMENU, 6000));
        assertTrue(Screens.waitForText(activity, text(R.string.ID_MICROPHONE_BUTTON), 5000));
        // The detour through the tutorial keeps the console connection.
        assertTrue(console.isPhoneConnected());
    }
}
