/*
 * Holds one shared ToggleState, created at class load, and forwards setEnabled calls to it.
 */
package com.bravolor.mainmodel.database;

public class GlobalState {

    private static ToggleState state;

    static {
        new androidx.test.espresso.idling.CountingIdlingResource("GLOBAL");
        state = new ToggleState();
    }

    public static void setEnabled(boolean value) {
        state.setEnabled(value);
    }
}
