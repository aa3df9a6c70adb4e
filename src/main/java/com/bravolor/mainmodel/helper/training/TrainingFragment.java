/*
 * Runs one flashcard training session inside a fragment: it builds or restores a list of
 * FlashcardItem objects, shows them one at a time as child fragments in flashcardContainer, and
 * swaps to a result fragment once the list is used up or the session is ended. currentIndex,
 * finished and pendingAnimation are the shared state. Each button handler changes the current item
 * or index, then calls showCard, updateButtons and updateProgress in that order so the card, the
 * button rows and the progress bar agree. The state survives recreation through the saved-instance
 * bundle, and optional speech output goes through SpeechEngine and its callbacks.
 */
package com.bravolor.mainmodel.helper.training;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.resources.AnimatorIds;
import app.resources.LayoutIds;
import app.resources.ResAnimSlide;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import com.bravolor.mainmodel.fb.Analytics;
import com.bravolor.mainmodel.fb.Analytics.Event;
import com.bravolor.mainmodel.fb.Analytics.PageName;
import com.bravolor.mainmodel.g.SpeechEngine;
import com.bravolor.mainmodel.g.SpeechListener;
import com.bravolor.mainmodel.g.TtsStates;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.BaseMenuFragment;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.RewardAdFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for every button it binds and as the listener for speechPlayer.
 */
public class TrainingFragment extends BaseMenuFragment implements View.OnClickListener, SpeechListener {

    /**
     * Selects the custom transaction animations in showCard; NO_ANIMATION sets none, so the
     * replacement happens without a transition.
     */
    private enum AnimationType {
        FLIP_ANIMATION,
        SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT,
        SLIDE_ANIMATION_FROM_RIGHT_TO_UP,
        SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN,
        NO_ANIMATION
    }

    /**
     * Index of the card on screen, advanced by nextCard, markGotIt and markForReview; it equals
     * the list size once the last card has been left.
     */
    private int currentIndex = 0;
    /**
     * Set once the result fragment is shown; after that showCard always shows results and
     * updateButtons shows only the finished view.
     */
    private boolean finished = false;
    /**
     * True between showing the result fragment and the next updateButtons, which then runs the
     * retry countdown once.
     */
    private boolean pendingAnimation = false;
    Set set;
    DictionaryDbHelper database;
    /**
     * Null when the set's type is not 1 and no items came in the arguments; showCard and
     * updateProgress need it non-null.
     */
    ArrayList<FlashcardItem> flashcardItems;

    TextView titleText;
    View questionButtons;
    View answerButtons;
    View finishedView;
    View flipButton;
    View nextButton;
    View gotItButton;
    View reviewButton;
    ImageView detailButton;
    View tryAgainButton;
    View tryOthersButton;
    TextView progressText;
    View progressBar;
    FrameLayout flashcardContainer;

    /**
     * Created only when isCompactLayout is true, so every speech call checks it for null.
     */
    SpeechEngine speechPlayer;

    /**
     * Ends the session early. Speech stops, finished forces showCard to the result fragment even
     * with cards left, and updateButtons then starts the countdown because showCard set
     * pendingAnimation. The finish event is logged only when a list exists.
     */
    private void finishSession() {
        if (speechPlayer != null && speechPlayer.isSpeaking()) {
            speechPlayer.stop();
        }
        finished = true;
        showCard(currentIndex, AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT, false);
        updateButtons();
        if (flashcardItems != null) {
            Analytics.logSelectContent(PageName.TRAINING, Event.FINISH, getContext());
        }
    }

    /**
     * Builds the list from the database once; items passed in the arguments, as tryAgain does,
     * make it return at once. Only type 1 queries: code -1 calls getFavoriteIds, -3 getHistoryIds,
     * -2 getItemIdsInBookmarks, and any other code getItemIdsByCategory. Those casts need set to
     * be the matching subclass or a ClassCastException is thrown. Type 2 and every other type
     * leave ids null, so the list stays null.
     */
    private void loadItems() {
        if (flashcardItems != null) {
            return;
        }
        List<Integer> ids = null;
        if (set.getType() == 2) {
            // do nothing
        } else if (set.getType() == 1) {
            if (set.getCode() == -1) {
                ids = database.getFavoriteIds(set.limit, set.randomOrder);
            } else if (set.getCode() == -3) {
                Set.HistorySet historySet = (Set.HistorySet) set;
                ids = database.getHistoryIds(historySet.limit, historySet.minTimestamp, set.randomOrder);
            } else if (set.getCode() == -2) {
                Set.BookmarkSet bookmarkSet = (Set.BookmarkSet) set;
                ids = database.getItemIdsInBookmarks(bookmarkSet.bookmarkIds, bookmarkSet.limit, set.randomOrder);
            } else {
                Set.RandomSet randomSet = (Set.RandomSet) set;
                ids = database.getItemIdsByCategory(randomSet.limit, randomSet.language, randomSet.categoryIds);
            }
        }
        // Each id becomes a fresh FlashcardItem, in the order the query returned them.
        if (ids != null) {
            flashcardItems = new ArrayList<>();
            for (int id : ids) {
                flashcardItems.add(new FlashcardItem(id));
            }
        }
    }

