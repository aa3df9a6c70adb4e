/*
 * Shows the answer body of one content item. onCreateView first reads the item id from the
 * arguments, then loadItem fetches the body through the shared database helper. When the
 * encrypted-content resource flag is set, the body is decompressed first. The resulting text is
 * rendered as HTML into the answer text view.
 */
package com.bravolor.mainmodel.helper.training;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bravolor.mainmodel.helper.ContentItem;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.resources.LayoutIds;
import app.resources.ResBool;
import app.resources.ViewIds;

public class FlashcardAnswerFragment extends Fragment implements View.OnClickListener {

    /**
     * Fallback id, used when no arguments were set or they lack the "id" key.
     */
    int itemId = 1;
    private ContentItem item;
    private DictionaryDbHelper database;
    TextView answerText;
    View leftButton, rightButton;

    /**
     * Must run after itemId has been read from the arguments. When getItemBody returns null, item
     * stays null and the answer text is left unset.
     */
    private void loadItem() {

        database = DictionaryDbHelper.getInstance(getContext(), null);

        item = database.getItemBody(itemId);
        if(item != null) {

            String description;
            boolean encrypted = getActivity().getResources().getBoolean(ResBool.encryptedContent);

            // A failed decompression is logged and recorded, and the description becomes an empty
            // string, so the view shows a blank answer instead of crashing. Without the flag, the
            // raw bytes are converted with the platform default charset.
            if(encrypted) {
                try {
                    description = Helper.decompress(item.body);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    description = "";
                }
            }
            else description = new String(item.body);

            item.htmlDescription = description;
        }
    }

    /**
     * The id is stored under "id", the key onCreateView reads back.
     */
    public static FlashcardAnswerFragment newInstance(int itemId) {
        FlashcardAnswerFragment fragment = new FlashcardAnswerFragment();
        Bundle args = new Bundle();
        args.putInt("id", itemId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == leftButton.getId()) {

        }
        else if(v.getId() == rightButton.getId()) {

        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so container layout params are not applied. The root is cast
        // to LinearLayout, so the layout must have a LinearLayout root. Clipping is turned off so
        // children may draw outside their bounds.
        View view = inflater.inflate(LayoutIds.layoutFlashcardAnswer, null);
        ((LinearLayout) view).setClipChildren(false);
        ((LinearLayout) view).setClipToPadding(false);
        answerText = view.findViewById(ViewIds.answerText);

        leftButton = view.findViewById(ViewIds.leftButton);
        rightButton = view.findViewById(ViewIds.rightButton);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        if (getArguments() != null) {
            itemId = getArguments().getInt("id", 1);
        }

        // Order matters here: itemId must already hold the argument value.
        loadItem();

        if(item != null) {
            answerText.setText(Html.fromHtml(item.htmlDescription));
        }

        return view;
    }

    /**
     * Turns clipping off again on the root, this time through the generic ViewGroup type.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((ViewGroup) view).setClipChildren(false);
        ((ViewGroup) view).setClipToPadding(false);
    }
}
