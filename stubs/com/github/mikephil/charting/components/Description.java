// Stand-in for MPAndroidChart's chart description: a short text drawn in the chart's corner when enabled.
package com.github.mikephil.charting.components;

public class Description {
    private boolean enabled = true;
    private String text = "";

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
