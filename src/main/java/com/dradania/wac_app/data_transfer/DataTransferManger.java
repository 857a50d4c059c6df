/*
 * Copies table data out of a registered partner app's transfer provider into local files, reads
 * and sets that app's transfer status row, and vets callers of this app's own provider. A
 * process-wide singleton holds a fixed map from app-type number to ConnectedAppInfo, plus the
 * Context last passed to getInstance, which the public methods depend on. createTransferTmpFiles
 * and getTransferStatus first confirm the target package's signing certificate through
 * DataTransferUtil. Files land under <files dir>/datatransfer/<app sub-directory>. Results come
 * back as DataTransferConstants codes, a map of status strings, or a boolean.
 */
package com.dradania.wac_app.data_transfer;

import static com.dradania.wac_app.data_transfer.DataTransferConstants.*;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DataTransferManger {

    // Singleton
    private static DataTransferManger sInstance = null;

    /**
     * Static and shared by the singleton. Each getInstance call replaces it, and a null here makes
     * the public methods return early.
     */
    private static Context mContext = null;


    /**
     * Keyed by the APPTYPE_* values. It is filled once in the constructor and only read
     * afterwards, so an appNo outside 1 to 6 is reported as unsupported.
     */
    private static HashMap<Integer, ConnectedAppInfo> mConnectedAppList;

    /**
     * The instance is created only on the first call, but the context is stored on every call, so
     * the one in use is always the latest caller's.
     */
    public static DataTransferManger getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DataTransferManger();
        }

        mContext = context;

        return sInstance;
    }

    /**
     * Registers the six partner apps with their package, store sub-directory name and hash list.
     * getConnectedHashList ignores its argument, so all six share the same two-entry list.
     */
    private DataTransferManger() {

        mConnectedAppList = new HashMap<>();

        String[] strHashList;

        // GSOCK
        strHashList = DataTransferUtil.getConnectedHashList(APPTYPE_GSOCK);
        ConnectedAppInfo gSockInfo = new ConnectedAppInfo(APPTYPE_GSOCK, "com.dradania.gshockconnected", "gshock", strHashList);
        mConnectedAppList.put(APPTYPE_GSOCK, gSockInfo);

        // BabyG
        strHashList = DataTransferUtil.getConnectedHashList(APPTYPE_BABYG);
        ConnectedAppInfo babyGInfo = new ConnectedAppInfo(APPTYPE_BABYG, "com.dradania.babygconnected", "babyg", strHashList);
        mConnectedAppList.put(APPTYPE_BABYG, babyGInfo);

        // MRG
        strHashList = DataTransferUtil.getConnectedHashList(APPTYPE_MRG);
        ConnectedAppInfo mrgInfo = new ConnectedAppInfo(APPTYPE_MRG, "com.dradania.premium.mrg", "mrg", strHashList);
        mConnectedAppList.put(APPTYPE_MRG, mrgInfo);

        // Oceanus
        strHashList = DataTransferUtil.getConnectedHashList(APPTYPE_OCEANUS);
        ConnectedAppInfo oceanusInfo = new ConnectedAppInfo(APPTYPE_OCEANUS, "com.dradania.premium.oceanus", "oceanus", strHashList);
        mConnectedAppList.put(APPTYPE_OCEANUS, oceanusInfo);

        // EdificeConnected
        strHashList = DataTransferUtil.getConnectedHashList(APPTYPE_EDIFICE);
        ConnectedAppInfo edificeInfo = new ConnectedAppInfo(APPTYPE_EDIFICE, "com.dradania.edificeconnected", "edifice", strHashList);
        mConnectedAppList.put(APPTYPE_EDIFICE, edificeInfo);

        // protrekConnected
        strHashList = DataTransferUtil.getConnectedHashList(APPTYPE_PROTREK);
        ConnectedAppInfo protrekInfo = new ConnectedAppInfo(APPTYPE_PROTREK, "com.dradania.protrekconnected", "protrek", strHashList);
        mConnectedAppList.put(APPTYPE_PROTREK, protrekInfo);
    }


    /**
     * Pulls every table in tableList from the app's provider and writes one or more temporary
     * files per table, returning PROC_SUCCESS or the first error code met. Processing stops at
     * that error, and files already written for earlier tables stay in place. For each table, a
     * count query returns one row per output file, holding its record count and expected byte
     * size. Each record is then fetched by its own query and appended to that file.
     */
    public int createTransferTmpFiles(int appNo, ArrayList<TableInfo> tableList) {
        DataTransferLogger.start("appNo=" + appNo);

        long startTimeMillis = System.currentTimeMillis();

        if (mContext == null) {
            DataTransferLogger.e("mContext is null");
            return PROC_ERROR_CONTEXT_NULL;
        }

        // An appNo with no entry gives null, which canQuerySafely also rejects, so that case
        // returns PROC_ERROR_FOUND_FAKE_APP here.
        ConnectedAppInfo appInfo = getConnectedAppInfo(appNo);
        if (! canQuerySafely(appInfo)) {
            DataTransferLogger.e("## Wrong Signature");
            return PROC_ERROR_FOUND_FAKE_APP;
        }

        if (appInfo != null) {
            // アプリ用のサブディレクトリを作成
            if (! initAppSubDir(appInfo, tableList)) {
                return PROC_ERROR_INIT_APP_SUB_DIRECTORY;
            }

            ContentResolver cResolver = mContext.getContentResolver();

            // 各Providerから順次テーブルデータを取得
            for (TableInfo tableInfo : tableList) {
                DataTransferLogger.d("table=" + tableInfo.getTableName());

                Uri uri = appInfo.getTableUri(tableInfo);

                Cursor tableCountCursor;
                try {
                    // データ個数、データサイズを取得するためのデータを取得する。
                    tableCountCursor = cResolver.query(uri,
                            DataTransferConstants.QUERY_PROJECTION_TABLE_COUNT,
                            null, null, null);
                } catch (Exception e) {
                    DataTransferLogger.e("ContentResolver Query Error：" + tableInfo.getTableName());
                    // A thrown count query aborts the whole run, not just this table.
                    return PROC_ERROR_PROVIDER_QUERY_TABLE_COUNT;
                }

                // A null or empty count result skips the table without deleting or writing its
                // file.
                if (tableCountCursor != null && tableCountCursor.moveToFirst()) {
                    // 複数のファイルに分割して取得されるデータのindex：0の場合はファイル名に付けない。
                    //                                             1以降はfileNameの後ろに付けられる。
                    Integer fileNo = 0;
                    // One pass per count row. Row 0 writes the plain tmp name and later rows
                    // append their index, so tmp name log with three rows gives log, log1 and
                    // log2.
                    while (true) {
                        // data取得個数
                        int dataCount = tableCountCursor.getInt(tableCountCursor.getColumnIndex(DataTransferConstants.TABLE_COLUMN_COUNT));

                        // writeFileName
                        long fileSize = tableCountCursor.getLong(tableCountCursor.getColumnIndex(DataTransferConstants.TABLE_COLUMN_SIZE));
                        String fileName = tableInfo.getTmpFileName();
                        if (fileNo != 0) {
                            fileName = fileName + fileNo.toString();
                        }

                        long writeFileSize = 0;
                        // Clears the file left by an earlier run, because records are appended
                        // below. Without this, a second run would double the file and fail the
                        // size check.
                        new File(getBaseSubDirectory(appInfo.getStoreSubDirectory()), fileName).delete();

                        // data個数文のデータを取得し、１レコードずつ、取得してファイル書き込み
                        Integer dataNo;
                        for (dataNo = 0; dataNo < dataCount; dataNo++) {
                            // The record index and file index reach the provider in the projection
                            // argument; the third record of file log1 sends {"2", "1"}.
                            String[] selectionArgs = {dataNo.toString(), fileNo.toString()};
                            String sortOrder = null;
                            Cursor cursor = cResolver.query(uri, selectionArgs, null, null, sortOrder);
                            // A null or empty record cursor writes nothing, and the shortfall
                            // shows up in the size check.
                            if (cursor != null && cursor.moveToFirst()) {
                                byte[] writeData = cursor.getBlob(cursor.getColumnIndex(DataTransferConstants.TABLE_COLUMN_DATA));

                                // 本データ書き込み

                                File file = new File(getBaseSubDirectory(appInfo.getStoreSubDirectory()), fileName);
                                // The file, deleted before the first record, is opened with
                                // append set, so each record is added after the ones before it.
                                // A failed write is only logged, and the size check below
                                // catches the shortfall.
                                try (BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(file, true))) {
                                    writer.write(writeData);
                                    writer.flush();
                                    writeFileSize += writeData.length;

                                    DataTransferLogger.d("writeData.length=" + writeData.length);
                                } catch (IOException e) {
                                    // 例外があったときの処理
                                    DataTransferLogger.e("Write File Error(" + file.getAbsolutePath() + ") " + e.toString());
                                }

                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                        }

                        // ファイルサイズチェック
                        if (fileSize != writeFileSize) {
                            // The expected size comes from the count row. For example, size 300
                            // with records of 100 and 100 bytes gives 200, so
                            // PROC_ERROR_TMP_FILE_WRITE_SIZE is returned and the partial file
                            // stays on disk.
                            DataTransferLogger.e("write file size is not correct. fileSize=" + fileSize + ", writeFileSize=" + writeFileSize);
                            tableCountCursor.close();
                            return PROC_ERROR_TMP_FILE_WRITE_SIZE;
                        }
                        DataTransferLogger.d("file=" + fileName + ", fileSize=" + fileSize);

                        fileNo++;

                        // Ends the table after its last count row.
                        if (! tableCountCursor.moveToNext()) {
                            break;
                        }
                    }
                    tableCountCursor.close();
                } else if (tableCountCursor != null) {
                    tableCountCursor.close();
                }
            }
        } else {
            return PROC_ERROR_TARGET_APP_NOT_DEFINE;
        }

        long endTimeMillis = System.currentTimeMillis();
        // Elapsed seconds for the log line, e.g. 2500 ms becomes 2.5.
        double diffTime = (double)(endTimeMillis - startTimeMillis) / 1000;

        DataTransferLogger.end("計測：appNo=" + appNo + ", Time=" + diffTime + "s");

        return PROC_SUCCESS;
    }

    /**
     * Reads the first row of the app's transferstatus table into a map keyed by column name, with
     * every value held as a string. Defaults are put first: status "-1", both times "0", and empty
     * data id and device info. A null context, a failed signature check, an empty result or a
     * thrown query therefore all return those defaults instead of null.
     */
    public Map<String, String> getTransferStatus(int appNo) {
        // 引数
        int mapStatusDefault = -1;  // 対象のデータが存在しない場合に、SmartPhoneアプリ側で解釈を統一させる。
        String mapDefaultValue = "";

        // Map
        Map<String, String> retMap = new HashMap<String, String>();
        retMap.put(DataTransferConstants.TABLE_COLUMN_TRANSFER_STATUS, String.valueOf(mapStatusDefault));
        retMap.put(DataTransferConstants.TABLE_COLUMN_TRANSFER_STATUS_TIME_CREATE, "0");
        retMap.put(DataTransferConstants.TABLE_COLUMN_TRANSFER_STATUS_TIME_MODIFY, "0");
        retMap.put(DataTransferConstants.TABLE_COLUMN_TRANSFER_STATUS_DATA_ID, mapDefaultValue);
        retMap.put(DataTransferConstants.TABLE_COLUMN_TRANSFER_STATUS_SMARTPHONE_INFO, mapDefaultValue);

        DataTransferLogger.start("appNo=" + appNo);

        if (mContext == null) {
            DataTransferLogger.e("mContext is null");
            return retMap;
        }

        ConnectedAppInfo appInfo = getConnectedAppInfo(appNo);
        if (! canQuerySafely(appInfo)) {
            return retMap;
        }

        if (appInfo != null) {
            ContentResolver cResolver = mContext.getContentResolver();
            Uri uri = appInfo.getTransferStatusUri();
            String orderBy = null;
            String selection = null;
            String selectionArgs[] = null;
            try (Cursor cursor = cResolver.query(uri,
                        null,
                        selection,
                        selectionArgs,
                        orderBy)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // Only the first row is read; any further rows are ignored.
                    int status = cursor.getInt(cursor.getColumnIndex(DataTransferConstants.TABLE_COLUMN_TRANSFER_STATUS));

                    long timeCreate = cursor.getLong(cursor.getColumnIndex(DataTransferConstants.TABLE_COLUMN_TRANSFER_STATUS_TIME_CREATE));
                    long timeStatusModify = cursor.getLong(cursor.getColumnIndex(DataTransferConstants.TABLE_COLUMN_TRANSFER_STATUS_TIME_MODIFY));
                    String transferDataId = cursor.getString(cursor.getColumnIndex(DataTransferConstants.TABLE_COLUMN_TRANSFER_STATUS_DATA_ID));
                    String requestDeviceInfo = cursor.getString(cursor.getColumnIndex(DataTransferConstants.TABLE_COLUMN_TRANSFER_STATUS_SMARTPHONE_INFO));

                    retMap.put(DataTransferConstants.TABLE_COLUMN_TRANSFER_STATUS, String.valueOf(status));
                    retMap.put(DataTransferConstants.TABLE_COLUMN_TRANSFER_STATUS_TIME_CREATE, String.valueOf(timeCreate));
                    retMap.put(DataTransferConstants.TABLE_COLUMN_TRANSFER_STATUS_TIME_MODIFY, String.valueOf(timeStatusModify));
                    retMap.put(DataTransferConstants.TABLE_COLUMN_TRANSFER_STATUS_DATA_ID, transferDataId);
                    retMap.put(DataTransferConstants.TABLE_COLUMN_TRANSFER_STATUS_SMARTPHONE_INFO, requestDeviceInfo);
                }
            } catch (Exception e) {
                DataTransferLogger.e( "getTransferStatus" + e.toString());
            }
        }

        DataTransferLogger.d("getTransferStatus status=" + retMap.get(DataTransferConstants.TABLE_COLUMN_TRANSFER_STATUS));
        return retMap;
    }

    /**
     * Writes setValue into the status column of the app's transferstatus row. Returns true only
     * when the provider reports exactly one updated row; zero, several, -1, an exception, a null
     * context or an unknown appNo all give false.
     */
    public boolean setTransferStatus(int appNo, int setValue) {
        DataTransferLogger.start("appNo=" + appNo + ", setValue=" + setValue);

        boolean retValue = false;

        if (mContext == null) {
            DataTransferLogger.e("mContext is null");
            return retValue;
        }

        ConnectedAppInfo appInfo = getConnectedAppInfo(appNo);
        if (appInfo != null) {
            ContentResolver cResolver = mContext.getContentResolver();
            String selection = null;
            String []selectionArgs = null;
            Uri uri = appInfo.getTransferStatusUri();

            ContentValues values = new ContentValues();
            values.put(DataTransferConstants.TABLE_COLUMN_TRANSFER_STATUS, setValue);
            try {
                int ret = -1;
                ret = cResolver.update(uri, values, selection, selectionArgs);
                DataTransferLogger.d( "setTransferStatus update ret=" + ret);
                if (1 == ret) {
                    retValue = true;
                }
            } catch (Exception e) {
                DataTransferLogger.e( "setTransferStatus update:" + e.toString());
            }
        }
        return retValue;
    }

    /**
     * Returns <files dir>/datatransfer, creating it when absent, or an empty string when no
     * context is set; callers test for that empty string.
     */
    public String getBaseDirectory() {
        String dirPath = "";

        if (mContext != null) {
            dirPath = mContext.getFilesDir().getAbsolutePath() + "/" + "datatransfer";
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } else {
            DataTransferLogger.e("mContext = null");
        }
        return dirPath;
    }

    /**
     * An unknown appNo or a missing context gives an empty string.
     */
    public String getBaseSubDirectory(int appNo) {
        String subPath = "";

        ConnectedAppInfo appInfo = getConnectedAppInfo(appNo);
        if (appInfo != null) {
            subPath = getBaseSubDirectory(appInfo.getStoreSubDirectory());
        }

        return subPath;
    }

    /**
     * Succeeds only when the sub-directory path is non-empty, which needs a context; building the
     * path also creates the directory.
     */
    private boolean initAppSubDir(ConnectedAppInfo appInfo, ArrayList<TableInfo> tableList) {
        boolean retValue = true;

        String subDir = getBaseSubDirectory(appInfo.getStoreSubDirectory());
        if (subDir.equals("")) {
            DataTransferLogger.e("subDirPath is Empty");
            retValue = false;
        }
        return retValue;
    }

    //
    // internal method
    private String getBaseSubDirectory(String subDirectory) {
        // A sub-directory name x gives <base>/x, created when absent; with no base directory the
        // result stays empty.
        String subPath = "";

        String baseDirectory = getBaseDirectory();
        if (! baseDirectory.equals("")) {
            subPath = baseDirectory + "/" + subDirectory;
            File dir = new File(subPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } else {
            DataTransferLogger.e("mContext = null");
        }
        return subPath;
    }

    /**
     * Returns the registered entry, or null with an error log when appNo has none.
     */
    private ConnectedAppInfo getConnectedAppInfo(int appNo) {
        ConnectedAppInfo appInfo;
        if (mConnectedAppList.containsKey(appNo)) {
            appInfo = mConnectedAppList.get(appNo);
        } else {
            appInfo = null;
            DataTransferLogger.e("appNo is not supported. appNo=" + appNo);
        }
        return appInfo;
    }

    /**
     * Outgoing check before querying another app. It is true only when appInfo exists and the
     * installed package it names either is this app itself or matches one of its hashes.
     */
    private boolean canQuerySafely(ConnectedAppInfo appInfo) {
        if (appInfo == null) return false;

        String pkgName = appInfo.getPackageName();
        String []shash = appInfo.getSignatureHashList();

        return DataTransferUtil.checkCallingApp(mContext, pkgName, shash);
    }

    /**
     * Incoming check for this app's provider. The calling package must equal a registered package
     * and pass that entry's signature check; a null caller or no match returns false and logs the
     * caller.
     */
    public boolean canRespondSafely(ContentProvider cPvd) {
        String caller = cPvd.getCallingPackage();
        if (caller == null) return false;

        // 登録済みの対応アプリか否かチェック
        for (ConnectedAppInfo ai : mConnectedAppList.values()) {
            String pkgName = ai.getPackageName();

            if (caller.equals(pkgName)) {
                // signatureのチェック
                String []shash = ai.getSignatureHashList();
                // Every registered hash list is non-empty, so this overload goes on to the
                // Context-based signature check of the caller's package.
                if (DataTransferUtil.checkCallingApp(cPvd, pkgName, shash)) {
                    return true;
                }
            }
        }

        DataTransferLogger.e("## caller:" + caller + " Excluded!!");
        return false;
    }
}
