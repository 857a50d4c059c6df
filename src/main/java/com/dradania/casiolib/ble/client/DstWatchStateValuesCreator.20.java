package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * DST Watch State Values を作成するクラスです。<br/>
 */
public class DstWatchStateValuesCreator {

    /**
     * DST Watch State 値などを Write するリスナです。<br/>
     */
    public interface IOnWriteDstWatchStateValuesListener {

        /**
         * A status of 0 means success; any other value is a failure code passed through from the
         * request.
         */
        void onWriteDstWatchStateValues(int aStatus);

    }

    /**
     * DST Watch State 値などを Read するリスナです。<br/>
     */
    public interface IOnReadDstWatchStateValuesListener {

        /**
         * A status of 0 means every requested value was read; any other value ends the read at the
         * first failure.
         */
        void onReadDstWatchStateValues(int aStatus);

    }

    /**
     * DST Watch State 値などを設定するクラスです。<br/>
     */
    public static abstract class DstWatchStateValues {

        /**
         * These are indices into the per-watch DST Watch State list: 0 for HT and 1 for WT.
         */
        protected static final int WATCH_NO_HT = 0;

        protected static final int WATCH_NO_WT = 1;

        public abstract boolean isDstStateHTAuto();

        public abstract boolean isDstStateHTDstOn();

        /**
         * The result is reported through aListener. Status 6 is reported when the watch features
         * service is missing.
         */
        public abstract void requestWriteWfs(ConnectWatchClient aConnectWatchClient, IOnWriteDstWatchStateValuesListener aListener);

    }

    public static final class DstWatchStateValuesReaderOnWT2City extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

        private final ConnectWatchClient mConnectWatchClient;

        private final RemoteCasioWatchFeaturesService mWatchFeaturesService;

        private final List<byte[]> mDstWatchStateValueList;

        private final List<byte[]> mLocationAndRadioInformationValueList;

        private IOnReadDstWatchStateValuesListener mListener = null;

        public DstWatchStateValuesReaderOnWT2City(ConnectWatchClient aConnectWatchClient) {
            mConnectWatchClient = aConnectWatchClient;
            mWatchFeaturesService = aConnectWatchClient.getCasioWatchFeaturesService();
            mDstWatchStateValueList = new CopyOnWriteArrayList<byte[]>();
            mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<byte[]>();
        }

        /**
         * DST Watch State と Location & Radio Information をまとめて Read 要求します。
         */
        public void requestReadWfs(IOnReadDstWatchStateValuesListener aListener) {
            // mListener is set once and never cleared. Each reader instance therefore serves a
            // single read, and any later call is answered at once with status 6.
            if (mListener != null) {
                Log.w(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnWT2City already read request.");
                // These rejections call the listener directly without registering it, so no read
                // request is sent.
                aListener.onReadDstWatchStateValues(6);
                return;
            }
            if (mWatchFeaturesService == null) {
                Log.w(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnWT2City WatchFeaturesService is null.");
                aListener.onReadDstWatchStateValues(6);
                return;
            }
            RemoteCasioMultipleAllFeaturesServer multipleServer = mConnectWatchClient.getCasioMultipleAllFeaturesServer();
            if (multipleServer == null) {
                Log.w(Log.Tag.BLUETOOTH,"DstWatchStateValuesReaderOnWT2City Multiple all features server is null.");
                aListener.onReadDstWatchStateValues(6);
                return;
            }
            mListener = aListener;
            mWatchFeaturesService.addListener(this);
            // The two entries with 29 and the three with 36 line up with the thresholds of 2 and 3
            // in notifyOnReadIfNeeded. If either count changes, both places must change together,
            // or the listener is never called. The listener is registered before the request is
            // sent so that no early reply is missed.
            multipleServer.readRequest(new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
                    .add((byte) 29)
                    .add((byte) 29)
                    .add((byte) 36)
                    .add((byte) 36, (byte) 1)
                    .add((byte) 36, (byte) 2)
            );
        }

        @Override
        public void onReadDstWatchState(int aStatus, byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnWT2City.onReadDstWatchState()"
                            + " status=" + aStatus + ", value=" + CasioLibUtil.toHexString(aValue)
            );
            if (aStatus == 0) {
                // The value is copied so that later changes to the caller's array cannot alter the
                // stored one. A null value is stored as an empty array, which keeps list positions
                // aligned with the reads.
                mDstWatchStateValueList.add(aValue == null ? new byte[0] : Arrays.copyOf(aValue, aValue.length));
            }
            notifyOnReadIfNeeded(aStatus);
        }

        @Override
        public void onReadLocationAndRadioInformation(int aStatus, byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnWT2City.onReadLocationAndRadioInformation()"
                            + " status=" + aStatus + ", value=" + CasioLibUtil.toHexString(aValue)
            );
            if (aStatus == 0) {
                mLocationAndRadioInformationValueList.add(aValue == null ? new byte[0] : Arrays.copyOf(aValue, aValue.length));
            }
            notifyOnReadIfNeeded(aStatus);
        }

