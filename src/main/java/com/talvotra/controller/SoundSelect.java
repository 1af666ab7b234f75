/*
 * Lets the user choose one of five doorbell sounds and one of five ringtones, playing each choice
 * as a preview and storing the chosen positions in the default shared preferences. The first list
 * holds two function labels. Clicking one refills the sound list with that function's five labels
 * and checks the stored position. Clicking a sound records its position for the current function
 * and plays it through one shared MediaPlayer field. onResume schedules a click on the first
 * function, and onPause saves both positions, frees the player and cancels that click. The static
 * getters map a stored position to a raw resource, so list order and resource order must agree.
 */
package com.talvotra.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talvotra.view.ActionBar;
import com.talvotra.view.StatusBar;

import java.util.ArrayList;

public class SoundSelect extends BaseActivity {

	private ListView functionListView;
	private ArrayAdapter<String> functionAdapter;
	private ListView soundListView;
	private ArrayAdapter<String> soundAdapter;

	/**
	 * Both lists are the adapters' backing data; they are changed in place and then followed by
	 * notifyDataSetChanged.
	 */
	ArrayList<String> functionList = new ArrayList<String>();
	ArrayList<String> soundList = new ArrayList<String>();
	/**
	 * Holds the last highlighted view; it starts as the ListView itself so the first click has
	 * something to clear.
	 */
	View preView;

	/**
	 * functionType is set only by a function click; until then the sound list is empty, so the
	 * sound handler can never read it unset.
	 */
	String functionType, soundType;

	String doorbell, ringbell;
	String door1, door2, door3, door4, door5;
	String ring1, ring2, ring3, ring4, ring5;
	
