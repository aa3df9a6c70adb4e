package com.bravolor.mainmodel.database;

public class GlobalState {

    private static ToggleState state;

    static {
        new d.t.a.b.a("GLOBAL");
        state = new ToggleState();
    }

    public static void setEnabled(boolean value) {
        state.setEnabled(value);
    }
}
