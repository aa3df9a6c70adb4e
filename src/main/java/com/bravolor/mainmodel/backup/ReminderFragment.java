/*
 * Reminder screen that lists alarms from an AlarmController in a RecyclerView and lets the user
 * create, edit, toggle, disable, enable and clear them. Every change goes through the controller
 * and then through reloadAlarms, which refills the one list shared with the adapter, re-checks
 * enabled flags against scheduled alarms and toggles the empty view. AlarmEditDialog and
 * AlarmAdapter report back through the listener methods, and each of those reloads the list. The
 * add menu item and an option change for id 11 both open the create dialog.
 */
package com.bravolor.mainmodel.backup;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import com.bravolor.mainmodel.dialog.AlarmEditDialog;
import com.bravolor.mainmodel.fb.Analytics;
import com.bravolor.mainmodel.helper.AlarmAdapter;
import com.bravolor.mainmodel.helper.Alarm.AlarmController;
import com.bravolor.mainmodel.helper.Alarm.AlarmItem;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.BaseMenuFragment;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.RewardAdFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class ReminderFragment extends BaseMenuFragment implements View.OnClickListener,
        AlarmAdapter.AlarmActionListener, AlarmEditDialog.AlarmEditListener {

    RewardAdFragment activity;
    private RecyclerView list;
    /**
     * The same list object is handed to AlarmAdapter, so it is cleared and refilled in place and
     * never replaced.
     */
    private List<AlarmItem> alarmItems;
    private AlarmAdapter adapter;
    private LinearLayout emptyView;
    private ImageView emptyIcon;
    private AlarmController controller;

	public ReminderFragment() {
		
	}

    /**
     * Clearing and disabling all alarms wait for the confirm dialog's click; the controller call
     * and the reload run only inside that callback.
     */
    private void confirmClearAll() {
        Helper.showConfirmDialog(ResourceIds.confirm_message, 0, getContext(), true, false,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                controller.clearAll();
                reloadAlarms();
            }
        });
    }

    private void confirmDisableAll() {
        Helper.showConfirmDialog(ResourceIds.confirm_message, 0, getContext(), true, false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        controller.disableAll();
                        reloadAlarms();
                    }
                });
    }

    /**
     * Enabling all alarms runs at once, with no confirmation.
     */
    private void enableAllAlarms() {
        controller.enableAll();
        reloadAlarms();
    }

    private void reloadAlarms() {
        // Example: the controller returns three items, two marked enabled, and one of those has no
        // scheduled alarm; that one is shown disabled, the count is three and the empty view is
        // hidden.
        alarmItems.clear();
        List<AlarmItem> items = controller.getAlarmItems();
        alarmItems.addAll(items);
        // The loop edits the same objects already added to alarmItems, so the corrected flags show
        // in the list.
        for (AlarmItem item : items) {
            if (item.enabled) {
                // an enabled item stays enabled only if its alarm is still scheduled
                item.enabled = AlarmController.hasAlarm(getContext(), item.id);
            }
        }

        // The adapter is null until onCreateView runs, so the reload from onCreate only fills the
        // list.
        if (adapter != null)
            adapter.notifyDataSetChanged();
        updateEmptyView(alarmItems.size());
    }

	@Override
	public void onOptionChanged(int optionID) {
        // Every option id except this fragment's own, 11, is ignored; a matching id reloads the
        // list and opens the dialog in create mode with item id 0.
        if (optionID != getCurrentOption()) return;
        reloadAlarms();

        AlarmEditDialog dialog = AlarmEditDialog.newInstance(0, AlarmEditDialog.MODE_CREATE);
        dialog.setListener(this);
        // The dialog is shown only while an activity is attached and not finishing; any exception
        // from show is recorded with Crashlytics instead of being thrown.
        if (getActivity() != null) {
            if (!getActivity().isFinishing()) {
                try {
                    dialog.show(getFragmentManager(), "alarm_dialog");
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
	}

    @Override
    public boolean hasContent() {
        return false;
    }

    @Override
    public void onAlarmAdded() {
        Analytics.logSelectContent(Analytics.PageName.PAGE_REMINDER, Analytics.Event.ADD_ITEM,
                getContext());
        reloadAlarms();
    }

    @Override
    public void onAlarmUpdated() {
        reloadAlarms();
    }

    @Override
    public void onAlarmClicked(int position) {
        // The bounds check skips any position outside the current list, such as -1 or one equal to
        // its size.
        if (position >= 0 && position < alarmItems.size()) {
            AlarmEditDialog dialog = AlarmEditDialog.newInstance(alarmItems.get(position).id,
                    AlarmEditDialog.MODE_EDIT);
            dialog.setListener(this);
            if (getActivity() != null) {
                if (!getActivity().isFinishing()) {
                    try {
                        dialog.show(getFragmentManager(), "alarm_dialog");
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        }
    }

    @Override
    public void onAlarmToggled(AlarmItem item, boolean value) {
        controller.enableAlarmItem(item, value);
        reloadAlarms();
    }

    @Override
    public void onAlarmDeleted() {
        Analytics.logSelectContent(Analytics.PageName.PAGE_REMINDER, Analytics.Event.REMOVE,
                getContext());
        reloadAlarms();
    }

    public void updateEmptyView(int itemCount) {
        if (emptyView != null) {
            // INVISIBLE rather than GONE keeps the empty layout's space when items exist; a count
            // of zero shows it.
            emptyView.setVisibility(itemCount == 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
	public void onClick(View view) {

	}

	@Override
	public void onCreate(Bundle param) {
		super.onCreate(param);

        // The controller is built before the menu guard, so it exists even when the guard returns
        // early; the list and the first reload come only after the guard.
        controller = new AlarmController(getActivity());

		if (getMenuEnabled()) return;
		setMenuEnabled(true);
		setHasOptionsMenu(true);

        alarmItems = new ArrayList<>();
        reloadAlarms();
	}

	@Override
	public void onCreateOptionsMenu(Menu m, MenuInflater mi) {
		mi.inflate(MenuIds.reminder, m);

		super.onCreateOptionsMenu(m, mi);
	}

	@Override
	public View onCreateView(LayoutInflater li, ViewGroup vg, Bundle bun) {
		View v = li.inflate(LayoutIds.reminder, vg, false);

        activity = (RewardAdFragment) getActivity();
        list = v.findViewById(ViewIds.alarm_list);
        list.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(layoutManager);
        // Scrollbars are turned off only when AppSettings reports an Espresso test run.
        if (AppSettings.isEspressoTest()) {
            list.setVerticalScrollBarEnabled(false);
            list.setHorizontalScrollBarEnabled(false);
        }

        emptyView = v.findViewById(ViewIds.empty_layout);
        emptyIcon = v.findViewById(ViewIds.empty_icon);
        // The adapter gets this fragment as its action listener and the same alarmItems list that
        // reloadAlarms refills.
        adapter = new AlarmAdapter(this.getContext(), this, alarmItems);
        list.setAdapter(adapter);

        emptyIcon.setColorFilter(AppSettings.getPrimaryColor(getActivity()));

        // This sets the empty view for the items loaded in onCreate, because that reload ran
        // before emptyView existed.
        updateEmptyView(alarmItems.size());

		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem i) {
		// Each branch falls through to super, and the result of super is returned for every item.
		if (i.getItemId() == ViewIds.action_enable_all) {
            enableAllAlarms();
        } else if (i.getItemId() == ViewIds.action_disable_all) {
            confirmDisableAll();
        } else if (i.getItemId() == ViewIds.action_clear_all) {
            confirmClearAll();
        } else if (i.getItemId() == ViewIds.action_help) {
			Helper.showHelp(null, getContext());
		} else if (i.getItemId() == ViewIds.action_add) {
		    // The add item reuses onOptionChanged by passing this fragment's own option id, so it
		    // reloads the list and opens the create dialog.
		    onOptionChanged(getCurrentOption());
        }

		return super.onOptionsItemSelected(i);
	}

    @Override
    public void loadContent() {
        if(activity != null && activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayShowCustomEnabled(false);
            activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
            activity.setTitle(ResourceIds.title_reminder);
        }
    }

    @Override
    public int getCurrentOption() {
        return 11;
    }
}
