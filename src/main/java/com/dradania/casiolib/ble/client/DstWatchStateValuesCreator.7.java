package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.List;

/**
 * Builds DST watch state values for the WT2City and QW3599 cases, with their read, write and city-name callbacks.
 */
public class DstWatchStateValuesCreator {

    /**
     * Slot numbers used across this class are 0 for HT and 1 for WT. The WT2 slot is passed as a
     * literal 2.
     */
    public abstract static class DstWatchStateValues {
        protected static final int WATCH_NO_HT = 0;
        protected static final int WATCH_NO_WT = 1;

        public abstract boolean isDstStateHTAuto();

        public abstract boolean isDstStateHTDstOn();

        public abstract void requestWriteWfs(ConnectWatchClient client, IOnWriteDstWatchStateValuesListener listener);
    }

    /**
     * Exchanges the home-time city with the WT city (aWTCityNum 1) or the WT2 city (aWTCityNum 2)
     * in the state read from a WT2City watch. The returned values carry callbacks that reorder the
     * location, DST setting and city-name data to follow the exchange. Returns null, after a
     * warning log, when the device type is unknown, aWTCityNum is outside 1..2, or any read value
     * is null or too short, so callers must handle null.
     */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple(final GattClientService clientService, final ConnectWatchClient aConnectWatchClient, final DstWatchStateValuesReaderOnWT2City dstWatchStateValuesReaderOnWT2City, final int aWTCityNum) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple deviceType:" + deviceType + ", aWTCityNum=" + aWTCityNum);
        // List.get returns the arrays held in the reader's lists, not copies. The replace and
        // update steps below therefore work on the same arrays the returned object is built from.
        final byte[] dstWatchStateValue0 = (byte[]) dstWatchStateValuesReaderOnWT2City.mDstWatchStateValueList.get(0);
        final byte[] dstWatchStateValue1 = (byte[]) dstWatchStateValuesReaderOnWT2City.mDstWatchStateValueList.get(1);
        final byte[] locationAndRadioInformationValue0 = (byte[]) dstWatchStateValuesReaderOnWT2City.mLocationAndRadioInformationValueList.get(0);
        final byte[] locationAndRadioInformationValue1 = (byte[]) dstWatchStateValuesReaderOnWT2City.mLocationAndRadioInformationValueList.get(1);
        final byte[] locationAndRadioInformationValue2 = (byte[]) dstWatchStateValuesReaderOnWT2City.mLocationAndRadioInformationValueList.get(2);
        // Offsets 4 and 6 are read below, so each state value must hold at least 8 bytes. The
        // three location values are only checked here; the callbacks take their own list.
        if (deviceType != null && (aWTCityNum == 1 || aWTCityNum == 2) && dstWatchStateValue0 != null && dstWatchStateValue0.length >= 8 && dstWatchStateValue1 != null && dstWatchStateValue1.length >= 8 && locationAndRadioInformationValue0 != null && locationAndRadioInformationValue1 != null && locationAndRadioInformationValue2 != null) {
            // With 1 the exchange stays inside value0, which holds both the HT city (offset 4) and
            // the WT city (offset 6). With 2 it spans value0 and value1, which holds WT2.
            if (aWTCityNum == 1) {
                replaceCityDataOnDstWatchStateOnWT2City(dstWatchStateValue0, dstWatchStateValue0, false);
            } else {
                replaceCityDataOnDstWatchStateOnWT2City(dstWatchStateValue0, dstWatchStateValue1, true);
            }
            final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);
            updateDstWatchStateValueOnWT2City(settings, dstWatchStateValue0, DstWatchStateValues.WATCH_NO_HT, DstWatchStateValues.WATCH_NO_WT);
            // value1 carries only the WT2 slot, so it is updated with that single slot number.
            updateDstWatchStateValueOnWT2City(settings, dstWatchStateValue1, 2);
            // Read after the replace and update steps, so each CityInfo reflects the city those
            // steps left in the slot. Captured once here and reused by every callback.
            final CityInfo htCityInfo = getCityInfo(getDstWatchStateCityNo(dstWatchStateValue0, 4));
            final CityInfo wtCityInfo = getCityInfo(getDstWatchStateCityNo(dstWatchStateValue0, 6));
            final CityInfo wt2CityInfo = getCityInfo(getDstWatchStateCityNo(dstWatchStateValue1, 4));
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple htCityInfo=" + CasioLibUtil.toString(htCityInfo));
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple wtCityInfo=" + CasioLibUtil.toString(wtCityInfo));
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple wt2CityInfo=" + CasioLibUtil.toString(wt2CityInfo));
            return new DstWatchStateValuesOnWt2CityMultiple(dstWatchStateValuesReaderOnWT2City, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWt2CityMultiple>() {
                public void onWriteDstWatchStates(final DstWatchStateValuesOnWt2CityMultiple dstWatchStateValues, final List<byte[]> list, final Runnable runnable) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onWriteDstWatchState");
                    dstWatchStateValues.dump();
                    // When location data is not written, the values stay as read and the sequence
                    // still continues through runnable.
                    if (settings.mSetLocationAndRadioInformation) {
                        // The input order is HT, WT, WT2.
                        final byte[] htLocationAndRadioInformationValue = list.get(0);
                        final byte[] wtLocationAndRadioInformationValue = list.get(1);
                        final byte[] wt2LocationAndRadioInformationValue = list.get(2);
                        dstWatchStateValues.clearLocationAndRadioInformationValue();
                        // Each exchanged value is renumbered to its new slot and added so that
                        // list position matches slot number. For example, the WT value becomes
                        // slot 0 and goes first. WT2 keeps its number and stays last.
                        if (aWTCityNum == 1) {
                            setLocationAndRadioInformationWatchNo(wtLocationAndRadioInformationValue, DstWatchStateValues.WATCH_NO_HT);
                            setLocationAndRadioInformationWatchNo(htLocationAndRadioInformationValue, DstWatchStateValues.WATCH_NO_WT);
                            dstWatchStateValues.addLocationAndRadioInformationValue(wtLocationAndRadioInformationValue);
                            dstWatchStateValues.addLocationAndRadioInformationValue(htLocationAndRadioInformationValue);
                            dstWatchStateValues.addLocationAndRadioInformationValue(wt2LocationAndRadioInformationValue);
                        } else {
                            // The WT2 value moves to slot 0 and the HT value to slot 2. WT keeps
                            // its number and its middle position.
                            setLocationAndRadioInformationWatchNo(wt2LocationAndRadioInformationValue, DstWatchStateValues.WATCH_NO_HT);
                            setLocationAndRadioInformationWatchNo(htLocationAndRadioInformationValue, 2);
                            dstWatchStateValues.addLocationAndRadioInformationValue(wt2LocationAndRadioInformationValue);
                            dstWatchStateValues.addLocationAndRadioInformationValue(wtLocationAndRadioInformationValue);
                            dstWatchStateValues.addLocationAndRadioInformationValue(htLocationAndRadioInformationValue);
                        }
                        dstWatchStateValues.dump();
                    }
                    // Called whether or not the values were rewritten, so the sequence always
                    // continues.
                    runnable.run();
                }
                public void onReadDstSettings(final DstWatchStateValuesOnWt2CityMultiple dstWatchStateValues, final List<byte[]> list, final Runnable runnable) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadDstSettings");
                    dstWatchStateValues.dump();
                    final byte[] htDstSettingValue = list.get(0);
                    final byte[] wtDstSettingValue = list.get(1);
                    final byte[] wt2DstSettingValue = list.get(2);
                    dstWatchStateValues.clearDstSettingValue();
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadDstSettings htDstSettingValue=" + CasioLibUtil.toHexString(htDstSettingValue));
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadDstSettings wtDstSettingValue=" + CasioLibUtil.toHexString(wtDstSettingValue));
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadDstSettings wt2DstSettingValue=" + CasioLibUtil.toHexString(wt2DstSettingValue));
                    // Each rebuilt entry pairs the slot's new city with the setting bytes read
                    // from the slot that city came from. For 1, slot 0 gets htCityInfo with the
                    // bytes read for WT. The slot not involved in the exchange is added unchanged.
                    if (aWTCityNum == 1) {
                        dstWatchStateValues.addDstSettingValue(createDstSettingValue(0, htCityInfo, wtDstSettingValue));
                        dstWatchStateValues.addDstSettingValue(createDstSettingValue(1, wtCityInfo, htDstSettingValue));
                        dstWatchStateValues.addDstSettingValue(wt2DstSettingValue);
                    } else {
                        dstWatchStateValues.addDstSettingValue(createDstSettingValue(0, htCityInfo, wt2DstSettingValue));
                        dstWatchStateValues.addDstSettingValue(wtDstSettingValue);
                        dstWatchStateValues.addDstSettingValue(createDstSettingValue(2, wt2CityInfo, htDstSettingValue));
                    }
                    dstWatchStateValues.dump();
                    runnable.run();
                }
                public void onReadCityName(final DstWatchStateValuesOnWt2CityMultiple dstWatchStateValues, final List<byte[]> list) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadCityName");
                    dstWatchStateValues.dump();
                    // Without city-name support, the names read from the watch are kept as they
                    // are.
                    if (settings.mReadAndWriteCityName) {
                        // Only even entries are used: 0, 2 and 4 for HT, WT and WT2.
                        final byte[] htCityNameThreeValue = list.get(0);
                        final byte[] wtCityNameThreeValue = list.get(2);
                        final byte[] wt2CityNameThreeValue = list.get(4);
                        dstWatchStateValues.clearCityNameValue();
                        final RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                        // Each slot's city info is refreshed from the remote value cache before
                        // its name is built.
                        final CityInfo updatedHtCityInfo = updateCityInfoOnExtraData(remoteValueCache, htCityInfo, DstWatchStateValues.WATCH_NO_HT, htCityInfo.getCityNo());
                        final CityInfo updatedWtCityInfo = updateCityInfoOnExtraData(remoteValueCache, wtCityInfo, DstWatchStateValues.WATCH_NO_WT, wtCityInfo.getCityNo());
                        final CityInfo updatedWt2CityInfo = updateCityInfoOnExtraData(remoteValueCache, wt2CityInfo, 2, wt2CityInfo.getCityNo());
                        // Output is built in slot order, each name followed by its
                        // three-letter-code entry (6, 7, 8 for slots 0, 1, 2). The name bytes come
                        // from the slot the city moved from. The DST flag comes from the already
                        // exchanged state.
                        if (aWTCityNum == 1) {
                            dstWatchStateValues.addCityNameValue(createCityNameValue(0, updatedHtCityInfo, wtCityNameThreeValue, dstWatchStateValues.isDstStateHTDstOn(), deviceType));
                            dstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(6, updatedHtCityInfo));
                            dstWatchStateValues.addCityNameValue(createCityNameValue(1, updatedWtCityInfo, htCityNameThreeValue, dstWatchStateValues.isDstStateWTDstOn(), deviceType));
                            dstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(7, updatedWtCityInfo));
                            dstWatchStateValues.addCityNameValue(createCityNameValue(2, updatedWt2CityInfo, wt2CityNameThreeValue, dstWatchStateValues.isDstStateWT2DstOn(), deviceType));
                            dstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(8, updatedWt2CityInfo));
                        } else {
                            dstWatchStateValues.addCityNameValue(createCityNameValue(0, updatedHtCityInfo, wt2CityNameThreeValue, dstWatchStateValues.isDstStateHTDstOn(), deviceType));
                            dstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(6, updatedHtCityInfo));
                            dstWatchStateValues.addCityNameValue(createCityNameValue(1, updatedWtCityInfo, wtCityNameThreeValue, dstWatchStateValues.isDstStateWTDstOn(), deviceType));
                            dstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(7, updatedWtCityInfo));
                            dstWatchStateValues.addCityNameValue(createCityNameValue(2, updatedWt2CityInfo, htCityNameThreeValue, dstWatchStateValues.isDstStateWT2DstOn(), deviceType));
                            dstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(8, updatedWt2CityInfo));
                        }
                        dstWatchStateValues.dump();
                    }
                }
            });
        }
        // Reached when any precondition above fails.
        Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
        return null;
    }
    /**
     * Sets the HT DST flags from aDstOn and aAuto on a WT2City watch without moving any city.
     * Returns null, after a warning log, on an unknown device type or a missing or short value.
     * Unlike the replace method, there is no city-count check.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDst2CityMultiple(final GattClientService clientService, final ConnectWatchClient aConnectWatchClient, final DstWatchStateValuesReaderOnWT2City dstWatchStateValuesReaderOnWT2City, final boolean aDstOn, final boolean aAuto) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDst2CityMultiple deviceType:" + deviceType + ", aDstOn=" + aDstOn + ", aAuto=" + aAuto);
        final byte[] dstWatchStateValue0 = (byte[]) dstWatchStateValuesReaderOnWT2City.mDstWatchStateValueList.get(0);
        final byte[] dstWatchStateValue1 = (byte[]) dstWatchStateValuesReaderOnWT2City.mDstWatchStateValueList.get(1);
        final byte[] locationAndRadioInformationValue0 = (byte[]) dstWatchStateValuesReaderOnWT2City.mLocationAndRadioInformationValueList.get(0);
        final byte[] locationAndRadioInformationValue1 = (byte[]) dstWatchStateValuesReaderOnWT2City.mLocationAndRadioInformationValueList.get(1);
        final byte[] locationAndRadioInformationValue2 = (byte[]) dstWatchStateValuesReaderOnWT2City.mLocationAndRadioInformationValueList.get(2);
        if (deviceType != null && dstWatchStateValue0 != null && dstWatchStateValue0.length >= 8 && dstWatchStateValue1 != null && dstWatchStateValue1.length >= 8 && locationAndRadioInformationValue0 != null && locationAndRadioInformationValue1 != null && locationAndRadioInformationValue2 != null) {
            final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);
            // Uses the HT city number at offset 4 of value0. The state is then adjusted according
            // to this device's auto setting.
            setDstWatchStateDstState(dstWatchStateValue0, 2, getDstWatchStateCityNo(dstWatchStateValue0, 4), settings.mUseAutoRep, aDstOn, aAuto);
            updateDstStateIfAutoOn5429(dstWatchStateValue0, settings.mUseAutoRep);
            // No city moves, so the callbacks leave location, DST setting and city-name data as
            // read and only log and continue.
            return new DstWatchStateValuesOnWt2CityMultiple(dstWatchStateValuesReaderOnWT2City, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWt2CityMultiple>() {
                public void onWriteDstWatchStates(final DstWatchStateValuesOnWt2CityMultiple dstWatchStateValues, final List<byte[]> list, final Runnable runnable) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDst2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onWriteDstWatchState");
                    dstWatchStateValues.dump();
                    runnable.run();
                }
                public void onReadDstSettings(final DstWatchStateValuesOnWt2CityMultiple dstWatchStateValues, final List<byte[]> list, final Runnable runnable) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDst2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadDstSettings");
                    dstWatchStateValues.dump();
                    runnable.run();
                }
                public void onReadCityName(final DstWatchStateValuesOnWt2CityMultiple dstWatchStateValues, final List<byte[]> list) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDst2CityMultiple=>DstWatchStateValuesOnWt2CityMultiple.onReadCityName");
                    dstWatchStateValues.dump();
                }
            });
        }
        Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
        return null;
    }
    /**
     * Exchanges the HT and WT cities on a QW3599 watch, which has only HT and WT slots in a single
     * state value. Mirrors the aWTCityNum 1 case of the WT2City method with two entries instead of
     * three. Returns null on the same kind of invalid input.
     */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOnQW3599Multiple(final GattClientService clientService, final ConnectWatchClient aConnectWatchClient, final DstWatchStateValuesReaderOnQW3599 dstWatchStateValuesReaderOnQW3599) {
        final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple deviceType:" + deviceType);
        final byte[] dstWatchStateValue0 = (byte[]) dstWatchStateValuesReaderOnQW3599.mDstWatchStateValueList.get(0);
        final byte[] locationAndRadioInformationValue0 = (byte[]) dstWatchStateValuesReaderOnQW3599.mLocationAndRadioInformationValueList.get(0);
        final byte[] locationAndRadioInformationValue1 = (byte[]) dstWatchStateValuesReaderOnQW3599.mLocationAndRadioInformationValueList.get(1);
        if (deviceType != null && dstWatchStateValue0 != null && dstWatchStateValue0.length >= 8 && locationAndRadioInformationValue0 != null && locationAndRadioInformationValue1 != null) {
            final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);
            // Both cities sit in value0 at offsets 4 and 6, so the exchange stays within one
            // array.
            replaceCityDataOnDstWatchStateOnWT2City(dstWatchStateValue0, dstWatchStateValue0, false);
            updateDstWatchStateValueOnWT2City(settings, dstWatchStateValue0, DstWatchStateValues.WATCH_NO_HT, DstWatchStateValues.WATCH_NO_WT);
            final CityInfo htCityInfo = getCityInfo(getDstWatchStateCityNo(dstWatchStateValue0, 4));
            final CityInfo wtCityInfo = getCityInfo(getDstWatchStateCityNo(dstWatchStateValue0, 6));
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple htCityInfo=" + CasioLibUtil.toString(htCityInfo));
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple wtCityInfo=" + CasioLibUtil.toString(wtCityInfo));
            // City infos below are read after the replace and update steps and captured for the
            // callbacks.
            return new DstWatchStateValuesOnQW3599Multiple(dstWatchStateValuesReaderOnQW3599, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599Multiple>() {
                public void onWriteDstWatchStates(final DstWatchStateValuesOnWt2CityMultiple dstWatchStateValues, final List<byte[]> list, final Runnable runnable) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onWriteDstWatchState");
                    dstWatchStateValues.dump();
                    if (settings.mSetLocationAndRadioInformation) {
                        final byte[] htLocationAndRadioInformationValue = list.get(0);
                        final byte[] wtLocationAndRadioInformationValue = list.get(1);
                        dstWatchStateValues.clearLocationAndRadioInformationValue();
                        // Same renumbering as the WT2City HT/WT case: the WT value becomes slot 0
                        // and is added first.
                        setLocationAndRadioInformationWatchNo(wtLocationAndRadioInformationValue, DstWatchStateValues.WATCH_NO_HT);
                        setLocationAndRadioInformationWatchNo(htLocationAndRadioInformationValue, DstWatchStateValues.WATCH_NO_WT);
                        dstWatchStateValues.addLocationAndRadioInformationValue(wtLocationAndRadioInformationValue);
                        dstWatchStateValues.addLocationAndRadioInformationValue(htLocationAndRadioInformationValue);
                        dstWatchStateValues.dump();
                    }
                    runnable.run();
                }
                public void onReadDstSettings(final DstWatchStateValuesOnQW3599Multiple dstWatchStateValues, final List<byte[]> list, final Runnable runnable) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onReadDstSettings");
                    dstWatchStateValues.dump();
                    final byte[] htDstSettingValue = list.get(0);
                    final byte[] wtDstSettingValue = list.get(1);
                    dstWatchStateValues.clearDstSettingValue();
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onReadDstSettings htDstSettingValue=" + CasioLibUtil.toHexString(htDstSettingValue));
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onReadDstSettings wtDstSettingValue=" + CasioLibUtil.toHexString(wtDstSettingValue));
                    // Slot 0 pairs the new HT city with the bytes read for WT, and slot 1 the
                    // reverse.
                    dstWatchStateValues.addDstSettingValue(createDstSettingValue(0, htCityInfo, wtDstSettingValue));
                    dstWatchStateValues.addDstSettingValue(createDstSettingValue(1, wtCityInfo, htDstSettingValue));
                    dstWatchStateValues.dump();
                    runnable.run();
                }
                public void onReadCityName(final DstWatchStateValuesOnQW3599Multiple dstWatchStateValues, final List<byte[]> list) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple=>DstWatchStateValuesOnQW3599Multiple.onReadCityName");
                    dstWatchStateValues.dump();
                    if (settings.mReadAndWriteCityName) {
                        // Only entries 0 and 2 are read, for HT and WT.
                        final byte[] htCityNameThreeValue = list.get(0);
                        final byte[] wtCityNameThreeValue = list.get(2);
                        dstWatchStateValues.clearCityNameValue();
                        final RemoteValueCache remoteValueCache = aConnectWatchClient.getRemoteValueCache();
                        final CityInfo updatedHtCityInfo = updateCityInfoOnExtraData(remoteValueCache, htCityInfo, DstWatchStateValues.WATCH_NO_HT, htCityInfo.getCityNo());
                        final CityInfo updatedWtCityInfo = updateCityInfoOnExtraData(remoteValueCache, wtCityInfo, DstWatchStateValues.WATCH_NO_WT, wtCityInfo.getCityNo());
                        // Each name is followed by its three-letter-code entry, 6 for slot 0 and 7
                        // for slot 1. The name bytes come from the other slot.
                        dstWatchStateValues.addCityNameValue(createCityNameValue(0, updatedHtCityInfo, wtCityNameThreeValue, dstWatchStateValues.isDstStateHTDstOn(), deviceType));
                        dstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(6, updatedHtCityInfo));
                        dstWatchStateValues.addCityNameValue(createCityNameValue(1, updatedWtCityInfo, htCityNameThreeValue, dstWatchStateValues.isDstStateWTDstOn(), deviceType));
                        dstWatchStateValues.addCityNameValue(createThreeLetterCodeCityNameValue(7, updatedWtCityInfo));
                        dstWatchStateValues.dump();
                    }
                }
            });
        }
        Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
        return null;
    }
}
