package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds DstWatchStateValues from a read DstWatchState value. The listener keeps city and radio
 * data between callbacks, so onReadDstWatchStateAndRadioInformation must run before
 * onReadDstSettings and onReadCityName.
 */
public class DstWatchStateValuesCreator {

    /**
     * IOnCreateLocationAndRadioInformationHomeTimeValue
     */
    private interface IOnCreateLocationAndRadioInformationHomeTimeValue {
        /**
         * onCreate
         * @param aValue created home time value
         */
        void onCreate(byte[] aValue);
    }  // end of interface IOnCreateLocationAndRadioInformationHomeTimeValue

    /**
     * DstWatchStateValue
     */
    public static abstract class DstWatchStateValues {

        /**
         * WATCH NO HT
         */
        protected static final int WATCH_NO_HT = 0;

        /**
         * WATCH NO WT
         */
        protected static final int WATCH_NO_WT = 1;

        /**
         * Request that write value of DstWatchState characteristic.
         * @param aConnectWatchClient Connect watch client
         * @param aOnWriteListener OnWriteListener
         */
        public abstract void requestWriteWfs(ConnectWatchClient aConnectWatchClient, IOnWriteDstWatchStateValuesListener aOnWriteListener);

        /**
         * Is DST state DST on HT?
         * @return true if DST on HT, false if otherwise
         */
        public abstract boolean isDstStateHTDstOn();

        /**
         * Is DST state AUTO DST on HT?
         * @return true if AUTO DST on HT, false if otherwise
         */
        public abstract boolean isDstStateHTAuto();

    } // end of abstract static class DstWatchStateValues

