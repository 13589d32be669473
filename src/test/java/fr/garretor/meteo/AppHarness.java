/*
 * Gives each test a fresh OpenWeatherStub, points WeatherGrabber at it, and offers helpers that
 * drive MainActivity and read what it shows. Loads post their results back to a main looper that
 * runs only when idled. The helpers idle it, and waitUntil sleeps between idles. screen and row
 * read text as a user would see it, including rows the list has not laid out.
 */
package fr.garretor.meteo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import fr.garretor.meteo.activities.MainActivity;
import fr.garretor.meteo.grabber.WeatherGrabber;
import fr.garretor.meteo.utils.TinyWeatherApplication;

import java.util.function.BooleanSupplier;

import openweathermap.OpenWeatherStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as a user does: MainActivity under Robolectric against the weather stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected OpenWeatherStub weather;

    @Before
    public void startWeather() throws Exception {
        weather = new OpenWeatherStub();
        // BASE_URL is static and outlives a test, so it is reset before each test in case an
        // earlier one pointed it elsewhere.
        WeatherGrabber.BASE_URL = weather.baseUrl();
        // All three tabs start in the markAsRefreshed state, so a later mustBeRefreshed result
        // reflects only what the test itself did.
        for (int tab = 0; tab < 3; tab++) {
            TinyWeatherApplication.markAsRefreshed(tab);
        }
    }

    @After
    public void stopWeather() {
        weather.stop();
    }

    protected static MainActivity launch() {
        // setup() takes the activity through create, start, resume and visible, so the first tab
        // starts loading.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Launches the app and waits until the "Now" tab shows the city. */
    protected static MainActivity launchAndWait(String city) throws InterruptedException {
        final MainActivity activity = launch();
        waitUntil(() -> screen(activity).contains(city));
        return activity;
    }

    protected static void showTab(MainActivity activity, int tab) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(tab, false);
        // Without idling, the page change and the fragment resume it triggers would stay queued.
        idle();
    }

    /** Types the city into the menu's change-city dialog and confirms it. */
    protected static void changeCity(MainActivity activity, String typed) {
        shadowOf(activity).clickMenuItem(R.id.change_city);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.city)).setText(typed);
        // Returns without waiting; callers wait for the outcome, either a toast or screen text.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked only after an idle, so work already queued runs first; on
        // failure the message is "timed out".
        long deadline = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            idle();
        }
    }

    /** The row at position as the list shows it. */
    protected static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Builds and binds a holder outside the layout, so any position can be read without
        // scrolling.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The texts of the shown text views, one a line. */
    protected static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // isShown is false when this view or any ancestor is not visible, so hidden pages drop out
        // whole.
        if (!view.isShown()) {
            return;
        }
        // Each non-empty text ends in a newline, which lets tests anchor matches such as \n18
        // °C\n.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
