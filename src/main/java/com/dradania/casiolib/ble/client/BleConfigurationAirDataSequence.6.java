package com.dradania.casiolib.ble.client;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.airdata.dstinfo.DstIdSetting;
import com.dradania.casiolib.airdata.dstinfo.DstIdVersion;
import com.dradania.casiolib.airdata.dstinfo.DstRules;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftData;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftSetting;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftVersion;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftData;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftSetting;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftVersion;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;

import java.io.File;
import java.util.Arrays;

/**
 * Decides whether DST info, watch soft and SOTB watch soft should be written to the connected
 * watch, and writes them. Each write either continues to the next step or ends with finish(false).
 */
public class BleConfigurationAirDataSequence {
    static final boolean DEBUG = false;

    private interface IOnWriteCallback {
        void onWrite(WriteState aState);
    }

    private enum LogKind {
        DEBUG,
        WARNING,
    }

    private enum WriteState {
        WRITING,
        COMPLETED,
        CANCEL_NORMAL,
        CANCEL_ABNORMAL,
    }

    /**
     * Everything one write needs: the type, the version block to send, the declared total length,
     * the two acceptor values and the payload.
     */
    private static class WriteDataInfo {
        public WriteAirDataType mDataType;
        public ConditionDataInfo mConditionDataInfo;
        public byte[] mVersionInformation;
        public long mTotalDataLength;
        public int mAcceptor1;
        public int mAcceptor2;
        public byte[] mData;
    }

    private final AirData mAirData = CasioLib.getInstance().getAirData();
    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    private final WatchInfo mWatchInfo;
    private final CasioLibUtil.DeviceType mDeviceType;
    private final int mKindsOfConnection;

    private DstIdVersion mDstIdVersion = null;
    private DstIdSetting mDstIdSetting = null;
    private DstIdData mDstIdData = null;

    private WatchSoftVersion mWatchSoftVersion = null;
    private WatchSoftSetting mWatchSoftSetting = null;
    private WatchSoftData mWatchSoftData = null;

    private SotbWatchSoftVersion mSotbWatchSoftVersion = null;
    private SotbWatchSoftSetting mSotbWatchSoftSetting = null;

