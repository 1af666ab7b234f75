/*
 * Lists rooms with their infrared devices from the local DB and, when a device is chosen, shows
 * its remote: a keypad, an air-conditioner panel, a list of stored AC shortcuts, or another
 * activity for the older device types. Each press is resolved to a named IR code for that device,
 * and an IrRunnable thread sends that code's ID to the home server over HTTPS; replies come back
 * through the updateUI handler. AC panel handlers change the static curAC, redraw through
 * updateDisplay and schedule a delayed _EMIT_IR that builds the code name and saves every AC's
 * status to shared preferences. While a request awaits its reply, getReply blocks new sends.
 */
package com.talvotra.controller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvotra.controller.adapter.DeviceNameAdapter;
import com.talvotra.controller.adapter.IrAVAdapter;
import com.talvotra.controller.adapter.RoomAdapterS;
import com.talvotra.unit.AC;
import com.talvotra.unit.ACShortcut;
import com.talvotra.unit.DB;
import com.talvotra.unit.Device;
import com.talvotra.unit.Ir;
import com.talvotra.unit.Room;
import com.talvotra.utils.NetworkUtility;
import com.talvotra.view.ActionBar;
import com.talvotra.view.NewRCFontTextView;
import com.talvotra.view.StatusBar;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The status and action fields assigned in onCreate are not declared here, so they come from
 * BaseActivity.
 */
public class IrModeNew extends BaseActivity
{
    /**
     * Delay in milliseconds before a queued _EMIT_IR runs. Each AC panel handler removes any
     * pending _EMIT_IR before posting a new one, so a burst of presses within one second sends
     * only the final state.
     */
    static final int          _IR_EMIT_DELAY                     = 1000;
    /**
     * What codes for updateUI. These values only need to differ from one another. _AC_OLD also
     * uses 2001, but as a device type, which is a separate space of values.
     */
    static final int          MESSAGE_PROGRESS_START             = 2001;
    static final int          MESSAGE_FAIL_REASON                = 3001;
    static final int          MESSAGE_SUCCESS_EMIT               = 4001;
    static final int          _EMIT_IR                           = 5001;
    static final int          _EMIT_IR_ICON                      = 5002;
    static final int          _EMIT_IR_TEXT                      = 5003;
    /**
     * Device type IDs as stored in the DB. createData queries by these, and onChildClick picks a
     * screen or a layout from them.
     */
    static final int          _AC_OLD                            = 2001;
    static final int          _IR_OLD                            = 2002;
    static final int          _AC                                = 2004;
    static final int          _AC_SHORTCUT                       = 2009;
    static final int          _TV                                = 2005;
    static final int          _DVD                               = 2006;
    static final int          _CD                                = 2007;
    static final int          _FAN                               = 2008;
    static final int          TEMP_STEPS                         = 16;
    static final int          MAX_TEMP                           = 32;
    static final int          MIN_TEMP                           = 16;

    /**
     * ICON_SHORTCUT, TEXT_SHORTCUT and ADD_SHORTCUT are not read by the shown methods.
     */
    static final int          ICON_SHORTCUT                      = 0;
    static final int          TEXT_SHORTCUT                      = 1;
    static final int          ADD_SHORTCUT                       = -1;
    /**
     * Stored as the acMode of an ACShortcut to mark it as a text shortcut. Icon shortcuts hold a
     * mode of 0 or more, so the scene list and its adapter choose their path with a sign check and
     * an equality check.
     */
    static final int          TEXT_SHORTCUT_MODE                 = -2;

    /**
     * Button names per remote kind, one row each for TV, DVD, CD and fan, as the inline labels
     * mark.
     */
    static final String[][]   keys                               = {
                                                                         {
        // TV
        "power", "1", "2", "3",
            "4", "5", "6", "7",
            "8", "9", "0",
            "nav_up", "nav_down", "nav_left", "nav_right", "ok",
            "btn_red", "btn_green", "btn_yellow", "btn_blue",
            "source", "aspect", "subtitle", "audio", "menu",
            "back", "vol_up", "vol_down", "ch_up", "ch_down",
            "mute", "F1", "F2", "F3", "F4", "F5", "F6"
                                                                         }, {
                                                                                 // DVD
                                                                                 "power",
                                                                             "eject",
                                                                             "rewind",
                                                                             "play",
            "fastforward", "chapterback", "stop", "chapterforward",
            "1", "2", "3", "4", "5", "6", "7", "8", "9", "0",
            "audio", "subtitle", "menu", "back",
            "btn_red", "btn_green", "btn_yellow", "btn_blue",
            "nav_up", "nav_down", "nav_left", "nav_right", "ok",
            "vol_up", "vol_down", "ch_up", "ch_down", "mute",
            "F1", "F2", "F3", "F4", "F5", "F6"
                                                                         }, {
                                                                                 // CD
                                                                                 "power",
                                                                             "eject",
                                                                             "rewind",
                                                                             "play",
            "fastforward", "chapterback", "stop", "chapterforward",
            "1", "2", "3", "4", "5", "6", "7", "8", "9",
            "augment", "0",
            "vol_up", "vol_down", "F1", "F2", "F3", "F4", "F5", "F6"
                                                                         }, {
                                                                                 // FAN
                                                                                 "power",
                                                                             "high",
                                                                             "medium",
                                                                             "low",
            "swing", "speed", "F1", "F2", "F3", "F4", "F5", "F6"
                                                                         }
                                                                 };

    /**
     * Group and child positions of the last clicked device. Both are static, so they are shared by
     * every instance of this activity and survive its recreation.
     */
    static int                curRoom                            = -1;
    static int                curDev                             = -1;
    /**
     * Rooms keyed by list index 0..n-1, as createData appends them. This lets the adapter call
     * get(groupPosition) directly, because the keys equal the group positions.
     */
    static SparseArray<Room>  roomsArr                           = new SparseArray<Room>();

    private static final String classTag = "IrModeNew";
    /**
     * Shown by MESSAGE_PROGRESS_START and dismissed by MESSAGE_FAIL_REASON or
     * MESSAGE_SUCCESS_EMIT. Each IrRunnable sends the start message first, so the dialog exists
     * before the dismiss arrives.
     */
    ProgressDialog            pd;
    /**
     * Intent extra that makes createData load air-conditioner types (_AC, _AC_OLD, _AC_SHORTCUT)
     * instead of the audio-visual ones.
     */
    boolean                   airCon_device                      = false;

    /**
     * Used as the Context for getPackageName in the many getIdentifier lookups and for the
     * shortcut adapter.
     */
    Context mContext = this;
    List<Room> roomLists = new ArrayList<Room>();
    List<Device> deviceLists = new ArrayList<Device>();
    List<Ir> irLists = new ArrayList<Ir>();
    /**
     * Set by onChildClick. keypadListener, loadIrList and the shortcut emit cases all read device,
     * so these paths need a device to have been selected first.
     */
    Room room;
    Device device;
    Ir ir;
    DeviceNameAdapter deviceAdapter;
    IrAVAdapter irAdapter;
    RoomAdapterS roomAdapter;
    ListView roomList;
    ListView deviceList;
    ListView irList;
    /**
     * The group row last clicked. onGroupClick stores it before the list expands or collapses the
     * group, so the expand and collapse listeners can swap that row's arrow.
     */
    View group_view;
    /**
     * Labels indexed by the MODE_*, FAN_* and 0/1 ionizer constants below. _EMIT_IR_ICON uses them
     * to rebuild a shortcut's IR name, so their spelling must match the stored names that
     * loadIrList parses.
     */
    static final String[] modeText = {"Auto", "Cool", "Heat", "Fan", "Dry"};
    static final String[] speedText = { "Auto", "High", "Med", "Low", "Quiet"};
    static final String[] ionText = { "Non-Ionize", "Ionize"};
    static final int MODE_AUTO=0, COOL=1, HEAT=2, FAN=3, DRY=4;
    static final int FAN_AUTO=0, HIGH=1, MED=2, LOW=3, QUIET=4;
    static final int SwingOFF=0, SwingON=1;
    static final int VSwingOFF=0, VSwingON=1;
    static final int HSwingOFF=0, HSwingON=1;
    static final int IonizerOFF=0, IonizerON=1;
    /**
     * Written on the IrRunnable worker thread just before it posts MESSAGE_FAIL_REASON. The
     * handler then shows it as a toast on the UI thread.
     */
    private String replyReason = "";
	/**
	 * Cleared when an IrRunnable is constructed and set again once its HTTP reply returns. Every
	 * send path checks it, so presses made while a request is pending send nothing.
	 */
	boolean getReply = true;
	/**
	 * Firmware kind read from the "firmware_info" preference in onCreate. The values "cloud" and
	 * "project" pick specific unreachable-unit messages in IrRunnable.
	 */
	private String firmwareInfo="";

    /**
     * Shadow radius and offsets for keypad keys that have a stored code, applied in
     * updateKeyColor.
     */
    static final float _SHADOW_R = 2, _DX = 2, _DY = 2;
    /**
     * Alpha applied to the four coloured buttons before updateKeyColor raises to full opacity
     * those that have codes.
     */
    static final float _TRANSPARENCY = 0.33f;

    /**
     * State of the air conditioner shown on the panel. A new AC is built each time an _AC device
     * is selected, and every panel handler and _EMIT_IR read and change it.
     */
    static AC curAC = null;

    int keyViewID;
    /**
     * Flat list position of the checked child. Expanding or collapsing a group shifts flat
     * positions, so the listeners uncheck it there.
     */
    int expandClickIndex = -1;

    ExpandableListView listView;
    IrModeExpandableListAdapter adapter;

    private ShortcutListAdapter shortcutListAdapter;
    /**
     * Scratch ACShortcut reused by loadIrList for each entry it appends.
     */
    ACShortcut newScene;
    
