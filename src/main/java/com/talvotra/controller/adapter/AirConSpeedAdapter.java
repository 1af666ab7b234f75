/*
 * Binds a list of strings to list rows, one text line per string, with one row optionally
 * highlighted. A string ending in an underscore is drawn in the dark colour with its underscores
 * removed, and any other string is drawn unchanged in the faded colour. The caller picks the
 * highlighted position with setSelectItemIndex, and getView compares each bound position against
 * it. Rows are recycled, so each bind resets text, colour and background on the cached view.
 */
package com.talvotra.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvotra.controller.R;

import java.util.List;

public class AirConSpeedAdapter extends BaseAdapter {
	
	LayoutInflater mInflater;
	Context mContext;
	List<String> lists;
	
	/**
	 * -1 matches no position, so no row is highlighted until an index is set; a new index shows
	 * only once rows are rebound, for example after notifyDataSetChanged.
	 */
	int mSelectedItemIndex = -1;
	public AirConSpeedAdapter(Context context, List<String> ls) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		lists = ls;
	}
	
	public AirConSpeedAdapter setSelectItemIndex(int index){//set the item index
		mSelectedItemIndex = index;
		return this;
	}
	
	public int getSelectedItemIndex(){//get the item index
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		boolean enable  = false;
		String menu = lists.get(position);
		// a trailing "_" marks an enabled entry
		if (menu.endsWith("_")){
			enable = true;
			// replace removes every underscore, not only the trailing one, so "Low_" is shown as
			// "Low".
			menu = menu.replace("_", "");
		}
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.aircon_listholder, null);
			holder = new ViewHolder();
			holder.holderTV = (TextView) convertView.findViewById(R.id.aircon_listholder_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.holderTV.setText(menu);
		holder.holderTV.setTextColor(mContext.getResources().getColor(enable?R.color.black00:R.color.black65));
		// Resource 0 clears the background, which a recycled row that was highlighted before
		// needs.
		convertView.setBackgroundResource(position==mSelectedItemIndex?R.drawable.room_bg:0);
		return convertView;
	}
	
	private class ViewHolder {
		TextView holderTV;
		
	}//end ViewHolder

}