	/**
	 * Positions 0 to 4 within the five-item sound list of each function, persisted under the same
	 * keys they are read from.
	 */
	private int sel_doorbell_id, sel_ringtone_id;
	private MediaPlayer tone;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectsound);
		status = (StatusBar) findViewById(R.id.selectsound_status);
		action = (ActionBar) findViewById(R.id.selectsound_action);

		functionAdapter = new ArrayAdapter<String>(this, R.layout.textview_selectsound, functionList);
		soundAdapter = new ArrayAdapter<String>(this, R.layout.checktextview_soundselect, soundList);

		functionListView = (ListView) findViewById(R.id.selectsound_functionlist);
		functionListView.setAdapter(functionAdapter);
		preView = functionListView;

		soundListView = (ListView) findViewById(R.id.selectsound_soundlist);
		soundListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		soundListView.setAdapter(soundAdapter);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SoundSelect.this);
		sel_doorbell_id = settings.getInt("selected_doorbell", 0);
		sel_ringtone_id = settings.getInt("selected_ringtone", 0);

		doorbell = getString(R.string.selectdoorbell);
		ringbell = getString(R.string.selectringtone);

		door1 = getString(R.string.Doorbell1);
		door2 = getString(R.string.Doorbell2);
		door3 = getString(R.string.Doorbell3);
		door4 = getString(R.string.Doorbell4);
		door5 = getString(R.string.Doorbell5);
		
		ring1 = getString(R.string.Ringtone1);
		ring2 = getString(R.string.Ringtone2);
		ring3 = getString(R.string.Ringtone3);
		ring4 = getString(R.string.Ringtone4);
		ring5 = getString(R.string.Ringtone5);
		
		loadFunctionList();

		functionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Switching functions stops any preview still playing.
				if (tone != null && tone.isPlaying())
					tone.stop();
				
				functionType = functionList.get(position);
				// The old highlight is cleared before preView is moved to the clicked row.
				preView.setBackgroundResource(0);
				view.setBackgroundResource(R.drawable.room_bg);
				preView = view;
				loadSoundList(functionType);
				// Runs after loadSoundList because the stored position indexes the freshly loaded
				// list.
				soundListView.setItemChecked(functionType.equals(doorbell) ? sel_doorbell_id : sel_ringtone_id, true);
			}

		});

		soundListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (functionType.equals(doorbell)) {
					sel_doorbell_id = position;
				}
				else if (functionType.equals(ringbell)) {
					sel_ringtone_id = position;
				}

				soundType = soundList.get(position);
				playsound(soundType);
			}
			
		});
		
		
	}

	/**
	 * Doorbell is added first, so it sits at position 0, the row the delayed 1001 message clicks.
	 */
	public void loadFunctionList() {
		functionList.clear();
		functionList.add(doorbell);
		functionList.add(ringbell);
		functionAdapter.notifyDataSetChanged();
	}

	public void loadSoundList(String function) {
		soundList.clear();
		if (function.equals(doorbell)) {
			soundList.add(door1);
			soundList.add(door2);
			soundList.add(door3);
			soundList.add(door4);
			soundList.add(door5);
		} else if (function.equals(ringbell)) {
			soundList.add(ring1);
			soundList.add(ring2);
			soundList.add(ring3);
			soundList.add(ring4);
			soundList.add(ring5);
		}
		soundAdapter.notifyDataSetChanged();
	}

	// Selects the first function entry once the list has been laid out
	Handler updateUI = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Skips the work if the activity is closing.
			if (!isFinishing()) {
				switch (msg.what) {
				// The list may not be laid out yet; with no row 0 the message re-posts itself
				// every 100 ms until the row exists, then clicks it, which loads the doorbell
				// sounds.
				case 1001:
					if (functionListView.getChildAt(0) == null)
						sendEmptyMessageDelayed(1001, 100);
					else
						functionListView.performItemClick(functionListView.getChildAt(0), 0, 0);
					break;
				}
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		
		// The delay gives the list time to create its rows before the handler looks for the first
		// one.
		updateUI.sendEmptyMessageDelayed(1001, 100);
	}
	
	@Override
	public void onPause() {
		super.onPause();

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// commit writes synchronously, so the static getters see the new values at once.
		settings.edit().putInt("selected_doorbell", sel_doorbell_id).commit();
		settings.edit().putInt("selected_ringtone", sel_ringtone_id).commit();

		// The player is freed while paused; playsound creates a new one on the next click.
		if (tone != null) {
			tone.release();
			tone = null;
		}
		// Drops a pending first-row click so none fires after the pause.
		updateUI.removeMessages(1001);
	}
	
    /**
     * Example: a stored 2 gives doorbell3; any value outside 0 to 4 falls through to doorbell1.
     */
    public static int getDoorBellID() {
    	int resID = R.raw.doorbell1;
		// Uses the application context so callers need no SoundSelect instance.
		Context context = BaseActivity.getAppContext();
		int doorbell_id = PreferenceManager.getDefaultSharedPreferences(context).getInt("selected_doorbell", 0);
		
		switch (doorbell_id)
    	{
    		case 0: 
    			resID = R.raw.doorbell1;
    			break;
    		case 1: 
    			resID = R.raw.doorbell2;
    			break;
    		case 2: 
    			resID = R.raw.doorbell3;
    			break;
    		case 3: 
    			resID = R.raw.doorbell4;
    			break;
    		case 4: 
    			resID = R.raw.doorbell5;
    			break;
    		default:
    			resID = R.raw.doorbell1;
    	}      
		
		return resID;
	}

    /**
     * Same mapping as getDoorBellID: a stored 4 gives ringtone5, and anything out of range gives
     * ringtone1.
     */
    public static int getRingtoneID() {
    	int resID = R.raw.ringtone1;
		Context context = BaseActivity.getAppContext();
		int ringtone_id = PreferenceManager.getDefaultSharedPreferences(context).getInt("selected_ringtone", 0);
		
		switch (ringtone_id)
    	{
    		case 0: 
    			resID = R.raw.ringtone1;
    			break;
    		case 1: 
    			resID = R.raw.ringtone2;
    			break;
    		case 2: 
    			resID = R.raw.ringtone3;
    			break;
    		case 3: 
    			resID = R.raw.ringtone4;
    			break;
    		case 4: 
    			resID = R.raw.ringtone5;
    			break;
    		default:
    			resID = R.raw.ringtone1;
    	}      
		
		return resID;
	}

    private void playsound(String sound){
    	// Each preview frees the previous player before creating the next.
    	if(tone != null) {
    		if(tone.isPlaying()) {
    			tone.stop();
    		}
    		tone.release();
    	}
         // Matches by label text, so the ten label strings must be distinct for each to reach its
         // own resource.
         if(sound.equals(door1)){
             tone = MediaPlayer.create(this, R.raw.doorbell1);
         }else if(sound.equals(door2)){
             tone = MediaPlayer.create(this, R.raw.doorbell2);
         }else if(sound.equals(door3)){
             tone = MediaPlayer.create(this, R.raw.doorbell3);
         }else if(sound.equals(door4)){
             tone = MediaPlayer.create(this, R.raw.doorbell4);
         }else if(sound.equals(door5)){
             tone = MediaPlayer.create(this, R.raw.doorbell5);
         }else if(sound.equals(ring1)){
             tone = MediaPlayer.create(this, R.raw.ringtone1);
         }else if(sound.equals(ring2)){
             tone = MediaPlayer.create(this, R.raw.ringtone2);
         }else if(sound.equals(ring3)){
             tone = MediaPlayer.create(this, R.raw.ringtone3);
         }else if(sound.equals(ring4)){
             tone = MediaPlayer.create(this, R.raw.ringtone4);
         }else if(sound.equals(ring5)){
             tone = MediaPlayer.create(this, R.raw.ringtone5);
         }
         // Errors from start are printed rather than thrown, so a failed preview does not end the
         // activity.
         try
         {
        	 tone.start();
         }
         catch(Exception e)
         {
        	 e.printStackTrace();
         } 
    }
    
}