    /**
     * Maps an AC device ID to "power/mode/fan/swing/temp/ionize". getStatusInfo loads it from
     * preferences, and each _EMIT_IR updates one entry and writes the whole map back.
     */
    Map<Integer, String> airConStatusMap = new HashMap<Integer, String>();
    
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.irmodenew);
        Log.v("SmartHome", "IrModeNew: onCreate()");

        status = (StatusBar)findViewById(R.id.irmodenew_status);
        action = (ActionBar)findViewById(R.id.irmodenew_action);
        // Read before createData, which branches on this flag.
        airCon_device = getIntent().getBooleanExtra("airCon_device", false);
        // Must run before the adapter is built, because the adapter reads roomsArr for its counts.
        createData();
        listView = (ExpandableListView) findViewById(R.id.expandableListView);
        // The adapter ignores its roomsArr argument and reads the static field of the same name
        // directly.
        adapter = new IrModeExpandableListAdapter(this, roomsArr);
        listView.setAdapter(adapter);

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				Log.v("SmartHome", "IrModeNewonGroupClick()");
				group_view = v;
				// Returning false lets the list expand or collapse the group itself. The row is
				// stored first so that the expand and collapse listeners can find its indicator.
				return false;
			}
        });

        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			public void onGroupExpand(int groupPosition) {
				Log.v("SmartHome", "IrModeNewonGroupExpand()");
				// The child checked earlier would sit at a different flat position after the
				// expansion, so it is unchecked.
				listView.setItemChecked(expandClickIndex, false);
				ImageView groupIndicator = (ImageView) group_view.findViewById(R.id.help_group_indicator);
				groupIndicator.setImageResource(R.drawable.ir_arrow_up);
			}
        });

        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			public void onGroupCollapse(int groupPosition) {
				Log.v("SmartHome", "IrModeNewonGroupCollapse()");
				listView.setItemChecked(expandClickIndex, false);
				ImageView groupIndicator = (ImageView) group_view.findViewById(R.id.help_group_indicator);
				groupIndicator.setImageResource(R.drawable.ir_arrow_down);
			}
        });
        // Firmware info is read once per creation. A change to the preference shows up only after
        // the activity is recreated.
        SharedPreferences ct =PreferenceManager.getDefaultSharedPreferences(this);
    	firmwareInfo = ct.getString("firmware_info","");
    }
    /**
     * Rebuilds roomsArr from the DB. Each room gets its matching devices concatenated in type
     * order: _AC, _AC_OLD and _AC_SHORTCUT in AC mode, otherwise TV, DVD, CD, fan and _IR_OLD.
     * Rooms with no matching devices are still added and show as groups without an indicator
     * arrow.
     */
    private void createData() {
        roomsArr.clear();
        List<Device> irDevList = new ArrayList<Device>();
        if(airCon_device){
        	List<Room> roomsList =DB.getInstance().getRooms();
        	for (int i = 0; i < roomsList.size(); i++){
        		irDevList.clear();
        		int roomID=roomsList.get(i).getRoomID();
                List<Device> devList =DB.getInstance().getDevicesByDeviceTypeAndRoomID(_AC, roomID);

                irDevList.addAll(devList);
                devList =DB.getInstance().getDevicesByDeviceTypeAndRoomID(_AC_OLD, roomID);
                irDevList.addAll(devList);
                devList =DB.getInstance().getDevicesByDeviceTypeAndRoomID(_AC_SHORTCUT, roomID);
                irDevList.addAll(devList);
                roomsList.get(i).addDevice(irDevList);
                // Keyed by the loop index, not the room ID, so group position i maps to key i.
                roomsArr.append(i, roomsList.get(i));
        	}
        }
        else{
	    	List<Room> roomsList =DB.getInstance().getRooms();
	    	for (int i = 0; i < roomsList.size(); i++){
	    		irDevList.clear();
	    		int roomID=roomsList.get(i).getRoomID();
	            List<Device> devList =DB.getInstance().getDevicesByDeviceTypeAndRoomID(_TV, roomID);
	
	            irDevList.addAll(devList);
	            devList =DB.getInstance().getDevicesByDeviceTypeAndRoomID(_DVD, roomID);
	            irDevList.addAll(devList);
	            devList =DB.getInstance().getDevicesByDeviceTypeAndRoomID(_CD, roomID);
	            irDevList.addAll(devList);
	            devList =DB.getInstance().getDevicesByDeviceTypeAndRoomID(_FAN, roomID);
	            irDevList.addAll(devList);
	            devList =DB.getInstance().getDevicesByDeviceTypeAndRoomID(_IR_OLD, roomID);
	            irDevList.addAll(devList);
	            
	            roomsList.get(i).addDevice(irDevList);
	            roomsArr.append(i, roomsList.get(i));
	        }
        }
    }
    public void onStart()
    {
        super.onStart();
        Log.v("SmartHome", "IrModeNew: onStart()");
    }
    
    /**
     * Returns the DB's stored button name for fBtnName on this device. keypadListener sends the
     * result of this lookup, not the view's own name.
     */
    String getBtnName(String fBtnName,int devID){
    	return DB.getInstance().getFastBtnName(fBtnName,devID);
    }
    
    /**
     * Reports whether the DB holds an IR code with this name for the device.
     */
    boolean existCode(String irName, int devID)
    {
       if(irName.contains("$")){
    	   getBtnName(irName,devID);
       }
       return DB.getInstance().isIrcodeExist(irName, devID);
    }

    /**
     * Keypad click handler. Key view IDs are named "key_<button>", so substring(4) of "key_vol_up"
     * gives "vol_up". That name is mapped through getBtnName, checked with existCode and resolved
     * to an IR ID. A send starts only when no earlier request is pending. If the code exists but
     * has no ID, a toast explains; if no code exists, nothing happens.
     */
    public void keypadListener(View v)
    {
        keyViewID = v.getId();
        int devID = device.getDeviceID();
        // key view ids are named "key_<button name>"
        String btn_name = getBtnName(getResources().getResourceEntryName(keyViewID).substring(4), device.getDeviceID());

        if (existCode(btn_name, device.getDeviceID()) == true)
        {
            int irID = DB.getInstance().getIrIDByIrNameandDeviceID(btn_name, device.getDeviceID());
            if (irID != -1)
            {
    			if(getReply){
            	new Thread(new IrRunnable(devID, irID)).start();
    			}
            }
            else
            {
                Toast.makeText(getApplicationContext(), R.string.ir_emit_no_code, Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Rebuilds the selected device's scene list from its stored IR names, one ACShortcut per name
     * in DB order. Fields that no pattern matches stay -1, and the scene list and shortcut adapter
     * treat -1 as "none".
     */
    public void loadIrList()
    {
        Log.v("SmartHome", "IrModeNew: loadIrList()");
        device.getSceneList().clear();
        List<Ir> tmp = DB.getInstance().getIrsByDeviceId(device.getDeviceID());

        for (int i = 0; i < tmp.size(); i++)
        {
        	String irName = tmp.get(i).getIrName();
        	int modeType = -1;
        	int fanSpeed = -1;
        	int temperature = -1;
        	int vswing = -1;
        	int hswing = -1;
        	int ionize = -1;
        	// Text shortcuts are stored as "cmd_<name>, detail_<details>". For "cmd_Movie,
        	// detail_Lamp on", split on "," gives "cmd_Movie" → "Movie" and " detail_Lamp on" →
        	// "Lamp on". Such a name needs at least one comma, or parts[1] does not exist.
        	if(irName.startsWith("cmd_", 0)){
        		String[] parts = irName.split(",");
        		String name = parts[0].replaceFirst("cmd_", "");
        		String details = parts[1].replace(" detail_", "");
        		newScene = new ACShortcut(TEXT_SHORTCUT_MODE, 0, 0, 0, 0, 0, name, details);
                // Inserting at the current size appends, so the scene order follows the DB order.
                device.getSceneList().add(device.getDeviceSceneListSize(), newScene);
        	}
        	else{
	        	if(irName.startsWith("Auto,", 0)){
	            	modeType=MODE_AUTO;
	             }
	             if(irName.startsWith("Cool,", 0)){
	            	modeType=COOL;
	             }
	             if(irName.startsWith("Heat,", 0)){
	            	modeType=HEAT;
	             }
	             // No comma after "Fan", because fan-mode names are written as "Fan(High), ..." by
	             // getIrName.
	             if(irName.startsWith("Fan", 0)){
	            	modeType=FAN;
	             }
	             if(irName.startsWith("Dry,", 0)){
	            	modeType=DRY;
	             }
	             
	             
	            
	             if(irName.contains("(Auto)")){
	            	fanSpeed=FAN_AUTO;
	             }
	             if(irName.contains("(High)")){
	           		fanSpeed=HIGH;
	             }
	             if(irName.contains("(Med)")){
	           		fanSpeed=MED;
	             }
	             if(irName.contains("(Low)")){
	           		fanSpeed=LOW;
	             }
	             if(irName.contains("(Quiet)")){
	           		fanSpeed=QUIET;
	             }
	             
	             // Takes the first two-digit number from 10 to 99. In "Cool, 24C (High), Swing,
	             // Ionize" it finds 24. Dry and fan names contain none, so their temperature stays
	             // -1.
	             Pattern ptn = Pattern.compile("[1-9][0-9]"); // two-digit number
	             Matcher mth = ptn.matcher(irName);
	             if(mth.find()){
	            	 try {
	           		  temperature = Integer.parseInt(mth.group(0).toString());
	           		    
	           		} catch (NumberFormatException nfe) {
	           		  System.out.println("Could not parse " + nfe);
	           		}
	             }
	            
	             // These checks run in order and later matches overwrite earlier ones. ", Swing_V"
	             // also contains ", Swing", so "Cool, 24C (High), Swing_V, Ionize" first sets both
	             // flags to 1, then ends with vswing 1 and hswing 0. ", Non-Swing" does not
	             // contain ", Swing".
	             if(irName.contains(", Swing")){
	            	vswing=1;
	            	hswing=1;
	             }
	             if(irName.contains(", Swing_V")){
	            	vswing=1;
	            	hswing=0;
	             }
	             if(irName.contains(", Swing_H")){
	            	vswing=0;
	            	hswing=1;
	             }
	             if(irName.contains(", Non-Swing")){
	            	vswing=0;
	            	hswing=0;
	             }
	            
	             // ", Non-Ionize" does not contain ", Ionize", so the two tests never both match.
	             if(irName.contains(", Ionize")){
	            	ionize=1;
	             }
	             if(irName.contains(", Non-Ionize")){
	            	ionize=0;
	             }
	             
	             newScene = new ACShortcut(modeType, fanSpeed, temperature, vswing, hswing, ionize,"","");
	             device.getSceneList().add(device.getDeviceSceneListSize(), newScene);
        	}
        }
    }
    
    /**
     * Switches the right pane from the remote to the scene list and binds a fresh adapter over the
     * device's scene list, with drag-sorting turned off. A click sends icon scenes (mode 0 or
     * more) as _EMIT_IR_ICON and text scenes as _EMIT_IR_TEXT. Scenes whose mode stayed -1 do
     * nothing.
     */
    private void updateSceneList(final Device device)
    {
        @SuppressWarnings("unchecked")
        final DragSortListView sceneListView = (DragSortListView) findViewById(R.id.scenelist1);
        sceneListView.setVisibility(View.VISIBLE);
        findViewById(R.id.ir_remote_control).setVisibility(View.GONE);
        Log.v("SmartHome", "IrModeNewscenelistupdating");
        shortcutListAdapter = new ShortcutListAdapter(mContext, 0,device.getSceneList());
        Log.v("SmartHome", "IrModeNewscenelist size" + device.getDeviceSceneListSize());
        sceneListView.setDragEnabled(false);
        sceneListView.setAdapter(shortcutListAdapter);
        sceneListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
            {
                ACShortcut scene = (ACShortcut) sceneListView.getItemAtPosition(position);

                if (scene.getacMode()>=0)
                {
                    Message msg = new Message();
                    msg.obj = scene;
                    msg.what = _EMIT_IR_ICON;
                    updateUI.removeMessages(_EMIT_IR_ICON);
                    // dispatchMessage runs handleMessage at once on this UI thread. removeMessages
                    // only clears copies still queued.
                    updateUI.dispatchMessage(msg);
                }
                else if(scene.getacMode()==TEXT_SHORTCUT_MODE){
                    Message msg = new Message();
                    msg.obj = scene;
                    msg.what = _EMIT_IR_TEXT;
                    updateUI.removeMessages(_EMIT_IR_ICON);
                    updateUI.dispatchMessage(msg);
                }
            }
        });
    }
    /**
     * Created as a field of the activity, so it is bound to the main looper. Messages posted from
     * IrRunnable threads are therefore handled on the UI thread, in the order each thread sent
     * them.
     */
    Handler updateUI = new Handler()
    {
        public void handleMessage(Message msg)
        {
            Log.v("SmartHome", "IrModeNew: updateUI() @ " + msg.what);

            // Skips all work once the activity is finishing, so no dialog or toast appears over a
            // closing screen.
            if (!isFinishing())
            {
                String irName="";
                int deviceID;
                int irID;
                switch (msg.what)
                {
                    case 1002:
                        Log.v("SmartHome", "IrModeNew: updateUI() @ " + msg.what);
                        break;
                    case MESSAGE_PROGRESS_START:
                        // Indeterminate and not cancelable, so it stays up until the runnable's
                        // fail or success message dismisses it.
                        pd = ProgressDialog.show(IrModeNew.this, "", getString(R.string.ir_emit_load), true, false);
                        break;
                    case MESSAGE_FAIL_REASON:
            			pd.dismiss();
            			Toast.makeText(getApplicationContext(), replyReason, Toast.LENGTH_SHORT).show();
            			break;
            		case MESSAGE_SUCCESS_EMIT:
            			pd.dismiss();
            			break;
                    // Builds the IR name for curAC's current state. On toggle-swing devices with a
                    // pending swing change, the single name stored by setToggleSwing is sent and
                    // the change flag is cleared. Otherwise the name is composed: dry mode without
                    // temperature or fan, fan mode without temperature, power off as the fixed off
                    // name, else the full form. getIrName returns the off name itself whenever
                    // power is false.
                    case _EMIT_IR:
                    	deviceID = curAC.getACID();
                    	 String str1 = null;
    					 String str2 = null;
                    	if (curAC.getToggleSwing() && curAC.getChangeSwing()){
                    		irName = curAC.getIRName();
                    		curAC.setChangeSwing(false);
                        }
                        else if(curAC.getToggleSwing() && !curAC.getChangeSwing()){
                        	// For toggle-swing devices the swing flag used in the lookup is
                        	// inverted when it matches the kind of the stored name, so the
                        	// composed name is the other variant.
                        	Boolean swing = null;
                        	if(!curAC.getCurSwing() && curAC.getIRName().contains("Non-Swing")){
                        		swing=true;
                        	}
                        	else if(curAC.getCurSwing() && curAC.getIRName().contains(" Swing")){
                        		swing=false;
                        	}
                        	else{
                        		swing=curAC.getCurSwing();
                        	}
                        	if(curAC.getACMode(curAC.getCurACMode()).contains("dry")){
                        		irName = getIrName(curAC.getPower(), curAC.getACMode(curAC.getCurACMode()), 0, "", swing, curAC.getCurIonize());
                        	}
                        	else if(curAC.getACMode(curAC.getCurACMode()).contains("fan")){
                        		irName = getIrName(curAC.getPower(), curAC.getACMode(curAC.getCurACMode()), 0, curAC.getFanSpeed(curAC.getCurFanSpeed()), swing, curAC.getCurIonize());
                        	}
                        	else if(!curAC.getPower()){
                        		irName = "Off, C ( Speed)";
                        	}
                        	else{
	                        	irName = getIrName(curAC.getPower(), curAC.getACMode(curAC.getCurACMode()), curAC.getCurTemp(), curAC.getFanSpeed(curAC.getCurFanSpeed()), swing, curAC.getCurIonize());
                        	}
                        }
                        else{
                        	if(curAC.getACMode(curAC.getCurACMode()).contains("dry")){
                        		irName = getIrName(curAC.getPower(), curAC.getACMode(curAC.getCurACMode()), 0, "", curAC.getCurSwing(), curAC.getCurIonize());
                        	}
                        	else if(curAC.getACMode(curAC.getCurACMode()).contains("fan")){
                        		irName = getIrName(curAC.getPower(), curAC.getACMode(curAC.getCurACMode()), 0, curAC.getFanSpeed(curAC.getCurFanSpeed()), curAC.getCurSwing(), curAC.getCurIonize());
                        	}
                        	else if(!curAC.getPower()){
                        		irName = "Off, C ( Speed)";
                        	}
                        	else{
	                        	irName = getIrName(curAC.getPower(), curAC.getACMode(curAC.getCurACMode()), curAC.getCurTemp(), curAC.getFanSpeed(curAC.getCurFanSpeed()), curAC.getCurSwing(), curAC.getCurIonize());
                        	}
                        }
                        // Snapshot in the order that onChildClick restores:
                        // power/mode/fan/swing/temp/ionize, for example
                        // "true/<mode>/<fan>/false/24/true".
                        str1 =  curAC.getPower()+"/"+curAC.getACMode(curAC.getCurACMode())+"/"+curAC.getFanSpeed(curAC.getCurFanSpeed())+"/"+curAC.getCurSwing()+"/"+curAC.getCurTemp()+"/"+curAC.getCurIonize();
						airConStatusMap.put(curAC.getACID(), str1);
                        // Looks the name up among this AC's codes. If no code has exactly this
                        // name, a toast reports it, but the status is still saved below.
                        irID = DB.getInstance().getIrIDByIrNameandDeviceID(irName, deviceID);
                        if (irID != -1)
                        {
                			if(getReply){
		                    	new Thread(new IrRunnable(deviceID, irID)).start();
                			}
                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(), R.string.ir_emit_no_code, Toast.LENGTH_SHORT).show();
                        }
                        // stored as "id/status&" for every air conditioner
                        str2 = "";
						
						// Each entry becomes "id/status&". For example, IDs 7 and 9 give
						// "7/true/.../24/false&9/false/.../22/true&", which getStatusInfo splits
						// on "&" and the first "/".
						for (Map.Entry<Integer, String> entry : airConStatusMap.entrySet()) {
							str2 += entry.getKey()+ "/" + entry.getValue()+"&";
						}
						SharedPreferences sp =PreferenceManager.getDefaultSharedPreferences(IrModeNew.this);
						// commit writes synchronously on the UI thread, so the saved status is on
						// disk before the next message runs.
						sp.edit().putString("aircon_status",str2).commit();
                        break;

                    // Rebuilds a scene's IR name in the formats getIrName produces. COOL, 24,
                    // HIGH, vswing 1, hswing 0, ionizer 1 gives "Cool, 24C (High), Swing_V,
                    // Ionize". FAN gives "Fan(High), Swing, Non-Ionize". fanSpeed and ionizer
                    // index speedText and ionText directly, so they must hold 0–4 and 0–1 here.
                    case _EMIT_IR_ICON:
                        String sceneIrName = "";
                        int sceneDeviceID = device.getDeviceID();
                        ACShortcut scene = (ACShortcut) msg.obj;
                        String swingText = "";

                        if (scene.getvswing()==0&&scene.gethswing()==0){
                        	swingText="Non-Swing";
                        }
                        else if(scene.getvswing()==1&&scene.gethswing()==1){
                        	swingText ="Swing";
                        }
                        else if(scene.getvswing()==0&&scene.gethswing()==1){
                        	swingText ="Swing_H";
                        }
                        else if(scene.getvswing()==1&&scene.gethswing()==0){
                        	swingText ="Swing_V";
                        }
                        if(scene.getacMode()==MODE_AUTO||scene.getacMode()==COOL||scene.getacMode()==HEAT){
                        	sceneIrName = modeText[scene.getacMode()]+", "+scene.gettemperature()+"C ("+speedText[scene.getfanSpeed()]+"), " +swingText+", "+ionText[scene.getionizer()];
                        }
                        else if(scene.getacMode()==FAN){
                        	sceneIrName = modeText[scene.getacMode()]+"("+speedText[scene.getfanSpeed()]+"), " +swingText+", "+ionText[scene.getionizer()];
                        }
                        else if(scene.getacMode()==DRY){
                        	sceneIrName = modeText[scene.getacMode()]+", " +swingText+", "+ionText[scene.getionizer()];
                        }
                        irID = DB.getInstance().getIrIDByIrNameandDeviceID(sceneIrName, sceneDeviceID);
                        if (irID != -1)
                        {
                			if(getReply){
                        		new Thread(new IrRunnable(sceneDeviceID, irID)).start();
                			}
                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(), R.string.ir_emit_no_code, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // Inverse of loadIrList's text-shortcut parse: name "Movie" and details "Lamp
                    // on" give back "cmd_Movie, detail_Lamp on".
                    case _EMIT_IR_TEXT:
                    	scene = (ACShortcut) msg.obj;
                    	deviceID = device.getDeviceID();
                    	irName = "cmd_" + scene.getname() + ", detail_" + scene.getdetails();
                    	irID = DB.getInstance().getIrIDByIrNameandDeviceID(irName, deviceID);
                    	if (irID != -1)
                    	{
                    		if(getReply){
                    			new Thread(new IrRunnable(deviceID, irID)).start();
                    		}
                    	}
                    	else
                    	{
                    		Toast.makeText(getApplicationContext(), R.string.ir_emit_no_code, Toast.LENGTH_SHORT).show();
                    	}
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Returns the index of the first mode whose text contains str, or getACModeSize() when none
     * does. For modes [a, b, c] and a str that only b contains, the loop stops at 1.
     */
    public int getModePosition(String str, AC ac){
    	int position;
    	for(position=0; ((position<ac.getACModeSize())&&(ac.getACMode(position).contains(str)==false)); position++){}
    	return position;
    }
    /**
     * Same search over fan speeds. It returns getFanSpeedSize() when nothing matches.
     */
    public int getSpeedPosition(String str, AC ac){
    	int position;
    	for(position=0; ((position<ac.getFanSpeedSize())&&(ac.getFanSpeed(position).contains(str)==false)); position++){}
    	return position;
    }
    /**
     * Reloads airConStatusMap from the "aircon_status" preference. "7/true/x/y/false/24/true&"
     * splits on "&" into entries. Each key is the integer before the first "/", and the value is
     * everything after it. A trailing "&" adds no entry, because String.split drops trailing empty
     * strings. Each key must parse as an int.
     */
    public void getStatusInfo(){
		airConStatusMap.clear();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String str = preferences.getString("aircon_status", "");
		if(str != ""){
			String[] devs = str.split("&");
			for(int i = 0; i<devs.length; i++){
				int id = Integer.parseInt(devs[i].split("/")[0]);
				airConStatusMap.put(id, devs[i].substring(devs[i].indexOf("/")+1));
			}
		}
    }
    
    /**
     * Marks which of the five modes appear in any of the device's IR names and passes the flags to
     * curAC in disMode order, then regenerates its mode list. A device with no codes leaves
     * curAC's modes unchanged.
     */
    public void changeModeAndFanList(int devID){
    	Boolean[] isModeExist = {false, false, false, false, false};
    	String[] disMode = {"Auto,", "Cool,", "Heat,", "Dry,",  "Fan"};
    	List<Ir>irlist;
    	irlist = DB.getInstance().getIrsByDeviceId(devID);
    	if(!irlist.isEmpty()){
    		for(int i=0; i<irlist.size(); i++){
    			String irName = irlist.get(i).getIrName();
    			for(int j=0; j<disMode.length; j++){
    				if(irName.contains(disMode[j])){
    					isModeExist[j]=true;
    				}
    			}
    		}
    		curAC.setACModeExist(isModeExist[0],isModeExist[1],isModeExist[2],isModeExist[3],isModeExist[4]);
    		curAC.reGenMode(curAC.getACModeExist());
    	}
    }
    
    /**
     * Sets curAC's temperature range from the two-digit numbers in names containing "<mode>,",
     * with the "AC_MODE_" prefix removed from the mode text. For cool names with 18C and 30C the
     * range is 18–30, and a current 32 is clamped to 30. A matching name without a number resets
     * the range to curAC's own limits. Fan names fall back to those limits too. If nothing
     * matches, the sentinels 999 and -1 stay in min and max.
     */
    public void setMinAndMaxTemp(int devID){
    	int minTemp=999, maxTemp=-1, temp=0;
    	List<Ir>irlist;
    	irlist = DB.getInstance().getIrsByDeviceId(devID);
    	if(!irlist.isEmpty()){
    		for(int i=0; i<irlist.size(); i++){
    			if(irlist.get(i).getIrName().toLowerCase().contains(curAC.getACMode(curAC.getCurACMode()).replace("AC_MODE_", "").concat(","))){
    				String irName = irlist.get(i).getIrName();
    				Pattern ptn = Pattern.compile("[1-9][0-9]"); // two-digit number
    	            Matcher mth = ptn.matcher(irName);
    	            if(mth.find()){
	    	            try {
	    	           		  temp = Integer.parseInt(mth.group(0).toString());
	    	           		    
	    	           		} catch (NumberFormatException nfe) {
	    	           		  System.out.println("Could not parse " + nfe);
	    	           		}
	    	            
	    	           // temp keeps its value from earlier iterations and starts at 0. Zero is
	    	           // excluded, so no name can set a 0 bound.
	    	           if(minTemp>temp&&temp!=0){
	    	        	   minTemp=temp;
	    	           }
	    	           if(maxTemp<temp&&temp!=0){
	    	        	   maxTemp=temp;
	    	           }
    	            }
    	            else{
    	            	minTemp=curAC.getMinTemp();
    					maxTemp=curAC.getMaxTemp();
    	      		}
    			}
    			else if(irlist.get(i).getIrName().toLowerCase().contains(curAC.getACMode(curAC.getCurACMode()).replace("AC_MODE_", ""))){
    				if(curAC.getACMode(curAC.getCurACMode()).contains("AC_MODE_fan")){
    					minTemp=curAC.getMinTemp();
    					maxTemp=curAC.getMaxTemp();
    				}
    			}
    		}
    	}
    	curAC.setMaxTemp(maxTemp);
		curAC.setMinTemp(minTemp);
		if(curAC.getCurTemp()<minTemp){
			curAC.setCurTemp(minTemp);
		}
		else if(curAC.getCurTemp()>maxTemp){
			curAC.setCurTemp(maxTemp);
		}
    }
    
    /**
     * Counts Non-Swing and other " Swing" names. When both counts are non-zero and differ, the
     * device is treated as toggle-swing and the last name from the smaller group is stored. For
     * example, 1 Non-Swing and 5 Swing names store the Non-Swing name. If either count is zero,
     * toggling is off. Equal non-zero counts leave the flag as it was.
     */
    public void setToggleSwing(int devID){
    	List<Ir>irlist;
    	irlist = DB.getInstance().getIrsByDeviceId(devID);
    	int nonSwingCount = 0, swingCount= 0, iNonSwingName =0, iSwingName = 0;
    	if(!irlist.isEmpty()){
    		for(int i=0; i<irlist.size();  i++){
    			if(irlist.get(i).getIrName().contains("Non-Swing")){
    				nonSwingCount++;
    				iNonSwingName = i;
    			}
    			else if(irlist.get(i).getIrName().contains(" Swing")){
    				swingCount++;
    				iSwingName = i;
    			}
    		}
    	}
    	if(nonSwingCount>swingCount){
    		curAC.setToggleSwing(true);
    		curAC.setIRName(irlist.get(iSwingName).getIrName());
    	}
    	else if(nonSwingCount<swingCount){
    		curAC.setToggleSwing(true);
    		curAC.setIRName(irlist.get(iNonSwingName).getIrName());
    	}
    	if(nonSwingCount==0){
    		curAC.setToggleSwing(false);
    	}
    	if (swingCount==0){
    		curAC.setToggleSwing(false);
    	}
    }
    
    /**
     * True when any name ends with " Ionize". "Non-Ionize" ends with "-Ionize", so it does not
     * count. Each name must have at least seven characters, or substring throws.
     */
    public boolean existIonize(int devID){
    	boolean result=false;
    	List<Ir>irList = DB.getInstance().getIrsByDeviceId(devID);
    	for(int i=0; i<irList.size(); i++){
    		String irName = irList.get(i).getIrName();
    		if(irName.substring(irName.length() -7).equals(" Ionize")){
    			result=true;
    			break;
    		}
    	}
    	return result;
    }
    
    /**
     * True when any of the device's names contains "Non-Swing". onChildClick records the result
     * through setExistSwing.
     */
    public boolean existNonSwing(int devID){
    	boolean result=false;
    	List<Ir>irList = DB.getInstance().getIrsByDeviceId(devID);
    	for(int i=0; i<irList.size(); i++){
    		if (irList.get(i).getIrName().contains("Non-Swing")){
    			result=true;
    			break;
    		}
    	}
    	return result;
    }
    
    /**
     * Redraws the AC panel from curAC. When off, the display shows OFF and every control is
     * disabled and grey. When on, it shows the temperature, colours the swing and ionizer
     * indicators, and highlights the current mode and fan labels. In dry and fan modes the
     * temperature keys are disabled, and in dry mode the fan key is too. Views are found by name
     * because they belong to the AC layout inflated on selection.
     */
    public void updateDisplay(){
    	int viewId=getResources().getIdentifier("temp_display", "id", mContext.getPackageName());
		NewRCFontTextView swingView = (NewRCFontTextView)findViewById(R.id.swing_display);
		NewRCFontTextView ioncView = (NewRCFontTextView)findViewById(R.id.swing_display_ionc);
		NewRCFontTextView key_up = (NewRCFontTextView)findViewById(R.id.key_up);
		NewRCFontTextView key_down = (NewRCFontTextView)findViewById(R.id.key_down);
		NewRCFontTextView key_fan = (NewRCFontTextView)findViewById(R.id.key_fan);
		NewRCFontTextView key_ion = (NewRCFontTextView)findViewById(R.id.key_ion);
		NewRCFontTextView key_mode = (NewRCFontTextView)findViewById(R.id.key_mode);
		NewRCFontTextView key_swing = (NewRCFontTextView)findViewById(R.id.key_swing);
		
		int tmpColor;
		if(!curAC.getPower()){
			((TextView)findViewById(viewId)).setText(getResources().getString(R.string.OFF));
			tmpColor = getResources().getColor(R.color.IR_gray);
        	
			ioncView.setTextColor(getResources().getColor(R.color.IR_no));
			swingView.setTextColor(getResources().getColor(R.color.IR_no));
			key_up.setEnabled(false);
			key_down.setEnabled(false);
			key_fan.setEnabled(false);
			key_ion.setEnabled(false);
			key_mode.setEnabled(false);
			key_swing.setEnabled(false);
		}
		else{
			((TextView)findViewById(viewId)).setText(curAC.getCurTemp()+"°C");
			tmpColor = getResources().getColor(R.color.IR_white);

        	if(curAC.getCurSwing()){
        		swingView.setTextColor(getResources().getColor(R.color.IR_yes));
        	}
        	else{
        		swingView.setTextColor(getResources().getColor(R.color.IR_no));
        	}
			key_up.setEnabled(true);
			key_down.setEnabled(true);
			key_fan.setEnabled(true);
			key_ion.setEnabled(true);
			key_mode.setEnabled(true);
			key_swing.setEnabled(true);
		}
		
		((NewRCFontTextView)findViewById(R.id.key_up)).setTextColor(tmpColor);
		((NewRCFontTextView)findViewById(R.id.key_down)).setTextColor(tmpColor);
		((NewRCFontTextView)findViewById(R.id.key_mode)).setTextColor(tmpColor);
		((NewRCFontTextView)findViewById(R.id.key_fan)).setTextColor(tmpColor);
		((NewRCFontTextView)findViewById(R.id.key_ion)).setTextColor(tmpColor);
		// Swing controls are shown only for devices with a swing function. The swing display's
		// visibility is set again below from the toggle-swing flag, and that later setting is the
		// one that holds.
		if(curAC.swingfuction()){
			findViewById(R.id.swing_display).setVisibility(View.VISIBLE);
			findViewById(R.id.key_swing).setVisibility(View.VISIBLE);
			((NewRCFontTextView)findViewById(R.id.key_swing)).setTextColor(tmpColor);
        }
        else{
        	findViewById(R.id.swing_display).setVisibility(View.INVISIBLE);
        	findViewById(R.id.key_swing).setVisibility(View.INVISIBLE);
       	}
		
		if(curAC.isCurIonize()){
			findViewById(R.id.key_ion).setVisibility(View.VISIBLE);
			if(curAC.getCurIonize()&&curAC.getPower()){
				((NewRCFontTextView)findViewById(R.id.swing_display_ionc)).setTextColor(getResources().getColor(R.color.IR_yes));
			}
			else{
				((NewRCFontTextView)findViewById(R.id.swing_display_ionc)).setTextColor(getResources().getColor(R.color.IR_no));
			}
		}
		else{
			findViewById(R.id.swing_display_ionc).setVisibility(View.INVISIBLE);
			findViewById(R.id.key_ion).setVisibility(View.INVISIBLE);
		}
		
		if (curAC.getToggleSwing()){
			findViewById(R.id.swing_display).setVisibility(View.INVISIBLE);
		}
		else{
			findViewById(R.id.swing_display).setVisibility(View.VISIBLE);
		}
		// Expects views dis_mode_0 up to dis_mode_<size-1> in the inflated layout; only the
		// current mode, and only while powered, is coloured as selected.
		for(int i=curAC.getACModeSize()-1; i>-1; i--){
			viewId=getResources().getIdentifier("dis_mode_"+i,"id", mContext.getPackageName());
			if(i==curAC.getCurACMode() && curAC.getPower()){
				((TextView) findViewById(viewId)).setTextColor(getResources().getColor(R.color.IR_yes));
			}
			else{
				((TextView) findViewById(viewId)).setTextColor(getResources().getColor(R.color.IR_no));
			}
		}
		// The current fan is not highlighted in dry mode, since dry names carry no fan speed.
		for(int i=0; i<curAC.getACFanSize(); i++){
			viewId=getResources().getIdentifier("dis_fan_"+i,"id", mContext.getPackageName());
			if(i==curAC.getCurFanSpeed() && !curAC.getACMode(curAC.getCurACMode()).contains("dry")&&curAC.getPower()){
				((TextView) findViewById(viewId)).setTextColor(getResources().getColor(R.color.IR_yes));
			}
			else{
				((TextView) findViewById(viewId)).setTextColor(getResources().getColor(R.color.IR_no));
			}
		}
		if(curAC.getPower()){
			if(curAC.getACMode(curAC.getCurACMode()).contains("dry") || curAC.getACMode(curAC.getCurACMode()).contains("fan")){
				key_up.setEnabled(false);
				viewId=getResources().getIdentifier("key_up", "id", mContext.getPackageName());
				((TextView) findViewById(viewId)).setTextColor(getResources().getColor(R.color.IR_no));
				
				key_down.setEnabled(false);
				viewId=getResources().getIdentifier("key_down", "id", mContext.getPackageName());
				((TextView) findViewById(viewId)).setTextColor(getResources().getColor(R.color.IR_no));
				
				if(curAC.getACMode(curAC.getCurACMode()).contains("dry")){
					key_fan.setEnabled(false);
					viewId=getResources().getIdentifier("key_fan", "id", mContext.getPackageName());
					((TextView) findViewById(viewId)).setTextColor(getResources().getColor(R.color.IR_no));
				}
				else{
					key_fan.setEnabled(true);
					viewId=getResources().getIdentifier("key_fan", "id", mContext.getPackageName());
					((TextView) findViewById(viewId)).setTextColor(getResources().getColor(R.color.IR_white));
				}
			}
			else{
				key_up.setEnabled(true);
				key_down.setEnabled(true);
				if(curAC.getACMode(curAC.getCurACMode()).contains("dry")){
					key_fan.setEnabled(true);
				}
			}
		}
    }
    
    /**
     * Advances to the next mode, then finds which fan speeds have names starting with that mode.
     * It hides the dis_fan_i views of missing speeds and selects the first available one. disFan
     * follows the FAN_AUTO..QUIET order, so index i matches view dis_fan_i. If no speed exists,
     * the fan stays as it was. The temperature range is then recomputed for the new mode and power
     * is forced on.
     */
    public void changeMode(View v){
    	int id;
    	String[] disFan = {"Auto)", "High)", "Med)", "Low)","Quiet)"};
    	Boolean[] isFanForCurDevExist = {false, false, false, false, false};
    	keyViewID = v.getId();
    	curAC.nextMode();
    	List<Ir>irlist = DB.getInstance().getIrsByDeviceId(curAC.getACID());
    	for(int i=0; i<irlist.size(); i++){
    		if(irlist.get(i).getIrName().toLowerCase().startsWith(curAC.getACMode(curAC.getCurACMode()).replace("AC_MODE_", "")) ){
    			for(int j=0; j<disFan.length; j++){
    				if(irlist.get(i).getIrName().contains(disFan[j])){
    					isFanForCurDevExist[j]=true;
    				}
    			}
    		}
    	}
    	
    	for(int i=0; i<isFanForCurDevExist.length; i++){
    		id = getResources().getIdentifier("dis_fan_"+i, "id", mContext.getPackageName());
    		if (isFanForCurDevExist[i]==false){
    			findViewById(id).setVisibility(View.GONE);
    		}
    		else{
    			findViewById(id).setVisibility(View.VISIBLE);
    		}
    	}
		for(int i=0; i<isFanForCurDevExist.length; i++){
			if(isFanForCurDevExist[i]==true){
				curAC.setFan(i);
				break;
			}
		}
    	setMinAndMaxTemp(curAC.getACID());
    	curAC.setPower(true);
    	updateDisplay();
    	// Removing any pending _EMIT_IR before posting a new one makes rapid presses send only the
    	// final state after one second.
    	updateUI.removeMessages(_EMIT_IR);
        updateUI.sendEmptyMessageDelayed(_EMIT_IR, _IR_EMIT_DELAY);
    }
    /**
     * In modes other than dry, steps to the next fan speed and checks that a name starts with the
     * mode and contains "(<speed>". A value of the form FAN_MODE_x becomes "(x". If no such name
     * exists, it steps once more, so at most one speed is skipped per press. Like every panel
     * action except power, it also turns the unit on.
     */
    public void changeFan(View v){
    	keyViewID = v.getId();
    	List<Ir>irlist = DB.getInstance().getIrsByDeviceId(curAC.getACID());
    	if(!curAC.getACMode(curAC.getCurACMode()).contains("dry")){
	    	curAC.nextFan();
	    	Boolean isFanExist = false;
	    	for(int i=0; i<irlist.size(); i++){
	    		if(irlist.get(i).getIrName().toLowerCase().startsWith(curAC.getACMode(curAC.getCurACMode()).replace("AC_MODE_", "").toLowerCase()) 
	    				&& (irlist.get(i).getIrName().toLowerCase().contains(curAC.getFanSpeed(curAC.getCurFanSpeed()).replace("FAN_MODE_", "(")))){
	    			isFanExist = true;
	    		}
	    	}
	    	if(!isFanExist) curAC.nextFan();
    	} 
    	curAC.setPower(true);
    	updateDisplay();
    	updateUI.removeMessages(_EMIT_IR);
        updateUI.sendEmptyMessageDelayed(_EMIT_IR, _IR_EMIT_DELAY);
    }
    /**
     * Raises the temperature through curAC, turns power on, and schedules the debounced send.
     */
    public void tempUp(View v){
    	keyViewID = v.getId();
    	curAC.setTempUp();
    	curAC.setPower(true);
    	updateDisplay();
    	updateUI.removeMessages(_EMIT_IR);
        updateUI.sendEmptyMessageDelayed(_EMIT_IR, _IR_EMIT_DELAY);
    }
    public void tempDown(View v){
    	keyViewID = v.getId();
    	curAC.setTempDown();
    	curAC.setPower(true);
    	updateDisplay();
    	updateUI.removeMessages(_EMIT_IR);
        updateUI.sendEmptyMessageDelayed(_EMIT_IR, _IR_EMIT_DELAY);
    }
    /**
     * On toggle-swing devices the pending-change flag makes the next _EMIT_IR send the single
     * stored name instead of a composed one.
     */
    public void toggleSwing(View v){
    	keyViewID = v.getId();
    	curAC.toggleSwing();
    	curAC.setPower(true);
    	if(curAC.getToggleSwing()){
    		curAC.setChangeSwing(true);
    	}
    	updateDisplay();
    	updateUI.removeMessages(_EMIT_IR);
        updateUI.sendEmptyMessageDelayed(_EMIT_IR, _IR_EMIT_DELAY);
    }
    public void toggleIonize(View v){
    	keyViewID = v.getId();
    	curAC.toggleIonize();
    	curAC.setPower(true);
    	updateDisplay();
    	updateUI.removeMessages(_EMIT_IR);
        updateUI.sendEmptyMessageDelayed(_EMIT_IR, _IR_EMIT_DELAY);
    }
    
    /**
     * Toggles power and, unlike the other controls, sends at once with no delay, after removing
     * any queued send.
     */
    public void power(View v){
    	keyViewID = v.getId();
    	curAC.setPower(!curAC.getPower());
    	updateDisplay();
    	updateUI.removeMessages(_EMIT_IR);
        updateUI.sendEmptyMessage(_EMIT_IR);
    }
    
    /**
     * Composes an IR name in the stored formats: "Dry, Swing, Ionize"; "Fan(High), Non-Swing,
     * Non-Ionize"; "Cool, 24C (High), Swing, Non-Ionize"; or "Off, C ( Speed)" when poweron is
     * false. An unrecognised mode gives "Auto". A fan value containing none of the known words is
     * used as passed, for example "" from the dry path.
     */
    String getIrName(boolean poweron, String mode, int temp, String fan, boolean swing, boolean isionize){

    	String temperature = temp+"C";
    	String s = "";
    	String swingstr = "";
    	String ionize = "";
    	if (mode.contains("cool")) s = "Cool";
    	else if (mode.contains("heat"))s = "Heat";
    	else if (mode.contains("dry")) s = "Dry";
		else if (mode.contains("fan")) s = "Fan";
    	else s="Auto";
    	
    	if(curAC.swingfuction()){
    	}
    	
    	if(fan.contains("auto")){
    		fan = "(Auto)";
    	}
    	else if(fan.contains("low")){
    		fan = "(Low)";
    	}
    	else if(fan.contains("med")){
    		fan = "(Med)";
    	}
    	else if(fan.contains("high")){
    		fan = "(High)";
    	}
    	else if(fan.contains("quiet")){
    		fan = "(Quiet)";
    	}
    	
    	if(swing){
    		swingstr = "Swing";
    	}
    	else{
    		swingstr = "Non-Swing";
    	}
    	
    	// The ionize text comes from curAC: both the current ionize state and the device's ionize
    	// support must be true.
    	if(curAC.getCurIonize()&&curAC.isCurIonize()){
    		ionize = "Ionize";
    	}
    	else{
    		ionize = "Non-Ionize";
    	}
    	
    	if(poweron){
    		if (s.equals("Dry")){
    			s = s+","+" "+swingstr+","+" "+ionize;
    		}
    		else if (s.equals("Fan")){
    			s = s+fan+","+" "+swingstr+","+" "+ionize;
    		}
    		else{
    			s = s+","+" "+ temperature +" "+fan+","+" "+swingstr+","+" "+ionize;
    		}
    	}
    	else{
    		s="Off, C ( Speed)";
    	}
    	return s;

    }
    /**
     * Sends one IR code to the server on a worker thread. It posts the progress message first,
     * then exactly one of the fail or success messages. When no reply comes, it probes a time
     * endpoint to tell a lost network apart from an unreachable unit.
     */
    public class IrRunnable implements Runnable
    {

        private String value;
        private String deviceid;

        /**
         * Runs on the calling UI thread before start(), so getReply is cleared before any later
         * press can check it.
         */
        public IrRunnable(int id, int value)
        {
            this.value = Integer.toString(value);
            this.deviceid = Integer.toString(id);
            getReply = false;
        }

        public void run()
        {
            String url, reply;
            updateUI.sendEmptyMessage(MESSAGE_PROGRESS_START);
        	
            // For example, device 7 and IR ID 42 give "...?action=control&deviceid=7&value=42" on
            // the configured server.
            url ="https://" + NetworkUtility.getHAServerInstance().getHAServerIP() + "/cloud/servlet/CarrotControlServlet?action=control&deviceid=" + deviceid + "&value=" + value;
            reply = NetworkUtility.getHAServerInstance().getTextDataByURLWithSessionIDAndAutoLogin(url, NetworkUtility.CONNECTION_TIMEOUT, NetworkUtility.READ_TIMEOUT);
			// Sends are allowed again before the outcome message is posted.
			getReply = true;
    		if(reply!=null){
    			try {
   					JSONObject json = new JSONObject(reply);
   					// A reply with result "fail" has its reason mapped to a localised message. The
   					// three known server reasons are checked first, then the firmware kind, and
   					// otherwise a generic failure. Any other result counts as success. Unparseable
   					// JSON or a missing field lands in the catch as a generic failure.
   					if(json.getString("result").equals("fail")){
   						replyReason = json.getString("reason");
   						if(replyReason.contains("Device is unreachable"))
   							replyReason = getString(R.string.dev_unreachable);
   						else if(replyReason.contains("No this device"))
   							replyReason = getString(R.string.data_outdated);
   						else if(replyReason.contains("Missing IR sender id"))
   							replyReason = getString(R.string.unlink_irrepeater);
   						else if(firmwareInfo.equals("cloud")){
   							replyReason = getString(R.string.unit_unreachable_cloud);
   						}
   						else if(firmwareInfo.equals("project")){
   							replyReason = getString(R.string.unit_unreachable_project);
   						}
   						else
   							replyReason = getString(R.string.control_fail);
   							
   						updateUI.sendEmptyMessage(MESSAGE_FAIL_REASON);
   					}
   					else{
   						updateUI.sendEmptyMessage(MESSAGE_SUCCESS_EMIT);
   					}
    			}
    			catch (Exception e) {
    				e.printStackTrace();
    				replyReason = getString(R.string.control_fail);
    				updateUI.sendEmptyMessage(MESSAGE_FAIL_REASON);
    			}
    		}
    		else{
    			// no reply: check whether the server itself is reachable
    			String urlservelet ="https://" + NetworkUtility.getHAServerInstance().getHAServerIP()   + "/cloud/servlet/time?action=getcurrenttime"+"&country="+Calendar.getInstance().getTimeZone().getID(); 
    			// A null reply from the time probe means the server itself cannot be reached.
    			// Otherwise the server answered, so the failure is put down to the unit, with a
    			// message chosen by firmware kind.
    			String replyvalue = NetworkUtility.getHAServerInstance().getTextDataByURLWithSessionIDAndAutoLogin(urlservelet, NetworkUtility.CONNECTION_TIMEOUT, NetworkUtility.READ_TIMEOUT); 
    			if(replyvalue==null){
    				replyReason = getString(R.string.lost_network);
    			}
    			else if(firmwareInfo.equals("cloud")){
					replyReason = getString(R.string.unit_unreachable_cloud);
				}
    			else if(firmwareInfo.equals("project")){
					replyReason = getString(R.string.unit_unreachable_project);
				}
    			else{
    				replyReason = getString(R.string.control_fail);
    			}
    			updateUI.sendEmptyMessage(MESSAGE_FAIL_REASON);
    		}
        }
    };
    /**
     * Adapts roomsArr to the expandable list: rooms are groups and their devices are children. IDs
     * are all 0 and not stable. It also installs the child click handler that builds the
     * right-hand pane for the chosen device.
     */
    private class IrModeExpandableListAdapter extends BaseExpandableListAdapter
    {
        boolean isSelected = true;

        public Activity activity;
        public LayoutInflater inflater;
        /**
         * The pane currently shown for the selected device, either the scene list or the inflated
         * remote. It is hidden when an older-type device opens its own activity.
         */
        View newUIView = null;
        private int mSelectedItem = -1;
        
        public IrModeExpandableListAdapter(Activity act, SparseArray<Room> roomsArr)
        {
            activity = act;
            inflater = act.getLayoutInflater();
        }

        @Override
        public int getGroupCount()
        {
            return roomsArr.size();
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            return roomsArr.get(groupPosition).deviceList.size();
        }

        @Override
        public Room getGroup(int groupPosition)
        {
            return roomsArr.get(groupPosition);
        }

        @Override
        public Device getChild(int groupPosition, int childPosition)
        {
            return roomsArr.get(groupPosition).deviceList.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            return 0L;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            return 0L;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.listrow_group, null);
            }
            Room group = getGroup(groupPosition);
            
            TextView groupText = (TextView)convertView.findViewById(R.id.groupText);
            groupText.setText(group.getRoomName());
            // Rooms without devices hide the indicator. Otherwise the arrow reflects whether the
            // group is expanded.
            if(getChildrenCount(groupPosition)==0){
            	convertView.findViewById(R.id.help_group_indicator).setVisibility(View.INVISIBLE);
            }
            else{
            	convertView.findViewById(R.id.help_group_indicator).setVisibility(View.VISIBLE);
	            ((ImageView) convertView.findViewById(R.id.help_group_indicator)).setImageResource
	            (isExpanded ? R.drawable.ir_arrow_up : R.drawable.ir_arrow_down);
            }
            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            final Device child = getChild(groupPosition, childPosition);
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.listrow_details, null);
            }
            // The row itself is not clickable, so clicks reach the list's child click listener.
            convertView.setClickable(false);
            
            ((TextView) convertView.findViewById(R.id.childtext)).setText(child.getDeviceName());
            ((TextView) convertView.findViewById(R.id.childtext)).setTextColor(getResources().getColor(R.color.black00));
            
            // ExpandableListView holds a single child click listener, so each child bind replaces
            // it with an equivalent one.
            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
            {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, final int childPosition, long id)
                {
                    Log.v("SmartHome", "IrModeNewchildclick childPosition:" + childPosition + "groupPosition:" + groupPosition);
                    View childview;
                    // The positions and the selected device are stored in fields so that
                    // keypadListener, loadIrList and updateKeyColor can read them later.
                    curRoom = groupPosition;
                    curDev = childPosition;
                    device = getChild(curRoom, curDev);
                    room = getGroup(curRoom);
                    expandClickIndex = parent.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
                    parent.setItemChecked(expandClickIndex, true);
                    // The older AC and IR types open separate activities, passing the device ID
                    // and room ID. The newer types are shown in this screen's right pane.
                    if (device.getDeviceTypeID() == _AC_OLD)
                    {
                    	if (newUIView != null)
                            newUIView.setVisibility(View.INVISIBLE);
                        Intent intent = new Intent(IrModeNew.this, AirConMode.class);
                        intent.putExtra("deviceID", roomsArr.get(curRoom).deviceList.get(curDev).getDeviceID());
                        intent.putExtra("roomID", roomsArr.get(curRoom).getRoomID());
                        startActivity(intent);
                    }
                    else if (device.getDeviceTypeID() == _IR_OLD)
                    {
                    	if (newUIView != null)
                            newUIView.setVisibility(View.INVISIBLE);
                    	Intent intent = new Intent(IrModeNew.this, IrMode.class);
                    	intent.putExtra("deviceID", roomsArr.get(curRoom).deviceList.get(curDev).getDeviceID());
                        intent.putExtra("roomID", roomsArr.get(curRoom).getRoomID());
                        startActivity(intent);
                    }
                    else if(device.getDeviceTypeID() == _AC_SHORTCUT)
                    {
                    	// Shortcut devices rebuild their scene list from the DB before the list
                    	// view is bound.
                    	loadIrList();
                    	notifyDataSetChanged();
                        updateSceneList(device);
                        newUIView =findViewById(R.id.scenelist1);
                    }
                    else 
                    {
                    	final DragSortListView slv = (DragSortListView) findViewById(R.id.scenelist1);
                        final ScrollView irlv = (ScrollView) findViewById(R.id.ir_remote_control);
                        slv.setVisibility(View.GONE);
                        irlv.setVisibility(View.VISIBLE);
                        int selectedLayout = -1;
                        notifyDataSetChanged();
                        // One specific device brand and model, checked through Build, gets
                        // alternate layouts.
                        if (Build.BRAND.toLowerCase().contains("xiaomi") && Build.MODEL.contains("2013023"))
                        {
                            // Only _AC, TV, DVD, CD and fan devices reach this branch, given
                            // createData's type filter, so each switch assigns a layout.
                            switch (device.getDeviceTypeID())
                            {
                                case _AC:
                                    selectedLayout = R.layout.aircon_xiaomi;
                                    
                                    break;
                                case _TV:
                                    selectedLayout = R.layout.tv_xiaomi;
                                    break;
                                case _DVD:
                                    selectedLayout = R.layout.dvd_xiaomi;
                                    break;
                                case _CD:
                                    selectedLayout = R.layout.cd_xiaomi;
                                    break;
                                case _FAN:
                                    selectedLayout = R.layout.fan_xiaomi;
                                    break;
                            }
                        }
                        else
                        {
                            switch (device.getDeviceTypeID())
                            {
                                case _AC:
                                    selectedLayout = R.layout.aircon;
                                    break;
                                case _TV:
                                    selectedLayout = R.layout.tv;
                                    break;
                                case _DVD:
                                    selectedLayout = R.layout.dvd;
                                    break;
                                case _CD:
                                    selectedLayout = R.layout.cd;
                                    break;
                                case _FAN:
                                    selectedLayout = R.layout.fan;
                                    break;
                            }

                        }

                        // Replaces the current remote view: it is removed, and the new layout is
                        // inflated with the parent's layout params and appended to the parent. The
                        // next selection finds it again by id only if each layout's root carries
                        // ir_remote_control.
                        childview = findViewById(R.id.ir_remote_control);

                        ViewGroup parentViewGroup = ((ViewGroup) childview.getParent());
                        parentViewGroup.removeView(childview);

                        childview = getLayoutInflater().inflate(selectedLayout, parentViewGroup, false);
                        // Clears the background of every sibling except the separator.
                        for(int i=0; i<parentViewGroup.getChildCount(); i++){
                        	if (parentViewGroup.getChildAt(i) != findViewById(R.id.irmodenew_LL_Seperator))
                    		{
                    			parentViewGroup.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                    		}

                        }
                        childview.setBackgroundColor(Color.TRANSPARENT);
                        parentViewGroup.addView(childview);
                        newUIView = childview;
                        if (device.getDeviceTypeID() != _AC)
                        {
                            // standard remote layout
                            updateKeyColor();
                        }
                        else
                        {

                            // Sets up a fresh AC panel. It loads saved statuses, builds a new AC
                            // for the device, and derives its modes, toggle-swing handling,
                            // ionizer support and swing support from its IR names. It then
                            // restores the saved state, labels the mode and fan views, fits the
                            // temperature range, hides unavailable fan speeds and redraws.
                            Device d = roomsArr.get(curRoom).deviceList.get(curDev);
                            getStatusInfo();
                            curAC =new AC(20, 18, 28, d);
                            changeModeAndFanList(curAC.getACID());
                            setToggleSwing(curAC.getACID());
                            if(existIonize(curAC.getACID())==true){
                            	curAC.setCurIonizeStatus(true);
                            }
                            else{
                            	curAC.setIonize(false);
                            	curAC.setCurIonizeStatus(false);
                            }
                            
                            // Swing starts on in both branches. existSwing records whether any
                            // Non-Swing code exists.
                            if(existNonSwing(curAC.getACID())){
                            	curAC.setExistSwing(true);
                            	curAC.setSwing(true);
                            }
                            else{
                            	curAC.setSwing(true);
                            	curAC.setExistSwing(false);
                            }
                           	// Restores the fields in the order _EMIT_IR saved them: [0] power, [1]
                           	// mode, [2] fan, [3] swing, [4] temperature, [5] ionize. A trailing
                           	// "&" on the temperature is stripped before parsing. Mode and fan text
                           	// are matched back to indexes by getModePosition and getSpeedPosition.
                           	String sta = airConStatusMap.get(curAC.getACID());
							if(sta!=null){
								String[] parts = sta.split("/");
								if(parts.length>0){
									if(parts[0].contains("true")){
										curAC.setPower(true);
									}
									else{
										curAC.setPower(false);
									}
									curAC.setMode(getModePosition(parts[1], curAC));
									curAC.setFan(getSpeedPosition(parts[2], curAC));
									if(parts[3].contains("false")){
										curAC.setSwing(false);
									}
									else if(parts[3].contains("true")){
										curAC.setSwing(true);
									}
									if(parts[4].contains("&")){
										parts[4] = parts[4].replace("&", "");
									}
									curAC.setCurTemp(Integer.parseInt(parts[4]));
									if(parts[5].contains("true")){
										curAC.setIonize(true);
									}
									else{
										curAC.setIonize(false);
									}
								}
							}
                    
                            if(!curAC.swingfuction()){
                				findViewById(R.id.key_swing).setClickable(false);
                				((NewRCFontTextView)findViewById(R.id.key_swing)).setTextColor(getResources().getColor(R.color.IR_no));
                            }
                            int viewId;
                            // Each mode value is also the name of a string resource, which gives
                            // the label shown on dis_mode_i.
                            for(int i=0; i<curAC.getACModeSize(); i++){
                            	viewId = getResources().getIdentifier("dis_mode_"+i, "id", mContext.getPackageName());
                            	TextView tv =(TextView) findViewById(viewId);
                            	tv.setText(getResources().getText(getResources().getIdentifier(curAC.getACMode(i), "string", mContext.getPackageName())));
                            	if(curAC.getCurACMode() == i){
                    				tv.setTextColor(getResources().getColor(R.color.IR_yes));
                    			}
                            }
                            
                            for(int i=0;i<curAC.getFanSpeedSize();i++){
                            	viewId = getResources().getIdentifier("dis_fan_"+i,"id", mContext.getPackageName());
                            	TextView tv= (TextView) findViewById(viewId);
                            	tv.setText(getResources().getText(getResources().getIdentifier(curAC.getFanSpeed(i), "string", mContext.getPackageName())));
                            	if(curAC.getCurFanSpeed() == i){
                    				tv.setTextColor(getResources().getColor(R.color.IR_yes));
                    			}
                            }
                           
                		
                        	int tempDisplayId =getResources().getIdentifier("temp_display", "id", mContext.getPackageName());

                        	((TextView)findViewById(tempDisplayId)).setText(curAC.getCurTemp()+"°C");
                       
                        	// Runs after the restore so that the saved temperature is clamped to
                        	// the restored mode's range. updateDisplay at the end rewrites the
                        	// display set just above.
                        	setMinAndMaxTemp(curAC.getACID());
                        	
                        	// The same fan-availability scan as changeMode, here for the restored
                        	// mode. It only hides or shows views and does not change the selected
                        	// fan.
                        	Boolean[] isFanForCurDevExist = {false, false, false, false, false};
                        	String[] disFan = {"Auto)", "High)", "Med)", "Low)","Quiet)"};
                        	List<Ir>irlist = DB.getInstance().getIrsByDeviceId(curAC.getACID());
                        	for(int i=0; i<irlist.size(); i++){
                        		if(irlist.get(i).getIrName().toLowerCase().startsWith(curAC.getACMode(curAC.getCurACMode()).replace("AC_MODE_", "")) ){
                        			for(int j=0; j<disFan.length; j++){
                        				if(irlist.get(i).getIrName().contains(disFan[j])){
                        					isFanForCurDevExist[j]=true;
                        				}
                        			}
                        		}
                        	}
                        	
                        	for(int i=0; i<isFanForCurDevExist.length; i++){
                        		viewId=getResources().getIdentifier("dis_fan_"+i, "id", mContext.getPackageName());
                        		if (isFanForCurDevExist[i]==false){
                        			findViewById(viewId).setVisibility(View.GONE);
                        		}
                        		else{
                        			findViewById(viewId).setVisibility(View.VISIBLE);
                        		}
                        	}
                        	updateDisplay();
                            // Returning true marks the click as handled.
                            return true;
                        }
                    }
                    return true;
                }
                // Dims the four coloured buttons, then styles every key whose name has a stored
                // code. Function keys stored as "F3$Lamp" put "Lamp" on view key_F3. Other names
                // map to "key_<name>": btn keys regain full opacity, nav and power keys get a
                // shadow and their own colour, and the rest are coloured as available. Names
                // without a matching view are only logged.
                private void updateKeyColor(){
                    Device d = roomsArr.get(curRoom).deviceList.get(curDev);
                    List<Ir> irlist = DB.getInstance().getIrsByDeviceId(d.getDeviceID());

                    int id_btn = getResources().getIdentifier("key_btn_red", "id", mContext.getPackageName());
                    TextView tv_btn = (TextView) (findViewById(id_btn));
                    if (tv_btn != null)
                    {
                        tv_btn.setAlpha(_TRANSPARENCY);
                    }
                    else
                    {
                        Log.w("myApp", "key_btn_red cannot be found in XML. Need Fix!");
                    }

                    id_btn = getResources().getIdentifier("key_btn_green", "id", mContext.getPackageName());
                    TextView tv_btn_green = (TextView) (findViewById(id_btn));
                    if (tv_btn_green != null)
                    {
                        tv_btn_green.setAlpha(_TRANSPARENCY);
                    }
                    else
                    {
                        Log.w("myApp", "key_btn_green cannot be found in XML. Need Fix!");
                    }

                    id_btn = getResources().getIdentifier("key_btn_yellow", "id", mContext.getPackageName());
                    TextView tv_btn_yellow = (TextView) (findViewById(id_btn));
                    if (tv_btn_yellow != null)
                    {
                        tv_btn_yellow.setAlpha(_TRANSPARENCY);
                    }
                    else
                    {
                        Log.w("myApp", "key_btn_yellow cannot be found in XML. Need Fix!");
                    }
                    id_btn = getResources().getIdentifier("key_btn_blue", "id", mContext.getPackageName());
                    TextView tv_btn_blue = (TextView) (findViewById(id_btn));
                    if (tv_btn_blue != null)
                    {
                        tv_btn_blue.setAlpha(_TRANSPARENCY);
                    }
                    else
                    {
                        Log.w("myApp", "key_btn_blue cannot be found in XML. Need Fix!");
                    }
                    for (int i = 0; i < irlist.size(); i++)
                    {
                        String irname = irlist.get(i).getIrName();
                        // user-labelled function keys are stored as "F<n>$<label>"
                        if (irname.startsWith("F1$") || irname.startsWith("F2$") || irname.startsWith("F3$") || irname.startsWith("F4$")
                                || irname.startsWith("F5$") || irname.startsWith("F6$"))
                        {
                            String tmpirname = irname.substring(0, irname.indexOf("$"));
                            int id = getResources().getIdentifier("key_" + tmpirname, "id", mContext.getPackageName());
                            TextView tv = (TextView) (findViewById(id));
                            if (tv != null)
                            {
                                tv.setText(irname.substring(irname.indexOf("$") + 1));
                                tv.setTextColor(getResources().getColor(R.color.IR_yes));
                            }
                            else
                            {
                                Log.w("myApp", "key " + irname + " cannot be found in XML. Need Fix!");
                            }
                        }
                        else
                        {
                            int id = getResources().getIdentifier("key_" + irname, "id", mContext.getPackageName());
                            TextView tv = (TextView) (findViewById(id));
                            if (tv != null)
                            {
                                if (irname.contains("btn"))
                                {
                                    tv.setShadowLayer(_SHADOW_R, _DX, _DY, Color.DKGRAY);
                                    tv.setAlpha(1);
                                }
                                else if (irname.contains("nav"))
                                {
                                    tv.setShadowLayer(_SHADOW_R, _DX, _DY, Color.DKGRAY);
                                    tv.setTextColor(getResources().getColor(R.color.IR_lightgreen));
                                }
                                else if (irname.contains("power"))
                                {
                                    tv.setShadowLayer(_SHADOW_R, _DX, _DY, Color.DKGRAY);
                                    tv.setTextColor(getResources().getColor(R.color.IR_power_red));
                                }
                                else
                                {
                                    tv.setTextColor(getResources().getColor(R.color.IR_yes));
                                }
                            }
                            else
                            {
                                Log.w("myApp", "key " + irname + " cannot be found in XML. Need Fix!");
                            }
                        }

                    }

                }

            });

            return convertView;

        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }

    }
    
    /**
     * Renders an AC device's scenes as rows of two kinds: an icon row built from the mode,
     * temperature, fan, swing and ionizer fields, or a text row with a name and details.
     */
    private class ShortcutListAdapter extends ArrayAdapter<ACShortcut>
    {

        private static final int         TYPE_ICON      = 0;
        private static final int         TYPE_TEXT      = 1;
        private static final int         TYPE_ADD       = 2;
        private static final int         TYPE_MAX_COUNT = TYPE_ADD + 1;
        private final ArrayList<ACShortcut> acScenes;
        private final Context context;

        public ShortcutListAdapter(Context context, int resource, ArrayList<ACShortcut> sceneList)
        {
            super(context, resource, sceneList);
            this.context = context;
            this.acScenes = sceneList;

        }


        @Override
        public int getViewTypeCount()
        {
            // Reports three view types so that recycled rows are only reused for rows of the same
            // type.
            return TYPE_MAX_COUNT;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Text rows are those with acMode equal to TEXT_SHORTCUT_MODE; every other scene,
            // including mode -1, is drawn as an icon row.
            return acScenes.get(position).getacMode() == TEXT_SHORTCUT_MODE ? TYPE_TEXT : TYPE_ICON;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            SceneHolder holder;
            int type = getItemViewType(position);

            // A new row is inflated and its views cached in a SceneHolder. A recycled row reuses
            // its holder, which the view type guarantees has the fields for this row kind.
            if (convertView == null)
            {
                holder = new SceneHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                switch (type)
                {
                    case TYPE_ICON:
                        if (Build.BRAND.toLowerCase().contains("xiaomi") && Build.MODEL.contains("2013023"))
                        {
                            convertView = inflater.inflate(R.layout.scene_layout_icon_xiaomi, parent, false);
                        }
                        else
                        {
                            convertView = inflater.inflate(R.layout.scene_layout_icon, parent, false);
                        }
                        holder.shout_temperature = (TextView) convertView.findViewById(R.id.out_temperature);
                        holder.shout_fanspeed = (TextView) convertView.findViewById(R.id.out_fanspeed);
                        holder.shout_mode = (TextView) convertView.findViewById(R.id.out_mode);
                        holder.shout_ionize = (TextView)convertView.findViewById(R.id.out_ionize);
                        holder.shout_swing_h = (TextView)convertView.findViewById(R.id.out_swing_h);
                        holder.shout_swing_v = (TextView)convertView.findViewById(R.id.out_swing_v);
                        break;
                    case TYPE_TEXT:
                        if (Build.BRAND.toLowerCase().contains("xiaomi") && Build.MODEL.contains("2013023"))
                        {
                            convertView = inflater.inflate(R.layout.scene_layout_text_xiaomi, parent, false);
                        }
                        else
                        {
                            convertView = inflater.inflate(R.layout.scene_layout_text, parent, false);
                        }
                        holder.shout_name = (TextView) convertView.findViewById(R.id.scene_name);
                        holder.shout_details = (TextView) convertView.findViewById(R.id.scene_details);
                        
                        break;
                }

                convertView.setTag(holder);
            }
            else
            {
                holder = (SceneHolder) convertView.getTag();
            }
            
            if (type== TYPE_ICON){
            	// Fan and dry scenes overwrite this below with a fixed string, since loadIrList
            	// leaves their temperature at -1.
            	holder.shout_temperature.setText(Integer.valueOf(acScenes.get(position).gettemperature()).toString());
            	// Each mode sets its own background and a fixed mode character. An unknown mode
            	// keeps whatever the recycled row showed.
            	switch (acScenes.get(position).getacMode())
                {
                    case MODE_AUTO:
                        convertView.setBackgroundResource(R.drawable.aircon_scene_bkgd_auto);
                        holder.shout_mode.setText("×");
                        holder.shout_temperature.setTextColor(Color.BLACK);
                        holder.shout_mode.setTextColor(Color.BLACK);
                        holder.shout_ionize.setTextColor(Color.BLACK);
                        holder.shout_swing_h.setTextColor(Color.BLACK);
                        holder.shout_swing_v.setTextColor(Color.BLACK);
                        break;

                    case COOL:
                        convertView.setBackgroundResource(R.drawable.aircon_scene_bkgd_cool);
                        holder.shout_mode.setText("È");
                        holder.shout_temperature.setTextColor(Color.BLACK);
                        holder.shout_mode.setTextColor(Color.BLACK);
                        holder.shout_ionize.setTextColor(Color.BLACK);
                        holder.shout_swing_h.setTextColor(Color.BLACK);
                        holder.shout_swing_v.setTextColor(Color.BLACK);
                        break;
                    case HEAT:
                        convertView.setBackgroundResource(R.drawable.aircon_scene_bkgd_heat);
                        holder.shout_mode.setText("É");
                        holder.shout_temperature.setTextColor(Color.BLACK);
                        holder.shout_mode.setTextColor(Color.BLACK);
                        holder.shout_ionize.setTextColor(Color.BLACK);
                        holder.shout_swing_h.setTextColor(Color.BLACK);
                        holder.shout_swing_v.setTextColor(Color.BLACK);
                        break;
                    case FAN:
                        convertView.setBackgroundResource(R.drawable.aircon_scene_bkgd_fan);
                        holder.shout_mode.setText("Ê");
                        holder.shout_temperature.setText("ÖÖ");
                        holder.shout_temperature.setTextColor(Color.BLACK);
                        holder.shout_mode.setTextColor(Color.BLACK);
                        holder.shout_ionize.setTextColor(Color.BLACK);
                        holder.shout_swing_h.setTextColor(Color.BLACK);
                        holder.shout_swing_v.setTextColor(Color.BLACK);
                        break;
                    case DRY:
                        convertView.setBackgroundResource(R.drawable.aircon_scene_bkgd_dry);
                        holder.shout_mode.setText("Ë");
                        holder.shout_temperature.setText("ÖÖ");
                        holder.shout_temperature.setTextColor(Color.BLACK);
                        holder.shout_mode.setTextColor(Color.BLACK);
                        holder.shout_ionize.setTextColor(Color.BLACK);
                        holder.shout_swing_h.setTextColor(Color.BLACK);
                        holder.shout_swing_v.setTextColor(Color.BLACK);
                        break;
                    default:
                        break;
                }
                
                if(acScenes.get(position).getionizer() ==1){
                	holder.shout_ionize.setText("Õ");
                }
                else{
                	holder.shout_ionize.setText("Ô");
                }
                
                // The default case covers -1, which dry scenes carry because their names hold no
                // fan speed.
                switch (acScenes.get(position).getfanSpeed())
                {
                    case FAN_AUTO:
                        holder.shout_fanspeed.setText("Ï ");
                        holder.shout_fanspeed.setTextColor(Color.BLACK);
                        break;
                    case HIGH:
                        holder.shout_fanspeed.setText("Ò ");
                        holder.shout_fanspeed.setTextColor(Color.BLACK);
                        break;
                    case MED:
                        holder.shout_fanspeed.setText("Ñ ");
                        holder.shout_fanspeed.setTextColor(Color.BLACK);
                        break;
                    case LOW:
                        holder.shout_fanspeed.setText("Ð ");
                        holder.shout_fanspeed.setTextColor(Color.BLACK);
                        break;
                    case QUIET:
                        holder.shout_fanspeed.setText("Î ");
                        holder.shout_fanspeed.setTextColor(Color.BLACK);
                        break;
                    default:
                        holder.shout_fanspeed.setText("ÖÖ");
                        holder.shout_fanspeed.setTextColor(Color.BLACK);
                        break;

                }

                // A value of 1 shows the swing symbol. Any other value, including -1, shows the
                // same character as "off".
                if(acScenes.get(position).gethswing()==1){
                	holder.shout_swing_h.setText("À");
                }
                else{
                	holder.shout_swing_h.setText("Ô");
                }
                if(acScenes.get(position).getvswing()==1){
                	holder.shout_swing_v.setText("Á");
                }
                else{
                	holder.shout_swing_v.setText("Ô");
                }
            }
            else if (type== TYPE_TEXT){
            	convertView.setBackgroundResource(R.drawable.aircon_scene_bkgd_text);
            	holder.shout_name.setText(acScenes.get(position).getname());
            	holder.shout_details.setText(acScenes.get(position).getdetails());
            }
            // Padding is given in raw pixels, not density-independent units.
            convertView.setPadding(15, 20, 0, 0);
            return convertView;
          	
        }
        /**
         * Caches a row's child views so they are not looked up again on each bind. Icon rows fill
         * the six AC fields and text rows fill name and details.
         */
        private class SceneHolder
        {
            TextView shout_temperature;
            TextView shout_fanspeed;
            TextView shout_mode;
            TextView shout_name;
            TextView shout_details;
            TextView shout_swing_v;
            TextView shout_swing_h;
            TextView shout_ionize;
        }
    }
}
