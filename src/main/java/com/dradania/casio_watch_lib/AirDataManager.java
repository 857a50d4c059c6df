/*
 * Connects a Flutter method channel to the library's downloadable watch data: its server, interval
 * and auto-update preferences, forced downloads, version listings and fake version overrides.
 * receiveMethod dispatches on the method name, converts string arguments into the nested enums and
 * then into library enums, and calls CasioLibPrefs, FileUploader, AirDataConfig or the version and
 * setting loaders. StartUpdate and StartUpdateAll start a forced asynchronous upload with this
 * singleton as the listener, and onFileUploaded reports the outcome back as an
 * "AirDataManager.DataUpdated" event. Fake versions for DST and leap second data are stored once
 * for all watch models and reloaded at once; the other kinds are stored per device type.
 */
package com.dradania.casio_watch_lib;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.FileUploader;
import com.dradania.casiolib.airdata.IAirDataVersion;
import com.dradania.casiolib.airdata.blefirmware.BleFirmSetting;
import com.dradania.casiolib.airdata.blefirmware.BleFirmVersion;
import com.dradania.casiolib.airdata.dstinfo.DstIdSetting;
import com.dradania.casiolib.airdata.dstinfo.DstIdVersion;
import com.dradania.casiolib.airdata.dstinfo.DstVersion;
import com.dradania.casiolib.airdata.dstinfo.LeapSecondVersion;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmVersion;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmVersion;
import com.dradania.casiolib.airdata.gpsmap.MapSetting;
import com.dradania.casiolib.airdata.gpsmap.MapVersion;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmSetting;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmVersion;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftSetting;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftVersion;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftSetting;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftVersion;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmSetting;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmVersion;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftSetting;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftVersion;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Singleton that answers channel calls and also receives FileUploader completion callbacks, so one
 * instance carries both the request side and the event side of a data update.
 */
class AirDataManager implements FileUploader.IOnFileUploadedListener {

    /**
     * Created on the first getInstance call and never reset in this class, so every caller shares
     * the same mService reference.
     */
    private static AirDataManager instance;
    static AirDataManager getInstance() {
        if(instance == null) instance = new AirDataManager();
        return instance;
    }
    private AirDataManager() {}

    /**
     * The field initializer runs once, when the singleton is constructed, so the manager keeps
     * whatever service Library held at that moment; every preference, load and upload call below
     * passes this reference as its context.
     */
    GattClientService mService = Library.getInstance().mService;

