package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 夏時間の時計状態情報を作成・解析して保持します.
 */
public class DstWatchStateValuesCreator {

	/**
	 * DST Watch State の値を保持する基底クラス.
	 */
	public abstract static class DstWatchStateValues {
		/**
		 * Watch numbers passed as the byte argument to the cache and to the city name reads.
		 */
		protected static final int WATCH_NO_HT = 0;
		protected static final int WATCH_NO_WT = 1;

		public abstract boolean isDstStateHTAuto();

		public abstract boolean isDstStateHTDstOn();

		public abstract void requestWriteWfs(ConnectWatchClient aConnectWatchClient, IOnWriteDstWatchStateValuesListener aListener);
	}

	/**
	 * @param aCache 対象のリモートキャッシュ
	 * @param aCityInfo 対象の都市情報
	 * @param aWatchNo 都市情報の変更対象となる腕時計番号
	 * @param aCityNo 対象の都市番号
	 * @return 都市情報を更新した結果となる値
	 */
	private static CityInfo updateCityInfoOnExtraData(RemoteValueCache aCache, CityInfo aCityInfo, int aWatchNo, int aCityNo) {
		Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.updateCityInfoOnExtraData() aCache=" + aCache + ", aInfo=" + CasioLibUtil.toString(aCityInfo) + ", aWatchNo=" + aWatchNo + ", aCityNo=" + aCityNo);
		// Without a cache, aCityInfo is returned unchanged, and it may be null.
		if(aCache != null) {
			byte watchNo = (byte)aWatchNo;
			byte[] dstSettingValue = aCache.getDstSettingValue(watchNo);
			Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.updateCityInfoOnExtraData() getDstSettingValue=" + CasioLibUtil.toHexString(dstSettingValue));
			// Bytes 1 to 5 are read below, so a value shorter than 6 bytes leaves aCityInfo
			// unchanged.
			if(dstSettingValue != null && 6 <= dstSettingValue.length) {
				// The city number is little-endian in bytes 1 and 2. For example, byte 1 = 0xFD
				// and byte 2 = 0xFF give 0xFFFD.
				int cityNo = (dstSettingValue[1] & 0xFF) | ((dstSettingValue[2] & 0xFF) << 8);
				Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.updateCityInfoOnExtraData() cityNo=" + cityNo);
				// The city info is rebuilt only when the cached city number matches aCityNo. On a
				// mismatch aCityInfo is returned as is, even if it is null.
				if(aCityNo == cityNo) {
					// The offset byte is read signed, so it can be negative, while dst on the next
					// line is unsigned. For example, a raw 0xEC gives 15 * -20 = -300, and a dst
					// byte of 0x04 gives 60.
					int offset = 15 * dstSettingValue[3];
					int dst = 15 * (dstSettingValue[4] & 0xFF);
					int rule = dstSettingValue[5] & 0xFF;
					byte[] cityNameBinary = aCityInfo == null ? null : aCityInfo.getCityNameBinary();
					Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.updateCityInfoOnExtraData() cityNameBinary=" + CasioLibUtil.toHexString(cityNameBinary));
					// With no aCityInfo, latitude and longitude fall back to 0 unless the cache
					// supplies them below.
					double latitude = aCityInfo == null ? 0 : aCityInfo.getLatitude();
					double longitude = aCityInfo == null ? 0 : aCityInfo.getLongitude();
					// For this city number, the name and the coordinates come from the cache for
					// this watch number rather than from aCityInfo.
					if(cityNo == 0xFFFD) {
						byte[] cityNameValue = aCache.getCityNameValue(watchNo);
						Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.updateCityInfoOnExtraData() cityNameWithWatchNo=" + CasioLibUtil.toHexString(cityNameValue));
						// The first byte is skipped. If the cached value has 1 byte or fewer, the
						// name from aCityInfo is kept.
						if(cityNameValue != null && 1 < cityNameValue.length) {
							cityNameBinary = Arrays.copyOfRange(cityNameValue, 1, cityNameValue.length);
						}

						byte[] locationAndRadioInformationValue = getLocationAndRadioInformationCache(aCache, watchNo);
						Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.updateCityInfoOnExtraData() locationAndRadioInformationValue=" + CasioLibUtil.toHexString(locationAndRadioInformationValue));
						if(locationAndRadioInformationValue != null) {
							latitude = getLocationAndRadioInformationLatitude(locationAndRadioInformationValue);
							longitude = getLocationAndRadioInformationLongitude(locationAndRadioInformationValue);
						}
					}
					return aCityInfo == null ? CityInfo.createDummyCityInfoFrom(cityNo, offset, dst, rule, cityNameBinary, latitude, longitude) :
							CityInfo.createDummyCityInfoFrom(cityNo, offset, dst, rule, cityNameBinary, latitude, longitude, aCityInfo);
				}
			}
		}
		return aCityInfo;
	}

