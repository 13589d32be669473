/*
 * Static helpers for the weather screens. They map condition codes to backgrounds and to
 * weather-font glyphs, turn wind angles into compass labels, and format dates. They also check
 * connectivity and read and write values in the default shared preferences, including the ads
 * flag. The caches here, the font, the formatters and the code map, are static and are set up at
 * class load or on first use.
 */
package fr.garretor.meteo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import fr.garretor.meteo.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class Utils {

    public static final String CURRENT_CACHE_KEY = "_current";
    public static final String HOUR_CACHE_KEY = "_hour";
    public static final String FORECAST_CACHE_KEY = "_forecast";
    public static final String WEEK_END_CACHE_KEY = "_week_end_cache";

    public static final String FORECAST_CACHE_FREE_KEY = "_forecast_free";

    public static final String DISPLAY_ADS = "DisplayAds";
    public static final boolean DISPLAY_ADS_DEFAULT = true;

    public static final String FUN_PET_PARTY_URL = "http://links.example/game1";
    public static final String FUN_PUZZLE_URL = "https://play.google.com/store/apps/details?id=com.example.game2";

    /**
     * Nine entries with the first label repeated at the end, so angles that round up to index 8
     * (337.5° and above) still map to north.
     */
    public static String[] winds = { "N", "NE", "E", "SE", "S", "SO", "O", "NO", "N" };

    /**
     * Keys are exact condition codes; 801/802 and 803/804 share a drawable, and the other groups
     * are keyed only by their round hundred.
     */
    public static HashMap<Integer, Integer> BG_FOR_CODE = new HashMap<Integer, Integer>();
    static {
        BG_FOR_CODE.put(200, R.drawable.code_200);
        BG_FOR_CODE.put(300, R.drawable.code_300);
        BG_FOR_CODE.put(500, R.drawable.code_500);
        BG_FOR_CODE.put(600, R.drawable.code_600);
        BG_FOR_CODE.put(700, R.drawable.code_700);
        BG_FOR_CODE.put(800, R.drawable.code_800);
        BG_FOR_CODE.put(801, R.drawable.code_801_802);
        BG_FOR_CODE.put(802, R.drawable.code_801_802);
        BG_FOR_CODE.put(803, R.drawable.code_803_804);
        BG_FOR_CODE.put(804, R.drawable.code_803_804);
    }

    /**
     * May return null when neither the exact code nor its group code is in the map, so callers
     * must handle a missing background.
     */
    public static Integer getBgForCode(int code) {
        Integer imageId = BG_FOR_CODE.get(code);
        if (imageId == null) {
            // Fall back on the group code: first digit followed by zeros (e.g. 521 -> 500)
            Integer groupCode = null;
            try {
                // Keeps the first character and zeroes every other digit; e.g. 521 becomes
                // "5"+"00", giving 500 and code_500, while 781 becomes 700. Any parse failure
                // leaves groupCode null.
                groupCode = Integer.parseInt("" + ("" + code).charAt(0) + ("" + code).substring(1).replaceAll("[0-9]", "0"));
            } catch (Exception e) {}
            if (groupCode != null) {
                imageId = BG_FOR_CODE.get(groupCode);
            }
        }
        return imageId;
    }

    /**
     * Asset path loaded by getWeatherFont.
     */
    public static final String WEATHER_FONT_PATH = "fonts/weatherfont.ttf";

    /**
     * Every formatter takes the device locale once, when the class loads; day and month names
     * follow that locale.
     */
    public static SimpleDateFormat CURRENT_DATE_FORMATTER = new SimpleDateFormat("d MMM yyyy HH:mm", Locale.getDefault());

    /**
     * Gives weekday abbreviation, day, two-digit month and 24-hour time, e.g. "Mon 3/06 14:05" in
     * an English locale.
     */
    public static SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("E d/MM HH:mm", Locale.getDefault());

    public static SimpleDateFormat DATE_ONLY_FORMATTER = new SimpleDateFormat("E d/MM", Locale.getDefault());

    public static SimpleDateFormat HOUR_FORMATTER = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * Cached after the first load so the asset is read once per process.
     */
    public static Typeface weatherFont;

    /**
     * Only the first call's context is used; later calls return the cached typeface.
     */
    public static Typeface getWeatherFont(Context context) {
        if (weatherFont == null) {
            weatherFont = Typeface.createFromAsset(context.getAssets(), WEATHER_FONT_PATH);
        }
        return weatherFont;
    }

    /**
     * A null argument throws; an empty string is returned as is. Only the first character is
     * upper-cased, using the default locale.
     */
    public static String capitalize(String s) {
        if (s.length() == 0) {
            return s;
        }
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * Returns a glyph string for the weather font. Exact codes are checked first, then the
     * hundreds group.
     */
    public static String getWeatherIcon(Context context, int weatherId, long sunrise, long sunset) {

        // now is in epoch milliseconds, so sunrise and sunset must use the same unit for the
        // comparison to mean anything.
        long now = new Date().getTime();

        // Passing -1 for both sunrise and sunset forces the daytime variant.
        boolean day = (now >= sunrise && now < sunset) || (sunrise == -1 && sunset == -1);

        // Every branch below overwrites this value.
        int icon = 0x0;
        switch (weatherId) {
            case 511:
            case 600:
            case 601:
            case 602:
                // Snow
                icon = R.string.weather_snowy;
                break;
            case 520:
                // SHOWER RAIN
                icon = R.string.weather_showers;
                break;
            case 800:
                // Clear sky / clear night
                icon = day ? R.string.weather_sunny : R.string.weather_clear_night;
                break;
            case 801:
                // Cloudy night
                icon = day ? R.string.weather_cloudy : R.string.weather_cloudy_night;
                break;
            case 900:
                // TORNADO
                icon = R.string.weather_tornado;
                break;
            case 905:
                // EXTREME
                icon = R.string.weather_extreme_wind;
                break;
            default:
                // Integer division gives the group; e.g. 521 becomes 5 (rain) and 803 becomes 8
                // (cloudy, with no night variant). Groups not listed, such as 1 or 9, give the
                // unknown glyph.
                int workId = weatherId/100;
                switch (workId) {
                    case 2:
                        // 2 Thunderstorm
                        icon = R.string.weather_thunder;
                        break;
                    case 3:
                        // 3 Drizzle
                        icon = R.string.weather_drizzle;
                        break;
                    case 5:
                        // 5 Rain
                        icon = R.string.weather_rainy;
                        break;
                    case 6:
                        // 6 Snow
                        icon = R.string.weather_snowy;
                        break;
                    case 7:
                        // 7 Atmosphere
                        icon = R.string.weather_foggy;
                        break;
                    case 8:
                        // 8 Clouds
                        icon = R.string.weather_cloudy;
                        break;
                    default:
                        icon = R.string.weather_unknown;
                }
                break;
        }
        return context.getString(icon);
    }

    /**
     * Each sector spans 45°; e.g. 100° gives 2.22, rounds to 2, and returns "E", while 350° rounds
     * to 8 and returns "N".
     */
    public static String getDirectionFromAngle(float angle) {
        long windId = Math.round(angle / 45);
        // An index out of range, from angles below -22.5° or from 382.5° up, falls back to index
        // 0.
        if (windId < 0 || windId >= winds.length) {
            windId = 0;
        }
        return winds[(int)windId];
    }

    /**
     * getActiveNetworkInfo is null when no network is active; a network still connecting counts as
     * connected.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    /**
     * Formats latitude then longitude through a string resource; a null location yields an empty
     * string.
     */
    public static String getLatLng(Context context, Location location) {
        if (location != null) {
            return context.getString(R.string.latitude_longitude, location.getLatitude(), location
                    .getLongitude());
        }
        return "";
    }

    /**
     * Null context or key makes this a silent no-op; commit writes synchronously on the calling
     * thread.
     */
    public static void saveInPreferences(Context context, String key, int value) {
        if (context == null || key == null) {
            return;
        }
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        edit.putInt(key, value);
        edit.commit();
    }

    /**
     * Returns defaultValue when either argument is null or the key is unset. A value stored under
     * the key with another type makes getInt throw ClassCastException.
     */
    public static int getPreferenceValue(String key, int defaultValue, Context context) {
        if (key == null || context == null) {
            return defaultValue;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }

    /**
     * String counterpart of the int reader, with the same null and missing-key handling.
     */
    public static String getPreferenceValue(String key, String defaultValue, Context context) {
        if (key == null || context == null) {
            return defaultValue;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    /**
     * Notifications count as enabled until the "notifications" key is stored as false.
     */
    public static boolean hasNotifEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "notifications", true);
    }

    /**
     * Ads show by default until hideAds stores false.
     */
    public static boolean shouldDisplayAds(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                DISPLAY_ADS, DISPLAY_ADS_DEFAULT);
    }

    /**
     * commit saves synchronously; nothing in this class sets the flag back to true.
     */
    public static void hideAds(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(DISPLAY_ADS, false).commit();
    }
}
