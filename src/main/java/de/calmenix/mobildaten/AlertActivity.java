package de.calmenix.mobildaten;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Opened by Verbrauch.getData, with request code 90, when Wi-Fi is connected or the fetch failed.
 * It only shows its message; Back closes it.
 */
public class AlertActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setText(R.string.alert_message);
        setContentView(message);
    }
}
