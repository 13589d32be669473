/*
 * Shows a two-column grid of forecast entries for the stored city or a device location, with
 * native ads mixed in. A lookup first tries RawCache under a key ending in "_forecast". Otherwise
 * a background thread calls WeatherGrabber and hands the reply back through handler; a 429 code
 * switches to the "_free" variants and a 200 reply is cached and rendered. renderWeather_16 turns
 * daily entries into ForecastWeather items, while renderWeather keeps only a few hours of later
 * days; both refill currentData, which the adapter shares, and then request ads. insertAds puts
 * ads at indexes 4, 13 and 18, and displayData rebuilds the layout and the adapter, which must
 * exist (created in onCreateView) before startRefresh runs.
 */
package fr.garretor.meteo.fragments;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import fr.garretor.meteo.R;
import fr.garretor.meteo.activities.MainActivity;
import fr.garretor.meteo.adapters.ForecastWeatherAdapter2;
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

public class ForecastWeatherFragment2 extends Fragment implements ForecastWeatherAdapter2.ItemClickListener {

    // The number of native ads to load.
    public static final int NUMBER_OF_ADS = 3;

    // The AdLoader used to load ads.
    private AdLoader adLoader;

    /**
     * Set in onAttach and used as the Context for cache, network, toasts and the adapter; calls
     * made before attach would see null.
     */
    private Activity activity;
    /**
     * A single calendar reused by both render methods to format each entry's timestamp, rather
     * than allocating one per entry.
     */
    private Calendar c = Calendar.getInstance();

    /**
     * Replaced on every displayData call; startRefresh and the render methods notify whichever
     * adapter is current.
     */
    private ForecastWeatherAdapter2 adapter;
    /**
     * Shared by reference with the adapter and cleared in place rather than reassigned, so the
     * adapter keeps seeing it; it holds ForecastWeather items and UnifiedNativeAd objects.
     */
    private List<Object> currentData = new ArrayList<>();
    /**
     * Ads from the latest load, in arrival order; element 0, 1 and 2 go to list positions 4, 13
     * and 18.
     */
    private List<UnifiedNativeAd> mNativeAds = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * Once true, the span lookup gives positions 4, 13 and 18 the full row; no code in this class
     * sets it back to false.
     */
    private boolean adLoaded = false;

