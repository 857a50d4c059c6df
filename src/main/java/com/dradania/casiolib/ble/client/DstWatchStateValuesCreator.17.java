package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the variant of DST watch state values used for watches with two world-time cities, and the
 * listener interface reporting when writing them finishes.
 */
public class DstWatchStateValuesCreator {
    /**
     * Providing a consistent method for different versions of
     * DST Watch State values.
     */
    public abstract static class DstWatchStateValues {
        /**
         * Watch numbers: 0 is the home time, 1 the first world time.
         */
        protected static final int WATCH_NO_HT = 0;
        protected static final int WATCH_NO_WT = 1;

        /** @return  true: Is HT Auto */
        public abstract boolean isDstStateHTAuto();

        /** @return  true: Is HT Dst On */
        public abstract boolean isDstStateHTDstOn();

        /**
         * Write Watch Feature to Watch.
         *
         * @param aClient           Connect Watch Client instance.
         * @param aDstListener      On Write DstWatchState Values Listener.
         */
        public abstract void requestWriteWfs(final ConnectWatchClient aClient,
                                             final IOnWriteDstWatchStateValuesListener aDstListener);
    }
    /** 2WT-CITY */
    private static final class DstWatchStateValuesOnWT2City extends DstWatchStateValues {
        /**
         * Unit numbers for city name reads. Cities use 0 to 2 and their three letter codes use 6
         * to 8.
         */
        protected static final int WATCH_NO_HT_THREE_LETTER_CODE = 0x06;
        protected static final int WATCH_NO_WT1 = 0x01;
        protected static final int WATCH_NO_WT1_THREE_LETTER_CODE = 0x07;
        protected static final int WATCH_NO_WT2 = 0x02;
        protected static final int WATCH_NO_WT2_THREE_LETTER_CODE = 0x08;
        /** List of DST Watch State values */
        private final List<byte[]> mDstWatchStateValueList = new CopyOnWriteArrayList<>();
        /** List of DST Settings */
        private final List<byte[]> mDstSettingValueList;
        /** List of Location and Radio Information */
        private final List<byte[]> mLocationAndRadioInformationValueList;
        /** List of City Names */
        private final List<byte[]> mCityNameValueList;

        private final DstWatchStateSettings mSettings;
        /**
         * Receives copies of what was read before each write step, and for DST settings it also
         * controls when writing continues.
         */
        private final OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City>
                mReadDstSettingsListener;

        /**
         * Constructor
         *
         * @param aValue byte array of the DST Watch State value
         */
        private DstWatchStateValuesOnWT2City(final byte[] aValue,
                                             final DstWatchStateSettings aSettings,
                                             final OnReadDstSettingsListenerBase<
                                                     DstWatchStateValuesOnWT2City> aListener) {
            // The constructor's value counts as the first entry, so with it still present the read
            // chain needs only one more read to reach two.
            mDstWatchStateValueList.add(aValue);
            mDstSettingValueList = new CopyOnWriteArrayList<byte[]>();
            mCityNameValueList = new CopyOnWriteArrayList<byte[]>();
            mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<byte[]>();
            mSettings = aSettings;
            mReadDstSettingsListener = aListener;
        }

        @Override
        public boolean isDstStateHTAuto() {
            // Only the first watch number slot of each entry is checked. The auto state for that
            // slot is at offset 2.
            for (byte[] value : mDstWatchStateValueList) {
                if (getDstWatchStateWatchNo(value, 0) == WATCH_NO_HT) {
                    return isDstWatchStateDstStateAuto(value, 2,
                            mSettings.mUseAutoRep);
                }
            }
            // If no entry names the home time, the state is reported as auto.
            return true;
        }

        @Override
        public boolean isDstStateHTDstOn() {
            return isDstStateDstOn(WATCH_NO_HT);
        }

        /**
         * Each entry describes two watches. The watch number at slot 0 pairs with the DST state at
         * offset 2, and the one at slot 1 pairs with offset 3. The first matching entry in list
         * order wins.
         */
        public boolean isDstStateDstOn(int aWatchNo) {
            for (byte[] value : mDstWatchStateValueList) {
                if (getDstWatchStateWatchNo(value, 0) == aWatchNo) {
                    return isDstWatchStateDstStateDstOn(value, 2);
                }
                else if (getDstWatchStateWatchNo(value, 1) == aWatchNo) {
                    return isDstWatchStateDstStateDstOn(value, 3);
                }
            }
            return false;
        }

