/*
 * Builds a cover-flow menu of tiles from the JSON array passed in the "jsonString" intent extra,
 * and opens the matching screen when the top tile is tapped. onCreate wires the CoverFlowOpenGL
 * listener and starts a worker thread that runs loadMenuList. That thread parses the entries into
 * nextMenuList, makes sure each icon file is on disk and builds one Choice per entry in menuLists.
 * It reports back to the main thread through updateUI. The cover flow takes its tile count from
 * menuLists but reads icons and titles from nextMenuList by the same index, so both lists must
 * stay in the same order.
 */
package com.talvotra.controller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talvotra.unit.Choice;
import com.talvotra.unit.Device;
import com.talvotra.utils.Utility;
import com.talvotra.view.ActionBar;
import com.talvotra.view.CoverFlowOpenGL;
import com.talvotra.view.StatusBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Level2MenuGL extends BaseActivity{
	private static final String classTag = "Leve2Menu"; 
	static boolean nextmenuflag = true;
	private int numColumns = 3;  
	CoverFlowOpenGL mCoverFlow;
	TextView titleEn, titleCh;
	TextView helpMsg;
	Choice choice;
    Device device;
    /**
     * Index of the tile currently on top; set by tileOnTop and used by updateUI to pick which
     * entry's titles to show.
     */
    private int imagePosition = 0;
	
	/**
	 * One map per JSON entry with keys id, imgname, zh-hant, zh-hans and en, plus nextmenu when
	 * the entry has one. It is filled on the loader thread and read on the main thread, hence the
	 * synchronized wrapper.
	 */
	public List<HashMap<String, Object>> nextMenuList = Collections.synchronizedList(new ArrayList<HashMap<String,Object>>());
	/**
	 * Holds one Choice per entry, in nextMenuList order. It is filled only after every entry
	 * parsed and every icon is available, so until then the cover flow reports zero tiles.
	 */
	List<Choice> menuLists = Collections.synchronizedList(new ArrayList<Choice>());
	String submenujson = null;
	
	private static Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			Log.v("SmartHome", "Leve2Menu: mHandler: "+(String)msg.obj);
		}
	};
	
	/**
	 * Created with the activity on the main thread, so view updates posted here from the loader
	 * thread run on the UI thread. 2001 means the load succeeded, 1001 means the top tile changed
	 * and 3001 means the load failed.
	 */
	Handler updateUI = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what){
			//first init
			case 2001:
				if(nextMenuList.size()>0){
					// A "CN" country shows the simplified Chinese title; every other locale shows
					// the traditional one.
					if(Locale.getDefault().getCountry().equals("CN")){
						titleCh.setText(nextMenuList.get(imagePosition).get("zh-hans").toString());	
					}else{
						titleCh.setText(nextMenuList.get(imagePosition).get("zh-hant").toString());	
					}
					
					titleEn.setText(nextMenuList.get(0).get("en").toString());
				}
				// Redraws the cover flow so it picks up the tiles that are now in menuLists.
				mCoverFlow.requestRender();
				break;
			case 1001:
				// menuLists stays empty until a load succeeds, so a tile change before then leaves
				// the titles untouched.
				if(menuLists.size()>0){
					titleEn.setText(nextMenuList.get(imagePosition).get("en").toString());
					if(Locale.getDefault().getCountry().equals("CN")){
						titleCh.setText(nextMenuList.get(imagePosition).get("zh-hans").toString());	
					}else{
						titleCh.setText(nextMenuList.get(imagePosition).get("zh-hant").toString());	
					}
				}
				break;
			case 3001:
				Toast.makeText(getApplicationContext(), R.string.download_icon_fail, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The JSON array of menu entries; it is read here so the loader thread gets it as an
		// argument.
		submenujson = getIntent().getStringExtra("jsonString");
		setContentView(R.layout.settingsgl);	
		View view = findViewById(R.id.settingsgl);
		view.setBackgroundDrawable(Utility.getToolIconDrawable("bg"));
		isHome = true;
		Log.v("SmartHome","Leve2Menu: onCreate()");
		status = (StatusBar)findViewById(R.id.settings_status);
		action = (ActionBar)findViewById(R.id.settings_action);
		titleEn = (TextView)findViewById(R.id.settingname_en);
		titleCh = (TextView)findViewById(R.id.settingname_ch);
		
		mCoverFlow = (CoverFlowOpenGL) findViewById(R.id.settings_menu);
		mCoverFlow.setCoverFlowListener(new CoverFlowOpenGL.CoverFlowListener(){
		
			

			@Override
			public int getCount(CoverFlowOpenGL view) {
				// Counting menuLists rather than nextMenuList hides all tiles when any icon or
				// entry failed.
				return menuLists.size();
			}

			@Override
			public Bitmap getImage(CoverFlowOpenGL anotherCoverFlow, int position) {
				Bitmap icon = null;
				try {
					// The icon is read from the files directory under the name that loadMenuList
					// stored. Any exception, including an index past the end of nextMenuList,
					// gives a null bitmap.
					icon = Utility.getBitmap(getFilesDir()+"/"+nextMenuList.get(position).get("imgname"));
				} catch (Exception e) {
				}
				 return icon;
			}

			@Override
			public void tileOnTop(CoverFlowOpenGL view, int position) {
				imagePosition=position;
				
				// The position is stored first, so the 1001 handler reads the new index when it
				// sets the titles on the main thread.
				updateUI.sendEmptyMessage(1001);
			}

			@Override
			public void topTileClicked(CoverFlowOpenGL view, int position) {
				Log.v("SmartHome","Leve2Menu: topTileClicked()");
		        mHandler.obtainMessage(0, String.format("Image %d is clicked", position)).sendToTarget();
		        // The modulo wraps the position into range. For example, with 3 choices a position
		        // of 4 selects index 1.
		        choice = menuLists.get(position%menuLists.size());
		        if(choice.getMenuCls() == null) return;
	 			Intent intent = new Intent(Level2MenuGL.this, choice.getMenuCls());
	 			// A "nextmenu" entry opens another instance of this activity with the nested JSON,
	 			// so menus can nest to any depth.
	 			if(choice.gettitle().equals("nextmenu")){
	 				intent.putExtra("jsonString", choice.getsubMenuJsonString());
	 			}
	 			// RoomMode serves lighting, curtain and ac, so deviceType tells it which kind to
	 			// show: Light, Curtain or Ir_device.
	 			if(choice.getMenuCls().getSimpleName().equals("RoomMode")){
	 				if(choice.gettitle().equals("lighting")){
						intent.putExtra("deviceType","Light");
					}if(choice.gettitle().equals("curtain")){
						intent.putExtra("deviceType","Curtain");
					}if(choice.gettitle().equals("ac")){
						intent.putExtra("deviceType","Ir_device");
					}
	 			}  				
	 			startActivity(intent);
			}
			
			public int getStatusBarHeight(){
				return status.getHeight();
			}

		});
		
		//initial
        new Thread(new Runnable(){      	
			public void run() {
				// The load runs off the main thread because it may download icons.
				loadMenuList(submenujson);
			}
        	
        }).start();
		
		
	}
	
	@Override
	public void onStart(){
		super.onStart();
		Log.v("SmartHome","Leve2Menu: onStart()");
	}
	
	@Override
	public void onResume(){
		super.onResume();
		mCoverFlow.onResume();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		mCoverFlow.onPause();
	}
	/**
	 * Clears both lists, rebuilds them from the JSON array and then sends either 2001 or 3001 to
	 * updateUI.
	 */
	public void loadMenuList(String submenujson){
		Log.v("SmartHome","Leve2Menu: loadMenuList()");
		// Set to false when any parse or download call throws.
		boolean loadFlag = true;
		// Counts the entries whose icon was already stored or was downloaded successfully.
		int imaCount=0;
		menuLists.clear();
		try {
			JSONArray menuArray = new JSONArray(submenujson);
			nextMenuList.clear();
			for (int i = 0; i < menuArray.length(); i++) {
		        	
	            JSONObject menu = menuArray.getJSONObject(i);
	            HashMap<String, Object> map = new HashMap<String, Object>();
	            String imgurl = menu.getString("img");
	            // Keeps the text after the last slash, so "icons/tv.png" becomes "tv.png". With no
	            // slash, lastIndexOf gives -1 and the whole string is kept.
	            String imagename = imgurl.substring(imgurl.lastIndexOf("/") + 1, imgurl.length());
	            map.clear();
	            map.put("id", menu.getString("id"));
	            map.put("imgname", imagename);
	            // The nextmenu key is optional. When it is missing, getString throws and the entry
	            // is kept without that key.
	            try{
	                map.put("nextmenu", menu.getString("nextmenu"));
	            }catch(Exception e){
	            	e.printStackTrace();
	            }
	            map.put("zh-hant", menu.getString("zh-hant"));
	            map.put("zh-hans", menu.getString("zh-hans"));
	            map.put("en", menu.getString("en"));
	           
	            // The entry is added before its icon is checked, so the size of nextMenuList
	            // counts every parsed entry.
	            nextMenuList.add(map);
	            SharedPreferences prefs = 
	                    PreferenceManager.getDefaultSharedPreferences(this);
	            
	            boolean downloadImaSuccess;
	            // skip the download when the icon is already stored locally
	            if((prefs.getString("icon_name", "") + ":").contains(":" + imagename + ":")){
	            	downloadImaSuccess = true;
	            }else{
	            	// The icon is saved under the same name that getImage later reads.
	            	downloadImaSuccess = Utility.downloadFile(menu.getString("img"),new File(getFilesDir()+"/"+imagename));
	            }
	            if(downloadImaSuccess){
	            	imaCount=imaCount+1;
	            }
	        }
		//load menu failed	
		} catch (Exception e) {
		    loadFlag = false;
			e.printStackTrace();
		}
		// Every icon must be available. For example, 4 entries with only 3 icons sends 3001 and
		// leaves menuLists empty.
		if(imaCount==nextMenuList.size()&&loadFlag){			
			for(int i=0;i< nextMenuList.size();i++){
				String title = nextMenuList.get(i).get("id").toString();
				String submenuJson="";
				if(nextMenuList.get(i).get("nextmenu")!=null){
					submenuJson = nextMenuList.get(i).get("nextmenu").toString();
				}
	   			String nameEn = nextMenuList.get(i).get("en").toString();
	   			// The Choice always gets the traditional Chinese name, whatever the locale.
	   			String nameCh = nextMenuList.get(i).get("zh-hant").toString();
	   			// The entry id chooses the activity to open. An unknown id gets a Choice built
	   			// from the id alone.
	   			if (title.equals("notice")) {
	   				menuLists.add(new Choice(title, nameEn, nameCh,Noticeboard.class));
	   			}else if (title.equals("nextmenu")) {
	   				menuLists.add(new Choice(title, nameEn, nameCh, submenuJson,Level2MenuGL.class));
	   			}
	   			else if (title.equals("cctv")) {
	   				menuLists.add(new Choice(title, nameEn, nameCh,HelpPage.class));
	   			} else if (title.equals("lighting")) {
	   				menuLists.add(new Choice(title, nameEn, nameCh, RoomMode.class));
	   			} else if(title.equals("ac")){
	   				menuLists.add(new Choice(title, nameEn, nameCh,RoomMode.class));
	   			} else if(title.equals("av")){
	   				menuLists.add(new Choice(title, nameEn, nameCh,IrModeNew.class));
	   			} else if (title.equals("curtain")) {
	   				menuLists.add(new Choice(title, nameEn, nameCh, RoomMode.class));
	   			} else if (title.equals("scenario")) {
	   				menuLists.add(new Choice(title, nameEn, nameCh, ScenarioMode.class));
	   			} else if (title.equals("caretaker")) {
	   				menuLists.add(new Choice(title, nameEn, nameCh, HelpPage.class));   			
	   			} else {
	   				menuLists.add(new Choice(title));
	   			}					
			}
			updateUI.sendEmptyMessage(2001);
		} else {
			updateUI.sendEmptyMessage(3001);
		}
	}		
	
	/**
	 * Reloads the background from the file named by the "bg" tool-icon entry in the files
	 * directory. BitmapFactory.decodeFile returns null when the file can't be decoded.
	 */
	public void setBackground(){
		//refresh background
		String bgname = Utility.getToolIconNameMap().get("bg");
		String pathName = new StringBuilder().append(getFilesDir().toString()).append("/").append(bgname).toString();
		System.out.println("pathname="+pathName);
		Resources res = getResources();
		Bitmap bitmap = BitmapFactory.decodeFile(pathName);
		BitmapDrawable bd = new BitmapDrawable(res,bitmap);//bitmap turn to bitmapDrawable
		View view = findViewById(R.id.settingsgl);
		view.setBackgroundDrawable(bd);
	}
	
}
