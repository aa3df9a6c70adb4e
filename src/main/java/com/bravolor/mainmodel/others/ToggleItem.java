/*
 * Model for one row in a reorderable list of toggles, holding its icon, title, on/off state and
 * lock state. Its position is read from and written to AppSettings under prefKey. The nested drag
 * item draws the floating copy of a row while it is being dragged.
 */
package com.bravolor.mainmodel.others;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.bravolor.mainmodel.helper.AppSettings;
import com.woxthebox.draglistview.DragItem;

import app.resources.ColorIds;
import app.resources.ViewIds;

public class ToggleItem {
	public int iconRes;
	public String title;
	// for saving and loading pos in prefs:
	public int prefKey;
	public int value; // value of position in prefs
	public String label;
	public boolean active;
	public boolean locked;
	public boolean checked;
	public boolean enabled;

	public ToggleItem() { }

	public boolean isActive() {
		return active;
	}

	public boolean isChecked() {
		return checked;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void loadValue(Context context) {
		value = AppSettings.getPageOrder(context, this.prefKey);
	}

	/**
	 * Saves the given value, not the value field; call loadValue afterwards to refresh the field.
	 */
	public void saveValue(Context context, int value) {
		AppSettings.savePageOrder(context, this.prefKey, value);
	}

	@Override
	public String toString() {
		return "#"+label+";\t\t isActive:"+ this.isActive() + "; isEnabled:"+this.isEnabled();
	}

	public ToggleItem(int prefKey, String title, int iconRes, boolean locked, boolean active) {
		this.prefKey = prefKey;
		this.title = title;
		this.iconRes = iconRes;
		this.locked = locked;
		// A locked item starts disabled, and an unlocked one enabled.
		this.enabled = ! locked;
		this.active = active;
	}

	public static class ToggleItemDragItem extends DragItem {

		public ToggleItemDragItem(Context context, int layoutId) {
			super(context, layoutId);
		}

		@Override
		public void onBindDragView(View clickedView, View dragView) {
			// The row view's tag must hold its ToggleItem, which ToggleItemAdapter sets when
			// binding.
			ToggleItem item = (ToggleItem) clickedView.getTag();
			((ImageView) dragView.findViewById(ViewIds.itemIcon)).setImageResource(item.iconRes);
			((TextView) dragView.findViewById(ViewIds.itemTitle)).setText(item.title);
			// Disabled rows show a lock icon in place of the switch, matching how the adapter
			// binds them.
			if ( ! item.isEnabled()) {
				dragView.findViewById(ViewIds.itemSwitch).setVisibility(View.GONE);
				dragView.findViewById(ViewIds.itemLockIcon).setVisibility(View.VISIBLE);
				dragView.setEnabled(false);
			} else {
				dragView.findViewById(ViewIds.itemSwitch).setVisibility(View.VISIBLE);
				dragView.findViewById(ViewIds.itemLockIcon).setVisibility(View.GONE);
				((SwitchCompat) dragView.findViewById(ViewIds.itemSwitch)).setChecked(item.isActive());
				dragView.setEnabled(true);
			}

			// The dragged copy gets the dragItemBackground color on its container.
			dragView.findViewById(ViewIds.itemContainer).setBackgroundColor(dragView.getResources().getColor(ColorIds.dragItemBackground));
		}
	}

}
