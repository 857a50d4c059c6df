/*
 * Keeps local copies of downloadable data current: time-zone rules, leap-second data,
 * per-device-type ID tables, and software, map and firmware files for paired watches, fetched from
 * an S3 bucket or a plain URL. Public static methods queue work on a singleton's single-thread
 * executor, whose update() runs one method per data type and posts one combined Result to the main
 * thread. Each method fills a fresh tmp directory, compares cloud and local version files,
 * downloads a setting file and the MD5-checked data files it names, fetches the version file
 * again, then swaps old files for new. S3 transfers are awaited on a CountDownLatch and report
 * through one shared flag.
 */
package com.dradania.casiolib.airdata;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.dradania.casiolib.airdata.AirDataConfig.BleFirmwareDataFiles.BleFirm;
import com.dradania.casiolib.airdata.AirDataConfig.DstInfoFiles;
import com.dradania.casiolib.airdata.AirDataConfig.DstInfoFiles.DstId;
import com.dradania.casiolib.airdata.AirDataConfig.DstInfoFiles.DstRule;
import com.dradania.casiolib.airdata.AirDataConfig.GpsFirmwareDataFiles;
import com.dradania.casiolib.airdata.AirDataConfig.GpsFirmwareDataFiles.CasioFirm;
import com.dradania.casiolib.airdata.AirDataConfig.GpsFirmwareDataFiles.SonyFirm;
import com.dradania.casiolib.airdata.AirDataConfig.GpsMapDataFiles;
import com.dradania.casiolib.airdata.AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm;
import com.dradania.casiolib.airdata.AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft;
import com.dradania.casiolib.airdata.AirDataConfig.StmWatchSoftFiles.StmWatchSoft;
import com.dradania.casiolib.airdata.AirDataConfig.SwimFirmwareDataFiles;
import com.dradania.casiolib.airdata.AirDataConfig.SwimFirmwareDataFiles.SwimFirm;
import com.dradania.casiolib.airdata.AirDataConfig.WatchSoftFiles;
import com.dradania.casiolib.airdata.AirDataConfig.WatchSoftFiles.WatchSoft;
import com.dradania.casiolib.airdata.blefirmware.BleFirmSetting;
import com.dradania.casiolib.airdata.blefirmware.BleFirmVersion;
import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstHistory;
import com.dradania.casiolib.airdata.dstinfo.DstIdSetting;
import com.dradania.casiolib.airdata.dstinfo.DstIdVersion;
import com.dradania.casiolib.airdata.dstinfo.DstInfo;
import com.dradania.casiolib.airdata.dstinfo.DstRamadan;
import com.dradania.casiolib.airdata.dstinfo.DstRules;
import com.dradania.casiolib.airdata.dstinfo.DstSelections;
import com.dradania.casiolib.airdata.dstinfo.DstVersion;
import com.dradania.casiolib.airdata.dstinfo.LeapSecond;
import com.dradania.casiolib.airdata.dstinfo.LeapSecondVersion;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmVersion;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmVersion;
import com.dradania.casiolib.airdata.gpsmap.MapSetting;
import com.dradania.casiolib.airdata.gpsmap.MapVersion;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmOldapSetting;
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
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.VersionInformation;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;
import com.dradania.casiolib.util.ServerUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static com.dradania.casiolib.airdata.AirDataConfig.StmWatchSoftFiles.StmWatchSoft.SETTING;
import static com.dradania.casiolib.airdata.AirDataConfig.StmWatchSoftFiles.StmWatchSoft.VERSION;
import static com.dradania.casiolib.util.CasioLibUtil.deleteFile;
import static com.dradania.casiolib.util.CasioLibUtil.getMD5CheckSum;
import static com.dradania.casiolib.util.CasioLibUtil.isEqualsMD5CheckSum;

/**
 * Singleton with a private constructor; only INSTANCE is ever built, so every request shares one
 * executor, one downloader, one S3 result flag and one transfer generation counter. The static
 * methods are the public surface; all update methods are private and run only on the executor
 * thread.
 */
public final class FileUploader {

    /**
     * Outcome of one step and of a whole run. update() ranks the three values when combining
     * steps: any FAILED wins, otherwise any SUCCESS_UPDATE wins, otherwise the run reports
     * SUCCESS_NO_UPDATE.
     */
    public enum Result {
        SUCCESS_NO_UPDATE,
        SUCCESS_UPDATE,
        FAILED,
    }

    /**
     * Staging subdirectory name used by updateDstRule. New rule files are written here and moved
     * to the rule directory only after every file and the ramadan cross-check pass; the other
     * update methods build a directory with the same name inline.
     */
    private static final String OUTPUT_TEMP_FOLDER_NAME = "tmp";

    /**
     * Created eagerly at class load; the static entry points route through it so that all requests
     * queue on its single executor and never run two updates at once.
     */
    private static final FileUploader INSTANCE = new FileUploader();

    /**
     * Upper bound, 20 000 ms, for each S3 wait. When the latch is not released in time, await
     * simply returns and the flag still holds the false written just before the download, so that
     * step treats the transfer as failed.
     */
    private static final long TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(20);
    /**
     * Outcome of the most recent S3 transfer. Each S3 step creates its listener, resets this to
     * false, starts the download, waits on the latch and then reads it. Because the executor has
     * one thread, only one step is waiting at any time, and the generation check keeps listeners
     * of earlier transfers from changing it.
     */
    private boolean mIsAWSS3DownloadSuccessed = false;
    /**
     * Incremented for each new AWSTransferListener. Only the newest listener may write the flag.
     */
    private int mTransferGeneration = 0;

    /**
     * One worker thread: uploads requested by several calls run strictly one after another, which
     * keeps the shared flag and generation counter tied to a single waiting step.
     */
    private final ExecutorService mExecutor;
    /**
     * Provides both download forms used below: download(context, key, bucket, file, listener) for
     * S3, whose outcome arrives through the listener, and download(url, file), whose boolean
     * return is the outcome.
     */
    private final ServerUtil.Downloader mDownloader;

    /**
     * Private so that INSTANCE is the only instance; both fields are set once here and never
     * replaced.
     */
    private FileUploader() {
        mExecutor = Executors.newSingleThreadExecutor();
        mDownloader = new ServerUtil.Downloader();
    }

    /**
     * Runs the upload only when auto-download is enabled in preferences. When it is disabled, the
     * listener, if given, is called at once on the calling thread with FAILED and false, not
     * posted to the main thread, and no work is queued. A null listener is accepted on both paths.
     */
    public static void uploadAsync(Context aContext, Set<AirData.Type> aUpdateTypes, IOnFileUploadedListener aListener) {
        if (CasioLibPrefs.isAirDataAutoDownloadEnabled(aContext)) {
            // The Handler is bound to the main looper, so the result callback runs on the main
            // thread even though the update itself runs on the executor thread.
            INSTANCE.run(aContext, aUpdateTypes, aListener, new Handler(Looper.getMainLooper()));
        } else if (aListener != null) {
            aListener.onFileUploaded(Result.FAILED, false);
        }
    }

    /**
     * Same as uploadAsync but without the auto-download preference check, so the work is always
     * queued and the listener is always called through the main-thread Handler.
     */
    public static void uploadForceAsync(Context aContext, Set<AirData.Type> aUpdateTypes, IOnFileUploadedListener aListener) {
        INSTANCE.run(aContext, aUpdateTypes, aListener, new Handler(Looper.getMainLooper()));
    }

    /**
     * Removes stored files of one data type for one device type. DST rule and leap-second files
     * are located without a device type, so for those types aDeviceType only selects the DstId
     * directory that is also removed; afterwards the DST data object reloads so the in-memory copy
     * matches storage. Every other listed type deletes whole per-device directories.
     */
    public static void deleteDownloadData(Context aContext, AirData.Type aAirDataType, CasioLibUtil.DeviceType aDeviceType) {
        Log.d(Log.Tag.OTHER, "FileUploader.deleteDownloadData() start airdata-type=" + aAirDataType + ", device-type=" + aDeviceType);
        if (aAirDataType == AirData.Type.DST_INFO) {
            final CasioLib casioLib = CasioLib.getInstance();
            // The DST file lock keeps readers of the rule files from running during the deletion;
            // updateDstRule and updateLeapSecond take the same lock when they swap files in.
            synchronized (casioLib.getAirData().getDstInfo().getDstFileLockObject()) {
                for (DstRule rule : DstRule.sortFiles()) {
                    // MAP_POINT is skipped here and in every loop of updateDstRule, so this class
                    // neither deletes nor replaces that file.
                    if (rule != DstRule.MAP_POINT) {
                        CasioLibUtil.deleteFile(rule.getLocalFile(aContext, false));
                    }
                }
            }
            // Reloads from storage after the lock is released, so in-memory rule data reflects the
            // files now on disk.
            casioLib.getAirData().getDstInfo().loadDstRuleData(aContext);

            // DstId data is kept per device type; only the directory for aDeviceType is removed,
            // and outside the DST lock.
            CasioLibUtil.deleteFile(DstId.getLocalDir(aContext, false, aDeviceType));
        } else if (aAirDataType == AirData.Type.LEAP_SECOND) {
            final CasioLib casioLib = CasioLib.getInstance();
            synchronized (casioLib.getAirData().getDstInfo().getDstFileLockObject()) {
                // Removes the whole leap-second directory, version file included, before the
                // reload below reads it again.
                CasioLibUtil.deleteFile(DstInfoFiles.LeapSecond.getLocalDir(aContext, false));
            }
            casioLib.getAirData().getDstInfo().loadLeapSecondData(aContext);
        } else {
            // Directories are collected first and deleted in one loop; a type with no branch below
            // leaves the list empty, so nothing is deleted for it.
            List<File> removeDirList = new ArrayList<File>();
            if (aAirDataType == AirData.Type.WATCH_SOFT) {
                // Watch software is stored per protect version, so the directory of every protect
                // version that has data for this device type is added; an empty array adds
                // nothing.
                int[] protectVersions = WatchSoft.getHasDataProtectVersions(aContext, aDeviceType);
                for (int protectVersion : protectVersions) {
                    File dir = WatchSoft.getLocalDir(aContext, false, aDeviceType, protectVersion);
                    removeDirList.add(dir);
                }
            } else if (aAirDataType == AirData.Type.MAP) {
                File dir = AirDataConfig.GpsMapDataFiles.Map.getLocalDir(aContext, false, aDeviceType);
                removeDirList.add(dir);
            } else if (aAirDataType == AirData.Type.SONY_FIRM) {
                File dir = SonyFirm.getLocalDir(aContext, false, aDeviceType);
                removeDirList.add(dir);
            } else if (aAirDataType == AirData.Type.CASIO_FIRM) {
                File dir = CasioFirm.getLocalDir(aContext, false, aDeviceType);
                removeDirList.add(dir);
            } else if (aAirDataType == AirData.Type.BLE_FIRM) {
                File dir = BleFirm.getLocalDir(aContext, false, aDeviceType);
                removeDirList.add(dir);
            } else if (aAirDataType == AirData.Type.SOTB_WATCH_SOFT) {
                File dir = SotbWatchSoft.getLocalDir(aContext, false, aDeviceType);
                removeDirList.add(dir);
            } else if (aAirDataType == AirData.Type.NORDIC_BLE_FIRM) {
                File dir = NordicBleFirm.getLocalDir(aContext, false, aDeviceType);
                removeDirList.add(dir);
            } else if (aAirDataType == AirData.Type.STM_WATCH_SOFT) {
                File dir = StmWatchSoft.getLocalDir(aContext, false, aDeviceType);
                removeDirList.add(dir);
            } else if (aAirDataType == AirData.Type.SWIM_FIRM) {
                File dir = SwimFirm.getLocalDir(aContext, false, aDeviceType);
                removeDirList.add(dir);
            }

            for (File dir : removeDirList) {
                CasioLibUtil.deleteFile(dir);
            }
        }
        Log.d(Log.Tag.OTHER, "FileUploader.deleteDownloadData() end");
    }

    /**
     * Deletes the whole data root, covering every type and device type, then reloads DST rule and
     * leap-second data so the in-memory copies match the emptied storage.
     */
    public static void deleteAllData(Context aContext) {
        Log.d(Log.Tag.OTHER, "FileUploader.deleteAllData()");
        CasioLibUtil.deleteFile(AirDataConfig.getLocalDir(aContext, false));

        DstInfo dstInfo = CasioLib.getInstance().getAirData().getDstInfo();
        dstInfo.loadDstRuleData(aContext);
        dstInfo.loadLeapSecondData(aContext);
    }

