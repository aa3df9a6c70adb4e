/*
 * Builds a setup dialog from three arguments, mode, kind and an optional Set, and shows only the
 * options that the current Set's code and the kind use. In mode 2 a source spinner swaps in a
 * fresh Set for each pick. showOptions then rebuilds the visible controls and the choiceIds list
 * kept parallel to the choice rows. The positive button runs start, which copies the controls into
 * the Set and replaces the host activity's training container with a TrainingFragment for kind 1
 * or a QuizFragment otherwise.
 */
package com.bravolor.mainmodel.helper.training;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.main.resources.R;
import app.resources.ResAnimSlide;

import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.CategoryIcons;
import com.bravolor.mainmodel.helper.ContentItem;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.ItemTag;
import com.bravolor.mainmodel.helper.RewardAdFragment;

import java.util.ArrayList;
import java.util.List;

// sets up a training (kind 1) or quiz (kind 2) set, then starts it in the host's training container
public class TrainingSetupDialog extends DialogFragment {

    /**
     * Indexed by the range spinner position, so its order must follow the four range titles. 0
     * means no lower bound; other entries are subtracted from the current epoch seconds in start.
     */
    private static final long[] RANGES = {0, 86400L, 604800L, 2592000L};

    private int mode, kind;
    private Set set;
    private Spinner sourceSpinner, rangeSpinner, languageSpinner;
    private EditText countText;
    private CheckBox randomCheck, wordFirstCheck, speakCheck, autoNextCheck;
    private ListView choiceList;
    /**
     * Holds the id behind each choiceList row at the same index. showOptions clears and refills it
     * together with the titles.
     */
    private final List<Integer> choiceIds = new ArrayList<>();

    public static TrainingSetupDialog newInstance(int mode, int kind) {
        return newInstanceWithSet(mode, kind, null);
    }

