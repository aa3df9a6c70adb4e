/*
 * Holds an enabled flag; setting it to true notifies the Espresso idle callback in listener, if
 * one is set.
 */
package com.bravolor.mainmodel.database;

import java.util.concurrent.atomic.AtomicBoolean;

public class ToggleState {

    private volatile androidx.test.espresso.IdlingResource.ResourceCallback listener;
    private AtomicBoolean enabled = new AtomicBoolean(false);

    public void setEnabled(boolean value) {
        enabled.set(value);
        if (value && listener != null){
            listener.onTransitionToIdle();
        }
    }
}
