/*
 * Holds the state of one air conditioner unit for a device: temperature with its bounds, selected
 * mode and fan speed, swing, ionize, power and an IR name. Available modes and fan speeds are kept
 * as boolean flag arrays and turned into ordered name lists. The current mode and fan speed are
 * indexes into those lists. The flag setters change only the arrays, so the lists change only when
 * reGenMode or reGenFanSpeed runs, which also resets the index. Temperature steps are clamped to
 * minTemp..maxTemp, and nextMode and nextFan cycle through the lists.
 */
package com.talvotra.unit;

import java.util.ArrayList;

public class AC {
    /**
     * Names run from fan or quiet up to auto; the lists are built by reading these arrays
     * backwards, so auto comes first.
     */
    private static final String [] acModesArr = {"AC_MODE_fan","AC_MODE_dry","AC_MODE_heat","AC_MODE_cool","AC_MODE_auto"};
    private static final String [] fanSpeedsArr = {"FAN_MODE_quiet","FAN_MODE_low","FAN_MODE_med","FAN_MODE_high","FAN_MODE_auto"};
    private int curTemp, minTemp, maxTemp;
    private int curACMode, curFanSpeed;
    /**
     * Flags in the order auto, cool, heat, dry, fan; flag i selects acModesArr[length-1-i].
     */
    private boolean[] acModeExist = {true, true, true, true, true};
    // auto, high, med, low, quiet
    private boolean[] fanSpeedExist = {true, true, true, true, false};
    private boolean curSwing, curIonize;
    private boolean curPower;
    private boolean existSwing = false;
    /**
     * Whether ionize is available at all, kept apart from curIonize, which is its on/off state.
     */
    private boolean curExistIonize;
    private int acID = -1;
    private boolean toggleSwing = false;
    private ArrayList <String> acModes = new ArrayList<>();
    private ArrayList <String> fanSpeed = new ArrayList<>();
    private String irName = null;
    private boolean isChangeSwing = false;

    public AC(int t, int minT, int maxT, Device dev) {
        DB db = DB.getInstance();
        db.getIrsByDeviceId(dev.getDeviceID());
        existSwing = true;
        // The temperature range is fixed regardless of the given limits
        minT = 16;
        maxT = 28;
        // With all five flags true this gives acModes = [auto, cool, heat, dry, fan].
        for (int i=0; i<acModeExist.length; i++) {
            if (acModeExist[i])
                acModes.add(acModesArr[(acModeExist.length-i)-1]);
        }
        // With the default flags quiet is skipped, giving fanSpeed = [auto, high, med, low].
        for (int i=0; i<fanSpeedExist.length; i++) {
            if (fanSpeedExist[i])
                fanSpeed.add(fanSpeedsArr[(fanSpeedExist.length-i)-1]);
        }
        this.curTemp = t;
        this.minTemp = minT;
        this.maxTemp = maxT;
        // Both indexes start at the last list entry: mode 4 is fan, and fan speed 3 is low.
        this.curACMode = acModes.size()-1;
        this.curFanSpeed = fanSpeed.size()-1;
        this.curSwing = true;
        this.curIonize = true;
        this.curPower = true;
        this.toggleSwing = false;
        this.acID = dev.getDeviceID();
        this.irName = null;
        this.isChangeSwing = false;
    }

    public int getCurACMode() {
        return curACMode;
    }

    public int getCurTemp() {
        return curTemp;
    }

    public String getACMode(int index) {
        return this.acModes.get(index);
    }

    public int getACModeSize() {
        return this.acModes.size();
    }

    public int getCurFanSpeed() {
        return curFanSpeed;
    }

    public String getFanSpeed(int index) {
        return this.fanSpeed.get(index);
    }

    public int getFanSpeedSize() {
        return this.fanSpeed.size();
    }

    public Boolean getCurSwing() {
        return curSwing;
    }

    public Boolean getCurIonize() {
        return curIonize;
    }

    /**
     * Returns the availability flag set by setCurIonizeStatus, not curIonize.
     */
    public Boolean isCurIonize(){ return this.curExistIonize; }

    public void setCurIonizeStatus(Boolean exist){
        this.curExistIonize = exist;
    }

    public Boolean getPower() {
        return curPower;
    }

    public void setPower(Boolean status) {
        this.curPower = status;
    }

    public void setTempUp(){
        // The pre-increment stores the raised value first, then min clamps it: at 28 with max 28
        // it becomes 29 and is set back to 28.
        this.curTemp = Math.min(++this.curTemp,maxTemp);
    }

    public void setSwing(boolean status){
        this.curSwing = status;
    }

