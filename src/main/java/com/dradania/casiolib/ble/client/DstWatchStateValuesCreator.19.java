package com.dradania.casiolib.ble.client;
import com.dradania.casiolib.ble.client.RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * DST Watch™ State Value を生成するクラス。
 */
public class DstWatchStateValuesCreator {
    /**
     * DST Watch State Value Container
     */
    public static abstract class DstWatchStateValues {
        protected static final int WATCH_NO_HT = 0;
        /**
         * World-time watch numbers start here and run up to mWtSize; the home time is requested as
         * 0.
         */
        protected static final int WATCH_NO_WT = WATCH_NO_HT + 1;

        /**
         * HTの　Automatic DST frag
         * @return true:Auto DST, false:other
         */
        public abstract boolean isDstStateHTAuto();

        /**
         * HTの DST frag
         * @return true:DST On, false:DST Off
         */
        public abstract boolean isDstStateHTDstOn();

        /**
         * DST Watch Stateを書き込む
         * @param aConnectWatchClient 接続MDRクライアント
         * @param aListener DST Watch State の書き込み結果の通知先リスナ
         */
        public abstract void requestWriteWfs(final ConnectWatchClient aConnectWatchClient, final IOnWriteDstWatchStateValuesListener aListener);
    }

    /**
     * Holds the values written during a requestWriteWfs sequence and the values read back during
     * it.
     */
    private static final class DstWatchStateValuesOnMultiple extends DstWatchStateValues {
        private final DstWatchStateSettings mSettings;
        private final OnReadDstSettingsListenerBase<DstWatchStateValuesOnMultiple> mReadDstSettingsListener;
        private final int mWtSize;
        private byte[] mDstWatchStateValue;
        private byte[] mSettingForSensorValue = null;
        private byte[] mSettingForUserProfileValue = null;
        private byte[] mTideDataValue = null;
        /**
         * Copy-on-write lists let callbacks add or clear entries while another step iterates them;
         * each loop sees a snapshot and never fails with ConcurrentModificationException.
         */
        private final List<byte[]> mDstSettingValueList = new CopyOnWriteArrayList<byte[]>();
        private final List<byte[]> mCityNameValueList = new CopyOnWriteArrayList<byte[]>();
        private final List<byte[]> mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<byte[]>();

        private DstWatchStateValuesOnMultiple(final DstWatchStateValuesReader aDstWatchStateValuesBase,
                                              final DstWatchStateSettings aSettings,
                                              final OnReadDstSettingsListenerBase<DstWatchStateValuesOnMultiple> aListener) {
            mSettings = aSettings;
            mReadDstSettingsListener = aListener;
            // The first DST Setting belongs to the home time and the rest to world times. With 3
            // settings, mWtSize is 2 and watch numbers 0, 1 and 2 are requested.
            mWtSize = (aDstWatchStateValuesBase.mDstSettingValueList.size() - 1);
            // The state array and the DST Setting arrays are shared with the reader, not copied,
            // so a change through either side is seen by both.
            mDstWatchStateValue = aDstWatchStateValuesBase.mDstWatchStateValue;
            for (final byte[] dstSettingValue : aDstWatchStateValuesBase.mDstSettingValueList) {
                this.addDstSettingValue(dstSettingValue);
            }
        }

        /**
         * The home-time state is taken from position 2 of the DST Watch State value and the
         * world-time state from position 3.
         */
        @Override
        public boolean isDstStateHTAuto() {
            return isDstWatchStateDstStateAuto(mDstWatchStateValue, 2, mSettings.mUseAutoRep);
        }

        @Override
        public boolean isDstStateHTDstOn() {
            return isDstWatchStateDstStateDstOn(mDstWatchStateValue, 2);
        }

        private boolean isDstStateWTDstOn() {
            return isDstWatchStateDstStateDstOn(mDstWatchStateValue, 3);
        }

        private void addDstSettingValue(final byte[] aDstSettingValue) {
            mDstSettingValueList.add(aDstSettingValue);
        }

        private void clearLocationAndRadioInformationValue() {
            mLocationAndRadioInformationValueList.clear();
        }

