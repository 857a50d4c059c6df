/*
 * Holds the fixed description of one partner app: its package name, the local sub-directory its
 * exported files are stored in, and the SHA-256 certificate hashes it must be signed with. The
 * provider authority and every content URI used for that app are built from the package name.
 */
package com.dradania.wac_app.data_transfer;

import android.net.Uri;

public class ConnectedAppInfo {

    private int mAppType;

    private String mPackageName;
    private String mStoreSubDirectory;
    private String[] mSignatureHashList;


    ConnectedAppInfo(int appType, String packageName, String storeSubDirectory, String[] hashList) {
        mAppType = appType;
        mPackageName = packageName;
        mStoreSubDirectory = storeSubDirectory;

        mSignatureHashList = hashList;
    }

    String getPackageName() {
        return mPackageName;
    }

    /**
     * The authority is derived from the package, e.g. "com.dradania.babygconnected" gives
     * "com.dradania.babygconnected.provider.transfer".
     */
    String getProviderAuthorities() {
        return mPackageName + ".provider.transfer";
    }

    Uri getTableUri(TableInfo tableInfo) {
        return Uri.parse("content://" + getProviderAuthorities() + "/" + tableInfo.getTableName());
    }

    Uri getTransferStatusUri() {
        return Uri.parse("content://" + getProviderAuthorities() + "/transferstatus");
    }

    String getStoreSubDirectory() {
        return mStoreSubDirectory;
    }

    String[] getSignatureHashList() {
        return mSignatureHashList;
    }
}
