package com.dradania.casiolib.ble.client;

import android.location.Location;
import com.dradania.casiolib.gts.GpsClient;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DstWatchStateValuesCreator {

	/**
	 * QW3599 用に DST Watch State と Location & Radio Information の値を読込むクラスです。<br>
	 * 読込みには Multiple All Features Server を利用します。
	 */
	public static final class DstWatchStateValuesReaderOnQW3599 extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
		/**
		 * A non-null listener means a read was already requested, and any later request is refused
		 * with status 6.
		 */
		private IOnReadDstWatchStateValuesListener mListener = null;
		private final ConnectWatchClient mConnectWatchClient;
		private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
		private final List<byte[]> mDstWatchStateValueList;
		private final List<byte[]> mLocationAndRadioInformationValueList;

		public DstWatchStateValuesReaderOnQW3599(ConnectWatchClient aConnectWatchClient) {
			mConnectWatchClient = aConnectWatchClient;
			mWatchFeaturesService = aConnectWatchClient.getCasioWatchFeaturesService();
			// Copy-on-write lists let callbacks add values while the value holder's constructor
			// iterates over a snapshot.
			mDstWatchStateValueList = new CopyOnWriteArrayList<>();
			mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<>();
		}

		/**
		 * Each precondition failure reports status 6 to the given listener right away, with
		 * nothing registered or sent.
		 */
		public void requestReadWfs(IOnReadDstWatchStateValuesListener dwsvListener) {
			if (mListener != null) {
				Log.w(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnQW3599 already read request.");
				dwsvListener.onReadDstWatchStateValues(6);
				return;
			} else if (mWatchFeaturesService == null) {
				Log.w(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnQW3599 WatchFeaturesService is null.");
				dwsvListener.onReadDstWatchStateValues(6);
				return;
			}
			RemoteCasioMultipleAllFeaturesServer multipleAllFeaturesServer = mConnectWatchClient.getCasioMultipleAllFeaturesServer();
			if (multipleAllFeaturesServer == null) {
				Log.w(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnQW3599 Multiple all features server is null.");
				dwsvListener.onReadDstWatchStateValues(6);
				return;
			}
			// The listener is stored and registered before the read is sent, so early responses
			// reach this reader.
			mListener = dwsvListener;
			mWatchFeaturesService.addListener(this);
			// DST Watch State(0x1D) x1, Location & Radio Information(0x24) x2
			multipleAllFeaturesServer.readRequest(new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
					.add((byte)29)
					.add((byte)36)
					.add((byte)36, (byte)1)
			);
		}

		@Override
		public void onReadDstWatchState(int aStatus, byte[] aValue) {
			Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnQW3599.onReadDstWatchState() status=" + aStatus + ", value=" + CasioLibUtil.toHexString(aValue));
			if (aStatus == 0) {
				// The value is copied so later changes to the caller's buffer don't show here.
				// Null is stored as an empty array, so the list never holds null.
				mDstWatchStateValueList.add((aValue == null) ? new byte[0] : Arrays.copyOf(aValue, aValue.length));
			}
			notifyOnReadIfNeeded(aStatus);
		}

		@Override
		public void onReadLocationAndRadioInformation(int aStatus, byte[] aValue) {
			Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnQW3599.onReadLocationAndRadioInformation() status=" + aStatus + ", value=" + CasioLibUtil.toHexString(aValue));
			if (aStatus == 0) {
				mLocationAndRadioInformationValueList.add((aValue == null) ? new byte[0] : Arrays.copyOf(aValue, aValue.length));
			}
			notifyOnReadIfNeeded(aStatus);
		}

		/**
		 * Success is reported only when exactly one DST Watch State and two Location & Radio
		 * values are held, matching the three reads requested. The first nonzero status reports
		 * failure at once, even if other responses are still pending.
		 */
		private void notifyOnReadIfNeeded(int aStatus) {
			if (aStatus == 0) {
				if ((mDstWatchStateValueList.size() == 1) && (mLocationAndRadioInformationValueList.size() == 2)) {
					mWatchFeaturesService.removeListener(this);
					mListener.onReadDstWatchStateValues(aStatus);
				}
			} else {
				mWatchFeaturesService.removeListener(this);
				mListener.onReadDstWatchStateValues(aStatus);
			}
		}
	}

	/**
	 * QW3599 の {@link DstWatchStateValues} の実装クラスです。<br>
	 */
	private static final class DstWatchStateValuesOnQW3599Multiple extends DstWatchStateValues {
		private final List<byte[]> mDstWatchStateValueList;
		private final List<byte[]> mLocationAndRadioInformationValueList;
		private final List<byte[]> mDstSettingValueList;
		private final List<byte[]> mCityNameValueList;
		private final DstWatchStateSettings mSettings;
		private final OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599Multiple> mReadDstSettingsListener;

		/**
		 * Takes the reader's collected arrays by reference; the copies were already made when they
		 * were received.
		 */
		private DstWatchStateValuesOnQW3599Multiple(DstWatchStateValuesReaderOnQW3599 reader, DstWatchStateSettings settings, OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599Multiple> readDstSettingsListener) {
			mDstWatchStateValueList = new CopyOnWriteArrayList<byte[]>();
			mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<byte[]>();
			mDstSettingValueList = new CopyOnWriteArrayList<byte[]>();
			mCityNameValueList = new CopyOnWriteArrayList<byte[]>();
			mSettings = settings;
			mReadDstSettingsListener = readDstSettingsListener;
			for (byte[] value : reader.mDstWatchStateValueList) {
				addDstWatchStateValue(value);
			}
			for (byte[] value : reader.mLocationAndRadioInformationValueList) {
				addLocationAndRadioInformationValue(value);
			}
		}

		@Override
		public boolean isDstStateHTAuto() {
			// Needs at least one DST Watch State value; an empty list makes get(0) throw
			// IndexOutOfBoundsException.
			return isDstWatchStateDstStateAuto(mDstWatchStateValueList.get(0), 2, mSettings.mUseAutoRep);
		}

		@Override
		public boolean isDstStateHTDstOn() {
			return isDstWatchStateDstStateDstOn(mDstWatchStateValueList.get(0), 2);
		}

		private boolean isDstStateWTDstOn() {
			return isDstWatchStateDstStateDstOn(mDstWatchStateValueList.get(0), 3);
		}

		private boolean isDstStateWT2DstOn() {
			return isDstWatchStateDstStateDstOn(mDstWatchStateValueList.get(1), 2);
		}

		private void addDstWatchStateValue(byte[] dstWatchStateValue) {
			mDstWatchStateValueList.add(dstWatchStateValue);
		}

		private void clearDstSettingValue() {
			mDstSettingValueList.clear();
		}

		private void addDstSettingValue(byte[] dstSettingValue) {
			mDstSettingValueList.add(dstSettingValue);
		}

		private void clearLocationAndRadioInformationValue() {
			mLocationAndRadioInformationValueList.clear();
		}

		private void addLocationAndRadioInformationValue(byte[] locationAndRadioInformationValue) {
			mLocationAndRadioInformationValueList.add(locationAndRadioInformationValue);
		}

		private void clearCityNameValue() {
			mCityNameValueList.clear();
		}

		private void addCityNameValue(byte[] cityNameValue) {
			mCityNameValueList.add(cityNameValue);
		}

		private void dump() {
			Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple ---");
			int size;
			size = mDstWatchStateValueList.size();
			for (int i = 0; i < size; i++) {
				Log.d(Log.Tag.BLUETOOTH, "   DST Watch State: " + CasioLibUtil.toHexString(mDstWatchStateValueList.get(i)));
			}
			size = mLocationAndRadioInformationValueList.size();
			for (int i = 0; i < size; i++) {
				Log.d(Log.Tag.BLUETOOTH, "   Location & Radio Info: " + CasioLibUtil.toHexString(mLocationAndRadioInformationValueList.get(i)));
			}
			size = mDstSettingValueList.size();
			for (int i = 0; i < size; i++) {
				Log.d(Log.Tag.BLUETOOTH, "   DST Setting: " + CasioLibUtil.toHexString(mDstSettingValueList.get(i)));
			}
			size = mCityNameValueList.size();
			for (int i = 0; i < size; i++) {
				Log.d(Log.Tag.BLUETOOTH, "   City Name  : " + CasioLibUtil.toHexString(mCityNameValueList.get(i)));
			}
		}

		/**
		 * この {@link DstWatchStateValues} の情報を機器内へ書き込むリクエストを実行します。<br>
		 * この処理ではまず DST Watch State の書込みを行います。その後、DST Setting の読込み、DST Setting, Location & Radio Information の書込み、
		 * City Name の読込み、City Name の書込みを順に行います。
		 */
		@Override
		public void requestWriteWfs(final ConnectWatchClient aConnectWatchClient, final IOnWriteDstWatchStateValuesListener aListener) {
			Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple.requestWriteWfs()");
			final RemoteCasioWatchFeaturesService service = aConnectWatchClient.getCasioWatchFeaturesService();
			if (service == null) {
				Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
				aListener.onWriteDstWatchStateValues(6);
				return;
			}
			final RemoteCasioMultipleAllFeaturesServer multipleAllFeaturesServer = aConnectWatchClient.getCasioMultipleAllFeaturesServer();
			// Counters hold the number of successful write acks. Flags mark requests already sent,
			// because nextStepIfNeeded runs after every response.
			RemoteWatchFeatureServiceListenerInner listener = new RemoteWatchFeatureServiceListenerInner() {
				private int mWriteDstWatchStateCount = 0;
				private int mWriteDstSettingCount = 0;
				private int mWriteLocationAndRadioInformationCount = 0;
				private int mWriteCityNameCount = 0;
				private boolean mReadDstSetting = false;
				private boolean mWriteDstSetting = false;
				private boolean mReadCityName = false;
				private boolean mWriteCityName = false;

				@Override
				public void nextStepIfNeeded() {
					Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple nextStepIfNeeded() forRead=" + mSettings.mForRead
							+ ", count DWS=" + mWriteDstWatchStateCount
							+ ", DS=" + mWriteDstSettingCount
							+ ", L&RI=" + mWriteLocationAndRadioInformationCount
							+ ", CN=" + mWriteCityNameCount);
					if(mWriteDstWatchStateCount < mDstWatchStateValueList.size()){
						// nop.
					}else if (!mReadDstSetting) {
						// DST Setting(0x1E)
						RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter parameter = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
								.add((byte)30)
								.add((byte)30);
						// The flag is set before the request is sent, so a reentrant call from a
						// fast callback does not send the same read twice.
						mReadDstSetting = true;
						multipleAllFeaturesServer.readRequest(parameter);
					} else if (mDstSettingValueList.size() < 2) {
						// nop.
					} else if (!mWriteDstSetting) {
						// Writes back the two DST Setting values just read and the two Location &
						// Radio values from the first read, keeping the order they arrived in.
						byte[] dstSetting0Value = mDstSettingValueList.get(0);
						byte[] dstSetting1Value = mDstSettingValueList.get(1);
						byte[] locationAndRadioInformation0Value = mLocationAndRadioInformationValueList.get(0);
						byte[] locationAndRadioInformation1Value = mLocationAndRadioInformationValueList.get(1);
						RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter parameter = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
								// DST Setting(0x1E)
								.add((byte)30, dstSetting0Value)
								.add((byte)30, dstSetting1Value)
								// Location&Radio Information(0x24)
								.add((byte)36, locationAndRadioInformation0Value)
								.add((byte)36, locationAndRadioInformation1Value);
						mWriteDstSetting = true;
						multipleAllFeaturesServer.writeRequest(parameter);
					} else if ((mWriteDstSettingCount < mDstSettingValueList.size()) &&
								(mWriteLocationAndRadioInformationCount < mLocationAndRadioInformationValueList.size())){
						// nop.
					} else if (!mReadCityName) {
						// Four City Name entries are read. The list fills in response order, and
						// that same order is written back below.
						RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter parameter = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
								// City Name(0x1F)
								.add((byte)31, (byte)0x00)
								.add((byte)31, (byte)0x06)
								.add((byte)31, (byte)0x01)
								.add((byte)31, (byte)0x07);
						mReadCityName = true;
						multipleAllFeaturesServer.readRequest(parameter);
					} else if ((mCityNameValueList.size() < 4)) {
						// nop.
					} else if (!mWriteCityName) {
						RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter parameter = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
								// City Name(0x1F)
								.add((byte)31, mCityNameValueList.get(0))
								.add((byte)31, mCityNameValueList.get(1))
								.add((byte)31, mCityNameValueList.get(2))
								.add((byte)31, mCityNameValueList.get(3));
						mWriteCityName = true;
						multipleAllFeaturesServer.writeRequest(parameter);
					} else if (mWriteCityNameCount < mCityNameValueList.size()){
						// nop.
					} else {
						// Reached only after every City Name write is acknowledged.
						finish(0);
					}
				}

				@Override
				public void onWriteDstWatchState(int aStatus) {
					Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple.RemoteWatchFeatureServiceListenerInner#onWriteDstWatchState() aStatus=" + aStatus);
					if (aStatus == 0) {
						++mWriteDstWatchStateCount;
						if (mWriteDstWatchStateCount == mDstWatchStateValueList.size()) {
							// After the last DST Watch State ack, control passes to
							// mReadDstSettingsListener with a copy of the Location & Radio list.
							// The sequence resumes only when that listener runs the Runnable; if
							// it never runs it, no further request is sent.
							mReadDstSettingsListener.onWriteDstWatchStates(DstWatchStateValuesOnQW3599Multiple.this, new ArrayList<byte[]>(mLocationAndRadioInformationValueList), new Runnable() {
								@Override
								public void run() {
									nextStepIfNeeded();
								}
							});
						} else {
							nextStepIfNeeded();
						}
					} else {
						// Any nonzero status ends the whole sequence; later stages are never
						// requested.
						finish(aStatus);
					}
				}

				@Override
				public void onReadDstSetting(int aStatus, byte[] aValue) {
					Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple.RemoteWatchFeatureServiceListenerInner#onReadDstSetting() aStatus=" + aStatus);
					if (aStatus == 0) {
						addDstSettingValue(aValue);
						if (mDstSettingValueList.size() == 2) {
							// Once both DST Setting values are in, the listener gets a copy of the
							// list and the Runnable resumes the sequence. The flags in
							// nextStepIfNeeded keep repeated calls from sending a request twice.
							mReadDstSettingsListener.onReadDstSettings(DstWatchStateValuesOnQW3599Multiple.this, new ArrayList<byte[]>(mDstSettingValueList), new Runnable() {
								@Override
								public void run() {
									nextStepIfNeeded();
								}
							});
						} else {
							nextStepIfNeeded();
						}
						nextStepIfNeeded();
					} else {
						finish(aStatus);
					}
				}

				@Override
				public void onWriteDstSetting(int aStatus) {
					Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple.RemoteWatchFeatureServiceListenerInner#onWriteDstSetting() aStatus=" + aStatus);
					if (aStatus == 0) {
						++mWriteDstSettingCount;
						nextStepIfNeeded();
					} else {
						finish(aStatus);
					}
				}

				@Override
				public void onWriteLocationAndRadioInformation(int aStatus) {
					Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple.RemoteWatchFeatureServiceListenerInner#onWriteLocationAndRadioInformation() aStatus=" + aStatus);
					if (aStatus == 0) {
						++mWriteLocationAndRadioInformationCount;
						nextStepIfNeeded();
					} else {
						finish(aStatus);
					}
				}

				@Override
				public void onReadCityName(int aStatus, byte[] aValue) {
					Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple.RemoteWatchFeatureServiceListenerInner#onReadCityName() aStatus=" + aStatus);
					if (aStatus == 0) {
						addCityNameValue(aValue);
						if (mCityNameValueList.size() == 4) {
							// City Name gets no Runnable, so the sequence goes on at once through
							// the nextStepIfNeeded call below.
							mReadDstSettingsListener.onReadCityName(DstWatchStateValuesOnQW3599Multiple.this, new ArrayList<byte[]>(mCityNameValueList));
						}
					} else {
						finish(aStatus);
						return;
					}
					nextStepIfNeeded();
				}

				@Override
				public void onWriteCityName(int aStatus, byte aDstValue) {
					Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple.RemoteWatchFeatureServiceListenerInner#onWriteCityName() aStatus=" + aStatus);
					if (aStatus == 0) {
						++mWriteCityNameCount;
						nextStepIfNeeded();
					} else {
						finish(aStatus);
					}
				}

				// The listener is removed before the caller is notified, so late callbacks cannot
				// advance the sequence. On success the cached remote values are refreshed first,
				// then the HT DST state is stored.
				private void finish(int aStatus) {
					if (aStatus != 0) {
						Log.w(Log.Tag.BLUETOOTH, "failed to requestWriteWfs()");
					}
					service.removeListener(this);
					if(aStatus == 0){
						aConnectWatchClient.updateRemoteValueCacheToConnectingWatchInfo();
						// 書込んだ HT の DST ON/OFF を保持する
						aConnectWatchClient.getWatchPrefs().setWriteWatchHTDstOn(isDstStateHTDstOn());
					}
					aListener.onWriteDstWatchStateValues(aStatus);
				}
			};
			// Registered before the first write so its acknowledgment cannot be missed.
			service.addListener(listener);
			// DST Watch State(0x1D)
			RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter parameter = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter();
			// One DST Watch State write per held value; mWriteDstWatchStateCount counts acks
			// against the same list size.
			for (byte[] value : mDstWatchStateValueList) {
				parameter.add((byte)29, value);
			}
			multipleAllFeaturesServer.writeRequest(parameter);
		}

		private abstract static class RemoteWatchFeatureServiceListenerInner extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
			public abstract void nextStepIfNeeded();
		}
	}

	private abstract static class ExOnGpsLoadListener implements GpsClient.IOnGpsLoadListener {
		@Override
		public final void onLoad(Location location) {
			// The one-argument callback always forwards with the flag false. It is final, so
			// subclasses handle only the two-argument form.
			onLoad(location, false);
		}

		public abstract void onLoad(Location location, boolean aFlag);
	}

	public abstract static class DstWatchStateValues {
		protected static final int WATCH_NO_HT = 0;
		protected static final int WATCH_NO_WT = 1;

		public abstract boolean isDstStateHTAuto();

		public abstract boolean isDstStateHTDstOn();

		public abstract void requestWriteWfs(ConnectWatchClient aConnectWatchClient, IOnWriteDstWatchStateValuesListener aListener);
	}

	public interface IOnWriteDstWatchStateValuesListener {
		/**
		 * Status 0 means every step succeeded; any other value is the failing step's status, or 6
		 * when a precondition fails.
		 */
		void onWriteDstWatchStateValues(int aStatus);
	}

	public interface IOnReadDstWatchStateValuesListener {
		/**
		 * Status 0 means all three values were read; otherwise the first failing status or 6.
		 */
		void onReadDstWatchStateValues(int aStatus);
	}
}