    /**
     * Created with the fragment, so background threads post their results to that thread's looper
     * through it.
     */
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the grid layout; only the RecyclerView inside it is kept.
        View view = inflater.inflate(R.layout.fragment_forecast_weather_2, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv);
        // Creates the adapter now, because onResume goes on to startRefresh, which calls
        // adapter.notifyDataSetChanged.
        displayData();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's refresh, change city and location items would not be added
        // to the menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume; the cached copy is used unless FORECAST_TAB is marked for
        // refresh.
        updateWeatherCity(CityPreference.getCity(activity));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(final Activity activity) {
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
            case R.id.refresh:
                refresh();
                return true;
            case R.id.change_city:
                showChangeCityDialog();
                return true;
            case R.id.location:
                // Location permission and lookup are left to MainActivity; the null check covers a
                // detached fragment.
                if(activity != null)
                    ((MainActivity)activity).checkPermissionsForLocation();
                return true;
            case R.id.prefs :
                // Returning false lets the selection continue to other handlers instead of being
                // consumed here.
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Public entry without force, so a cached reply may be used.
     */
    public void updateWeatherCity(final String city) {
        updateWeatherCity(city, false);
    }

    /**
     * The cache key is Utils.getLatLng text plus "_forecast"; unlike the city path, any cached
     * entry is used with no refresh check.
     */
    private void updateWeatherLocation(final Location location) {
        startRefresh();
        final String strLocation = Utils.getLatLng(activity, location);

        boolean inCache = RawCache.isInCache(activity, strLocation + "_forecast");

        // Offline with nothing cached: the toast is shown and the refreshing placeholder from
        // startRefresh stays on screen.
        if(!Utils.isConnected(activity) && !inCache) {
            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        if (inCache) {
            String source = RawCache.fromCache(activity, strLocation + "_forecast");
            stopRefresh();
            JSONObject jsonObject = null;
            try {
                // If the cached text does not parse, jsonObject stays null and renderWeather_16
                // fails into its error toast.
                jsonObject = new JSONObject(source);
            } catch (JSONException e) {

            }
            renderWeather_16(jsonObject);
        } else {
            // The network call runs off the calling thread; results come back only through
            // runOnUiThread or handler.
            new Thread() {
                public void run() {
                    final String tmp = WeatherGrabber.loadForecastWeatherLocation(activity, location);
                    JSONObject json = null;
                    try {
                        JSONObject response = new JSONObject(tmp);
                        // A reply without "cod", or a failed download, throws here and is caught,
                        // leaving json null, which leads to the not-found toast.
                        int cod = response.getInt("cod");
                        // 429 hands over to the free location lookup on the UI thread, and only
                        // while the fragment is still added, since that lookup touches views.
                        if (cod == 429) {
                            // Quota exceeded: fall back to the free forecast
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAdded()) {
                                        updateWeatherLocationFree(location);
                                    }
                                }
                            });
                            return;
                        } else if (cod == 200) {
                            json = response;
                        }
                    } catch (Exception e) {

                    }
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
                        final JSONObject jsonF = json;
                        handler.post(new Runnable() {
                            public void run() {
                                // Only the raw text of a 200 reply is written to the cache, so
                                // error replies are never served from it later.
                                RawCache.cache(activity, strLocation + "_forecast", tmp);
                                stopRefresh();
                                renderWeather_16(jsonF);
                            }
                        });
                    }
                }
            }.start();
        }
    }

    /**
     * The same flow with "_forecast_free" keys and the hourly format drawn by renderWeather; this
     * path has no 429 fallback, so any code other than 200 shows not found.
     */
    private void updateWeatherLocationFree(final Location location) {
        startRefresh();
        final String strLocation = Utils.getLatLng(activity, location);

        boolean inCache = RawCache.isInCache(activity, strLocation + "_forecast_free");

        if(!Utils.isConnected(activity) && !inCache) {
            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        if (inCache) {
            String source = RawCache.fromCache(activity, strLocation + "_forecast_free");
            stopRefresh();
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(source);
            } catch (JSONException e) {

            }
            renderWeather(jsonObject);
        } else {
            new Thread() {
                public void run() {
                    final String tmp = WeatherGrabber.loadForecastWeatherLocationFree(activity, location);
                    JSONObject json = null;
                    try {
                        JSONObject response = new JSONObject(tmp);
                        if (response.getInt("cod") == 200) {
                            json = response;
                        }
                    } catch (Exception e) {

                    }
                    if (json == null) {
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
                        final JSONObject jsonF = json;
                        handler.post(new Runnable() {
                            public void run() {
                                RawCache.cache(activity, strLocation + "_forecast_free", tmp);
                                stopRefresh();
                                renderWeather(jsonF);
                            }
                        });
                    }
                }
            }.start();
        }
    }

    /**
     * The network is used when force is set, nothing is cached, or FORECAST_TAB must be refreshed;
     * otherwise the cached reply is drawn.
     */
    private void updateWeatherCity(final String city, final boolean force) {
        startRefresh();

        final boolean inCache = RawCache.isInCache(activity, city + "_forecast");

        if(!Utils.isConnected(activity) && !inCache) {
            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        if(inCache && !force && !TinyWeatherApplication.mustBeRefreshed(TinyWeatherApplication.FORECAST_TAB)) {
            String source = RawCache.fromCache(activity, city + "_forecast");
            stopRefresh();
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(source);
            } catch (JSONException e) {

            }
            renderWeather_16(jsonObject);
        } else {
            // The tab is marked refreshed when the fetch starts, not when it succeeds.
            TinyWeatherApplication.markAsRefreshed(TinyWeatherApplication.FORECAST_TAB);
            new Thread() {
                public void run() {
                    final String tmp = WeatherGrabber.loadForecastWeather(activity, city);
                    JSONObject json = null;
                    try {
                        JSONObject response = new JSONObject(tmp);
                        int cod = response.getInt("cod");
                        // Quota exceeded: the free city lookup is run with the same force flag.
                        if(cod == 429) {
                            // Quota exceeded: fall back to the free forecast
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAdded()) {
                                        updateWeatherCityFree(city, force);
                                    }
                                }
                            });
                            return;
                        } else if(cod == 200) {
                            json = response;
                        }
                    } catch (Exception e) {

                    }
                    if (json == null) {
                        handler.post(new Runnable() {
                            public void run() {
                                if (!isAdded()) {
                                    return;
                                }
                                stopRefresh();
                                Toast.makeText(activity, getString(R.string.place_not_found), Toast.LENGTH_LONG).show();
                                // After a failed lookup, reloads the stored city so the screen
                                // returns to the last valid place, unless it is this one and not cached.
                                if (!city.equals(CityPreference.getCity(activity)) || inCache) {
                                    // CityPreference is written only by the render methods, so it
                                    // still holds the last place shown; a misspelt name fails and
                                    // that stored place is loaded again.
                                    updateWeatherCity(CityPreference.getCity(activity));
                                }
                            }
                        });
                    } else {
                        final JSONObject jsonF = json;
                        handler.post(new Runnable() {
                            public void run() {
                                RawCache.cache(activity, city + "_forecast", tmp);
                                stopRefresh();
                                renderWeather_16(jsonF);
                            }
                        });
                    }
                }
            }.start();
        }
    }

    /**
     * The free-tier counterpart of updateWeatherCity, using "_forecast_free" keys and
     * renderWeather.
     */
    private void updateWeatherCityFree(final String city, final boolean force) {
        startRefresh();

        final boolean inCache = RawCache.isInCache(activity, city + "_forecast_free");

        if(!Utils.isConnected(activity) && !inCache) {
            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        if (inCache && !force && !TinyWeatherApplication.mustBeRefreshed(TinyWeatherApplication.FORECAST_TAB)) {
            String source = RawCache.fromCache(activity, city + "_forecast_free");
            stopRefresh();
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(source);
            } catch (JSONException e) {

            }
            renderWeather(jsonObject);
        } else {
            TinyWeatherApplication.markAsRefreshed(TinyWeatherApplication.FORECAST_TAB);
            new Thread() {
                public void run() {
                    final String tmp = WeatherGrabber.loadForecastWeatherFree(activity, city);
                    JSONObject json = null;
                    try {
                        JSONObject response = new JSONObject(tmp);
                        if(response.getInt("cod") == 200) {
                            json = response;
                        }
                    } catch (Exception e) {

                    }
                    if (json == null) {
                        handler.post(new Runnable() {
                            public void run() {
                                if (!isAdded()) {
                                    return;
                                }
                                stopRefresh();
                                Toast.makeText(activity, getString(R.string.place_not_found), Toast.LENGTH_LONG).show();
                                // Reloads the stored city when the failed name differs from it, or
                                // when a "_forecast" entry for that name is cached.
                                if (!city.equals(CityPreference.getCity(activity)) || RawCache.isInCache(activity, city + "_forecast")) {
                                    updateWeatherCity(CityPreference.getCity(activity));
                                }
                            }
                        });
                    } else {
                        final JSONObject jsonF = json;
                        handler.post(new Runnable() {
                            public void run() {
                                RawCache.cache(activity, city + "_forecast_free", tmp);
                                stopRefresh();
                                renderWeather(jsonF);
                            }
                        });
                    }
                }
            }.start();
        }
    }

    /**
     * Draws hourly replies, which carry main.temp_min/temp_max and a clouds object. It also stores
     * the returned city as the name, lower-cased and passed through Utils.capitalize, joined to
     * the country with a comma.
     */
    private void renderWeather(JSONObject json) {
        try {
            // On an exception below, items added before the failure stay in the list.
            currentData.clear();

            final String cityName = json.getJSONObject("city").getString("name").toUpperCase(Locale.US);
            final String country =  json.getJSONObject("city").getString("country");
            CityPreference.setCity(activity, Utils.capitalize(cityName.toLowerCase(Locale.US)) + "," + country);

            Calendar currentCal = Calendar.getInstance();
            currentCal.setTime(new Date());

            final JSONArray list = json.getJSONArray("list");

            for (int i = 0; i < list.length(); i++) {
                final JSONObject curHour = list.getJSONObject(i);
                // dt is in seconds; times 1000 gives the milliseconds Calendar expects.
                final long currentTimestamp = curHour.getLong("dt") * 1000;

                // Only the first element of the weather array sets the icon and the description.
                final JSONObject detailsHour = curHour.getJSONArray("weather").getJSONObject(0);
                final int id = detailsHour.getInt("id");
                final String description = detailsHour.getString("description");

                final JSONObject mainHour = curHour.getJSONObject("main");
                // Each bound is rounded, e.g. 12.4 and 18.6 give "12 °C / 19 °C".
                final String temps = Math.round(mainHour.getDouble("temp_min")) + " °C / " + Math.round(mainHour.getDouble("temp_max")) + " °C";

                String cloud = null;
                if (curHour.has("clouds")) {
                    final JSONObject clouds = curHour.getJSONObject("clouds");
                    cloud = getString(R.string.cloudiness) + " : " + clouds.getInt("all") + "%";
                }

                String wind = null;
                // Wind is shown only when both speed and deg appear at the entry's top level;
                // otherwise it stays null.
                if (curHour.has("speed") && curHour.has("deg")) {
                    // Speed is given in m/s, shown in km/h
                    String speed = String.format(Locale.US, "%d", (int) (curHour.getDouble("speed") * 3.6));

                    // The cast truncates, so 5.5 m/s becomes 19.8 and is shown as "19"; the text
                    // reads as the direction, then " - ", then the speed in km/h.
                    wind = Utils.getDirectionFromAngle(curHour.getInt("deg"));
                    wind += " - " + speed + " km/h";
                }

                ForecastWeather weather = new ForecastWeather();

                c.setTimeInMillis(currentTimestamp);

                // The hour filter below matches the end of this text, so it depends on the
                // formatted string ending with the time.
                weather.date = Utils.capitalize(Utils.DATE_FORMATTER.format(c.getTime()));
                Log.i("ESPIGOULIER", weather.date);

                // An entry counts as today only when both day of year and year match the current
                // date.
                boolean today = c.get(Calendar.DAY_OF_YEAR) == currentCal.get(Calendar.DAY_OF_YEAR) && c.get(Calendar.YEAR) == currentCal.get(Calendar.YEAR);

                // Keep only a few hours per day, skipping today
                if(!today && (weather.date.endsWith("10:00") || weather.date.endsWith("16:00") || weather.date.endsWith("17:00") || weather.date.endsWith("11:00"))) {
                    // Both extra arguments are passed as -1 for every forecast icon.
                    weather.icon = Utils.getWeatherIcon(activity.getApplicationContext(), id, -1, -1);
                    weather.description = Utils.capitalize(description);
                    weather.temps = temps;
                    weather.wind = wind;
                    weather.cloudiness = cloud;

                    currentData.add(weather);
                }
            }
        } catch (Exception e) {
            // Missing keys or a null json all end here with a single error toast.
            Toast.makeText(activity, R.string.error_meteo, Toast.LENGTH_SHORT).show();
        }
        // The list is updated in place, so notifying the current adapter is enough before ads are
        // requested again.
        adapter.notifyDataSetChanged();
        loadNativeAds();
    }

    /**
     * Draws daily replies: temperatures come from temp.min/max, clouds is a plain number, and
     * every entry is kept, today included, with a date-only label.
     */
    private void renderWeather_16(JSONObject json) {
        try {
            currentData.clear();

            final String cityName = json.getJSONObject("city").getString("name").toUpperCase(Locale.US);
            final String country =  json.getJSONObject("city").getString("country");

            Calendar currentCal = Calendar.getInstance();
            currentCal.setTime(new Date());

            // The city is stored before the list is read, so a reply whose list fails to parse
            // still updates CityPreference.
            CityPreference.setCity(activity, Utils.capitalize(cityName.toLowerCase(Locale.US)) + "," + country);

            final JSONArray list = json.getJSONArray("list");

            for (int i = 0; i < list.length(); i++) {
                final JSONObject curHour = list.getJSONObject(i);
                final long currentTimestamp = curHour.getLong("dt") * 1000;

                final JSONObject detailsHour = curHour.getJSONArray("weather").getJSONObject(0);
                final int id = detailsHour.getInt("id");
                final String description = detailsHour.getString("description");

                final JSONObject mainHour = curHour.getJSONObject("temp");
                final String temps = Math.round(mainHour.getDouble("min")) + " °C / " + Math.round(mainHour.getDouble("max")) + " °C";

                String cloud = null;
                if (curHour.has("clouds")) {
                    // Here clouds is read as an integer, not as an object with "all" as in
                    // renderWeather.
                    cloud = getString(R.string.cloudiness) + " : " + curHour.getInt("clouds") + "%";
                }

                String wind = null;
                if (curHour.has("speed") && curHour.has("deg")) {
                    // Speed is given in m/s, shown in km/h
                    String speed = String.format(Locale.US, "%d", (int) (curHour.getDouble("speed") * 3.6));

                    wind = Utils.getDirectionFromAngle(curHour.getInt("deg"));
                    wind += " - " + speed + " km/h";
                }

                ForecastWeather weather = new ForecastWeather();

                c.setTimeInMillis(currentTimestamp);

                weather.date = Utils.capitalize(Utils.DATE_ONLY_FORMATTER.format(c.getTime()));
                weather.icon = Utils.getWeatherIcon(activity.getApplicationContext(), id, -1, -1);
                weather.description = Utils.capitalize(description);
                weather.temps = temps;
                weather.wind = wind;
                weather.cloudiness = cloud;

                currentData.add(weather);
            }
        } catch (Exception e) {
            Toast.makeText(activity, R.string.error_meteo, Toast.LENGTH_SHORT).show();
        }
        adapter.notifyDataSetChanged();
        loadNativeAds();
    }

    /**
     * Called from outside with a device position; it always goes through the paid location lookup
     * first.
     */
    public void loadLocation(Location location) {
        updateWeatherLocation(location);
    }

    /**
     * Marks every other tab for refresh, then loads the new name; the name is stored only once a
     * render succeeds.
     */
    public void changeCity(String city) {
        TinyWeatherApplication.refreshAllExcept(TinyWeatherApplication.FORECAST_TAB);
        updateWeatherCity(city);
    }

    /**
     * Replaces the list with one placeholder item and sets a plain two-column grid without the ad
     * span lookup. It needs recyclerView and adapter from onCreateView, and getString needs an
     * attached fragment.
     */
    public void startRefresh() {
        currentData.clear();
        ForecastWeather weather = new ForecastWeather();
        weather.icon = getString(R.string.weather_refresh);
        weather.date = getString(R.string.refreshing);
        weather.description = "";
        weather.temps = "";
        currentData.add(weather);

        GridLayoutManager layoutManager = new GridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        adapter.notifyDataSetChanged();
    }

    public void stopRefresh() {

    }

    /**
     * Forces a network fetch of the stored city, skipping the cache check.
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
                        EditText editText = (EditText) dialog.findViewById(R.id.city);
                        String cityName = editText.getText().toString();

                        // Blank or spaces-only input gets a toast; otherwise the trimmed,
                        // capitalized text goes to changeCity.
                        if (cityName != null && !"".equals(cityName.trim())) {
                            cityName = Utils.capitalize(cityName.trim());

                            changeCity(cityName);
                        } else {
                            Toast.makeText(
                                    getContext(),
                                    R.string.you_must_enter_city,
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    }
                })
                .show();
    }

    /**
     * Does nothing when Utils.shouldDisplayAds is false, so the list then holds forecast items
     * only.
     */
    private void loadNativeAds() {
        if (!Utils.shouldDisplayAds(activity)) {
            return;
        }

        // Each load replaces the ads of the previous one, which insertAds would otherwise reuse.
        mNativeAds.clear();
        AdLoader.Builder builder = new AdLoader.Builder(activity, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adLoader = builder.forUnifiedNativeAd(
                new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    // OnUnifiedNativeAdLoadedListener implementation.
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        mNativeAds.add(unifiedNativeAd);
                        // isLoading turns false after the last requested ad arrives, so insertion
                        // runs once per load rather than once per ad.
                        if (!adLoader.isLoading()) {
                            insertAds();
                        }
                    }
                }).withAdListener(
                new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Log.e("MainActivity", "The previous native ad failed to load. Attempting to"
                                + " load another.");
                        // A failed ad also ends loading, so the ads that did arrive are still
                        // inserted.
                        if (!adLoader.isLoading()) {
                            insertAds();
                        }
                    }
                }).build();

        // Load the Native ads.
        adLoader.loadAds(new AdRequest.Builder().build(), NUMBER_OF_ADS);
    }

    /**
     * Each index is counted after the earlier insertions. For example, 12 forecast items get ad 0
     * at 4, giving 13 items; ad 1 then lands at 13, the end, giving 14; and 14 < 18, so ad 2 is
     * skipped.
     */
    private void insertAds() {
        int size = mNativeAds.size();
        if(size <= 0) {
            return;
        }

        if(size > 0) {
            // Drops an ad left at this index by an earlier insertion, so a second pass does not
            // stack ads.
            if(currentData.size() > 4 && currentData.get(4) instanceof UnifiedNativeAd) {
                currentData.remove(4);
            }
            if(currentData.size() >= 4) {
                currentData.add(4, mNativeAds.get(0));
            }
        }
        if(size > 1) {
            if(currentData.size() > 13 && currentData.get(13) instanceof UnifiedNativeAd) {
                currentData.remove(13);
            }
            if(currentData.size() >= 13) {
                currentData.add(13, mNativeAds.get(1));
            }
        }
        if(size > 2) {
            if(currentData.size() > 18 && currentData.get(18) instanceof UnifiedNativeAd) {
                currentData.remove(18);
            }
            if(currentData.size() >= 18) {
                currentData.add(18, mNativeAds.get(2));
            }
        }

        // Set before displayData so the new span lookup gives the ad rows the full width.
        adLoaded = true;

        displayData();
    }

    private void displayData() {
        // Each call builds a new layout manager and adapter over the same currentData list.
        recyclerView.setHasFixedSize(true);

        GridLayoutManager layoutManager = new GridLayoutManager(activity, 2);
        // Before any ad insertion every cell takes one span; after it, positions 4, 13 and 18 take
        // two, whatever item they hold.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // Ads take the full row width
                return !adLoaded ? 1 : i == 4 || i == 13 || i == 18 ? 2 : 1;
            }
        });

        recyclerView.setLayoutManager(layoutManager);

        adapter = new ForecastWeatherAdapter2(activity, currentData);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Out-of-range positions and ad items are ignored; only forecast items open a dialog.
        if(currentData != null && position < currentData.size()) {
            Object object = currentData.get(position);

            if(object instanceof ForecastWeather) {
                final ForecastWeather weather = (ForecastWeather) object;
                FragmentTransaction transaction = getFragmentManager()
                        .beginTransaction();

                // Any dialog already shown under this tag is removed in the same transaction, so
                // at most one stays open.
                Fragment prev = getFragmentManager().findFragmentByTag("forecastDialog");
                if (prev != null) {
                    transaction.remove(prev);
                }
                // The transaction is put on the back stack, so Back reverses it.
                transaction.addToBackStack(null);

                ForecastDialogFragment.newInstance(weather).show(transaction, "forecastDialog");
            }
        }
    }
}
