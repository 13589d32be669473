/*
 * Reads and writes the chosen city in a private preferences file named CityPref, under the key
 * "city".
 */
package fr.garretor.meteo.utils;

import android.app.Activity;
import android.content.Context;

public class CityPreference {

    public static final String DEFAULT_CITY = "Paris,FR";

    public final static String CITY_PREF = "CityPref";

    /**
     * Returns DEFAULT_CITY until setCity has stored a value.
     */
    public static String getCity(Context context){
        return context.getSharedPreferences(CITY_PREF, Context.MODE_PRIVATE)
                .getString("city", DEFAULT_CITY);
    }

    /**
     * commit writes synchronously, so the caller's thread blocks until the value is saved; the
     * Activity is used only as a Context.
     */
    public static void setCity(Activity activity, String city) {
        activity.getSharedPreferences(CITY_PREF, Context.MODE_PRIVATE).edit()
                .putString("city", city)
                .commit();
    }

}
