/*
 * Checks, with no activity, several of the app's rules by calling static methods directly: the
 * Utils rules for weather icons, wind directions and backgrounds, RawCache storage by key, and the
 * TinyWeatherApplication per-tab refresh flags.
 */
package fr.garretor.meteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import fr.garretor.meteo.cache.RawCache;
import fr.garretor.meteo.utils.TinyWeatherApplication;
import fr.garretor.meteo.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Passes sunrise and sunset through unchanged; the tests give them in milliseconds, like
     * System.currentTimeMillis, or -1 for both.
     */
    private String icon(int weatherId, long sunrise, long sunset) {
        return Utils.getWeatherIcon(context, weatherId, sunrise, sunset);
    }

    @Test
    public void weatherIconPrefersTheSpecificCodeAndTellsDayFromNight() {
        long now = System.currentTimeMillis();
        // 511 and 501 share a leading 5 yet give snowy and rainy, so a code's own entry wins over
        // its group.
        assertEquals(context.getString(R.string.weather_snowy), icon(511, -1, -1));
        assertEquals(context.getString(R.string.weather_rainy), icon(501, -1, -1));
        assertEquals(context.getString(R.string.weather_foggy), icon(741, -1, -1));
        // With times given, 800 is sunny between sunrise and sunset and clear_night before
        // sunrise; with -1 for both it is sunny.
        assertEquals(context.getString(R.string.weather_sunny), icon(800, now - 1000, now + 1000));
        assertEquals(context.getString(R.string.weather_clear_night), icon(800, now + 1000, now + 2000));
        assertEquals(context.getString(R.string.weather_sunny), icon(800, -1, -1));
        assertEquals(context.getString(R.string.weather_unknown), icon(431, -1, -1));
    }

    @Test
    public void directionRoundsToTheNearestSectorAndWrapsToNorth() {
        // The N/NE boundary lies between 22.4 and 22.6, 337.4 is still NO, and from 350 the answer
        // is N again. Outside 0 to 360 it is N too: 400 and -30 give N rather than the sectors of
        // 40 or 330.
        assertEquals("N", Utils.getDirectionFromAngle(22.4f));
        assertEquals("NE", Utils.getDirectionFromAngle(22.6f));
        assertEquals("SO", Utils.getDirectionFromAngle(230));
        assertEquals("NO", Utils.getDirectionFromAngle(337.4f));
        assertEquals("N", Utils.getDirectionFromAngle(350));
        assertEquals("N", Utils.getDirectionFromAngle(400));
        assertEquals("N", Utils.getDirectionFromAngle(-30));
    }

    @Test
    public void backgroundFallsBackOnTheGroupCode() {
        // 804 has its own drawable, shared with 803; 521 falls back to its group's code_500; 900
        // has neither and gives null.
        assertEquals(R.drawable.code_803_804, (int) Utils.getBgForCode(804));
        assertEquals(R.drawable.code_500, (int) Utils.getBgForCode(521));
        assertNull(Utils.getBgForCode(900));
    }

    @Test
    public void cacheKeepsOneEntryPerName() {
        assertFalse(RawCache.isInCache(context, "Paris,FR_current"));
        assertNull(RawCache.fromCache(context, "Paris,FR_current"));

        // The two keys share a prefix yet stay apart, and the JSON holding ° comes back unchanged.
        RawCache.cache(context, "Paris,FR_current", "{\"cod\":200,\"name\":\"Paris °\"}");
        RawCache.cache(context, "Paris,FR_forecast", "other");

        assertTrue(RawCache.isInCache(context, "Paris,FR_current"));
        assertEquals("{\"cod\":200,\"name\":\"Paris °\"}", RawCache.fromCache(context, "Paris,FR_current"));
        assertEquals("other", RawCache.fromCache(context, "Paris,FR_forecast"));
    }

    @Test
    public void refreshFlagsMarkEveryTabButTheOneGivenUntilRefreshed() {
        // NOW_TAB is marked refreshed first so its flag is known to be clear. refreshAllExcept
        // then sets the other two tabs and leaves NOW_TAB as it was.
        TinyWeatherApplication.markAsRefreshed(TinyWeatherApplication.NOW_TAB);
        TinyWeatherApplication.refreshAllExcept(TinyWeatherApplication.NOW_TAB);

        assertFalse(TinyWeatherApplication.mustBeRefreshed(TinyWeatherApplication.NOW_TAB));
        assertTrue(TinyWeatherApplication.mustBeRefreshed(TinyWeatherApplication.HOUR_TAB));
        assertTrue(TinyWeatherApplication.mustBeRefreshed(TinyWeatherApplication.FORECAST_TAB));

        // Marking one tab clears only that tab's flag.
        TinyWeatherApplication.markAsRefreshed(TinyWeatherApplication.FORECAST_TAB);
        assertFalse(TinyWeatherApplication.mustBeRefreshed(TinyWeatherApplication.FORECAST_TAB));
        assertTrue(TinyWeatherApplication.mustBeRefreshed(TinyWeatherApplication.HOUR_TAB));
    }
}
