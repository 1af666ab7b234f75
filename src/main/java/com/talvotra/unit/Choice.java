/*
 * Describes one menu entry, given either as int values, a bitmap, or title and name texts, with an
 * optional target class and submenu JSON string. Each constructor fills a different subset of
 * fields and delegates to another where it can. A value of -1 in menuName or menuImg marks a value
 * that was not supplied, while fields a constructor does not touch keep the Java defaults of 0 or
 * null.
 */
package com.talvotra.unit;

import android.graphics.Bitmap;

public class Choice {

    // Default data class for the choice of menu item
    int menuName;
    int menuImg;
    Class<?> menuCls;
    String nameEn,nameCh;
    String title,subMenuJsonString;
    Bitmap bitmap;

    /**
     * Base for the int-based constructors; the names default to empty strings rather than null.
     */
    public Choice(int menuName, int menuImg, Class<?> menuCls) {
        this.menuName = menuName;
        this.menuImg = menuImg;
        this.menuCls = menuCls;
        this.nameEn = "";
        this.nameCh = "";
    }

    public Choice(int menuName, int menuImg, Class<?> menuCls,String nameEn,String nameCh) {
        this.menuName = menuName;
        this.menuImg = menuImg;
        this.menuCls = menuCls;
        this.nameEn = nameEn;
        this.nameCh = nameCh;
    }

    public Choice (int menuImg, Class<?> menuCls) {
        // Example: Choice(7, cls) gives menuName -1, menuImg 7 and empty names.
        this(-1, menuImg, menuCls);
    }

    /**
     * Sets only the bitmap and the class; menuName and menuImg stay 0 rather than -1, and both
     * names stay null.
     */
    public Choice (Bitmap bitmap, Class<?> menuCls) {
        this.bitmap = bitmap;
        this.menuCls = menuCls;
    }

    /**
     * menuImg is not set and stays 0, while menuName -1 marks that no int name was given.
     */
    public Choice (String title,String nameEn, String nameCh,String subMenuJsonString,Class<?> menuCls){
        this.title = title;
        this.menuCls = menuCls;
        this.menuName = -1;
        this.subMenuJsonString = subMenuJsonString;
        this.nameEn= nameEn;
        this.nameCh= nameCh;

    }
    public Choice (String title,String nameEn, String nameCh,Class<?> menuCls) {
        this.title = title;
        this.menuCls = menuCls;
        this.menuName = -1;
        this.nameEn= nameEn;
        this.nameCh= nameCh;
    }

    /**
     * Title-only entry with no target class; nameEn and nameCh stay null, unlike the int
     * constructors, which use empty strings.
     */
    public Choice(String title){
        this.title = title;
        this.menuName = -1;
        this.menuImg = -1;
        this.menuCls = null;
    }

    public Choice(int menuImg, Class<?> menuCls,String nameEn, String nameCh) {
        this(-1, menuImg, menuCls,nameEn,nameCh);
    }

    public Choice(int menuImg) {
        this(-1, menuImg, null);
    }

    public Choice(int menuImg, String nameEn, String nameCh) {
        this(-1, menuImg, null,nameEn,nameCh);
    }

    /**
     * Nothing supplied: both ints are -1, there is no class, and the names are empty strings.
     */
    public Choice() {
        this(-1, -1, null);
    }

    public String getnameEn(){
        return nameEn;
    }

    public String getnameCh(){
        return nameCh;
    }

    public int getMenuName() {
        return menuName;
    }

    public  String gettitle(){
        return  title;
    }

    public String getsubMenuJsonString(){ return  subMenuJsonString;}

    public void setMenuName(int menuName) {
        this.menuName = menuName;
    }

    public int getMenuImg() {
        return menuImg;
    }

    public Bitmap getBitmap(){
        return bitmap;
    }

    public void setMenuImg(int menuImg) {
        this.menuImg = menuImg;
    }

    public Class<?> getMenuCls() {
        return menuCls;
    }

    public void setMenuCls(Class<?> menuCls) {
        this.menuCls = menuCls;
    }



}
