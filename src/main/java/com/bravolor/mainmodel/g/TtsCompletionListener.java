/*
 * Reports utterance completion through the older TextToSpeech completion callback. It forwards the
 * id to whatever SpeechEngine.listener holds when the callback fires; the constructor's listener
 * argument is not kept.
 */
package com.bravolor.mainmodel.g;

import android.speech.tts.TextToSpeech;

@SuppressWarnings("deprecation")
public class TtsCompletionListener implements TextToSpeech.OnUtteranceCompletedListener {

    public TtsCompletionListener(SpeechListener listener) {
    }

    public static void attach(TextToSpeech tts, SpeechListener listener) {
        tts.setOnUtteranceCompletedListener(new TtsCompletionListener(listener));
    }

    public void onUtteranceCompleted(String utteranceId) {
        if(SpeechEngine.listener != null) {
            SpeechEngine.listener.onUtteranceDone(utteranceId);
        }
    }

}
