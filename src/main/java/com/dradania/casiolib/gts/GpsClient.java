/*
 * Obtains one device location and hands it to a callback, trying a reusable earlier fix first,
 * then the network provider, then GPS. loadLocation reuses a caller-supplied fix that is up to ten
 * minutes old. Otherwise it asks the network provider for 5 s and falls back to GPS for up to 180
 * s, and a GPS timeout reports null. loadLocationForLocationAndRadioInformation returns the newest
 * last-known fix if it is under 30 minutes old and may store it in CasioLibPrefs. Otherwise it
 * makes two network attempts, answers the caller once and starts a GPS request whose result is
 * ignored. Location callbacks and timeout tasks both run on the given Handler's looper, so they
 * never run at the same time.
 */
package com.dradania.casiolib.gts;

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

import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteTxPowerService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.OneTimeRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Gpsから現在地を取得
 */
public class GpsClient {
    private static final long TZ_PASS_TIME_LIMIT = TimeUnit.SECONDS.toNanos(10 * 60);

    /**
     * Wait for a network fix in the loadLocation path before switching to GPS, in milliseconds
     * (5000) because it is used as a Handler delay.
     */
    private static final long Network_MES_TimeOUT = TimeUnit.SECONDS.toMillis(5);
    /**
     * Wait for a GPS fix, 180000 ms; after it the GPS listener is removed and the callback
     * receives null.
     */
    private static final long GPS_MES_TimeOUT = TimeUnit.SECONDS.toMillis(180);
    /**
     * Maximum age of a caller-supplied location that loadLocation reuses, 600 s. It is held in
     * nanoseconds because it is compared with differences of elapsedRealtimeNanos.
     */
    private static final long LOC_PASS_TIME_LIMIT = TimeUnit.SECONDS.toNanos(10 * 60);

    final private Context mContext;
    final private LocationManager mLocationManager;
    /**
     * Its looper receives every location callback and runs every timeout task. This lets a
     * listener cancel its pending timeout with removeCallbacks without racing it.
     */
    final private Handler mHandler;
    final private UseType mUseType;

    /**
     * Selects the log tag. GTS also appends each step to the TimeCorrectInfo flow log, while OTHER
     * drops flow lines.
     */
    public static enum UseType {
        GTS {
            @Override
            void log(String aMessage) {
                Log.d(Log.Tag.GTS, aMessage);
            }

            @Override
            void addFlowLog(String aMessage) {
                TimeCorrectInfo.getInstance().addFlowLog(aMessage);
            }
        },
        OTHER {
            @Override
            void log(String aMessage) {
                Log.d(Log.Tag.OTHER, aMessage);
            }

            @Override
            void addFlowLog(String aMessage) {
                // 何もしない。
            }
        };

        abstract void log(String aMessage);
        abstract void addFlowLog(String aMessage);
    }

    /**
     * Receives the outcome of a load. Null means no fix, because permission was missing, the
     * provider was absent or disabled, or the wait timed out.
     */
    public static interface IOnGpsLoadListener {
        void onLoad(Location aLocationOrNull);
    }

    /**
     * 位置情報 コンストラクタ
     *
     * @param aContext
     */
    public GpsClient(Context aContext, Handler aHandler, UseType aUseType) {
        mContext = aContext;
        // getSystemService can return null, so each public load method checks this field and
        // reports null.
        mLocationManager = (LocationManager) aContext.getSystemService(Context.LOCATION_SERVICE);
        mHandler = aHandler;
        mUseType = aUseType;
    }

