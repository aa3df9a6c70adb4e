/*
 * Plays a list of dictionary items aloud one after another through a speech engine shared by every
 * instance of this dialog, and shows a transport bar with play/pause, stop, previous, next and
 * speed buttons. onCreate loads the items off the main thread in the order their ids were passed.
 * Play starts a chain: speakItem speaks one item, the engine's onUtteranceDone callback waits the
 * speed delay and calls speakItem again, and so on until the index runs past the end. The flags
 * playing, paused and jumped plus currentIndex are shared by the button handlers, the engine
 * callbacks and background tasks, and every step of that chain checks them.
 */
package com.bravolor.mainmodel.backup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.Styles;
import app.resources.ViewIds;

import com.bravolor.mainmodel.fb.Analytics;
import com.bravolor.mainmodel.fb.Analytics.Event;
import com.bravolor.mainmodel.fb.Analytics.PageName;
import com.bravolor.mainmodel.g.SpeechEngine;
import com.bravolor.mainmodel.g.SpeechEngine.Language;
import com.bravolor.mainmodel.g.SpeechListener;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.ContentItem;
import com.bravolor.mainmodel.helper.RewardAdFragment;
import com.bravolor.mainmodel.others.StringAsyncTask;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves both as the click handler for every button and as the speech engine's listener.
 */
public class TtsPlayerDialog extends DialogFragment implements View.OnClickListener, SpeechListener {

    /**
     * One pulse cycle of the indicator's alpha (0.4 to 0.8 and back), in milliseconds.
     */
    private static final long PULSE_DURATION = 1_000;
    /**
     * Duration in milliseconds of the progress-bar weight animations.
     */
    private static final long FLIP_DURATION  = 300;
    public enum SpeedLevel { LOW, NORMAL, HIGH }

    /**
     * Gaps in milliseconds that speakItem waits between one finished utterance and the next item.
     * They set the pause between items, not the speaking rate, even though the labels read 0.5x,
     * 1x and 2x.
     */
    private static final long DELAY_LOW    = 1200;
    private static final long DELAY_NORMAL = 600;
    private static final long DELAY_HIGH   = 50;

    // ── views ─────────────────────────────────────────────
    View playButton, stopButton, previousButton,
         nextButton, speedButton;
    ImageView playIcon, closeButton;
    TextView  speedLabel, subtitleText, counterText;
    /**
     * Its layout weight is the fraction of items reached, from 0 to 1.
     */
    LinearLayout progressBar;
    View      indicator;

    // ── state ─────────────────────────────────────────────
    DictionaryDbHelper itemRepository;
    /**
     * Filled in the background by onCreate, so it stays null until loading ends; handlers that
     * need it check for null first.
     */
    List<ContentItem> items;
    int[] itemIds;
    String firstLang, secondLang;
    /**
     * Item count, cached when loading ends and used for the counter text and the progress
     * fraction.
     */
    int total;
    SpeedLevel speed;

    /**
     * Index of the item being spoken or last spoken. -1 means nothing yet, so the next step speaks
     * index 0.
     */
    int currentIndex;
    private boolean playing;
    private boolean paused;
    private boolean firstLangWarned;
    private boolean secondLangWarned;
    private boolean jumped; // next/previous chose the word at currentIndex: speak it, not the one after
    private ValueAnimator pulseAnimator;

    /**
     * Static, so every dialog instance uses one engine. onCreate builds it only when it is null,
     * and onDestroy shuts it down and clears it so the next dialog gets a new one.
     */
    private static SpeechEngine ttsEngine;

    @Override
    public void onLanguageStatus(int status, String lang) {
        // Only a missing or failed language is handled here. The reported code is matched against
        // the part of secondLang before the first '-', so "es-ES" matches "es". Any other code is
        // treated as the first language.
        if (status == TextToSpeech.LANG_NOT_SUPPORTED || status == TextToSpeech.ERROR){
            Language language = lang.equals(secondLang.split("-")[0]) ?
                    Language.SECOND_LANG : Language.FIRST_LANG;
            if (!ensureLanguageReady(language)){
                // Goes on without waiting. jumped is false here, so speakItem moves past the item
                // that could not be spoken.
                speakItem(false, 100);
            }
        }
    }

    @Override
    public void onLanguageUnavailable(boolean isNext, String lang) {
    }

    @Override
    public void onSpeakStart(String utteranceId) {
    }

