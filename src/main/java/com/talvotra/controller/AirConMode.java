/*
 * Lets the user build an air-conditioner infrared command by choosing a mode, then a temperature,
 * then a fan speed. Each list keeps only the values that appear, by substring, in the names of the
 * IR codes stored for the device. The id of the matching IR code is then sent to the home
 * automation server over HTTPS. Choices cascade: a new mode rebuilds the temperature and speed
 * lists and clears the later choices, and a new temperature rebuilds the speed list. Background
 * threads do all network work and post results to the updateUI Handler. That Handler shows
 * progress and errors and, when a status row is shown, polls the device status every 5 seconds
 * from onResume until onPause.
 */
package com.talvotra.controller;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvotra.config.ProjectSettingsInterface;
import com.talvotra.controller.adapter.AirConModeAdapter;
import com.talvotra.controller.adapter.AirConSpeedAdapter;
import com.talvotra.controller.adapter.AirConTemperatureAdapter;
import com.talvotra.unit.DB;
import com.talvotra.unit.Device;
import com.talvotra.unit.Ir;
import com.talvotra.utils.NetworkUtility;
import com.talvotra.utils.Utility;
import com.talvotra.view.ActionBar;
import com.talvotra.view.StatusBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AirConMode extends BaseActivity {
    private static final String classTag = "AirConMode";
    // control
    public String[] MODE_EN;
    /**
     * Filled in onCreate from the application's IR information map; the order of MODE_EN lines up
     * with the indices of SPEEDSTATUS and TEMPERATURESTATUS.
     */
    public String[] SPEED_EN;
    AirConModeAdapter modeAdapter;
    AirConTemperatureAdapter tempAdapter;
    AirConSpeedAdapter speedAdapter;
    int roomID;

    /**
     * IR codes stored for this device, reloaded on each onStart; every list below is filtered by
     * substring matches against these names.
     */
    List<Ir> irLists = new ArrayList<Ir>();
    /**
     * Every entry carries a trailing "_" that marks it selectable; it is stripped before matching,
     * so "X_" becomes the key "X".
     */
    List<String> modeLists = new ArrayList<String>();// english version for function use
    List<String> modeLists_mlanguage = new ArrayList<String>();// multiple language version for UI display
    List<String> tempLists = new ArrayList<String>();// for UI display,not use multiple language
    List<String> speedLists = new ArrayList<String>();// english version for function use
    List<String> speedLists_mlanguage = new ArrayList<String>();// multiple language version for UI display

    Device device;

    ListView modeList;
    ListView tempList;
    ListView speedList;

    /**
     * Current choices without the "_" suffix; null means not chosen yet, and choosing an earlier
     * level resets the later ones to null.
     */
    String irMode, irTemp, irSpeed;
    ProgressDialog pd;
    /**
     * Indexed like MODE_EN; true means that mode needs a speed or a temperature chosen before
     * onMenuClicked will send.
     */
    public boolean[] SPEEDSTATUS, TEMPERATURESTATUS;

    /**
     * Written by a worker thread just before it posts MESSAGE_FAIL_REASON, then read by the
     * handler for the toast.
     */
    String replyReason;
    // add for unit status

    TextView airConStatusLabel;
    TextView airConStatus;
    TextView airConname;
    /**
     * Codes for updateUI; each worker thread sets a shared field first and then posts the code
     * that reads it.
     */
    private final int MESSAGE_REFRESH_STATUS = 1001;
    private final int MESSAGE_GET_STATUS = 2001;
    private final int MESSAGE_PROGRESS_START = 3001;
    private final int MESSAGE_FAIL_REASON = 4001;
    private final int MESSAGE_SUCCESS_EMIT = 5001;
    /**
     * Set by the polling thread before MESSAGE_REFRESH_STATUS; "on" and "off" get their own texts,
     * and any other value is shown as unreachable.
     */
    String airConStatusValue;
    /**
     * True while no send is in flight; IrRunnable clears it in its constructor and sets it again
     * once the server replies.
     */
    boolean getReply = true;
    ProgressBar progressBar;
    /**
     * "cloud" or "project" picks which unit-unreachable message a failed send shows; any other
     * value falls back to the generic failure text.
     */
    String firmwareInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.airconmode);
        ProjectSettingsInterface pi = (ProjectSettingsInterface) getApplicationContext();
        MODE_EN = (String[]) pi.getIRInformationMap().get("mode_en");
        SPEED_EN = (String[]) pi.getIRInformationMap().get("speed_en");
        SPEEDSTATUS = (boolean[]) pi.getIRInformationMap().get("speedstatus");
        TEMPERATURESTATUS = (boolean[]) pi.getIRInformationMap().get("temperaturestatus");
        firmwareInfo = PreferenceManager.getDefaultSharedPreferences(this).getString("firmware_info", "");

        // init
        Log.v("SmartHome", classTag + ": onCreate()");
        // The device id comes from the intent extra "deviceID", with -1 as the default when the
        // extra is absent.
        device = DB.getInstance().getDeviceByID(getIntent().getIntExtra("deviceID", -1));
        roomID = getIntent().getIntExtra("roomID", -1);
        status = (StatusBar) findViewById(R.id.airconMode_status);
        action = (ActionBar) findViewById(R.id.airconMode_action);
        modeList = (ListView) findViewById(R.id.airconMode_modeList);
        tempList = (ListView) findViewById(R.id.airconMode_temperatureList);
        speedList = (ListView) findViewById(R.id.airconMode_speedList);
        airConname = (TextView) findViewById(R.id.aircon_name);
        airConname.setText(device.getDeviceName());
        airConStatus = (TextView) findViewById(R.id.aircon_status);
        airConStatusLabel = (TextView) findViewById(R.id.aircon_status_label);

        // control
        modeList.setAdapter(modeAdapter = new AirConModeAdapter(this, modeLists_mlanguage));
        modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String mode = modeLists.get(position);
                // genModeList appends "_" to every entry it adds, so every mode it lists can be
                // picked.
                if (mode.contains("_")) {// can be selected
                    irMode = mode.replace("_", "");
                    irTemp = null;
                    irSpeed = null;
                    // The lists are rebuilt only when the stripped name is one of MODE_EN; until a
                    // temperature is picked, speeds are filtered by the mode alone.
                    for (int i = 0; i < MODE_EN.length; i++) {
                        if (irMode.equals(MODE_EN[i])) {
                            genTempeatureList(irMode);
                            genSpeedList(irMode);
                            break;
                        }
                    }

                    // Highlight the new mode and clear the highlights in the other two lists,
                    // matching irTemp and irSpeed being reset to null.
                    modeAdapter.setSelectItemIndex(position);
                    modeAdapter.notifyDataSetChanged();
                    tempAdapter.setSelectItemIndex(-1);
                    tempAdapter.notifyDataSetChanged();
                    speedAdapter.setSelectItemIndex(-1);
                    speedAdapter.notifyDataSetChanged();
                }
            }
        });
        tempList.setAdapter(tempAdapter = new AirConTemperatureAdapter(this, tempLists));
        tempList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // tempLists has no localized twin, so the same list feeds both the display and
                // this lookup.
                String temp = tempLists.get(position);
                if (temp.contains("_")) {// can be selected
                    irTemp = temp.replace("_", "");
                    irSpeed = null;
                    // The speed filter key joins mode and temperature with ", ": mode "X" and
                    // temperature "24" give "X, 24", so only IR names containing that exact text
                    // offer speeds.
                    genSpeedList(irMode + ", " + irTemp);

                    tempAdapter.setSelectItemIndex(position);
                    tempAdapter.notifyDataSetChanged();
                    speedAdapter.setSelectItemIndex(-1);
                    speedAdapter.notifyDataSetChanged();
                }
            }
        });
        speedList.setAdapter(speedAdapter = new AirConSpeedAdapter(this, speedLists_mlanguage));
        speedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // speedLists and speedLists_mlanguage are filled together in genSpeedList, so a
                // display position maps to the English value.
                String speed = speedLists.get(position);
                if (speed.contains("_")) {// can be selected
                    irSpeed = speed.replace("_", "");
                    speedAdapter.setSelectItemIndex(position);
                    speedAdapter.notifyDataSetChanged();
                }
            }
        });

        // allow remote to turn on the Air conditioner
        action.setNumberOfSelection(1);
        action.setSelectionBitmap(0, Utility.getToolIconBitmap("settings_ir1"));
        action.setSelectionWord(0, R.string.ir_send);
        // hide some status
        airConStatusLabel.setVisibility(View.INVISIBLE);
        airConStatus.setVisibility(View.INVISIBLE);
        // The status row appears only when the device has a current-sensor GPIO above 0; onResume
        // starts polling only when this row is visible.
        if (DB.getInstance().getCurrentSensorGPIOByDeviceID(device.getDeviceID()) > 0) {
            airConStatusLabel.setVisibility(View.VISIBLE);
            airConStatus.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v("SmartHome", classTag + ": onStart()");
        // Runs on every return to the foreground, so the mode list follows IR codes changed
        // elsewhere; the current choices are not reset here.
        loadIrList();
        genModeList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // poll the status, which onPause stops
        if (airConStatus.getVisibility() == View.VISIBLE)
            updateUI.sendEmptyMessage(MESSAGE_GET_STATUS);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each MESSAGE_GET_STATUS schedules the next one, so removing the queued message ends the
        // loop; a poll thread already running may still post one refresh.
        updateUI.removeMessages(MESSAGE_GET_STATUS);
    }

    public void loadIrList() {
        Log.v("SmartHome", classTag + ": loadIrList()");
        // Cleared first so repeated onStart calls do not append duplicates.
        irLists.clear();
        irLists.addAll(DB.getInstance().getIrsByDeviceId(device.getDeviceID()));

        for (Ir ir : irLists) {
            Log.d("mode", ir.getIrName());
            System.out.println("irList=" + ir.getIrName());
        }
    }

    public void genModeList() {

        List<String> tempList1 = new ArrayList<String>();// english version for function use

        // A mode is listed if any IR name contains it, and the list keeps the MODE_EN order; its
        // label comes from the string resource named "Sel_AirCon_Mode_" plus the mode.
        for (int i = 0; i < MODE_EN.length; i++) {
            tempList1.add(MODE_EN[i]);
        }

        modeLists.clear();
        modeLists_mlanguage.clear();
        for (String mode : tempList1) {
            boolean flag = false;
            for (Ir ir : irLists) {
                if (ir.getIrName().contains(mode)) {
                    flag = true;
                    break;
                }
            }
            if (flag) {
                modeLists.add(mode + "_");// add "_" for mode really exist in mode list
                String modenameinXML = "Sel_AirCon_Mode_" + mode;
                modeLists_mlanguage.add(getString(Utility.getStringIdentifier(this, modenameinXML)) + "_");
            }
        }

        modeAdapter.notifyDataSetChanged();
    }

    public void genTempeatureList(String irName) {

        Log.v("SmartHome", classTag + ": genModeList() @ " + irName);
        ProjectSettingsInterface pi = (ProjectSettingsInterface) getApplicationContext();
        // Candidate temperatures come from the map's "temperature" array; a value is kept only if
        // one IR name contains both irName and that value.
        List<String> tempList = Arrays.asList((String[]) pi.getIRInformationMap().get("temperature"));

        tempLists.clear();
        for (String temp : tempList) {
            boolean flag = false;
            for (Ir ir : irLists) {
                if (ir.getIrName().contains(irName) && ir.getIrName().contains(temp)) {
                    flag = true;
                    break;
                }
            }
            // For irName "X" and value "24", an IR code whose name contains both "X" and "24"
            // keeps "24_" in the list.
            if (flag) {
                tempLists.add(temp + "_");// add "_" for mode really exist in mode list
            }
        }
        tempAdapter.notifyDataSetChanged();
    }

    /**
     * irName is either the mode alone or "mode, temperature" from the temperature click handler; a
     * speed is kept when some IR name contains both that key and the speed.
     */
    public void genSpeedList(String irName) {

        List<String> tempList1 = new ArrayList<String>();// english version for function use

        for (int i = 0; i < SPEED_EN.length; i++) {
            tempList1.add(SPEED_EN[i]);
        }
        speedLists.clear();
        speedLists_mlanguage.clear();
        for (String speed : tempList1) {
            boolean flag = false;
            for (Ir ir : irLists) {
                if (ir.getIrName().contains(irName) && ir.getIrName().contains(speed)) {
                    flag = true;
                    break;
                }
            }
            if (flag) {
                speedLists.add(speed + "_");// add "_" for mode really exist in mode list
                // Labels come from string resources named "Sel_AirCon_Mode_" plus the speed plus
                // "Speed".
                String speednameinXML = "Sel_AirCon_Mode_" + speed + "Speed";
                speedLists_mlanguage.add(getString(Utility.getStringIdentifier(this, speednameinXML)) + "_");
            }
        }
        speedAdapter.notifyDataSetChanged();
    }

    /**
     * Sending is allowed only when a mode is chosen and every part that mode needs is chosen; if
     * TEMPERATURESTATUS[i] is true and SPEEDSTATUS[i] is false, a mode plus a temperature is
     * enough.
     */
    public void onMenuClicked(View v) {
        boolean emitflag = false;
        if (irMode != null) {
            for (int i = 0; i < MODE_EN.length; i++) {
                if (irMode.equals(MODE_EN[i])) {
                    if (((!TEMPERATURESTATUS[i]) || (irTemp != null)) && ((!SPEEDSTATUS[i]) || (irSpeed != null))) {
                        emitflag = true;
                        break;
                    }
                }
            }
        }
        if (emitflag) {
            action.setItemSelectedBitmap(0, Utility.getToolIconBitmap("settings_ir2"), 1000);
            // The first IR code whose name contains the mode and each non-null choice is sent; the
            // four branches cover which of temperature and speed are null, and the break stops
            // after one match.
            for (Ir ir : irLists) {
                boolean iremit = false;
                String irName = ir.getIrName();
                if (irName.contains(irMode)) {
                    if ((irTemp == null) && (irSpeed == null)) {
                        iremit = true;
                    } else if ((irTemp == null) && (irSpeed != null) && (irName.contains(irSpeed))) {
                        iremit = true;
                    } else if ((irSpeed == null) && (irTemp != null) && (irName.contains(irTemp))) {
                        iremit = true;
                    } else if ((irSpeed != null) && (irTemp != null) && (irName.contains(irTemp)) && (irName.contains(irSpeed))) {
                        iremit = true;
                    }
                    if (iremit) {
                        System.out.println("deviceID=" + device.getDeviceID() + "irID=" + ir.getIrID());
                        // When getReply is false an earlier send is still waiting, so this tap
                        // starts no thread.
                        if (getReply) {
                            new Thread(new IrRunnable(device.getDeviceID(), ir.getIrID())).start();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the UI
     * thread, so worker threads post here to touch views safely.
     */
    Handler updateUI = new Handler() {

        public void handleMessage(Message msg) {
            Log.v("SmartHome", classTag + ": updateUI() @ " + msg.what);
            // Messages that arrive after the activity begins finishing are dropped, so no dialog
            // or toast is raised on a closing screen.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {

            case MESSAGE_PROGRESS_START:// progressbar
                // A non-cancelable, indeterminate dialog; only MESSAGE_SUCCESS_EMIT or
                // MESSAGE_FAIL_REASON dismiss it.
                pd = ProgressDialog.show(AirConMode.this, "", getString(R.string.ir_emit_load), true, false);
            break;

            case MESSAGE_SUCCESS_EMIT:// succeed emit
                if (pd != null) {
                    pd.dismiss();
                }

                break;
            case MESSAGE_FAIL_REASON:// fail emit for different reasons
                if (pd != null) {
                    pd.dismiss();
                }
                Toast.makeText(getApplicationContext(), replyReason, Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_REFRESH_STATUS:
                if (airConStatusValue.equals("on")) {
                    airConStatus.setText(getString(R.string.irdevice_status_ON));
                    airConStatus.setTextColor(Color.GREEN);
                } else if (airConStatusValue.equals("off")) {
                    airConStatus.setText(getString(R.string.irdevice_status_Off));
                    airConStatus.setTextColor(Color.RED);
                } else {
                    airConStatus.setText(getString(R.string.irdevice_status_Unreachable));
                    airConStatus.setTextColor(Color.RED);
                }

                break;

            case MESSAGE_GET_STATUS:
                // poll the status again in 5 seconds
                updateUI.removeMessages(MESSAGE_GET_STATUS);
                // Removing before resending keeps at most one poll queued, even when onResume
                // posts one while another is pending.
                updateUI.sendMessageDelayed(updateUI.obtainMessage(MESSAGE_GET_STATUS), 5000);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        String urlservelet = "https://" + NetworkUtility.getHAServerInstance().getHAServerIP()
                                + "/cloud/servlet/CarrotControlServlet?action=getairconstatus";
                        String replyvalue = NetworkUtility.getHAServerInstance().getTextDataByURLWithSessionIDAndAutoLogin(
                                urlservelet, NetworkUtility.CONNECTION_TIMEOUT, NetworkUtility.READ_TIMEOUT);
                        System.out.println("reply==" + replyvalue);
                        // Any reply that contains "success" is parsed; only the entry whose
                        // "deviceid" equals this device's id updates the label, and if none
                        // matches, no refresh is posted.
                        if (replyvalue != null && replyvalue.contains("success")) {
                            try {
                                JSONArray statusArray = new JSONObject(replyvalue).getJSONArray("devices");
                                for (int i = 0; i < statusArray.length(); i++) {
                                    JSONObject statusJson = statusArray.getJSONObject(i);
                                    String devid = statusJson.getString("deviceid");
                                    if (device.getDeviceID() == (Integer.parseInt(devid))) {
                                        airConStatusValue = statusJson.getString("value");
                                        System.out.println("status=" + airConStatusValue);
                                        updateUI.sendEmptyMessage(MESSAGE_REFRESH_STATUS);
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                airConStatusValue = "unreachable";
                                updateUI.sendEmptyMessage(MESSAGE_REFRESH_STATUS);
                            }
                        } else {
                            airConStatusValue = "unreachable";
                            System.out.println("status=" + airConStatusValue);
                            updateUI.sendEmptyMessage(MESSAGE_REFRESH_STATUS);
                        }
                    }
                }).start();
            break;
            case 1002: {
                Log.v("SmartHome", classTag + ": updateUI() @ " + msg.what);
            }

                break;
            }

        }
    };

    /**
     * Sends one control request whose value is the IR code id, then turns the outcome into a
     * localized message for updateUI.
     */
    public class IrRunnable implements Runnable {

        private String value;
        private String deviceid;

        public IrRunnable(int id, int value) {
            this.value = Integer.toString(value);
            this.deviceid = Integer.toString(id);
            // Cleared here, on the UI thread before start, so a second tap cannot slip in before
            // the worker thread runs.
            getReply = false;
        }

        public void run() {
            updateUI.sendEmptyMessage(MESSAGE_PROGRESS_START);
            String url = "https://" + NetworkUtility.getHAServerInstance().getHAServerIP()
                    + "/cloud/servlet/CarrotControlServlet?action=control&deviceid=" + deviceid + "&value=" + value;
            String reply = NetworkUtility.getHAServerInstance().getTextDataByURLWithSessionIDAndAutoLogin(url, NetworkUtility.CONNECTION_TIMEOUT, NetworkUtility.READ_TIMEOUT);
            // Set back right after the request returns, before the reply is parsed, so the next
            // send is allowed whatever the result.
            getReply = true;
            if (reply != null) {
                try {
                    JSONObject json = new JSONObject(reply);
                    // Only a "result" of "fail" counts as failure; any other value counts as
                    // success, while a missing key or bad JSON goes to the catch below.
                    if (json.getString("result").equals("fail")) {
                        replyReason = json.getString("reason");
                        if (replyReason.contains("Device is unreachable")) {
                            replyReason = getString(R.string.dev_unreachable);
                        } else if (replyReason.contains("No this device")) {
                            replyReason = getString(R.string.data_outdated);
                        } else {
                            // Any other failure reason is reported as the unit being unreachable,
                            // worded by firmware type.
                            if (firmwareInfo.equals("cloud")) {
                                replyReason = getString(R.string.unit_unreachable_cloud);

                            } else if (firmwareInfo.equals("project")) {
                                replyReason = getString(R.string.unit_unreachable_project);
                            } else {
                                replyReason = getString(R.string.control_fail);
                            }
                        }
                        updateUI.sendEmptyMessage(MESSAGE_FAIL_REASON);
                    } else {
                        updateUI.sendEmptyMessage(MESSAGE_SUCCESS_EMIT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    replyReason = getString(R.string.control_fail);
                    updateUI.sendEmptyMessage(MESSAGE_FAIL_REASON);
                }
            } else {
                // need to detect HA server + network status
                String urlservelet = "https://" + NetworkUtility.getHAServerInstance().getHAServerIP()
                        + "/cloud/servlet/time?action=getcurrenttime&country=" + Calendar.getInstance().getTimeZone().getID();
                // The control request gave no reply, so the server's time servlet is probed with
                // the local time zone id. If that also fails, the network is reported lost;
                // otherwise the server is reachable and the unit is reported unreachable.
                String replyvalue = NetworkUtility.getHAServerInstance().getTextDataByURLWithSessionIDAndAutoLogin(urlservelet,
                        NetworkUtility.CONNECTION_TIMEOUT, NetworkUtility.READ_TIMEOUT);
                if (replyvalue == null) {
                    replyReason = getString(R.string.lost_network);
                } else {
                    if (firmwareInfo.equals("cloud")) {
                        replyReason = getString(R.string.unit_unreachable_cloud);

                    } else if (firmwareInfo.equals("project")) {
                        replyReason = getString(R.string.unit_unreachable_project);
                    } else {
                        replyReason = getString(R.string.control_fail);
                    }
                }
                updateUI.sendEmptyMessage(MESSAGE_FAIL_REASON);
            }
        }
    }
}
