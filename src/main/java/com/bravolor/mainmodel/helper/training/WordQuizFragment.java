/*
 * Runs one multiple-choice quiz question for a single dictionary entry, shown inside a parent
 * QuizFragment that handles scoring, speech and moving to the next question. onCreate loads the
 * entry by the id passed to newInstance, turns its body into formatted HTML and fetches candidate
 * wrong answers. onCreateView masks the entry's title in that text, builds up to four distractor
 * choices plus the correct one at a random slot, and binds them through ChoiceAdapter. The adapter
 * reports taps and play presses back through QuizCallback. The answered flag is shared between
 * fragment and adapter and survives recreation through the saved state bundle.
 */
package com.bravolor.mainmodel.helper.training;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.html.text.format.TextFormatter;
import app.resources.ArrayIds;
import app.resources.LayoutIds;
import app.resources.ResBool;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.ContentItem;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class WordQuizFragment extends Fragment implements View.OnClickListener {

    TextView sentenceView;

    RecyclerView choicesList;

    private DictionaryDbHelper dataSource;
    private ContentItem word;
    private List<ContentItem> distractors;
    private int wordId;
    private List<ChoiceItem> choices;
    private boolean answered = false;

    public WordQuizFragment() {}

    /**
     * Only the entry id goes into the arguments; onCreate reads it back under the same "id" key.
     */
    public static WordQuizFragment newInstance(int id) {
        WordQuizFragment fragment = new WordQuizFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Forwards the tapped choice's text and the entry's language to the parent for speech. The
     * bounds check ignores positions such as RecyclerView.NO_POSITION (-1), which
     * getAdapterPosition returns for a row that is no longer bound.
     */
    private void speakChoice(int position) {
        if (choices != null
                && choices.size() > 0
                && position > -1
                && position < choices.size()
                && getParentFragment() != null) {
            ((QuizFragment) getParentFragment()).speak(choices.get(position).text, word.lang);
        }
    }

    /**
     * On the first tap the parent receives whether the chosen row was correct. On later taps, and
     * only when the parent does not auto-advance, it is asked to show the next question instead.
     */
    private void answerChoice(int position) {
        if (answered) {
            if (getParentFragment() != null
                    && !((QuizFragment) getParentFragment()).isAutoNext()) {
                ((QuizFragment) getParentFragment()).showNextQuestion();
            }
            return;
        }

        // Set before the parent is told, so every tap after this one takes the early branch above,
        // even if the position was out of range.
        answered = true;
        if (choices != null
                && choices.size() > 0
                && position > -1
                && position < choices.size()
                && getParentFragment() != null) {

            ((QuizFragment) getParentFragment()).answerCurrentQuestion(
                choices.get(position).correct
            );
        }

        // The hint toast appears only in manual-advance mode and only once, because the shown flag
        // is persisted right after.
        if (getParentFragment() != null
                && !((QuizFragment) getParentFragment()).isAutoNext()
                && !AppSettings.hasShownQuizHint(getContext())
        ) {
            Toast.makeText(
                    getContext(),
                    getString(ResourceIds.quizHint),
                    Toast.LENGTH_LONG
            ).show();

            AppSettings.markQuizHintShown(getContext());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (getArguments() != null) {
            wordId = getArguments().getInt("id");
            // A saved state bundle takes priority, so after rotation the question stays answered.
            // A fresh fragment reads "answered" from arguments that never set it, so it starts as
            // false.
            answered = (savedInstanceState != null ? savedInstanceState : getArguments()).getBoolean("answered");
        }

        dataSource = DictionaryDbHelper.getInstance(getContext(), null);
        word = dataSource.getItem(wordId, false, false);

        // The language filter is applied only when the swipe setting is on and the entry exists;
        // otherwise -1 is passed.
        distractors = dataSource.getItemsByCategory(
            5,
            word != null && AppSettings.isSwipeEnabled(getContext()) ? word.lang : -1,
            null
        );

        if (word != null) {

            // The raw body bytes are used as they are when the decodeContent flag is off or the
            // entry was edited or added by the user. All other bodies go through
            // Helper.decompress.
            String sentence = "";
            if (!getActivity().getResources().getBoolean(ResBool.decodeContent)
                || word.edited
                || word.added) {

                sentence = new String(word.body);
            }
            else {
                try {
                    sentence = Helper.decompress(word.body);
                }
                catch (Exception ex) {

                    ex.printStackTrace();

                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }

            TextFormatter formatter = new TextFormatter(getActivity());
            if (!sentence.trim().isEmpty())
                sentence = formatter.format(word.title, sentence);


            // Stored on the entry so onCreateView can build the masked question text from it.
            word.htmlDescription = sentence;
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;

        if (AppSettings.getScreenOrientation(getContext())
                == Configuration.ORIENTATION_PORTRAIT) {

            view = inflater.inflate(LayoutIds.quizWordLandscape, null);
        }
        else {

            view = inflater.inflate(LayoutIds.quizWordPortrait, null);
        }

        sentenceView = view.findViewById(ViewIds.quizSentence);
        choicesList = view.findViewById(ViewIds.quizChoices);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        choicesList.setLayoutManager(mLayoutManager);

        if (word != null) {

            String text = "";

            // A category heading in italics is prepended only when the ad-free setting is on and
            // the entry has a category.
            if (AppSettings.isAdFree(getContext()).booleanValue() && word.category != null)
                text += "<i>" + word.category.title + "</i><br><br>";

            text += word.htmlDescription;

            try {

                boolean hasLongMark = text.indexOf("\u0301") > -1;

                // Tabs, line breaks, <br> and em spaces are flattened to spaces so the text can be
                // split into words. The spaces inside "a href" and "font color" are joined with
                // underscores first, so those tags are not split into separate tokens.
                String normalized = text.replace("\t", " ")
                    .replace("\n\r", " ")
                    .replace("\n", " ")
                    .replace("<br>", " ")
                    .replace("\u2003", " ")
                    .replace("a href", "a_href")
                    .replace("font color", "font_color")
                    .replace("  ", " ");

                String[] arr = normalized.split(" ");
                List<String> occurences = new ArrayList<>();
                // Each token is compared with the title after HTML is stripped, the U+0301 accent
                // is removed and case is lowered. For example, with title "cat", the token
                // "<b>Cat</b>" becomes "cat", so the whole tagged token is recorded for
                // replacement.
                for (String item : arr) {

                    String cleanItem = item
                        .replace("a_href", "a href")
                        .replace("font_color", "font color");

                    String match = Html.fromHtml(cleanItem)
                        .toString()
                        .replace("\u0301", "")
                        .toLowerCase();

                    if (match.equals(word.title.toLowerCase())) {
                        occurences.add(cleanItem);
                    }
                }

                // Each matched token, tags included, is replaced everywhere in the text with three
                // red dots. Square-bracketed fragments are removed afterwards.
                for (String item : occurences) {
                    text =
                        text.replace(
                                item,
                                "<font color='red'>\u25cf\u25cf\u25cf</font>"
                        );
                }

                text = text.replaceAll("\\[.*?\\]", "");
            }
            catch (Exception ex) {

            }

            // A second, case-sensitive replacement of the bare title catches forms the token pass
            // missed. It runs only for titles longer than four characters, so "house" is masked
            // but a short title like "cat" is never replaced inside "catalog".
            if (word.title.length() > 4) {
                text = text.replace(
                        word.title,
                        "<font color='red'>\u25cf\u25cf\u25cf</font>"
                );
            }

            sentenceView.setText(Html.fromHtml(text));

            choices = new ArrayList<>();

            // Distractors spelled like the title, ignoring case, are skipped, and at most four are
            // kept.
            if (distractors != null && distractors.size() > 0) {

                for (ContentItem distractor : distractors) {

                    if (choices.size() < 4 && !distractor.title.equalsIgnoreCase(word.title))
                        choices.add(new ChoiceItem(distractor.id, distractor.title));
                }
            }

            // Random slot for the correct answer, the end of the list included
            int correctPosition = new Random().nextInt(choices.size() + 1);
            // The adapter keeps a reference to this same list, so the correct choice inserted
            // below, before setAdapter, is part of what it binds.
            ChoiceAdapter choicesAdapter = new ChoiceAdapter(
                choices,
                getContext(),
                new QuizCallback() {

                    @Override
                    public boolean isPlayable() {

                        // The play button appears only with an activity and the compact layout,
                        // plus a layout flag that depends on the entry's language: wide for
                        // language 0, tablet for language 1.
                        return getActivity() != null
                            && AppSettings.isCompactLayout(getActivity())
                            && (word.lang == 0 && AppSettings.isWideLayout(getActivity())
                            || word.lang == 1 && AppSettings.isTabletLayout(getActivity()));
                    }

                    @Override
                    public void onAnswer(int position) {

                        WordQuizFragment.this.answerChoice(position);
                    }

                    @Override
                    public void onPlay(int position) {

                        WordQuizFragment.this.speakChoice(position);
                    }

                    @Override
                    public boolean isAnswered() {

                        return answered;
                    }
                }
            );

            // Under the Espresso test setting the correct answer is always placed at index 3, so
            // tests can tap a known row.
            if (AppSettings.isEspressoTest()) {
                correctPosition = 3;
            }

            // With four distractors, nextInt(5) picks 0 to 4 and the final list has five rows.
            // Position 4 puts the correct answer last.
            choices.add(correctPosition, new ChoiceItem(word.id, word.title, true));
            choicesList.setAdapter(choicesAdapter);
        }
        else {

            sentenceView.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putBoolean("answered", answered);
    }

    /**
     * Callback from ChoiceAdapter rows back into the fragment. isAnswered decides whether rows
     * animate in or show result colours.
     */
    interface QuizCallback {

        boolean isPlayable();

        void onAnswer(int position);

        void onPlay(int position);

        boolean isAnswered();
    }

    static class ChoiceItem {

        String text;
        boolean correct;
        /**
         * Set when its row is tapped; after answering, a selected row that is not correct is drawn
         * red.
         */
        boolean selected;

        public ChoiceItem(int itemId, String text) {

            this.text = text;
            this.correct = false;
            this.selected = false;
        }

        public ChoiceItem(int itemId, String text, boolean correct) {

            this.text = text;
            this.correct = correct;
            this.selected = false;
        }
    }

    static class ChoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        List<ChoiceItem> items;
        String[] labels;
        Context context;
        QuizCallback listener;

        public ChoiceAdapter(List<ChoiceItem> items, Context context, QuizCallback listener) {

            this.items = items;
            this.context = context;
            // Labels are indexed by row position, so this array needs at least as many entries as
            // there are choices.
            this.labels = context.getResources().getStringArray(ArrayIds.choiceLabels);
            this.listener = listener;
        }

        @Override
        public int getItemCount() {

            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            final ChoiceItem item = items.get(position);
            ChoiceViewHolder vh = (ChoiceViewHolder) holder;

            vh.textView.setText(item.text);
            vh.labelView.setText(labels[position]);

            vh.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Read before onAnswer, because onAnswer sets the fragment's answered flag.
                    // Only the tap that answers the question rebinds every row to reveal the
                    // colours.
                    boolean alreadyAnswered = listener.isAnswered();

                    if (listener != null) {
                        listener.onAnswer(holder.getAdapterPosition());
                    }

                    item.selected = true;

                    if (!alreadyAnswered) {
                        notifyDataSetChanged();
                    }
                }
            });

            vh.playButton.setVisibility(
                listener != null
                        && listener.isPlayable()
                        ? View.VISIBLE
                        : View.GONE
            );

            vh.playButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (listener != null) {
                        listener.onPlay(holder.getAdapterPosition());
                    }
                }
            });

            // Before answering, each row slides in from 500 px to the right with a staggered
            // start: 100 ms for row 0, 300 ms for row 2. The row becomes visible only when its
            // animation starts.
            if (!listener.isAnswered()) {

                ObjectAnimator anim = ObjectAnimator.ofFloat(
                    vh.itemView,
                    "translationX",
                    500f,
                    0f
                );

                anim.setStartDelay(100 * position + 100);
                anim.setDuration(200);
                anim.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        vh.itemView.setVisibility(View.VISIBLE);
                    }
                });

                anim.start();
            }
            else if (item.correct) {

                vh.itemView.setBackgroundColor(
                        context.getResources().getColor(android.R.color.holo_green_light)
                );

                Animation flashAnim = new AlphaAnimation(0.5f, 1.0f);
                flashAnim.setDuration(50); // You can manage the blinking time with this parameter
                flashAnim.setStartOffset(50);
                flashAnim.setRepeatMode(Animation.REVERSE);
                flashAnim.setRepeatCount(2);

                vh.itemView.startAnimation(flashAnim);
            }
            else if (item.selected) {

                vh.itemView.setBackgroundColor(
                        context.getResources().getColor(android.R.color.holo_red_light)
                );
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(context).inflate(
                LayoutIds.quizChoiceItem,
                parent,
                false
            );

            // Rows start invisible and are revealed by the slide-in animator in onBindViewHolder.
            view.setVisibility(View.INVISIBLE);

            return new ChoiceViewHolder(view);
        }
    }

    /**
     * Holds the label, choice text and play button looked up once per inflated row.
     */
    private static class ChoiceViewHolder extends RecyclerView.ViewHolder {

        public TextView labelView;
        public TextView textView;
        public View playButton;

        public ChoiceViewHolder(View view) {

            super(view);

            labelView = view.findViewById(ViewIds.choiceLabel);
            textView = view.findViewById(ViewIds.choiceText);
            playButton = view.findViewById(ViewIds.choicePlay);
        }
    }
}
