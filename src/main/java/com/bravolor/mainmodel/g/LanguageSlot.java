/*
 * Holds one speech language: its code, whether it may be used, a player created on first use, the
 * last init or language status, and the label that toString returns.
 */
package com.bravolor.mainmodel.g;

public class LanguageSlot {

    public boolean enabled = false;
    public String language;
    public TtsPlayer player;
    public int lastStatus;
    public String label;

    public LanguageSlot(String language, String label) {
        this.language = language;
        this.label = label;
    }

    public boolean isPlaying() {
        if(player == null)
            return false;
        return player.isSpeaking();
    }

    public void release() {
        if(player != null) {
            player.shutdown();
            // Cleared so that the next speak creates a fresh player.
            player = null;
        }
    }

    public void stop() {
        if(player != null) {
            player.stop();
        }
    }

    @Override
    public String toString() {
        return label;
    }
}