	/**
	 * 指定された都市番号が有効な都市であることを判定します。
	 *
	 * @param aDstRule 都市ルール
	 * @return {@code true}の場合、有効な都市ルールです。
	 */
	public static boolean isEnableDstRule(int aDstRule) {
		// Only these four values count as disabled. Every other int counts as enabled, including
		// negative values and values above 0xFFFF.
		return (0xFFFD != aDstRule) && (0xFFFE != aDstRule) && (0xFFFB != aDstRule) && (0xFFFC != aDstRule);
	}

	/**
	 * 位置情報・電波時計情報の値が生成されたときのコールバック.
	 */
	private interface IOnCreateLocationAndRadioInformationHomeTimeValue {
		/**
		 * @param aLocationAndRadioInformationValue 生成された位置情報・電波時計情報の値
		 */
		void onCreate(byte[] aLocationAndRadioInformationValue);
	}

	/**
	 * {@link DstWatchStateValuesOnSingleValue}で利用する各種機能に関する設定の組み合わせ.
	 */
	private static class DstWatchStateSettings {

		/** リピート動作のオート設定が有効か. */
		public final boolean mUseAutoRep;

		/** 位置情報・電波時計情報を設定するか. */
		public final boolean mSetLocationAndRadioInformation;

		/** 位置情報・電波時計情報を高精度で設定するか. */
		public final boolean mSetLocationAndRadioInformationOnHighAccuracy;

		/** 位置情報・電波時計情報を読み込んでから DST Watch State を設定するか. */
		public final boolean mIsReadLocationAndRadioInformationBeforeWriteDstWatchState;

		/** 都市名を読み書きするか. */
		public final boolean mReadAndWriteCityName;

		/** センサー設定を読み書きするか. */
		public final boolean mReadAndWriteSettingForSensor;

		/** ユーザープロファイルを読み書きするか. */
		public final boolean mReadAndWriteSettingForUserProfile;

		/** タイドデータを読み書きするか. */
		public final boolean mForRead_placeholder_unused = false;
		/** タイドデータを読み書きするか. */
		public final boolean mReadAndWriteTideData;

		/** 書き込みを行わず読み込みのみを行う場合は{@code true}になります. */
		public final boolean mForRead;

		/**
		 * すべて無効な設定で生成します.
		 */
		public DstWatchStateSettings() {
			// All features are disabled and the settings are not read-only.
			mUseAutoRep = false;
			mSetLocationAndRadioInformation = false;
			mSetLocationAndRadioInformationOnHighAccuracy = false;
			mIsReadLocationAndRadioInformationBeforeWriteDstWatchState = false;
			mReadAndWriteCityName = false;
			mReadAndWriteSettingForSensor = false;
			mReadAndWriteSettingForUserProfile = false;
			mReadAndWriteTideData = false;
			mForRead = false;
		}

		/**
		 * デバイス種別から設定を生成します.
		 * {@link #mForRead}は{@code false}として初期化されます.
		 */
		public DstWatchStateSettings(CasioLibUtil.DeviceType aTarget) {
			this(aTarget, false);
		}

