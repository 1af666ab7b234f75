/*
 * Holds one named preset of settings: five int values for mode, fan speed, temperature, vertical
 * swing, horizontal swing and ionizer, plus name and details text. The constructor or setparam
 * sets all of them together, and the getters read them back. No range checks are made, so any int
 * is stored as given.
 */
package com.talvotra.unit;

public class ACShortcut {

    private int acMode ;
    private int fanSpeed;
    private int temperature;
    private int vswing;
    private int hswing;
    private int swing;
    private int ionizer;
    private String name;
    private String details;

    public ACShortcut(int acMode, int fanSpeed, int temperature, int vswing, int hswing,int ionizer, String name, String details) {
        this.acMode = acMode;
        this.fanSpeed = fanSpeed;
        this.temperature = temperature;
        this.vswing = vswing;
        this.hswing = hswing;
        this.ionizer = ionizer;
        this.name = name;
        this.details = details;
    }

    /**
     * Overwrites the same eight values as the constructor, in the same parameter order, so an
     * existing preset can be edited in place instead of being replaced by a new object.
     */
    public void setparam(int acMode, int fanSpeed, int temperature,int vswing, int hswing, int ionizer, String name, String details) {
        this.acMode = acMode;
        this.fanSpeed = fanSpeed;
        this.temperature = temperature;
        this.vswing = vswing;
        this.hswing = hswing;
        this.ionizer = ionizer;
        this.name = name;
        this.details = details;
    }

    public int getacMode() { return acMode; }

    public int getfanSpeed() { return fanSpeed; }

    public int gettemperature() {
        return temperature;
    }

    public int getvswing() { return vswing; }

    public int gethswing() { return hswing; }

    public int getswing() {
        return swing;
    }

    public int getionizer() {
        return ionizer;
    }

    public String getname(){
        return name;
    }

    public String getdetails(){
        return details;
    }
}
