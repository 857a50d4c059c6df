/*
 * Reads downloaded assistance data from one JSON file in a private folder and turns its hex-string
 * contents into a single byte array. The file holds a "filenames" array and a "filecontents"
 * array. getCEPData first checks whether the data is still fresh; if it is not, it deletes the
 * whole folder and returns null. A lock object shared with the download worker serializes reading
 * and deleting here with the worker's swap of a new file into place.
 */
package com.dradania.casiolib.airdata.cep;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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

public class CEPData {

    /**
     * Package-visible so the download worker gives its temporary file this same name, which lets a
     * plain rename put it where getCEPJsonFile looks.
     */
    static final String CEP_JSON_FILE_NAME = "getAssistTextWatch.json";

    private static final String FOLDER_NAME = "cep";

    private static final SimpleDateFormat SDF_CEP_FILE_NAME_PREFIX;
    static {
        // Quoted text is literal, so each formatted UTC day yields a fixed "cep_s_" prefix
        // followed by year, month and day. checkOver1Week matches stored file names against this
        // prefix.
        SDF_CEP_FILE_NAME_PREFIX = new SimpleDateFormat("'cep_s'_yyyy_MMdd", Locale.ENGLISH);
        SDF_CEP_FILE_NAME_PREFIX.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());
    }

    private static final String CEP_JSON_KEY_FILE_NAMES    = "filenames";

    private static final String CEP_JSON_KEY_FILE_CONTENTS = "filecontents";

    /**
     * Held while data is read or deleted here, and while the worker replaces the folder, so a
     * reader never sees a half-replaced folder. Java monitors are reentrant, so getCEPData can
     * call deleteAllData while already holding it.
     */
    static final Object DATA_LOCK = new Object();

    private CEPData() {
        // NOP
    }

    @NonNull
    public static File getDir(@NonNull Context aContext) {
        // The folder sits under an "airdata" folder in app-private storage; the worker puts its
        // temporary folder beside it in that same parent.
        return new File(new File(aContext.getFilesDir(), "airdata"), FOLDER_NAME);
    }

    @NonNull
    public static File getCEPJsonFile(@NonNull Context aContext) {
        return new File(getDir(aContext), CEP_JSON_FILE_NAME);
    }

    /**
     * Returns null when the file is absent, unreadable or not valid JSON; every failure is logged
     * and swallowed, so callers only see null.
     */
    @Nullable
    private static JSONObject getCEPJsonObject(@NonNull Context aContext) {
        try {
            File jsonFile = getCEPJsonFile(aContext);
            if (!jsonFile.exists()) {
                return null;
            }
            StringBuilder responseStringBuilder = new StringBuilder();
            FileReader fileReader = FileReader.createFromFile(jsonFile);
            // Lines are joined with no separator, so any line breaks in the file vanish before
            // JSON parsing.
            while (true) {
                String line = fileReader.readLine();
                if (line == null) {
                    break;
                }
                responseStringBuilder.append(line);
            }
            return new JSONObject(responseStringBuilder.toString());
        } catch (Exception e) {
            Log.w(Log.Tag.FILE, "catch:", e);
        }
        return null;
    }

    /**
     * Returns an empty list if the file is missing, unparsable or has no "filenames" array; a
     * non-string entry stops the loop, keeping only the names read so far.
     */
    @NonNull
    public static List<String> getCEPFileNames(@NonNull Context aContext) {
        List<String> result = new ArrayList<>();
        JSONObject jsonObject = getCEPJsonObject(aContext);
        if (jsonObject != null) {
            try {
                JSONArray filenames = jsonObject.getJSONArray(CEP_JSON_KEY_FILE_NAMES);
                int length = filenames.length();
                for (int i = 0; i < length; i++) {
                    result.add(filenames.getString(i));
                }
            } catch (JSONException e) {
                Log.w(Log.Tag.FILE, "catch:", e);
            }
        }
        return result;
    }

    /**
     * Returns null when the data is expired (in which case it is also deleted), when the file is
     * missing or malformed, or when the contents yield no bytes.
     */
    @Nullable
    public static byte[] getCEPData(@NonNull Context aContext) {
        synchronized (DATA_LOCK) {
            if (! checkOver1Week(aContext)) {
                return null;
            }
            byte[] result = null;
            JSONObject jsonObject = getCEPJsonObject(aContext);
            if (jsonObject != null) {
                try {
                    JSONArray filecontents = jsonObject.getJSONArray(CEP_JSON_KEY_FILE_CONTENTS);
                    List<Byte> resultBytes = new ArrayList<>();
                    int length = filecontents.length();
                    for (int i = 0; i < length; i++) {
                        String filecontent = filecontents.getString(i);
                        // Each entry is space-separated hex, e.g. "0a ff" gives two bytes. A
                        // leading or doubled space produces an empty token that fails parseInt,
                        // and the catch then leaves the whole result null.
                        String[] contentList = filecontent.split(" ", 0);
                        for (String content : contentList) {
                            int value = Integer.parseInt(content, 16);
                            // The cast keeps only the low 8 bits: "ff" becomes -1 as a signed
                            // byte, and "1ff" also becomes 0xFF.
                            byte byteValue = (byte) value;
                            resultBytes.add(byteValue);
                        }
                    }
                    // If every content string is empty, the list stays empty and null is returned
                    // rather than a zero-length array.
                    if (!resultBytes.isEmpty()) {
                        result = new byte[resultBytes.size()];
                        for (int i = 0, size = result.length; i < size; i++) {
                            result[i] = resultBytes.get(i);
                        }
                    }
                } catch (Exception e) {
                    Log.w(Log.Tag.FILE, "catch:", e);
                }
            }
            return result;
        }
    }

    /**
     * Returns whether the stored data may still be used, and deletes the whole data folder
     * whenever the answer is false. Both branches below follow that rule.
     */
    private static boolean checkOver1Week(@NonNull Context aContext) {
        long expirationTime = CasioLibPrefs.getCEPDataExpirationTime(aContext);
        if (expirationTime > 0) {
            // 有効期限が登録されている場合、使用可能な有効期限かチェック
            Calendar expirationCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            expirationCalendar.setTimeInMillis(expirationTime);

            Calendar currentCalendar = Calendar.getInstance();
            currentCalendar.setTimeInMillis(TimeCorrectInfo.getDeviceCurrentTimeMillis());
            currentCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));

            // The check uses device time, not the corrected common time; at or after the stored
            // expiry instant the data counts as stale.
            boolean result = currentCalendar.before(expirationCalendar);
            if (!result) {
                deleteAllData(aContext);
            }
            return result;
        }
        else {
            // 有効期限が未登録の場合、ファイル名から、現在時刻の日付で最新のファイルが含まれているかを確認し、
            // 含まれていれば「1週間以内に更新されたデータ」とみなす。
            String datetimeDisplayName = SDF_CEP_FILE_NAME_PREFIX.format(
                    TimeCorrectInfo.getInstance().currentCalendarUTC().getTime());

            // Without an expiry, the data is kept only if some file name starts with today's UTC
            // prefix; no file, or an empty name list, counts as stale.
            boolean result = false;
            for (String filename : getCEPFileNames(aContext)) {
                if (filename.startsWith(datetimeDisplayName)) {
                    result = true;
                    break;
                }
            }

            if (!result) {
                deleteAllData(aContext);
            }
            return result;
        }
    }

    /**
     * Removes the folder together with the JSON file inside it; the stored expiry preference is
     * left as it is.
     */
    public static void deleteAllData(@NonNull Context aContext) {
        Log.d(Log.Tag.OTHER, "CEPData deleteAllData()");
        synchronized (DATA_LOCK) {
            CasioLibUtil.deleteFile(getDir(aContext));
        }
    }

}
