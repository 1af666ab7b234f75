/*
 * Turns a list of Alarm objects into list rows, each showing the alarm name, a status light and,
 * for alarms whose status is on, a monitor icon. getView inflates a row only when no recycled view
 * is offered, and otherwise reuses the views cached in the ViewHolder stored as the row's tag.
 * Every visibility and image is set on each bind, so a recycled row never keeps another alarm's
 * state.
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
import com.talvotra.unit.Alarm;

import java.util.List;

public class AlarmAdapter extends BaseAdapter {
	
	LayoutInflater mInflater;
	Context mContext;
	List<Alarm> alarmList;
	
	public AlarmAdapter(Context context, List<Alarm> ls) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		alarmList = ls;
	}


	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getCount() {
		return alarmList.size();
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
		Alarm alarm = alarmList.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.alarm_list_view, null);
			holder = new ViewHolder();
			holder.alarmNameTV = (TextView) convertView.findViewById(R.id.alarm_name);
			holder.alarmMonitorIV = (ImageView) convertView.findViewById(R.id.alarm_monitor);
			holder.alarmStatusIV = (ImageView) convertView.findViewById(R.id.alarm_status_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.alarmNameTV.setText(alarm.getAlarmName());
		// A true status picks the green light and false picks the red one.
		holder.alarmStatusIV.setImageResource(alarm.getAlarmStatus()?R.drawable.light_green:R.drawable.light_red);
		// With status off the monitor icon is removed from the layout. With status on it is made
		// visible again, because a recycled row may have been hidden, and its image follows
		// getAlarmMonitor.
		if (!alarm.getAlarmStatus()){
			holder.alarmMonitorIV.setVisibility(View.GONE);
		} else {
			holder.alarmMonitorIV.setImageResource(alarm.getAlarmMonitor()?R.drawable.device_selected_1:R.drawable.device_selected_0);
			holder.alarmMonitorIV.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
	public static class ViewHolder {
		TextView alarmNameTV;
		ImageView alarmStatusIV;
		ImageView alarmMonitorIV;
	}


}