        /**
         * The city number is at offset 4 for slot 0 and at offset 6 for slot 1. Returns -1 when no
         * entry names the watch.
         */
        public int getCityNo(int aWatchNo) {
            for (byte[] value : mDstWatchStateValueList) {
                if (getDstWatchStateWatchNo(value, 0) == aWatchNo) {
                    return getDstWatchStateCityNo(value, 4);
                }
                else if (getDstWatchStateWatchNo(value, 1) == aWatchNo) {
                    return getDstWatchStateCityNo(value, 6);
                }
            }
            return -1;
        }

        /** Clear DstWatchState Value List. */
        private void clearDstWatchStateValue() {
            mDstWatchStateValueList.clear();
        }

        private void addDstWatchStateValue(final byte[] aValue) {
            mDstWatchStateValueList.add(aValue);
        }

        /** Clear DstSetting Value List. */
        private void clearDstSettingValue() {
            mDstSettingValueList.clear();
        }

        private void addDstSettingValue(final byte[] aValue) {
            mDstSettingValueList.add(aValue);
        }

        /** Clear Location And Radio Information Value List. */
        private void clearLocationAndRadioInformationValue() {
            mLocationAndRadioInformationValueList.clear();
        }

        private void addLocationAndRadioInformationValue(final byte[] aValue) {
            mLocationAndRadioInformationValueList.add(aValue);
        }

        /** Clear CityName Value List. */
        private void clearCityNameValue() {
            mCityNameValueList.clear();
        }

        private void addCityNameValue(final byte[] aValue) {
            mCityNameValueList.add(aValue);
        }

        private void dump() {
            Log.d(Tag.BLUETOOTH, "DstWatchStateValues for 2 wt city ---");
            for (byte[] value : mDstWatchStateValueList)
                Log.d(Tag.BLUETOOTH, "   DST Watch State: " + CasioLibUtil.toHexString(value));
            for (byte[] value : mDstSettingValueList)
                Log.d(Tag.BLUETOOTH, "   DST Setting: " + CasioLibUtil.toHexString(value));
            for (byte[] value : mLocationAndRadioInformationValueList)
                Log.d(Tag.BLUETOOTH, "   Location & Radio Info: " + CasioLibUtil.toHexString(value));
            for (byte[] value : mCityNameValueList)
                Log.d(Tag.BLUETOOTH, "   City Name  : " + CasioLibUtil.toHexString(value));
        }

        /**
         * Runs one chain of callbacks and reports exactly once through aListener, either from
         * finish or from the missing-service case. The order is: read DST watch state, read
         * location and radio info, write DST watch state, read DST settings, write DST settings,
         * write location and radio info, then optionally read and write city names. Each step
         * starts from the callback of the previous one, so only one request is in flight at a
         * time.
         */
        @Override // DstWatchStateValues
        public void requestWriteWfs(final ConnectWatchClient aClient,
                                    final IOnWriteDstWatchStateValuesListener aListener) {
            Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()");
            final RemoteCasioWatchFeaturesService service =
                    aClient.getCasioWatchFeaturesService();
            if (service == null) {
                Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                // Nothing was read or written, and no listener was added.
                aListener.onWriteDstWatchStateValues(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                return;
            }
            // The listener is added before the first read at the end of this method, so that
            // read's callback is not missed. The indexes below belong to this run only.
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                private int mWriteDstWatchStateIndex = 0;
                private int mWriteDstSettingIndex = 0;
                private int mWriteLocationAndRadioInformationIndex = 0;
                private int mWriteCityNameIndex = 0;

                @Override // RemoteWatchFeatureServiceListenerBase
                public void onReadDstWatchState(int aStatus, byte[] aValue) {
                    Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onReadDstWatchState() aStatus=" + aStatus);
                    if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                        finish(aStatus);
                    }
                    else {
                        mDstWatchStateValueList.add(aValue);
                        // Stops reading once the list holds two entries, counting any already
                        // present.
                        if (mDstWatchStateValueList.size() < 2) {
                            service.readCasioDstWatchState();
                        }
                        else {
                            // Start Read Location and Radio Information.
                            service.readLocationAndRadioInformation(
                                    getNextWatchNoFromListSize(
                                            mLocationAndRadioInformationValueList.size()));
                        }
                    }
                }

                @Override // RemoteWatchFeatureServiceListenerBase
                public void onReadLocationAndRadioInformation(int aStatus, byte[] aValue) {
                    Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onReadLocationAndRadioInformation() aStatus=" + aStatus);
                    if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                        finish(aStatus);
                    }
                    else {
                        mLocationAndRadioInformationValueList.add(aValue);
                        // After 1, 2 and 3 entries this gives watch 1, watch 2 and then -1, so
                        // watches 0 to 2 are read, three reads in all.
                        byte watchNo = getNextWatchNoFromListSize(
                                mLocationAndRadioInformationValueList.size());
                        if (watchNo >= 0) {
                            service.readLocationAndRadioInformation(watchNo);
                        }
                        else {
                            // The listener gets copies, so changes it makes to them do not reach
                            // the values written below.
                            mReadDstSettingsListener.onReadDstWatchStateAndRadioInformation(
                                    DstWatchStateValuesOnWT2City.this,
                                    new ArrayList<>(mDstWatchStateValueList),
                                    new ArrayList<>(mLocationAndRadioInformationValueList));
                            // The values just read are written back in the order they were read.
                            mWriteDstWatchStateIndex = 0;
                            service.writeCasioDstWatchState(
                                    mDstWatchStateValueList.get(mWriteDstWatchStateIndex));
                        }
                    }
                }