    /**
     * A method name not matched here is answered with notImplemented. Wrong argument
     * types throw ClassCastException. Unknown enum names throw IllegalArgumentException from
     * valueOf.
     */
    void receiveMethod(String method, Object arguments, MethodChannel.Result result) {
        if (method.equals("AirDataServer")) {
            // The stored preference is a boolean, and the answer is the enum constant name, so
            // Dart receives either "AWS_S3" or "Azure".
            AirDataServer value = CasioLibPrefs.isUseAirDataAWSServer(mService) ?
                    AirDataServer.AWS_S3 : AirDataServer.Azure;
            result.success(value.toString());
        }
        else if (method.equals("SetAirDataServer")) {
            // Only the exact string "AWS_S3" stores true; "Azure", any other string, a non-string
            // or null all store false and so select Azure.
            boolean value = AirDataServer.AWS_S3.toString().equals(arguments);
            CasioLibPrefs.setUseAirDataAWSServer(mService, value);
            result.success(null);
        }
        else if (method.equals("UseTestServer")) {
            boolean value = CasioLibPrefs.isUseAirDataTestServer(mService);
            result.success(value);
        }
        else if (method.equals("SetUseTestServer")) {
            // The argument is unboxed from Boolean, so a null argument throws NullPointerException
            // rather than storing false.
            CasioLibPrefs.setUseAirDataTestServer(mService, (Boolean)arguments);
            result.success(null);
        }
        else if (method.equals("EnabledAutoUpdate")) {
            boolean value = CasioLibPrefs.isAirDataAutoDownloadEnabled(mService);
            result.success(value);
        }
        else if (method.equals("SetEnabledAutoUpdate")) {
            CasioLibPrefs.setAirDataAutoDownloadEnabled(mService, (Boolean)arguments);
            result.success(null);
        }
        else if (method.equals("NextAutoUpdateTime")) {
            // The stored next access time is turned into a Calendar by TimeCorrectInfo and then
            // formatted by CasioWatchLibUtil, so Dart receives a string rather than the raw long.
            long time = CasioLibPrefs.getAirDataServerNextAccessTime(mService);
            Calendar deviceCal = TimeCorrectInfo.getDeviceCalendar(time);
            String str = CasioWatchLibUtil.getStringForInvoke(deviceCal);
            result.success(str);
        }
        else if (method.equals("GetAirDataWriteConvoyDataInterval")) {
            // "Target" and "AppState" must be exact constant names of the two CasioLibPrefs
            // interval enums; a missing key yields null, and Enum.valueOf then throws
            // NullPointerException.
            HashMap params = (HashMap)arguments;
            String target = (String)params.get("Target");
            String app = (String)params.get("AppState");
            int value = CasioLibPrefs.getAirDataWriteConvoyDataInterval(mService,
                    CasioLibPrefs.AirDataIntervalTarget.valueOf(target),
                    CasioLibPrefs.AirDataIntervalAppState.valueOf(app));
            result.success(value);
        }
        else if (method.equals("SetAirDataWriteConvoyDataInterval")) {
            HashMap params = (HashMap)arguments;
            String target = (String)params.get("Target");
            String app = (String)params.get("AppState");
            // The Flutter standard codec sends small Dart ints as Integer and larger ones as Long,
            // so a value beyond the 32-bit range arrives as Long and this cast throws
            // ClassCastException.
            int msec = (Integer)params.get("msec");
            CasioLibPrefs.setAirDataWriteConvoyDataInterval(mService,
                    CasioLibPrefs.AirDataIntervalTarget.valueOf(target),
                    CasioLibPrefs.AirDataIntervalAppState.valueOf(app), msec);
            result.success(null);
        }
        else if (method.equals("GetAirDataSleepAfterCrcInterval")) {
            HashMap params = (HashMap)arguments;
            String target = (String)params.get("Target");
            String app = (String)params.get("AppState");
            int value = CasioLibPrefs.getAirDataSleepAfterCrcInterval(mService,
                    CasioLibPrefs.AirDataIntervalTarget.valueOf(target),
                    CasioLibPrefs.AirDataIntervalAppState.valueOf(app));
            result.success(value);
        }
        else if (method.equals("SetAirDataSleepAfterCrcInterval")) {
            HashMap params = (HashMap)arguments;
            String target = (String)params.get("Target");
            String app = (String)params.get("AppState");
            // Stored under the same Target and AppState pair that GetAirDataSleepAfterCrcInterval
            // reads, so a get that follows a set with the same names returns this msec.
            int msec = (Integer)params.get("msec");
            CasioLibPrefs.setAirDataSleepAfterCrcInterval(mService,
                    CasioLibPrefs.AirDataIntervalTarget.valueOf(target),
                    CasioLibPrefs.AirDataIntervalAppState.valueOf(app), msec);
            result.success(null);
        }
        else if (method.equals("GetAirDataUseSameIntervalAsGeneral")) {
            HashMap params = (HashMap)arguments;
            String target = (String)params.get("Target");
            // This flag is looked up by target alone, with no app state, unlike the two interval
            // values above.
            boolean value = CasioLibPrefs.isAirDataUseSameIntervalAsGeneral(mService,
                            CasioLibPrefs.AirDataIntervalTarget.valueOf(target));
            result.success(value);
        }
        else if (method.equals("SetAirDataUseSameIntervalAsGeneral")) {
            HashMap params = (HashMap)arguments;
            String target = (String)params.get("Target");
            boolean isSame = (Boolean)params.get("isSame");
            CasioLibPrefs.setAirDataUseSameIntervalAsGeneral(mService,
                    CasioLibPrefs.AirDataIntervalTarget.valueOf(target),
                    isSame);
            result.success(null);
        }
        else if (method.equals("StartUpdateAll")) {
            // Every AirData constant is passed, so a constant added to the enum joins this request
            // automatically as long as convertAirData has a case for it.
            startUpdate(Arrays.asList(AirData.values()));
            result.success(null);
        }
        else if (method.equals("StartUpdate")) {
            List<AirData> types = new ArrayList<>();
            // The argument must be a list of AirData constant names; an empty list still starts an
            // upload with an empty type set, and repeated names collapse later in startUpdate's
            // HashSet.
            for(String name : (ArrayList<String>)arguments) {
                types.add(AirData.valueOf(name));
            }
            startUpdate(types);
            result.success(null);
        }
        else if (method.equals("GetVersionInfoList")) {
            // The reply is a list of maps, one per version entry, built by getVersionInfoList; it
            // can be empty.
            ArrayList<HashMap> list = getVersionInfoList((HashMap)arguments);
            result.success(list);
        }
        else if (method.equals("DeleteDownloadData")) {
            deleteDownloadData((HashMap)arguments);
            result.success(null);
        }
        else if (method.equals("SetFakeAirDataVersion")) {
            // The five fake version commands and DeleteDownloadData all read their keys from the
            // same argument map layout, with "FakeAirData" or "AirData" naming the constant and
            // "WatchModel" naming the device.
            setFakeAirDataVersion((HashMap)arguments);
            result.success(null);
        }
        else if (method.equals("IsFakeAirDataVersion")) {
            boolean isFake = isFakeAirDataVersion((HashMap)arguments);
            result.success(isFake);
        }
        else if (method.equals("GetFakeAirDataVersion")) {
            // Returns -1 when no override is stored, which is the same value IsFakeAirDataVersion
            // treats as not set.
            int version = getFakeAirDataVersion((HashMap)arguments);
            result.success(version);
        }
        else if (method.equals("ClearFakeAirDataVersion")) {
            clearFakeAirDataVersion((HashMap)arguments);
            result.success(null);
        }
        else if (method.equals("IsUseExternalStorage")) {
            // Held as a static setting in AirDataConfig, with no device type and no mService
            // involved.
            boolean isUse = AirDataConfig.isUseExternalStorage();
            result.success(isUse);
        }
        else if (method.equals("SetUseExternalStorage")) {
            boolean isUse = (Boolean)arguments;
            AirDataConfig.setUseExternalStorage(isUse);
            result.success(null);
        }
        else {
            // Any method name not matched above reaches this branch, so the Dart side sees a
            // not-implemented error instead of a reply.
            result.notImplemented();
        }
    }

