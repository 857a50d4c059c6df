/*
 * Holds one mail account's settings as plain fields, each with a getter and setter. Nothing is
 * checked or derived, so every field keeps whatever was last set.
 */
package com.dradania.casiolib.application;

/** A mail account whose new mail is told to the watch, as the mail_account table stores it. */
public class MailAccountInfo {
    /**
     * Starts null like every String field here; no setter rejects null or an empty value.
     */
    private String mAddress;
    private String mAccountName;
    private String mAccountPassword;
    private String mDescription;
    private String mServerName;
    private boolean mUseSSL;
    /**
     * Zero until set, and no range check is made, so any int is accepted.
     */
    private int mServerPort;
    private boolean mIsImap;
    private boolean mIsEnabled;
    /**
     * Kept and returned unchanged; this class never reads or compares it.
     */
    private long mNewestData;

    /**
     * Leaves every field at its default, so callers fill the account through the setters.
     */
    public MailAccountInfo() {
    }

    public String getAddress() { return mAddress; }
    public void setAddress(String aAddress) { mAddress = aAddress; }
    public String getAccountName() { return mAccountName; }
    public void setAccountName(String aAccountName) { mAccountName = aAccountName; }
    public String getAccountPassword() { return mAccountPassword; }
    public void setAccountPassword(String aAccountPassword) { mAccountPassword = aAccountPassword; }
    public String getDescription() { return mDescription; }
    public void setDescription(String aDescription) { mDescription = aDescription; }
    public String getServerName() { return mServerName; }
    public void setServerName(String aServerName) { mServerName = aServerName; }
    /**
     * Named get rather than is, unlike the other two flags, so a search for isUseSSL finds
     * nothing.
     */
    public boolean getUseSSL() { return mUseSSL; }
    public void setUseSSL(boolean aUseSSL) { mUseSSL = aUseSSL; }
    public int getServerPort() { return mServerPort; }
    public void setServerPort(int aServerPort) { mServerPort = aServerPort; }
    public boolean isImap() { return mIsImap; }
    public void setIsImap(boolean aIsImap) { mIsImap = aIsImap; }
    public boolean isEnabled() { return mIsEnabled; }
    public void setIsEnabled(boolean aIsEnabled) { mIsEnabled = aIsEnabled; }
    public long getNewestData() { return mNewestData; }
    public void setNewestData(long aNewestData) { mNewestData = aNewestData; }
}
