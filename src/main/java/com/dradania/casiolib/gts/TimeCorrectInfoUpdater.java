package com.dradania.casiolib.gts;

import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.co.dradania.tzlibandroid.TzLibApi;

/**
 * Updates TimeCorrectInfo in one go: the phone's location (GpsClient, use GTS), the corrected
 * clock from a GPS fix, and the GTS city from the time zone library at that location, or from the
 * OS time zone where the library agrees with it or has no answer.
 */
public class TimeCorrectInfoUpdater {

    /** Told on the caller's Handler when an update finished or was skipped. */
    public interface IOnLoadListener {

        /** The outcome of an update. */
        class Result {
            private final boolean mUnknownTimeZone;
            private final boolean mTimezoneChanged;

            public Result(boolean aUnknownTimeZone, boolean aTimezoneChanged) {
                mUnknownTimeZone = aUnknownTimeZone;
                mTimezoneChanged = aTimezoneChanged;
            }

            /** @return true when no city supports the time zone found */
            public boolean isUnknownTimeZone() {
                return mUnknownTimeZone;
            }

            /** @return true when the GTS city's time zone differs from the one before the update */
            public boolean isTimezoneChanged() {
                return mTimezoneChanged;
            }
        }

        void onLoad(Result aResult);

        void onSkipped();

        GTSClock.UpdateReason getUpdateReason();
    }

    /** A GPS fix older than this does not correct the clock. */
    private static final long GPS_TIME_VALID_NANOS = TimeUnit.MINUTES.toNanos(1);

    private final GattClientService mService;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private boolean mGlobalTimeSyncTestEnabled;

    public TimeCorrectInfoUpdater(GattClientService aService) {
        mService = aService;
    }

    public void setGlobalTimeSyncTestEnabled(boolean aEnabled) {
        mGlobalTimeSyncTestEnabled = aEnabled;
    }

    /** Starts the update; the listener is called on the handler's thread. */
    public void requestUpdateAll(final IOnLoadListener aListener, final Handler aHandler) {
        TimeCorrectInfo.getInstance().addFlowLog("requestUpdateAll reason=" + aListener.getUpdateReason()
            + ", test=" + mGlobalTimeSyncTestEnabled);
        GpsClient gpsClient = new GpsClient(mService, aHandler, GpsClient.UseType.GTS);
        Location cached = GpsClient.getLastKnownLocation(mService, GpsClient.UseType.GTS);
        gpsClient.loadLocation(new GpsClient.IOnGpsLoadListener() {
            @Override
            public void onLoad(final Location aLocationOrNull) {
                if (mExecutor.isShutdown()) {
                    return;
                }
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final IOnLoadListener.Result result = update(aLocationOrNull);
                        aHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                aListener.onLoad(result);
                            }
                        });
                    }
                });
            }
        }, cached);
    }

    /** Applies a location (or none) to TimeCorrectInfo and tells what changed. */
    IOnLoadListener.Result update(Location aLocationOrNull) {
        TimeCorrectInfo info = TimeCorrectInfo.getInstance();
        CityInfo before = info.getCityInfo();

        if (aLocationOrNull != null && LocationManager.GPS_PROVIDER.equals(aLocationOrNull.getProvider())) {
            long age = SystemClock.elapsedRealtimeNanos() - aLocationOrNull.getElapsedRealtimeNanos();
            if (age >= 0 && age <= GPS_TIME_VALID_NANOS) {
                long deviceNow = TimeCorrectInfo.getDeviceCurrentTimeMillis();
                info.setCorrectTime(TimeCorrectInfo.GtsTime.TimeProvider.GPS,
                    aLocationOrNull.getTime() + TimeUnit.NANOSECONDS.toMillis(age), deviceNow);
            }
        }

        TimeZone osTimeZone = TimeZone.getDefault();
        CityInfo city = null;
        boolean byOsTimezone = true;
        boolean failed = true;
        if (aLocationOrNull != null) {
            double lat = aLocationOrNull.getLatitude();
            double lng = aLocationOrNull.getLongitude();
            TzLibApi.TzInfo tzInfo = TzLibApi.getInstance().getTzInfo(lat, lng, info.currentCalendarUTC());
            info.addFlowLog("TzLib success=" + tzInfo.isSuccess + ", tzMin=" + tzInfo.timezoneCorrectMin);
            if (tzInfo.isSuccess) {
                failed = false;
                int osMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(osTimeZone.getRawOffset());
                if (tzInfo.timezoneCorrectMin != osMinutes) {
                    city = CityInfo.createCityInfoFromTzLib(null, lat, lng,
                        DstIdData.load(mService, CasioLibUtil.DeviceType.GPW_2000));
                    byOsTimezone = (city == null);
                }
            }
        } else {
            info.addFlowLog("No location.");
        }
        if (city == null) {
            city = DstWatchStateValuesCreator.getHTCityInfo(osTimeZone);
        }
        info.setCityInfo(city, byOsTimezone);
        info.setTzDSTUpdateFailed(failed);

        boolean unknown = (city == null) || (city.getCityNo() == DstWatchStateValuesCreator.CITY_NO_UNSUPPORT);
        boolean changed = (before != null) && (city != null)
            && (!TextUtils.equals(before.getTimeZoneId(), city.getTimeZoneId())
                || before.getTimeZone(null) != city.getTimeZone(null));
        Log.d(Log.Tag.GTS, "update city=" + ((city != null) ? city.getTimeZoneId() : null)
            + ", byOs=" + byOsTimezone + ", failed=" + failed + ", unknown=" + unknown + ", changed=" + changed);
        return new IOnLoadListener.Result(unknown, changed);
    }

    public void close() {
        mExecutor.shutdownNow();
    }
}
