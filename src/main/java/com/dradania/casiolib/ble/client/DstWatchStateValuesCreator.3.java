package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.ArrayList;
import java.util.List;

public class DstWatchStateValuesCreator {

    private interface IOnCreateLocationAndRadioInformationHomeTimeValue {
        void onCreate(byte[] aHomeTimeValue);
    }

    public abstract static class DstWatchStateValues {
        protected static final int WATCH_NO_HT = 0;
        protected static final int WATCH_NO_WT = 1;

        /**
         * ホームタイムの DST が ON かどうか。
         */
        public abstract boolean isDstStateHTDstOn();

        /**
         * ホームタイムの DST が自動設定かどうか。
         */
        public abstract boolean isDstStateHTAuto();

        /**
         * この DST 情報をウォッチに書き込む。
         *
         * @param aConnectWatcClient
         * @param aWriteListener
         */
        public abstract void requestWriteWfs(ConnectWatchClient aConnectWatcClient,
                IOnWriteDstWatchStateValuesListener aWriteListener);
    }

    /**
     * WT2 都市対応ウォッチ用の DST 情報を、読み出した 14 バイト以上の値から作成する。
     * 値が不正な場合は null を返す。
     */
    public static DstWatchStateValues getDstWatchStateValuesOnWT2City(final GattClientService aService, final ConnectWatchClient aConnectWatchClient, byte[] aDstWatchStateValue) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesOnWT2City deviceType=" + deviceType + ", aDstWatchStateValue=" + CasioLibUtil.toHexString(aDstWatchStateValue));
        // City numbers sit in two-byte slots from offset 4 up to offset 12, so 14 bytes is the
        // smallest value that holds the last slot; anything shorter is rejected.
        if (deviceType == null || aDstWatchStateValue == null || aDstWatchStateValue.length < 14) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }
        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);
        DstWatchStateValuesOnWT2City values = new DstWatchStateValuesOnWT2City(aDstWatchStateValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>() {
            private final List<CityInfo> mCityList = new ArrayList<CityInfo>();
            private final List<byte[]> mRadioInformationValueList = new ArrayList<byte[]>();
            private boolean mIsReplaceHTCity = false; // ホームタイム都市を置き換えた場合、読み出した都市名は使わない
            @Override
            public void onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnWT2City aWatchStateValues, List<byte[]> aDstWatchStateValueList, List<byte[]> aRadioInformationValueList) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadDstWatchStateAndRadioInformation()");
                aWatchStateValues.dump();
                // State is reset first so a repeated read replaces the earlier result instead of
                // appending to it.
                aWatchStateValues.clearDstWatchStateValue();
                mCityList.clear();
                mIsReplaceHTCity = false;
                // 作成：WT1
                {
                    byte[] wt1DstWatchStateValue = aDstWatchStateValueList.get(0);
                    {
                        CityInfo homeTimeCityInfo = getHTCityInfo(aService, deviceType);
                        updateDstWatchStateValue(wt1DstWatchStateValue, DstWatchStateValues.WATCH_NO_HT, DstWatchStateValues.WATCH_NO_WT, homeTimeCityInfo);
                        //DST, CTS, LTI 情報
                        {
                            int timeZone = homeTimeCityInfo.getTimeZone(null);
                            int dstDiff =  homeTimeCityInfo.getDstDiff(null);
                            // Read after updateDstWatchStateValue so it sees the DST flag as
                            // rewritten there, not the flag the watch sent.
                            boolean isSummerTime = isDstWatchStateDstStateDstOn(wt1DstWatchStateValue, 2);
                            setCtsLtiDataOnConnectForWatchInfo(aService, aConnectWatchClient.getDevice(), timeZone, dstDiff, isSummerTime);
                        }
                        aWatchStateValues.addDstWatchStateValue(wt1DstWatchStateValue);
                        // Order is fixed: index 0 home time, 1 WT1, 2 WT2. onReadDstSettings and
                        // onReadCityName look cities up by these indexes.
                        mCityList.add(homeTimeCityInfo);
                        mCityList.add(getCityInfo(getDstWatchStateCityNo(wt1DstWatchStateValue, 6)));
                    }
                }
                // 作成：WT2
                {
                    byte[] wt2DstWatchStateValue = aDstWatchStateValueList.get(1);
                    // With a null home city, WT2 keeps its own city in slot 4 and writes no
                    // replacement DST state.
                    updateDstWatchStateValue(wt2DstWatchStateValue, 2, null);
                    aWatchStateValues.addDstWatchStateValue(wt2DstWatchStateValue);
                    mCityList.add(getCityInfo(getDstWatchStateCityNo(wt2DstWatchStateValue, 4)));
                }
                aWatchStateValues.dump();
                mRadioInformationValueList.clear();
                mRadioInformationValueList.addAll(aRadioInformationValueList);
            }

            // WT1 form: writes watch numbers to bytes 0 and 1 and keeps the world city in slot 6;
            // only slots 8 to 12 are set to 65535.
            private void updateDstWatchStateValue(byte[] aValue, int aWatchNo, int aWatchNo2, CityInfo aHomeTimeCity) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.updateDstWatchStateValue()");
                int homeTimeCityNoInIos = getDstWatchStateCityNo(aValue, 4);
                int worldCityNoInIos = getDstWatchStateCityNo(aValue, 6);
                // iOS の city_no を返す getDstWatchStateCityNo() で値を取得しているので
                // Android 側の city_no に変更しておく
                int homeTimeCityNo = CityInfo.getAndroidCityNoFromIOS(homeTimeCityNoInIos);
                int worldCityNo = CityInfo.getAndroidCityNoFromIOS(worldCityNoInIos);
                // watch_no は値をそのまま引数のものに
                setDstWatchStateWatchNo(aValue, 0, aWatchNo);
                setDstWatchStateWatchNo(aValue, 1, aWatchNo2);
                // city_no を Android 側(OS値)に変更
                if (aHomeTimeCity != null) {
                	if (homeTimeCityNo != aHomeTimeCity.getCityNo()) {
                		// Set only when the home city differs from the one read; onReadCityName
                		// then ignores the home city name the watch sent.
                		mIsReplaceHTCity = true;
                		setDstWatchStateDstStateAuto(aValue, 2, aHomeTimeCity.getCityNo(), settings.mUseAutoRep, true);
                	}
                }
				setDstWatchStateCityNo(aValue, 4, aHomeTimeCity != null ? aHomeTimeCity.getCityNo() : homeTimeCityNo);
                setDstWatchStateCityNo(aValue, 6, worldCityNo);
                setDstWatchStateCityNo(aValue, 8, 65535);
                setDstWatchStateCityNo(aValue, 10, 65535);
                setDstWatchStateCityNo(aValue, 12, 65535);
				// The summer time flag is recalculated here only for city number 65533 while DST
				// is automatic; for other cities the flag read from the watch is kept.
				if (  aHomeTimeCity != null && aHomeTimeCity.getCityNo() == 65533 ) {
					if (isDstWatchStateDstStateAuto(aValue, 2, settings.mUseAutoRep)) {
						TimeCorrectInfo timeCorrectInfo = TimeCorrectInfo.getInstance();
						boolean isUseTestLocationForHTCity = CasioLibPrefs.isUseTestLocationForHTCity(aService);
						// The ternary binds last, so the OS time zone is used only when city info
						// comes from it and the test location preference is off; otherwise the
						// city's own rules decide.
						boolean isSummerTime = timeCorrectInfo.isCityInfoByOsTimezone() && !isUseTestLocationForHTCity ? aHomeTimeCity.isSummerTimeOnAndroidTimeZone(timeCorrectInfo.currentTimeMillis()) : aHomeTimeCity.isSummerTime(timeCorrectInfo.currentTimeMillis(), null);
						setDstWatchStateDstStateDstOn(aValue, 2, isSummerTime);
					}
				}
                // Runs last so it sees the final city numbers and auto flag.
                updateDstStateIfAutoOn5429(aValue, settings.mUseAutoRep);
            }

            // Single watch number form: only byte 0 is written, byte 1 stays as read, and every
            // slot from 6 to 12 is set to 65535.
            private void updateDstWatchStateValue(byte[] aValue, int aWatchNo, CityInfo aHomeTimeCity) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.updateDstWatchStateValue()");
                int homeTimeCityNoInIos = getDstWatchStateCityNo(aValue, 4);
                // iOS の city_no を返す getDstWatchStateCityNo() で値を取得しているので
                // Android 側の city_no に変更しておく
                int homeTimeCityNo = CityInfo.getAndroidCityNoFromIOS(homeTimeCityNoInIos);
                // watch_no は値をそのまま引数のものに
                setDstWatchStateWatchNo(aValue, 0, aWatchNo);
                if (aHomeTimeCity != null) {
                	if (homeTimeCityNo != aHomeTimeCity.getCityNo()) {
                		mIsReplaceHTCity = true;
                		setDstWatchStateDstStateAuto(aValue, 2, aHomeTimeCity.getCityNo(), settings.mUseAutoRep, true);
                	}
                }
                // city_no を Android 側(OS値)に変更
                setDstWatchStateCityNo(aValue, 4, aHomeTimeCity != null ? aHomeTimeCity.getCityNo() : homeTimeCityNo);
                setDstWatchStateCityNo(aValue, 6, 65535);
                setDstWatchStateCityNo(aValue, 8, 65535);
                setDstWatchStateCityNo(aValue, 10, 65535);
                setDstWatchStateCityNo(aValue, 12, 65535);
				if (  aHomeTimeCity != null && aHomeTimeCity.getCityNo() == 65533 ) {
					if (isDstWatchStateDstStateAuto(aValue, 2, settings.mUseAutoRep)) {
						TimeCorrectInfo timeCorrectInfo = TimeCorrectInfo.getInstance();
						boolean isUseTestLocationForHTCity = CasioLibPrefs.isUseTestLocationForHTCity(aService);
						boolean isSummerTime = timeCorrectInfo.isCityInfoByOsTimezone() && !isUseTestLocationForHTCity ? aHomeTimeCity.isSummerTimeOnAndroidTimeZone(timeCorrectInfo.currentTimeMillis()) : aHomeTimeCity.isSummerTime(timeCorrectInfo.currentTimeMillis(), null);
						setDstWatchStateDstStateDstOn(aValue, 2, isSummerTime);
					}
				}
                updateDstStateIfAutoOn5429(aValue, settings.mUseAutoRep);
            }

            @Override
            public void onReadDstSettings(final DstWatchStateValuesOnWT2City values, final List<byte[]> aWatchValueList, final Runnable aFinishCallback) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadDstSettings()");
                values.dump();
                // Every branch must run aFinishCallback exactly once; with fewer than three cities
                // or watch values no setting values are built.
                if (3 > mCityList.size() || 3 > aWatchValueList.size()) {
                    aFinishCallback.run();
                } else {
					final CityInfo homeTimeCityInfo = mCityList.get(0);
					final CityInfo wt1CityInfo = mCityList.get(1);
					final CityInfo wt2CityInfo = mCityList.get(2);
					values.clearDstSettingValue();
					// Home time is built without a read value; WT1 and WT2 pair with watch values
					// 1 and 2.
					values.addDstSettingValue(createDstSettingValue(0, homeTimeCityInfo));
					values.addDstSettingValue(createDstSettingValue(1, wt1CityInfo, aWatchValueList.get(1)));
					values.addDstSettingValue(createDstSettingValue(2, wt2CityInfo, aWatchValueList.get(2)));
					// The DST setting values added above stay in place when radio information is
					// skipped.
					if (!settings.mSetLocationAndRadioInformation || 3 > mRadioInformationValueList.size()) {
						aFinishCallback.run();
					} else {
					values.clearLocationAndRadioInformationValue();

					// Entry 0 is not used, because the home time value is generated fresh below.
					final byte[] wt1ReadValue = mRadioInformationValueList.get(1);
					final byte[] wt2ReadValue = mRadioInformationValueList.get(2);

					// ここで CityInfo を更新しておく
					final RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
					final CityInfo wt1Updated = updateCityInfoOnExtraData(remoteValueCache, wt1CityInfo ,1 ,wt1CityInfo.getCityNo());
					final CityInfo wt2Updated = updateCityInfoOnExtraData(remoteValueCache, wt2CityInfo ,2 ,wt2CityInfo.getCityNo());

					// Asynchronous: aFinishCallback runs only inside onCreate, so finishing waits
					// until the home time value exists.
					createLocationAndRadioInformationHomeTimeValue(aService, aConnectWatchClient, 0, homeTimeCityInfo, settings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType, new IOnCreateLocationAndRadioInformationHomeTimeValue() {

						@Override
						public void onCreate(byte[] aHomeTimeValue) {
							// World times keep the latitude and longitude the watch reported and
							// take everything else from the updated city info.
							final byte[] wt1 = createLocationAndRadioInformationWorldTimeValue(1, wt1Updated, getLocationAndRadioInformationLatitude(wt1ReadValue), getLocationAndRadioInformationLongitude(wt1ReadValue), deviceType);
							final byte[] wt2 = createLocationAndRadioInformationWorldTimeValue(2, wt2Updated, getLocationAndRadioInformationLatitude(wt2ReadValue), getLocationAndRadioInformationLongitude(wt2ReadValue), deviceType);
							// Added in the order home time, WT1, WT2.
							values.addLocationAndRadioInformationValue(aHomeTimeValue);
							values.addLocationAndRadioInformationValue(wt1);
							values.addLocationAndRadioInformationValue(wt2);
							values.dump();
							aFinishCallback.run();
						}});
					}
                }
            }

            @Override
            public void onReadCityName(final DstWatchStateValuesOnWT2City values, final List<byte[]> aCityNameValueList) {
                Log.d(Log.Tag.BLUETOOTH, "OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>.onReadCityName() mCityList.size=" + mCityList.size() + ", aCityNameValueList.size=" + aCityNameValueList.size());
                values.dump();
                // Six entries are needed, as a name and three-letter code pair for home time, WT1
                // and WT2. If there are fewer, nothing is cleared and earlier city name values
                // remain.
                if (3 <= mCityList.size() && 6 <= aCityNameValueList.size()) {
                	final RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                	final CityInfo wt1 = updateCityInfoOnExtraData(remoteValueCache, mCityList.get(1) ,1);
                	final CityInfo wt2 = updateCityInfoOnExtraData(remoteValueCache, mCityList.get(2), 2);
                	values.clearCityNameValue();
                	values.addCityNameValue(createCityNameValue(0, mCityList.get(0), mIsReplaceHTCity ? null : aCityNameValueList.get(0), values.isDstStateHTDstOn(), deviceType));
                	// Three-letter codes use numbers 6 to 8, while city names use 0 to 2 for the
                	// same cities.
                	values.addCityNameValue(createThreeLetterCodeValue(6, mCityList.get(0), aCityNameValueList.get(1), deviceType));
                	values.addCityNameValue(createCityNameValue(1, wt1, aCityNameValueList.get(2), values.isDstStateDstOn(1), deviceType));
                	values.addCityNameValue(createThreeLetterCodeValue(7, wt1, aCityNameValueList.get(3), deviceType));
                	values.addCityNameValue(createCityNameValue(2, wt2, aCityNameValueList.get(4), values.isDstStateDstOn(2), deviceType));
                	values.addCityNameValue(createThreeLetterCodeValue(8, wt2, aCityNameValueList.get(5), deviceType));
                	values.dump();
                }
            }
        });
        // The values are returned before any listener method runs; the listener below fills them
        // in later, as reads complete.
        return values;
    }
}