                @Override // RemoteWatchFeatureServiceListenerBase
                public void onWriteDstWatchState(int aStatus) {
                    Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onWriteDstWatchState() aStatus=" + aStatus);
                    if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                        finish(aStatus);
                    }
                    else {
                        mWriteDstWatchStateIndex++;
                        if (mWriteDstWatchStateIndex < mDstWatchStateValueList.size()) {
                            service.writeCasioDstWatchState(
                                    mDstWatchStateValueList.get(mWriteDstWatchStateIndex));
                        }
                        else {
                            // Writing DST settings only starts after every DST watch state write
                            // has succeeded.
                            service.readCasioDstSetting();
                        }
                    }
                }

                @Override // RemoteWatchFeatureServiceListenerBase
                public void onReadDstSetting(int aStatus, byte[] aValue) {
                    Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onReadDstSetting() aStatus=" + aStatus + ", aValue=" + CasioLibUtil.toHexString(aValue));
                    if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                        finish(aStatus);
                    }
                    else {
                        mDstSettingValueList.add(aValue);
                        // readCasioDstSetting takes no watch number. Here the watch number only
                        // counts reads, so reading stops after three settings.
                        byte watchNo = getNextWatchNoFromListSize(
                                mDstSettingValueList.size());
                        Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onReadDstSetting() getNextWatchNoFromListSize=" + watchNo);
                        if (watchNo >= 0) {
                            service.readCasioDstSetting();
                        }
                        else {
                            // Writing continues only when the listener runs this Runnable. Until
                            // it does, the chain waits and aListener is not called.
                            mReadDstSettingsListener.onReadDstSettings(
                                    DstWatchStateValuesOnWT2City.this,
                                    new ArrayList<>(mDstSettingValueList),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            mWriteDstSettingIndex = 0;
                                            service.writeCasioDstSetting(
                                                    mDstSettingValueList.get(mWriteDstSettingIndex));
                                        }
                            });
                        }
                    }
                }

                @Override // RemoteWatchFeatureServiceListenerBase
                public void onWriteDstSetting(int aStatus) {
                    Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onWriteDstSetting() aStatus=" + aStatus);
                    if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                        finish(aStatus);
                    }
                    else {
                        mWriteDstSettingIndex++;
                        if (mWriteDstSettingIndex < mDstSettingValueList.size()) {
                            service.writeCasioDstSetting(
                                    mDstSettingValueList.get(mWriteDstSettingIndex));
                        }
                        else {
                            // Start Write Location and Radio Information.
                            mWriteLocationAndRadioInformationIndex  = 0;
                            // The list holds the three entries read before the DST watch state
                            // writes.
                            service.writeLocationAndRadioInformation(
                                    mLocationAndRadioInformationValueList.get(
                                            mWriteLocationAndRadioInformationIndex));
                        }
                    }
                }

                @Override // RemoteWatchFeatureServiceListenerBase
                public void onWriteLocationAndRadioInformation(int aStatus) {
                    Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onWriteLocationAndRadioInformation() aStatus=" + aStatus);
                    if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                        finish(aStatus);
                    }
                    else {
                        // Continue Write Location and Radio Information
                        mWriteLocationAndRadioInformationIndex++;
                        if (mWriteLocationAndRadioInformationIndex
                                < mLocationAndRadioInformationValueList.size()) {
                            service.writeLocationAndRadioInformation(
                                    mLocationAndRadioInformationValueList.get(
                                            mWriteLocationAndRadioInformationIndex));
                        }
                        else {
                            // City names are handled only when the settings ask for it. Otherwise
                            // the chain ends here with success.
                            if (mSettings.mReadAndWriteCityName) {
                                // Start Read City Name
                                service.readCasioCityName((byte) 0);
                            }
                            else {
                                finish(aStatus);
                            }
                        }
                    }
                }

                @Override // RemoteWatchFeatureServiceListenerBase
                public void onReadCityName(int aStatus, byte[] aValue) {
                    Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onReadCityName() aStatus=" + aStatus);
                    if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                        finish(aStatus);
                    }
                    else {
                        mCityNameValueList.add(aValue);
                        // Six reads cover three cities and their three letter codes.
                        if (mCityNameValueList.size() < 6) {
                            // Next unit alternates between a city (0-2) and its three letter code (6-8).
                            int unit = aValue[0];
                            if (unit < 6) {
                                unit += 6;
                            }
                            else {
                                unit -= 5;
                            }
                            service.readCasioCityName((byte) unit);
                        }
                        else {
                            // Write City Name.
                            mReadDstSettingsListener.onReadCityName(
                                    DstWatchStateValuesOnWT2City.this,
                                    new ArrayList<>(mCityNameValueList));
                            mWriteCityNameIndex  = 0;
                            // Names are written in the order they were read, which is the
                            // alternating unit order.
                            service.writeCasioCityName(
                                    mCityNameValueList.get(mWriteCityNameIndex));
                        }
                    }
                }

                @Override // RemoteWatchFeatureServiceListenerBase
                public void onWriteCityName(int aStatus, byte aUnit) {
                    Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onWriteCityName() aStatus=" + aStatus
                            + ", aUnit=" + aUnit + ", mWriteCityNameIndex=" + mWriteCityNameIndex);
                    if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                        finish(aStatus);
                    }
                    else {
                        mWriteCityNameIndex++;
                        if (mWriteCityNameIndex < mCityNameValueList.size()) {
                            service.writeCasioCityName(
                                    mCityNameValueList.get(mWriteCityNameIndex));
                        }
                        else {
                            finish(aStatus);
                        }
                    }
                }

                // Removes this listener before reporting, so later callbacks from the service do
                // not drive this finished chain.
                private void finish(int aStatus) {
                    if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                        Log.w(Tag.BLUETOOTH, "failed to requestWriteWfs()");
                    }
                    service.removeListener(this);
                    // The cache and preferences are updated only on success. The stored home time
                    // DST flag comes from the watch state values collected in this run.
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        aClient.updateRemoteValueCacheToConnectingWatchInfo();
                        aClient.getWatchPrefs().setWriteWatchHTDstOn(
                                DstWatchStateValuesOnWT2City.this.isDstStateHTDstOn());
                    }
                    aListener.onWriteDstWatchStateValues(aStatus);
                }
            });
            // Starts the chain. Each result arrives in the listener above.
            service.readCasioDstWatchState();
        }

        /**
         * Returns the next watch no to access for the number of values already read.
         * @param aSizeOfReadValues  number of values read
         * @return watchNo, or -1 when all have been read
         */
        private byte getNextWatchNoFromListSize(int aSizeOfReadValues) {
            // A size from 0 to 2 is itself the next watch number. Any other size, including
            // negative ones, means every watch has been accessed.
            if ((0 <= aSizeOfReadValues) && (aSizeOfReadValues <= 2)) {
                return (byte) aSizeOfReadValues;
            }
            return -1;
        }

    }
    /** An interface for a callback when Write DstWatchState Values is completed */
    public interface IOnWriteDstWatchStateValuesListener {
        /**
         * Notification the Settings had been done.
         */
        void onWriteDstWatchStateValues(int aStatus);
    }

}