    /**
     * Writes an override version for one fake data kind; the matching getter, checker and reset
     * below make the same branch choice, so a value written here is found by them.
     */
    private void setFakeAirDataVersion(HashMap params) {
        FakeAirData fakeAirData = FakeAirData.valueOf((String) params.get("FakeAirData"));
        // The device type is parsed in every branch but used only in the last; for DST and leap
        // second kinds the WatchModel value does not affect where the override is stored.
        CasioLibUtil.DeviceType deviceType = BleManager.deviceTypeFromString((String)params.get("WatchModel"));
        // Cast straight from the map, so a missing "FakeVersion" throws NullPointerException on
        // unboxing before anything is written.
        int fakeVersion = (Integer)params.get("FakeVersion");

        if (fakeAirData == FakeAirData.DstId || fakeAirData == FakeAirData.DstRule) {
            // DST_IDとDST_RULEはフケアデは対象端末の値に対して一律
            CasioLibPrefs.setAirDataFakeVersion(mService, convertFakeAirData(fakeAirData), fakeVersion);
            // 即時反映させるためにバージョンをReload
            CasioLib.getInstance().getAirData().getDstInfo().loadDstRuleData(mService);
        } else if (fakeAirData == FakeAirData.LeapSecond) {
            // LeapSecondはフケアデは対象端末の値に対して一律
            CasioLibPrefs.setAirDataFakeVersion(mService, convertFakeAirData(fakeAirData), fakeVersion);
            // 即時反映させるためにバージョンをReload
            CasioLib.getInstance().getAirData().getDstInfo().loadLeapSecondData(mService);
        } else {
            // Keyed by both device type and fake type, so each watch model keeps its own override,
            // and no reload is triggered here.
            CasioLibPrefs.setAirDataFakeVersion(mService, deviceType, convertFakeAirData(fakeAirData), fakeVersion);
        }
    }

    /**
     * Reports true for any stored value other than -1, using the same global or per-device lookup
     * as getFakeAirDataVersion.
     */
    private boolean isFakeAirDataVersion(HashMap params) {
        FakeAirData fakeAirData = FakeAirData.valueOf((String) params.get("FakeAirData"));
        CasioLibUtil.DeviceType deviceType = BleManager.deviceTypeFromString((String)params.get("WatchModel"));
        int fakeVersion;
        if (fakeAirData == FakeAirData.DstId || fakeAirData == FakeAirData.DstRule) {
            // DST_IDとDST_RULEはフケアデは対象端末の値に対して一律
            fakeVersion = CasioLibPrefs.getAirDataFakeVersion(mService, convertFakeAirData(fakeAirData));
        } else if (fakeAirData == FakeAirData.LeapSecond) {
            // LeapSecondはフケアデは対象端末の値に対して一律
            fakeVersion = CasioLibPrefs.getAirDataFakeVersion(mService, convertFakeAirData(fakeAirData));
        } else {
            // For example, a WatchSoft override written for one watch model is not found when
            // another model is asked for, because the device type is part of the key.
            fakeVersion = CasioLibPrefs.getAirDataFakeVersion(mService, deviceType, convertFakeAirData(fakeAirData));
        }

        // -1 は未設定
        return fakeVersion != -1 ? true : false;
    }

    /**
     * Returns the raw stored override, or -1 when none is set; the lookup is global for DstId,
     * DstRule and LeapSecond and per device type for every other kind.
     */
    private int getFakeAirDataVersion(HashMap params) {
        FakeAirData fakeAirData = FakeAirData.valueOf((String) params.get("FakeAirData"));
        CasioLibUtil.DeviceType deviceType = BleManager.deviceTypeFromString((String)params.get("WatchModel"));
        int fakeVersion;
        if (fakeAirData == FakeAirData.DstId || fakeAirData == FakeAirData.DstRule) {
            // DST_IDとDST_RULEはフケアデは対象端末の値に対して一律
            fakeVersion = CasioLibPrefs.getAirDataFakeVersion(mService, convertFakeAirData(fakeAirData));
        } else if (fakeAirData == FakeAirData.LeapSecond) {
            // LeapSecondはフケアデは対象端末の値に対して一律
            fakeVersion = CasioLibPrefs.getAirDataFakeVersion(mService, convertFakeAirData(fakeAirData));
        } else {
            fakeVersion = CasioLibPrefs.getAirDataFakeVersion(mService, deviceType, convertFakeAirData(fakeAirData));
        }
        return fakeVersion;
    }

