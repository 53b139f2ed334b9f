/*
 * Drives MainActivity under Robolectric against the customer-centre server from stubs. Before each
 * test that server starts on a free port with 1,2 GB used of 5 GB and 10 days left, and it is
 * stopped after the test. Each test opens the activity through Host.runAndAwaitFetch, so the fetch
 * thread has finished and its results have reached the screen before the asserts read the labels,
 * the progress bar, the stored preferences and any started activity. The failure paths stop the
 * server, report a Wi-Fi connection, or point the app at a socket that never answers.
 */
package de.calmenix.mobildaten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayDeque;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.CustomerCenter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Tests that need another usage figure replace this server, and the After method stops
     * whichever one is current.
     */
    private CustomerCenter center;

    @Before
    public void startCenter() throws Exception {
        center = Host.startCenter("1,2 GB");
    }

    @After
    public void stopCenter() {
        center.stop();
    }

    @Test
    public void fetchShowsAndStoresTheUsageLeft() throws Exception {
        MainActivity activity = open();

        // 5 GB minus 1,2 GB leaves 3,8 GB, and 3,8 / 5 gives the ratio 0.76, which the bar shows
        // as 76.
        assertScreen(activity, "3,80 GB verfügbar", "von 5 GB für 10 Tage", 76);
        assertTrue(text(activity, R.id.lastModifiedLabel).startsWith("Aktualisiert am " + Host.day(0, "dd.MM.yyyy") + " um "));
        assertEquals("1,2 GB", Host.prefs().getString("usedRaw", null));
        assertEquals("3800.0", Host.prefs().getString("availableValueMB", null));
        assertEquals("0.76", Host.prefs().getString("relAvailable", null));
        assertEquals(Host.period(10), Host.prefs().getString("timeintervalRaw", null));
        // A fetch that succeeds starts no other activity, so the alert must not appear here.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void usageOverTheTariffLeavesNothing() throws Exception {
        // The server answers with fixed figures, so a new one with 6 GB used takes its place.
        center.stop();
        center = Host.startCenter("6 GB");

        MainActivity activity = open();

        // 6 GB used of a 5 GB tariff leaves a negative amount, which is expected to end at zero,
        // both on the bar and in the stored ratio.
        assertEquals(0, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        assertEquals("0.0", Host.prefs().getString("relAvailable", null));
    }

    @Test
    public void showsStoredValuesAndKeepsThemWhenTheFetchFails() throws Exception {
        // The stored values mean 2,5 GB left, ratio 0.5; with the server stopped the fetch can
        // only fail, and the screen must keep these values.
        Host.storeValues();
        center.stop();

        MainActivity activity = open();

        assertScreen(activity, "2,50 GB verfügbar", "von 5 GB für 10 Tage", 50);
        // lastModified of 3.1536E10 ms is 365 days after the epoch, shown in GMT+1 as 01.01.1971
        // at 01:00.
        assertEquals("Aktualisiert am 01.01.1971 um 01:00", text(activity, R.id.lastModifiedLabel));
        assertEquals("2.5", Host.prefs().getString("availableValueGB", null));
        assertAlertOpened(activity);
    }

    @Test
    public void onWifiOpensTheAlertWithoutFetching() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network, which makes the fragment open the alert instead of
        // fetching.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        MainActivity activity = open();

        assertAlertOpened(activity);
        // No lastModified key shows that no fetch result was stored.
        assertFalse(Host.prefs().contains("lastModified"));
    }

    /** The screen is closed while the centre has not answered yet; then the fetch fails. */
    @Test
    public void closingTheScreenDuringTheFetchDoesNotCrash() throws Exception {
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Records any exception that escapes the fetch thread, so that the assert at the end can
        // see a crash.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        // With a backlog of 1 the connect succeeds, but nothing ever accepts or answers, so the
        // fetch waits until this socket is closed.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Host.prefs().edit().putString("centerUrl", "http://127.0.0.1:" + silent.getLocalPort()).commit();
        try {
            Host.runAndAwaitFetch(() -> {
                // The whole lifecycle runs to destroy before the socket closes, so the failed
                // fetch reports back to a screen that is already gone.
                Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
                try {
                    silent.close();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        } finally {
            // The handler is restored in finally, so later tests run with the usual handler even
            // if the wait throws.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(crash[0]);
    }

    private static MainActivity open() throws InterruptedException {
        // A one-element array lets the lambda hand the built activity out.
        MainActivity[] activity = new MainActivity[1];
        Host.runAndAwaitFetch(() -> activity[0] = Robolectric.buildActivity(MainActivity.class).setup().get());
        return activity[0];
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertScreen(MainActivity activity, String left, String ofFor, int progress) {
        assertEquals(left, text(activity, R.id.progressLabel1));
        assertEquals(ofFor, text(activity, R.id.progressLabel2));
        assertEquals(progress, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        // The spinner must have stopped once the fetch result arrived.
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
    }

    /**
     * AlertActivity was started for a result and the spinner stopped. androidx starts it through the
     * activity's result registry under a code of its own; the fragment's 90 stays with its
     * FragmentManager, which hands the result back under it.
     */
    private static void assertAlertOpened(MainActivity activity) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AlertActivity.class.getName(), started.intent.getComponent().getClassName());
        // mLaunchedFragments is a private deque in androidx's FragmentManager. Its last entry
        // belongs to the latest launch and holds the request code that the fragment itself passed.
        Field launched = FragmentManager.class.getDeclaredField("mLaunchedFragments");
        launched.setAccessible(true);
        Object info = ((ArrayDeque<?>) launched.get(activity.getSupportFragmentManager())).getLast();
        Field requestCode = info.getClass().getDeclaredField("mRequestCode");
        requestCode.setAccessible(true);
        assertEquals(90, requestCode.getInt(info));
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
    }
}
