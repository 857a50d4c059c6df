package com.dradania.casiolib.ble.client;
import android.bluetooth.BluetoothGatt;
import android.os.Message;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * BLE各種設定を行うクラス.
 */
public class BleConfiguration {

	/**
	 * Timeout for write steps, which wait longer than reads.
	 */
	private static final long TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(20);
	/**
	 * Timeout for read steps.
	 */
	private static final long TIMEOUT_TIME_SHORT = TimeUnit.SECONDS.toMillis(10);

	private final GattClientService mGattClientService;
	private final ConnectWatchClient mConnectWatchClient;
	private final CasioLibUtil.DeviceType mDeviceType;
	private ConfigurationHandlerBase mHandler;


	/**
	 * AdvertiseParameterManagerに動的に変更する設定値の検査処理を適用する.
	 */
	public void updateCwfsAdvertiseParameterManager(
			byte[] source) {
		if (source == null) {
			return;
		}
		// The array is changed in place and the caller's array receives the new values. This copy
		// exists only so the log can show the old and new contents side by side.
		byte[] before = Arrays.copyOf(source, source.length);
		GattClientService com = mGattClientService;

		// Each field is overwritten only when its preference is enabled and the array reaches the
		// field's last byte; otherwise the watch's value stays. The check is len > last index, so
		// a two-byte field at [3..4] needs len of at least 5.
		int len = source.length;
		int interval = 0;
		// Advertise interval after sleep reset or key function
		if (CasioLibPrefs.isUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval(com)) {
			if (len > 1) {
				interval = CasioLibPrefs
						.getAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval(com);
				// Two-byte values are stored little-endian and only the low 16 bits are kept. For
				// example, 800 (0x0320) gives source[0] = 0x20 and source[1] = 0x03.
				source[0] = (byte) ((interval) & 0xff);
				source[1] = (byte) ((interval >> 8) & 0xff);
			}
		}

		// Advertising time after sleep reset or key function
		if (CasioLibPrefs.isUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime(com)) {
			if (len > 2) {
				int time = CasioLibPrefs
						.getAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime(com);
				source[2] = (byte) ((time) & 0xff);
			}
		}

		// High interval advertisement after link loss advertise interval
		if (CasioLibPrefs.isUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval(com)) {
			if (len > 4) {
				interval = CasioLibPrefs
						.getAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval(com);
				source[3] = (byte) ((interval) & 0xff);
				source[4] = (byte) ((interval >> 8) & 0xff);

			}
		}
		// High interval advertisement after link loss advertising time
		if (CasioLibPrefs.isUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime(com)) {
			if (len > 5) {
				int time = CasioLibPrefs
						.getAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime(com);
				source[5] = (byte) ((time) & 0xff);
			}
		}

		// High interval advertisement after link loss frequency to advertise
		if (CasioLibPrefs.isUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(com)) {
			if (len > 6) {
				int fruquency = CasioLibPrefs
						.getAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(com);
				source[6] = (byte) ((fruquency) & 0xff);
			}
		}

		// Low interval advertisement after link loss advertise interval
		if (CasioLibPrefs.isUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval(com)) {
			if (len > 8) {
				interval = CasioLibPrefs
						.getAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval(com);
				source[7] = (byte) ((interval) & 0xff);
				source[8] = (byte) ((interval >> 8) & 0xff);
			}
		}
		// Low interval advertisement after link loss advertising time
		if (CasioLibPrefs
				.isUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime(com)) {
			if (len > 9) {
				int time = CasioLibPrefs
						.getAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime(com);
				source[9] = (byte) ((time) & 0xff);
			}
		}

		// Low interval advertisement after link loss frequency to advertise
		if (CasioLibPrefs.isUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(com)) {
			if (len > 10) {
				int fruquency = CasioLibPrefs
						.getAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(com);
				source[10] = (byte) ((fruquency) & 0xff);

			}
		}

		// Regular beacon advertisement advertise interval
		if (CasioLibPrefs
				.isUseAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval(com)) {
			if (len > 12) {
				interval = CasioLibPrefs
						.getAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval(com);
				source[11] = (byte) ((interval) & 0xff);
				source[12] = (byte) ((interval >> 8) & 0xff);

			}
		}

		// Regular beacon advertisement advertising time
		if (CasioLibPrefs
				.isUseAdvertiseParamRegularBeaconAdvertisementAdvertisingTime(com)) {
			if (len > 13) {
				int time = CasioLibPrefs
						.getAdvertiseParamRegularBeaconAdvertisementAdvertisingTime(com);
				source[13] = (byte) ((time) & 0xff);
			}
		}

		// Advertise immediately after link loss advertise interval
		if (CasioLibPrefs.isUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval(com)) {
			if (len > 15) {
				interval = CasioLibPrefs
						.getAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval(com);
				source[14] = (byte) ((interval) & 0xff);
				source[15] = (byte) ((interval >> 8) & 0xff);
			}
		}
		// Advertise immediately after link loss advertising time
		if (CasioLibPrefs.isUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime(com)) {
			if (len > 16) {
				int time = CasioLibPrefs
						.getAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime(com);
				source[16] = (byte) ((time) & 0xff);
			}
		}
		// Period until suspension of auto advertise
		if (CasioLibPrefs.isUseAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise(com)) {
			if (len > 18) {
				interval = CasioLibPrefs
						.getAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise(com);
				source[17] = (byte) ((interval) & 0xff);
				source[18] = (byte) ((interval >> 8) & 0xff);
			}
		}
		Log.d(Log.Tag.BLUETOOTH, "updateCwfsAdvertiseParameterManager before value:"
				+ CasioLibUtil.toHexString(before));
		Log.d(Log.Tag.BLUETOOTH, "updateCwfsAdvertiseParameterManager after  value:"
				+ CasioLibUtil.toHexString(source));
	}

