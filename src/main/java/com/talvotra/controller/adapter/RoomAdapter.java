/*
 * Lists Room entries in a list view, one row per room, showing its name, a marker icon only when
 * the room is in a scenario, and a highlighted background on the row at the selected index. Rows
 * are recycled, so the holder stored as the view tag is refilled on every bind.
 */
package com.talvotra.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvotra.controller.R;
import com.talvotra.unit.Room;

import java.util.List;

public class RoomAdapter extends BaseAdapter {

	public static class ViewHolder {
		/**
		 * Filled from the bound Room so that code holding the row view can read the room's ID from
		 * its tag.
		 */
		public int roomID;
		ImageView included;
		TextView roomName;
	}

	Context mContext;
	LayoutInflater mInflater;
	List<Room> lists;
	int mSelectedItemIndex = -1;

	public RoomAdapter(Context context, List<Room> data) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		lists = data;
	}

	public RoomAdapter setSelectItemIndex(int index) {
		mSelectedItemIndex = index;
		return this;
	}

	public int getSelectedItemIndex() {
		return mSelectedItemIndex;
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		Room room = lists.get(position);

		ViewHolder holder = null;
		if (v == null) {
			v = mInflater.inflate(R.layout.adapter_room, null);
			holder = new ViewHolder();
			holder.included = (ImageView) v.findViewById(R.id.room_included);
			holder.roomName = (TextView) v.findViewById(R.id.room_roomName);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		holder.roomID = room.getRoomID();
		// INVISIBLE rather than GONE keeps the icon's space, so the names stay aligned across
		// rows.
		holder.included.setVisibility(room.isInScenario() ? View.VISIBLE
				: View.INVISIBLE);
		holder.roomName.setText(room.getRoomName());

		v.setBackgroundResource((position == mSelectedItemIndex) ? R.drawable.room_bg
				: 0);
		return v;
	}
}
