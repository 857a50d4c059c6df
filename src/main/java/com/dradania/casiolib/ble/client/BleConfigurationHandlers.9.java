package com.dradania.casiolib.ble.client;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Per-model handlers that drive the second half of a BLE connection, issuing one request per
 * message value.
 */
public class BleConfigurationHandlers {

	private interface IHandlerTask {
		void onHandleMessage(int aWhat, Object aObj);
	}

	/**
	 * Writes CTS directly at step 36 and writes AirData without checking the watch condition.
	 */
	private static final class QW5672Handler extends UseAllFeaturesModelHandlerBase {

		private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

		public QW5672Handler(final Looper aMainLooper, final BleConfiguration aBleConfiguration) {
			super(aMainLooper, aBleConfiguration);
		}

		@Override
		protected IHandlerTask getSecondHalfConnectHandlerTask() {
			return new SecondHalfConnectHandlerTask();
		}

		private class SecondHalfConnectHandlerTask implements IHandlerTask {

			@Override
			public void onHandleMessage(final int aWhat, final Object aObj) {
				Log.d(Log.Tag.BLUETOOTH, "QW5672Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
				final BleConfiguration configuration = getConfiguration();
				switch (aWhat) {
					case 5:
						if (aObj instanceof byte[]) {
							final byte[] availableServiceUuidsData = (byte[]) aObj;
							// 使用可能サービスをローカルに保存
							configuration.updateCwfsSBLE(availableServiceUuidsData);
							// 使用可能サービスを設定
							configuration.requestWriteCwfsSBLE(availableServiceUuidsData);
						} else {
							// 例外処理
							sendEmptyMessage(999);
						}
						return;
					case 6:
						// ModuleIDの取得
						configuration.requestReadCwfsModuleId();
						return;
					case 43: {
						// A non-byte payload skips the module ID update, but the watch condition
						// read still follows.
						final byte[] moduleIdData = aObj instanceof byte[] ? (byte[]) aObj : null;
						if (moduleIdData != null) {
							final String moduleId = CasioLibUtil.toHexStringNoSpace(moduleIdData);
							final WatchInfo watchInfo = configuration.getWatchInfo();
							final GattClientService gattClientService = getGattClientService();
							// A new module ID clears the stored serial, so no serial stays
							// attached to the old ID. An empty or unchanged ID leaves both as they
							// are.
							if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
								watchInfo.setModuleId(moduleId);
								watchInfo.setSerial(null);
								gattClientService.updateWatchInfo(watchInfo);
							}
							// The serial is requested whenever a module ID payload arrived, even
							// if the ID is unchanged.
							configuration.requestGetSerialAsync();
						}
						// WatchConditionの取得
						configuration.requestReadCwfsWatchCondition();
						return;
					}
					case 34: {
						// Null when the payload is not a byte array, and passed on to the creator
						// either way.
						final byte[] dstWatchStateData = aObj instanceof byte[] ? (byte[]) aObj : null;
						// DSTを設定しに行く
						configuration.requestWriteCwfsDstWatchStateValues(
								DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), dstWatchStateData));
						return;
					}
					case 36:
						// Usage data is sent only when 102 delivered analytics info, the usage
						// area allows sending, and the data size is enabled.
						if (mWatchGoogleAnalyticsInfo != null
								&& getDeviceType().isSendAWSFromUsageArea(
								getGattClientService().getApplicationContext())
								&& mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
							getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
						}
						// CTSの設定
						if (mKindsOfConnection == 3 ||
						    mKindsOfConnection == 4){
							// Kinds 3 and 4 write the time without waiting for a write response.
							configuration.requestWriteCctsCtNoWaitResponse();
						} else {
							configuration.requestWriteCctsCt();
						}
						return;
					case 108:
						// ローカルタイム情報を取得
						configuration.requestReadCwfsDstWatchState();
						return;
					case 46: {
						if (!(aObj instanceof byte[])) {
							// 例外処理
							sendEmptyMessage(999);
						} else if (mIsNeedResetGoogleAnalyticsData) {
							// A pending reset takes priority over the connection kind.
							configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
						} else if (mKindsOfConnection == 0 ||
						           mKindsOfConnection == 1) {
							configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
						} else if (mKindsOfConnection == 3) {
							configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
						} else {
							// Other connection kinds skip the analytics transfer and go straight
							// to AirData through 102.
							sendEmptyMessage(102);
						}
						return;
					}
					case 102:
						if (aObj instanceof WatchGoogleAnalyticsInfo) {
							mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo)aObj;
						}

