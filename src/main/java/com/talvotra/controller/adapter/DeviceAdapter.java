/*
 * Builds one control row per Device, choosing which controls appear from the device type ID: a
 * toggle, a seek bar range with end icons, a three-button curtain group, or a single panel button.
 * Every control is tagged with the device ID and wired to mContext as its listener, so the hosting
 * context handles all user input and reads the tag to find the device. The backing list is held by
 * reference, so remove, insert and any outside change to the list take effect on the next getCount
 * and getView. The context passed in must implement the seek bar, click and checked-change
 * listener interfaces, or getView throws ClassCastException.
 */
package com.talvotra.controller.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talvotra.controller.BaseActivity;
import com.talvotra.controller.R;
import com.talvotra.unit.Device;
import com.talvotra.utils.Utility;

import java.util.List;

public class DeviceAdapter extends BaseAdapter {

	LayoutInflater mInflater;
	Context mContext;
	List<Device> lists;

	/**
	 * -1 matches no position; no method shown here reads this index.
	 */
	int mSelectedItemIndex = -1;
	boolean isScenarioMnt = false;

	public DeviceAdapter(Context context, List<Device> devList) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		lists = devList;
	}

	public DeviceAdapter setSelectItemIndex(int index) {// set the item index
		mSelectedItemIndex = index;
		return this;
	}

	public int getSelectedItemIndex() {// get the item index
		return mSelectedItemIndex;
	}

	public DeviceAdapter setIsScenarioMnt(boolean isScenarioMnt) {
		this.isScenarioMnt = isScenarioMnt;
		return this;
	}

	public void remove(Device s) {
		// List.remove(Object) drops the first element equal to the argument and does nothing if
		// there is none.
		lists.remove(s);
	}

	public void insert(Device s, int nIndex) {
		// nIndex must lie between 0 and the list size inclusive, or List.add throws
		// IndexOutOfBoundsException; later items shift up by one.
		lists.add(nIndex, s);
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
	public Device getItem(int position) {
		return lists.get(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		Device device = lists.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_device, null);
			holder = new ViewHolder();
			holder.deviceName = (TextView) convertView
					.findViewById(R.id.device_deviceName);
			holder.UUID = (TextView) convertView
					.findViewById(R.id.device_deviceUUID);

			holder.range = (LinearLayout) convertView
					.findViewById(R.id.property_type_range);
			holder.min = (ImageView) convertView.findViewById(R.id.property_min);
			holder.max = (ImageView) convertView.findViewById(R.id.property_max);
			holder.seekBar = (SeekBar) convertView.findViewById(R.id.seekbar);

			// scale the seek bar thumb to the screen density
			Bitmap bitmap = Utility.getToolIconBitmap("seek_thumb");
			float density = BaseActivity.getAppContext().getResources()
					.getDisplayMetrics().density;
			System.out.println("Density="
					+ BaseActivity.getAppContext().getResources().getDisplayMetrics().density);
			Drawable dthumb = new BitmapDrawable(BaseActivity.getAppContext().getResources(),
					Bitmap.createScaledBitmap(bitmap,
					(int) (50 * density / 1.5), (int) (50 * density / 1.5),
					true));
			holder.seekBar.setThumb(dthumb);

			holder.btn = (Button) convertView.findViewById(R.id.property_btn);
			
			holder.curtain_layout = (LinearLayout) convertView
					.findViewById(R.id.curtain_layout);
			holder.btn_curtain_open = (ImageView) convertView
					.findViewById(R.id.property_btn_open);
			holder.btn_curtain_close = (ImageView) convertView
					.findViewById(R.id.property_btn_close);
			holder.btn_curtain_stop = (ImageView) convertView
					.findViewById(R.id.property_btn_stop);
			
			holder.toggle = (ToggleButton) convertView
					.findViewById(R.id.property_toggle);
			
			holder.progressbar = (ProgressBar) convertView
					.findViewById(R.id.rf_load_progress);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The ID is kept on the holder so code holding a row view can read it back from the view's
		// tag.
		holder.deviceID = device.getDeviceID();
		
		holder.deviceName.setText(device.getDeviceName());
		
		// Visibility is set in both branches because a recycled row may still show the previous
		// device's progress state.
		if(device.getProgressbarstatus()){
			holder.progressbar.setVisibility(View.VISIBLE);
		}else{
			holder.progressbar.setVisibility(View.GONE);
		}
		
		
		// Each case sets the visibility of every control group so recycled rows lose the previous
		// type's controls. IDs 1 and 2 show only the toggle, 3 and 4 the range with seek icons,
		// 1001 the range with volume icons, 2001 the panel button, and 6, 7 and 12 the curtain
		// group.
		switch (device.getDeviceTypeID()) {
		case 1:
		case 2:
			holder.range.setVisibility(View.GONE);
			holder.btn.setVisibility(View.GONE);
			holder.curtain_layout.setVisibility(View.GONE);
			holder.toggle.setVisibility(View.VISIBLE);
			break;
		case 3:
		case 4:
			holder.range.setVisibility(View.VISIBLE);
			holder.btn.setVisibility(View.GONE);
			holder.toggle.setVisibility(View.GONE);
			holder.curtain_layout.setVisibility(View.GONE);
			holder.min.setImageBitmap(Utility.getToolIconBitmap("seek_dark"));
			holder.max.setImageBitmap(Utility.getToolIconBitmap("seek_bright"));
			break;
		case 6:
		case 7:
		case 12:
			holder.btn_curtain_open.setBackgroundDrawable(Utility.getToolIconDrawable("curtain_open"));
			holder.btn_curtain_close.setBackgroundDrawable(Utility.getToolIconDrawable("curtain_close"));
			holder.btn_curtain_stop.setBackgroundDrawable(Utility.getToolIconDrawable("curtain_stop"));
			
			holder.range.setVisibility(View.GONE);
			holder.btn.setVisibility(View.GONE);
			holder.toggle.setVisibility(View.GONE);
			holder.curtain_layout.setVisibility(View.VISIBLE);
			// When payLoad2 is 1 only stop is shown, and when it is 0 only open and close are
			// shown; any other value keeps whatever visibility the row already had.
			if (device.getPayLoad2()==1){
				holder.btn_curtain_open.setVisibility(View.INVISIBLE);
				holder.btn_curtain_close.setVisibility(View.INVISIBLE);
				holder.btn_curtain_stop.setVisibility(View.VISIBLE);
			}
			if (device.getPayLoad2()==0){
				holder.btn_curtain_open.setVisibility(View.VISIBLE);
				holder.btn_curtain_close.setVisibility(View.VISIBLE);
				holder.btn_curtain_stop.setVisibility(View.INVISIBLE);
			}
			holder.min.setImageResource(R.drawable.curtain_close_bar);
			holder.max.setImageResource(R.drawable.curtain_open_bar);
			break;
		case 1001:
			holder.range.setVisibility(View.VISIBLE);
			holder.btn.setVisibility(View.GONE);
			holder.toggle.setVisibility(View.GONE);
			holder.curtain_layout.setVisibility(View.GONE);
			holder.min.setImageResource(R.drawable.seek_mute);
			holder.max.setImageResource(R.drawable.seek_loud);
			break;
		case 2001:
			holder.range.setVisibility(View.GONE);
			holder.btn.setVisibility(View.VISIBLE);
			holder.curtain_layout.setVisibility(View.GONE);
			holder.toggle.setVisibility(View.GONE);
			holder.btn.setText(mContext.getText(R.string.irCon_Panel));
			break;
		default:
			break;
		}
		
		
		
		
		// The old listener is removed before setProgress so that loading this device's stored
		// value does not report a change to the context as if the user had moved the bar.
		holder.seekBar.setOnSeekBarChangeListener(null);
		
		// The tag carries the device ID, which the shared listener in the context needs to tell
		// rows apart.
		holder.seekBar.setTag(device.getDeviceID());
		holder.seekBar.setProgress(device.getDeviceValue());
		holder.seekBar
				.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener) mContext);

		holder.btn.setTag(device.getDeviceID());
		holder.btn.setOnClickListener((View.OnClickListener) mContext);
		
		// The curtain buttons are cleared first and then retagged and rewired, so each press
		// reaches the context with the current row's device ID.
		holder.btn_curtain_open.setOnClickListener(null);
		holder.btn_curtain_close.setOnClickListener(null);
		holder.btn_curtain_stop.setOnClickListener(null);
		
		holder.btn_curtain_open.setTag(device.getDeviceID());
		holder.btn_curtain_open.setOnClickListener((View.OnClickListener) mContext);
		holder.btn_curtain_close.setTag(device.getDeviceID());
		holder.btn_curtain_close.setOnClickListener((View.OnClickListener) mContext);
		holder.btn_curtain_stop.setTag(device.getDeviceID());
		holder.btn_curtain_stop.setOnClickListener((View.OnClickListener) mContext);


		// As with the seek bar, the listener is detached so that setChecked below does not fire a
		// checked-change event for a recycled row.
		holder.toggle.setOnCheckedChangeListener(null);
		holder.toggle.setTag(device.getDeviceID());
		// The toggle counts as on only at exactly 100; for example 99 shows it off.
		holder.toggle.setChecked(device.getDeviceValue() == 100);
		holder.min.setOnClickListener((View.OnClickListener) mContext);
		holder.min.setTag(device.getDeviceID());
		holder.max.setOnClickListener((View.OnClickListener) mContext);
		holder.max.setTag(device.getDeviceID());
		// The background image is switched by the same test as the checked state, keeping the two
		// in step.
		if (device.getDeviceValue()==100){
			holder.toggle.setBackgroundDrawable(Utility.getToolIconDrawable("toggle_btn_on"));
		}else{
			holder.toggle.setBackgroundDrawable(Utility.getToolIconDrawable("toggle_btn_off"));
		}
		
		// The listener is reattached last, so only later user taps reach the context.
		holder.toggle.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) mContext);
		return convertView;
	}

	public static class ViewHolder {
		/**
		 * Public so code outside the adapter can read the device ID from a row's tag.
		 */
		public int deviceID;

		TextView deviceName;
		TextView UUID;

		LinearLayout range;
		SeekBar seekBar;

		ImageView min;
		ImageView max;

		Button btn;

		ToggleButton toggle;
		
		ProgressBar progressbar;

		LinearLayout curtain_layout;
		ImageView btn_curtain_open;
		ImageView btn_curtain_close;
		ImageView btn_curtain_stop;
	}

}
