/*
 * Holds one alarm's name, ID and two Boolean flags, monitor and status. Every field except the ID
 * has a setter, and toString gives a one-line text form.
 */
package com.talvotra.unit;

public class Alarm {
    String alarmName;
    /**
     * These are boxed Booleans, so either may be null and then prints as null in toString.
     */
    Boolean alarmMonitor , alarmStatus;
    String alarmid;

    public Alarm(String name, Boolean monitor, Boolean status, String id){
        alarmName = name;
        alarmMonitor = monitor;
        alarmStatus = status;
        alarmid = id;
    }

    public String getAlarmName(){
        return alarmName;
    }
    public Boolean getAlarmMonitor(){
        return alarmMonitor;
    }
    public Boolean getAlarmStatus(){
        return alarmStatus;
    }
    public String getAlarmId(){ return  alarmid; }
    public void setAlarmMonitor(Boolean b){ this.alarmMonitor = b; }
    public void setAlarmName(String s){ alarmName = s; }
    public void setAlarmStatus(Boolean b){ alarmStatus = b; }
    @Override
    public String toString() {
        // Example: name Door, monitor true and status false give "Alarm Door: true, false"
        // followed by a newline.
        return "Alarm "+ alarmName + ": " + alarmMonitor + ", "+alarmStatus +"\n";
    }
}
