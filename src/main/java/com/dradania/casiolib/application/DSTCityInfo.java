package com.dradania.casiolib.application;

import android.content.Intent;
import android.text.TextUtils;

import androidx.core.content.IntentCompat;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;

import java.util.TimeZone;

/** Past/Present city or area information with DST. */
public class DSTCityInfo {

    /** The setting of DST used by the user. */
    public enum DSTSetting {
        /** automatically DST settings. The DST setting value of {@link CityInfo} is used.. */
        AUTO,
        /** Specify that DST is always on. */
        DST_ON,
        /** Specify that DST is always off. */
        DST_OFF,
    }

    /** Key suffix specific to DSTCityInfo. */
    private static final String EXTRA_CITY_INFO = "extra_city_info";
    /** Key suffix specific to DSTCityInfo. */
    private static final String EXTRA_AUTO = "extra_auto";
    /** Key suffix specific to DSTCityInfo. */
    private static final String EXTRA_DST_ON = "extra_dst_on";

    /** city information. */
    private final CityInfo mCityInfo;
    /** Setting value of Automatic DST. */
    private boolean mAuto = false;
    /** DST always on. */
    private boolean mDstOn = false;

    /**
     * Constructor.
     *
     * @param src original instance
     */
    public DSTCityInfo(final DSTCityInfo src) {
        // The CityInfo reference is shared with src, not copied.
        mCityInfo = src.mCityInfo;
        mAuto = src.mAuto;
        mDstOn = src.mDstOn;
    }

    /**
     * Constructor.
     *
     * <pre>
     * DST Automatic: valid
     * DST always on: invalid
     * </pre>
     *
     * @param cityInfo city information
     */
    public DSTCityInfo(final CityInfo cityInfo) {
        // Defaults to automatic DST, the same defaults createFrom uses for missing flags.
        this(cityInfo, true, false);
    }

    /**
     * Constructor
     *
     * <pre>
     * DST will follow the settings of {@link DSTSetting} by combining the settings of automatic DST and DST always on.
     * </pre>
     *
     * @param cityInfo city information
     * @param auto automatic DST setting
     * @param dstOn DST always on
     */
    public DSTCityInfo(final CityInfo cityInfo, final boolean auto, final boolean dstOn) {
        mCityInfo = cityInfo;
        mAuto = auto;
        mDstOn = dstOn;
    }

    /**
     * Create a city information with DST from Intent.
     *
     * @param intent Intent containing the values.
     * @param prefix The string to prefix the key name
     * @return instance of {@link DSTCityInfo}. <code>null</code> if there is no values in Intent.
     */
    public static DSTCityInfo createFrom(final Intent intent, final String prefix) {
        final CityInfo cityInfo = IntentCompat.getParcelableExtra(
            intent,
            prefix + EXTRA_CITY_INFO,
            CityInfo.class);
        // Missing flags fall back to auto=true and dstOn=false, matching the single-argument
        // constructor.
        final boolean auto = intent.getBooleanExtra(prefix + EXTRA_AUTO, true);
        final boolean dstOn = intent.getBooleanExtra(prefix + EXTRA_DST_ON, false);

        // Without a city the flags are discarded and null is returned.
        if (cityInfo == null) {
            return null;
        }
        return new DSTCityInfo(cityInfo, auto, dstOn);
    }

    /**
     * Set the values of this instance in Intent.
     *
     * @param intent Intent to receive the values
     * @param prefix The string to prefix the key name
     */
    public void saveDataTo(final Intent intent, final String prefix) {
        // The prefix lets several instances live in one Intent under distinct keys; createFrom
        // must be given the same prefix.
        intent.putExtra(prefix + EXTRA_CITY_INFO, mCityInfo);
        intent.putExtra(prefix + EXTRA_AUTO, mAuto);
        intent.putExtra(prefix + EXTRA_DST_ON, mDstOn);
    }

    /**
     * Get city information.
     *
     * @return instance of {@link CityInfo}
     */
    public CityInfo getCityInfo() {
        return mCityInfo;
    }