    /**
     * Mirrors setFakeAirDataVersion: it resets the global entry and reloads DstInfo for DST and
     * leap second kinds, and resets only the per-device entry for the rest.
     */
    private void clearFakeAirDataVersion(HashMap params) {
        FakeAirData fakeAirData = FakeAirData.valueOf((String) params.get("FakeAirData"));
        CasioLibUtil.DeviceType deviceType = BleManager.deviceTypeFromString((String)params.get("WatchModel"));

        if (fakeAirData == FakeAirData.DstId || fakeAirData == FakeAirData.DstRule) {
            // DST_IDとDST_RULEはフケアデは対象端末の値に対して一律
            CasioLibPrefs.resetAirDataFakeVersion(mService, convertFakeAirData(fakeAirData));
            // 即時反映させるためにバージョンをReload
            CasioLib.getInstance().getAirData().getDstInfo().loadDstRuleData(mService);
        } else if (fakeAirData == FakeAirData.LeapSecond) {
            // LeapSecondはフケアデは対象端末の値に対して一律
            CasioLibPrefs.resetAirDataFakeVersion(mService, convertFakeAirData(fakeAirData));
            // 即時反映させるためにバージョンをReload
            CasioLib.getInstance().getAirData().getDstInfo().loadLeapSecondData(mService);
        } else {
            // No reload follows for per-device kinds, the same as when the override is set.
            CasioLibPrefs.resetAirDataFakeVersion(mService, deviceType, convertFakeAirData(fakeAirData));
        }
    }

    /**
     * Converts the channel AirData name to the library type and hands deletion of the downloaded
     * files for that type and watch model to FileUploader.
     */
    private void deleteDownloadData(HashMap params) {
        com.dradania.casiolib.airdata.AirData.Type airDataType = convertAirData(AirData.valueOf((String) params.get("AirData")));
        CasioLibUtil.DeviceType deviceType = BleManager.deviceTypeFromString((String)params.get("WatchModel"));
        FileUploader.deleteDownloadData(mService, airDataType, deviceType);
    }

