/*
 * Shows a forecast grid for a city or a device location and opens a detail dialog when a cell is
 * tapped. Each loader first calls startRefresh to put one placeholder into the shared currentData
 * list. It then either parses a cached JSON string at once, or starts a Thread that downloads,
 * checks the "cod" field and posts back through handler. A 429 answer switches to the matching
 * Free method, which caches under its own key and renders with renderWeather instead of
 * renderWeather_16, because the two formats keep temperatures and clouds in different fields. Both
 * render methods rebuild currentData, store the city in CityPreference and restore the grid's
 * click listener; onResume reloads the stored city.
 */
package fr.garretor.meteo.fragments;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.twotoasters.jazzylistview.JazzyGridView;

import fr.garretor.meteo.R;
import fr.garretor.meteo.activities.MainActivity;
import fr.garretor.meteo.adapters.ForecastWeatherAdapter;
import fr.garretor.meteo.cache.RawCache;
import fr.garretor.meteo.dialogs.ForecastDialogFragment;
import fr.garretor.meteo.grabber.WeatherGrabber;
import fr.garretor.meteo.model.ForecastWeather;
import fr.garretor.meteo.utils.CityPreference;
import fr.garretor.meteo.utils.TinyWeatherApplication;
import fr.garretor.meteo.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show the forecast of a given city
 */
public class ForecastWeatherFragment extends Fragment {

    /**
     * Host captured in onAttach; almost every method reads it for context, cache, preferences and
     * toasts, so they all assume the fragment is attached.
     */
    private Activity activity;

    private RelativeLayout adLayout;
    /**
     * Banner built in onCreateView; the lifecycle callbacks below pause, resume and destroy it.
     */
    private AdView adView;

    /**
     * Backing list given to the adapter in onCreateView; it is cleared and refilled in place and
     * never replaced, so the adapter always sees the same object. It holds either the single
     * placeholder from startRefresh or the parsed forecast items.
     */
    private List<ForecastWeather> currentData = new ArrayList<>();
    private ForecastWeatherAdapter adapter;
    private JazzyGridView grid;
    /**
     * Shared by both render methods to turn each entry's timestamp into a date; only touched on
     * the UI thread.
     */
    private Calendar c = Calendar.getInstance();

    /**
     * Set on the grid only after a render; startRefresh removes it, so the placeholder cell cannot
     * open a dialog.
     */
    private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Taps at a position past the end of the list, for example after a render that stopped
            // early, are ignored.
            if (currentData == null || position >= currentData.size()) {
                return;
            }

            ForecastWeather forecast = currentData.get(position);

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            // Removing any dialog still registered under the same tag keeps at most one detail
            // dialog open; addToBackStack lets the back key undo the transaction.
            Fragment prev = getFragmentManager().findFragmentByTag("forecastDialog");
            if (prev != null) {
                fragmentTransaction.remove(prev);
            }
            fragmentTransaction.addToBackStack(null);

