/*
 * The choice text of layouts item_choise and item_choise_min; ChooseListView sets its text,
 * background and click listener.
 */
package com.belnevia.Exercise.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ItemChoiseTextView extends TextView {
    public ItemChoiseTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