    /**
     * Collects the versions in display order, plus two side maps keyed by the version objects:
     * whether each entry is enabled and which FakeAirData constant the Dart side should use to
     * override it. The final loop turns each entry into a map.
     */
    private ArrayList<HashMap> getVersionInfoList(HashMap params) {
        AirData airData = AirData.valueOf((String) params.get("AirData"));
        CasioLibUtil.DeviceType deviceType = BleManager.deviceTypeFromString((String)params.get("WatchModel"));

        List<IAirDataVersion> versions = new ArrayList<>();
        Map<IAirDataVersion, Boolean> enableMap = new HashMap<>();
        Map<IAirDataVersion, FakeAirData> fakeTypeMap = new HashMap<>();

        // Dst can yield up to two entries: the shared DST rule version that DstInfo already holds,
        // which is always shown as enabled, and the per-device DstId version, whose flag comes
        // from its setting.
        if (airData == AirData.Dst) {
            // Dstの場合は、DstRuleVersionとDstIdVersionの2種類
            DstVersion dstVersion = CasioLib.getInstance().getAirData().getDstInfo().getDstVersion();
            if (dstVersion != null) {
                versions.add(dstVersion);
                enableMap.put(dstVersion, true);
                fakeTypeMap.put(dstVersion, FakeAirData.DstRule);
            }

            // The DstId version and its setting are loaded for the watch model, while the rule
            // version above is not, which matches the global fake storage for DstRule.
            DstIdVersion dstIdVersion = DstIdVersion.load(mService, deviceType);
            if (dstIdVersion != null) {
                DstIdSetting dstIdSetting = DstIdSetting.load(mService, dstIdVersion.isUsePreset(), deviceType);
                versions.add(dstIdVersion);
                // Enabled only when a setting could be loaded and reports itself enabled; a
                // missing setting still lists the version, marked as disabled.
                enableMap.put(dstIdVersion, dstIdSetting != null && dstIdSetting.isEnable() ? true : false);
                fakeTypeMap.put(dstIdVersion, FakeAirData.DstId);
            }

        } else if (airData == AirData.LeapSecond) {
            LeapSecondVersion leapSecondVersion = LeapSecondVersion.load(mService);
            // Listed only when a leap second version exists and the watch model uses leap second
            // data; there is no setting lookup, so Enable is always true.
            if (leapSecondVersion != null && deviceType.isUseLeapSecond()) {
                versions.add(leapSecondVersion);
                enableMap.put(leapSecondVersion, true);
                fakeTypeMap.put(leapSecondVersion, FakeAirData.LeapSecond);
            }

        } else if (airData == AirData.WatchSoft) {
            // Produces one entry per type number returned for the watch model; the support check
            // sits inside the loop, so an unsupported model yields no entries even though each
            // version is still loaded.
            for (int type : AirDataConfig.WatchSoftFiles.WatchSoft.getHasDataProtectVersions(mService, deviceType)) {
                WatchSoftVersion watchSoftVersion = WatchSoftVersion.load(mService, deviceType, type);
                if (watchSoftVersion != null && deviceType.isUseWatchSoft()) {
                    WatchSoftSetting watchSoftSetting = WatchSoftSetting.load(mService, watchSoftVersion.isUsePreset(), deviceType, type);
                    versions.add(watchSoftVersion);
                    enableMap.put(watchSoftVersion, watchSoftSetting != null && watchSoftSetting.isEnable() ? true : false);
                    fakeTypeMap.put(watchSoftVersion, FakeAirData.WatchSoft);
                }
            }

        } else if (airData == AirData.Map) {
            // Same pattern as the branches that follow: the version is loaded for the watch model,
            // listed only when it exists and the model supports that kind, and its setting is
            // loaded using the version's preset flag.
            MapVersion mapVersion = MapVersion.load(mService, deviceType);
            if (mapVersion != null && deviceType.isUseMap()) {
                MapSetting mapSetting = MapSetting.load(mService, mapVersion.isUsePreset(), deviceType);
                versions.add(mapVersion);
                // A missing setting gives Enable false but keeps the entry, so the list still
                // reports which file version is present.
                enableMap.put(mapVersion, mapSetting != null && mapSetting.isEnable() ? true : false);
                fakeTypeMap.put(mapVersion, FakeAirData.Map);
            }

        } else if (airData == AirData.SonyFirm) {
            SonyFirmVersion sonyFirmVersion = SonyFirmVersion.load(mService, deviceType);
            if (sonyFirmVersion != null && deviceType.isUseSonyFirm()) {
                SonyFirmSetting sonyFirmSetting = SonyFirmSetting.load(mService, sonyFirmVersion.isUsePreset(), deviceType);
                versions.add(sonyFirmVersion);
                enableMap.put(sonyFirmVersion, sonyFirmSetting != null && sonyFirmSetting.isEnable() ? true : false);
                fakeTypeMap.put(sonyFirmVersion, FakeAirData.SonyFirm);
            }

        } else if (airData == AirData.CasioFirm) {
            CasioFirmVersion casioFirmVersion = CasioFirmVersion.load(mService, deviceType);
            if (casioFirmVersion != null && deviceType.isUseCasioFirm()) {
                CasioFirmSetting casioFirmSetting = CasioFirmSetting.load(mService, casioFirmVersion.isUsePreset(), deviceType);
                versions.add(casioFirmVersion);
                enableMap.put(casioFirmVersion, casioFirmSetting != null && casioFirmSetting.isEnable() ? true : false);
                fakeTypeMap.put(casioFirmVersion, FakeAirData.CasioFirm);
            }

        } else if (airData == AirData.BLEFirm) {
            BleFirmVersion bleFirmVersion = BleFirmVersion.load(mService, deviceType);
            if (bleFirmVersion != null && deviceType.isUseBleFirmAirData()) {
                BleFirmSetting bleFirmSetting = BleFirmSetting.load(mService, bleFirmVersion.isUsePreset(), deviceType);
                versions.add(bleFirmVersion);
                enableMap.put(bleFirmVersion, bleFirmSetting != null && bleFirmSetting.isEnable() ? true : false);
                fakeTypeMap.put(bleFirmVersion, FakeAirData.BLEFirm);
            }
        } else if (airData == AirData.SOTBWatchSoft) {
            // SOTBWatchSoft is later cast back to SotbWatchSoftVersion in the output loop, so the
            // objects added here must keep that type.
            SotbWatchSoftVersion sotbWatchSoftVersion = SotbWatchSoftVersion.load(mService, deviceType);
            if (sotbWatchSoftVersion != null && deviceType.isUseSotbWatchSoft()) {
                SotbWatchSoftSetting sotbWatchSoftSetting = SotbWatchSoftSetting.load(mService, sotbWatchSoftVersion.isUsePreset(), deviceType);
                versions.add(sotbWatchSoftVersion);
                enableMap.put(sotbWatchSoftVersion, sotbWatchSoftSetting != null && sotbWatchSoftSetting.isEnable() ? true : false);
                fakeTypeMap.put(sotbWatchSoftVersion, FakeAirData.SOTBWatchSoft);
            }
        } else if (airData == AirData.NordicBLEFirm) {
            // NordicBLEFirmは1つのAirDataに対して複数ファイルがあるので、
            // 3 つ（SoftDevice, Application, BootLoader）の DisplayVersion を作成する。
            NordicBleFirmVersion nordicBleFirmVersion = NordicBleFirmVersion.load(mService, deviceType);
            // Unlike the other kinds, the entries below are added only when the setting also
            // loads; a missing Nordic setting gives an empty list instead of disabled entries.
            if (nordicBleFirmVersion != null && deviceType.isUseNordicBleFirmAirData()) {
                NordicBleFirmSetting nordicBleFirmSetting = NordicBleFirmSetting.load(mService, nordicBleFirmVersion.isUsePreset(), deviceType);
                if (nordicBleFirmSetting != null) {
                    // Three display entries are built from the single loaded version's file name
                    // and a file name from the setting for a DataType, so one download shows as
                    // three rows.
                    NordicBleFirmVersion.DisplayNordicBleFirmVersion softDeviceVersion
                            = new NordicBleFirmVersion.DisplayNordicBleFirmVersion(nordicBleFirmVersion.getFileName(),
                            nordicBleFirmSetting.getFileName(NordicBleFirmSetting.DataType.ALL));
                    NordicBleFirmVersion.DisplayNordicBleFirmVersion applicationVersion
                            = new NordicBleFirmVersion.DisplayNordicBleFirmVersion(nordicBleFirmVersion.getFileName(),
                            nordicBleFirmSetting.getFileName(NordicBleFirmSetting.DataType.ALL));
                    NordicBleFirmVersion.DisplayNordicBleFirmVersion bootLoaderVersion
                            = new NordicBleFirmVersion.DisplayNordicBleFirmVersion(nordicBleFirmVersion.getFileName(),
                            nordicBleFirmSetting.getFileName(NordicBleFirmSetting.DataType.BOOTLOADER));
                    versions.add(softDeviceVersion);
                    versions.add(applicationVersion);
                    versions.add(bootLoaderVersion);

                    // Each row gets its enable flag from the setting for the same DataType that
                    // supplied its file name.
                    enableMap.put(softDeviceVersion, nordicBleFirmSetting.isEnable(NordicBleFirmSetting.DataType.ALL));
                    enableMap.put(applicationVersion, nordicBleFirmSetting.isEnable(NordicBleFirmSetting.DataType.ALL));
                    enableMap.put(bootLoaderVersion, nordicBleFirmSetting.isEnable(NordicBleFirmSetting.DataType.BOOTLOADER));

                    // Each row maps to its own FakeAirData constant, so the three parts can be
                    // overridden one at a time even though they come from one AirData kind.
                    fakeTypeMap.put(softDeviceVersion, FakeAirData.NordicBLEFirmSoftDevice);
                    fakeTypeMap.put(applicationVersion, FakeAirData.NordicBLEFirmApplication);
                    fakeTypeMap.put(bootLoaderVersion, FakeAirData.NordicBLEFirmBootLoader);
                }
            }
        } else if (airData == AirData.STMWatchSoft) {
            StmWatchSoftVersion stmWatchSoftVersion = StmWatchSoftVersion.load(mService, deviceType);
            if (stmWatchSoftVersion != null && deviceType.isUseStmWatchSoft()) {
                StmWatchSoftSetting stmWatchSoftSetting = StmWatchSoftSetting.load(mService, stmWatchSoftVersion.isUsePreset(), deviceType);
                versions.add(stmWatchSoftVersion);
                enableMap.put(stmWatchSoftVersion, stmWatchSoftSetting != null && stmWatchSoftSetting.isEnable() ? true : false);
                fakeTypeMap.put(stmWatchSoftVersion, FakeAirData.STMWatchSoft);
            }
        } else if (airData == AirData.SWIMFirm) {
            SwimFirmVersion swimFirmVersion = SwimFirmVersion.load(mService, deviceType);
            if (swimFirmVersion != null && deviceType.isUseSwimFirmAirData()) {
                SwimFirmSetting swimFirmSetting = SwimFirmSetting.load(mService, swimFirmVersion.isUsePreset(), deviceType);
                versions.add(swimFirmVersion);
                enableMap.put(swimFirmVersion, swimFirmSetting != null && swimFirmSetting.isEnable() ? true : false);
                fakeTypeMap.put(swimFirmVersion, FakeAirData.SWIMFirm);
            }
        }

        // Each output map has "FileName", "VersionName", "Enable" and "FakeAirData"; for example,
        // a supported watch with one map version gives a single map whose "FakeAirData" is "Map".
        ArrayList<HashMap> list = new ArrayList<>();
        for (IAirDataVersion version : versions) {
            HashMap map = new HashMap();
            // The "Version" key is added only for SOTBWatchSoft and WatchSoft, taken from
            // getAppVersion; entries of every other kind do not have it.
            if (airData == AirData.SOTBWatchSoft) {
                SotbWatchSoftVersion sotbWatchSoftVersion = (SotbWatchSoftVersion) version;
                map.put("Version", sotbWatchSoftVersion.getAppVersion());
            } else if (airData == AirData.WatchSoft) {
                WatchSoftVersion watchVersion = (WatchSoftVersion) version;
                map.put("Version", watchVersion.getAppVersion());
            }
            map.put("FileName", version.getFileName());
            map.put("VersionName", version.getDisplayVersion());
            map.put("Enable", enableMap.get(version));
            // Every branch above pairs each versions.add with a fakeTypeMap.put, so this lookup
            // finds a value for each listed version.
            map.put("FakeAirData", fakeTypeMap.get(version).toString());

            list.add(map);
        }
        return list;
    }