    /**
     * Replaces whatever the arguments supplied with the saved list; the list becomes null if the
     * bundle has no "flashcard_items" entry.
     */
    private void restoreItems(Bundle savedInstanceState) {
        if(savedInstanceState == null)
            return;
        flashcardItems = savedInstanceState.getParcelableArrayList("flashcard_items");
    }

    public static TrainingFragment newInstance(Set set) {
        TrainingFragment f = new TrainingFragment();
        Bundle b = new Bundle();
        b.putParcelable("set", set);
        f.setArguments(b);
        return f;
    }

    /**
     * Used by tryAgain to start a new session on the same, reset, items, so loadItems runs no
     * query.
     */
    public static TrainingFragment newInstance(Set set, ArrayList<FlashcardItem> items) {
        TrainingFragment f = new TrainingFragment();
        Bundle b = new Bundle();
        b.putParcelable("set", set);
        b.putParcelableArrayList("flashcard_items", items);
        f.setArguments(b);
        return f;
    }

    /**
     * Tells the activity the session reached its results, but only when the activity is a
     * RewardAdFragment.
     */
    private void notifyActivityFinished() {
        if (getActivity() != null && getActivity() instanceof RewardAdFragment) {
            ((RewardAdFragment) getActivity()).onHidden();
        }
    }

    /**
     * Removes this fragment through its own manager; any failure, such as a null manager after
     * detaching, is ignored.
     */
    private void dismiss() {
        try {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commit();
        } catch (Exception e) {}
    }

