/*
 * Runs a quiz over a list of QuestionItems and shows each question as a child WordQuizFragment
 * inside questionContainer. The list either comes from the arguments or is built from the Set's
 * ids in the repository. Callers advance through showNextQuestion, or through
 * answerCurrentQuestion when auto-next is on. Once currentIndex passes the end, or finished is
 * set, the child becomes a QuizResultFragment and the try-again and try-others buttons unlock
 * after a two-second countdown. currentIndex, finished and the items survive recreation through
 * onSaveInstanceState, and a SpeechEngine, created only in compact layout, reads text aloud until
 * the quiz ends or the fragment is destroyed.
 */
package com.bravolor.mainmodel.helper.training;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bravolor.mainmodel.fb.Analytics;
import com.bravolor.mainmodel.g.SpeechEngine;
import com.bravolor.mainmodel.g.SpeechListener;
import com.bravolor.mainmodel.g.TtsStates;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.BaseMenuFragment;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.RewardAdFragment;

import app.main.resources.R;

import java.util.ArrayList;
import java.util.List;

public class QuizFragment extends BaseMenuFragment implements View.OnClickListener, SpeechListener {

    /**
     * Index into questionItems. It can equal the list size, and showQuestionCard treats that as
     * the signal to show the result page.
     */
    private int currentIndex = 0;
    /**
     * Once true, showQuestionCard always shows the result page, whatever index it is given.
     */
    private boolean finished = false;

    Set set;
    ArrayList<QuestionItem> questionItems;
    TextView titleText, progressText;
    View progressButtonsLayout, tryAgainButton, tryOthersButton, progressBar;