    public void setIonize(boolean status){
        this.curIonize = status;
    }

    public void setTempDown(){
        // Mirrors setTempUp: at 16 with min 16 it drops to 15 and is set back to 16.
        this.curTemp = Math.max(--this.curTemp,minTemp);
    }

    public void nextMode(){
        // Wraps past the last index to 0; with five modes, index 4 goes to 0.
        if (++this.curACMode >acModes.size()-1)
            this.curACMode = 0;
    }

    public void nextFan(){
        if (++this.curFanSpeed > fanSpeed.size()-1)
            this.curFanSpeed = 0;
    }

    public Boolean toggleSwing(){
        curSwing = !curSwing;
        return curSwing;
    }

    public Boolean toggleIonize(){
        curIonize = !curIonize;
        return  curIonize;
    }

    /**
     * Reports existSwing, which the constructor sets to true.
     */
    public Boolean swingfuction() {
        return this.existSwing;
    }

    public int getACID() {
        return this.acID;
    }

    /**
     * No range check; getACMode later calls ArrayList.get with this index, which throws if it is
     * outside acModes.
     */
    public void setMode(int mode) {
        this.curACMode = mode;
    }

    public void setFan(int fan) {
        this.curFanSpeed = fan;
    }

    /**
     * Not clamped; only setTempUp and setTempDown apply minTemp and maxTemp.
     */
    public void setCurTemp(int curTemp) {
        this.curTemp = curTemp;
    }

    /**
     * Updates only the flags; acModes stays the same until reGenMode is called, for example with
     * getACModeExist().
     */
    public void setACModeExist(boolean acmode_auto, boolean acmode_cool,
                               boolean acmode_heat, boolean acmode_dry, boolean acmode_fan) {
        this.acModeExist[0] = acmode_auto;
        this.acModeExist[1] = acmode_cool;
        this.acModeExist[2] = acmode_heat;
        this.acModeExist[3] = acmode_dry;
        this.acModeExist[4] = acmode_fan;
    }

    public void setACFanExist(boolean acfan_auto, boolean acfan_high,
                              boolean acfan_med, boolean acfan_low, boolean acfan_quiet) {
        this.fanSpeedExist[0] = acfan_auto;
        this.fanSpeedExist[1] = acfan_high;
        this.fanSpeedExist[2] = acfan_med;
        this.fanSpeedExist[3] = acfan_low;
        this.fanSpeedExist[4] = acfan_quiet;
    }

    /**
     * Reads the array that is passed in, not the field, and puts the index on the last entry:
     * flags {true,false,true,false,false} give [auto, med] and index 1.
     */
    public void reGenFanSpeed(boolean[] fanSpeedExist) {
        this.fanSpeed.clear();
        for (int i=0; i<fanSpeedExist.length; i++) {
            if (fanSpeedExist[i])
                fanSpeed.add(fanSpeedsArr[(fanSpeedExist.length-i)-1]);
        }
        this.curFanSpeed = fanSpeed.size()-1;
    }

    /**
     * Works like reGenFanSpeed over the mode names, so the current mode becomes the last enabled
     * one.
     */
    public void reGenMode(boolean[] acModeExist) {
        this.acModes.clear();
        for (int i=0; i<acModeExist.length; i++) {
            if (acModeExist[i])
                acModes.add(acModesArr[(acModeExist.length-i)-1]);
        }
        this.curACMode = acModes.size()-1;
    }

    /**
     * Returns the internal array itself, so the caller's writes change the stored flags.
     */
    public boolean[] getACModeExist() {
        return this.acModeExist;
    }

    public boolean[] getACFanExist() {
        return this.fanSpeedExist;
    }

    public int getMinTemp() {
        return this.minTemp;
    }

    public int getMaxTemp() {
        return this.maxTemp;
    }

    public void setMinTemp(int mint) {
        this.minTemp = mint;
    }

    public void setMaxTemp(int maxt) {
        this.maxTemp = maxt;
    }

    /**
     * Gives the same result as getFanSpeedSize.
     */
    public int getACFanSize() {
        return this.fanSpeed.size();
    }

    public void setExistSwing(Boolean b) {
        this.existSwing = b;
    }

    public void setToggleSwing(boolean b) {
        this.toggleSwing = b;
    }

    public Boolean getToggleSwing() {
        return this.toggleSwing;
    }

    public void setIRName(String n) {
        this.irName = n;
    }
    
    public String getIRName() {
        return this.irName;
    }

    public void setChangeSwing (boolean b) {this.isChangeSwing = b;}

    public Boolean getChangeSwing () {return this.isChangeSwing;}
}
