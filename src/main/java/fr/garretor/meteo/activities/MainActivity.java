/*
 * Sets up the three-tab pager and passes menu and location events on to the tabs. onCreate gives
 * the ViewPager an adapter that maps position 0 to CurrentWeatherFragment, 1 to
 * ForecastWeatherFragment2 and 2 to ForecastWeatherFragment, with titles from TITLES. A location
 * request either goes through the system dialog and comes back in onRequestPermissionsResult, or
 * goes straight to loadLocation. Both routes end with one Location handed to the resumed tab's
 * loadLocation.
 */
package fr.garretor.meteo.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fr.garretor.meteo.R;
import fr.garretor.meteo.fragments.CurrentWeatherFragment;
import fr.garretor.meteo.fragments.ForecastWeatherFragment;
import fr.garretor.meteo.fragments.ForecastWeatherFragment2;

/**
 * Hosts the tabs. Only the tab shown is resumed, so each tab reloads whenever it comes into view.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Ties the permission answer to this activity's own request; answers carrying any other code
     * are ignored.
     */
    private static final int LOCATION_REQUEST = 1;

    /**
     * Tab titles in pager order; the length is the page count, so a new tab needs an entry here
     * and a case in getItem.
     */
    private static final int[] TITLES = {R.string.tab_now, R.string.tab_forecast_list, R.string.tab_forecast_grid};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // With this behaviour, off-screen tabs are started but not resumed; loadLocation relies on
        // that to pick the visible tab.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // Called only when the pager has no fragment for the position yet; position 2, and
                // any index past it, falls to the default case.
                switch (position) {
                    case 0:
                        return new CurrentWeatherFragment();
                    case 1:
                        return new ForecastWeatherFragment2();
                    default:
                        return new ForecastWeatherFragment();
                }
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITLES[position]);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.prefs) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        // Any other item returns the default result, so fragment menus still get a chance to
        // handle it.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for the location permission when it is missing; once it is granted, the device's last
     * known location goes to the tab shown.
     */
    public void checkPermissionsForLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
        } else {
            loadLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial, a cancelled dialog (empty grantResults) or another request code does nothing,
        // and no message is shown.
        if (requestCode == LOCATION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadLocation();
        }
    }

    private void loadLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        // Only enabled providers are polled, and a null result is skipped; the latest getTime
        // wins, e.g. a gps reading from 10:05 beats a network one from 10:00.
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (location == null || last.getTime() > location.getTime())) {
                location = last;
            }
        }
        // Reached when every provider is disabled or has no stored location; no tab is updated.
        if (location == null) {
            Toast.makeText(this, R.string.no_location, Toast.LENGTH_SHORT).show();
            return;
        }
        for (Fragment tab : getSupportFragmentManager().getFragments()) {
            // Only the visible tab is resumed under the pager behaviour above, so it alone
            // receives the location.
            if (!tab.isResumed()) {
                continue;
            }
            if (tab instanceof CurrentWeatherFragment) {
                ((CurrentWeatherFragment) tab).loadLocation(location);
            } else if (tab instanceof ForecastWeatherFragment2) {
                ((ForecastWeatherFragment2) tab).loadLocation(location);
            } else if (tab instanceof ForecastWeatherFragment) {
                ((ForecastWeatherFragment) tab).loadLocation(location);
            }
        }
    }
}
