package com.dradania.casiolib.application;

import android.content.Context;
import android.util.SparseArray;

import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.IOException;

/**
 * Class to manage whether or not automatic receipt processing of DST data is performed.
 */
public final class DstAutoRepEnable {

    /** Minimum number of columns in one line. */
    private static final int MIN_LENGTH = 2;

    /** Index of Time zone column. */
    private static final int INDEX_TIME_ZONE = 0;
    /** Index of Radio id column. */
    private static final int INDEX_RADIO_ID = 1;

    /** Flag to indicate whether all are enabled. */
    private final boolean mAllEnabled;

    /** Time zone data to enable. */
    private final SparseArray<DstAutoRepInfo> mEnableTimeZoneData;

    /**
     * Constructor
     *
     * @param allEnabled Flag to indicate whether all are enabled
     * @param enableTimeZoneData Time zone data to enable
     */
    private DstAutoRepEnable(boolean allEnabled, SparseArray<DstAutoRepInfo> enableTimeZoneData) {
        mAllEnabled = allEnabled;
        mEnableTimeZoneData = enableTimeZoneData;
    }

    /**
     * Get whether automatic reception processing is possible.
     *
     * @param timeZone Time zone per minute of time information
     * @return True if automatic reception processing is possible
     */
    public boolean isEnableAutoSetting(int timeZone) {
        // An all-enabled instance has a null table, and the short-circuit keeps it from being
        // read.
        return mAllEnabled || mEnableTimeZoneData.get(timeZone) != null;
    }

    /**
     * Get Casio Radio ID from time zone.
     *
     * @param timeZone Time zone per minute of time information
     * @return Casio Radio ID. <code>0</code> Unknown Radio ID
     */
    public int getRadioId(int timeZone) {
        // The null check covers the all-enabled instance, which then reports 0, unknown.
        DstAutoRepInfo info = mEnableTimeZoneData == null ? null : mEnableTimeZoneData.get(timeZone);
        if (info == null) {
            return 0;
        }
        return info.mRadioId;
    }

    /**
     * Create an instance.
     *
     * @param context Context
     * @return Instance of {@link DstAutoRepEnable}
     */
    public static DstAutoRepEnable load(Context context) {
        // With no file configured, every time zone is enabled and every radio ID is 0.
        String fileName = CasioLib.getInstance().getConfig().mDstAutoRepEnableFilePath;
        if (fileName == null) {
            return new DstAutoRepEnable(true, null);
        }

        FileReader reader = null;

        try {
            reader = FileReader.createFromAssets(context, fileName);
            // A missing asset or a read failure makes this method return null, so callers must
            // handle null.
            if (reader != null) {
                return load(reader);
            }
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return null;
    }

    /**
     * Create an instance.
     *
     * @param reader Instance of {@link FileReader}
     * @return Instance of {@link DstAutoRepEnable}
     * @exception IOException If failed to read the file
     */
    private static DstAutoRepEnable load(final FileReader reader) throws IOException {
        SparseArray<DstAutoRepInfo> enableTimeZoneData = new SparseArray<>();

        boolean firstline = true;
        String str = null;
        while ((str = reader.readLine()) != null) {
            // The first line is a header and skipped.
            if (firstline) {
                firstline = false;
                continue;
            }
            // Columns beyond the second are ignored.
            String[] tokens = str.split(",");
            if (tokens.length < MIN_LENGTH) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + str);
                continue;
            }

            // Calculate the number of minutes in the time zone.
            String timeZoneStr = tokens[INDEX_TIME_ZONE];
            String radioIdStr = tokens[INDEX_RADIO_ID];
            try {
                float timeZoneH = Float.parseFloat(timeZoneStr);
                // Hours become whole minutes: "5.5" gives 330, "-3.5" gives -210, and "5.75" gives
                // 345.
                int timeZoneMinute = Math.round(timeZoneH * 60.0F);

                DstAutoRepInfo info = new DstAutoRepInfo();
                info.mRadioId = Integer.parseInt(radioIdStr);

                // When two lines map to the same minute offset, the later line wins.
                enableTimeZoneData.put(timeZoneMinute, info);
            } catch (NumberFormatException e) {
                // A malformed line is skipped and the remaining lines are still read.
                Log.w(Log.Tag.OTHER, "Unknown value:" + str, e);
            }
        }
        return new DstAutoRepEnable(false, enableTimeZoneData);
    }

    /**
     * Class that manages information about reception of DST data by automatic reception processing.
     */
    private static class DstAutoRepInfo {
        /** Casio Radio ID for DST data acquisition. */
        public int mRadioId;
    }
}
