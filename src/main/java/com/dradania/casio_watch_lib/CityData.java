/*
 * Answers Flutter calls about world-time cities. It reads and writes test-location preferences,
 * looks cities up by number in the loaded DST city list, builds cities from a name and position or
 * from a fixed time zone, and turns each city into a map for the channel. createCityMap is the
 * shared converter: it adds a DST period and, by passing its own half-built map to cityTimeInfo,
 * the city's current local time and offsets. List requests build their maps off the main thread
 * and reply on it.
 */
package com.dradania.casio_watch_lib;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class CityData {
    /**
     * Created lazily on the first getInstance call and then reused.
     */
    private static CityData instance = null;
    public static CityData getInstance() {
        if (instance == null) {
            instance = new CityData();
        }
        return instance;
    }

    public void receiveMethod(String method, Object arguments, MethodChannel.Result result) {
        // The test-location preferences are stored through the GATT client service, so Library
        // must be initialised before these calls.
        GattClientService service = Library.getInstance().mService;

        if (method.equals("UseTestLocationForHTCity")) {
            // Argument values are cast directly, so a value of the wrong type throws
            // ClassCastException, which the plugin's dispatcher reports as an error.
            result.success(CasioLibPrefs.isUseTestLocationForHTCity(service));
        } else if (method.equals("SetUseTestLocationForHTCity")) {
            CasioLibPrefs.setUseTestLocationForHTCity(service, (boolean) arguments);
            result.success(null);
        } else if (method.equals("TestLatitudeForHTCity")) {
            result.success(CasioLibPrefs.getTestLatitudeForHTCity(service));
        } else if (method.equals("SetTestLatitudeForHTCity")) {
            CasioLibPrefs.setTestLatitudeForHTCity(service, (double) arguments);
            result.success(null);
        } else if (method.equals("TestLongitudeForHTCity")) {
            result.success(CasioLibPrefs.getTestLongitudeForHTCity(service));
        } else if (method.equals("SetTestLongitudeForHTCity")) {
            CasioLibPrefs.setTestLongitudeForHTCity(service, (double) arguments);
            result.success(null);
        } else if (method.equals("HTCity")) {
            result.success(htCity());
        } else if (method.equals("WTAppCityList")) {
            wtAppCityList(result);
        } else if (method.equals("AllCityList")) {
            allCityList(result);
        } else if (method.equals("GetCity")) {
            result.success(getCity((int)arguments));
        } else if (method.equals("CreateCity")) {
            result.success(createCity((HashMap)arguments));
        } else if (method.equals("CityTimeInfo")) {
            result.success(cityTimeInfo((HashMap)arguments));
        } else if (method.equals("CreateCityWithTimezone")) {
            result.success(createCityWithTimezone((HashMap)arguments));
        } else {
            result.notImplemented();
        }
    }

    /**
     * Computes a city's current time from a map with CityNo, Latitude, Longitude, DstSetting (an
     * enum name) and an optional Timezone. When the number is not in the city list, a city is
     * built from the time zone instead, which defaults to 0. Example: a base offset of 36 with a
     * DST difference of 4 gives TimeZone 40 when DST is on and 36 when it is off. TimeZoneDSTOff
     * and TimeZoneDSTOn report 36 and 40 either way.
     */
    HashMap cityTimeInfo(HashMap args) {
        int cityNo = (int)(args.get("CityNo"));
        double latitude = (double)args.get("Latitude");
        double longitude = (double)args.get("Longitude");
        DstSetting dstSetting = DstSetting.valueOf((String)args.get("DstSetting"));

        CityInfo city = getCityInfo(cityNo);
        if (city == null) {
            int timezone = args.containsKey("Timezone") ? (int)(args.get("Timezone")) : 0;
            city = createCityInfoWithTimezone(null, latitude, longitude, timezone);
        }

        if (city == null) {
            return null;
        }

        // One instant drives both the DST decision and the returned DateTime, so the two always
        // agree.
        long gtsTime = TimeCorrectInfo.getInstance().currentTimeMillis();

        boolean dstOn = false;
        // In Auto mode, the city's own DST rule decides whenever one applies: either a rule
        // enabled for the city number or a non-zero rule on the city. Otherwise the Android time
        // zone ID is consulted, and with no ID DST stays off. OFF also leaves DST off.
        if (dstSetting == DstSetting.Auto) {
            if (DstWatchStateValuesCreator.isEnableDstRule(cityNo)) {
                dstOn = city.isSummerTime(gtsTime, null);
            } else if (city.getDstRule(null) != 0) {
                dstOn = city.isSummerTime(gtsTime, null);
            } else {
                if (!TextUtils.isEmpty(city.getTimeZoneId())) {
                    dstOn = city.isSummerTimeOnAndroidTimeZone(gtsTime);
                }
            }
        } else if (dstSetting == DstSetting.ON) {
            dstOn = true;
        }

        int timeZoneDSTOff = city.getTimeZone(null);
        int timeZoneOffset = city.getDstDiff(null);
        int timeZone = dstOn ? timeZoneDSTOff + timeZoneOffset : timeZoneDSTOff;

        // DateTime is this instant rendered in a GMT-offset zone built from the chosen offset,
        // which gives the city's wall-clock time.
        Calendar calendar = TimeCorrectInfo.getCommonCalendar(
                TimeCorrectInfo.getCommonTimeZoneGMT(CasioLibUtil.getTimeZone(timeZone)),
                gtsTime);
        HashMap ret = new HashMap<String, Object>();
        ret.put("DateTime", CasioWatchLibUtil.getStringForInvokeInLocal(calendar));
        ret.put("Dst", dstOn);
        ret.put("TimeZone", timeZone);
        ret.put("TimeZoneDSTOff", timeZoneDSTOff);
        ret.put("TimeZoneDSTOn", timeZoneDSTOff + timeZoneOffset);
        return ret;
    }

    /**
     * city情報の抽出
     */
    @Deprecated
    CityInfo createCityInfo(String city, double latitude, double longitude) {
        // Encodes with the platform default charset.
        byte[] cityNameBin = city.getBytes();
        // DST ID data is loaded for one fixed device type. When it cannot be loaded, no city is
        // built and null is returned.
        DstIdData dstIdData = DstIdData.load(Library.getInstance().mService,
                CasioLibUtil.DeviceType.GPW_2000);
        if (dstIdData == null) {
            return null;
        }

        return CityInfo.createCityInfoFromTzLib(cityNameBin, latitude, longitude, dstIdData);
    }

    CityInfo createCityInfo(byte[] cityNameBin, double latitude, double longitude) {
        DstIdData dstIdData = DstIdData.load(Library.getInstance().mService,
                CasioLibUtil.DeviceType.GPW_2000);
        if (dstIdData == null) {
            return null;
        }

        return CityInfo.createCityInfoFromTzLib(cityNameBin, latitude, longitude, dstIdData);
    }

    CityInfo createCityInfoWithTimezone(byte[] cityNameBin, double latitude, double longitude, int timezone) {
        return CityInfo.createCityInfoFromTimezone(cityNameBin, latitude, longitude, timezone);
    }

    /**
     * Expects CityNameBin, Latitude and Longitude; a null city from createCityInfo yields a null
     * map.
     */
    HashMap createCity(HashMap arguments) {
        CityInfo cityInfo = createCityInfo(
                (byte[]) arguments.get("CityNameBin"),
                (double) arguments.get("Latitude"),
                (double) arguments.get("Longitude"));
        return createCityMap(cityInfo);
    }

    /**
     * Same as createCity, but the offset comes from the "Timezone" argument rather than from the
     * DST ID data.
     */
    HashMap createCityWithTimezone(HashMap arguments) {
        CityInfo cityInfo = createCityInfoWithTimezone(
                (byte[]) arguments.get("CityNameBin"),
                (double) arguments.get("Latitude"),
                (double) arguments.get("Longitude"),
                (int) arguments.get("Timezone"));
        return createCityMap(cityInfo);
    }

    /**
     * Scans the loaded city list linearly and returns the first city with that number, or null if
     * none matches.
     */
    CityInfo getCityInfo(int cityNo) {
        for (CityInfo info : CasioLib.getInstance().getAirData().getDstInfo().getCityInfoList()) {
            if (info.getCityNo() == cityNo) {
                return info;
            }
        }
        return null;
    }
    HashMap getCity(int cityNo) {
        CityInfo cityInfo = getCityInfo(cityNo);
        return createCityMap(cityInfo);
    }

    void allCityList(MethodChannel.Result result) {
        // The list is converted on a new thread because every createCityMap also runs
        // cityTimeInfo. The reply is posted back to the main looper because Flutter results must
        // be sent on the platform thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList lst = new ArrayList<HashMap>();
                for (CityInfo info : CasioLib.getInstance().getAirData().getDstInfo().getCityInfoList()) {
                    HashMap map = createCityMap(info);
                    lst.add(map);
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        result.success(lst);
                    }
                });
            }
        }).start();
    }

    void wtAppCityList(MethodChannel.Result result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList lst = new ArrayList<HashMap>();
                for (CityInfo info : CasioLib.getInstance().getAirData().getDstInfo().getCityInfoList()) {
                    // Only cities of type WT_APP are included.
                    if (info.getCityType() == CityInfo.CityType.WT_APP) {
                        HashMap map = createCityMap(info);
                        lst.add(map);
                    }
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        result.success(lst);
                    }
                });
            }
        }).start();
    }

    /**
     * HOMETIMEとして設定されている都市情報を返す
     */
    private HashMap htCity() {
        GattClientService service = Library.getInstance().mService;
        // Reads the city that the watch state marks as home time, for a fixed device type; a null
        // city becomes a null result.
        CityInfo cityInfo = DstWatchStateValuesCreator.getHTCityInfo(service, CasioLibUtil.DeviceType.GPW_2000);
        return createCityMap(cityInfo);
    }

    HashMap createCityMap(CityInfo city) {
        if (city == null) {
            return null;
        }

        HashMap ret = new HashMap<String, Object>();
        ret.put("CityNo", city.getCityNo());
        ret.put("CityNameInternal", city.getCity());
        ret.put("CountryNameInternal", city.getCountry());
        ret.put("WatchCityNameInternal", city.getDisplayCity());
        ret.put("WatchCityNameBinary", city.getCityNameBinary());
        ret.put("ThreeLetterCode", city.getThreeLetterCode());
        ret.put("Longitude", city.getLongitude());
        ret.put("Latitude", city.getLatitude());
        ret.put("WTGroupNo", city.getGroup());
        ret.put("FlagImageFileName", city.getIconFileName());

        // DST cannot be set for city number 65532, nor for any city whose DST difference is zero.
        ret.put("EnabledDstSetting", !(city.getCityNo() == 65532 || city.getDstDiff(null) == 0));
        // Every map starts with the Auto setting.
        ret.put("DstSetting", DstSetting.Auto.toString());

        ret.put("DstPeriod", getDstPeriodMap(city));
        ret.put("Timezone", city.getTimeZone(null));
        ret.put("TimezoneID", city.getTimeZoneId());
        // Must come last: cityTimeInfo reads CityNo, Latitude, Longitude, DstSetting and Timezone
        // from this same map, so each must already be in it. Because DstSetting is Auto here, the
        // result follows the city's current DST state.
        ret.put("CityTimeInfo", cityTimeInfo(ret));

        return ret;
    }

    HashMap getDstPeriodMap(CityInfo city) {
        // These defaults are kept for city number 65532: NoDisplayDst with no begin and no end.
        DstPeriodType type = DstPeriodType.NoDisplayDst;
        Calendar begin = null;
        Calendar end = null;

        if (city.getCityNo() != 65532) {
            // The exported rule holds two instants. Null means NoDst; differing values mean HasDst
            // with a begin and an end; equal values mean FullDst.
            long[] exportedRule = CasioLib.getInstance().getAirData().getDstInfo().getDstRules().getDstRule(city, null);
            if (exportedRule == null) {
                type = DstPeriodType.NoDst;
            } else if (exportedRule[0] != exportedRule[1]) {
                type = DstPeriodType.HasDst;
                int timeZone = city.getTimeZone(null);
                // The begin instant is shown in standard time, and the end instant in daylight
                // time, which is the base offset plus the DST difference.
                Calendar calendarNotDst = TimeCorrectInfo.getCommonCalendar(
                        TimeCorrectInfo.getCommonTimeZoneGMT(CasioLibUtil.getTimeZone(timeZone)),
                        exportedRule[0]);
                begin = calendarNotDst;
                int timeZoneOffset = city.getDstDiff(null);
                Calendar calendarDst = TimeCorrectInfo.getCommonCalendar(
                        TimeCorrectInfo.getCommonTimeZoneGMT(CasioLibUtil.getTimeZone(timeZone + timeZoneOffset)),
                        exportedRule[1]);
                end = calendarDst;
            } else {
                type = DstPeriodType.FullDst;
            }
        }

        HashMap dstPeriod = new HashMap<String, Object>();
        dstPeriod.put("Type", type.toString());
        dstPeriod.put("Begin", CasioWatchLibUtil.getStringForInvokeInLocal(begin));
        dstPeriod.put("End", CasioWatchLibUtil.getStringForInvokeInLocal(end));
        return dstPeriod;
    }

    /**
     * cityTimeInfo parses these exact names with valueOf and createCityMap sends them with
     * toString, so renaming a constant changes the strings exchanged over the channel.
     */
    enum DstSetting {
        Auto, OFF, ON
    }
    /**
     * Sent by name as the "Type" of the DstPeriod map.
     */
    enum DstPeriodType {
        NoDst, HasDst, FullDst, NoDisplayDst
    }

    /**
     * Maps the channel-side setting to the library's setting. The trailing return is needed
     * because Java does not treat a switch statement over an enum as exhaustive.
     */
    static DSTCityInfo.DSTSetting convertDstSetting(DstSetting setting) {
        switch (setting) {
            case Auto:
                return DSTCityInfo.DSTSetting.AUTO;
            case OFF:
                return DSTCityInfo.DSTSetting.DST_OFF;
            case ON:
                return DSTCityInfo.DSTSetting.DST_ON;
        }
        return DSTCityInfo.DSTSetting.AUTO;
    }

    /**
     * Inverse of the mapping above; a null setting throws NullPointerException at the switch.
     */
    static DstSetting convertDstSetting(DSTCityInfo.DSTSetting setting) {
        switch (setting) {
            case AUTO:
                return DstSetting.Auto;
            case DST_OFF:
                return DstSetting.OFF;
            case DST_ON:
                return DstSetting.ON;
        }
        return DstSetting.Auto;
    }


}
