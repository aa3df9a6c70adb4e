/*
 * Forwards utterance start, done and error events from TextToSpeech to the listener held in
 * SpeechEngine.listener when each event arrives. The listener passed to the constructor is not
 * stored, and a null static listener drops the event.
 */
package com.bravolor.mainmodel.g;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

public class TtsProgressListener extends UtteranceProgressListener {

    public TtsProgressListener(SpeechListener listener) {
    }
    public static void attach(TextToSpeech tts, SpeechListener listener) {
        tts.setOnUtteranceProgressListener(new TtsProgressListener(listener));
    }

    @Override
    public void onDone(String utteranceId) {
        if(SpeechEngine.listener != null) {
            SpeechEngine.listener.onUtteranceDone(utteranceId);
        }
    }

    @Override
    public void onError(String utteranceId) {
        if(SpeechEngine.listener != null) {
            SpeechEngine.listener.onError(utteranceId);
        }
    }

    public void onStart(String utteranceId) {
        if(SpeechEngine.listener != null) {
            SpeechEngine.listener.onUtteranceStart(utteranceId);
        }
    }

    /**
     * This overload, added in API 21, passes the engine's error code on to onErrorCode.
     */
    public void onError(String utteranceId, int errorCode) {
        if(SpeechEngine.listener != null) {
            SpeechEngine.listener.onErrorCode(utteranceId, errorCode);
        }
    }
}
