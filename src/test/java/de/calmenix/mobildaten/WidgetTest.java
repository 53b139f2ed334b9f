/*
 * Drives the Widget app-widget provider through Robolectric's AppWidgetManager against the
 * customer-centre server from stubs. That server starts before each test with 1,2 GB used of 5 GB
 * and is stopped after the test. Adding a widget and sending the update broadcast each start a
 * fetch, and both go through Host.runAndAwaitFetch, so the fetch thread has stored its values
 * before the views are read. The views are read back from the manager's shadow by widget id.
 */
package de.calmenix.mobildaten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CustomerCenter;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private CustomerCenter center;
    private Context context;
    private AppWidgetManager manager;

    @Before
    public void startCenter() throws Exception {
        center = Host.startCenter("1,2 GB");
        context = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(context);
    }

    @After
    public void stopCenter() {
        center.stop();
    }

    @Test
    public void updateStoresTheFetchedValuesAndTheNextUpdateShowsThem() throws Exception {
        // Adding the widget already runs a fetch, which stores 3,8 GB left and the ratio 0.76.
        int id = addWidget();
        assertEquals("3.8", Host.prefs().getString("availableValueGB", null));
        assertEquals("0.76", Host.prefs().getString("relAvailable", null));

        // The values fetched when the widget was added are expected on screen after this next
        // update.
        update(id);

        assertWidget(id, "3,80 GB verfügbar", "von 5 GB für 10 Tage", 76);
        assertTrue(text(id, R.id.lastModifiedLabel).startsWith("Aktualisiert am " + Host.day(0, "dd.MM.yyyy") + " um "));
    }

    @Test
    public void showsStoredValuesAndKeepsThemWhenTheFetchFails() throws Exception {
        Host.storeValues();
        center.stop();

        int id = addWidget();
        // Before any fetch succeeds, the widget shows the stored 2,5 GB of 5 GB, ratio 0.5, and a
        // lastModified 365 days after the epoch.
        assertWidget(id, "2,50 GB verfügbar", "von 5 GB für 10 Tage", 50);
        assertEquals("Aktualisiert am 01.01.1971 um 01:00", text(id, R.id.lastModifiedLabel));

        update(id);

        // The failed fetch leaves both the stored values and the screen unchanged.
        assertWidget(id, "2,50 GB verfügbar", "von 5 GB für 10 Tage", 50);
        assertEquals("2.5", Host.prefs().getString("availableValueGB", null));
    }

    @Test
    public void usageOverTheTariffLeavesNothing() throws Exception {
        center.stop();
        center = Host.startCenter("6 GB");

        addWidget();

        // 6 GB used of a 5 GB tariff leaves nothing, which is stored as the ratio 0.0.
        assertEquals("0.0", Host.prefs().getString("relAvailable", null));
    }

    @Test
    public void resizeKeepsTheShownValues() throws Exception {
        Host.storeValues();
        center.stop();
        // With this setting each update rebuilds the views from the sent RemoteViews alone, so
        // values kept only in the old views would be lost.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
        int id = addWidget();

        // An options change, which a resize sends, must leave the labels built from the stored
        // values in place.
        manager.updateAppWidgetOptions(id, new Bundle());

        assertWidget(id, "2,50 GB verfügbar", "von 5 GB für 10 Tage", 50);
        assertEquals("Aktualisiert am 01.01.1971 um 01:00", text(id, R.id.lastModifiedLabel));
    }

    private int addWidget() throws InterruptedException {
        int[] id = new int[1];
        // A one-element array carries the new widget id out of the lambda.
        Host.runAndAwaitFetch(() -> id[0] = shadowOf(manager).createWidget(Widget.class, R.layout.widget));
        return id[0];
    }

    /** Updates the widget as the home screen does, with the APPWIDGET_UPDATE broadcast. */
    private void update(int id) throws InterruptedException {
        // setClass delivers the broadcast to Widget alone, and the id travels in the extra from
        // which AppWidgetProvider takes the ids for onUpdate.
        Host.runAndAwaitFetch(() -> context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(context, Widget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id})));
    }

    private String text(int id, int viewId) {
        // getViewFor gives the view that the manager built for that id from the latest
        // RemoteViews.
        return ((TextView) shadowOf(manager).getViewFor(id).findViewById(viewId)).getText().toString();
    }

    private void assertWidget(int id, String left, String ofFor, int progress) {
        assertEquals(left, text(id, R.id.progressLabel1));
        assertEquals(ofFor, text(id, R.id.progressLabel2));
        assertEquals(progress, ((ProgressBar) shadowOf(manager).getViewFor(id).findViewById(R.id.progressBar)).getProgress());
    }
}
