/*
 * Robolectric tests for the portal screen: loading the web page when online, pull-to-refresh
 * reloading it, the offline dialog, and back navigation with an exit prompt. The static unlock
 * flag is set before each test so MainActivity shows the portal instead of going to the lock
 * screen. online() makes the shadow ConnectivityManager report an internet-capable active network
 * and is shared with LockActivityTest. The offline test skips it and gets the no-connection
 * dialog.
 */
package com.example.satraders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Page MainActivity is expected to load when online, and the URL passed back through
     * onPageFinished.
     */
    private static final String URL = "https://pos.shop-portal.example/login/";

    static void online() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Capabilities with only NET_CAPABILITY_INTERNET are attached to the current active
        // network, which is exactly what CheckNetwork.isInternetAvailable queries.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    private static void click(int button) {
        // AlertDialog delivers button clicks through a handler message, so the main looper is
        // drained before the listener's effects are checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowMainLooper().idle();
    }

    private static void touch(SwipeRefreshLayout view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, x stays at 100 so only y changes between
        // events, and 0 means no meta keys are held.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
    }

    @Before
    public void unlock() {
        MainActivity.isAppUnlocked = true;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onlineLoadsThePortalAndAPullReloadsIt() {
        online();
        // the spinner calls onRefresh when its view animation ends, which takes real draws
        ShadowView.setUseRealDrawTraversals(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = main.findViewById(R.id.webView);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeContainer);
        // The WebView must sit directly inside the SwipeRefreshLayout for the swipe gesture to
        // apply to it.
        assertSame(swipe, web.getParent());
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());

        // A downward drag from y=10 to y=400 and then a release goes well past the distance
        // SwipeRefreshLayout needs to trigger a refresh.
        touch(swipe, MotionEvent.ACTION_DOWN, 10);
        touch(swipe, MotionEvent.ACTION_MOVE, 200);
        touch(swipe, MotionEvent.ACTION_MOVE, 400);
        touch(swipe, MotionEvent.ACTION_UP, 400);
        // One second of looper time lets the spinner animation finish and call onRefresh.
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // The reload leaves the spinner running until the WebViewClient's onPageFinished stops it.
        assertTrue(swipe.isRefreshing());
        shadowOf(web).getWebViewClient().onPageFinished(web, URL);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void offlineShowsTheDialogAndOkCloses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("No Internet Connection", dialog.getTitle());
        assertEquals("Please check your Mobile data or WiFi.", dialog.getMessage());
        // Offline, no URL is loaded at all.
        assertNull(shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
        click(DialogInterface.BUTTON_POSITIVE);
        // OK on the offline dialog finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void backGoesBackInHistoryThenAsksToExit() {
        online();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = main.findViewById(R.id.webView);
        // When the WebView has history, back navigates within it instead of showing the exit
        // prompt.
        shadowOf(web).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        shadowOf(web).setCanGoBack(false);
        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to exit this app?", shadowOf(exit).getMessage());
        click(DialogInterface.BUTTON_NEGATIVE);
        // The negative button dismisses the exit prompt and keeps the portal open.
        assertFalse(main.isFinishing());

        main.onBackPressed();
        click(DialogInterface.BUTTON_POSITIVE);
        // Confirming the exit locks the app again as well as finishing it, so the next launch goes
        // to the lock screen.
        assertFalse(MainActivity.isAppUnlocked);
        assertTrue(main.isFinishing());

        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        lock.onBackPressed();
        // On the lock screen, back moves the whole task to the background instead of finishing the
        // lock screen, so back cannot get past the lock.
        assertTrue(shadowOf(lock).isTaskMovedToBack());
        assertFalse(lock.isFinishing());
    }
}