        /**
         * Any non-zero status ends the read at once and reports that status. On success, the
         * listener is called only when both lists are full. It is removed first, so replies that
         * come after the threshold are ignored.
         */
        private void notifyOnReadIfNeeded(int aStatus) {
            if (aStatus == 0) {
                if (mDstWatchStateValueList.size() >= 2 && mLocationAndRadioInformationValueList.size() >= 3) {
                    mWatchFeaturesService.removeListener(this);
                    mListener.onReadDstWatchStateValues(aStatus);
                }
            } else {
                mWatchFeaturesService.removeListener(this);
                mListener.onReadDstWatchStateValues(aStatus);
            }
        }
    }

    private static final class DstWatchStateValuesOnWt2CityMultiple extends DstWatchStateValues {

        private final List<byte[]> mDstWatchStateValueList = new CopyOnWriteArrayList<byte[]>();

        @Override
        public boolean isDstStateHTAuto() {
            // This uses entry WATCH_NO_HT at position 2. It throws IndexOutOfBoundsException if no
            // DST Watch State value was read.
            return isDstWatchStateDstStateAuto(mDstWatchStateValueList.get(WATCH_NO_HT), 2, mSettings.mUseAutoRep);
        }

        private final List<byte[]> mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<byte[]>();

        private final List<byte[]> mDstSettingValueList = new CopyOnWriteArrayList<byte[]>();

        private final List<byte[]> mCityNameValueList = new CopyOnWriteArrayList<byte[]>();

        private final DstWatchStateSettings mSettings;

        private final DstWatchStateValuesCreator.OnReadDstSettingsListenerBase<DstWatchStateValuesOnWt2CityMultiple> mReadDstSettingsListener;

        private DstWatchStateValuesOnWt2CityMultiple(
                DstWatchStateValuesReaderOnWT2City aDstWatchStateValuesReaderOnWT2City,
                DstWatchStateSettings aSettings,
                DstWatchStateValuesCreator.OnReadDstSettingsListenerBase<DstWatchStateValuesOnWt2CityMultiple>
                        aReadDstSettingsListener
        ) {
            this.mSettings = aSettings;
            this.mReadDstSettingsListener = aReadDstSettingsListener;
            // The byte arrays from the reader are shared, not copied. The reader's list order is
            // kept, so entry 0 stays the HT watch and entry 1 the WT watch.
            for (byte[] dstWatchStateValue : aDstWatchStateValuesReaderOnWT2City.mDstWatchStateValueList) {
                addDstWatchStateValue(dstWatchStateValue);
            }
            for (byte[] locationAndRadioInformationValue : aDstWatchStateValuesReaderOnWT2City.mLocationAndRadioInformationValueList) {
                addLocationAndRadioInformationValue(locationAndRadioInformationValue);
            }
        }

        @Override
        public boolean isDstStateHTDstOn() {
            return isDstWatchStateDstStateDstOn(DstWatchStateValuesOnWt2CityMultiple.this.mDstWatchStateValueList.get(DstWatchStateValues.WATCH_NO_HT), 2);
        }

        private boolean isDstStateWTDstOn() {
            return isDstWatchStateDstStateDstOn(DstWatchStateValuesOnWt2CityMultiple.this.mDstWatchStateValueList.get(DstWatchStateValues.WATCH_NO_HT), 3);
        }

        private boolean isDstStateWT2DstOn() {
            return isDstWatchStateDstStateDstOn(DstWatchStateValuesOnWt2CityMultiple.this.mDstWatchStateValueList.get(DstWatchStateValues.WATCH_NO_WT), 2);
        }

        private void addDstWatchStateValue(byte[] aValue) {
            mDstWatchStateValueList.add(aValue);
        }

        private void clearDstSettingValue() {
            mDstSettingValueList.clear();
        }

        private void addDstSettingValue(byte[] aValue) {
            mDstSettingValueList.add(aValue);
        }

        private void clearLocationAndRadioInformationValue() {
            mLocationAndRadioInformationValueList.clear();
        }

        private void addLocationAndRadioInformationValue(byte[] aValue) {
            mLocationAndRadioInformationValueList.add(aValue);
        }

        private void clearCityNameValue() {
            mCityNameValueList.clear();
        }

        private void addCityNameValue(byte[] aValue) {
            mCityNameValueList.add(aValue);
        }

        private void dump() {
            Log.d(Log.Tag.BLUETOOTH,
                    "DstWatchStateValues for Multiple ---"
            );
            for (int watch = 0, watchMax = mDstWatchStateValueList.size(); watch < watchMax; watch++) {
                Log.d(Log.Tag.BLUETOOTH,
                        "   DST Watch State: " + CasioLibUtil.toHexString(mDstWatchStateValueList.get(watch))
                );
            }
            for (int i = 0, max = mLocationAndRadioInformationValueList.size(); i < max; i++) {
                Log.d(Log.Tag.BLUETOOTH,
                        "   Location & Radio Info: " + CasioLibUtil.toHexString(mLocationAndRadioInformationValueList.get(i))
                );
            }
            for (int i = 0, max = mDstSettingValueList.size(); i < max; i++) {
                Log.d(Log.Tag.BLUETOOTH,
                        "   DST Setting: " + CasioLibUtil.toHexString(mDstSettingValueList.get(i))
                );
            }
            for (int i = 0, max = mCityNameValueList.size(); i < max; i++) {
                Log.d(Log.Tag.BLUETOOTH,
                        "   City Name  : " + CasioLibUtil.toHexString(mCityNameValueList.get(i))
                );
            }
        }

        @Override
        public void requestWriteWfs(final ConnectWatchClient aConnectWatchClient,
                                    final IOnWriteDstWatchStateValuesListener aListener
        ) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple.requestWriteWfs()");
            final RemoteCasioWatchFeaturesService watchFeaturesService =
                    aConnectWatchClient.getCasioWatchFeaturesService();
            // Without the service no listener can be registered, so the failure is reported and
            // nothing is written.
            if (watchFeaturesService == null) {      // if not contains
                Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                aListener.onWriteDstWatchStateValues(6);
                return;
            }
            final RemoteCasioMultipleAllFeaturesServer multipleServer = aConnectWatchClient.getCasioMultipleAllFeaturesServer();
            // The listener is registered before the first write is sent so that no acknowledgement
            // is lost. From then on it drives a fixed chain of steps. First, every DST Watch State
            // entry is written. Next, three DST settings are read, and then the settings and
            // location entries are written back. Next, six city names are read and written back.
            // Last comes finish.
            watchFeaturesService.addListener(new RemoteWatchFeatureServiceListenerInner() {

                private int mWriteDstWatchStateCount = 0;

                private int mWriteDstSettingCount = 0;

                private int mWriteLocationAndRadioInformationCount = 0;

                private int mWriteCityNameCount = 0;

                private boolean mReadDstSetting = false;

                private boolean mWriteDstSetting = false;

                private boolean mReadCityName = false;

                private boolean mWriteCityName = false;

                // This runs after every callback, so each step is guarded by a flag that makes its
                // request go out only once. A step does not start until the count of replies for
                // the step before it has been reached.
                @Override
                public void nextStepIfNeeded() {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple nextStepIfNeeded()"
                                    + " forRead=" + mSettings.mForRead
                                    + ", count"
                                    + " DWS=" + mWriteDstWatchStateCount
                                    + ", DS=" + mWriteDstSettingCount
                                    + ", L&RI=" + mWriteLocationAndRadioInformationCount
                                    + ", CN=" + mWriteCityNameCount
                    );
                    if (mWriteDstWatchStateCount >= mDstWatchStateValueList.size()) {
                        if (!mReadDstSetting) {
                            mReadDstSetting = true;
                            multipleServer.readRequest(new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
                                                            .add((byte) 30)
                                                            .add((byte) 30)
                                                            .add((byte) 30)
                            );
                        } else if (mDstSettingValueList.size() >= 3) {
                            if (!mWriteDstSetting) {
                                byte[] aDstWtSetting = mDstSettingValueList.get(0);
                                byte[] aDstWt2Setting = mDstSettingValueList.get(1);
                                byte[] aDstWt3Setting = mDstSettingValueList.get(2);
                                // This needs at least three location entries and throws
                                // IndexOutOfBoundsException with fewer. Entries 0 to 2 are paired
                                // with DST settings 0 to 2 in the same request.
                                byte[] aLocAndRadWt = mLocationAndRadioInformationValueList.get(0);
                                byte[] aLocAndRadWt2 = mLocationAndRadioInformationValueList.get(1);
                                byte[] aLocAndRadWt3 = mLocationAndRadioInformationValueList.get(2);
                                mWriteDstSetting = true;
                                multipleServer.writeRequest(new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
                                                                .add((byte) 30, aDstWtSetting)
                                                                .add((byte) 30, aDstWt2Setting)
                                                                .add((byte) 30, aDstWt3Setting)
                                                                .add((byte) 36, aLocAndRadWt)
                                                                .add((byte) 36, aLocAndRadWt2)
                                                                .add((byte) 36, aLocAndRadWt3)
                                );
                            } else if (mWriteDstSettingCount >= mDstSettingValueList.size() ||
                                    mWriteLocationAndRadioInformationCount >= mLocationAndRadioInformationValueList.size()) {
                                if (!mReadCityName) {
                                    mReadCityName = true;
                                    // The six reads are requested in the sub-index order 0, 6, 1,
                                    // 7, 2, 8. They are stored and written back in that same list
                                    // order.
                                    multipleServer.readRequest(new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
                                                    .add((byte) 31, (byte) 0)
                                                    .add((byte) 31, (byte) 6)
                                                    .add((byte) 31, (byte) 1)
                                                    .add((byte) 31, (byte) 7)
                                                    .add((byte) 31, (byte) 2)
                                                    .add((byte) 31, (byte) 8)
                                    );
                                } else if (mCityNameValueList.size() >= 6) {
                                    if (!mWriteCityName) {
                                        byte[] aCityNameWt0 = mCityNameValueList.get(0);
                                        byte[] aCityNameWt1 = mCityNameValueList.get(1);
                                        byte[] aCityNameWt2 = mCityNameValueList.get(2);
                                        byte[] aCityNameWt3 = mCityNameValueList.get(3);
                                        byte[] aCityNameWt4 = mCityNameValueList.get(4);
                                        byte[] aCityNameWt5 = mCityNameValueList.get(5);

                                        mWriteCityName = true;
                                        multipleServer.writeRequest(new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
                                                        .add((byte) 31, aCityNameWt0)
                                                        .add((byte) 31, aCityNameWt1)
                                                        .add((byte) 31, aCityNameWt2)
                                                        .add((byte) 31, aCityNameWt3)
                                                        .add((byte) 31, aCityNameWt4)
                                                        .add((byte) 31, aCityNameWt5)
                                        );
                                    } else if (mWriteCityNameCount >= mCityNameValueList.size()) {
                                        // This is reached only after all six city name writes have
                                        // been acknowledged.
                                        finish(0);
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void onWriteDstWatchState(int aStatus) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple.RemoteWatchFeatureServiceListenerInner#onWriteDstWatchState()"
                                    + " aStatus=" + aStatus
                    );
                    // The first failing write ends the whole chain, and later steps are not
                    // started.
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }
                    // The pre-increment makes the handoff fire exactly once, when the last
                    // acknowledgement arrives. The chain then waits until the settings listener
                    // runs the given Runnable. That listener gets a copy of the location list, so
                    // changes it makes to that list do not reach this object.
                    if (++mWriteDstWatchStateCount == mDstWatchStateValueList.size()) {
                        mReadDstSettingsListener.onWriteDstWatchStates(
                                DstWatchStateValuesOnWt2CityMultiple.this,
                                new ArrayList<byte[]>(mLocationAndRadioInformationValueList),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        nextStepIfNeeded();
                                    }
                                }
                        );
                    } else {
                        nextStepIfNeeded();
                    }
                }

                @Override
                public void onReadDstSetting(int aStatus, byte[] aValue) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple.RemoteWatchFeatureServiceListenerInner#onReadDstSetting()"
                                    + " aStatus=" + aStatus
                    );
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }
                    addDstSettingValue(aValue);
                    // When the third setting arrives, the settings listener is handed a copy of
                    // the list together with a Runnable that resumes the chain.
                    if (mDstSettingValueList.size() == 3) {
                        mReadDstSettingsListener.onReadDstSettings(
                                DstWatchStateValuesOnWt2CityMultiple.this,
                                new ArrayList<byte[]>(mDstSettingValueList),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        nextStepIfNeeded();
                                    }
                                }
                        );
                    } else {
                        nextStepIfNeeded();
                    }
                    nextStepIfNeeded();
                }

                @Override
                public void onWriteDstSetting(int aStatus) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple.RemoteWatchFeatureServiceListenerInner#onWriteDstSetting()"
                                    + " aStatus=" + aStatus
                    );
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }
                    mWriteDstSettingCount++;
                    nextStepIfNeeded();
                }

                @Override
                public void onWriteLocationAndRadioInformation(int aStatus) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple.RemoteWatchFeatureServiceListenerInner#onWriteLocationAndRadioInformation()"
                                    + " aStatus=" + aStatus
                    );
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }
                    mWriteLocationAndRadioInformationCount++;
                    nextStepIfNeeded();
                }

                @Override
                public void onReadCityName(int aStatus, byte[] aValue) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple.RemoteWatchFeatureServiceListenerInner#onReadCityName()"
                                    + " aStatus=" + aStatus
                    );
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }
                    addCityNameValue(aValue);
                    if (mCityNameValueList.size() == 6) {
                        mReadDstSettingsListener.onReadCityName(
                                DstWatchStateValuesOnWt2CityMultiple.this,
                                new ArrayList<byte[]>(mCityNameValueList)
                        );
                    }
                    nextStepIfNeeded();
                }

                @Override
                public void onWriteCityName(int aStatus, byte aCityNameIndex) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple.RemoteWatchFeatureServiceListenerInner#onWriteCityName()"
                                    + " aStatus=" + aStatus
                    );
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }
                    mWriteCityNameCount++;
                    nextStepIfNeeded();
                }

                // The listener is removed before the result is reported, so later callbacks cannot
                // restart the chain. Only on status 0 is the connection cache refreshed and the HT
                // DST-on flag saved to the watch preferences. That flag is read from entry 0 at
                // position 2.
                private void finish(int aStatus) {
                    if (aStatus != 0) {
                        Log.w(Log.Tag.BLUETOOTH, "failed to requestWriteWfs()");
                    }
                    watchFeaturesService.removeListener(this);
                    if (aStatus == 0) {
                        aConnectWatchClient.updateRemoteValueCacheToConnectingWatchInfo();
                        aConnectWatchClient.getWatchPrefs().setWriteWatchHTDstOn(isDstStateHTDstOn());
                    }
                    aListener.onWriteDstWatchStateValues(aStatus);
                }
            });
            RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter
                    requestParameter = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter();
            // One 29 entry is sent per stored DST Watch State value. The chain counts
            // acknowledgements against the size of this same list.
            for (byte[] dstWatchState : mDstWatchStateValueList) {
                requestParameter.add((byte) 29, dstWatchState);
            }
            multipleServer.writeRequest(requestParameter);
        }

        private abstract static class RemoteWatchFeatureServiceListenerInner extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

            public abstract void nextStepIfNeeded();

        }

    }
}
