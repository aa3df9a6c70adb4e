/*
 * Text view that retries setText with fewer style spans when setting spanned text throws
 * IndexOutOfBoundsException.
 */
package com.bravolor.mainmodel.custom;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.MetricAffectingSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class JellyBeanSpanFixTextView extends AppCompatTextView {
    public JellyBeanSpanFixTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(final CharSequence text, final TextView.BufferType type) {
        try {
            super.setText(text, type);
        } catch (IndexOutOfBoundsException e) {
            // Each retry removes the first StyleSpan and calls setText again, so spans are peeled
            // off one per attempt until none remain and plain text is set. A failing text that is
            // not a SpannableString is dropped, and the view keeps its old text.
            if (text instanceof SpannableString) {
                SpannableString ss = (SpannableString) text;
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder(ss);
                MetricAffectingSpan[] spans = ss.getSpans(0, ss.length(), StyleSpan.class);
                if(spans.length > 0)
                    stringBuilder.removeSpan(spans[0]);
                setText(spans.length > 0 ? SpannableString.valueOf(stringBuilder) : text.toString(), type);
            }
        }
    }
}
