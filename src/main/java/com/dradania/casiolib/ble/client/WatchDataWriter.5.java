package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Drives the transfer of one or more data blocks to one watch over the DRSP and Convoy
 * characteristics, as a message-driven state machine on a dedicated looper.
 */
public class WatchDataWriter {
	private final GattClientService mGattClientService;
	private final BluetoothDevice mDevice;

	/** Write state */
	private enum WriteState {
		WRITING,
		COMPLETED,
		CANCEL_NORMAL,
		CANCEL_ABNORMAL,
		USER_CANCEL
	}

	/** Write data info */
	private static class WriteDataInfo {
		public WriteWatchDataType mDataType;
		public byte[] mData;
		public boolean mUpdateProgress;
		public long mTotalDataLength;
		/**
		 * Sent unchanged in the air data information request in case 58.
		 */
		public int mAcceptor1 = 250;
		public int mAcceptor2 = 245;
	}

	/**
	 * On Write callback interface
	 * Call after write completed or on error
	 */
	private interface IOnWriteCallback {
		/**
		 * Notify to write completed or on error
		 * @param state Write state
		 */
		void onWrite(WriteState state);
	}

	/** Connection parameter write state */
	private enum WriteConnectionParameterState {
		START,
		END,
		FAIL
	}	

	/** DRSP request parameter */
	private static class DataRequestSPData {
		private final byte mCommands;
		private final byte mCategories;

		public DataRequestSPData(byte commands, byte categories) {
			mCommands = commands;
			mCategories = categories;
		}

		public byte getCommands() {
			return mCommands;
		}

		public byte getCategories() {
			return mCategories;
		}
	}
		
	/**
	 * Time allowed for the watch's next response before the transfer is cancelled normally through
	 * message 98.
	 */
	private static final long WAIT_WATCH_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(5);
	/**
	 * Longer wait used only when nothing is left to send and the watch still has to confirm the
	 * sector end (case 18).
	 */
	private static final long WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END = TimeUnit.SECONDS.toMillis(30);

	private volatile Looper mHandlerThreadLooper;
	private volatile Handler mCurrentHandler = null;
	private volatile WatchDataSequenceResultInfo mResultInfo = null;

