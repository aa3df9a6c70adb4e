/*
 * Callbacks that the speech classes send to the single listener held in SpeechEngine.listener:
 * speech start, utterance progress, errors and language status.
 */
package com.bravolor.mainmodel.g;

public interface SpeechListener {

    public void onSpeakStart(String utteranceId);
    public void onUtteranceStart(String utteranceId);
    public void onUtteranceDone(String utteranceId);
    public void onError(String utteranceId);
    public void onErrorCode(String utteranceId, int errorCode);
    public void onLanguageStatus(int status, String language);
    public void onLanguageUnavailable(boolean stop, String language);

}
