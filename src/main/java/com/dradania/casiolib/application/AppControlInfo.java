package com.dradania.casiolib.application;

/** An app registered for control from the watch, as the app_control table stores it. */
public class AppControlInfo {
    private String mPackageName;
    private String mAppName;
    private int mOwner;

    public AppControlInfo() {
    }

    public String getPackageName() { return mPackageName; }
    public void setPackageName(String aPackageName) { mPackageName = aPackageName; }
    public String getAppName() { return mAppName; }
    public void setAppName(String aAppName) { mAppName = aAppName; }
    public int getOwner() { return mOwner; }
    public void setOwner(int aOwner) { mOwner = aOwner; }
}
