/*
 * End-to-end checks of the Now tab: what a load shows and caches, and how city changes, refresh
 * and a lost network behave. They also check that a failing or abandoned load neither repeats nor
 * crashes. Requests made with OpenWeather.appId() are counted to prove when the network was or was
 * not used.
 */
package fr.garretor.meteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import fr.garretor.meteo.activities.MainActivity;
import fr.garretor.meteo.cache.RawCache;
import fr.garretor.meteo.grabber.OpenWeather;
import fr.garretor.meteo.grabber.WeatherGrabber;
import fr.garretor.meteo.utils.CityPreference;
import fr.garretor.meteo.utils.TinyWeatherApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class CurrentWeatherTest extends AppHarness {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void startShowsTheStoredCityFetchedAndCached() throws Exception {
        MainActivity activity = launchAndWait("PARIS, FR");

        // The expected times come from the same cached body the app showed, so the test does not
        // depend on the server's values; sunrise and sunset are in seconds, hence * 1000.
        JSONObject sys = new JSONObject(RawCache.fromCache(context, "Paris,FR_current")).getJSONObject("sys");
        long sunrise = sys.getLong("sunrise") * 1000;
        long sunset = sys.getLong("sunset") * 1000;
        long now = System.currentTimeMillis();
        SimpleDateFormat hours = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String screen = screen(activity);
        assertTrue(screen, screen.contains("CLEAR SKY\nHumidity : 55% Wind : 15km/h\n"));
        assertTrue(screen, screen.contains("\n18 °C\n"));
        assertTrue(screen, screen.contains("\n" + hours.format(new Date(sunrise)) + "\n" + hours.format(new Date(sunset)) + "\n"));
        assertTrue(screen, screen.contains("Last update : "));
        // The day glyph is expected only between sunrise and sunset: with sunrise 06:00 and sunset
        // 20:00, now 12:00 expects weather_sunny and 21:00 expects weather_clear_night.
        int glyph = now >= sunrise && now < sunset ? R.string.weather_sunny : R.string.weather_clear_night;
        assertTrue(screen, screen.contains("\n" + activity.getString(glyph) + "\n"));
        assertEquals(R.drawable.code_800,
                shadowOf(activity.findViewById(R.id.main).getBackground()).getCreatedFromResId());
    }

    @Test
    public void changeCityLoadsAKnownCityAndRejectsBlankAndUnknownOnes() throws Exception {
        final MainActivity activity = launchAndWait("PARIS, FR");

        // Spaces alone count as blank: a toast appears and no request is made, so the count stays
        // at the launch's one.
        changeCity(activity, "   ");
        assertEquals(activity.getString(R.string.you_must_enter_city), ShadowToast.getTextOfLatestToast());
        assertEquals(1, weather.calls(OpenWeather.appId()));

        changeCity(activity, "london");
        waitUntil(() -> screen(activity).contains("LONDON, GB"));
        assertEquals("London,GB", CityPreference.getCity(activity));
        // A new city flags the other two tabs for reload, which AppHarness had marked as
        // refreshed.
        assertTrue(TinyWeatherApplication.mustBeRefreshed(TinyWeatherApplication.HOUR_TAB));
        assertTrue(TinyWeatherApplication.mustBeRefreshed(TinyWeatherApplication.FORECAST_TAB));

        changeCity(activity, "atlantis");
        // An unknown city gives place_not_found and keeps London both on screen and in the stored
        // preference.
        waitUntil(() -> activity.getString(R.string.place_not_found).equals(ShadowToast.getTextOfLatestToast()));
        waitUntil(() -> screen(activity).contains("LONDON, GB"));
        assertEquals("London,GB", CityPreference.getCity(activity));
    }

    @Test
    public void refreshAsksTheServerAgainPastTheCache() throws Exception {
        final MainActivity activity = launchAndWait("PARIS, FR");
        assertEquals(1, weather.calls(OpenWeather.appId()));

        // Refresh skips the cache: a second request reaches the server even though PARIS, FR is
        // already shown.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        waitUntil(() -> screen(activity).contains("PARIS, FR"));
        assertEquals(2, weather.calls(OpenWeather.appId()));
    }

    @Test
    public void offlineShowsTheCacheOrSaysThereIsNoNetwork() throws Exception {
        // Fills the cache with a real answer before going offline; this direct call is the one
        // request counted below.
        RawCache.cache(context, "Paris,FR_current", WeatherGrabber.loadCurrentWeather(context, "Paris,FR"));
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        MainActivity activity = launchAndWait("PARIS, FR");
        assertEquals(1, weather.calls(OpenWeather.appId()));

        CityPreference.setCity(activity, "London,GB");
        // London has no cache entry, so this launch can only toast no_network; nothing is fetched
        // or cached.
        launch();
        assertEquals(context.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertFalse(RawCache.isInCache(context, "London,GB_current"));
        assertEquals(1, weather.calls(OpenWeather.appId()));
    }

    @Test
    public void aStoredCityThatNeverLoadsIsAskedForOnceOnEachTab() throws Exception {
        // Writes the city straight into the preference file under the key city, without going
        // through CityPreference.setCity.
        context.getSharedPreferences(CityPreference.CITY_PREF, Context.MODE_PRIVATE).edit().putString("city", "Atlantis").commit();
        MainActivity activity = launch();
        for (int tab = 0; tab < 3; tab++) {
            showTab(activity, tab);
            final int shown = tab + 1;
            // Each tab must add exactly one toast; the tab 0 pass waits for the toast the launch
            // already caused.
            waitUntil(() -> ShadowToast.shownToastCount() >= shown);
            // Leaves time for a repeat attempt to surface before the next tab, so the final counts
            // would catch any retry.
            Thread.sleep(200);
            idle();
        }
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(3, weather.calls(OpenWeather.appId()));
    }

    @Test
    public void leavingATabWhileItsRefreshFailsIsQuiet() throws Exception {
        for (int tab = 0; tab < 3; tab++) {
            // Restores the server address, which the previous pass pointed at a closed socket.
            WeatherGrabber.BASE_URL = weather.baseUrl();
            ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
            showTab(app.get(), tab);
            final String loaded = tab == 0 ? "Paris,FR_current" : "Paris,FR_forecast";
            // Tab 0 caches the current weather, and tabs 1 and 2 cache the forecast; waiting for
            // it ensures the first load is done before the refresh.
            waitUntil(() -> RawCache.isInCache(context, loaded));

            // A local socket on a free port; accept blocks until the refresh connects, so the
            // request is in flight when the activity is torn down.
            try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                WeatherGrabber.BASE_URL = "http://127.0.0.1:" + server.getLocalPort() + "/";
                shadowOf(app.get()).clickMenuItem(R.id.refresh);
                Socket request = server.accept();
                app.pause().stop().destroy();
                idle();
                BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8"));
                // Drains the request headers up to the blank line before answering.
                while (!in.readLine().isEmpty()) {
                }
                // A 500 with no body makes load return an empty string, an answer the app must
                // handle after its activity is gone.
                request.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
                request.close();
            }
            long deadline = System.currentTimeMillis() + 10000;
            // Waits until the background work posts its result to the main looper, then runs it;
            // the pass succeeds if nothing throws.
            while (shadowOf(Looper.getMainLooper()).isIdle()) {
                assertTrue("no answer", System.currentTimeMillis() < deadline);
                Thread.sleep(10);
            }
            idle();
        }
    }
}
