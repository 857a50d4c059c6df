package com.dradania.casiolib.application;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Files of data received from a watch. With the setting save_received_watch_data on, each
 * received block is also written to the app's external files, in the folder that
 * watch_data_output_dir_name names.
 */
public final class WatchDataManager {

    private static final String DEFAULT_OUTPUT_DIR_NAME = "watchdata";

    /** Kinds of data exchanged with a watch; the value is stored in the DB and the prefs. */
    public enum WatchDataType {
        LOG_AND_POINT_MEMORY(0),
        CEP(1),
        COURSE(2),
        SPLIT(3),
        SPLIT_SINGLE(4),
        LAP(5),
        LAP_SINGLE(6),
        SPLIT_QW5641(7),
        EXERCISE(8),
        EXERCISE_QW5594(9),
        EXERCISE_QW3475(10),
        EXERCISE_QW5602(11),
        ALTITUDE(12),
        ACTIVITY_AND_GPS_LOG_QW3475(13),
        ACTIVITY_AND_GPS_LOG_QW3481(14),
        DIVE(15),
        FISH(16),
        EXERCISE_QW5641(17),
        QR_CODE(18),
        LLE(19),
        ACTIVITY_AND_GPS_LOG_QW3515(20),
        LIFELOG(21),
        EXERCISE_QW3552(22),
        LIFELOG_QW5736(23),
        OPERATION_LOG(24),
        DIVE_V2(25),
        GOOGLE_ANALYTICS(26);

        private final int mValue;

        WatchDataType(int aValue) {
            mValue = aValue;
        }

        public int getValue() {
            return mValue;
        }

        /** @return the type of the stored value, or null for an unknown value */
        public static WatchDataType getInstanceFromValue(int aValue) {
            for (WatchDataType type : values()) {
                if (type.mValue == aValue) {
                    return type;
                }
            }
            return null;
        }
    }

    /** Satellite systems whose orbit data (LLE) is written to a watch. */
    public enum LLEType {
        GPS, Galileo, GLONASS, BeiDou, QZSS
    }

    /** Data kept for writing to a watch, as the watch_data table stores it. */
    public static class WatchDataInfo {
        private final String mName;
        private String mFilePath;
        private byte[] mData;
        private CasioLibUtil.DeviceType mDeviceType;
        private WatchDataType mDataType;

        public WatchDataInfo(String aName) {
            mName = aName;
        }

        public String getName() { return mName; }
        public String getFilePath() { return mFilePath; }
        public void setFilePath(String aFilePath) { mFilePath = aFilePath; }
        public byte[] getData() { return mData; }
        public void setData(byte[] aData) { mData = aData; }
        public CasioLibUtil.DeviceType getDeviceType() { return mDeviceType; }
        public void setDeviceType(CasioLibUtil.DeviceType aDeviceType) { mDeviceType = aDeviceType; }
        public WatchDataType getDataType() { return mDataType; }
        public void setDataType(WatchDataType aDataType) { mDataType = aDataType; }
    }

    private WatchDataManager() {
    }

    /**
     * Names received data after its type and the time, and saves it as hex text when enabled.
     *
     * @return the name given to the data
     */
    public static String saveNewTextData(Context aContext, byte[] aData, CasioLibUtil.DeviceType aDeviceType,
                                         WatchDataType aDataType) {
        String name = createName(aDeviceType, aDataType);
        StringBuilder text = new StringBuilder();
        if (aData != null) {
            for (byte b : aData) {
                text.append(String.format("%02X", b & 0xFF));
            }
        }
        save(aContext, name + ".txt", text.toString().getBytes(StandardCharsets.US_ASCII));
        return name;
    }

    /**
     * Saves received binary data when enabled, as prefix + suffix + ".bin".
     *
     * @return the file written, or null when nothing was written
     */
    public static File saveNewBinaryData(Context aContext, byte[] aData, CasioLibUtil.DeviceType aDeviceType,
                                         WatchDataType aDataType, String aFileNamePrefix, String aFileNameSuffix) {
        String prefix = TextUtils.isEmpty(aFileNamePrefix) ? createName(aDeviceType, aDataType) : aFileNamePrefix;
        String suffix = (aFileNameSuffix == null) ? "" : aFileNameSuffix;
        return save(aContext, prefix + suffix + ".bin", (aData != null) ? aData : new byte[0]);
    }

    /** @return the bytes of the file, or null when it cannot be read */
    public static byte[] loadFromFilePath(String aFilePath) {
        if (aFilePath == null) {
            return null;
        }
        try {
            return FileReader.readAllDataFromFile(new File(aFilePath));
        } catch (IOException e) {
            Log.w(Log.Tag.FILE, "loadFromFilePath failed. path=" + aFilePath, e);
            return null;
        }
    }

    private static String createName(CasioLibUtil.DeviceType aDeviceType, WatchDataType aDataType) {
        String time = DateFormat.format("yyyyMMdd_HHmmss", TimeCorrectInfo.getInstance().currentCalendar()).toString();
        return ((aDeviceType != null) ? aDeviceType.name() : "UNKNOWN") + "_"
            + ((aDataType != null) ? aDataType.name() : "UNKNOWN") + "_" + time;
    }

    private static File save(Context aContext, String aFileName, byte[] aBytes) {
        CasioLibConfig config = CasioLib.getInstance().getConfig();
        if (config == null || !config.mSaveReceivedWatchData) {
            return null;
        }
        String dirName = TextUtils.isEmpty(config.mWatchDataOutputDirName) ? DEFAULT_OUTPUT_DIR_NAME
            : config.mWatchDataOutputDirName;
        File dir = new File(aContext.getExternalFilesDir(null), dirName);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(Log.Tag.FILE, "WatchDataManager cannot create " + dir);
            return null;
        }
        File file = new File(dir, aFileName.replace('/', '_'));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(aBytes);
        } catch (IOException e) {
            Log.w(Log.Tag.FILE, "WatchDataManager cannot write " + file, e);
            return null;
        }
        Log.d(Log.Tag.FILE, "WatchDataManager saved " + file);
        return file;
    }
}
