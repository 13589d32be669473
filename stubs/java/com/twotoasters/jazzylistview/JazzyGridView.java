// Stand-in for JazzyListView's JazzyGridView: a plain GridView, without the scroll animations.
package com.twotoasters.jazzylistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class JazzyGridView extends GridView {

    public JazzyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
