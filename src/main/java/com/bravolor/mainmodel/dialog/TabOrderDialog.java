/*
 * Builds a full-screen dialog where the user can reorder pages by dragging rows and toggle each
 * page's visibility. onCreateDialog reads each page's enabled, supported and visible state from
 * AppSettings, loads each item's saved position, sorts by it and hands the list to a
 * ToggleItemAdapter inside a DragListView. A drag sets the adapter's reloadNeeded flag, and the
 * adapter's toggled flag marks visibility edits. On OK, changed visibility and the new order are
 * written back, a recreate is requested if anything changed, the optional listener is notified and
 * the dialog closes.
 */
package com.bravolor.mainmodel.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import com.bravolor.mainmodel.fb.Analytics;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.others.ToggleItem;
import com.bravolor.mainmodel.others.ToggleItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TabOrderDialog extends DialogFragment
{
    /**
     * Filled and sorted in onCreateDialog before initList passes it to the adapter, so it must be
     * complete by the time initList runs.
     */
    List<ToggleItem> items;
    DragListView dragListView;

    public interface TabOrderListener
    {
        void onConfirmed();
    }

    /**
     * Needs dragListView and items to be set first. The same row layout is used for the adapter
     * rows and for the floating drag image, and dragging only moves rows vertically, by the handle
     * view given to the adapter.
     */
    private void initList()
    {
        dragListView.setLayoutManager(new LinearLayoutManager(getContext()));
        int resId = LayoutIds.tabOrderItem;
        ToggleItemAdapter listAdapter = new ToggleItemAdapter(items, resId, ViewIds.dragHandle, true, getContext());
        dragListView.setAdapter(listAdapter, true);
        dragListView.setCanDragHorizontally(false);
        dragListView.setCustomDragItem(new ToggleItem.ToggleItemDragItem(getContext(), resId));
    }

    /**
     * Optional; the OK handler checks it for null before calling it.
     */
    private TabOrderListener listener;

    public void setListener(TabOrderListener listener)
    {
        this.listener = listener;
    }

    /**
     * Only delegates to the superclass; no setup happens on attach.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Inflated with no parent because the view is only attached later through
        // dialog.setContentView.
        View view = getActivity().getLayoutInflater().inflate(LayoutIds.tabOrderDialog, null);
        items = new ArrayList<>();

        // Most pages are listed only if isPageEnabledDefault allows them; the fourth constructor
        // argument is the negation of isPageSupported.
        if (AppSettings.isPageEnabledDefault(getContext(), 9)) {
            items.add(new ToggleItem(9,
                    getString(ResourceIds.tabTitle9),
                    DrawableIds.tabIcon9,
                    !AppSettings.isPageSupported(getContext(), 9),
                    AppSettings.isPageVisible(getContext(), 9)));
        }

        // Page 1 is added with no enabled check, so the list always has at least one row.
        items.add(new ToggleItem(1,
                getString(ResourceIds.tabTitle1),
                DrawableIds.tabIcon1,
                !AppSettings.isPageSupported(getContext(), 1),
                AppSettings.isPageVisible(getContext(), 1)));

        if (AppSettings.isPageEnabledDefault(getContext(), 3)) {
            items.add(new ToggleItem(3,
                    getString(ResourceIds.tabTitle3),
                    DrawableIds.tabIcon3,
                    !AppSettings.isPageSupported(getContext(), 3),
                    AppSettings.isPageVisible(getContext(), 3)));
        }

        if (AppSettings.isPageEnabledDefault(getContext(), 5)) {
            items.add(new ToggleItem(5,
                    getString(ResourceIds.tabTitle5),
                    DrawableIds.tabIcon5,
                    !AppSettings.isPageSupported(getContext(), 5),
                    AppSettings.isPageVisible(getContext(), 5)));
        }

        if (AppSettings.isPageEnabledDefault(getContext(), 8)) {
            items.add(new ToggleItem(8,
                    getString(ResourceIds.tabTitle8),
                    DrawableIds.tabIcon8,
                    !AppSettings.isPageSupported(getContext(), 8),
                    AppSettings.isPageVisible(getContext(), 8)));
        }

        if (AppSettings.isPageEnabledDefault(getContext(), 2)) {
            items.add(new ToggleItem(2,
                    getString(ResourceIds.tabTitle2),
                    DrawableIds.tabIcon2,
                    !AppSettings.isPageSupported(getContext(), 2),
                    AppSettings.isPageVisible(getContext(), 2)));
        }

        if (AppSettings.isPageEnabledDefault(getContext(), 7)) {
            items.add(new ToggleItem(7,
                    getString(ResourceIds.tabTitle7),
                    DrawableIds.tabIcon7,
                    !AppSettings.isPageSupported(getContext(), 7),
                    AppSettings.isPageVisible(getContext(), 7)));
        }

        if (AppSettings.isPageEnabledDefault(getContext(), 10)) {
            items.add(new ToggleItem(10,
                    getString(ResourceIds.tabTitle10),
                    DrawableIds.tabIcon10,
                    !AppSettings.isPageSupported(getContext(), 10),
                    AppSettings.isPageVisible(getContext(), 10)));
        }

        if (AppSettings.isPageEnabledDefault(getContext(), 12)) {
            items.add(new ToggleItem(12,
                    getString(ResourceIds.tabTitle12),
                    DrawableIds.tabIcon12,
                    !AppSettings.isPageSupported(getContext(), 12),
                    AppSettings.isPageVisible(getContext(), 12)));
        }

        if (AppSettings.isPageEnabledDefault(getContext(), 11)) {
            items.add(new ToggleItem(11,
                    getString(ResourceIds.tabTitle11),
                    DrawableIds.tabIcon11,
                    !AppSettings.isPageSupported(getContext(), 11),
                    AppSettings.isPageVisible(getContext(), 11)));
        }

        // Values must be loaded before the sort below, because the comparator reads item.value.
        for (ToggleItem item : items)
        {
            item.loadValue(getContext());
        }

        // Order tabs by their saved position
        Collections.sort(items, new Comparator<ToggleItem>() {
            @Override
            public int compare(ToggleItem item1, ToggleItem item2) {
                // Sorts ascending by saved value: items with values 3, 1, 2 come out in the order
                // 1, 2, 3.
                return item1.value > item2.value ? 1 : -1;
            }
        });

        dragListView = view.findViewById(ViewIds.dragListView);
        dragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        dragListView.setClickable(true);

        // Must run after dragListView is found above, since initList configures it.
        initList();

        dragListView.setDragListListener(new DragListView.DragListListenerAdapter()
        {
            @Override
            public void onItemDragEnded(int fromPosition, int toPosition)
            {
                super.onItemDragEnded(fromPosition, toPosition);

                // Any finished drag sets reloadNeeded, even one dropped back at its start
                // position; an exception from the cast or the assignment is ignored.
                try {
                    ToggleItemAdapter adapter = ((ToggleItemAdapter) dragListView.getAdapter());
                    adapter.reloadNeeded = true;
                } catch (Exception e) {}
            }
        });

        view.findViewById(ViewIds.okButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ToggleItemAdapter adapter = ((ToggleItemAdapter) dragListView.getAdapter());

                // Visibility is saved only for items that are not locked and whose isChecked
                // returns true, keyed by each item's prefKey.
                if (adapter.toggled)
                {
                    Analytics.logSelectContent(Analytics.PageName.TAB_VISIBILITY, Analytics.Event.CHANGED, getContext());

                    for (ToggleItem item : adapter.getItemList()) {
                        if (!item.isLocked() && item.isChecked()) {
                            AppSettings.savePageVisibility(getContext(), item.prefKey, item.isActive());
                        }
                    }
                }

                if (adapter.reloadNeeded)
                {
                    // Renumbers every item from 1 in its current adapter order, so three rows get
                    // 1, 2 and 3; these are the values the sort above reads the next time the
                    // dialog opens.
                    int value = 1;
                    for (ToggleItem item : adapter.getItemList())
                    {
                        item.saveValue(getContext(), value++);
                    }
                }

                // The recreate request is saved when either visibility or order changed; OK with
                // no edits leaves it alone.
                if (adapter.toggled || adapter.reloadNeeded) {
                    AppSettings.saveRecreateRequested(getActivity(), true);
                }

                // The listener is told about every OK press, whether or not anything was saved.
                if (listener != null)
                    listener.onConfirmed();
                dismiss();
            }
        });
        view.findViewById(ViewIds.cancelButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Closes without writing anything, so drags and toggles made in the dialog are
                // dropped.
                dismiss();
            }
        });

        Analytics.logSelectContent(Analytics.PageName.TAB_VISIBILITY, Analytics.Event.OPENED, getContext());

        // Touching outside the dialog cancels it the same way as the cancel button, with nothing
        // saved.
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        // Set after setContentView so the window fills the screen instead of wrapping the content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }
}
