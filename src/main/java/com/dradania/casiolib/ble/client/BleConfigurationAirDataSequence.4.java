package com.dradania.casiolib.ble.client;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmSetting;
import com.dradania.casiolib.airdata.blefirmware.BleFirmVersion;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmVersion;
import com.dradania.casiolib.airdata.gpsmap.MapData;
import com.dradania.casiolib.airdata.gpsmap.MapSetting;
import com.dradania.casiolib.airdata.gpsmap.MapVersion;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmSetting;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmVersion;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftSetting;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftVersion;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftData;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftSetting;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftVersion;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftData;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftSetting;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftVersion;
import com.dradania.casiolib.util.CasioLibUtil;

/**
 * Provide a set of processes that update air data.
 */
public class BleConfigurationAirDataSequence {

	// Define for the air data related logs
	/* package */ static final boolean DEBUG = false;

	/**
	 * Chooses the log severity. Only the load-failure paths use WARNING; every other trace uses
	 * DEBUG.
	 */
	private enum LogKind {DEBUG, WARNING};

	// Watch software and SOTB watch software
	private WatchSoftVersion mWatchSoftVersion = null;
	private WatchSoftSetting mWatchSoftSetting = null;
	private WatchSoftData mWatchSoftData = null;
	private SotbWatchSoftVersion mSotbWatchSoftVersion = null;
	private SotbWatchSoftSetting mSotbWatchSoftSetting = null;

	// STM watch software
	private StmWatchSoftVersion mStmWatchSoftVersion = null;
	private StmWatchSoftSetting mStmWatchSoftSetting = null;
	private StmWatchSoftData mStmWatchSoftData = null;

	// GPS map data
	private MapVersion mMapVersion = null;
	private MapSetting mMapSetting = null;
	private MapData mMapData = null;

	// GPS firmware
	private volatile SonyFirmVersion mSonyFirmVersion = null;
	/**
	 * Volatile, so the clearing in nextFromSonyFirm is seen by other threads that read these
	 * fields.
	 */
	private volatile SonyFirmSetting mSonyFirmSetting = null;

	// BLE firmware (version/setting/data)
	private BleFirmVersion mBleFirmVersion = null;
	private BleFirmSetting mBleFirmSetting = null;
	private BleFirmData mBleFirmData = null;

	// Nordic BLE firmware
	private NordicBleFirmVersion mNordicBleFirmVersion = null;
	private NordicBleFirmSetting mNordicBleFirmSetting = null;

	/**
	 * Final device type. It decides which air data kinds each step checks and whether BLE firmware
	 * must be updated before watch software.
	 */
	private final CasioLibUtil.DeviceType mDeviceType;

	/**
	 * Receives the loaded condition data, or null when loading failed. Every implementation here
	 * treats null as fatal and calls finish(false).
	 */
	private interface IOnLoadConditionDataCallback {
		void onLoad(ConditionDataInfo aInfo);
	}

