package com.dradania.casiolib.airdata;

import android.content.Context;

import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Version file of an air-data kind, in the form of the Nordic version file: a header line
 * "sumOfNameLengths,sumOfValues", then one "name,version" line per entry (for most kinds the one
 * entry "application,N"). The downloaded file is read first, else the bundled asset (a preset).
 */
public class AirDataVersionFile implements IAirDataVersion {

    /** Entry name of the application version. */
    public static final String APPLICATION = "application";

    private final String mFileName;
    private final boolean mUsePreset;
    private final Map<String, Integer> mVersions;

    private AirDataVersionFile(String aFileName, boolean aUsePreset, Map<String, Integer> aVersions) {
        mFileName = aFileName;
        mUsePreset = aUsePreset;
        mVersions = aVersions;
    }

    protected AirDataVersionFile(AirDataVersionFile aSource) {
        this(aSource.mFileName, aSource.mUsePreset, aSource.mVersions);
    }

    @Override
    public String getFileName() {
        return mFileName;
    }

    @Override
    public String getDisplayVersion() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> entry : mVersions.entrySet()) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(mVersions.size() == 1 ? "" : entry.getKey() + ":").append(entry.getValue());
        }
        return sb.toString();
    }

    public boolean isUsePreset() {
        return mUsePreset;
    }

    /** -1 when the entry is absent. */
    public int getVersion(String aName) {
        Integer version = mVersions.get(aName);
        return version == null ? -1 : version;
    }

    public int getAppVersion() {
        return getVersion(APPLICATION);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + mFileName + ", preset=" + mUsePreset + ", " + mVersions + "}";
    }

    /** A fake version (not -1) replaces the value read for the entry. */
    protected void setFakeVersion(String aName, int aFakeVersion) {
        if (aFakeVersion != -1 && mVersions.containsKey(aName)) {
            mVersions.put(aName, aFakeVersion);
        }
    }

    /** Reads the downloaded file, else the asset. Null when neither can be read. */
    protected static AirDataVersionFile load(Context aContext, File aFile, File aAssetFile) {
        AirDataVersionFile ret = load(aFile);
        return ret != null ? ret : loadAsset(aContext, aAssetFile);
    }

    /** Reads a bundled asset; null when it can't be read. */
    protected static AirDataVersionFile loadAsset(Context aContext, File aAssetFile) {
        return read(aContext, aAssetFile, true);
    }

    /** Reads and validates a downloaded file; null when it is missing or invalid. */
    protected static AirDataVersionFile load(File aFile) {
        return aFile.exists() ? read(null, aFile, false) : null;
    }

    /** Application version of a downloaded version file, or -1 when the file is invalid. */
    protected static int checkAppVersionFile(File aFile) {
        AirDataVersionFile version = load(aFile);
        int ret = version == null ? -1 : version.getAppVersion();
        Log.d(Log.Tag.OTHER, "[VALD] " + aFile.getName() + ", app-ver=" + ret);
        return ret;
    }

    private static AirDataVersionFile read(Context aContext, File aFile, boolean aIsAsset) {
        FileReader reader = null;
        String line = null;
        try {
            reader = aIsAsset ? FileReader.createFromAssets(aContext, aFile.getPath()) : FileReader.createFromFile(aFile);
            Map<String, Integer> versions = new LinkedHashMap<>();
            int[] work = null;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                String[] items = line.split(",");
                if (items.length < 2) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    return null;
                }
                int value = Integer.decode(items[1].trim());
                if (work == null) {
                    work = new int[]{Integer.parseInt(items[0].trim()), value};
                } else {
                    String name = items[0].trim();
                    work[0] -= name.length();
                    work[1] -= value;
                    versions.put(name, value);
                }
            }
            if (work == null || work[0] != 0 || work[1] != 0) {
                Log.w(Log.Tag.OTHER, "[VALD] " + aFile.getName() + ", result=" + AirDataConfig.CheckFileResult.SIZE_CHECK_ERR);
                return null;
            }
            return new AirDataVersionFile(aFile.getName(), aIsAsset, versions);
        } catch (IOException | NumberFormatException e) {
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            return null;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
}
