/*
 * Draws a colored rectangle behind the characters between two fixed offsets of a TextView, one
 * line at a time. The platform calls drawBackground once for each laid-out line. The span asks the
 * TextView's Layout where the range starts and ends, and fills only the part of each line that
 * falls inside that range.
 */
package com.bravolor.mainmodel.f;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LineBackgroundSpan;
import android.widget.TextView;

public class HighlightSpan implements LineBackgroundSpan {

    private final TextView textView;
    private int startOffset;
    private int endOffset;
    private int highlightColor;

    public HighlightSpan(TextView textView, int startOffset, int endOffset, int highlightColor) {
        this.textView = textView;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.highlightColor = highlightColor;
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom, CharSequence text, int start, int end, int lineNumber) {
        Layout layout = textView.getLayout();
        //Line where start index exists
        int startLine = layout.getLineForOffset(startOffset);
        //Line where end index exists
        int endLine = layout.getLineForOffset(endOffset);
        if (startLine <= lineNumber && lineNumber <= endLine){
            int x1 = startLine == lineNumber ? (int)layout.getPrimaryHorizontal(startOffset) : left;
            int x1End = endLine == lineNumber ? (int)layout.getPrimaryHorizontal(endOffset) : right;
            //Store the current color to restore it further
            int curColor = paint.getColor();
            paint.setColor(highlightColor);
            //Canvas reference is provided by LineBackgroundSpan
            canvas.drawRect(x1, top + 20, x1End, bottom - 5, paint);
            //THis is important!
            paint.setColor(curColor);
        }
    }
}
