package de.calmenix.mobildaten;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * The launcher activity. It shows the Verbrauch fragment filling the screen and is the listener
 * that the fragment asks its host for when it is attached.
 */
public class MainActivity extends FragmentActivity implements Verbrauch.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new Verbrauch())
                    .commit();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