	/**
	 * DSTフラグの各都市のサマータイム設定をアプリ側の都市情報で更新し、値が変わった場合は true を返す.
	 */
	public boolean checkAndUpdateCwfsDf(byte[] source) {

		// The DST flag layout needs at least 17 bytes. Shorter or null input is logged and
		// reported as unchanged, without touching the array.
		if (source == null || source.length < 17) {
			Log.d(Log.Tag.BLUETOOTH, "checkAndUpdateCwfsDf invalid value:" + Arrays.toString(source));
			return false;
		}

		byte[] before = Arrays.copyOf(source, source.length);
		List<CityInfo> cityInfoList = CasioLib.getInstance().getAirData().getDstInfo().getCityInfoList();
		// With the "APP" city code, extra cities are skipped in the loop and only the one matching
		// the watch's extra city is remembered. Every other city gets its summer-time bit written
		// directly.
		boolean isDemoCityCode = "APP".equals(RemoteCasioWatchFeaturesService.getDstFlagCityCode(source));
		CityInfo extraCity = null;
		String extraCityStr = getWatchInfo().getWTExtraCity();
		for (CityInfo cityInfo : cityInfoList) {
			if (cityInfo.isExtra(mDeviceType)) {
				if (isDemoCityCode && cityInfo.toString().equals(extraCityStr)) {
					extraCity = cityInfo;
				}
			}
			else {
				RemoteCasioWatchFeaturesService.setDstFlagSummerTime(source, cityInfo.getCityNoOnDstFlag(mDeviceType), cityInfo.isSummerTime(mDeviceType));
			}
		}
		if (isDemoCityCode) {
			CityInfo utcCityInfo = CasioLib.getInstance().getAirData().getDstInfo().getUtcCityInfo();
			if (extraCity != null) {
				int extraCityTimeZone = RemoteCasioWatchFeaturesService.getTimeZone(extraCity.getTimeZoneString(mDeviceType));
				int timeZoneOnWatch = RemoteCasioWatchFeaturesService.getDstFlagTimeZone(source);
				// If the remembered extra city's time zone no longer matches the one stored on the
				// watch, or none was found, the UTC city's summer-time setting is written instead.
				// This means some city is always written in the "APP" case.
				if (extraCityTimeZone != timeZoneOnWatch) {
					extraCity = utcCityInfo;
				}
			} else {
				extraCity = utcCityInfo;
			}
			RemoteCasioWatchFeaturesService.setDstFlagSummerTime(source, extraCity.getCityNoOnDstFlag(mDeviceType), extraCity.isSummerTime(mDeviceType));
		}
		Log.d(Log.Tag.BLUETOOTH, "checkAndUpdateCwfsDf before value:" + Arrays.toString(before));
		Log.d(Log.Tag.BLUETOOTH, "checkAndUpdateCwfsDf after  value:" + Arrays.toString(source));
		// The result reports a change by comparing the whole array with the copy taken on entry.
		// Writing the same bits back therefore returns false.
		return !Arrays.equals(source, before);
	}


