/*
 * A checkbox preference that resizes its title and summary text from app dimension resources each
 * time its row view is bound.
 */
package fr.garretor.meteo.prefs;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import fr.garretor.meteo.R;

public class MyCheckBoxPreference extends CheckBoxPreference {

    public MyCheckBoxPreference(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyCheckBoxPreference(Context context) {
        super(context);
    }

    /**
     * Runs after super.onBindView so the platform has already filled the row; setting the size
     * earlier would be overwritten or would find no views.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The lookup can return null when the row layout has no such view, hence the check.
        TextView titleView = (TextView)view.findViewById(android.R.id.title);
        if (titleView != null){
            // getDimension returns a value already scaled to pixels, so the unit must be PX; a
            // unit such as SP would scale it a second time.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getContext().getResources().getDimension(R.dimen.title_size));
        }

        // Same handling for the summary line, using its own dimension.
        TextView summaryView = (TextView)view.findViewById(android.R.id.summary);
        if (summaryView != null){
            summaryView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getContext().getResources().getDimension(R.dimen.summary_size));
        }
    }
}
