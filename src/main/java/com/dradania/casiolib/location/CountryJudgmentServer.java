/*
 * Works out which region (CN, TW, KR, OTH or UNKNOWN) the device is in and keeps the latest answer
 * in mCurrentCountryType. The path starts from a location fix and goes through TzLibApi. If that
 * gives UNKNOWN, it falls back to optional web lookups through GeoPluginCountryAccessor and
 * MaxmindCountryAccessor, and finally to the OS time zone ID. An instance runs this after start():
 * once at once, again every hour, and whenever a passive location update arrives. close() stops
 * all three. Network work runs on a single-thread executor, and results are written back through
 * the UI handler. Static helpers expose the same decision chain for a given coordinate, and static
 * test mode runs a second chain beside it and logs whether the two chains agree.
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
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.gts.GpsClient;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.co.dradania.tzlibandroid.TzLibApi;

public class CountryJudgmentServer {
	/**
	 * These four values form an inclusive box: latitude 18 to 54 and longitude 72 to 135.
	 * isDeemedChina tests against it. EAST holds the lower longitude bound and WEST the upper one.
	 */
	private static final double DEEMED_CHINA_JUDGE_NORTH = 54F;
	private static final double DEEMED_CHINA_JUDGE_SOUTH = 18F;
	private static final double DEEMED_CHINA_JUDGE_EAST  = 72F;
	private static final double DEEMED_CHINA_JUDGE_WEST  = 135F;
	/**
	 * This is both the delay before the first scheduled re-check and the period between re-checks.
	 */
	private static final long UPDATE_INTERVAL = TimeUnit.MINUTES.toMillis(60);
	/**
	 * A fix older than this (15 minutes, measured on the elapsed-realtime clock) is treated as
	 * unusable and yields UNKNOWN.
	 */
	private static final long LOCATION_PASSED_TIME_NANOS = TimeUnit.MINUTES.toNanos(15);
	/**
	 * Minimum time (3 hours) and distance (10000 metres) between passive location updates
	 * delivered to AlwaysUpdateLocationListener.
	 */
	private static final long ALWAYS_UPDATE_MIN_TIME  = TimeUnit.HOURS.toMillis(3);
	private static final long ALWAYS_UPDATE_MIN_DISTANCE = 10000;


	private final GattClientService mService;
	private final ExecutorService mExecutor;
	private final Handler mUiHandler;
	/**
	 * Written only from Runnables posted to mUiHandler. It is volatile so getCountryType() on any
	 * thread sees the last posted value.
	 */
	private volatile CountryType mCurrentCountryType;
	private final LocationManager mLocationManager;
	/**
	 * Non-null exactly while passive updates are registered. startAlwaysUpdateIfNeeded uses it to
	 * avoid registering twice, and stopAlwaysUpdate clears it.
	 */
	private AlwaysUpdateLocationListener mAlwaysUpdateLocationListener = null;

	/**
	 * Each constant carries a fixed code string. UNKNOWN uses "99", so a code lookup can
	 * round-trip every value.
	 */
	public enum CountryType {
		CN("CN"),
		TW("TW"),
        KR("KR"),
		OTH("OTH"),
		UNKNOWN("99");

		private final String mCountryCode;

		private CountryType(String aCountryCode) {
			mCountryCode = aCountryCode;
		}

		public String getCountryCode() {
			return mCountryCode;
		}

		/**
		 * Linear, case-sensitive match on the code string. For example, "cn" or null matches
		 * nothing, and the caller's default is returned.
		 */
		public static CountryType getCountryTypeFromCountryCode(String aTargetCountryCode, CountryType aDefaultCountryType) {
			for (CountryType countryType : values()) {
				if (countryType.getCountryCode().equals(aTargetCountryCode)) {
					return countryType;
				}
			}
			return aDefaultCountryType;
		}
	};

	public static final int WEB_API_NONE = 0;
	public static final int WEB_API_GEO_PLUGIN = 1;
	public static final int WEB_API_MAX_MIND = 2;

	/**
	 * Reports how a web lookup ended. NG is sent only when the executor is already shut down, and
	 * in that case the type is always UNKNOWN.
	 */
	private interface WebAPICallback {
		public static final int OK = 0;
		public static final int NG = 1;

		public void onResult(int aStatus, CountryType aCountryType);
	}

	/**
	 * Static, so it is shared by every instance and by the static helpers. The web lookup paths
	 * test it bit by bit against WEB_API_GEO_PLUGIN and WEB_API_MAX_MIND.
	 */
	private static int mUseWebAPIFlags = WEB_API_NONE;
	/**
	 * Static switch. When true, both loadFromLocation and the static getCountryType also run the
	 * alternate test chain and log whether it matches the normal result.
	 */
	private static boolean mIsTestMode = false;

	// コンストラクタ
	public CountryJudgmentServer(GattClientService aService, Handler aUiHandler) {
		Log.d(Log.Tag.OTHER, "CountryJudgmentServer Constractor! mUseWebAPIFlags=" + mUseWebAPIFlags
				+ " mIsTestMode=" + mIsTestMode);
		mService = aService;
		mExecutor = Executors.newSingleThreadExecutor();
		mUiHandler = aUiHandler;

		mLocationManager = (LocationManager)aService.getSystemService(Context.LOCATION_SERVICE);

        // Seeds the region from the OS time zone, so getCountryType() returns a concrete value
        // before the first location-based judgment finishes.
        mCurrentCountryType = getCountryTypeFromOsTimeZone();
	}

	// スタート
	public void start() {
		Log.d(Log.Tag.OTHER, "CountryJudgmentServer start()");
		// Order matters: one judgment now, then the repeating task, then passive updates. All of
		// them share mExecutor, so start() must come before close().
		update(); // 判定開始

		// 定期チェック
		mService.schedule("private/country_judgment", new Runnable() {
			@Override
			public void run() {
				update();
			}
		}, UPDATE_INTERVAL, UPDATE_INTERVAL);

		// 常時位置情報更新
		startAlwaysUpdateIfNeeded();
	}

	// クローズ
	public void close() {
		// After shutdown, loadFromLocation returns at once and loadFromWebAPI answers NG, so any
		// call that is still scheduled or already queued does no further work.
		mService.cancel("private/country_judgment");
		mExecutor.shutdown();
		// 常時位置情報更新を停止
		stopAlwaysUpdate();
	}

	// 地域のセット
	private void setCountryType(final CountryType aCountryType) {
		// Posting keeps every write to mCurrentCountryType on the UI handler's thread, in the
		// order the results were posted.
		mUiHandler.post(new Runnable() {
			public void run() {
				Log.d(Log.Tag.OTHER, "CountryJudgmentServer setCountryType() type=" + aCountryType);
				mCurrentCountryType = aCountryType;
			}
		});
	}

	// 地域の取得
	public CountryType getCountryType() {
		// Returns the value from the most recent posted update, or the OS-time-zone value set in
		// the constructor.
		return mCurrentCountryType;
	}

	// 地域の取得(位置情報を使った場合)
	public static CountryType getCountryType(GattClientService aService, double aLatitude, double aLongitude) {
		// Synchronous and may block on a network request to GeoPluginCountryAccessor. Only the
		// normal chain below decides the return value, while the test-mode chain is just compared
		// and logged.
		CountryType result = CountryType.UNKNOWN;
		CountryType resultTest = CountryType.UNKNOWN;

		// テストモードの場合
		if (mIsTestMode) {
			// 最初にtzlib判定を行う。
			resultTest = CountryJudgmentServer.getCountryTypeFromTZLib(aLatitude,
					aLongitude, false, true);
			// The test chain splits JP/KR time zones out of TzLibApi as UNKNOWN. It also queries
			// GeoPlugin whenever the network is up, without checking mUseWebAPIFlags.
			Log.d(Log.Tag.OTHER, "CountryJudgmentServer getCountryType() TZ Lib=" + resultTest);
			if(resultTest == CountryType.UNKNOWN) {
				// 緯度・経度から判定して、中国か判定する。(即値)
				if (!isDeemedChina(aLatitude, aLongitude)) {
					Log.d(Log.Tag.OTHER, "CountryJudgmentServer isDeemedChina is false.");
					resultTest = CountryType.OTH;
				} else {
					// 中国がデフォルトネットワークが有効(ON、Wifi)の場合はネットワーク経由でGeoPluginで判定する
					resultTest = CountryType.UNKNOWN;
					if (aService.isEnableDefaultNetwork()) {
						resultTest = GeoPluginCountryAccessor.requestCountry(aLatitude, aLongitude);
						Log.d(Log.Tag.OTHER, "CountryJudgmentServer getCountryType() geoPlugin="
								+ resultTest);
					} else {
						Log.d(Log.Tag.OTHER,
								"CountryJudgmentServer isEnableNetwork is false or not use geoPlugin.");
					}
					// それでも判定できない場合は、OSのタイムゾーンで判定する
					if (resultTest == CountryType.UNKNOWN) {
						resultTest = CountryJudgmentServer.getCountryTypeFromOsTimeZone();
					}
				}
			}
			Log.d(Log.Tag.OTHER, "CountryJudgmentServer getCountryType() resultCountryTypeTest="
					+ resultTest);

		}

		// The normal chain skips the OS time zone check, because the coordinates given here need
		// not be the device's own position.
		result = getCountryTypeFromTZLib(aLatitude, aLongitude, false, false);
		Log.d(Log.Tag.OTHER, "CountryJudgmentServer getCountryType() TZ Lib=" + result);
		// For example, a coordinate outside the box at latitude 18–54 and longitude 72–135 becomes
		// OTH here with no network call. A coordinate inside the box moves on to the web and OS
		// checks.
		if(result == CountryType.UNKNOWN) {
			// 緯度・経度から判定して、中国か判定する。(即値)
			if (!isDeemedChina(aLatitude, aLongitude)) {
				Log.d(Log.Tag.OTHER, "CountryJudgmentServer isDeemedChina is false.");
				result = CountryType.OTH;
			} else {
				result = CountryType.UNKNOWN;
				// 中国がデフォルトネットワークが有効(ON、Wifi)で、GeoPluginを使う場合はネットワーク経由で判定する
				if (aService.isEnableDefaultNetwork() && ((mUseWebAPIFlags & WEB_API_GEO_PLUGIN) != 0)) {
					// Sends the coordinates to GeoPlugin, and only when the default network is up
					// and the GeoPlugin bit is set.
					result = GeoPluginCountryAccessor.requestCountry(aLatitude, aLongitude);

					Log.d(Log.Tag.OTHER, "CountryJudgmentServer getCountryType() geoPlugin="
							+ result);
				} else {
					Log.d(Log.Tag.OTHER, "CountryJudgmentServer isEnableNetwork is false or not use geoPlugin.");
				}
				// それでも判定できない場合は、OSのタイムゾーンで判定する
				if (result == CountryType.UNKNOWN) {
					// getCountryTypeFromOsTimeZone never returns UNKNOWN, so the chain always ends
					// with a concrete region.
					result = CountryJudgmentServer.getCountryTypeFromOsTimeZone();
				}
			}
		}
		Log.d(Log.Tag.OTHER, "CountryJudgmentServer getCountryType() resultCountryType=" + result);
		// Test mode only logs a mismatch. The returned value is the normal chain's result in both
		// cases.
		if (mIsTestMode) {
			if (result.equals(resultTest)) {
				Log.d(Log.Tag.OTHER, "CountryJudgmentServer getCountryType() TEST OK!");
			} else {
				Log.d(Log.Tag.OTHER, 
						"CountryJudgmentServer getCountryType() TEST Unmatch! result=" + result
								+ " resultTest=" + resultTest);
			}
		}

		return result;
	}

	/**
	 * 位置情報から中国エリアかどうかを判定する
	 */
	public static CountryType judgeChinaArea(GattClientService aService, double aLatitude,
			double aLongitude) {
		// Uses TzLibApi alone, with no OS zone check and no JP/KR split. A failed lookup gives
		// UNKNOWN, and no web or OS fallback is tried.
		CountryType result = CountryType.UNKNOWN;

        result = CountryJudgmentServer.getCountryTypeFromTZLib(aLatitude, aLongitude,
				false, false);
		Log.d(Log.Tag.OTHER, "CountryJudgmentServer judgeChinaArea() TZ Lib=" + result);
        
		// Collapses TW, KR and OTH into OTH, so callers only ever see CN, OTH or UNKNOWN.
		if (result != CountryType.CN && result != CountryType.UNKNOWN) {
		    result = CountryType.OTH;
		}
		return result;
	}
	
	/**
	 * 位置情報から地域を判定する(TZLib)
	 * 
	 * @param aService GattClientService
	 * @param aLatitude 緯度
	 * @param aLongitude 経度
	 * @return 地域
	 */
	public static CountryType getCountryTypeFromTZLib(GattClientService aService,
			double aLatitude, double aLongitude) {
		// Same lookup as judgeChinaArea but without collapsing TW, so it can return CN, TW, OTH or
		// UNKNOWN.
		CountryType result = CountryType.UNKNOWN;
		
		result = CountryJudgmentServer.getCountryTypeFromTZLib(aLatitude, aLongitude,
				false, false);

		return result;
	}

	//-------------------------------------
	// 以下Test用の実装
	public static CountryType getCountryTypeTest(GattClientService aService,
			double aLatitude, double aLongitude, boolean aIsTest) {
		Log.d(Log.Tag.OTHER, "CountryJudgmentServer getCountryTypeTest() aLatitude=" + aLatitude
				+ " aLongitude=" + aLongitude + " aIsTest=" + aIsTest);
		CountryType result = CountryType.UNKNOWN;


		// With aIsTest true this runs only the test chain: TzLibApi with the JP/KR split, then the
		// box check, then GeoPlugin when the network is up, then the OS time zone.
		if(aIsTest) {
			// 最初にtzlib判定を行う。
			result = CountryJudgmentServer.getCountryTypeFromTZLib(aLatitude, aLongitude, false, true);
			Log.d(Log.Tag.OTHER, "CountryJudgmentServer getCountryTypeTest() TZ Lib=" + result);
			if(result == CountryType.UNKNOWN) {
				// 緯度・経度から判定して、中国か判定する。(即値)
				if (CountryJudgmentServer.isDeemedChina(aLatitude, aLongitude) == false) {
					Log.d(Log.Tag.OTHER, "CountryJudgmentServer getCountryTypeTest() isDeemedChina is false.");
					result = CountryType.OTH;
				} else {
					// 中国がデフォルトネットワークが有効(ON、Wifi)の場合はネットワーク経由でGeoPluginで判定する
					result = CountryType.UNKNOWN;
					if (aService.isEnableDefaultNetwork()) {
						result = GeoPluginCountryAccessor.requestCountry(aLatitude, aLongitude);
						Log.d(Log.Tag.OTHER, "CountryJudgmentServer getCountryTypeTest() geoPlugin=" + result);
					} else {
						Log.d(Log.Tag.OTHER, "CountryJudgmentServer getCountryTypeTest() isEnableNetwork is false or not use geoPlugin.");
					}
					// それでも判定できない場合は、OSのタイムゾーンで判定する
					if (result == CountryType.UNKNOWN) {
						result = CountryJudgmentServer.getCountryTypeFromOsTimeZone();
					}
				}
			}
			Log.d(Log.Tag.OTHER, "CountryJudgmentServer getCountryTypeTest() countryType=" + result);
		} else {
			// With aIsTest false it delegates to getCountryType, which also runs the test
			// comparison when mIsTestMode is set.
			result = CountryJudgmentServer.getCountryType(aService, aLatitude, aLongitude);
			Log.d(Log.Tag.OTHER, "CountryJudgmentServer getCountryTypeTest() countryType=" + result);
		}

		return result;
	}

	// 位置情報から国判定
	private void update() {
		// The single entry point for both the initial check and the hourly re-check.
		loadFromLocation();
	}

	// 位置情報から国判定
	private void loadFromLocation() {
		// Guards the scheduled task after close(), so no GpsClient request is started once the
		// executor is shut down.
		if (mExecutor.isShutdown()) {
			return;
		}

		Log.d(Log.Tag.OTHER, "CountryJudgmentServer loadFromLocation()");

		// 最後に取得した位置情報を取得
		Location lastLocation = GpsClient.getLastKnownLocation(mService, GpsClient.UseType.OTHER);

		// latch1 marks the end of the normal judgment. latch2 marks the end of the test judgment.
		// Only test mode waits on them.
		final CountDownLatch latch1 = new CountDownLatch(1);
		final CountDownLatch latch2 = new CountDownLatch(1);
		// lastLocation is passed with the request. onLoad's location may be null or old, and
		// getCountryTypeFromTZLib turns either case into UNKNOWN, which then leads to the web
		// lookup.
		GpsClient gpsClient = new GpsClient(mService, mService.getServiceHandler(), GpsClient.UseType.OTHER);
		gpsClient.loadLocation(new GpsClient.IOnGpsLoadListener() {
			@Override
			public void onLoad(final Location aLocation) {
				// A new thread keeps the TzLibApi work and the test-mode waits, of up to 15
				// seconds each, off the thread that delivers onLoad.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Log.d(Log.Tag.OTHER, "CountryJudgmentServer loadFromLocation() onLoad location="
								+ aLocation);
						// [0]:通常の判定結果 [1]:テスト用の判定結果
						final CountryType[] countryType = new CountryType[] {
								CountryType.UNKNOWN,
								CountryType.UNKNOWN
							};
						// In schedule-timer log mode the TzLibApi step is skipped. The slot stays
						// UNKNOWN, so the web/OS path always decides.
						if (!CasioLibPrefs.isScheduleTimerLogMode(mService)) {
							countryType[0] = getCountryTypeFromTZLib(aLocation, false);
						}
						// loadFromWebAPI stores the result itself through setCountryType. The
						// callback only copies it into the slot so test mode can compare it.
						if (countryType[0] == CountryType.UNKNOWN) {
							loadFromWebAPI(new WebAPICallback() {
								@Override
								public void onResult(int aStatus, CountryType aCountryType) {
									if (aStatus == WebAPICallback.OK) {
										countryType[0] = aCountryType;
									}
									latch1.countDown();
								}
							});
						} else {
							// The TzLibApi step gave a concrete region, so it is stored directly
							// and no web lookup is made.
							setCountryType(countryType[0]);
							latch1.countDown();
						}
						
						if (mIsTestMode) {
							// ---------------------------------------------
							// テスト用の判定も行い、結果の比較をする
							try {
								Log.d(Log.Tag.OTHER, "CountryJudgmentServer loadFromLocation latch1 start!");
								// Waits, up to 15 seconds, for the normal chain so the test chain
								// starts after it. When the wait times out, the test chain still
								// runs and the slot may still be UNKNOWN.
								latch1.await(15, TimeUnit.SECONDS);
								Log.d(Log.Tag.OTHER, "CountryJudgmentServer loadFromLocation latch1 end!");
							} catch (Exception e) {
								e.printStackTrace();
							}

							// Passes true so a UTC+9 zone with radioId 2 is handed on to the web
							// lookups instead of becoming OTH.
							if (!CasioLibPrefs.isScheduleTimerLogMode(mService)) {
								countryType[1] = getCountryTypeFromTZLib(aLocation, true);
							}
							
							// The test web lookup never calls setCountryType, so it does not
							// change the stored region.
							if (countryType[1] == CountryType.UNKNOWN) {
								loadFromWebAPITest(new WebAPICallback() {
									@Override
									public void onResult(int aStatus, CountryType aCountryType) {
										if (aStatus == WebAPICallback.OK) {
											countryType[1] = aCountryType;
											latch2.countDown();
										}
									}
								});
							} else {
								latch2.countDown();
							}
							try {
								Log.d(Log.Tag.OTHER, "CountryJudgmentServer loadFromLocation latch2 start!");
								// latch2 is counted down only on an OK callback. After 15 seconds
								// without one, the wait gives up and the comparison uses whatever
								// is in the slot.
								latch2.await(15, TimeUnit.SECONDS);
								Log.d(Log.Tag.OTHER, "CountryJudgmentServer loadFromLocation latch2 end!");
							} catch (Exception e) {
								e.printStackTrace();
							}
							// 判定結果の比較
							if(countryType[0].equals(countryType[1])) {
								Log.d(Log.Tag.OTHER, "CountryJudgmentServer loadFromLocation TEST OK! result="
										+ countryType[0] + " resultTest=" + countryType[1]);
							} else {
								Log.d(Log.Tag.OTHER,
										"CountryJudgmentServer loadFromLocation TEST Unmatch! result="
												+ countryType[0] + " resultTest=" + countryType[1]);
							}
						}
					}
				}).start();
			}
		}, lastLocation);
	}

	/**
	 * Screens the fix before the coordinate lookup. The OS time zone check is always on here,
	 * because the fix is taken as the device's own position.
	 */
	private static CountryType getCountryTypeFromTZLib(Location aLocation, boolean aJudgeJPKR) {
		Log.d(Log.Tag.OTHER, "CountryJudgmentServer getCountryTypeFromTZLib aLocation=" + aLocation);
		
		CountryType result = CountryType.UNKNOWN;

		// A null fix, for example when no location is available, gives UNKNOWN and leads the
		// caller to the web lookup.
		if (aLocation == null) {
			Log.d(Log.Tag.OTHER, "CountryJudgmentServer getCountryTypeFromTZLib Location is null!");
			return result;
		}
		
		// 位置情報の取得時間判定
		final long locPassedTimeNanos = SystemClock.elapsedRealtimeNanos() - aLocation.getElapsedRealtimeNanos();
		Log.d(Log.Tag.OTHER, "CountryJudgmentServer checkAvailableLocation() locPassedTime=" + TimeUnit.NANOSECONDS.toSeconds(locPassedTimeNanos));
		// For example, a fix taken 20 minutes ago has an age of 1.2e12 ns, which is more than the
		// limit of 9.0e11 ns, so the result is UNKNOWN.
		if (LOCATION_PASSED_TIME_NANOS < locPassedTimeNanos) {
			Log.d(Log.Tag.OTHER, "CountryJudgmentServer getCountryTypeFromTZLib Location is PassedTime!");
			return result;
		}
		
		// 緯度経度からタイムゾーン取得
		result = getCountryTypeFromTZLib(aLocation.getLatitude(), aLocation.getLongitude(), true, aJudgeJPKR);
		Log.d(Log.Tag.OTHER, "CountryJudgmentServer getCountryTypeFromTZLib() result=" + result);

		return result;
	}

	/**
	 * Core mapping from a TzLibApi result to a region. The flags control whether the OS raw offset
	 * must match and whether UTC+9 zones with radioId 2 stay UNKNOWN.
	 */
	private static CountryType getCountryTypeFromTZLib(double aLatitude, double aLongitude, boolean aCheckOSTimeZone, boolean aJudgeJPKR) {
		Log.d(Log.Tag.OTHER, "CountryJudgmentServer getCountryTypeFromTZLib Lat=" + aLatitude + " Lng=" + aLongitude + " aCheckOSTimeZone=" + aCheckOSTimeZone
				+ " aJudgeJPKR=" + aJudgeJPKR);
		CountryType result = CountryType.UNKNOWN;

		// The lookup time comes from TimeCorrectInfo rather than the device clock, and the
		// calendar is set to UTC before TzLibApi gets it.
		Calendar nowTime = TimeCorrectInfo.getCommonCalendarUTC();
		Date date = TimeCorrectInfo.getInstance().currentDate();
		nowTime.setTime(date);
		TzLibApi.TzInfo tzInfo = TzLibApi.getInstance().getTzInfo(aLatitude, aLongitude, nowTime);
		// A failed library lookup gives UNKNOWN. The later checks never see a failed result.
		if(tzInfo.isSuccess == false) {
			// 情報取得失敗
			Log.d(Log.Tag.OTHER, "CountryJudgmentServer checkAvailableLocation() cannot access tzlib.");
			return result;
		}

		// Offset in minutes, for example 480 for UTC+8 and 540 for UTC+9.
		int tzlibTimeZonecorrect = tzInfo.timezoneCorrectMin;
		if (aCheckOSTimeZone) {
			// OSのタイムゾーンとtzLibのタイムゾーンを比較する
			TimeZone osTimeZone = TimeCorrectInfo.getDeviceTimeZone();
			// getRawOffset leaves out daylight saving. For example, an OS zone at UTC+9 gives 540,
			// and a TzLibApi result of 480 then makes the result UNKNOWN.
			int osTimeZonecorrect = (int) TimeUnit.MILLISECONDS.toMinutes(osTimeZone.getRawOffset());
			Log.d(Log.Tag.BLUETOOTH, "CountryJudgmentServer getCountryTypeFromTZLib() timezone os=" + osTimeZonecorrect + ", tzlib=" + tzlibTimeZonecorrect + ", radioId=" + tzInfo.radioId);
			// タイムゾーンが一致しない場合は未設定扱いとする。
			if(osTimeZonecorrect != tzlibTimeZonecorrect) {
				Log.d(Log.Tag.OTHER, "CountryJudgmentServer getCountryTypeFromTZLib ret=CountryType.UNKNOWN");
				return result;
			}
		} else {
			Log.d(Log.Tag.BLUETOOTH, "CountryJudgmentServer getCountryTypeFromTZLib() timezone  tzlib=" + tzlibTimeZonecorrect + ", radioId=" + tzInfo.radioId);
		}
		// 中国判定
		if (tzInfo.radioId.intValue() == 3) {
			// 中国判定
			Log.d(Log.Tag.OTHER, "CountryJudgmentServer getCountryTypeFromTZLib ret=CountryType.CN");
			// radioId 3 alone decides CN, whatever the offset.
			result = CountryType.CN;
		} else if ((tzlibTimeZonecorrect == TimeUnit.HOURS.toMinutes(8)) && (tzInfo.radioId.intValue() == 2)) {
			// 台湾判定
			Log.d(Log.Tag.OTHER, "CountryJudgmentServer getCountryTypeFromTZLib ret=CountryType.TW");
			// TW needs both a 480-minute offset and radioId 2. Another offset with radioId 2 falls
			// through to the next checks.
			result = CountryType.TW;
		} else if (aJudgeJPKR && (tzlibTimeZonecorrect == TimeUnit.HOURS.toMinutes(9)) && (tzInfo.radioId.intValue() == 2)) {
			// 日本か韓国の時は、とりあえずUNKNOWN
			// 呼び出し元の後処理でGeoPlugin等の判定を行う
			Log.d(Log.Tag.OTHER, "CountryJudgmentServer getCountryTypeFromTZLib ret=CountryType.UNKNOWN(JP or KR)");
			// UNKNOWN is returned here on purpose, so the caller goes on to a web lookup. Without
			// aJudgeJPKR the same case becomes OTH.
			result = CountryType.UNKNOWN;
		} else {
			Log.d(Log.Tag.OTHER, "CountryJudgmentServer getCountryTypeFromTZLib ret=CountryType.OTH");
			// Every other successful lookup, KR included, ends as OTH. This method never returns
			// KR.
			result = CountryType.OTH;
		}

		return result;
	}

	/**
	 * Runs the web/OS fallback asynchronously and stores its result with setCountryType. Every
	 * path that runs also calls aCallback with OK.
	 */
	private void loadFromWebAPI(WebAPICallback aCallback) {
		Log.d(Log.Tag.OTHER, "CountryJudgmentServer loadFromWebAPI()");

		// Without this check, execute() on a shut-down executor would throw. Instead, the callback
		// gets NG at once on the caller's thread.
		if (mExecutor.isShutdown()) {
			aCallback.onResult(WebAPICallback.NG, CountryType.UNKNOWN);
			return;
		}

		// The blocking GeoPlugin request runs on mExecutor, so at most one web lookup from this
		// instance runs at a time.
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				CountryType result = CountryType.UNKNOWN;

				// GeoPluginを使う設定であればGeoPluginで判定を行う
				if (((mUseWebAPIFlags & WEB_API_GEO_PLUGIN) != 0) &&
						!CasioLibPrefs.isScheduleTimerLogMode(mService)) {
					// This request carries no coordinates, unlike the coordinate-based lookup in
					// getCountryType.
					Log.d(Log.Tag.OTHER, "CountryJudgmentServer loadFromWebAPI() GeoPlugin requestCountry!");
					result = GeoPluginCountryAccessor.requestCountry();
				} else {
					Log.d(Log.Tag.OTHER, "CountryJudgmentServer loadFromWebAPI() not use geoPlugin.");
				}
				
				// 判定できない場合、Maxmindを使う設定であればMaxmindで判定
				if (result == CountryType.UNKNOWN) {
					// With both bits set, Maxmind is tried only when GeoPlugin gave UNKNOWN or was
					// skipped in log mode.
					if((mUseWebAPIFlags & WEB_API_MAX_MIND) != 0) {
						// The Maxmind request is started from the UI handler's thread. The result
						// arrives later through the listener, after this executor task has ended.
						mUiHandler.post(new Runnable() {
							@Override
							public void run() {
								Log.d(Log.Tag.OTHER, "CountryJudgmentServer loadFromWebAPI() Maxmind requestCountry!");
								MaxmindCountryAccessor.requestCountry(mService, new IOnCountryTypeResultListener() {
									@Override
									public void onCountryTypeResult(CountryType aMaxmindResult) {
										Log.d(Log.Tag.OTHER,
												"CountryJudgmentServer loadFromWebAPI() onCountryTypeResult aMaxmindResult="
														+ aMaxmindResult);

										// Maxmindでも判定できない場合はOSのタイムゾーンで判定する
										if (aMaxmindResult == CountryType.UNKNOWN) {
											CountryType result = CountryType.UNKNOWN;
											result = CountryJudgmentServer.getCountryTypeFromOsTimeZone();
											Log.d(Log.Tag.OTHER,
													"CountryJudgmentServer loadFromWebAPI() onCountryTypeResult getCountryTypeFromOsTimeZone()="
															+ result);

											// When Maxmind also gives UNKNOWN, the OS time zone
											// supplies the final region, so the callback never
											// receives UNKNOWN along this path.
											setCountryType(result);
											aCallback.onResult(WebAPICallback.OK, result);
										} else {
											setCountryType(aMaxmindResult);
											aCallback.onResult(WebAPICallback.OK, aMaxmindResult);
										}
									}
								});    // end MaxmindRequestCountry
							}
						}); // end mUiHandler.post
					} else {
						// Without the Maxmind bit, an UNKNOWN from GeoPlugin goes straight to the
						// OS time zone on the executor thread.
						result = CountryJudgmentServer.getCountryTypeFromOsTimeZone();
						Log.d(Log.Tag.OTHER,
								"CountryJudgmentServer loadFromWebAPI() not use Maxmind getCountryTypeFromOsTimeZone()="
										+ result);

						setCountryType(result);
						aCallback.onResult(WebAPICallback.OK, result);
					}
				} else {
					// GeoPlugin gave a concrete region, so it is stored and reported, and no other
					// lookup is made.
					setCountryType(result);
					aCallback.onResult(WebAPICallback.OK, result);
				}
			}
		});
	}

	// テスト用実装
	private void loadFromWebAPITest(WebAPICallback aCallback) {
		Log.d(Log.Tag.OTHER, "CountryJudgmentServer loadFromWebAPITest()");

		// Same shut-down guard as loadFromWebAPI. Here NG leaves latch2 uncounted, so the caller's
		// wait runs to its timeout.
		if (mExecutor.isShutdown()) {
			aCallback.onResult(WebAPICallback.NG, CountryType.UNKNOWN);
			return;
		}

		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// The test chain ignores mUseWebAPIFlags. It tries GeoPlugin unless in log mode,
				// then always tries Maxmind on UNKNOWN.
				CountryType resultTest = CountryType.UNKNOWN;
				// ログモードでなければGeoPluginで判定を行う
				if (!CasioLibPrefs.isScheduleTimerLogMode(mService)) {
					Log.d(Log.Tag.OTHER, "CountryJudgmentServer loadFromWebAPITest() GeoPlugin requestCountry!");
					resultTest = GeoPluginCountryAccessor.requestCountry();
				} else {
					Log.d(Log.Tag.OTHER, "CountryJudgmentServer loadFromWebAPITest() not use geoPlugin.");
				}
				
				// 判定できない場合はMaxmindで判定
				if (resultTest == CountryType.UNKNOWN) {
					// As in loadFromWebAPI, the Maxmind request starts on the UI handler's thread,
					// and the answer comes back through the listener.
					mUiHandler.post(new Runnable() {
						@Override
						public void run() {
							Log.d(Log.Tag.OTHER,
									"CountryJudgmentServer loadFromWebAPITest() Maxmind requestCountry!");
							MaxmindCountryAccessor.requestCountry(mService, new IOnCountryTypeResultListener() {
								@Override
								public void onCountryTypeResult(CountryType aMaxmindResult) {
									Log.d(Log.Tag.OTHER,
											"CountryJudgmentServer loadFromWebAPITest() onCountryTypeResult aMaxmindResult="
													+ aMaxmindResult);

									// Maxmindでも判定できない場合はOSのタイムゾーンで判定する
									if (aMaxmindResult == CountryType.UNKNOWN) {
										CountryType result = CountryType.UNKNOWN;
										result = CountryJudgmentServer.getCountryTypeFromOsTimeZone();
										Log.d(Log.Tag.OTHER,
												"CountryJudgmentServer loadFromWebAPITest() onCountryTypeResult getCountryTypeFromOsTimeZone()="
														+ result);
										// Results here go only to aCallback. mCurrentCountryType
										// is left unchanged.
										aCallback.onResult(WebAPICallback.OK, result);
									} else {
										aCallback.onResult(WebAPICallback.OK, aMaxmindResult);
									}
								}
							});    // end MaxmindRequestCountry
						}
					}); // end mUiHandler.post
				} else {
					// GeoPlugin gave a concrete region, so it is reported without trying Maxmind.
					aCallback.onResult(WebAPICallback.OK, resultTest);
				}
			}
		});
	}

	// OSタイムゾーンから地域の取得
	public static CountryType getCountryTypeFromOsTimeZone() {
		// Defaults to OTH, so this method never returns UNKNOWN. Any zone ID not listed below,
		// Asia/Tokyo for example, gives OTH.
		CountryType result = CountryType.OTH;
		
		// ユーザの端末設定(OSのタイムゾーン)から取得
		String osTimeZoneId = DstWatchStateValuesCreator.getHTCityInfo(
				TimeCorrectInfo.getDeviceTimeZone()).getTimeZoneId();
		
		// OSのタイムゾーンIDから判定
		if ("Asia/Chongqing".equals(osTimeZoneId) || "Asia/Chungking".equals(osTimeZoneId) ||
			"Asia/Harbin".equals(osTimeZoneId) || "Asia/Kashgar".equals(osTimeZoneId) ||
			"Asia/Shanghai".equals(osTimeZoneId) || "Asia/Urumqi".equals(osTimeZoneId) || "PRC".equals(osTimeZoneId)) {
			result = CountryType.CN; // 中国
		} else if ("Asia/Taipei".equals(osTimeZoneId) || "ROC".equals(osTimeZoneId)) {
			result = CountryType.TW; // 台湾
		} else if ("Asia/Seoul".equals(osTimeZoneId) || "ROK".equals(osTimeZoneId)) {
			result = CountryType.KR; // 韓国
		}
		Log.d(Log.Tag.BLUETOOTH,
				"CountryJudgmentServer getCountryTypeFromOsTimeZone() osTimeZoneId="
						+ osTimeZoneId + ", countryType=" + result);

		return result;
	}

	// 常時位置情報取得
	public void startAlwaysUpdateIfNeeded() {
		// LocationManagerが取得できない場合は何もしない
		if(mLocationManager == null) {
			// Without a LocationManager, the constructor's lookup gave null, and passive updates
			// are never set up.
			return;
		}
	
		// A non-null listener means updates are already registered. Returning here stops a second
		// registration when start() runs more than once.
		if (mAlwaysUpdateLocationListener != null) {
			// 既に動いている
			return;
		}
	
		// パーミッションのチェック
		if (ContextCompat.checkSelfPermission(mService, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_DENIED
				&& ContextCompat.checkSelfPermission(mService, Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_DENIED) {
			// 位置情報取得不可能
			return;
		}
	
	
		// 常時取得する場合
		Log.d(Log.Tag.OTHER, "CountryJudgmentServer startAlwaysUpdateIfNeeded()");
		// Reaching this point requires either the fine or the coarse location permission. The
		// early return above happens only when both are denied.
		mAlwaysUpdateLocationListener = new AlwaysUpdateLocationListener();
		// The passive provider only relays fixes that other requesters obtain. Passing mExecutor
		// makes onLocationChanged run on the same single thread as the web lookups.
		mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, ALWAYS_UPDATE_MIN_TIME,
				ALWAYS_UPDATE_MIN_DISTANCE, mExecutor, mAlwaysUpdateLocationListener);
	}
	
	/**
	 * Handles passive fixes the same way loadFromLocation handles a fresh fix, but with no
	 * test-mode comparison.
	 */
	private class AlwaysUpdateLocationListener implements LocationListener {
		
		@Override
		public void onLocationChanged(Location aLocation) {
			Log.d(Log.Tag.OTHER, "CountryJudgmentServer.LocationListener onLocationChanged location=" + aLocation);
			
			// The fix is screened for age and OS zone match first. A stale or mismatched fix goes
			// on to the web lookup.
			CountryType result = getCountryTypeFromTZLib(aLocation, false);

			if (result == CountryType.UNKNOWN) {
				// loadFromWebAPI stores the result itself, so the callback has nothing left to do.
				loadFromWebAPI(new WebAPICallback() {
					@Override
					public void onResult(int aStatus, CountryType aCountryType) {
						// 何もしない
					}
				});
			} else {
				// A concrete TzLibApi result is stored directly, and no web lookup is made.
				setCountryType(result);
			}
		}
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d(Log.Tag.OTHER, "CountryJudgmentServer.LocationListener onStatusChanged");
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			Log.d(Log.Tag.OTHER, "CountryJudgmentServer.LocationListener onProviderEnabled");
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			Log.d(Log.Tag.OTHER, "CountryJudgmentServer.LocationListener onProviderDisabled");
		}
}

	// リスナ
	public interface IOnCountryTypeResultListener {
		/**
		 * Receives the Maxmind result, and through loadFromWebAPI or loadFromWebAPITest the final
		 * region. May be UNKNOWN when Maxmind cannot decide.
		 */
		public void onCountryTypeResult(CountryType aCountryType);
	}

	/**
	 * Static, so it affects all instances and later static getCountryType calls at once.
	 */
	public static void setTestMode(boolean aIsTestMode) {
		mIsTestMode = aIsTestMode;
	}

	public static boolean isTestMode() {
		return mIsTestMode;
	}

	public static void setWebAPIFlags(int aUseWebAPIFlags) {
		// Resets to NONE first. Only 1, 2 and 3 are accepted, so any other value, such as 0 or 4,
		// leaves web lookups off.
		mUseWebAPIFlags = WEB_API_NONE;
		switch(aUseWebAPIFlags) {
		case WEB_API_GEO_PLUGIN:
			mUseWebAPIFlags = WEB_API_GEO_PLUGIN;
			break;
		case WEB_API_MAX_MIND:
			mUseWebAPIFlags = WEB_API_MAX_MIND;
			break;
		case WEB_API_GEO_PLUGIN|WEB_API_MAX_MIND:
			mUseWebAPIFlags = WEB_API_GEO_PLUGIN|WEB_API_MAX_MIND;
			break;
		}
		// Logs the value actually stored, after the reset and the switch.
		Log.d(Log.Tag.OTHER, "CountryJudgmentServer　setWebAPIFlags=" + mUseWebAPIFlags);
	}

	public static int getWebAPIFlags() {
		return mUseWebAPIFlags;
	}

	public static CountryType getCountryTypeFromGeoPlugin(GattClientService aService) {
		// NaN coordinates choose the coordinate-free GeoPlugin request in the overload below.
		return getCountryTypeFromGeoPlugin(aService, Double.NaN, Double.NaN);
	}

	public static CountryType getCountryTypeFromGeoPlugin(GattClientService aService, double aLatitude, double aLongitude) {
		CountryType result = CountryType.UNKNOWN;
		Log.d(Log.Tag.OTHER, "CountryJudgmentServer getCountryTypeFromGeoPlugin Start! aLatitude=" + aLatitude + " aLongitude=" + aLongitude);
		// Either NaN coordinate alone is enough to switch to the coordinate-free request.
		if (Double.isNaN(aLatitude) || Double.isNaN(aLongitude)) {
			 result = GeoPluginCountryAccessor.requestCountry();
		} else {
			result = GeoPluginCountryAccessor.requestCountry(aLatitude, aLongitude);
		}
		Log.d(Log.Tag.OTHER, "CountryJudgmentServer getCountryTypeFromGeoPlugin Finish!");
		return result;
	}

	// Maxmindへの問い合わせはUIスレッドで行う
	public static void getCountryTypeFromMaxmind(final GattClientService aService, final IOnCountryTypeResultListener aListener) {
		// A new main-looper Handler is created on each call, so the Maxmind request always starts
		// on the main thread, whatever thread calls this method.
		Handler uiHandler = new Handler(Looper.getMainLooper());
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.d(Log.Tag.OTHER, "CountryJudgmentServer getCountryTypeFromMaxmind requestCountry Start!");
				MaxmindCountryAccessor.requestCountry(aService, new IOnCountryTypeResultListener() {
					@Override
					public void onCountryTypeResult(CountryType aMaxmindResult) {
						Log.d(Log.Tag.OTHER,	"CountryJudgmentServer getCountryTypeFromMaxmind onCountryTypeResult aMaxmindResult="	+ aMaxmindResult);
						// The Maxmind result is passed on unchanged, UNKNOWN included. No OS time
						// zone fallback is applied here.
						aListener.onCountryTypeResult(aMaxmindResult);
					}
				});    // end MaxmindRequestCountry
			}
		}); // end uiHandler.post
	}

	// 常時取得停止
	private void stopAlwaysUpdate() {
		// Safe to call when passive updates were never started. Clearing the field lets
		// startAlwaysUpdateIfNeeded register again later.
		if (mLocationManager != null) {
			if (mAlwaysUpdateLocationListener != null) {
				mLocationManager.removeUpdates(mAlwaysUpdateLocationListener);
				mAlwaysUpdateLocationListener = null;
			}
		}
	}

	// 中国地域判定
	private static boolean isDeemedChina(double aLatitude, double aLongitude) {
		// Inclusive bounds. For example, Seoul at (37.5, 127.0) is inside the box, while Tokyo at
		// (35.7, 139.7) is outside because its longitude is over 135.
		if (DEEMED_CHINA_JUDGE_SOUTH <= aLatitude && aLatitude <= DEEMED_CHINA_JUDGE_NORTH &&
				DEEMED_CHINA_JUDGE_EAST <= aLongitude && aLongitude <= DEEMED_CHINA_JUDGE_WEST) {
			return true;
		}
		return false;
	}
}
