/*
 * Quiz menu screen: five buttons in the quiz layout all go to onClick, which opens a
 * TrainingSetupDialog either for a predefined Set (favorites, bookmarks, history, random) or for a
 * new set, and logs the choice under the QUIZ page. onCreateView wires the buttons and stores the
 * host activity, which loadContent later uses to show the quiz title in the action bar. The dialog
 * arguments differ from TrainingFragment's only in the second value, which is 2 here and 1 there.
 */
package com.bravolor.mainmodel.backup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import com.bravolor.mainmodel.fb.Analytics;
import com.bravolor.mainmodel.helper.BaseMenuFragment;
import com.bravolor.mainmodel.helper.RewardAdFragment;
import com.bravolor.mainmodel.helper.training.Set;
import com.bravolor.mainmodel.helper.training.TrainingSetupDialog;

public class QuizFragment extends BaseMenuFragment implements View.OnClickListener {

	/**
	 * Host activity, set in onCreateView; it stays null until then, so a loadContent call before
	 * the view exists does nothing.
	 */
	RewardAdFragment activity;
	
	public QuizFragment() {
		
	}
    
    private void showNewSetDialog() {
        // Any exception from building or showing the dialog is dropped, so a failed click shows no
        // dialog; both dialogs use the tag set_manager.
        try {
            TrainingSetupDialog dialog = TrainingSetupDialog.newInstance(2, 2);
            dialog.show(getFragmentManager(), "set_manager");
        } catch (Exception ignored) { }
    }

    private void showSetDialog(Set selectedSet) {
        try {
            TrainingSetupDialog dialog = TrainingSetupDialog.newInstanceWithSet(1, 2, selectedSet);
            dialog.show(getFragmentManager(), "set_manager");
        } catch (Exception ignored) { }
    }


	@Override
	public void onClick(View view) {
        // At most one branch matches a given view id, and a view outside these five ids opens
        // nothing.
        if(view.getId() == ViewIds.favorite_button) {
            showSetDialog(new Set.FavoriteSet());
            Analytics.logSelectContent(Analytics.PageName.QUIZ, Analytics.Event.FAVORITE, getContext());
        } else if(view.getId() == ViewIds.bookmark_button) {
            showSetDialog(new Set.BookmarkSet());
            Analytics.logSelectContent(Analytics.PageName.QUIZ, Analytics.Event.BOOKMARK, getContext());
        } else if(view.getId() == ViewIds.history_button) {
            showSetDialog(new Set.HistorySet());
            Analytics.logSelectContent(Analytics.PageName.QUIZ, Analytics.Event.HISTORY, getContext());
        } else if(view.getId() == ViewIds.random_button) {
            showSetDialog(new Set.RandomSet());
            Analytics.logSelectContent(Analytics.PageName.QUIZ, Analytics.Event.RANDOM, getContext());
        } else if(view.getId() == ViewIds.new_set_button) {
            showNewSetDialog();
            Analytics.logSelectContent(Analytics.PageName.QUIZ, Analytics.Event.NEW, getContext());
        }

        // logged for every click, whichever button was pressed
        Analytics.logSelectContent(Analytics.PageName.QUIZ, Analytics.Event.OPEN, getContext());
	}
    
    @Override
    public void onCreate(Bundle param) {
        super.onCreate(param);

        // The menu flag from BaseMenuFragment makes the options menu setup run once: later calls
        // with the flag already set return here without calling setHasOptionsMenu again.
        if (getMenuEnabled()) return;
        setMenuEnabled(true);
        setHasOptionsMenu(true);
    }

	@Override
	public void onCreateOptionsMenu(Menu m, MenuInflater mi) {
		// This screen's items are inflated before super runs, so they are added ahead of anything
		// the base class adds.
		mi.inflate(MenuIds.quiz, m);

		super.onCreateOptionsMenu(m, mi);
	}

	@Override
	public View onCreateView(LayoutInflater li, ViewGroup vg, Bundle bun) {
		View v = li.inflate(LayoutIds.quiz, vg, false);

        v.findViewById(ViewIds.favorite_button).setOnClickListener(this);
        v.findViewById(ViewIds.bookmark_button).setOnClickListener(this);
        v.findViewById(ViewIds.history_button).setOnClickListener(this);
        v.findViewById(ViewIds.random_button).setOnClickListener(this);
        v.findViewById(ViewIds.new_set_button).setOnClickListener(this);

        // The cast throws ClassCastException if the host activity is not a RewardAdFragment.
        activity = (RewardAdFragment) getActivity();

        return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem i) {
		return super.onOptionsItemSelected(i);
	}

    @Override
    public void loadContent() {
        if(activity != null && activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayShowCustomEnabled(false);
            activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
            activity.setTitle(ResourceIds.title_quiz);
        }
    }

    @Override
    public int getCurrentOption() {
		// Fixed option id for this screen; ReminderFragment uses 11 and TrainingFragment uses 10.
		return 12;
	}
}
