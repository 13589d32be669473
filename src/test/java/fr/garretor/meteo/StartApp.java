/*
 * Asserts nothing: it starts MainActivity through the harness and waits until the refreshing text
 * is gone, so the output shows loaded data or an error. It then prints the screen text and, when
 * there is one, the latest toast.
 */
package fr.garretor.meteo;

import fr.garretor.meteo.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches the app against the weather stand-in and prints what the screen shows.
 */
public class StartApp extends AppHarness {

    @Test
    public void start() throws Exception {
        final MainActivity activity = launch();
        waitUntil(() -> !screen(activity).contains(activity.getString(R.string.refreshing)));
        System.out.println("---- screen ----");
        System.out.print(screen(activity));
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("----------------");
    }
}
