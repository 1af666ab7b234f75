/*
 * Shows a status strip whose layout is inflated into this view, keeping handles to the clock,
 * memory label, wifi, battery, cloud, lift and progress widgets and three image buttons. Callers
 * update it through setters: the level setters swap drawables by threshold, the visibility setters
 * pass View constants straight through, and the clock changes only when setTime is called. Every
 * field is bound in the constructor, so the setters rely on the inflated layout containing each
 * id.
 */
package com.talvotra.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvotra.controller.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StatusBar extends RelativeLayout {
	TextView time;
	TextView title;
	
	ImageView statusCloud;
	ImageButton panicBtn;
	ImageButton noticeBoard;
	ImageButton videoMessage;
	ImageView batteryview;
	ImageView wifiview;

	ProgressBar progressbar;
	ImageView liftview;
		
	View v;

	/**
	 * Patterns for date and clock text; setTime rebuilds both with these same patterns.
	 */
	DateFormat df = new SimpleDateFormat("d MMM,yyyy");
	DateFormat tf = new SimpleDateFormat("HH:mm");


	public StatusBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setBackgroundColor(Color.TRANSPARENT);
		setPadding(5, 0, 5, 0);
		
		// Inflating with attachToRoot true adds the layout's children to this bar and returns the
		// bar itself, so the lookups below search its own children.
		v = LayoutInflater.from(context).inflate(R.layout.bar_status, this, true);

		time = ((TextView) v.findViewById(R.id.status_time));
		title = ((TextView) v.findViewById(R.id.status_debug));
		panicBtn = ((ImageButton) v.findViewById(R.id.panicBtn));
		noticeBoard = (ImageButton)v.findViewById(R.id.status_notice);
		videoMessage = (ImageButton)v.findViewById(R.id.status_videomessage);
		batteryview = (ImageView)v.findViewById(R.id.status_battery);
		wifiview = (ImageView)v.findViewById(R.id.status_wifi);
		progressbar = (ProgressBar)v.findViewById(R.id.load_progress);
		statusCloud = (ImageView)v.findViewById(R.id.status_cloud);
		
		liftview = (ImageView)v.findViewById(R.id.status_calllift);
		System.out.println("liftview11="+liftview);
	}

	/**
	 * Picks one of four drawables: up to 25 gives battery_25, 26 to 50 gives battery_50, 51 to 75
	 * gives battery_75, and anything higher gives battery_100. Zero or negative values also land
	 * on battery_25.
	 */
	public void setBatteryImage(int percent) {
		if (percent >= 25 && percent != 25) {
			if((percent > 25 && percent < 50) || (percent == 50)) {
				batteryview.setImageResource(R.drawable.battery_50);
			}
			else if((percent > 50 && percent < 75) || (percent == 75)) {
				batteryview.setImageResource(R.drawable.battery_75);
			}
			else {
				batteryview.setImageResource(R.drawable.battery_100);
			}
		}
		else{
			batteryview.setImageResource(R.drawable.battery_25);
		}
	}

	public void setProgressbarVisible(int visible) {
		progressbar.setVisibility(visible);	
	}

	/**
	 * Levels 1 to 3 each map to their own drawable; every other value, including 0 or negatives,
	 * shows wifi_4.
	 */
	public void setWifiImage(int strength) {
		if (strength ==  1)	{
			wifiview.setImageResource(R.drawable.wifi_1);	
		}
		else if(strength ==  2)	{
			wifiview.setImageResource(R.drawable.wifi_2);
		}
		else if(strength ==  3)	{
			wifiview.setImageResource(R.drawable.wifi_3);
		}
		else {
			wifiview.setImageResource(R.drawable.wifi_4);
		}
	}
	
	public void setCloudVisible(int visible) {
		statusCloud.setVisibility(visible);
	}

	/**
	 * The offset in milliseconds shifts the device clock, so 3600000 shows the time one hour
	 * ahead; only the hour and minute text is written to the view.
	 */
	public void setTime(long offset) {
		Date date = new Date(System.currentTimeMillis() + offset);
		tf = new SimpleDateFormat("HH:mm");
		df = new SimpleDateFormat("d MMM,yyyy");
		time.setText(tf.format(date));
	}

	public void setTitle(String msg) {
	}

	/**
	 * For "12" the label reads "Allocated Memory 12MB".
	 */
	public void setHeapsize(String heapsize) {
		title.setText("Allocated Memory "+heapsize+"MB");
	}

	public void setPanicBtnVisibility(int visibility) {
		panicBtn.setVisibility(visibility);
	}


	public void setwifiVisibility(int visibility) {
		wifiview.setVisibility(visibility);
	}
	
	public void setBatteryVisibility(int visibility) {
		batteryview.setVisibility(visibility);
	}

	public void setVideomessageVisibility(int visibility) {
		videoMessage.setVisibility(visibility);
	}

	public void setNoticeboardVisibility(int visibility) {
		noticeBoard.setVisibility(visibility);
	}

	public void setTimeVisibility(int visibility) {
		time.setVisibility(visibility);
	}
	
	public void setHeapMemoryVisibility(int visibility) {
		title.setVisibility(visibility);
	}

	/**
	 * INVISIBLE and GONE both count as not visible here.
	 */
	public boolean getLiftVisibility() {
		System.out.println("liftview="+liftview);
		return (liftview.getVisibility() == View.VISIBLE);
	}

	public void setLiftVisibility(int visibility) {
		liftview.setVisibility(visibility);
	}
}
