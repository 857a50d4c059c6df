package com.dradania.casiolib.ble.client;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Create {@link DstWatchStateValuesCreator.DstWatchStateValues} object.
 */
public class DstWatchStateValuesCreator {

    /**
     * Callback interface when read {@link DstWatchStateValues}.
     */
    public interface IOnReadDstWatchStateValuesListener {

        /**
         * Callback method when called {@link DstWatchStateValuesReader#requestReadWfs(IOnReadDstWatchStateValuesListener)}.<br>
         * Use <code>status</code> param to judge success or failure.
         *
         */
        void onReadDstWatchStateValues(int status);

    }

    /**
     * Dst watch state value abstract class that has multi value type.
     */
    public static abstract class DstWatchStateValues {

        // watch No.
        protected static final int WATCH_NO_HT = 0;   // WatchNo0 <- Home Time
        protected static final int WATCH_NO_WT = 1;   // WatchNo1 <- World Time

        /**
         * @return {@code true} if Auto Daylight Saving Time value of the home time is Auto. {@code false} ELSE.
         */
        public abstract boolean isDstStateHTAuto();

        /**
         * @return {@code true} if Apply Daylight Saving Time value of the home time is Apply. {@code false} ELSE.
         */
        public abstract boolean isDstStateHTDstOn();

        /**
         * Calling this method after send feature value read request using <code>ConnectWatchClient</code> instance, that are remote Dst watch state value set.
         *
         * @param aConnectWatchClient connected <code>ConnectWatchClient</code> instance.
         * @param aListener callback listener when write operation end.
         */
        public abstract void requestWriteWfs(ConnectWatchClient aConnectWatchClient, IOnWriteDstWatchStateValuesListener aListener);

    }

    /**
     * Callback interface when write {@link DstWatchStateValues}.
     */
    public interface IOnWriteDstWatchStateValuesListener {

        /**
         * Callback method when called {@link DstWatchStateValues#requestWriteWfs(ConnectWatchClient, IOnWriteDstWatchStateValuesListener)}.<br>
         * Use <code>status</code> param to judge success or failure.
         *
         */
        void onWriteDstWatchStateValues(int status);

    }

    /** Means CASIO watch's DST Watch State characteristic value <code>byte[]</code> data. */
    private static final class DstWatchStateValuesOnQW3599 extends DstWatchStateValues {

        // watch No.
        protected static final int WATCH_NO_WT1 = 1;                // WatchNo1 <- World Time 1

        /**
         * Six is also the unit threshold and offset used to pick the next city name unit in
         * onReadCityName.
         */
        protected static final int WATCH_NO_HT_THREE_LETTER_CODE = 6;       // <- Home Time
        protected static final int WATCH_NO_WT1_THREE_LETTER_CODE = 7;      // <- World Time 1

        private final List<byte[]> mDstWatchStateValueList;
        private final List<byte[]> mDstSettingValueList;
        private final List<byte[]> mCityNameValueList;
        private final List<byte[]> mLocationAndRadioInformationValueList;

        private final DstWatchStateSettings mSettings;
        private final OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599> mReadDstSettingsListener;

        /**
         * The list starts with the given value, so it is not empty unless cleared.
         */
        private DstWatchStateValuesOnQW3599(byte[] aDstWatchStateValue, DstWatchStateSettings aSettings, OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599> aListener) {
            mDstWatchStateValueList = new CopyOnWriteArrayList<>();
            mDstWatchStateValueList.add(aDstWatchStateValue);
            mDstSettingValueList = new CopyOnWriteArrayList<>();
            mCityNameValueList = new CopyOnWriteArrayList<>();
            mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<>();
            mSettings = aSettings;
            mReadDstSettingsListener = aListener;
        }

        @Override
        public boolean isDstStateHTAuto() {
            // Iterating a CopyOnWriteArrayList walks a snapshot, so callbacks that add values
            // meanwhile cannot cause a ConcurrentModificationException.
            for (byte[] value : mDstWatchStateValueList) {
                if (WATCH_NO_HT == getDstWatchStateWatchNo(value, 0)) {
                    // Only the first watch slot is checked for HT here, whereas isDstStateDstOn
                    // also checks the second.
                    return isDstWatchStateDstStateAuto(value, 2, mSettings.mUseAutoRep);
                }
            }
            // When no value holds HT, the state counts as Auto.
            return true;
        }

