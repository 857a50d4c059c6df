package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DstWatchStateValuesCreator {

    public interface IOnWriteDstWatchStateValuesListener {

        /**
         * aResult is 0 on success and nonzero on failure. The nonzero value is the failing step's
         * result, or 6 when the features service is missing.
         */
        void onWriteDstWatchStateValues(int aResult);
    }

    /**
     * Answers questions about the home time watch and pushes the held values to the watch through
     * requestWriteWfs.
     */
    public abstract static class DstWatchStateValues {

        protected static final int WATCH_NO_HT = 0;
        protected static final int WATCH_NO_WT = 1;

        public abstract boolean isDstStateHTAuto();
        public abstract boolean isDstStateHTDstOn();

        public abstract void requestWriteWfs(ConnectWatchClient aConnectWatchClient, IOnWriteDstWatchStateValuesListener aListener);
    }

    /**
     * Each DST watch state value covers two watches, one per slot. Slot 0 uses bytes 2 and 4, and
     * slot 1 uses bytes 3 and 6.
     */
    private static final class DstWatchStateValuesOnWT5City extends DstWatchStateValues {

        protected static final int WATCH_NO_WT1 = 1;
        protected static final int WATCH_NO_WT2 = 2;
        protected static final int WATCH_NO_WT3 = 3;
        protected static final int WATCH_NO_WT4 = 4;
        protected static final int WATCH_NO_WT5 = 5;

        /**
         * Copy-on-write lists let the getters loop over a stable snapshot while the read callbacks
         * keep adding entries.
         */
        private final List<byte[]> mDstWatchStateValueList = new CopyOnWriteArrayList<>();
        private final List<byte[]> mDstSettingValueList;
        private final List<byte[]> mCityNameValueList;
        private final List<byte[]> mLocationAndRadioInformationValueList;

        private final DstWatchStateSettings mSettings;
        private final OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT5City> mReadDstSettingsListener;

        private DstWatchStateValuesOnWT5City(byte[] aDstWatchStateValue,
                                    DstWatchStateSettings aSettings,
                                    OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT5City> aReadDstSettingsListener) {
            mDstWatchStateValueList.add(aDstWatchStateValue);
            mDstSettingValueList = new CopyOnWriteArrayList<>();
            mCityNameValueList = new CopyOnWriteArrayList<>();
            mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<>();
            mSettings = aSettings;
            mReadDstSettingsListener = aReadDstSettingsListener;
        }

        @Override
        public boolean isDstStateHTAuto() {
            // Only slot 0 is checked for the home time watch here, unlike isDstStateDstOn. If no
            // value names it, auto is assumed.
            for (byte[] dstWatchState : mDstWatchStateValueList) {
                if (getDstWatchStateWatchNo(dstWatchState, 0) == WATCH_NO_HT) {
                    return isDstWatchStateDstStateAuto(dstWatchState, 2, mSettings.mUseAutoRep);
                }
            }
            return true;
        }

        @Override
        public boolean isDstStateHTDstOn() {
            return isDstStateDstOn(WATCH_NO_HT);
        }

        /**
         * Returns the DST-on state from the first value that names aWatchNo in either slot, or
         * false if none does.
         */
        public boolean isDstStateDstOn(int aWatchNo) {
            for (byte[] dstWatchState : mDstWatchStateValueList) {
                if (getDstWatchStateWatchNo(dstWatchState, 0) == aWatchNo) {
                    return isDstWatchStateDstStateDstOn(dstWatchState, 2);
                } else if (getDstWatchStateWatchNo(dstWatchState, 1) == aWatchNo) {
                    return isDstWatchStateDstStateDstOn(dstWatchState, 3);
                }
            }
            return false;
        }

        /**
         * Returns the city number for aWatchNo, or -1 if no held value names that watch.
         */
        public int getCityNo(int aWatchNo) {
            for (byte[] dstWatchState : mDstWatchStateValueList) {
                if (getDstWatchStateWatchNo(dstWatchState, 0) == aWatchNo) {
                    return getDstWatchStateCityNo(dstWatchState, 4);
                } else if (getDstWatchStateWatchNo(dstWatchState, 1) == aWatchNo) {
                    return getDstWatchStateCityNo(dstWatchState, 6);
                }
            }
            return -1;
        }

        private void clearDstWatchStateValue() {
            mDstWatchStateValueList.clear();
        }

        private void addDstWatchStateValue(byte[] aDstWatchStateValue) {
            mDstWatchStateValueList.add(aDstWatchStateValue);
        }

        private void clearDstSettingValue() {
            mDstSettingValueList.clear();
        }

        private void addDstSettingValue(byte[] aDstSettingValue) {
            mDstSettingValueList.add(aDstSettingValue);
        }

        private void clearLocationAndRadioInformationValue() {
            mLocationAndRadioInformationValueList.clear();
        }

        private void addLocationAndRadioInformationValue(byte[] aLocationAndRadioInformationValue) {
            mLocationAndRadioInformationValueList.add(aLocationAndRadioInformationValue);
        }

        private void clearCityNameValue() {
            mCityNameValueList.clear();
        }

        private void addCityNameValue(byte[] aCityNameValue) {
            mCityNameValueList.add(aCityNameValue);
        }

        private void dump() {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValues for 5 wt city ---");
            for (byte[] dstWatchStateValue : mDstWatchStateValueList) {
                Log.d(Log.Tag.BLUETOOTH, "   DST Watch State: " + CasioLibUtil.toHexString(dstWatchStateValue));
            }
            int list_len = mDstSettingValueList.size();
            for (int i = 0; i < list_len; i++) {
                Log.d(Log.Tag.BLUETOOTH, "   DST Setting: " + CasioLibUtil.toHexString(mDstSettingValueList.get(i)));
                // City names are printed only when there is one per DST setting. Otherwise they
                // would not line up by index.
                if (mCityNameValueList.size() == list_len) {
                    Log.d(Log.Tag.BLUETOOTH, "   City Name  : " + CasioLibUtil.toHexString(mCityNameValueList.get(i)));
                }
            }
            for (byte[] locationAndRadioInformationValue : mLocationAndRadioInformationValueList) {
                Log.d(Log.Tag.BLUETOOTH, "   Location & Radio Info: " + CasioLibUtil.toHexString(locationAndRadioInformationValue));
            }
        }

        @Override
        public void requestWriteWfs(ConnectWatchClient aConnectWatchClient, IOnWriteDstWatchStateValuesListener aListener) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWT5City.requestWriteWfs()");
            RemoteCasioWatchFeaturesService service = aConnectWatchClient.getCasioWatchFeaturesService();
            if (service == null) {
                // Service 発見していなかったら rediscover() したほうがいいかも？
                Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                // Result 6 is reported when the features service is not available. Nothing is read
                // or written in that case.
                aListener.onWriteDstWatchStateValues(6);
                return;
            }

            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {

                private int mWriteDstWatchStateIndex = 0;
                private int mWriteDstSettingIndex = 0;
                private int mWriteLocationAndRadioInformationIndex = 0;
                private int mWriteCityNameIndex = 0;

                @Override
                public void onWriteDstWatchState(int aResult) {
                    // Any nonzero result ends the whole chain at once and is passed on through
                    // finish().
                    if (aResult != 0) {
                        finish(aResult);
                        return;
                    }
                    // The index is incremented before the check, so entry 0 must already have been
                    // written when this callback arrives.
                    if (++mWriteDstWatchStateIndex < mDstWatchStateValueList.size()) {
                        service.writeCasioDstWatchState(mDstWatchStateValueList.get(mWriteDstWatchStateIndex));
                    } else {
                        service.readCasioDstSetting();
                    }
                }

                @Override
                public void onReadDstWatchState(int aResult, byte[] aDstWatchState) {
                    if (aResult != 0) {
                        finish(aResult);
                        return;
                    }
                    mDstWatchStateValueList.add(aDstWatchState);
                    // The constructor already put one value in this list, so this reads two more
                    // and the chain continues once three are held.
                    if (mDstWatchStateValueList.size() < 3) {// Read Dst Watch State 全部読みこんだのか？
                        service.readCasioDstWatchState();
                    } else if (mSettings.mSetLocationAndRadioInformation) {
                        // 電波時計の Location And Radio Information をすべて読み込む。
                        service.readLocationAndRadioInformation(getNextWatchNoFromListSize(mLocationAndRadioInformationValueList.size()));
                    } else {
                        // 読み込んだ情報を受け取る。
                        mReadDstSettingsListener.onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnWT5City.this, new ArrayList<>(mDstWatchStateValueList), new ArrayList<>(mLocationAndRadioInformationValueList));
                        // 書き込み
                        mWriteDstWatchStateIndex = 0;
                        // The index is reset before writing. onWriteDstWatchState then walks every
                        // held value, including the one passed to the constructor.
                        service.writeCasioDstWatchState(mDstWatchStateValueList.get(mWriteDstWatchStateIndex));
                    }
                }

                @Override
                public void onReadLocationAndRadioInformation(int aResult, byte[] aLocationAndRadioInformation) {
                    if (aResult != 0) {
                        finish(aResult);
                        return;
                    }

                    mLocationAndRadioInformationValueList.add(aLocationAndRadioInformation);

                    // read 済みの電波時計数を調べて次の watchNo を決める
                    byte nextWatchNo = getNextWatchNoFromListSize(mLocationAndRadioInformationValueList.size());
                    if (nextWatchNo >= 0) {// まだ Location And Radio Information を全部読み込んでいなかったら、次の電波時計の Location And Radio Information を読み込む。
                        service.readLocationAndRadioInformation(nextWatchNo);
                    } else {// 読み込んだ情報を受け取る
                        mReadDstSettingsListener.onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnWT5City.this, new ArrayList<>(mDstWatchStateValueList), new ArrayList<>(mLocationAndRadioInformationValueList));
                        // 書き込み
                        mWriteDstWatchStateIndex = 0;
                        service.writeCasioDstWatchState(mDstWatchStateValueList.get(mWriteDstWatchStateIndex));
                    }
                }

                @Override
                public void onReadDstSetting(int aResult, byte[] aDstSetting) {
                    if (aResult != 0) {
                        finish(aResult);
                        return;
                    }
                    mDstSettingValueList.add(aDstSetting);
                    int nextWatchNo = getNextWatchNoFromListSize(mDstSettingValueList.size());
                    if (nextWatchNo >= 0) {
                        service.readCasioDstSetting();
                    } else {
                        // Writing the DST settings waits until the listener runs this Runnable. If
                        // it never runs, the chain stops and aListener is never called.
                        mReadDstSettingsListener.onReadDstSettings(DstWatchStateValuesOnWT5City.this, new ArrayList<>(mDstSettingValueList), new Runnable() {
                            @Override
                            public void run() {
                                // 書き込み
                                mWriteDstSettingIndex = 0;
                                service.writeCasioDstSetting(mDstSettingValueList.get(mWriteDstSettingIndex));
                            }
                        });
                    }
                }

                @Override
                public void onWriteDstSetting(int aResult) {
                    if (aResult != 0) {
                        finish(aResult);
                        return;
                    }
                    if (++mWriteDstSettingIndex < mDstSettingValueList.size()) {
                        service.writeCasioDstSetting(mDstSettingValueList.get(mWriteDstSettingIndex));
                    } else if (!mLocationAndRadioInformationValueList.isEmpty()) {
                        mWriteLocationAndRadioInformationIndex = 0;
                        service.writeLocationAndRadioInformation(mLocationAndRadioInformationValueList.get(mWriteLocationAndRadioInformationIndex));
                    } else {
                        if (mSettings.mReadAndWriteCityName) {
                            service.readCasioCityName((byte) 0);
                        } else {
                            finish(aResult);
                        }
                    }
                }

                @Override
                public void onWriteLocationAndRadioInformation(int aResult) {
                    if (aResult != 0) {
                        finish(aResult);
                        return;
                    }
                    if (++mWriteLocationAndRadioInformationIndex < mLocationAndRadioInformationValueList.size()) {
                        service.writeLocationAndRadioInformation(mLocationAndRadioInformationValueList.get(mWriteLocationAndRadioInformationIndex));
                    } else {
                        if (mSettings.mReadAndWriteCityName) {
                            service.readCasioCityName((byte) 0);
                        } else {
                            finish(aResult);
                        }
                    }
                }

                @Override
                public void onReadCityName(int aResult, byte[] aCityName) {
                    if (aResult != 0) {
                        finish(aResult);
                        return;
                    }
                    mCityNameValueList.add(aCityName);
                    // City names are read for indexes 0 to 5, using the current list size as the
                    // next index.
                    if (mCityNameValueList.size() < 6) {// まだ city name を読み込んでいなかったら、次の city name を読み込む。
                        service.readCasioCityName((byte) mCityNameValueList.size());
                    } else {// 書き込み
                        mReadDstSettingsListener.onReadCityName(DstWatchStateValuesOnWT5City.this, new ArrayList<>(mCityNameValueList));
                        // 書き込み
                        mWriteCityNameIndex = 0;
                        service.writeCasioCityName(mCityNameValueList.get(mWriteCityNameIndex));
                    }
                }

                @Override
                public void onWriteCityName(int aResult, byte aCityNameIndex) {
                    if (aResult != 0) {
                        finish(aResult);
                        return;
                    }
                    if (++mWriteCityNameIndex < mCityNameValueList.size()) {// まだ city name を書き込んでいなかったら、次の city name を書き込む。
                        service.writeCasioCityName(mCityNameValueList.get(mWriteCityNameIndex));
                    } else {// 終了
                        finish(aResult);
                    }
                }

                // The listener is removed before aListener is called, so a new request started
                // from that callback does not also notify this one.
                private void finish(int aResult) {
                    if (aResult != 0) {
                        Log.w(Log.Tag.BLUETOOTH, "failed to requestWriteWfs()");
                    }
                    service.removeListener(this);
                    if (aResult == 0) {
                        // On success, the cache and the stored HT DST-on flag are updated from the
                        // values that were just written.
                        aConnectWatchClient.updateRemoteValueCacheToConnectingWatchInfo();
                        aConnectWatchClient.getWatchPrefs().setWriteWatchHTDstOn(isDstStateHTDstOn());
                    }
                    aListener.onWriteDstWatchStateValues(aResult);
                }

            });
            // Starts the chain driven by the listener above: read DST watch states, optionally
            // read location and radio info, write the DST watch states, read and write DST
            // settings, write any location and radio info, then optionally read and write city
            // names.
            service.readCasioDstWatchState();
        }

        /**
         * Maps how many entries have been read to the next watch number to request. Sizes 0 to 5
         * are returned as-is and anything else gives -1, which ends the read loops. For example,
         * after the sixth entry arrives the size is 6 and the result is -1, so six entries (watch
         * numbers 0 to 5) are read in all.
         */
        private byte getNextWatchNoFromListSize(int listSize) {
            return (listSize >= 0 && listSize <= 5) ? (byte) listSize : (byte)-1;
        }

    }

}