    @Override
    public void onUtteranceStart(String utteranceId) {
    }

    @Override
    public void onUtteranceDone(String utteranceId) {
        // This is what keeps playback going. If the user paused or stopped during the utterance,
        // nothing happens and the chain ends here.
        if (playing && !paused){
            speakItem(true, speedDelay());
        }
    }

    @Override
    public void onError(String utteranceId) {

    }

    @Override
    public void onErrorCode(String code, int errorCode) {

    }

    /**
     * Stores the ids under ITEM_KEY_ID. onCreate reads them back from there, and their order
     * becomes the playback order.
     */
    public static TtsPlayerDialog newInstance(int[] itemIds) {
        TtsPlayerDialog f = new TtsPlayerDialog();
        Bundle args = new Bundle();
        args.putIntArray(ITEM_KEY_ID, itemIds);
        f.setArguments(args);
        return f;
    }

    public static String ITEM_KEY_ID = "item_key_id";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These reset values mean a fresh dialog starts before the first item, idle, and with no
        // language warning shown yet.
        currentIndex = -1;
        playing = false;
        paused = false;
        firstLangWarned = false;
        secondLangWarned = false;

        itemRepository = DictionaryDbHelper.getInstance(getActivity(), null);

        AppSettings.isSwipeEnabled(getContext());
        firstLang = AppSettings.getFallbackLanguageTag(getActivity());
        secondLang = AppSettings.getFallbackLanguageTag2(getActivity());

        if (ttsEngine == null){
            ttsEngine = new SpeechEngine(firstLang, secondLang);
        }
        // The engine may outlive an older dialog, so its callbacks are pointed at this instance
        // every time.
        ttsEngine.setListener(this);

        if (getArguments() != null)
            itemIds = getArguments().getIntArray(ITEM_KEY_ID);

        // Loads the items in the background and sorts them back into the order of the passed ids.
        // For ids {7, 3, 9}, orders maps 7→0, 3→1 and 9→2, so the items end up as 7, 3, 9 whatever
        // order the query returned. If an id is repeated, the map keeps its last position.
        new StringAsyncTask() {
            protected String doInBackground(String... params) {
                Map<Integer, Integer> orders =
                    new HashMap<Integer, Integer>();
                for (int i = 0; i < itemIds.length; i++)
                    orders.put(itemIds[i], i);
                items =
                    itemRepository.getItemsByIds(itemIds, false, false);
                // keep the order in which the ids were passed in
                Collections.sort(items, new Comparator<ContentItem>() {
                    @Override
                    public int compare(final ContentItem left, final ContentItem right) {
                        if (orders.get(left.id) > orders.get(right.id))
                            return 1;
                        if (orders.get(left.id) < orders.get(right.id))
                            return -1;
                        return 0;
                    }
                });
                total = items.size();
                return null;
            }

            @Override
            protected void onPostExecute(String r) {
                // The dialog view may not exist yet when loading finishes. onCreateDialog sets the
                // same text when the items arrive first, so both orders are covered.
                if (counterText != null)
                    counterText.setText("0/" + items.size());
            }

        }.execute("");

