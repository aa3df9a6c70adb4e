// Stand-in for MPAndroidChart's pie data set interface: what the chart reads to draw the slices.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.PieEntry;

public interface IPieDataSet {
    int getEntryCount();

    PieEntry getEntryForIndex(int index);

    /** The colour of the slice at this index (the colours repeat). */
    int getColor(int index);

    float getSliceSpace();

    float getSelectionShift();
}