	/**
	 * Items are written strictly in list order, one WriteData at a time. mResultInfo and
	 * mHandlerThreadLooper must be set before the call. The callback runs on the handler thread at
	 * most once, because case 4 and the third abnormal interrupt both set mClose before calling
	 * it.
	 */
	private void writeData(byte startDrspCategories, List<WriteDataInfo> writeDataInfo, boolean sendCompletedEvent, IOnWriteCallback callback) {
		Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeData(). writeConvoyDataInterval=50");
		for (WriteDataInfo info : writeDataInfo) {
			Log.d(Log.Tag.BLUETOOTH, "    write data type=" + info.mDataType);
		}

		// 分析データのセットアップ
		mResultInfo.startWriteAirData(startDrspCategories);
		mGattClientService.getAnalyticsServer().setAirDataSequenceResultInfo(mDevice, mResultInfo);

		// All state below belongs to this handler and is only touched on its looper thread. A new
		// call replaces mCurrentHandler, so later messages go to the new instance.
		mCurrentHandler = new Handler(mHandlerThreadLooper) {
			private int mWriteDataInfoIndex = 0;
			private WriteData mWriteData = null;
			private boolean mCancelRequest = false;
			private boolean mClose = false;
			private WriteState mWriteState = WriteState.WRITING;
			private boolean mWaitWriteConvoyForRestartTransaction = false;
			private int mInterruptAbnormalCount = 0;
			private WriteConnectionParameterState mWriteConnectionParameterState = null;
			private WriteWatchDataType mLastUpdateProgresDataType = null;

			private WriteDataInfo getWriteDataInfo() {
				if (mWriteDataInfoIndex < writeDataInfo.size()) {
					return writeDataInfo.get(mWriteDataInfoIndex);
				}
				return null;
			}

			private boolean nextWriteDataInfo() {
				mWriteDataInfoIndex++;
				return mWriteDataInfoIndex < writeDataInfo.size();
			}

			@Override
			public void handleMessage(final Message msg) {
				// After completion or a final abort, every message and delayed retry is dropped,
				// so the callback cannot fire twice.
				if (mClose) {
					return;
				}

				Object obj = msg.obj;
				switch (msg.what) {
					case 3: {
						//Convoy CCC有効化要求
						requestWriteConvoyCcc(true);
						break;
					}

					case 4: {
						//完了

						//写込結果通知
						mClose = true;

						WriteState resultState = mWriteState;
						// A user cancel only takes effect through the normal interrupt path (93
						// sets the flag, 11 sends 98). It is reported as USER_CANCEL only when
						// both conditions hold.
						if (resultState == WriteState.CANCEL_NORMAL && mCancelRequest) {
							resultState = WriteState.USER_CANCEL;
						}

						// mLastUpdateProgresDataType is set only after mWriteData exists (cases 15
						// and 55), so mWriteData is non-null here. Progress is reported only for
						// items with mUpdateProgress.
						if (mLastUpdateProgresDataType != null) {
							if (resultState == WriteState.COMPLETED) {
								notifyWatchDataProgress(mLastUpdateProgresDataType, 100, false);
							} else {
								notifyWatchDataProgress(mLastUpdateProgresDataType, mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), true);
							}

							if (resultState == WriteState.COMPLETED) {
								Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted() success. call=" + sendCompletedEvent);
								if (sendCompletedEvent) {
									notifyWatchDataTransmitCompleted(mLastUpdateProgresDataType, true, true, 0x00, null);
								}
							} else if (resultState == WriteState.CANCEL_ABNORMAL) {
								Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted() failed");
								notifyWatchDataTransmitCompleted(mLastUpdateProgresDataType, false, true, -1, null);
							} else if (resultState == WriteState.USER_CANCEL) {
								Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted() user_canceled");
								notifyWatchDataTransmitCompleted(mLastUpdateProgresDataType, false, false, -2, null);
							}
						}

						// 分析データのセットアップ
						if (resultState == WriteState.COMPLETED) {
							mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
						} else if (resultState == WriteState.USER_CANCEL) {
							mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.USER_STOP);
						} else if (resultState == WriteState.CANCEL_NORMAL) {
							mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.USER_STOP);
						}
						mResultInfo.finishWriteAirData();

						//完了
						callback.onWrite(resultState);
						break;
					}

					// Opens the whole session on startDrspCategories. The reply arrives as message
					// 50 with those categories.
					case 5: {
						//DRSP要求 (開始)
						requestWriteDataRequestSP((byte) 0x00, startDrspCategories);

						//開始タイムアウト
						sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
						break;
					}

					case 6: {
						//DRSP CCC無効化要求
						requestWriteDataRequestSPCcc(false);
						break;
					}

					case 8: {
						//Convoy CCC無効化要求
						requestWriteConvoyCcc(false);
						break;
					}

					case 93: {
						//転送キャンセル
						mCancelRequest = true;
						break;
					}

					case 60: {
						//転送中断

						if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
							RemoteCasioWatchFeaturesService.ConvoyData data = (RemoteCasioWatchFeaturesService.ConvoyData) obj;

							// A watch-side stop with kind 3 and no fail issue is recorded as
							// ABORT, but the write still ends as CANCEL_ABNORMAL.
							if ((data != null) && (data.getKindOfData() == 3) && (data.isFailReasonNoIssue())) {
								// 分析データのセットアップ
								mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.ABORT);
							}
						}

