package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.blefirmware.BleFirmData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmSetting;
import com.dradania.casiolib.airdata.blefirmware.BleFirmVersion;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmData;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmVersion;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmVersion;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmData;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmOldapSetting;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmSetting;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmVersion;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;

import java.io.File;
import java.util.Arrays;

/**
 * Checks which firmware air data (Sony, Casio GPS, BLE, Nordic BLE) the connected watch needs and
 * writes it, ending through finish with the result.
 */
public class BleConfigurationAirDataSequence {

    static final boolean DEBUG = false;

    private final GattClientService mGattClientService;

    private final ConnectWatchClient mConnectWatchClient;

    private final WatchInfo mWatchInfo;

    private final CasioLibUtil.DeviceType mDeviceType;

    private enum LogKind {

        DEBUG,

        WARNING,
    }

    /**
     * Receives the state reported by writeData for a single write.
     */
    private interface IOnWriteCallback {

        void onWrite(BleConfigurationAirDataSequence.WriteState aWriteState);

    }

    /**
     * volatile, so a value set on one thread is seen by the thread that runs the write.
     */
    private volatile SonyFirmVersion mSonyFirmVersion = null;

    private volatile SonyFirmSetting mSonyFirmSetting = null;

    private CasioFirmVersion mCasioFirmVersion = null;

    private CasioFirmSetting mCasioFirmSetting = null;

    private CasioFirmData mCasioFirmData = null;

    private BleFirmVersion mBleFirmVersion = null;

    private BleFirmSetting mBleFirmSetting = null;

    private BleFirmData mBleFirmData = null;

    private NordicBleFirmVersion mNordicBleFirmVersion = null;

    private NordicBleFirmSetting mNordicBleFirmSetting = null;

    private void writeSonyFirm(BleConfigurationAirDataSequence.ConditionDataInfo aConditionDataInfo) {
        // The cast keeps only the low 8 bits as a signed value, so a level of 200 becomes -56 in
        // this comparison and in the log.
        byte sonyBatteryLevel = (byte) aConditionDataInfo.getBatteryLevel();
        BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "3-3", AirData.Type
                .SONY_FIRM, "writeSonyFirm() battery level=" + CasioLibUtil.toHexString(sonyBatteryLevel));

        final BleConfigurationAirDataSequence.WriteDataInfo writeDataInfo = new BleConfigurationAirDataSequence
                .WriteDataInfo();
        writeDataInfo.mDataType = BleConfigurationAirDataSequence.WriteAirDataType.SONY_FIRM;
        writeDataInfo.mConditionDataInfo = aConditionDataInfo;

        // The battery check applies only to device types that require it. Below the M1 level the
        // watch is told the data cannot be updated (reason 1), nothing is written and the sequence
        // ends as failed.
        if (this.mDeviceType.isNeedCheckBatteryLevelBeforeUpdate() && sonyBatteryLevel < this.mDeviceType
                .getBatteryM1Level()) {
            this.mGattClientService.notifyAirDataCannotUpdated(this.mWatchInfo.getDevice(), writeDataInfo
                    .mDataType.getGlobalType(), 1);
            this.finish(false);
            return;
        }