        private void addLocationAndRadioInformationValue(final byte[] aLocationAndRadioInformationValue) {
            mLocationAndRadioInformationValueList.add(aLocationAndRadioInformationValue);
        }

        private void clearCityNameValue() {
            mCityNameValueList.clear();
        }

        private void addCityNameValue(final byte[] aCityNameValue) {
            mCityNameValueList.add(aCityNameValue);
        }

        private void dump() {
            Log.d(Tag.BLUETOOTH, "DstWatchStateValues for Multiple ---");
            Log.d(Tag.BLUETOOTH, "   DST Watch State: " + CasioLibUtil.toHexString(mDstWatchStateValue));
            final int dstSettingValueListSize = mDstSettingValueList.size();
            for (int i = 0; i < dstSettingValueListSize; i++) {
                Log.d(Tag.BLUETOOTH, "   DST Setting: " + CasioLibUtil.toHexString(mDstSettingValueList.get(i)));
                // City names are printed next to the settings only when both lists have the same
                // length, so get(i) stays in range.
                if (mCityNameValueList.size() == dstSettingValueListSize) {
                    Log.d(Tag.BLUETOOTH, "   City Name  : " + CasioLibUtil.toHexString(mCityNameValueList.get(i)));
                }
            }

            final int size = mLocationAndRadioInformationValueList.size();
            for (int i = 0; i < size; i++) {
                Log.d(Tag.BLUETOOTH, "   Location & Radio Info: " + CasioLibUtil.toHexString(mLocationAndRadioInformationValueList.get(i)));
            }

            if (mSettingForSensorValue != null) {
                Log.d(Tag.BLUETOOTH, "   Setting for Sensor: " + CasioLibUtil.toHexString(mSettingForSensorValue));
            }
            if (mSettingForUserProfileValue != null) {
                Log.d(Tag.BLUETOOTH, "   Setting for User Profile: " + CasioLibUtil.toHexString(mSettingForUserProfileValue));
            }
            if (mTideDataValue != null) {
                Log.d(Tag.BLUETOOTH, "   TIDE Data: " + CasioLibUtil.toHexString(mTideDataValue));
            }
        }

