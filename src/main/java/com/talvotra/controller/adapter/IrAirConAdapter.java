/*
 * Lists Ir entries in a list view, one row per entry showing its name, with the row at the
 * selected index given a highlighted background. The caller sets that index through
 * setSelectItemIndex; the adapter does not redraw rows itself, so the highlight changes only when
 * rows are next bound.
 */
package com.talvotra.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvotra.controller.R;
import com.talvotra.unit.Ir;

import java.util.List;

public class IrAirConAdapter extends BaseAdapter {

	public static class ViewHolder {
		public int irID;
		TextView irName;
	}

	Context mContext;
	LayoutInflater mInflater;
	List<Ir> lists;
	/**
	 * -1 matches no position, so no row starts highlighted.
	 */
	int mSelectedItemIndex = -1;

	public IrAirConAdapter(Context context, List<Ir> data) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		lists = data;
	}

	public IrAirConAdapter setSelectItemIndex(int index) {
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
		Ir ir = lists.get(position);

		ViewHolder holder = null;
		if (v == null) {
			v = mInflater.inflate(R.layout.adapter_ir, null);
			holder = new ViewHolder();
			holder.irName = (TextView) v.findViewById(R.id.ir_irName);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		holder.irID = ir.getIrID();
		holder.irName.setText(ir.getIrName_mlanguage());

		// Clearing the background to 0 matters because a recycled row may still carry the
		// highlight from the position it showed before.
		v.setBackgroundResource((position == mSelectedItemIndex) ? R.drawable.room_bg : 0);
		return v;
	}
}