    /**
     * GPSロケーションをロードする（リスナ方式）
     */
    public void loadLocation(final IOnGpsLoadListener aGpsLoadListener,
            Location aCachedLocationOrNull) {

        // With no LocationManager the listener is called synchronously with null and no request is
        // made.
        if (mLocationManager == null) {
            aGpsLoadListener.onLoad(null);
            return;
        }

        mUseType.addFlowLog("Location from Cache=" + (aCachedLocationOrNull != null));

        // Cache（インスタンス）に位置情報がない時は新たに取得
        if (aCachedLocationOrNull == null) {
            // A missing cache goes straight to the network-then-GPS chain.
            startNetworkLocation(aGpsLoadListener);
            return;
        }

        // 位置情報の時刻が今回処理で実行時刻と十分に新しい場合は、流用する
        long locPassedTime = SystemClock.elapsedRealtimeNanos()
                - aCachedLocationOrNull.getElapsedRealtimeNanos();

        mUseType.addFlowLog("check locPassedTime="
                + TimeUnit.NANOSECONDS.toSeconds(locPassedTime));

        // 10分以内の場合、CacheLocationを再利用する
        if (locPassedTime <= LOC_PASS_TIME_LIMIT) {
            aGpsLoadListener.onLoad(aCachedLocationOrNull);
            return;
        }

        startNetworkLocation(aGpsLoadListener);
    }

    /**
     * Answers the listener exactly once, from a recent last-known fix or from a network attempt.
     * It may also update the stored location and timestamp in CasioLibPrefs and start a GPS
     * request whose result is ignored.
     */
    public void loadLocationForLocationAndRadioInformation(final GattClientService aService, final ConnectWatchClient aConnectWatchClient, final IOnGpsLoadListener listener) {
        if (mLocationManager == null) {
            listener.onLoad(null);
            return;
        }

        mUseType.log("loadLocationForLocationAndRadioInformation()");

        // The newest last-known fix across enabled providers, or null without permission or fixes.
        Location lastKnownLocation = getLastKnownLocation(aService, mLocationManager, mUseType);

        if(lastKnownLocation != null) {
            long locPassedTime = SystemClock.elapsedRealtimeNanos()
                    - lastKnownLocation.getElapsedRealtimeNanos();

            mUseType.log("check locPassedTime="
                    + TimeUnit.NANOSECONDS.toSeconds(locPassedTime));

            // lastKnownLocationを取得した時間から30分以内の場合は、lastKnownLocationを返す
            if(locPassedTime < TimeUnit.MINUTES.toNanos(30)) {
                mUseType.log("return lastKnownLocation");
                listener.onLoad(lastKnownLocation);
                return;
            }

            // lastKnownLocationの取得時刻とキャッシュしているLocationの取得時刻を比較し、lastKnownLocationの方が新しければキャッシュを更新
            long nowTime = TimeCorrectInfo.getInstance().currentTimeMillis();
            // Converts the fix's age into a wall-clock time using the corrected current time. With
            // now at 10,000,000 ms and an age of 2,400 s, getLocationTime is 7,600,000 ms.
            long getLocationTime = nowTime - TimeUnit.NANOSECONDS.toMillis(locPassedTime);
            long cachedLocationTime = CasioLibPrefs.getTimestampForHTLocationAndRadioInformation(aService);
            float timeDiff = (getLocationTime - cachedLocationTime) / 1000.0f;
            mUseType.log("last known and cache location time diff=" + timeDiff);
            // The stored location is replaced when the stored timestamp lies after now, or when it
            // is older than this fix.
            if (nowTime < cachedLocationTime || cachedLocationTime < getLocationTime) {
                mUseType.log("Update location cache. time diff=" + timeDiff);
                CasioLibPrefs.setLocationForHTLocationAndRadioInformation(aService, lastKnownLocation);
                CasioLibPrefs.setTimestampForHTLocationAndRadioInformation(aService, getLocationTime);
            }
        }


        // Passes the network result to the caller unchanged. Only when it is null does it also
        // start a GPS request, whose result is discarded.
        final IOnGpsLoadListener listsnerForGet = new IOnGpsLoadListener() {
            @Override
            public void onLoad(Location location) {

                listener.onLoad(location);   // リクエスト元のリクエストには即座に返す

                // locationが取得できなかった場合はGPSも使用
                if (location == null) {
                    mUseType.log("loadLocationForLocationAndRadioInformation() cannnot get Location from Network.");
                    startGPSLocation(new IOnGpsLoadListener() {
                        @Override
                        public void onLoad(Location location) {
                            // 結果は使用しない
                        }
                    });
                }
            }
        };

        mUseType.log("Start to get Location from Network on first.");
        // First network attempt, 3000 ms. On timeout listsnerForGet is not called; the caller is
        // answered later through onSecondNetworkLoadListener.
        startNetworkLocation(listsnerForGet, new LocationTimeoutTask() {
            @Override
            protected void onTimeout() {
                mUseType.log("loadLocationForLocationAndRadioInformation() timeout on first get Location from Network.");

                // Started below. Its completion callback also answers the caller, so whichever of
                // it or the second network attempt finishes first decides the result.
                final RemoteTxPowerService.TxPowerReader txPowerReader = new RemoteTxPowerService.TxPowerReader(
                        aService, aConnectWatchClient, 1000, 10);

                final IOnGpsLoadListener onSecondNetworkLoadListener = new IOnGpsLoadListener() {
                    // Only the first of three callers gets through: the second network fix, its 15
                    // s timeout, and the tx-power callback. That first caller stops the reader,
                    // answers the listener and starts GPS; later calls return immediately.
                    private final AtomicBoolean mFinishOnRun = new AtomicBoolean(false);       // 2重処理対策

                    @Override
                    public void onLoad(final Location location) {

                        // getAndSet makes the check and the claim a single step.
                        if (mFinishOnRun.getAndSet(true)) return;

                        txPowerReader.stopReadTxPower();

                        listener.onLoad(location);   // リクエスト元のリクエストには即座に返す

                        startGPSLocation(new IOnGpsLoadListener() {
                            @Override
                            public void onLoad(Location location) {
                                // 結果は使用しない
                            }
                        });
                    }
                };

                // Second network attempt with a 15000 ms timeout. It is handed to
                // aService.wakeupDozeMode instead of being run here.
                final OneTimeRunnable startNetworkLocationTask = new OneTimeRunnable() {
                    @Override
                    public void runTask() {
                        mUseType.log("Start to get Location from Network on second.");
                        startNetworkLocation(onSecondNetworkLoadListener, new LocationTimeoutTask() {
                            @Override
                            protected void onTimeout() {
                                mUseType.log("loadLocationForLocationAndRadioInformation() timeout to get Location from Network from location manager.");
                                // A timeout reports null, which reaches the caller only if nothing
                                // answered first.
                                onSecondNetworkLoadListener.onLoad(null);
                            }
                        }, 15000);
                    }
                };

                txPowerReader.startReadTxPower(new Runnable() {
                    @Override
                    public void run() {
                        mUseType.log("loadLocationForLocationAndRadioInformation() timeout to get Location from Network from read tx power.");

                        // cancel() is called before answering, so the second network task is not
                        // started after the caller already has its null result.
                        startNetworkLocationTask.cancel();

                        onSecondNetworkLoadListener.onLoad(null);
                    }
                });
                aService.wakeupDozeMode(startNetworkLocationTask);
            }
        }, 3000L);
    }

