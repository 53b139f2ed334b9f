package de.calmenix.mobildaten;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;

import stubs.CustomerCenter;

/** What the tests and the start need of the host: the app's preferences and its fetch threads. */
final class Host {
    private Host() {
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("de.calmenix.mobildaten", Context.MODE_PRIVATE);
    }

    /** Starts the customer-centre stand-in on a free port and points the app at it. */
    static CustomerCenter startCenter(String used) throws IOException {
        CustomerCenter center = new CustomerCenter(0, used, "5 GB", period(10));
        prefs().edit().putString("centerUrl", "http://127.0.0.1:" + center.port()).commit();
        return center;
    }

    /** Stores what a fetch of 1,2 GB used of 5 GB, with 10 days left, would have stored. */
    static void storeValues() {
        prefs().edit()
                .putString("contractRaw", "5 GB")
                .putString("timeintervalRaw", period(10))
                .putString("availableValueGB", "2.5")
                .putString("availableValueMB", "2500.0")
                .putString("availableValueKB", "2500000.0")
                .putString("relAvailable", "0.5")
                .putString("lastModified", "3.1536E10")
                .commit();
    }

    /** A billing period as the carrier writes it, from 20 days ago to daysLeft days from now. */
    static String period(int daysLeft) {
        return day(-20, "dd.MM.") + " - " + day(daysLeft, "dd.MM.yyyy");
    }

    /** The day offset days from today in the app's time zone GMT+1, in the given pattern. */
    static String day(int offset, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("GMT+1"));
        return format.format(new Date(System.currentTimeMillis() + offset * 86400000L));
    }

    /**
     * Runs the action and what it handed to the main looper, waits for the fetch threads that this
     * started (Verbrauch and Widget start plain unnamed threads), then runs what they handed on.
     */
    static void runAndAwaitFetch(Runnable action) throws InterruptedException {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        action.run();
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(10000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