    /**
     * Duplicates in the input collapse in the HashSet; the upload is forced and asynchronous, and
     * its outcome arrives later through onFileUploaded on this same instance.
     */
    private void startUpdate(List<AirData> airDataList) {
        HashSet<com.dradania.casiolib.airdata.AirData.Type> types = new HashSet<>();
        for (AirData data : airDataList) {
            types.add(convertAirData(data));
        }
        FileUploader.uploadForceAsync(mService, types, this);
    }

    @Override
    public void onFileUploaded(FileUploader.Result result, boolean forced) {
        // Starts as Failed, so any FileUploader result other than the two success constants is
        // reported to Dart as Failed.
        UpdateResult resultForFlutter = UpdateResult.Failed;
        if (result == FileUploader.Result.SUCCESS_UPDATE)
            resultForFlutter = UpdateResult.Updated;
        else if (result == FileUploader.Result.SUCCESS_NO_UPDATE)
            resultForFlutter = UpdateResult.AlreadyUpToDate;

        HashMap map = new HashMap();
        map.put("UpdateResult", resultForFlutter.toString());
        // The full event name is built by invokeEvent from the class's simple name, so renaming
        // this class changes the name the Dart side listens for.
        invokeEvent("DataUpdated", map);
    }

    /**
     * One-to-one mapping from the channel enum to the library type; null is returned only when a
     * constant has no case, so a new AirData constant needs a case here and in the inverse below.
     */
    protected static com.dradania.casiolib.airdata.AirData.Type convertAirData(AirData airData) {
        switch (airData) {
            case Dst: return com.dradania.casiolib.airdata.AirData.Type.DST_INFO;
            case LeapSecond: return com.dradania.casiolib.airdata.AirData.Type.LEAP_SECOND;
            case WatchSoft: return com.dradania.casiolib.airdata.AirData.Type.WATCH_SOFT;
            case Map: return com.dradania.casiolib.airdata.AirData.Type.MAP;
            case SonyFirm: return com.dradania.casiolib.airdata.AirData.Type.SONY_FIRM;
            case CasioFirm: return com.dradania.casiolib.airdata.AirData.Type.CASIO_FIRM;
            case BLEFirm: return com.dradania.casiolib.airdata.AirData.Type.BLE_FIRM;
            case SOTBWatchSoft: return com.dradania.casiolib.airdata.AirData.Type.SOTB_WATCH_SOFT;
            case NordicBLEFirm: return com.dradania.casiolib.airdata.AirData.Type.NORDIC_BLE_FIRM;
            case STMWatchSoft: return com.dradania.casiolib.airdata.AirData.Type.STM_WATCH_SOFT;
            case SWIMFirm: return com.dradania.casiolib.airdata.AirData.Type.SWIM_FIRM;
        }
        return null;
    }

