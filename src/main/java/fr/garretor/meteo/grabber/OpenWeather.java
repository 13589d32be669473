/*
 * Turns two Base64-encoded constants back into plain strings for use as identifiers. Both methods
 * follow the same steps, decode then build a UTF-8 string, and both hold no state.
 */
package fr.garretor.meteo.grabber;

import android.util.Base64;

public class OpenWeather {

    public static final String KEY = "MTM5NDU4ZjY3MzNjOTU3ODU5MzcwNzVkMjVlMGRlZjU=";
    public static final String FREE_BACKUP_KEY = "OWIyYzIzMmM0ZmQxZWY5NGRmYzYxNDhkZTM5OTY0OTk=";

    /**
     * Any exception from decoding or charset lookup is swallowed, so callers get the empty initial
     * value instead of an error.
     */
    public static String appId() {
        String appId = "";
        try {
            appId = new String(Base64.decode(KEY, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
        }
        return appId;
    }

    /**
     * Same steps as appId, applied to FREE_BACKUP_KEY.
     */
    public static String backupId() {
        String backupId = "";
        try {
            backupId = new String(Base64.decode(FREE_BACKUP_KEY, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
        }
        return backupId;
    }
}
