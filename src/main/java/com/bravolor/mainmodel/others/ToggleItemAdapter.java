/*
 * Binds ToggleItem rows into a drag-and-drop list, each with a tinted icon, a title and either an
 * on/off switch or a lock icon. Flipping a switch, directly or by tapping the row, writes the new
 * state into the item and sets toggled, which callers can read to learn that something changed.
 * Row ids come from prefKey, so each item needs its own key.
 */
package com.bravolor.mainmodel.others;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.bravolor.mainmodel.helper.AppSettings;
import com.woxthebox.draglistview.DragItemAdapter;

import app.resources.ViewIds;

import java.util.List;

public class ToggleItemAdapter extends DragItemAdapter<ToggleItem, ToggleItemAdapter.ToggleItemViewHolder> {

	private int dragHandleId;
	private int itemLayout;
	private boolean dragOnLongPress;
	public boolean toggled;
	public boolean reloadNeeded;
	/**
	 * The literal is only a fallback; the constructor replaces it with the primary color from
	 * AppSettings.
	 */
	private int accentColor = Color.parseColor("#009688");

	public ToggleItemAdapter(List<ToggleItem> itemList, int itemLayout, int dragHandleId, boolean dragOnLongPress, Context context) {
		super();
		this.itemLayout = itemLayout;
		this.dragHandleId = dragHandleId;
		this.dragOnLongPress = dragOnLongPress;
		this.toggled = false;
		this.reloadNeeded = false;
		// Stable ids let the list track rows across drags; getUniqueItemId supplies them.
		setHasStableIds(true);
		setItemList(itemList);
		accentColor = AppSettings.getPrimaryColor(context);
	}

	@Override
	public void onBindViewHolder(final ToggleItemViewHolder holder, final int position) {
		super.onBindViewHolder(holder, position);
		final ToggleItem item = mItemList.get(position);
		holder.titleView.setText(item.title);
		holder.iconView.setImageResource(item.iconRes);
		holder.iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		holder.itemView.setTag(mItemList.get(position));
		if ( ! item.isEnabled()) {
			holder.switchView.setVisibility(View.GONE);
			holder.lockIconView.setVisibility(View.VISIBLE);
			holder.itemView.setEnabled(false);
		} else {
			holder.switchView.setVisibility(View.VISIBLE);
			holder.lockIconView.setVisibility(View.GONE);
			// The old listener is cleared first, since a recycled holder still carries the
			// previous item's listener and setChecked would otherwise fire it.
			holder.switchView.setOnCheckedChangeListener(null);
			holder.switchView.setChecked(item.isActive());
			holder.itemView.setEnabled(true);
		}

		holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// checked marks the item as changed by the user, apart from active, which
					// holds the switch's new state.
					toggled = true;
					item.setActive(isChecked);
					item.setChecked(true);
				}
			});

		holder.rowBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the row flips the switch, which runs the listener above.
				holder.switchView.setChecked( ! holder.switchView.isChecked());
			}
		});

	}

	@Override
	public long getUniqueItemId(int position) {
		return mItemList.get(position).prefKey ;
	}

	@Override
	public ToggleItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Rows are inflated from the layout id given to the constructor.
		final View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
		return new ToggleItemViewHolder(view);
	}

	class ToggleItemViewHolder extends DragItemAdapter.ViewHolder {
		ImageView iconView;
		TextView titleView;
		SwitchCompat switchView;
		View rowBackground;
		ImageView lockIconView;

		ToggleItemViewHolder(View itemView) {
			super(itemView, dragHandleId, dragOnLongPress);
			rowBackground = itemView.findViewById(ViewIds.itemContainer);
			iconView = itemView.findViewById(ViewIds.itemIcon);
			titleView = itemView.findViewById(ViewIds.itemTitle);
			switchView = itemView.findViewById(ViewIds.itemSwitch);
			lockIconView = itemView.findViewById(ViewIds.itemLockIcon);
		}
	}
}