    /**
     * Inverse of the mapping above; a library type without a case falls through to null.
     */
    protected static AirData convertAirData(com.dradania.casiolib.airdata.AirData.Type airDataType) {
        switch (airDataType) {
            case DST_INFO: return AirData.Dst;
            case LEAP_SECOND: return AirData.LeapSecond;
            case WATCH_SOFT: return AirData.WatchSoft;
            case MAP: return AirData.Map;
            case SONY_FIRM: return AirData.SonyFirm;
            case CASIO_FIRM: return AirData.CasioFirm;
            case BLE_FIRM: return AirData.BLEFirm;
            case SOTB_WATCH_SOFT: return AirData.SOTBWatchSoft;
            case NORDIC_BLE_FIRM: return AirData.NordicBLEFirm;
            case STM_WATCH_SOFT: return AirData.STMWatchSoft;
            case SWIM_FIRM: return AirData.SWIMFirm;
        }
        return null;
    }

    /**
     * FakeAirData is finer than AirData: DST splits into DstId and DstRule, and the Nordic BLE
     * firmware into three parts, each with its own FakeType.
     */
    protected static com.dradania.casiolib.airdata.AirData.FakeType convertFakeAirData(FakeAirData fakeAirData) {
        switch (fakeAirData) {
            case DstId: return com.dradania.casiolib.airdata.AirData.FakeType.DST_ID;
            case DstRule: return com.dradania.casiolib.airdata.AirData.FakeType.DST_RULE;
            case LeapSecond: return com.dradania.casiolib.airdata.AirData.FakeType.LEAP_SECOND;
            case WatchSoft: return com.dradania.casiolib.airdata.AirData.FakeType.WATCH_SOFT;
            case Map: return com.dradania.casiolib.airdata.AirData.FakeType.MAP;
            case SonyFirm: return com.dradania.casiolib.airdata.AirData.FakeType.SONY_FIRM;
            case CasioFirm: return com.dradania.casiolib.airdata.AirData.FakeType.CASIO_FIRM;
            case BLEFirm: return com.dradania.casiolib.airdata.AirData.FakeType.BLE_FIRM;
            case SOTBWatchSoft: return com.dradania.casiolib.airdata.AirData.FakeType.SOTB_WATCH_SOFT;
            case NordicBLEFirmSoftDevice: return com.dradania.casiolib.airdata.AirData.FakeType.NORDIC_BLE_FIRM_SOFT_DEVICE;
            case NordicBLEFirmBootLoader: return com.dradania.casiolib.airdata.AirData.FakeType.NORDIC_BLE_FIRM_BOOT_LOADER;
            case NordicBLEFirmApplication: return com.dradania.casiolib.airdata.AirData.FakeType.NORDIC_BLE_FIRM_APPLICATION;
            case STMWatchSoft: return com.dradania.casiolib.airdata.AirData.FakeType.STM_WATCH_SOFT;
            case SWIMFirm: return com.dradania.casiolib.airdata.AirData.FakeType.SWIM_FIRM;
        }
        return null;
    }