    /**
     * Get DstWatchStateValue on WT5 series
     * @param aGattClientService GattClientService
     * @param aConnectWatchClient ConnectWatchClient
     * @param aReadValue Read value
     * @return DstWatchStateValues on WT5 series
     */
    public static DstWatchStateValues getDstWatchStateValuesOnWT5City(
            final GattClientService aGattClientService,
            final ConnectWatchClient aConnectWatchClient,
            final byte[] aReadValue) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesOnWT5City"
                + " value:" + CasioLibUtil.toHexString(aReadValue)
                + ", deviceType:" + deviceType);

        // City slots are two bytes each at offsets 4 to 12, so the last slot ends at byte 13.
        // Anything shorter than 14 bytes, or null, yields null.
        if(aReadValue == null || aReadValue.length < 14) {
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

        // mCityList ends up in watch-number order: index 0 is HT and 1 to 5 are WT1 to WT5. The
        // later callbacks index it and the read lists by that same number.
        return new DstWatchStateValuesOnWT5City(aReadValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT5City>() {
            private final List<CityInfo> mCityList = new ArrayList<>();
            private final List<byte[]> mRadioInformationValueList = new ArrayList<>();
            private boolean mIsReplaceHTCity = false;

            @Override
            public void onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnWT5City aValue, List<byte[]> aDstWatchStateValueList, List<byte[]> aRadioInformationValueList) {
                // Clears earlier results so that a repeated read replaces the values instead of
                // appending to them.
                aValue.clearDstWatchStateValue();
                mCityList.clear();

                mIsReplaceHTCity = false;

                // Expects three values: index 0 holds HT and WT1, index 1 holds WT2 and WT3, and
                // index 2 holds WT4 and WT5.
                byte[] readDstWatchStateValue = aDstWatchStateValueList.get(0);
                CityInfo homeCityInfo = getHTCityInfo(aGattClientService, deviceType);

                // Must run before the LTI call, because it may rewrite the DST state at offset 2
                // that the call reads.
                updateDstWatchStateValue(readDstWatchStateValue, DstWatchStateValues.WATCH_NO_HT, DstWatchStateValues.WATCH_NO_WT, homeCityInfo);

                //Set LTI forWatchInfo
                setCtsLtiDataOnConnectForWatchInfo(
                        aGattClientService, aConnectWatchClient.getDevice(),
                        homeCityInfo.getTimeZone(null), homeCityInfo.getDstDiff(null),
                        isDstWatchStateDstStateDstOn(readDstWatchStateValue, 2));

                aValue.addDstWatchStateValue(readDstWatchStateValue);
                mCityList.add(homeCityInfo);
                // The second city slot of the first value is WT1. The first slot is replaced by
                // the phone's home city.
                mCityList.add(getCityInfo(getDstWatchStateCityNo(readDstWatchStateValue, 6)));

                byte[] readDstWatchStateValueWt1 = aDstWatchStateValueList.get(1);

                updateDstWatchStateValue(readDstWatchStateValueWt1, 2, 3, null);
                aValue.addDstWatchStateValue(readDstWatchStateValueWt1);
                mCityList.add(getCityInfo(getDstWatchStateCityNo(readDstWatchStateValueWt1, 4)));
                mCityList.add(getCityInfo(getDstWatchStateCityNo(readDstWatchStateValueWt1, 6)));

                byte[] readDstWatchStateValueWt2 = aDstWatchStateValueList.get(2);

                updateDstWatchStateValue(readDstWatchStateValueWt2, 4, 5, null);
                aValue.addDstWatchStateValue(readDstWatchStateValueWt2);
                mCityList.add(getCityInfo(getDstWatchStateCityNo(readDstWatchStateValueWt2, 4)));
                mCityList.add(getCityInfo(getDstWatchStateCityNo(readDstWatchStateValueWt2, 6)));
                aValue.dump();

                // Kept for onReadDstSettings, which reads entries 1 to 5 only. The HT value is
                // built fresh from the home city.
                mRadioInformationValueList.clear();
                mRadioInformationValueList.addAll(aRadioInformationValueList);
            }

            // Writes the watch numbers and city numbers of one value; the unused city slots are cleared with 0xFFFF.
            private void updateDstWatchStateValue(byte[] aValue, int aWatchNoHT, int aWatchNoWT, CityInfo aCityInfo) {
                // Read before the slots are overwritten below, then converted with
                // getAndroidCityNoFromIOS.
                int cityNo1 = getDstWatchStateCityNo(aValue, 4);
                int cityNo2 = getDstWatchStateCityNo(aValue, 6);

                int androidCityNo1 = CityInfo.getAndroidCityNoFromIOS(cityNo1);
                int androidCityNo2 = CityInfo.getAndroidCityNoFromIOS(cityNo2);

                setDstWatchStateWatchNo(aValue, 0, aWatchNoHT);
                setDstWatchStateWatchNo(aValue, 1, aWatchNoWT);

                // Only the HT value passes a city. If the watch's city differs from it, DST state
                // is reset to auto for the new city. The flag also makes onReadCityName drop the
                // watch's HT name.
                if(aCityInfo != null && androidCityNo1 != aCityInfo.getCityNo()) {
                    mIsReplaceHTCity = true;
                    setDstWatchStateDstStateAuto(aValue, 2, aCityInfo.getCityNo(), settings.mUseAutoRep, true);
                }

                // The HT slot always takes the phone's home city. WT slots keep the watch's own
                // city numbers.
                setDstWatchStateCityNo(aValue, 4, (aCityInfo != null) ? aCityInfo.getCityNo() : androidCityNo1);
                setDstWatchStateCityNo(aValue, 6, androidCityNo2);
                setDstWatchStateCityNo(aValue, 8, 0xFFFF);
                setDstWatchStateCityNo(aValue, 10, 0xFFFF);
                setDstWatchStateCityNo(aValue, 12, 0xFFFF);

                // For city number 65533 with auto DST, the DST-on bit is computed from the current
                // time. The OS time zone is used only when enabled and no test location is set.
                if(aCityInfo != null && aCityInfo.getCityNo() == 65533 && isDstWatchStateDstStateAuto(aValue, 2, settings.mUseAutoRep)) {
                    TimeCorrectInfo corrections = TimeCorrectInfo.getInstance();
                    boolean isTestLocation = CasioLibPrefs.isUseTestLocationForHTCity(aGattClientService);

                    setDstWatchStateDstStateDstOn(aValue, 2,
                            (corrections.isCityInfoByOsTimezone() && !isTestLocation) ?
                                    aCityInfo.isSummerTimeOnAndroidTimeZone(corrections.currentTimeMillis()) :
                                    aCityInfo.isSummerTime(corrections.currentTimeMillis(), null));
                }
                // Runs after the DST and city fields are final.
                updateDstStateIfAutoOn5429(aValue, settings.mUseAutoRep);
            }

            @Override
            public void onReadDstSettings(DstWatchStateValuesOnWT5City aValues, List<byte[]> aDstSettingValueList, Runnable aFinishCallback) {
                aValues.clearDstSettingValue();

                // Fewer than six cities or setting values leaves the setting list empty. The
                // finish callback must still run on every path.
                if(mCityList.size() < 6 || aDstSettingValueList.size() < 6) {
                    aValues.dump();
                    aFinishCallback.run();
                    return;
                }

                CityInfo homeCityInfo = mCityList.get(0);
                CityInfo worldCityInfo1 = mCityList.get(1);
                CityInfo worldCityInfo2 = mCityList.get(2);
                CityInfo worldCityInfo3 = mCityList.get(3);
                CityInfo worldCityInfo4 = mCityList.get(4);
                CityInfo worldCityInfo5 = mCityList.get(5);
                // The home setting is built from the city alone. World-time settings also get the
                // value read at the same index.
                aValues.addDstSettingValue(createDstSettingValue(0, homeCityInfo));
                aValues.addDstSettingValue(createDstSettingValue(1, worldCityInfo1, aDstSettingValueList.get(1)));
                aValues.addDstSettingValue(createDstSettingValue(2, worldCityInfo2, aDstSettingValueList.get(2)));
                aValues.addDstSettingValue(createDstSettingValue(3, worldCityInfo3, aDstSettingValueList.get(3)));
                aValues.addDstSettingValue(createDstSettingValue(4, worldCityInfo4, aDstSettingValueList.get(4)));
                aValues.addDstSettingValue(createDstSettingValue(5, worldCityInfo5, aDstSettingValueList.get(5)));

                // Location data is optional: when it is off or fewer than six radio values are
                // stored, only DST settings are produced.
                if(!settings.mSetLocationAndRadioInformation || mRadioInformationValueList.size() < 6) {
                    aValues.dump();
                    aFinishCallback.run();
                    return;
                }

                aValues.clearLocationAndRadioInformationValue();

                byte[] radioInfoWt1 = mRadioInformationValueList.get(1);
                byte[] radioInfoWt2 = mRadioInformationValueList.get(2);
                byte[] radioInfoWt3 = mRadioInformationValueList.get(3);
                byte[] radioInfoWt4 = mRadioInformationValueList.get(4);
                byte[] radioInfoWt5 = mRadioInformationValueList.get(5);

                final RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                final CityInfo updatedWt1CityInfo = updateCityInfoOnExtraData(remoteValueCache, worldCityInfo1, 1, worldCityInfo1.getCityNo());
                final CityInfo updatedWt2CityInfo = updateCityInfoOnExtraData(remoteValueCache, worldCityInfo2, 2, worldCityInfo2.getCityNo());
                final CityInfo updatedWt3CityInfo = updateCityInfoOnExtraData(remoteValueCache, worldCityInfo3, 3, worldCityInfo3.getCityNo());
                final CityInfo updatedWt4CityInfo = updateCityInfoOnExtraData(remoteValueCache, worldCityInfo4, 4, worldCityInfo4.getCityNo());
                final CityInfo updatedWt5CityInfo = updateCityInfoOnExtraData(remoteValueCache, worldCityInfo5, 5, worldCityInfo5.getCityNo());
                // aFinishCallback runs only inside onCreate, so this path finishes when the
                // home-time value is delivered.
                createLocationAndRadioInformationHomeTimeValue(aGattClientService, aConnectWatchClient, DstWatchStateValues.WATCH_NO_HT, homeCityInfo, settings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType, new IOnCreateLocationAndRadioInformationHomeTimeValue() {
                    @Override
                    public void onCreate(byte[] aValue) {
                        byte[] locationAndRadioInfoWt1 = createLocationAndRadioInformationWorldTimeValue(1, updatedWt1CityInfo, getLocationAndRadioInformationLatitude(radioInfoWt1), getLocationAndRadioInformationLongitude(radioInfoWt1), deviceType);
                        byte[] locationAndRadioInfoWt2 = createLocationAndRadioInformationWorldTimeValue(2, updatedWt2CityInfo, getLocationAndRadioInformationLatitude(radioInfoWt2), getLocationAndRadioInformationLongitude(radioInfoWt2), deviceType);
                        byte[] locationAndRadioInfoWt3 = createLocationAndRadioInformationWorldTimeValue(3, updatedWt3CityInfo, getLocationAndRadioInformationLatitude(radioInfoWt3), getLocationAndRadioInformationLongitude(radioInfoWt3), deviceType);
                        byte[] locationAndRadioInfoWt4 = createLocationAndRadioInformationWorldTimeValue(4, updatedWt4CityInfo, getLocationAndRadioInformationLatitude(radioInfoWt4), getLocationAndRadioInformationLongitude(radioInfoWt4), deviceType);
                        byte[] locationAndRadioInfoWt5 = createLocationAndRadioInformationWorldTimeValue(5, updatedWt5CityInfo, getLocationAndRadioInformationLatitude(radioInfoWt5), getLocationAndRadioInformationLongitude(radioInfoWt5), deviceType);

                        // The home value goes first, then WT1 to WT5, keeping list index equal to
                        // watch number.
                        aValues.addLocationAndRadioInformationValue(aValue);
                        aValues.addLocationAndRadioInformationValue(locationAndRadioInfoWt1);
                        aValues.addLocationAndRadioInformationValue(locationAndRadioInfoWt2);
                        aValues.addLocationAndRadioInformationValue(locationAndRadioInfoWt3);
                        aValues.addLocationAndRadioInformationValue(locationAndRadioInfoWt4);
                        aValues.addLocationAndRadioInformationValue(locationAndRadioInfoWt5);

                        aValues.dump();
                        aFinishCallback.run();
                    }
                });
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnWT5City aValues, List<byte[]> aCityNameValueList) {
                aValues.clearCityNameValue();

                // No callback to run here. With too few cities or names, the city name list stays
                // empty.
                if(mCityList.size() < 6 || aCityNameValueList.size() < 6) {
                    aValues.dump();
                    return;
                }

                final RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                final CityInfo updatedWt1CityInfo = updateCityInfoOnExtraData(remoteValueCache, mCityList.get(1), 1);
                final CityInfo updatedWt2CityInfo = updateCityInfoOnExtraData(remoteValueCache, mCityList.get(2), 2);
                final CityInfo updatedWt3CityInfo = updateCityInfoOnExtraData(remoteValueCache, mCityList.get(3), 3);
                final CityInfo updatedWt4CityInfo = updateCityInfoOnExtraData(remoteValueCache, mCityList.get(4), 4);
                final CityInfo updatedWt5CityInfo = updateCityInfoOnExtraData(remoteValueCache, mCityList.get(5), 5);

                // When the HT city was replaced, null is passed instead of the watch's name so
                // that the name comes from the new city.
                aValues.addCityNameValue(createCityNameValue(0, mCityList.get(0), mIsReplaceHTCity ? null : aCityNameValueList.get(0), aValues.isDstStateHTDstOn(), deviceType));
                aValues.addCityNameValue(createCityNameValue(1, updatedWt1CityInfo, aCityNameValueList.get(1), aValues.isDstStateDstOn(1), deviceType));
                aValues.addCityNameValue(createCityNameValue(2, updatedWt2CityInfo, aCityNameValueList.get(2), aValues.isDstStateDstOn(2), deviceType));
                aValues.addCityNameValue(createCityNameValue(3, updatedWt3CityInfo, aCityNameValueList.get(3), aValues.isDstStateDstOn(3), deviceType));
                aValues.addCityNameValue(createCityNameValue(4, updatedWt4CityInfo, aCityNameValueList.get(4), aValues.isDstStateDstOn(4), deviceType));
                aValues.addCityNameValue(createCityNameValue(5, updatedWt5CityInfo, aCityNameValueList.get(5), aValues.isDstStateDstOn(5), deviceType));
                aValues.dump();
            }
        });
    }

}
