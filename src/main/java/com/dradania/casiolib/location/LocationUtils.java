package com.dradania.casiolib.location;

import android.os.Handler;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.gts.TimeCorrectInfo;

import java.util.Locale;

/** Whether a watch's sensor settings should follow the conventions used in Japan. */
public final class LocationUtils {

    private LocationUtils() {
    }

    /** @return true when the phone's home city (the GTS city) lies in Japan */
    public static boolean isJapanForHomeTimeOnSensorSettings(GattClientService aService, Handler aHandler) {
        CityInfo cityInfo = TimeCorrectInfo.getInstance().getGtsCityInfo().getCityInfo();
        return isJapanForWorldTimeOnSensorSettings(cityInfo);
    }

    /** @return true when the city lies in Japan */
    public static boolean isJapanForWorldTimeOnSensorSettings(CityInfo aCityInfo) {
        if (aCityInfo == null) {
            return false;
        }
        String zoneId = aCityInfo.getTimeZoneId();
        return "Asia/Tokyo".equals(zoneId) || "Japan".equals(zoneId);
    }

    /** @return true when the system locale's country is Japan */
    public static boolean isJapanOnSystemLocale() {
        return "JP".equals(Locale.getDefault().getCountry());
    }
}
