/*
 * Lists Ir entries as name rows and highlights the one at the index given to setSelectItemIndex.
 * getView reuses recycled rows through the ViewHolder tag, fills in the name, and stores the
 * entry's ID on the holder for code that later reads the row's tag.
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

public class IrAVAdapter extends BaseAdapter {

	LayoutInflater mInflater;
	Context mContext;
	List<Ir> lists;
	
	/**
	 * -1 matches no position, so nothing is highlighted until an index is set.
	 */
	int mSelectedItemIndex = -1;
	public IrAVAdapter(Context context, List<Ir> irList) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		lists = irList;
	}
	
	public IrAVAdapter setSelectItemIndex(int index){//set the item index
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
		// Returns the position itself rather than the Ir object.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		Ir ir = lists.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_ir, null);
			holder = new ViewHolder();
			holder.irName = (TextView)convertView.findViewById(R.id.ir_irName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.irID = ir.getIrID();
		holder.irName.setText(ir.getIrName());
		// Every row resets its background, since a recycled row may carry the highlight from an
		// earlier position.
		convertView.setBackgroundResource(position==mSelectedItemIndex?R.drawable.room_bg:0);
		return convertView;
	}

	public static class ViewHolder {
		public int irID;
		TextView irName;
	}

}
