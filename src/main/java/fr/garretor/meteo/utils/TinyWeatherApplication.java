/*
 * Keeps one process-wide refresh flag per tab in a static array, indexed by the three tab
 * constants. The flags are lost when the process ends.
 */
package fr.garretor.meteo.utils;

import androidx.multidex.MultiDexApplication;

public class TinyWeatherApplication extends MultiDexApplication {

    public static int NOW_TAB = 0;
    public static int HOUR_TAB = 1;
    public static int FORECAST_TAB = 2;

    private static boolean REFRESH_TAB[] = {false, false, false};

    /**
     * Flags every other tab but leaves the given tab's own flag unchanged; e.g.
     * refreshAllExcept(NOW_TAB) on {false,false,false} gives {false,true,true}. An index outside
     * 0..2 flags all three.
     */
    public static void refreshAllExcept(int tab) {
        for (int i = 0; i < REFRESH_TAB.length; i++) {
            if (i != tab) {
                REFRESH_TAB[i] = true;
            }
        }
    }

    /**
     * The index must be 0..2, otherwise an ArrayIndexOutOfBoundsException is thrown.
     */
    public static boolean mustBeRefreshed(int tab) {
        return REFRESH_TAB[tab];
    }

    /**
     * Clears only this tab's flag, so refreshAllExcept followed by markAsRefreshed for each tab
     * resets the set. The index has the same 0..2 range.
     */
    public static void markAsRefreshed(int tab) {
        REFRESH_TAB[tab] = false;
    }
}
