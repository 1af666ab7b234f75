/*
 * Lists stored scenes, asks for confirmation when one is tapped, and triggers it on the server,
 * reporting failures as a toast. A tap stores the scene in the scenario field and sends message
 * 1001. The handler builds the dialog, and OK runs scenarioExecute on a worker thread behind a
 * progress dialog. scenarioExecute puts failure text into replyReason and sends
 * MESSAGE_FAIL_REASON, so the toast appears on the main thread. The list is refilled from DB in
 * onStart.
 */
package com.talvotra.controller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.talvotra.controller.adapter.ScenarioAdapter;
import com.talvotra.unit.DB;
import com.talvotra.unit.Scenario;
import com.talvotra.utils.NetworkUtility;
import com.talvotra.view.ActionBar;
import com.talvotra.view.StatusBar;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class ScenarioMode extends BaseActivity {
	private static final String classTag="ScenarioMode";
	
	DragSortListView scenarioList;
	ScenarioAdapter scenarioAdapter;
	List<Scenario> scenarioLists = new ArrayList<Scenario>();
	Scenario scenario;
	/**
	 * Read once in onCreate from the default preferences. The values cloud and project choose the
	 * unit-unreachable wording; empty or any other value falls back to the generic failure text.
	 */
	String firmwareInfo;
	/**
	 * Written by scenarioExecute on the worker thread and read by the handler when
	 * MESSAGE_FAIL_REASON arrives.
	 */
	private String replyReason;
	/**
	 * onPause dismisses it without clearing the reference. Only the runnable posted after
	 * scenarioExecute sets it back to null.
	 */
	private ProgressDialog pd;
	final int MESSAGE_FAIL_REASON=2001;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scenariomode);
		Log.v("SmartHome", "ScenarioMode: onCreate()");
		
		status = (StatusBar)this.findViewById(R.id.scenarioMode_status);
		action = (ActionBar)this.findViewById(R.id.scenarioMode_action);
		scenarioList = (DragSortListView)this.findViewById(R.id.scenarioMode_scenarioList);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        firmwareInfo = prefs.getString("firmware_info", "");
		
		scenarioList.setDropListener(onDrop);
		scenarioList.setDragEnabled(false); 
		scenarioList.setAdapter(scenarioAdapter = new ScenarioAdapter(this, scenarioLists));

		scenarioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The tapped scene is kept in a field because the dialog and the worker thread
					// read it later.
					scenario = scenarioLists.get(position);
					updateUI.sendEmptyMessage(1001);
			}
		});
	}
	
	boolean listDirty = false;

	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		public void drop(int from, int to) {
			if (from != to) {
				Log.d("DSLV", "Selected item from " + from + " to " + to);
				Scenario item = scenarioAdapter.getItem(from);
				scenarioAdapter.remove(item);
				scenarioAdapter.insert(item, to);
				scenarioAdapter.notifyDataSetChanged();
				int selectedIndex = scenarioAdapter.getSelectedItemIndex();
				listDirty = true;
				// Moving one row shifts every row between from and to by one place, so the
				// selection moves against the drag. With row 2 selected, dropping row 4 at 1 makes
				// it 3, and dropping row 0 at 3 makes it 1. Dropping the selected row itself makes
				// the selection follow it to to.
				if (from > selectedIndex && to <= selectedIndex) {
					scenarioAdapter.setSelectItemIndex(selectedIndex + 1);
				} else if (from < selectedIndex && to >= selectedIndex) {
					scenarioAdapter.setSelectItemIndex(selectedIndex - 1);
				} else if (from == selectedIndex) {
					scenarioAdapter.setSelectItemIndex(to);
				}
			}
		}
	};
	
	Handler updateUI = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.v("SmartHome","ScenarioMode: updateUI() @ "+ msg.what);
			// Messages can still arrive after finish, for example from the worker thread, so
			// nothing is shown on a closing activity.
			if(!isFinishing()) {				
				switch (msg.what) {
					case 1001:
							String sceneTitle = (" Scene \""+ scenario.getScenarioName() + "\"");
							SpannableStringBuilder SceneTitle = new SpannableStringBuilder(sceneTitle);
							SceneTitle.setSpan(new RelativeSizeSpan(1.5f), 0, sceneTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
							String confirmMSG = getString(R.string.scenario_process_confirm);
							SpannableStringBuilder ConfirmMSG= new SpannableStringBuilder(confirmMSG);
							ConfirmMSG.setSpan(new RelativeSizeSpan(1.5f), 0, confirmMSG.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
							AlertDialog.Builder builder = new AlertDialog.Builder(ScenarioMode.this);
							builder.setTitle(SceneTitle);
							builder.setMessage(ConfirmMSG);
							
							builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			                	public void onClick(DialogInterface dialog, int id) {
			                		if (pd == null) {
								        pd = ProgressDialog.show(ScenarioMode.this, getString(R.string.execute_scenario) + scenario.getScenarioName(), getString(R.string.Load), true, false);
								    }
								    new Thread(new Runnable() {
										@Override
										public void run() {
											scenarioExecute(scenario.getScenarioID());
											// The dismissal is queued on the main thread after any
											// MESSAGE_FAIL_REASON that scenarioExecute already
											// sent. So the failure case dismisses first, and this
											// runnable then clears pd.
											updateUI.post(new Runnable() {
												@Override
												public void run() {
													if (pd != null) {
														pd.dismiss();
														pd = null;
													}
												}
											});
										}
						            }).start();
								}
			                });
							
	    					builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
	    						public void onClick(DialogInterface dialog,int id) {
	    							dialog.cancel();
	    						}
	    					});
	    					AlertDialog sceneConfirm = builder.create();
	    					sceneConfirm.show();	    					
	    				break;
						
					case MESSAGE_FAIL_REASON:
						if (pd != null) {
					        pd.dismiss();
					    }
	    				Toast.makeText(getApplicationContext(), replyReason, Toast.LENGTH_SHORT).show();
	    				break;
				}
			}
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();
		Log.v("SmartHome", "ScenarioMode: onStart()");
		// Reloading here refreshes the list each time the screen becomes visible, including on
		// return from another activity.
		loadScenarioList();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// a scene still running shows its progress again
		if (pd != null) {
			pd.show();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (pd != null) {
	     pd.dismiss();
	    }
	}
	
    public void loadScenarioList() {
		Log.v("SmartHome", "ScenarioMode: loadScenarioList()");
		// The adapter was given this list object in onCreate, so the list is refilled in place and
		// the adapter is notified.
		scenarioLists.clear();
		scenarioLists.addAll(DB.getInstance().getScenarios());
		scenarioAdapter.notifyDataSetChanged();
		
		if (scenarioLists.size()==0)
			Toast.makeText(getApplicationContext(), R.string.error_noScenario, Toast.LENGTH_LONG).show(); 
    }
    

    /**
     * Blocks on network I/O and is called from the worker thread started by the dialog's OK
     * button. Only a fail result, a reply that cannot be parsed, or no reply sends
     * MESSAGE_FAIL_REASON; any other result ends silently.
     */
    public void scenarioExecute(int scenarioid) {
    	String url ="https://" + NetworkUtility.getHAServerInstance().getHAServerIP()
				+ "/cloud/servlet/CarrotControlServlet?action=triggerscene&sceneid="+Integer.toString(scenarioid);
		String reply = NetworkUtility.getHAServerInstance()
					.getTextDataByURLWithSessionIDAndAutoLogin(url, NetworkUtility.CONNECTION_TIMEOUT, NetworkUtility.READ_TIMEOUT);
		if (reply != null) {
			try {
				JSONObject root = new JSONObject(reply);
				String result = root.getString("result");
				System.out.println("reply="+reply);		
				if (result.equals("fail")) {
					replyReason = root.getString("reason");
					System.out.println("replyReason=="+replyReason);
					
					// Known server reasons are matched by substring and replaced with local
					// strings. The first match wins, and an unmatched reason falls through to the
					// firmware-based wording.
					if(replyReason.contains("Device is unreachable")){
						replyReason = getString(R.string.dev_unreachable);
					}else if(replyReason.contains("scene is already running")){
						replyReason = getString(R.string.scene_running);
					}else if(replyReason.contains("sceneid not found")){
						replyReason = getString(R.string.scene_no_device);
					}else if(replyReason.contains("scene queue is full")){
						replyReason = getString(R.string.scene_queue);
					}else{
					if ((firmwareInfo).equals("cloud")) {
						replyReason = getString(R.string.unit_unreachable_cloud);
					}
					else if ((firmwareInfo).equals("project")) {
						replyReason = getString(R.string.unit_unreachable_project);
					}
					else{
						replyReason = getString(R.string.control_fail);
					}
						
					}
					updateUI.sendEmptyMessage(MESSAGE_FAIL_REASON);
				}
			} catch (Exception e) {
				e.printStackTrace();
				replyReason = getString(R.string.control_fail);
				updateUI.sendEmptyMessage(MESSAGE_FAIL_REASON);
			}
		} else {
			// no reply: check whether the server itself is reachable
			String urlservelet = "https://" + NetworkUtility.getHAServerInstance().getHAServerIP()
	                + "/cloud/servlet/time?action=getcurrenttime" + "&country=" +
	                    Calendar.getInstance().getTimeZone().getID();
	          String replyvalue = NetworkUtility.getHAServerInstance()
	                  .getTextDataByURLWithSessionIDAndAutoLogin(urlservelet, NetworkUtility.CONNECTION_TIMEOUT,
	                      NetworkUtility.READ_TIMEOUT);
	          
	          // A null here means the time request failed too, which is reported as lost network.
	          // A reply means the server answered, so the unit behind it is reported unreachable
	          // using the firmware-based wording.
	          if(replyvalue == null){
	        	  replyReason = getString(R.string.lost_network);
	          }else{
			if ((firmwareInfo).equals("cloud")) {
				replyReason = getString(R.string.unit_unreachable_cloud);
			}
			else if ((firmwareInfo).equals("project")) {
				replyReason = getString(R.string.unit_unreachable_project);
			}
			else{
				replyReason = getString(R.string.control_fail);
			}
		}
			updateUI.sendEmptyMessage(MESSAGE_FAIL_REASON);
		}
    }
}