    // 位置情報の権限（精密または大まかな位置）が許可されているか
    private static boolean checkSelfPermission(Context context) {
        // Either fine or coarse location permission is enough for every request in this class.
        return (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ||
                ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Public entry that looks up its own LocationManager and returns null when the service is
     * unavailable.
     */
    public static Location getLastKnownLocation(Context context, final UseType aUseType) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        return getLastKnownLocation(context, locationManager, aUseType);
    }

    /**
     * Returns the most recent last-known fix among enabled providers, or null if permission is
     * missing or no provider has one.
     */
    private static Location getLastKnownLocation(Context context, LocationManager aLocationManager, final UseType aUseType) {
        aUseType.log("getLastKnownLocation()");
        aUseType.addFlowLog("Start to get Location from Cache.");

        if (!checkSelfPermission(context)) {
            aUseType.log("getLastKnownLocation permission is denied.");
            return null;
        }

        Location location = null;
        // Only enabled providers are asked, and providers returning null are skipped.
        List<String> providerList = aLocationManager.getProviders(true);

        List<Location> locationList = new ArrayList<>();

        for(String provider: providerList) {
            Location tmpLocation = aLocationManager.getLastKnownLocation(provider);

            aUseType.log("getLastKnownLocation(" + provider + ")="+ tmpLocation);

            if (tmpLocation == null) {
                continue;
            }

            locationList.add(tmpLocation);
        }

        if(!locationList.isEmpty()) {

            // 取得したlocationListを新しい順に並び替え
            Collections.sort(locationList, new Comparator<Location>() {
                @Override
                public int compare(Location lhs, Location rhs) {
                    long lLocTime = lhs.getElapsedRealtimeNanos();
                    long rLocTime = rhs.getElapsedRealtimeNanos();

                    if(lLocTime < rLocTime) return 1;
                    else if(lLocTime == rLocTime) return 0;
                    else return -1;
                }
            });

            // 動作確認用
            long now = SystemClock.elapsedRealtimeNanos();
            // These ages are only logged and do not change which fix is chosen.
            for(Location location1: locationList) {
                long locPassedTime = now - location1.getElapsedRealtimeNanos();
                aUseType.log("provider=" + location1.getProvider() + ", locPassedTime=" + TimeUnit.NANOSECONDS.toSeconds(locPassedTime));
            }

            location = locationList.get(0);
        }


        if(location == null) {
            aUseType.addFlowLog("Cached location not found.");
        } else {
            aUseType.addFlowLog("Cached location found from " + location.getProvider());
        }
        return location;
    }

    /**
     * Name    startNetworkLocation
     *  Networkからの位置情報のリクエストを開始（Handlerを利用して指定タイムアウト後にGPS化）
     *
     * @param aGpsLoadListener  コールバック
     */
    private void startNetworkLocation(final IOnGpsLoadListener aGpsLoadListener) {
        // Network result handling: null, for example from a disabled provider, falls back to GPS;
        // a fix is passed through; a timeout also falls back to GPS.
        startNetworkLocation(new IOnGpsLoadListener() {
            @Override
            public void onLoad(Location aLocationOrNull) {
                if (aLocationOrNull == null) {
                    startGPSLocation(aGpsLoadListener);  // Networkからの位置情報が取れない時はGPSへ
                } else {
                    aGpsLoadListener.onLoad(aLocationOrNull);
                }
            }
        }, new LocationTimeoutTask() {
            @Override
            protected void onTimeout() {
                // タイムアウト時はGPSからの位置情報取得へ
                startGPSLocation(aGpsLoadListener);
            }
        }, Network_MES_TimeOUT);
    }

    /**
     * Registers a network listener with a minimum interval of 1000 ms and no distance threshold,
     * then posts aTimeoutTask. The first fix or a disabled-provider event removes both the
     * listener and the timeout before reporting. A missing permission reports null at once and
     * posts no timeout.
     */
    private void startNetworkLocation(final IOnGpsLoadListener aGpsLoadListener, final LocationTimeoutTask aTimeoutTask, long aTimeout) {
        mUseType.log("startNetworkLocation()");
        mUseType.addFlowLog("Start to get location by Network.");

        // Check Permission.
        if (!checkSelfPermission(mContext)) {
            mUseType.log("startNetworkLocation permission is denied.");
            aGpsLoadListener.onLoad(null);
            return;
        }

        // Only logged; the request below is made even when the provider is disabled.
        boolean providerEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        mUseType.log("providerEnabled=" + providerEnabled);

        // LocationListenerの実装
        final LocationListener locationListener = new android.location.LocationListener() {

            @Override
            public void onLocationChanged(Location aLocation) {
                mUseType.log("LocationListener[NW]|onLocationChanged");
                // Removing the timeout first keeps the result from being reported a second time by
                // onTimeout.
                mHandler.removeCallbacks(aTimeoutTask);        // タイムアウト検知用Runnableを削除
                mLocationManager.removeUpdates(this);
                aGpsLoadListener.onLoad(aLocation);
            }

            @Override
            public void onStatusChanged(String aProvider, int aStatus, Bundle extras) {
                mUseType.log("LocationListener[NW]|onStatusChanged");
            }

            @Override
            public void onProviderEnabled(String provider) {
                mUseType.log("LocationListener[NW]|onProviderEnabled");
            }

            @Override
            public void onProviderDisabled(String provider) {
                mUseType.log("LocationListener[NW]|onProviderDisabled");
                mUseType.addFlowLog("Disabled");
                mHandler.removeCallbacks(aTimeoutTask);        // タイムアウト検知用Runnableを削除
                mLocationManager.removeUpdates(this);
                aGpsLoadListener.onLoad(null);
            }
        };

        // This must happen before the timeout is posted, because run() removes exactly this
        // listener.
        aTimeoutTask.setLocationListenerAndCallback(locationListener, aGpsLoadListener);

        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0.0f, locationListener, mHandler.getLooper());
        mHandler.postDelayed(aTimeoutTask, aTimeout);
    }