		/**
		 * デバイス種別と読み込みのみかどうかを指定して設定を生成します.
		 */
		public DstWatchStateSettings(CasioLibUtil.DeviceType aTarget, boolean aForRead) {
			this.mUseAutoRep = aTarget.isUseDstWatchStateAutoDstRep();
			this.mSetLocationAndRadioInformation = aTarget.isUseLocationAndRadioInformation();
			this.mSetLocationAndRadioInformationOnHighAccuracy = aTarget.isUseLocationAndRadioInformationOnHighAccuracy();
			this.mIsReadLocationAndRadioInformationBeforeWriteDstWatchState = aTarget.isReadLocationAndRadioInformationBeforeWriteDstWatchState();
			this.mReadAndWriteCityName = aTarget.isUseReadAndWriteCityName();
			this.mReadAndWriteSettingForSensor = aTarget.isUseReadAndWriteSettingForSensor();
			this.mReadAndWriteSettingForUserProfile = aTarget.isUseReadAndWriteSettingForUserProfile();
			this.mReadAndWriteTideData = aTarget.isUseReadAndWriteTideData();
			this.mForRead = aForRead;
		}
	}

	/**
	 * 単一のDST Watch State値から生成される複数のBLE値を保持するクラスです.
	 */
	private final static class DstWatchStateValuesOnSingleValue extends DstWatchStateValues {

		private final byte[] mDstWatchStateValue;
		private final List<byte[]> mDstSettingValueList;
		private final List<byte[]> mCityNameValueList;
		private final List<byte[]> mLocationAndRadioInformationValueList;

		private final DstWatchStateSettings mSettings;
		private final OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue> mReadDstSettingsListener;

		/**
		 * 各種の設定に関するコールバック・フラグを指定して生成します.
		 */
		private DstWatchStateValuesOnSingleValue(byte[] aDstWatchStateValue, DstWatchStateSettings aSettings,
										 OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue> aReadSettingsListener) {
			this.mDstWatchStateValue = aDstWatchStateValue;
			// Location values are also appended during the BLE callbacks. The lists are copied or
			// iterated in dump() and in the list passed to the listener.
			this.mDstSettingValueList = new CopyOnWriteArrayList<>();
			this.mCityNameValueList = new CopyOnWriteArrayList<>();
			this.mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<>();
			this.mSettings = aSettings;
			this.mReadDstSettingsListener = aReadSettingsListener;
		}

		@Override
		public boolean isDstStateHTAuto() {
			// Byte 2 of the DST Watch State holds the HT state and byte 3 holds the WT state.
			return isDstWatchStateDstStateAuto(mDstWatchStateValue, 2, mSettings.mUseAutoRep);
		}

		@Override
		public boolean isDstStateHTDstOn() {
			return isDstWatchStateDstStateDstOn(mDstWatchStateValue, 2);
		}

		/**
		 * 状態値がWTのDST ONを示すかを判定します.
		 */
		private boolean isDstStateWTDstOn() {
			return isDstWatchStateDstStateDstOn(mDstWatchStateValue, 3);
		}

		/**
		 * 保持するBLE値をクリアします.
		 */
		private void clear() {
			this.mDstSettingValueList.clear();
			this.mCityNameValueList.clear();
			this.mLocationAndRadioInformationValueList.clear();
		}

		/**
		 * DST設定のBLE値を追加します.
		 *
		 * @param aDstSettingValue DST設定のBLE値
		 */
		private void addDstSettingValue(byte[] aDstSettingValue){
			this.mDstSettingValueList.add(aDstSettingValue);
		}

		/**
		 * 都市名のBLE値を追加します.
		 *
		 * @param aCityNameValue 都市名のBLE値
		 */
		private void addCityNameValue(byte[] aCityNameValue){
			this.mCityNameValueList.add(aCityNameValue);
		}

		/**
		 * 位置情報・電波時計情報のBLE値を追加します.
		 *
		 * @param aLocationAndRadioInformationValue 位置情報・電波時計情報のBLE値
		 */
		private void addLocationAndRadioInformationValue(byte[] aLocationAndRadioInformationValue){
			this.mLocationAndRadioInformationValueList.add(aLocationAndRadioInformationValue);
		}

