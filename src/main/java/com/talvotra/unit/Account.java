/*
 * Mutable record for one stored account row: a numeric ID plus address, display name, email and
 * key strings. AccountDB fills it through the setters when reading rows and reads it through the
 * getters when writing them.
 */
package com.talvotra.unit;

public class Account {
    /**
     * Stays 0 until set; AccountDB sets it from the row ID returned on insert or from the
     * accountID column on read.
     */
    private int accountID;
    private String ip;
    private String displayname;
    private String email;
    private String key;

    public int getAccountID() { return accountID; }

    public String getAccountIP() { return ip; }

    public String getAccountDisplayname() { return displayname; }

    public String getAccountEmail() { return email; }

    public String getAccountKey() { return key; }

    public void setAccountID(int accountID) { this.accountID = accountID; }

    public void setAccountIP(String ip) { this.ip = ip; }

    public void setAccountdisplayname(String displayname) { this.displayname = displayname; }

    public void setAccountemail(String email) { this.email = email; }

    public void setAccountkey(String key) { this.key = key; }
}