    /**
     * Set the value to be used as the DST information of city information.
     *
     * @param src value to be used as DST
     */
    public void setDSTSetting(final DSTSetting src) {
        switch (src) {
            case AUTO:
                // mDstOn is left as it was, so a later save and restore still carries the last
                // manual choice.
                mAuto = true;
                break;

            case DST_ON:
                mAuto = false;
                mDstOn = true;
                break;

            case DST_OFF:
                mAuto = false;
                mDstOn = false;
                break;

            default:
                break;
        }
    }

    /**
     * Get the set value of DST.
     *
     * @return DST value
     */
    public DSTSetting getDSTSetting() {
        // mAuto takes precedence; mDstOn only matters when automatic DST is off.
        if (mAuto) {
            return DSTSetting.AUTO;
        }
        if (mDstOn) {
            return DSTSetting.DST_ON;
        }
        return DSTSetting.DST_OFF;
    }

    /**
     * Get whether the specified device is in daylight savings time or not.
     * If there is no Casio DatabaseRule ID corresponding to the area number and it is Android side TimeZone setting returns DST information of TimeZone.
     * If there is no Casio DatabaseRule ID and if there is no Android side TimeZone setting then returns false.
     *
     * @param deviceType Type of device
     * @return summer time if {@code true}, winter time if {@code false}
     */
    public boolean isSummerTime(CasioLibUtil.DeviceType deviceType) {
        // A manual setting ignores the city data and returns mDstOn directly.
        if (mAuto) {
            if (DstWatchStateValuesCreator.isEnableDstRule(mCityInfo.getCityNo())) {
                // Get DST information from Casio DB
                return mCityInfo.isSummerTime(deviceType);
            } else {
                // If there is no corresponding Casio DB, get DST information from AndroidTimeZone.
                if (mCityInfo.getDstRule(deviceType) == 0) {
                    // With DST rule 0 and no time zone ID, the result is false.
                    return !TextUtils.isEmpty(mCityInfo.getTimeZoneId()) ? mCityInfo.isSummerTimeOnAndroidTimeZone() : false;
                } else {
                    return mCityInfo.isSummerTime(deviceType);
                }
            }
        }
        return mDstOn;
    }

    /**
     * Get whether the specified device is in daylight savings time or not per unix time.
     * If there is no Casio DatabaseRule ID corresponding to the area number and it is Android side TimeZone setting returns DST information of TimeZone.
     * If there is no Casio DatabaseRule ID and if there is no Android side TimeZone setting then returns false.
     *
     * @param unixTime unix time(milliseconds)
     * @param deviceType Type of device
     * @return summer time if {@code true}, winter time if {@code false}
     */
    public boolean isSummerTime(long unixTime, CasioLibUtil.DeviceType deviceType) {
        // Same decision order as isSummerTime(deviceType), evaluated at unixTime in milliseconds.
        if (mAuto) {
            if (DstWatchStateValuesCreator.isEnableDstRule(mCityInfo.getCityNo())) {
                // Get DST information from Casio DB
                return mCityInfo.isSummerTime(unixTime, deviceType);
            } else {
                // If there is no corresponding Casio DB, get DST information from AndroidTimeZone.
                if (mCityInfo.getDstRule(deviceType) == 0) {
                    return !TextUtils.isEmpty(mCityInfo.getTimeZoneId()) ? mCityInfo.isSummerTimeOnAndroidTimeZone(unixTime) : false;
                } else {
                    return mCityInfo.isSummerTime(unixTime, deviceType);
                }
            }
        }
        return mDstOn;
    }

    /**
     * Get Timezone corresponding to DST.
     *
     * @param deviceType Type of device
     * @return {@code TimeZone}.
     */
    public TimeZone getTimeZone(CasioLibUtil.DeviceType deviceType) {
        int timeZone = mCityInfo.getTimeZone(deviceType);
        // The DST difference is added to the base offset only while summer time applies; otherwise
        // the base offset is used unchanged.
        int dst = isSummerTime(deviceType) ? mCityInfo.getDstDiff(deviceType) : 0;
        return TimeCorrectInfo.getCommonTimeZoneGMT(CasioLibUtil.getTimeZone(timeZone + dst));
    }
}
