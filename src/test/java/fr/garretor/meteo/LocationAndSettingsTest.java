/*
 * Drives MainActivity and SettingsActivity under Robolectric through the harness it extends. The
 * first test follows the location menu item from the permission request, through a click with no
 * fix, to weather loaded where deviceAt put the device. Its steps must stay in order, since each
 * click's outcome depends on the permission and the fix given before it. The second test opens
 * settings from the menu and checks its rows.
 */
package fr.garretor.meteo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.garretor.meteo.activities.MainActivity;
import fr.garretor.meteo.activities.SettingsActivity;
import fr.garretor.meteo.cache.RawCache;
import fr.garretor.meteo.grabber.OpenWeather;
import fr.garretor.meteo.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class LocationAndSettingsTest extends AppHarness {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Gives the shadow LocationManager a GPS fix, stamped with the current time so that the fix is
     * recent.
     */
    private void deviceAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @Test
    public void myLocationAsksThePermissionThenLoadsTheWeatherWhereTheDeviceIs() throws Exception {
        final MainActivity activity = launchAndWait("PARIS, FR");

        shadowOf(activity).clickMenuItem(R.id.location);
        // The click made the activity request ACCESS_FINE_LOCATION, and the shadow records that
        // request instead of showing a dialog.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // Granting on the shadow application and then calling onRequestPermissionsResult by hand
        // plays the user's answer; the callback alone would leave the permission ungranted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // No fix has been simulated yet, so the location attempt ends with the no_location toast.
        assertEquals(context.getString(R.string.no_location), ShadowToast.getTextOfLatestToast());
        assertEquals(1, weather.calls(OpenWeather.appId()));

        // The second click has both the permission and a fix. The cache key below is built from
        // the fix's latitude and longitude exactly as given.
        deviceAt(51.5, -0.12);
        shadowOf(activity).clickMenuItem(R.id.location);
        waitUntil(() -> screen(activity).contains("LONDON, GB"));
        assertTrue(RawCache.isInCache(context, "lat=51.5&lon=-0.12_current"));

        showTab(activity, 1);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv);
        // Waiting for 19 rows first lets the list finish its own load before the place changes.
        waitUntil(() -> list.getAdapter().getItemCount() == 19);
        deviceAt(40.4, -3.7);
        shadowOf(activity).clickMenuItem(R.id.location);
        // The count is 19 for both places, so only the cache key for 40.4/-3.7 shows that the new
        // place was fetched.
        waitUntil(() -> RawCache.isInCache(context, "lat=40.4&lon=-3.7_forecast") && list.getAdapter().getItemCount() == 19);
        assertEquals("Few clouds", text(row(list, 0), R.id.description));
    }

    @Test
    public void settingsListTheNotificationsSwitchAndTheLinks() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.prefs);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The prefs item only starts an intent, which Robolectric records, so the test builds
        // SettingsActivity from that intent itself.
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ListView rows = settings.getListView();
        ListAdapter adapter = rows.getAdapter();
        // A category row sits at 0, the notifications checkbox at 1 and the two link rows at 2 and
        // 3; the loops and clicks below rely on these positions.
        assertEquals(4, adapter.getCount());
        Resources resources = settings.getResources();
        float categorySize = ((TextView) adapter.getView(0, null, rows).findViewById(android.R.id.title)).getTextSize();
        assertEquals(resources.getDimension(R.dimen.title_category_size), categorySize, 0.01);
        for (int position = 1; position < 4; position++) {
            TextView title = (TextView) adapter.getView(position, null, rows).findViewById(android.R.id.title);
            TextView summary = (TextView) adapter.getView(position, null, rows).findViewById(android.R.id.summary);
            assertEquals(resources.getDimension(R.dimen.title_size), title.getTextSize(), 0.01);
            assertEquals(resources.getDimension(R.dimen.summary_size), summary.getTextSize(), 0.01);
        }

        assertTrue(((CheckBoxPreference) adapter.getItem(1)).isChecked());
        assertTrue(Utils.hasNotifEnabled(context));
        // performItemClick on row 1 toggles the checkbox, and Utils.hasNotifEnabled sees the new
        // value at once.
        rows.performItemClick(null, 1, 1);
        assertFalse(Utils.hasNotifEnabled(context));

        // links[position - 2] maps row 2 to FUN_PET_PARTY_URL and row 3 to FUN_PUZZLE_URL, each
        // opened as an ACTION_VIEW intent.
        String[] links = {Utils.FUN_PET_PARTY_URL, Utils.FUN_PUZZLE_URL};
        for (int position = 2; position < 4; position++) {
            rows.performItemClick(null, position, position);
            Intent opened = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(links[position - 2], opened.getDataString());
        }
    }
}
