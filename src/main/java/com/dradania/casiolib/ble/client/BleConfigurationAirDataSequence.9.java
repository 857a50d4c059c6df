package com.dradania.casiolib.ble.client;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dradania.casiolib.R;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmVersion;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmData;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmSetting;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmVersion;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibWatchPrefs;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Drives air-data updates to a connected watch. Each asynchronous step installs its own Handler on
 * mHandlerThreadLooper and reports back through a callback.
 */
public class BleConfigurationAirDataSequence {

	static final boolean DEBUG = false;

	/* 読み込んだNordicBleFirm情報 */
	private NordicBleFirmVersion mNordicBleFirmVersion = null;
	/* 読み込んだSwimFirm情報 */
	private SwimFirmVersion mSwimFirmVersion = null;
	/* 読み込んだSwimFirm設定情報 */
	private SwimFirmSetting mSwimFirmSetting = null;
	/* 読み込んだSwimFirmデータ */
	private SwimFirmData mSwimFirmData = null;

	private final GattClientService mGattClientService;
	/**
	 * Replaced by every step that waits for messages. It is volatile so other threads reading it
	 * see the handler of the latest step.
	 */
	private volatile Handler mCurrentHandler = null;
	private volatile Looper mHandlerThreadLooper;
	private final ConnectWatchClient mConnectWatchClient;
	private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
	private final WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();
	private final WatchInfo mWatchInfo;
	private final int mKindsOfConnection;
	private final CasioLibUtil.DeviceType mDeviceType;
	private final WatchDataSequenceResultInfo mResultInfo;

	private enum LogKind {
		DEBUG, WARNING,
	}

	private enum WriteState {
		WRITING, COMPLETED, CANCEL_NORMAL, CANCEL_ABNORMAL,
	}

	private interface IOnWriteCallback {

		void onWrite(WriteState state);

	}

	private static class WriteDataInfo {

		public WriteAirDataType mDataType;
		public ConditionDataInfo mConditionDataInfo;
		public byte[] mVersionInformation;
		public long mTotalDataLength;
		public int mAcceptor1;
		public int mAcceptor2;
		public byte[] mData;

	}

	private void writeNordicBleFirm(final ConditionDataInfo conditionDataInfo,
			final NordicBleFirmVersion.DataType nordicBleFirmVersionDataType,
			final IOnWriteCallback callback) {

		// Narrowed to a byte for the hex log and the battery threshold check below.
		final byte batteryData = (byte)conditionDataInfo.getBatteryLevel();

		logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.NORDIC_BLE_FIRM, "writeNordicBleFirm() battery level=" + CasioLibUtil.toHexString(batteryData));

		final WriteDataInfo writeDataInfo = new WriteDataInfo();
		writeDataInfo.mDataType = WriteAirDataType.NORDIC_BLE_FIRM;
		writeDataInfo.mConditionDataInfo = conditionDataInfo;

