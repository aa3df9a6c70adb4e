/*
 * Subclasses the AppCompat edit text with only the constructor used for inflation from layout
 * attributes.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class SearchView extends AppCompatEditText {

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
