/*
 * Launches the app under Robolectric with Wi-Fi on loopback and checks that it opens on the
 * discovery screen, with the discovery fragment in the container and visible.
 */
package com.draratro.singstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;

import com.ralverio.companionutil.CompanionUtilDiscoveryCallbackFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsFromTheManifestOnTheDiscoveryScreen() throws Exception {
        Screens.wifiOnLoopback();
        Activity activity = Screens.launch().get();
        Screens.idle(1000);

        // The screen is read from the application, so it must be an ApplicationController.
        assertTrue(activity.getApplication() instanceof ApplicationController);
        assertEquals(ApplicationController.Screen.DISCOVERY, ((ApplicationController) activity.getApplication()).getCurrentScreen());
        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.fragment_container_controller);
        assertTrue(shown instanceof CompanionUtilDiscoveryCallbackFragment);
        // isShown also requires every ancestor to be visible, not just this view.
        assertTrue(shown.getView().isShown());
    }
}
