package com.dradania.casiolib.ble.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.OnExtraBleEventListenerBase;
import com.dradania.casiolib.util.CasioLibUtil;
import java.util.List;

/**
 * Drives the sequence of writing air data settings to a watch over BLE.
 */
public class BleConfigurationAirDataSequence {

	static final boolean DEBUG = false;

	private volatile Looper mHandlerThreadLooper;
	private volatile Handler mCurrentHandler = null;
	private final WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();
	private final GattClientService mGattClientService;
	private final ConnectWatchClient mConnectWatchClient;
	private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
	private final WatchInfo mWatchInfo;
	private final CasioLibUtil.DeviceType mDeviceType;
	private final WatchDataSequenceResultInfo mResultInfo;

	/**
	 * DST watch state goes out as one write per city slot. WT5 writes indexes 0, 2 and 4, WT2
	 * writes 0 and 2, and other devices write a single -1 from case 7. After that the DST settings
	 * start at index 0.
	 */
	private interface IOnWriteCallback {
		void onWrite(WriteState state);
	}

	private enum LogKind {
		DEBUG,
		WARNING,
		;
	}

	private enum WriteState {
		WRITING,
		COMPLETED,
		CANCEL_NORMAL,
		CANCEL_ABNORMAL,
		;
	}

	private void writeWatchSetting(final IOnWriteCallback aCallback) {
		final WriteAirDataType writeAirDataType = mDeviceType.isUseSotbWatchSoft() ? WriteAirDataType.SOTB_WATCH_SOFT : WriteAirDataType.WATCH_SOFT;
		logAirUpdate(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting()");
		mResultInfo.startWriteAirData((byte) 13);
		mWatchFeatureServiceListener.setTargetDataRequestSPCategories((byte) 13);
		// The device flags are read once, so the whole sequence follows the capabilities as they
		// were at its start.
		final boolean useWT5City = mDeviceType.isUseWT5City();
		final boolean useWT2City = mDeviceType.isUseWT2City();
		final boolean useCityNameThreeLetterCode = mDeviceType.isUseCityNameThreeLetterCode();
		// Each call builds a new handler, so every counter below starts at zero for each sequence.
		mCurrentHandler = new Handler(mHandlerThreadLooper) {
			private int mWriteDstWatchStateCount = 0;
			private int mWriteDstSettingCount = 0;
			private int mWriteCityNameCount = 0;
			private boolean mWriteCityNameThreeLetterCode = false;
			private int mWriteCityNameThreeLetterCodeCount = 0;
			private int mWriteLocationAndRadioInformationCount = 0;
			private int mWriteTimerNameCount = 0;
			private int mWriteTideDataCount = 0;
			private int mWriteReminderNameCount = 0;
			private int mWriteSettingForReminderCount = 0;
			private boolean mWriteWatchSoftEndTransaction = false;
			private boolean mClose = false;
			@Override
			public void handleMessage(Message msg) {
				logAirUpdate(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mClose=" + mClose + ", what=" + msg.what);
				// After finish, the handler stays on the looper, so late replies are dropped here
				// instead of restarting steps.
				if (mClose) {
					return;
				}
				logAirUpdate(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteDstWatchStateCount=" + mWriteDstWatchStateCount);
				logAirUpdate(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteDstSettingCount=" + mWriteDstSettingCount);
				logAirUpdate(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteCityNameCount=" + mWriteCityNameCount);
				logAirUpdate(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteCityNameThreeLetterCodeCount=" + mWriteCityNameThreeLetterCodeCount);
				logAirUpdate(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteLocationAndRadioInformationCount=" + mWriteLocationAndRadioInformationCount);
				logAirUpdate(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteTimerNameCount=" + mWriteTimerNameCount);
				logAirUpdate(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteTideDataCount=" + mWriteTideDataCount);
				logAirUpdate(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteReminderNameCount=" + mWriteReminderNameCount);
				logAirUpdate(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteSettingForReminderCount=" + mWriteSettingForReminderCount);
				switch (msg.what) {
					case 7:
						if (useWT5City || useWT2City) {
							requestWriteDstWatchState((byte) 0);
						} else {
							requestWriteDstWatchState((byte) -1);
						}
						break;
					case 31:
						mWriteDstWatchStateCount++;
						if (useWT5City && mWriteDstWatchStateCount < 3) {
							if (mWriteDstWatchStateCount == 1) {
								requestWriteDstWatchState((byte) 2);
							} else {
								requestWriteDstWatchState((byte) 4);
							}
						} else if (useWT2City && mWriteDstWatchStateCount < 2) {
							if (mWriteDstWatchStateCount == 1) {
								requestWriteDstWatchState((byte) 2);
							}
						} else {
							requestWriteDstSetting((byte) 0);
						}
						break;
					case 33:
						// DST settings use indexes 0 to 1 by default, 0 to 5 for WT5 and 0 to 2
						// for WT2. WT5 is checked first, so it wins when both flags are set.
						mWriteDstSettingCount++;
						if (mWriteDstSettingCount < 2) {
							requestWriteDstSetting((byte) mWriteDstSettingCount);
							break;
						} else if (useWT5City) {
							if (mWriteDstSettingCount < 6) {
								requestWriteDstSetting((byte) mWriteDstSettingCount);
								break;
							}
						} else if (useWT2City) {
							if (mWriteDstSettingCount < 3) {
								requestWriteDstSetting((byte) mWriteDstSettingCount);
								break;
							}
						}
						requestWriteCityName((byte) 0);
						break;
					case 35:
						// City names follow the same index ranges as the DST settings. When
						// three-letter codes are used, a second pass writes the same number of
						// entries offset by 6: 6 to 7, 6 to 11 or 6 to 8.
						if (!mWriteCityNameThreeLetterCode) {
							mWriteCityNameCount++;
							if (mWriteCityNameCount < 2) {
								requestWriteCityName((byte) mWriteCityNameCount);
								break;
							} else if (useWT5City) {
								if (mWriteCityNameCount < 6) {
									requestWriteCityName((byte) mWriteCityNameCount);
									break;
								}
							} else if (useWT2City) {
								if (mWriteCityNameCount < 3) {
									requestWriteCityName((byte) mWriteCityNameCount);
									break;
								}
							}
							if (useCityNameThreeLetterCode) {
								mWriteCityNameThreeLetterCode = true;
								requestWriteCityName((byte) 6);
							} else {
								requestWriteLocationAndRadioInformation((byte) 0);
							}
						} else {
							mWriteCityNameThreeLetterCodeCount++;
							if (mWriteCityNameThreeLetterCodeCount < 2) {
								requestWriteCityName((byte) (6 + mWriteCityNameThreeLetterCodeCount));
								break;
							} else if (useWT5City) {
								if (mWriteCityNameThreeLetterCodeCount < 6) {
									requestWriteCityName((byte) (6 + mWriteCityNameThreeLetterCodeCount));
									break;
								}
							} else if (useWT2City) {
								if (mWriteCityNameThreeLetterCodeCount < 3) {
									requestWriteCityName((byte) (6 + mWriteCityNameThreeLetterCodeCount));
									break;
								}
							}
							requestWriteLocationAndRadioInformation((byte) 0);
						}
						break;
					case 37:
						mWriteLocationAndRadioInformationCount++;
						if (mWriteLocationAndRadioInformationCount < 2) {
							requestWriteLocationAndRadioInformation((byte) mWriteLocationAndRadioInformationCount);
							break;
						} else if (useWT5City) {
							if (mWriteLocationAndRadioInformationCount < 6) {
								requestWriteLocationAndRadioInformation((byte) mWriteLocationAndRadioInformationCount);
								break;
							}
						} else if (useWT2City) {
							if (mWriteLocationAndRadioInformationCount < 3) {
								requestWriteLocationAndRadioInformation((byte) mWriteLocationAndRadioInformationCount);
								break;
							}
						}
						requestWriteSettingForBasic();
						break;
					case 39:
						requestWriteSettingForSensor();
						break;
					case 41:
						requestWriteSettingForALM();
						break;
					case 43:
						requestWriteSettingForTMR();
						break;
					case 45:
						requestWriteSettingForSTWTargetTime();
						break;
					case 47:
						requestWriteSettingForProgramTMR();
						break;
					case 49:
						requestWriteTimerName((byte) 1);
						break;
					case 51:
						// Timer names use indexes 1 to 5. Case 49 writes 1, and counts 1 to 4
						// write 2 to 5.
						mWriteTimerNameCount++;
						if (mWriteTimerNameCount < 5) {
							requestWriteTimerName((byte) (1 + mWriteTimerNameCount));
						} else {
							requestWriteSettingForExercise();
						}
						break;
					case 53:
						requestWriteTideData((byte) 2);
						break;
					case 55:
						// Tide data uses indexes 2 to 5. Case 53 writes 2, and counts 1 to 3 write
						// 3 to 5.
						mWriteTideDataCount++;
						if (mWriteTideDataCount < 4) {
							requestWriteTideData((byte) (2 + mWriteTideDataCount));
						} else {
							requestWriteReminderName((byte) 1);
						}
						break;
					case 57:
						// Reminder names, and then reminder settings, each use indexes 1 to 5.
						mWriteReminderNameCount++;
						if (mWriteReminderNameCount < 5) {
							requestWriteReminderName((byte) (1 + mWriteReminderNameCount));
						} else {
							requestWriteSettingForReminder((byte) 1);
						}
						break;
					case 59:
						mWriteSettingForReminderCount++;
						if (mWriteSettingForReminderCount < 5) {
							requestWriteSettingForReminder((byte) (1 + mWriteSettingForReminderCount));
						} else {
							requestWriteSettingForRunModeFace();
						}
						break;
					case 61:
						requestWriteSettingForCustomAlert();
						break;
					case 63:
						requestWriteSettingForRunMeasurement();
						break;
					case 65:
						requestWriteSettingForHeartRateMonitor();
						break;
					case 67:
						requestWriteSettingForNotificationMethod();
						break;
					case 69:
						requestWriteNotificationManager();
						break;
					case 71:
						requestWriteSettingForTargetValue();
						break;
					case 73:
						requestWriteSettingForUserProfile();
						break;
					case 75:
						requestWriteSettingForMarkingNaviPoint();
						break;
					case 77:
						requestWriteSettingForModeCustomize();
						break;
					case 79:
						requestWriteSettingForModeCustomize3();
						break;
					case 81:
						requestWriteDataRequestSP((byte) 4, (byte) 13);
						break;
					// Mode customize 2 replies with message 118, outside the odd sequence of the
					// other steps.
					case 118:
						requestWriteSettingForModeCustomize2();
						break;
					case 9:
						// Message 9 arrives twice. The first comes from the end command for
						// category 13 (case 81) and issues a second end command for this type's
						// own categories. The second ends the sequence with success.
						if (mWriteWatchSoftEndTransaction) {
							mGattClientService.notifyAirDataProgressUpdated(mWatchInfo.getDevice(), writeAirDataType.getGlobalType(), 100, false);
							mGattClientService.notifyAirDataUpdateCompleted(mWatchInfo.getDevice(), writeAirDataType.getGlobalType(), true);
							finish(true);
						} else {
							mWriteWatchSoftEndTransaction = true;
							mWatchFeatureServiceListener.setTargetDataRequestSPCategories(writeAirDataType.getDrspCategories());
							requestWriteDataRequestSP((byte) 4, writeAirDataType.getDrspCategories());
						}
						break;
					// Posted when a request gets an unknown command or data kind. It ends the
					// sequence as a failure.
					case 999:
						finish(false);
						break;
					default:
						break;
				}
			}
			// The progress is marked canceled only on failure, and SUCCESS is only recorded on
			// success. Both paths close the result info, close the handler and call the callback
			// exactly once.
			private void finish(final boolean success) {
				notifyAirDataProgress(writeAirDataType.getGlobalType(), 100, !success);
				if (success) {
					mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
				}
				mResultInfo.finishWriteAirData();
				mClose = true;
				aCallback.onWrite(success ? WriteState.COMPLETED : WriteState.CANCEL_ABNORMAL);
			}
		};

		// Sent only after the handler above is in place, because its reply arrives as message 7 on
		// that handler. Category 13 here must match the one given to the result info and the
		// listener.
		requestWriteDataRequestSP((byte) 0, (byte) 13);
	}

	private void notifyAirDataProgress(AirData.Type airDataType, long airDataSize, long totalSize, boolean isCancel) {
		// A zero or negative total reports nothing, which also avoids dividing by zero.
		if (totalSize <= 0L) {
			return;
		}
		// Scales to a percent, then holds it between 0 and 95 so that 100 is only reported on
		// completion. For example, 50 of 200 gives 25, shown as 20; 10 of 200 gives 5, shown as 0;
		// 200 of 200 gives 100, shown as 95.
		final int progress = (int) (airDataSize * 100L / totalSize);
		final int pb = Math.max(0, progress - 5);
		final int p = Math.min(pb, 95);
		notifyAirDataProgress(airDataType, p, isCancel);
	}

	private void notifyAirDataProgress(AirData.Type airDataType, int progress, boolean canceled) {
		logAirUpdate(LogKind.DEBUG, null, airDataType, "notifyAirDataProgress() progress=" + progress + ", canceled=" + canceled);
		// DST info progress is never passed on to listeners.
		if (airDataType != AirData.Type.DST_INFO) {
			mGattClientService.notifyAirDataProgressUpdated(mWatchInfo.getDevice(), airDataType, progress, canceled);
		}
	}

	private void requestReadVersionInformation() {
		logAirUpdate(LogKind.DEBUG, "1", null, "requestReadVersionInformation()");
		mWatchFeaturesService.readCasioVersionInformation();
	}

	private void requestReadWatchCondition() {
		logAirUpdate(LogKind.DEBUG, null, null, "requestReadWatchCondition()");
		mWatchFeaturesService.readCasioWatchCondition();
	}

	private void requestWriteDataRequestSPCcc(boolean enabled) {
		logAirUpdate(LogKind.DEBUG, "4", null, "requestWriteDataRequestSPCcc() enable=" + enabled);
		// The callback message tells enable (3) from disable (4) when the descriptor write
		// completes.
		int cccName = enabled ? 3 : 4;
		mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(cccName);
		mWatchFeaturesService.writeEnabledCasioDataRequestSPNotification(enabled);
	}

	private void requestWriteConvoyCcc(boolean enabled) {
		logAirUpdate(LogKind.DEBUG, "4", null, "requestWriteConvoyCcc() enable=" + enabled);
		// The callback message tells enable (5) from disable (6) when the descriptor write
		// completes.
		int cccName = enabled ? 5 : 6;
		mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(cccName);
		mWatchFeaturesService.writeEnabledCasioConvoyNotification(enabled);
	}

	/**
	 * Each command maps to the handler message its reply will bring. The mapping is registered
	 * before the write so the reply cannot arrive first. An unknown command writes nothing and
	 * posts 999 instead.
	 */
	private void requestWriteDataRequestSP(byte cmd, byte category) {
		logAirUpdate(LogKind.DEBUG, "4", null, "requestWriteWFSDataRequestSP() commands=" + cmd);
		// The volatile field is read once so the whole call uses the same handler.
		Handler currentHandler = mCurrentHandler;
		int handlerName;
		if (cmd == 0) {
			handlerName = 7;
		} else if (cmd == 3) {
			handlerName = 8;
		} else if (cmd == 4) {
			handlerName = 9;
		} else if (cmd == 6) {
			handlerName = 10;
		} else if (cmd == 7) {
			handlerName = 11;
		} else if (cmd == 8) {
			handlerName = 12;
		} else if (cmd == 9) {
			handlerName = 13;
		} else {
			// unknown commands.
			logAirUpdate(LogKind.WARNING, null, null, "unknown commands. commands=" + cmd);
			currentHandler.sendEmptyMessage(999);
			return;
		}
		mWatchFeatureServiceListener.setOneTimeWriteDataRequestSPCallbackMsg(handlerName);
		mWatchFeaturesService.writeCasioDataRequestSP(cmd, category, (byte) 0);
	}

	private void requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData convoyData) {
		logAirUpdate(LogKind.DEBUG, null, null, "requestWriteConvoy() data=" + CasioLibUtil.toHexString(convoyData.getData()));
		Handler currentHandler = mCurrentHandler;
		int handlerName;
		// Each convoy kind maps to its reply message. Any other kind writes nothing and posts 999.
		final byte kindOfData = convoyData.getKindOfData();
		if (kindOfData == 1) {
			handlerName = 15;
		} else if (kindOfData == 3) {
			handlerName = 16;
		} else if (kindOfData == 4) {
			handlerName = 17;
		} else if (kindOfData == 5) {
			handlerName = 18;
		} else {
			// unknown kindOfData.
			logAirUpdate(LogKind.WARNING, null, null, "unknown kindOfData. kindOfData=" + kindOfData);
			currentHandler.sendEmptyMessage(999);
			return;
		}
		mWatchFeatureServiceListener.setOneTimeWriteConvoyCallbackMsg(handlerName);

		mWatchFeaturesService.writeCasioConvoy(convoyData.getData());
	}

	private void requestGetRewriteStepCountData() {
		logAirUpdate(LogKind.DEBUG, null, null, "requestGetRewriteStepCountData()");
		// The handler is captured now, so the reply goes to the sequence that asked even if a new
		// one has replaced it since.
		final Handler handler = mCurrentHandler;
		// The listener is added before the request is sent so that an immediate answer is not
		// missed.
		mGattClientService.addOnExtraBleEventListener(new OnExtraBleEventListenerBase() {
			@Override
			public void onSetRewriteStepCountData(long timeInMillis, List<Integer> stepCountDataList) {
				logAirUpdate(LogKind.DEBUG, null, null, "requestGetRewriteStepCountData() dataTimeInMillis=" + timeInMillis + ", stepCountData=" + stepCountDataList);
				// The listener removes itself on the first answer, so it serves one request only.
				mGattClientService.removeOnExtraBleEventListener(this);
				// A zero or negative time, or an empty list, saves nothing. The sequence still
				// moves on through message 116.
				if (timeInMillis <= 0 || stepCountDataList.isEmpty()) {
					logAirUpdate(LogKind.WARNING, null, null, "requestGetRewriteStepCountData() step count data is nothing.");
				} else {
					// set dataTime.
					mWatchInfo.setTime(WatchInfo.TimeDataType.GET_REWRITE_STEP_COUNT_DATA_TIME, timeInMillis);
					// make rewriteData.
					final byte[] rewriteStepCountDataValue = RemoteCasioWatchFeaturesService.getRewriteStepCountDataValue(stepCountDataList);
					// save rewriteData(to RemoteValueCache & WatchInfo).
					mConnectWatchClient.getRemoteValueCache().put(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_REWRITE_STEP_COUNT_DATA, rewriteStepCountDataValue);
					// The value is stored in both the connection cache and the watch info cache,
					// and the watch info is then pushed back to the service.
					mWatchInfo.getRemoteValueCache().put(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_REWRITE_STEP_COUNT_DATA, rewriteStepCountDataValue);
					mGattClientService.updateWatchInfo(mWatchInfo);
					logAirUpdate(LogKind.DEBUG, null, null, "requestGetRewriteStepCountData() save rewrite data. value=" + CasioLibUtil.toHexString(rewriteStepCountDataValue));
				}
				handler.sendEmptyMessage(116);
			}
		});
		mGattClientService.notifyOnRewriteStepCountDataRequest();
	}

	public void requestWriteVersionInformation(byte[] data) {
		logAirUpdate(LogKind.DEBUG, "7-1", null, "requestWriteVersionInformation() value=" + CasioLibUtil.toHexString(data));
		mWatchFeaturesService.writeCasioVersionInformation(data);
	}

	private void requestReadNordicBleFwUpdateInformation() {
		logAirUpdate(LogKind.DEBUG, null, null, "requestReadNordicBleFwUpdateInformation()");
		mWatchFeaturesService.readCasioNordicBleFwUpdateInformation();
	}

	private void requestReadDstWatchState() {
		logAirUpdate(LogKind.DEBUG, null, null, "requestReadDstWatchState()");
		mWatchFeaturesService.readCasioDstWatchState();
	}

}
