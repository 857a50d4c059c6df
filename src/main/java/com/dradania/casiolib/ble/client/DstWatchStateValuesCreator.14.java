package com.dradania.casiolib.ble.client;
import android.content.Context;
import android.location.Location;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.gts.GpsClient;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;

import jp.co.dradania.tzlibandroid.TzLibApi;

public class DstWatchStateValuesCreator {

    private static byte[] createThreeLetterCodeValue(int aWatchNo, CityInfo aHtDstCityInfo, byte[] aWatchTimeGbData,
            CasioLibUtil.DeviceType aDeviceType) {
        int cityNo = aHtDstCityInfo.getCityNo();

        Log.d(Log.Tag.BLUETOOTH, "createThreeLetterCodeValue() aWatchNo=" + aWatchNo + ", CityNo=" + cityNo);

        byte[] threeLetterCodeValue;
        switch (cityNo) {
            // City 0xFFFD gets 19 zero bytes except for the watch number in byte 0. All other
            // cities go through the city-name encoding.
            case 0xFFFD:
                threeLetterCodeValue = new byte[19];
                Arrays.fill(threeLetterCodeValue, (byte)0x00);

                threeLetterCodeValue[0] = (byte)(aWatchNo & 0xff);
                break;
            default:
                threeLetterCodeValue = createThreeLetterCodeCityNameValue(aWatchNo, aHtDstCityInfo);
                break;
        }
        return threeLetterCodeValue;
    }

