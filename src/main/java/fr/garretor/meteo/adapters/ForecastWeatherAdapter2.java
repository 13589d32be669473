/*
 * Binds a mixed list of ForecastWeather and UnifiedNativeAd items to a single row layout,
 * item_grid, and forwards row taps to an optional listener. An ad is turned into a bare
 * ForecastWeather that carries only its headline. Both kinds then go through
 * ForecastWeatherAdapter.bind.
 */
package fr.garretor.meteo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import fr.garretor.meteo.R;
import fr.garretor.meteo.model.ForecastWeather;

import java.util.List;

/**
 * Forecast rows as in the grid, and native ad rows that show the ad's headline.
 */
public class ForecastWeatherAdapter2 extends RecyclerView.Adapter<ForecastWeatherAdapter2.ViewHolder> {

    private final LayoutInflater inflater;
    /**
     * Held by reference, not copied. Any element that is neither type fails the cast in
     * onBindViewHolder.
     */
    private final List<Object> items;
    private ItemClickListener clickListener;

    public ForecastWeatherAdapter2(Context context, List<Object> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // All rows share one view type, so a holder that showed a forecast may later show an ad;
        // bind overwrites all six fields every time.
        return new ViewHolder(inflater.inflate(R.layout.item_grid, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Object item = items.get(position);
        ForecastWeather forecast;
        if (item instanceof UnifiedNativeAd) {
            // Every field except the description keeps the value of a new ForecastWeather; that is
            // how an ad row ends up with an empty date.
            forecast = new ForecastWeather();
            forecast.description = ((UnifiedNativeAd) item).getHeadline();
        } else {
            forecast = (ForecastWeather) item;
        }
        ForecastWeatherAdapter.bind(holder.itemView, forecast);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * An inner class, so onClick reads the listener in place at tap time; a listener set after the
     * rows are bound still applies.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // Positions count ad rows too, and may be RecyclerView.NO_POSITION while the item
                // is being removed, so the listener has to check both.
                clickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
