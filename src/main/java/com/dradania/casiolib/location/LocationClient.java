/*
 * Gets one device location for a caller, either as the newest cached fix from the enabled
 * providers or by a live request that tries the network provider first and falls back to GPS.
 * loadLocation starts a network request and posts a timeout task on the shared Handler. A null
 * network result, a disabled provider or a timeout then starts a GPS request with its own timeout.
 * In each stage the location listener removes the pending timeout, and the timeout removes the
 * listener's updates. Callbacks arrive on the Handler's Looper, and null always means no location.
 */
package com.dradania.casiolib.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LocationClient {

    private static final String CLASS_NAME = "LocationClient";

    private final Context mContext;
    private final LocationManager mLocationManager;
    /**
     * Runs the timeout tasks and supplies the Looper on which location updates are delivered, so
     * listener callbacks and timeouts share one thread.
     */
    private final Handler mHandler;

    /**
     * Receives the result of a request; a null argument means the stage that ended found no
     * location.
     */
    public interface IOnGpsLoadListener {
        void onLoad(Location aLocation);
    }

    /**
     * The caller owns the Handler, and its Looper must be running for updates and timeouts to
     * fire.
     */
    public LocationClient(Context aContext, Handler aHandler) {
        mContext = aContext;
        mLocationManager = (LocationManager) aContext.getSystemService(Context.LOCATION_SERVICE);
        mHandler = aHandler;
    }

    /**
     * ネットワークで位置情報を取得し、取得できない場合はGPSで取得する
     * aNWTimeout ネットワークの位置情報取得のタイムアウト(ミリ秒)
     */
    public void loadLocation(final IOnGpsLoadListener aListener, final long aNWTimeout, final long aGPSTimeout) {
        // Without a LocationManager the caller gets null at once, and no request or timeout is
        // started.
        if (mLocationManager == null) {
            aListener.onLoad(null);
            return;
        }
        Log.d(Log.Tag.OTHER, CLASS_NAME + " loadLocation Start!");
        // A null network result covers denied permission and a disabled provider, and a timeout
        // also leads to GPS. If permission is denied, the GPS stage fails the same check and
        // reports null as well.
        startNetworkLocation(new IOnGpsLoadListener() {
                                 @Override
                                 public void onLoad(Location aLocation) {
                                     Log.d(Log.Tag.OTHER, CLASS_NAME + " startNetworkLocation() onLoad aLocation=" + aLocation);
                                     if (aLocation == null) {
                                         startGPSLocation(aListener, aGPSTimeout);
                                         return;
                                     }
                                     aListener.onLoad(aLocation);
                                 }
                             }, new LocationTimeoutTask() {
                                 @Override
                                 protected void onTimeout() {
                                     Log.d(Log.Tag.OTHER, CLASS_NAME + " startNetworkLocation() onTimeout()");
                                     startGPSLocation(aListener, aGPSTimeout);
                                 }
                             },
                aNWTimeout);
    }

    /**
     * Either fine or coarse permission is enough for every request made here.
     */
    private static boolean checkSelfPermission(Context aContext) {
        return ContextCompat.checkSelfPermission(aContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(aContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 現在Androidシステム内にキャッシュされている最新の位置情報取得を行う。
     *
     * @return 取得した位置情報(期限切れもしくは何も取得できない場合にnull)
     */
    public static Location getLastKnownLocation(Context aContext, long aExpiredTimeMil){
        LocationManager lLocationManager = (LocationManager) aContext.getSystemService(Context.LOCATION_SERVICE);
        if (lLocationManager == null) {
            return null;
        }
        return getLastKnownLocation(aContext, lLocationManager, aExpiredTimeMil);
    }

    private static Location getLastKnownLocation(Context aContext, LocationManager aLocationManager, long aExpiredTimeMil) {
        Log.d(Log.Tag.OTHER, CLASS_NAME + " getLastKnownLocation() aExpiredTimeMil=" + aExpiredTimeMil);
        if (!checkSelfPermission(aContext)) {
            Log.d(Log.Tag.OTHER, CLASS_NAME + " getLastKnownLocation permission is denied.");
            return null;
        }

        // Only enabled providers are asked, and a provider with no cached fix is skipped.
        List<String> lProviders = aLocationManager.getProviders(true);
        List<Location> lLocations = new ArrayList<>();
        for (String lProvider : lProviders) {
            Location lLocation = aLocationManager.getLastKnownLocation(lProvider);
            Log.d(Log.Tag.OTHER, CLASS_NAME + " getLastKnownLocation(" + lProvider + ")=" + lLocation);
            if (lLocation == null) {
                continue;
            }
            lLocations.add(lLocation);
        }

        Location lLatestLocation = null;
        if (!lLocations.isEmpty()) {
            // 取得時刻の新しい順に並べる
            Collections.sort(lLocations, new Comparator<Location>() {
                @Override
                public int compare(Location aOpen, Location aClose) {
                    long lOpen = aOpen.getElapsedRealtimeNanos();
                    long lClose = aClose.getElapsedRealtimeNanos();
                    if(lOpen < lClose) {
                        return 1; // 降順
                    } else if(lOpen == lClose) {
                        return 0;
                    }
                    return -1;
                }
            });
            long lNowElapsedRealTimeNanos = SystemClock.elapsedRealtimeNanos();
            // Only logs the age in seconds of each candidate; the choice is made after the loop.
            for (Location lLocation : lLocations) {
                long lPassedElapsedRealTimeNanos = lNowElapsedRealTimeNanos - lLocation.getElapsedRealtimeNanos();
                Log.d(Log.Tag.OTHER, CLASS_NAME + " provider=" + lLocation.getProvider()
                        + ", locPassedTime=" + TimeUnit.NANOSECONDS.toSeconds(lPassedElapsedRealTimeNanos));
            }
            lLatestLocation = lLocations.get(0);
        }

        if (lLatestLocation == null) {
            Log.d(Log.Tag.OTHER, CLASS_NAME + " Cached location not found.");
            return lLatestLocation;
        }

        // 最新の位置情報を取得してからの経過時間(ミリ秒)を求める
        long lLatestMillis = TimeUnit.NANOSECONDS.toMillis(lLatestLocation.getElapsedRealtimeNanos());

        long lElapsedRealtime = SystemClock.elapsedRealtime(); // 時間の単位は millisec
        long diffMill = lElapsedRealtime - lLatestMillis;

        Log.d(Log.Tag.OTHER, CLASS_NAME + " Cached location provider=" + lLatestLocation.getProvider()
                + " time=" + lLatestLocation.getTime()
                + " elapsedDiffMill=" + diffMill
        );

        // A negative age would place the fix after the current time and is rejected. With
        // aExpiredTimeMil = 60000, a fix taken 90000 ms ago gives diffMill 90000 > 60000, so the
        // method returns null, while 30000 passes.
        if(diffMill < 0L || diffMill > aExpiredTimeMil) {
            Log.d(Log.Tag.OTHER, CLASS_NAME + " Cached location invalid");
            return null;
        }
        return lLatestLocation;
    }

    /**
     * Pairs a Handler-posted timeout with the listener it must unregister. The listener is set
     * before the task is posted.
     */
    private abstract class LocationTimeoutTask implements Runnable {
        protected IOnGpsLoadListener mGpsLoadListener;
        private LocationListener mLocationListener;

        public final void setLocationListenerAndCallback(LocationListener aLocationListener, IOnGpsLoadListener aGpsLoadListener){
            mLocationListener = aLocationListener;
            mGpsLoadListener = aGpsLoadListener;
        }
        @Override
        public final void run() {
            Log.d(Log.Tag.OTHER, CLASS_NAME + "#run()");
            mLocationManager.removeUpdates(mLocationListener);
            onTimeout();
        }

        protected abstract void onTimeout();
    }

    /**
     * Reports null at once when permission is missing, and otherwise reports the first network
     * fix, null on provider disable, or hands off to aTimeoutTask after aTimeout milliseconds.
     */
    private void startNetworkLocation(final IOnGpsLoadListener aGpsLoadListener, final LocationTimeoutTask aTimeoutTask, long aTimeout) {
        Log.d(Log.Tag.OTHER, CLASS_NAME + " startNetworkLocation() Start! aTimeout=" + aTimeout);
        if(!checkSelfPermission(mContext)) {
            Log.d(Log.Tag.OTHER, CLASS_NAME + " startNetworkLocation permission is denied.");
            aGpsLoadListener.onLoad(null);
            return;
        }
        {
            // Only logs the provider state. A disabled provider still gets a request, and the
            // result then comes from onProviderDisabled or the timeout.
            boolean providerEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            Log.d(Log.Tag.OTHER, CLASS_NAME + " providerEnabled=" + providerEnabled);
        }

        LocationListener lLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location aLocation) {
                Log.d(Log.Tag.OTHER, CLASS_NAME + " LocationListener[NW]|onLocationChanged");

                // Removes the timeout before reporting, so the GPS fallback does not also start
                // for this request.
                mHandler.removeCallbacks(aTimeoutTask);
                // Unregisters after the first fix because one location is all the caller needs.
                mLocationManager.removeUpdates(this);

                aGpsLoadListener.onLoad(aLocation);
            }
            @Override
            public void onStatusChanged(String aProvider, int aStatus, Bundle aExtras) {
                Log.d(Log.Tag.OTHER, CLASS_NAME + " LocationListener[NW]|onStatusChanged");
            }
            @Override
            public void onProviderEnabled(String aProvider) {
                Log.d(Log.Tag.OTHER, CLASS_NAME + " LocationListener[NW]|onProviderEnabled");
            }
            @Override
            public void onProviderDisabled(String aProvider) {
                Log.d(Log.Tag.OTHER, CLASS_NAME + " LocationListener[NW]|onProviderDisabled");
                mHandler.removeCallbacks(aTimeoutTask);
                mLocationManager.removeUpdates(this);

                // Null makes loadLocation fall back to GPS.
                aGpsLoadListener.onLoad(null);
            }
        };
        aTimeoutTask.setLocationListenerAndCallback(lLocationListener,  aGpsLoadListener);

        // Asks for updates at most once per second with no minimum distance, so the first fix is
        // reported however small the movement.
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                1000, // 1 sec
                0, lLocationListener, mHandler.getLooper());
        // Posted after the request is registered, so the timeout always has a listener to remove.
        mHandler.postDelayed(aTimeoutTask, aTimeout);
    }

    /**
     * Final stage: the caller gets the first GPS fix, or null on a missing provider, denied
     * permission, provider disable or timeout.
     */
    private void startGPSLocation(final IOnGpsLoadListener aGpsLoadListener, long aTimeout) {
        Log.d(Log.Tag.OTHER, CLASS_NAME + " startGPSLocation() Start! aTimeout=" + aTimeout);

        // getAllProviders also includes disabled providers, so this only checks that the device
        // has GPS. A disabled GPS is handled by the listener or the timeout.
        if (mLocationManager == null || !mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            Log.d(Log.Tag.OTHER, "GPS provider is not available");
            aGpsLoadListener.onLoad(null);
            return;
        }
        if(!checkSelfPermission(mContext)) {
            Log.d(Log.Tag.OTHER, CLASS_NAME + " startGPSLocation permission is denied.");
            aGpsLoadListener.onLoad(null);
            return;
        }
        {
            boolean providerEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            Log.d(Log.Tag.OTHER, CLASS_NAME + " providerEnabled=" + providerEnabled);
        }

        // GPS timeout ends the whole lookup with null; there is no further fallback.
        LocationTimeoutTask lTimeoutTask = new LocationTimeoutTask(){
            @Override
            protected void onTimeout() {
                Log.d(Log.Tag.OTHER, CLASS_NAME + " startGPSLocation() onTimeout!");
                aGpsLoadListener.onLoad(null);
            }
        };
        LocationListener lLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location aLocation) {
                Log.d(Log.Tag.OTHER, CLASS_NAME + " LocationListener[GPS]|onLocationChanged");

                // Cancels the timeout so the caller does not also receive a null after this fix.
                mHandler.removeCallbacks(lTimeoutTask);
                mLocationManager.removeUpdates(this);
                aGpsLoadListener.onLoad(aLocation);
            }
            @Override
            public void onStatusChanged(String aProvider, int aStatus, Bundle aExtras) {
                Log.d(Log.Tag.OTHER, CLASS_NAME + " LocationListener[GPS]|onStatusChanged");
            }
            @Override
            public void onProviderEnabled(String aProvider) {
                Log.d(Log.Tag.OTHER, CLASS_NAME + " LocationListener[GPS]|onProviderEnabled");
            }
            @Override
            public void onProviderDisabled(String aProvider) {
                Log.d(Log.Tag.OTHER, CLASS_NAME + " LocationListener[GPS]|onProviderDisabled");
                mHandler.removeCallbacks(lTimeoutTask);
                mLocationManager.removeUpdates(this);
                aGpsLoadListener.onLoad(null);
            }
        };

        lTimeoutTask.setLocationListenerAndCallback(lLocationListener,  aGpsLoadListener);

        // Same one-second, zero-distance request as the network stage, delivered on the Handler's
        // Looper.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                1000, // 1 sec
                0, lLocationListener, mHandler.getLooper());
        mHandler.postDelayed(lTimeoutTask, aTimeout);
    }
}
