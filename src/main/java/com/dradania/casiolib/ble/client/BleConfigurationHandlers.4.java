package com.dradania.casiolib.ble.client;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;

public class BleConfigurationHandlers {
	private interface IHandlerTask {
		void onHandleMessage(int aWhat, Object aObject);
	}
	private static final class QW5501Handler extends UseAllFeaturesModelHandlerBase {
		private class SecondHalfConnectHandlerTask implements IHandlerTask {
			@Override
			public void onHandleMessage(int aWhat, Object aObject) {
				Log.d(Log.Tag.BLUETOOTH, "QW5501Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat="+aWhat);
				final BleConfiguration configuration = (BleConfiguration)getConfiguration();
				switch(aWhat) {
					case 5: {
						final byte[] data;
						if (aObject instanceof byte[]) {
							data = (byte[]) aObject;
						} else {
							// A non-byte[] payload sends 999 instead, and this break leaves the
							// whole switch, so neither the SBLE update nor the write runs.
							sendEmptyMessage(999);
							break;
						}
						configuration.updateCwfsSBLE(data);
						configuration.requestWriteCwfsSBLE(data);
					}
					break;
					case 6: {
						configuration.requestReadCwfsModuleId();
					}
					break;
					case 34: {
						// A non-byte[] payload is passed on as null.
						byte[] data = (aObject instanceof byte[]) ? (byte[]) aObject : null;
						configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), data));
					} break;
					case 36: {
						// Usage data is sent only when 102 has stored analytics info, the device
						// type allows sending from the usage area, and the data size check passes.
						if (mWatchGoogleAnalyticsInfo != null
								&& getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
								&& mWatchGoogleAnalyticsInfo.isEnableDataSize()) { // データが1件以上あるときは送信する。
							getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
						}

						// Connection kinds 3 and 4 write the time without waiting for a response;
						// all other kinds wait for it.
						if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
							configuration.requestWriteCctsCtNoWaitResponse();
						} else {
							configuration.requestWriteCctsCt();
						}
					} break;
					case 43: {
						final byte[] data;
						if (aObject instanceof byte[]) {
							data = (byte[]) aObject;
						} else {
							data = null;
						}
						if (data != null) {
							// Module ID が違う場合は更新する
							String moduleId = CasioLibUtil.toHexStringNoSpace(data);
							WatchInfo watchInfo = configuration.getWatchInfo();
							final GattClientService gattClientService = getGattClientService();
							// An empty hex string leaves the stored module ID and serial
							// unchanged, but the serial is still requested below.
							if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
								watchInfo.setModuleId(moduleId);
								// モジュールIDが変わった場合はシリアルを改めて読むように
								watchInfo.setSerial(null);
								gattClientService.updateWatchInfo(watchInfo);
							}
							configuration.requestGetSerialAsync();
						}
						if (mIsNeedResetGoogleAnalyticsData) {
							configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
						} else {
							configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
						}
					}
					break;

					case 45: {
						configuration.requestReadCwfsDstWatchState();
					}
					break;

					case 102: {
						if (aObject instanceof WatchGoogleAnalyticsInfo) {
							// Any other payload keeps the analytics info stored earlier, which
							// case 36 may still send.
							mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObject;
						}
						// AirData Write
						configuration.requestWriteAirData(mKindsOfConnection);
					}
					break;

					case 108: {
						// Timezone Write (Leap Second)
						configuration.requestWriteCwfsLeapSecondInformation();
					}
					break;
					case 200:{
						// Kinds 3 and 4 end by disconnecting with a success cause. Other kinds
						// block this handler's thread for 1000 ms before the watch data is
						// updated.
						if(mKindsOfConnection == 3
								|| mKindsOfConnection == 4){
							setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
						} else {
							SystemClock.sleep(1000);
						}
						updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
						finishAllSettings();
						configuration.notifyOnFinishIfNeeded();
					} break;
				}// switch
			}
		}
		private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

		public QW5501Handler(Looper aLooper, BleConfiguration aConfiguration) {
			super(aLooper, aConfiguration);
		}

		@Override
		protected IHandlerTask getSecondHalfConnectHandlerTask(){
			return new  SecondHalfConnectHandlerTask();
		}

	}


	private static final class QW5526Handler extends UseAllFeaturesModelHandlerBase {
		private class SecondHalfConnectHandlerTask implements IHandlerTask {
			@Override
			public void onHandleMessage(int aWhat, Object aObject) {
				Log.d(Log.Tag.BLUETOOTH, "QW5526Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
				final BleConfiguration configuration = (BleConfiguration) getConfiguration();
				switch (aWhat) {
					case 5: {
						final byte[] data;
						if (aObject instanceof byte[]) {
							data = (byte[]) aObject;
						} else {
							sendEmptyMessage(999);
							break;
						}
						configuration.updateCwfsSBLE(data);
						configuration.requestWriteCwfsSBLE(data);
					}
					break;
					case 6: {
						configuration.requestReadCwfsModuleId();
					}
					break;
					case 34: {
						byte[] data = (aObject instanceof byte[]) ? (byte[]) aObject : null;
						configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(),data));
					} break;
					case 36: {
						if (mWatchGoogleAnalyticsInfo != null
								&& getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
								&& mWatchGoogleAnalyticsInfo.isEnableDataSize()) { // データが1件以上あるときは送信する。
							getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
						}

						if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
							configuration.requestWriteCctsCtNoWaitResponse();
						} else {
							configuration.requestWriteCctsCt();
						}
					} break;
					case 43: {
						final byte[] data;
						if (aObject instanceof byte[]) {
							data = (byte[]) aObject;
						} else {
							data = null;
						}
						if (data != null) {
							// Module ID が違う場合は更新する
							String moduleId = CasioLibUtil.toHexStringNoSpace(data);
							WatchInfo watchInfo = configuration.getWatchInfo();
							final GattClientService gattClientService = getGattClientService();
							if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
								watchInfo.setModuleId(moduleId);
								// モジュールIDが変わった場合はシリアルを改めて読むように
								watchInfo.setSerial(null);
								gattClientService.updateWatchInfo(watchInfo);
							}
							configuration.requestGetSerialAsync();
						}
						// QxCodeが必要な機種は読み込む
						if (getDeviceType().isNeedReadQxCodeOnConfig()) {
							configuration.requestReadCwfsQxCode();
						} else {
							configuration.requestReadCwfsWatchCondition();
						}
					}
					break;

					case 46: {
						// Without a condition payload, 999 is sent and the stored condition stays
						// as it was, so the checks below use the older value or null.
						if (!(aObject instanceof byte[])) {
							sendEmptyMessage(999);
							break;
						}
						final byte[] data = (byte[]) aObject;
						setWatchConditionResult(data);

						// When the RAM data is not written, 109 is sent at once so the sequence
						// goes on.
						if (isEnableWatchConditionForWriteRamData()) {
							configuration.requestWriteWatchRamData(WatchRamDataWriter.RamDataType.MTU_SIZE);
						} else {
							// RAMデータを書き込まない場合は次の処理へ進める
							sendEmptyMessage(109);
						}
					} break;

					case 58: {
						final byte[] data = (aObject instanceof byte[]) ? (byte[]) aObject : null;
						if (data != null) {
							final WatchInfo watchInfo = configuration.getWatchInfo();
							final GattClientService gattClientService = getGattClientService();
							watchInfo.setQxCode(data);
							gattClientService.updateWatchInfo(watchInfo);
						}
						// WatchCondition読み込み
						configuration.requestReadCwfsWatchCondition();
					}
					break;

					case 102: {
						if (aObject instanceof WatchGoogleAnalyticsInfo) {
							mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObject;
						}

						// AirData Write
						if (isEnableWatchCondition()) {
							configuration.requestWriteAirData(mKindsOfConnection);
						} else {
							// AirDataを書き込まない場合は次の処理へ進める
							sendEmptyMessage(108);
						}
					}
					break;
					case 108: {
						configuration.requestReadCwfsDstWatchState();
					}
					break;
					case 109: {
						// With no usable condition, the analytics transfer is skipped for every
						// connection kind and 102 is sent.
						if (isEnableWatchCondition()) {
							if (mIsNeedResetGoogleAnalyticsData) {
								configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
							} else {
								// Kinds 0 and 1 request the transfer with true and kind 3 with
								// false. Any other kind sends 102 without a transfer.
								if (mKindsOfConnection == 0
										|| mKindsOfConnection == 1) {
									configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
								} else if (mKindsOfConnection == 3) {
									configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
								} else {
									sendEmptyMessage(102);
								}
							}
						} else {
							sendEmptyMessage(102);
						}
					}
					break;
					case 200:{
						if(mKindsOfConnection == 3
								|| mKindsOfConnection == 4){
							setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
						} else {
							SystemClock.sleep(1000);
						}
						updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
						finishAllSettings();
						configuration.notifyOnFinishIfNeeded();
					}
				}// switch
			}
		}

		private byte[] mWatchConditionValue = null;
		private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

		public QW5526Handler(Looper aLooper, BleConfiguration aConfiguration) {
			super(aLooper, aConfiguration);
		}

		@Override
		protected IHandlerTask getSecondHalfConnectHandlerTask(){
			return new  SecondHalfConnectHandlerTask();
		}

		/**
		 * Keeps its own copy, so later changes to the caller's array do not change the stored
		 * condition. The caller always passes a byte[].
		 */
		private void setWatchConditionResult(byte[] aBytes){
			mWatchConditionValue = Arrays.copyOf(aBytes, aBytes.length);
		}

		// 電池残量と温度から、RAMデータ書き込みの可否を判定する
		private boolean isEnableWatchConditionForWriteRamData() {
			if (mWatchConditionValue == null) {
				return false;
			} else {
				int batteryLevel = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
				int temperature = RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
				if (temperature < 5) {
					return true;
				} else if (batteryLevel < 18 && temperature < 15) {
					return true;
				} else {
					return false;
				}
			}
		}

		/**
		 * False only when the battery is below 18 and the temperature below 0, or when no
		 * condition is stored. Example: battery 17 at -1 gives false, battery 17 at 0 gives true,
		 * battery 18 at -10 gives true.
		 */
		private boolean isEnableWatchCondition() {
			if (mWatchConditionValue == null) {
				return false;
			} else {
				int batteryLevel = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
				int temperature = RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
				if (18 <= batteryLevel) {
					return true;
				} else if (0 <= temperature) {
					return true;
				} else {
					return false;
				}
			}
		}
	}


	private static final class QW5554Handler extends UseAllFeaturesModelHandlerBase {

		private class SecondHalfConnectHandlerTask implements IHandlerTask {
			@Override
			public void onHandleMessage(int aWhat, Object aObject) {
				Log.d(Log.Tag.BLUETOOTH,"QW5554Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat="+aWhat);
				final BleConfiguration configuration = (BleConfiguration) getConfiguration();
				switch (aWhat) {
					case 5: {
						final byte[] data;
						if (aObject instanceof byte[]) {
							data = (byte[]) aObject;
						} else {
							 sendEmptyMessage(999);
							 break;
						}
						configuration.updateCwfsSBLE(data);
						configuration. requestWriteCwfsSBLE(data);
					} break;
					case 6: {
						// A pending analytics reset always uses END with true, whatever the
						// connection kind.
						if(mIsNeedResetGoogleAnalyticsData) {
							configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
						} else {
							if (mKindsOfConnection == 0
									|| mKindsOfConnection == 1) {
								configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
							} else if (mKindsOfConnection == 3) {
								configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
							}
							else{
								// Kinds other than 0, 1 and 3 skip the analytics transfer and go
								// to 102.
								sendEmptyMessage(102);
							}
						}
					} break;

					case 34: {
						byte[] data = (aObject instanceof byte[]) ? (byte[]) aObject : null;
						configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(),data));
					} break;
					case 36: {
						if (mWatchGoogleAnalyticsInfo != null
								&& getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
								&& mWatchGoogleAnalyticsInfo.isEnableDataSize()) { // データが1件以上あるときは送信する。
							getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
						}

						if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
							configuration.requestWriteCctsCtNoWaitResponse();
						} else {
							configuration.requestWriteCctsCt();
						}
					} break;
					case 102: {
						if (aObject instanceof WatchGoogleAnalyticsInfo) {
							mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo)aObject;
						}
						// Exercise data is transferred only for kinds 0, 1 and 3. Other kinds send
						// 103 and go straight to the AirData write.
						if (mKindsOfConnection == 0
								|| mKindsOfConnection == 1
								|| mKindsOfConnection == 3) {
							configuration.requestTransExerciseData(ConvoyDataReceiveServer.DataType.EXERCISE);
						} else {
							// Exerciseデータを転送しない場合は次の処理へ進める
							sendEmptyMessage(103);
						}
					} break;
					case 103: {
						// AirData Write
						configuration.requestWriteAirData(mKindsOfConnection);
					} break;
					case 108: {
						configuration.requestReadCwfsDstWatchState();
					} break;
					case 200:{
						if(mKindsOfConnection == 3
								|| mKindsOfConnection == 4){
							setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
						} else {
							SystemClock.sleep(1000);
						}
						updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
						finishAllSettings();
						configuration.notifyOnFinishIfNeeded();
					} break;
				}// switch
			}
		}
		private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

		public QW5554Handler(Looper aLooper, BleConfiguration aConfiguration) {
			super(aLooper, aConfiguration);
		}
		@Override
		protected IHandlerTask getSecondHalfConnectHandlerTask(){
			return new  SecondHalfConnectHandlerTask();
		}

	}
	private static final class ModidTest5501Handler extends BleConfiguration.ConfigurationHandlerBase {
		/**
		 * Only the watch features service is listed as primary for this handler.
		 */
		private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = {
				BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE
		};
		@Override
		protected BleConstants.GattUuid[] getPrimaryServiceUuids() {
			return PRIMARY_SERVICE_UUIDS;
		}
		public ModidTest5501Handler(Looper aLooper, BleConfiguration aConfiguration) {
			super(aLooper, aConfiguration);
		}

		@Override
		protected void onHandleMessage(final int aWhat, final Object aObject) {
			BleConfiguration configuration = getConfiguration();

			switch(aWhat) {
				case 2:{
					// When isWaitOnFirstWrite is set, this handler's thread is blocked for 2000 ms
					// before the first write.
					if(isWaitOnFirstWrite()) {
						SystemClock.sleep(2000);
					}
					configuration.requestWriteCwfsAfCcc(true);
				} break;
				case 3:{
					// Firmware Ver Read
					configuration.requestReadCwfsVersionInformation();
				} break;
				case 37:{
					// KISYU Read
					configuration.requestReadCwfsKisyuDataInformation();
				} break;
				case 39:{
					// DN Read
					configuration.requestReadGapsDn();
				} break;
				case 43:{
					// The cached remote values are copied into the connecting watch info before
					// the settings finish and any finish notice goes out.
					getConnectWatchClient().updateRemoteValueCacheToConnectingWatchInfo();
					finishAllSettings();
					configuration.notifyOnFinishIfNeeded();
				} break;
				case 44:{
					// Module ID Read
					configuration.requestReadCwfsModuleId();
				} break;
			}
		}
	}
}
