// Stand-in for MPAndroidChart's chart description: the app only turns it off, and it holds no text, so nothing is drawn.
package com.github.mikephil.charting.components;

public class Description {
    public void setEnabled(boolean enabled) {
    }
}