            ForecastDialogFragment.newInstance(forecast).show(fragmentTransaction, "forecastDialog");

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_forecast_weather, container, false);

        // The layout may lack the ad container, in which case all ad setup is skipped.
        adLayout = (RelativeLayout) view.findViewById(R.id.adView);
        if (adLayout != null) {

            if (Utils.shouldDisplayAds(activity)) {

                adLayout.setVisibility(View.VISIBLE);

                // A view created again replaces the banner of the previous one, which is released.
                if (adView != null) adView.destroy();
                // Look for your BannerAd ID on your AdMob dashboard
                adView = new AdView(activity);
                // The banner is created in code, so its unit id and size must be set before it is
                // added and loadAd is called.
                adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                adView.setAdSize(AdSize.SMART_BANNER);

                adLayout.addView(adView);

                AdRequest adRequest = new AdRequest.Builder().build();

                adView.loadAd(adRequest);

            } else {
                adLayout.setVisibility(View.GONE);
            }

        }

        grid = (JazzyGridView) view.findViewById(R.id.grid);
        // The adapter shares currentData by reference; later changes reach the grid through
        // notifyDataSetChanged.
        adapter = new ForecastWeatherAdapter(activity, R.layout.item_grid, currentData);
        grid.setAdapter(adapter);
        // Must run after grid is found, since it edits the grid's own layout parameters.
        manageGridBottom();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the fragment's location, refresh and change-city items are never added to
        // the menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ad visibility is checked again on every resume, so a different answer from
        // Utils.shouldDisplayAds after the view was built takes effect here.
        if (adLayout != null) adLayout.setVisibility(Utils.shouldDisplayAds(activity) ? View.VISIBLE : View.GONE);
        // Banner pause and resume follow the fragment's own pause and resume.
        if (adView != null) adView.resume();

        // Each resume reloads the stored city; whether that hits the network depends on the cache
        // and the forecast tab's refresh flag.
        updateWeatherCity(CityPreference.getCity(activity));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) adView.pause();
    }

    @Override
    public void onDestroy() {
        // Banner released before super.onDestroy, while the fragment still holds the reference.
        if (adView != null) adView.destroy();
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

        switch (item.getItemId()) {
            case R.id.location:

                // The cast requires the host to be a MainActivity; the location permission check
                // and lookup are started there.
                if (activity != null) {
                    ((MainActivity) activity).checkPermissionsForLocation();
                }

                return true;

            case R.id.refresh:
                refresh();
                return true;

            case R.id.change_city:
                showChangeCityDialog();
                return true;

            case R.id.prefs:
                // Returning false leaves the item unconsumed, so other handlers such as the
                // activity can act on it.
                return false;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A Handler built with no arguments binds to the looper of the thread that creates the
     * fragment; the worker threads below post their results through it, so views are only touched
     * on that thread.
     */
    private Handler handler = new Handler();

    public void updateWeatherCity(String city) {
        // Normal loads may use the cache; only refresh passes true.
        updateWeatherCity(city, false);
    }

    /**
     * Location loader: unlike the city loader, it has no force flag and no freshness check, so any
     * cached answer for the same coordinates string is used.
     */
    private void updateWeatherLocation(final Location location) {

        startRefresh();

        // The coordinates string is part of the cache key, so two locations that give the same
        // string share one entry.
        final String strLocation = Utils.getLatLng(activity, location);

        boolean inCache = RawCache.isInCache(activity, strLocation + "_forecast");
        final boolean connected = Utils.isConnected(activity);

        // Offline with nothing cached: a toast is shown and no render follows.
        if (!connected && !inCache) {
            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        if (inCache) {

            String tmp = RawCache.fromCache(activity, strLocation + "_forecast");

            stopRefresh();

            // If the cached text does not parse, json stays null and renderWeather_16 throws on
            // its first read, which ends in its error toast.
            JSONObject json = null;
            try {
                json = new JSONObject(tmp);
            } catch (JSONException e) {
                // TODO: handle exception
            }

            renderWeather_16(json);

        } else {

            new Thread() {
                public void run() {

                    // Runs off the UI thread; only the download and parsing happen here, and every
                    // view update is posted back.
                    final String tmp = WeatherGrabber.loadForecastWeatherLocation(activity, location);

                    JSONObject json = null;

                    try {
                        json = new JSONObject(tmp);// We can retrieve response
                        // Text that is not JSON, or JSON with no "cod" field, throws and is
                        // handled like a failed answer.
                        int code = json.getInt("cod");

                        // On 429 this thread returns without posting anything; the Free method,
                        // started on the UI thread, calls startRefresh again and finishes the
                        // load.
                        if (code == 429) { // Too many requests, reverting to free

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // isAdded guards against the fragment having left its activity
                                    // while the download ran.
                                    if (isAdded()) {
                                        updateWeatherLocationFree(location);
                                    }
                                }
                            });

                            return;
                        } else if (code != 200) { // Not ok (maybe internal error?
                            json = null;
                        }

                    } catch (Exception e) {
                        json = null;
                    }

                    if (json == null) { // No result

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
                        // A final copy is needed for the inner Runnable, because json is
                        // reassigned above.
                        final JSONObject finalJson = json;

                        handler.post(new Runnable() {
                            public void run() {
                                // The raw text is cached only after a 200 answer, so failed
                                // answers never enter the cache.
                                RawCache.cache(activity, strLocation + "_forecast", tmp);
                                stopRefresh();
                                renderWeather_16(finalJson);
                            }
                        });

                    }

                }
            }.start();

        }

    }

    // Free API fallback, used when the other one answers 429
    private void updateWeatherLocationFree(final Location location) {


        // Free location loader, reached only after a 429. Its cache key ends in "_forecast_free",
        // so this format never mixes with the daily entry for the same place; renderWeather reads
        // main.temp_min and a clouds object, which the daily format lacks.
        startRefresh();

        final String strLocation = Utils.getLatLng(activity, location);

        boolean inCache = RawCache.isInCache(activity, strLocation + "_forecast_free");
        final boolean connected = Utils.isConnected(activity);

        if (!connected && !inCache) {
            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        // As in the paid location loader, any cached entry is used with no age check.
        if (inCache) {

            String tmp = RawCache.fromCache(activity, strLocation + "_forecast_free");

            stopRefresh();

            JSONObject json = null;
            try {
                json = new JSONObject(tmp);
            } catch (JSONException e) {
                // TODO: handle exception
            }

            renderWeather(json);

        } else {

            new Thread() {
                public void run() {

                    // Any code other than 200, 429 included, counts as a failure here, so this
                    // path has no further fallback.
                    final String tmp = WeatherGrabber.loadForecastWeatherLocationFree(activity, location);

                    JSONObject json = null;

                    try {

                        json = new JSONObject(tmp);// We can retrieve response
                        int code = json.getInt("cod");

                        if (code != 200) {
                            json = null;
                        }

                    } catch (Exception e) {
                        json = null;
                    }

                    if (json == null) { // No result

                        handler.post(new Runnable() {
                            public void run() {
                                if (!isAdded()) {
                                    return;
                                }
                                stopRefresh();
                                Toast.makeText(activity, getString(R.string.place_not_found), Toast.LENGTH_LONG).show();
                            }
                        });

                    } else {
                        final JSONObject finalJson = json;

                        handler.post(new Runnable() {
                            public void run() {
                                RawCache.cache(activity, strLocation + "_forecast_free", tmp);
                                stopRefresh();
                                renderWeather(finalJson);
                            }
                        });

                    }

                }
            }.start();

        }

    }

    /**
     * City loader behind onResume, refresh and changeCity. The cache is bypassed when forceRefresh
     * is true or when TinyWeatherApplication.mustBeRefreshed reports the forecast tab.
     */
    private void updateWeatherCity(final String city, boolean forceRefresh) {

        startRefresh();

        // The key is the city text exactly as given, so "Paris" and "Paris,FR" are separate cache
        // entries.
        boolean inCache = RawCache.isInCache(activity, city + "_forecast");
        final boolean connected = Utils.isConnected(activity);

        if (!connected && !inCache) {
            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        // Example: onResume for a cached city with no pending refresh reads the cache; refresh()
        // for the same city skips it and downloads.
        if (inCache && !forceRefresh && !TinyWeatherApplication.mustBeRefreshed(TinyWeatherApplication.FORECAST_TAB)) {

            String tmp = RawCache.fromCache(activity, city + "_forecast");

            stopRefresh();

            JSONObject json = null;
            try {
                json = new JSONObject(tmp);
            } catch (JSONException e) {
                // TODO: handle exception
            }

            renderWeather_16(json);

        } else { // Force refresh or first time

            // The tab is marked as refreshed as soon as a download is chosen, before the download
            // has finished or succeeded.
            TinyWeatherApplication.markAsRefreshed(TinyWeatherApplication.FORECAST_TAB);

            new Thread() {
                public void run() {

                    final String tmp = WeatherGrabber.loadForecastWeather(activity, city);

                    JSONObject json = null;

                    try {

                        json = new JSONObject(tmp);// We can retrieve response
                        int code = json.getInt("cod");

                        if (code == 429) { // Too many requests, reverting to free

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAdded()) {
                                        // forceRefresh is passed on, so a manual refresh also
                                        // bypasses the free cache.
                                        updateWeatherCityFree(city, forceRefresh);
                                    }
                                }
                            });

                            return;

                        } else if (code != 200) { // Not ok (maybe internal error?
                            json = null;
                        }

                    } catch (Exception e) {
                        json = null;
                    }

                    if (json == null) { // No result

                        handler.post(new Runnable() {
                            public void run() {
                                if (!isAdded()) {
                                    return;
                                }
                                stopRefresh();
                                Toast.makeText(activity, getString(R.string.place_not_found), Toast.LENGTH_LONG).show();

                                // Falls back to the stored city, unless that city just failed with
                                // nothing cached. CityPreference is only written by a render that
                                // got past the city fields, so this is the last city that was shown.
                                if (!city.equals(CityPreference.getCity(activity)) || inCache) {
                                    // Example: a typed "Atlantis" fails while the stored city is
                                    // "Paris,FR", so Paris is loaded again. If the failing city is
                                    // the stored one and had no cache entry, nothing is reloaded,
                                    // so it does not keep retrying itself.
                                    updateWeatherCity(CityPreference.getCity(activity));
                                }
                            }
                        });

                    } else {
                        final JSONObject finalJson = json;

                        handler.post(new Runnable() {
                            public void run() {
                                // Stored under the daily key only after a 200 answer.
                                RawCache.cache(activity, city + "_forecast", tmp);
                                stopRefresh();
                                renderWeather_16(finalJson);
                            }
                        });

                    }

                }
            }.start();

        }
    }

    // Free API fallback, used when the other one answers 429
    private void updateWeatherCityFree(final String city, boolean forceRefresh) {

        // Free city loader, reached only after a 429; it reads and sets the same forecast-tab
        // refresh flag as the paid loader.
        startRefresh();

        boolean inCache = RawCache.isInCache(activity, city + "_forecast_free");
        final boolean connected = Utils.isConnected(activity);

        if (!connected && !inCache) {
            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        if (inCache && !forceRefresh && !TinyWeatherApplication.mustBeRefreshed(TinyWeatherApplication.FORECAST_TAB)) {

            String tmp = RawCache.fromCache(activity, city + "_forecast_free");

            stopRefresh();

            JSONObject json = null;
            try {
                json = new JSONObject(tmp);
            } catch (JSONException e) {
                // TODO: handle exception
            }

            renderWeather(json);

        } else { // Force refresh (button pressed) or first time (no result, city changed)

            TinyWeatherApplication.markAsRefreshed(TinyWeatherApplication.FORECAST_TAB);

            new Thread() {
                public void run() {

                    // Any non-200 code is a failure here; there is no fallback beyond this loader.
                    final String tmp = WeatherGrabber.loadForecastWeatherFree(activity, city);

                    JSONObject json = null;

                    try {
                        json = new JSONObject(tmp);// We can retrieve response
                        if (json.getInt("cod") != 200) { // Not ok (maybe internal error?
                            json = null;
                        }

                    } catch (Exception e) {
                        json = null;
                    }

                    if (json == null) { // No result

                        handler.post(new Runnable() {
                            public void run() {
                                if (!isAdded()) {
                                    return;
                                }
                                stopRefresh();
                                Toast.makeText(activity, getString(R.string.place_not_found), Toast.LENGTH_LONG).show();

                                // Still no result, go back to the stored city unless it is this one and not cached
                                if (!city.equals(CityPreference.getCity(activity)) || RawCache.isInCache(activity, city + "_forecast")) {
                                    // This check reads the paid "_forecast" key, not the free one,
                                    // because the retry goes back through the paid loader.
                                    // Example: the stored city fails on both services but was
                                    // cached earlier, so updateWeatherCity can serve it from the
                                    // cache unless the tab is flagged for refresh.
                                    updateWeatherCity(CityPreference.getCity(activity));
                                }
                            }
                        });

                    } else {
                        final JSONObject finalJson = json;

                        handler.post(new Runnable() {
                            public void run() {
                                RawCache.cache(activity, city + "_forecast_free", tmp);
                                stopRefresh();
                                renderWeather(finalJson);
                            }
                        });

                    }

                }
            }.start();

        }

    }

    /**
     * Renders the free format: one entry per time slot, kept only for a few hours of days after
     * today. Any missing field throws, shows the error toast, and leaves in the list the entries
     * added before the failure.
     */
    private void renderWeather(JSONObject json) {

        try {
            currentData.clear();

            // Assign city and country to CityPreference
            String city = json.getJSONObject("city").getString("name").toUpperCase(Locale.US);
            String country = json.getJSONObject("city").getString("country");

            // Example: "PARIS" and "FR" are stored as Utils.capitalize("paris") + ",FR". This is
            // written before the list is read, so it happens even if a later entry fails, and it
            // is the city the next onResume loads.
            CityPreference.setCity(activity, Utils.capitalize(city.toLowerCase(Locale.US)) + "," + country);

            // Holds the current time; each entry's day is compared with it to find today's slots.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());

            JSONArray weatherList = json.getJSONArray("list");

            for (int i = 0; i < weatherList.length(); i++) {

                JSONObject current = weatherList.getJSONObject(i);

                // Seconds to milliseconds for Calendar.
                long dt = current.getLong("dt") * 1000;

                // Only the first element of the weather array supplies the icon id and
                // description.
                JSONObject weatherObj = current.getJSONArray("weather").getJSONObject(0);
                int id = weatherObj.getInt("id");
                String description = weatherObj.getString("description");

                JSONObject main = current.getJSONObject("main");

                double tempMin = main.getDouble("temp_min");
                double tempMax = main.getDouble("temp_max");

                // Example: 12.4 and 20.5 give "12 °C / 21 °C"; Math.round rounds halves upward, so
                // -2.5 becomes -2.
                String minMax = Math.round(tempMin) + " °C" + " / " + Math.round(tempMax) + " °C";

                boolean printCloudiness = current.has("clouds");
                // Here clouds is an object whose "all" field gives the percentage; without a
                // clouds field the value is null.
                String cloudiness = (printCloudiness) ? getString(R.string.cloudiness)
                        + " : " + current.getJSONObject("clouds").getInt("all")
                        + "%" : null;

                String windText = null;

                // Wind text is built only when both speed and direction are present, otherwise it
                // stays null.
                if (current.has("speed") && current.has("deg")) {
                    // The factor 3.6 turns metres per second into km/h, and the cast truncates:
                    // 4.2 gives 15.12, shown as "15".
                    String windSpeedText = String.format(Locale.US, "%d", (int) (current.getDouble("speed") * 3.6));
                    windText = Utils.getDirectionFromAngle(current.getInt("deg")) + " - " + windSpeedText + " km/h";
                }

                ForecastWeather fd = new ForecastWeather();

                c.setTimeInMillis(dt);

                fd.date = Utils.capitalize(Utils.DATE_FORMATTER.format(c.getTime()));
                Log.i("ESPIGOULIER", fd.date);
                // Day of year and year must both match; day 5 of one year and day 5 of the next
                // share the same day-of-year value.
                boolean today = c.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)
                        && c.get(Calendar.YEAR) == cal.get(Calendar.YEAR);

                // Keep only a few hours of the following days
                if (!today && (fd.date.endsWith("10:00") || fd.date.endsWith("16:00") || fd.date.endsWith("17:00") || fd.date.endsWith("11:00"))) {
                    // Only slots that pass the text test get their fields filled and are added.
                    // The test reads the formatted date, so it relies on DATE_FORMATTER ending
                    // with the time.
                    fd.icon = Utils.getWeatherIcon(activity.getApplicationContext(), id, -1, -1);
                    fd.description = Utils.capitalize(description);
                    fd.temps = minMax;
                    fd.wind = windText;
                    fd.cloudiness = cloudiness;

                    currentData.add(fd);
                }

            }

        } catch (Exception e) {
            Toast.makeText(activity, R.string.error_meteo, Toast.LENGTH_SHORT).show();
        }

        // Runs even after an exception, so the grid shows whatever was parsed and taps work again.
        adapter.notifyDataSetChanged();
        grid.setOnItemClickListener(clickListener);
    }

    /**
     * Renders the daily format: one cell per list entry with no filtering, temperatures from
     * temp.min and temp.max, and clouds as a plain integer. Failures behave as in renderWeather.
     */
    private void renderWeather_16(JSONObject json) {

        try {

            currentData.clear();

            // Assign city and country to CityPreference
            String city = json.getJSONObject("city").getString("name").toUpperCase(Locale.US);
            String country = json.getJSONObject("city").getString("country");

            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());

            // Same city string and same timing as in renderWeather: stored before the list is
            // parsed.
            CityPreference.setCity(activity, Utils.capitalize(city.toLowerCase(Locale.US)) + "," + country);

            JSONArray weatherList = json.getJSONArray("list");


            for (int i = 0; i < weatherList.length(); i++) {


                JSONObject current = weatherList.getJSONObject(i);

                long dt = current.getLong("dt") * 1000;

                JSONObject weatherObj = current.getJSONArray("weather").getJSONObject(0);
                int id = weatherObj.getInt("id");
                String description = weatherObj.getString("description");

                JSONObject temp = current.getJSONObject("temp");

                double tempMin = temp.getDouble("min");
                double tempMax = temp.getDouble("max");

                String minMax = Math.round(tempMin) + " °C" + " / " + Math.round(tempMax) + " °C";

                boolean printCloudiness = current.has("clouds");
                // Here clouds is a number; the object form read by renderWeather would throw at
                // this getInt and end in the error toast.
                String cloudiness = (printCloudiness) ? getString(R.string.cloudiness) + " : " + current.getInt("clouds") + "%" : null;

                String windText = null;

                if (current.has("speed") && current.has("deg")) {
                    String windSpeedText = String.format(Locale.US, "%d", (int) (current.getDouble("speed") * 3.6));
                    windText = Utils.getDirectionFromAngle(current.getInt("deg")) + " - " + windSpeedText + " km/h";
                }

                ForecastWeather fd = new ForecastWeather();

                c.setTimeInMillis(dt);

                // DATE_ONLY_FORMATTER is used because each entry covers a whole day, so no hour
                // filtering is needed.
                fd.date = Utils.capitalize(Utils.DATE_ONLY_FORMATTER.format(c.getTime()));
                fd.icon = Utils.getWeatherIcon(activity.getApplicationContext(), id, -1, -1);
                fd.description = Utils.capitalize(description);
                fd.temps = minMax;
                fd.wind = windText;
                fd.cloudiness = cloudiness;

                currentData.add(fd);

            }

        } catch (Exception e) {
            Toast.makeText(activity, R.string.error_meteo, Toast.LENGTH_SHORT).show();
        }

        adapter.notifyDataSetChanged();
        grid.setOnItemClickListener(clickListener);
    }

    /**
     * Public entry for a known Location; goes straight to the location loader with no force flag.
     */
    public void loadLocation(Location location) {
        updateWeatherLocation(location);
    }

    public void changeCity(String city) {
        // refreshAllExcept is called with the forecast tab before loading; the new city is loaded
        // without forceRefresh, so an existing cache entry for it can still be used.
        TinyWeatherApplication.refreshAllExcept(TinyWeatherApplication.FORECAST_TAB);
        updateWeatherCity(city);
    }

    /**
     * Called at the start of every loader and needs adapter and grid, so it must not run before
     * onCreateView.
     */
    public void startRefresh() {

        // Reset adapter data
        currentData.clear();

        ForecastWeather dd = new ForecastWeather();
        // The icon field holds a string here, read from the weather_refresh resource.
        dd.icon = getString(R.string.weather_refresh);
        dd.date = getString(R.string.refreshing);
        dd.description = "";
        dd.temps = "";

        currentData.add(dd);
        adapter.notifyDataSetChanged();
        // Detached while only the placeholder is shown; the render methods set it again.
        grid.setOnItemClickListener(null);
    }

    public void stopRefresh() {
    }

    public void refresh() {
        // Forces a download for the stored city, bypassing its cache entry.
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

                        EditText cityEditText = (EditText) dialog.findViewById(R.id.city);

                        String city = cityEditText.getText().toString();
                        // Blank or whitespace-only input only shows a toast; the city is not
                        // changed.
                        if (city == null || "".equals(city.trim())) {
                            Toast.makeText(getContext(), R.string.you_must_enter_city, Toast.LENGTH_SHORT).show();
                        } else {
                            // Example: "  lyon " is trimmed to "lyon" and then passed through
                            // Utils.capitalize.
                            city = Utils.capitalize(city.trim());
                            changeCity(city);
                        }
                    }
                })
                .show();
    }

    private void manageGridBottom() {
        // Without ads the grid gets a 16 dp bottom margin; at a density of 2.0 that is 32 px,
        // truncated to int. With ads the margin from the layout is left as is.
        if (!Utils.shouldDisplayAds(activity) && grid != null) {

            int marginGrid = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, activity.getResources().getDisplayMetrics());

            // The cast requires the grid's parent to be a RelativeLayout; the params object is
            // changed in place, and this runs from onCreateView before the grid is laid out.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) grid.getLayoutParams();
            lp.bottomMargin = marginGrid;
        }
    }
}
