/*
 * An activity that lists the rooms and, for the selected room, the devices of the type passed in
 * the intent, and sends control commands for them. Seek bar, button and toggle callbacks update a
 * Device and start a RoomModeRunnable thread, which calls the control servlet and reports back by
 * posting messages to the updateUI handler. For lights, a DeviceStatusGetter polls status about
 * every five seconds and the handler copies the polled values back unless the user is touching the
 * screen or has just sent a control. The getReply flag allows only one control request at a time,
 * and an idle timer closes the screen after a minute without touches.
 */
package com.talvotra.controller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.talvotra.controller.adapter.DeviceAdapter;
import com.talvotra.controller.adapter.RoomAdapterL;
import com.talvotra.unit.DB;
import com.talvotra.unit.Device;
import com.talvotra.unit.Room;
import com.talvotra.utils.NetworkUtility;
import com.talvotra.utils.Utility;
import com.talvotra.view.ActionBar;
import com.talvotra.view.StatusBar;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoomMode extends BaseActivity implements 
					SeekBar.OnSeekBarChangeListener,
                    View.OnClickListener,
                    CompoundButton.OnCheckedChangeListener
					{
	private static final String classTag = "RoomMode";
	/**
	 * Read from the intent, with 0 as the default; it is part of the dimmer_last_value preference
	 * key, so remembered values are kept per account and per device.
	 */
	int accountid;

	DragSortListView roomList;
	DragSortListView deviceList;
	
	RoomAdapterL roomAdapter;
	DeviceAdapter deviceAdapter;
		
	Room room;
	Device device;
	long lastRfidTime = 0;

	
	/**
	 * The adapters are built over these same list instances, and the load methods clear and refill
	 * them in place, so notifyDataSetChanged is all the adapters need.
	 */
	List<Room> roomLists = new ArrayList<Room>();
	List<Device> deviceLists = new ArrayList<Device>();
	boolean listDirty_room = false;
	boolean listDirty_device = false;

	/**
	 * Used both as the delay between status polls and as the quiet window after a user control
	 * during which polled values are not applied.
	 */
	private static final int STATUS_POLLING_INTEVAL = 5000;    
	/**
	 * 60000 ms; dispatchTouchEvent reschedules MESSAGE_IDLE_TIMEOUT on every touch, so the
	 * activity finishes only after a full minute with no touches.
	 */
	private static final int IDLE_TIMEOUT = 1000 * 60;
	private final int MESSAGE_FINISH_READ_STATUS = 1001;
	private final int MESSAGE_GETSTATUS_FAIL = 5001;
	private final int MESSAGE_GET_ALL_DEVICE_STATUS = 2001;
	private final int MESSAGE_IDLE_TIMEOUT = 3001;
	private final int MESSAGE_FAIL_REASON = 4001;
	private final int MESSAGE_SUCCESS_CONTROL = 6001;
	private final int MESSAGE_PROGRESS_START = 7001;

	/**
	 * The poller currently running; it is replaced on each MESSAGE_GET_ALL_DEVICE_STATUS, and the
	 * old one is flagged terminated so that it posts no success message.
	 */
	private DeviceStatusGetter mDeviceStatusGetter;
	private ProgressDialog pd;
	/**
	 * Shown only for the first status load of a room and set to null once dismissed, so later
	 * polls run without a dialog.
	 */
	private ProgressDialog pd_getstatus;
	/**
	 * True while no control request is outstanding. The RoomModeRunnable constructor clears it,
	 * and every control path checks it first, so a control made while a reply is pending changes
	 * local state but sends nothing.
	 */
	boolean getReply = true;
	/**
	 * Holds the last MotionEvent action; poll results are applied only while it equals ACTION_UP,
	 * so a value the user is still dragging is not overwritten.
	 */
	private int mLatestTouchSatus = MotionEvent.ACTION_UP;
	private long lastControlTime = 0;
	private String serveletUrl;
	
	/**
	 * Written by the worker threads before they post MESSAGE_FAIL_REASON or
	 * MESSAGE_GETSTATUS_FAIL; the handler reads it to show the message.
	 */
	public String replyReason;
	
	/**
	 * The value "cloud" or "project" picks which unreachable message is shown; any other value,
	 * including the empty default, gives control_fail.
	 */
	String firmwareinfo = "";
	/**
	 * "Light" or "Curtain" is queried by type name, "Ir_device" by type ID 2001, and for lights
	 * status polling also starts.
	 */
	String deviceType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.roommode);

		Log.v("SmartHome", classTag + ": onCreate()");
		
		deviceType = getIntent().getStringExtra("deviceType");
		accountid = getIntent().getIntExtra("accountid", 0);
		
		status = (StatusBar)findViewById(R.id.roomMode_status);
		action = (ActionBar)findViewById(R.id.roomMode_action);
		
		SharedPreferences preferences =  PreferenceManager.getDefaultSharedPreferences(RoomMode.this);
		firmwareinfo = preferences.getString("firmware_info", "");

		roomList = (DragSortListView)findViewById(R.id.roomMode_roomList);
		deviceList = (DragSortListView)findViewById(R.id.roomMode_deviceList);
		roomList.setDragEnabled(false);
		deviceList.setDragEnabled(false);
		
		roomList.setDropListener(onDrop_room);
		deviceList.setDropListener(onDrop_device);
		
		roomList.setAdapter(roomAdapter = new RoomAdapterL(this, roomLists));
		// Selecting a room stores it in room, reloads that room's devices and moves the highlight
		// to the tapped row.
		roomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)	{
				room = roomLists.get(pos);
				loadRoomDeviceList();
				roomAdapter.setSelectItemIndex(pos);
				roomAdapter.notifyDataSetChanged();
			}
		});
		
		deviceList.setAdapter(deviceAdapter = new DeviceAdapter(this, deviceLists));
		
	}
	
	@Override
	public void onStart()	{
		super.onStart();
		Log.v("SmartHome", classTag + ": onStart()");
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		loadRoomList();
		// A simulated click on row 0 selects the first room, which loads its devices and, for
		// lights, starts polling; with no rooms, no room is selected.
		if(roomLists.size() > 0)
			roomList.performItemClick(null, 0, 0);
		
		updateUI.sendEmptyMessageDelayed(MESSAGE_IDLE_TIMEOUT, IDLE_TIMEOUT);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stops the poll chain and the idle timer. The running poller is only flagged, so a
		// request already in flight still finishes but posts no success message.
		updateUI.removeMessages(MESSAGE_GET_ALL_DEVICE_STATUS);
		updateUI.removeMessages(MESSAGE_IDLE_TIMEOUT);
		if (mDeviceStatusGetter != null)
			mDeviceStatusGetter.isTerminated = true;
		
		// Dismissing pd and resetting getReply here lets a new control start after resuming, even
		// if the earlier reply has not arrived.
		if(pd != null)	{
			pd.dismiss();
			getReply = true;
		}
	}

	/**
	 * Moves the dropped room and shifts the highlight so it stays on the same room. With highlight
	 * 2: moving row 4 to row 1 pushes rows 1 to 3 down, so the highlight becomes 3. Moving row 0
	 * to row 3 pulls them up, so it becomes 1. Moving row 2 itself makes the highlight follow to
	 * the target row.
	 */
	private DragSortListView.DropListener onDrop_room = new DragSortListView.DropListener() {
		@Override
		public void drop(int form, int to) {
			if (form != to) {
				Log.d("DSLV", "Selected item from " +form+ " to " + to);
				
				Room item = roomAdapter.getItem(form);
				roomAdapter.remove(item);
				roomAdapter.insert(item, to);
				roomAdapter.notifyDataSetChanged();
				
				int prevHighlight = roomAdapter.getSelectedItemIndex();
				listDirty_room = true;
				
				if (form > prevHighlight && to <= prevHighlight) {
					roomAdapter.setSelectItemIndex(prevHighlight + 1);
				} else if (form < prevHighlight && to >= prevHighlight) {
					roomAdapter.setSelectItemIndex(prevHighlight - 1);
				} else if (form == prevHighlight) {
					roomAdapter.setSelectItemIndex(to);
				}
			}
		}
	};
	
	/**
	 * Applies the same highlight rules as onDrop_room, for the device list.
	 */
	private DragSortListView.DropListener onDrop_device = new DragSortListView.DropListener() {
		@Override
		public void drop(int form, int to) {
			if (form != to) {
				Log.d("DSLV", "Selected item from " +form+ " to " + to);
				
				Device item = deviceAdapter.getItem(form);
				deviceAdapter.remove(item);
				deviceAdapter.insert(item, to);
				deviceAdapter.notifyDataSetChanged();
				
				int prevHighlight = deviceAdapter.getSelectedItemIndex();
				listDirty_device = true;
				
				if (form > prevHighlight && to <= prevHighlight) {
					deviceAdapter.setSelectItemIndex(prevHighlight + 1);
				} else if (form < prevHighlight && to >= prevHighlight) {
					deviceAdapter.setSelectItemIndex(prevHighlight - 1);
				} else if (form == prevHighlight) {
					deviceAdapter.setSelectItemIndex(to);
				}
			}
		}
	};

	
	public void loadRoomList()	{
		Log.v("SmartHome", classTag + ": loadRoomList()");

		roomLists.clear();
		roomLists.addAll(DB.getInstance().getRooms());
		roomAdapter.notifyDataSetChanged();
	}


	/**
	 * Device types other than the three handled here leave the device list empty after the clear.
	 */
	public void loadRoomDeviceList()	{
		Log.v("SmartHome", classTag + ": loadRoomDeviceList()");
		
		deviceLists.clear();
		if (deviceType.equals("Light") || deviceType.equals("Curtain"))
			deviceLists.addAll(DB.getInstance().getDevicesByDeviceTypeAndRoomID(deviceType, room.getRoomID()));
		else if (deviceType.equals("Ir_device"))
			deviceLists.addAll(DB.getInstance().getDevicesByDeviceTypeAndRoomID(2001, room.getRoomID()));
		deviceAdapter.notifyDataSetChanged();
		
		// The dialog is created only if none is showing. Removing any queued poll before sending a
		// new one keeps a single poll chain when rooms are switched.
		if (deviceType.equals("Light") && deviceLists.size() > 0) {
			//show a progress dialog and start polling the light status
	    	   if (pd_getstatus == null) {
	    		   pd_getstatus = ProgressDialog.show(RoomMode.this, 
								  getString(R.string.getStatus), 
								  getString(R.string.Load), true, false);
	    	   }
			updateUI.removeMessages(MESSAGE_GET_ALL_DEVICE_STATUS);
			updateUI.sendEmptyMessage(MESSAGE_GET_ALL_DEVICE_STATUS);
		}
			
		
	}
	
	/**
	 * Row views carry the device ID as an Integer tag, and the handler passes an autoboxed int.
	 * The scan is linear and returns null when no device in the current list has that ID.
	 */
	public Device getDeviceFromDeviceList(Object obj) {
		int deviceID= (Integer)obj;
		for (Device d : deviceLists)
			if (d.getDeviceID()==deviceID)
				return d;
		return null;
	}
	
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		Log.v("SmartHome", classTag + ": onStartTrackingTouch");
		
	}
	
	 /**
	  * Stores the released position as the device value and writes it to the DB. Only types 3 and
	  * 4 also remember the value and send it; RoomModeRunnable hex-encodes it, so 40 is sent as
	  * "28". Other types change only locally.
	  */
	 public void onStopTrackingTouch(SeekBar seekBar) {
		lastControlTime = System.currentTimeMillis();
		Device device = getDeviceFromDeviceList(seekBar.getTag());
		device.setDeviceValue(seekBar.getProgress());
		DB.getInstance().updateDeviceValue(device.getDeviceID(), device.getDeviceValue());		
		switch (device.getDeviceTypeID()) {
		case 3:
		case 4:
			//save the last value
			System.out.println("device.getDeviceValue()="+device.getDeviceValue());
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RoomMode.this);
			prefs.edit().putInt("dimmer_last_value_id_"+accountid+"_"+device.getDeviceID(), device.getDeviceValue()).commit();
			if(getReply)	{
				pd = ProgressDialog.show(RoomMode.this, "", getString(R.string.room_control_controlling), true, false);
				deviceAdapter.notifyDataSetChanged();
				new Thread(new RoomModeRunnable(device, device.getDeviceID(), device.getDeviceValue())).start();
			}
			break;
		}

		Log.v("SmartHome", classTag + ": onStopTrackingTouch @ " + device.getDeviceName() + " = " + device.getDeviceValue() );
	 }

	public void onClick(View v) {
		lastControlTime = System.currentTimeMillis();
		Device device = getDeviceFromDeviceList(v.getTag());

		deviceAdapter.notifyDataSetChanged();
		Log.v("SmartHome", classTag + ": onClick @ " + device.getDeviceName());

		switch (device.getDeviceTypeID())	{
		case 3:
		case 4:
			// The value is first restored from the remembered preference, which defaults to 100,
			// and a stored 0 is also turned into 100. For example, with 40 remembered, the max
			// button sends 40 and the min button sends 0.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RoomMode.this);
			int lastValue = prefs.getInt("dimmer_last_value_id_"+accountid+"_"+device.getDeviceID(), 100);
			if(lastValue != 0)
				device.setDeviceValue(lastValue);
			else
				device.setDeviceValue(100);
			if(v.getId() == R.id.property_min)	{
				device.setDeviceValue(0);				
				if(getReply)	{
					pd = ProgressDialog.show(RoomMode.this, "", getString(R.string.room_control_controlling), true, false);
					deviceAdapter.notifyDataSetChanged();
					new Thread(new RoomModeRunnable(device, device.getDeviceID(), 0)).start();
				}
			}else if(v.getId() == R.id.property_max)	{
				if(getReply)	{
				pd = ProgressDialog.show(RoomMode.this, "", getString(R.string.room_control_controlling), true, false);
				deviceAdapter.notifyDataSetChanged();
				new Thread(new RoomModeRunnable(device, device.getDeviceID(), device.getDeviceValue())).start();
				}
			}
			break;
		case 6:
		case 7:
		case 12:
			// payLoad2: 0 = stopped, 1 = opening/closing in progress
			if(v.getId() == R.id.property_btn_open)	{
				if(device.getPayLoad2() == 0)	{
					if(getReply)	{
						pd = ProgressDialog.show(RoomMode.this, "", getString(R.string.room_control_controlling), true, false);
						deviceAdapter.notifyDataSetChanged();
						new Thread(new RoomModeRunnable(device, device.getDeviceID(), 100)).start();
					}
					device.setPayLoad2(1);      
				}
			}else if(v.getId() == R.id.property_btn_close){
				if(device.getPayLoad2() == 0)	{
					if(getReply)	{
						pd = ProgressDialog.show(RoomMode.this, "", getString(R.string.room_control_controlling), true, false);
						deviceAdapter.notifyDataSetChanged();
						new Thread(new RoomModeRunnable(device, device.getDeviceID(), 0)).start();
					}
					device.setPayLoad2(1);
				}
			}else if(v.getId() == R.id.property_btn_stop)	{
				if(getReply)	{
					pd = ProgressDialog.show(RoomMode.this, "", getString(R.string.room_control_controlling), true, false);
					deviceAdapter.notifyDataSetChanged();
					new Thread(new RoomModeRunnable(device, device.getDeviceID(), 255)).start();
				}
				device.setPayLoad2(0);
			}
			break;
		case 2001:
			// The IR device type sends no request from here and instead opens AirConMode with the
			// device ID and the selected room's ID.
			startActivity(new Intent(this, AirConMode.class).putExtra("deviceID", device.getDeviceID()).putExtra("roomID", room.getRoomID()));
			break;
		}
	}

	/**
	 * A toggle maps checked to 100 and unchecked to 0, swaps the background and saves the value to
	 * the DB; only types 1 and 2 send a request.
	 */
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		lastControlTime = System.currentTimeMillis();
		Device device = getDeviceFromDeviceList(v.getTag());
		device.setDeviceValue(isChecked ? 100 : 0);
		if (isChecked)
			v.setBackgroundDrawable(Utility.getToolIconDrawable("toggle_btn_on"));
		else
			v.setBackgroundDrawable(Utility.getToolIconDrawable("toggle_btn_off"));
		DB.getInstance().updateDeviceValue(device.getDeviceID(), device.getDeviceValue());
		Log.v("SmartHome", classTag + ": onCheckedchange @ " + device.getDeviceName() + "=" + device.getDeviceValue());

		switch (device.getDeviceTypeID())	{
		case 1:
		case 2:
			if(getReply)	{
				pd = ProgressDialog.show(RoomMode.this, "", getString(R.string.room_control_controlling), true, false);
				deviceAdapter.notifyDataSetChanged();
				new Thread(new RoomModeRunnable(device, device.getDeviceID(), device.getDeviceValue())).start();
			}
			break;
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		
		// every touch restarts the idle timeout
		mLatestTouchSatus = ev.getAction();
		updateUI.removeMessages(MESSAGE_IDLE_TIMEOUT);
		updateUI.sendEmptyMessageDelayed(MESSAGE_IDLE_TIMEOUT, IDLE_TIMEOUT);
		
		return false;
	}
	
	/**
	 * Messages posted from the worker threads are handled here, and all handling is skipped once
	 * the activity is finishing.
	 */
	Handler updateUI = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.v("SmartHome", classTag + ": updateUI() @ " + msg.what);
			if (!isFinishing())
				switch (msg.what) 	{
				// After a poll, the first-load dialog is dismissed. If the finger is up and the
				// last control was more than 5000 ms ago, polled values are copied onto the
				// matching devices by ID. For a control at t=0 and a poll finishing at t=3000, the
				// values are skipped. While a finger is down, this message is retried every
				// second, so the next poll is delayed until the finger is lifted.
				case MESSAGE_FINISH_READ_STATUS:
					if (pd_getstatus != null) {
						pd_getstatus.dismiss();
						getReply = true;
						pd_getstatus = null;
					}
					if (mLatestTouchSatus == MotionEvent.ACTION_UP) {
						if (System.currentTimeMillis() - lastControlTime > STATUS_POLLING_INTEVAL) {
							List<Device> updatedList = mDeviceStatusGetter.getLocalDeviceList();
							for (int i = 0; i< updatedList.size(); i++) {
								Device updatedDevice = updatedList.get(i);
								Device currentDevice = getDeviceFromDeviceList(updatedDevice.getDeviceID());
								if (currentDevice != null)
									currentDevice.setDeviceValue(updatedDevice.getDeviceValue());
							}
						    deviceAdapter.notifyDataSetChanged();
						}	
						updateUI.sendEmptyMessageDelayed(MESSAGE_GET_ALL_DEVICE_STATUS, STATUS_POLLING_INTEVAL);
					} else {
						updateUI.sendEmptyMessageDelayed(MESSAGE_FINISH_READ_STATUS, 1000);
					}
					break;
				case MESSAGE_GET_ALL_DEVICE_STATUS:
					// Flags any previous poller so it stops reporting, then starts a new one from
					// a snapshot of the current device list.
					if (mDeviceStatusGetter != null) 
						mDeviceStatusGetter.isTerminated = true;
					mDeviceStatusGetter = new DeviceStatusGetter(deviceLists);
					new Thread(mDeviceStatusGetter).start();
					break;
				case MESSAGE_IDLE_TIMEOUT:
					finish();
					break;
				// Re-enables controls and redraws the list so the rows match the local device
				// values again, then shows the failure text.
				case MESSAGE_FAIL_REASON:
					if(pd != null)
						pd.dismiss();
					getReply = true;
					deviceAdapter.notifyDataSetChanged();
					Toast.makeText(getApplicationContext(), replyReason, Toast.LENGTH_SHORT).show();
					break;
				case MESSAGE_GETSTATUS_FAIL:
					// The dialog cannot be cancelled, and its OK button closes the activity.
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(RoomMode.this);
					dialogBuilder.setMessage(replyReason);
					dialogBuilder.setCancelable(false);
					dialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
					dialogBuilder.create().show();
					break;
				case MESSAGE_SUCCESS_CONTROL:
					if(pd != null)	{
						pd.dismiss();
						getReply = true;
					}
					deviceAdapter.notifyDataSetChanged();
					break;
				case MESSAGE_PROGRESS_START:
					pd = ProgressDialog.show(RoomMode.this, "", getString(R.string.room_control_controlling), true, false);
					deviceAdapter.notifyDataSetChanged();
					break;
				}
		}
	};
	
	/**
	 * Sends one control request. The constructor runs on the UI thread and clears getReply, so the
	 * flag is already false before the thread starts. The value is sent as uppercase hex, so 100
	 * becomes "64".
	 */
	public class RoomModeRunnable implements Runnable {
		private Device dev;
		private int devValue;
		private String value;
		private String deviceid;

		public RoomModeRunnable(Device device, int id, int value) {
			this.devValue = value;
			this.value = Integer.toHexString(value).toUpperCase();
			this.deviceid = Integer.toString(id);
			this.dev = device;			
			getReply = false;
		}

		public void run() {			
			replyReason = "";
			
			String url = "https://" + NetworkUtility.getHAServerInstance().getHAServerIP() + "/cloud/servlet/CarrotControlServlet?action=control&deviceid=" + deviceid + "&value=" + value;
			String reply = NetworkUtility.getHAServerInstance().getTextDataByURLWithSessionIDAndAutoLogin(url, NetworkUtility.CONNECTION_TIMEOUT, NetworkUtility.READ_TIMEOUT);
			// The flag is set back from the worker thread as soon as any reply or null comes back,
			// before the result is parsed.
			getReply = true;

			// A "fail" result maps its reason to a localized message: an unreachable device, a
			// missing device shown as outdated data, and otherwise the firmware-based message. Any
			// other result counts as success, and a parse error gives control_fail.
			if(reply != null)	{
				try	{
					JSONObject json = new JSONObject(reply);
					if(json.getString("result").equals("fail"))	{
						replyReason = json.getString("reason");
						if(replyReason.contains("Device is unreachable"))	{
								replyReason = getString(R.string.dev_unreachable);
					}else if(replyReason.contains("No this device"))	{
						replyReason = getString(R.string.data_outdated);
				}else{
					if(firmwareinfo.equals("cloud"))
						replyReason = getString(R.string.unit_unreachable_cloud);
					else if(firmwareinfo.equals("project"))
						replyReason = getString(R.string.unit_unreachable_project);
					else{
						replyReason = getString(R.string.control_fail);
					}
				}
				updateUI.sendEmptyMessage(MESSAGE_FAIL_REASON);
					}else	{
						updateUI.sendEmptyMessage(MESSAGE_SUCCESS_CONTROL);
					}
				}catch(Exception e)	{
					e.printStackTrace();
					replyReason = getString(R.string.control_fail);
					updateUI.sendEmptyMessage(MESSAGE_FAIL_REASON);
				}
			}else{//connect fail
				// With no reply, a second request to the time servlet separates two cases: no
				// reply to it either means the network is lost, and a reply gives the
				// firmware-based unreachable message.
				String urlservelet = "https://"+NetworkUtility.getHAServerInstance().getHAServerIP()+"/cloud/servlet/time?action=getcurrenttime&country=" + Calendar.getInstance().getTimeZone().getID();
				String replyvalue = NetworkUtility.getHAServerInstance().getTextDataByURLWithSessionIDAndAutoLogin(urlservelet, NetworkUtility.CONNECTION_TIMEOUT, NetworkUtility.READ_TIMEOUT);
				if (replyvalue==null){
					replyReason = getString(R.string.lost_network);
				}else if(firmwareinfo.equals("cloud"))
					replyReason = getString(R.string.unit_unreachable_cloud);
				else if(firmwareinfo.equals("project"))
					replyReason = getString(R.string.unit_unreachable_project);
				else{
					replyReason = getString(R.string.control_fail);
				}
				updateUI.sendEmptyMessage(MESSAGE_FAIL_REASON);
			}
	 }
	}
	
	/**
	 * Works on copies that hold only the ID and value, so the worker thread writes to its own
	 * objects and never to the adapter's devices; the handler copies the values across afterwards.
	 */
	public class DeviceStatusGetter implements Runnable {
		/**
		 * Set from the UI thread; it is checked only before posting the success message and before
		 * rescheduling after a failure.
		 */
		private boolean isTerminated = false;
		List<Device> localDeviceList = new ArrayList<Device>();
		
		public DeviceStatusGetter(List<Device> list) {
			for (Device d : list) {
				Device newD = new Device();
				newD.setDeviceValue(d.getDeviceValue());
				newD.setDeviceID(d.getDeviceID());
				localDeviceList.add(newD);
			}
		}
		
		public List<Device> getLocalDeviceList() {
			return localDeviceList;
		}
		
	    public void run() {
	        getAllDeviceStatus();
	    }
	    
	    public void getAllDeviceStatus() {
	    	// Stored in an activity field rather than a local, so each poller overwrites the same
	    	// field.
	    	serveletUrl = "https://"+ NetworkUtility.getHAServerInstance().getHAServerIP() + "/cloud/servlet/CarrotControlServlet?action=getlightstatus";
	    	String reply;
			try {
				reply = NetworkUtility.getHAServerInstance().getTextDataByURLWithSessionIDAndAutoLogin(serveletUrl, NetworkUtility.CONNECTION_TIMEOUT, NetworkUtility.READ_TIMEOUT);
		    	// The reply must be a JSON object with a "devices" array whose entries hold
		    	// "deviceid" and "value" strings. Values are parsed as hex, so "32" becomes 50,
		    	// and entries whose value equals "FF" keep the previous value.
		    	JSONArray statusArray = new JSONObject(reply).getJSONArray("devices");
		    	for (int i=0; i< statusArray.length(); i++) {

		    		JSONObject status=statusArray.getJSONObject(i);
					for (Device d : localDeviceList)
						if ((d.getDeviceID()==Integer.parseInt(status.getString("deviceid")))) {
							if (!status.getString("value").equals("FF")) {
								System.out.println("d.getDeviceTypeID()="+d.getDeviceTypeID());
								d.setDeviceValue(Integer.parseInt(status.getString("value"), 16));
								//save the last non-zero dimmer value
								int dTypeID = DB.getInstance().getDeviceByID(d.getDeviceID()).getDeviceTypeID();
								if (dTypeID == 3 || dTypeID == 4) {
									System.out.println("device value="+d.getDeviceValue());
									if(d.getDeviceValue() != 0)	{
									
									SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RoomMode.this);
									prefs.edit().putInt("dimmer_last_value_id_"+accountid+"_"+d.getDeviceID(), d.getDeviceValue()).commit();
									}
								}
								// Stops scanning the copies after the first one with a matching
								// ID.
								break;
							}
						}
		    	}
		    	
		    	if (!isTerminated)
		    		updateUI.sendEmptyMessage(MESSAGE_FINISH_READ_STATUS);
			} catch (Exception e) {
				// A null reply, bad JSON or a bad number lands here. During the first load, while
				// its dialog is showing, this shows the blocking failure dialog that closes the
				// screen. Once that dialog is gone, the poll is silently retried after 5000 ms
				// unless this poller was terminated.
				if (pd_getstatus != null)	{
					if(pd_getstatus.isShowing())	{
						pd_getstatus.dismiss();
						getReply = true;
						pd_getstatus = null;
						
						if (firmwareinfo.equals("cloud"))
							replyReason = getString(R.string.unit_unreachable_cloud);
						else if (firmwareinfo.equals("project"))
							replyReason = getString(R.string.unit_unreachable_project);
						else
							replyReason = getString(R.string.control_fail);
						
						updateUI.sendEmptyMessage(MESSAGE_GETSTATUS_FAIL);
					}
				} else if (!isTerminated)
					updateUI.sendEmptyMessageDelayed(MESSAGE_GET_ALL_DEVICE_STATUS, STATUS_POLLING_INTEVAL);
				e.printStackTrace();
			}

	    }
	}
}
