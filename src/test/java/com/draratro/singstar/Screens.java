package com.draratro.singstar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Runs the app as a phone would: from its manifest's launcher activity, on a Wi-Fi network
 * that is this machine's loopback, driving the main looper while the app's own threads run.
 */
public final class Screens {

    private Screens() {
    }

    /** The emulated Wi-Fi holds 127.0.0.1, so discovery broadcasts to 127.255.255.255. */
    public static void wifiOnLoopback() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setSSID("\"Home\"");
        shadowOf(info).setMacAddress("02:00:00:00:00:00");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Starts the manifest's launcher activity and gives its window the first focus. Frames come
     * every 16 ms of the looper's clock, so the app's endless spinner animations let it idle.
     */
    public static ActivityController<? extends Activity> launch() throws Exception {
        ShadowChoreographer.setPostFrameCallbackDelay(16);
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
        focus(controller);
        return controller;
    }

    /** Gives the resumed activity's window, once laid out, the focus: the phone shows it now. */
    private static void focus(ActivityController<? extends Activity> controller) {
        idle(100);
        controller.windowFocusChanged(true);
        top = controller.get();
    }

    /** Starts the app as a returning user, who has seen the tutorial, on the loopback Wi-Fi. */
    public static ActivityController<? extends Activity> launchReturning() throws Exception {
        wifiOnLoopback();
        RuntimeEnvironment.getApplication().getSharedPreferences("hasRunBefore", 0).edit().putBoolean("hasRun", true).commit();
        ActivityController<? extends Activity> controller = launch();
        idle(3000);
        return controller;
    }

    /** Taps the discovery screen's phone-as-mic button, once it shows, which starts the search. */
    public static void tapMicButton(Activity activity) {
        if (!waitFor(() -> activity.findViewById(R.id.overall_layout) != null
                && !shown(activity.findViewById(R.id.overall_layout), android.widget.ImageButton.class, View::isEnabled).isEmpty(), 10000)) {
            throw new AssertionError("the mic button does not show");
        }
        idle(500);
        tap(shown(activity.findViewById(R.id.overall_layout), android.widget.ImageButton.class, View::isEnabled).get(0));
    }

    public static ApplicationController.Screen screen(Activity activity) {
        return ((ApplicationController) activity.getApplication()).getCurrentScreen();
    }

    public static boolean shows(Activity activity, String text) {
        return !shown(activity.getWindow().getDecorView(), TextView.class, view -> text.equals(view.getText().toString())).isEmpty();
    }

    public static boolean waitForText(Activity activity, String text, long ms) {
        return waitFor(() -> shows(activity, text), ms);
    }

    /** Taps the text once it shows whole, within 5 s. */
    public static void tapText(Activity activity, String text) {
        if (!waitForText(activity, text, 5000)) {
            throw new AssertionError("\"" + text + "\" does not show");
        }
        tap(shown(activity.getWindow().getDecorView(), TextView.class, view -> text.equals(view.getText().toString())).get(0));
    }

    /**
     * The explanation on the discovery screen's error panel, which shows as a picture of itself
     * once it has wiped in; null while no panel shows.
     */
    public static String errorPanel(Activity activity) {
        View panel = activity.findViewById(R.id.errorAnimationBox);
        if (panel == null || !panel.isShown() || !onScreen(panel)) {
            return null;
        }
        return ((TextView) activity.findViewById(R.id.explanatoryErrorText)).getText().toString();
    }

    /** The title of the message banner at the foot of the screen; null while it is out of sight. */
    public static String banner(Activity activity) {
        View banner = activity.findViewById(R.id.genericError);
        if (banner == null || !banner.isShown() || !onScreen(banner)) {
            return null;
        }
        return ((TextView) activity.findViewById(R.id.bigErrorMessageText)).getText().toString();
    }

