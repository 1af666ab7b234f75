/*
 * Loads a list of caretakers from the server and either calls the only one straight away or lets
 * the user pick one from a list. A background thread fetches JSON and fills MapCaretakerList with
 * one map per entry. A UI-thread runnable then copies the names, in the same order, into
 * care_takerlist, which backs the adapter. The updateUI handler refreshes the adapter. A row tap
 * and the single-entry case both end in callCareTaker, which opens AVConferenceMode with that
 * entry's id and closes this screen.
 */
package com.talvotra.controller;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvotra.utils.NetworkUtility;
import com.talvotra.view.ActionBar;
import com.talvotra.view.StatusBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CareTaker extends BaseActivity {
	/**
	 * Message code handled by updateUI; it is sent only after the names have been copied into
	 * care_takerlist.
	 */
	private static final int MESSAGE_UPDATE_CARETAKER_LIST = 1001;
	/**
	 * Backing list of myListAdapter. It holds names in MapCaretakerList order, so a clicked row
	 * position also indexes MapCaretakerList.
	 */
	List<String> care_takerlist = new ArrayList<String>();
	ListView myList;
	ArrayAdapter<String> myListAdapter;
	private HashMap<String, String> MapCaretaker;
	/**
	 * Each map stores the JSON "id" under "IP" and the JSON "name" under "name". The loader thread
	 * fills it, and the UI and click threads read it.
	 */
	private List<HashMap<String, String>> MapCaretakerList = new ArrayList<HashMap<String, String>>();
	Handler updateUI = new Handler() {
		public void handleMessage(Message msg) {
			// Skips the adapter refresh once the activity is finishing, for example after
			// callCareTaker has called finish().
			if (isFinishing())
				return;
			switch (msg.what) {
			case MESSAGE_UPDATE_CARETAKER_LIST:
				myListAdapter.notifyDataSetChanged();
				break;
			default:
			}
		}
	};
	/**
	 * Written by the click listener on the UI thread and read by the thread that listener starts.
	 */
	private int caretakerposition;
	/**
	 * Entry count of the JSON "list". It stays 0 if the request or parsing fails before this
	 * assignment.
	 */
	private int listsize;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.genericlist);
		TextView pageTitle = (TextView) findViewById(R.id.generic_title);
		pageTitle.setText(getResources().getString(R.string.care_taker));
		status = (StatusBar) findViewById(R.id.generic_status);
		action = (ActionBar) findViewById(R.id.generic_action);
		myList = (ListView) findViewById(R.id.generic_list);
		// The adapter wraps care_takerlist itself, so later changes to that list show up after
		// notifyDataSetChanged.
		myList.setAdapter(myListAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_expandable_list_item_1, care_takerlist));
		myListAdapter.notifyDataSetChanged();
		new Thread(new Runnable() {
			@Override
			public void run() {

				String url = "https://"
						+ NetworkUtility.getHAServerInstance().getHAServerIP()
						+ "/cloud/servlet/VDPServlet?action=getomctlist";
				String responseStr = NetworkUtility.getHAServerInstance()
						.getTextDataByURLWithSessionIDAndAutoLogin(url, NetworkUtility.CONNECTION_TIMEOUT,
								NetworkUtility.READ_TIMEOUT);
				// Any exception, such as a malformed body or a missing key, is only printed.
				// Entries parsed before the failure stay in MapCaretakerList.
				try {
					JSONObject caretakerobject = new JSONObject(responseStr);
					JSONArray caretakerArray = caretakerobject
							.getJSONArray("list");
					listsize = caretakerArray.length();
					for (int i = 0; i < caretakerArray.length(); i++) {
						caretakerobject = caretakerArray.getJSONObject(i);
						MapCaretaker = new HashMap<String, String>();
						MapCaretaker.clear();
						MapCaretaker.put("IP", caretakerobject.getString("id"));
						MapCaretaker.put("name",
								caretakerobject.getString("name"));
						MapCaretakerList.add(MapCaretaker);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						care_takerlist.clear();
						// Names are shown only for two or more entries. With one entry the loader
						// thread calls it instead, and with none the list stays empty.
						if (MapCaretakerList.size() > 1) {
							for (int i = 0; i < MapCaretakerList.size(); i++) {
								care_takerlist.add(MapCaretakerList.get(i).get("name"));
							}
							updateUI.sendEmptyMessage(MESSAGE_UPDATE_CARETAKER_LIST);
						}
					}
				});
				// A single caretaker is called right away
				if (listsize == 1) {
					// Runs on the loader thread without waiting for the UI runnable above. The
					// first entry supplies the id.
					callCareTaker(MapCaretakerList.get(0).get("IP"));

				}
			}
		}).start();
		myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// get current clicked position
				caretakerposition = position;
				// Each tap starts its own thread, which reads caretakerposition when it runs.
				new Thread(new Runnable() {
					@Override
					public void run() {
						callCareTaker(MapCaretakerList.get(caretakerposition).get("IP"));
					}
				}).start();
			}
		});
	}
	
	/**
	 * The id travels as the "AudioIP" extra. finish() comes before startActivity, so this screen
	 * closes as the call screen opens.
	 */
	private void callCareTaker(String ip) {
		Intent mIntent = new Intent(BaseActivity.getAppContext(),
				AVConferenceMode.class);
		mIntent.putExtra("Mode", AVConferenceMode.MODE_TENANT_CALL_CARE_TAKER);
		mIntent.putExtra("AudioIP", ip);
		finish();
		startActivity(mIntent);
	}
};