		/**
		 * Logcatへ出力します.
		 */
		private void dump() {
			Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValues ---");
			Log.d(Log.Tag.BLUETOOTH, "   DST Watch State: " + CasioLibUtil.toHexString(mDstWatchStateValue));
			int size = mDstSettingValueList.size();
			for (int i = 0; i < size; i++) {
				Log.d(Log.Tag.BLUETOOTH, "   DST Setting: " + CasioLibUtil.toHexString(mDstSettingValueList.get(i)));
				// City names are logged only when they pair one-to-one with the DST settings.
				if(mCityNameValueList.size() == size) {
					Log.d(Log.Tag.BLUETOOTH, "   City Name  : " + CasioLibUtil.toHexString(mCityNameValueList.get(i)));
				}
			}
			for(byte[] lri : mLocationAndRadioInformationValueList) {
				Log.d(Log.Tag.BLUETOOTH, "   Location & Radio Info: " + CasioLibUtil.toHexString(lri));
			}
		}

		/**
		 * このクラス内に保持するBLE値を、設定順に従い要求します.
		 * すべての処理が完了すると{@link IOnWriteDstWatchStateValuesListener#onWriteDstWatchStateValues}が呼ばれます.
		 *
		 * @param aConnectWatchClient 接続中のクライアント
		 * @param aListener 処理結果が取得できるコールバック
		 */
		@Override
		public void requestWriteWfs(final ConnectWatchClient aConnectWatchClient, final IOnWriteDstWatchStateValuesListener aListener) {
			Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnSingleValue.requestWriteWfs()");

			RemoteCasioWatchFeaturesService service = aConnectWatchClient.getCasioWatchFeaturesService();
			if (service == null) {
				Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
				aListener.onWriteDstWatchStateValues(6);
				return;
			}

			// This listener holds the state of one request. Each call registers a new one, and
			// finish() removes it.
			service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {

				// null means the first DST setting read has not yet arrived.
				private byte[] mReadDstSettingFirst = null;
				// null means the HT city name has not yet been read.
				private byte[] mReadCityNameHT = null;

				private int mWriteDstSettingIndex = 0;
				private int mWriteLocationAndRadioInformationIndex = 0;
				private int mWriteCityNameIndex = 0;

				@Override
				public void onReadLocationAndRadioInformation(int aStatus, byte[] aValue) {
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					mLocationAndRadioInformationValueList.add(aValue);
					// Location information is read twice, first with 0x00 and then with 0x01. The
					// DST Watch State is written once two values are held. These same list entries
					// are written back later in onWriteDstSetting.
					if (mLocationAndRadioInformationValueList.size() < 2) {
						service.readLocationAndRadioInformation((byte) 0x01);
					} else {
						service.writeCasioDstWatchState(mDstWatchStateValue);
					}
				}

				@Override
				public void onWriteDstWatchState(int aStatus) {
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					service.readCasioDstSetting();
				}

				@Override
				public void onReadDstSetting(final int aStatus, final byte[] aValue) {
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}

					// The DST setting is read twice in a row. The first result is kept, and the
					// second, together with the first, goes to the listener.
					if (mReadDstSettingFirst == null) {
						mReadDstSettingFirst = Arrays.copyOf(aValue, aValue.length);
						service.readCasioDstSetting();
					} else {
						byte[] readDstSettingSecond = Arrays.copyOf(aValue, aValue.length);
						// The chain continues only if the listener runs the Runnable. The base
						// class does this by default, but an override that never calls it leaves
						// the request unfinished.
						mReadDstSettingsListener.onReadDstSettings(
								DstWatchStateValuesOnSingleValue.this,
								mReadDstSettingFirst, readDstSettingSecond,
								new ArrayList<>(mLocationAndRadioInformationValueList),
								new Runnable() {
									@Override
									public void run() {
										// In read-only mode nothing is written. Only the city
										// names are read, if that feature is enabled.
										if (mSettings.mForRead) {
											if(mSettings.mReadAndWriteCityName) {
												service.readCasioCityName((byte) 0x00);
											}
											else {
												finish(aStatus);
											}
											return;
										}
										mWriteDstSettingIndex = 0;
										if (mDstSettingValueList.isEmpty()) {
											finish(aStatus);
											return;
										}
										service.writeCasioDstSetting(mDstSettingValueList.get(mWriteDstSettingIndex));
									}
								}
						);
					}
				}

				@Override
				public void onWriteDstSetting(int aStatus) {
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					// When both lists have the same size, the city name at the same index is
					// written right after each DST setting. The next step is then decided in
					// onWriteCityName.
					if(mDstSettingValueList.size() == mCityNameValueList.size()) {
						service.writeCasioCityName(mCityNameValueList.get(mWriteDstSettingIndex));
					}
					else {
						// DST settings are written one at a time. Each write callback advances the
						// index until the list is exhausted.
						if (++mWriteDstSettingIndex < mDstSettingValueList.size()) { // 複数のDST設定を書き込む場合
							service.writeCasioDstSetting(mDstSettingValueList.get(mWriteDstSettingIndex));
						} else {
							if (!mLocationAndRadioInformationValueList.isEmpty()) {
								mWriteLocationAndRadioInformationIndex = 0;
								byte[] targetByte = mLocationAndRadioInformationValueList.get(mWriteLocationAndRadioInformationIndex);
								// A null entry aborts the chain with status 6, the same status
								// used when the service is missing.
								if (targetByte == null) {
									finish(6);
								} else {
									service.writeLocationAndRadioInformation(targetByte);
								}
							} else if (mSettings.mReadAndWriteCityName) {
								service.readCasioCityName((byte) 0x00);
							} else {
								finish(aStatus);
							}
						}
					}
				}

				@Override
				public void onWriteCityName(int aStatus, byte aKind) {
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					if (mSettings.mReadAndWriteCityName) {
						// In city name mode the names are written in list order, after the HT and
						// WT names have been read.
						if (++mWriteCityNameIndex < mCityNameValueList.size()) { // 複数の都市名を書き込む場合
							service.writeCasioCityName(mCityNameValueList.get(mWriteCityNameIndex));
						} else {
							if (mSettings.mReadAndWriteSettingForSensor) {
								service.readCasioSettingForSensor();
							} else {
								finish(aStatus);
							}
						}
					}
					else {
						// Without city name reading and writing, each city name write here was
						// paired with a DST setting, so the DST index advances.
						if (++mWriteDstSettingIndex < mDstSettingValueList.size()) { // 複数のDST設定を書き込む場合
							service.writeCasioDstSetting(mDstSettingValueList.get(mWriteDstSettingIndex));
						} else {
							finish(aStatus);
						}
					}
				}

				@Override
				public void onWriteLocationAndRadioInformation(int aStatus) {
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					if (++mWriteLocationAndRadioInformationIndex < mLocationAndRadioInformationValueList.size()) {
						byte[] targetByte = mLocationAndRadioInformationValueList.get(mWriteLocationAndRadioInformationIndex);
						if (targetByte == null) {
							finish(6);
						} else {
							service.writeLocationAndRadioInformation(targetByte);
						}
					} else if (mSettings.mReadAndWriteCityName){
						service.readCasioCityName((byte) 0x00);
					} else {
						finish(aStatus);
					}
				}

				@Override
				public void onReadCityName(int aStatus, byte[] aValue) {
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					// The HT name is read first with 0x00 and the WT name second with 0x01,
					// matching WATCH_NO_HT and WATCH_NO_WT.
					if (mReadCityNameHT == null) {
						mReadCityNameHT = Arrays.copyOf(aValue, aValue.length);
						service.readCasioCityName((byte) 0x01);
					} else {
						byte[] readCityNameWT = Arrays.copyOf(aValue, aValue.length);
						mReadDstSettingsListener.onReadCityName(DstWatchStateValuesOnSingleValue.this, mReadCityNameHT, readCityNameWT);
						if (mSettings.mForRead) {
							finish(aStatus);
							return;
						}
						// Writes start from index 0. onWriteCityName moves on to the later
						// entries.
						mWriteCityNameIndex = 0;
						if(mCityNameValueList.isEmpty()) {
							finish(aStatus);
							return;
						}
						service.writeCasioCityName(mCityNameValueList.get(0));
					}
				}

				@Override
				public void onReadSettingForSensor(int aStatus, byte[] aValue) {
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					final byte[] readSettingForSensor = Arrays.copyOf(aValue, aValue.length);
					mReadDstSettingsListener.onReadSettingForSensor(DstWatchStateValuesOnSingleValue.this, readSettingForSensor);
					// The same array the listener received is written back, so any in-place change
					// the listener makes to it is what gets written.
					service.writeCasioSettingForSensor(readSettingForSensor);
				}

				@Override
				public void onWriteSettingForSensor(int aStatus) {
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					if(mSettings.mReadAndWriteSettingForUserProfile) {
						service.readCasioSettingForUserProfile();
					}
					else {
						finish(aStatus);
					}
				}

				@Override
				public void onReadSettingForUserProfile(int aStatus, byte[] aValue) {
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					final byte[] readSettingForUserProfile = Arrays.copyOf(aValue, aValue.length);
					mReadDstSettingsListener.onReadSettingForUserProfile(DstWatchStateValuesOnSingleValue.this, readSettingForUserProfile);
					// The same array the listener received is written back, so any in-place change
					// it makes is written.
					service.writeCasioSettingForUserProfile(readSettingForUserProfile);
				}

				@Override
				public void onWriteSettingForUserProfile(int aStatus) {
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					if(mSettings.mReadAndWriteTideData) {
						service.readCasioTideData((byte) 0x02);
					}
					else {
						finish(aStatus);
					}
				}

				@Override
				public void onReadTideData(int aStatus, byte aTideIndex, byte[] aValue) {
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					final byte[] readTideData = Arrays.copyOf(aValue, aValue.length);
					mReadDstSettingsListener.onReadTideData(DstWatchStateValuesOnSingleValue.this, readTideData);
					// The tide data is read and written with the fixed index 0x02.
					service.writeCasioTideData((byte) 0x02, readTideData);
				}

				@Override
				public void onWriteTideData(int aStatus, byte aTideIndex) {
					// The tide data write is always the last step, whatever its status.
					finish(aStatus);
				}

				/**
				 * 処理の終了を行います
				 * @param aStatus ステータス
				 */
				private void finish(int aStatus) {
					if(aStatus != 0) {
						Log.w(Log.Tag.BLUETOOTH, "failed to requestWriteWfs()");
					}

					// The listener is removed before the caller is notified. Every path in this
					// chain must end in finish(), or the listener stays registered and aListener
					// is never called.
					service.removeListener(this);

					// The connecting-watch cache and the HT DST preference are updated only on
					// success.
					if(aStatus == 0) {
						aConnectWatchClient.updateRemoteValueCacheToConnectingWatchInfo();
						aConnectWatchClient.getWatchPrefs().setWriteWatchHTDstOn(DstWatchStateValuesOnSingleValue.this.isDstStateHTDstOn());
					}

					aListener.onWriteDstWatchStateValues(aStatus);
				}
			});