    /** A finger pressing the view's middle, moving by dx, dy in steps, and lifting. */
    public static void drag(View view, float dx, float dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = view.getRootView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE, x + dx * step / 10, y + dy * step / 10, 0));
            idle(20);
        }
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle(300);
    }

    /** The back key, down and up, as the phone's back button sends it. */
    public static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(200);
    }

    /**
     * Starts the activity that the shown one asked for, in Android's order: the shown one
     * pauses, the new one is created, started, resumed and focused, then the shown one stops,
     * and goes if it has finished.
     */
    public static ActivityController<? extends Activity> startNext(ActivityController<? extends Activity> shown) throws Exception {
        Intent intent = shadowOf(shown.get()).getNextStartedActivity();
        Class<? extends Activity> next = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        shown.pause();
        ActivityController<? extends Activity> started = Robolectric.buildActivity(next, intent).setup();
        focus(started);
        shown.stop();
        if (shown.get().isFinishing()) {
            shown.destroy();
        }
        idle(500);
        return started;
    }

    /**
     * Returns from a finished activity to the one below it, in Android's order: the finished
     * one pauses, the one below restarts and resumes, then the finished one stops and goes.
     */
    public static void finishBack(ActivityController<? extends Activity> finished, ActivityController<? extends Activity> below) {
        finished.pause();
        below.restart().resume();
        focus(below);
        finished.stop().destroy();
        idle(500);
    }

    /** Closes the activity and the app's network, so the next test starts with free sockets. */
    public static void close(ActivityController<? extends Activity> controller) {
        ApplicationController app = (ApplicationController) controller.get().getApplication();
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        top = null;
        app.stopNetworkAudioService(true, true, false);
        idle(500);
    }

    /**
     * Runs the main looper in 16 ms steps until ms have passed both on its clock and in real
     * time, as the app's own threads count real time.
     */
    public static void idle(long ms) {
        waitFor(() -> false, ms);
    }

    /**
     * One frame: 16 ms of the looper's clock, then the shown screens are drawn as a phone's
     * display would draw them, which moves scrolls, transitions and view animations on.
     */
    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(16, java.util.concurrent.TimeUnit.MILLISECONDS);
        if (top != null && top.hasWindowFocus()) {
            View screen = top.getWindow().getDecorView();
            if (screen.getWidth() > 0 && screen.getHeight() > 0) {
                if (display == null || display.getWidth() != screen.getWidth() || display.getHeight() != screen.getHeight()) {
                    display = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                }
                draw(screen, display);
            }
        }
        sleep(4);
    }

    private static Bitmap display;
    /** The activity whose window the phone shows. */
    private static Activity top;

    /** Runs frames until condition holds; false if it does not before ms have passed on both clocks. */
    public static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        long looperEnd = SystemClock.uptimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end && SystemClock.uptimeMillis() > looperEnd) {
                return false;
            }
            frame();
        }
        return true;
    }

    /** A finger down and up on the middle of the view, given to its window. */
    public static void tap(View view) {
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** A finger down and up at x, y of the view, given to its window. */
    public static void tap(View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = view.getRootView();
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0);
        window.dispatchTouchEvent(down);
        window.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        idle(200);
    }

    /** Taps the keys of the code on the code entry screen's keyboard. */
    public static void type(KeyboardView keyboard, String keys) {
        for (char c : keys.toCharArray()) {
            int code = c == '<' ? KeyEvent.KEYCODE_DEL : KeyEvent.KEYCODE_0 + (c - '0');
            for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
                if (key.codes[0] == code) {
                    tap(keyboard, key.x + key.width / 2f + keyboard.getPaddingLeft(), key.y + key.height / 2f + keyboard.getPaddingTop());
                }
            }
        }
    }

    /**
     * Draws the window at the looper clock's time: no frame is drawn to a screen here, so the
     * window's drawing time, which view animations read, is set first.
     */
    private static void draw(View screen, Bitmap bitmap) {
        ReflectionHelpers.setField(ReflectionHelpers.getField(screen, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        screen.draw(new Canvas(bitmap));
    }

    /** Draws the activity's window into a PNG file. */
    public static File save(Activity activity, String path) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        draw(screen, bitmap);
        File file = new File(path).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The views under root that match and show whole on the screen. */
    public static <T extends View> List<T> shown(View root, Class<T> type, Predicate<T> match) {
        List<T> found = new ArrayList<T>();
        collect(root, type, match, found);
        return found;
    }

    /** As Android draws and touches them: visible views, and hidden ones with an animation. */
    private static <T extends View> void collect(View view, Class<T> type, Predicate<T> match, List<T> found) {
        if (view.getVisibility() != View.VISIBLE && view.getAnimation() == null) {
            return;
        }
        if (type.isInstance(view) && onScreen(view) && match.test(type.cast(view))) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, match, found);
            }
        }
    }

    private static boolean onScreen(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = view.getRootView();
        return at[1] >= 0 && at[1] + view.getHeight() <= window.getHeight() && at[0] >= 0 && at[0] + view.getWidth() <= window.getWidth();
    }

    /** Sleeps on the calling thread, keeping an interrupt for its caller. */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