    /**
     * Returns null unless the test-location preference is on. A non-null result makes the
     * home-time path skip the GPS lookup entirely.
     */
    public static Location getTestLocationForHTCity(Context context) {
        if(CasioLibPrefs.isUseTestLocationForHTCity(context)) {
            double latitude = CasioLibPrefs.getTestLatitudeForHTCity(context);
            double longitude = CasioLibPrefs.getTestLongitudeForHTCity(context);

            Location location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);

            Log.d(Log.Tag.BLUETOOTH, "getTestLocationForHTCity() use location for test. latitude=" + latitude + ", longitude=" + longitude);

            return location;
        } else {
            Log.d(Log.Tag.BLUETOOTH, "getTestLocationForHTCity() don't use location for test.");
            return null;
        }
    }

    /**
     * The one-argument onLoad is final and always passes isTestLocation=false. Locations from
     * GpsClient or the last-known lookup therefore count as real and may be saved. Only the direct
     * two-argument call with true marks a test location.
     */
    private static abstract class ExOnGpsLoadListener implements GpsClient.IOnGpsLoadListener {
        @Override
        public final void onLoad(Location location) {
            onLoad(location, false);
        }

        public abstract void onLoad(Location location, boolean isTestLocation);
    }
    private interface IOnCreateLocationAndRadioInformationHomeTimeValue {
        void onCreate(byte[] value);
    }
    /**
     * Every path invokes aCallback exactly once. Whether that happens synchronously or later
     * depends on the location source: the 0xFFFC, test-location and low-accuracy paths call it
     * before returning.
     */
    private static void createLocationAndRadioInformationHomeTimeValue(
            final GattClientService aService, ConnectWatchClient aClient, final int aWatchNo, final CityInfo aHtDstCityInfo,
            final boolean aHighAccuracy, final CasioLibUtil.DeviceType aDeviceType, final IOnCreateLocationAndRadioInformationHomeTimeValue aCallback) {
        // For city 0xFFFC the radio id comes from the city's time zone, with no location lookup,
        // and the coordinates are sent as 0.0/0.0.
        if(aHtDstCityInfo.getCityNo() == 0xFFFC) {
            int timeZone = aHtDstCityInfo.getTimeZone(null);
            CasioLib casioLib = CasioLib.getInstance();
            int radioId = casioLib.getDstAutoRepEnable().getRadioId(timeZone);
            Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationHomeTimeValue() htCity is 0xFFFC. timeZone=" + timeZone + ", radioId=" + radioId);
            byte[] value = createLocationAndRadioInformationHasPositionValue(aWatchNo, 0.0, 0.0, radioId);
            aCallback.onCreate(value);
            return;
        }

        ExOnGpsLoadListener onLoadListener = new ExOnGpsLoadListener() {
            @Override
            public void onLoad(Location location, boolean isTestLocation) {
                // This is decided before the fallback to the stored preference. A location read
                // back from preferences, or a test location, is therefore never written again.
                boolean needSaveLocation = location != null && !isTestLocation;

                if(location == null)
                {
                    location = CasioLibPrefs.getLocationForHTLocationAndRadioInformation(aService);
                }

                if(location == null)
                {
                    Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationHomeTimeValue() location is null. high accuracy=" + aHighAccuracy);
                    // The GPS request started here has an empty listener, so this call never uses
                    // its result. The "no position" value is sent straight away either way.
                    if(aHighAccuracy == false) {
                        //位置が取れなかった場合は、現在の位置取得を試みる。
                        GpsClient gpsClient = new GpsClient(aService, aService.getServiceHandler(), GpsClient.UseType.OTHER);
                        gpsClient.loadLocation(new GpsClient.IOnGpsLoadListener() {
                            @Override
                            public void onLoad(Location location) {
                            }
                        }, null);
                    }

                    byte[] value = createLocationAndRadioInformationNoPositionValue(aWatchNo, 1);
                    aCallback.onCreate(value);
                } else {
                    TimeCorrectInfo info = TimeCorrectInfo.getInstance();
                    Calendar utcCalendar = TimeCorrectInfo.getCommonCalendarUTC();
                    // The time-zone lookup is made at TimeCorrectInfo's current date, expressed in
                    // UTC.
                    utcCalendar.setTime(info.currentDate());

                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();

                    TzLibApi tzLibApi = TzLibApi.getInstance();
                    TzLibApi.TzInfo tzInfo = tzLibApi.getTzInfo(latitude, longitude, utcCalendar);

                    byte[] value;
                    if(tzInfo.isSuccess == false) {
                        Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationHomeTimeValue() cannot access tzlib.");
                        
                        // When tzlib gives no result, reason code 3 is sent instead of
                        // coordinates. The callback is still invoked exactly once.
                        value = createLocationAndRadioInformationNoPositionValue(aWatchNo, 3);
                        aCallback.onCreate(value);
                    } else {
                        // The location and its timestamp are saved only when the tzlib lookup
                        // succeeded. A failed lookup leaves the previous stored location in place.
                        if(needSaveLocation) {
                            CasioLibPrefs.setLocationForHTLocationAndRadioInformation(aService, location);
                            CasioLibPrefs.setTimestampForHTLocationAndRadioInformation(aService, info.currentTimeMillis());
                        }

                        int radioId = convertLocationAndRadioInformationRadioId(tzInfo.radioId, aDeviceType);

                        Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationHomeTimeValue() set has position value. before-radioId=" + tzInfo.radioId + ", after-radioId=" + radioId);
                        
                        value = createLocationAndRadioInformationHasPositionValue(aWatchNo, latitude, longitude, radioId);
                        aCallback.onCreate(value);
                    }
                }
            }
        };
        Location testLocation = getTestLocationForHTCity(aService);
        if(testLocation != null) {
            //テスト用の位置情報があった場合は、位置情報取得が不要なのでそのまま callback をコール。
            onLoadListener.onLoad(testLocation, true);
        } else {
            if(aHighAccuracy) {
                GpsClient gpsClient = new GpsClient(aService, aService.getServiceHandler(), GpsClient.UseType.OTHER);
                gpsClient.loadLocationForLocationAndRadioInformation(aService, aClient, onLoadListener);
            } else {
                //最後に取得した位置を使う。
                Location location = GpsClient.getLastKnownLocation(aService, GpsClient.UseType.OTHER);
                // location が null でも（取れていなくても）Listener をコール。
                onLoadListener.onLoad(location);
            }
        }
    }

    private static byte[] createLocationAndRadioInformationWorldTimeValue(
            int aWatchNo, CityInfo aWtDstCityInfo, CasioLibUtil.DeviceType aDeviceType) {
        // Check order matters: 0xFFFC is tested first. A non-WT_APP city then gets "no position"
        // code 0. Only WT_APP cities reach the UTC case or the tzlib lookup.
        if(aWtDstCityInfo.getCityNo() == 0xFFFC)
        {
            int timeZone = aWtDstCityInfo.getTimeZone(null); 
            CasioLib casioLib = CasioLib.getInstance();
            final int radioId = casioLib.getDstAutoRepEnable().getRadioId(timeZone);

            Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationWorldTimeValue() wtCity is 0xFFFC. timeZone=" + timeZone + ", radioId=" + radioId);
            
            byte[] value = createLocationAndRadioInformationHasPositionValue(aWatchNo, 0.0, 0.0, radioId);
            
            return value;
        }
        else if(aWtDstCityInfo.getCityType() != CityInfo.CityType.WT_APP)
        {
            Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationWorldTimeValue() wtCity is not wt app. cityNo=" + aWtDstCityInfo.getCityNo());

            //The wtCity is not wt app.
            byte[] value = createLocationAndRadioInformationNoPositionValue(aWatchNo, 0);
            
            return value;
        }
        else if(aWtDstCityInfo.isUtc())
        {
            // UTC uses fixed coordinates 51.5/0.0 and radio id 0 without calling tzlib.
            Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationWorldTimeValue() wtCity is UTC");
            
            byte[] value = createLocationAndRadioInformationHasPositionValue(aWatchNo, 51.5, 0.0, 0);
            
            return value;
        } else {
            TimeCorrectInfo info = TimeCorrectInfo.getInstance();
            Calendar utcCalendar = TimeCorrectInfo.getCommonCalendarUTC();
            utcCalendar.setTime(info.currentDate());

            double latitude = aWtDstCityInfo.getLatitude();
            double longitude = aWtDstCityInfo.getLongitude();
    
            TzLibApi tzLibApi = TzLibApi.getInstance();
            TzLibApi.TzInfo tzInfo = tzLibApi.getTzInfo(latitude, longitude, utcCalendar);
    
            int radioId = convertLocationAndRadioInformationRadioId(tzInfo.radioId, aDeviceType);

            Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationWorldTimeValue() set has position value. before-radioId=" + tzInfo.radioId + ", after-radioId=" + radioId);

            byte[] value = createLocationAndRadioInformationHasPositionValue(aWatchNo, latitude, longitude, radioId);
    
            return value;
        }
    }
    private static byte[] createLocationAndRadioInformationWorldTimeValue(
            int aWatchNo, CityInfo aWtDstCityInfo, double aLatitude, double aLongitude, CasioLibUtil.DeviceType aDeviceType) {
        // City 0xfffd is let through even when it is not WT_APP. The caller's coordinates are used
        // only for that city; every other city uses its own stored position.
        if(aWtDstCityInfo.getCityType() != CityInfo.CityType.WT_APP && aWtDstCityInfo.getCityNo() != 0xfffd)
        {
            Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationWorldTimeValue() wtCity is not wt app. cityNo=" + aWtDstCityInfo.getCityNo());

            //The wtCity is not wt app.
            byte[] value = createLocationAndRadioInformationNoPositionValue(aWatchNo, 0);
            
            return value;
        }
        else if(aWtDstCityInfo.isUtc())
        {
            Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationWorldTimeValue() wtCity is UTC");
            
            byte[] value = createLocationAndRadioInformationHasPositionValue(aWatchNo, 51.5, 0.0, 0);
            
            return value;
        } else {
            TimeCorrectInfo info = TimeCorrectInfo.getInstance();
            Calendar utcCalendar = TimeCorrectInfo.getCommonCalendarUTC();
            utcCalendar.setTime(info.currentDate());

            double latitude = aLatitude;
            double longitude = aLongitude;

            // 0xfffd 以外は都市の位置を使う
            if(aWtDstCityInfo.getCityNo() != 0xfffd) {
                latitude = aWtDstCityInfo.getLatitude();
            }
            if(aWtDstCityInfo.getCityNo() != 0xfffd) {
                longitude = aWtDstCityInfo.getLongitude();
            }
    
            TzLibApi tzLibApi = TzLibApi.getInstance();
            TzLibApi.TzInfo tzInfo = tzLibApi.getTzInfo(latitude, longitude, utcCalendar);
    
            int radioId = convertLocationAndRadioInformationRadioId(tzInfo.radioId, aDeviceType);

            Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationWorldTimeValue() set has position value. before-radioId=" + tzInfo.radioId + ", after-radioId=" + radioId);

            byte[] value = createLocationAndRadioInformationHasPositionValue(aWatchNo, latitude, longitude, radioId);
    
            return value;
        }
    }

    /**
     * For device types that need it, radio ids 5 and 6 are both sent as 3. All other ids, and all
     * other device types, pass through unchanged.
     */
    private static int convertLocationAndRadioInformationRadioId(Integer radioId, CasioLibUtil.DeviceType aDeviceType) {
        if(aDeviceType.isNeedConvertLocationAndRadioInformationRadioIdForHongKongMacau()) {
            if(radioId.intValue() == 5 || radioId.intValue() == 6) {
                return 3;
            }
        }
        return radioId;
    }

    /**
     * Builds the 19-byte "has position" value: byte 0 is the watch number, byte 1 is 0x01, bytes
     * 2-9 hold the latitude and bytes 10-17 the longitude as big-endian doubles, and byte 18 holds
     * the radio id. That is 1 + 1 + 8 + 8 + 1 = 19 bytes.
     */
    private static byte[] createLocationAndRadioInformationHasPositionValue(
            final int aWatchNo, final double aLatitude, final double aLongitude, final int aRadioId) {
        byte[] locationAndRadioInformationValue = new byte[19];

        int offset = 0;
        locationAndRadioInformationValue[offset] = (byte)(aWatchNo & 0xff);
        offset += 1;

        locationAndRadioInformationValue[offset] = (byte)0x01;
        offset += 1;

        byte[] latitudeBytes = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putDouble(aLatitude).array();
        System.arraycopy(latitudeBytes, 0, locationAndRadioInformationValue, offset, 8);
        offset += 8;

        byte[] longitudeBytes = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putDouble(aLongitude).array();
        System.arraycopy(longitudeBytes, 0, locationAndRadioInformationValue, offset, 8);
        offset += 8;

        // Only the low 8 bits of the radio id are kept, so 0x105 would be stored as 0x05.
        locationAndRadioInformationValue[offset] = (byte)(aRadioId & 0xff);

        return locationAndRadioInformationValue;
    }

    /**
     * Builds the 19-byte "no position" value: byte 0 is the watch number, locationPosition goes in
     * the high nibble of byte 1, and every other byte stays zero.
     */
    private static byte[] createLocationAndRadioInformationNoPositionValue(final int aWatchNo, final int locationPosition) {
        byte[] locationAndRadioInformationValue = new byte[19];
        Arrays.fill(locationAndRadioInformationValue, (byte)0x00);

        int offset = 0;
        locationAndRadioInformationValue[offset] = (byte)(aWatchNo & 0xff);
        offset += 1;

        // The reason code goes in the upper 4 bits. Code 1 (no location) gives 0x10, code 3 (tzlib
        // failed) gives 0x30, and code 0 (city not WT_APP) gives 0x00. Codes above 15 lose their
        // high bits.
        locationAndRadioInformationValue[offset] = (byte)((locationPosition << 4) & 0xff);
        // 17bytes null

        return locationAndRadioInformationValue;
    }

    /**
     * Returns null for a null cache. Only the low byte of the watch number is used as the key.
     */
    private static byte[] getLocationAndRadioInformationCache(RemoteValueCache aCache, int aWatchNo) {
        if (aCache == null) {
            return null;
        }
        return aCache.getLocationAndRadioInformationValue((byte)(aWatchNo & 0xff));
    }

    /**
     * Overwrites byte 0 only. Nothing happens for a null or empty array.
     */
    private static void setLocationAndRadioInformationWatchNo(byte[] aLocationAndRadioInformationValue, int aWatchNo) {
        if (aLocationAndRadioInformationValue != null && aLocationAndRadioInformationValue.length > 0) {
            aLocationAndRadioInformationValue[0] = (byte) (aWatchNo & 0xff);
        }
    }

    /**
     * The offset matches the "has position" layout: latitude starts at byte 2. Returns 0.0 for a
     * null array or one of 10 bytes or fewer.
     */
    private static double getLocationAndRadioInformationLatitude(byte[] aLocationAndRadioInformationValue) {
        if (aLocationAndRadioInformationValue != null && 10 < aLocationAndRadioInformationValue.length) {
            double latitude = ByteBuffer.wrap(aLocationAndRadioInformationValue, 2, 8).order(ByteOrder.BIG_ENDIAN)
                    .getDouble();
            return latitude;
        } else {
            return 0.0;
        }
    }

    /**
     * Longitude starts at byte 10. Returns 0.0 for a null array or one shorter than 19 bytes.
     */
    private static double getLocationAndRadioInformationLongitude(byte[] aLocationAndRadioInformationValue) {
        if (aLocationAndRadioInformationValue != null && 18 < aLocationAndRadioInformationValue.length) {
            double longitude = ByteBuffer.wrap(aLocationAndRadioInformationValue, 10, 8).order(ByteOrder.BIG_ENDIAN)
                    .getDouble();
            return longitude;
        } else {
            return 0.0;
        }
    }

    /**
     * <p>
     * 5427型 用 HT都市情報取得
     */
    public static DSTCityInfo getHTDSTCityInfoOn5427(RemoteValueCache aCache, boolean aDefault) {
        byte[] value = getDstWatchStateValue(aCache);
        if (value == null) {
            return null;
        }
        Log.d(Log.Tag.OTHER, "getHTDSTCityInfoOn5427() value=" + CasioLibUtil.toHexString(value));
        // In the 5427 layout the home-time side uses byte 0 for the watch number and byte 2 for
        // the DST state. The world-time side uses bytes 1 and 3.
        int aWatchNo = getDstWatchStateWatchNo(value, 0);
        boolean aAutoValue = isDstWatchStateDstStateAuto(value, 2, aDefault);
        boolean aDstOnValue = isDstWatchStateDstStateDstOn(value, 2);
        int index;
        // Watch numbers up to 40 take the city number at offset 4; higher numbers take it at
        // offset 6.
        if (aWatchNo <= 40) {
            index = 4;
        } else {
            index = 6;
        }
        int aHTCityNo = getDstWatchStateCityNo(value, index);
        CityInfo aCityInfo = getCityInfo(aHTCityNo);
        aCityInfo = updateCityInfoOnExtraData(aCache, aCityInfo, aWatchNo, aHTCityNo);
        DSTCityInfo result = new DSTCityInfo(aCityInfo, aAutoValue, aDstOnValue );
        return result;
    }

    /**
     * <p>
     * 5427型 用 WT都市情報取得
     */
    public static DSTCityInfo getWTDSTCityInfoOn5427(RemoteValueCache aCache, boolean aDefault) {
        byte[] value = getDstWatchStateValue(aCache);
        if (value == null) {
            return null;
        }
        Log.d(Log.Tag.OTHER, "getWTDSTCityInfoOn5427() value=" + CasioLibUtil.toHexString(value));
        int aWatchNo = getDstWatchStateWatchNo(value, 1);
        boolean aAutoValue = isDstWatchStateDstStateAuto(value, 3, aDefault);
        boolean aDstOnValue = isDstWatchStateDstStateDstOn(value, 3);
        // World-time city numbers sit two bytes apart: the current entry at 8, the first set entry
        // at 10 and the second at 12.
        int index = 8;
        // 現在entry
        int aWtCurrentCityNo = getDstWatchStateCityNo(value, index);

        // 設定済み1entry
        int aWtCity1No = getDstWatchStateCityNo(value, index + 2);
        // 設定済み2entry
        int aWtCity2No = getDstWatchStateCityNo(value, index + 4);

        int aWtCityNo;
        // Watch numbers up to 40 use the current entry. 42 uses the entry at 10, and any other
        // number above 40 uses the entry at 12.
        if (aWatchNo <= 40) {
            aWtCityNo = aWtCurrentCityNo;
        } else {
            // watchNo に応じたWT都市を使う.
            if (aWatchNo == 42) {
                aWtCityNo = aWtCity1No;
            } else {
                aWtCityNo = aWtCity2No;
            }
        }
        CityInfo aCityInfo = getCityInfo(aWtCityNo);
        aCityInfo = updateCityInfoOnExtraData(aCache, aCityInfo, aWatchNo, aWtCityNo);
        DSTCityInfo result = new DSTCityInfo(aCityInfo, aAutoValue, aDstOnValue);
        return result;
    }

    /**
     * <p>
     * 5429型 用 HT都市情報取得
     */
    public static DSTCityInfo getHTDSTCityInfoOn5429(RemoteValueCache aCache, boolean aDefault) {
        // The 5429 home-time reader uses cached entry 0, while the 5429 world-time reader below
        // reads the characteristic value directly.
        byte[] value = getDstWatchStateValue(aCache, 0);
        if (value == null) {
            return null;
        }
        Log.d(Log.Tag.OTHER, "getHTDSTCityInfoOn5429() value=" + CasioLibUtil.toHexString(value));
        int aWatchNo = getDstWatchStateWatchNo(value, 0);
        boolean aAutoValue = isDstWatchStateDstStateAuto(value, 2, aDefault);
        boolean aDstOnValue = isDstWatchStateDstStateDstOn(value, 2);
        int index = 4;
        int aHTCityNo = getDstWatchStateCityNo(value, index);
        CityInfo aCityInfo = getCityInfo(aHTCityNo);
        aCityInfo = updateCityInfoOnExtraData(aCache, aCityInfo, aWatchNo, aHTCityNo);
        DSTCityInfo result = new DSTCityInfo(aCityInfo, aAutoValue, aDstOnValue );
        return result;
    }

    /**
     * <p>
     * 5429型 用 WT都市情報取得
     */
    public static DSTCityInfo getWTDSTCityInfoOn5429(RemoteValueCache aCache, boolean aDefault) {
        byte[] value = getDstWatchStateValue(aCache);
        if (value == null) {
            return null;
        }
        Log.d(Log.Tag.OTHER, "getWTDSTCityInfoOn5429() value=" + CasioLibUtil.toHexString(value));
        int aWatchNo = getDstWatchStateWatchNo(value, 1);
        boolean aAutoValue = isDstWatchStateDstStateAuto(value, 3, aDefault);
        boolean aDstOnValue = isDstWatchStateDstStateDstOn(value, 3);
        int index = 6;
        // 設定済みentry
        int aWtCityNo = getDstWatchStateCityNo(value, index);
        CityInfo aCityInfo = getCityInfo(aWtCityNo);
        aCityInfo = updateCityInfoOnExtraData(aCache, aCityInfo, aWatchNo, aWtCityNo);
        DSTCityInfo result = new DSTCityInfo(aCityInfo, aAutoValue, aDstOnValue);
        return result;
    }

    /**
     * <p>
     * 5都市 用 WT都市情報取得
     */
    public static DSTCityInfo getWTDSTCityInfo5City(int cityNum, RemoteValueCache aCache, boolean aDefault) {
        // Each cached entry holds two cities: cityNum 0/1 read entry 0, 2/3 read entry 2 and 4/5
        // read entry 4. Any other cityNum returns null.
        byte[] value = null;
        switch (cityNum) {
        case 0:
        case 1:
            value = getDstWatchStateValue(aCache, 0);
            break;
        case 2:
        case 3:
            value = getDstWatchStateValue(aCache, 2);
            break;
        case 4:
        case 5:
            value = getDstWatchStateValue(aCache, 4);
            break;
        default:
            return null;
        }
        if (value == null) {
            return null;
        }
        // 偶数の cityNum は entry の前半、奇数は後半を読む
        boolean isEvenCityNum = cityNum == 0 || cityNum == 2 || cityNum == 4;

        Log.d(Log.Tag.OTHER, "getWTDSTCityInfo5City() cityNum=" + cityNum + ", value="
                + CasioLibUtil.toHexString(value));
        // Even cityNum values read watch number byte 0, state byte 2 and the city at offset 4. Odd
        // values read byte 1, byte 3 and offset 6. For example, cityNum 3 reads entry 2 at bytes 1
        // and 3 and offset 6.
        int aWatchNo = getDstWatchStateWatchNo(value, !isEvenCityNum ? 1 : 0);
        boolean aAutoValue = isDstWatchStateDstStateAuto(value, !isEvenCityNum ? 3 : 2, aDefault);
        boolean aDstOnValue = isDstWatchStateDstStateDstOn(value, !isEvenCityNum ? 3 : 2);
        int index = isEvenCityNum ? 4 : 6;
        int aWtCityNo = getDstWatchStateCityNo(value, index);
        CityInfo aCityInfo = getCityInfo(aWtCityNo);
        aCityInfo = updateCityInfoOnExtraData(aCache, aCityInfo, aWatchNo, aWtCityNo);
        DSTCityInfo result = new DSTCityInfo(aCityInfo, aAutoValue, aDstOnValue);
        return result;
    }

    /**
     * Returns null for a null cache. Otherwise returns the raw DST watch state characteristic
     * value from the cache.
     */
    private static byte[] getDstWatchStateValue(RemoteValueCache aCache) {
        if (aCache == null) {
            return null;
        }
        return aCache.get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                BleConstants.GattUuid.CASIO_DST_WATCH_STATE);
    }

    /**
     * The entry number is narrowed to a byte before the lookup, and a null cache gives null.
     */
    private static byte[] getDstWatchStateValue(RemoteValueCache aCache, int entryNo) {
        if (aCache == null) {
            return null;
        }
        return aCache.getDstWatchStateValue((byte) entryNo);
    }

    /**
     * The city number passed on is taken from cityInfo itself.
     */
    private static CityInfo updateCityInfoOnExtraData(RemoteValueCache cache, CityInfo cityInfo, int watchNo) {
        return updateCityInfoOnExtraData(cache, cityInfo, watchNo, cityInfo.getCityNo());
    }
}
