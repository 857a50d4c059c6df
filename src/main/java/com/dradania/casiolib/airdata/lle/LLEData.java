package com.dradania.casiolib.airdata.lle;

import android.content.Context;

import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is for managing the LLE data.
 */
public class LLEData {

    /** This enum represents available data of LLE. */
    public enum LLEDataType {
        /** BeiDou LLE data type. */
        BEIDOU("lle_bds.lle"),
        /** Galileo LLE data type. */
        GALILEO("lle_gal.lle"),
        /** GLonass LLE data type. */
        GLONASS("lle_glo.lle"),
        /** GPS LLE data type. */
        GPS("lle_gps.lle"),
        /** QZSS LLE data type. */
        QZSS("lle_qzss.lle");
        /**
         * The file name must equal an entry in the JSON "filenames" array exactly for getLLEData
         * to find the data.
         */
        private LLEDataType(String filename) {
            mFilename = filename;
        }
        private final String mFilename;
        public String getFilename() { return mFilename; }
    }

    /**
     * Only static members; not meant to be instantiated.
     */
    private LLEData() {}

    private static final String FOLDER_NAME = "lle";
    static final String LLE_JSON_FILE_NAME = "getLLETextWatch.json";
    private static final String LLE_JSON_KEY_FILE_NAMES = "filenames";
    private static final String LLE_JSON_KEY_FILE_LENGTHS = "filelengths";
    private static final String LLE_JSON_KEY_FILE_TIMESTAMPS = "filetimestamps";
    private static final String LLE_JSON_KEY_FILE_CONTENTS = "filecontents";
    private static final SimpleDateFormat SDF_LLE_FILE_NAME_PREFIX =
            new SimpleDateFormat("'lle_s'_yyyy_MMdd", Locale.ENGLISH);
    static {
        SDF_LLE_FILE_NAME_PREFIX.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());
    }
    /**
     * This lock is package-visible, so other classes in the package can serialize their file
     * access with the reads and deletes here.
     */
    static final Object DATA_LOCK = new Object();

    /**
     * Get the LLE data folder.
     * @param context
     * @return LLE data directory
     */
    public static File getDir(final Context context) {
        // The resulting path is <files dir>/airdata/lle; deleteAllData removes this whole folder.
        return new File(new File(context.getFilesDir(), "airdata"), FOLDER_NAME);
    }

    /**
     * Return LLE json file.
     */
    public static File getLLEJsonFile(final Context context) {
        return new File(getDir(context), LLE_JSON_FILE_NAME);
    }

    /**
     * Get the LLE json data.
     * @param context
     * @return LLE json data.
     */
    private static JSONObject getLLEJsonObject(final Context context) {
        try {
            File jsonFile = getLLEJsonFile(context);
            // A missing file gives null, the same as a read or parse failure, so callers cannot
            // tell these cases apart.
            if (!jsonFile.exists()) {
                return null;
            }
            StringBuilder fileContents = new StringBuilder();
            FileReader fileReader = FileReader.createFromFile(jsonFile);
            String nextLine = fileReader.readLine();
            while (nextLine != null) {
                // Lines are joined without separators. JSON ignores whitespace between tokens, but
                // a line break inside a string value is lost.
                fileContents.append(nextLine);
                nextLine = fileReader.readLine();
            }
            return new JSONObject(fileContents.toString());
        } catch (Exception e) {
            Log.w(Log.Tag.FILE, "catch:", e);
            return null;
        }
    }

    /**
     * Get the list of name which is file name of lle data.
     * @param context
     * @return File list of LLE. If null, this value will return empty array list.
     */
    public static List<String> getLLEFileName(final Context context) {
        JSONObject jsonObject = getLLEJsonObject(context);
        List<String> fileNameList = new ArrayList<String>();
        if (jsonObject != null) {
            try {
                JSONArray jsonFileNamesArray = jsonObject.getJSONArray(LLE_JSON_KEY_FILE_NAMES);
                int jsonFileNamesLength = jsonFileNamesArray.length();
                // If an entry fails partway through, the entries added before it are still
                // returned.
                for (int i = 0; i < jsonFileNamesLength; ++i) {
                    fileNameList.add(jsonFileNamesArray.getString(i));
                }
            } catch (JSONException e) {
                Log.w(Log.Tag.FILE, "catch:", e);
            }
        }
        return fileNameList;
    }

    /**
     * Get the list of file lengths.
     * @param context
     * @return Data lengths of LLE. If null, this value will return empty array list.
     */
    public static List<Integer> getLLEFilelengths(final Context context) {
        JSONObject jsonObject = getLLEJsonObject(context);
        List<Integer> fileLengthList = new ArrayList<Integer>();
        if (jsonObject != null) {
            try {
                JSONArray jsonFileLengthsArray = jsonObject.getJSONArray(LLE_JSON_KEY_FILE_LENGTHS);
                int jsonFileLengthsLength = jsonFileLengthsArray.length();
                for (int i = 0; i < jsonFileLengthsLength; ++i) {
                    // If one length fails to convert, the list returned holds only the lengths
                    // before it.
                    fileLengthList.add(jsonFileLengthsArray.getInt(i));
                }
            } catch (JSONException e) {
                Log.w(Log.Tag.FILE, "catch:", e);
            }
        }
        return fileLengthList;
    }

    /**
     * Get the list of file time stamp.
     * @param context
     * @return Time stamp of LLE. If null, this value will return empty array list.
     */
    public static List<String> getLLEFileTimeStamps(final Context context) {
        JSONObject jsonObject = getLLEJsonObject(context);
        List<String> fileTimestampList = new ArrayList<String>();
        if (jsonObject != null) {
            try {
                JSONArray jsonFileTimestampsArray =
                        jsonObject.getJSONArray(LLE_JSON_KEY_FILE_TIMESTAMPS);
                int jsonFileTimestampsLength = jsonFileTimestampsArray.length();
                for (int i = 0; i < jsonFileTimestampsLength; ++i) {
                    fileTimestampList.add(jsonFileTimestampsArray.getString(i));
                }
            } catch (JSONException e) {
                Log.w(Log.Tag.FILE, "catch:", e);
            }
        }
        return fileTimestampList;
    }

    /**
     * Get the time stamp of the GPS LLE data.
     * @param context
     * @return Time stamp of the GPS LLE data, or empty string if not found.
     */
    public static String getLLEDataTime(final Context context) {
        List<String> fileNameList = getLLEFileName(context);
        List<String> fileTimestampList = getLLEFileTimeStamps(context);
        String targetValue = null;
        // target is the GPS data file name.
        if (fileNameList == null || fileTimestampList == null) {
            return "";
        } else {
            targetValue = LLEDataType.GPS.getFilename();
        }

        // Names and timestamps are paired by index, so lists of different lengths give "" rather
        // than a mismatched pair.
        if (fileNameList.size() != fileTimestampList.size()) {
            return "";
        }

        String resultValue = "";

        int loopNum = Math.min(fileNameList.size(), fileTimestampList.size());

        for (int i = 0; i < loopNum; ++i) {
            // The first entry matching the GPS file name wins.
            if (fileNameList.get(i).equals(targetValue)) {
                resultValue = fileTimestampList.get(i);
                break;
            }
        }

        return resultValue;
    }

    /**
     * Get the time when the LLE data was transferred.
     *
     * @param context
     * @param deviceAddress
     * @return the time when the LLE data was transferred.
     */
    public static String getLLEDataTransferTime(final Context context, final String deviceAddress) {
        return CasioLibPrefs.getLLEDataTransferTime(context, deviceAddress);
    }

    /**
     * Set the date time when the LLE transfer was done.
     *
     * @param context
     * @param deviceAddress
     */
    public static void setLLEDataTransferTime(final Context context, final String deviceAddress) {
        String updatedDataTime = getLLEDataTime(context);
        // An empty result means there is no file, no GPS entry or unpaired lists. In that case the
        // stored transfer time is left unchanged.
        if (!updatedDataTime.isEmpty()) {
            CasioLibPrefs.setLLEDataTransferTime(context, deviceAddress, updatedDataTime);
        }
    }

    /**
     * Get LLE byte array.
     * @param context
     * @param dataType LLE data type.
     * @return byte array of data.
     */
    public static byte[] getLLEData(final Context context, final LLEDataType dataType) {
        synchronized (DATA_LOCK) {
            // Expired data is deleted and null is returned. deleteAllData takes DATA_LOCK again,
            // which is held here already; Java monitors are reentrant, so this cannot deadlock.
            if (!checkOver3Days(context)) {
                return null;
            }
            JSONObject jsonObject = getLLEJsonObject(context);
            if (jsonObject != null) {
                try {
                    List<String> fileNameList = new ArrayList<String>();
                    JSONArray jsonFileNamesArray = jsonObject.getJSONArray(LLE_JSON_KEY_FILE_NAMES);
                    int jsonFileNamesLength = jsonFileNamesArray.length();
                    for (int i = 0; i < jsonFileNamesLength; ++i) {
                        fileNameList.add(jsonFileNamesArray.getString(i));
                    }

                    int index = fileNameList.indexOf(dataType.getFilename());
                    if (index < 0) {
                        return null;
                    }
                    JSONArray jsonFileLengthsArray =
                            jsonObject.getJSONArray(LLE_JSON_KEY_FILE_CONTENTS);
                    // "filecontents" is matched to "filenames" by position. It must hold at least
                    // index + 1 entries, e.g. index 3 needs 4 entries.
                    if (jsonFileLengthsArray.length() < index + 1) {
                        return null;
                    }

                    List<Byte> byteArrayList = new ArrayList<Byte>();
                    String fileContentsString = jsonFileLengthsArray.getString(index);
                    // Limit 0 drops trailing empty tokens, so a trailing space is tolerated. A
                    // leading or doubled space yields an empty token, which parseInt rejects.
                    if (fileContentsString.isEmpty()) {
                        return null;
                    }
                    String[] dataArray = fileContentsString.split(" ", 0);
                    for (int i = 0; i < dataArray.length; i++) {
                        // Each space-separated token is read as hex and cast to byte, so values
                        // above 7f wrap: "ff" becomes -1 and "80" becomes -128. A token that is
                        // not hex throws NumberFormatException, which the JSONException catch
                        // below does not handle, so it reaches the caller.
                        byteArrayList.add((byte) Integer.parseInt(dataArray[i], 16));
                    }
                    if (byteArrayList.isEmpty()) {
                        return null;
                    }
                    byte[] fileContents = new byte[byteArrayList.size()];
                    for (int i = 0; i < fileContents.length; ++i) {
                        fileContents[i] = byteArrayList.get(i);
                    }
                    return fileContents;
                } catch (JSONException e) {
                    Log.w(Log.Tag.FILE, "catch:", e);
                }
            }
            return null;
        }
    }

    /**
     * Check whether the LLE data has not expired yet. Expired data is deleted.
     * @param context
     * @return True if the data has not expired, or false if it has.
     */
    private static boolean checkOver3Days(final Context context) {
        boolean isLatest = true;
        long expirationDay = CasioLibPrefs.getLLEDataExpirationTime(context);
        // An expiration time of zero or less is treated as "no expiry", and the data counts as
        // valid.
        if (expirationDay > 0) {
            Calendar expirationDayCal = Calendar.getInstance();
            expirationDayCal.setTimeInMillis(expirationDay);
            // Setting the zone after the millis keeps the same instant. before() compares
            // instants, so the zone does not change the result. At exactly the expiration instant,
            // the data counts as expired.
            expirationDayCal.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar current = Calendar.getInstance();
            current.setTimeInMillis(TimeCorrectInfo.getDeviceCurrentTimeMillis());
            current.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Compare current date and expiration day.
            isLatest = current.before(expirationDayCal);
        }
        if (!isLatest) {
            deleteAllData(context);
        }
        return isLatest;
    }

    /**
     * Delete all LLE data.
     * @param context
     */
    public static void deleteAllData(final Context context) {
        Log.d(Log.Tag.OTHER, "LLEData deleteAllData()");
        synchronized (DATA_LOCK) {
            CasioLibUtil.deleteFile(getDir(context));
        }
    }
}
