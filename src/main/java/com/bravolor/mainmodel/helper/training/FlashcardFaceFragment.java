/*
 * Shows one side of a flashcard for a content item. onCreate loads the item by id, decodes its
 * body when needed and formats it with TextFormatter. onCreateView then shows either the title on
 * the front or the formatted description on the back, as chosen by the show_back argument. Speech
 * and card flipping go through the parent fragment, which is cast to TrainingFragment. The title
 * is spoken only once, tracked by listenTitle, which is kept across state saves.
 */
package com.bravolor.mainmodel.helper.training;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.ContentItem;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.resources.LayoutIds;
import app.resources.ResBool;
import app.resources.ViewIds;

import app.html.text.format.TextFormatter;

public class FlashcardFaceFragment extends Fragment implements View.OnClickListener {

    private int itemId;
    /**
     * listenTitle stays true until the front title has been spoken. It is saved in
     * onSaveInstanceState so a recreated fragment does not speak the title again.
     */
    private boolean showBack, listenTitle = true;
    /**
     * Null when the lookup failed; both speech methods return early in that case.
     */
    private ContentItem item;
    private DictionaryDbHelper database;
    TextView frontText, backText;
    View leftButton, rightButton, audioButton;

    private void speakText() {

        if(item == null) return;

        // Speaks whichever side is visible. On the back, pitch is 1 when item.lang is 0 and 0 for
        // any other value. For example, lang 2 on the back gives 0, while lang 2 on the front
        // gives 2.
        TextView textView = frontText.getVisibility() == View.VISIBLE ? frontText : backText;
        String textToSpeak = textView.getText().toString();

        // the value is inverted when the back side is shown
        int pitch = frontText.getVisibility() == View.VISIBLE ? item.lang : (item.lang == 0 ? 1 : 0);

        if(getParentFragment() != null) {
            ((TrainingFragment) getParentFragment()).speak(textToSpeak, pitch);
        }
    }

    /**
     * Current speech is stopped whenever a parent exists, even when the item is missing or the
     * title was already spoken. This cuts off speech started earlier once this card's view is
     * built.
     */
    private void speakTitleIfNeeded() {

        if(getParentFragment() == null) return;

        ((TrainingFragment) getParentFragment()).stopSpeech();

        if(item == null) return;

        // Only the front side triggers this, so a card shown back-first keeps listenTitle true.
        if(listenTitle && frontText.getVisibility() == View.VISIBLE) {
            String textToSpeak = frontText.getText().toString();
            ((TrainingFragment) getParentFragment()).speak(textToSpeak, item.lang);
            listenTitle = false;
        }
    }

    /**
     * The keys written here are the ones onCreate reads back.
     */
    public static FlashcardFaceFragment newInstance(int itemId, boolean showBack, boolean listenTitle) {
        FlashcardFaceFragment fragment = new FlashcardFaceFragment();
        Bundle args = new Bundle();
        args.putInt("id", itemId);
        args.putBoolean("show_back", showBack);
        args.putBoolean("listen_title", listenTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        // Both side buttons do the same thing and ask the parent to flip the card.
        if(v.getId() == leftButton.getId() || v.getId() == rightButton.getId()) {
            if(getParentFragment() != null) {
                ((TrainingFragment) getParentFragment()).flipCard();
            }
        }

        // speak item content
        else if(v.getId() == audioButton.getId()) {
            speakText();
        }
    }

    /**
     * Arguments are read first and saved state second, so a saved listenTitle overrides the
     * argument value. A missing "listen_title" key defaults to true.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            itemId = getArguments().getInt("id");
            showBack = getArguments().getBoolean("show_back");
            listenTitle = getArguments().getBoolean("listen_title", true);
        }

        if(savedInstanceState != null) {
            listenTitle = savedInstanceState.getBoolean("listen_title", listenTitle);
        }

        // The item is loaded and formatted here, before super.onCreate, and this needs getActivity
        // to be non-null.
        database = DictionaryDbHelper.getInstance(getContext(), null);

        ContentItem item = database.getItem(itemId, false, false);
        if(item != null) {

            String description;

            boolean encrypted = getActivity().getResources().getBoolean(ResBool.encryptedContent);

            // if content is encrypted and item is not hidden or deleted
            if(encrypted && !item.edited && !item.added) {
                try {
                    description = Helper.decompress(item.body);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    description = "";
                }
            }
            else description = new String(item.body);

            TextFormatter formatter = new TextFormatter(getActivity());
            // Only non-blank descriptions go through the formatter; blank ones are kept as they
            // are.
            if(!description.trim().isEmpty()) description = formatter.format(item.title, description);

            item.htmlDescription = description;
            // The field is assigned only after the description is fully prepared. The local
            // variable above shadows it until this point.
            this.item = item;
        }
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.layoutFlashcardFace, null);

        frontText = view.findViewById(ViewIds.frontText);
        backText = view.findViewById(ViewIds.backText);

        leftButton = view.findViewById(ViewIds.leftButton);
        rightButton = view.findViewById(ViewIds.rightButton);
        audioButton = view.findViewById(ViewIds.audioButton);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        audioButton.setOnClickListener(this);

        if(item != null) {

            // Exactly one of the two text views is visible.
            frontText.setVisibility(showBack ? View.GONE : View.VISIBLE);
            backText.setVisibility(showBack ? View.VISIBLE : View.GONE);

            if(showBack) {

                boolean adFree = AppSettings.isAdFree(getContext());

                // add category name as comment
                String comment = "";
                // Only ad-free users with a categorised item get the category title as an italic
                // prefix. For example, a category titled "Verbs" yields "<i>Verbs</i><br><br>"
                // followed by the description.
                if(adFree && item.category != null) {
                    comment += "<i>" + item.category.title + "</i>" + "<br><br>";
                }

                String str = comment + item.htmlDescription;

                backText.setText(Html.fromHtml(str));
                // On the back, the audio button shows only in the tablet layout.
                audioButton.setVisibility(AppSettings.isTabletLayout(getActivity()) ? View.VISIBLE : View.GONE);
            }
            else {

                frontText.setText(Html.fromHtml(item.title));

                // With swipe enabled, lang 0 items use the wide-layout check and other languages
                // use the tablet check. With swipe disabled, only the wide-layout check applies.
                if(AppSettings.isSwipeEnabled(getActivity())) {
                    if (item.lang == 0) audioButton.setVisibility(AppSettings.isWideLayout(getActivity()) ? View.VISIBLE : View.GONE);
                    else audioButton.setVisibility(AppSettings.isTabletLayout(getActivity()) ? View.VISIBLE : View.GONE);
                }
                else {
                    audioButton.setVisibility(AppSettings.isWideLayout(getActivity()) ? View.VISIBLE : View.GONE);
                }
            }
        }
        else {
            // When the item is missing, the front is forced visible with a fixed message.
            frontText.setVisibility(View.VISIBLE);
            backText.setVisibility(View.GONE);
            frontText.setText("Item not found.");
        }

        // Runs after the texts are set, because it reads the front text and its visibility.
        speakTitleIfNeeded();

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate restore whether the title has already been spoken.
        outState.putBoolean("listen_title", listenTitle);
    }
}
