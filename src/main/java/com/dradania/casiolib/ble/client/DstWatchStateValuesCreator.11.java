package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.location.LocationUtils;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds DST watch state data that swaps home time (HT) with world time (WT), either as a single
 * HT/WT pair or across the WT five-city layout.
 */
public class DstWatchStateValuesCreator {

    /** DST状態設定の基底クラス 
     */
    public static abstract class DstWatchStateValues {
        /** HT の 時計番号 */
        protected static final int WATCH_NO_HT = 0;
        /** WT の 時計番号 */
        protected static final int WATCH_NO_WT = 1;

        /** HT のDST状態が、「AUTO(=有効)」か否か
         * @return HTのDST状態が、「AUTO(=有効)」の場合true
         */
        public abstract boolean isDstStateHTAuto(); 

        /** HT のDST状態が、「DST on」か否か
         * @return HTのDST状態が、「DST on」の場合true
         */
        public abstract boolean isDstStateHTDstOn();

        /** DST設定を書き込むメソッド
         * 実装クラス毎に書き込み時に何をするかが異なるので、abstractとする
         * @param connectWatchClient 429c-Type書き込みクライアント
         * @param aListener 書き込み完了通知リスナー。書き込み完了時に呼び出す
         */
        public abstract void requestWriteWfs(final ConnectWatchClient connectWatchClient,
                final IOnWriteDstWatchStateValuesListener aListener);
    }

    /** 429c-Type用のDSTに関するデータを作成するメソッド.
     * HTとWTの値が入れ替わったDST設定データを作成する.
     * @param aGattClientService BluetoothGattコールバックなど管理しているクラスのインスタンス
     * @param aConnectWatchClient 書き込み処理を行う時に 429c-Type にアクセスするクライアントクラスのインスタンス
     * @param aValueWatchState DST Watch State の値
     * @return 作成したDSTに関するデータ
     *         生成できない場合(aValueWatchStateがnull、Length未満の場合)はnullを返す  */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWT(GattClientService aGattClientService, final ConnectWatchClient aConnectWatchClient, byte[] aValueWatchState) {
        // aConnectWatchClient must be non-null, since it is used before any check.
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesReplaceHTWT value:" + CasioLibUtil.toHexString(aValueWatchState)
                + ", deviceType=" + deviceType);

        // Inputs shorter than 8 bytes are rejected. Inputs of 8 to 13 bytes are accepted and
        // zero-padded by copyOf.
        if (aValueWatchState == null || aValueWatchState.length < 8) {
            Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);
        // The result is a new 14-byte array, so aValueWatchState itself is never changed. Longer
        // input is truncated to 14 bytes.
        final byte[] newValueWatchState = Arrays.copyOf(aValueWatchState, 14);

        // 入れ替え後のHTとWTのCity番号を取得
        int cityNoHT = getDstWatchStateCityNo(aValueWatchState, 6);
        // Both numbers are read from the original array: the new HT is the old WT at offset 6, and
        // the new WT is the old HT at offset 4.
        int cityNoWT = getDstWatchStateCityNo(aValueWatchState, 4);

        // HTとWTのCity番号を入れ替え、CityNo以外のデータも更新する
        setDstWatchStateWatchNo(newValueWatchState, DstWatchStateValues.WATCH_NO_HT, DstWatchStateValues.WATCH_NO_HT);
        // Watch numbers are rewritten to 0 for HT and 1 for WT, so the slot order stays HT then WT
        // after the swap.
        setDstWatchStateWatchNo(newValueWatchState, DstWatchStateValues.WATCH_NO_WT, DstWatchStateValues.WATCH_NO_WT);
        newValueWatchState[2] = aValueWatchState[3]; // DST状態もHTとWTで入れ替える
        newValueWatchState[3] = aValueWatchState[2];
        setDstWatchStateCityNo(newValueWatchState, 4, cityNoHT);
        setDstWatchStateCityNo(newValueWatchState, 6, cityNoWT);
        // The three remaining two-byte city slots are always set to 0xFFFF. These writes are what
        // fill the zero-padded tail of a short input.
        setDstWatchStateCityNo(newValueWatchState, 8, 0xFFFF);
        setDstWatchStateCityNo(newValueWatchState, 10, 0xFFFF);
        setDstWatchStateCityNo(newValueWatchState, 12, 0xFFFF);

