package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmData;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmVersion;
import com.dradania.casiolib.airdata.gpsmap.MapData;
import com.dradania.casiolib.airdata.gpsmap.MapSetting;
import com.dradania.casiolib.airdata.gpsmap.MapVersion;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftSetting;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftVersion;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftData;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftSetting;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftVersion;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class BleConfigurationAirDataSequence {

	static final boolean DEBUG = false;

	/**
	 * 20 s expressed in milliseconds (20000). It is compared against the time since the last
	 * successful SOTB watch soft write.
	 */
	public static final long DIFF_SOTB_AND_STM_TIME = TimeUnit.SECONDS.toMillis(20);

	private enum LogKind {
		DEBUG, WARNING
	}

	private final GattClientService mGattClientService;
	private final ConnectWatchClient mConnectWatchClient;
	private final WatchInfo mWatchInfo;
	private final CasioLibUtil.DeviceType mDeviceType;

	private SotbWatchSoftVersion mSotbWatchSoftVersion = null;
	private SotbWatchSoftSetting mSotbWatchSoftSetting = null;
	private StmWatchSoftVersion mStmWatchSoftVersion = null;
	private StmWatchSoftSetting mStmWatchSoftSetting = null;
	private StmWatchSoftData mStmWatchSoftData = null;
	private MapVersion mMapVersion = null;
	private MapSetting mMapSetting = null;
	private MapData mMapData = null;
	/**
	 * Volatile because the Sony firmware pair is read through local snapshots in loadSonyFirmData.
	 */
	private volatile SonyFirmVersion mSonyFirmVersion = null;
	private volatile SonyFirmSetting mSonyFirmSetting = null;

	private void writeSotbWatchSoft(final ConditionDataInfo aConditionDataInfo) {
		byte bat = (byte)aConditionDataInfo.getBatteryLevel();
		logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.SOTB_WATCH_SOFT, "writeSotbWatchSoft() battery level=" + CasioLibUtil.toHexString(bat));

		final WriteDataInfo writeDataInfo = new WriteDataInfo();
		writeDataInfo.mDataType = WriteAirDataType.SOTB_WATCH_SOFT;
		writeDataInfo.mConditionDataInfo = aConditionDataInfo;

		// The battery level is narrowed to a byte and compared signed against the device's M1
		// level. Only device types that require the check can be refused here.
		if (mDeviceType.isNeedCheckBatteryLevelBeforeUpdate() && (bat < mDeviceType.getBatteryM1Level())) {
			mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(), writeDataInfo.mDataType.getGlobalType(),
					1);
			finish(false);
			return;
		}

		byte[] verInfo = aConditionDataInfo.getVersionInformation();
		// Copies the watch's version block before patching it, so the array held by the
		// ConditionDataInfo stays as reported. The patched copy is what gets sent with the write.
		verInfo = Arrays.copyOf(verInfo, verInfo.length);
		RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_WATCH_SOFT.setVersion(verInfo, mSotbWatchSoftVersion.getAppVersion());
		writeDataInfo.mVersionInformation = verInfo;
		writeDataInfo.mTotalDataLength = mSotbWatchSoftSetting.getDataLength();
		writeDataInfo.mAcceptor1 = mSotbWatchSoftSetting.getAcceptor1();
		writeDataInfo.mAcceptor2 = mSotbWatchSoftSetting.getAcceptor2();
		// No data bytes are attached for this type. Only the length and acceptors from the setting
		// describe the write.
		writeDataInfo.mData = null;

		writeData(writeDataInfo, new IOnWriteCallback() {

			@Override
			public void onWrite(WriteState aWriteState) {
				logAirUpdate(LogKind.DEBUG, "2-1-3", writeDataInfo.mDataType.getGlobalType(), "writeData#writeSotbWatchSoft() state=" + aWriteState);
				if (aWriteState == WriteState.COMPLETED) {
					// Refreshes the stored remote value cache before persisting WatchInfo, so the
					// saved info reflects this write before the next step runs.
					mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
					mGattClientService.updateWatchInfo(mWatchInfo);
				}
				// Only COMPLETED continues the chain. Any other state reported to the callback,
				// including WRITING, ends the sequence as failed.
				if (aWriteState == WriteState.COMPLETED) {
					nextFromWatchSoft(null);
				} else {
					finish(false);
				}
			}
		});
	}

	/**
	 * Loads version, then setting, then data, each step only if the previous one loaded. The
	 * fields are assigned only when all three loaded. Otherwise they keep whatever they held
	 * before.
	 */
	private void loadStmWatchSoftFiles() {
		StmWatchSoftVersion stmWatchSoftVersion = StmWatchSoftVersion.load(mGattClientService, mDeviceType);
		StmWatchSoftSetting stmWatchSoftSetting = null;
		StmWatchSoftData stmWatchSoftData = null;
		if (stmWatchSoftVersion != null) {
			stmWatchSoftSetting = StmWatchSoftSetting.load(mGattClientService, stmWatchSoftVersion.isUsePreset(), mDeviceType);
		}
		if (stmWatchSoftSetting != null) {
			File dir = AirDataConfig.StmWatchSoftFiles.StmWatchSoft.getLocalDir(mGattClientService, stmWatchSoftVersion.isUsePreset(), mDeviceType);
			logAirUpdate(LogKind.DEBUG, null, null, "loadStmWatchSoftFiles() usePreset=" + stmWatchSoftVersion.isUsePreset() + ", path=" + dir.getPath() + "/" + stmWatchSoftSetting.getFileName());

			stmWatchSoftData = StmWatchSoftData.load(mGattClientService, stmWatchSoftVersion.isUsePreset(), mDeviceType, stmWatchSoftSetting.getFileName());
		}
		if (stmWatchSoftData != null) {
			mStmWatchSoftVersion = stmWatchSoftVersion;
			mStmWatchSoftSetting = stmWatchSoftSetting;
			mStmWatchSoftData = stmWatchSoftData;
		}
	}

	/**
	 * Order matters here. Missing data refuses the update, and the force-update list overrides
	 * both the enable flag and the version comparison.
	 */
	private boolean checkUpdateStmWatchSoft(ConditionDataInfo aConditionDataInfo) {
		if ((mStmWatchSoftVersion == null) || (mStmWatchSoftSetting == null)) {
			logAirUpdate(LogKind.DEBUG, "2-1-4", null, "checkUpdateStmWatchSoft() nothing data.");
			return false;
		} else {
			if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.STM_WATCH_SOFT)) {
				logAirUpdate(LogKind.DEBUG, "2-1-4", null, "checkUpdateStmWatchSoft() setting is force update.");
				return true;
			}
			if ( ! mStmWatchSoftSetting.isEnable()) {
				logAirUpdate(LogKind.DEBUG, "2-1-4", null, "checkUpdateStmWatchSoft() setting is disable.");
				return false;
			}
			int verUsingBle = (int)RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_SUB_WATCH_SOFT
					.getVersion(aConditionDataInfo.getVersionInformation());
			int verApp = mStmWatchSoftVersion.getAppVersion();
			logAirUpdate(LogKind.DEBUG, "2-1-4", null, "checkUpdateStmWatchSoft() ver watch=" + verUsingBle + ", app=" + verApp);

			// A watch version of 0 is treated as invalid, but an app version of 0 is accepted.
			// Example: watch 3, app 5 updates; watch 5, app 5 does not.
			if ((verUsingBle <= 0) || (verApp < 0)) {
				logAirUpdate(LogKind.DEBUG, "2-1-4", null, "checkUpdateStmWatchSoft() invalid version data.");
				return false;
			} else if (verUsingBle >= verApp) {
				logAirUpdate(LogKind.DEBUG, "2-1-4", null, "checkUpdateStmWatchSoft() no update.");
				return false;
			} else {
				return true;
			}
		}
	}

	private void writeStmWatchSoft(final ConditionDataInfo aConditionDataInfo) {
		byte bat = (byte)aConditionDataInfo.getBatteryLevel();
		logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.STM_WATCH_SOFT, "writeStmWatchSoft() battery level=" + CasioLibUtil.toHexString(bat));

		final WriteDataInfo writeDataInfo = new WriteDataInfo();
		writeDataInfo.mDataType = WriteAirDataType.STM_WATCH_SOFT;
		writeDataInfo.mConditionDataInfo = aConditionDataInfo;

		if (mDeviceType.isNeedCheckBatteryLevelBeforeUpdate()) {
			// Example with the 20 s window: the SOTB soft was written 5 s ago, so 5000 < 20000 and
			// the battery check is skipped. At 25 s, or with no recorded write (0), a battery
			// below the M1 level stops the update.
			long currentTime = TimeCorrectInfo.getInstance().currentTimeMillis();
			long airDataWriteSucceedTime = mWatchInfo.getAirDataWriteSucceedTime(AirData.Type.SOTB_WATCH_SOFT);
			logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.STM_WATCH_SOFT, "writeStmWatchSoft() airDataWriteSucceedTime=" + airDataWriteSucceedTime);
			logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.STM_WATCH_SOFT, "writeStmWatchSoft() currentTime - airDataWriteSucceedTime=" + (currentTime - airDataWriteSucceedTime));
			// The battery check is skipped shortly after a successful watch soft write.
			if (((airDataWriteSucceedTime == 0) || ((currentTime - airDataWriteSucceedTime) >= DIFF_SOTB_AND_STM_TIME))
					&& (bat < mDeviceType.getBatteryM1Level())) {
				mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(), writeDataInfo.mDataType.getGlobalType(),
						1);
				finish(false);
				return;
			}
		}

		byte[] verInfo = aConditionDataInfo.getVersionInformation();
		verInfo = Arrays.copyOf(verInfo, verInfo.length);
		// Only the sub watch soft entry of the copied block is changed. All other version entries
		// are sent back as the watch reported them.
		RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_SUB_WATCH_SOFT.setVersion(verInfo, mStmWatchSoftVersion.getAppVersion());
		writeDataInfo.mVersionInformation = verInfo;
		writeDataInfo.mTotalDataLength = mStmWatchSoftSetting.getDataLength();
		writeDataInfo.mAcceptor1 = mStmWatchSoftSetting.getAcceptor1();
		writeDataInfo.mAcceptor2 = mStmWatchSoftSetting.getAcceptor2();
		writeDataInfo.mData = mStmWatchSoftData.getData();

		writeData(writeDataInfo, new IOnWriteCallback() {

			@Override
			public void onWrite(WriteState aWriteState) {
				logAirUpdate(LogKind.DEBUG, "2-1-4", writeDataInfo.mDataType.getGlobalType(), "writeData#writeStmWatchSoft() state=" + aWriteState);
				if (aWriteState == WriteState.COMPLETED) {
					mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
					mGattClientService.updateWatchInfo(mWatchInfo);
				}
				if (aWriteState == WriteState.COMPLETED) {
					nextFromSubWatchSoft(null);
				} else {
					finish(false);
				}
			}
		});
	}

	/**
	 * Same all-or-nothing load as the STM files. The map fields change only when version, setting
	 * and data all loaded.
	 */
	private void loadGpsMapFiles() {
		MapVersion mapVersion = MapVersion.load(mGattClientService, mDeviceType);
		MapSetting mapSetting = null;
		MapData mapData = null;
		if (mapVersion != null) {
			mapSetting = MapSetting.load(mGattClientService, mapVersion.isUsePreset(), mDeviceType);
		}
		if (mapSetting != null) {
			File dir = AirDataConfig.GpsMapDataFiles.Map.getLocalDir(mGattClientService, mapVersion.isUsePreset(), mDeviceType);
			logAirUpdate(LogKind.DEBUG, null, null, "loadGpsMapFiles() usePreset=" + mapVersion.isUsePreset() + ", path=" + dir.getPath() + "/" + mapSetting.getFileName());

			mapData = MapData.load(mGattClientService, mapVersion.isUsePreset(), mDeviceType, mapSetting.getFileName());
		}
		if (mapData != null) {
			mMapVersion = mapVersion;
			mMapSetting = mapSetting;
			mMapData = mapData;
		}
	}

	/**
	 * The map and the TZ/DST table are versioned separately but written together.
	 */
	private boolean checkUpdateGpsMap(ConditionDataInfo aConditionDataInfo) {
		if ((mMapVersion == null) || (mMapSetting == null)) {
			logAirUpdate(LogKind.DEBUG, "2-1-5", null, "checkUpdateGpsMap() nothing data.");
			return false;
		} else {
			if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.MAP)) {
				logAirUpdate(LogKind.DEBUG, "2-1-5", null, "checkUpdateGpsMap() setting is force update.");
				return true;
			}
			if ( ! mMapSetting.isEnable()) {
				logAirUpdate(LogKind.DEBUG, "2-1-5", null, "checkUpdateGpsMap() setting is disable.");
				return false;
			}
			int verMapUsingBle = (int)RemoteCasioWatchFeaturesService.VersionInformation.MAP
					.getVersion(aConditionDataInfo.getVersionInformation());
			int verMapApp = mMapVersion.getMapVersion();
			int verTzDstTblUsingBle = (int)RemoteCasioWatchFeaturesService.VersionInformation.TZ_DST_TBL
					.getVersion(aConditionDataInfo.getVersionInformation());
			int verTzDstTblApp = mMapVersion.getTzDstTblVersion();
			logAirUpdate(LogKind.DEBUG, "2-1-5", null, "checkUpdateGpsMap() map-ver watch=" + verMapUsingBle + ", app=" + verMapApp
					+ ", tz-dst-tbl-ver watch=" + verTzDstTblUsingBle + ", app=" + verTzDstTblApp);

			// Unlike the watch soft checks, a version of 0 from the watch is valid here. Only
			// negative values reject the data.
			if ((verMapUsingBle < 0) || (verMapApp < 0)
					|| (verTzDstTblUsingBle < 0) || (verTzDstTblApp < 0)) {
				logAirUpdate(LogKind.DEBUG, "2-1-5", null, "checkUpdateGpsMap() invalid version data.");
				return false;
			} else if (((verMapUsingBle >= verMapApp) && (verTzDstTblUsingBle >= verTzDstTblApp))) {
				logAirUpdate(LogKind.DEBUG, "2-1-5", null, "checkUpdateGpsMap() no update.");
				return false;
			} else {
				return true;
			}
		}
	}

	private void writeGpsMap(final ConditionDataInfo aConditionDataInfo) {
		byte bat = (byte)aConditionDataInfo.getBatteryLevel();
		logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.MAP, "writeGpsMap() battery level=" + CasioLibUtil.toHexString(bat));

		final WriteDataInfo writeDataInfo = new WriteDataInfo();
		writeDataInfo.mDataType = WriteAirDataType.MAP;
		writeDataInfo.mConditionDataInfo = aConditionDataInfo;

		if (mDeviceType.isNeedCheckBatteryLevelBeforeUpdate() && (bat < mDeviceType.getBatteryM1Level())) {
			mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(), writeDataInfo.mDataType.getGlobalType(),
					1);
			finish(false);
			return;
		}

		byte[] verInfo = aConditionDataInfo.getVersionInformation();
		verInfo = Arrays.copyOf(verInfo, verInfo.length);
		// Both versions are patched, because one map write carries the map and the TZ/DST table
		// together.
		RemoteCasioWatchFeaturesService.VersionInformation.MAP.setVersion(verInfo, mMapVersion.getMapVersion());
		RemoteCasioWatchFeaturesService.VersionInformation.TZ_DST_TBL.setVersion(verInfo, mMapVersion.getTzDstTblVersion());
		writeDataInfo.mVersionInformation = verInfo;
		writeDataInfo.mTotalDataLength = mMapSetting.getDataLength();
		writeDataInfo.mAcceptor1 = mMapSetting.getAcceptor1();
		writeDataInfo.mAcceptor2 = mMapSetting.getAcceptor2();
		writeDataInfo.mData = mMapData.getData();

		writeData(writeDataInfo, new IOnWriteCallback() {

			@Override
			public void onWrite(WriteState aWriteState) {
				logAirUpdate(LogKind.DEBUG, "2-1-5", writeDataInfo.mDataType.getGlobalType(), "writeData#writeGpsMap() state=" + aWriteState);
				if (aWriteState == WriteState.COMPLETED) {
					mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
					mGattClientService.updateWatchInfo(mWatchInfo);
				}
				if (aWriteState == WriteState.COMPLETED) {
					nextFromGpsMap(null);
				} else {
					finish(false);
				}
			}
		});
	}

	/**
	 * Only version and setting are kept here. The firmware bytes are read per area later by
	 * loadSonyFirmData. The pair is assigned only when both loaded.
	 */
	private void loadSonyFirmFiles() {
		SonyFirmVersion sonyFirmVersion = SonyFirmVersion.load(mGattClientService, mDeviceType);
		SonyFirmSetting sonyFirmSetting = null;
		if (sonyFirmVersion != null) {
			sonyFirmSetting = SonyFirmSetting.load(mGattClientService, sonyFirmVersion.isUsePreset(), mDeviceType);
		}
		if ((sonyFirmVersion != null) && (sonyFirmSetting != null)) {
			mSonyFirmVersion = sonyFirmVersion;
			mSonyFirmSetting = sonyFirmSetting;
		}
	}

	/**
	 *
	 * @param areaNumber 0 or 1
	 * @return null if error
	 */
	private byte[] loadSonyFirmData(byte areaNumber) {
		// Reads each volatile field once into a local, so the null check and later use see the
		// same objects.
		SonyFirmVersion sonyFirmVersion = mSonyFirmVersion;
		SonyFirmSetting sonyFirmSetting = mSonyFirmSetting;
		if ((sonyFirmVersion == null) || (sonyFirmSetting == null)) {
			logAirUpdate(LogKind.WARNING, null, null, "loadSonyFirmData() version or setting is null.");
			return null;
		}

		String fileName;
		// Only area 0 and area 1 map to a file name. Any other number, or a setting without that
		// file name, returns null.
		if (areaNumber == 0) {
			fileName = sonyFirmSetting.getFileNameArea0();
		} else if (areaNumber == 1) {
			fileName = sonyFirmSetting.getFileNameArea1();
		} else {
			fileName = null;
		}
		if (fileName == null) {
			logAirUpdate(LogKind.WARNING, null, null, "loadSonyFirmData() unknown area number. num=" + areaNumber);
			return null;
		}

		File dir = AirDataConfig.GpsFirmwareDataFiles.SonyFirm.getLocalDir(mGattClientService, sonyFirmVersion.isUsePreset(), mDeviceType);
		logAirUpdate(LogKind.DEBUG, null, null, "loadSonyFirmData() usePreset=" + sonyFirmVersion.isUsePreset() + ", path=" + dir.getPath() + "/" + fileName);

		SonyFirmData sonyFirmData = SonyFirmData.load(mGattClientService, sonyFirmVersion.isUsePreset(), mDeviceType, fileName);
		if (sonyFirmData == null) {
			logAirUpdate(LogKind.WARNING, null, null, "loadSonyFirmData() load data failed.");
			return null;
		} else {
			return sonyFirmData.getData();
		}
	}

	/**
	 * Same order as the other checks: missing data, then force update, then the enable flag, then
	 * a watch version that must be above 0.
	 */
	private boolean checkUpdateSonyFirm(ConditionDataInfo aConditionDataInfo) {
		if ((mSonyFirmVersion == null) || (mSonyFirmSetting == null)) {
			logAirUpdate(LogKind.DEBUG, "2-1-6", null, "checkUpdateSonyFirm() nothing data.");
			return false;
		} else {
			if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.SONY_FIRM)) {
				logAirUpdate(LogKind.DEBUG, "2-1-6", null, "checkUpdateSonyFirm() setting is force update.");
				return true;
			}
			if ( ! mSonyFirmSetting.isEnable()) {
				logAirUpdate(LogKind.DEBUG, "2-1-6", null, "checkUpdateSonyFirm() setting is disable.");
				return false;
			}
			int verUsingBle = (int)RemoteCasioWatchFeaturesService.VersionInformation.SONY_FIRM
					.getVersion(aConditionDataInfo.getVersionInformation());
			int verApp = mSonyFirmVersion.getAppVersion();
			logAirUpdate(LogKind.DEBUG, "2-1-6", AirData.Type.SONY_FIRM, "checkUpdateSonyFirm() ver watch=" + verUsingBle + ", app=" + verApp);

			if ((verUsingBle <= 0) || (verApp < 0)) {
				logAirUpdate(LogKind.DEBUG, "2-1-6", AirData.Type.SONY_FIRM, "checkUpdateSonyFirm() invalid version data.");
				return false;
			} else if (verUsingBle >= verApp) {
				logAirUpdate(LogKind.DEBUG, "2-1-6", AirData.Type.SONY_FIRM, "checkUpdateSonyFirm() no update.");
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Describes one write: the version block to send, total length, the two acceptor values from
	 * the setting, and the data bytes, which may be null.
	 */
	private static class WriteDataInfo {
		public WriteAirDataType mDataType;
		public byte[] mVersionInformation;
		public long mTotalDataLength;
		public int mAcceptor1;
		public int mAcceptor2;
		public byte[] mData;
		public ConditionDataInfo mConditionDataInfo;
	}

	/**
	 * Only COMPLETED is treated as success by the callbacks in this class.
	 */
	private enum WriteState {

		WRITING,
		COMPLETED,
		CANCEL_NORMAL,
		CANCEL_ABNORMAL,
	}

	private interface IOnWriteCallback {

		void onWrite(WriteState aWriteState);
	}
}
