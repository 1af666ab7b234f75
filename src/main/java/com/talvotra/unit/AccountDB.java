/*
 * Keeps account records in a local SQLite database through one shared helper. The constructor
 * opens the writable database, which makes the platform run onCreate for a new file or onUpgrade
 * for an older one before the handle is stored in the static db field; the query methods then use
 * that field. Version 1 files have only an account table without IDs, so upgrading creates
 * accountnew and copies each old row into it, where each row gets a generated accountID. Reads
 * build Account objects column by column, and updates and deletes match rows either by accountID
 * or by display name.
 */
package com.talvotra.unit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

/**
 * Handle database here
 */

public class AccountDB extends SQLiteOpenHelper {
    /**
     * Static and shared by every instance. It is assigned only after getWritableDatabase returns,
     * so callbacks that run inside that call must use their own db parameter instead.
     */
    private static SQLiteDatabase db;
    private static AccountDB instance;
    private static final String classTag = "Database";

    private static final String DATABASE_NAME = "accountdb.db";
    /**
     * Raising this number makes the platform call onUpgrade with the stored version as oldVer; the
     * switch there only acts on 1.
     */
    private static final int DATABASE_VERSION = 2;


    /**
     * Filled by transferNewDB with rows read from the old table before they are reinserted into
     * accountnew.
     */
    private ArrayList <Account> accountList = new ArrayList<Account>();

    /**
     * accountID is assigned by SQLite on insert, and displayname has no unique constraint, so
     * several rows may share a name.
     */
    private static final String ACCOUNTDB_NEW= "CREATE TABLE accountnew( accountID INTEGER PRIMARY KEY AUTOINCREMENT, ipaddress TEXT, displayname TEXT, email TEXT, key TEXT);";

