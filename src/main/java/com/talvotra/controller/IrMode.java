/*
 * Lets the user pick a room, then one of its type-2002 devices from the local DB, then one of that
 * device's learned IR commands. A tap on a command sends it to the home server on a worker thread.
 * The three lists are backed by lists that selectRoom and selectDevice refill, and the device
 * field holds the current device. IrRunnable reports through the updateUI handler: a start message
 * opens a progress dialog, and one reply message closes it and shows the reason if the command
 * failed. The getReply flag allows only one command in flight at a time.
 */
package com.talvotra.controller;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.talvotra.controller.adapter.DeviceNameAdapter;
import com.talvotra.controller.adapter.IrAVAdapter;
import com.talvotra.controller.adapter.RoomAdapterS;
import com.talvotra.unit.DB;
import com.talvotra.unit.Device;
import com.talvotra.unit.Ir;
import com.talvotra.unit.Room;
import com.talvotra.utils.NetworkUtility;
import com.talvotra.view.ActionBar;
import com.talvotra.view.StatusBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * The older AV remote (learned IR devices, type 2002): rooms, the room's AV devices and the device's learned IR
 * commands; a tap on a command sends it.
 */
public class IrMode extends BaseActivity {
	private static final String classTag = "IrMode";
	/**
	 * Device type passed to the DB query in selectRoom, so only these IR devices are listed.
	 */
	static final int _IR_OLD = 2002;
	static final int MESSAGE_PROGRESS_START = 2001;
	static final int MESSAGE_REPLY = 3001;