			// In read-only mode the DST Watch State is not written. The chain starts directly with
			// the two DST setting reads.
			if (mSettings.mForRead) {
				service.readCasioDstSetting();
				return;
			}

			if (mSettings.mIsReadLocationAndRadioInformationBeforeWriteDstWatchState) {
				// If location values are already held, the read is skipped and the DST Watch State
				// is written at once.
				if (mLocationAndRadioInformationValueList.isEmpty()) {
					// 先に位置情報・電波時計情報を読み込みます、読み込み後にDST Watch Stateの書き込みが実行されます
					service.readLocationAndRadioInformation((byte) 0x00);
					return;
				}
			}

			// DST Watch State の書き込みを要求
			service.writeCasioDstWatchState(mDstWatchStateValue);
		}
	}

	/**
	 * DST設定の読み込み・書き込み操作のためのコールバック.
	 */
	private static abstract class OnReadDstSettingsListenerBase<T extends DstWatchStateValues> {

		/**
		 * @param aDstWatchStateValues 対象のDST Watch Stateの値
		 * @param aDstSettingValues1 読み込み成功した1件目のDST設定のBLE値
		 * @param aDstSettingValues2 読み込み成功した2件目のDST設定のBLE値
		 * @param aLocationAndRadioInformationValues 位置情報・電波時計情報のBLE値
		 * @param aNext 呼び出し元の処理を継続するコールバック
		 */
		public void onReadDstSettings(T aDstWatchStateValues, byte[] aDstSettingValues1, byte[] aDstSettingValues2, List<byte[]> aLocationAndRadioInformationValues, Runnable aNext) {
			// The first read goes before the second, in the order they were received.
			List<byte[]> dstValues = new ArrayList<>();
			dstValues.add(aDstSettingValues1);
			dstValues.add(aDstSettingValues2);
			onReadDstSettings(aDstWatchStateValues, dstValues, aNext);
		}

		/**
		 * @param aDstWatchStateValues 対象のDST Watch Stateの値
		 * @param aDstSettingValues 読み込み成功したDST設定のBLE値
		 * @param aNext 呼び出し元の処理を継続するコールバック
		 */
		public void onReadDstSettings(T aDstWatchStateValues, List<byte[]> aDstSettingValues, Runnable aNext) {
			// Overrides must call aNext.run() to let the caller continue.
			aNext.run();
		}

		/**
		 * このコールバックで次の処理へ継続する場合は、{@link Runnable#run()}を呼び出す必要があります.
		 *
		 * @param aDstWatchStateValues 対象のDST Watch Stateの値
		 * @param aDstSettingValues 書き込み成功したDST設定のBLE値
		 * @param aNext 呼び出し元の処理を継続するコールバック
		 */
		public void onWriteDstSettings(T aDstWatchStateValues, List<byte[]> aDstSettingValues, Runnable aNext) {
			aNext.run();
		}

		/**
		 * このコールバックで次の処理へ継続する場合は、{@link Runnable#run()}を呼び出す必要があります.
		 *
		 * @param aDstWatchStateValues 対象のDST Watch Stateの値
		 * @param aDstSettingValues 書き込み成功したDST設定のBLE値
		 * @param aNext 呼び出し元の処理を継続するコールバック
		 */
		public void onWriteDstWatchStates(T aDstWatchStateValues, List<byte[]> aDstSettingValues, Runnable aNext) {
			aNext.run();
		}

		/**
		 * @param aDstWatchStateValues 対象のDST Watch Stateの値
		 * @param aDstSettingValues1 1つ目のBLE値のリスト
		 * @param aCityNameValues1 2つ目のBLE値のリスト
		 */
		public void onReadDstWatchStateAndRadioInformation(T aDstWatchStateValues, List<byte[]> aDstSettingValues1, List<byte[]> aCityNameValues1) {

		}

		/**
		 * @param aDstWatchStateValues 対象のDST Watch Stateの値
		 * @param aCityNameValues1 HTの都市名のBLE値
		 * @param aCityNameValues2 WTの都市名のBLE値
		 */
		public void onReadCityName(T aDstWatchStateValues, byte[] aCityNameValues1, byte[] aCityNameValues2) {}

		/**
		 * @param aDstWatchStateValues 対象のDST Watch Stateの値
		 * @param aCityNameValues 読み込み成功した都市名のBLE値
		 */
		public void onReadCityName(T aDstWatchStateValues, List<byte[]> aCityNameValues) {}


		public void onReadSettingForSensor(T aDstWatchStateValues, byte[] aSettingForSensorValues) {}

		public void onReadSettingForUserProfile(T aDstWatchStateValues, byte[] aSettingForUserProfileValues) {}

		public void onReadTideData(T aDstWatchStateValues, byte[] aTideDataValues) {}
	}

	/**
	 * DST設定の書き込み操作の結果を取得するためのコールバック.
	 */
	public interface IOnWriteDstWatchStateValuesListener {

		/**
		 * @param aStatus {@code 0}の場合に成功を意味します
		 */
		void onWriteDstWatchStateValues(int aStatus);

	}
}