						//転送中断異常
						mWriteState = WriteState.CANCEL_ABNORMAL;
						//失敗
						mWriteConnectionParameterState = WriteConnectionParameterState.FAIL;
						break;
					}

					case 61: {
						//接続パラメータ受信
						removeMessages(98);

						RemoteCasioWatchFeaturesService.ConvoyData data = null;
						if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
							data = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
						}
						// The watch reply is answered with different Convoy connection parameters:
						// the transfer set while START, the finishing set otherwise (END or FAIL).
						if (data != null && data.getKindOfData() == 0x04) {
							if (mWriteConnectionParameterState == WriteConnectionParameterState.START) {
								requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForAndroid(6000));
							} else {
								requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromConnectionParameterForFinishTransData(90, 100, 6000));
							}
						} else {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid connection parameter data.");
							sendEmptyMessage(99);
						}
						break;
					}

					case 10: {
						//処理再開 (転送リトライ)
						mWaitWriteConvoyForRestartTransaction = false;
						mWriteData.onRestartTransaction();
						byte[] data = mWriteData.getWriteDataInMtu();
						if (data == null) {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() restart sector data is null.");
							sendEmptyMessage(99);
						} else {
							Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() restart sector data for no notification.");
							//Wait Convoy要求
							requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(data));
						}
						break;
					}

					case 11: {
						//次のデータを書込
						removeMessages(98);
						// A cancel is handled as a normal interrupt, so the watch receives the
						// non-error fail reason.
						if (mCancelRequest) {
							Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() Canceled from user request.");
							//ユーザーキャンセルの場合
							sendEmptyMessage(98);
						} else if (mWriteData.hasSectorData()) {
							//処理再開 (次のセクタ転送)
							mWriteData.onRestartTransaction();
							byte[] data = mWriteData.getWriteDataInMtu();
							if (data == null) {
								Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() next sector data is null.");
								sendEmptyMessage(99);
							} else {
								Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() next sector data for no notification.");
								//Wait Convoy要求
								requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(data));
							}
						} else {
							//次のセクタを待つタイムアウトを設定
							sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
						}
						break;
					}

					case 12:
					case 13: {
						//キャンセルタイマーを解除
						removeMessages(98);
						break;
					}

					case 15: {
						//接続パラメータ書込開始
						mWriteConnectionParameterState = WriteConnectionParameterState.START;
						WriteDataInfo info = getWriteDataInfo();
						if (info != null && info.mUpdateProgress) {
							mLastUpdateProgresDataType = info.mDataType;
							notifyWatchDataProgress(info.mDataType, mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), false);
						}
						break;
					}

					case 16: {
						//接続パラメータ書込失敗
						mWriteConnectionParameterState = WriteConnectionParameterState.FAIL;
						break;
					}

					case 50: {
						//処理開始

						DataRequestSPData data = null;
						if (obj instanceof DataRequestSPData) {
							data = (DataRequestSPData) obj;
						}

						// Case 50 is reached twice per item. First the session categories reply,
						// which creates the item's WriteData and opens its own DRSP. Then the
						// item's categories reply, which starts the sector transaction. Any other
						// categories abort.
						if (data != null) {
							WriteDataInfo info = getWriteDataInfo();
							if (info != null) {
								if (data.getCategories() == startDrspCategories) {
									mWriteData = new WriteData(info.mData);
									//DRSP要求
									requestWriteDataRequestSP((byte) 0x00, info.mDataType.mDrspCategories);

									//開始タイムアウト
									sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
								} else if (data.getCategories() == info.mDataType.getDrspCategories()) {
									mWriteData.onStartTransaction();
									//Wait Convoy要求
									byte[] sendData = mWriteData.getWriteDataInMtu();
									if (sendData == null) {
										Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartTransaction data is null.");
										sendEmptyMessage(99);
									} else {
										requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(sendData));
									}
								} else {
									Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartTransaction mismatch data request sp categories.");
									sendEmptyMessage(99);
								}
							} else {
								Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartTransaction write data is null.");
								sendEmptyMessage(99);
							}
						} else {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid connection parameter data.");
							sendEmptyMessage(99);
						}
						break;
					}

					case 51: {
						//途中再開
						mWaitWriteConvoyForRestartTransaction = false;
						mWriteData.onRestartTransaction();
						byte[] data = mWriteData.getWriteDataInMtu();
						if (data == null) {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRestartTransaction data is null.");
							sendEmptyMessage(99);
						} else {
							//Wait Convoy要求
							requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(data));
						}
						break;
					}

					case 52: {
						//処理終了

						DataRequestSPData data = null;
						if (obj instanceof DataRequestSPData) {
							data = (DataRequestSPData) obj;
						}

						if (data != null) {
							// An end for an item's categories moves to the next item. Once none
							// are left, the session is closed with command 0x04 on
							// startDrspCategories. The end of the session itself then disables
							// Convoy CCC.
							if (data.getCategories() != startDrspCategories) {
								if (!nextWriteDataInfo()) {
									//全データの書込完了
									mWriteState = WriteState.COMPLETED;
									mWriteConnectionParameterState = WriteConnectionParameterState.END;
									requestWriteDataRequestSP((byte) 0x04, startDrspCategories);
								} else {
									WriteDataInfo info = getWriteDataInfo();
									if (info == null) {
										Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onEndTransaction write data is null.");
										sendEmptyMessage(99);
									} else {
										//次のデータの書込開始
										mWriteData = new WriteData(info.mData);
										requestWriteDataRequestSP((byte) 0x00, info.mDataType.mDrspCategories);
									}
								}
							} else {
								//Convoy CCC無効化要求
								requestWriteConvoyCcc(false);
							}
						} else {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid connection parameter data.");
							sendEmptyMessage(99);
						}
						break;
					}

					case 53: {
						//処理再開 (同一データの送信要求)
						if (mWriteData.onRequestForSameData()) {
							byte[] data = mWriteData.getWriteDataInMtu();
							if (data == null) {
								Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRequestForSameData data is null.");
								sendEmptyMessage(99);
							} else {
								//Wait Convoy要求
								requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(data));
							}
						} else {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRequestForSameData is not allow.");
							sendEmptyMessage(99);
						}
						break;
					}

					case 54: {
						mResultInfo.incrementRestartSectorCount(); // 分析データのセットアップ

						//セクタ転送
						if (mWriteData.onRestartSector()) {
							//処理再開 (セクタ転送)
							WriteDataInfo info = getWriteDataInfo();
							if (info != null) {
								mWaitWriteConvoyForRestartTransaction = true;
								postDelayed(new Runnable() {
									@Override
									public void run() {
										// The handler may have closed during the 1 s delay.
										if (mClose) {
											return;
										}
										//DRSP要求
										requestWriteDataRequestSP((byte) 0x06, info.mDataType.mDrspCategories);
									}
								}, 1000);
							} else {
								Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRestartSector write data is null.");
								sendEmptyMessage(99);
							}
						} else {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onRestartSector is not allow.");
							sendEmptyMessage(99);
						}
						break;
					}

					case 55: {
						//処理再開 (次のセクタあるいは、CRC値の送信)
						//キャンセルタイマーを解除
						removeMessages(98);
						//処理に進む
						boolean hasNext = mWriteData.onSectorEnd();

						WriteDataInfo info = getWriteDataInfo();
						if (info != null) {
							//DRSP要求
							requestWriteDataRequestSP((byte) (hasNext ? 0x07 : 0x08), info.mDataType.mDrspCategories);

							if (hasNext && info.mUpdateProgress) {
								mLastUpdateProgresDataType = info.mDataType;
								notifyWatchDataProgress(info.mDataType, mWriteData.getWriteFinishedDataSize(), mWriteData.getWriteAllDataSize(), false);
							}
						} else {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onStartEnd write data is null.");
							sendEmptyMessage(99);
						}
						break;
					}

					case 56: {
						//CRC確認完了通知
						removeMessages(98);

						boolean result = mWriteData.onConfirmationAllData();
						if (result) {
							//処理に進む
							WriteDataInfo info = getWriteDataInfo();
							if (info != null) {
								//DRSP要求
								requestWriteDataRequestSP((byte) 0x09, info.mDataType.mDrspCategories);
							} else {
								Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onConfirmationAllData write data is null.");
								sendEmptyMessage(99);
								break;
							}
						} else {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() onConfirmationAllData is failed.");
							sendEmptyMessage(99);
						}
						break;
					}

					case 57: {
						//開始状態受信
						removeMessages(98);

						RemoteCasioWatchFeaturesService.ConvoyData data = null;
						if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
							data = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
						}
						if (data != null && data.getKindOfData() == 0x00) {
							mResultInfo.setStartStateReason(data.getStartReason()); // 分析データのセットアップ
							// Start state 0 means the watch accepted the request. Any other state
							// cancels normally, and reasons 1 and 2 are first reported as the
							// failure code.
							if (data.getStartState() == 0x00) {
								mWriteConnectionParameterState = WriteConnectionParameterState.START;

								//タイムアウト再設定
								sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME);
							} else {
								final byte startReason = data.getStartReason();
								if (startReason == 1 || startReason == 2) {
									Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - notifyWatchDataTransmitCompleted()");
									WriteDataInfo info = getWriteDataInfo();
									notifyWatchDataTransmitCompleted(info != null ? info.mDataType : null, false, true, startReason, null);
								}

								//キャンセル処理
								sendEmptyMessage(98);
							}
						} else {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid start state data.");
							sendEmptyMessage(99);
						}
						break;
					}

					case 58: {
						//現在パラメータ受信
						removeMessages(98);

						RemoteCasioWatchFeaturesService.ConvoyData data = null;
						if (obj instanceof RemoteCasioWatchFeaturesService.ConvoyData) {
							data = (RemoteCasioWatchFeaturesService.ConvoyData) obj;
						}
						// MTU must be positive and sector size and offset non-negative. Otherwise
						// the resume offset below cannot be trusted.
						if (data != null && data.getKindOfData() == 0x02
								&& data.getCurrentParameterMtuSize() > 0
								&& data.getCurrentParameterDataSizeOf1Sector() >= 0
								&& data.getCurrentParameterOffsetSector() >= 0) {
							Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() current parameter data. mtuSize=" + data.getCurrentParameterMtuSize()
									+ ", dataSizeOf1Sector=" + data.getCurrentParameterDataSizeOf1Sector()
									+ ", offsetSector=" + data.getCurrentParameterOffsetSector()
									+ ", areaNumber=" + data.getCurrentParameterAreaNumber());
							WriteDataInfo info = getWriteDataInfo();
							if (info == null) {
								Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() current parameter data. write data is null.");
								sendEmptyMessage(99);
								break;
							}

							int mtuSize = CasioLibUtil.getSmallMtuSizeIfNeed(data.getCurrentParameterMtuSize());
							mResultInfo.setMtuSize(mtuSize); // 分析データのセットアップ
							mWriteData.setCurrentParameter(mtuSize, data.getCurrentParameterDataSizeOf1Sector(), data.getCurrentParameterOffsetSector());

							//送信済みセクタ分を除いた残りのデータサイズ
							long offsetDataSize = data.getCurrentParameterDataSizeOf1Sector() * data.getCurrentParameterOffsetSector();
							long writeDataSize = info.mTotalDataLength - offsetDataSize;
							if (writeDataSize <= 0) {
								Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() writeDataSize <= 0. size=" + writeDataSize);
								sendEmptyMessage(99);
								break;
							}

							requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirDataInformation(info.mTotalDataLength,
									writeDataSize, info.mAcceptor1, info.mAcceptor2, info.mDataType.getTimeoutMinute()));
						} else {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid current parameter data.");
							sendEmptyMessage(99);
						}
						break;
					}

					case 18: {
						//Wait Convoy要求
						if (mWaitWriteConvoyForRestartTransaction) {
							//セクタ転送の再開待ち
							Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() wait write convoy for restart transaction.");
						} else {
							final byte[] writeData = mWriteData.getWriteDataInMtu();
							if (writeData != null) {
								// Consecutive Convoy writes are spaced 50 ms apart. The runnable
								// rechecks mClose because the handler may finish in between.
								postDelayed(new Runnable() {
									@Override
									public void run() {
										if (!mClose) {
											requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(writeData));
										}
									}
								}, 50L);
							} else {
								//送信データが無い場合はトランザクションを再開する
								mWriteData.onRestartTransaction();
								final byte[] data = mWriteData.getWriteDataInMtu();
								if (data != null) {
									postDelayed(new Runnable() {
										@Override
										public void run() {
											if (!mClose) {
												Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() restart transaction for no notification.");
												requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromAirData(data));
											}
										}
									}, 50L);
								} else {
									//キャンセルタイマーを設定
									sendEmptyMessageDelayed(98, WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END);
								}
							}
						}
						break;
					}

					case 17: {
						//接続パラメータ再設定完了
						Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() finish write convoy connection parameter. state=" + mWriteConnectionParameterState);
						// START and END need no action here; the watch's next message drives the
						// flow. After FAIL, the session is ended on startDrspCategories with 0x03.
						if (mWriteConnectionParameterState == WriteConnectionParameterState.START) {
							//そのまま続行
						} else if (mWriteConnectionParameterState == WriteConnectionParameterState.END) {
							//そのまま続行
						} else if (mWriteConnectionParameterState == WriteConnectionParameterState.FAIL) {
							//DRSP要求
							requestWriteDataRequestSP((byte) 0x03, startDrspCategories);
						} else {
							Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() invalid write connection parameter state.");
							sendEmptyMessage(99);
						}
						break;
					}

					case 98: {
						//転送中断正常
						Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt normal.");
						// Every timeout ends up here. The watch is told the stop is not an error,
						// and case 4 later reports CANCEL_NORMAL or USER_CANCEL.
						mWriteState = WriteState.CANCEL_NORMAL;
						//転送中止
						requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(true));
						break;
					}

					case 99: {
						//転送中断異常
						mInterruptAbnormalCount++;
						Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - handleMessage() interrupt abnormal. count=" + mInterruptAbnormalCount);
						// On the third abnormal interrupt the writer stops without waiting for the
						// watch. No progress or completion event is sent, and the sequence result
						// is left as is.
						if (mInterruptAbnormalCount >= 3) {
							//終了処理
							mClose = true;

							//写込結果通知
							mResultInfo.finishWriteAirData(); // 分析データのセットアップ
							callback.onWrite(WriteState.CANCEL_ABNORMAL);
						} else {
							// From the second abnormal interrupt on, sleeping blocks this looper
							// for 3 s, delaying every queued message before the fail reason is
							// resent.
							if (mWriteState == WriteState.CANCEL_ABNORMAL) {
								Log.w(Log.Tag.BLUETOOTH, "WatchDataWriter - on interrupted abnormal more than once. waiting...");
								SystemClock.sleep(3000);
							}
							mWriteState = WriteState.CANCEL_ABNORMAL;
							//転送中止
							requestWriteConvoy(RemoteCasioWatchFeaturesService.ConvoyData.createFromFailReason(false));
						}
						break;
					}
				}
			}
		};

		//処理実行 (DRSP CCC有効化要求)
		requestWriteDataRequestSPCcc(true);
	}
}
