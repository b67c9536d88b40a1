/*
 * Resolves an Activity class at run time, drives it through Robolectric's lifecycle and reads the
 * item views of its track list.
 */
package com.ralvaza;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command, with Robolectric as the host: launches the screen named by -Dscreen
 * (AudioplayerActivity unless told), runs the services it starts, idles the main looper and prints
 * the track titles that its grid shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws Exception {
        // If the property names no class in com.ralvaza, forName throws; if that class is not an
        // Activity, asSubclass throws, failing the test.
        Class<? extends Activity> screen = Class.forName("com.ralvaza." + System.getProperty("screen", "AudioplayerActivity"))
                .asSubclass(Activity.class);
        // setup() runs create through resume and makes the activity visible, so its views exist
        // before the lookup.
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        Host.runStartedServices();
        RecyclerView grid = activity.findViewById(R.id.tracks);
        // getChildCount counts only attached item views, so tracks not laid out are not printed.
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each item view must be a TextView, or the cast throws.
            System.out.println(((TextView) grid.getChildAt(i)).getText());
        }
    }
}