						// AirDataの設定
						configuration.requestWriteAirData(mKindsOfConnection);
						return;
					case 200:
						// 接続完了
						if (mKindsOfConnection == 3 ||
						    mKindsOfConnection == 4) {
							// Kinds 3 and 4 finish with success-and-disconnect instead of staying
							// connected.
							setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
						} else {
							// Blocks this handler's thread for one second before finishing, for
							// connection kinds other than 3 and 4.
							SystemClock.sleep(1000);
						}

						updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);

						finishAllSettings();
						configuration.notifyOnFinishIfNeeded();
						return;
				}
			}
		}
	}

	/**
	 * Gates AirData and the analytics transfer on the watch condition, and runs a DEX exchange
	 * with a 5 second timeout before CTS.
	 */
	private static final class QW3509Handler extends UseAllFeaturesModelHandlerBase {

		private byte[] mWatchConditionValue = null;
		private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

		public QW3509Handler(final Looper aMainLooper, final BleConfiguration aBleConfiguration) {
			super(aMainLooper, aBleConfiguration);
		}

		@Override
		protected IHandlerTask getSecondHalfConnectHandlerTask() {
			return new SecondHalfConnectHandlerTask();
		}

		private class SecondHalfConnectHandlerTask implements IHandlerTask {

			@Override
			public void onHandleMessage(final int aWhat, final Object aObj) {
				Log.d(Log.Tag.BLUETOOTH, "QW3509Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
				final BleConfiguration configuration = getConfiguration();
				switch (aWhat) {
					case 5:
						if (aObj instanceof byte[]) {
							final byte[] availableServiceUuidsData = (byte[]) aObj;
							// 使用可能サービスをローカルに保存
							configuration.updateCwfsSBLE(availableServiceUuidsData);
							// 使用可能サービスを設定
							configuration.requestWriteCwfsSBLE(availableServiceUuidsData);
						} else {
							// 例外処理
							sendEmptyMessage(999);
						}
						return;
					case 6:
						// ModuleIDの取得
						configuration.requestReadCwfsModuleId();
						return;
					case 43: {
						final byte[] moduleIdData = aObj instanceof byte[] ? (byte[]) aObj : null;
						if (moduleIdData != null) {
							final String moduleId = CasioLibUtil.toHexStringNoSpace(moduleIdData);
							final WatchInfo watchInfo = configuration.getWatchInfo();
							final GattClientService gattClientService = getGattClientService();
							if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
								watchInfo.setModuleId(moduleId);
								watchInfo.setSerial(null);
								gattClientService.updateWatchInfo(watchInfo);
							}
							configuration.requestGetSerialAsync();
						}
						// WatchConditionの取得
						configuration.requestReadCwfsWatchCondition();
						return;
					}
					case 34: {
						final byte[] dstWatchStateData = aObj instanceof byte[] ? (byte[]) aObj : null;
						// DSTを設定しに行く
						if (getDeviceType().isUseWT5City()) {
							configuration.requestWriteCwfsDstWatchStateValues(
									DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(getGattClientService(),getConnectWatchClient(), dstWatchStateData));
						} else {
							configuration.requestWriteCwfsDstWatchStateValues(
									DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), dstWatchStateData));
						}
						return;
					}
					case 108:
						// ローカルタイム情報を取得
						configuration.requestReadCwfsDstWatchState();
						return;
					case 102:
						if (aObj instanceof WatchGoogleAnalyticsInfo) {
							mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo)aObj;

							// DBに追加
							CasioLib library = CasioLib.getInstance();
							long result = library.getDBHelper().insertReceivedWatchDataInfo(
									configuration.getWatchInfo().getDevice().getAddress(),
									WatchDataManager.WatchDataType.GOOGLE_ANALYTICS,
									mWatchGoogleAnalyticsInfo.getData());
							// The received-data notification fires only when the insert returns a
							// positive result.
							if (result > 0L) {
								configuration.notifyAnalyticsDEXDataReceived();
							}
						}
						// AirDataの設定
						if (isEnableWatchCondition()) {
							configuration.requestWriteAirData(mKindsOfConnection);
						} else {
							sendEmptyMessage(108);
						}
						return;
					case 46:
						if (aObj instanceof byte[]) {
							final byte[] value = (byte[]) aObj;

							setWatchConditionResult(value);
							// With an unusable condition the analytics transfer is skipped, and
							// 102 runs with no analytics object.
							if (!isEnableWatchCondition()) {
								sendEmptyMessage(102);
							} else if (mIsNeedResetGoogleAnalyticsData) {
								configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
							} else if (mKindsOfConnection == 0 ||
							           mKindsOfConnection == 1 ||
							           mKindsOfConnection == 4) {
								configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
							} else if (mKindsOfConnection == 3) {
								configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
							} else {
								sendEmptyMessage(102);
							}

						} else {
							// 例外処理
							sendEmptyMessage(999);
						}
						return;
					case 211: {
						// Cancels the pending 5 second timeout, so CTS is not requested twice.
						removeMessages(212);
						// A payload that is not a byte array counts as empty and goes straight to
						// CTS.
						final byte[] dexValue = aObj instanceof byte[] ? (byte[]) aObj : new byte[0];
						if (dexValue.length > 0) {
							configuration.requestWriteDEXData(dexValue);
						} else {
							sendEmptyMessage(212);
						}
						return;
					}
					case 210:
						// 5秒以内に応答がなければCTSの設定へ進む
						sendEmptyMessageDelayed(212, TimeUnit.SECONDS.toMillis(5));
						return;
					case 212:
						// CTSの設定
						if (mKindsOfConnection == 3 ||
						    mKindsOfConnection == 4) {
							configuration.requestWriteCctsCtNoWaitResponse();
						} else {
							configuration.requestWriteCctsCt();
						}
						return;
					case 200:
						// 接続完了
						if (mKindsOfConnection == 3 ||
						    mKindsOfConnection == 4) {
							setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
						} else {
							SystemClock.sleep(1000);
						}
						updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);

						finishAllSettings();
						configuration.notifyOnFinishIfNeeded();
						return;
					case 36:
						if (mWatchGoogleAnalyticsInfo != null
								&& getDeviceType().isSendAWSFromUsageArea(
								getGattClientService().getApplicationContext())
								&& mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
							getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
						}
						configuration.requestDEXData();
						return;
				}
			}
		}

		private void setWatchConditionResult(final byte[] aWatchConditionValue) {
			// Stores a copy, so later changes to the caller's array do not alter the saved
			// condition.
			mWatchConditionValue = Arrays.copyOf(aWatchConditionValue, aWatchConditionValue.length);
		}

		private boolean isEnableWatchCondition() {

			// Until a condition value has been stored this returns false, so steps 46 and 102 take
			// their skip paths.
			if (mWatchConditionValue == null) {
				return false;
			}

			int batteryLevel = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
			int temperature = RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
			// The condition is usable when the battery level is at least 18 or the temperature is
			// zero or above. For example, battery 12 with temperature -3 gives false, and battery
			// 12 with temperature 5 gives true.
			return (18 <= batteryLevel || 0 <= temperature);
		}
	}

}