    public AccountDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening the writable database here creates or upgrades the file at construction time
        // rather than at the first query.
        db = getWritableDatabase();
    }

    /**
     * The first Context passed is kept; later calls ignore their argument and return the same
     * helper.
     */
    public static AccountDB getInstance(Context c) {
        if ( instance == null ) {
            instance = new AccountDB(c);
        }
        return instance;
    }
    /**
     * Returns null until getInstance(Context) has run once.
     */
    public static AccountDB getInstance(){
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.v("SmartHome", "Database: onCreate()");

        // A fresh install gets both tables, so its schema matches an upgraded version-1 file;
        // every method except getaccountlist_old works on accountnew.
        String ACCOUNTDB_CREATE = "CREATE TABLE account( ipaddress TEXT, displayname TEXT, email TEXT, key TEXT);";
        db.execSQL(ACCOUNTDB_CREATE);
        db.execSQL(ACCOUNTDB_NEW);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        Log.v("SmartHome", "Database: onUpgrade() @ "+oldVer+" -> "+newVer);
        // Only a version-1 file is migrated: for example, 1 -> 2 creates accountnew and copies the
        // rows, while any other old version falls through with no change.
        switch (oldVer){
            case 1:
                db.execSQL(ACCOUNTDB_NEW);
                // Passes the callback's db because the static field is not yet set while the
                // database is being opened.
                transferNewDB(db);
                break;
            default:
                break;
        }
    }

    // @ipaddress, displayname, email, key;
    public void insertAccount(SQLiteDatabase db, String ip, String displayname, String email, String key) {
        Log.v("SmartHome", "Database: insertRoom() @ "+ip);
        ContentValues values = new ContentValues();
        values.put("ipaddress", ip);
        values.put("displayname", displayname);
        values.put("email", email);
        values.put("key", key);
        db.insert("accountnew", null, values);
    }

    public void insertAccount( Account account ){
        ContentValues values = new ContentValues();
        values.put("ipaddress", account.getAccountIP());
        values.put("displayname", account.getAccountDisplayname());
        values.put("email", account.getAccountEmail());
        values.put("key", account.getAccountKey());
        // insert returns the new row ID, or -1 if it fails. The value is narrowed to int and
        // stored on the caller's object, so the same Account now identifies its row.
        account.setAccountID((int) db.insert("accountnew", null, values));
    }

    public Account getAccountByID (int accountID){
        Account account = null;
        // accountID is the primary key, so at most one row matches. The loop leaves account
        // holding that row, and it stays null when nothing matches.
        String sql = "SELECT * FROM accountnew WHERE accountID = " + accountID;
        Cursor cur = db.rawQuery(sql, null);

        if (cur != null && cur.moveToFirst()) {
            do {
                account = new Account();
                account.setAccountID(cur.getInt(cur.getColumnIndex("accountID")));
                account.setAccountIP(cur.getString(cur.getColumnIndex("ipaddress")));
                account.setAccountemail(cur.getString(cur.getColumnIndex("email")));
                account.setAccountdisplayname(cur.getString(cur.getColumnIndex("displayname")));
                account.setAccountkey(cur.getString(cur.getColumnIndex("key")));
            } while (cur.moveToNext());
        }
        cur.close();
        return account;
    }

    public void removeAccountByDisplayname(String displayname) {
        String sql = "DELETE FROM accountnew WHERE displayname = ?";
        // Deletes every row with this name, since names are not unique; String.valueOf turns a
        // null name into the text "null".
        db.execSQL(sql, new Object[]{String.valueOf(displayname)});
    }

    public void removeAccountByAccountID(int accountID){
        String sql = "DELETE FROM accountnew WHERE accountID = "+accountID;
        db.execSQL(sql);
    }

    /**
     * Returns names in query order with duplicates included; an empty table gives an empty list.
     */
    public ArrayList<String> getaccountnamelist() {
        ArrayList<String> lists = new ArrayList<String>();
        String sql = "SELECT * FROM accountnew";
        Cursor cur = db.rawQuery(sql, null);
        if(cur != null && cur.moveToFirst()){
            do {
                lists.add(cur.getString(cur.getColumnIndex("displayname")));
            } while(cur.moveToNext());
        }
        cur.close();
        return lists;
    }

    public ArrayList<Account> getaccountlist() {
        ArrayList<Account> lists = new ArrayList<Account>();
        String sql = "SELECT * FROM accountnew";
        Cursor cur = db.rawQuery(sql, null);
        if(cur != null && cur.moveToFirst()){
            do {
                Account account = new Account();
                account.setAccountID(cur.getInt(cur.getColumnIndex("accountID")));
                account.setAccountIP(cur.getString(cur.getColumnIndex("ipaddress")));
                account.setAccountdisplayname(cur.getString(cur.getColumnIndex("displayname")));
                account.setAccountemail(cur.getString(cur.getColumnIndex("email")));
                account.setAccountkey(cur.getString(cur.getColumnIndex("key")));
                lists.add(account);
            } while(cur.moveToNext());
        }
        cur.close();
        return lists;
    }

    /**
     * Reads the version-1 table through the passed database. Those rows have no accountID column,
     * so each Account keeps ID 0.
     */
    public ArrayList<Account> getaccountlist_old( SQLiteDatabase db ) {
        ArrayList<Account> lists = new ArrayList<Account>();
        String sql = "SELECT * FROM account";
        Cursor cur = db.rawQuery(sql, null);
        if(cur != null && cur.moveToFirst()){
            do {
                Account account = new Account();
                account.setAccountIP(cur.getString(cur.getColumnIndex("ipaddress")));
                account.setAccountdisplayname(cur.getString(cur.getColumnIndex("displayname")));
                account.setAccountemail(cur.getString(cur.getColumnIndex("email")));
                account.setAccountkey(cur.getString(cur.getColumnIndex("key")));
                lists.add(account);
            } while(cur.moveToNext());
        }
        cur.close();
        return lists;
    }

    /**
     * Copies each old row into accountnew in list order, and each insert gets a fresh accountID:
     * for example, three old rows become IDs 1, 2 and 3 in the new empty table.
     */
    public void transferNewDB(SQLiteDatabase db){
        accountList.addAll(getaccountlist_old(db));

        for(int i=0;i< accountList.size(); i++){
            String ip = accountList.get(i).getAccountIP();
            String email = accountList.get(i).getAccountEmail();
            String name = accountList.get(i).getAccountDisplayname();
            String key = accountList.get(i).getAccountKey();
            insertAccount(db, ip, name, email, key);
        }
    }


    public void updateAccount(String oldName, String ip, String displayname, String email, String key ) {
        Log.v("SmartHome", "Database: updateAccount @ "+displayname);
        ContentValues values = new ContentValues();
        values.put("ipaddress", ip);
        values.put("displayname", displayname);
        values.put("email", email);
        values.put("key", key);
        // Matches on the old display name, so every row sharing that name receives the same new
        // values; the IDs stay unchanged.
        db.update("accountnew", values, "displayname=?", new String[]{String.valueOf(oldName)});
    }

    public void updateAccountByID( int accountID, String ip, String displayname, String email, String key ){
        Log.v("SmartHome", "Database: updateAccount @ "+displayname);
        ContentValues values = new ContentValues();
        values.put("ipaddress", ip);
        values.put("displayname", displayname);
        values.put("email", email);
        values.put("key", key);
        // Replaces all four text columns of the row with this ID; nothing changes if no row has
        // that ID.
        db.update("accountnew", values, "accountID="+accountID, null);
    }

}
