/*
 * Lists Unit entries in a list view, each row showing a name and text size both supplied by the
 * Unit, with the row at the selected index highlighted. The holder keeps only the name view, so
 * nothing identifies the unit from a row view.
 */
package com.talvotra.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvotra.controller.R;
import com.talvotra.unit.Unit;

import java.util.List;

public class UnitAdapter extends BaseAdapter {

	public static class ViewHolder {
		TextView unitName;
	}

	Context mContext;
	LayoutInflater mInflater;
	List<Unit> lists;
	int mSelectedItemIndex = -1;

	public UnitAdapter(Context context, List<Unit> data) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		lists = data;
	}

	/**
	 * Returns this so a caller can set the index and chain further calls.
	 */
	public UnitAdapter setSelectItemIndex(int index) {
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
		Unit unit = lists.get(position);

		ViewHolder holder = null;
		if (v == null) {
			v = mInflater.inflate(R.layout.adapter_unit, null);
			holder = new ViewHolder();
			holder.unitName = (TextView) v.findViewById(R.id.unit_unitName);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		holder.unitName.setText(unit.getAdapterUnitName());
		// The size is set on each bind, since a recycled row keeps whatever size its previous unit
		// gave it.
		holder.unitName.setTextSize(unit.getAdapterTextSize());

		v.setBackgroundResource((position == mSelectedItemIndex) ? R.drawable.room_bg : 0);
		return v;
	}
}