	ListView roomList;
	ListView deviceList;
	ListView irList;
	RoomAdapterS roomAdapter;
	DeviceNameAdapter deviceAdapter;
	IrAVAdapter irAdapter;
	List<Room> roomLists = new ArrayList<Room>();
	List<Device> deviceLists = new ArrayList<Device>();
	List<Ir> irLists = new ArrayList<Ir>();
	Device device;
	ProgressDialog pd;
	String firmwareInfo;
	/**
	 * False from the creation of an IrRunnable until its request returns; taps on commands are
	 * ignored meanwhile.
	 */
	boolean getReply = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.irmode);
		Log.v("SmartHome", classTag + ": onCreate()");

		status = (StatusBar) findViewById(R.id.irMode_status);
		action = (ActionBar) findViewById(R.id.irMode_action);
		// Decides which unreachable message unitUnreachable gives; an unset preference reads as
		// empty and falls to the generic control failure.
		firmwareInfo = PreferenceManager.getDefaultSharedPreferences(this).getString("firmware_info", "");

		roomList = (ListView) findViewById(R.id.irMode_roomList);
		deviceList = (ListView) findViewById(R.id.irMode_deviceList);
		irList = (ListView) findViewById(R.id.irMode_irList);
		roomList.setAdapter(roomAdapter = new RoomAdapterS(this, roomLists));
		deviceList.setAdapter(deviceAdapter = new DeviceNameAdapter(this, deviceLists));
		irList.setAdapter(irAdapter = new IrAVAdapter(this, irLists));
		roomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				selectRoom(pos);
			}
		});
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				selectDevice(pos);
			}
		});
		irList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				irAdapter.setSelectItemIndex(pos);
				irAdapter.notifyDataSetChanged();
				// device is the one selectDevice last set; the command list only fills after a
				// device is picked.
				if (getReply)
					new Thread(new IrRunnable(device.getDeviceID(), irLists.get(pos).getIrID())).start();
			}
		});

		// Preselection from the intent: a matching roomID fills deviceLists, so the deviceID extra
		// can only match a device of that room; with no room match nothing is selected.
		roomLists.addAll(DB.getInstance().getRooms());
		int roomID = getIntent().getIntExtra("roomID", -1);
		for (int i = 0; i < roomLists.size(); i++)
			if (roomLists.get(i).getRoomID() == roomID)
				selectRoom(i);
		int deviceID = getIntent().getIntExtra("deviceID", -1);
		for (int i = 0; i < deviceLists.size(); i++)
			if (deviceLists.get(i).getDeviceID() == deviceID)
				selectDevice(i);
	}

	/**
	 * Resets the device highlight and empties the command list, since both belonged to the
	 * previous room.
	 */
	void selectRoom(int pos) {
		roomAdapter.setSelectItemIndex(pos);
		roomAdapter.notifyDataSetChanged();
		deviceLists.clear();
		deviceLists.addAll(DB.getInstance().getDevicesByDeviceTypeAndRoomID(_IR_OLD, roomLists.get(pos).getRoomID()));
		deviceAdapter.setSelectItemIndex(-1);
		deviceAdapter.notifyDataSetChanged();
		irLists.clear();
		irAdapter.notifyDataSetChanged();
	}

	/**
	 * Loads the chosen device's learned commands and clears any highlighted command.
	 */
	void selectDevice(int pos) {
		device = deviceLists.get(pos);
		deviceAdapter.setSelectItemIndex(pos);
		deviceAdapter.notifyDataSetChanged();
		irLists.clear();
		irLists.addAll(DB.getInstance().getIrsByDeviceId(device.getDeviceID()));
		irAdapter.setSelectItemIndex(-1);
		irAdapter.notifyDataSetChanged();
	}

	/** Shows the progress dialog (MESSAGE_PROGRESS_START), or closes it on the reply (MESSAGE_REPLY, obj: the fail message or null). */
	Handler updateUI = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.v("SmartHome", classTag + ": updateUI() @ " + msg.what);
			// Messages can arrive after the screen was closed; showing or dismissing a dialog is
			// then skipped.
			if (isFinishing())
				return;
			if (msg.what == MESSAGE_PROGRESS_START) {
				pd = ProgressDialog.show(IrMode.this, "", getString(R.string.ir_emit_load), true, false);
			} else {
				// The start message is sent first from the same thread and the handler keeps their
				// order, so pd is set by now; a null obj means success and shows no message.
				pd.dismiss();
				if (msg.obj != null)
					Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Maps firmware_info to the message for an unreachable unit: cloud and project have their own,
	 * anything else gets the generic failure.
	 */
	int unitUnreachable() {
		if (firmwareInfo.equals("cloud"))
			return R.string.unit_unreachable_cloud;
		if (firmwareInfo.equals("project"))
			return R.string.unit_unreachable_project;
		return R.string.control_fail;
	}

	public class IrRunnable implements Runnable {
		private final int deviceID;
		private final int irID;

		public IrRunnable(int deviceID, int irID) {
			this.deviceID = deviceID;
			this.irID = irID;
			// Cleared here, on the UI thread that creates the runnable, so a second tap right away
			// is already blocked.
			getReply = false;
		}

		public void run() {
			updateUI.sendEmptyMessage(MESSAGE_PROGRESS_START);
			String servlets = "https://" + NetworkUtility.getHAServerInstance().getHAServerIP() + "/cloud/servlet/";
			String reply = NetworkUtility.getHAServerInstance().getTextDataByURLWithSessionIDAndAutoLogin(
					servlets + "CarrotControlServlet?action=control&deviceid=" + deviceID + "&value=" + irID, NetworkUtility.CONNECTION_TIMEOUT, NetworkUtility.READ_TIMEOUT);
			// Set before the reply is parsed, so a parse failure below still unblocks sending.
			getReply = true;
			try {
				int reason;
				if (reply == null) {
					// no reply: check whether the server itself is reachable
					String time = NetworkUtility.getHAServerInstance().getTextDataByURLWithSessionIDAndAutoLogin(servlets
							+ "time?action=getcurrenttime&country=" + Calendar.getInstance().getTimeZone().getID(), NetworkUtility.CONNECTION_TIMEOUT, NetworkUtility.READ_TIMEOUT);
					// A null time reply means the server is not answering at all; otherwise the
					// server is up and the failure is put on the unit.
					reason = time == null ? R.string.lost_network : unitUnreachable();
				} else {
					JSONObject json = new JSONObject(reply);
					// Any result other than fail counts as success, including an unknown one.
					if (!json.getString("result").equals("fail")) {
						updateUI.sendEmptyMessage(MESSAGE_REPLY);
						return;
					}
					String text = json.getString("reason");
					// The server's reason text is matched by substring; a text matching none of
					// these is shown as the unit being unreachable.
					if (text.contains("Device is unreachable"))
						reason = R.string.dev_unreachable;
					else if (text.contains("No this device"))
						reason = R.string.data_outdated;
					else if (text.contains("Missing IR sender id"))
						reason = R.string.unlink_irrepeater;
					else
						reason = unitUnreachable();
				}
				updateUI.obtainMessage(MESSAGE_REPLY, getString(reason)).sendToTarget();
			} catch (Exception e) {
				// A reply that is not JSON, or that lacks result or reason, ends here as a generic
				// control failure.
				e.printStackTrace();
				updateUI.obtainMessage(MESSAGE_REPLY, getString(R.string.control_fail)).sendToTarget();
			}
		}
	}
}