	/**
	 * Checks the STM watch software and writes it if needed, otherwise continues with the next step.
	 * @param aInfo The condition data, or null to load it first.
	 */
	private void nextFromWatchSoft(final ConditionDataInfo aInfo) {
		logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft()");

		// Drops the BLE and Nordic firmware objects from earlier steps so their loaded file data
		// can be released. The STM fields are not cleared here because this step loads them.
		mBleFirmVersion = null;
		mBleFirmSetting = null;
		mBleFirmData = null;
		mNordicBleFirmVersion = null;
		mNordicBleFirmSetting = null;

		mWatchSoftVersion = null;
		mWatchSoftSetting = null;
		mWatchSoftData = null;
		mSotbWatchSoftVersion = null;
		mSotbWatchSoftSetting = null;

		final IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {
			@Override
			public void onLoad(final ConditionDataInfo aInfo) {
				if (aInfo == null) {
					logAirUpdate(LogKind.WARNING, "2-1-4", null, "nextFromWatchSoft() failed load condition data.");
					finish(false);
					return;
				}

				// Built before any branch is chosen so it can be deferred.
				// updateBleFirmBeforeWriteWatchSoft gets it as a continuation to run after the BLE
				// firmware is handled. It repeats the isUseStmWatchSoft check so running it never
				// writes STM software for other devices.
				final Runnable runnableWriteWatchSoft = new Runnable() {
					@Override
					public void run() {
						if (mDeviceType.isUseStmWatchSoft()) {
							writeStmWatchSoft(aInfo);
						}
					}
				};

				// ===========================================
				// Process for STM watch software.
				// ===========================================
				if (mDeviceType.isUseStmWatchSoft()) {
					logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isUseStmWatchSoft=true");
					if (isEnableAirDataForDeviceType(AirData.Type.STM_WATCH_SOFT, mDeviceType)) {
						logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isEnableAirDataForDeviceType=true");
						// Load information from files to variables.
						loadStmWatchSoftFiles();

						// Check updating.
						final boolean updateStmWatchSoft = checkUpdateStmWatchSoft(aInfo);
						logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() updateStmWatchSoft="+updateStmWatchSoft);
						// Each step follows the same policy when an update is due. A manual
						// connection writes at once. An auto connection outside part-time writes
						// only if that is enabled. Otherwise the step marks the update to run from
						// the foreground task, asks the user to reconnect, and ends the sequence
						// with finish(false). Any other connection gets the reconnect request and
						// finish(false) without the foreground mark.
						if (updateStmWatchSoft) {
							if (isManualConnection()) {
								logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isManualConnection=true");
								// Some devices need the BLE firmware current before watch software
								// can be written. In that case the write is passed on as
								// runnableWriteWatchSoft instead of run directly.
								if (mDeviceType.isNeedUpdateBleFirmBeforeWriteWatchSoft()) {
									logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isNeedUpdateBleFirmBeforeWriteWatchSoft=true");
									updateBleFirmBeforeWriteWatchSoft(aInfo, runnableWriteWatchSoft);
								} else {
									logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isNeedUpdateBleFirmBeforeWriteWatchSoft=false");
									runnableWriteWatchSoft.run();
								}
							} else if (isAutoConnectOnNotPartime()) {
								logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isAutoConnectOnNotPartime=true");
								if (isEnableUpdateForAutoConnectOnNotParttime()) {
									logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isEnableUpdateForAutoConnectOnNotParttime=true");
									if (mDeviceType.isNeedUpdateBleFirmBeforeWriteWatchSoft()) {
										logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isNeedUpdateBleFirmBeforeWriteWatchSoft=true");
										updateBleFirmBeforeWriteWatchSoft(aInfo, runnableWriteWatchSoft);
									} else {
										logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isNeedUpdateBleFirmBeforeWriteWatchSoft=false");
										runnableWriteWatchSoft.run();
									}
								} else {
									logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isEnableUpdateForAutoConnectOnNotParttime=false");
									setRunUpdateAirDataOnForegroundTask(aInfo);
									sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.STM_WATCH_SOFT, aInfo);
									finish(false);
								}
							} else {
								logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() else");
								sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.STM_WATCH_SOFT, aInfo);
								finish(false);
							}
						} else {
							// No update is needed, so move on to the GPS map step with the same
							// condition data.
							nextFromSubWatchSoft(aInfo);
						}
					} else {
						logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isEnableAirDataForDeviceType=false");
						nextFromSubWatchSoft(aInfo);
					}
				} else {
					logAirUpdate(LogKind.DEBUG, "2-1-4", null, "nextFromWatchSoft() isUseStmWatchSoft=false");
					nextFromSubWatchSoft(aInfo);
				}
			}
		};

		// A null aInfo means no caller has loaded the condition data yet. It is loaded once
		// through the callback, and each later step receives the non-null result, so the data is
		// not reloaded.
		if (aInfo == null) {
			loadConditionData(callback);
		} else {
			callback.onLoad(aInfo);
		}
	}

	/**
	 * Checks the GPS map data and writes it if needed, otherwise continues with the next step.
	 * @param aInfo The condition data, or null to load it first.
	 */
	private void nextFromSubWatchSoft(ConditionDataInfo aInfo) {
		logAirUpdate(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft()");

		// Frees the BLE, Nordic and STM watch software objects now that the watch software step is
		// over.
		mBleFirmVersion = null;
		mBleFirmSetting = null;
		mBleFirmData = null;
		mNordicBleFirmVersion = null;
		mNordicBleFirmSetting = null;
		mStmWatchSoftVersion = null;
		mStmWatchSoftSetting = null;
		mStmWatchSoftData = null;

		final IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {
			@Override
			public void onLoad(ConditionDataInfo aInfo) {
				if (aInfo == null) {
					logAirUpdate(LogKind.WARNING, "2-1-5", null, "nextFromSubWatchSoft() failed load condition data.");
					finish(false);
					return;
				}

				// ============================================
				// Process for GPS map data.
				// ============================================
				if (isEnableAirDataForDeviceType(AirData.Type.MAP, mDeviceType)) {
					logAirUpdate(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() isEnableAirDataForDeviceType=true");
					// Load information from files to variables.
					loadGpsMapFiles();

					// Check updating.
					final boolean updateGpsMap = checkUpdateGpsMap(aInfo);
					logAirUpdate(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() updateGpsMap="+updateGpsMap);
					if (updateGpsMap) {
						if (isManualConnection()) {
							logAirUpdate(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() isManualConnection=true");
							writeGpsMap(aInfo);
						} else if (isAutoConnectOnNotPartime()) {
							logAirUpdate(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() isAutoConnectOnNotPartime=true");
							if (isEnableUpdateForAutoConnectOnNotParttime()) {
								logAirUpdate(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() isEnableUpdateForAutoConnectOnNotParttime=true");
								writeGpsMap(aInfo);
							} else {
								logAirUpdate(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() isEnableUpdateForAutoConnectOnNotParttime=false");
								setRunUpdateAirDataOnForegroundTask(aInfo);
								sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.MAP, aInfo);
								finish(false);
							}
						} else {
							logAirUpdate(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() else");
							sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.MAP, aInfo);
							finish(false);
						}
					} else {
						nextFromGpsMap(aInfo);
					}
				} else {
					logAirUpdate(LogKind.DEBUG, "2-1-5", null, "nextFromSubWatchSoft() isEnableAirDataForDeviceType=false");
					nextFromGpsMap(aInfo);
				}
			}
		};

		if (aInfo == null) {
			loadConditionData(callback);
		} else {
			callback.onLoad(aInfo);
		}
	}

	/**
	 * Checks the GPS (SONY) firmware and writes it if needed, otherwise continues with the next step.
	 * @param aInfo The condition data, or null to load it first.
	 */
	private void nextFromGpsMap(ConditionDataInfo aInfo) {
		logAirUpdate(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap()");

		// Frees the map objects loaded by the previous step before loading the SONY firmware
		// files.
		mMapVersion = null;
		mMapSetting = null;
		mMapData = null;

		final IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {
			@Override
			public void onLoad(ConditionDataInfo aInfo) {
				if (aInfo == null) {
					logAirUpdate(LogKind.WARNING, null, null, "nextFromGpsMap() failed load condition data.");
					finish(false);
					return;
				}

				// ============================================
				// Process for SONY firm data.
				// ============================================
				if (isEnableAirDataForDeviceType(AirData.Type.SONY_FIRM, mDeviceType)) {
					logAirUpdate(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() isEnableAirDataForDeviceType=true");
					// Load information from files to variables.
					loadSonyFirmFiles();

					// Check updating.
					final boolean updateSonyFirm = checkUpdateSonyFirm(aInfo);
					logAirUpdate(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() updateSonyFirm"+updateSonyFirm);
					if (updateSonyFirm) {
						if (isManualConnection()) {
							logAirUpdate(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() isManualConnection=true");
							writeSonyFirm(aInfo);
						} else if (isAutoConnectOnNotPartime()) {
							logAirUpdate(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() isAutoConnectOnNotPartime=true");
							if (isEnableUpdateForAutoConnectOnNotParttime()) {
								logAirUpdate(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() isEnableUpdateForAutoConnectOnNotParttime=true");
								writeSonyFirm(aInfo);
							} else {
								logAirUpdate(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() isEnableUpdateForAutoConnectOnNotParttime=false");
								setRunUpdateAirDataOnForegroundTask(aInfo);
								sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.SONY_FIRM, aInfo);
								finish(false);
							}
						} else {
							logAirUpdate(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() else");
							sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.SONY_FIRM, aInfo);
							finish(false);
						}
					} else {
						nextFromSonyFirm(aInfo);
					}
				} else {
					logAirUpdate(LogKind.DEBUG, "2-1-6", null, "nextFromGpsMap() isEnableAirDataForDeviceType=false");
					nextFromSonyFirm(aInfo);
				}
			}
		};

		if (aInfo == null) {
			loadConditionData(callback);
		} else {
			callback.onLoad(aInfo);
		}
	}

	/**
	 * Checks the CASIO firmware and writes it if needed, otherwise continues with the next step.
	 * @param aInfo The condition data, or null to load it first.
	 */
	private void nextFromSonyFirm(ConditionDataInfo aInfo) {
		logAirUpdate(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm()");

		// Frees the SONY firmware objects loaded by the previous step before loading the CASIO
		// firmware files.
		mSonyFirmVersion = null;
		mSonyFirmSetting = null;

		final IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {
			@Override
			public void onLoad(ConditionDataInfo aInfo) {
				if (aInfo == null) {
					logAirUpdate(LogKind.WARNING, "2-1-7", null, "nextFromSonyFirm() failed load condition data.");
					finish(false);
					return;
				}

				// ============================================
				// Process for CASIO firm data.
				// ============================================
				if (isEnableAirDataForDeviceType(AirData.Type.CASIO_FIRM, mDeviceType)) {
					logAirUpdate(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() isEnableAirDataForDeviceType=true");
					// Load information from files to variables.
					loadCasioFirmFiles();

					// Check updating.
					final boolean updateCasioFirm = checkUpdateCasioFirm(aInfo);
					logAirUpdate(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() updateCasioFirm="+updateCasioFirm);
					if (updateCasioFirm) {
						if (isManualConnection()) {
							logAirUpdate(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() isManualConnection=true");
							writeCasioFirm(aInfo);
						} else if (isAutoConnectOnNotPartime()) {
							logAirUpdate(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() isAutoConnectOnNotPartime=true");
							if (isEnableUpdateForAutoConnectOnNotParttime()) {
								logAirUpdate(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() isEnableUpdateForAutoConnectOnNotParttime=true");
								writeCasioFirm(aInfo);
							} else {
								logAirUpdate(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() isEnableUpdateForAutoConnectOnNotParttime=false");
								setRunUpdateAirDataOnForegroundTask(aInfo);
								sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.CASIO_FIRM, aInfo);
								finish(false);
							}
						} else {
							logAirUpdate(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() else");
							sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.CASIO_FIRM, aInfo);
							finish(false);
						}
					} else {
						// No CASIO firmware update is needed, or the device does not support it,
						// so the chain continues with the step that follows the CASIO firmware.
						nextFromCasioFirm(aInfo);
					}
				} else {
					logAirUpdate(LogKind.DEBUG, "2-1-7", null, "nextFromSonyFirm() isEnableAirDataForDeviceType=false");
					nextFromCasioFirm(aInfo);
				}
			}
		};

		if (aInfo == null) {
			loadConditionData(callback);
		} else {
			callback.onLoad(aInfo);
		}
	}


}