    /**
     * Inverse of the mapping above, so a FakeType read from the library can be sent back to Dart
     * by name.
     */
    protected static FakeAirData convertFakeAirData(com.dradania.casiolib.airdata.AirData.FakeType fakeType) {
        switch (fakeType) {
            case DST_ID: return FakeAirData.DstId;
            case DST_RULE: return FakeAirData.DstRule;
            case LEAP_SECOND: return FakeAirData.LeapSecond;
            case WATCH_SOFT: return FakeAirData.WatchSoft;
            case MAP: return FakeAirData.Map;
            case SONY_FIRM: return FakeAirData.SonyFirm;
            case CASIO_FIRM: return FakeAirData.CasioFirm;
            case BLE_FIRM: return FakeAirData.BLEFirm;
            case SOTB_WATCH_SOFT: return FakeAirData.SOTBWatchSoft;
            case NORDIC_BLE_FIRM_SOFT_DEVICE: return FakeAirData.NordicBLEFirmSoftDevice;
            case NORDIC_BLE_FIRM_BOOT_LOADER: return FakeAirData.NordicBLEFirmBootLoader;
            case NORDIC_BLE_FIRM_APPLICATION: return FakeAirData.NordicBLEFirmApplication;
            case STM_WATCH_SOFT: return FakeAirData.STMWatchSoft;
            case SWIM_FIRM: return FakeAirData.SWIMFirm;
        }
        return null;
    }

    /**
     * Prefixes the sub key with the simple class name, giving for example
     * "AirDataManager.DataUpdated".
     */
    private void invokeEvent(String subKey, HashMap arguments) {
        CasioWatchLibPlugin.invokeEvent(this.getClass().getSimpleName() + "." + subKey, arguments);
    }

    /**
     * The constant names are the exact strings exchanged with Dart through toString and valueOf,
     * so renaming one changes the channel protocol; the same holds for the enums below.
     */
    enum AirDataServer {
        Azure,
        AWS_S3
    }

    /**
     * One constant per downloadable data kind; StartUpdateAll sends them in declaration order, and
     * each must have a case in convertAirData.
     */
    enum AirData {
        Dst,
        LeapSecond,
        WatchSoft,
        Map,
        SonyFirm,
        CasioFirm,
        BLEFirm,
        SOTBWatchSoft,
        NordicBLEFirm,
        STMWatchSoft,
        SWIMFirm,
    }

    /**
     * Covers the kinds whose version can be overridden; getVersionInfoList tags each listed entry
     * with one of these names.
     */
    enum FakeAirData {
        DstId,
        DstRule,
        LeapSecond,
        WatchSoft,
        Map,
        SonyFirm,
        CasioFirm,
        BLEFirm,
        SOTBWatchSoft,
        NordicBLEFirmSoftDevice,
        NordicBLEFirmBootLoader,
        NordicBLEFirmApplication,
        STMWatchSoft,
        SWIMFirm,
    }

    /**
     * Sent as the "UpdateResult" string of the DataUpdated event after each forced upload.
     */
    enum UpdateResult {
        AlreadyUpToDate,
        Updated,
        Failed,
    }
}
