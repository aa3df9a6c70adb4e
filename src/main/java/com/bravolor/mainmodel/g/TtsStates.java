/*
 * Holds one app-wide playback state in a static field, which is null until set.
 */
package com.bravolor.mainmodel.g;

public class TtsStates {

    public enum State {INIT, WAIT, STOP, PLAY, PAUSE}

    public static State state;

}
