/*
 * Feeds forecast items to a GridView and recycles its cells. Each cell is filled through bind,
 * which ForecastWeatherAdapter2 reuses for its list rows, so a forecast looks the same in both
 * views.
 */
package fr.garretor.meteo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.garretor.meteo.R;
import fr.garretor.meteo.model.ForecastWeather;
import fr.garretor.meteo.utils.Utils;

import java.util.List;

/**
 * One grid cell per forecast entry, inflated from the given layout.
 */
public class ForecastWeatherAdapter extends ArrayAdapter<ForecastWeather> {

    /**
     * Kept here because ArrayAdapter gives no access to the resource passed to super; getView
     * inflates new cells from it.
     */
    private final int layout;

    public ForecastWeatherAdapter(Context context, int layout, List<ForecastWeather> forecasts) {
        super(context, layout, forecasts);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is filled again in full by bind, so no text from its earlier item
        // remains.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        bind(view, getItem(position));
        return view;
    }

    /**
     * Fills a view inflated from item_grid; a missing wind or cloudiness leaves its field empty.
     */
    static void bind(View view, ForecastWeather forecast) {
        TextView weatherIcon = (TextView) view.findViewById(R.id.weather_icon);
        // The icon is text drawn in the weather font, so the typeface is set on every bind,
        // whether the cell is new or recycled.
        weatherIcon.setTypeface(Utils.getWeatherFont(view.getContext()));
        weatherIcon.setText(forecast.icon);
        ((TextView) view.findViewById(R.id.date)).setText(forecast.date);
        ((TextView) view.findViewById(R.id.description)).setText(forecast.description);
        ((TextView) view.findViewById(R.id.temps)).setText(forecast.temps);
        ((TextView) view.findViewById(R.id.wind)).setText(forecast.wind);
        ((TextView) view.findViewById(R.id.cloudiness)).setText(forecast.cloudiness);
    }
}
