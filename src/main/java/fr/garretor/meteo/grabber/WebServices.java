/*
 * Sends the "last voyages" request through one shared OkHttp client. The result goes back to the
 * caller only through the given Callback.
 */
package fr.garretor.meteo.grabber;

import android.content.Context;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class WebServices {

    /**
     * A single client shared by all requests so they reuse one connection pool and thread pool.
     */
    public static final OkHttpClient OK_HTTP_CLIENT = new OkHttpClient();

    public static final String SERVER_KEY = "YOUR_SERVER_KEY";

    /**
     * Built once when the class loads, so SERVER_KEY is already part of it.
     */
    public static String LAST_VOYAGES_URL = "https://travel-api.example/api/api.php?server_key="+SERVER_KEY+"&rquest=last_voyages";

    /**
     * Does nothing, and never calls the callback, when context or callback is null; otherwise the
     * GET is queued and the callback fires later on OkHttp's worker thread.
     */
    public static void lastVoyages(Context context, Callback callback) {
        if (context != null && callback != null) {
            Request request = new Request.Builder().url(LAST_VOYAGES_URL).build();
            OK_HTTP_CLIENT.newCall(request).enqueue(callback);
        }
    }
}