        // 書き込み先HTのCityNoに該当するCityInfoを取得
        final CityInfo cityInfoHT = getCityInfo(cityNoHT);

        // 書き込み先WTのCityNoに該当するCityInfoを取得
        final CityInfo cityInfoWT = getCityInfo(cityNoWT);
        // This runs after the swap, so it sees the DST states that now belong to the new HT and
        // WT.
        updateDstStateIfAutoOn5429(newValueWatchState, settings.mUseAutoRep);

        return new DstWatchStateValuesOnSingleValue(newValueWatchState, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {
            @Override
            public void onReadDstSettings(DstWatchStateValuesOnSingleValue aValues, byte[] aValueDSTSettingHT, byte[] aValueDSTSettingWT, List<byte[]> aValueDSTSettingElseList, Runnable aOnComplete) {
                // The list is rebuilt from scratch with HT first and then WT, so a repeated
                // callback does not add duplicates.
                aValues.clear();
                // The settings are cross-paired: the new HT gets the setting read from the old WT,
                // and the reverse for WT.
                aValues.addDstSettingValue(createDstSettingValue(DstWatchStateValues.WATCH_NO_HT, cityInfoHT, aValueDSTSettingWT));
                aValues.addDstSettingValue(createDstSettingValue(DstWatchStateValues.WATCH_NO_WT, cityInfoWT, aValueDSTSettingHT));
                if (settings.mSetLocationAndRadioInformation) {
                    RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                    // Location data is cross-paired the same way, then its watch number is set to
                    // the slot it now fills.
                    byte[] valueLocationAndRadioInformationHT = getLocationAndRadioInformationCache(remoteValueCache, DstWatchStateValues.WATCH_NO_WT);
                    byte[] valueLocationAndRadioInformationWT = getLocationAndRadioInformationCache(remoteValueCache, DstWatchStateValues.WATCH_NO_HT);
                    setLocationAndRadioInformationWatchNo(valueLocationAndRadioInformationHT, DstWatchStateValues.WATCH_NO_HT);
                    setLocationAndRadioInformationWatchNo(valueLocationAndRadioInformationWT, DstWatchStateValues.WATCH_NO_WT);
                    aValues.addLocationAndRadioInformationValue(valueLocationAndRadioInformationHT);
                    aValues.addLocationAndRadioInformationValue(valueLocationAndRadioInformationWT);
                }
                aValues.dump();
                // aOnComplete runs only after every value has been added, so the next step sees
                // the full data.
                aOnComplete.run();
            }
            @Override
            public void onReadCityName(DstWatchStateValuesOnSingleValue aValues, byte[] aValueCityNameHT, byte[] aValueCityNameWT) {
                if (settings.mReadAndWriteCityName) {
                    RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                    CityInfo updateCityInfoHT = updateCityInfoOnExtraData(remoteValueCache, cityInfoHT, DstWatchStateValues.WATCH_NO_HT);
                    CityInfo updateCityInfoWT = updateCityInfoOnExtraData(remoteValueCache, cityInfoWT, DstWatchStateValues.WATCH_NO_WT);
                    // The DST-on flags come from aValues, which was built from the swapped state.
                    aValues.addCityNameValue(createCityNameValue(DstWatchStateValues.WATCH_NO_HT, updateCityInfoHT, aValueCityNameWT,
                            aValues.isDstStateHTDstOn(), deviceType));
                    aValues.addCityNameValue(createCityNameValue(DstWatchStateValues.WATCH_NO_WT, updateCityInfoWT, aValueCityNameHT,
                            aValues.isDstStateWTDstOn(), deviceType));
                }
                aValues.dump();
            }
            @Override
            public void onReadSettingForSensor(DstWatchStateValuesOnSingleValue aValues, byte[] aValueSettingForSensor) {
                Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor before : " + CasioLibUtil.toHexString(aValueSettingForSensor));
                if (settings.mReadAndWriteSettingForSensor) {
                    final boolean jpLoc = LocationUtils.isJapanOnSystemLocale();
                    // The after-log prints the same array, so it shows a change only if this
                    // update writes into the array.
                    RemoteCasioWatchFeaturesService.updateSettingForSensorValueForSwapHomeTimeAndWorldTime(aValueSettingForSensor, jpLoc);
                }
                Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor after  : " + CasioLibUtil.toHexString(aValueSettingForSensor));
            }
            @Override
            public void onReadSettingForUserProfile(DstWatchStateValuesOnSingleValue aValues, byte[] aValueSettingForUserProfile) {
                Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile before : " + CasioLibUtil.toHexString(aValueSettingForUserProfile));
                // ここでは値を変更しない
                Log.d(Log.Tag.BLUETOOTH, "Setting for User Profile after  : " + CasioLibUtil.toHexString(aValueSettingForUserProfile));
            }
            @Override
            public void onReadTideData(DstWatchStateValuesOnSingleValue aValues, byte[] aValueTideData) {
                Log.d(Log.Tag.BLUETOOTH, "TIDE Data before : " + CasioLibUtil.toHexString(aValueTideData));
                // ここでは値を変更しない
                Log.d(Log.Tag.BLUETOOTH, "TIDE Data after  : " + CasioLibUtil.toHexString(aValueTideData));
            }
        });
    }

    /** 429c-Type用のDSTに関するデータを作成するメソッド.
     * WT5都市表示のデータのHTとWT成分を、各リスト内で切り替える.
     * @param aGattClientService BluetoothGattコールバックなど管理しているクラスのインスタンス
     * @param aConnectWatchClient 書き込み処理を行う時に 429c-Type にアクセスするクライアントクラスのインスタンス
     * @param aValueWatchState DST Watch State の値
     * @param aWTCityNum WTに設定したい都市番号
     * @return 作成したDSTに関するデータ.
     *       生成できない場合(aValueWatchStateがnull、Length未満の場合)はnullを返す  */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOnWT5City(GattClientService aGattClientService, final ConnectWatchClient aConnectWatchClient,
                                                                                 byte[] aValueWatchState, final int aWTCityNum) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesReplaceHTWTOnWT5City value:" + CasioLibUtil.toHexString(aValueWatchState)
                + ", deviceType=" + deviceType + ", WTCityNum=" + aWTCityNum);

        // All three city slots are read and written in place here, so the full 14 bytes are
        // required and no padding is done.
        if (aValueWatchState == null || aValueWatchState.length < 14) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

        return new DstWatchStateValuesOnWT5City(aValueWatchState, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT5City>() {
            // These fields are set only during onReadDstWatchStateAndRadioInformation.
            // onReadDstSettings and onReadCityName depend on that callback having run first, or
            // they skip their work.
            private CityInfo mAfterHTCityInfo = null;
            private CityInfo mAfterWTCityInfo = null;
            private final List<byte[]> mRadioInformationValueList = new ArrayList<>();

            /**
             * DST Watch State & Radio Information取得後に呼び出す.
             * @param aValues 現在保持しているDST設定
             * @param aValuesDSTWatchState DST Watch State のリスト
             * @param aValuesRadioInformationList Radio Information のリスト
             */
            @Override
            public void onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnWT5City aValues, List<byte[]> aValuesDSTWatchState, List<byte[]> aValuesRadioInformationList) {
                Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchStateAndRadioInformation() before dump");
                aValues.dump();
                // The three entries are re-added below in the order 07, 08, 09.
                aValues.clearDstWatchStateValue();

                final byte[] valueDSTWatchState07;
                final byte[] valueDSTWatchState08;
                final byte[] valueDSTWatchState09;
                // The list must hold at least three entries, or get throws. Entry 07 holds HT at
                // offset 4 and city 1 at offset 6, entry 08 holds cities 2 and 3, and entry 09
                // holds cities 4 and 5.
                valueDSTWatchState07 = aValuesDSTWatchState.get(0);
                valueDSTWatchState08 = aValuesDSTWatchState.get(1);
                valueDSTWatchState09 = aValuesDSTWatchState.get(2);

                // Only 1 to 5 swap anything. Any other value leaves the data unswapped and, on a
                // first call, leaves both CityInfo fields null, so the later callbacks add
                // nothing.
                boolean isHT = (aWTCityNum == 1);
                if (isHT) {
                    // 同じ値の中でHTとWTを入れ替える
                    replaceCityDataOnDstWatchState(valueDSTWatchState07, valueDSTWatchState07, false);
                } else {
                    // WTが2以降のときは、HTとその他を入れ替える処理を行う
                    switch (aWTCityNum) {
                        case 2:
                        case 3: {
                            // DST Watch State(08)の該当都市とHTを入れ替える
                            replaceCityDataOnDstWatchState(valueDSTWatchState07, valueDSTWatchState08, aWTCityNum == 2);
                            break;
                        }
                        case 4:
                        case 5: {
                            // DST Watch State(09)の該当都市とHTを入れ替える
                            replaceCityDataOnDstWatchState(valueDSTWatchState07, valueDSTWatchState09, aWTCityNum == 4);
                            break;
                        }
                    }
                }

                // Listに保持しているDST Watch Stateのデータを、シングル(HT&WT)の設定データに変換する

                // DST Watch State(07)のデータ
                updateDstWatchStateValue(valueDSTWatchState07, 0x00, 0x01);
                aValues.addDstWatchStateValue(valueDSTWatchState07);

                // DST Watch State(08)のデータ
                updateDstWatchStateValue(valueDSTWatchState08, 0x02, 0x03);
                aValues.addDstWatchStateValue(valueDSTWatchState08);

                // DST Watch State(09)のデータ
                updateDstWatchStateValue(valueDSTWatchState09, 0x04, 0x05);
                aValues.addDstWatchStateValue(valueDSTWatchState09);

                // Radio informationのデータは加工無しで保持しておく
                mRadioInformationValueList.clear();
                // The data is kept raw here because the watch numbers are rewritten per slot in
                // onReadDstSettings.
                mRadioInformationValueList.addAll(aValuesRadioInformationList);

                Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchStateAndRadioInformation() after dump");
                aValues.dump();
            }

            /** DSTSettingWatchState値の中のHTのCityNo部分を、入れ替え相手の値のCityNo部分と入れ替える
             * @param aValue 入れ替えるデータ
             * @param aValueEtc 入れ替え相手のデータ
             * @param aHTChange trueは相手のHTの成分と、falseは相手のWTの成分と入れ替える
             * */
            private void replaceCityDataOnDstWatchState(byte[] aValue, byte[] aValueEtc, boolean aHTChange) {
                // データを交換
                // HTまたはWTのCity番号を取得
                int cityNoOther = getDstWatchStateCityNo(aValueEtc, aHTChange ? 4 : 6);
                int cityNoSetting = getDstWatchStateCityNo(aValue, 4);

                //登録ゾーンデータ動かす
                byte tmp = aValue[2];
                aValue[2] = aValueEtc[aHTChange ? 2 : 3];
                // The DST state byte moves with its city, into the same index it was read from in
                // the partner entry, so each city keeps its own state after the swap.
                aValueEtc[!aHTChange ? 3 : 2] = tmp;

                setDstWatchStateCityNo(aValue, 4, cityNoOther);
                setDstWatchStateCityNo(aValueEtc, aHTChange ? 4 : 6, cityNoSetting);
                // The CityInfo lookups use the numbers as read, before updateDstWatchStateValue
                // converts them.
                mAfterHTCityInfo = getCityInfo(cityNoOther);
                mAfterWTCityInfo = getCityInfo(cityNoSetting);
            }

            /** BLE書き込み用の値を更新(書き込みに必須のwatch no, city noを修正)
             * @param aValueDSTWatchState DST Watch State(BLE更新用のデータ)
             * @param aHTNo HT時計番号
             * @param aWTNo WT時計番号
             */
            private void updateDstWatchStateValue(byte[] aValueDSTWatchState, int aHTNo, int aWTNo) {
                int mCityNoHT = getDstWatchStateCityNo(aValueDSTWatchState, 4);
                int mCityNoWT = getDstWatchStateCityNo(aValueDSTWatchState, 6);
                // Both city numbers are read after the swap and passed through
                // CityInfo.getAndroidCityNoFromIOS before being written back.
                int mCityNoHTBle = CityInfo.getAndroidCityNoFromIOS(mCityNoHT);
                int mCityNoWTBle = CityInfo.getAndroidCityNoFromIOS(mCityNoWT);
                // Each entry gets the watch numbers for its pair: 07 gets 0/1, 08 gets 2/3, 09
                // gets 4/5.
                setDstWatchStateWatchNo(aValueDSTWatchState, DstWatchStateValues.WATCH_NO_HT, aHTNo);
                setDstWatchStateWatchNo(aValueDSTWatchState, DstWatchStateValues.WATCH_NO_WT, aWTNo);
                setDstWatchStateCityNo(aValueDSTWatchState, 4, mCityNoHTBle);
                setDstWatchStateCityNo(aValueDSTWatchState, 6, mCityNoWTBle);
                setDstWatchStateCityNo(aValueDSTWatchState, 8, 0xFFFF);
                setDstWatchStateCityNo(aValueDSTWatchState, 10, 0xFFFF);
                setDstWatchStateCityNo(aValueDSTWatchState, 12, 0xFFFF);
                // This runs after the swap and conversion, on the values that will be written.
                updateDstStateIfAutoOn5429(aValueDSTWatchState, settings.mUseAutoRep);
            }


            @Override
            public void onReadDstSettings(DstWatchStateValuesOnWT5City aValues, List<byte[]> aValuesDSTSettingList, Runnable aOnComplete) {
                Log.d(Log.Tag.BLUETOOTH, "onReadDstSettings() before dump");
                aValues.dump();
                aValues.clearDstSettingValue();

                // Index 0 is the old HT and indexes 1 to 5 are the cities, so six entries are
                // required. Otherwise the list stays cleared, but aOnComplete still runs.
                if (mAfterHTCityInfo == null || mAfterWTCityInfo == null || aValuesDSTSettingList.size() < 6) {
                    // 何もしない
                } else {
                    // HTには選択した都市の設定を使う
                    int entrySelectItemNo = aWTCityNum;
                    // The new HT takes the setting read for the chosen city, and that city's slot
                    // gets the old HT setting. For example, with aWTCityNum 3 the order is entry 3
                    // as HT, then 1, 2, old HT as city 3, 4, 5.
                    aValues.addDstSettingValue(createDstSettingValue(DstWatchStateValues.WATCH_NO_HT, mAfterHTCityInfo, aValuesDSTSettingList.get(entrySelectItemNo)));

                    // WTとそれ以外の都市
                    for (int i = 1; i <= 5; i++) {
                        if (aWTCityNum == i) {
                            aValues.addDstSettingValue(createDstSettingValue(aWTCityNum, mAfterWTCityInfo, aValuesDSTSettingList.get(0)));
                        } else {
                            aValues.addDstSettingValue(aValuesDSTSettingList.get(i));
                        }
                    }

                    // WT5都市表示での Location and Radio Information
                    if (settings.mSetLocationAndRadioInformation) {
                        // The location list is cleared only inside this check. With fewer than six
                        // entries, any earlier location values in aValues are kept.
                        if (6 <= mRadioInformationValueList.size()) {
                            aValues.clearLocationAndRadioInformationValue();

                            // HTには選択した都市のデータを使う
                            byte[] valueLocation = mRadioInformationValueList.get(aWTCityNum);
                            // addAll copied references, so these watch number writes change the
                            // caller's arrays too.
                            setLocationAndRadioInformationWatchNo(valueLocation, DstWatchStateValues.WATCH_NO_HT);
                            aValues.addLocationAndRadioInformationValue(valueLocation);

                            // WTとそれ以外の都市
                            for (int i = 1; i <= 5; i++) {
                                if (aWTCityNum == i) {
                                    byte[] valueLocationWt = mRadioInformationValueList.get(0);
                                    setLocationAndRadioInformationWatchNo(valueLocationWt, aWTCityNum);
                                    aValues.addLocationAndRadioInformationValue(valueLocationWt);
                                } else {
                                    byte[] valueLocationItem = mRadioInformationValueList.get(i);
                                    // Every slot's watch number is rewritten to its position,
                                    // including slots that did not move.
                                    setLocationAndRadioInformationWatchNo(valueLocationItem, i);
                                    aValues.addLocationAndRadioInformationValue(valueLocationItem);
                                }
                            }
                        }
                    }
                }
                Log.d(Log.Tag.BLUETOOTH, "onReadDstSettings() after dump");
                aValues.dump();
                aOnComplete.run();
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnWT5City aValues, List<byte[]> aValuesCityNameList) {
                Log.d(Log.Tag.BLUETOOTH, "onReadCityName() before dump");
                aValues.dump();
                aValues.clearCityNameValue();

                // The same guard as onReadDstSettings applies. Without six names, the city name
                // list stays empty.
                if (mAfterHTCityInfo == null || mAfterWTCityInfo == null || aValuesCityNameList.size() < 6) {
                    // 何もしない
                } else {
                    // 入れ替え後のHTとして設定するCityInfoを作り直して都市名設定に使う
                    RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                    CityInfo updateCityInfoHT = updateCityInfoOnExtraData(remoteValueCache, mAfterHTCityInfo, DstWatchStateValues.WATCH_NO_HT);
                    int entrySelectItemNo = aWTCityNum;
                    aValues.addCityNameValue(createCityNameValue(DstWatchStateValues.WATCH_NO_HT, updateCityInfoHT
                            , aValuesCityNameList.get(entrySelectItemNo), aValues.isDstStateHTDstOn(), deviceType));

                    for (int i = 1; i <= 5; i++) {
                        CityInfo aTmpCityInfo = null;
                        byte[] aTmpCityName= null;
                        if (aWTCityNum == i) {
                            aTmpCityInfo = mAfterWTCityInfo;
                            aTmpCityName = aValuesCityNameList.get(0);
                        } else {
                            // Cities that were not swapped take their CityInfo from the city
                            // number aValues holds for slot i.
                            aTmpCityInfo = getCityInfo(aValues.getCityNo(i));
                            aTmpCityName = aValuesCityNameList.get(i);
                        }
                        aValues.addCityNameValue(createCityNameValue(i, updateCityInfoOnExtraData(remoteValueCache, aTmpCityInfo, i)
                                , aTmpCityName, aValues.isDstStateDstOn(i), deviceType));
                    }
                }
                Log.d(Log.Tag.BLUETOOTH, "onReadCityName() after dump");
                aValues.dump();
            }
        });
    }

}