    /**
     * The arguments go in a Bundle so they are restored with the fragment. A null set is allowed
     * and falls back to FavoriteSet when the dialog is built.
     */
    public static TrainingSetupDialog newInstanceWithSet(int mode, int kind, Set set) {
        TrainingSetupDialog dialog = new TrainingSetupDialog();
        Bundle b = new Bundle();
        b.putInt("mode", mode);
        b.putInt("kind", kind);
        b.putParcelable("set", set);
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mode = getArguments().getInt("mode");
        kind = getArguments().getInt("kind");
        set = getArguments().getParcelable("set");

        // Inflated without a parent because the AlertDialog supplies the container.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_training_setup, null);
        sourceSpinner = view.findViewById(R.id.setupSource);
        rangeSpinner = view.findViewById(R.id.setupRange);
        languageSpinner = view.findViewById(R.id.setupLanguage);
        countText = view.findViewById(R.id.setupCount);
        randomCheck = view.findViewById(R.id.setupRandom);
        wordFirstCheck = view.findViewById(R.id.setupWordFirst);
        speakCheck = view.findViewById(R.id.setupSpeak);
        autoNextCheck = view.findViewById(R.id.setupAutoNext);
        choiceList = view.findViewById(R.id.setupChoices);

        rangeSpinner.setAdapter(new TitleResourceAdapter(getContext(), List.of(R.string.historyAll, R.string.historyDay, R.string.historyWeek, R.string.historyMonth)));
        languageSpinner.setAdapter(new TitleResourceAdapter(getContext(), List.of(R.string.all, R.string.jr_first_language, R.string.jr_second_language)));
        // Word-first and speak apply to kind 1, auto-next to kind 2. start still reads all three,
        // so a hidden box contributes its default state.
        wordFirstCheck.setVisibility(kind == 1 ? View.VISIBLE : View.GONE);
        speakCheck.setVisibility(kind == 1 ? View.VISIBLE : View.GONE);
        autoNextCheck.setVisibility(kind == 2 ? View.VISIBLE : View.GONE);

        // a new set: the user picks its source
        sourceSpinner.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        // The source order must match the sets array below and the titles in start, which are
        // indexed by -code - 1.
        sourceSpinner.setAdapter(new TitleResourceAdapter(getContext(), List.of(R.string.favorites, R.string.bookmarks, R.string.history, R.string.random)));
        sourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // A fresh Set per pick drops the options chosen for the previous source. Outside
                // mode 2 the passed set is kept.
                Set[] sets = {new Set.FavoriteSet(), new Set.BookmarkSet(), new Set.HistorySet(), new Set.RandomSet()};
                if (mode == 2) showOptions(sets[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Fills the controls before the dialog shows; a null argument starts from FavoriteSet.
        showOptions(set != null ? set : new Set.FavoriteSet());

        return new AlertDialog.Builder(getContext())
                .setTitle(kind == 1 ? R.string.title_training : R.string.title_quiz)
                .setView(view)
                .setPositiveButton(R.string.setupStart, (dialog, which) -> start())
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    // Spinner adapter whose items are string resource ids; each row shows the string.
    public static class TitleResourceAdapter extends ArrayAdapter<Integer> {

        public TitleResourceAdapter(Context context, List<Integer> titleResourceIds) {
            super(context, android.R.layout.simple_spinner_item, titleResourceIds);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter writes the Integer's digits, and setText with the unboxed id then
            // replaces them with the string resource.
            TextView view = (TextView) super.getView(position, convertView, parent);
            view.setText(getItem(position));
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getDropDownView(position, convertView, parent);
            view.setText(getItem(position));
            return view;
        }
    }

    // the options the readers of this set's kind use
    private void showOptions(Set s) {
        set = s;
        // The range shows only for code -3 (history), the language only for -4 (random), and
        // random order is hidden for -4.
        rangeSpinner.setVisibility(s.getCode() == -3 ? View.VISIBLE : View.GONE);
        languageSpinner.setVisibility(s.getCode() == -4 ? View.VISIBLE : View.GONE);
        randomCheck.setVisibility(s.getCode() == -4 ? View.GONE : View.VISIBLE);

        DictionaryDbHelper database = DictionaryDbHelper.getInstance(getContext(), null);
        List<String> titles = new ArrayList<>();
        choiceIds.clear();
        // Bookmarks are offered only while the BookmarkSet has no ids yet, and categories only for
        // a random set of an ad-free user. Each title carries its count in parentheses, and an
        // empty list hides the choices view.
        if (s.getCode() == -2 && ((Set.BookmarkSet) s).bookmarkIds == null) {
            for (ItemTag bookmark : database.getAllBookmarks()) {
                choiceIds.add(bookmark.id);
                titles.add(bookmark.title + " (" + bookmark.itemsCount + ")");
            }
        } else if (s.getCode() == -4 && AppSettings.isAdFree(getContext())) {
            for (ContentItem item : database.getSubcategories(CategoryIcons.getInstance())) {
                CategoryIcons category = (CategoryIcons) item;
                choiceIds.add(category.categoryId);
                titles.add(category.title + " (" + category.itemCount + ")");
            }
        }
        choiceList.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_multiple_choice, titles));
        choiceList.setVisibility(titles.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Maps checked rows back to ids by index; if nothing is checked, the result is an empty list.
     */
    private List<Integer> checkedChoices() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < choiceIds.size(); i++) {
            if (choiceList.isItemChecked(i)) ids.add(choiceIds.get(i));
        }
        return ids;
    }

    private void start() {
        try {
            // "  25 " gives limit 25; a blank or non-numeric count gives 0.
            set.setLimit(Integer.parseInt(countText.getText().toString().trim()));
        } catch (NumberFormatException e) {
            set.setLimit(0);
        }
        set.setRandomOrder(randomCheck.isChecked() ? 1 : 0);
        // The random branch stores language as the spinner position minus one, so All becomes -1,
        // the first language 0 and the second 1.
        if (set.getCode() == -3) {
            // With range 86400 and the clock at 1,000,000 s, minTimestamp becomes 913,600.
            long range = RANGES[rangeSpinner.getSelectedItemPosition()];
            ((Set.HistorySet) set).minTimestamp = range == 0 ? 0 : (int) (System.currentTimeMillis() / 1000L - range);
        } else if (set.getCode() == -2 && ((Set.BookmarkSet) set).bookmarkIds == null) {
            // none checked: every bookmark
            ((Set.BookmarkSet) set).bookmarkIds = checkedChoices();
        } else if (set.getCode() == -4) {
            ((Set.RandomSet) set).language = languageSpinner.getSelectedItemPosition() - 1;
            ((Set.RandomSet) set).categoryIds = checkedChoices();
        }
        // flash cards: firstSide 1 shows the word first; speakTitle reads it aloud
        set.setFirstSide(wordFirstCheck.isChecked() ? 1 : 2);
        set.setSpeakTitle(speakCheck.isChecked());
        set.getExtras().putBoolean("auto_next_question", autoNextCheck.isChecked());
        String[] titles = {getString(R.string.favorites), getString(R.string.bookmarks), getString(R.string.history), getString(R.string.random)};
        // Code -2 maps to index 1 (bookmarks), -3 to 2 and -4 to 3.
        set.setTitle(titles[-set.getCode() - 1]);

        // The cast fails unless the activity is a RewardAdFragment, which also supplies the
        // container and the tag for the replace.
        RewardAdFragment host = (RewardAdFragment) getActivity();
        // Kind 1 opens flash cards; any other kind opens the quiz.
        Fragment f = kind == 1 ? TrainingFragment.newInstance(set) : QuizFragment.newInstance(set);
        host.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(ResAnimSlide.slideInRight, ResAnimSlide.slideOutLeft)
                .replace(host.getTrainingContainer().getId(), f, host.getTrainingTag())
                .commit();
    }
}