    /**
     * Returns true only when DST data is loaded and either forced, or enabled and newer than the
     * watch's copy.
     */
    private boolean checkUpdateDstData(ConditionDataInfo aConditionDataInfo) {
        if ((mDstIdVersion == null) || (mDstIdSetting == null)) {
            logAirUpdate(LogKind.DEBUG, "2-1-2", AirData.Type.DST_INFO, "checkUpdateDstData() nothing data.");
            return false;
        }

        // Forcing skips the enable flag and all version checks. It cannot override missing version
        // or setting data, which is checked first.
        if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.DST_INFO)) {
            logAirUpdate(LogKind.DEBUG, "2-1-2", AirData.Type.DST_INFO, "checkUpdateDstData() setting is force update.");
            return true;
        }

        if (mDstIdSetting.isEnable() == false) {
            logAirUpdate(LogKind.DEBUG, "2-1-2", AirData.Type.DST_INFO, "checkUpdateDstData() setting is disable.");
            return false;
        }

        if ((mDeviceType == CasioLibUtil.DeviceType.GD_B500) ||
                (mDeviceType == CasioLibUtil.DeviceType.WS_B1000) ||
                (mDeviceType == CasioLibUtil.DeviceType.GMD_B300) ||
                (mDeviceType == CasioLibUtil.DeviceType.F_B100W)) {
            int rewritableVersion = RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_WATCH_SOFT.getVersion(aConditionDataInfo.getVersionInformation());
            int protectVersion = RemoteCasioWatchFeaturesService.VersionInformation.PROTECT_WATCH_SOFT.getVersion(aConditionDataInfo.getVersionInformation());

            // For these four device types, a watch reporting rewritable and protect versions both
            // equal to 1 never gets a DST update, even when its versions are behind.
            if ((rewritableVersion == 1) && (protectVersion == 1)) {
                {
                    StringBuilder log = new StringBuilder();
                    log.append("checkUpdateDstData() return false. ");
                    log.append("deviceType=").append(mDeviceType);
                    log.append(", protectVersion=").append(protectVersion);
                    log.append(", watchVer=").append(rewritableVersion);
                    logAirUpdate(LogKind.DEBUG, "2-1-2", AirData.Type.DST_INFO, log.toString());
                }
                return false;
            }
        }

        // When set, the DST ID versions are neither validated nor compared. Only the DST version
        // decides.
        boolean noCheckDstId = mDeviceType.isNoCheckAirDataVersionDstId();

        int watchDstVersion = RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.getVersion(aConditionDataInfo.getVersionInformation());
        int appDstVersion = mAirData.getDstInfo().getDstVersion().getWatchVersion();

        int watchDstIdVersion = RemoteCasioWatchFeaturesService.VersionInformation.DST_ID.getVersion(aConditionDataInfo.getVersionInformation());
        int appDstIdVersion = mDstIdVersion.getAppVersion();

        {
            StringBuilder log = new StringBuilder();
            log.append("checkUpdateDstData() ");
            log.append("checkDstId=").append(!noCheckDstId);
            log.append(", dst-ver watch=").append(watchDstVersion).append(", app=").append(appDstVersion);
            log.append(", dst-id watch=").append(watchDstIdVersion).append(", app=").append(appDstIdVersion);
            logAirUpdate(LogKind.DEBUG, "2-1-2", AirData.Type.DST_INFO, log.toString());
        }

        // A negative version on either side counts as invalid and blocks the update rather than
        // forcing it.
        if ((watchDstVersion < 0) || (appDstVersion < 0) ||
                (!noCheckDstId && ((watchDstIdVersion < 0) || (appDstIdVersion < 0)))) {
            logAirUpdate(LogKind.DEBUG, "2-1-2", AirData.Type.DST_INFO, "checkUpdateDstData() invalid version data.");
            return false;
        }

        // An update is needed when the watch is behind on either version. Watch DST 4 with app 4
        // and watch ID 2 with app 3 updates, unless ID checking is off.
        if ((watchDstVersion >= appDstVersion) &&
                (noCheckDstId || ((watchDstIdVersion >= appDstIdVersion)))) {
            logAirUpdate(LogKind.DEBUG, "2-1-2", AirData.Type.DST_INFO, "checkUpdateDstData() no update.");
            return false;
        }

        return true;
    }

    private void writeDstData(ConditionDataInfo aConditionDataInfo) {
        // The level is narrowed to a signed byte, and the check below compares that signed value.
        // A reported level of 200 becomes -56.
        byte batteryLevel = (byte) aConditionDataInfo.getBatteryLevel();
        logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.DST_INFO, "writeDstData() battery level=" + CasioLibUtil.toHexString(batteryLevel));

        WriteDataInfo writeDataInfo = new WriteDataInfo();
        writeDataInfo.mDataType = WriteAirDataType.DST_INFO;
        writeDataInfo.mConditionDataInfo = aConditionDataInfo;

        // The battery check runs before any file is read or data built. A low level is reported
        // with code 1, and the sequence ends as failed.
        if (mDeviceType.isNeedCheckBatteryLevelBeforeUpdate() && (batteryLevel < mDeviceType.getBatteryM1Level())) {
            mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(),
                    writeDataInfo.mDataType.getGlobalType(),
                    1);

            finish(false);
            return;
        }

        {
            // setVersion below writes into this copy. The array returned by
            // getVersionInformation() is not changed here.
            byte[] versionInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo.getVersionInformation().length);

            if (true) {
                // The version block sent with the data carries the app's DST version and DST ID
                // version in place of the watch's values.
                RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.setVersion(versionInformation, mAirData.getDstInfo().getDstVersion().getWatchVersion());
                RemoteCasioWatchFeaturesService.VersionInformation.DST_ID.setVersion(versionInformation, mDstIdVersion.getAppVersion());
            }

            writeDataInfo.mVersionInformation = versionInformation;

            // The declared total is the 512-byte rule area plus the length from the DST ID
            // setting. For example, a setting length of 1000 gives 1512. The byte array built
            // below is sized from the loaded DST ID data instead.
            writeDataInfo.mTotalDataLength = 512 + mDstIdSetting.getDataLength();
        }
        writeDataInfo.mAcceptor1 = mDstIdSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mDstIdSetting.getAcceptor2();

        // The first 512 bytes hold the DST rules (padded with 0xFF), the DST ID data follows.
        byte[] dstData = mDstIdData.getData();
        byte[] allData = new byte[512 + dstData.length];
        Arrays.fill(allData, 0, 512, (byte) 0xFF);

        DstRules dstRules = DstRules.loadDstRules(mGattClientService, AirDataConfig.DstInfoFiles.DstRule.RULE_2);
        // An empty rule set ends the sequence as failed before anything is written.
        if (dstRules.getSize() == 0) {
            logAirUpdate(LogKind.WARNING, null, null, "failed load dst_rule_2 file.");

            finish(false);
            return;
        }

        int idx = 0;
        // Rules are packed back to back from offset 0. Bytes after the last rule keep the 0xFF
        // fill.
        for (int i = 0; i < dstRules.getSize(); i++) {
            byte[] data = dstRules.getData(i);

            System.arraycopy(data, 0, allData, idx, data.length);
            idx += data.length;
        }
        // The DST ID data is copied after the rules, so from offset 512 onward it always holds the
        // ID data. Any rule bytes that ran past 512 are overwritten here.
        System.arraycopy(dstData, 0, allData, 512, dstData.length);

        writeDataInfo.mData = allData;

        writeData(writeDataInfo, new IOnWriteCallback() {
            public void onWrite(WriteState aState) {
                logAirUpdate(LogKind.DEBUG, "2-1-2", writeDataInfo.mDataType.getGlobalType(), "writeData#writeDstData() state=" + aState);

                // On completion, the client's remote value cache is stored into the watch info and
                // saved before the next step starts.
                if (aState == WriteState.COMPLETED) {
                    mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                    mGattClientService.updateWatchInfo(mWatchInfo);
                }

                // Every state other than COMPLETED ends the whole sequence as failed.
                if (aState == WriteState.COMPLETED) {
                    nextFromDstData(null);
                } else {
                    finish(false);
                }
            }
        });
    }

    /**
     * The fields are assigned only when version, setting and data all load. Any failure returns
     * early and leaves the fields as they were.
     */
    private void loadWatchSoftFiles(ConditionDataInfo aConditionDataInfo) {
        int protectVersion = RemoteCasioWatchFeaturesService.VersionInformation.PROTECT_WATCH_SOFT.getVersion(aConditionDataInfo.getVersionInformation());

        // The protect version reported by the watch selects which set of files is loaded.
        WatchSoftVersion version = WatchSoftVersion.load(mGattClientService, mDeviceType, protectVersion);
        logAirUpdate(LogKind.DEBUG, null, null, "loadWatchSoftFiles() version=" + version);
        if (version == null) {
            return;
        }

        WatchSoftSetting setting = WatchSoftSetting.load(mGattClientService, version.isUsePreset(), mDeviceType, protectVersion);
        logAirUpdate(LogKind.DEBUG, null, null, "loadWatchSoftFiles() setting=" + setting);
        if (setting == null) {
            return;
        }

        {
            File file = AirDataConfig.WatchSoftFiles.WatchSoft.getLocalDir(mGattClientService, version.isUsePreset(), mDeviceType, protectVersion);
            StringBuilder log = new StringBuilder();
            log.append("loadWatchSoftFiles() usePreset=").append(version.isUsePreset());
            log.append(", path=").append(file.getPath()).append("/").append(setting.getFileName());
            log.append(", protectVersion=").append(protectVersion);
            logAirUpdate(LogKind.DEBUG, null, null, log.toString());
        }

        WatchSoftData data = WatchSoftData.load(mGattClientService, version.isUsePreset(), mDeviceType, setting.getFileName(), protectVersion);
        logAirUpdate(LogKind.DEBUG, null, null, "loadWatchSoftFiles() data=" + data);
        if (data == null) {
            return;
        }

        mWatchSoftVersion = version;
        mWatchSoftSetting = setting;
        mWatchSoftData = data;
    }

    private boolean checkUpdateWatchSoft(ConditionDataInfo aConditionDataInfo) {
        if ((mWatchSoftVersion == null) || (mWatchSoftSetting == null)) {
            logAirUpdate(LogKind.DEBUG, "2-1-3", null, "checkUpdateWatchSoft() nothing data.");
            return false;
        }

        if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.WATCH_SOFT)) {
            // When the connection kind is 5, the force flag is ignored and the normal enable and
            // version checks decide.
            if (mKindsOfConnection != 5) {
                logAirUpdate(LogKind.DEBUG, "2-1-3", null, "checkUpdateWatchSoft() setting is force update.");
                return true;
            }
            logAirUpdate(LogKind.DEBUG, "2-1-3", null, "checkUpdateWatchSoft() setting is force update, kind-of-connection is reconnect return setting.");

        }

        if (mWatchSoftSetting.isEnable() == false) {
            logAirUpdate(LogKind.DEBUG, "2-1-3", null, "checkUpdateWatchSoft() setting is disable.");
            return false;
        }

        int protectVersion = RemoteCasioWatchFeaturesService.VersionInformation.PROTECT_WATCH_SOFT.getVersion(aConditionDataInfo.getVersionInformation());

        int watchVersion = RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_WATCH_SOFT.getVersion(aConditionDataInfo.getVersionInformation());
        int appVersion = mWatchSoftVersion.getAppVersion();

        {
            // The assets version is only logged and does not affect the decision.
            String assetsVersion = AirDataConfig.WatchSoftFiles.WatchSoft.getAssetsVersion(mGattClientService, true, mDeviceType);

            StringBuilder log = new StringBuilder();
            log.append("checkUpdateWatchSoft() ");
            log.append("protect-ver=").append(protectVersion);
            log.append(", ver watch=").append(watchVersion).append(", app=").append(appVersion);
            log.append(", assets=").append(assetsVersion);
            logAirUpdate(LogKind.DEBUG, "2-1-3", null, log.toString());
        }

        // A watch version of 0 is invalid, while an app version of 0 is accepted. Only a strictly
        // higher app version triggers an update.
        if ((watchVersion <= 0) || (appVersion < 0)) {
            logAirUpdate(LogKind.DEBUG, "2-1-3", null, "checkUpdateWatchSoft() invalid version data.");
            return false;
        }

        if (watchVersion >= appVersion) {
            logAirUpdate(LogKind.DEBUG, "2-1-3", null, "checkUpdateWatchSoft() no update.");
            return false;
        }

        return true;
    }

    private void writeWatchSoft(ConditionDataInfo aConditionDataInfo) {

        WriteDataInfo writeDataInfo = new WriteDataInfo();
        writeDataInfo.mDataType = WriteAirDataType.WATCH_SOFT;
        writeDataInfo.mConditionDataInfo = aConditionDataInfo;

        {
            byte[] versionInformation = Arrays.copyOf(aConditionDataInfo.getVersionInformation(), aConditionDataInfo.getVersionInformation().length);

            if (true) {
                // Only the rewritable watch soft version is replaced. The other fields are sent as
                // the watch reported them.
                RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_WATCH_SOFT.setVersion(versionInformation, mWatchSoftVersion.getAppVersion());
            }

            writeDataInfo.mVersionInformation = versionInformation;

            // The total length comes from the setting, not from the length of the loaded data.
            writeDataInfo.mTotalDataLength = mWatchSoftSetting.getDataLength();
        }
        writeDataInfo.mAcceptor1 = mWatchSoftSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mWatchSoftSetting.getAcceptor2();

        writeDataInfo.mData = mWatchSoftData.getData();

        writeData(writeDataInfo, new IOnWriteCallback() {
            public void onWrite(WriteState aState) {
                logAirUpdate(LogKind.DEBUG, "2-1-3", writeDataInfo.mDataType.getGlobalType(), "writeData#writeWatchSoft() state=" + aState);

                if (aState == WriteState.COMPLETED) {
                    mWatchInfo.setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                    mGattClientService.updateWatchInfo(mWatchInfo);
                }

                if (aState == WriteState.COMPLETED) {
                    nextFromWatchSoft(null);
                } else {
                    finish(false);
                }
            }
        });
    }

    /**
     * Both fields are set together, and only when version and setting both load.
     */
    private void loadSotbWatchSoftFiles() {
        SotbWatchSoftVersion version = SotbWatchSoftVersion.load(mGattClientService, mDeviceType);
        if (version == null) {
            return;
        }
        {
            File file = AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.SETTING.getLocalFile(mGattClientService, version.isUsePreset(), mDeviceType);
            logAirUpdate(LogKind.DEBUG, null, null, "loadSotbWatchSoftFiles() usePreset=" + version.isUsePreset() + ", path=" + file.getPath());
        }

        SotbWatchSoftSetting setting = SotbWatchSoftSetting.load(mGattClientService, version.isUsePreset(), mDeviceType);
        if (setting == null) {
            return;
        }

        mSotbWatchSoftVersion = version;
        mSotbWatchSoftSetting = setting;
    }

    /**
     * Only area numbers 0 and 1 are known. Any other value, or a null file name from the setting,
     * returns null.
     */
    private byte[] loadSotbWatchSoftData(byte aAreaNumber) {
        SotbWatchSoftVersion version = mSotbWatchSoftVersion;
        SotbWatchSoftSetting setting = mSotbWatchSoftSetting;
        // Returns null when the SOTB version or setting has not been loaded, so callers must
        // handle null.
        if ((version == null) || (setting == null)) {
            logAirUpdate(LogKind.WARNING, null, null, "loadSotbWatchSoftData() version or setting is null.");
            return null;
        }

        String fileName = null;
        if (aAreaNumber == 0) {
            fileName = setting.getFileNameArea0();
        } else if (aAreaNumber == 1) {
            fileName = setting.getFileNameArea1();
        }
        if (fileName == null) {
            logAirUpdate(LogKind.WARNING, null, null, "loadSotbWatchSoftData() unknown area number. num=" + aAreaNumber);
            return null;
        }
        {
            File file = AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getLocalDir(mGattClientService, version.isUsePreset(), mDeviceType);
            logAirUpdate(LogKind.DEBUG, null, null, "loadSotbWatchSoftData() usePreset=" + version.isUsePreset() + ", path=" + file.getPath() + "/" + fileName);
        }

        SotbWatchSoftData data = SotbWatchSoftData.load(mGattClientService, version.isUsePreset(), mDeviceType, fileName);
        if (data == null) {
            logAirUpdate(LogKind.WARNING, null, null, "loadSotbWatchSoftData() load data failed.");
            return null;
        }

        return data.getData();
    }

    private boolean checkUpdateSotbWatchSoft(ConditionDataInfo aConditionDataInfo) {
        if ((mSotbWatchSoftVersion == null) || (mSotbWatchSoftSetting == null)) {
            logAirUpdate(LogKind.DEBUG, "2-1-3", AirData.Type.SOTB_WATCH_SOFT, "checkUpdateSotbWatchSoft() nothing data.");
            return false;
        }

        // Unlike watch soft, the SOTB force flag is honoured for every connection kind.
        if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(AirData.Type.SOTB_WATCH_SOFT)) {
            logAirUpdate(LogKind.DEBUG, "2-1-3", AirData.Type.SOTB_WATCH_SOFT, "checkUpdateSotbWatchSoft() setting is force update.");
            return true;
        }

        if (mSotbWatchSoftSetting.isEnable() == false) {
            logAirUpdate(LogKind.DEBUG, "2-1-3", AirData.Type.SOTB_WATCH_SOFT, "checkUpdateSotbWatchSoft() setting is disable.");
            return false;
        }

        int watchVersion = RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_WATCH_SOFT.getVersion(aConditionDataInfo.getVersionInformation());
        int appVersion = mSotbWatchSoftVersion.getAppVersion();

        logAirUpdate(LogKind.DEBUG, "2-1-3", AirData.Type.SOTB_WATCH_SOFT, "checkUpdateSotbWatchSoft() ver watch=" + watchVersion + ", app=" + appVersion);

        // The rules match checkUpdateWatchSoft: a watch version of 0 or less is invalid, and equal
        // versions mean no update.
        if ((watchVersion <= 0) || (appVersion < 0)) {
            logAirUpdate(LogKind.DEBUG, "2-1-3", AirData.Type.SOTB_WATCH_SOFT, "checkUpdateSotbWatchSoft() invalid version data.");
            return false;
        }

        if (watchVersion >= appVersion) {
            logAirUpdate(LogKind.DEBUG, "2-1-3", AirData.Type.SOTB_WATCH_SOFT, "checkUpdateSotbWatchSoft() no update.");
            return false;
        }

        return true;
    }

}
