/*
 * End-to-end checks of the two forecast tabs: the list at tab 1 with native ads mixed in and the
 * grid at tab 2 with a banner. They also cover the fallback to the free three-hour forecast when
 * the daily quota is spent, the details dialog, hidden ads and failed loads. Helpers read rows and
 * cells as the adapters build them and find the details dialog by its fragment tag.
 */
package fr.garretor.meteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import fr.garretor.meteo.activities.MainActivity;
import fr.garretor.meteo.cache.RawCache;
import fr.garretor.meteo.dialogs.ForecastDialogFragment;
import fr.garretor.meteo.fragments.ForecastWeatherFragment;
import fr.garretor.meteo.grabber.OpenWeather;
import fr.garretor.meteo.model.ForecastWeather;
import fr.garretor.meteo.utils.Utils;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ForecastTest extends AppHarness {

    /**
     * Matches temperature texts such as 21 °C / -3 °C, with minus signs allowed.
     */
    private static final String ROW_TEMPS = "-?\\d+ °C / -?\\d+ °C";

    private final Context context = RuntimeEnvironment.getApplication();

    private MainActivity launchOnTab(int tab) throws Exception {
        MainActivity activity = launchAndWait("PARIS, FR");
        showTab(activity, tab);
        return activity;
    }

    private static RecyclerView list(MainActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.rv);
    }

    private static View grid(MainActivity activity) {
        // Found by class among the activity's fragments; the test fails if the pager has not
        // created it.
        for (Fragment tab : activity.getSupportFragmentManager().getFragments()) {
            if (tab instanceof ForecastWeatherFragment) {
                return tab.getView();
            }
        }
        throw new AssertionError("no grid tab");
    }

    /** Scrolls the list as a user does, until the row at position is laid out. */
    private static View scrollTo(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // 100 ms of looper time lets the scroll lay out, so the holder exists; a position still
        // not laid out gives null here and the test fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View details(MainActivity activity) {
        // Idles first so that a dialog opened by a tap has been committed; returns null when none
        // is open.
        idle();
        ForecastDialogFragment dialog = (ForecastDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("forecastDialog");
        return dialog == null ? null : dialog.getView();
    }

    @Test
    public void listShowsSixteenDaysWithFullWidthAdsAtRowsFourThirteenAndEighteen() throws Exception {
        MainActivity activity = launchOnTab(1);
        final RecyclerView list = list(activity);
        // 19 items are 16 days plus 3 ads.
        waitUntil(() -> list.getAdapter().getItemCount() == 19);

        GridLayoutManager layout = (GridLayoutManager) list.getLayoutManager();
        assertEquals(2, layout.getSpanCount());
        int ads = 0;
        for (int position = 0; position < 19; position++) {
            View row = row(list, position);
            boolean ad = position == 4 || position == 13 || position == 18;
            // Ad rows span both columns, and day rows span one.
            assertEquals(ad ? 2 : 1, layout.getSpanSizeLookup().getSpanSize(position));
            if (ad) {
                // Headlines come in order: Ad 1 at 4, Ad 2 at 13, Ad 3 at 18.
                assertEquals("Ad " + ++ads, text(row, R.id.description));
            } else {
                assertEquals("Clear sky", text(row, R.id.description));
                assertTrue(text(row, R.id.temps).matches(ROW_TEMPS));
                assertTrue(text(row, R.id.wind).matches("(N|NE|E|SE|S|SO|O|NO) - \\d+ km/h"));
                assertTrue(text(row, R.id.cloudiness).matches("Cloudiness : \\d+%"));
            }
        }
        // dt is in seconds, hence * 1000; the expected date uses the same pattern and capitalize
        // as the row.
        long firstDay = new JSONObject(RawCache.fromCache(context, "Paris,FR_forecast"))
                .getJSONArray("list").getJSONObject(0).getLong("dt") * 1000;
        SimpleDateFormat day = new SimpleDateFormat("E d/MM", Locale.getDefault());
        assertEquals(Utils.capitalize(day.format(new Date(firstDay))), text(row(list, 0), R.id.date));
    }

    @Test
    public void listFallsBackOnTheFreeForecastWhenTheQuotaIsSpent() throws Exception {
        // With one request allowed on appId, the Now tab's load uses it up, so the daily forecast
        // fails and the list must fall back.
        weather.setAllowance(OpenWeather.appId(), 1);
        MainActivity activity = launchOnTab(1);
        final RecyclerView list = list(activity);
        // Waits until the free body is cached and the list holds more than a single row.
        waitUntil(() -> RawCache.isInCache(context, "Paris,FR_forecast_free") && list.getAdapter().getItemCount() > 1);

        assertEquals(1, weather.calls(OpenWeather.backupId()));
        // The failed daily answer leaves no _forecast entry.
        assertFalse(RawCache.isInCache(context, "Paris,FR_forecast"));
        String today = Utils.capitalize(new SimpleDateFormat("E d/MM", Locale.getDefault()).format(new Date()));
        int rows = 0;
        int ads = 0;
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            String date = text(row(list, position), R.id.date);
            // Ad rows show an empty date, so they are counted apart from forecast rows.
            if (date.isEmpty()) {
                ads++;
                continue;
            }
            rows++;
            // Only the 10, 11, 16 and 17 o'clock marks of later days become rows, e.g. a Tuesday
            // 11:00 row when the test runs on Monday, and never one for today.
            assertTrue(date, date.matches(".* (10|11|16|17):00") && !date.startsWith(today + " "));
        }
        // 40 three-hour marks hold two of those hours on each of the next four days at least,
        // and fewer than thirteen rows leave room for the first ad only.
        assertTrue(rows >= 8 && rows <= 10);
        assertEquals(1, ads);
    }

    @Test
    public void gridShowsTheDaysAndABannerWhileAdsAreShown() throws Exception {
        MainActivity activity = launchOnTab(2);
        View tab = grid(activity);
        final GridView grid = (GridView) tab.findViewById(R.id.grid);
        // The grid holds no ads: one cell for each of the 16 days.
        waitUntil(() -> grid.getAdapter().getCount() == 16);

        // Cell 3 is built fresh through getView, whatever is on screen.
        View cell = grid.getAdapter().getView(3, null, grid);
        assertEquals("Clear sky", text(cell, R.id.description));
        assertTrue(text(cell, R.id.temps).matches(ROW_TEMPS));
        View banner = tab.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(((ViewGroup) banner).getChildAt(0) instanceof AdView);

        // Lets the layout pass run so that heights are measured.
        idle();
        assertTrue("no cell on screen", grid.getChildCount() > 0 && grid.getChildAt(0).getHeight() > 0);
        // Fails if the banner takes a quarter of the tab or more, e.g. a 1000-pixel tab allows
        // less than 250.
        assertTrue("banner as tall as the tab", banner.getHeight() > 0 && banner.getHeight() < tab.getHeight() / 4);
    }

    @Test
    public void tappingAForecastRowOpensItsDetailsAndAnAdRowNothing() throws Exception {
        MainActivity activity = launchOnTab(1);
        final RecyclerView list = list(activity);
        waitUntil(() -> list.getAdapter().getItemCount() == 19);

        // Row 4 is the first ad, and tapping it must not open the dialog.
        scrollTo(list, 4).performClick();
        assertNull(details(activity));

        View tapped = scrollTo(list, 1);
        tapped.performClick();
        View details = details(activity);
        assertNotNull(details);
        // The dialog repeats all six fields of the row, and all are visible because a daily row
        // has every one of them.
        for (int id : new int[]{R.id.date, R.id.weather_icon, R.id.description, R.id.temps, R.id.wind, R.id.cloudiness}) {
            assertEquals(text(tapped, id), text(details, id));
            assertEquals(View.VISIBLE, details.findViewById(id).getVisibility());
        }
    }

    @Test
    public void gridDetailsHideTheWindThatAFreeForecastRowLacks() throws Exception {
        // Same quota setup as the list fallback, so the grid shows free three-hour rows.
        weather.setAllowance(OpenWeather.appId(), 1);
        MainActivity activity = launchOnTab(2);
        final GridView grid = (GridView) grid(activity).findViewById(R.id.grid);
        waitUntil(() -> RawCache.isInCache(context, "Paris,FR_forecast_free") && grid.getAdapter().getCount() > 1);

        ForecastWeather first = (ForecastWeather) grid.getAdapter().getItem(0);
        // Simulates a tap on cell 0; the id argument plays no part in this check.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        View details = details(activity);
        assertEquals(first.date, text(details, R.id.date));
        assertEquals(first.temps, text(details, R.id.temps));
        // A free row has no wind, so the details hide that field while cloudiness stays.
        assertEquals(View.GONE, details.findViewById(R.id.wind).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.cloudiness).getVisibility());
    }

    @Test
    public void noBannerNorNativeAdOnceAdsAreHidden() throws Exception {
        // Called before launch so that both tabs are built without ads from the start.
        Utils.hideAds(context);
        MainActivity activity = launchOnTab(1);
        final RecyclerView list = list(activity);
        // 16 items: the 16 days, with no ad rows inserted.
        waitUntil(() -> list.getAdapter().getItemCount() == 16);
        for (int position = 0; position < 16; position++) {
            assertEquals("Clear sky", text(row(list, position), R.id.description));
        }

        showTab(activity, 2);
        final GridView grid = (GridView) grid(activity).findViewById(R.id.grid);
        waitUntil(() -> grid.getAdapter().getCount() == 16);
        View banner = grid(activity).findViewById(R.id.adView);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, ((ViewGroup) banner).getChildCount());
        // With no banner, the grid keeps a 16-pixel bottom margin.
        assertEquals(16, ((RelativeLayout.LayoutParams) grid.getLayoutParams()).bottomMargin);
    }

    @Test
    public void anUnknownCityOrAnUnreadableAnswerShowsAToastAndCachesNothing() throws Exception {
        MainActivity activity = launchOnTab(1);
        final RecyclerView list = list(activity);
        waitUntil(() -> list.getAdapter().getItemCount() == 19);
        String cached = RawCache.fromCache(context, "Paris,FR_forecast");
        final String notFound = context.getString(R.string.place_not_found);

        changeCity(activity, "atlantis");
        // The list keeps its 19 items, because a failed city leaves the shown forecast in place.
        waitUntil(() -> notFound.equals(ShadowToast.getTextOfLatestToast()) && list.getAdapter().getItemCount() == 19);
        // Nothing is cached under the rejected city's key.
        assertFalse(RawCache.isInCache(context, "Atlantis_forecast"));

        ShadowToast.reset();
        // With the server stopped, requests fail and load returns null, which the app also reports
        // as place_not_found.
        weather.stop();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        waitUntil(() -> notFound.equals(ShadowToast.getTextOfLatestToast()) && list.getAdapter().getItemCount() == 19);
        // The earlier Paris body survives the failed refresh unchanged.
        assertEquals(cached, RawCache.fromCache(context, "Paris,FR_forecast"));
    }
}
