/*
 * A category header that resizes only its title, using a separate category dimension, when its
 * view is bound.
 */
package fr.garretor.meteo.prefs;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import fr.garretor.meteo.R;

public class MyPreferenceCategory extends PreferenceCategory{

    public MyPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyPreferenceCategory(Context context) {
        super(context);
    }

    /**
     * There is no summary handling here: only android.R.id.title is looked up and resized.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        TextView titleView = (TextView)view.findViewById(android.R.id.title);
        if (titleView != null){
            // title_category_size comes back in pixels from getDimension, so the PX unit applies
            // it unchanged.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getContext().getResources().getDimension(R.dimen.title_category_size));
        }
    }
}
