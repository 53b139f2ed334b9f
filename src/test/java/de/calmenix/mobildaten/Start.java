package de.calmenix.mobildaten;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Starts the app with Robolectric as the host, as README says: opens MainActivity, lets its fetch
 * run and prints the screen, then puts a Widget on the home screen, updates it once its fetch has
 * stored the values and prints it. -DcenterUrl=… points the app at the customer centre.
 * Not a test: surefire runs it only when named with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        if (System.getProperty("centerUrl") != null) {
            Host.prefs().edit().putString("centerUrl", System.getProperty("centerUrl")).commit();
        }
        MainActivity[] activity = new MainActivity[1];
        Host.runAndAwaitFetch(() -> activity[0] = Robolectric.buildActivity(MainActivity.class).setup().get());
        Intent alert = shadowOf(activity[0]).getNextStartedActivity();
        print("Screen", activity[0].findViewById(android.R.id.content));
        if (alert != null) {
            System.out.println("Opened: " + alert.getComponent().getClassName());
        }

        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        ShadowAppWidgetManager shadow = shadowOf(manager);
        int[] id = new int[1];
        Host.runAndAwaitFetch(() -> id[0] = shadow.createWidget(Widget.class, R.layout.widget));
        Host.runAndAwaitFetch(() -> RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .setClass(RuntimeEnvironment.getApplication(), Widget.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, id)));
        print("Widget", shadow.getViewFor(id[0]));
    }

    private static void print(String what, View view) {
        System.out.println("==== " + what + " ====");
        System.out.println(((TextView) view.findViewById(R.id.progressLabel1)).getText());
        System.out.println(((TextView) view.findViewById(R.id.progressLabel2)).getText());
        System.out.println(((TextView) view.findViewById(R.id.lastModifiedLabel)).getText());
        System.out.println("Balken: " + ((ProgressBar) view.findViewById(R.id.progressBar)).getProgress() + " %");
    }
}