        @Override
        public void requestWriteWfs(final ConnectWatchClient aConnectWatchClient, final IOnWriteDstWatchStateValuesListener aListener) {
            Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnMultiple.requestWriteWfs()");
            final RemoteCasioWatchFeaturesService service = aConnectWatchClient.getCasioWatchFeaturesService();
            if (null == service) {
                Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                // With no service, nothing is sent and the caller receives status 6.
                aListener.onWriteDstWatchStateValues(6);
                return;
            }

            final RemoteCasioMultipleAllFeaturesServer multipleAllFeaturesServer = aConnectWatchClient.getCasioMultipleAllFeaturesServer();
            // 読み書きの各応答を受けて、次の要求を順に送る
            final RemoteWatchFeatureServiceListenerInner innerListener = new RemoteWatchFeatureServiceListenerInner() {
                // Each counter holds successful acknowledgements of one kind. The two booleans
                // mark that the read batch and the write batch have been started.
                private int mWriteDstWatchStateCount = 0;
                private int mWriteDstSettingCount = 0;
                private int mWriteLocationAndRadioInformationCount = 0;
                private boolean mReadCityName = false;
                private boolean mWriteCityName = false;
                private int mWriteCityNameCount = 0;
                private int mWriteSettingForSensorCount = 0;
                private int mWriteSettingForUserProfileCount = 0;
                private int mWriteTideDataCount = 0;

                // Drives the whole exchange and is called again after every read or write result.
                // Each call either sends the next batch and returns, returns while
                // acknowledgements are still outstanding, or ends with finish(0). In write mode
                // the order is: DST Watch State and DST Settings, then Location & Radio
                // Information, then one read of City Name, Sensor, User Profile and TIDE data,
                // then one write of the same items. In read mode only the read batch is run.
                @Override
                public void nextStepIfNeeded() {
                    Log.d(Tag.BLUETOOTH,
                            "DstWatchStateValuesOnMultiple nextStepIfNeeded() forRead=" + mSettings.mForRead
                                    + ", count DWS=" + mWriteDstWatchStateCount
                                    + ", DS=" + mWriteDstSettingCount
                                    + ", L&RI=" + mWriteLocationAndRadioInformationCount
                                    + ", CN=" + mWriteCityNameCount
                                    + ", SFS=" + mWriteSettingForSensorCount);
                    if (!mSettings.mForRead) {
                        // Waits for the single DST Watch State acknowledgement, then for one
                        // acknowledgement per DST Setting.
                        if (mWriteDstWatchStateCount < 1) {
                            return;
                        }
                        if (mWriteDstSettingCount < mDstSettingValueList.size()) {
                            return;
                        }

                        if (!mLocationAndRadioInformationValueList.isEmpty()) {
                            // All location entries are written together in one request, sent only
                            // while no acknowledgement for them has arrived. After that, this step
                            // waits until every entry is acknowledged.
                            if (mWriteLocationAndRadioInformationCount == 0) {
                                final MultipleRequestParameter multiParam = new MultipleRequestParameter();
                                for (final byte[] locationAndRadioInformationValue : mLocationAndRadioInformationValueList) {
                                    multiParam.add((byte) 36, locationAndRadioInformationValue); // Location & Radio Information
                                }
                                multipleAllFeaturesServer.writeRequest(multiParam);
                                return;
                            } else if (mWriteLocationAndRadioInformationCount < mLocationAndRadioInformationValueList.size()) {
                                return;
                            }
                        }
                    }

                    // The read batch is built only from the items the settings select. City names
                    // are requested for watch 0 and then for each world time 1 to mWtSize.
                    if (!mReadCityName) {
                        final MultipleRequestParameter multiParam = new MultipleRequestParameter();
                        if (mSettings.mReadAndWriteCityName) {
                            multiParam.add((byte) 31, (byte) WATCH_NO_HT); // City Name
                            for (int i = 0; i < mWtSize; i++) {
                                multiParam.add((byte) 31, (byte) (i + 1));
                            }
                        }

                        if (mSettings.mReadAndWriteSettingForSensor) {
                            multiParam.add((byte) 47); // Setting for Sensor
                        }

                        if (mSettings.mReadAndWriteSettingForUserProfile) {
                            multiParam.add((byte) 69); // Setting for User Profile
                        }

                        if (mSettings.mReadAndWriteTideData) {
                            multiParam.add((byte) 46); // TIDE Data
                        }
                        // This is set before sending, so calls from the read callbacks do not send
                        // the read batch again. When no item is selected, nothing is sent and the
                        // same call goes on to the waits below.
                        mReadCityName = true;

                        if (!multiParam.isEmpty()) {
                            multipleAllFeaturesServer.readRequest(multiParam);
                            return;
                        }
                    }

                    // Waits for every requested read result. City names need one per watch, e.g. 3
                    // when mWtSize is 2. The other items count as read once their value is no
                    // longer null.
                    if (mSettings.mReadAndWriteCityName && mCityNameValueList.size() < mWtSize + 1) {
                        return;
                    }
                    if (mSettings.mReadAndWriteSettingForSensor && mSettingForSensorValue == null) {
                        return;
                    }
                    if (mSettings.mReadAndWriteSettingForUserProfile && mSettingForUserProfileValue == null) {
                        return;
                    }
                    if (mSettings.mReadAndWriteTideData && mTideDataValue == null) {
                        return;
                    }

                    // The write batch sends back the values just read, so it can only start after
                    // every read wait above has passed.
                    if (!mSettings.mForRead) {
                        if (!mWriteCityName) {
                            final MultipleRequestParameter multiParam = new MultipleRequestParameter();
                            if (mSettings.mReadAndWriteCityName) {
                                for (final byte[] cityNameValue : mCityNameValueList) {
                                    multiParam.add((byte) 31, cityNameValue);
                                }
                            }

                            if (mSettings.mReadAndWriteSettingForSensor) {
                                multiParam.add((byte) 47, mSettingForSensorValue);
                            }

                            if (mSettings.mReadAndWriteSettingForUserProfile) {
                                multiParam.add((byte) 69, mSettingForUserProfileValue);
                            }

                            if (mSettings.mReadAndWriteTideData) {
                                multiParam.add((byte) 46, mTideDataValue);
                            }
                            // As with the read flag, this is set first so the write batch is sent
                            // at most once. An empty batch falls through to the acknowledgement
                            // checks.
                            mWriteCityName = true;

                            if (!multiParam.isEmpty()) {
                                multipleAllFeaturesServer.writeRequest(multiParam);
                                return;
                            }
                        }

                        // Before success is reported, this waits for one acknowledgement per city
                        // name written and one each for Sensor, User Profile and TIDE data,
                        // checked in that order.
                        if (mSettings.mReadAndWriteCityName && mWriteCityNameCount < mCityNameValueList.size()) {
                            return;
                        } else if (mSettings.mReadAndWriteSettingForSensor && mWriteSettingForSensorCount == 0) {
                            return;
                        } else if (mSettings.mReadAndWriteSettingForUserProfile && mWriteSettingForUserProfileCount == 0) {
                            return;
                        } else if (mSettings.mReadAndWriteTideData && mWriteTideDataCount == 0) {
                            return;
                        }
                    }

                    finish(0);
                }

                @Override
                public void onReadLocationAndRadioInformation(final int aStatus, final byte[] aLocationAndRadioInformationValue) {
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }
                    addLocationAndRadioInformationValue(aLocationAndRadioInformationValue);
                    // Location values arrive one per watch. Only after all mWtSize + 1 have
                    // arrived are the DST Watch State and DST Settings written; this is how the
                    // read-first start path continues. In read mode it moves straight to the next
                    // step instead.
                    if (mLocationAndRadioInformationValueList.size() == mWtSize + 1) {
                        if (mSettings.mForRead) {
                            nextStepIfNeeded();
                            return;
                        }
                        final MultipleRequestParameter multiParam = new MultipleRequestParameter()
                                .add((byte) 29, mDstWatchStateValue); // DST Watch State
                        for (final byte[] dstSettingValue : mDstSettingValueList) {
                            multiParam.add((byte) 30, dstSettingValue); // DST Setting
                        }
                        multipleAllFeaturesServer.writeRequest(multiParam);
                    }
                }

                @Override
                public void onWriteDstWatchState(final int aStatus) {
                    if (0 != aStatus) {
                        finish(aStatus);
                        return;
                    }
                    mWriteDstWatchStateCount++;

                    nextStepIfNeeded();
                }

                @Override
                public void onWriteDstSetting(final int aStatus) {
                    if (0 != aStatus) {
                        finish(aStatus);
                        return;
                    }
                    mWriteDstSettingCount++;
                    if (mWriteDstSettingCount == mDstSettingValueList.size()) {
                        // When the last DST Setting is acknowledged, the sequence continues only
                        // when the listener runs the given Runnable. If it never does,
                        // nextStepIfNeeded is not called from here and aListener is never
                        // notified. The listener gets a copy of the location list, not the list
                        // itself.
                        mReadDstSettingsListener.onWriteDstSettings(DstWatchStateValuesOnMultiple.this,
                                new ArrayList<byte[]>(mLocationAndRadioInformationValueList),
                                new Runnable() {
                            @Override
                            public void run() {
                                nextStepIfNeeded();
                            }
                        });
                        return;
                    }
                    nextStepIfNeeded();
                }

                @Override
                public void onWriteLocationAndRadioInformation(final int aStatus) {
                    if (0 != aStatus) {
                        finish(aStatus);
                        return;
                    }
                    mWriteLocationAndRadioInformationCount++;

                    nextStepIfNeeded();
                }

                @Override
                public void onReadCityName(final int aStatus, final byte[] aCityName) {
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }
                    addCityNameValue(aCityName);
                    // The listener is told once, with a copy, when names for all watches have been
                    // read. The entries in mCityNameValueList at write time are the ones written
                    // back.
                    if (mCityNameValueList.size() == mWtSize + 1) {
                        mReadDstSettingsListener.onReadCityName(DstWatchStateValuesOnMultiple.this, new ArrayList<byte[]>(mCityNameValueList));
                    }
                    nextStepIfNeeded();
                }

