/*
 * Tests the discovery screen: consoles appearing in and dropping from the list, a search restarted
 * after a resume or a Wi-Fi change, and the no-games panel when connectivity goes. Other tests
 * drive parts of the discovery UI without the screen: a server-list row, the discovery handler
 * after it is destroyed, and the slide animation of rows. One helper builds an adapter for a
 * single server. Another measures where a view is drawn, adding in any animation it still holds.
 */
package com.draratro.singstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.draratro.singstar.network.DiscoveryServerData;
import com.ralverio.companionutil.CompanionUtilServerGridAdapter;
import com.ralverio.companionutil.DiscoveryAnimationHandler;

import console.Console;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/** The search for consoles on the discovery screen. */
public class DiscoveryTest extends PhoneTest {

    /**
     * Polls for up to 10 s until the error panel's text equals the no-games string. Any other
     * error text counts as not found.
     */
    private boolean noGamesFound() {
        return Screens.waitFor(() -> text(R.string.ID_NO_GAMES_FOUND_SYSTEM).equals(Screens.errorPanel(activity)), 10000);
    }

    @Test
    public void listsAnsweringConsolesDropsSilentOnesAndTriesAgain() throws Exception {
        startApp();
        Screens.tapMicButton(activity);
        // No console is running yet, so the first search after the mic tap finds nothing.
        assertTrue(noGamesFound());

        startConsole(new Console.Settings());
        // Try Again reruns the search, which now reaches the console started just before.
        Screens.tapText(activity, text(R.string.ID_TRY_AGAIN));
        assertTrue(Screens.waitForText(activity, CONSOLE, 10000));

        console.close();
        // The closed console must leave the list, and it may take up to 15 s to go.
        assertTrue(Screens.waitFor(() -> !Screens.shows(activity, CONSOLE), 15000));
    }

    @Test
    public void searchAfterAResumeListsNewConsolesAndDropsGoneOnes() throws Exception {
        try (Console porch = new Console(new Console.Settings().name("Porch Console").address("127.0.0.3"))) {
            porch.start();
            startApp();
            Screens.tapMicButton(activity);
            assertTrue(Screens.waitForText(activity, "Porch Console", 10000));
            // The consoles are swapped while the activity is stopped, so only the search after the
            // resume can list the new one and drop the old one.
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
        // WifiInfo reports an SSID in double quotes, hence the escaped quotes. The change while
        // paused makes the network look different on resume.
        shadowOf(wifi.getConnectionInfo()).setSSID("\"Other\"");
        console.close();
        controller.start().resume();
        // The old entry must go within 5 s, before any new console exists to be found.
        assertTrue(Screens.waitFor(() -> !Screens.shows(activity, CONSOLE), 5000));

        startConsole(new Console.Settings());
        // The restarted search keeps running and picks up a console that starts later.
        assertTrue(Screens.waitForText(activity, CONSOLE, 10000));
    }

    @Test
    public void losingTheWifiWhileSearchingShowsNoGamesFound() throws Exception {
        startConsole(new Console.Settings());
        startApp();
        Screens.tapMicButton(activity);
        assertTrue(Screens.waitForText(activity, CONSOLE, 10000));
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the connectivity broadcast tells the app the Wi-Fi went. The
        // panel must follow within 4 s.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Screens.waitFor(() -> text(R.string.ID_NO_GAMES_FOUND_SYSTEM).equals(Screens.errorPanel(activity)), 4000));
    }

    @Test
    public void aSelectedConsoleShowsABlackCheckMark() throws Exception {
        CompanionUtilServerGridAdapter rows = rows(true);
        // A null convertView makes the adapter build a fresh row. A throwaway ListView serves as
        // its parent.
        ImageView checkMark = rows.getView(0, null, new ListView(RuntimeEnvironment.getApplication())).findViewById(R.id.check_mark);
        // A selected row tints its check mark black over the mark's own pixels (SRC_ATOP).
        assertEquals(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP), checkMark.getColorFilter());
    }

    /** The discovery screen's rows for one console, selected or not. */
    private CompanionUtilServerGridAdapter rows(boolean selected) {
        Context app = RuntimeEnvironment.getApplication();
        DiscoveryServerData server = new DiscoveryServerData("127.0.0.2", CONSOLE, 12000, "console", 0, "console-1");
        server.setSelected(selected);
        ArrayList<DiscoveryServerData> servers = new ArrayList<DiscoveryServerData>();
        servers.add(server);
        // The enable callback does nothing here.
        return new CompanionUtilServerGridAdapter(app.getResources(), app,
                R.layout.com_ralverio_companionutil_layout_column_grid, servers, app.getAssets(), 1000, enable -> { }, 600);
    }

    @Test
    public void aRefreshAfterTheDiscoveryHandlerWentIsDropped() throws Exception {
        // The handler class is reached by name through reflection and built with its first
        // declared constructor. Only the row adapter among its twelve arguments is a real object.
        Constructor<?> make = Class.forName("com.ralverio.companionutil.CompanionUtilDiscoveryHandler").getDeclaredConstructors()[0];
        make.setAccessible(true);
        Handler handler = (Handler) make.newInstance(1000, null, null, 0f, null, null, 0f, null, 0f, 0f, rows(false), null);
        Method onDestroy = handler.getClass().getMethod("onDestroy");
        onDestroy.setAccessible(true);
        // After onDestroy, a message is queued and the main looper is drained. The test passes if
        // handling the message throws nothing.
        onDestroy.invoke(handler);
        handler.sendEmptyMessage(2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Where a view is drawn: its place, its translation and that of an animation it still holds. */
    private static float drawnTop(View view) {
        // Position plus translation. An animation that is still attached adds its own Y shift,
        // sampled at the current animation time.
        float top = view.getTop() + view.getTranslationY();
        if (view.getAnimation() != null) {
            Transformation held = new Transformation();
            view.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), held);
            float[] matrix = new float[9];
            // The transformation's 3x3 matrix holds the Y shift at MTRANS_Y.
            held.getMatrix().getValues(matrix);
            top += matrix[Matrix.MTRANS_Y];
        }
        return top;
    }

    @Test
    public void eachSlideMovesTheRowsUpByOneStepAndTheyStayThere() throws Exception {
        startApp();
        ScrollView scroll = new ScrollView(activity);
        RelativeLayout rows = new RelativeLayout(activity);
        // The rows sit in a RelativeLayout inside a ScrollView. This is attached to the content
        // view so it is laid out like the screen's own list.
        scroll.addView(rows);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(scroll,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        DiscoveryAnimationHandler slides = new DiscoveryAnimationHandler(rows, scroll, activity, 1000, new HashMap<Integer, RelativeLayout>());
        // Height 1000: the first slide is 142 px, each later one 89.
        slides.addNewEntryToDiscovery(1);
        slides.addDiscoveryItems();
        // 1.5 s lets each slide finish. The second check, -231 = -142 - 89, shows the first
        // slide's offset stays and the second adds one step.
        Screens.idle(1500);
        assertEquals(-142f, drawnTop(rows), 0f);
        slides.addNewEntryToDiscovery(2);
        slides.addDiscoveryItems();
        Screens.idle(1500);
        assertEquals(-231f, drawnTop(rows), 0f);
    }
}
