/*
 * Describes one camera stream entry: a numeric ID, a name, a URL and a show flag, each of which
 * can be read and set after construction.
 */
package com.talvotra.unit;

public class Cctv {
    private String cctvname;
    private int cctvID;
    private String url;
    /**
     * Defaults to true, so an object built with the no-argument constructor counts as shown until
     * setShow(false) is called.
     */
    private boolean show = true;

    public Cctv(){};

    public Cctv(String cctvname, String url, int cctvID, boolean show) {
        this.cctvname = cctvname;
        this.cctvID = cctvID;
        this.url = url;
        this.show = show;
    }

    public int getcctvID(){ return  cctvID; }

    public String getcctvname(){
        return cctvname;
    }

    public String geturl(){ return url; }

    public void setcctvName(String name) { this.cctvname = name;  }

    public void setcctvurl(String url) { this.url = url; }

    public void setcctvID(int id){ this.cctvID = id;}

    public void setShow(boolean b){ this.show = b;}

    public boolean getShow(){ return this.show; }
}
