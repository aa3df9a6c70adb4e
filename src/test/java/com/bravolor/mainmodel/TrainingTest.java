/*
 * Drives the training screens through the running app under Robolectric. Each test starts the app,
 * marks words as favourites in the database, opens a quiz or flash-card run from its tab and
 * answers the setup dialog, then taps through the cards and checks the progress text and the
 * result pie chart. The helpers share the controller, activity and database fields that start
 * fills, so start must run before any other helper. Lookups go from the fragment in the training
 * container to its child card fragment, and each tap is followed by an idle so posted work
 * finishes before the next assertion. Some tests place a WordQuizFragment directly, and the last
 * checks Set parcelling without the app.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Parcel;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.BaseMenuFragment;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.training.Set;
import com.bravolor.mainmodel.helper.training.WordQuizFragment;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.main.resources.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")   // room for the five choices of a question
public class TrainingTest {

    /**
     * Set by start; the activity is read again from the controller after recreate, because
     * recreation makes a new one.
     */
    private ActivityController<MainActivity> c;
    private MainActivity a;
    private DictionaryDbHelper db;

    /**
     * Favourites are switched on after the app is up, through the same database instance the
     * helpers later query; with no arguments the run has no favourites.
     */
    private void start(int... favourites) {
        c = TestApp.start();
        a = c.get();
        db = DictionaryDbHelper.getInstance(a, null);
        for (int id : favourites) db.toggleFavorite(id, true);
    }

    /**
     * Runs after every test, so a value forced by one test does not carry into the next through
     * the static field.
     */
    @After public void resetTts() throws Exception { setCompactLayout(null); }

    /**
     * Passing null to Field.set only works for a static field; null leaves the flag unset again,
     * while a Boolean forces its value.
     */
    private static void setCompactLayout(Boolean value) throws Exception {
        Field f = AppSettings.class.getDeclaredField("compactLayoutFlag");
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Opens the launcher page under the tab title, taps "From favorites" and answers the setup dialog. */
    private Fragment launch(String tab, int page, boolean option) {
        TabLayout tabs = a.findViewById(R.id.tabs);
        // Tabs are matched by their shown text, so a renamed title selects nothing and the
        // launcher lookup below ends with a null view.
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (tab.contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        TestApp.idle(300);
        View launcher = null;
        // The pager pages are told apart by getCurrentOption: the tests pass 10 for the flash-card
        // launcher and 12 for the quiz one.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f.getId() == R.id.pager && ((BaseMenuFragment) f).getCurrentOption() == page) launcher = f.getView();
        launcher.findViewById(R.id.favorite_button).performClick();
        TestApp.idle(300);
        // The setup dialog comes from the fragment tagged set_manager; the option box set next is
        // the speak box for page 10 and auto-next otherwise, checked just before confirming.
        AlertDialog d = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("set_manager")).getDialog();
        ((CheckBox) d.findViewById(page == 10 ? R.id.setupSpeak : R.id.setupAutoNext)).setChecked(option);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(500);
        return running();
    }

    /**
     * Null once the run is left, which the quiz test checks after try-others.
     */
    private Fragment running() {
        return a.getSupportFragmentManager().findFragmentById(R.id.trainingContainer);
    }

    /**
     * A TrainingFragment holds its card under flashcard_fragment and any other run under
     * questioncard_fragment; the result screen is fetched through the same tag once the run ends.
     */
    private Fragment card() {
        return running().getChildFragmentManager().findFragmentByTag(running() instanceof com.bravolor.mainmodel.helper.training.TrainingFragment ? "flashcard_fragment" : "questioncard_fragment");
    }

    private void tap(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        // Each tap waits 600 ms so flips and card changes have finished.
        TestApp.idle(600);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Gathers the text of every visible TextView under the view, depth first, as "[text] " pieces;
     * a hidden group drops its whole subtree because recursion stops there. A layout with
     * TextViews "a" and "b" gives "[a] [b] ".
     */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append('[').append(((TextView) view).getText()).append("] ");
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /** The choice rows of a question, and the word they must guess. */
    private List<View> choices(Fragment question) {
        // Only rows the RecyclerView has laid out are children, so a short screen would yield
        // fewer than five; the tall qualifier on the class keeps all five.
        RecyclerView list = question.getView().findViewById(R.id.quizChoices);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private String word(Fragment question) {
        // The answer is the title of the item whose id the question received in its arguments
        // under "id".
        return db.getItem(question.getArguments().getInt("id"), false, false).title;
    }

    private void answer(Fragment question, boolean right) {
        // Clicks the first row whose text equals the answer when right is true, or the first that
        // differs when false; the long idle lets the feedback and the move to the next question
        // complete.
        for (View row : choices(question))
            if (text(row, R.id.choiceText).equals(word(question)) == right) { row.performClick(); break; }
        TestApp.idle(1500);
    }

    private static PieDataSet pie(Fragment result) {
        return (PieDataSet) ((PieChart) result.getView().findViewById(R.id.piechart)).getData().getDataSet();
    }

    @Test public void quizOnFiveFavouritesScoresTheAnswersGiven() {
        start(1, 2, 3, 5, 7);
        Fragment quiz = launch("Quiz", 12, true);
        // Right, wrong, right, right, wrong: 3 of 5 gives 60% in the chart centre, with entry 0
        // holding the 3 and entry 1 the 2.
        boolean[] given = {true, false, true, true, false};
        for (int i = 0; i < given.length; i++) {
            assertEquals((i + 1) + "/5", text(quiz.getView(), R.id.txt_progress));
            Fragment q = card();
            String sentence = text(q.getView(), R.id.quizSentence);
            // The sentence must show three dots where the word goes and must not contain the word
            // in any letter case.
            assertTrue(sentence, sentence.contains("\u25cf\u25cf\u25cf") && !sentence.toLowerCase().contains(word(q)));
            assertEquals(5, choices(q).size());
            answer(q, given[i]);
        }
        Fragment result = card();
        PieChart chart = result.getView().findViewById(R.id.piechart);
        assertEquals("60%", chart.getCenterText().toString());
        assertEquals(3f, pie(result).getEntryForIndex(0).getValue(), 0);
        assertEquals(2f, pie(result).getEntryForIndex(1).getValue(), 0);
        TestApp.idle(2500);
        tap(quiz, R.id.btn_try_others);
        assertNull(running());
    }

    @Test public void flashcardRunReachesItsResultWithTheRightCounts() {
        start(1, 2, 3, 5, 7);
        // Got it on card 1, flip and review on card 2, next on card 3, so the progress reads 4/5
        // before leaving.
        Fragment training = launch("Flash cards", 10, false);
        assertEquals("1/5", text(training.getView(), R.id.progressText));
        String front = text(card().getView(), R.id.frontText);
        assertEquals(word(card()), front);
        tap(training, R.id.flipButton);
        String back = text(card().getView(), R.id.backText);
        // The back repeats the front word but adds more text.
        assertTrue(back, back.contains(front) && !back.equals(front));
        tap(training, R.id.gotItButton);
        tap(training, R.id.flipButton);
        tap(training, R.id.reviewButton);
        tap(training, R.id.nextButton);
        assertEquals("4/5", text(training.getView(), R.id.progressText));

        // Back during a run asks to finish; confirming shows the result for the cards seen so far,
        // with entry 0 at 3 and entry 1 at 1.
        a.onBackPressed();
        TestApp.idle(300);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.finishTrainingMessage), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(600);
        PieChart chart = card().getView().findViewById(R.id.piechart);
        assertEquals("25%", chart.getCenterText().toString());      // 1 of the 4 cards seen was got
        assertEquals(3f, pie(card()).getEntryForIndex(0).getValue(), 0);
        assertEquals(1f, pie(card()).getEntryForIndex(1).getValue(), 0);

        TestApp.idle(2500);
        tap(training, R.id.tryAgainButton);
        // Read through running(), since try again may put a new fragment in the container; it
        // starts again at 1/5.
        assertEquals("1/5", text(running().getView(), R.id.progressText));
    }

    @Test public void distractorsNeverIncludeTheAnswer() {
        start();
        // Places the question for each id from 1 to 20 straight into the container and counts rows
        // equal to the answer: exactly one each time.
        for (int id = 1; id <= 20; id++) {
            WordQuizFragment q = WordQuizFragment.newInstance(id);
            a.getSupportFragmentManager().beginTransaction().replace(R.id.trainingContainer, q).commitNow();
            TestApp.idle(100);
            int answers = 0;
            for (View row : choices(q)) if (text(row, R.id.choiceText).equals(word(q))) answers++;
            assertEquals(word(q), 1, answers);
        }
    }

    @Test public void aQuestionIsAnsweredOnceAfterRecreation() {
        start(1, 2, 3, 5, 7);
        launch("Quiz", 12, false);
        // The first tap is wrong; after recreate the restored question must not accept a second
        // answer for the same card, so the next tap counts as moving on.
        answer(card(), false);
        c.recreate();
        a = c.get();
        TestApp.idle(500);
        answer(card(), true);   // a second tap goes on to the next question
        assertEquals("2/5", text(running().getView(), R.id.txt_progress));
    }

    @Test public void aQuestionWhoseWordIsGoneShowsNoSentence() {
        start();
        // The test expects id 9999 to have no word, and then the sentence view is hidden.
        WordQuizFragment q = WordQuizFragment.newInstance(9999);
        a.getSupportFragmentManager().beginTransaction().replace(R.id.trainingContainer, q).commitNow();
        assertEquals(View.GONE, q.getView().findViewById(R.id.quizSentence).getVisibility());
    }

    @Test public void aTurnedScreenGetsTheLandscapeLayouts() {
        start(1, 2, 3, 5, 7);
        // Rotating the shadow display before launch makes both the training root and the question
        // root horizontal LinearLayouts.
        shadowOf(((WindowManager) a.getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Fragment training = launch("Flash cards", 10, false);
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) training.getView()).getOrientation());
        WordQuizFragment q = WordQuizFragment.newInstance(1);
        a.getSupportFragmentManager().beginTransaction().replace(R.id.trainingContainer, q).commitNow();
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) q.getView()).getOrientation());
    }

    @Test public void speakingWithoutSpeechEngineDoesNothing() throws Exception {
        setCompactLayout(false);    // a build without text to speech
        start(1, 2, 3, 5, 7);
        launch("Flash cards", 10, true);
        tap(card(), R.id.audioButton);
        // The run is still on its first card after the audio tap, so it neither failed nor
        // advanced.
        assertEquals("1/5", text(running().getView(), R.id.progressText));
    }

    @Test public void aSetKeepsItsKindAndChoicesThroughAParcel() {
        Set.HistorySet week = new Set.HistorySet();
        week.minTimestamp = 1000;
        Set.BookmarkSet marks = new Set.BookmarkSet();
        marks.addBookmark(2);
        Set.RandomSet random = new Set.RandomSet();
        random.language = 1;
        random.categoryIds = new ArrayList<>(List.of(3));
        Parcel parcel = Parcel.obtain();
        // Writes three kinds into one parcel; they are read back in the same order after
        // rewinding, each keeping its subclass and the field set on it.
        for (Set set : new Set[]{week, marks, random}) parcel.writeParcelable(set, 0);
        parcel.setDataPosition(0);
        assertEquals(1000, ((Set.HistorySet) parcel.readParcelable(Set.class.getClassLoader())).minTimestamp);
        assertEquals(List.of(2), ((Set.BookmarkSet) parcel.readParcelable(Set.class.getClassLoader())).bookmarkIds);
        Set.RandomSet back = parcel.readParcelable(Set.class.getClassLoader());
        assertEquals(1, back.language);
        assertEquals(List.of(3), back.categoryIds);
        parcel.recycle();
    }
}
