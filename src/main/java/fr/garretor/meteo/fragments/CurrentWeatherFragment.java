/*
 * Shows the current weather for the stored city or for a device location, and handles the menu
 * actions for refresh, city change and location. Each update calls startRefresh and then either
 * renders JSON from RawCache on the main thread or fetches it on a worker thread. A fetched reply
 * is kept only when its "cod" is 200, and it is posted back through handler to be cached, to stop
 * the refresh display and to be rendered. renderWeather writes the city it shows into
 * CityPreference, and onResume and refresh read it back, so each successful load becomes the next
 * default city. Cache keys are the city name or lat/lng followed by "_current", and
 * TinyWeatherApplication's per-tab flags decide when a cached city entry is fetched again anyway.
 */
package fr.garretor.meteo.fragments;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdView;

import fr.garretor.meteo.R;
import fr.garretor.meteo.activities.MainActivity;
import fr.garretor.meteo.cache.RawCache;
import fr.garretor.meteo.grabber.WeatherGrabber;
import fr.garretor.meteo.utils.CityPreference;
import fr.garretor.meteo.utils.TinyWeatherApplication;
import fr.garretor.meteo.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentWeatherFragment extends Fragment {

    private TextView cityField;
    private TextView updatedField;
    private TextView detailsField;
    private TextView currentTemperatureField;
    private TextView weatherIcon;
    private TextView sun;
    private TextView moon;
    /**
     * Set in onAttach and used as the Context for fonts, cache, preferences and toasts; the
     * reference stays set after detach, which is why posted callbacks check isAdded.
     */
    private Activity activity;
    private RelativeLayout adLayout;
    /**
     * The inner "main" view whose background renderWeather swaps by condition code, not the
     * inflated layout itself.
     */
    private View root;
    /**
     * One Calendar shared for converting the sunrise and sunset millis into Date values; it is
     * only used inside renderWeather.
     */
    private Calendar c = Calendar.getInstance();
    /**
     * Bound to the looper of the thread that constructs the fragment; worker threads post their
     * results through it so views are only touched on that thread.
     */
    private Handler handler = new Handler();
    private AdView adView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_current_weather, container, false);

        root = rootView.findViewById(R.id.main);

        adLayout = (RelativeLayout) rootView.findViewById(R.id.adView);
        cityField = (TextView) rootView.findViewById(R.id.city_field);
        updatedField = (TextView) rootView.findViewById(R.id.updated_field);
        detailsField = (TextView) rootView.findViewById(R.id.details_field);
        currentTemperatureField = (TextView) rootView.findViewById(R.id.current_temperature_field);
        weatherIcon = (TextView) rootView.findViewById(R.id.weather_icon);
        // activity is already set here because onAttach runs before onCreateView.
        weatherIcon.setTypeface(Utils.getWeatherFont(activity));
        sun = (TextView) rootView.findViewById(R.id.sun);
        sun.setTypeface(Utils.getWeatherFont(activity));
        moon = (TextView) rootView.findViewById(R.id.moon);
        moon.setTypeface(Utils.getWeatherFont(activity));

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // adLayout is null until onCreateView has run.
        if (adLayout != null) {
            adLayout.setVisibility(Utils.shouldDisplayAds(activity) ? View.VISIBLE : View.GONE);
        }
        if (adView != null) {
            adView.resume();
        }
        // Each resume reloads the stored city; when a cache entry exists and no refresh flag is
        // set, this draws from the cache without using the network.
        updateWeatherCity(CityPreference.getCity(activity));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onDestroy() {
        // Destroy the AdView.
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tab, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Returning true marks the item as handled; prefs returns false so another handler can
            // take it.
            case R.id.refresh:
                refresh();
                return true;
            case R.id.change_city:
                showChangeCityDialog();
                return true;
            case R.id.location:
                // The cast assumes the host activity is MainActivity.
                if (this.activity != null) {
                    ((MainActivity) this.activity).checkPermissionsForLocation();
                }
                return true;
            case R.id.prefs:
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Unlike the city path, an existing cache entry for these coordinates is always used as is:
     * there is no force option and no tab flag is read or set.
     */
    private void updateWeatherLocation(final Location location) {

        startRefresh();

        final String latLng = Utils.getLatLng(activity, location);
        final String DATA_NAME = latLng + "_current";

        boolean inCache = RawCache.isInCache(activity, DATA_NAME);

        // Being offline only stops the update when nothing is cached; offline with a cache entry
        // falls through to the cached render.
        if (!Utils.isConnected(activity) && !inCache) {
            stopRefresh();
            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        if (inCache) {
            String data = RawCache.fromCache(activity, DATA_NAME);
            stopRefresh();
            JSONObject json = null;
            try {
                json = new JSONObject(data);
            } catch (JSONException e) {
            }
            // If parsing fails, json stays null, renderWeather throws inside its own try and shows
            // the error_meteo toast.
            renderWeather(json);
        } else {
            new Thread() {
                public void run() {
                    // Runs on the worker thread so the network call never blocks the UI.
                    final String data = WeatherGrabber.loadCurrentWeatherLocation(activity, location);
                    // Only a response with cod 200 is a valid weather result
                    JSONObject res = null;
                    try {
                        JSONObject parsed = new JSONObject(data);
                        // A parse failure, a missing "cod" or any code other than 200 all leave
                        // res null and lead to the place_not_found toast.
                        if (parsed.getInt("cod") == 200) {
                            res = parsed;
                        }
                    } catch (Exception e) {
                    }
                    final JSONObject json = res;
                    if (json == null) {
                        handler.post(new Runnable() {
                            public void run() {
                                // A fragment that has left its activity has no views to update.
                                if (!isAdded()) {
                                    return;
                                }
                                stopRefresh();
                                Toast.makeText(activity, getString(R.string.place_not_found), Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            public void run() {
                                // Only accepted replies are written, so a failed lookup never
                                // creates a cache entry.
                                RawCache.cache(activity, DATA_NAME, data);
                                stopRefresh();
                                renderWeather(json);
                            }
                        });
                    }
                }

            }.start();
        }
    }

    /**
     * Non-forced entry point used by onResume and changeCity, so a cached entry can be used.
     */
    public void updateWeatherCity(final String city) {
        updateWeatherCity(city, false);
    }

    private void updateWeatherCity(final String city, boolean force) {

        startRefresh();

        final String DATA_NAME = city + "_current";

        boolean inCache = RawCache.isInCache(activity, DATA_NAME);

        if (!Utils.isConnected(activity) && !inCache) {
            stopRefresh();
            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        // Fetches when there is no cache entry, when force is set (refresh menu) or when the
        // current-weather tab is flagged; otherwise the cached entry is rendered.
        if (!inCache || force || TinyWeatherApplication.mustBeRefreshed(TinyWeatherApplication.NOW_TAB)) {

            // The tab is marked before the fetch starts, whatever its outcome turns out to be.
            TinyWeatherApplication.markAsRefreshed(TinyWeatherApplication.NOW_TAB);

            new Thread() {
                public void run() {
                    // city is sent exactly as given, either the stored "Name,CC" form or the
                    // capitalized text the user typed.
                    final String data = WeatherGrabber.loadCurrentWeather(activity, city);

                    // Only a response with cod 200 is a valid weather result
                    JSONObject res = null;
                    try {
                        JSONObject parsed = new JSONObject(data);
                        if (parsed.getInt("cod") == 200) {
                            res = parsed;
                        }
                    } catch (Exception e) {
                    }
                    final JSONObject json = res;

                    if (json == null) {
                        handler.post(new Runnable() {
                            public void run() {
                                if (!isAdded()) {
                                    return;
                                }
                                stopRefresh();
                                Toast.makeText(activity, getString(R.string.place_not_found), Toast.LENGTH_LONG).show();
                                // Falls back to the stored city, unless that is the city that
                                // just failed and has no cache entry to show. In this class the
                                // preference is only written by renderWeather, so a city that
                                // failed to load is never stored.
                                if (!city.equals(CityPreference.getCity(activity)) || inCache) {
                                    updateWeatherCity(CityPreference.getCity(activity));
                                }
                            }
                        });
                    } else {

                        handler.post(new Runnable() {
                            public void run() {
                                RawCache.cache(activity, DATA_NAME, data);
                                stopRefresh();
                                renderWeather(json);
                            }
                        });
                    }
                }
            }.start();

        } else {
            // Cached branch: runs synchronously on the calling thread, with no network access.
            String data = RawCache.fromCache(activity, DATA_NAME);
            stopRefresh();
            JSONObject json = null;
            try {
                json = new JSONObject(data);
            } catch (JSONException e) {
            }
            // Bad cached JSON leaves json null and ends in the error_meteo toast.
            renderWeather(json);
        }

    }

    /**
     * Any missing key or bad value in the outer block stops the render at that point and shows
     * error_meteo. The fields set before that point keep their new values, and the city preference
     * is written early, so a reply missing "sunrise" still stores the city.
     */
    private void renderWeather(JSONObject json) {
        try {

            String cityName = json.getString("name").toUpperCase(Locale.US);
            String country = json.getJSONObject("sys").getString("country");

            cityField.setText(cityName + ", " + country);

            // Stored as the name in lower case passed through Utils.capitalize, then a comma and
            // the country code with no space. refresh and onResume later pass this string back to
            // updateWeatherCity, where it also becomes the cache key prefix.
            CityPreference.setCity(activity, Utils.capitalize(cityName.toLowerCase(Locale.US)) + "," + country);

            // The reply gives seconds since the epoch; multiplying by 1000 gives the millis that
            // Calendar and Date expect, for example 1600000000 becomes 1600000000000.
            long sunriseMillis = json.getJSONObject("sys").getLong("sunrise") * 1000;
            long sunsetMillis = json.getJSONObject("sys").getLong("sunset") * 1000;

            c.setTimeInMillis(sunriseMillis);
            Date sunriseTime = c.getTime();
            c.setTimeInMillis(sunsetMillis);
            Date sunsetTime = c.getTime();


            JSONObject details = json.getJSONArray("weather").getJSONObject(0);
            // speed is read as text and parsed. The factor 3.6 treats it as metres per second and
            // turns it into km/h: 5.0 becomes 18 after rounding.
            Double windSpeed = Double.valueOf(json.getJSONObject("wind").getString("speed"));
            JSONObject main = json.getJSONObject("main");
            detailsField.setText(
                    details.getString("description").toUpperCase(Locale.US) +
                            "\n" + getString(R.string.humidity) + " : " + main.getString("humidity") + "%" +
                            " Wind : " + Math.round(windSpeed * 3.6) + "km/h");

            String sunrise = Utils.HOUR_FORMATTER.format(sunriseTime);
            sun.setText(sunrise);
            String sunset = Utils.HOUR_FORMATTER.format(sunsetTime);
            moon.setText(sunset);

            // The int cast truncates toward zero: 21.9 shows "21 °C" and -0.5 shows "0 °C".
            currentTemperatureField.setText(String.format(Locale.US, "%d", ((int) main.getDouble("temp"))) + " °C");

            // dt is also in seconds and is scaled the same way as sunrise and sunset.
            String updated = Utils.CURRENT_DATE_FORMATTER.format(new Date(json.getLong("dt") * 1000));

            updatedField.setText(getString(R.string.last_update) + " : " + updated);
            weatherIcon.setText(Utils.getWeatherIcon(activity, details.getInt("id"), sunriseMillis, sunsetMillis));
            // The background lookup has its own try, so a failure here keeps the rest of the
            // render and shows no toast; a null result leaves the current background in place.
            try {
                Integer bg = Utils.getBgForCode(Integer.parseInt(details.getString("id")));
                if (bg != null) {
                    root.setBackgroundResource(bg);
                }
            } catch (Exception e) {

            }

        } catch (Exception e) {
            Toast.makeText(activity, R.string.error_meteo, Toast.LENGTH_SHORT).show();
        }
    }


    public void loadLocation(Location location) {
        updateWeatherLocation(location);
    }

    public void changeCity(String city) {
        // Flags the other tabs through TinyWeatherApplication, then loads this tab through the
        // non-forced path.
        TinyWeatherApplication.refreshAllExcept(TinyWeatherApplication.NOW_TAB);
        updateWeatherCity(city);
    }


    /**
     * Touches views, so it needs onCreateView to have run. stopRefresh does not restore the icon
     * or the city text; renderWeather overwrites them when a load succeeds.
     */
    public void startRefresh() {
        weatherIcon.setText(getString(R.string.weather_refresh));
        cityField.setText(getString(R.string.refreshing));
        updatedField.setVisibility(View.GONE);
        detailsField.setVisibility(View.GONE);
        currentTemperatureField.setVisibility(View.GONE);
    }

    public void stopRefresh() {
        updatedField.setVisibility(View.VISIBLE);
        detailsField.setVisibility(View.VISIBLE);
        currentTemperatureField.setVisibility(View.VISIBLE);
    }

    /**
     * force=true skips the cache check and always fetches the stored city.
     */
    public void refresh() {
        updateWeatherCity(CityPreference.getCity(activity), true);
    }

    private void showChangeCityDialog() {
        new MaterialDialog.Builder(getContext())
                .title(R.string.change_city)
                .customView(R.layout.dialog_change_city, true)
                .positiveText(android.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        EditText input = (EditText) dialog.findViewById(R.id.city);
                        String s = input.getText().toString();
                        // Blank or whitespace-only input shows a toast and changes nothing.
                        if (s == null || "".equals(s.trim())) {
                            Toast.makeText(getContext(), R.string.you_must_enter_city, Toast.LENGTH_SHORT).show();

                        } else {
                            // Trimmed and capitalized before lookup; the preference changes only
                            // if renderWeather accepts the reply.
                            String city = Utils.capitalize(s.trim());
                            changeCity(city);
                        }
                    }
                })
                .show();
    }
}