        if (getActivity() != null)
            ((RewardAdFragment)getActivity()).hideBanner(null, false);
        Analytics.logSelectContent(PageName.TTS_PLAYER,
            Event.LAUNCH, getContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View rootView = getActivity().getLayoutInflater().
            inflate(LayoutIds.ttsPlayerDialog, null);

        playButton    = rootView.findViewById(ViewIds.playButton);
        playIcon      = rootView.findViewById(ViewIds.playIcon);
        stopButton    = rootView.findViewById(ViewIds.stopButton);
        nextButton    = rootView.findViewById(ViewIds.nextButton);
        previousButton = rootView.findViewById(ViewIds.previousButton);
        speedButton   = rootView.findViewById(ViewIds.speedButton);
        speedLabel    = rootView.findViewById(ViewIds.speedLabel);
        subtitleText  = rootView.findViewById(ViewIds.subtitleText);
        progressBar   = rootView.findViewById(ViewIds.progressBar);
        counterText   = rootView.findViewById(ViewIds.counterText);
        indicator     = rootView.findViewById(ViewIds.indicator);

        closeButton = rootView.findViewById(ViewIds.closeButton);
        closeButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        speedButton.setOnClickListener(this);

        // Read from the saved settings, so the speed chosen last time is kept.
        speed = AppSettings.getTtsSpeed(getContext());

        if (items != null)
            counterText.setText("0/" + items.size());
        updateSpeedLabel();

        // Runs forever until stopPulse calls end(). The end listener then sets the indicator fully
        // opaque, so a stopped pulse never leaves it half faded.
        pulseAnimator = ValueAnimator.ofFloat(0.4f, 0.8f, 0.4f);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setDuration(PULSE_DURATION);
        pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                if (indicator != null) {
                    float alpha = (float) animation.getAnimatedValue();
                    indicator.setAlpha(alpha);
                }
            }
        });
        pulseAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (indicator != null) {
                    indicator.setAlpha(1f);
                }
            }
        });

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        // Only the close button or the back key dismisses the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().getAttributes().windowAnimations = Styles.dialogAnimation;
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable
            (new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onResume(){
        super.onResume();
        // The close button grows from nothing around its own center, 400 ms after resume and over
        // 200 ms, with an overshoot.
        Animation anim = new ScaleAnimation(
            0f, 1f, 0f, 1f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(200);
        anim.setStartOffset(400);
        anim.setInterpolator
            (getActivity(), android.R.anim.overshoot_interpolator);

        if (closeButton != null){
            closeButton.startAnimation(anim);
        }
    }

    @Override
    public void onDestroy(){
        playing = false;
        // Clearing the static field makes the next onCreate build a new engine instead of using
        // this shut-down one.
        if (ttsEngine != null){
            ttsEngine.shutdown();
            ttsEngine.stop();
            ttsEngine = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Matches the clicked view by its id against each stored button.
        if (v.getId() == closeButton.getId())
            dismissDialog();
        else if (v.getId() == playButton.getId())
            togglePlayPause();
        else if (v.getId() == speedButton.getId())
            cycleSpeed();
        else if (v.getId() == stopButton.getId())
            stopPlayback();
        else if (v.getId() == previousButton.getId())
            playPrevious();
        else if (v.getId() == nextButton.getId())
            playNext();
    }

    private void dismissDialog() {
        getDialog().dismiss();
    }

    /*---------- media controls ----------*/

    private void togglePlayPause() {
        // Does nothing until the background load has filled items.
        if (items == null) return;
        // There are three states. Idle starts playback. Paused resumes. Playing only sets paused,
        // which leaves the current utterance to finish while onUtteranceDone stops the chain.
        if (!playing) {
            startPulse();
            playIcon.setImageResource(DrawableIds.playingAnimation);
            ((Animatable)playIcon.getDrawable()).start();
            startPlayback();
            Analytics.logSelectContent(PageName.TTS_PLAYER,
                Event.PLAY, getContext());
        } else if (paused) {
            startPulse();
            playIcon.setImageResource(DrawableIds.playingAnimation);
            ((Animatable)playIcon.getDrawable()).start();
            paused = false;
            // Resume speaks right away; the delay is ignored because pause is false. Unless
            // previous or next was pressed, speakItem moves on, so pausing while index 2 is spoken
            // resumes at index 3.
            speakItem(false, speedDelay());
            Analytics.logSelectContent(PageName.TTS_PLAYER,
                Event.RESUME, getContext());
        } else {
            stopPulse();
            playIcon.setImageResource(DrawableIds.pausedAnimation);
            ((Animatable)playIcon.getDrawable()).start();
            paused = true;
            Analytics.logSelectContent(PageName.TTS_PLAYER,
                Event.PAUSE, getContext());
        }
    }

    private void playPrevious() {
        // Stops at -1. jumped tells speakItem to speak this index instead of the one after it.
        if (currentIndex > -1) currentIndex--;
        jumped = true;
        // While playing, the current utterance is not cut off; the chosen item is spoken when it
        // ends. While idle or paused, the subtitle shows the chosen item at once.
        if (playing && !paused)
            updateProgress(true);
        else{
            updateProgress(false);
            updateSubtitle();
        }
        Analytics.logSelectContent(PageName.TTS_PLAYER,
            Event.PREVIOUS, getContext());
    }

    private void playNext() {
        if (items == null) return;
        // At the last item nothing changes and jumped stays as it was, so next never moves past
        // the end.
        if (currentIndex < items.size() - 1) jumped = true;
        if (currentIndex < items.size() - 1) currentIndex++;
        if (playing && !paused)
            updateProgress(true);
        else{
            updateProgress(false);
            updateSubtitle();
        }
    }

    private void stopPlayback() {
        stopPulse();
        // The pause icon is shown only when the icon was showing active playback.
        if (playing && !paused && playIcon != null){
            playIcon.setImageResource(DrawableIds.pausedAnimation);
            ((Animatable)playIcon.getDrawable()).start();
        }
        paused = false;
        playing = false;
        firstLangWarned = false;
        secondLangWarned = false;
        // Stopping the engine cuts off the current utterance. Since playing is already false, any
        // later callback or waiting speakItem also returns without speaking.
        if (ttsEngine != null && ttsEngine.isSpeaking())
            ttsEngine.stop();

        currentIndex = -1;
        resetProgress();
        Analytics.logSelectContent(PageName.TTS_PLAYER,
            Event.STOP, getContext());
    }

    private void resetProgress(){
        counterText.setText("0/" + total);
        subtitleText.setText("");
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
            progressBar.getLayoutParams();
        float currentWeight = params.weight;
        // Already empty, so there is nothing to animate.
        if (currentWeight == 0) return;
        float newWeight = 0f; // always animate to 0

        ValueAnimator anim = ValueAnimator.ofFloat(currentWeight, newWeight);
        anim.setDuration(FLIP_DURATION);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                LinearLayout.LayoutParams layoutParams =
                    (LinearLayout.LayoutParams) progressBar.getLayoutParams();
                layoutParams.weight = animatedValue;
                // The layout is requested on the parent, because changing a child's weight means
                // the LinearLayout must measure again.
                progressBar.getParent().requestLayout();
            }
        });
        anim.start();
    }

    private void startPulse() {
        if (pulseAnimator != null){
            pulseAnimator.start();
        }
    }

    private void startPlayback() {
        playing = true;
        // This keeps the start inside the list. Since speakItem adds one before speaking, with 5
        // items an index of 4 becomes 3 and playback speaks the last item again. Below -1 it is
        // reset to the start.
        if (currentIndex >= items.size() -1 && !jumped)
            currentIndex = items.size() - 2;
        else if (currentIndex < -1) currentIndex = -1;
        speakItem(false, speedDelay());
    }

    private void stopPulse() {
        if (pulseAnimator != null){
            pulseAnimator.end();
        }
    }

    private void updateProgress(boolean animate) {
        // With currentIndex 2 and total 10, the counter shows "3/10" and the weight animates to
        // 0.3.
        counterText.setText((currentIndex +1) + "/" + total);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
            progressBar.getLayoutParams();
        float currentWeight = params.weight;

        float newWeight = (float) (currentIndex + 1) / total;
        if (currentWeight == newWeight) return;

        ValueAnimator anim = ValueAnimator.ofFloat(currentWeight, newWeight);
        anim.setDuration(FLIP_DURATION);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // When a stop lands during an animated update, later frames are dropped so they
                // cannot overwrite resetProgress's animation to 0.
                if (animate && !playing) return;
                float animatedValue = (float) animation.getAnimatedValue();
                LinearLayout.LayoutParams layoutParams =
                    (LinearLayout.LayoutParams) progressBar.getLayoutParams();
                layoutParams.weight = animatedValue;
                progressBar.requestLayout();
            }
        });
        anim.start();
    }

    private void updateSubtitle() {
        // Shows the title only when currentIndex points at a loaded item.
        if (subtitleText != null && items != null && currentIndex > -1 &&
            currentIndex < items.size()) {
            ContentItem entry = items.get(currentIndex);
            subtitleText.setText(entry.title);
        }
    }

    private void updateSpeedLabel() {
        if (speed == SpeedLevel.LOW)
            speedLabel.setText("0.5x");
        else if (speed == SpeedLevel.HIGH)
            speedLabel.setText("2x");
        else
            speedLabel.setText("1x");
    }

    /**
     * Cycles LOW → NORMAL → HIGH → LOW and saves the choice. A new gap applies from the next item
     * on.
     */
    private void cycleSpeed() {
        ((RewardAdFragment)getActivity()).hideBanner(null, false);
        if (speed == SpeedLevel.LOW)
            speed = SpeedLevel.NORMAL;
        else if (speed == SpeedLevel.NORMAL)
            speed = SpeedLevel.HIGH;
        else
            speed = SpeedLevel.LOW;
        AppSettings.saveTtsSpeed(getActivity(), speed);
        updateSpeedLabel();
        Analytics.logSelectContent(PageName.TTS_PLAYER,
            Event.SPEED, getContext());
    }

    private long speedDelay() {
        long delayMs = DELAY_NORMAL;
        if (speed == SpeedLevel.LOW) delayMs = DELAY_LOW;
        else if (speed == SpeedLevel.HIGH) delayMs = DELAY_HIGH;
        return delayMs;
    }

    /**
     * Returns true only when the engine reports the language available and the matching
     * AppSettings layout check also passes. Otherwise it returns false and shows a toast at most
     * once per language per playback; stopPlayback and onPlaybackFinished clear those flags. When
     * ttsEngine is null it returns false without any toast.
     */
    private boolean ensureLanguageReady(Language language) {
        String txt = getString(ResourceIds.errorCheckingTtsData);
        boolean warn;
        if (language == Language.FIRST_LANG && ttsEngine != null){
            if (ttsEngine.isFirstLanguageAvailable(getContext()) &&
                AppSettings.isWideLayout(getActivity()))
                return true;
            txt = getString(ResourceIds.languageNotAvailable,
                getString(ResourceIds.firstLanguageName));
            // warn only once per playback
            warn = !firstLangWarned;
            firstLangWarned = true;
        } else if (language == Language.SECOND_LANG){
            if (ttsEngine != null){
                if (ttsEngine.isSecondLanguageAvailable(getContext()) &&
                    AppSettings.isTabletLayout(getActivity()))
                    return true;
                txt = getString(ResourceIds.languageNotAvailable,
                    getString(ResourceIds.secondLanguageName));
                warn = !secondLangWarned;
                secondLangWarned = true;
            } else {
                warn = false;
            }
        } else {
            warn = false;
        }
        if (warn) {
            final String text = txt;
            // Can be called from engine callbacks and background tasks, so the toast is posted to
            // the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
                }
            });
        }
        return false;
    }

    private void speakItem(boolean pause, final long delayMs) {
        // Every path into the chain checks the state first, so a pause or stop from any thread
        // ends it.
        if (paused || !playing) return;

        if (pause){
            // Waits by sleeping the calling thread. The state is checked again afterwards because
            // the user may have paused or stopped during the wait.
            try { Thread.sleep(delayMs); } catch (InterruptedException e) { e.printStackTrace(); }
            if (paused || !playing) return;
        }
        // Moves on by one unless previous or next already chose the index. Even after a jump, -1
        // still moves to 0. jumped is then cleared, so later steps move forward again.
        if (!jumped || currentIndex < 0) currentIndex++;
        jumped = false;
        // Running past the last item ends playback.
        if (currentIndex >= items.size()){
            onPlaybackFinished();
            return;
        }
        ContentItem entry = items.get(currentIndex);
        Language language = languageOf(entry.lang);
        final String text = entry.title;

        // View updates are posted to the UI thread because this method also runs on callback and
        // background threads.
        getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                subtitleText.setText(text);
                updateProgress(true);
            }
        });

        if (!ensureLanguageReady(language)){
            // skip the item that cannot be spoken
            new StringAsyncTask() {
                protected String doInBackground(String... params) {
                    speakItem(false, 100);
                    return null;
                }
            }.execute("");
            return;
        }
        if (ttsEngine != null)
            ttsEngine.speakInLanguage(language, text, getContext());
    }

    /**
     * Items store their language as an int. 0 is the first language and any other value the
     * second.
     */
    private Language languageOf(int lang) {
        return (lang == 0) ? Language.FIRST_LANG : Language.SECOND_LANG;
    }

    private void onPlaybackFinished() {
        // When the dialog is no longer attached there is no activity to post to, so nothing is
        // reset.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopPulse();
                if (playing && !paused && playIcon != null){
                    playIcon.setImageResource(DrawableIds.pausedAnimation);
                    ((Animatable)playIcon.getDrawable()).start();
                }
                // Resets the index and progress only when playing is still true; stopPlayback has
                // already done this if it ran first.
                if (playing){
                    currentIndex = -1;
                    resetProgress();
                }
                paused = false;
                playing = false;
                firstLangWarned = false;
                secondLangWarned = false;

                if (getContext() != null)
                    Toast.makeText(getContext(), ResourceIds.stoppedPlaying, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