        @Override
        public boolean isDstStateHTDstOn() {
            return this.isDstStateDstOn(WATCH_NO_HT);
        }

        /**
         * Checks the first and then the second watch slot of each value, in list order. A match in
         * the first slot is read with index 2 and a match in the second with index 3. Returns
         * false when no value holds aWatchNo.
         */
        public boolean isDstStateDstOn(final int aWatchNo) {
            for (byte[] value : mDstWatchStateValueList) {
                if (aWatchNo == getDstWatchStateWatchNo(value, 0)) {
                    return isDstWatchStateDstStateDstOn(value, 2);
                } else if (aWatchNo == getDstWatchStateWatchNo(value, 1)) {
                    return isDstWatchStateDstStateDstOn(value, 3);
                }
            }
            return false;
        }

        /**
         * Uses the same lookup as isDstStateDstOn, with city No. indexes 4 and 6. -1 means no
         * value holds aWatchNo.
         */
        public int getCityNo(final int aWatchNo) {
            for (byte[] value : mDstWatchStateValueList) {
                if (aWatchNo == getDstWatchStateWatchNo(value, 0)) {
                    return getDstWatchStateCityNo(value, 4);
                } else if (aWatchNo == getDstWatchStateWatchNo(value, 1)) {
                    return getDstWatchStateCityNo(value, 6);
                }
            }
            return -1;
        }

        private void clearDstWatchStateValue() {
            mDstWatchStateValueList.clear();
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

        /** for debug. */
        private void dump() {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValues for QW-3599 ---");
            for (byte[] values : mDstWatchStateValueList) {
                Log.d(Log.Tag.BLUETOOTH, "   DST Watch State: " + CasioLibUtil.toHexString(values));
            }
            for (byte[] values : mDstSettingValueList) {
                Log.d(Log.Tag.BLUETOOTH, "   DST Setting: " + CasioLibUtil.toHexString(values));
            }
            for (byte[] values : mLocationAndRadioInformationValueList) {
                Log.d(Log.Tag.BLUETOOTH, "   Location & Radio Info: " + CasioLibUtil.toHexString(values));
            }
            for (byte[] values : mCityNameValueList) {
                Log.d(Log.Tag.BLUETOOTH, "   City Name  : " + CasioLibUtil.toHexString(values));
            }
        }

        /**
         * Runs one chained sequence. It reads DST Watch State, then location info for watch No. 0
         * and 1, and writes all watch states. It then reads two DST Settings and writes them,
         * writes the location info, and optionally reads four city names and writes them back.
         * aListener gets the final status from finish.
         */
        @Override
        public void requestWriteWfs(final ConnectWatchClient aConnectWatchClient, final IOnWriteDstWatchStateValuesListener aListener) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()");

            final RemoteCasioWatchFeaturesService service = aConnectWatchClient.getCasioWatchFeaturesService();
            // This is reported with status 6 straight away, and no listener is registered.
            if (null == service) {
                Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                aListener.onWriteDstWatchStateValues(6);
                return;
            }

            // The write indexes live in this listener, so each call starts them at zero.
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {

                /** onWriteDstWatchState()でWriteした値の添字. */
                private int mWriteDstWatchStateIndex = 0;

                /** onWriteDstSetting()でWriteした値の添字. */
                private int mWriteDstSettingIndex = 0;

                /** onWriteLocationAndRadioInformation()でWriteした値の添字. */
                private int mWriteLocationAndRadioInformationIndex = 0;

                /** {@link #mCityNameValueList}でWriteした値の添字. */
                private int mWriteCityNameIndex = 0;

                @Override
                public void onReadDstWatchState(int aStatus, byte[] aValue) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onReadDstWatchState() aStatus=" + aStatus);

                    // Any nonzero status ends the whole sequence through finish. Values already
                    // written are not undone.
                    if (0 != aStatus) {
                        this.finish(aStatus);
                        return;
                    }

                    // This is appended after the value passed to the constructor, so the list now
                    // holds both. Both are written back below in list order.
                    mDstWatchStateValueList.add(aValue);
                    // Nothing in this request clears the list, so when it starts empty, watch No.
                    // 0 is read first.
                    service.readLocationAndRadioInformation(getNextWatchNoFromListSize(mLocationAndRadioInformationValueList.size()));
                }

                @Override
                public void onReadLocationAndRadioInformation(int aStatus, byte[] aValue) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onReadLocationAndRadioInformation() aStatus=" + aStatus);

                    if (0 != aStatus) {
                        this.finish(aStatus);
                        return;
                    }

                    mLocationAndRadioInformationValueList.add(aValue);
                    // After the first reply the list size is 1, so watch No. 1 is read next. After
                    // the second reply it is 2, which gives -1 and ends the reads.
                    byte watchNo = getNextWatchNoFromListSize(mLocationAndRadioInformationValueList.size());
                    if (0 <= watchNo) {
                        service.readLocationAndRadioInformation(watchNo);
                    } else {
                        // 保持した値から各feature値を復元するため、callback listener経由で通知する
                        mReadDstSettingsListener.onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnQW3599.this,
                                new ArrayList<>(mDstWatchStateValueList),
                                new ArrayList<>(mLocationAndRadioInformationValueList));

                        // 保持している各値を再WRITE
                        mWriteDstWatchStateIndex = 0;
                        // The listener got new ArrayLists that share these same byte arrays, so
                        // any change it makes to an element reaches the values written here. The
                        // list is not empty at this point because the constructor seeded it.
                        service.writeCasioDstWatchState(mDstWatchStateValueList.get(mWriteDstWatchStateIndex));
                    }
                }

