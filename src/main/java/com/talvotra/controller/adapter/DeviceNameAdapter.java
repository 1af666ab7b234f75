/*
 * Shows a list of devices as single-line name rows, with one row optionally highlighted.
 * setSelectItemIndex records the highlighted position, and getView gives that row the room
 * background while clearing it on every other row, which recycled rows need. Each holder also
 * keeps the bound device ID so a row view can be mapped back to its device through its tag.
 */
package com.talvotra.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvotra.controller.R;
import com.talvotra.unit.Device;

import java.util.List;

public class DeviceNameAdapter extends BaseAdapter {

	LayoutInflater mInflater;
	Context mContext;
	List<Device> lists;
	
	/**
	 * -1 matches no position, so no row is highlighted at first.
	 */
	int mSelectedItemIndex = -1;
	public DeviceNameAdapter(Context context, List<Device> ls) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		lists = ls;
	}
	
	public DeviceNameAdapter setSelectItemIndex(int index){//set the item index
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
		// Returns the position, not the Device; callers needing the device must index the list
		// they passed in.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		Device device = lists.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_device_name, null);
			holder = new ViewHolder();
			holder.deviceName = (TextView)convertView.findViewById(R.id.device_deviceName);
			holder.UUID = (TextView)convertView.findViewById(R.id.device_deviceUUID);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.deviceID = device.getDeviceID();
		holder.deviceName.setText(device.getDeviceName());
		// Resource 0 removes the background, undoing a highlight left on a recycled row.
		convertView.setBackgroundResource(position==mSelectedItemIndex?R.drawable.room_bg:0);
		return convertView;
	}

	public static class ViewHolder {
		/**
		 * Public so code holding a row view can read the device ID through getTag.
		 */
		public int deviceID;
		TextView deviceName;
		TextView UUID;
	}

}