	/**
	 * 第2都市コードに一致する都市のサマータイム・タイムゾーンで値を更新し、値が変わった場合は true を返す.
	 */
	public boolean checkAndUpdateCwfsSBasic(byte[] source) {

		if (source == null) {
			Log.d(Log.Tag.BLUETOOTH, "checkAndUpdateCwfsSBasic invalid value:null");
			return false;
		}

		byte[] before = Arrays.copyOf(source, source.length);
		List<CityInfo> cityInfoList = CasioLib.getInstance().getAirData().getDstInfo().getCityInfoList();
		int cityCode = RemoteCasioWatchFeaturesService.getBasic2ndCityCode(source);
		CityInfo cityInfo = null;
		for (CityInfo city : cityInfoList) {
			// The first city whose number matches is used. If none matches, the array is left as
			// is and false is returned.
			if (city.getCityNo() == cityCode) {
				cityInfo = city;
				break;
			}
		}
		if (cityInfo != null) {
			// The DST offset stored for the second city is 4 when summer time applies and 0
			// otherwise.
			int dst = cityInfo.isSummerTime(mDeviceType) ? 4 : 0;
			int timeZone = RemoteCasioWatchFeaturesService.getTimeZone(cityInfo.getTimeZoneString(mDeviceType));
			RemoteCasioWatchFeaturesService.setBasic2ndCityDstOffset(source, dst);
			RemoteCasioWatchFeaturesService.setBasic2ndCityTimeZone(source, timeZone);
		}
		Log.d(Log.Tag.BLUETOOTH, "checkAndUpdateCwfsSBasic before value:" + Arrays.toString(before));
		Log.d(Log.Tag.BLUETOOTH, "checkAndUpdateCwfsSBasic after  value:" + Arrays.toString(source));
		return !Arrays.equals(source, before);
	}


	/**
	 * Device Name の読み込み
	 * GAP Service
	 */
	public void requestReadGapsDn() {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadGapsDn()");
		final RemoteGAPService service = mConnectWatchClient.getGAPService();
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found GAP Service.");
			// A missing service still posts the step's own message, this time without a value, so
			// the sequence carries on instead of stalling. The other request methods follow the
			// same pattern.
			mHandler.sendEmptyMessage(3);
			return;
		}
		service.addListener(new RemoteGAPService.IRemoteGATServiceListener() {

			@Override
			public void onReadDeviceName(int status, String value) {
				Log.d(Log.Tag.BLUETOOTH, "onReadDeviceName value=" + value);
				// 通信で使った Listener を除去
				service.removeListener(this);

				// handler実行のTimeout条件をclear
				mHandler.removeMessages(999);

				if (status == BluetoothGatt.GATT_SUCCESS) {
					// 次の処理に移行
					Message msg = mHandler.obtainMessage(3, value);
					mHandler.sendMessage(msg);

				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadGapsDn()");
					mHandler.sendEmptyMessage(999);
				}
			}
		});
		service.readDeviceName();