		//電池残量チェックを行う場合、チェックを行う
		if (mDeviceType.isNeedCheckBatteryLevelBeforeUpdate() &&
				batteryData < mDeviceType.getBatteryM1Level() ) {
			// Reason code 1 is reported and the sequence finishes as failed, with no write
			// attempted.
			mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(), writeDataInfo.mDataType.getGlobalType(), 1);
			finish(false);
			return;
		}

		/* VersionInformation設定 */ {
			// The copy keeps the watch's own version bytes unchanged. Only the copy gets the
			// target component's new version written into it.
			final byte[] versionInformation = Arrays.copyOf(conditionDataInfo.getVersionInformation(), conditionDataInfo.getVersionInformation().length);
			nordicBleFirmVersionDataType.getVersionInformation().setVersion(versionInformation, mNordicBleFirmVersion.getVersion(nordicBleFirmVersionDataType));
			writeDataInfo.mVersionInformation = versionInformation;
		}

		// A Nordic BLE firmware write carries no payload: zero length, zero acceptors and an empty
		// data array.
		writeDataInfo.mTotalDataLength = 0;
		writeDataInfo.mAcceptor1 = 0;
		writeDataInfo.mAcceptor2 = 0;
		writeDataInfo.mData = new byte[0];

		logAirUpdate(LogKind.DEBUG, "2-3",null, "writeNordicBleFirm() nordicBleFirmVersion.DataType=" + nordicBleFirmVersionDataType);

		CasioLibWatchPrefs casioLibWatchPrefs = CasioLibWatchPrefs.getInstance(mGattClientService, mConnectWatchClient.getDevice().getAddress());
		// Stores which component is being written: 1 for SOFT_DEVICE, 2 for BOOTLOADER, 3 for
		// APPLICATION. Other types leave the stored step unchanged.
		switch( nordicBleFirmVersionDataType ) {
			case SOFT_DEVICE:
				casioLibWatchPrefs.setNordicBleFirmStep(1);
				casioLibWatchPrefs.setNordicBleFirmWatchSoftDeviceVerForOldapp(
						RemoteCasioWatchFeaturesService.VersionInformation.BLE_ADDITIONAL_INFO2.getVersion(
								conditionDataInfo.getVersionInformation()));
				break;
			case BOOTLOADER:
				casioLibWatchPrefs.setNordicBleFirmStep(2);
				break;
			case APPLICATION:
				casioLibWatchPrefs.setNordicBleFirmStep(3);
				break;
		}
		writeData(writeDataInfo, new IOnWriteCallback() {

			@Override
			public void onWrite(final WriteState state) {
				logAirUpdate(LogKind.DEBUG, "2-3", writeDataInfo.mDataType.getGlobalType(), "writeData#writeNordicBleFirm() state=" + state);

				if (state == WriteState.COMPLETED) {
					// On completion, the watch's remote values are copied into the watch info and
					// saved before the state is passed on.
					mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
					mGattClientService.updateWatchInfo(mWatchInfo);
				}

				callback.onWrite(state);
			}

		});
	}

	/**
	 * The three fields are assigned only when version, setting and data all load. A partial load
	 * leaves the previous values in place rather than clearing them.
	 */
	private void loadSwimFirmFiles() {
		final CasioLibUtil.DeviceType deviceType = mDeviceType;
		final SwimFirmVersion swimFirmVersion = SwimFirmVersion.load(mGattClientService, deviceType);
		if (swimFirmVersion != null) {
			final SwimFirmSetting swimFirmSetting = SwimFirmSetting.load(mGattClientService, swimFirmVersion.isUsePreset(), deviceType);
			if (swimFirmSetting != null) {
				File swimFirmDir = AirDataConfig.SwimFirmwareDataFiles.SwimFirm.getLocalDir(mGattClientService, swimFirmVersion.isUsePreset(), deviceType);
				logAirUpdate(LogKind.DEBUG, null, null,
						"loadSwimFirmFiles() usePreset=" + swimFirmVersion.isUsePreset() + ", path=" + swimFirmDir.getPath() + "/" + swimFirmSetting.getFileName());
				final SwimFirmData swimFirmData = SwimFirmData.load(mGattClientService, swimFirmVersion.isUsePreset(), deviceType, swimFirmSetting.getFileName());
				if (swimFirmData != null) {
					mSwimFirmVersion = swimFirmVersion;
					mSwimFirmSetting = swimFirmSetting;
					mSwimFirmData = swimFirmData;
				}
			}
		}
	}

	/**
	 * Checks run in order. Missing version or setting data gives false. A forced update then
	 * overrides both a disabled setting and the version comparison. Any negative version counts as
	 * invalid. An update happens only when the watch is strictly older: watch 3 and app 4 give
	 * true, while 4 and 4 give false.
	 */
	private boolean checkUpdateSwimFirm(final ConditionDataInfo conditionDataInfo) {
		final SwimFirmVersion swimFirmVersion = mSwimFirmVersion;
		final SwimFirmSetting swimFirmSetting = mSwimFirmSetting;
		if (swimFirmVersion == null || swimFirmSetting == null) {
			logAirUpdate(LogKind.DEBUG, "2-1-8", null, "checkUpdateSwimFirm() nothing data.");
			return false;
		}

		if( CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.SWIM_FIRM)) {
			logAirUpdate(LogKind.DEBUG, "2-1-8", null, "checkUpdateSwimFirm() setting is force update.");
			return true;
		}

		if (! swimFirmSetting.isEnable()) {
			logAirUpdate(LogKind.DEBUG, "2-1-8", null, "checkUpdateSwimFirm() setting is disable.");
			return false;
		}

		final int verWatch = RemoteCasioWatchFeaturesService.VersionInformation.SWIM_FIRM.getVersion(conditionDataInfo.getVersionInformation());
		final int verApp = swimFirmVersion.getAppVersion();
		logAirUpdate(LogKind.DEBUG, "2-1-8", null, "checkUpdateSwimFirm() ver watch=" + verWatch + ", app=" + verApp);
		if (verWatch < 0 || verApp < 0) {
			logAirUpdate(LogKind.DEBUG, "2-1-8", null, "checkUpdateSwimFirm() invalid version data.");
			return false;
		}

		if (verWatch >= verApp) {
			logAirUpdate(LogKind.DEBUG, "2-1-8", null, "checkUpdateSwimFirm() no update.");
			return false;
		}

		return true;

	}

	private void writeSwimFirm(final ConditionDataInfo conditionDataInfo) {
		final byte batteryData = (byte)conditionDataInfo.getBatteryLevel();

		logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.SWIM_FIRM, "writeSwimFirm() battery level=" + CasioLibUtil.toHexString(batteryData));

		final WriteDataInfo writeDataInfo = new WriteDataInfo();
		writeDataInfo.mDataType = WriteAirDataType.SWIM_FIRM;
		writeDataInfo.mConditionDataInfo = conditionDataInfo;

		//電池残量チェックを行う場合、チェックを行う
		if (mDeviceType.isNeedCheckBatteryLevelBeforeUpdate() &&
				batteryData < mDeviceType.getBatteryM1Level() ) {
			mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(), writeDataInfo.mDataType.getGlobalType(), 1);
			finish(false);
			return;
		}


		/* VersionInformation設定 */ {
			final byte[] versionInformation = Arrays.copyOf(conditionDataInfo.getVersionInformation(), conditionDataInfo.getVersionInformation().length);
			// Relies on loadSwimFirmFiles having set all three SwimFirm fields. It fills them
			// together, so a non-null version implies non-null setting and data.
			RemoteCasioWatchFeaturesService.VersionInformation.SWIM_FIRM.setVersion(versionInformation, mSwimFirmVersion.getAppVersion());
			writeDataInfo.mVersionInformation = versionInformation;

		}

		writeDataInfo.mTotalDataLength = mSwimFirmSetting.getDataLength();
		writeDataInfo.mAcceptor1 = mSwimFirmSetting.getAcceptor1();
		writeDataInfo.mAcceptor2 = mSwimFirmSetting.getAcceptor2();
		writeDataInfo.mData = mSwimFirmData.getData();

		writeData(writeDataInfo, new IOnWriteCallback() {
			@Override
			public void onWrite(final WriteState state) {
				logAirUpdate(LogKind.DEBUG, "2-1-8", writeDataInfo.mDataType.getGlobalType(), "writeData#writeSwimFirm() state=" + state);

				if (state == WriteState.COMPLETED) {
					mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
					mGattClientService.updateWatchInfo(mWatchInfo);
				}

				// Only COMPLETED moves on to the next step. CANCEL_NORMAL ends the sequence as a
				// failure just like an abnormal cancel.
				if (state == WriteState.COMPLETED) {
					nextFromSwimFirm(null);
					return;
				}

				finish(false);
			}

		});
	}

	/**
	 * Local hours 9 through 20 count as daytime. 9:00 is included and 21:00 is not.
	 */
	private boolean isNoonTimeOnLocalTime() {
		boolean result;
		final int hourOfDayOnLocalTime = TimeCorrectInfo.getInstance().currentCalendar().get(Calendar.HOUR_OF_DAY);
		result = (9 <= hourOfDayOnLocalTime) && (hourOfDayOnLocalTime < 21);
		return result;
	}

	/**
	 * Posts at most one reconnect prompt per day. It requires an auto-time connection, no prompt
	 * yet today, daytime, and a flash status that is not "not erase". The timestamp is saved only
	 * when a message is actually posted, so types outside both lists never use up the day.
	 */
	private void sendPleaseReconnectForAirDataUpdateNotification(final WriteAirDataType writeAirDataType, final ConditionDataInfo conditionDataInfo) {
		final boolean isToday = CasioLibUtil.isTodayOnGtsTime(mWatchInfo.getTime(WatchInfo.TimeDataType.NOTIFY_RECONNECT_ON_AIR_DATA_FOR_NM));
		final boolean isNoonTime = isNoonTimeOnLocalTime();
		final boolean isFlashStatusNotErase = conditionDataInfo.isFlashStatusNotErase(writeAirDataType);

		logAirUpdate(LogKind.DEBUG, "3-2", writeAirDataType.getGlobalType(), "sendPleaseReconnectForAirDataUpdateNotification() type=" + writeAirDataType + ", kindOfConnection=" + mKindsOfConnection + ", isToday=" + isToday + ", isNoonTime=" + isNoonTime + ", isFlashStatusNotErase=" + isFlashStatusNotErase);

		if (isAutoTimeConnection() && (! isToday) && isNoonTime && (! isFlashStatusNotErase)) {
			final Context context = mGattClientService;
			String message = null;

			if (writeAirDataType == WriteAirDataType.WATCH_SOFT
					|| writeAirDataType == WriteAirDataType.BLE_FIRM
					|| writeAirDataType == WriteAirDataType.NORDIC_BLE_FIRM) {

				// The battery-and-temperature wording is used when the device checks battery on
				// ROM update and either the battery is below its ROM-update level or the
				// temperature is below 15. The temperature-only wording is used when temperature
				// is below 15 and the device does check temperature.
				if ( mDeviceType.isCheckBatteryLevelOnUpdateROM() &&
						(conditionDataInfo.getBatteryLevel() < mDeviceType.getBatteryLevelOnUpdateROM() ||
								conditionDataInfo.getTemperature() < 15)) {
					message = context.getString(R.string.lib_a_new_watch_software_update) + context.getString(R.string.lib_please_connect_the_wtch_in_suitable_battery_temperature_condition);
				} else if( mDeviceType.isNoCheckTemperatureOnAirDataSequence() || (conditionDataInfo.getTemperature() >= 15)) {
					message = context.getString(R.string.lib_a_new_watch_software_update) + context.getString(R.string.lib_please_connect_the_watch);
				} else {
					message = context.getString(R.string.lib_a_new_watch_software_update) +
							context.getString(R.string.lib_please_connect_the_wtch_in_suitable_temperature_condition);
				}
			} else if (writeAirDataType == WriteAirDataType.MAP
					|| writeAirDataType == WriteAirDataType.SONY_FIRM
					|| writeAirDataType == WriteAirDataType.CASIO_FIRM
					|| writeAirDataType == WriteAirDataType.SOTB_WATCH_SOFT
					|| writeAirDataType == WriteAirDataType.SWIM_FIRM
					) {

				// The plain prompt needs both battery at or above the M1 level and temperature at
				// or above 15. Primary-battery devices otherwise get the temperature-only wording.
				if (conditionDataInfo.getBatteryLevel() >= mDeviceType.getBatteryM1Level() && conditionDataInfo.getTemperature() >= 15) {
					message = context.getString(R.string.lib_a_new_watch_software_update) + context.getString(R.string.lib_please_connect_the_watch);
				} else if( mDeviceType.isUsePrimaryBattery() ) {
					message = context.getString(R.string.lib_a_new_watch_software_update) + context.getString(R.string.lib_please_connect_the_wtch_in_suitable_temperature_condition);
				} else {
					message = context.getString(R.string.lib_a_new_watch_software_update) + context.getString(R.string.lib_please_connect_the_wtch_in_suitable_battery_temperature_condition);
				}
			}

			if (message != null) {
				mWatchInfo.setTime(WatchInfo.TimeDataType.NOTIFY_RECONNECT_ON_AIR_DATA_FOR_NM, TimeCorrectInfo.getInstance().currentTimeMillis());
				mGattClientService.updateWatchInfo(mWatchInfo);
				CasioLibUtil.notifyMessage(mGattClientService, message, 5);
			}
		}
	}

	/**
	 * Handler protocol for the step after a Nordic BLE update. 3 enables the convoy CCC, 8
	 * disables it, and 6 disables the DataRequestSP CCC. 102 marks success, notifies it and
	 * disables the convoy CCC. 110 marks CANCEL_NORMAL and writes DataRequestSP with 3. 4 closes
	 * and reports the recorded state, and 999 closes as abnormal.
	 */
	private void runReconnectAfterBleUpdateFinishProcess(final IOnWriteCallback callback) {
		final WriteAirDataType writeAirDataType = WriteAirDataType.NORDIC_BLE_FIRM;
		logAirUpdate(LogKind.DEBUG, "24-2", writeAirDataType.getGlobalType(), "runReconnectAfterBleUpdateFinishProcess()");
		mWatchFeatureServiceListener.setTargetDataRequestSPCategories(writeAirDataType.getDrspCategories());
		mCurrentHandler = new Handler(mHandlerThreadLooper) {

			private boolean mClose = false;
			// Stays CANCEL_ABNORMAL unless 102 or 110 arrives first, so a 4 with neither before it
			// reports a failed update.
			private WriteState mWriteState = WriteState.CANCEL_ABNORMAL;

			@Override
			public void handleMessage(final Message message) {
				logAirUpdate(LogKind.DEBUG, "24-2 or 25", writeAirDataType.getGlobalType(),
						"runReconnectAfterBleUpdateFinishProcess() > handleMessage() mClose=" + mClose + ", what=" + message.what);
				// Set by 4 and 999. Later messages are ignored, so the callback fires at most
				// once.
				if (mClose) {
					return;
				}

				final Object obj = message.obj;
				switch (message.what) {
					case 3:
						requestWriteConvoyCcc(true);
						return;
					case 4:
						mClose = true;
						// After a 102, success was already notified. Failure is notified, and all
						// results marked failed, only when the state is not COMPLETED.
						if (mWriteState != WriteState.COMPLETED) {
							mGattClientService.notifyAirDataUpdateCompleted(mConnectWatchClient.getDevice(), writeAirDataType.getGlobalType(), false);
							setAirDataUpdateCompletedAllResultFailed();
						}
						callback.onWrite(mWriteState);
						return;
					case 6:
						requestWriteDataRequestSPCcc(false);
						return;
					case 8:
						requestWriteConvoyCcc(false);
						return;
					case 102: // 更新が正常に完了
						mWriteState = WriteState.COMPLETED;

						mGattClientService.notifyAirDataUpdateCompleted(mConnectWatchClient.getDevice(), writeAirDataType.getGlobalType(), true);

						requestWriteConvoyCcc(false);

						return;
					case 110: // 更新を完了できなかった場合
						RemoteCasioWatchFeaturesService.ConvoyData convoyData = null;
						if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
							convoyData = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
						}
						if (convoyData != null) {
							// Only a convoy record of kind 3 whose fail reason is "no issue" turns
							// the sequence result into ABORT. The write state is still
							// CANCEL_NORMAL.
							if (convoyData.getKindOfData() == 3) {
								if (convoyData.isFailReasonNoIssue()) {
									mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
								}
							}
						}
						mWriteState = WriteState.CANCEL_NORMAL;
						requestWriteDataRequestSP((byte) 3, writeAirDataType.getDrspCategories());
						return;
					case 999:
						mClose = true;
						callback.onWrite(WriteState.CANCEL_ABNORMAL);
						return;
				}
			}
		};

		// Enabling the DataRequestSP CCC is the first request. The handler above must already be
		// installed so it can receive the replies.
		requestWriteDataRequestSPCcc(true);
	}


	private static interface IOnLoadConditionDataCallback {

		void onLoad(ConditionDataInfo conditionDataInfo);

	}

	/**
	 * The listener is registered before the read request so the reply cannot be missed. If the
	 * version read fails, the callback gets null. On both ending paths the listener is removed
	 * before the callback runs.
	 */
	private void loadOnlyVersionInformation(final IOnLoadConditionDataCallback callback) {
		logAirUpdate(LogKind.DEBUG, null, null, "loadOnlyVersionInformation()");
		mWatchFeaturesService.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {

			ConditionDataInfo mConditionData;

			@Override
			public void onReadVersionInformation(int result, byte[] data) {
				//コマンド実行に問題ない場合は、処理を進める
				if (result == 0) {
					mConditionData = new ConditionDataInfo();
					mConditionData.setVersionInformation(data);
					mWatchFeaturesService
							.readCasioWatchCondition();
				} else {
					mWatchFeaturesService.removeListener(this);
					callback.onLoad(mConditionData);
				}
			}

			@Override
			public void onReadWatchCondition(int result, byte[] watchCondition) {
				mWatchFeaturesService.removeListener(this);

				// A condition-read failure discards the version data already read, so the callback
				// gets null instead of partial data.
				if (result == 0 && mConditionData != null) {
					mConditionData.setWatchCondition(watchCondition);
				} else {
					mConditionData = null;
				}

				callback.onLoad(mConditionData);
			}

		});
		mWatchFeaturesService.readCasioVersionInformation();

	}

	/**
	 * Reads version information (message 1), then watch condition (message 2). A missing payload
	 * on either leads to 999, and the callback gets null. Result info is updated only when both
	 * reads succeed.
	 */
	private void loadConditionData(final IOnLoadConditionDataCallback callback) {
		logAirUpdate(LogKind.DEBUG, "1", null, "loadConditionData()");
		mCurrentHandler = new Handler(mHandlerThreadLooper) {

			private boolean mClose = false;
			private final ConditionDataInfo mCallbackData = new ConditionDataInfo();

			@Override
			public void handleMessage(final Message msg) {
				logAirUpdate(LogKind.DEBUG, "1", null, "loadConditionData() > handleMessage() mClose=" + mClose + ", what=" + msg.what);

				if (mClose) {
					return;
				}

				final Object obj = msg.obj;
				switch (msg.what) {
					case 1: {
						final byte[] data = (obj instanceof byte[]) ? (byte[]) obj : null;
						if (data == null) {
							// Failures go through 999 so that closing and the null callback happen
							// in one place.
							sendEmptyMessage(999);
							return;
						}

						mCallbackData.setVersionInformation(data);
						logAirUpdate(LogKind.DEBUG, "1", null, "loadConditionData() MSG_FINISH_READ_VERSION_INFORMATION");
						requestReadWatchCondition();
						return;
					}
					case 2: {
						final byte[] data = (obj instanceof byte[]) ? (byte[]) obj : null;
						if (data == null) {
							sendEmptyMessage(999);
							return;
						}
						mCallbackData.setWatchCondition(data);
						logAirUpdate(LogKind.DEBUG, "1", null, "loadConditionData() MSG_FINISH_READ_WATCH_CONDITION");
						// Closed before the callback so any late message, including 999, cannot
						// call back a second time.
						mClose = true;

						// resultInfoに設定
						mResultInfo.updateConditionData(mCallbackData.getBatteryLevel(),
								mCallbackData.getTemperature(),
								mCallbackData.getFlashStatus(),
								mCallbackData.getVersionInformation());

						callback.onLoad(mCallbackData);
						return;
					}
					case 999: {
						mClose = true;
						logAirUpdate(LogKind.DEBUG, "1", null, "loadConditionData() MSG_INTERRUPT_ABNORMAL");
						callback.onLoad(null);
						return;
					}
				}
			}
		};

		requestReadVersionInformation();

	}

}
