/*
 * Lets callers read a view's height and read or set its vertical weight.
 */
package com.bravolor.mainmodel.custom;

public interface WeightedView {
    public int getViewHeight();

    public float getYWeight();

    public void setYWeight(float yWeight);
}
