/*
 * Runs the home screen: a 3D cover-flow carousel of main-menu tiles and four quick-launch scene
 * buttons. The main menu is read as JSON from default shared preferences into mainMenuList.
 * loadMenuList then turns it into menuLists, one Choice per entry, so readMainmenu must run first.
 * A CoverFlowOpenGL listener supplies the tile count and images, updates the titles through the
 * updateUI handler, and on a click opens the tile's activity or starts the lift service. The scene
 * buttons keep per-account scenario IDs in preferences: a long press assigns or clears one, and a
 * tap triggers that scene over HTTPS on a worker thread, which reports back to updateUI to close
 * the progress dialog and show a toast.
 */
package com.talvotra.controller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talvotra.service.CallliftService;
import com.talvotra.unit.Choice;
import com.talvotra.unit.DB;
import com.talvotra.unit.Scenario;
import com.talvotra.utils.NetworkUtility;
import com.talvotra.utils.Utility;
import com.talvotra.view.ActionBar;
import com.talvotra.view.CoverFlowOpenGL;
import com.talvotra.view.StatusBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmartHomeGL extends BaseActivity {

	private static final String classTag = "SmartHome";// For debug
	
	/**
	 * Read once in onCreate; its value "cloud", "project" or anything else picks which generic
	 * scenario-failure message is shown.
	 */
	String firmwareInfo;
	/**
	 * Buttons are looked up by resource name scene_btn1 to scene_btn4, so this count must match
	 * the layout.
	 */
	private static int _NUM_SCENE_BTN = 4;
	CoverFlowOpenGL mCoverFlow;
	Button accountMenu;
	TextView titleEn, titleCh;
	/**
	 * Index-aligned with mainMenuList: loadMenuList adds exactly one Choice per menu entry, in
	 * order, so a carousel position indexes both lists.
	 */
	List<Choice> menuLists = new ArrayList<Choice>();
	/**
	 * Holds the Choice of the most recently clicked top tile.
	 */
	Choice choice;

	/**
	 * A button whose text equals this is treated as unassigned by the long-click listener, which
	 * then offers to pick a scene instead of removing one.
	 */
	private final String DEFAULT_TEXT_FOR_NO_SCENE = "+";
	ArrayList<HashMap<String, Object>> mainMenuList = null;
	private List<Scenario> mySceneList = new ArrayList<Scenario>();
	/**
	 * -1 when no account is stored; it becomes part of every quick-launch preference key.
	 */
	int accountid = 0;
	/**
	 * Written by scene_btn_clicked and read by the worker thread it starts.
	 */
	int scenarioid;
	/**
	 * Non-null while a scene trigger is in progress; taps are ignored until updateUI dismisses it
	 * and sets it back to null.
	 */
	private ProgressDialog pd;
	
	/**
	 * Set by tileOnTop and read by the 1001 handler case to pick which titles to show.
	 */
	private int imagePosition;
	/**
	 * Filled on the worker thread just before MESSAGE_FAIL_REASON is posted, so the handler always
	 * toasts the latest reason.
	 */
	private String replyReason;
	
	String scenename;
	
	/**
	 * The title refresh uses the literal 1001 rather than a named constant.
	 */
	final int MESSAGE_FAIL_REASON = 2001;
	final int MESSAGE_SUCCESS = 3001;
	final int MESSAGE_LIFTICON_DISAPPEAR = 4001;
	
	TextView helpMsg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before loadMenuList, which iterates mainMenuList.
		mainMenuList = readMainmenu();
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		accountid = sharedPreferences.getInt("current_account_id", -1);
		loadMenuList();
		setContentView(R.layout.smarthomegl_with_scene_quick_launch);
		
		View view = findViewById( R.id.smarthomegl_with_scene_quick_launch);
		view.setBackgroundDrawable(Utility.getToolIconDrawable("bg"));
		firmwareInfo = sharedPreferences.getString("firmware_info", "");
		// Set current home flag to true
		isHome = true;

		Log.v(classTag, classTag + ": onCreate()");

		status = (StatusBar) findViewById(R.id.main_status);
		action = (ActionBar) findViewById(R.id.main_action);
		status.setVisibility(View.VISIBLE);
		titleEn = (TextView) findViewById(R.id.menuname_en);
		titleCh = (TextView) findViewById(R.id.menuname_ch);
		// An empty menu, such as after a JSON parse failure, leaves the titles unset instead of
		// indexing entry 0.
		if (mainMenuList.size() > 0) {
			titleEn.setText(mainMenuList.get(0).get("en").toString());
			System.out.println("getLanguage=" + Locale.getDefault().getLanguage());
			// Only the country code "CN" selects simplified Chinese; every other locale shows
			// traditional.
			if (Locale.getDefault().getCountry().equals("CN")) {
				titleCh.setText(mainMenuList.get(0).get("zh-hans").toString());
			} else {
				titleCh.setText(mainMenuList.get(0).get("zh-hant").toString());
			}
		}

		mCoverFlow = (CoverFlowOpenGL) findViewById(R.id.coverflowglview);
		Log.v(classTag, classTag + "Call PreloadCache with 0,"
				+ menuLists.size());

		// The carousel pulls all its data through this listener, so menuLists and mainMenuList
		// must be filled before it draws.
		mCoverFlow
				.setCoverFlowListener(new CoverFlowOpenGL.CoverFlowListener() {
					@Override
					public int getCount(CoverFlowOpenGL view) {
						return menuLists.size();
					}

					@Override
					public Bitmap getImage(CoverFlowOpenGL coverFlow, int position) {
						// The image is read from the app's files directory under the file name
						// readMainmenu cut from the entry's img URL.
						return Utility.getBitmap(SmartHomeGL.this
								.getFilesDir()
								+ "/"
								+ (String) mainMenuList.get(position).get(
										"imgname"));
					}

					@Override
					public void tileOnTop(CoverFlowOpenGL view, int position) {
						// The title change is posted to updateUI, which is created with the
						// activity, so the TextViews are touched on the main thread.
						imagePosition = position;
						updateUI.sendEmptyMessage(1001);
					}

					@Override
					public void topTileClicked(final CoverFlowOpenGL view,
							final int position) {
						Log.v(classTag, classTag + ": topTileClicked()");

						// use mod to make position 0~m-1
						choice = menuLists.get(position % menuLists.size());

						// Only tiles that carry an activity class react to a click.
						if (choice.getMenuCls() != null) {

							Intent intent = new Intent(SmartHomeGL.this,
									choice.getMenuCls());
							// RoomMode is shared by lighting and curtains and told apart by
							// deviceType; only lighting also receives the account id.
							if (choice.getMenuCls().getSimpleName()
									.equals("RoomMode")) {
								if (choice.gettitle().equals("lighting")) {
									intent.putExtra("deviceType", "Light");
									intent.putExtra("accountid", accountid);
								}
								if (choice.gettitle().equals("curtain")) {
									intent.putExtra("deviceType", "Curtain");
								}
							}
							// Level2MenuGL receives the raw submenu JSON taken from the entry's
							// nextmenu field.
							if (choice.gettitle().equals("nextmenu")) {
								intent.putExtra("jsonString",
										choice.getsubMenuJsonString());
							}
							if (choice.gettitle().equals("ac")) {
								intent.putExtra("airCon_device", true);
							}
							// For calllift the service is started and the intent built for
							// Elevator is never launched.
							if (choice.gettitle().equals("calllift")) {
								System.out.println("start call lift service!!!");
								startService(new Intent(SmartHomeGL.this,
										com.talvotra.service.CallliftService.class));

								// 狀態顯示服務啟動中
								if (!status.getLiftVisibility()) {
									status.setLiftVisibility(View.VISIBLE);

									// 指定在 2 分鐘後，狀態恢復
									updateUI.sendEmptyMessageDelayed(MESSAGE_LIFTICON_DISAPPEAR, 120000);
								}
							} else {
								// The logo tile is decorative and opens nothing.
								if (!choice.gettitle().equals("logo")) {
								startActivity(intent);
								}
							}
						}

					}

					@Override
					public int getStatusBarHeight() {
						return status.getHeight();
					}

				});
		// Keys join the account id and the 1-based button number without a separator; for example,
		// account 12 and button 2 read "scene_quick_launch_id_122".
		for (int i = 0; i < _NUM_SCENE_BTN; i++) {
			int id = getResources().getIdentifier("scene_btn"+(i+1), "id", getPackageName());
			Button b = ((Button)findViewById(id));
			sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			int sceneID = sharedPreferences.getInt("scene_quick_launch_id_"
					+ accountid + (i + 1), -1);
			// Searches for the stored ID; a stored -1 or a scenario that no longer exists leaves
			// scene null, and the button shows "+".
			List<Scenario> tmp = DB.getInstance().getScenarios();
			Scenario scene = null;
			for (int j = 0; j < tmp.size(); j++) {
				if (tmp.get(j).getScenarioID() == sceneID) {
					scene = tmp.get(j);
					scenename = scene.getScenarioName(); 
					break;
				}
			}

			if (scene == null) {
				System.out.println("scene");
				b.setText(DEFAULT_TEXT_FOR_NO_SCENE);
			} else {
				b.setText(scene.getScenarioName());
			}
			b.setOnLongClickListener(sceneBtnLongClickListener);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		Log.v(classTag, classTag + ": onStart()");
	}

	@Override
	public void onResume() {
		super.onResume();
		// The GL view must follow the activity lifecycle to pause and resume its render thread.
		mCoverFlow.onResume();

		// Refreshed on every resume so the long-press picker lists current scenarios.
		mySceneList = DB.getInstance().getScenarios();
	}

	@Override
	public void onPause() {
		super.onPause();
		mCoverFlow.onPause();
	}

	/**
	 * Expects {"mainmenu":[...]}, where each entry needs id, img, zh-hant, zh-hans and en, and
	 * nextmenu is optional. Any other parse error ends parsing and returns the entries read so
	 * far; a missing preference gives "", which is not valid JSON, so the list comes back empty.
	 */
	private ArrayList<HashMap<String, Object>> readMainmenu() {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String mainmenuJson = sharedPreferences.getString("main_menu", "");
		System.out.println("mainmenuJson===" + mainmenuJson);
		ArrayList<HashMap<String, Object>> mainMenuList = new ArrayList<HashMap<String, Object>>();
		try {
			JSONObject mainmenuObject = new JSONObject(mainmenuJson);
			JSONArray mainmenuArray = mainmenuObject.getJSONArray("mainmenu");
			for (int i = 0; i < mainmenuArray.length(); i++) {
				JSONObject mainmenu = mainmenuArray.getJSONObject(i);
				String imgurl = mainmenu.getString("img");
				String imagename = imgurl.substring(imgurl.lastIndexOf("/") + 1,
						imgurl.length());
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.clear();
				map.put("id", mainmenu.getString("id"));
				// A missing nextmenu throws, and the exception is swallowed so the entry is still
				// added without that key.
				try {
					map.put("nextmenu", mainmenu.getString("nextmenu"));
				} catch (Exception e) {
					// do nothing
				}
				map.put("imgname", imagename);
				map.put("zh-hant", mainmenu.getString("zh-hant"));
				map.put("zh-hans", mainmenu.getString("zh-hans"));
				map.put("en", mainmenu.getString("en"));
				mainMenuList.add(map);
			}
			return mainMenuList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mainMenuList;
	}

	/**
	 * Maps each menu id to the activity it opens. Ids that are not recognised, and logo, get a
	 * title-only Choice so the positions stay aligned with mainMenuList.
	 */
	public void loadMenuList() {

		Log.v(classTag, classTag + ": loadMenuList()");
		menuLists.clear();
		for (int i = 0; i < mainMenuList.size(); i++) {
			String title = mainMenuList.get(i).get("id").toString();
			// Stays empty unless the entry had a nextmenu field.
			String submenuJson = "";
			if (mainMenuList.get(i).get("nextmenu") != null) {
				submenuJson = mainMenuList.get(i).get("nextmenu")
						.toString();
			}
			String nameEn = mainMenuList.get(i).get("en").toString();
			// The Choice always gets the traditional-Chinese name, whatever the locale.
			String nameCh = mainMenuList.get(i).get("zh-hant")
					.toString();
			if (title.equals("lighting"))
				menuLists
						.add(new Choice(title, nameEn, nameCh, RoomMode.class));
			else if (title.equals("ac"))
				menuLists
						.add(new Choice(title, nameEn, nameCh, IrModeNew.class));
			else if (title.equals("av"))
				menuLists
						.add(new Choice(title, nameEn, nameCh, IrModeNew.class));
			else if (title.equals("curtain"))
				menuLists
						.add(new Choice(title, nameEn, nameCh, RoomMode.class));
			else if (title.equals("scenario"))
				menuLists.add(new Choice(title, nameEn, nameCh,
						ScenarioMode.class));
			else if (title.equals("nextmenu"))
				menuLists.add(new Choice(title, nameEn, nameCh, submenuJson,
						Level2MenuGL.class));
			else if (title.equals("cctv"))
				menuLists.add(new Choice(title, nameEn, nameCh, HelpPage.class));
			else if (title.equals("cctv_home"))
				menuLists.add(new Choice(title, nameEn, nameCh,
						CCTVModeForGainCity.class));
			else if (title.equals("notice"))
				menuLists.add(new Choice(title, nameEn, nameCh,
						Noticeboard.class));
			else if (title.equals("scenario"))
				menuLists.add(new Choice(title, nameEn, nameCh,
						ScenarioMode.class));
			else if (title.equals("caretaker"))
				menuLists.add(new Choice(title, nameEn, nameCh,
						CareTaker.class));
			
			else if (title.equals("logo"))
				menuLists.add(new Choice(title));
			else if (title.equals("calllift")) {
				menuLists.add(new Choice(title, nameEn, nameCh, Elevator.class));
			} else
				menuLists.add(new Choice(title));
		}
	}

	/**
	 * Decodes the file named under "bg" in the tool-icon map from the files directory and sets it
	 * as the background of the view with id smarthomegl.
	 */
	public void setBackground() {
		String bgname = Utility.getToolIconNameMap()
				.get("bg");
		String content = getFilesDir().toString();
		String pathName = content + "/" + bgname;
		System.out.println("pathname=" + pathName);
		Resources res = getResources();
		Bitmap bitmap = BitmapFactory.decodeFile(pathName);
		BitmapDrawable bd = new BitmapDrawable(res, bitmap);
		View view = findViewById(R.id.smarthomegl);
		view.setBackgroundDrawable(bd);
	}
	
	/**
	 * Stores scenarioID under the same key format onCreate reads, and -1 marks the button as
	 * empty. commit writes synchronously before returning.
	 */
	private void writeSceneBtnConfig(int buttonID, int scenarioID) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor = editor.putInt("scene_quick_launch_id_" + accountid + buttonID,
				scenarioID);
		editor.commit();
	}
	
	/**
	 * Handles three cases: no scenarios exist, so an info dialog is shown; the button shows "+",
	 * so a scene picker opens; or the button is assigned, so a remove confirmation appears.
	 */
	View.OnLongClickListener sceneBtnLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(final View v) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					SmartHomeGL.this);

			if (mySceneList.size() < 1) {
				builder.setMessage(R.string.scene_quick_launch_no_scene);
				builder.setNegativeButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.show();
			} else {
				// Decides between assigning and removing by the button text alone.
				if (((Button) v).getText().equals(DEFAULT_TEXT_FOR_NO_SCENE)) {
					builder.setTitle(R.string.scene_quick_launch_select_scene);
					String[] sceneList = new String[mySceneList.size()];
					for (int i = 0; i < sceneList.length; i++) {
						sceneList[i] = mySceneList.get(i).getScenarioName();
					}
					builder.setItems(sceneList,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Looks up the same button that was long-pressed, by its id.
									Button b = (Button) findViewById(v
											.getId());
									String resName = SmartHomeGL.this.getResources()
											.getResourceEntryName(v.getId());
									// Takes the last character of the resource name, so
									// "scene_btn3" gives 3. This works only while button numbers
									// stay single-digit.
									int idx = Integer.parseInt(resName
											.substring(resName.length() - 1));// button1--> 1
									b.setText(mySceneList.get(which)
											.getScenarioName());
									writeSceneBtnConfig(
											idx,
											mySceneList.get(which)
													.getScenarioID());
								}
							})
							.show();
				} else {
					// The string resource holds a "###" placeholder that is replaced with the
					// scene name.
					String removeMsg = getString(R.string.scene_quick_launch_remove_scene);
					CharSequence sceneName = ((Button) v).getText();
					removeMsg = removeMsg.replace("###", sceneName);
					builder.setMessage(removeMsg);
					builder.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String resName = SmartHomeGL.this.getResources()
											.getResourceEntryName(v.getId());
									int idx = Integer.parseInt(resName
											.substring(resName.length() - 1));// button1 --> 1
									((Button) v)
											.setText(DEFAULT_TEXT_FOR_NO_SCENE);
									// -1 matches the default onCreate reads, so the button also
									// shows "+" after a restart.
									writeSceneBtnConfig(idx, -1);
								}
							});
					builder.setNegativeButton(R.string.button_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.show();
				}
			}
			// Returning true consumes the long press so it is not also handled as a click.
			return true;
		}
	};

	/**
	 * Finds the button number from its resource name, reads that button's stored scenario ID, and
	 * triggers the scene only if the ID exists in DB and is not -1.
	 */
	public void scene_btn_clicked(View v) {
		String resName = getResources().getResourceEntryName(v.getId());
		int idx = Integer.parseInt(resName.substring(resName.length() - 1));// button1 --> 1
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		scenarioid = sharedPreferences.getInt("scene_quick_launch_id_"
				+ accountid + idx, -1);
		scenename = ((Button) v).getText().toString();
		if (DB.getInstance().isScenarioExist(scenarioid)) {
			if (scenarioid != -1) {
				System.out.println("pd="+pd);
				// The pd guard stops a second tap from starting another trigger while one is in
				// progress.
				if (pd == null) {
				// The dialog is indeterminate and not cancelable, so it stays until updateUI
				// dismisses it.
				pd = ProgressDialog.show(SmartHomeGL.this, getString(R.string.scenario_process_title) + scenename, getString(R.string.scenario_process_message), true, false);
				new Thread(new Runnable() {
					public void run() {
						// Builds the trigger request with the scenario ID as the sceneid query
						// parameter.
						String url = "https://"
								+ NetworkUtility.getHAServerInstance()
										.getHAServerIP()
								+ "/cloud/servlet/CarrotControlServlet?action=triggerscene&sceneid="
								+ Integer.toString(scenarioid);
						String reply = NetworkUtility
								.getHAServerInstance()
								.getTextDataByURLWithSessionIDAndAutoLogin(
										url, NetworkUtility.CONNECTION_TIMEOUT, NetworkUtility.READ_TIMEOUT);
						// A reply is JSON with a result field; on "fail", known substrings in
						// reason are mapped to localized messages.
						if (reply != null) {
							try {
								JSONObject result_json = new JSONObject(reply);
								String replyresult = result_json
										.getString("result");
								System.out.println("reply="+reply);
								if (replyresult.equals("fail")) {

									replyReason = result_json
											.getString("reason");
									System.out.println("replyReason==" + replyReason);
									if (replyReason.contains("Device is unreachable")) {

										replyReason = getString(R.string.scenario_device_unreachable);

									} else if (replyReason
											.contains("scene is already running")) {
										replyReason = getString(R.string.scenario_already_triggered);
									} else if (replyReason
											.contains("sceneid not found")) {
										replyReason = getString(R.string.scenario_notfound);

									} else if (replyReason
											.contains("scene queue is full")) {
										replyReason = getString(R.string.scenario_queue_full);

									} else {

										// For an unrecognised reason, the message depends on the
										// firmware type stored in firmwareInfo.
										if (firmwareInfo.equals("cloud")) {
											replyReason = getString(R.string.msg_scenario_failed_cloud);
										} else if (firmwareInfo.equals("project")) {
											replyReason = getString(R.string.msg_scenario_failed_project);
										} else {
											replyReason = getString(R.string.msg_scenario_failed);
										}

									}

									updateUI.sendEmptyMessage(MESSAGE_FAIL_REASON);
								} else {
									updateUI.sendEmptyMessage(MESSAGE_SUCCESS);
								}

							} catch (Exception e) {
								// A reply that is not valid JSON, or has no result field, is
								// reported with the generic failure message.
								e.printStackTrace();
								replyReason = getString(R.string.msg_scenario_failed);
								updateUI.sendEmptyMessage(MESSAGE_FAIL_REASON);
							}
						} else {
							// With no reply, a time request to the same server tells an
							// unreachable server apart from a failed trigger; only the first case
							// gets the server-failed message.
							String urlservelet = "https://"
									+ NetworkUtility.getHAServerInstance()
											.getHAServerIP()
									+ "/cloud/servlet/time?action=getcurrenttime&country="
									+ Calendar.getInstance().getTimeZone()
											.getID();
							String replyvalue = NetworkUtility
									.getHAServerInstance()
									.getTextDataByURLWithSessionIDAndAutoLogin(
											urlservelet, NetworkUtility.CONNECTION_TIMEOUT, NetworkUtility.READ_TIMEOUT);
							if (replyvalue == null) {
								replyReason = getString(R.string.msg_ha_server_failed);
							} else {

								if (firmwareInfo.equals("cloud")) {
									replyReason = getString(R.string.msg_scenario_failed_cloud);
								} else if (firmwareInfo.equals("project")) {
									replyReason = getString(R.string.msg_scenario_failed_project);
								} else {
									replyReason = getString(R.string.msg_scenario_failed);
								}
							}
							updateUI.sendEmptyMessage(MESSAGE_FAIL_REASON);

						}

					}
				}).start();
				}
			}
		}
	}
	
	/**
	 * Runs on the main thread and is the only place the progress dialog is closed and the titles
	 * are changed.
	 */
	Handler updateUI = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_FAIL_REASON:
				// pd is nulled here, which lets scene_btn_clicked accept the next tap.
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
				Toast.makeText(getApplicationContext(),
						replyReason, Toast.LENGTH_SHORT).show();
				break;
			case MESSAGE_SUCCESS:
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
				Toast.makeText(getApplicationContext(),
						R.string.scenario_process_done, Toast.LENGTH_SHORT).show();
				break;
			case MESSAGE_LIFTICON_DISAPPEAR:
				// Posted two minutes after the lift service starts, to hide the lift indicator
				// again.
				status.setLiftVisibility(View.INVISIBLE);
				break;

			case 1001:
				// Uses the same CN rule as onCreate, so the titles follow whichever tile is on
				// top.
				if (Locale.getDefault().getCountry().equals("CN")) {
					titleCh.setText(mainMenuList.get(
							imagePosition).get("zh-hans").toString());
				} else {
					titleCh.setText(mainMenuList.get(
							imagePosition).get("zh-hant").toString());
				}
				titleEn.setText(mainMenuList
						.get(imagePosition).get("en").toString());
				break;
			default:
				break;
			}
		}

	};
}
