/*
 * Shows a full-screen dialog that lists the supported setting items as a vertical drag-and-drop
 * list with checkboxes, where each row becomes a toolbar choice. onCreateDialog builds the shared
 * items list from ItemRegistry, drops unsupported entries and passes the list to a ReorderAdapter.
 * Save stores each item's checked flag and its position in that list. Reset deletes both stored
 * values for every listed item. Both then reload ItemRegistry, notify the listener if one is set
 * and dismiss the dialog, while Cancel only dismisses.
 */
package com.bravolor.mainmodel.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bravolor.mainmodel.reorder.ReorderAdapter;
import com.bravolor.mainmodel.fb.Analytics;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.ItemRegistry;
import com.bravolor.mainmodel.helper.RewardAdFragment;
import com.bravolor.mainmodel.helper.SettingItem;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.List;

import app.resources.ColorIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

public class ToolbarEditorDialog extends DialogFragment implements View.OnClickListener {
    private ToolbarChangeListener listener;
    /**
     * Created empty in onCreate and filled in onCreateDialog. saveToolbar derives each item's
     * stored order from its index here, so the order of this list at save time is the order that
     * gets persisted.
     */
    List<ToolbarItem> items;
    private DragListView dragListView;

    public static ToolbarEditorDialog newInstance(){
        return new ToolbarEditorDialog();
    }


    /**
     * Row model for one toolbar entry, holding the registry item id, drawable and string resource
     * ids, and whether the entry is enabled.
     */
    public class ToolbarItem {
        public int id, iconRes, titleRes;
        public boolean checked;
        public ToolbarItem(int id, int icon, int title, boolean check){
            this.id=id;
            this.iconRes=icon;
            this.titleRes=title;
            this.checked= check;
        }
    }


    /**
     * Supplies the floating view shown while a row is dragged, inflated from the same row layout
     * so it looks like the row being moved.
     */
    private static class ToolbarDragItem extends DragItem {

        ToolbarDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            // Requires the pressed row's tag to be its ToolbarItem, because the title and icon are
            // read from it.
            ToolbarItem item = (ToolbarItem) clickedView.getTag();

            final int checkBoxId = ViewIds.viewCheckbox;

            // The checkbox state is read from the visible row, not from item.checked, so the
            // floating copy matches what is on screen.
            boolean checked= ((CheckBox) clickedView.findViewById(checkBoxId)).isChecked();
            TextView dragItemTitle = dragView.findViewById(ViewIds.viewItemTitle);
            dragItemTitle.setText(item.titleRes);

            ImageView dragItemIcon = dragView.findViewById(ViewIds.viewItemIcon);
            dragItemIcon.setImageResource(item.iconRes);

            ((CheckBox) dragView.findViewById(checkBoxId)).setChecked(checked);
            // Skips the checkbox's transition animation so the drag view shows the final checked
            // state at once.
            dragView.findViewById(checkBoxId).jumpDrawablesToCurrentState();


            View dragItem = dragView.findViewById(ViewIds.viewItemLayout);
            dragItem.setBackgroundColor(dragView.getResources().getColor(ColorIds.colorDragItemBackground));
        }
    }

    /**
     * Asks for confirmation first; only the positive click clears settings, so declining leaves
     * stored values untouched.
     */
    private void confirmReset(){
        Helper.showConfirmDialog(ResourceIds.resIdResetConfirm, 0, getContext(), true,
                false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Analytics.logSelectContent(Analytics.PageName.TOOLBAR_MANAGER, Analytics.Event.RESET, getContext());
                for(int i=0;i<items.size();i++){
                    ToolbarItem item=items.get(i);
                    // Removing both the state and the order entry for each id leaves no user-set
                    // toolbar value behind for any listed item.
                    AppSettings.removeToolbarState(getActivity(), item.id);
                    AppSettings.removeToolbarOrder(getActivity(), item.id);
                }
                // The registry is reloaded before the listener fires, so onReset sees the cleared
                // settings.
                ItemRegistry.reload(getActivity());
                if(listener!=null) listener.onReset();
                dismiss();
            }
        });

    }
    private void saveToolbar(){
        Analytics.logSelectContent(Analytics.PageName.TOOLBAR_MANAGER, Analytics.Event.SAVE, getContext());
        for(int i=0;i<items.size();i++){
            ToolbarItem item=items.get(i);
            AppSettings.saveToolbarState(getActivity(), item.id, item.checked);
            // Positions are stored one-based, so the third row in the list is saved with order 3.
            AppSettings.saveToolbarOrder(getActivity(),item.id,i+1);
        }
        ItemRegistry.reload(getActivity());
        if(listener!=null) listener.onSave();
        dismiss();
    }

    /**
     * Must run after items is filled and dragListView is bound, since the adapter is built over
     * the items list.
     */
    private void setupList(){
        dragListView.setLayoutManager(new LinearLayoutManager(getContext()));
        int layoutId=LayoutIds.layoutToolbarItem;
        ReorderAdapter listAdapter = new ReorderAdapter(items, layoutId, ViewIds.viewItemLayout, true);

        dragListView.setAdapter(listAdapter, true);
        // Locks dragging to the vertical axis, so rows can only be reordered up or down.
        dragListView.setCanDragHorizontally(false);

        dragListView.setCustomDragItem(new ToolbarDragItem(getContext(), layoutId));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==ViewIds.viewNegativeButton) dismiss();
        else if(v.getId()==ViewIds.viewPositiveButton) saveToolbar();
        else if(v.getId()==ViewIds.viewNeutralButton) confirmReset();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items=new ArrayList<>();
        Analytics.logSelectContent(Analytics.PageName.TOOLBAR_MANAGER, Analytics.Event.LAUNCH, getContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view= getActivity().getLayoutInflater().inflate(LayoutIds.layoutToolbarEditor, null);
        RewardAdFragment activity=(RewardAdFragment) getActivity();
        dragListView= view.findViewById(ViewIds.viewDragList);
        dragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        List<SettingItem> settingItems=ItemRegistry.buildItems(getActivity());
        ItemRegistry.sortItems(settingItems);
        // After a removal, i is stepped back because later elements shift left. Removing index 2
        // from [a,b,c,d] moves d to index 2, and that index is then checked again.
        for(int i=0;i<settingItems.size();i++){
            SettingItem settingItem=settingItems.get(i);
            if(!settingItem.isSupported()){
                settingItems.remove(i);
                i=i-1;
            }
        }
        for(int i=0;i<settingItems.size();i++){
            SettingItem settingItem=settingItems.get(i);
            // Each entry starts checked according to isGranted, so the dialog opens showing the
            // current toolbar state.
            items.add(new ToolbarItem(settingItem.itemId, settingItem.iconRes, settingItem.titleRes, settingItem.isGranted()));
        }
        setupList();
        view.findViewById(ViewIds.viewNegativeButton).setOnClickListener(this);
        view.findViewById(ViewIds.viewNeutralButton).setOnClickListener(this);
        view.findViewById(ViewIds.viewPositiveButton).setOnClickListener(this);
        Dialog dialog=new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        // Applied after setContentView so the window fills the screen both ways rather than
        // wrapping its content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }



    public void setListener(ToolbarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks fired after settings have been written or cleared and the registry has been
     * reloaded, just before the dialog dismisses.
     */
    public interface ToolbarChangeListener{
        public void onReset();
        public void onSave();
    }
}