    /**
     * Queues one update on the executor and returns at once. The listener and context are captured
     * by the runnable and used later on other threads; aHandler carries the result back to its
     * looper.
     */
    private void run(Context aContext, Set<AirData.Type> aUpdateTypes, IOnFileUploadedListener aListener, final Handler aHandler) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Starts as FAILED with no DST change, so if update throws, the finally block
                // still posts FAILED and false to the listener before the exception leaves the
                // worker.
                ResultInfo resultInfo = new ResultInfo();
                try {
                    resultInfo = update(aContext, aUpdateTypes);
                } finally {
                    final ResultInfo fResultInfo = resultInfo;
                    // Posting from finally gives exactly one callback per queued run, whether
                    // update returns or throws; the null check lets callers pass no listener.
                    aHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (aListener != null) {
                                aListener.onFileUploaded(fResultInfo.mResult, fResultInfo.mUpdateDstRule);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs each requested step in a fixed order and combines their results. DST rules, DstId
     * tables and leap-second data are checked once per run regardless of paired watches; the other
     * types run per paired watch whose device type is known, uses all air data files and has the
     * type enabled. downloadExcludeFiles is shared across those calls so a directory used by
     * several watches is handled once.
     */
    private ResultInfo update(Context aContext, Set<AirData.Type> aUpdateTypes) {
        // Read once for logging and gating; useTestServer is passed into every step to pick test
        // or release keys and URLs, while each step reads the AWS preference again when choosing
        // between S3 and URL download.
        final boolean useAWSServer = CasioLibPrefs.isUseAirDataAWSServer(aContext);
        final boolean useTestServer = CasioLibPrefs.isUseAirDataTestServer(aContext);
        Log.d(Log.Tag.OTHER, "FileUploader.update() useAWSServer=" + useAWSServer + ", " + "useTestServer=" + useTestServer + ", updateTypes=" + aUpdateTypes);

        List<Result> statusList = new ArrayList<Result>();

        // Defaults to SUCCESS_NO_UPDATE so that mUpdateDstRule comes out false when DST_INFO was
        // not requested.
        Result dstRuleStatus = Result.SUCCESS_NO_UPDATE;
        if (aUpdateTypes.contains(AirData.Type.DST_INFO)) {
            // The rule status is kept apart from statusList as well, because only this step
            // decides the second callback argument.
            dstRuleStatus = updateDstRule(aContext, useTestServer);
            statusList.add(dstRuleStatus);
            Log.d(Log.Tag.OTHER, "FileUploader.update() status DstRule=" + statusList.get(statusList.size() - 1));
            // DstId tables are refreshed for these two device types whenever DST_INFO is
            // requested, whether or not a watch of that type is paired; each call adds its own
            // status.
            statusList.add(updateDstId(aContext, useTestServer, CasioLibUtil.DeviceType.GPW_2000));
            Log.d(Log.Tag.OTHER, "FileUploader.update() status DstId=" + statusList.get(statusList.size() - 1));
            statusList.add(updateDstId(aContext, useTestServer, CasioLibUtil.DeviceType.GWG_B1000));
            Log.d(Log.Tag.OTHER, "FileUploader.update() status DstId=" + statusList.get(statusList.size() - 1));
        }

        if (aUpdateTypes.contains(AirData.Type.LEAP_SECOND)) {
            statusList.add(updateLeapSecond(aContext, useTestServer));
            Log.d(Log.Tag.OTHER, "FileUploader.update() status LeapSecond=" + statusList.get(statusList.size() - 1));
        }

        // Directories already handled in this run. Each per-device method adds its directory
        // before downloading, so a second watch sharing it gets SUCCESS_NO_UPDATE. Example: two
        // paired watches of one device type give one real check and one skip; if the first check
        // failed, its FAILED is still in statusList and decides the result.
        Set<File> downloadExcludeFiles = new HashSet<File>();
        for (WatchInfo watchInfo : CasioLib.getInstance().getDBHelper().getPairedWatchInfoList()) {
            // The device type is derived from the stored device name; a name that maps to no type
            // skips the watch entirely.
            final DeviceType deviceType = DeviceType.getDeviceType(watchInfo.getDeviceName());
            if (deviceType == null) {
                // Unidentified the Device Type.
                continue;
            }

            // Only device types that use all air data files take part in the per-watch steps;
            // others add no status.
            if (deviceType.isUseAirDataAllFile()) {
                // Per-watch types are fetched only when the S3 server or the test server is
                // selected; with neither, only the DST and leap-second steps above run.
                if (useAWSServer || useTestServer) {
                    // Each type runs only when it was requested and is enabled for this device
                    // type; the order of the blocks is the order of downloads, while the
                    // combination below depends only on which results occur.
                    if (aUpdateTypes.contains(AirData.Type.WATCH_SOFT) && AirData.isEnableAirDataForDeviceType(AirData.Type.WATCH_SOFT, deviceType)) {
                        // The protect version comes from the cached value of the
                        // version-information characteristic; a negative result skips watch
                        // software for this watch without adding any status.
                        byte[] readValue = watchInfo.getRemoteValueCache().get(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_VERSION_INFORMATION);
                        int currentVersion = VersionInformation.PROTECT_WATCH_SOFT.getVersion(readValue);
                        if (currentVersion >= 0) {
                            statusList.add(updateWatchSoft(aContext, useTestServer, deviceType, currentVersion, downloadExcludeFiles));
                            Log.d(Log.Tag.OTHER, "FileUploader.update() status WatchSoft=" + statusList.get(statusList.size() - 1));
                        }
                    }

                    if (aUpdateTypes.contains(AirData.Type.MAP) && AirData.isEnableAirDataForDeviceType(AirData.Type.MAP, deviceType)) {
                        statusList.add(updateMap(aContext, useTestServer, deviceType, downloadExcludeFiles));
                        Log.d(Log.Tag.OTHER, "FileUploader.update() status Map=" + statusList.get(statusList.size() - 1));
                    }

                    if (aUpdateTypes.contains(AirData.Type.SONY_FIRM) && AirData.isEnableAirDataForDeviceType(AirData.Type.SONY_FIRM, deviceType)) {
                        statusList.add(updateSonyFirm(aContext, useTestServer, deviceType, downloadExcludeFiles));
                        Log.d(Log.Tag.OTHER, "FileUploader.update() status SonyFirm=" + statusList.get(statusList.size() - 1));
                    }

                    if (aUpdateTypes.contains(AirData.Type.CASIO_FIRM) && AirData.isEnableAirDataForDeviceType(AirData.Type.CASIO_FIRM, deviceType)) {
                        statusList.add(updateCasioFirm(aContext, useTestServer, deviceType, downloadExcludeFiles));
                        Log.d(Log.Tag.OTHER, "FileUploader.update() status CasioFirm=" + statusList.get(statusList.size() - 1));
                    }

                    if (aUpdateTypes.contains(AirData.Type.BLE_FIRM) && AirData.isEnableAirDataForDeviceType(AirData.Type.BLE_FIRM, deviceType)) {
                        statusList.add(updateBleFirm(aContext, useTestServer, deviceType, downloadExcludeFiles));
                        Log.d(Log.Tag.OTHER, "FileUploader.update() status BleFirm=" + statusList.get(statusList.size() - 1));
                    }

                    if (aUpdateTypes.contains(AirData.Type.SOTB_WATCH_SOFT) && AirData.isEnableAirDataForDeviceType(AirData.Type.SOTB_WATCH_SOFT, deviceType)) {
                        statusList.add(updateSotbWatchSoft(aContext, useTestServer, deviceType, downloadExcludeFiles));
                        Log.d(Log.Tag.OTHER, "FileUploader.update() status SotbWatchSoft=" + statusList.get(statusList.size() - 1));
                    }

                    if (aUpdateTypes.contains(AirData.Type.NORDIC_BLE_FIRM) && AirData.isEnableAirDataForDeviceType(AirData.Type.NORDIC_BLE_FIRM, deviceType)) {
                        statusList.add(updateNordicBleFirm(aContext, useTestServer, deviceType, downloadExcludeFiles));
                        Log.d(Log.Tag.OTHER, "FileUploader.update() status NoldicBleFirm=" + statusList.get(statusList.size() - 1));
                    }

                    if (aUpdateTypes.contains(AirData.Type.STM_WATCH_SOFT) && AirData.isEnableAirDataForDeviceType(AirData.Type.STM_WATCH_SOFT, deviceType)) {
                        statusList.add(updateStmWatchSoft(aContext, useTestServer, deviceType, downloadExcludeFiles));
                        Log.d(Log.Tag.OTHER, "FileUploader.update() status StmWatchSoft=" + statusList.get(statusList.size() - 1));
                    }

                    if (aUpdateTypes.contains(AirData.Type.SWIM_FIRM) && AirData.isEnableAirDataForDeviceType(AirData.Type.SWIM_FIRM, deviceType)) {
                        statusList.add(updateSwimFirm(aContext, useTestServer, deviceType, downloadExcludeFiles));
                        Log.d(Log.Tag.OTHER, "FileUploader.update() status SwimFirm=" + statusList.get(statusList.size() - 1));
                    }
                }
            }
        }

        ResultInfo resultInfo = new ResultInfo();
        // Example: [NO_UPDATE, UPDATE, NO_UPDATE] gives SUCCESS_UPDATE; [UPDATE, FAILED] gives
        // FAILED; an empty list, when no step ran, gives SUCCESS_NO_UPDATE.
        if (statusList.contains(Result.FAILED)) {
            resultInfo.mResult = Result.FAILED;
        } else if (statusList.contains(Result.SUCCESS_UPDATE)) {
            resultInfo.mResult = Result.SUCCESS_UPDATE;
        } else {
            resultInfo.mResult = Result.SUCCESS_NO_UPDATE;
        }
        // Reports whether the DST rule set itself was replaced, independent of the overall result;
        // rules updated while a firmware step failed yields FAILED together with true.
        resultInfo.mUpdateDstRule = (dstRuleStatus == Result.SUCCESS_UPDATE);

        Log.d(Log.Tag.OTHER, "FileUploader.update() return result=" + resultInfo.mResult + ", updateDstRule=" + resultInfo.mUpdateDstRule);
        return resultInfo;
    }

    /**
     * Replaces the shared DST rule files, every DstRule entry except MAP_POINT, as one set. The
     * cloud version file decides whether to proceed; each rule file is then downloaded into tmp
     * and validated by its own checker, the ramadan table is cross-checked against the rules, and
     * only then are local files deleted and the staged ones renamed in under the DST file lock,
     * followed by a reload of the in-memory data.
     */
    private Result updateDstRule(Context aContext, boolean aIsTestServer) {
        Log.d(Log.Tag.OTHER, "FileUploader.updateDstRule() start");
        Log.d(Log.Tag.OTHER, "FileUploader.updateDstRule() [ACCS] " + AirDataConfig.toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), AirDataConfig.TIMEZONE_UTC));

        final CasioLib casioLib = CasioLib.getInstance();

        final File localDstRuleDir = DstInfoFiles.DstRule.getLocalDir(aContext, false);
        final File tmpDstRuleDir = new File(localDstRuleDir, OUTPUT_TEMP_FOLDER_NAME);
        // Clears leftovers from an earlier run first; mkdirs returns false when the directory
        // still exists or cannot be made, and either case fails the step before any download.
        CasioLibUtil.deleteFile(tmpDstRuleDir);
        if (!tmpDstRuleDir.mkdirs()) {
            Log.w(Log.Tag.OTHER, "FileUploader.updateDstRule() failed create tmp directory. dir=" + tmpDstRuleDir);
            return Result.FAILED;
        }
        // The in-memory version is the comparison base; when it is null there is nothing to
        // compare against and the step fails without downloading.
        final DstVersion currentDstVersion = casioLib.getAirData().getDstInfo().getDstVersion();
        if (currentDstVersion == null) {
            return Result.FAILED;
        }

        // Check Version.
        final File tmpVersionFile = new File(tmpDstRuleDir, DstRule.VERSION.getFileName());
        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            // The S3 download is asynchronous; the latch with one count turns it into a blocking
            // call on the executor thread, released by the listener on a terminal transfer state
            // or ended by the timeout.
            final CountDownLatch latch = new CountDownLatch(1);
            // The listener is built before the flag is reset: its construction makes it the newest
            // generation, so a late callback from any earlier transfer can no longer overwrite the
            // false written next.
            final AWSTransferListener listener = new AWSTransferListener(latch);

            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER, "FileUploader.updateDstRule() version check key=" + DstRule.VERSION.getAWSS3DownloadKey(aIsTestServer) + ", bucket=" + DstRule.getAWSS3Bucket(aIsTestServer));
            mDownloader.download(aContext, DstRule.VERSION.getAWSS3DownloadKey(aIsTestServer), DstRule.getAWSS3Bucket(aIsTestServer), tmpVersionFile, listener);
            try {
                // The boolean returned by await is not used; a timeout shows up only as the flag
                // still being false.
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // An interrupt is printed and the flag is read as it stands at that moment.
                e.printStackTrace();
            }
            if (!isAWSSS3DownloadSuccessed()) {
                return Result.FAILED;
            }
        } else {
            Log.d(Log.Tag.OTHER, "FileUploader.updateDstRule() version check url=" + DstRule.VERSION.getServerUrl(aIsTestServer));
            // The URL form reports its outcome directly; false fails the step before the version
            // file is read.
            if (!mDownloader.download(DstRule.VERSION.getServerUrl(aIsTestServer), tmpVersionFile)) {
                return Result.FAILED;
            }
        }
        // Returns the cloud app version, or a negative value when the downloaded file cannot be
        // read as a version file.
        int cloudAppVersion = DstVersion.checkDstVersionFile(tmpVersionFile);
        if (cloudAppVersion < 0) {
            return Result.FAILED;
        } else if (cloudAppVersion == currentDstVersion.getAppVersion()) {
            Log.d(Log.Tag.OTHER, "FileUploader.updateDstRule() [VALD] no update cloud-app-ver=" + cloudAppVersion + ", local-app-ver=" + currentDstVersion.getAppVersion());
            return Result.SUCCESS_NO_UPDATE;
        } else {
            // The compare copy is deleted so the loop below, which has a VERSION branch, can stage
            // a fresh copy at the same path.
            CasioLibUtil.deleteFile(tmpVersionFile);
        }

        // Each rule file is staged and validated before the next one is fetched; the first invalid
        // file ends the step while the local rule files are still untouched.
        for (DstRule rule : DstRule.sortFiles()) {
            if (rule == DstRule.MAP_POINT) {
                continue;
            }

            final File tmpRuleFile = new File(tmpDstRuleDir, rule.getFileName());
            // Download file.
            if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
                final CountDownLatch latch = new CountDownLatch(1);
                final AWSTransferListener listener = new AWSTransferListener(latch);

                setAWSSDownloadResult(false);
                Log.d(Log.Tag.OTHER, "FileUploader.updateDstRule() file=" + rule + ", key=" + rule.getAWSS3DownloadKey(aIsTestServer) + ", bucket=" + DstRule.getAWSS3Bucket(aIsTestServer));
                // For rule files the outcome is taken from the per-file content check below, not
                // from the S3 flag or the URL download result.
                mDownloader.download(aContext, rule.getAWSS3DownloadKey(aIsTestServer), DstRule.getAWSS3Bucket(aIsTestServer), tmpRuleFile, listener);
                try {
                    latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                Log.d(Log.Tag.OTHER, "FileUploader.updateDstRule() file=" + rule + ", url=" + rule.getServerUrl(aIsTestServer));
                mDownloader.download(rule.getServerUrl(aIsTestServer), tmpRuleFile);
            }

            // Check file.
            if (rule == DstRule.CITY_HT) {
                if (!CityInfo.Loader.checkCityHtFile(tmpRuleFile)) {
                    return Result.FAILED;
                }
            } else if (rule == DstRule.CITY_HTADD) {
                if (!CityInfo.Loader.checkCityHtAddFile(tmpRuleFile)) {
                    return Result.FAILED;
                }
            } else if (rule == DstRule.CITY_WT) {
                if (!CityInfo.Loader.checkCityWtFile(tmpRuleFile)) {
                    return Result.FAILED;
                }
            } else if (rule == DstRule.RULE || rule == DstRule.RULE_2) {
                if (!DstRules.checkDstRuleFile(tmpRuleFile, rule)) {
                    return Result.FAILED;
                }
            } else if (rule == DstRule.SELECTION) {
                if (!DstSelections.checkDstSlectionFile(tmpRuleFile)) {
                    return Result.FAILED;
                }
            } else if (rule == DstRule.RAMADAN) {
                if (!DstRamadan.checkDstRamadanFile(tmpRuleFile)) {
                    return Result.FAILED;
                }
            } else if (rule == DstRule.HISTORY) {
                if (!DstHistory.checkDstHistoryFile(tmpRuleFile)) {
                    return Result.FAILED;
                }
            } else if (rule == DstRule.VERSION) {
                if (DstVersion.checkDstVersionFile(tmpRuleFile) < 0) {
                    return Result.FAILED;
                }
            } else {
                // A DstRule entry with no branch here throws, which ends the run; run() still
                // posts FAILED to the listener. A new DstRule entry needs its own check branch.
                throw new RuntimeException("FileUploader.updateDstRule() uncheck file. file=" + rule);
            }
        }

        // Check ramadnPeriod.
        final DstRules dstRules = DstRules.loadDstRulesFromFile(new File(tmpDstRuleDir, DstRule.RULE.getFileName()));
        final DstRamadan dstRamadan = DstRamadan.loadDstRamadanFromFile(new File(tmpDstRuleDir, DstRule.RAMADAN.getFileName()));
        if (!dstRamadan.checkDstRamadanPeriod(dstRules)) {
            return Result.FAILED;
        }

        // swap files.
        synchronized (casioLib.getAirData().getDstInfo().getDstFileLockObject()) {
            for (DstRule rule : DstRule.sortFiles()) {
                if (rule == DstRule.MAP_POINT) {
                    continue;
                }

                CasioLibUtil.deleteFile(rule.getLocalFile(aContext, false));
            }

            for (DstRule rule : DstRule.sortFiles()) {
                if (rule == DstRule.MAP_POINT) {
                    continue;
                }

                // renameTo reports failure by returning false rather than throwing; files already
                // renamed in this loop stay at their new place.
                if (!new File(tmpDstRuleDir, rule.getFileName()).renameTo(rule.getLocalFile(aContext, false))) {
                    Log.w(Log.Tag.FILE, "FileUploader.updateDstRule() failed to rename " + rule.getFileName());
                    return Result.FAILED;
                }
            }
        }
        // Runs after the lock is released and after every rename succeeded; the log below reads
        // the version from this reload.
        casioLib.getAirData().getDstInfo().loadDstRuleData(aContext);

        Log.d(Log.Tag.OTHER, "FileUploader.updateDstRule() [ADEF] new app-ver=" + casioLib.getAirData().getDstInfo().getDstVersion().getAppVersion());
        return Result.SUCCESS_UPDATE;
    }

    /**
     * Carries one run's outcome from the executor thread to the main-thread callback; the
     * constructor sets the failure case so an unfinished run reports FAILED.
     */
    private static class ResultInfo {
        public Result mResult;
        public boolean mUpdateDstRule;

        public ResultInfo() {
            mResult = Result.FAILED;
            mUpdateDstRule = false;
        }
    }

    /**
     * Called once per request: on the Handler's thread for queued runs, or directly on the
     * caller's thread when uploadAsync finds auto-download disabled. aUpdatedDstRule is true only
     * when the DST rule set was replaced in that run.
     */
    public interface IOnFileUploadedListener {
        void onFileUploaded(Result aResult, boolean aUpdatedDstRule);
    }

    /**
     * Bridges the callbacks of one S3 transfer to the blocked update step: on a terminal state it
     * records the outcome in the shared flag, if it is still the newest listener, and releases the
     * latch.
     */
    private class AWSTransferListener implements TransferListener {
        private CountDownLatch mLatck;
        private final int mGeneration;

        public AWSTransferListener(CountDownLatch aLatck) {
            mLatck = aLatck;
            // The generation is taken under the FileUploader monitor, the same monitor
            // setResultIfCurrent holds, so the compare and the write always see a consistent
            // counter.
            synchronized (FileUploader.this) {
                mGeneration = ++mTransferGeneration;
            }
        }

        /**
         * Writes the flag only if no newer listener exists. Example: the transfer of listener 7
         * times out, the next download builds listener 8; when listener 7 later reports COMPLETED,
         * 7 differs from 8 and the write is dropped.
         */
        private void setResultIfCurrent(boolean aIsSuccessed) {
            synchronized (FileUploader.this) {
                if (mGeneration == mTransferGeneration) {
                    setAWSSDownloadResult(aIsSuccessed);
                }
            }
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            switch (state) {
                case COMPLETED: {
                    setResultIfCurrent(true);
                    // countDown comes after the flag write, so the waiting thread, once await
                    // returns, reads the value just written.
                    mLatck.countDown();
                    break;
                }
                case CANCELED:
                case FAILED:
                    setResultIfCurrent(false);
                    mLatck.countDown();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        }

        @Override
        public void onError(int id, Exception ex) {
        }
    }

	/**
	 * update leap second file.
	 *
	 * @param context
	 *            Context
	 * @param isTest
	 *            true:test mode, false:release mode.
	 * @return result.
	 */
	private Result updateLeapSecond(Context context, boolean isTest) {
		// Both files are installed only when the cloud version is strictly higher than the
		// in-memory local one. The version file is fetched twice: first only to compare, then
		// again after the leap-second file passes its format check; only the second copy is
		// installed.
		Log.d(Log.Tag.OTHER, "FileUploader - updateLeapSecond()");
		Log.d(Log.Tag.OTHER,
		        "[ACCS] " + AirDataConfig.toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), AirDataConfig.TIMEZONE_UTC));
		CasioLib casio = CasioLib.getInstance();

		// create download directory.
		File localDir = AirDataConfig.DstInfoFiles.LeapSecond.getLocalDir(context, false);
		// A fresh tmp directory under the leap-second directory; a failed mkdirs after the delete
		// fails the step before any download.
		File downloadDir = new File(localDir, "tmp");
		CasioLibUtil.deleteFile(downloadDir);
		if (!downloadDir.mkdirs()) {
			Log.w(Log.Tag.OTHER, "failed create tmp directory. dir=" + downloadDir);
			return Result.FAILED;
		}

		// load local version file.
		LeapSecondVersion version = casio.getAirData().getDstInfo().getLeapSecondVersion();
		if (version == null) {
			return Result.FAILED;
		}

		// download version file.
		File versionFile = new File(downloadDir, AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getFileName());
		if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
			// AWS
			CountDownLatch latch = new CountDownLatch(1);
			// The new listener becomes the newest generation before the flag reset below, so only
			// its callback can decide this read.
			AWSTransferListener listener = new AWSTransferListener(latch);
			setAWSSDownloadResult(false);
			Log.d(Log.Tag.OTHER, "update LeapSecond version check key=" + AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getAWSS3DownloadKey(isTest) + ", bucket=" + AirDataConfig.DstInfoFiles.LeapSecond.getAWSS3Bucket(isTest));
			mDownloader.download(context, AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getAWSS3DownloadKey(isTest), AirDataConfig.DstInfoFiles.LeapSecond.getAWSS3Bucket(isTest), versionFile, listener);
			try {
				latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (!isAWSSS3DownloadSuccessed()) {
				return Result.FAILED;
			}
		} else {
			// original asset server
			Log.d(Log.Tag.OTHER, "update LeapSecond version check url=" + AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getServerUrl(isTest));
			boolean isDownload = mDownloader.download(AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getServerUrl(isTest), versionFile);
			if (!isDownload) {
				return Result.FAILED;
			}
		}
		// Returns the cloud version or a negative value for an unreadable file; negative fails the
		// step.
		int serverVersion = LeapSecondVersion.checkFile(versionFile);
		if (serverVersion < 0) {
			return Result.FAILED;
		}

		// compare version.
		if (version != null && serverVersion <= version.getAppVersion()) {
			// no update.
			Log.d(Log.Tag.OTHER, "[VALD] no update cloud-app-ver=" + serverVersion + ", local-app-ver=" + version.getAppVersion());
			return Result.SUCCESS_NO_UPDATE;
		}
		// The compare copy is deleted so the later download writes a fresh copy at the same path.
		CasioLibUtil.deleteFile(versionFile);

		// download leap second.
		File downloadFile = new File(downloadDir, AirDataConfig.DstInfoFiles.LeapSecond.LEAPSECOND.getFileName());
		boolean isDownload;
		if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
			// AWS
			CountDownLatch latch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(latch);
			setAWSSDownloadResult(false);
			Log.d(Log.Tag.OTHER, "update LeapSecond key=" + AirDataConfig.DstInfoFiles.LeapSecond.LEAPSECOND.getAWSS3DownloadKey(isTest) + ", bucket=" + AirDataConfig.DstInfoFiles.LeapSecond.getAWSS3Bucket(isTest));
			mDownloader.download(context, AirDataConfig.DstInfoFiles.LeapSecond.LEAPSECOND.getAWSS3DownloadKey(isTest), AirDataConfig.DstInfoFiles.LeapSecond.getAWSS3Bucket(isTest), downloadFile, listener);
			try {
				latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			isDownload = isAWSSS3DownloadSuccessed();
		} else {
			// original asset server
			Log.d(Log.Tag.OTHER, "update LeapSecond url=" + AirDataConfig.DstInfoFiles.LeapSecond.LEAPSECOND.getServerUrl(isTest));
			isDownload = mDownloader.download(AirDataConfig.DstInfoFiles.LeapSecond.LEAPSECOND.getServerUrl(isTest), downloadFile);
		}
		if (!isDownload) {
			return Result.FAILED;
		}
		// A leap-second file that fails its format check ends the step before the version file is
		// fetched again, leaving the local files as they were.
		if (!LeapSecond.checkFile(downloadFile)) {
			return Result.FAILED;
		}

		// download version file.
		downloadFile = new File(downloadDir, AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getFileName());
		if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
			// AWS
			CountDownLatch latch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(latch);
			setAWSSDownloadResult(false);
			Log.d(Log.Tag.OTHER, "update LeapSecond version key=" + AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getAWSS3DownloadKey(isTest) + ", bucket=" + AirDataConfig.DstInfoFiles.LeapSecond.getAWSS3Bucket(isTest));
			mDownloader.download(context, AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getAWSS3DownloadKey(isTest), AirDataConfig.DstInfoFiles.LeapSecond.getAWSS3Bucket(isTest), downloadFile, listener);
			try {
				latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			isDownload = isAWSSS3DownloadSuccessed();
		} else {
			// original asset server
			Log.d(Log.Tag.OTHER, "update LeapSecond version url=" + AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getServerUrl(isTest));
			isDownload = mDownloader.download(AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getServerUrl(isTest), downloadFile);
		}
		if (!isDownload) {
			return Result.FAILED;
		}
		// A second version copy that reads as negative fails the step before any local file is
		// deleted.
		if (0 > LeapSecondVersion.checkFile(downloadFile)) {
			return Result.FAILED;
		} else {
			// rename file.
			synchronized (casio.getAirData().getDstInfo().getDstFileLockObject()) {
				// Deleting and renaming both happen under the DST file lock, the same lock used by
				// deleteDownloadData. The map is a HashMap, so rename order is not insertion
				// order; when one rename fails, the other file may already be in place.
				File dstLeapSecondFile = AirDataConfig.DstInfoFiles.LeapSecond.LEAPSECOND.getLocalFile(context, false);
				File dstVersionFile = AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getLocalFile(context, false);
				CasioLibUtil.deleteFile(dstLeapSecondFile);
				CasioLibUtil.deleteFile(dstVersionFile);
				Map<File, File> filesMap = new HashMap<File, File>();
				filesMap.put(new File(downloadDir, AirDataConfig.DstInfoFiles.LeapSecond.LEAPSECOND.getFileName()), dstLeapSecondFile);
				filesMap.put(new File(downloadDir, AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getFileName()), dstVersionFile);
				for (Map.Entry<File, File> entry : filesMap.entrySet()) {
					File file = entry.getKey();
					if (!file.renameTo(entry.getValue())) {
						Log.w(Log.Tag.FILE, "failed to rename " + file.getName());
						return Result.FAILED;
					}
				}
			}
		}

		// load.
		casio.getAirData().getDstInfo().loadLeapSecondData(context);

		Log.d(Log.Tag.OTHER, "[ADEF] new app-ver=" + casio.getAirData().getDstInfo().getLeapSecondVersion().getAppVersion());

		return Result.SUCCESS_UPDATE;
	}

	/**
	 * update dst id file.
	 *
	 * @param context
	 *            Context
	 * @param isTest
	 *            true:test mode, false:release mode.
	 * @param deviceType
	 *            target device type.
	 *
	 * @return result.
	 */
	private Result updateDstId(Context context, boolean isTest, CasioLibUtil.DeviceType deviceType) {
		// Replaces the DstId setting, data and version files of one device type when the cloud
		// version is strictly higher. The downloaded setting names the data file and carries its
		// MD5 sum; the data file is accepted only when the sums match, and the version file is
		// fetched again last before the swap.
		Log.d(Log.Tag.OTHER, "FileUploader - updateDstId() device-type=" + deviceType);
		Log.d(Log.Tag.OTHER,
		        "[ACCS] " + AirDataConfig.toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), AirDataConfig.TIMEZONE_UTC));

		// create download directory.
		File localDir = AirDataConfig.DstInfoFiles.DstId.getLocalDir(context, false, deviceType);
		// tmp sits inside the per-device DstId directory; it is emptied, recreated, and a failed
		// mkdirs fails the step.
		File downloadDir = new File(localDir, "tmp");
		CasioLibUtil.deleteFile(downloadDir);
		if (!downloadDir.mkdirs()) {
			Log.w(Log.Tag.OTHER, "failed create tmp directory. dir=" + downloadDir);
			return Result.FAILED;
		}

		// load local version file.
		DstIdVersion version = DstIdVersion.load(context, deviceType);
		if (version == null) {
			return Result.FAILED;
		}

		// download version.
		File versionFile = new File(downloadDir, AirDataConfig.DstInfoFiles.DstId.VERSION.getFileName(deviceType));
		if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
			// AWS
			CountDownLatch latch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(latch);
			setAWSSDownloadResult(false);
			Log.d(Log.Tag.OTHER, "update DstId version check key=" + AirDataConfig.DstInfoFiles.DstId.VERSION.getAWSS3DownloadKey(isTest, deviceType) + ", bucket=" + AirDataConfig.DstInfoFiles.DstId.getAWSS3Bucket(isTest));
			mDownloader.download(context, AirDataConfig.DstInfoFiles.DstId.VERSION.getAWSS3DownloadKey(isTest, deviceType), AirDataConfig.DstInfoFiles.DstId.getAWSS3Bucket(isTest), versionFile, listener);
			try {
				latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (!isAWSSS3DownloadSuccessed()) {
				return Result.FAILED;
			}
		} else {
			// original asset server
			Log.d(Log.Tag.OTHER, "update DstId version check url=" + AirDataConfig.DstInfoFiles.DstId.VERSION.getServerUrl(isTest, deviceType));
			boolean isDownload = mDownloader.download(AirDataConfig.DstInfoFiles.DstId.VERSION.getServerUrl(isTest, deviceType), versionFile);
			if (!isDownload) {
				return Result.FAILED;
			}
		}
		// Returns the cloud version or a negative value for an unreadable file.
		int serverVersion = DstIdVersion.checkFile(versionFile);
		if (serverVersion < 0) {
			return Result.FAILED;
		}

		// compare version.
		if (version != null && serverVersion <= version.getAppVersion()) {
			// no update.
			Log.d(Log.Tag.OTHER, "[VALD] no update cloud-app-ver=" + serverVersion + ", local-app-ver=" + version.getAppVersion());
			// Example: local 3 with cloud 3 returns SUCCESS_NO_UPDATE; cloud 4 continues.
			return Result.SUCCESS_NO_UPDATE;
		}
		// The compare copy is removed so the final version download starts from an empty path.
		CasioLibUtil.deleteFile(versionFile);

		// download setting
		File settingFile = new File(downloadDir, AirDataConfig.DstInfoFiles.DstId.SETTING.getFileName(deviceType));
		boolean isDownload;
		if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
			// AWS
			CountDownLatch latch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(latch);
			setAWSSDownloadResult(false);
			Log.d(Log.Tag.OTHER, "update DstId setting key=" + AirDataConfig.DstInfoFiles.DstId.SETTING.getAWSS3DownloadKey(isTest, deviceType) + ", bucket=" + AirDataConfig.DstInfoFiles.DstId.getAWSS3Bucket(isTest));
			mDownloader.download(context, AirDataConfig.DstInfoFiles.DstId.SETTING.getAWSS3DownloadKey(isTest, deviceType), AirDataConfig.DstInfoFiles.DstId.getAWSS3Bucket(isTest), settingFile, listener);
			try {
				latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			isDownload = isAWSSS3DownloadSuccessed();
		} else {
			// original asset server
			Log.d(Log.Tag.OTHER, "update DstId setting url=" + AirDataConfig.DstInfoFiles.DstId.SETTING.getServerUrl(isTest, deviceType));
			isDownload = mDownloader.download(AirDataConfig.DstInfoFiles.DstId.SETTING.getServerUrl(isTest, deviceType), settingFile);
		}
		if (!isDownload) {
			return Result.FAILED;
		}
		// The setting must download and pass its format check before it is loaded for the data
		// file name and sum.
		if (!DstIdSetting.checkFile(settingFile)) {
			return Result.FAILED;
		}

		// download data
		DstIdSetting setting = DstIdSetting.load(settingFile);
		// The data file name comes from the downloaded setting, so the staged path, the S3 key or
		// URL, and the final path all follow it.
		File downloadFile = new File(downloadDir, setting.getFileName());
		if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
			// AWS
			CountDownLatch latch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(latch);
			setAWSSDownloadResult(false);
			Log.d(Log.Tag.OTHER, "update DstId data key=" + AirDataConfig.DstInfoFiles.DstId.getAWSS3DownloadKey(isTest, deviceType, setting.getFileName()) + ", bucket=" + AirDataConfig.DstInfoFiles.DstId.getAWSS3Bucket(isTest));
			mDownloader.download(context, AirDataConfig.DstInfoFiles.DstId.getAWSS3DownloadKey(isTest, deviceType, setting.getFileName()), AirDataConfig.DstInfoFiles.DstId.getAWSS3Bucket(isTest), downloadFile, listener);
			try {
				latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			isDownload = isAWSSS3DownloadSuccessed();
		} else {
			// original asset server
			Log.d(Log.Tag.OTHER, "update DstId data url=" + AirDataConfig.DstInfoFiles.DstId.getServerUrl(isTest, deviceType, setting.getFileName()));
			isDownload = mDownloader.download(AirDataConfig.DstInfoFiles.DstId.getServerUrl(isTest, deviceType, setting.getFileName()), downloadFile);
		}
		if (!isDownload) {
			return Result.FAILED;
		}
		// A download reported as successful still needs the file to exist before its sum is
		// computed.
		if (!downloadFile.exists()) {
			return Result.FAILED;
		}
		String checkSum1 = setting.getCheckSum();
		String checkSum2 = CasioLibUtil.getMD5CheckSum(downloadFile);
		// The sum from the setting is compared with the sum computed from the staged file; a
		// mismatch fails the step with local files untouched.
		if (!CasioLibUtil.isEqualsMD5CheckSum(checkSum1, checkSum2)) {
			Log.d(Log.Tag.OTHER, "mismatch checksum. checksum1=" + checkSum1 + ", checksum2=" + checkSum2);
			return Result.FAILED;
		}

		// download version file.
		downloadFile = new File(downloadDir, AirDataConfig.DstInfoFiles.DstId.VERSION.getFileName(deviceType));
		if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
			// AWS
			CountDownLatch latch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(latch);
			setAWSSDownloadResult(false);
			Log.d(Log.Tag.OTHER, "update DstId version key=" + AirDataConfig.DstInfoFiles.DstId.VERSION.getAWSS3DownloadKey(isTest, deviceType) + ", bucket=" + AirDataConfig.DstInfoFiles.DstId.getAWSS3Bucket(isTest));
			mDownloader.download(context, AirDataConfig.DstInfoFiles.DstId.VERSION.getAWSS3DownloadKey(isTest, deviceType), AirDataConfig.DstInfoFiles.DstId.getAWSS3Bucket(isTest), downloadFile, listener);
			try {
				latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			isDownload = isAWSSS3DownloadSuccessed();
		} else {
			// original asset server
			Log.d(Log.Tag.OTHER, "update DstId version url=" + AirDataConfig.DstInfoFiles.DstId.VERSION.getServerUrl(isTest, deviceType));
			isDownload = mDownloader.download(AirDataConfig.DstInfoFiles.DstId.VERSION.getServerUrl(isTest, deviceType), downloadFile);
		}
		if (!isDownload) {
			return Result.FAILED;
		}
		// The second version copy must read as zero or more before any local file is deleted.
		if (0 > DstIdVersion.checkFile(downloadFile)) {
			return Result.FAILED;
		} else {
			// rename file.
			File dstSettingFile = AirDataConfig.DstInfoFiles.DstId.SETTING.getLocalFile(context, false, deviceType);
			// The old setting is loaded before its file is deleted because it names the old data
			// file that has to be removed too; null means there is no old data file to remove.
			DstIdSetting oldSetting = DstIdSetting.load(context, false, deviceType);
			File dstVersionFile = AirDataConfig.DstInfoFiles.DstId.VERSION.getLocalFile(context, false, deviceType);
			CasioLibUtil.deleteFile(dstSettingFile);
			if (oldSetting != null) {
				CasioLibUtil.deleteFile(new File(localDir, oldSetting.getFileName()));
			}
			CasioLibUtil.deleteFile(dstVersionFile);
			Map<File, File> filesMap = new HashMap<File, File>();
			filesMap.put(new File(downloadDir, AirDataConfig.DstInfoFiles.DstId.SETTING.getFileName(deviceType)), dstSettingFile);
			// The data file lands under localDir with the name from the new setting. The three
			// moves run in HashMap order, and a failed rename returns FAILED with earlier moves
			// kept.
			filesMap.put(new File(downloadDir, setting.getFileName()), new File(localDir, setting.getFileName()));
			filesMap.put(new File(downloadDir, AirDataConfig.DstInfoFiles.DstId.VERSION.getFileName(deviceType)), dstVersionFile);
			for (Map.Entry<File, File> entry : filesMap.entrySet()) {
				File file = entry.getKey();
				if (!file.renameTo(entry.getValue())) {
					Log.w(Log.Tag.FILE, "failed to rename " + file.getName());
					return Result.FAILED;
				}
			}

			// Reloaded only for the log line; a null version logs -1 and the result stays
			// SUCCESS_UPDATE.
			version = DstIdVersion.load(context, deviceType);
			Log.d(Log.Tag.OTHER, "[ADEF] new app-ver=" + (version == null ? -1 : version.getAppVersion()));
		}

		return Result.SUCCESS_UPDATE;
	}

    /**
     * True only when file resolves to a path strictly below dir. Canonical paths resolve '..' and
     * symbolic links first. Example: dir /d/tmp with name '../x' gives /d/x, which does not start
     * with '/d/tmp/', so false; an empty name gives /d/tmp itself, also false. Any IOException
     * while resolving gives false.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Appending the separator keeps a sibling such as /d/tmp2 from counting as inside
            // /d/tmp.
            return filePath.startsWith(dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Updates watch software for one device type and one protect version; protectType selects the
     * directory, the file names, keys and URLs. Besides the version, setting and MD5 checks of the
     * other steps, it rejects a setting whose file name would resolve outside tmpDir or localDir,
     * and checks the old file name the same way before deleting.
     */
    private Result updateWatchSoft(final Context context, final boolean test,
                                   final CasioLibUtil.DeviceType type,
                                   final int protectType,
                                   final Set<File> checkedDirs) {
        Log.d(Log.Tag.OTHER, "FileUploader - updateWatchSoft() device-type=" + type + ", " +
                "protect-version=" + protectType);
        Log.d(Log.Tag.OTHER, "[ACCS] " + AirDataConfig.toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), AirDataConfig
                .TIMEZONE_UTC));

        File localDir = WatchSoftFiles.WatchSoft.getLocalDir(context, false, type, protectType);
        // The directory is marked as checked before any download, so a failure later in this call
        // still prevents a second attempt on it for another watch in the same run.
        if (checkedDirs.contains(localDir)) {
            Log.d(Log.Tag.OTHER, "already checked. dir=" + localDir);
            return Result.SUCCESS_NO_UPDATE;
        }
        checkedDirs.add(localDir);

        File tmpDir = new File(localDir, "tmp");
        CasioLibUtil.deleteFile(tmpDir);
        if (!tmpDir.mkdirs()) {
            Log.w(Log.Tag.OTHER, "failed create tmp directory. dir=" + tmpDir);
            return Result.FAILED;
        }

        // Local version for this device type and protect version; null fails the step.
        WatchSoftVersion localVersion = WatchSoftVersion.load(context, type, protectType);
        if (localVersion == null) {
            return Result.FAILED;
        }

        File wsVerDownloadFile = new File(tmpDir, WatchSoftFiles.WatchSoft.VERSION.getFileName(type, protectType));
        boolean result;
        String url;
        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch latck = new CountDownLatch(1);
            TransferListener listener = new AWSTransferListener(latck);
            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER, "update WatchSoft version check key=" + WatchSoftFiles.WatchSoft.VERSION.getAWSS3DownloadKey(test, type,
                    protectType) + ", bucket=" + WatchSoftFiles.WatchSoft.getAWSS3Bucket(test));

            mDownloader.download(context, WatchSoftFiles.WatchSoft.VERSION.getAWSS3DownloadKey(test, type, protectType), WatchSoftFiles
                            .WatchSoft.getAWSS3Bucket(test),
                    wsVerDownloadFile, listener);

            try {
                latck.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Reads the flag written by this step's listener; false covers failure, cancellation
            // and timeout alike.
            result = isAWSSS3DownloadSuccessed();
            if (result == false) {
                return Result.FAILED;
            }
        } else {
            url = WatchSoftFiles.WatchSoft.VERSION.getServerUrl(test, type, protectType);
            Log.d(Log.Tag.OTHER, "update WatchSoft version check url=" + url);
            if (!mDownloader.download(url, wsVerDownloadFile)) {
                return Result.FAILED;
            }
        }

        // Returns the cloud version or a negative value for an unreadable file.
        int appVersion = WatchSoftVersion.checkFile(wsVerDownloadFile);
        if (appVersion < 0) {
            return Result.FAILED;
        }

        // The empty branch is the proceed case: only a strictly higher cloud version continues.
        // Example: local 3, cloud 4 continues; cloud 3 or 2 returns SUCCESS_NO_UPDATE.
        if (localVersion == null || localVersion.getAppVersion() < appVersion) {
            // no-op
        } else {
            Log.d(Log.Tag.OTHER, "[VALD] no update cloud-app-ver=" + appVersion + ", local-app-ver=" + localVersion.getAppVersion());
            return Result.SUCCESS_NO_UPDATE;
        }

        // The compare copy is removed; the same path is used again for the final version download.
        CasioLibUtil.deleteFile(wsVerDownloadFile);

        File wsSettingDownloadFile = new File(tmpDir, WatchSoftFiles.WatchSoft.SETTING.getFileName(type, protectType));

        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch latck = new CountDownLatch(1);
            TransferListener listener = new AWSTransferListener(latck);
            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER, "update WatchSoft setting key=" + WatchSoftFiles.WatchSoft.SETTING.getAWSS3DownloadKey(test, type,
                    protectType) + ", bucket=" + WatchSoftFiles.WatchSoft.getAWSS3Bucket(test));

            mDownloader.download(context, WatchSoftFiles.WatchSoft.SETTING.getAWSS3DownloadKey(test, type, protectType), WatchSoftFiles
                            .WatchSoft.getAWSS3Bucket(test),
                    wsSettingDownloadFile, listener);

            try {
                latck.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            result = isAWSSS3DownloadSuccessed();
        } else {
            url = WatchSoftFiles.WatchSoft.SETTING.getServerUrl(test, type, protectType);
            Log.d(Log.Tag.OTHER, "update WatchSoft setting url=" + url);
            result = mDownloader.download(url, wsSettingDownloadFile);
        }

        // Short-circuit order: the setting content is checked only when the download succeeded.
        if (result == false || !WatchSoftSetting.checkFile(wsSettingDownloadFile)) {
            return Result.FAILED;
        }

        WatchSoftSetting wsSetting = WatchSoftSetting.load(wsSettingDownloadFile);
        File wsDownloadFile = new File(tmpDir, wsSetting.getFileName());
        // The file name comes from the server's setting, so it is tested against both the staging
        // and the final directory before anything is written under it; a failure returns FAILED
        // before the download.
        if (!isInsideDir(tmpDir, wsDownloadFile) || !isInsideDir(localDir, new File(localDir, wsSetting.getFileName()))) {
            Log.w(Log.Tag.OTHER, "invalid file name. name=" + wsSetting.getFileName());
            return Result.FAILED;
        }

        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch latck = new CountDownLatch(1);
            TransferListener listener = new AWSTransferListener(latck);
            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER, "update WatchSoft data key=" + WatchSoftFiles.WatchSoft.getAWSS3DownloadKey(test, type, wsSetting.getFileName
                    (), protectType) + ", bucket=" + WatchSoftFiles.WatchSoft.getAWSS3Bucket(test));

            mDownloader.download(context, WatchSoftFiles.WatchSoft.getAWSS3DownloadKey(test, type, wsSetting.getFileName(), protectType),
                    WatchSoftFiles.WatchSoft.getAWSS3Bucket(test), wsDownloadFile, listener);

            try {
                latck.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            result = isAWSSS3DownloadSuccessed();
        } else {
            url = WatchSoftFiles.WatchSoft.getServerUrl(test, type, wsSetting.getFileName(), protectType);
            Log.d(Log.Tag.OTHER, "update WatchSoft data url=" + url);
            result = mDownloader.download(url, wsDownloadFile);
        }
        // The success flag and the existence of the file are both required before hashing.
        if (!result || !wsDownloadFile.exists()) {
            return Result.FAILED;
        }

        String checkSum = CasioLibUtil.getMD5CheckSum(wsDownloadFile);
        // The empty branch is the match case; a mismatch logs both sums and fails the step with
        // local files untouched.
        if (CasioLibUtil.isEqualsMD5CheckSum(wsSetting.getCheckSum(), checkSum)) {
            // no-op
        } else {
            Log.d(Log.Tag.OTHER, "mismatch checksum. checksum1=" + wsSetting.getCheckSum() + ", " +
                    "checksum2=" + checkSum);
            return Result.FAILED;
        }

        wsVerDownloadFile = new File(tmpDir, WatchSoftFiles.WatchSoft.VERSION.getFileName(type, protectType));

        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch latck = new CountDownLatch(1);
            TransferListener listener = new AWSTransferListener(latck);
            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER, "update WatchSoft version key=" + WatchSoftFiles.WatchSoft.VERSION.getAWSS3DownloadKey(test, type,
                    protectType) + ", bucket=" + WatchSoftFiles.WatchSoft.getAWSS3Bucket(test));

            mDownloader.download(context, WatchSoftFiles.WatchSoft.VERSION.getAWSS3DownloadKey(test, type, protectType), WatchSoftFiles
                            .WatchSoft.getAWSS3Bucket(test),
                    wsVerDownloadFile, listener);

            try {
                latck.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            result = isAWSSS3DownloadSuccessed();
        } else {
            url = WatchSoftFiles.WatchSoft.VERSION.getServerUrl(test, type, protectType);
            Log.d(Log.Tag.OTHER, "update WatchSoft version url=" + url);
            result = mDownloader.download(url, wsVerDownloadFile);
        }

        // The second version copy must also read as zero or more before any local file is touched.
        if (result == false || WatchSoftVersion.checkFile(wsVerDownloadFile) < 0) {
            return Result.FAILED;
        }

        File localSoftSetting = WatchSoftFiles.WatchSoft.SETTING.getLocalFile(context, false, type, protectType);
        // The current setting is read before deletion because it names the old data file; that old
        // name is also checked with isInsideDir, and a name outside localDir is left alone.
        WatchSoftSetting watchSoftSetting = WatchSoftSetting.load(context, false, type, protectType);

        File localSoftVersion = WatchSoftFiles.WatchSoft.VERSION.getLocalFile(context, false, type, protectType);

        CasioLibUtil.deleteFile(localSoftSetting);
        if (watchSoftSetting != null) {
            File oldSoftFile = new File(localDir, watchSoftSetting.getFileName());
            if (isInsideDir(localDir, oldSoftFile)) {
                CasioLibUtil.deleteFile(oldSoftFile);
            }
        }
        CasioLibUtil.deleteFile(localSoftVersion);

        // Keys are staged files, values final paths. HashMap iteration order is not insertion
        // order, so which file moves first is not fixed; a failed rename returns FAILED with
        // earlier moves kept.
        Map<File, File> moveFileMap = new HashMap<>();
        moveFileMap.put(wsSettingDownloadFile, localSoftSetting);
        moveFileMap.put(wsDownloadFile, new File(localDir, wsSetting.getFileName()));
        moveFileMap.put(wsVerDownloadFile, localSoftVersion);

        for (Map.Entry<File, File> set : moveFileMap.entrySet()) {
            if (!set.getKey().renameTo(set.getValue())) {
                Log.w(Log.Tag.FILE, "failed to rename " + set.getKey().getName());
                return Result.FAILED;
            }
        }

        // Reloaded only for the log; null logs -1 and the result stays SUCCESS_UPDATE.
        WatchSoftVersion newVersion = WatchSoftVersion.load(context, type, protectType);
        Log.d(Log.Tag.OTHER, "[ADEF] new app-ver=" + (newVersion == null ? -1 : newVersion.getAppVersion()));
        return Result.SUCCESS_UPDATE;
    }

    /**
     * Updates the map data for one device type. Its version file carries two numbers, map version
     * and tz-dst table version, and an update is made when either cloud number is higher. The
     * setting's file name passes the same isInsideDir checks as in updateWatchSoft before download
     * and before the old file is deleted.
     */
    private Result updateMap(final Context context, final boolean test,
                             final CasioLibUtil.DeviceType type, final Set<File> checkedDirs) {
        Log.d(Log.Tag.OTHER, "FileUploader - updateMap() device-type=" + type);
        Log.d(Log.Tag.OTHER, "[ACCS] " + AirDataConfig.toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), AirDataConfig
                .TIMEZONE_UTC));

        File localDir = GpsMapDataFiles.Map.getLocalDir(context, false, type);
        // Marked checked before any download, so other watches of a device type sharing this
        // directory skip it in this run whatever the outcome.
        if (checkedDirs.contains(localDir)) {
            Log.d(Log.Tag.OTHER, "already checked. dir=" + localDir);
            return Result.SUCCESS_NO_UPDATE;
        }
        checkedDirs.add(localDir);

        File tmpDir = new File(localDir, "tmp");
        CasioLibUtil.deleteFile(tmpDir);
        if (!tmpDir.mkdirs()) {
            Log.w(Log.Tag.OTHER, "failed create tmp directory. dir=" + tmpDir);
            return Result.FAILED;
        }

        // Local map version for this device type; null fails the step.
        MapVersion localVersion = MapVersion.load(context, type);
        if (localVersion == null) {
            return Result.FAILED;
        }

        File mapVerDownloadFile = new File(tmpDir, GpsMapDataFiles.Map.VERSION.getFileName(type));

        boolean result;
        String url;

        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch latck = new CountDownLatch(1);
            TransferListener listener = new AWSTransferListener(latck);
            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER, "update GpsMapDataFiles version check key=" + GpsMapDataFiles.Map.VERSION.getAWSS3DownloadKey(test, type)
                    + ", bucket=" + GpsMapDataFiles.Map.getAWSS3Bucket(test));
            mDownloader.download(context, GpsMapDataFiles.Map.VERSION.getAWSS3DownloadKey(test, type),
                    GpsMapDataFiles.Map.getAWSS3Bucket(test), mapVerDownloadFile, listener);
            try {
                latck.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            result = isAWSSS3DownloadSuccessed();
            if (result == false) {
                return Result.FAILED;
            }
        } else {
            url = GpsMapDataFiles.Map.VERSION.getServerUrl(test, type);
            Log.d(Log.Tag.OTHER, "update GpsMapDataFiles version check url=" + url);
            if (!mDownloader.download(url, mapVerDownloadFile)) {
                return Result.FAILED;
            }
        }

        // This version file is checked for format and then loaded as an object, since both numbers
        // are needed; a null load fails the step.
        if (!MapVersion.checkFile(mapVerDownloadFile)) {
            return Result.FAILED;
        }

        MapVersion cloudVersion = MapVersion.load(mapVerDownloadFile);
        if (cloudVersion == null) {
            return Result.FAILED;
        }

        // Example: local (map 5, table 3); cloud (5, 4) or (6, 2) continues because one number is
        // higher; cloud (5, 3) or (4, 3) returns SUCCESS_NO_UPDATE.
        if (localVersion == null || localVersion.getMapVersion() < cloudVersion.getMapVersion() || localVersion.getTzDstTblVersion() < cloudVersion
                .getTzDstTblVersion()) {
            // no-op
        } else {
            Log.d(Log.Tag.OTHER, "[VALD] no update cloud-app [map-ver=" + cloudVersion.getMapVersion() + ", tz-dst-tbl-ver=" + cloudVersion
                    .getTzDstTblVersion() + "], local-app " +
                    "[map-ver=" + localVersion.getMapVersion() + ", tz-dst-tbl-ver=" + localVersion.getTzDstTblVersion() + "]");
            return Result.SUCCESS_NO_UPDATE;
        }

        // The compare copy is removed so the final version download writes a fresh file at the
        // same path.
        CasioLibUtil.deleteFile(mapVerDownloadFile);

        File mapSettingDownloadFile = new File(tmpDir, GpsMapDataFiles.Map.SETTING.getFileName(type));

        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch latck = new CountDownLatch(1);
            TransferListener listener = new AWSTransferListener(latck);
            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER, "update GpsMapDataFiles seting key=" + GpsMapDataFiles.Map.SETTING.getAWSS3DownloadKey(test, type) + ", " +
                    "bucket=" + GpsMapDataFiles.Map.getAWSS3Bucket(test));

            mDownloader.download(context, GpsMapDataFiles.Map.SETTING.getAWSS3DownloadKey(test, type),
                    GpsMapDataFiles.Map.getAWSS3Bucket(test), mapSettingDownloadFile, listener);

            try {
                latck.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            result = isAWSSS3DownloadSuccessed();
        } else {
            url = GpsMapDataFiles.Map.SETTING.getServerUrl(test, type);
            Log.d(Log.Tag.OTHER, "update GpsMapDataFiles seting url=" + url);
            result = mDownloader.download(url, mapSettingDownloadFile);
        }

        // The setting must download and pass its format check before its file name is used.
        if (result == false || !MapSetting.checkFile(mapSettingDownloadFile)) {
            return Result.FAILED;
        }

        MapSetting mapSetting = MapSetting.load(mapSettingDownloadFile);
        File mapDownloadFile = new File(tmpDir, mapSetting.getFileName());
        // Same containment test as updateWatchSoft: a name that leads out of tmpDir or localDir
        // fails the step before the download.
        if (!isInsideDir(tmpDir, mapDownloadFile) || !isInsideDir(localDir, new File(localDir, mapSetting.getFileName()))) {
            Log.w(Log.Tag.OTHER, "invalid file name. name=" + mapSetting.getFileName());
            return Result.FAILED;
        }

        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch latck = new CountDownLatch(1);
            TransferListener listener = new AWSTransferListener(latck);
            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER, "update GpsMapDataFiles data key=" + GpsMapDataFiles.Map.getAWSS3DownloadKey(test, type, mapSetting
                    .getFileName()) + ", bucket=" + GpsMapDataFiles.Map.getAWSS3Bucket(test));

            mDownloader.download(context, GpsMapDataFiles.Map.getAWSS3DownloadKey(test, type, mapSetting.getFileName()),
                    GpsMapDataFiles.Map.getAWSS3Bucket(test), mapDownloadFile, listener);

            try {
                latck.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            result = isAWSSS3DownloadSuccessed();
        } else {
            url = GpsMapDataFiles.Map.getServerUrl(test, type, mapSetting.getFileName());
            Log.d(Log.Tag.OTHER, "update GpsMapDataFiles data url=" + url);
            result = mDownloader.download(url, mapDownloadFile);
        }
        // Both the success flag and an existing file are needed before the MD5 sum is computed.
        if (!result || !mapDownloadFile.exists()) {
            return Result.FAILED;
        }

        String checkSum = CasioLibUtil.getMD5CheckSum(mapDownloadFile);
        // The empty branch is the match case; a mismatch fails the step before the version file is
        // fetched again.
        if (CasioLibUtil.isEqualsMD5CheckSum(mapSetting.getCheckSum(), checkSum)) {
            // no-op
        } else {
            Log.d(Log.Tag.OTHER, "mismatch checksum. checksum1=" + mapSetting.getCheckSum() + ", checksum2=" + checkSum);
            return Result.FAILED;
        }

        mapVerDownloadFile = new File(tmpDir, GpsMapDataFiles.Map.VERSION.getFileName(type));

        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch latck = new CountDownLatch(1);
            TransferListener listener = new AWSTransferListener(latck);
            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER, "update GpsMapDataFiles version key=" + GpsMapDataFiles.Map.VERSION.getAWSS3DownloadKey(test, type) + ", " +
                    "bucket=" + GpsMapDataFiles.Map.getAWSS3Bucket(test));

            mDownloader.download(context, GpsMapDataFiles.Map.VERSION.getAWSS3DownloadKey(test, type), GpsMapDataFiles.Map.getAWSS3Bucket(test),
                    mapVerDownloadFile, listener);

            try {
                latck.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            result = isAWSSS3DownloadSuccessed();
        } else {
            url = GpsMapDataFiles.Map.VERSION.getServerUrl(test, type);
            Log.d(Log.Tag.OTHER, "update GpsMapDataFiles version url=" + url);
            result = mDownloader.download(url, mapVerDownloadFile);
        }

        // The second version copy must pass the format check before the swap starts.
        if (result == false || !MapVersion.checkFile(mapVerDownloadFile)) {
            return Result.FAILED;
        }

        File localGpsMapSetting = GpsMapDataFiles.Map.SETTING.getLocalFile(context, false, type);
        // The old setting names the old map file; that file is deleted only when its name stays
        // inside localDir.
        MapSetting gpsMapSetting = MapSetting.load(context, false, type);

        File localGpsMapVersion = GpsMapDataFiles.Map.VERSION.getLocalFile(context, false, type);

        CasioLibUtil.deleteFile(localGpsMapSetting);
        if (gpsMapSetting != null) {
            File oldMapFile = new File(localDir, gpsMapSetting.getFileName());
            if (isInsideDir(localDir, oldMapFile)) {
                CasioLibUtil.deleteFile(oldMapFile);
            }
        }
        CasioLibUtil.deleteFile(localGpsMapVersion);

        // Rename order follows HashMap iteration; on a failed rename the step returns FAILED with
        // some files already moved.
        Map<File, File> moveFileMap = new HashMap<>();
        moveFileMap.put(mapSettingDownloadFile, localGpsMapSetting);
        moveFileMap.put(mapDownloadFile, new File(localDir, mapSetting.getFileName()));
        moveFileMap.put(mapVerDownloadFile, localGpsMapVersion);

        for (Map.Entry<File, File> set : moveFileMap.entrySet()) {
            if (!set.getKey().renameTo(set.getValue())) {
                Log.w(Log.Tag.FILE, "failed to rename " + set.getKey().getName());
                return Result.FAILED;
            }
        }

        // Logged as -1/-1 when the new version cannot be loaded; the result is SUCCESS_UPDATE
        // either way.
        MapVersion newVersion = MapVersion.load(context, type);
        if (newVersion == null) {
            Log.d(Log.Tag.OTHER, "[ADEF] new map-ver=-1, tz-dst-tbl-ver=-1");
        } else {
            Log.d(Log.Tag.OTHER, "[ADEF] new map-ver=" + newVersion.getMapVersion() + ", tz-dst-tbl-ver=" + newVersion.getTzDstTblVersion());
        }
        return Result.SUCCESS_UPDATE;
    }

    /**
     * Updates a firmware whose setting names two data files, Area0 and Area1, each with its own
     * MD5 sum. Control nests: each successful download opens the next block, every else branch
     * returns FAILED, and SUCCESS_UPDATE comes only from the innermost block after all four files
     * are renamed in. isDebugServer plays the role of the test flag of the other steps.
     */
    private Result updateSonyFirm(Context context, boolean isDebugServer, CasioLibUtil.DeviceType deviceType, Set<File> outCheckedDirs) {
        Log.d(Tag.OTHER, "FileUploader - updateSonyFirm() device-type=" + deviceType);
        Log.d(Tag.OTHER, "[ACCS] " + AirDataConfig.toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), AirDataConfig.TIMEZONE_UTC));

        File dir = GpsFirmwareDataFiles.SonyFirm.getLocalDir(context, false, deviceType);

        // すでに確認済みなら処理は行わない
        if (outCheckedDirs.contains(dir)) {
            Log.d(Tag.OTHER, "already checked. dir=" + dir);
            return Result.SUCCESS_NO_UPDATE;
        } else {
            outCheckedDirs.add(dir);
        }

        // 作業ディレクトリ作成
        File tmpDir = new File(dir, "tmp");
        CasioLibUtil.deleteFile(tmpDir);
        // mkdirs fails when the directory could not be removed or created; the step ends before
        // any download.
        if (!tmpDir.mkdirs()) {
            Log.w(Tag.OTHER, "failed create tmp directory. dir=" + tmpDir);
            return Result.FAILED;
        }

        // ローカル: バージョンファイル読み込み
        SonyFirmVersion localFirmVer = SonyFirmVersion.load(context, deviceType);
        if (localFirmVer == null) {
            return Result.FAILED;
        }

        // クラウド: バージョンファイルダウンロード
        boolean isDl = false;
        File tmpFwVerFile = new File(tmpDir, GpsFirmwareDataFiles.SonyFirm.VERSION.getFileName(deviceType));
        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch countDownLatch = new CountDownLatch(1);
            // Built before the flag reset so that only this transfer's callback can set the flag
            // read below.
            TransferListener listener = new AWSTransferListener(countDownLatch);

            setAWSSDownloadResult(false);

            Log.d(Tag.OTHER, "update SonyFirm version check key="
                    + GpsFirmwareDataFiles.SonyFirm.VERSION
                    .getAWSS3DownloadKey(isDebugServer, deviceType)
                    + ", bucket="
                    + GpsFirmwareDataFiles.SonyFirm.getAWSS3Bucket(isDebugServer));
            mDownloader.download(
                    context,
                    GpsFirmwareDataFiles.SonyFirm.VERSION
                            .getAWSS3DownloadKey(isDebugServer, deviceType),
                    GpsFirmwareDataFiles.SonyFirm.getAWSS3Bucket(isDebugServer),
                    tmpFwVerFile, listener);

            try {
                countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Copies the flag into isDl so both server paths meet at one check below.
            if (isAWSSS3DownloadSuccessed()) {
                isDl = true;
            } else {
                isDl = false;
            }
        } else {
            Log.d(Tag.OTHER, "update SonyFirm version check url="
                    + GpsFirmwareDataFiles.SonyFirm.VERSION.getServerUrl(isDebugServer, deviceType));
            isDl = mDownloader.download(GpsFirmwareDataFiles.SonyFirm.VERSION.getServerUrl(isDebugServer, deviceType), tmpFwVerFile);
        }

        if (isDl) {
            // クラウドにあるバージョンファイルのチェック
            int cloudVersion = SonyFirmVersion.checkFile(tmpFwVerFile);
            // A negative value means the cloud version file could not be read.
            if (cloudVersion < 0) {
                return Result.FAILED;
            }

            // クラウドにあるバージョンファイルと本体側が同じかチェック
            if (localFirmVer != null && cloudVersion <= localFirmVer.getAppVersion()) {
                Log.d(Log.Tag.OTHER, "[VALD] no update cloud-app-ver=" + cloudVersion + ", local-app-ver=" + localFirmVer.getAppVersion());
                return Result.SUCCESS_NO_UPDATE;
            }
            // 一度ファイルを削除し、最後にあらためてダウンロードを行う
            CasioLibUtil.deleteFile(tmpFwVerFile);
        } else {
            return Result.FAILED;
        }

        // クラウド: 設定ファイルダウンロード
        File tmpFwSettingFile = new File(tmpDir, GpsFirmwareDataFiles.SonyFirm.SETTING.getFileName(deviceType));
        boolean isDlSetting;

        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch countDownLatch = new CountDownLatch(1);
            TransferListener listener = new AWSTransferListener(countDownLatch);

            setAWSSDownloadResult(false);

            Log.d(Tag.OTHER, "update SonyFirm setting key="
                    + GpsFirmwareDataFiles.SonyFirm.SETTING.getAWSS3DownloadKey(
                    isDebugServer, deviceType) + ", bucket="
                    + GpsFirmwareDataFiles.SonyFirm.getAWSS3Bucket(isDebugServer));
            mDownloader.download(
                    context,
                    GpsFirmwareDataFiles.SonyFirm.SETTING.getAWSS3DownloadKey(
                            isDebugServer, deviceType),
                    GpsFirmwareDataFiles.SonyFirm.getAWSS3Bucket(isDebugServer),
                    tmpFwSettingFile, listener);

            try {
                countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isDlSetting = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Tag.OTHER, "update SonyFirm setting url="
                    + GpsFirmwareDataFiles.SonyFirm.SETTING.getServerUrl(isDebugServer, deviceType));
            isDlSetting = mDownloader.download(
                    GpsFirmwareDataFiles.SonyFirm.SETTING.getServerUrl(isDebugServer, deviceType),
                    tmpFwSettingFile);
        }

        if (isDlSetting) {
            // ダウンロードした設定ファイルのチェック
            if (!SonyFirmSetting.checkFile(tmpFwSettingFile)) {
                return Result.FAILED;
            }
            // The loaded setting gives both area file names and sums; the names form the S3 keys,
            // URLs and staged paths in tmpDir.
            SonyFirmSetting downloadedFirmSetting = SonyFirmSetting.load(tmpFwSettingFile);

            // クラウド: エリア0ファイルダウンロード
            File tmpFwArea0File = new File(tmpDir, downloadedFirmSetting.getFileNameArea0());
            boolean isDlArea0File;

            if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
                CountDownLatch countDownLatch = new CountDownLatch(1);
                TransferListener listener = new AWSTransferListener(countDownLatch);

                setAWSSDownloadResult(false);

                Log.d(Tag.OTHER, "update SonyFirm data Area0 key="
                        + GpsFirmwareDataFiles.SonyFirm.getAWSS3DownloadKey(isDebugServer,
                        deviceType, downloadedFirmSetting.getFileNameArea0()) + ", bucket="
                        + GpsFirmwareDataFiles.SonyFirm.getAWSS3Bucket(isDebugServer));
                mDownloader.download(
                        context,
                        GpsFirmwareDataFiles.SonyFirm.getAWSS3DownloadKey(isDebugServer, deviceType,
                                downloadedFirmSetting.getFileNameArea0()),
                        GpsFirmwareDataFiles.SonyFirm.getAWSS3Bucket(isDebugServer),
                        tmpFwArea0File, listener);

                try {
                    countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                isDlArea0File = isAWSSS3DownloadSuccessed();
            } else {
                Log.d(Tag.OTHER, "update SonyFirm data Area0 url="
                        + GpsFirmwareDataFiles.SonyFirm.getServerUrl(isDebugServer, deviceType,
                        downloadedFirmSetting.getFileNameArea0()));
                isDlArea0File = mDownloader.download(
                        GpsFirmwareDataFiles.SonyFirm.getServerUrl(isDebugServer, deviceType,
                                downloadedFirmSetting.getFileNameArea0()),
                        tmpFwArea0File);
            }

            // Area1 is fetched only after Area0 exists and matches its sum, so a bad Area0 ends
            // the step without further downloads.
            if (isDlArea0File && tmpFwArea0File.exists()) {
                // ダウンロードしたエリア0ファイルのチェックサムチェック
                String checksum2 = CasioLibUtil.getMD5CheckSum(tmpFwArea0File);
                String checksum1 = downloadedFirmSetting.getCheckSumArea0();
                if (!CasioLibUtil.isEqualsMD5CheckSum(checksum1, checksum2)) {
                    Log.d(Tag.OTHER, "mismatch checksum Area0. checksum1=" + checksum1 + ", checksum2=" + checksum2);
                    return Result.FAILED;
                }

                // クラウド: エリア1ファイルダウンロード
                File tmpFwArea1File = new File(tmpDir, downloadedFirmSetting.getFileNameArea1());
                boolean isDlArea1File;

                if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
                    CountDownLatch countDownLatch = new CountDownLatch(1);
                    TransferListener listener = new AWSTransferListener(countDownLatch);

                    setAWSSDownloadResult(false);

                    Log.d(Tag.OTHER, "update SonyFirm data Area1 key="
                            + GpsFirmwareDataFiles.SonyFirm.getAWSS3DownloadKey(isDebugServer,
                            deviceType, downloadedFirmSetting.getFileNameArea1()) + ", bucket="
                            + GpsFirmwareDataFiles.SonyFirm.getAWSS3Bucket(isDebugServer));
                    mDownloader.download(
                            context,
                            GpsFirmwareDataFiles.SonyFirm.getAWSS3DownloadKey(isDebugServer, deviceType,
                                    downloadedFirmSetting.getFileNameArea1()),
                            GpsFirmwareDataFiles.SonyFirm.getAWSS3Bucket(isDebugServer),
                            tmpFwArea1File, listener);

                    try {
                        countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    isDlArea1File = isAWSSS3DownloadSuccessed();
                } else {
                    Log.d(Tag.OTHER, "update SonyFirm data Area1 url="
                            + GpsFirmwareDataFiles.SonyFirm
                            .getServerUrl(isDebugServer, deviceType,
                                    downloadedFirmSetting.getFileNameArea1()));
                    isDlArea1File = mDownloader
                            .download(GpsFirmwareDataFiles.SonyFirm
                                            .getServerUrl(isDebugServer, deviceType,
                                                    downloadedFirmSetting.getFileNameArea1()),
                                    tmpFwArea1File);
                }

                // Same gate for Area1: success flag and existing file, then the sum comparison
                // below.
                if (isDlArea1File && tmpFwArea1File.exists()) {
                    // ダウンロードしたエリア1ファイルのチェックサムチェック
                    String checksum4 = CasioLibUtil.getMD5CheckSum(tmpFwArea1File);
                    String checksum3 = downloadedFirmSetting.getCheckSumArea1();
                    if (!CasioLibUtil.isEqualsMD5CheckSum(checksum3, checksum4)) {
                        Log.d(Tag.OTHER, "mismatch checksum Area1. checksum1=" + checksum3 + ", checksum2=" + checksum4);
                        return Result.FAILED;
                    }

                    // クラウド: バージョンファイルダウンロード
                    // 最後にバージョンファイルのみをダウンロードして更新完了とする
                    File tmpFwNewVerFile = new File(tmpDir, GpsFirmwareDataFiles.SonyFirm.VERSION.getFileName(deviceType));
                    boolean isDlNewVer;
                    if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
                        CountDownLatch countDownLatch = new CountDownLatch(1);
                        TransferListener listener = new AWSTransferListener(countDownLatch);

                        setAWSSDownloadResult(false);

                        Log.d(Tag.OTHER, "update SonyFirm version key="
                                + GpsFirmwareDataFiles.SonyFirm.VERSION.getAWSS3DownloadKey(
                                isDebugServer, deviceType) + ", bucket="
                                + GpsFirmwareDataFiles.SonyFirm.getAWSS3Bucket(isDebugServer));
                        mDownloader.download(
                                context,
                                GpsFirmwareDataFiles.SonyFirm.VERSION.getAWSS3DownloadKey(isDebugServer, deviceType),
                                GpsFirmwareDataFiles.SonyFirm.getAWSS3Bucket(isDebugServer),
                                tmpFwNewVerFile, listener);

                        try {
                            countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        isDlNewVer = isAWSSS3DownloadSuccessed();

                    } else {
                        Log.d(Tag.OTHER, "update SonyFirm version url="
                                + GpsFirmwareDataFiles.SonyFirm.VERSION.getServerUrl(isDebugServer, deviceType));
                        isDlNewVer = mDownloader.download(GpsFirmwareDataFiles.SonyFirm.VERSION.getServerUrl(isDebugServer, deviceType), tmpFwNewVerFile);
                    }
                    // A version copy that reads negative, or a failed download, fails the step
                    // before any local file is deleted.
                    if (isDlNewVer) {
                        // ダウンロードしたバージョンファイルのチェック
                        int checkNewVer = SonyFirmVersion.checkFile(tmpFwNewVerFile);
                        if (checkNewVer < 0) {
                            return Result.FAILED;
                        }
                    } else {
                        return Result.FAILED;
                    }

                    // ローカルファイルの削除
                    File localSettingFile = GpsFirmwareDataFiles.SonyFirm.SETTING.getLocalFile(context, false, deviceType);
                    // The old setting names the two old area files, which are deleted by those
                    // names; a null setting means only the setting and version files are removed.
                    SonyFirmSetting localSetting = SonyFirmSetting.load(context, false, deviceType);
                    File localVersionFile = GpsFirmwareDataFiles.SonyFirm.VERSION.getLocalFile(context, false, deviceType);
                    CasioLibUtil.deleteFile(localSettingFile);
                    if (localSetting != null) {
                        CasioLibUtil.deleteFile(new File(dir, localSetting.getFileNameArea0()));
                        CasioLibUtil.deleteFile(new File(dir, localSetting.getFileNameArea1()));
                    }
                    CasioLibUtil.deleteFile(localVersionFile);

                    // ローカルファイルへダウンロードファイルを移動
                    Map<File, File> map = new HashMap<>();
                    // Four staged files and four targets; HashMap iteration decides the rename
                    // order, and a failure returns FAILED with earlier moves kept.
                    map.put(tmpFwSettingFile, localSettingFile);
                    map.put(tmpFwArea0File, new File(dir, downloadedFirmSetting.getFileNameArea0()));
                    map.put(tmpFwArea1File, new File(dir, downloadedFirmSetting.getFileNameArea1()));
                    map.put(tmpFwNewVerFile, localVersionFile);

                    for (Map.Entry<File, File> e : map.entrySet()) {
                        if (!e.getKey().renameTo(e.getValue())) {
                            Log.w(Tag.FILE, "failed to rename "
                                    + e.getKey().getName());
                            return Result.FAILED;
                        }
                    }

                    // 更新後のバージョン取得
                    SonyFirmVersion newLocalFirmVer = SonyFirmVersion.load(context, deviceType);
                    // -1 is logged when the new version cannot be loaded; the result stays
                    // SUCCESS_UPDATE.
                    int newAppVer = (newLocalFirmVer != null ? newLocalFirmVer.getAppVersion() : -1);
                    Log.d(Tag.OTHER, "[ADEF] new app-ver=" + newAppVer);

                    return Result.SUCCESS_UPDATE;
                } else {
                    return Result.FAILED;
                }
            } else {
                return Result.FAILED;
            }
        } else {
            return Result.FAILED;
        }
    }

    /**
     * Updates a single-file firmware for one device type: compare versions, fetch the setting,
     * fetch and MD5-check the file it names, fetch the version again, then delete the old files
     * and rename the new ones in. A directory already in checkedDirList returns SUCCESS_NO_UPDATE
     * without any download.
     */
    private Result updateCasioFirm(Context context, boolean test, CasioLibUtil.DeviceType deviceType,
                                   Set<File> checkedDirList) {
        Log.d(Log.Tag.OTHER,"FileUploader - updateCasioFirm() " + "device-type=" + deviceType);
        Log.d(Log.Tag.OTHER,"[ACCS] " + AirDataConfig.toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), AirDataConfig.TIMEZONE_UTC));

        File firmDir = AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getLocalDir(context, false, deviceType);

        // すでにチェックが完了していたら更新のチェックは行わない
        if (checkedDirList.contains(firmDir)) {
            Log.d(Log.Tag.OTHER,"already checked. dir=" + firmDir);
            return Result.SUCCESS_NO_UPDATE;
        }
        checkedDirList.add(firmDir);

        File tmpDir = new File(firmDir, "tmp");
        CasioLibUtil.deleteFile(tmpDir);
        // The tmp directory is emptied and recreated; a failed mkdirs ends the step.
        if (!tmpDir.mkdirs()) {
            Log.w(Log.Tag.OTHER,"failed create tmp directory. dir=" + tmpDir);
            return Result.FAILED;
        }
        // A missing local version fails the step before any download.
        CasioFirmVersion localVersion = CasioFirmVersion.load(context, deviceType);
        if (null == localVersion) {
            return Result.FAILED;
        }
        // versionをチェックして現在のversionと同じもしくは判別できなければ更新しない
        File downloadTmpVerionFile = new File(tmpDir, AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION.getFileName(deviceType));
        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch latch = new CountDownLatch(1);
            // The listener takes the newest generation before the flag is reset, so earlier
            // transfers cannot set the flag read after the wait.
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER,"update CasioFirm version check " + "key=" + AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION.getAWSS3DownloadKey(test, deviceType) + ", bucket=" + AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getAWSS3Bucket(test));
            mDownloader.download(context, AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION.getAWSS3DownloadKey(test, deviceType), AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getAWSS3Bucket(test), downloadTmpVerionFile, listener);
            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!isAWSSS3DownloadSuccessed()) {
                return Result.FAILED;
            }
        } else {
            Log.d(Log.Tag.OTHER,"update CasioFirm version check " + "url=" + AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION.getServerUrl(test, deviceType));
            if (!mDownloader.download(AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION.getServerUrl(test, deviceType), downloadTmpVerionFile)) {
                return Result.FAILED;
            }
        }

        // Negative means the cloud file is unreadable: FAILED. Otherwise an equal or lower cloud
        // version returns SUCCESS_NO_UPDATE. Example: local 2, cloud 2 stops; cloud 3 continues.
        int version = CasioFirmVersion.checkFile(downloadTmpVerionFile);
        if (version < 0) {
            return Result.FAILED;
        } else if (localVersion != null && version <= localVersion.getAppVersion()) {
            Log.d(Log.Tag.OTHER,"[VALD] no update cloud-app-ver=" + version + ", local-app-ver=" + localVersion.getAppVersion());
            return Result.SUCCESS_NO_UPDATE;
        }
        // The compare copy is removed; the final version copy uses a separate variable but the
        // same path.
        CasioLibUtil.deleteFile(downloadTmpVerionFile);

        File downloadTmpSettingFile = new File(tmpDir , AirDataConfig.GpsFirmwareDataFiles.CasioFirm.SETTING.getFileName(deviceType));
        boolean isSettingDownloadSuccess = false;
        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER,"update CasioFirm setting " + "key=" + AirDataConfig.GpsFirmwareDataFiles.CasioFirm.SETTING.getAWSS3DownloadKey(test, deviceType) + ", bucket=" + AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getAWSS3Bucket(test));
            mDownloader.download(context, AirDataConfig.GpsFirmwareDataFiles.CasioFirm.SETTING.getAWSS3DownloadKey(test, deviceType), AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getAWSS3Bucket(test), downloadTmpSettingFile, listener);
            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isSettingDownloadSuccess = isAWSSS3DownloadSuccessed();

        } else {
            Log.d(Log.Tag.OTHER,"update CasioFirm setting " + "url=" + AirDataConfig.GpsFirmwareDataFiles.CasioFirm.SETTING.getServerUrl(test, deviceType));
            isSettingDownloadSuccess = mDownloader.download(AirDataConfig.GpsFirmwareDataFiles.CasioFirm.SETTING.getServerUrl(test, deviceType), downloadTmpSettingFile);
        }
        // Both conditions must hold; a setting that downloaded but fails its format check is
        // FAILED.
        if (!isSettingDownloadSuccess || !CasioFirmSetting.checkFile(downloadTmpSettingFile)) {
            return Result.FAILED;
        }
        CasioFirmSetting downloadSetting = CasioFirmSetting.load(downloadTmpSettingFile);

        // firmware binary download
        File downloadTmpFile = new File(tmpDir, downloadSetting.getFileName());
        boolean isBinaryDownloadSuccess = false;
        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER,"update CasioFirm data " + "key=" + AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getAWSS3DownloadKey(test, deviceType, downloadSetting.getFileName()) + ", bucket=" + AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getAWSS3Bucket(test));
            mDownloader.download(context, AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getAWSS3DownloadKey(test, deviceType, downloadSetting.getFileName()), AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getAWSS3Bucket(test), downloadTmpFile, listener);
            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isBinaryDownloadSuccess = isAWSSS3DownloadSuccessed();

        } else {
            Log.d(Log.Tag.OTHER,"update CasioFirm data " + "url=" + AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getServerUrl(test, deviceType, downloadSetting.getFileName()));
            isBinaryDownloadSuccess = mDownloader.download(AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getServerUrl(test, deviceType, downloadSetting.getFileName()), downloadTmpFile);
        }

        // The firmware file must both be reported as downloaded and exist before its sum is
        // computed.
        if (!isBinaryDownloadSuccess || !downloadTmpFile.exists()) {
            return Result.FAILED;
        }
        String checkSum = CasioLibUtil.getMD5CheckSum(downloadTmpFile);
        // The sum in the setting must match the sum of the staged file; a mismatch logs both and
        // returns FAILED.
        if (!CasioLibUtil.isEqualsMD5CheckSum(downloadSetting.getCheckSum(), checkSum)) {
            Log.d(Log.Tag.OTHER,"mismatch checksum. checksum1=" + downloadSetting.getCheckSum() + ", checksum2=" + checkSum);
            return Result.FAILED;
        }

        File downloadTmpVerionFile2 = new File(tmpDir, AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION.getFileName(deviceType));
        boolean isVersionDownloadSuccess = false;
        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER,"update CasioFirm version " + "key=" + AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION.getAWSS3DownloadKey(test, deviceType) + ", bucket=" + AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getAWSS3Bucket(test));
            mDownloader.download(context, AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION.getAWSS3DownloadKey(test, deviceType), AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getAWSS3Bucket(test), downloadTmpVerionFile2, listener);
            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isVersionDownloadSuccess = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER,"update CasioFirm version " + "url=" + AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION.getServerUrl(test, deviceType));
            isVersionDownloadSuccess = mDownloader.download(AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION.getServerUrl(test, deviceType), downloadTmpVerionFile2);
        }
        // Only a version file that reads as zero or more lets the swap start.
        if (!isVersionDownloadSuccess || !(CasioFirmVersion.checkFile(downloadTmpVerionFile2) >= 0)) {
            return Result.FAILED;
        }

        // rename
        File newSettingFile = AirDataConfig.GpsFirmwareDataFiles.CasioFirm.SETTING.getLocalFile(context, false, deviceType);
        // Loaded before deletion because the old setting names the old firmware file, which is
        // removed by that name.
        CasioFirmSetting oldSetting = CasioFirmSetting.load(context, false, deviceType);
        File newVersionFile = AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION.getLocalFile(context, false, deviceType);

        CasioLibUtil.deleteFile(newSettingFile);
        if (oldSetting != null) {
            CasioLibUtil.deleteFile(new File(firmDir, oldSetting.getFileName()));
        }
        CasioLibUtil.deleteFile(newVersionFile);

        Map<File, File> fileMap = new HashMap<>();
        fileMap.put(downloadTmpSettingFile, newSettingFile);
        fileMap.put(downloadTmpFile, new File(firmDir, downloadSetting.getFileName()));
        fileMap.put(downloadTmpVerionFile2, newVersionFile);
        // HashMap iteration decides the order of the three renames; a failed rename returns FAILED
        // with earlier moves kept.
        for (Map.Entry<File, File> entry : fileMap.entrySet()) {
            if (!entry.getKey().renameTo(entry.getValue())) {
                Log.w(Log.Tag.FILE, "failed to rename " + entry.getKey().getName());
                return Result.FAILED;
            }
        }
        // Reloaded only for the log; null logs -1.
        CasioFirmVersion newVersion = CasioFirmVersion.load(context, deviceType);
        Log.d(Log.Tag.OTHER,"[ADEF] new app-ver=" + (newVersion == null ? -1 : newVersion.getAppVersion()));
        return Result.SUCCESS_UPDATE;
    }

    /**
     * Same sequence as the single-file firmware step above, using the BleFirm directory, file
     * names, keys and URLs together with BleFirmSetting and BleFirmVersion.
     */
    private Result updateBleFirm(Context context, boolean test, CasioLibUtil.DeviceType deviceType,
                                 Set<File> checkedDirList) {
        Log.d(Log.Tag.OTHER,"FileUploader - updateBleFirm() " + "device-type=" + deviceType);
        Log.d(Log.Tag.OTHER,"[ACCS] " + AirDataConfig.toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), AirDataConfig.TIMEZONE_UTC));

        File firmDir = AirDataConfig.BleFirmwareDataFiles.BleFirm.getLocalDir(context, false, deviceType);

        // すでにチェックが完了していたら更新のチェックは行わない
        if (checkedDirList.contains(firmDir)) {
            Log.d(Log.Tag.OTHER,"already checked. dir=" + firmDir);
            return Result.SUCCESS_NO_UPDATE;
        }
        checkedDirList.add(firmDir);

        File tmpDir = new File(firmDir, "tmp");
        CasioLibUtil.deleteFile(tmpDir);
        if (!tmpDir.mkdirs()) {
            Log.w(Log.Tag.OTHER,"failed create tmp directory. dir=" + tmpDir);
            return Result.FAILED;
        }
        // A missing local version fails the step before any download.
        BleFirmVersion localVersion = BleFirmVersion.load(context, deviceType);
        if (null == localVersion) {
            return Result.FAILED;
        }
        // versionをチェックして現在のversionと同じもしくは判別できなければ更新しない
        File downloadTmpVerionFile = new File(tmpDir, AirDataConfig.BleFirmwareDataFiles.BleFirm.VERSION.getFileName(deviceType));
        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER,"update BlesFirm version check " + "key=" + AirDataConfig.BleFirmwareDataFiles.BleFirm.VERSION.getAWSS3DownloadKey(test, deviceType) + ", bucket=" + AirDataConfig.BleFirmwareDataFiles.BleFirm.getAWSS3Bucket(test));
            mDownloader.download(context, AirDataConfig.BleFirmwareDataFiles.BleFirm.VERSION.getAWSS3DownloadKey(test, deviceType), AirDataConfig.BleFirmwareDataFiles.BleFirm.getAWSS3Bucket(test), downloadTmpVerionFile, listener);
            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!isAWSSS3DownloadSuccessed()) {
                return Result.FAILED;
            }
        } else {
            Log.d(Log.Tag.OTHER,"update BleFirm version check " + "url=" + AirDataConfig.BleFirmwareDataFiles.BleFirm.VERSION.getServerUrl(test, deviceType));
            if (!mDownloader.download(AirDataConfig.BleFirmwareDataFiles.BleFirm.VERSION.getServerUrl(test, deviceType), downloadTmpVerionFile)) {
                return Result.FAILED;
            }
        }

        // Negative: unreadable cloud version, FAILED. Equal or lower: SUCCESS_NO_UPDATE. Example:
        // local 4, cloud 5 continues; cloud 4 stops.
        int version = BleFirmVersion.checkFile(downloadTmpVerionFile);
        if (version < 0) {
            return Result.FAILED;
        } else if (localVersion != null && version <= localVersion.getAppVersion()) {
            Log.d(Log.Tag.OTHER,"[VALD] no update cloud-app-ver=" + version + ", local-app-ver=" + localVersion.getAppVersion());
            return Result.SUCCESS_NO_UPDATE;
        }
        CasioLibUtil.deleteFile(downloadTmpVerionFile);

        File downloadTmpSettingFile = new File(tmpDir , AirDataConfig.BleFirmwareDataFiles.BleFirm.SETTING.getFileName(deviceType));
        boolean isSettingDownloadSuccess = false;
        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER,"update BleFirm setting " + "key=" + AirDataConfig.BleFirmwareDataFiles.BleFirm.SETTING.getAWSS3DownloadKey(test, deviceType) + ", bucket=" + AirDataConfig.BleFirmwareDataFiles.BleFirm.getAWSS3Bucket(test));
            mDownloader.download(context, AirDataConfig.BleFirmwareDataFiles.BleFirm.SETTING.getAWSS3DownloadKey(test, deviceType), AirDataConfig.BleFirmwareDataFiles.BleFirm.getAWSS3Bucket(test), downloadTmpSettingFile, listener);
            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isSettingDownloadSuccess = isAWSSS3DownloadSuccessed();

        } else {
            Log.d(Log.Tag.OTHER,"update BleFirm setting " + "url=" + AirDataConfig.BleFirmwareDataFiles.BleFirm.SETTING.getServerUrl(test, deviceType));
            isSettingDownloadSuccess = mDownloader.download(AirDataConfig.BleFirmwareDataFiles.BleFirm.SETTING.getServerUrl(test, deviceType), downloadTmpSettingFile);
        }

        // The setting must download and pass its format check before its file name and sum are
        // used.
        if (!isSettingDownloadSuccess || !BleFirmSetting.checkFile(downloadTmpSettingFile)) {
            return Result.FAILED;
        }
        BleFirmSetting downloadSetting = BleFirmSetting.load(downloadTmpSettingFile);

        // firmware binary download
        File downloadTmpFile = new File(tmpDir, downloadSetting.getFileName());
        boolean isBinaryDownloadSuccess = false;
        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER,"update BleFirm data " + "key=" + AirDataConfig.BleFirmwareDataFiles.BleFirm.getAWSS3DownloadKey(test, deviceType, downloadSetting.getFileName()) + ", bucket=" + AirDataConfig.BleFirmwareDataFiles.BleFirm.getAWSS3Bucket(test));
            mDownloader.download(context, AirDataConfig.BleFirmwareDataFiles.BleFirm.getAWSS3DownloadKey(test, deviceType, downloadSetting.getFileName()), AirDataConfig.BleFirmwareDataFiles.BleFirm.getAWSS3Bucket(test), downloadTmpFile, listener);
            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isBinaryDownloadSuccess = isAWSSS3DownloadSuccessed();

        } else {
            Log.d(Log.Tag.OTHER,"update BleFirm data " + "url=" + AirDataConfig.BleFirmwareDataFiles.BleFirm.getServerUrl(test, deviceType, downloadSetting.getFileName()));
            isBinaryDownloadSuccess = mDownloader.download(AirDataConfig.BleFirmwareDataFiles.BleFirm.getServerUrl(test, deviceType, downloadSetting.getFileName()), downloadTmpFile);
        }

        // The firmware file must exist after a successful download before hashing.
        if (!isBinaryDownloadSuccess || !downloadTmpFile.exists()) {
            return Result.FAILED;
        }
        String checkSum = CasioLibUtil.getMD5CheckSum(downloadTmpFile);
        // A sum mismatch returns FAILED with the local files untouched.
        if (!CasioLibUtil.isEqualsMD5CheckSum(downloadSetting.getCheckSum(), checkSum)) {
            Log.d(Log.Tag.OTHER,"mismatch checksum. checksum1=" + downloadSetting.getCheckSum() + ", checksum2=" + checkSum);
            return Result.FAILED;
        }

        File downloadTmpVerionFile2 = new File(tmpDir, AirDataConfig.BleFirmwareDataFiles.BleFirm.VERSION.getFileName(deviceType));
        boolean isVersionDownloadSuccess = false;
        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER,"update BleFirm version " + "key=" + AirDataConfig.BleFirmwareDataFiles.BleFirm.VERSION.getAWSS3DownloadKey(test, deviceType) + ", bucket=" + AirDataConfig.BleFirmwareDataFiles.BleFirm.getAWSS3Bucket(test));
            mDownloader.download(context, AirDataConfig.BleFirmwareDataFiles.BleFirm.VERSION.getAWSS3DownloadKey(test, deviceType), AirDataConfig.BleFirmwareDataFiles.BleFirm.getAWSS3Bucket(test), downloadTmpVerionFile2, listener);
            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isVersionDownloadSuccess = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER,"update BleFirm version " + "url=" + AirDataConfig.BleFirmwareDataFiles.BleFirm.VERSION.getServerUrl(test, deviceType));
            isVersionDownloadSuccess = mDownloader.download(AirDataConfig.BleFirmwareDataFiles.BleFirm.VERSION.getServerUrl(test, deviceType), downloadTmpVerionFile2);
        }

        // The second version copy must read as zero or more before any local file is deleted.
        if (!isVersionDownloadSuccess || !(BleFirmVersion.checkFile(downloadTmpVerionFile2) >= 0)) {
            return Result.FAILED;
        }

        // rename
        File newSettingFile = AirDataConfig.BleFirmwareDataFiles.BleFirm.SETTING.getLocalFile(context, false, deviceType);
        // The old setting names the old firmware file and is loaded before the setting file is
        // deleted.
        BleFirmSetting oldSetting = BleFirmSetting.load(context, false, deviceType);
        File newVersionFile = AirDataConfig.BleFirmwareDataFiles.BleFirm.VERSION.getLocalFile(context, false, deviceType);

        CasioLibUtil.deleteFile(newSettingFile);
        if (oldSetting != null) {
            CasioLibUtil.deleteFile(new File(firmDir, oldSetting.getFileName()));
        }
        CasioLibUtil.deleteFile(newVersionFile);

        Map<File, File> fileMap = new HashMap<>();
        fileMap.put(downloadTmpSettingFile, newSettingFile);
        fileMap.put(downloadTmpFile, new File(firmDir, downloadSetting.getFileName()));
        fileMap.put(downloadTmpVerionFile2, newVersionFile);

        // Renames in HashMap order; a failed rename returns FAILED with earlier moves kept.
        for (Map.Entry<File, File> entry : fileMap.entrySet()) {
            if (!entry.getKey().renameTo(entry.getValue())) {
                Log.w(Log.Tag.FILE, "failed to rename " + entry.getKey().getName());
                return Result.FAILED;
            }
        }
        BleFirmVersion newVersion = BleFirmVersion.load(context, deviceType);
        Log.d(Log.Tag.OTHER,"[ADEF] new app-ver=" + (newVersion == null ? -1 : newVersion.getAppVersion()));
        return Result.SUCCESS_UPDATE;
    }

    /**
     * <em>SotbWatchSoft</em> に関するファイルをチェックします．
     *
     * @param context 利用するCasioLibを所有するアプリケーションのコンテキスト
     * @param isTest テスト環境か否か
     * @param checkedDirs すでにチェック済みのディレクトリリスト
     * @return チェック結果
     */
    private Result updateSotbWatchSoft(Context context, boolean isTest, CasioLibUtil.DeviceType deviceType, final Set<File> checkedDirs) {
        // Updates the two-area SotbWatchSoft files of one device type. All update work sits inside
        // one if on the version comparison; every failure inside returns FAILED, the innermost
        // block returns SUCCESS_UPDATE, and the no-update case only logs and falls through to
        // SUCCESS_NO_UPDATE at the end.
        Log.d(Log.Tag.OTHER, "FileUploader - updateSotbWatchSoft() device-type=" + deviceType);
        Log.d(Log.Tag.OTHER, "[ACCS] " + AirDataConfig.toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), AirDataConfig.TIMEZONE_UTC));

        final File dir = AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getLocalDir(context, false, deviceType);
        if (checkedDirs.contains(dir)) {
            Log.d(Log.Tag.OTHER, "already checked. dir=" + dir);
            return Result.SUCCESS_NO_UPDATE;
        } else {
            checkedDirs.add(dir);
        }

        // 以下で一時保存用ディレクトリを作成
        final File tmpDir = new File(dir, "tmp");
        CasioLibUtil.deleteFile(tmpDir);
        // tmp under the SotbWatchSoft directory is emptied and recreated; a failed mkdirs ends the
        // step.
        if (!tmpDir.mkdirs()) {
            Log.w(Log.Tag.OTHER, "failed create tmp directory. dir=" + tmpDir);
            return Result.FAILED;
        }

        // インストール済みのバージョンファイルについて
        final SotbWatchSoftVersion lv = SotbWatchSoftVersion.load(context, deviceType);
        // A missing local version fails the step before any download.
        if (null == lv) {
            return Result.FAILED;
        }

        // 最新のバージョンをダウンロードする
        final File vf = new File(tmpDir, AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.VERSION.getFileName(deviceType));

        // The preference is read again here; the S3 branch waits on its own latch and reads the
        // flag, the URL branch uses the return value.
        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {//AWS S3 Server
            CountDownLatch latch=new CountDownLatch(1);
            TransferListener listener=new AWSTransferListener(latch);

            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER, "update SotbWatchSoft version check " +
                    "key=" + AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.VERSION.getAWSS3DownloadKey(isTest, deviceType) +
                    ", bucket=" + AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(isTest));
            mDownloader.download(context,
                    AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.VERSION.getAWSS3DownloadKey(isTest, deviceType),
                    AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(isTest),
                    vf,
                    listener);
            try {
                latch.await(TIMEOUT_TIME,TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!isAWSSS3DownloadSuccessed()) {
                return Result.FAILED;
            }
        } else {
            Log.d(Log.Tag.OTHER, "update SotbWatchSoft version check " +
                    "url=" + AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.VERSION.getServerUrl(isTest, deviceType));
            if (!mDownloader.download(
                    AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.VERSION.getServerUrl(isTest, deviceType), vf)) {
                return Result.FAILED;
            }
        }

        // A negative value means the version file could not be read.
        final int appVersion = SotbWatchSoftVersion.checkFile(vf);
        if (0 > appVersion) {
            return Result.FAILED;
        }

        // クラウド側の App Version がインストール済みより新しい場合に更新する
        if (null == lv || appVersion > lv.getAppVersion()) {
            // セットアップファイルを取得
            CasioLibUtil.deleteFile(vf);
            // Example: installed 4, cloud 5 reaches this block; cloud 4 or lower skips to the log
            // near the end.
            final File sf = new File(tmpDir, AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.SETTING.getFileName(deviceType));
            boolean result;
            if (CasioLibPrefs.isUseAirDataAWSServer(context)) {//AWS S3
                CountDownLatch latch=new CountDownLatch(1);
                TransferListener listener=new AWSTransferListener(latch);


                setAWSSDownloadResult(false);
                Log.d(Log.Tag.OTHER, "update SotbWatchSoft setting " +
                        "key=" + AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.SETTING.getAWSS3DownloadKey(isTest, deviceType) +
                        ", bucket=" + AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(isTest));
                mDownloader.download(context,
                        AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.SETTING.getAWSS3DownloadKey(isTest, deviceType),
                        AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(isTest),
                        sf,
                        listener);
                try {
                    latch.await(TIMEOUT_TIME,TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                result = isAWSSS3DownloadSuccessed();
            } else {
                Log.d(Log.Tag.OTHER, "update SotbWatchSoft setting " +
                        "url=" + AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.SETTING.getServerUrl(isTest, deviceType));
                result = mDownloader.download(
                        AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.SETTING.getServerUrl(isTest, deviceType), sf);
            }

            // Each nested if guards the next download; any failed download or format check returns
            // FAILED.
            if (result) {
                if (SotbWatchSoftSetting.checkFile(sf)) {
                    // データファイルを取得
                    final SotbWatchSoftSetting setting = SotbWatchSoftSetting.load(sf);

                    // Area0
                    final File df0 = new File(tmpDir, setting.getFileNameArea0());
                    boolean result0;
                    if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
                        CountDownLatch latch=new CountDownLatch(1);
                        TransferListener listener=new AWSTransferListener(latch);

                        setAWSSDownloadResult(false);
                        Log.d(Log.Tag.OTHER, "update SotbWatchSoft data Area0 " +
                                "key=" + AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getAWSS3DownloadKey(isTest, deviceType, setting.getFileNameArea0()) +
                                ", bucket=" + AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(isTest));
                        mDownloader.download(context,
                                AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getAWSS3DownloadKey(isTest, deviceType, setting.getFileNameArea0()),
                                AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(isTest),
                                df0,
                                listener);
                        try {
                            latch.await(TIMEOUT_TIME,TimeUnit.MILLISECONDS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        result0 = isAWSSS3DownloadSuccessed();
                    } else {
                        Log.d(Log.Tag.OTHER, "update SotbWatchSoft data Area0 " +
                                "url=" + AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getServerUrl(isTest, deviceType, setting.getFileNameArea0()));
                        result0 = mDownloader.download(
                                AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getServerUrl(isTest, deviceType, setting.getFileNameArea0()), df0);
                    }
                    // Area1 is fetched only after Area0 exists and matches its sum; a mismatch
                    // returns FAILED with nothing moved.
                    if (result0 && df0.exists()) {
                        // CheckSum for AREA0
                        String checkSum0 = CasioLibUtil.getMD5CheckSum(df0);
                        if (!CasioLibUtil.isEqualsMD5CheckSum(setting.getCheckSumArea0(), checkSum0)) {
                            Log.d(Log.Tag.OTHER, "mismatch checksum Area0. checksum1="
                                    + setting.getCheckSumArea0() + ", checksum2=" + checkSum0);
                            return Result.FAILED;
                        }

                        // Area1
                        final File df1 = new File(tmpDir, setting.getFileNameArea1());
                        boolean result1;
                        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
                            CountDownLatch latch=new CountDownLatch(1);
                            TransferListener listener=new AWSTransferListener(latch);

                            setAWSSDownloadResult(false);
                            Log.d(Log.Tag.OTHER, "update SotbWatchSoft data Area1 " +
                                    "key=" + AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getAWSS3DownloadKey(isTest, deviceType, setting.getFileNameArea1()) +
                                    ", bucket=" + AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(isTest));
                            mDownloader.download(context,
                                    AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getAWSS3DownloadKey(isTest, deviceType, setting.getFileNameArea1()),
                                    AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(isTest),
                                    df1,
                                    listener);
                            try {
                                latch.await(TIMEOUT_TIME,TimeUnit.MILLISECONDS);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            result1 = isAWSSS3DownloadSuccessed();
                        } else {
                            Log.d(Log.Tag.OTHER, "update SotbWatchSoft data Area1 " +
                                    "url=" + AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getServerUrl(isTest, deviceType, setting.getFileNameArea1()));
                            result1 = mDownloader.download(
                                    AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getServerUrl(isTest, deviceType, setting.getFileNameArea1()), df1);
                        }
                        // Area1 must exist and match its sum before the version file is fetched
                        // again.
                        if (result1 && df1.exists()) {
                            // CheckSum for AREA1
                            String checkSum1 = CasioLibUtil.getMD5CheckSum(df1);
                            if (!CasioLibUtil.isEqualsMD5CheckSum(setting.getCheckSumArea1(), checkSum1)) {
                                Log.d(Log.Tag.OTHER, "mismatch checksum Area1. checksum1="
                                        + setting.getCheckSumArea1() + ", checksum2=" + checkSum1);
                                return Result.FAILED;
                            }

                            final File vf2 = new File(tmpDir, AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.VERSION.getFileName(deviceType));
                            boolean result2;
                            if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
                                CountDownLatch latch=new CountDownLatch(1);
                                TransferListener listener=new AWSTransferListener(latch);

                                setAWSSDownloadResult(false);
                                Log.d(Log.Tag.OTHER, "update SotbWatchSoft version " +
                                        "key=" + AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.VERSION.getAWSS3DownloadKey(isTest, deviceType) +
                                        ", bucket=" + AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(isTest));
                                mDownloader.download(context,
                                        AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.VERSION.getAWSS3DownloadKey(isTest, deviceType),
                                        AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(isTest),
                                        vf2,
                                        listener);
                                try {
                                    latch.await(TIMEOUT_TIME,TimeUnit.MILLISECONDS);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                result2 = isAWSSS3DownloadSuccessed();
                            } else {
                                Log.d(Log.Tag.OTHER, "update SotbWatchSoft version " +
                                        "url=" + AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.VERSION.getServerUrl(isTest, deviceType));
                                result2 = mDownloader.download(
                                        AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.VERSION.getServerUrl(isTest, deviceType), vf2);
                            }

                            if (result2) {
                                // The final version copy must read as zero or more before any
                                // local file is deleted.
                                if (SotbWatchSoftVersion.checkFile(vf2) < 0) {
                                    return Result.FAILED;
                                }

                                // 現在所持しているセットアップファイル及びデータファイルを削除
                                final File osf = AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.SETTING.getLocalFile(context, false, deviceType);
                                // The old setting names the two old area files, which are removed
                                // below by those names.
                                final SotbWatchSoftSetting oss = SotbWatchSoftSetting.load(context, false, deviceType);
                                final File ovf = AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.VERSION.getLocalFile(context, false, deviceType);

                                CasioLibUtil.deleteFile(osf);
                                if (null != oss) {
                                    // 旧セットアップファイルにしたがって、データファイルを削除する
                                    final File odf0 = new File(dir, oss.getFileNameArea0());
                                    final File odf1 = new File(dir, oss.getFileNameArea1());
                                    CasioLibUtil.deleteFile(odf0);
                                    CasioLibUtil.deleteFile(odf1);
                                }
                                CasioLibUtil.deleteFile(ovf);

                                // テンポラリディレクトリ内のファイルをリネーム
                                Map<File, File> tmpFileMap = new HashMap<File, File>();
                                // Four moves in HashMap order; a failed rename returns FAILED with
                                // earlier moves kept.
                                tmpFileMap.put(sf, osf);
                                tmpFileMap.put(df0, new File(dir, setting.getFileNameArea0()));
                                tmpFileMap.put(df1, new File(dir, setting.getFileNameArea1()));
                                tmpFileMap.put(vf2, ovf);

                                for (Map.Entry<File, File> entry : tmpFileMap.entrySet()) {
                                    if (!entry.getKey().renameTo(entry.getValue())) {
                                        Log.w(Log.Tag.FILE, "failed to rename " + entry.getKey().getName());
                                        return Result.FAILED;
                                    }
                                }

                                // Reloaded only for the log; null logs -1.
                                SotbWatchSoftVersion nv = SotbWatchSoftVersion.load(context, deviceType);
                                Log.d(Log.Tag.OTHER, "[ADEF] new app-ver=" + (nv == null ? -1 : nv.getAppVersion()));
                                return Result.SUCCESS_UPDATE;
                            } else {
                                return Result.FAILED;
                            }
                        } else {
                            return Result.FAILED;
                        }
                    } else {
                        return Result.FAILED;
                    }
                } else {
                    return Result.FAILED;
                }
            } else {
                return Result.FAILED;
            }
        } else {
            // Equal or lower cloud version: only logged, and the method returns SUCCESS_NO_UPDATE
            // below.
            Log.d(Log.Tag.OTHER, "[VALD] no update cloud-app-ver=" + appVersion + ", local-app-ver=" + lv.getAppVersion());
        }

        return Result.SUCCESS_NO_UPDATE;
    }

    /**
     * Updates NordicBleFirm files for one device type. The main setting lists one data file per
     * NordicBleFirmSetting.DataType and a second, oldap setting lists one data file per
     * soft-device version; every listed file is downloaded and MD5-checked, then all are renamed
     * in together with both settings and the version file. An update is made whenever the cloud
     * version differs from the local one.
     */
    private Result updateNordicBleFirm(Context context, boolean development, CasioLibUtil.DeviceType deviceType, Set<File> checkedDirSet) {

        Log.d(Log.Tag.OTHER, "FileUploader - updateNordicBleFirm() device-type=" + deviceType);
        Log.d(Log.Tag.OTHER, "[ACCS] "
                + AirDataConfig.toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), AirDataConfig.TIMEZONE_UTC));

        File destDir = AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.getLocalDir(context, false, deviceType);
        // Already checked in this run returns SUCCESS_NO_UPDATE; otherwise the directory is marked
        // before any download.
        if (checkedDirSet.contains(destDir)) {
            Log.d(Log.Tag.OTHER, "already checked. dir=" + destDir);
            return Result.SUCCESS_NO_UPDATE;
        } else {
            checkedDirSet.add(destDir);
        }

        File destTmpDir = new File(destDir, "tmp");
        CasioLibUtil.deleteFile(destTmpDir);
        if (!destTmpDir.mkdirs()) {
            Log.w(Log.Tag.OTHER, "failed create tmp directory. dir=" + destTmpDir);
            return Result.FAILED;
        }

        // A missing local version fails the step before any download.
        NordicBleFirmVersion currentAppVersion = NordicBleFirmVersion.load(context, deviceType);
        if (currentAppVersion == null) {
            return Result.FAILED;
        }

        //バージョンをチェック
        File appVersionFile = new File(destTmpDir, AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.VERSION.getFileName(deviceType));
        boolean fileValidity;
        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER, "update NordicBleFirm version check key="+AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.VERSION.getAWSS3DownloadKey(development, deviceType) +
                    ", bucket=" + AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3Bucket(development));
            mDownloader.download(context, AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.VERSION.getAWSS3DownloadKey(development, deviceType),
                    AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3Bucket(development), appVersionFile, listener);
            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            fileValidity = isAWSSS3DownloadSuccessed();
            if (!fileValidity) {
                return Result.FAILED;
            }
        } else {
            Log.d(Log.Tag.OTHER, "update NordicBleFirm version check url="+AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.VERSION.getServerUrl(development, deviceType));
            fileValidity = mDownloader.download(
                    AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.VERSION.getServerUrl(development, deviceType), appVersionFile);
            if (!fileValidity) {
                return Result.FAILED;
            }
        }

        // This checkFile returns a boolean, unlike the integer version checks in the other steps;
        // the flag variable is reused for each such check.
        fileValidity = NordicBleFirmVersion.checkFile(appVersionFile);
        if (!fileValidity) {
            return Result.FAILED;
        }

        NordicBleFirmVersion serverAppVersion = NordicBleFirmVersion.load(appVersionFile);
        // isEqualVersion decides: any difference, newer or older, continues; the cloud file is
        // loaded as an object so full versions can be compared and logged as strings.
        if (serverAppVersion.isEqualVersion(currentAppVersion)) {
            Log.d(Log.Tag.OTHER, "[VALD] no update cloud-app-ver="+serverAppVersion.getVersionString()+", local-app-ver="+currentAppVersion.getVersionString());
            return Result.SUCCESS_NO_UPDATE;
        }

        // The compare copy is removed so the later version download writes a fresh file at the
        // same path.
        CasioLibUtil.deleteFile(appVersionFile);

        //セッティングファイルをダウンロードしてチェック
        File appSettingFile = new File(destTmpDir, AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.SETTING.getFileName(deviceType));
        boolean isSuccess;
        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER, "update NordicBleFirm setting key="+AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.SETTING.getAWSS3DownloadKey(development, deviceType) +
                    ", bucket=" + AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3Bucket(development));
            mDownloader.download(context, AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.SETTING.getAWSS3DownloadKey(development, deviceType),
                    AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3Bucket(development), appSettingFile, listener);
            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isSuccess = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update NordicBleFirm setting url="+AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.SETTING.getServerUrl(development, deviceType));
            isSuccess = mDownloader.download(
                    AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.SETTING.getServerUrl(development, deviceType), appSettingFile);
        }
        // Both the download and the setting's own format check must pass before the setting is
        // loaded.
        if (!isSuccess) {
            return Result.FAILED;
        }
        fileValidity = NordicBleFirmSetting.checkFile(appSettingFile);
        if (!fileValidity) {
            return Result.FAILED;
        }

        //セッティングファイルをロードして、その内容に合わせてファイルをダウンロードしてチェック
        NordicBleFirmSetting appSettingInfo = NordicBleFirmSetting.load(appSettingFile);

        // Remembers each staged file by DataType so the rename step can pair it with its final
        // name.
        Map<NordicBleFirmSetting.DataType, File> downFileMap = new HashMap<>();
        // One download per DataType value; the loop stops at the first failed download, missing
        // file or sum mismatch, and files already staged stay in tmp until the next run clears it.
        for (final NordicBleFirmSetting.DataType dataType : NordicBleFirmSetting.DataType.values()) {

            File destFile = new File(destTmpDir, appSettingInfo.getFileName(dataType));

            downFileMap.put(dataType, destFile);
            boolean isSuccess2;
            if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
                CountDownLatch latch = new CountDownLatch(1);
                AWSTransferListener listener = new AWSTransferListener(latch);
                setAWSSDownloadResult(false);
                Log.d(Log.Tag.OTHER, "update NordicBleFirm data " + dataType.toString() + " key="+AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3DownloadKey(development, deviceType, appSettingInfo.getFileName(dataType)) +
                        ", bucket=" + AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3Bucket(development));
                mDownloader.download(context,
                        AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3DownloadKey(development, deviceType, appSettingInfo.getFileName(dataType)),
                        AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3Bucket(development), destFile, listener);
                try {
                    latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                isSuccess2 = isAWSSS3DownloadSuccessed();
            } else {
                Log.d(Log.Tag.OTHER, "update NordicBleFirm data " + dataType.toString() + " url="+AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.getServerUrl(development, deviceType, appSettingInfo.getFileName(dataType)));
                isSuccess2 = mDownloader.download(
                        AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.getServerUrl(development, deviceType, appSettingInfo.getFileName(dataType)), destFile);
            }
            if (!isSuccess2 || !destFile.exists()) {
                return Result.FAILED;
            }
            //ダウンロードしたファイルのチェックサム比較
            String destFileChecksum = CasioLibUtil.getMD5CheckSum(destFile);

            // The expected sum for this DataType comes from the setting; a mismatch logs both sums
            // and returns FAILED.
            fileValidity = CasioLibUtil.isEqualsMD5CheckSum(appSettingInfo.getCheckSum(dataType), destFileChecksum);
            if (!fileValidity) {
                Log.d(Log.Tag.OTHER, "mismatch checksum " + dataType.toString() + ". checksum1=" + appSettingInfo.getCheckSum(dataType) + ", checksum2=" +  destFileChecksum);
                return Result.FAILED;
            }
        }

        //バージョンファイルをダウンロードしてチェック
        File appVersionFile2 = new File(destTmpDir, AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.VERSION.getFileName(deviceType));
        // ファイルをダウンロードしてチェック
        boolean isSuccess3;
        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER, "update NordicBleFirm version key="+AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.VERSION.getAWSS3DownloadKey(development, deviceType) +
                    ", bucket=" + AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3Bucket(development));
            mDownloader.download(context, AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.VERSION.getAWSS3DownloadKey(development, deviceType),
                    AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3Bucket(development), appVersionFile2, listener);
            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isSuccess3 = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update NordicBleFirm version url="+AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.VERSION.getServerUrl(development, deviceType));
            isSuccess3 = mDownloader.download(
                    AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.VERSION.getServerUrl(development, deviceType), appVersionFile2);
        }
        if (!isSuccess3) {
            return Result.FAILED;
        }

        // The second version copy must pass the boolean format check before the oldap setting is
        // fetched.
        fileValidity = NordicBleFirmVersion.checkFile(appVersionFile2);
        if (!fileValidity) {
            return Result.FAILED;
        }

        //oldapセッティングファイルをダウンロードしてチェック
        File oldapAppSettingFile = new File(destTmpDir, AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.OLDAP_SETTING.getFileName(deviceType));
        // The oldap setting is fetched after the version copy and passes its own format check
        // before it is loaded.
        boolean isSuccess4;
        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER, "update NordicBleFirm oldapSetting key="+AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.OLDAP_SETTING.getAWSS3DownloadKey(development, deviceType) +
                    ", bucket=" + AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3Bucket(development));
            mDownloader.download(context, AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.OLDAP_SETTING.getAWSS3DownloadKey(development, deviceType),
                    AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3Bucket(development), oldapAppSettingFile, listener);
            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isSuccess4 = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER, "update NordicBleFirm oldapSetting url="+AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.OLDAP_SETTING.getServerUrl(development, deviceType));
            isSuccess4 = mDownloader.download(
                    AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.OLDAP_SETTING.getServerUrl(development, deviceType), oldapAppSettingFile);
        }
        if (!isSuccess4) {
            return Result.FAILED;
        }
        fileValidity = NordicBleFirmOldapSetting.checkFile(oldapAppSettingFile);
        if (!fileValidity) {
            return Result.FAILED;
        }

        NordicBleFirmOldapSetting oldapAppSettingInfo = NordicBleFirmOldapSetting.load(oldapAppSettingFile);

        // Staged oldap data files in the order of getSoftDeviceVersionList; their final names are
        // the staged names.
        List<File> downFileList = new ArrayList<>();
        for (final int version : oldapAppSettingInfo.getSoftDeviceVersionList()) {

            File destFile = new File(destTmpDir, oldapAppSettingInfo.getFileName(version));

            downFileList.add(destFile);
            boolean isSuccess5;
            if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
                CountDownLatch latch = new CountDownLatch(1);
                AWSTransferListener listener = new AWSTransferListener(latch);
                setAWSSDownloadResult(false);
                Log.d(Log.Tag.OTHER, "update NordicBleFirm oldap data for " + version + " key="+AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3DownloadKey(development, deviceType, oldapAppSettingInfo.getFileName(version)) +
                        ", bucket=" + AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3Bucket(development));
                mDownloader.download(context,
                        AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3DownloadKey(development, deviceType, oldapAppSettingInfo.getFileName(version)),
                        AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.getAWSS3Bucket(development), destFile, listener);
                try {
                    latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                isSuccess5 = isAWSSS3DownloadSuccessed();
            } else {
                Log.d(Log.Tag.OTHER, "update NordicBleFirm oldap data for " + version + " url="+AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.getServerUrl(development, deviceType, oldapAppSettingInfo.getFileName(version)));
                isSuccess5 = mDownloader.download(
                        AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.getServerUrl(development, deviceType, oldapAppSettingInfo.getFileName(version)), destFile);
            }
            if (!isSuccess5 || !destFile.exists()) {
                return Result.FAILED;
            }
            //ダウンロードしたファイルのチェックサム比較
            String destFileChecksum = CasioLibUtil.getMD5CheckSum(destFile);

            // The expected sum for each soft-device version comes from the oldap setting; a
            // mismatch returns FAILED before any local file is deleted.
            fileValidity = CasioLibUtil.isEqualsMD5CheckSum(oldapAppSettingInfo.getCheckSum(version), destFileChecksum);
            if (!fileValidity) {
                Log.d(Log.Tag.OTHER, "mismatch checksum " + version + ". checksum1=" + oldapAppSettingInfo.getCheckSum(version) + ", checksum2=" + destFileChecksum);
                return Result.FAILED;
            }
        }

        //最終的なApp設定ファイルパス
        File destFile = AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.SETTING.getLocalFile(context, false, deviceType);
        // Loaded before deletion: the current setting names the old DataType files, which are
        // deleted by those names when it is not null.
        NordicBleFirmSetting currentSettingInfo = NordicBleFirmSetting.load(context, false, deviceType);
        //バージョンファイルパス
        File appVersionFile3 = AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.VERSION.getLocalFile(context, false, deviceType);

        //古いファイルを削除
        CasioLibUtil.deleteFile(destFile);
        if (currentSettingInfo != null) {
            for (NordicBleFirmSetting.DataType dataType : NordicBleFirmSetting.DataType.values()) {
                CasioLibUtil.deleteFile(new File(destDir, currentSettingInfo.getFileName(dataType)));
            }
        }
        CasioLibUtil.deleteFile(appVersionFile3);
        //最終的なOldapSetting設定ファイルパス
        File oldapDestFile = AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.OLDAP_SETTING.getLocalFile(context, false, deviceType);
        // The current oldap setting names the old per-version data files, which are deleted by
        // those names when it is not null.
        NordicBleFirmOldapSetting currentOldapSettingInfo = NordicBleFirmOldapSetting.load(context, false, deviceType);
        if (currentOldapSettingInfo != null) {
            for (int version : currentOldapSettingInfo.getSoftDeviceVersionList()) {
                CasioLibUtil.deleteFile(new File(destDir, currentOldapSettingInfo.getFileName(version)));
            }
        }

        //ダウンロードしたファイルを最終的なファイル名にリネーム

        HashMap<File, File> fileMap = new HashMap<>();
        // One map holds every move: main setting, each DataType file, version file, oldap setting
        // and each oldap data file; HashMap order decides which moves first.
        fileMap.put(appSettingFile, destFile);
        for (NordicBleFirmSetting.DataType dataType : NordicBleFirmSetting.DataType.values()) {
            fileMap.put(downFileMap.get(dataType), new File(destDir, appSettingInfo.getFileName(dataType)));
        }
        fileMap.put(appVersionFile2, appVersionFile3);
        fileMap.put(oldapAppSettingFile, oldapDestFile);

        for (File f : downFileList) {
            // The staged name is reused for the final path, since it already came from the oldap
            // setting.
            fileMap.put(f, new File(destDir, f.getName()));
        }

        // A failed rename returns FAILED with earlier moves kept and the rest still in tmp.
        for (Map.Entry<File, File> entry : fileMap.entrySet()) {
            if (!entry.getKey().renameTo(entry.getValue())) {
                Log.w(Log.Tag.FILE, "failed to rename " + entry.getKey().getName());
                return Result.FAILED;
            }
        }

        // Reloaded only for the log; null logs -1.
        final NordicBleFirmVersion appVersion = NordicBleFirmVersion.load(context, deviceType);
        Log.d(Log.Tag.OTHER, "[ADEF] new app-ver=" + (appVersion == null ? -1 : appVersion.getVersionString()));

        return Result.SUCCESS_UPDATE;
    }

    /**
     * Updates the StmWatchSoft setting, data and version files of one device type with the
     * single-file sequence. isLight receives the test-server flag from update(); SETTING and
     * VERSION are the statically imported StmWatchSoft constants. A failed setting download or
     * check falls through to the FAILED at the end.
     */
    private Result updateStmWatchSoft(Context context, boolean isLight,
            DeviceType deviceType, Set<File> alreadyCheckedDirs) {

        Log.d(Tag.OTHER, "FileUploader - updateStmWatchSoft() device-type=" + deviceType);
        Log.d(Tag.OTHER, "[ACCS] "
                + AirDataConfig.toTimeString(
                    TimeCorrectInfo.getInstance().currentTimeMillis(),
                    AirDataConfig.TIMEZONE_UTC));

        File baseDir = StmWatchSoft.getLocalDir(context, false, deviceType);
        // A directory already checked in this run returns SUCCESS_NO_UPDATE; it is marked before
        // any download.
        if (alreadyCheckedDirs.contains(baseDir)) {
            Log.d(Tag.OTHER, "already checked. dir=" + baseDir);
            return Result.SUCCESS_NO_UPDATE;
        }
        alreadyCheckedDirs.add(baseDir);

        File tmpDir = new File(baseDir, "tmp");
        {
            deleteFile(tmpDir);
            // The block only scopes the tmp setup; a failed mkdirs after the delete ends the step.
            if (!tmpDir.mkdirs()) {
                Log.w(Tag.OTHER, "failed create tmp directory. dir=" + tmpDir);
                return Result.FAILED;
            }
        }

        /* check new version */
        StmWatchSoftVersion version = StmWatchSoftVersion.load(context, deviceType);
        // A missing local version fails the step before any download.
        if (version == null) {
            return Result.FAILED;
        }

        File newVersionFile = new File(tmpDir, VERSION
                .getFileName(deviceType));
        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener transferListener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);
            Log.d(Tag.OTHER, "update StmWatchSoft version check key="
                    + VERSION.getAWSS3DownloadKey(
                            isLight, deviceType) + ", bucket=" + StmWatchSoft.getAWSS3Bucket(isLight));
            mDownloader.download(context, VERSION
                    .getAWSS3DownloadKey(
                            isLight, deviceType), StmWatchSoft.getAWSS3Bucket(isLight),
                            newVersionFile, transferListener);
            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!isAWSSS3DownloadSuccessed()) {
                return Result.FAILED;
            }
        } else {
            Log.d(Tag.OTHER, "update StmWatchSoft version check url="
                    + VERSION.getServerUrl(
                            isLight, deviceType));
            if (!mDownloader.download(VERSION
                    .getServerUrl(isLight, deviceType), newVersionFile)) {
                return Result.FAILED;
            }
        }
        // Returns the cloud version or a negative value for an unreadable file.
        final int newAppVer = StmWatchSoftVersion.checkFile(newVersionFile);
        if (newAppVer < 0) {
            return Result.FAILED;
        }
        // Example: local 9 with cloud 9 or 8 returns SUCCESS_NO_UPDATE; cloud 10 continues.
        if (version != null && newAppVer <= version.getAppVersion()) {
            Log.d(Tag.OTHER, "[VALD] no update cloud-app-ver=" + newAppVer
                    + ", local-app-ver=" + version.getAppVersion());
            return Result.SUCCESS_NO_UPDATE;
        }
        // The compare copy is removed so the final version download writes a fresh file.
        deleteFile(newVersionFile);

        /* download setting file */
        File newSettingFile = new File(tmpDir, SETTING
                .getFileName(deviceType));
        boolean isSettingFileDownloded;
        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener transferListener = new AWSTransferListener(latch);
            setAWSSDownloadResult(false);
            Log.d(Tag.OTHER, "update StmWatchSoft setting key="
                    + SETTING.getAWSS3DownloadKey(
                            isLight, deviceType) + ", bucket=" + StmWatchSoft.getAWSS3Bucket(isLight));
            mDownloader.download(context, SETTING
                    .getAWSS3DownloadKey(
                            isLight, deviceType), StmWatchSoft.getAWSS3Bucket(isLight),
                            newSettingFile, transferListener);
            try {
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isSettingFileDownloded = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Tag.OTHER, "update StmWatchSoft setting url="
                    + SETTING.getServerUrl(isLight,
                            deviceType));
            isSettingFileDownloded =
                    mDownloader.download(SETTING
                    .getServerUrl(isLight, deviceType),
                    newSettingFile);
        }
        /* check whether StmWatchSoftSetting is parsed correctly */
        if (isSettingFileDownloded
                && StmWatchSoftSetting.checkFile(newSettingFile)) {
            /* download new data file */
                StmWatchSoftSetting setting = StmWatchSoftSetting
                        .load(newSettingFile);

                // The data file name comes from the downloaded setting and forms the staged path,
                // the key and the URL.
                File newDataFile = new File(tmpDir, setting
                        .getFileName());
                boolean isDataFileDownloaded;
                if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
                    CountDownLatch latch = new CountDownLatch(1);
                    AWSTransferListener transferListener = new AWSTransferListener(latch);
                    setAWSSDownloadResult(false);
                    Log.d(Tag.OTHER, "update StmWatchSoft data key="
                            + StmWatchSoft
                            .getAWSS3DownloadKey(
                                    isLight, deviceType,
                                    setting.getFileName()) + ", bucket="
                            + StmWatchSoft.getAWSS3Bucket(isLight));
                    mDownloader.download(context, StmWatchSoft
                            .getAWSS3DownloadKey(isLight,
                                    deviceType, setting.getFileName()),
                                    StmWatchSoft.getAWSS3Bucket(isLight),
                                    newDataFile, transferListener);
                    try {
                        latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    isDataFileDownloaded = isAWSSS3DownloadSuccessed();
                } else {
                    Log.d(Tag.OTHER, "update StmWatchSoft data url="
                            + StmWatchSoft
                            .getServerUrl(isLight, deviceType,
                                    setting.getFileName()));
                    isDataFileDownloaded =
                            mDownloader.download(StmWatchSoft
                            .getServerUrl(isLight, deviceType,
                                    setting.getFileName()),
                            newDataFile);
                }
                // The data file must be reported as downloaded and exist before its sum is
                // compared with the setting's sum.
                if (isDataFileDownloaded   && newDataFile.exists()) {
                    String newCheckSum = getMD5CheckSum(newDataFile);
                    if (!isEqualsMD5CheckSum(setting.getCheckSum(),
                            newCheckSum)) {
                        Log.d(Tag.OTHER, "mismatch checksum. checksum1="
                                + setting.getCheckSum() + ", checksum2="
                                + newCheckSum);
                        return Result.FAILED;
                    }
                } else {
                    return Result.FAILED;
                }

            /* download new version file */
            File newVersionFile2 = new File(
                    tmpDir,
                    VERSION.getFileName(deviceType));
            {
                boolean isNewVersionFileDownloaded;
                if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
                    CountDownLatch latch = new CountDownLatch(1);
                    AWSTransferListener transferListener = new AWSTransferListener(latch);
                    setAWSSDownloadResult(false);
                    Log.d(Tag.OTHER, "update StmWatchSoft version key="
                            + VERSION
                            .getAWSS3DownloadKey(isLight,
                                    deviceType)
                            + ", bucket="
                            + StmWatchSoft
                            .getAWSS3Bucket(isLight));
                    mDownloader.download(context, VERSION
                            .getAWSS3DownloadKey(isLight,
                                    deviceType), StmWatchSoft.getAWSS3Bucket(isLight),
                                    newVersionFile2, transferListener);
                    try {
                        latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    isNewVersionFileDownloaded = isAWSSS3DownloadSuccessed();
                } else {
                    Log.d(Tag.OTHER, "update StmWatchSoft version url="
                            + VERSION
                            .getServerUrl(isLight, deviceType));
                    isNewVersionFileDownloaded =
                            mDownloader.download(VERSION
                                    .getServerUrl(isLight, deviceType),
                                    newVersionFile2);
                }
                // The empty then-branch is the proceed case; a failed download or a negative
                // version ends the step.
                if (isNewVersionFileDownloaded
                        && StmWatchSoftVersion
                                .checkFile(newVersionFile2) >= 0) {
                } else {
                    return Result.FAILED;
                }
            }

            /* update files */
            {
                File prevSettingFile = SETTING.getLocalFile(context, false, deviceType);
                // The old setting names the old data file and is loaded before the setting file is
                // deleted.
                StmWatchSoftSetting prevSetting = StmWatchSoftSetting.load(context, false, deviceType);
                File prevVersionFile = VERSION.getLocalFile(context, false, deviceType);

                /* delete previous files */
                deleteFile(prevSettingFile);
                if (prevSetting != null) {
                    deleteFile(new File(baseDir, prevSetting.getFileName()));
                }
                deleteFile(prevVersionFile);

                // Three moves in HashMap order; a failed rename returns FAILED with earlier moves
                // kept.
                Map<File, File> updateFiles = new HashMap<File, File>();
                updateFiles.put(newSettingFile, prevSettingFile);
                updateFiles.put(newDataFile, new File(baseDir, setting.getFileName()));
                updateFiles.put(newVersionFile2, prevVersionFile);

                for (Entry<File, File> e : updateFiles.entrySet()) {
                    if (!e.getKey().renameTo(e.getValue())) {
                        Log.w(Tag.FILE, "failed to rename " + e.getKey().getName());
                        return Result.FAILED;
                    }
                }

                // Reloaded only for the log; null logs -1.
                StmWatchSoftVersion versionNew = StmWatchSoftVersion
                        .load(context, deviceType);
                Log.d(Tag.OTHER, "[ADEF] new app-ver="
                        + (versionNew == null ? -1 : versionNew
                                .getAppVersion()));
                return Result.SUCCESS_UPDATE;
            }
        }
        // Reached only when the setting file failed to download or failed its format check.
        return Result.FAILED;
    }

	/**
	 * SWIMMING FW を更新する <br>
	 * ダウンロード処理ごと swim-firmware ディレクトに上書きを行う。<br>
	 * version ファイルの更新が行われたときのみに、ダウンロードしたほかのファイルを swim-fimware ディレクトに移動する。<br> 
	 * 一度チェックしたかは check に書き込みを行う。<br>
	 */
	private Result updateSwimFirm( final Context context, final boolean isDebug, final CasioLibUtil.DeviceType deviceType, final Set<File> check ) {
		// Follows the single-file sequence for the SwimFirm files, checking the file name from the
		// setting with isInsideDir before download and the old file name before deletion. The
		// version and setting file names take no device type here, while the directory, keys and
		// URLs do.
		Log.d( Log.Tag.OTHER, "FileUploader - updateSwimFirm()" + " device-type=" + deviceType );
		Log.d( Log.Tag.OTHER, "[ACCS] " + AirDataConfig.toTimeString( TimeCorrectInfo.getInstance().currentTimeMillis(), AirDataConfig.TIMEZONE_UTC ) );
		
		// 保存先の swim-firmware ディレクト
		final File dst = AirDataConfig.SwimFirmwareDataFiles.SwimFirm.getLocalDir( context, false, deviceType );
		// 一度アップデートをチェックしたディレクトかcheckする。<br> 
		// アップデートをチェックしたときのみ check に dst が保存される。<br>
		if ( check.contains( dst ) ) {
			Log.d( Log.Tag.OTHER, "already checked. dir=" + dst );
			return Result.SUCCESS_NO_UPDATE;
		}
		
		// チェック済みディレクト check に保存
		// 一度チェックしたディレクトは、いかなる場合も再チェックをしない
		check.add( dst );
		
		// DL中に前回失敗していたファイルを消しておく
		final File dstTmp = new File( dst, "tmp" );
		CasioLibUtil.deleteFile( dstTmp );
		if ( !dstTmp.mkdirs() ) {
			// DL用のディレクトが作成できなかった場合
			Log.w( Log.Tag.OTHER, "failed create tmp directory. dir=" + dstTmp );
			return Result.FAILED;
		}
		
		// ローカルに保存しているバージョンファイルをロードする<br>
		// サーバーのバージョンが保存しているバージョンを超えている場合のみ設定ファイルとデータをダウンロードする<br>
		SwimFirmVersion swimFirmVersion = SwimFirmVersion.load( context, deviceType );
		if (swimFirmVersion == null ){
			// swim-firm-ver.bin がない場合はエラーとする
			return Result.FAILED;
		}
		
		// SYS サーバより swim-firm-ver.bin をダウンロード
		final File swimFirmVersionFile = new File( dstTmp, SwimFirmwareDataFiles.SwimFirm.VERSION.getFileName() );
		
		if( CasioLibPrefs.isUseAirDataAWSServer( context ) ) {
			// アップデートをチェックするときはDL先，dstを作成して Downloader#download を呼び出す
			//ダウンロードが終わるまで処理を止めるために、ラッチを使う
			CountDownLatch latch = new CountDownLatch( 1 );
			AWSTransferListener listener = new AWSTransferListener( latch );

			// 前回の結果はfalseにしておく
			setAWSSDownloadResult( false );

			// ダウンロード実行
			Log.d( Log.Tag.OTHER, "update SwimFirm version check key=" + SwimFirmwareDataFiles.SwimFirm.VERSION.getAWSS3DownloadKey( isDebug, deviceType ) + ", bucket=" + SwimFirmwareDataFiles.SwimFirm.getAWSS3Bucket( isDebug ) );
			// The listener was built before the flag reset, so only this transfer's callback can
			// set the flag read after the wait.
			mDownloader.download( context, SwimFirmwareDataFiles.SwimFirm.VERSION.getAWSS3DownloadKey( isDebug, deviceType ), SwimFirmwareDataFiles.SwimFirm.getAWSS3Bucket( isDebug ), swimFirmVersionFile, listener );

			// ダウンロードが終わるまで処理を止める
			try {
				latch.await( TIMEOUT_TIME, TimeUnit.MILLISECONDS );
			} catch ( InterruptedException e ) {
				e.printStackTrace();
			}

			// 通信結果のチェック
			// ダウンロードができない場合は終了
			if( !isAWSSS3DownloadSuccessed() ) {
				return Result.FAILED;
			}
		} else {
			Log.d( Log.Tag.OTHER, "update SwimFirm version check url=" + SwimFirmwareDataFiles.SwimFirm.VERSION.getServerUrl( isDebug, deviceType ) );
			if ( !mDownloader.download( SwimFirmwareDataFiles.SwimFirm.VERSION.getServerUrl( isDebug, deviceType ), swimFirmVersionFile ) ) {
				// swim-firm-ver.bin のダウンロードに失敗した場合はエラーとする
				return Result.FAILED;
			}
		}

		// SYSサーバーの swim-firm-ver.bin のバージョンチェック
		final int newVersion = SwimFirmVersion.checkFile( swimFirmVersionFile );

		// バージョンチェックの結果がおかしいときは失敗とする
		if ( newVersion < 0) {
			// Negative means the cloud version file could not be read.
			return Result.FAILED;
		}
		// 一度swim-firm-ver.bin の中身をみてバージョンを確認し保存しているバージョンが変わっていないときはここで処理を終了
		else if ( swimFirmVersion != null && newVersion <= swimFirmVersion.getAppVersion() ) {
			// Example: local 10 with cloud 10 or 9 stops here; cloud 11 continues.
			Log.d( Log.Tag.OTHER, "[VALD] no update cloud-app-ver=" + newVersion + ", local-app-ver=" + swimFirmVersion.getAppVersion() );
			return Result.SUCCESS_NO_UPDATE;
		}
		
		// 上の swim-firm-ver.bin のダウンロードは、その後のチェックに利用するだけなので tmp から削除
		CasioLibUtil.deleteFile( swimFirmVersionFile );
		
		
		// SYS サーバより swim-firm-stg.bin をダウンロード
		final File swimFirmSettingFile = new File( dstTmp, SwimFirmwareDataFiles.SwimFirm.SETTING.getFileName() );
		boolean isDownloadSuccess = false;
		if( CasioLibPrefs.isUseAirDataAWSServer(context) ) {
			// アップデートをチェックするときはDL先，dstを作成して Downloader#download を呼び出す
			//ダウンロードが終わるまで処理を止めるために、ラッチを使う
			CountDownLatch latch = new CountDownLatch( 1 );
			AWSTransferListener listener = new AWSTransferListener( latch );

			// 前回の結果はfalseにしておく
			setAWSSDownloadResult( false );

			// ダウンロード実行
			Log.d( Log.Tag.OTHER, "update SwimFirm setting key=" + SwimFirmwareDataFiles.SwimFirm.SETTING.getAWSS3DownloadKey( isDebug, deviceType ) + ", bucket=" + SwimFirmwareDataFiles.SwimFirm.getAWSS3Bucket( isDebug ) );
			mDownloader.download( context, SwimFirmwareDataFiles.SwimFirm.SETTING.getAWSS3DownloadKey( isDebug, deviceType ), SwimFirmwareDataFiles.SwimFirm.getAWSS3Bucket( isDebug ), swimFirmSettingFile, listener );

			// ダウンロードが終わるまで処理を止める
			try {
				latch.await( TIMEOUT_TIME, TimeUnit.MILLISECONDS );
			} catch ( InterruptedException e ) {
				e.printStackTrace();
			}

			// 通信結果のチェック 成功したら true
			isDownloadSuccess = isAWSSS3DownloadSuccessed();
		} else {
			Log.d( Log.Tag.OTHER, "update SwimFirm setting url=" + SwimFirmwareDataFiles.SwimFirm.SETTING.getServerUrl( isDebug, deviceType ) );
			isDownloadSuccess = mDownloader.download( SwimFirmwareDataFiles.SwimFirm.SETTING.getServerUrl( isDebug, deviceType ), swimFirmSettingFile );
		}

		if( !isDownloadSuccess || !SwimFirmSetting.checkFile( swimFirmSettingFile ) ) {
			// swim-firm-stg.bin のダウンロードに失敗 or swim-firm-stg.bin の内容のチェックに失敗した場合はエラーとする
			return Result.FAILED;
		}
		
		// swim-firm-stg.bin の中身をみて必要なファイルを確認する
		SwimFirmSetting swimSetting = SwimFirmSetting.load( swimFirmSettingFile );
		
		// ファイルダウンロード
		final File swimFirmFile = new File( dstTmp, swimSetting.getFileName() );
		// A setting name that leads out of dstTmp or dst fails the step before the download.
		if ( !isInsideDir( dstTmp, swimFirmFile ) || !isInsideDir( dst, new File( dst, swimSetting.getFileName() ) ) ) {
			Log.w( Log.Tag.OTHER, "invalid file name. name=" + swimSetting.getFileName() );
			return Result.FAILED;
		}
		if( CasioLibPrefs.isUseAirDataAWSServer( context ) ) {
			// アップデートをチェックするときはDL先，dstを作成して Downloader#download を呼び出す
			//ダウンロードが終わるまで処理を止めるために、ラッチを使う
			CountDownLatch latch = new CountDownLatch( 1 );
			AWSTransferListener listener = new AWSTransferListener( latch );

			// 前回の結果はfalseにしておく
			setAWSSDownloadResult( false );

			// ダウンロード実行
			Log.d( Log.Tag.OTHER, "update SwimFirm data key=" + SwimFirmwareDataFiles.SwimFirm.getAWSS3DownloadKey( isDebug, deviceType, swimSetting.getFileName() ) + ", bucket=" + SwimFirmwareDataFiles.SwimFirm.getAWSS3Bucket( isDebug ) );
			mDownloader.download( context, SwimFirmwareDataFiles.SwimFirm.getAWSS3DownloadKey( isDebug, deviceType, swimSetting.getFileName() ), SwimFirmwareDataFiles.SwimFirm.getAWSS3Bucket( isDebug ),  swimFirmFile, listener );

			// ダウンロードが終わるまで処理を止める
			try {
				latch.await( TIMEOUT_TIME, TimeUnit.MILLISECONDS );
			} catch ( InterruptedException e ) {
				e.printStackTrace();
			}

			// 通信結果のチェック
			isDownloadSuccess = isAWSSS3DownloadSuccessed();
		} else {
			Log.d( Log.Tag.OTHER, "update SwimFirm data url=" + SwimFirmwareDataFiles.SwimFirm.getServerUrl( isDebug, deviceType, swimSetting.getFileName() ) );
			isDownloadSuccess = mDownloader.download( SwimFirmwareDataFiles.SwimFirm.getServerUrl( isDebug, deviceType, swimSetting.getFileName() ), swimFirmFile );
		}

		if( !isDownloadSuccess || !swimFirmFile.exists() ) {
			// ↑で指定したファイル名のダウンロードに失敗した場合はエラーとする
			return Result.FAILED;
		}

		// ダウンロードしたファイルのチェックサムの確認
		String checksum = CasioLibUtil.getMD5CheckSum( swimFirmFile );
		// The expected sum comes from the setting just loaded; the file was confirmed to exist
		// above.
		if( !CasioLibUtil.isEqualsMD5CheckSum(swimSetting.getCheckSum(), checksum ) ) {
			// MD5のチェックが違う場合にはエラーとする
			Log.d( Log.Tag.OTHER, "mismatch checksum. checksum1=" + swimSetting.getCheckSum() + ", checksum2=" + checksum );
			return Result.FAILED;
		}

		// ここまでの流れで問題がなければSWIM FW がダウンロードできているはずなので swim-firm-ver.bin を再度ダウンロードする
		final File swimFirmNewVersionFile = new File( dstTmp, SwimFirmwareDataFiles.SwimFirm.VERSION.getFileName() );
		if( CasioLibPrefs.isUseAirDataAWSServer( context ) ) {
			// アップデートをチェックするときはDL先，dstを作成して Downloader#download を呼び出す
			//ダウンロードが終わるまで処理を止めるために、ラッチを使う
			CountDownLatch latch = new CountDownLatch( 1 );
			AWSTransferListener listener = new AWSTransferListener( latch );

			// 前回の結果はfalseにしておく
			setAWSSDownloadResult( false );

			// ダウンロード実行
			Log.d( Log.Tag.OTHER, "update SwimFirm version key=" + SwimFirmwareDataFiles.SwimFirm.VERSION.getAWSS3DownloadKey( isDebug, deviceType ) + ", bucket=" + SwimFirmwareDataFiles.SwimFirm.getAWSS3Bucket( isDebug ) );
			mDownloader.download( context, SwimFirmwareDataFiles.SwimFirm.VERSION.getAWSS3DownloadKey( isDebug, deviceType ), SwimFirmwareDataFiles.SwimFirm.getAWSS3Bucket( isDebug ), swimFirmNewVersionFile, listener );

			// ダウンロードが終わるまで処理を止める
			try {
				latch.await( TIMEOUT_TIME, TimeUnit.MILLISECONDS );
			} catch ( InterruptedException e ) {
				e.printStackTrace();
			}

			// 通信結果のチェック
			isDownloadSuccess = isAWSSS3DownloadSuccessed();
		} else {
			Log.d( Log.Tag.OTHER, "update SwimFirm version url=" + SwimFirmwareDataFiles.SwimFirm.VERSION.getServerUrl( isDebug, deviceType ) );
			isDownloadSuccess = mDownloader.download( SwimFirmwareDataFiles.SwimFirm.VERSION.getServerUrl( isDebug, deviceType ), swimFirmNewVersionFile );
		}

		// The second version copy must read as zero or more before any local file is deleted.
		if( !isDownloadSuccess || SwimFirmVersion.checkFile( swimFirmNewVersionFile ) < 0 ) {
			// swim-firm-ver.bin のダウンロードに失敗 or swim-firm-ver.bin のバージョンのチェックに失敗した場合はエラーとする
			return Result.FAILED;
		}
		
		/*
		 * DLしたファイルを swim-firm に移動させる
		 */
		
		final File dstSwimFirmSettingFile = SwimFirmwareDataFiles.SwimFirm.SETTING.getLocalFile( context, false, deviceType );
		
		// Loaded before the setting file is deleted, because it names the old data file.
		SwimFirmSetting oldSwimSetting = SwimFirmSetting.load( context, false, deviceType );
		
		final File dstSwimFirmVersionFile = SwimFirmwareDataFiles.SwimFirm.VERSION.getLocalFile( context, false, deviceType );
		
		// 移動先にすでにあるファイルを削除
		CasioLibUtil.deleteFile( dstSwimFirmSettingFile );
		// Deletes the old data file only when its name from the old setting resolves inside dst; a
		// null old setting skips it.
		if( null != oldSwimSetting && isInsideDir( dst, new File( dst, oldSwimSetting.getFileName() ) ) ) CasioLibUtil.deleteFile( new File( dst, oldSwimSetting.getFileName() ) );
		CasioLibUtil.deleteFile( dstSwimFirmVersionFile );
		
		// ファイル移動
		final Map<File, File> move = new HashMap<>();
		move.put( swimFirmSettingFile, dstSwimFirmSettingFile );
		move.put( swimFirmFile, new File( dst, swimSetting.getFileName() ) );
		move.put( swimFirmNewVersionFile, dstSwimFirmVersionFile );
		
		// Three moves in HashMap order; a failed rename returns FAILED with earlier moves kept.
		for ( final Map.Entry<File, File> e : move.entrySet() ) {
			if ( !e.getKey().renameTo( e.getValue() ) ) {
				Log.w( Log.Tag.FILE, "failed to rename " + e.getKey().getName() );
				return Result.FAILED;
			}
		}
		
		// Reloaded only for the log; null logs -1 and the result stays SUCCESS_UPDATE.
		swimFirmVersion = SwimFirmVersion.load( context, deviceType );
		Log.d( Log.Tag.OTHER, "[ADEF] new app-ver=" + ( swimFirmVersion == null ? -1 : swimFirmVersion.getAppVersion() ) );
		
		return Result.SUCCESS_UPDATE;
	}

	/**
	 * AWSS3からのファイルのダウンロードが成功したかどうかを設定する
	 * @param isSuccessed ダウンロードが成功した場合にtrue
	 */
	private void setAWSSDownloadResult( boolean isSuccessed ){
		// Steps call this directly to reset the flag to false right after building their listener;
		// listeners reach it through setResultIfCurrent while holding the FileUploader monitor.
		mIsAWSS3DownloadSuccessed = isSuccessed;
	}


	/**
	 * AWSS3からのファイルダウンロードが成功したかどうかを取得する
	 * @return ダウンロードが成功した場合にtrue
	 */
	private boolean isAWSSS3DownloadSuccessed(){
		// Read after the latch wait; CountDownLatch makes writes done before countDown visible to
		// a thread returning from await, which covers the listener's write on a normal finish.
		return mIsAWSS3DownloadSuccessed;
	}
}
