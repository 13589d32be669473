/*
 * A plain preference row that applies the app's title and summary text sizes when bound. It does
 * the same thing as the checkbox variant, only on a different base class.
 */
package fr.garretor.meteo.prefs;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import fr.garretor.meteo.R;

public class MyPreference extends Preference{

    public MyPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyPreference(Context context) {
        super(context);
    }

    /**
     * Text sizes are set after the superclass binds the view, so they override the layout's
     * defaults.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Either view may be absent from the row layout, so each one is resized only when found.
        TextView titleView = (TextView)view.findViewById(android.R.id.title);
        if (titleView != null){
            // The dimension is read in pixels, so COMPLEX_UNIT_PX keeps it from being scaled
            // twice.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getContext().getResources().getDimension(R.dimen.title_size));
        }

        TextView summaryView = (TextView)view.findViewById(android.R.id.summary);
        if (summaryView != null){
            summaryView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getContext().getResources().getDimension(R.dimen.summary_size));
        }
    }
}
