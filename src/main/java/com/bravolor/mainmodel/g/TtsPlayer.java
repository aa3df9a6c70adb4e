/*
 * Wraps one TextToSpeech engine for a single language. Construction starts the engine's
 * asynchronous init, and the result goes to the Callback. The caller then calls setLanguage, which
 * attaches the utterance listener and reports the language status through the same Callback. speak
 * plays text and replaces anything already queued.
 */
package com.bravolor.mainmodel.g;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class TtsPlayer implements TextToSpeech.OnInitListener {

    private TextToSpeech tts;
    private Callback callback;
    private SpeechListener listener;

    public interface Callback {
        public void onInitialized(int status);

        public void onLanguageSet(int status);
    }

    public TtsPlayer(Context context, final Callback callback, SpeechListener listener) {
        this.callback = callback;
        this.listener = listener;

        tts = new TextToSpeech(context, this);
    }

    @Override
    public void onInit(int status) {
        callback.onInitialized(status);
    }

    public void setProgressListener(TextToSpeech tts) {
        // API 15 and later get start, done and error callbacks; older versions get only
        // completion.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            TtsProgressListener.attach(tts, listener);
        } else {
            TtsCompletionListener.attach(tts, listener);
        }
    }

    public boolean isSpeaking() {
        if (tts == null)
            return false;
        return tts.isSpeaking();
    }

    public void setLanguage(String language) {
        // Runs 50 ms later on a Handler bound to the calling thread's Looper. Example: if
        // isLanguageAvailable returns LANG_MISSING_DATA, setLanguage is skipped and that status
        // goes to onLanguageSet.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int status = tts.isLanguageAvailable(new Locale(language));
                if (status == TextToSpeech.LANG_AVAILABLE) {
                    status = tts.setLanguage(new Locale(language));
                }
                setProgressListener(tts);
                callback.onLanguageSet(status);
            }
        }, 50);
    }

    public void stop() {
        if (tts == null)
            return;
        tts.stop();
    }

    public void shutdown() {
        if (tts == null)
            return;
        tts.shutdown();
    }

    public void speak(String text) {
        if (tts == null)
            return;

        if (SpeechEngine.listener != null)
            SpeechEngine.listener.onSpeakStart("");

        // Older versions have no start callback, so the start of the utterance is reported right
        // away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            if (SpeechEngine.listener != null)
                SpeechEngine.listener.onUtteranceStart("");
        }

        // Each utterance gets a random id; the map that carries it is read only by the
        // pre-Lollipop call.
        HashMap<String, String> params = new HashMap<String, String>();
        String utteranceId = UUID.randomUUID().toString();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
        } else {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
        }
    }
}
