/*
 * Shows a list of notices fetched from the server and opens the image or PDF behind a tapped row.
 * Each onResume clears the lists, increments noticeFetch, builds a request URL for the locale and
 * posts MESSAGE_GET_NOTICE_LIST. The handler then starts a thread that downloads the notice JSON
 * and the preview bitmaps, sending one MESSAGE_ADD_NOTICE_LIST_ITEM per notice tagged with the
 * fetch number. The main thread appends only rows from the current fetch, so noticeList and
 * noticeContentURL stay aligned by position. A tap calls showItem, which downloads the content to
 * a temp file on a worker thread and reports back to open a viewer or show a failure toast.
 */
package com.talvotra.controller;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.talvotra.utils.NetworkUtility;
import com.talvotra.utils.Utility;
import com.talvotra.view.ActionBar;
import com.talvotra.view.StatusBar;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Noticeboard extends BaseActivity{
	private static final String classTag = "Noticeboard"; 
	private ListView noticeListView;
	private TextView noticeTextView;
	private SimpleAdapter listAdapter;	
	private LayoutInflater mInflater;	
	/**
	 * url is the content address of the tapped notice, path is the local file it downloads to, and
	 * urlservelet is the list request built in onResume.
	 */
	private String serverHAIP, url, path, urlservelet;	
	private ProgressDialog pd;
	private boolean downloadStatus = false;
	
	private String language;
	private String country;
	private final int MESSAGE_GET_NOTICE_LIST = 1001;
	private final int MESSAGE_ADD_NOTICE_LIST_ITEM = 3001;
	private static final int START_OPENJPG_ACT = 4001;
	private static final int START_OPENPDF_ACT = 5001;
	private static final int DOWNLOAD_FAILED = 6001;
	
	/**
	 * True while no content download is running. showItem clears it and the result messages set it
	 * back, so taps during a download are ignored.
	 */
	private boolean itemSelected = true;
	private int noticeFetch = 0;	// the list fetch whose rows are shown

	/**
	 * Row i of noticeList opens noticeContentURL entry i. Both lists are changed only on the main
	 * thread.
	 */
	ArrayList<HashMap<String, Object>> noticeList = new ArrayList<HashMap<String, Object>>();
	ArrayList<String> noticeContentURL = new ArrayList<String>();
	
	Handler updateUI = new Handler() {
		public void handleMessage(Message msg) {
			// Messages that arrive after the activity starts finishing are dropped.
			if (!isFinishing()) {
				switch (msg.what) {
				case MESSAGE_GET_NOTICE_LIST:
					// Captures the fetch number at request time so rows can later be checked
					// against the current fetch.
					final int fetch = noticeFetch;
					new Thread(new Runnable() {

						public void run() {
							// Runs on the worker thread. A failed request or malformed JSON lands
							// in the catch block below.
							String data = NetworkUtility.getHAServerInstance()
									.getTextDataByURLWithSessionIDAndAutoLogin(
											urlservelet, NetworkUtility.CONNECTION_TIMEOUT, NetworkUtility.READ_TIMEOUT);
							try {
								JSONObject obj = new JSONObject(data);
								final JSONArray updates = obj.getJSONArray("enotice");

								for (int i = 0; i < updates.length(); i++) {
									JSONObject device = updates.getJSONObject(i);
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.clear();
									map.put("Itembg", Utility.getToolIconDrawable("noticeboardlist"));
									// The preview is downloaded synchronously on this worker
									// thread and is null if the download fails.
									map.put("ItemImage", getBitmap(device.getString("previewpath")));
									map.put("ItemTime", device.getString("releasedate"));
									map.put("ItemTitle", device.getString("title"));

									Bundle bundle = new Bundle();
									bundle.putString("contentpath", device.getString("contentpath"));
									bundle.putSerializable("HashMap", map);
									
									// back message
									Message msg = updateUI.obtainMessage();
									msg.what = MESSAGE_ADD_NOTICE_LIST_ITEM;
									msg.arg1 = fetch;
									msg.setData(bundle);
									// send back message
									updateUI.sendMessage(msg);
								}
							} catch (Exception e) {
								e.printStackTrace();
								// The toast is posted to the handler so it is shown on the main
								// thread.
								updateUI.post(new Runnable() {
									public void run() {
										Toast.makeText(getApplicationContext(), R.string.downloadnoticefail, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}).start();
					break;

				// add item into listView
				case MESSAGE_ADD_NOTICE_LIST_ITEM:
					// Drops rows from an older fetch. For example, if fetch 1 is still sending
					// rows when onResume runs again, noticeFetch becomes 2 and the rows tagged 1
					// are skipped.
					if (msg.arg1 != noticeFetch)
						break;
					noticeList.add((HashMap<String, Object>) msg.getData().getSerializable("HashMap"));
					noticeContentURL.add(msg.getData().getString("contentpath"));
					// The adapter wraps noticeList directly, so it only has to be told that the
					// list changed.
					listAdapter.notifyDataSetChanged();
					break;
					
				case START_OPENJPG_ACT:
					// Closes the dialog that showItem opened; each result path here also
					// re-enables taps.
					pd.dismiss();
					itemSelected = true;
					
					Intent imagefile = new Intent(Noticeboard.this, OpenJPGFile.class);
					imagefile.putExtra("imagepath", path);
					startActivity(imagefile);
					break;
					
				case START_OPENPDF_ACT:
					pd.dismiss();
					itemSelected = true;
					
					Intent pdffile = new Intent(Noticeboard.this, OpenPDFFile.class);
					// No path extra is passed; the file was saved as temp.pdf in the files
					// directory.
					startActivity(pdffile);
					break;
					
				case DOWNLOAD_FAILED:
					pd.dismiss();
					itemSelected = true;
					
					Toast.makeText(getApplicationContext(),
							R.string.downloadnoticefail, Toast.LENGTH_LONG)
							.show();
					break;

				}
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.noticeboard);
		
		View viewTitle = findViewById(R.id.noticetitle);
		viewTitle.setBackgroundDrawable(Utility.getToolIconDrawable("noticeboardtitle"));
		View viewContent = findViewById(R.id.noticecontent);
		viewContent.setBackgroundDrawable(Utility.getToolIconDrawable("noticeboard"));
		
		status = (StatusBar)findViewById(R.id.noticeboard_status);
		action = (ActionBar)findViewById(R.id.noticeboard_action);
		noticeTextView = (TextView) findViewById(R.id.noticetextView);
		
		noticeListView = (ListView) findViewById(R.id.noticeListView);
		serverHAIP = NetworkUtility.getHAServerInstance().getHAServerIP();
		
	}

	public void onPause(){
		super.onPause();
		// Removes a list request that has not been handled yet. A thread that has already started
		// keeps running, and its rows are filtered by fetch number.
		updateUI.removeMessages(MESSAGE_GET_NOTICE_LIST);
	}
	
	public void onResume(){
		super.onResume();
		status.setNoticeboardVisibility(View.GONE);
		// The ISO3 country picks the lang parameter: TWN gives zh-Hant, CHN gives zh-Hans and
		// anything else gives en.
		country = Locale.getDefault().getISO3Country();
		if (country.equals("TWN")) {
			urlservelet = "https://" + serverHAIP +
					"/cloud/servlet/CarrotENoticeServlet?action=getpage&count=999&lang=zh-Hant";
		} else if (country.equals("CHN")) {
			urlservelet = "https://" + serverHAIP +
					"/cloud/servlet/CarrotENoticeServlet?action=getpage&count=999&lang=zh-Hans";
		} else {
			urlservelet = "https://" + serverHAIP +
					"/cloud/servlet/CarrotENoticeServlet?action=getpage&count=999&lang=en";
		}
		noticeList.clear();
		noticeContentURL.clear();
		// The increment marks rows still arriving from the previous fetch as stale.
		noticeFetch++;
		
		updateUI.sendEmptyMessage(MESSAGE_GET_NOTICE_LIST);

		// The adapter is rebuilt on each resume over the same noticeList, mapping each map key to
		// its row view.
		listAdapter = new SimpleAdapter(this, noticeList, R.layout.notice_row,
				new String[] { "Itembg", "ItemImage", "ItemTitle", "ItemTime" },
				new int[] {R.id.notice_list_bg, R.id.notice_preview, R.id.notice_title, R.id.notice_time });
		
		listAdapter.setViewBinder(new MyViewBinder());
		noticeListView.setAdapter(listAdapter);
		noticeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				url = noticeContentURL.get(position);
				if (itemSelected) {
					showItem();
				}
			}
		});
	}
	
	public void showItem() {
		
		itemSelected = false;
		
		// These are substring tests, so the type is matched anywhere in the URL.
		if (this.url.contains("jpg") || this.url.contains("png") || this.url.contains("gif")) {
			
			// The extension is taken from the last dot, so a URL ending "a.png" saves to temp.png
			// in the files directory, replacing any earlier file.
			String format = this.url.substring(this.url.lastIndexOf("."));
			this.path = getFilesDir() + "/temp" + format;
			// The dialog is indeterminate and can't be cancelled, so it stays until the handler
			// dismisses it.
			this.pd = ProgressDialog.show(
				this, 
				getString(R.string.wait_for_server),
				getString(R.string.Load),
				true,
				false);
			new Thread(new Runnable() {					
				@Override
				public void run() {
					if (Utility.downloadFile(url, new File(path))) {
						updateUI.sendEmptyMessage(START_OPENJPG_ACT);
					} else {
						updateUI.sendEmptyMessage(DOWNLOAD_FAILED);
					}						
				}
			}).start();
			
		} else if (this.url.contains("pdf")) {
			
			this.path = getFilesDir() + "/temp.pdf";
			this.pd = ProgressDialog.show(
				this, 
				getString(R.string.wait_for_server),
				getString(R.string.Load),
				true,
				false);
			new Thread(new Runnable() {	
				@Override
				public void run() {
					System.out.println(url);
					if (Utility.downloadFile(url, new File(path))) {
						updateUI.sendEmptyMessage(START_OPENPDF_ACT);
					} else {
						updateUI.sendEmptyMessage(DOWNLOAD_FAILED);
					}						
				}
			}).start();	
		} else {
			// Other content types open nothing and re-enable taps at once.
			itemSelected = true;
		}
	}
	
	/**
	 * Opens a connection and decodes the response stream. Any exception gives null, and because it
	 * blocks, it must be called off the main thread.
	 */
	public Bitmap getBitmap(String httpUrl){
		Bitmap bmp = null;
		try{
			URL url = new URL(httpUrl);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			InputStream is=conn.getInputStream();
			bmp = BitmapFactory.decodeStream(is);  
			is.close();
			conn.disconnect();
			
		}
		catch(Exception e){
			e.printStackTrace();
		}		
		return bmp;		
	}
	
}