		// handler実行のTimeout条件を設定
		// 前の状態でハンドラーに実行する処理が残っていない場合はタイムアウトを設定
		if (!mHandler.hasMessages(3)) {
			// The timeout is armed only when the step's result is not already queued. The callback
			// may have run during readDeviceName(), cleared 999 and posted 3 before this check;
			// arming here then would leave a stray timeout firing after the step has already moved
			// on.
			mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME_SHORT);
		}
	}

	/**
	 * Alert Level の書き込み
	 * Immediate Alert Service
	 */
	public void requestWriteIasAl() {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteIasAl()");
		RemoteImmediateAlertService service = mConnectWatchClient.getImmediateAlertService();
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found Immediate Alert Service.");
			mHandler.sendEmptyMessage(4);
			return;
		}

		service.writeAlertLevel((byte) -12);
		// No write callback is awaited here, so the next step is posted at once and no timeout is
		// armed.
		mHandler.sendEmptyMessage(4);
	}

	/**
	 * 伝送機能 > 状態 の読み込み
	 * CASIO Watch Features Service
	 */
	public void requestReadCwfsSBLE() {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsSBLE()");
		final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(5);
			return;
		}
		RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase listener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onReadSettingForBLE(int status, byte[] value, boolean isSecurity) {
				Log.d(Log.Tag.BLUETOOTH, "onReadSettingForBLE value=" + Arrays.toString(value));
				// 通信で使った Listener を除去
				service.removeListener(this);

				// handler実行のTimeout条件をclear
				mHandler.removeMessages(999);

				if (status == BluetoothGatt.GATT_SUCCESS) {
					// The handler receives its own copy of the value, so later changes to the
					// callback's array cannot reach it.
					Message msg = mHandler.obtainMessage(5, Arrays.copyOf(value, value.length));
					mHandler.sendMessage(msg);
				} else if (!isSecurity) {
					service.removeListener(this);
					mHandler.sendEmptyMessage(5);
				}
				else{
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsSBLE()");
					mHandler.sendEmptyMessage(999);
				}
			}
		};
		service.addListener(listener);
		service.readCasioSettingForBLE();

		// handler実行のTimeout条件を設定
		// 前の状態でハンドラーに実行する処理が残っていない場合はタイムアウトを設定
		if (!mHandler.hasMessages(5)) {
			mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME_SHORT);
		}
	}

	/**
	 * 伝送機能 > 設定 の書き込み
	 * CASIO Watch Features Service
	 *
	 * @param source リクエストデータ
	 */
	public void requestWriteCwfsSBLE(byte[] source) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsSBLE() aValue=" + CasioLibUtil.toHexString(source));

		final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			mHandler.sendEmptyMessage(6);
			return;
		}

		WriteCwfsSBLEListener listener = new WriteCwfsSBLEListener(service, source);
		service.addListener(listener);
		service.writeCasioSettingForBLE(source);

		// handler実行のTimeout条件を設定
		// 前の状態でハンドラーに実行する処理が残っていない場合はタイムアウトを設定
		if (!mHandler.hasMessages(6)) {
			// Unlike the other steps, no 999 timeout is set here. Instead, the listener itself is
			// posted as a Runnable to run after 300 ms.
			mHandler.postDelayed(listener, 300);
		}
	}

	/**
	 * Alert Level の書き込み
	 * Link Loss Service
	 */
	public void requestWriteLlsAlertLevel() {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteLlsAlertLevel()");

		final RemoteLinkLossService service = mConnectWatchClient.getLinkLossService();
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found Link Loss Service.");
			mHandler.sendEmptyMessage(7);
			return;
		}

		RemoteLinkLossService.IRemoteLinkLossServiceListener listener = new RemoteLinkLossService.IRemoteLinkLossServiceListener() {
			@Override
			public void onWriteAlertLevel(int status, boolean isSecurity) {
				// 通信で使った Listener を除去
				service.removeListener(this);

				// handler実行のTimeout条件をclear
				mHandler.removeMessages(999);

				if (status == BluetoothGatt.GATT_SUCCESS) {
					mHandler.sendEmptyMessage(7); // 次の処理に移行
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in onWriteAlertLevel()");
					mHandler.sendEmptyMessage(999);
				}
			}
		};

		service.addListener(listener);
		service.writeAlertLevel(CasioLibPrefs.getLinkLossAlertLevel(mGattClientService));

		// handler実行のTimeout条件を設定
		// 前の状態でハンドラーに実行する処理が残っていない場合はタイムアウトを設定
		if (!mHandler.hasMessages(7)) {
			// Writes wait up to 20 seconds, while the reads above wait only 10.
			mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
		}
	}

	/**
	 * Client Characteristic Configurationの書き込み
	 * CASIO Immediate Alert Service > CASIO Find Me Alert Level
	 */
	public void requestWriteCiasAlCcc(boolean enabled) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCiasAlCcc() enable=" + enabled);

		final RemoteCasioImmediateAlertService service = mConnectWatchClient.getCasioImmediateAlertService();
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Find Me Service.");
			mHandler.sendEmptyMessage(8);
			return;
		}

		RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener findmeListener = new RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener() {

			@Override
			public void onWriteAlertLevelCcc(int status, boolean isSecurity) {
				// 通信で使った Listener を除去
				service.removeListener(this);

				// handler実行のTimeout条件をclear
				mHandler.removeMessages(999);

				// Only a failure flagged as security aborts the sequence. Success and any other
				// failure both advance to the next step. The two CCC writes below use the same
				// rule.
				if (status == BluetoothGatt.GATT_SUCCESS || !isSecurity) {
					mHandler.sendEmptyMessage(8); // 次の処理に移行
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsCdkc()");
					mHandler.sendEmptyMessage(999);
				}
			}
			@Override
			public void onChangedAlertLevel(BleConstants.AlertLevel value) {
			}
		};
		service.addListener(findmeListener);
		service.writeEnabledAlertLevelNotification(enabled);

		// handler実行のTimeout条件を設定
		// 前の状態でハンドラーに実行する処理が残っていない場合はタイムアウトを設定
		if (!mHandler.hasMessages(8)) {
			mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
		}
	}

	/**
	 * Client Characteristic Configurationの書き込み
	 * CASIO Alert Notification Service > Alert Notification Control Point
	 */
	public void requestWriteCansAncpCcc(boolean enabled) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCansAncpCcc() enable=" + enabled);

		final RemoteCasioAlertNotificationService service = mConnectWatchClient.getCasioAlertNotificationService();
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Alert Notification Service.");
			mHandler.sendEmptyMessage(9);
			return;
		}

		RemoteCasioAlertNotificationService.IRemoteCasioAlertNotificationServiceListener listener = new RemoteCasioAlertNotificationService.IRemoteCasioAlertNotificationServiceListener() {

			@Override
			public void onWriteAlertNotificationControlPointCcc(int status, boolean isSecurity) {
				// 通信で使った Listener を除去
				service.removeListener(this);

				// handler実行のTimeout条件をclear
				mHandler.removeMessages(999);

				if (status == BluetoothGatt.GATT_SUCCESS || !isSecurity) {
					mHandler.sendEmptyMessage(9); // 次の処理に移行
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCansAncpCcc()");
					mHandler.sendEmptyMessage(999);
				}
			}
		};
		service.addListener(listener);
		service.writeEnabledAlertNotificationControlPointIndication(enabled);

		// handler実行のTimeout条件を設定
		// 前の状態でハンドラーに実行する処理が残っていない場合はタイムアウトを設定
		if (!mHandler.hasMessages(9)) {
			mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
		}
	}

	/**
	 * Client Characteristic Configurationの書き込み
	 * CASIO Phone Alert Status Service > Ringer Control Point
	 */
	public void requestWriteCpassRcpCcc(boolean enabled) {
		Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCpassRcpCcc() enable=" + enabled);

		final RemoteCasioPhoneAlertStatusService service = mConnectWatchClient.getCasioPhoneAlertStatusService();
		if (service == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Phone Alert Status Service.");
			mHandler.sendEmptyMessage(10);
			return;
		}

		RemoteCasioPhoneAlertStatusService.IRemoteCasioPhoneAlertStatusServiceListener listener = new RemoteCasioPhoneAlertStatusService.IRemoteCasioPhoneAlertStatusServiceListener() {

			@Override
			public void onWriteRingerControlPointCcc(int status, boolean isSecurity) {
				// 通信で使った Listener を除去
				service.removeListener(this);

				// handler実行のTimeout条件をclear
				mHandler.removeMessages(999);

				if (status == BluetoothGatt.GATT_SUCCESS || !isSecurity) {
					mHandler.sendEmptyMessage(10); // 次の処理に移行
				} else {
					Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCpassRcpCcc()");
					mHandler.sendEmptyMessage(999);
				}
			}
			@Override
			public void onChangedRingerControlPoint(byte value) {
			}
		};

		service.addListener(listener);
		service.writeEnabledRingerControlPointNotification(enabled);

		// handler実行のTimeout条件を設定
		// 前の状態でハンドラーに実行する処理が残っていない場合はタイムアウトを設定
		if (!mHandler.hasMessages(10)) {
			mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
		}
	}

}