    /**
     * Timeout base: run() unregisters the paired listener, then hands control to the subclass's
     * onTimeout for a fallback or a null result.
     */
    private abstract class LocationTimeoutTask implements Runnable {

        private LocationListener mLocationListener;
        protected IOnGpsLoadListener mGpsLoadListener;

        public final void setLocationListenerAndCallback(LocationListener aLocationListener, IOnGpsLoadListener aGpsLoadListener) {
            mLocationListener = aLocationListener;
            mGpsLoadListener = aGpsLoadListener;
        }

        @Override
        public final void run() {
            mUseType.log(this.getClass().getSimpleName() + "#run()");
            mUseType.addFlowLog("Timeout.");
            // Unregisters before onTimeout so that a late fix cannot also call the callback.
            mLocationManager.removeUpdates(mLocationListener);
            onTimeout();
        }
        protected abstract void onTimeout();
    }

    /**
     * Name    startGPSLocation
     * 　　G P Sからの位置情報のリクエストを開始（Handlerを利用して指定タイムアウト後にnullを返す）
     *
     * @param aGpsLoadListener  コールバック
     */
    private void startGPSLocation(final IOnGpsLoadListener aGpsLoadListener) {
        mUseType.log("startGPSLocation()");
        mUseType.addFlowLog("Start to get location by GPS.");

        // mLocationManagerまたはGPSプロバイダがない場合は位置情報をnullで通知
        if (mLocationManager == null || !mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            mUseType.log("GPS provider is not available");
            aGpsLoadListener.onLoad(null);
            return;
        }

        // Check Permission.
        if (!checkSelfPermission(mContext)) {
            mUseType.log("startGPSLocation permission is denied.");
            aGpsLoadListener.onLoad(null);
            return;
        }

        boolean providerEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        mUseType.log("providerEnabled=" + providerEnabled);

        // Unlike the network timeout, this one has no further fallback and simply reports null.
        final LocationTimeoutTask timeoutTask = new LocationTimeoutTask() {
            @Override
            protected void onTimeout() {
                // GPSにおいて GPSからの位置情報をnullで通知（コールバック）
                aGpsLoadListener.onLoad(null);
            }
        };

        // LocationListenerの実装
        final LocationListener locationListener = new android.location.LocationListener() {

            @Override
            public void onLocationChanged(Location aLocation) {
                mUseType.log("LocationListener[GPS]|onLocationChanged");
                // Cancelling the 180 s timeout keeps the callback from receiving null after this
                // fix.
                mHandler.removeCallbacks(timeoutTask);        // タイムアウト検知用Runnableを削除
                mLocationManager.removeUpdates(this);
                aGpsLoadListener.onLoad(aLocation);
            }

            @Override
            public void onStatusChanged(String aProvider, int aStatus, Bundle extras) {
                mUseType.log("LocationListener[GPS]|onStatusChanged");
            }

            @Override
            public void onProviderEnabled(String provider) {
                mUseType.log("LocationListener[GPS]|onProviderEnabled");
            }

            @Override
            public void onProviderDisabled(String provider) {
                mUseType.log("LocationListener[GPS]|onProviderDisabled");
                mUseType.addFlowLog("Disabled");
                mHandler.removeCallbacks(timeoutTask);        // タイムアウト検知用Runnableを削除
                mLocationManager.removeUpdates(this);
                aGpsLoadListener.onLoad(null);
            }
        };

        timeoutTask.setLocationListenerAndCallback(locationListener, aGpsLoadListener);

        // Same registration settings as the network request. The timeout is posted after the
        // listener is registered so the listener can always cancel it.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0.0f, locationListener, mHandler.getLooper());
        mHandler.postDelayed(timeoutTask, GPS_MES_TimeOUT);
    }
}