                @Override
                public void onWriteDstWatchState(int aStatus) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onWriteDstWatchState() aStatus=" + aStatus);

                    if (0 != aStatus) {
                        this.finish(aStatus);
                        return;
                    }

                    // 次の値をwrite or 次の処理へ
                    if (++mWriteDstWatchStateIndex < mDstWatchStateValueList.size()) {
                        // The index is incremented before the comparison, so each value is written
                        // once. The next phase starts only after the last write is acknowledged.
                        service.writeCasioDstWatchState(mDstWatchStateValueList.get(mWriteDstWatchStateIndex));
                    } else {
                        service.readCasioDstSetting();
                    }
                }

                @Override
                public void onReadDstSetting(int aStatus, byte[] aValue) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onReadDstSetting() aStatus=" + aStatus + ", aValue=" + CasioLibUtil.toHexString(aValue));

                    if (0 != aStatus) {
                        this.finish(aStatus);
                        return;
                    }

                    mDstSettingValueList.add(aValue);
                    // The same size rule applies here. readCasioDstSetting takes no watch No., so
                    // exactly two DST Setting reads are made, and their order is the order of the
                    // replies.
                    byte watchNo = getNextWatchNoFromListSize(mDstSettingValueList.size());
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onReadDstSetting() getNextWatchNoFromListSize=" + watchNo);
                    if (0 <= watchNo) {
                        service.readCasioDstSetting();
                    } else {
                        // 保持した値から各feature値を復元するため、callback listener経由で通知する.
                        mReadDstSettingsListener.onReadDstSettings(DstWatchStateValuesOnQW3599.this, new ArrayList<>(mDstSettingValueList), new Runnable() {
                            @Override
                            public void run() {
                                // 保持している各値を再WRITE
                                mWriteDstSettingIndex = 0;
                                // DST Setting writing starts only when the listener runs this
                                // Runnable. Until then the sequence waits, the service listener
                                // stays registered and aListener is not called.
                                Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onReadDstSetting() mReadDstSettingsListener.onReadDstSettings mDstSettingValueList.size()=" + mDstSettingValueList.size());
                                service.writeCasioDstSetting(mDstSettingValueList.get(mWriteDstSettingIndex));
                            }
                        });
                    }
                }

                @Override
                public void onWriteDstSetting(int aStatus) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onWriteDstSetting() aStatus=" + aStatus);

                    if (0 != aStatus) {
                        this.finish(aStatus);
                        return;
                    }

                    // 次の値をwrite or 次の処理へ
                    if (++mWriteDstSettingIndex < mDstSettingValueList.size()) {
                        service.writeCasioDstSetting(mDstSettingValueList.get(mWriteDstSettingIndex));
                    } else {
                        mWriteLocationAndRadioInformationIndex = 0;
                        // The location list holds the two values read earlier, so index 0 exists.
                        service.writeLocationAndRadioInformation(mLocationAndRadioInformationValueList.get(mWriteLocationAndRadioInformationIndex));
                    }
                }

                @Override
                public void onWriteLocationAndRadioInformation(int aStatus) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onWriteLocationAndRadioInformation() aStatus=" + aStatus);

                    if (0 != aStatus) {
                        this.finish(aStatus);
                        return;
                    }

                    // 次の値をwrite or 次の処理へ
                    if (++mWriteLocationAndRadioInformationIndex < mLocationAndRadioInformationValueList.size()) {
                        service.writeLocationAndRadioInformation(mLocationAndRadioInformationValueList.get(mWriteLocationAndRadioInformationIndex));
                    } else if (mSettings.mReadAndWriteCityName) {
                        // City names are read and written only when
                        // mSettings.mReadAndWriteCityName is set. Otherwise success is reported
                        // right after the location writes.
                        service.readCasioCityName((byte) 0);   // same as unit
                    } else {
                        // aStatus is 0 here, so this reports success.
                        this.finish(aStatus);
                    }
                }

                @Override
                public void onReadCityName(int aStatus, byte[] aValue) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onReadCityName() aStatus=" + aStatus);

                    if (0 != aStatus) {
                        this.finish(aStatus);
                        return;
                    }

                    mCityNameValueList.add(aValue);
                    // Four city name values are read in all. Starting from unit 0, and with each
                    // reply's aValue[0] equal to the unit asked for, the units go 0, 6, 1, 7.
                    // aValue must hold at least one byte here.
                    if (mCityNameValueList.size() < 4) {
                        // next unit: below 6 => +6, 6 or more => -5
                        byte unit = aValue[0];
                        if (unit < WATCH_NO_HT_THREE_LETTER_CODE) {
                            unit += WATCH_NO_HT_THREE_LETTER_CODE;
                        } else {
                            unit -= (WATCH_NO_HT_THREE_LETTER_CODE - 1);
                        }
                        service.readCasioCityName(unit);
                    } else {
                        mReadDstSettingsListener.onReadCityName(DstWatchStateValuesOnQW3599.this, new ArrayList<>(mCityNameValueList));

                        // 保持している各値を再WRITE
                        mWriteCityNameIndex = 0;
                        service.writeCasioCityName(mCityNameValueList.get(mWriteCityNameIndex));
                    }
                }

                @Override
                public void onWriteCityName(int aStatus, byte aUnit) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onWriteCityName() aStatus=" + aStatus + ", aUnit=" + aUnit + ", mWriteCityNameIndex=" + mWriteCityNameIndex);

                    if (0 != aStatus) {
                        this.finish(aStatus);
                        return;
                    }

                    // 次の値をwrite or 次の処理へ
                    if (++mWriteCityNameIndex < mCityNameValueList.size()) {
                        service.writeCasioCityName(mCityNameValueList.get(mWriteCityNameIndex));
                    } else {
                        this.finish(aStatus);
                    }
                }

                private void finish(int aStatus) {
                    if (0 != aStatus) {
                        Log.w(Log.Tag.BLUETOOTH, "failed to requestWriteWfs()");
                    }

                    // The listener is removed before aListener is called, so no later service
                    // callback reaches this finished sequence.
                    service.removeListener(this);
                    if (0 == aStatus) {
                        aConnectWatchClient.updateRemoteValueCacheToConnectingWatchInfo();
                        // This is evaluated on the lists after the re-reads. The first HT match in
                        // list order wins, so the constructor value is checked before the value
                        // read back.
                        aConnectWatchClient.getWatchPrefs().setWriteWatchHTDstOn(isDstStateHTDstOn());
                    }

                    aListener.onWriteDstWatchStateValues(aStatus);
                }
            });

            // call start
            service.readCasioDstWatchState();
        }

        /**
         * 呼び出し元によって内容の異なるListのサイズから、次に取得するWatchNoを取得する
         * @param aListSize 内容の異なるList
         * @return 次に取得するWatchNO. WatchNo 0 = HT, 1 = WT.
         */
        private byte getNextWatchNoFromListSize(final int aListSize) {
            // Maps a list size to the next watch No.: 0 gives 0 and 1 gives 1. A size of 2, or any
            // other size, gives -1, which callers treat as all values read.
            if (0 <= aListSize && aListSize <= 1) {
                return (byte) aListSize;
            } else {
                return -1;
            }
        }

    }

    /**
     * Reads one DST Watch State and two DST Setting values in one multiple-feature request and
     * reports once through IOnReadDstWatchStateValuesListener.
     */
    public static final class DstWatchStateValuesReader extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

        private final ConnectWatchClient mConnectWatchClient;
        private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
        private final List<byte[]> mDstWatchStateValueList;
        private final List<byte[]> mDstSettingValueList;
        private IOnReadDstWatchStateValuesListener mListener = null;
        private byte[] mDstWatchStateValue = null;

        public DstWatchStateValuesReader(ConnectWatchClient aConnectWatchClient) {
            mConnectWatchClient = aConnectWatchClient;
            // The service is captured once here. A null service is rejected in requestReadWfs, not
            // in the constructor.
            mWatchFeaturesService = aConnectWatchClient.getCasioWatchFeaturesService();
            mDstWatchStateValueList = new CopyOnWriteArrayList<>();
            mDstSettingValueList = new CopyOnWriteArrayList<>();
        }

        public void requestReadWfs(final IOnReadDstWatchStateValuesListener aListener) {
            // mListener is never cleared, so a reader serves a single request and any further call
            // gets status 6.
            if (null != mListener) {
                Log.w(Log.Tag.BLUETOOTH, "DstWatchSateValuesReader already read request.");
                aListener.onReadDstWatchStateValues(6);
                return;
            }

            if (null == mWatchFeaturesService) {
                Log.w(Log.Tag.BLUETOOTH, "DstWatchSateValuesReader WatchFeaturesService is null.");
                aListener.onReadDstWatchStateValues(6);
                return;
            }

            RemoteCasioMultipleAllFeaturesServer casioMultipleAllFeaturesServer = mConnectWatchClient.getCasioMultipleAllFeaturesServer();
            if (null == casioMultipleAllFeaturesServer) {
                Log.w(Log.Tag.BLUETOOTH, "DstWatchSateValuesReader Multiple all features server is null.");
                aListener.onReadDstWatchStateValues(6);
                return;
            }

            mListener = aListener;
            // The listener is registered before the read request goes out, so no reply can arrive
            // unheard.
            mWatchFeaturesService.addListener(this);
            // DST Watch State, DST Setting x2
            casioMultipleAllFeaturesServer.readRequest(
                    new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
                            .add((byte) 29)
                            .add((byte) 30)
                            .add((byte) 30));
        }


        // ========================================================================= RemoteWatchFeatureServiceListenerBase Override
        @Override
        public void onReadDstWatchState(int aStatus, byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchSateValuesReader onReadDstWatchState() status=" + aStatus + ", value=" + CasioLibUtil.toHexString(aValue));
            if (0 == aStatus) {
                // A null value is stored as an empty array. Copies keep later changes to aValue
                // out of the stored data.
                mDstWatchStateValue = (null!=aValue) ? Arrays.copyOf(aValue, aValue.length) : new byte[0];
                mDstWatchStateValueList.add((null!=aValue) ? Arrays.copyOf(aValue, aValue.length) : new byte[0]);
            }
            notifyOnReadIfNeeded(aStatus);
        }

        @Override
        public void onReadDstSetting(int aStatus, byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchSateValuesReader onReadDstSetting() status=" + aStatus + ", value=" + CasioLibUtil.toHexString(aValue));
            if (0 == aStatus) {
                mDstSettingValueList.add((null!=aValue) ? Arrays.copyOf(aValue, aValue.length) : new byte[0]);
            }
            notifyOnReadIfNeeded(aStatus);
        }

        // ========================================================================= Private Methods

        /**
         * 必要なフィーチャー値がすべて取得済みの場合、またはエラーの場合にリスナーへ通知を行う.
         * @param aStatus 受信データに対する処理結果を格納する
         */
        private void notifyOnReadIfNeeded(final int aStatus) {

            if (0 == aStatus) {
                // Success is reported only when one DST Watch State and at least two DST Settings
                // are held, which matches the three reads requested.
                if (!mDstWatchStateValueList.isEmpty() && (2 <= mDstSettingValueList.size())) {
                    mWatchFeaturesService.removeListener(this);
                    mListener.onReadDstWatchStateValues(aStatus);
                }
            } else {
                // Any failure is reported at once and detaches the listener. Values gathered so
                // far stay in the lists.
                mWatchFeaturesService.removeListener(this);
                mListener.onReadDstWatchStateValues(aStatus);
            }
        }

    }

}
