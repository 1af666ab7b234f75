/*
 * Holds one IR command record (IDs, names and data) and builds a display label by parsing irName.
 * getMode matches the name's start against the "mode_en" array from the application's IR
 * information map. getTemperature takes the name's second space-separated token when that mode's
 * temperature flag is set. getSpeed takes the text between "(" and " Speed". Mode and speed become
 * string resource names with the "Sel_AirCon_Mode_" prefix and are resolved through
 * getStringIdentifier. These methods need BaseActivity.getAppContext() to implement
 * ProjectSettingsInterface and irName to be non-null.
 */
package com.talvotra.unit;

import android.content.Context;

import com.talvotra.config.ProjectSettingsInterface;
import com.talvotra.controller.BaseActivity;

public class Ir {

	int irID;
	String irName;
	String irName_en;
	int deviceID;
	String irData;

	public Ir(){

	}

	public Ir(int device_id, String irname){

		deviceID = device_id;
		irName = irname;

	}
	
	
	
	public int getIrID() {
		return irID;
	}

	public void setIrID(int irID) {
		this.irID = irID;
	}

	public void setIrname_en(String irname_en) {
		this.irName_en = irname_en;
	}

	public int getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(int deviceID) {
		this.deviceID = deviceID;
	}



	public String getIrName_mlanguage() {

		
		// Empty parts keep their separators, so a name with no matching mode and no speed yields a
		// string of two spaces.
		return getMode() + " " + getTemperature() + " " + getSpeed();
	}


	public String getIrName() {
		return irName;
	}

	public String getIrName_en() {
		return irName_en;
	}

	public void setIrName(String irName) {
		this.irName = irName;
	}


	public String getIrData() {
		return irData;
	}

	public void setIrData(String irData) {
		this.irData = irData;
	}


	public String getMode(){
        
		String modename = "";
		ProjectSettingsInterface pi = (ProjectSettingsInterface) BaseActivity.getAppContext();
		String[] MODE_EN = (String[])pi.getIRInformationMap().get("mode_en");

        
        for(int i = 0; i< MODE_EN.length; i++)
        {
            // The first matching prefix wins, so if one mode entry is a prefix of another, array
            // order decides the result.
            if(irName.startsWith(MODE_EN[i]))
            {
                modename = "Sel_AirCon_Mode_" + MODE_EN[i];
                break;
            }
        }
        
        System.out.println("modename=" + modename);
        if(modename.equals(""))
        	return "";
        // getIdentifier returns 0 when no string resource has that name, and getString(0) then
        // throws Resources.NotFoundException.
        return BaseActivity.getAppContext().getString(getStringIdentifier(BaseActivity.getAppContext(), modename));
    }       
       
        
    public static int getStringIdentifier(Context context, String name) 
    {
        return context.getResources().getIdentifier(name, "string", 
        		context.getPackageName());
    }  
    
    public String getTemperature(){
        
    	String temperature = "";
    	ProjectSettingsInterface pi = (ProjectSettingsInterface) BaseActivity.getAppContext();
		String[] MODE_EN = (String[])pi.getIRInformationMap().get("mode_en");
		boolean[] TEMPERATURESTATUS = (boolean[])pi.getIRInformationMap().get("temperaturestatus");
        
        for(int i = 0; i<MODE_EN.length; i++)
        {
            // TEMPERATURESTATUS is read by the same index as MODE_EN, so it must be at least as
            // long as MODE_EN.
            if(irName.startsWith(MODE_EN[i]) && TEMPERATURESTATUS[i])
            {
                // For example, "Cool 26 (High Speed)" gives "26". A name with no space gives a
                // one-element array, and index 1 throws.
                temperature = irName.split(" ")[1];
                break;
            }
        }
        
        return temperature;
    }
    
    
    public String getSpeed(){
        if(irName.indexOf(" Speed") < 0)
        	return "";
        // For example, "Cool 26 (High Speed)" gives "High" and the resource name
        // "Sel_AirCon_Mode_HighSpeed". Without a "(", indexOf returns -1, so the substring starts
        // at 0 and takes everything before " Speed".
        String speed = irName.substring(irName.indexOf("(") + 1, irName.indexOf(" Speed"));
        String speedname = "Sel_AirCon_Mode_" + speed + "Speed";
        if(!speed.equals(""))
        	return BaseActivity.getAppContext().getString(getStringIdentifier(BaseActivity.getAppContext(), speedname));
        else
        	return "";
        
    }

	
	

}
