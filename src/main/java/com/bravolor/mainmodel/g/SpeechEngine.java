/*
 * Speaks text in one of two languages through a shared engine kept in a static instance. Each
 * language is a LanguageSlot whose TtsPlayer is created on the first speakWith call. The player's
 * asynchronous init and language check call back into the slot, turn it off on failure, and only
 * then speak the first text. A static listener, set by getInstance or setListener, is read by
 * TtsPlayer and the progress listeners, so every slot reports to whichever listener was set last.
 */
package com.bravolor.mainmodel.g;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.bravolor.mainmodel.helper.AppSettings;

public class SpeechEngine {

    private static SpeechEngine instance;
    private LanguageSlot firstLanguage;
    private LanguageSlot secondLanguage;
    public static SpeechListener listener;

    public enum Language {FIRST_LANG, SECOND_LANG}

    public SpeechEngine(String firstLangLocale, String secondLangLocale) {

        // Keeps only the part before the first hyphen, so "en-US" becomes "en" and "pt" stays
        // "pt".
        int firstIndex = firstLangLocale.indexOf("-");
        if (firstIndex > -1) {
            firstLangLocale = firstLangLocale.substring(0, firstIndex);
        }
        int secondIndex = secondLangLocale.indexOf("-");
        if (secondIndex > -1) {
            secondLangLocale = secondLangLocale.substring(0, secondIndex);
        }

        firstLanguage = new LanguageSlot(firstLangLocale, "First language");
        secondLanguage = new LanguageSlot(secondLangLocale, "Second language");
        // An empty code, from "" or from "-US", leaves the slot disabled, so speakWith reports it
        // as unavailable.
        if (firstLangLocale.isEmpty()) {
            firstLanguage.enabled = false;
        } else {
            firstLanguage.enabled = true;
        }
        if (secondLangLocale.isEmpty()) {
            secondLanguage.enabled = false;
        } else {
            secondLanguage.enabled = true;
        }
        if(firstLanguage.enabled && secondLanguage.enabled) {
            if(firstLangLocale.equals(secondLangLocale)) {
            }
        }
        Log.v("speech_dbg", "speech_dbg: speak engine 2: " + firstLangLocale + " : " + secondLangLocale);
    }

    /**
     * The locales are used only when the first instance is created. Later calls with other locales
     * get the same engine and only replace the listener.
     */
    public static SpeechEngine getInstance(String firstLangLocale, String secondLangLocale, SpeechListener listener) {
        if (instance == null) {
            Log.v("speech_dbg", "speech_dbg: speak engine: " + firstLangLocale + " : " + secondLangLocale);
            instance = new SpeechEngine(firstLangLocale, secondLangLocale);
        }
        instance.setListener(listener);
        return instance;
    }

    /**
     * Releases the players, so the next speak creates new ones; stopAll only halts speech and
     * keeps the players.
     */
    public static void shutdownAll() {
        if (instance != null) {
            if (instance.firstLanguage.player != null) {
                instance.firstLanguage.release();
            }
            if (instance.secondLanguage.player != null) {
                instance.secondLanguage.release();
            }
        }
    }

    public static void stopAll() {
        if (instance != null) {
            if (instance.firstLanguage.enabled) {
                instance.firstLanguage.stop();
            }
            if (instance.secondLanguage.enabled) {
                instance.secondLanguage.stop();
            }
        }
    }

    public boolean isFirstLanguageAvailable(Context context) {
        int status = AppSettings.getLanguageState(firstLanguage.language, context);
        // A stored state of -1 or -2 turns the slot off. This check never turns it back on.
        if (status == -1 || status == -2) {
            firstLanguage.enabled = false;
        }
        return firstLanguage.enabled;
    }

    public boolean isSecondLanguageAvailable(Context context) {
        int status = AppSettings.getLanguageState(secondLanguage.language, context);
        if (status == -1 || status == -2) {
            secondLanguage.enabled = false;
        }
        return secondLanguage.enabled;
    }

    public boolean isSpeaking() {
        if ((firstLanguage.enabled && firstLanguage.isPlaying()) || (secondLanguage.enabled && secondLanguage.isPlaying())) {
            return true;
        } else {
            return false;
        }
    }

    public void setListener(SpeechListener listener) {
        this.listener = listener;
    }

    public void shutdown() {
        if (firstLanguage.player != null) {
            firstLanguage.release();
        }
        if (secondLanguage.player != null) {
            secondLanguage.release();
        }
    }

    public void speakInLanguage(Language type, String text, Context context) {
        if (type == Language.FIRST_LANG) {
            speakWith(firstLanguage, text, context);
        } else {
            speakWith(secondLanguage, text, context);
        }
    }

    /**
     * A disabled slot reports onLanguageUnavailable and returns. The first call on a slot creates
     * its player, and its text is spoken only after init succeeds and the language check returns
     * LANG_AVAILABLE. Later calls speak at once on the existing player.
     */
    public void speakWith(LanguageSlot slot, String text, Context context) {
        if (!slot.enabled) {
            if (listener != null) {
                listener.onLanguageUnavailable(false, slot.language);
            }
            return;
        }
        if (slot.player == null) {
            slot.player = new TtsPlayer(context, new TtsPlayer.Callback() {
                @Override
                public void onInitialized(int status) {
                    // Language setup starts only after a successful init. A failed init disables
                    // the slot, so later calls report it as unavailable.
                    if (status == TextToSpeech.SUCCESS) {
                        slot.player.setLanguage(slot.language);
                    } else {
                        slot.enabled = false;
                        if (SpeechEngine.listener != null) {
                            SpeechEngine.listener.onLanguageStatus(status, slot.language);
                        }
                    }
                    slot.lastStatus = status;
                }

                @Override
                public void onLanguageSet(int status) {
                    slot.lastStatus = status;
                    // LANG_MISSING_DATA keeps the slot enabled, while any other status apart from
                    // LANG_AVAILABLE, such as LANG_NOT_SUPPORTED, disables it. The listener
                    // receives the status in every case.
                    if (status == TextToSpeech.LANG_AVAILABLE) {
                        slot.player.speak(text);
                    } else if (status != TextToSpeech.LANG_MISSING_DATA) {
                        slot.enabled = false;
                    }
                    if (SpeechEngine.listener != null) {
                        SpeechEngine.listener.onLanguageStatus(status, slot.language);
                    }
                }
            }, listener);
        } else {
            slot.player.speak(text);
        }
    }

    public void stop() {
        if (firstLanguage.enabled) {
            firstLanguage.stop();
        }
        if (secondLanguage.enabled) {
            secondLanguage.stop();
        }
    }
}
