/*
 * Mutable holder for four integer edges; the constructor sets left, right and bottom.
 */
package com.bravolor.mainmodel.others;

public class IntBounds {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public IntBounds(int left, int right, int bottom) {
        this.left = left;
        this.right = right;
        this.bottom = bottom;
    }

}
