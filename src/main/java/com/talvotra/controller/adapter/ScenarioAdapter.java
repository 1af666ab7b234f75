/*
 * Backs a list view with a mutable list of Scenario entries, one row per scenario showing its
 * name, and highlights the row at the selected index. Unlike the other adapters, it returns the
 * Scenario itself from getItem and can insert and remove entries, working directly on the list
 * passed to the constructor.
 */
package com.talvotra.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvotra.controller.R;
import com.talvotra.unit.Scenario;

import java.util.List;

public class ScenarioAdapter extends BaseAdapter {

	public static class ViewHolder {
		public int scenarioID;
		TextView scenarioName;
	}

	Context mContext;
	LayoutInflater mInflater;
	List<Scenario> lists;
	int mSelectedItemIndex = -1;

	public ScenarioAdapter(Context context, List<Scenario> data) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		lists = data;
	}

	public ScenarioAdapter setSelectItemIndex(int index) {
		mSelectedItemIndex = index;
		return this;
	}

	public int getSelectedItemIndex() {
		return mSelectedItemIndex;
	}

	@Override
	public Scenario getItem(int position) {
		return lists.get(position);
	}

	/**
	 * Removes by equality and leaves the selected index unchanged, so after a removal above the
	 * selection the highlight lands on a different scenario.
	 */
	public void remove(Scenario item) {
		lists.remove(item);
	}

	/**
	 * pos may range from 0 to the current list size; add throws outside that range.
	 */
	public void insert(Scenario item, int pos) {
		lists.add(pos, item);
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		Scenario scenario = lists.get(position);

		ViewHolder holder = null;
		if (v == null) {
			v = mInflater.inflate(R.layout.adapter_scenario, null);
			holder = new ViewHolder();
			holder.scenarioName = (TextView) v.findViewById(R.id.scenario_scenarioName);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		holder.scenarioID = scenario.getScenarioID();
		holder.scenarioName.setText(scenario.getScenarioName());

		v.setBackgroundResource((position == mSelectedItemIndex) ? R.drawable.room_bg : 0);
		return v;
	}
}