    /**
     * The current fragment is removed first. Then every item is reset, and a new TrainingFragment
     * with the same set and list replaces the content of the activity's training container,
     * sliding in from the right. The activity must be a RewardAdFragment or the cast throws.
     */
    private void tryAgain() {
        dismiss();
        RewardAdFragment activity = (RewardAdFragment) getActivity();
        if (flashcardItems != null) {
            for (FlashcardItem item : flashcardItems) {
                item.reset();
            }
        }
        // The same list object is handed on, so the new session starts from the reset items.
        Fragment f = TrainingFragment.newInstance(set, flashcardItems);
        try {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(ResAnimSlide.slideInRight, ResAnimSlide.slideOutLeft);
        transaction.replace(activity.getTrainingContainer().getId(), f, activity.getTrainingTag());
        transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Analytics.logSelectContent(PageName.TRAINING, Event.TRY_AGAIN, getContext());
    }

    private void tryOthers() {
        dismiss();
        Analytics.logSelectContent(PageName.TRAINING, Event.TRY_OTHERS, getContext());
    }

    /**
     * Replaces the child fragment with either the card at index or the result fragment; results
     * are shown once index is past the end or finished is set, and are built from the whole list
     * and currentIndex. It returns true only when a card face was committed, and false for results
     * or a failed transaction. Example: with 5 items, index 5 shows results, sets finished and
     * pendingAnimation, and returns false.
     */
    private boolean showCard(int index, AnimationType animationType, boolean withAnimation) {
        boolean showAd = false;
        Fragment f;
        if (index >= flashcardItems.size() || finished) {
            f = FlashcardResultFragment.newInstance(flashcardItems, currentIndex);
            finished = true;
            pendingAnimation = true;
            notifyActivityFinished();
            showAd = false;
        } else {
            // Titles are spoken only for calls with withAnimation true, so flips and finishSession
            // never speak the title.
            boolean speakTitle = set.isSpeakTitle() && withAnimation;
            FlashcardItem item = flashcardItems.get(index);
            item.setSeen(true);
            int faceId = item.getCardId();
            // firstSide 1 shows the back only after the card is turned, and any other value
            // inverts this. Example: with firstSide 0, an unturned card shows its back and a
            // turned one its front.
            boolean showBack = set.firstSide != 1 ? !item.isTurned() : item.isTurned();
            f = FlashcardFaceFragment.newInstance(faceId, showBack, speakTitle);
            pendingAnimation = false;
            showAd = true;
        }
        try {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (animationType == AnimationType.FLIP_ANIMATION) {
            transaction.setCustomAnimations(
                    AnimatorIds.flipEnter,
                    AnimatorIds.flipExit,
                    AnimatorIds.flipPopEnter,
                    AnimatorIds.flipPopExit
            );
        } else if (animationType == AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT) {
            transaction.setCustomAnimations(ResAnimSlide.slideInRight, ResAnimSlide.slideOutLeft);
        } else if (animationType == AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN) {
            transaction.setCustomAnimations(ResAnimSlide.slideInRight, ResAnimSlide.slideOutDown);
        } else if (animationType == AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_UP) {
            transaction.setCustomAnimations(ResAnimSlide.slideInRight, ResAnimSlide.slideOutUp);
        }
        // The fixed tag and replace keep a single fragment in the container, dropping the previous
        // card.
        transaction.replace(flashcardContainer.getId(), f, "flashcard_fragment");
        transaction.commit();
        return showAd;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Shows either the finished view or one of the two button rows. After a flip marks the answer
     * seen, the answer row replaces the question row.
     */
    private void updateButtons() {
        if (finished) {
            questionButtons.setVisibility(View.GONE);
            answerButtons.setVisibility(View.GONE);
            finishedView.setVisibility(View.VISIBLE);
            if (pendingAnimation) {
                tryAgainButton.setEnabled(false);
                tryOthersButton.setEnabled(false);
                // Keeps both result buttons disabled for 2 seconds while the try-again label
                // counts down. millisUntilFinished / 1000 + 1 turns 1999 into 2 and 999 into 1.
                // onFinish restores the label and re-enables both buttons, and exceptions are
                // swallowed if the timer outlives the view.
                new CountDownTimer(2000, 1000) {

                    public void onTick(long millisUntilFinished) {
                        try {
                            if (tryAgainButton != null) {
                                ((Button) tryAgainButton).setText(getString(ResourceIds.tryAgain) + " (" + (millisUntilFinished / 1000 + 1) + ")");
                            }
                        } catch (Exception e) {}
                    }

                    public void onFinish() {
                        try {
                            if (tryAgainButton != null) {
                                ((Button) tryAgainButton).setText(ResourceIds.tryAgain);
                            }
                            if (tryAgainButton != null) {
                                tryAgainButton.setEnabled(true);
                            }
                            if (tryOthersButton != null) {
                                tryOthersButton.setEnabled(true);
                            }
                        } catch (Exception e) {}
                    }
                }.start();
                // Cleared so a later updateButtons call while finished does not start another
                // timer.
                pendingAnimation = false;
            }
            return;
        }

        FlashcardItem item = currentItem();
        // With no current item, for example a null list, the button rows are left as they are.
        if (item == null) {
            return;
        }

        finishedView.setVisibility(View.GONE);

        questionButtons.setVisibility(item.isAnswerSeen() ? View.GONE : View.VISIBLE);
        answerButtons.setVisibility(item.isAnswerSeen() ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the 1-based position capped at the list size, and animates the progress bar's layout
     * weight from its current value to progress / size over 300 ms. Example: with 4 cards, index 1
     * gives "2/4" and weight 0.5; after the last card, index 4 gives min(5, 4) = 4 and weight 1.0.
     * The bar's params must be LinearLayout.LayoutParams.
     */
    private void updateProgress() {
        int progress =  Math.min(currentIndex + 1, flashcardItems.size());
        progressText.setText(progress + "/" + flashcardItems.size());
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(
                ((LinearLayout.LayoutParams) progressBar.getLayoutParams()).weight,
                (float) progress / flashcardItems.size());
        valueAnimator.setDuration(300);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ((LinearLayout.LayoutParams) progressBar.getLayoutParams()).weight = (Float) animation.getAnimatedValue();
                progressBar.requestLayout();
            }
        });
        valueAnimator.start();
    }

    /**
     * Always returns false. In an Espresso test, or after finishing, the fragment is removed at
     * once. Otherwise a dialog asks first, and its positive button calls finishSession rather than
     * leaving.
     */
    @Override
    public boolean canGoBack() {
        if(AppSettings.isEspressoTest()) {
            dismiss();
            return false;
        }
        if (finished) {
            dismiss();
        } else {
            new AlertDialog.Builder(getContext())
                    .setMessage(ResourceIds.finishTrainingMessage)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finishSession();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        }
        return false;
    }

    /**
     * Returns null instead of throwing when the list is null or currentIndex is out of range, as
     * it is after the last card.
     */
    public FlashcardItem currentItem() {
        FlashcardItem item = null;
        try {
            item = flashcardItems.get(currentIndex);
        } catch (Exception e) {}
        return item;
    }

    /**
     * Speaks nothing when there is no engine, or when the layout check or availability check for
     * the language fails. languageIndex 0 selects the first language and any other value the
     * second. Empty or blank text still stops a running utterance, because the stop comes before
     * the empty check.
     */
    public void speak(String textToSpeak, int languageIndex) {
        SpeechEngine.Language language = languageIndex == 0 ? SpeechEngine.Language.FIRST_LANG : SpeechEngine.Language.SECOND_LANG;
        if (speechPlayer == null) {
            return;
        }
        if (language == SpeechEngine.Language.FIRST_LANG && (! AppSettings.isWideLayout(getActivity()) || ! speechPlayer.isFirstLanguageAvailable(getContext()))) {
            return;
        }
        if (language == SpeechEngine.Language.SECOND_LANG && (! AppSettings.isTabletLayout(getActivity()) || ! speechPlayer.isSecondLanguageAvailable(getContext()))) {
            return;
        }

        if (speechPlayer.isSpeaking()) {
            speechPlayer.stop();
        }

        if (textToSpeak.trim().isEmpty()) {
            return;
        }

        speechPlayer.speakInLanguage(language, textToSpeak, getActivity());
    }

    @Override
    public void onLanguageUnavailable(boolean first, String language) {
    }

    /**
     * Only status -2 shows a toast. The language is named as the primary one when it equals the
     * part of the second fallback tag before the first "-", for example "xx" from "xx-YY";
     * otherwise it is named as the other language.
     */
    @Override
    public void onLanguageStatus(int status, String language) {
        if (status == -2) {

            String text;
            String lang = AppSettings.getFallbackLanguageTag2(getActivity()).split("-")[0];
            if (language.equals(lang)) {
                text = getActivity().getResources().getString(ResourceIds.primaryLanguageName);
            } else {
                text = getActivity().getResources().getString(ResourceIds.otherLanguageName);
            }
            text = getActivity().getResources().getString(ResourceIds.languageNotAvailable, text);
            Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns the current item and replaces the card with the flip animators. The answer is marked
     * seen only if a card face was actually committed, and updateButtons then swaps to the answer
     * row.
     */
    public void flipCard() {
        FlashcardItem item = currentItem();
        if (item == null) {
            return;
        }
        item.turnOver();

        if (showCard(currentIndex, AnimationType.FLIP_ANIMATION, false)) {
            item.setAnswerSeen(true);
        }
        updateButtons();
    }

    /**
     * Marks the item unknown and moves on, sliding the old card out downward; moving past the last
     * card shows results through showCard.
     */
    public void markForReview() {
        FlashcardItem item = currentItem();
        if (item == null) {
            return;
        }
        item.markUnknown();
        currentIndex++;
        showCard(currentIndex, AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN, true);

        updateButtons();
        updateProgress();
    }

    /**
     * Advances without marking the item; unlike the other handlers, it does not check for a
     * current item first.
     */
    public void nextCard() {
        currentIndex++;
        showCard(currentIndex, AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT, true);
        updateButtons();
        updateProgress();
    }

    public void flipCurrent() {
        flipCard();
    }

    /**
     * Works like markForReview, but marks the item known and slides the old card out upward.
     */
    public void markGotIt() {
        FlashcardItem item = currentItem();
        if (item == null) {
            return;
        }
        item.markKnown();
        currentIndex++;
        showCard(currentIndex, AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_UP, true);
        updateButtons();
        updateProgress();
    }

    /**
     * Opens the current card's details through the activity, which must be a RewardAdFragment.
     */
    public void showDetails() {
        FlashcardItem item = currentItem();
        if (item == null) {
            return;
        }
        RewardAdFragment activity = (RewardAdFragment) getActivity();
        if (activity != null) {
            activity.openItemFromTraining(item.getCardId());
        }
    }

    public void stopSpeech() {
        if (speechPlayer == null) {
            return;
        }
        if (speechPlayer.isSpeaking()) {
            speechPlayer.stop();
        }
    }

    /**
     * Dispatches by view id in the order of the checks, so a view sharing an id with an earlier
     * button runs that earlier button's action.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == flipButton.getId()) {
            flipCurrent();
        } else if (v.getId() == nextButton.getId()) {
            nextCard();
        } else if (v.getId() == gotItButton.getId()) {
            markGotIt();
        } else if (v.getId() == reviewButton.getId()) {
            markForReview();
        } else if (v.getId() == detailButton.getId()) {
            showDetails();
        } else if (v.getId() == tryAgainButton.getId()) {
            tryAgain();
        } else if (v.getId() == tryOthersButton.getId()) {
            tryOthers();
        }
    }

    /**
     * Order matters. The arguments supply set and any passed items, saved state then restores the
     * index and finished, and the database helper is fetched before loadItems needs it. A fresh
     * start loads items through loadItems, while recreation takes the saved list. super.onCreate
     * runs after this setup.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            set = getArguments().getParcelable("set");
            flashcardItems = getArguments().getParcelableArrayList("flashcard_items");
        }
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("current_index", 0);
            finished = savedInstanceState.getBoolean("finished", false);
        }
        database = DictionaryDbHelper.getInstance(getContext(), null);

        if (savedInstanceState == null) {
            loadItems();
        } else {
            restoreItems(savedInstanceState);
        }


        super.onCreate(savedInstanceState);

        // Speech is set up only for compact layouts, and the shared TTS state is reset to STOP.
        if (AppSettings.isCompactLayout(getActivity())) {
            speechPlayer = SpeechEngine.getInstance(AppSettings.getFallbackLanguageTag(getActivity()), AppSettings.getFallbackLanguageTag2(getActivity()), this);
            TtsStates.state = TtsStates.State.STOP;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        if (AppSettings.getScreenOrientation(getContext()) == Configuration.ORIENTATION_PORTRAIT) {
            view = inflater.inflate(LayoutIds.trainingLandscape, null);
        } else {
            view = inflater.inflate(LayoutIds.trainingPortrait, null);
        }
        titleText = view.findViewById(ViewIds.title);
        questionButtons = view.findViewById(ViewIds.questionButtons);
        answerButtons = view.findViewById(ViewIds.answerButtons);
        finishedView = view.findViewById(ViewIds.finishedLayout);
        flipButton = view.findViewById(ViewIds.flipButton);
        nextButton = view.findViewById(ViewIds.nextButton);
        gotItButton = view.findViewById(ViewIds.gotItButton);
        reviewButton = view.findViewById(ViewIds.reviewButton);
        detailButton = view.findViewById(ViewIds.detailButton);
        tryAgainButton = view.findViewById(ViewIds.tryAgainButton);
        tryOthersButton = view.findViewById(ViewIds.tryOthersButton);
        progressText = view.findViewById(ViewIds.progressText);
        progressBar = view.findViewById(ViewIds.progressBar);


        flipButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        gotItButton.setOnClickListener(this);
        reviewButton.setOnClickListener(this);
        detailButton.setOnClickListener(this);
        tryAgainButton.setOnClickListener(this);
        tryOthersButton.setOnClickListener(this);

        // Must be found before showCard, which replaces into this container's id.
        flashcardContainer = view.findViewById(ViewIds.flashcardContainer);

        titleText.setText(set.getTitle());
        // After recreation the child fragment manager restores the card or result fragment itself,
        // so only a fresh start commits the first card.
        if (savedInstanceState == null) {
            showCard(currentIndex, AnimationType.NO_ANIMATION, true);
        }

        // Runs after showCard so the finished and pendingAnimation values set there are used. A
        // restored finished session shows the finished view without a countdown, because
        // pendingAnimation is not saved and starts false.
        updateButtons();
        updateProgress();

        // Points the engine's callbacks at this fragment each time a view is created.
        if (speechPlayer != null) {
            speechPlayer.setListener(this);
        }

        return view;
    }

    @Override
    public int getCurrentOption() {
        return 0;
    }

    @Override
    public void onDestroy() {
        // Stops any speech so it does not continue after the fragment is destroyed.
        if (speechPlayer != null) {
            speechPlayer.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the values onCreate reads back; the list is saved only when it is non-null.
        outState.putInt("current_index", currentIndex);
        outState.putBoolean("finished", finished);
        if (flashcardItems != null) {
            outState.putParcelableArrayList("flashcard_items", flashcardItems);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSpeakStart(String text) {}

    @Override
    public void onUtteranceStart(String text) {}

    @Override
    public void onError(String text) {onUtteranceDone(text);}

    @Override
    public void onUtteranceDone(String text) {}

    @Override
    public void onErrorCode(String text, int status) {}
}