        // setVersion writes into this copy, so the array returned by getVersionInformation keeps
        // the version the watch reported. Only the copy carries the new application version.
        byte[] versionInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo
                .getVersionInformation().length);
        // mSonyFirmVersion and mSonyFirmSetting must already be set, as they are dereferenced
        // here.
        RemoteCasioWatchFeaturesService.VersionInformation.SONY_FIRM.setVersion(versionInformation, this
                .mSonyFirmVersion.getAppVersion());
        writeDataInfo.mVersionInformation = versionInformation;
        writeDataInfo.mTotalDataLength = this.mSonyFirmSetting.getDataLength();
        writeDataInfo.mAcceptor1 = this.mSonyFirmSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = this.mSonyFirmSetting.getAcceptor2();
        // Sony firmware carries no payload in this write. Only the length and the acceptors
        // describe it.
        writeDataInfo.mData = null;

        this.writeData(writeDataInfo, new BleConfigurationAirDataSequence.IOnWriteCallback() {

            public void onWrite(BleConfigurationAirDataSequence.WriteState aWriteState) {
                BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-1-6",
                        writeDataInfo.mDataType.getGlobalType(), "writeData#writeSonyFirm() state=" + aWriteState);

                // The remote value cache is copied into the watch info and published before the
                // sequence moves on, so later steps see the values written.
                if (aWriteState == BleConfigurationAirDataSequence.WriteState.COMPLETED) {
                    // Update watch information cache.
                    BleConfigurationAirDataSequence.this.mWatchInfo.setRemoteValueCache(BleConfigurationAirDataSequence
                            .this.mConnectWatchClient.getRemoteValueCache());
                    BleConfigurationAirDataSequence.this.mGattClientService.updateWatchInfo(BleConfigurationAirDataSequence
                            .this.mWatchInfo);
                }

                // Only COMPLETED continues the sequence. Every other reported state ends it as
                // failed.
                if (aWriteState == BleConfigurationAirDataSequence.WriteState.COMPLETED) {
                    BleConfigurationAirDataSequence.this.nextFromSonyFirm(null);
                } else {
                    BleConfigurationAirDataSequence.this.finish(false);
                }
            }

        });
    }

    /**
     * All or nothing: the fields are set only when version, setting and data all load. Otherwise
     * they keep their earlier values, null until a load succeeds. isUsePreset of the loaded
     * version picks the directory for the setting and the data.
     */
    private void loadCasioFirmFiles() {
        final GattClientService gattClientService = this.mGattClientService;
        final CasioLibUtil.DeviceType type = this.mDeviceType;

        // Load version.
        CasioFirmVersion version = CasioFirmVersion.load(gattClientService, type);
        if (version == null) {
            return;
        }

        // Load setting.
        CasioFirmSetting setting = CasioFirmSetting.load(gattClientService, version.isUsePreset(), type);
        if (setting == null) {
            return;
        }

        // Load data.
        final File familyDir = AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getLocalDir(gattClientService, version
                .isUsePreset(), type);
        BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, null, null, "loadCasioFirmFiles() " +
                "usePreset=" + version
                .isUsePreset() + ", path=" + familyDir.getPath() + "/" + setting.getFileName());
        CasioFirmData data = CasioFirmData.load(gattClientService, version.isUsePreset(), type, setting
                .getFileName());
        if (data == null) {
            return;
        }

        // Save.
        this.mCasioFirmVersion = version;
        this.mCasioFirmSetting = setting;
        this.mCasioFirmData = data;
    }

    /**
     * The order matters: missing files, then the force flag, then the enable flag, then the
     * versions. A forced update therefore ignores both the enable flag and the version numbers.
     * mCasioFirmData is not checked because the loader sets all three fields together.
     */
    private boolean checkUpdateCasioFirm(BleConfigurationAirDataSequence.ConditionDataInfo aConditionDataInfo) {
        if (this.mCasioFirmVersion == null || this.mCasioFirmSetting == null) {
            BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-1-7", null, "checkUpdateCasioFirm() " +
                    "nothing data.");
            return false;
        }

        // Read from the global config on every call, so a change takes effect on the next check.
        final boolean forceUpdate = CasioLib.getInstance().getConfig()
                .mForceUpdateAirDataTypes.contains(AirData.Type.CASIO_FIRM);

        if (forceUpdate) {
            BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-1-7", null, "checkUpdateCasioFirm() " +
                    "setting is force update.");
            return true;
        }

        if (!this.mCasioFirmSetting.isEnable()) {
            BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-1-7", null, "checkUpdateCasioFirm() " +
                    "setting is disable.");
            return false;
        }

        int watchVersion = RemoteCasioWatchFeaturesService.VersionInformation.CASIO_FIRM.getVersion
                (aConditionDataInfo.getVersionInformation());
        int appVersion = this.mCasioFirmVersion.getAppVersion();
        BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-1-7", AirData.Type.CASIO_FIRM, "checkUpdateCasioFirm() ver watch=" + watchVersion + ", app="
                + appVersion);

        // A watch version of 0 or less, or a negative app version, is treated as unknown and never
        // triggers an update.
        if (watchVersion <= 0 || appVersion < 0) {
            BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-1-7", AirData.Type.CASIO_FIRM, "checkUpdateCasioFirm() invalid version data.");
            return false;
        }

        // Check version.
        if (watchVersion >= appVersion) {
            BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-1-7", AirData.Type.CASIO_FIRM, "checkUpdateCasioFirm() no update.");
            return false;
        }

        return true;
    }

    /**
     * Requires loadCasioFirmFiles to have set version, setting and data. Each is dereferenced
     * without a null check.
     */
    private void writeCasioFirm(BleConfigurationAirDataSequence.ConditionDataInfo aConditionDataInfo) {
        final BleConfigurationAirDataSequence.WriteDataInfo writeDataInfo = new BleConfigurationAirDataSequence
                .WriteDataInfo();
        writeDataInfo.mDataType = BleConfigurationAirDataSequence.WriteAirDataType.CASIO_FIRM;
        writeDataInfo.mConditionDataInfo = aConditionDataInfo;

        byte[] versionInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo
                .getVersionInformation().length);
        RemoteCasioWatchFeaturesService.VersionInformation.CASIO_FIRM.setVersion(versionInformation, this
                .mCasioFirmVersion.getAppVersion());
        writeDataInfo.mVersionInformation = versionInformation;
        writeDataInfo.mTotalDataLength = this.mCasioFirmSetting.getDataLength();
        writeDataInfo.mAcceptor1 = this.mCasioFirmSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = this.mCasioFirmSetting.getAcceptor2();
        writeDataInfo.mData = this.mCasioFirmData.getData();

        this.writeData(writeDataInfo, new BleConfigurationAirDataSequence.IOnWriteCallback() {

            public void onWrite(BleConfigurationAirDataSequence.WriteState aWriteState) {
                BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-1-7",
                        writeDataInfo.mDataType.getGlobalType(), "writeData#writeCasioFirm() state=" + aWriteState);

                if (aWriteState == BleConfigurationAirDataSequence.WriteState.COMPLETED) {
                    // Update watch information cache.
                    BleConfigurationAirDataSequence.this.mWatchInfo.setRemoteValueCache(BleConfigurationAirDataSequence
                            .this.mConnectWatchClient.getRemoteValueCache());
                    BleConfigurationAirDataSequence.this.mGattClientService.updateWatchInfo(BleConfigurationAirDataSequence
                            .this.mWatchInfo);
                }

                if (aWriteState == BleConfigurationAirDataSequence.WriteState.COMPLETED) {
                    BleConfigurationAirDataSequence.this.nextFromCasioFirm(null);
                } else {
                    BleConfigurationAirDataSequence.this.finish(false);
                }
            }

        });
    }

    /**
     * All or nothing, like loadCasioFirmFiles: the three BLE fields are assigned together only
     * after every load succeeds.
     */
    private void loadBleFirmFiles() {
        final GattClientService gattClientService = this.mGattClientService;
        final CasioLibUtil.DeviceType type = this.mDeviceType;

        // Load version.
        BleFirmVersion version = BleFirmVersion.load(gattClientService, type);
        if (version == null) {
            return;
        }

        // Load setting.
        BleFirmSetting setting = BleFirmSetting.load(gattClientService, version.isUsePreset(), type);
        if (setting == null) {
            return;
        }

        // Load data.
        final File familyDir = AirDataConfig.BleFirmwareDataFiles.BleFirm.getLocalDir(gattClientService, version
                .isUsePreset(), type);
        BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, null, null, "loadBleFirmFiles() " +
                "usePreset=" + version
                .isUsePreset() + ", path=" + familyDir.getPath() + "/" + setting.getFileName());
        BleFirmData data = BleFirmData.load(gattClientService, version.isUsePreset(), type, setting.getFileName());
        if (data == null) {
            return;
        }

        // Save.
        this.mBleFirmVersion = version;
        this.mBleFirmSetting = setting;
        this.mBleFirmData = data;
    }

    private boolean checkUpdateBleFirm(BleConfigurationAirDataSequence.ConditionDataInfo aConditionDataInfo, boolean aIsBeforeWatchSoft) {
        if (this.mBleFirmVersion == null || this.mBleFirmSetting == null) {
            BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-2", null, "checkUpdateBleFirm() " +
                    "nothing data.");
            return false;
        }

        final boolean forceUpdate = CasioLib.getInstance().getConfig()
                .mForceUpdateAirDataTypes.contains(AirData.Type.BLE_FIRM);

        if (forceUpdate) {
            BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-2", null, "checkUpdateBleFirm() " +
                    "setting is force update.");
            return true;
        }

        // The BLE firmware is checked in two phases, and the setting's flag selects which phase it
        // belongs to. The result is false in the other phase, so the same firmware is never chosen
        // twice.
        if (this.mBleFirmSetting.isWriteBeforeWatchSoft() != aIsBeforeWatchSoft) {
            BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-2", null, "checkUpdateBleFirm() " +
                    "isBeforeWatchSoft setting=" + this.mBleFirmSetting.isWriteBeforeWatchSoft() + ", arg=" + aIsBeforeWatchSoft);
            return false;
        }

        // In the before-watch-soft phase the version comparison is skipped entirely, so only the
        // enable flag below can reject the update.
        if (!aIsBeforeWatchSoft) {
            int watchVersion = RemoteCasioWatchFeaturesService.VersionInformation.BLE_FIRM_VER.getVersion
                    (aConditionDataInfo.getVersionInformation());
            int appVersion = this.mBleFirmVersion.getAppVersion();
            BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-2", AirData.Type
                    .BLE_FIRM, "checkUpdateBleFirm() ver watch=" + watchVersion + ", " + "app=" + appVersion);

            if (watchVersion <= 0 || appVersion < 0) {
                BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-2", AirData.Type
                        .BLE_FIRM, "checkUpdateBleFirm() invalid version data.");
                return false;
            }

            // Check version.
            if (watchVersion >= appVersion) {
                BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-2", AirData.Type
                        .BLE_FIRM, "checkUpdateBleFirm() no update.");
                return false;
            }
        }

        // The enable flag is checked after the version, unlike the Casio firmware check, but a
        // forced update has already returned.
        if (!this.mBleFirmSetting.isEnable()) {
            BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-2", null, "checkUpdateBleFirm() " +
                    "setting is disable.");
            return false;
        }

        BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-2", AirData.Type.BLE_FIRM, "checkUpdateBleFirm() return true.");
        return true;
    }

    /**
     * Requires loadBleFirmFiles to have set version, setting and data. Each is dereferenced
     * without a null check.
     */
    private void writeBleFirm(BleConfigurationAirDataSequence.ConditionDataInfo aConditionDataInfo, final BleConfigurationAirDataSequence.IOnWriteCallback aCallback) {
        final BleConfigurationAirDataSequence.WriteDataInfo writeDataInfo = new BleConfigurationAirDataSequence
                .WriteDataInfo();
        writeDataInfo.mDataType = BleConfigurationAirDataSequence.WriteAirDataType.BLE_FIRM;
        writeDataInfo.mConditionDataInfo = aConditionDataInfo;

        byte[] versionInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo
                .getVersionInformation().length);
        RemoteCasioWatchFeaturesService.VersionInformation.BLE_FIRM_VER.setVersion(versionInformation, this
                .mBleFirmVersion.getAppVersion());
        writeDataInfo.mVersionInformation = versionInformation;
        writeDataInfo.mTotalDataLength = this.mBleFirmSetting.getDataLength();
        writeDataInfo.mAcceptor1 = this.mBleFirmSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = this.mBleFirmSetting.getAcceptor2();
        writeDataInfo.mData = this.mBleFirmData.getData();

        this.writeData(writeDataInfo, new BleConfigurationAirDataSequence.IOnWriteCallback() {

            public void onWrite(BleConfigurationAirDataSequence.WriteState aWriteState) {
                BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-2",
                        writeDataInfo.mDataType.getGlobalType(), "writeData#writeBleFirm() state=" + aWriteState);

                if (aWriteState == BleConfigurationAirDataSequence.WriteState.COMPLETED) {
                    // Update watch information cache.
                    BleConfigurationAirDataSequence.this.mWatchInfo.setRemoteValueCache(BleConfigurationAirDataSequence
                            .this.mConnectWatchClient.getRemoteValueCache());
                    BleConfigurationAirDataSequence.this.mGattClientService.updateWatchInfo(BleConfigurationAirDataSequence
                            .this.mWatchInfo);
                }

                // The caller decides what follows the BLE firmware write. The watch info is
                // already refreshed by the time it is called back.
                aCallback.onWrite(aWriteState);
            }

        });
    }

    /**
     * Only version and setting are kept here. Nordic data files are loaded per data type while
     * checking for updates.
     */
    private void loadNordicBleFirmFiles() {
        final GattClientService gattClientService = this.mGattClientService;
        final CasioLibUtil.DeviceType type = this.mDeviceType;

        // Load version.
        NordicBleFirmVersion version = NordicBleFirmVersion.load(gattClientService, type);
        NordicBleFirmSetting setting = null;

        if (version != null) {
            // Load setting.
            setting = NordicBleFirmSetting.load(gattClientService, version.isUsePreset(), type);
        }

        if (version == null || setting == null) {
            return;
        }

        // Save.
        this.mNordicBleFirmVersion = version;
        this.mNordicBleFirmSetting = setting;
    }

    /**
     * Returns the first Nordic BLE firmware data type that needs an update, or null if none does.
     */
    private NordicBleFirmVersion.DataType checkUpdateNordicBleFirm(BleConfigurationAirDataSequence.ConditionDataInfo aConditionDataInfo) {
        if (this.checkUpdateNordicBleFirm(aConditionDataInfo, NordicBleFirmVersion.DataType.SOFT_DEVICE)) {
            return NordicBleFirmVersion.DataType.SOFT_DEVICE;
        }

        if (this.checkUpdateNordicBleFirm(aConditionDataInfo, NordicBleFirmVersion.DataType.BOOTLOADER)) {
            return NordicBleFirmVersion.DataType.BOOTLOADER;
        }

        if (this.checkUpdateNordicBleFirm(aConditionDataInfo, NordicBleFirmVersion.DataType.APPLICATION)) {
            return NordicBleFirmVersion.DataType.APPLICATION;
        }

        return null;
    }

    /**
     * Decides one Nordic data type. A forced update skips the enable flag and both version checks,
     * but the data file must still load, and for SOFT_DEVICE the OLDAP setting and OLDAP file must
     * load too, or the result is false.
     */
    private boolean checkUpdateNordicBleFirm(BleConfigurationAirDataSequence.ConditionDataInfo aConditionDataInfo, NordicBleFirmVersion
            .DataType aNordicBleFirmDataType) {
        BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-3", null, "checkUpdateNordicBleFirm() " +
                "dataType=" + aNordicBleFirmDataType);

        if (this.mNordicBleFirmVersion == null || this.mNordicBleFirmSetting == null) {
            BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-3", null, "checkUpdateNordicBleFirm() " +
                    "nothing data.");
            return false;
        }

        boolean forceUpdate;
        NordicBleFirmSetting.DataType settingDataType;
        RemoteCasioWatchFeaturesService.VersionInformation versionInformation;
        boolean isEnable;
        {
            forceUpdate = CasioLib.getInstance().getConfig()
                    .mForceUpdateAirDataTypes.contains(AirData.Type.NORDIC_BLE_FIRM);
            settingDataType = aNordicBleFirmDataType.getSettingDataType();
            versionInformation = aNordicBleFirmDataType.getVersionInformation();
            // The enable flag is kept per setting data type, so each Nordic part can be switched
            // on or off separately.
            isEnable = this.mNordicBleFirmSetting.isEnable(settingDataType);

            BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-3", null, "checkUpdateNordicBleFirm() " +
                    "forceUpdate=" + forceUpdate + ", settingEnable=" + isEnable);

            if (!forceUpdate && !isEnable) {
                return false;
            }
        }

        {
            // The watch version for this part is read from its own field of the version block sent
            // by the watch.
            int watchVersion = versionInformation.getVersion(aConditionDataInfo.getVersionInformation());
            int appVersion = this.mNordicBleFirmVersion.getVersion(aNordicBleFirmDataType);
            BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-3", null, "checkUpdateNordicBleFirm() " +
                    "ver watch=" + watchVersion + ", app=" + appVersion);

            // When forced, a zero or negative watch version or a negative app version does not
            // block the update.
            if (!forceUpdate && (watchVersion <= 0 || appVersion < 0)) {
                BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-3", null, "checkUpdateNordicBleFirm" +
                        "() invalid version data.");
                return false;
            }

            // Check version.
            if (!forceUpdate && watchVersion >= appVersion) {
                BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-3", null, "checkUpdateNordicBleFirm" +
                        "() no update.");
                return false;
            }
        }

        // Load data.
        {
            final File familyDir = AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.getLocalDir
                    (this.mGattClientService, this.mNordicBleFirmVersion.isUsePreset(), this.mDeviceType);
            BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, null, null, "checkUpdateNordicBleFirm() " +
                    "usePreset=" + this.mNordicBleFirmVersion.isUsePreset() + ", path=" + familyDir.getPath
                    () + "/" + this.mNordicBleFirmSetting.getFileName(settingDataType));

            // The loaded data is used only to prove the file exists and is discarded. The write
            // loads it again.
            NordicBleFirmData data = NordicBleFirmData.load(this.mGattClientService, this
                    .mNordicBleFirmVersion.isUsePreset(), this.mDeviceType, this.mNordicBleFirmSetting
                    .getFileName(settingDataType));

            if (data == null) {
                BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-3", null, "checkUpdateNordicBleFirm" +
                        "() data is null.");
                return false;
            }
        }

        // A SOFT_DEVICE update also needs OLDAP data chosen by the watch's BLE_ADDITIONAL_INFO2
        // version. A missing setting or file blocks the update even when it is forced.
        if (aNordicBleFirmDataType == NordicBleFirmVersion.DataType.SOFT_DEVICE) {
            // Check OLDAP setting.
            NordicBleFirmOldapSetting setting = NordicBleFirmOldapSetting.load(this.mGattClientService, this
                    .mNordicBleFirmVersion.isUsePreset(), this.mDeviceType);
            if (setting == null) {
                BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-3", null, "checkUpdateNordicBleFirm" +
                        "() setting is null.");
                return false;
            }

            int venderOldapVersion = RemoteCasioWatchFeaturesService.VersionInformation.BLE_ADDITIONAL_INFO2.getVersion(aConditionDataInfo
                    .getVersionInformation());
            if (!forceUpdate && !setting.isEnable(venderOldapVersion)) {
                BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-3", null, "checkUpdateNordicBleFirm" +
                        "() setting is disable.");
            }

            // Check OLDAP data.
            NordicBleFirmData data = NordicBleFirmData.load(this.mGattClientService, this
                    .mNordicBleFirmVersion.isUsePreset(), this.mDeviceType, setting.getFileName
                    (venderOldapVersion));
            if (data == null) {
                BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-3", null, "checkUpdateNordicBleFirm" +
                        "() oldap data is null.");
                return false;
            }
        }

        BleConfigurationAirDataSequence.logAirUpdate(BleConfigurationAirDataSequence.LogKind.DEBUG, "2-3", AirData.Type
                .NORDIC_BLE_FIRM, "checkUpdateNordicBleFirm() return true.");
        return true;
    }

    /**
     * Filled by each write method and handed to writeData. mVersionInformation is the watch's
     * version block with the new app version already set.
     */
    private static class WriteDataInfo {

        // Write data type.
        public WriteAirDataType mDataType;

        // Condition data received from the watch.
        public BleConfigurationAirDataSequence.ConditionDataInfo mConditionDataInfo;

        // Total write data length.
        public long mTotalDataLength;

        // Data info acquisition source.
        public int mAcceptor1;

        // Data info acquisition destination.
        public int mAcceptor2;

        // Version information (Remote CWF) with the updated version set.
        public byte[] mVersionInformation;

        // Firmware data; null for Sony FIRM.
        public byte[] mData;

    }

    private enum WriteState {

        /**
         * Write is executing not yet completed.
         */
        WRITING,

        /**
         * Write is completed.
         */
        COMPLETED,

        /**
         * Write is stopped.
         */
        CANCEL_NORMAL,

        CANCEL_ABNORMAL,

    }

}
