package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataBinaryFile;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.nio.charset.StandardCharsets;

/**
 * Data file of the DstId air data: the time-zone areas that the watch and the app look positions
 * up in. Each text line is "name,south,west,north,east,timeZoneId,timeZone,dstDiff,dstRule"
 * (time values in minutes); the first area that holds a position wins.
 */
public final class DstIdData extends AirDataBinaryFile {

    private DstIdData(byte[] aData) {
        super(aData);
    }

    /** Null when the name is null or the file can't be read. */
    public static DstIdData load(Context aContext, boolean aAssetsOnly, CasioLibUtil.DeviceType aDeviceType, String aFileName) {
        byte[] data = read(aContext, aAssetsOnly, AirDataConfig.DstInfoFiles.DstId.getLocalDir(aContext, aAssetsOnly, aDeviceType), aFileName);
        return data == null ? null : new DstIdData(data);
    }

    /** The DST id data in use: downloaded when present, else the bundled one. */
    public static DstIdData load(Context aContext, CasioLibUtil.DeviceType aDeviceType) {
        DstIdVersion version = DstIdVersion.load(aContext, aDeviceType);
        DstIdSetting setting = version == null ? null : DstIdSetting.load(aContext, version.isUsePreset(), aDeviceType);
        return setting == null ? null : load(aContext, version.isUsePreset(), aDeviceType, setting.getFileName());
    }

    /** The first area holding the position, or null. */
    Zone findZone(double aLatitude, double aLongitude) {
        for (String line : new String(getData(), StandardCharsets.UTF_8).split("\r?\n")) {
            String[] items = line.split(",");
            if (items.length < 9 || line.startsWith("#")) {
                continue;
            }
            try {
                if (Double.parseDouble(items[1]) <= aLatitude && aLatitude <= Double.parseDouble(items[3])
                        && Double.parseDouble(items[2]) <= aLongitude && aLongitude <= Double.parseDouble(items[4])) {
                    return new Zone(items[0], items[5], Integer.parseInt(items[6].trim()), Integer.parseInt(items[7].trim()),
                            Integer.parseInt(items[8].trim()));
                }
            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            }
        }
        return null;
    }

    /** One time-zone area. */
    static final class Zone {
        final String mName;
        final String mTimeZoneId;
        final int mTimeZone;
        final int mDstDiff;
        final int mDstRule;

        Zone(String aName, String aTimeZoneId, int aTimeZone, int aDstDiff, int aDstRule) {
            mName = aName;
            mTimeZoneId = aTimeZoneId;
            mTimeZone = aTimeZone;
            mDstDiff = aDstDiff;
            mDstRule = aDstRule;
        }
    }
}