                @Override
                public void onWriteCityName(final int aStatus, final byte aCityNameSubEvent) {
                    if (0 != aStatus) {
                        finish(aStatus);
                        return;
                    }
                    mWriteCityNameCount++;

                    nextStepIfNeeded();
                }

                @Override
                public void onReadSettingForSensor(final int aStatus, final byte[] aSettingForSensor) {
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }
                    mSettingForSensorValue = aSettingForSensor;
                    mReadDstSettingsListener.onReadSettingForSensor(DstWatchStateValuesOnMultiple.this, aSettingForSensor);
                    nextStepIfNeeded();
                }

                @Override
                public void onWriteSettingForSensor(final int aStatus) {
                    if (0 != aStatus) {
                        finish(aStatus);
                        return;
                    }
                    mWriteSettingForSensorCount++;

                    nextStepIfNeeded();
                }

                @Override
                public void onReadSettingForUserProfile(final int aStatus, final byte[] aSettingForUserProfile) {
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }
                    mSettingForUserProfileValue = aSettingForUserProfile;
                    mReadDstSettingsListener.onReadSettingForUserProfile(DstWatchStateValuesOnMultiple.this, aSettingForUserProfile);
                    nextStepIfNeeded();
                }

                @Override
                public void onWriteSettingForUserProfile(final int aStatus) {
                    if (0 != aStatus) {
                        finish(aStatus);
                        return;
                    }
                    mWriteSettingForUserProfileCount++;

                    nextStepIfNeeded();
                }

                @Override
                public void onReadTideData(final int aStatus, final byte aSubEvent, final byte[] aTideData) {
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }
                    mTideDataValue = aTideData;
                    mReadDstSettingsListener.onReadTideData(DstWatchStateValuesOnMultiple.this, aTideData);
                    nextStepIfNeeded();
                }

                @Override
                public void onWriteTideData(final int aStatus, final byte aSubEvent) {
                    if (0 != aStatus) {
                        finish(aStatus);
                        return;
                    }
                    mWriteTideDataCount++;

                    nextStepIfNeeded();
                }

                // Any non-zero status from a callback ends the sequence here. The listener is
                // removed before aListener is notified, so later results no longer drive steps.
                // Only on success are the connection cache and the stored home-time DST flag
                // updated.
                private void finish(final int aStatus) {
                    if (aStatus != 0) {
                        Log.w(Log.Tag.BLUETOOTH, "failed to requestWriteWfs()");
                    }
                    service.removeListener(this);
                    if (aStatus == 0) {
                        aConnectWatchClient.updateRemoteValueCacheToConnectingWatchInfo();
                        aConnectWatchClient.getWatchPrefs().setWriteWatchHTDstOn(DstWatchStateValuesOnMultiple.this.isDstStateHTDstOn());
                    }
                    aListener.onWriteDstWatchStateValues(aStatus);
                }
            };
            service.addListener(innerListener);

            if (mSettings.mForRead) {
                innerListener.nextStepIfNeeded();
            } else if (mSettings.mIsReadLocationAndRadioInformationBeforeWriteDstWatchState && mLocationAndRadioInformationValueList.isEmpty()) {
                final MultipleRequestParameter multiParam = new MultipleRequestParameter();
                multiParam.add((byte) 36, (byte) WATCH_NO_HT);
                for (int i = 0; i < mWtSize; i++) {
                    multiParam.add((byte) 36, (byte) (i + 1));
                }
                multipleAllFeaturesServer.readRequest(multiParam);
            } else {
                final MultipleRequestParameter multiParam = new MultipleRequestParameter()
                        .add((byte) 29, mDstWatchStateValue);
                for (final byte[] dstSettingValue : mDstSettingValueList) {
                    multiParam.add((byte) 30, dstSettingValue);
                }
                multipleAllFeaturesServer.writeRequest(multiParam);
            }
        }

        private abstract class RemoteWatchFeatureServiceListenerInner extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
            public abstract void nextStepIfNeeded();
        }
    }

    /**
     * DST Watch State Values の書き込み結果を受け取る Listener
     */
    public static interface IOnWriteDstWatchStateValuesListener {
        /**
         * DST Watch State Value の書き込み完了通知
         * @param aStatus 処理結果
         */
        public void onWriteDstWatchStateValues(final int aStatus);
    }
}