    FrameLayout questionContainer;
    /**
     * Set when the result card is committed. updateNavigation consumes it so the countdown starts
     * only once per result page.
     */
    private boolean resultShown = false;
    DictionaryDbHelper repository;
    SpeechEngine ttsPlayer;
    /**
     * Read from the set's extras in onCreate, defaulting to false when the key is absent.
     */
    Boolean autoNextQuestion;

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Quiz finished
    // Result page is shown
    private void finishQuiz() {
        // Stop TTS
        if (ttsPlayer == null || !ttsPlayer.isSpeaking()) {
            // No need to stop TTS
        } else {
            ttsPlayer.stop();
        }

        // This must be set before showQuestionCard so it picks the result page even when questions
        // remain.
        finished = true;

        // Show ResultPage fragment
        showQuestionCard(currentIndex, AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT);

        // Runs after showQuestionCard has set resultShown, so the button countdown starts here.
        updateNavigation();

        if(questionItems!=null)
            Analytics.logSelectContent(Analytics.PageName.QUIZ, Analytics.Event.FINISH, getContext());

    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void dismiss() {
        // Removes this fragment from whichever manager holds it. Any exception, such as when the
        // fragment is no longer attached, is swallowed.
        try {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(this).commit();
        }catch (Exception e){}

    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void createQuestionList() {
        // Items passed through newInstanceWithQuestions are kept as they are, so a replay does not
        // query the repository again.
        if(questionItems != null)
            return;
        List<Integer> questionIds = null;
        // Type 2 produces no ids, and neither does any type other than 1; questionItems then stays
        // null.
        if(set.getType() == 2) {
        } else if(set.getType() == 1) {
            // For type 1 the code selects the source: -1 favourites, -3 history, -2 bookmarks, and
            // anything else a category query. The casts require the set to be the matching
            // subclass.
            if (set.getCode() == -1) {
                questionIds = repository.getFavoriteIds(set.limit, set.randomOrder);
            } else if (set.getCode() == -3) {
                Set.HistorySet historySet = (Set.HistorySet) set;
                questionIds = repository.getHistoryIds(historySet.limit, historySet.minTimestamp, historySet.randomOrder);
            } else if (set.getCode() == -2) {
                Set.BookmarkSet bookmarkSet = (Set.BookmarkSet) set;
                questionIds = repository.getItemIdsInBookmarks(bookmarkSet.bookmarkIds, bookmarkSet.limit, bookmarkSet.randomOrder);
            } else {
                Set.RandomSet randomSet = (Set.RandomSet) set;
                questionIds = repository.getItemIdsByCategory(randomSet.limit, randomSet.language, randomSet.categoryIds);
            }
        }

        // Each id becomes a fresh QuestionItem, keeping the order the repository returned.
        if(questionIds != null) {
            questionItems = new ArrayList<>();
            for(int id: questionIds)
                questionItems.add(new QuestionItem(id));
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void restoreQuestions(Bundle savedInstanceState) {
        if(savedInstanceState == null)
            return;
        // Reads the same key that onSaveInstanceState writes the items under.
        questionItems = savedInstanceState.getParcelableArrayList("flashcard_items");
        return;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static QuizFragment newInstance(Set set) {
        QuizFragment fragment = new QuizFragment();
        Bundle args = new Bundle();
        args.putParcelable("set", set);
        fragment.setArguments(args);
        return fragment;
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static QuizFragment newInstanceWithQuestions(Set set, ArrayList<QuestionItem> items) {
        QuizFragment fragment = new QuizFragment();
        Bundle args = new Bundle();
        args.putParcelable("set", set);
        args.putParcelableArrayList("question_items", items);
        fragment.setArguments(args);
        return fragment;
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void notifyHostProgress() {
        // Tells the host the result page has been reached. It is skipped unless the activity is a
        // RewardAdFragment.
        if (getActivity() != null && getActivity() instanceof RewardAdFragment)
            ((RewardAdFragment) getActivity()).onHidden();
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void onTryAgainClicked() {
        // The host activity is always a RewardAdFragment
        dismiss();
        // The activity is captured after dismiss, because commit runs asynchronously and the
        // fragment is still attached at this point.
        RewardAdFragment parentActivity = (RewardAdFragment) getActivity();
        // Reset items
        if(questionItems!=null) {
            // Each item is reset in place, and this same list is handed to the replacement
            // fragment.
            for (QuestionItem item : questionItems) {
                item.reset();
            }
        }

        QuizFragment newFragment = QuizFragment.newInstanceWithQuestions(set, questionItems);

        try {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slideInFromRight, R.anim.slideOutToLeft);
            // Swaps the activity's training container to the new quiz, using the host's container
            // id and tag so it replaces the current training fragment.
            ft.replace(parentActivity.getTrainingContainer().getId(), newFragment, parentActivity.getTrainingTag()).commit();
        }catch (Exception e){ e.printStackTrace();}

        Analytics.logSelectContent(Analytics.PageName.QUIZ, Analytics.Event.TRY_AGAIN, getContext());
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void onTryOthersClicked() {
        dismiss();
        Analytics.logSelectContent(Analytics.PageName.QUIZ, Analytics.Event.TRY_OTHERS, getContext());
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean canGoBack() {
        // Under Espresso tests the quiz closes at once, with no confirmation dialog.
        if(AppSettings.isEspressoTest()) {
            dismiss();
            return false;
        }

        // A finished quiz closes directly. Otherwise the user confirms first, and confirming ends
        // the quiz and shows its results instead of closing it.
        if(finished) {
            dismiss();
        } else {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.jr_dialog_stop_quiz_message)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finishQuiz();
                            dialog.dismiss();
                        }
                    }).setNegativeButton(android.R.string.no, null).show();
        }
        // Returns false on every path, so the caller does no back handling of its own; leaving
        // happens through dismiss or the dialog.
        return false;
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean showQuestionCard(int i, QuizFragment.AnimationType animation) {
        // True only when a question card, not the result page, was committed without an exception.
        boolean success = false;

        int size = questionItems.size();
        Fragment fragment;
        // For example, with 5 items, i = 5 shows the result. Note that the result receives
        // currentIndex, not i.
        if(i >= size || finished) {
            fragment = QuizResultFragment.newInstance(questionItems, currentIndex);
            resultShown = true;
            finished = true;
            // The host is notified only on the result branch.
            notifyHostProgress();
        } else {
            fragment = WordQuizFragment.newInstance(questionItems.get(i).getQuestionId());
            resultShown = false;
            success = true;
        }

        // Every branch uses the same tag and container, so each call replaces the single card
        // shown; only the transition differs.
        try {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();

            if(animation == AnimationType.FLIP_ANIMATION)
                ft.setCustomAnimations(R.animator.flipEnter, R.animator.flipExit, R.animator.flipPopEnter, R.animator.flipPopExit)
                        .replace(questionContainer.getId(), fragment, "questioncard_fragment")
                        .commit();
            else if(animation== AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT)
                ft.setCustomAnimations(R.anim.slideInFromRight, R.anim.slideOutToLeft)
                        .replace(questionContainer.getId(), fragment, "questioncard_fragment")
                        .commit();
            else if(animation== AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN)
                ft.setCustomAnimations(R.anim.slideInFromRight, R.anim.slideOutToDown)
                        .replace(questionContainer.getId(), fragment, "questioncard_fragment")
                        .commit();
            else if(animation== AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_UP)
                ft.setCustomAnimations(R.anim.slideInFromRight, R.anim.slideOutToUp)
                        .replace(questionContainer.getId(), fragment, "questioncard_fragment")
                        .commit();
            else
                ft.replace(questionContainer.getId(), fragment, "questioncard_fragment")
                        .commit();
        }catch (Exception e){
            // A failed transaction is logged and reported as false, leaving the previous card in
            // place.
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void updateNavigation() {
        if(finished) {
            // Both buttons sit in this layout, so they appear only after the quiz is finished.
            progressButtonsLayout.setVisibility(View.VISIBLE);
            if(resultShown) { // Finish countdown animation
                // The buttons stay disabled while a 2000 ms countdown ticks every 1000 ms.
                tryAgainButton.setEnabled(false);
                tryOthersButton.setEnabled(false);

                CountDownTimer countDownTimer = new CountDownTimer(2000, 1000) {
                    ////////////////////////////////
                    @Override
                    public void onTick(long millisUntilFinished) {
                        try {

                            if (tryAgainButton != null)
                                ((Button) tryAgainButton).setText(getString(R.string.jr_button_try_again) + " (" + ((millisUntilFinished / 1000) + 1) + ")");
                        }catch (Exception e){}
                    }
                    ////////////////////////////////
                    @Override
                    public void onFinish() {
                        // The timer can fire after the view is gone, and getString throws once the
                        // fragment is detached, so failures here are ignored.
                        try {
                            if (tryAgainButton != null)
                                ((Button) tryAgainButton).setText(R.string.jr_button_try_again);
                            if (tryAgainButton != null)
                                tryAgainButton.setEnabled(true);
                            if (tryOthersButton != null) tryOthersButton.setEnabled(true);
                        }catch (Exception e){}
                    }
                };
                countDownTimer.start();
                // Clearing the flag stops later calls from restarting the countdown.
                resultShown = false;
            }
        } else {
            QuestionItem item = getCurrentQuestion();
            if(item == null)
                return;
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void updateProgressBar() {
        // The value is clamped so the result page still reads full: with 5 items and currentIndex
        // 5, it shows 5/5.
        int realCurrent = Math.min(currentIndex+1, questionItems.size());
        progressText.setText(realCurrent + "/" + questionItems.size());
        ValueAnimator weightAnimator;
        // The bar's parent must be a LinearLayout, because its width is driven by layout weight.
        float fromWeight = ((LinearLayout.LayoutParams) progressBar.getLayoutParams()).weight;

        // For example, index 1 of 4 items gives 2/4, so the weight animates from its current value
        // to 0.5.
        float toWeight = (float)realCurrent / questionItems.size();
        weightAnimator = ValueAnimator.ofFloat(fromWeight, toWeight);
        weightAnimator.setDuration(300);
        weightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ((LinearLayout.LayoutParams)progressBar.getLayoutParams()).weight = (float) (valueAnimator.getAnimatedValue());
                // The weight change takes effect only after a relayout on each frame.
                progressBar.requestLayout();
            }
        });
        weightAnimator.start();
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onSpeakStart(String text) {}

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    /* Speech Listener */
    @Override
    public void onLanguageUnavailable(boolean firstLanguage, String langCode) {}
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onLanguageStatus(int status, String langCode) {
        // Only status -2 shows a toast. It names the second language when langCode matches the
        // primary subtag of the second fallback tag, for example en from en-US, and the first
        // language otherwise.
        if(status == -2) {
            String lang;
            if(langCode.equals(AppSettings.getFallbackLanguageTag2(getActivity()).split("-")[0])) {
                lang = getActivity().getResources().getString(R.string.jr_second_language);
            }
            else {
                lang = getActivity().getResources().getString(R.string.jr_first_language);
            }
            Toast.makeText(getContext(), getActivity().getResources().getString(R.string.jr_language_not_supported_text, lang), Toast.LENGTH_SHORT).show();
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            // With newInstance the question_items entry is absent, so questionItems is null here
            // and createQuestionList fills it.
            set = getArguments().getParcelable("set");
            questionItems = getArguments().getParcelableArrayList("question_items");
            autoNextQuestion = set.getExtras().getBoolean("auto_next_question", false);
        }

        // Restores the position and finished flag so recreation resumes at the same card.
        if(savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("current_index", 0);
            finished = savedInstanceState.getBoolean("finished", false);
        }

        repository = DictionaryDbHelper.getInstance(getContext(), null);
        // A fresh start builds or keeps the list; a recreation takes the list from the saved state
        // instead.
        if(savedInstanceState == null) {
            createQuestionList();
        } else {
            restoreQuestions(savedInstanceState);
        }

        super.onCreate(savedInstanceState);

        // Setup speech engine
        if(AppSettings.isCompactLayout(getActivity()))  {
            ttsPlayer = SpeechEngine.getInstance(AppSettings.getFallbackLanguageTag(getActivity()), AppSettings.getFallbackLanguageTag2(getActivity()), this);
            // Resets the shared speech state to STOP for the new quiz.
            TtsStates.state = TtsStates.State.STOP;
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    public QuestionItem getCurrentQuestion() {
        QuestionItem item;
        try {
            // An index past the end, or a null list, throws here, and the exception is turned into
            // a null return.
            item = questionItems.get(currentIndex);
        } catch (Exception e) {
            item = null;
        }
        return item;
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void showNextQuestion() {
        // The index is incremented first, so moving past the last question lands on the result
        // page.
        ++currentIndex;
        showQuestionCard(currentIndex, AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT);
        updateProgressBar();
        updateNavigation();
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    public boolean isAutoNext() {
        return autoNextQuestion;
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void speak(String text, int option) {
        // option = 0: first language
        // any other option: second language
        SpeechEngine.Language language = option==0 ? SpeechEngine.Language.FIRST_LANG : SpeechEngine.Language.SECOND_LANG;
        // option 0 selects the first language, and any other value selects the second.
        if (ttsPlayer == null)
            return;

        // The first language needs wide layout and an available voice, and the second needs tablet
        // layout; otherwise the call does nothing.
        if (language == SpeechEngine.Language.FIRST_LANG && (!AppSettings.isWideLayout(getActivity()) || !ttsPlayer.isFirstLanguageAvailable(getContext())))
            return;
        if (language == SpeechEngine.Language.SECOND_LANG && (!AppSettings.isTabletLayout(getActivity()) || !ttsPlayer.isSecondLanguageAvailable(getContext())))
            return;
        // Ongoing speech is stopped before the emptiness check, so blank text still silences the
        // engine.
        if (ttsPlayer.isSpeaking())
            ttsPlayer.stop();
        if (text.trim().isEmpty())
            return;

        ttsPlayer.speakInLanguage(language, text, getActivity());
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void answerCurrentQuestion(boolean isCorrect) {
        QuestionItem item = getCurrentQuestion();
        if(item == null)
            return;
        // Both flags are recorded; QuizResultFragment later counts them separately.
        item.setAnswered(true);
        item.setCorrect(isCorrect);

        if(isAutoNext()) {
            // The index advances at once, so during the one-second delay getCurrentQuestion
            // already returns the next item. Without auto-next, the caller must call
            // showNextQuestion.
            currentIndex += 1;
            new CountDownTimer(1000, 1000) {
                @Override
                public void onTick(long l) {}

                @Override
                public void onFinish() {
                    try {
                        // The timer may finish after the fragment is gone, so any failure in the
                        // transition is ignored.
                        showQuestionCard(currentIndex, QuizFragment.AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT);
                        updateProgressBar();
                        updateNavigation();
                    } catch (Exception e) {
                    }
                }
            }.start();
        }
    }
    //////////////////////////////////////////////////////////////////////////
    public void stopSpeech() {
        if(ttsPlayer == null)
            return;
        if(ttsPlayer.isSpeaking())
            ttsPlayer.stop();
    }

    @Override
    public void onClick(View v) {
        // Compares view ids, so only the two buttons found in onCreateView trigger an action.
        if(v.getId() == tryAgainButton.getId()) {
            onTryAgainClicked();
        } else if(v.getId() == tryOthersButton.getId()) {
            onTryOthersClicked();
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.m2_layout_quiz, null);

        titleText = view.findViewById(R.id.txt_title);
        progressButtonsLayout = view.findViewById(R.id.layout_progressbar);
        tryAgainButton = view.findViewById(R.id.btn_try_again);
        tryOthersButton = view.findViewById(R.id.btn_try_others);
        progressText = view.findViewById(R.id.txt_progress);
        progressBar = view.findViewById(R.id.progressbar);
        tryAgainButton.setOnClickListener(this);
        tryOthersButton.setOnClickListener(this);

        // The child question and result fragments are placed in this view.
        questionContainer = view.findViewById(R.id.theme_button_with_gradient);
        titleText.setText(set.getTitle());

        // Only a fresh start commits the first card. On recreation the child fragment manager
        // restores the card that was showing.
        if(savedInstanceState == null)
            showQuestionCard(currentIndex, AnimationType.NO_ANIMATION);
        // Navigation and the progress bar run in both cases, so the bar reflects a restored index.
        updateNavigation();
        updateProgressBar();
        // The listener is rebound each time a view is created.
        if(ttsPlayer != null) ttsPlayer.setListener(this);
        return view;
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onDestroy() {
        // Stops any speech still playing when the fragment goes away.
        if(ttsPlayer != null) ttsPlayer.stop();
        super.onDestroy();
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public int getCurrentOption() {
        return 0;
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onErrorCode(String utteranceId, int errorCode) {}
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onError(String utteranceId) {
        // Errors take the same path as completed utterances, and that handler does nothing here.
        onUtteranceDone(utteranceId);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    private enum AnimationType {
        FLIP_ANIMATION,
        SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT,
        SLIDE_ANIMATION_FROM_RIGHT_TO_UP,
        SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN,
        NO_ANIMATION
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onUtteranceStart(String utteranceId) {}
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onUtteranceDone(String utteranceId) {}
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate and restoreQuestions read back.
        outState.putInt("current_index", currentIndex);
        outState.putBoolean("finished", finished);
        // A null list is simply not written, and restoreQuestions then yields null.
        if(questionItems != null)
            outState.putParcelableArrayList("flashcard_items", questionItems);
        return;
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onStart() {
        super.onStart();
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
}
