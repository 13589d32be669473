/*
 * Builds each URL as BASE_URL + endpoint + "?" + query + units and key, then runs it on the shared
 * WebServices.OK_HTTP_CLIENT. City variants query by name, and location variants use the query
 * string that Utils.getLatLng returns. The daily forecasts ask for 16 days with
 * OpenWeather.appId(), while the three-hour "forecast" endpoint uses OpenWeather.backupId().
 */
package fr.garretor.meteo.grabber;

import android.content.Context;
import android.location.Location;

import fr.garretor.meteo.utils.Utils;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Synchronous calls to the OpenWeatherMap API in metric units, to be run off the UI thread. Each
 * returns the response body whatever its HTTP status, since the callers read its "cod", or null
 * when the request fails.
 */
public class WeatherGrabber {

    /**
     * Not final, so another base can be swapped in; every request reads it at call time.
     */
    public static String BASE_URL = "https://api.openweathermap.org/data/2.5/";

    public static String loadCurrentWeather(Context context, String city) {
        return load("weather", byCity(city), OpenWeather.appId());
    }

    public static String loadCurrentWeatherLocation(Context context, Location location) {
        return load("weather", Utils.getLatLng(context, location), OpenWeather.appId());
    }

    public static String loadForecastWeather(Context context, String city) {
        // Paris,FR gives forecast/daily?q=Paris%2CFR&cnt=16&units=metric&appid= followed by the
        // key.
        return load("forecast/daily", byCity(city) + "&cnt=16", OpenWeather.appId());
    }

    public static String loadForecastWeatherLocation(Context context, Location location) {
        return load("forecast/daily", Utils.getLatLng(context, location) + "&cnt=16", OpenWeather.appId());
    }

    public static String loadForecastWeatherFree(Context context, String city) {
        return load("forecast", byCity(city), OpenWeather.backupId());
    }

    public static String loadForecastWeatherLocationFree(Context context, Location location) {
        return load("forecast", Utils.getLatLng(context, location), OpenWeather.backupId());
    }

    private static String byCity(String city) {
        try {
            // URLEncoder turns spaces into + and commas into %2C, e.g. New York becomes
            // q=New+York.
            return "q=" + URLEncoder.encode(city, "UTF-8");
        } catch (IOException e) {
            // Reached only if UTF-8 were unsupported; the city then goes in unencoded.
            return "q=" + city;
        }
    }

    private static String load(String endpoint, String query, String appId) {
        Request request = new Request.Builder()
                .url(BASE_URL + endpoint + "?" + query + "&units=metric&appid=" + appId)
                .build();
        // The response is closed by try-with-resources once the body is read. A bodyless error
        // status yields an empty string, not null.
        try (Response response = WebServices.OK_HTTP_CLIENT.newCall(request).execute()) {
            return response.body().string();
        } catch (IOException e) {
            return null;
        }
    }
}
