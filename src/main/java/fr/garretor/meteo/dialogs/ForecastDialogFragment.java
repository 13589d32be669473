/*
 * Shows one ForecastWeather entry in a dialog with no title bar. newInstance stores the entry in
 * the argument Bundle under "fWeather", and onCreate reads it back. onCreateView then copies its
 * fields into the inflated layout and hides the wind and cloudiness rows when those fields are
 * null. onAttach runs before onCreateView, so the activity it keeps is already set when the
 * weather font is loaded.
 */
package fr.garretor.meteo.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import fr.garretor.meteo.R;
import fr.garretor.meteo.model.ForecastWeather;
import fr.garretor.meteo.utils.Utils;

public class ForecastDialogFragment extends DialogFragment {

    private ForecastWeather forecastWeather;
    private Activity activity;

    /**
     * Passing the entry through arguments instead of a field lets the framework rebuild the
     * fragment with the same data; putSerializable requires ForecastWeather to be Serializable.
     */
    public static ForecastDialogFragment newInstance(ForecastWeather forecastWeather) {
        ForecastDialogFragment forecastDialogFragment = new ForecastDialogFragment();

        Bundle args = new Bundle();
        args.putSerializable("fWeather", forecastWeather);
        forecastDialogFragment.setArguments(args);

        return forecastDialogFragment;
    }

    /**
     * The framework recreates fragments through this public no-argument constructor, so it has to
     * stay.
     */
    public ForecastDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Depends on newInstance having set the arguments; a fragment built with the plain
        // constructor has none to read here.
        forecastWeather = (ForecastWeather) getArguments().getSerializable("fWeather");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature has to be requested before the dialog's content view is attached, and
        // that happens only after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View root = inflater.inflate(R.layout.dialog_forecast, container, false);

        TextView weatherIconField = (TextView) root.findViewById(R.id.weather_icon);
        weatherIconField.setTypeface(Utils.getWeatherFont(this.activity));
        TextView dateField = (TextView) root.findViewById(R.id.date);
        TextView descriptionField = (TextView) root.findViewById(R.id.description);
        TextView tempsField = (TextView) root.findViewById(R.id.temps);
        TextView cloudinessField = (TextView) root.findViewById(R.id.cloudiness);
        TextView windField = (TextView) root.findViewById(R.id.wind);

        weatherIconField.setText(forecastWeather.icon);
        dateField.setText(forecastWeather.date);
        descriptionField.setText(forecastWeather.description);
        tempsField.setText(forecastWeather.temps);

        // A null field removes its row with GONE so no blank line is left; the other branch sets
        // VISIBLE explicitly.
        if (forecastWeather.wind == null) {
            windField.setVisibility(View.GONE);
        } else {
            windField.setVisibility(View.VISIBLE);
            windField.setText(forecastWeather.wind);
        }

        if (forecastWeather.cloudiness == null) {
            cloudinessField.setVisibility(View.GONE);
        } else {
            cloudinessField.setVisibility(View.VISIBLE);
            cloudinessField.setText(forecastWeather.cloudiness);
        }


        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

}
