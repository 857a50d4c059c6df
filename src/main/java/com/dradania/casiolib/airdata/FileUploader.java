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
import com.dradania.casiolib.airdata.AirDataConfig.GpsFirmwareDataFiles.CasioFirm;
import com.dradania.casiolib.airdata.AirDataConfig.GpsFirmwareDataFiles.SonyFirm;
import com.dradania.casiolib.airdata.AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm;
import com.dradania.casiolib.airdata.AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft;
import com.dradania.casiolib.airdata.AirDataConfig.StmWatchSoftFiles.StmWatchSoft;
import com.dradania.casiolib.airdata.AirDataConfig.SwimFirmwareDataFiles.SwimFirm;
import com.dradania.casiolib.airdata.AirDataConfig.WatchSoftFiles.WatchSoft;
import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstHistory;
import com.dradania.casiolib.airdata.dstinfo.DstInfo;
import com.dradania.casiolib.airdata.dstinfo.DstRamadan;
import com.dradania.casiolib.airdata.dstinfo.DstRules;
import com.dradania.casiolib.airdata.dstinfo.DstSelections;
import com.dradania.casiolib.airdata.dstinfo.DstVersion;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.VersionInformation;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.ServerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class FileUploader {

    public enum Result {
        SUCCESS_NO_UPDATE,
        SUCCESS_UPDATE,
        FAILED,
    }

    private static final String OUTPUT_TEMP_FOLDER_NAME = "tmp";

    private static final FileUploader INSTANCE = new FileUploader();

    /**
     * 20 seconds, which is 20000 ms, is the wait for each AWS transfer.
     */
    private static final long TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(20);
    /**
     * This is written by AWSTransferListener callbacks and read after the latch is released or the
     * wait times out.
     */
    private boolean mIsAWSS3DownloadSuccessed = false;

    private final ExecutorService mExecutor;
    private final ServerUtil.Downloader mDownloader;

    private FileUploader() {
        // A single thread runs one update at a time, so the shared downloader and the success flag
        // are never used by two runs at once.
        mExecutor = Executors.newSingleThreadExecutor();
        mDownloader = new ServerUtil.Downloader();
    }

    /**
     * When auto download is disabled, the listener is called at once on the caller's thread with
     * FAILED and false, not through the main-thread handler.
     */
    public static void uploadAsync(Context aContext, Set<AirData.Type> aUpdateTypes, IOnFileUploadedListener aListener) {
        if (CasioLibPrefs.isAirDataAutoDownloadEnabled(aContext)) {
            // The handler is bound to the main looper, so the listener's result is delivered on
            // the main thread.
            INSTANCE.run(aContext, aUpdateTypes, aListener, new Handler(Looper.getMainLooper()));
        } else if (aListener != null) {
            aListener.onFileUploaded(Result.FAILED, false);
        }
    }

    /**
     * This ignores the auto-download preference.
     */
    public static void uploadForceAsync(Context aContext, Set<AirData.Type> aUpdateTypes, IOnFileUploadedListener aListener) {
        INSTANCE.run(aContext, aUpdateTypes, aListener, new Handler(Looper.getMainLooper()));
    }

    public static void deleteDownloadData(Context aContext, AirData.Type aAirDataType, CasioLibUtil.DeviceType aDeviceType) {
        Log.d(Log.Tag.OTHER, "FileUploader.deleteDownloadData() start airdata-type=" + aAirDataType + ", device-type=" + aDeviceType);
        if (aAirDataType == AirData.Type.DST_INFO) {
            final CasioLib casioLib = CasioLib.getInstance();
            // Files are deleted under the DST file lock. The reload below runs after the lock is
            // released.
            synchronized (casioLib.getAirData().getDstInfo().getDstFileLockObject()) {
                for (DstRule rule : DstRule.sortFiles()) {
                    // MAP_POINT is kept, matching updateDstRule, which never replaces it.
                    if (rule != DstRule.MAP_POINT) {
                        CasioLibUtil.deleteFile(rule.getLocalFile(aContext, false));
                    }
                }
            }
            casioLib.getAirData().getDstInfo().loadDstRuleData(aContext);

            // DstId data is stored per device type and is deleted outside the lock.
            CasioLibUtil.deleteFile(DstId.getLocalDir(aContext, false, aDeviceType));
        } else if (aAirDataType == AirData.Type.LEAP_SECOND) {
            final CasioLib casioLib = CasioLib.getInstance();
            synchronized (casioLib.getAirData().getDstInfo().getDstFileLockObject()) {
                CasioLibUtil.deleteFile(DstInfoFiles.LeapSecond.getLocalDir(aContext, false));
            }
            casioLib.getAirData().getDstInfo().loadLeapSecondData(aContext);
        } else {
            List<File> removeDirList = new ArrayList<File>();
            if (aAirDataType == AirData.Type.WATCH_SOFT) {
                // The directory for every protect version that has data is removed, not just one.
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

            // For a type with no branch above, the list is empty and nothing is deleted.
            for (File dir : removeDirList) {
                CasioLibUtil.deleteFile(dir);
            }
        }
        Log.d(Log.Tag.OTHER, "FileUploader.deleteDownloadData() end");
    }

    public static void deleteAllData(Context aContext) {
        Log.d(Log.Tag.OTHER, "FileUploader.deleteAllData()");
        // This removes the whole air-data root. The reloads below bring the in-memory DST and leap
        // second data in line with the empty storage.
        CasioLibUtil.deleteFile(AirDataConfig.getLocalDir(aContext, false));

        DstInfo dstInfo = CasioLib.getInstance().getAirData().getDstInfo();
        dstInfo.loadDstRuleData(aContext);
        dstInfo.loadLeapSecondData(aContext);
    }

    private void run(Context aContext, Set<AirData.Type> aUpdateTypes, IOnFileUploadedListener aListener, final Handler aHandler) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // This defaults to FAILED. If update throws, the finally block still posts FAILED
                // to the listener, and the exception then continues on the executor thread.
                ResultInfo resultInfo = new ResultInfo();
                try {
                    resultInfo = update(aContext, aUpdateTypes);
                } finally {
                    final ResultInfo fResultInfo = resultInfo;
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

    private ResultInfo update(Context aContext, Set<AirData.Type> aUpdateTypes) {
        final boolean useAWSServer = CasioLibPrefs.isUseAirDataAWSServer(aContext);
        final boolean useTestServer = CasioLibPrefs.isUseAirDataTestServer(aContext);
        Log.d(Log.Tag.OTHER, "FileUploader.update() useAWSServer=" + useAWSServer + ", " + "useTestServer=" + useTestServer + ", updateTypes=" + aUpdateTypes);

        List<Result> statusList = new ArrayList<Result>();

        // It starts as SUCCESS_NO_UPDATE so that mUpdateDstRule stays false when DST_INFO is not
        // requested.
        Result dstRuleStatus = Result.SUCCESS_NO_UPDATE;
        if (aUpdateTypes.contains(AirData.Type.DST_INFO)) {
            dstRuleStatus = updateDstRule(aContext, useTestServer);
            statusList.add(dstRuleStatus);
            Log.d(Log.Tag.OTHER, "FileUploader.update() status DstRule=" + statusList.get(statusList.size() - 1));
            statusList.add(updateDstId(aContext, useTestServer, CasioLibUtil.DeviceType.GPW_2000));
            Log.d(Log.Tag.OTHER, "FileUploader.update() status DstId=" + statusList.get(statusList.size() - 1));
            statusList.add(updateDstId(aContext, useTestServer, CasioLibUtil.DeviceType.GWG_B1000));
            Log.d(Log.Tag.OTHER, "FileUploader.update() status DstId=" + statusList.get(statusList.size() - 1));
        }

        if (aUpdateTypes.contains(AirData.Type.LEAP_SECOND)) {
            statusList.add(updateLeapSecond(aContext, useTestServer));
            Log.d(Log.Tag.OTHER, "FileUploader.update() status LeapSecond=" + statusList.get(statusList.size() - 1));
        }

        // One set is shared across all paired watches and all types in this run. Each update
        // method receives the same instance.
        Set<File> downloadExcludeFiles = new HashSet<File>();
        for (WatchInfo watchInfo : CasioLib.getInstance().getDBHelper().getPairedWatchInfoList()) {
            final DeviceType deviceType = DeviceType.getDeviceType(watchInfo.getDeviceName());
            // A watch whose name maps to no DeviceType gets no per-device update and adds no
            // status.
            if (deviceType == null) {
                // Unidentified the Device Type.
                continue;
            }

            if (deviceType.isUseAirDataAllFile()) {
                // Per-device data is fetched only when the AWS or test server is selected.
                if (useAWSServer || useTestServer) {
                    if (aUpdateTypes.contains(AirData.Type.WATCH_SOFT) && AirData.isEnableAirDataForDeviceType(AirData.Type.WATCH_SOFT, deviceType)) {
                        byte[] readValue = watchInfo.getRemoteValueCache().get(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_VERSION_INFORMATION);
                        int currentVersion = VersionInformation.PROTECT_WATCH_SOFT.getVersion(readValue);
                        // A negative version means no usable protect version was read from the
                        // cached characteristic. Watch software is then skipped without adding a
                        // status.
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
        // FAILED wins over SUCCESS_UPDATE, which wins over SUCCESS_NO_UPDATE. An empty list, where
        // nothing was requested or applicable, gives SUCCESS_NO_UPDATE.
        if (statusList.contains(Result.FAILED)) {
            resultInfo.mResult = Result.FAILED;
        } else if (statusList.contains(Result.SUCCESS_UPDATE)) {
            resultInfo.mResult = Result.SUCCESS_UPDATE;
        } else {
            resultInfo.mResult = Result.SUCCESS_NO_UPDATE;
        }
        // This reflects only the DST rule files. A DstId or leap second update does not set it.
        resultInfo.mUpdateDstRule = (dstRuleStatus == Result.SUCCESS_UPDATE);

        Log.d(Log.Tag.OTHER, "FileUploader.update() return result=" + resultInfo.mResult + ", updateDstRule=" + resultInfo.mUpdateDstRule);
        return resultInfo;
    }

    private Result updateDstRule(Context aContext, boolean aIsTestServer) {
        Log.d(Log.Tag.OTHER, "FileUploader.updateDstRule() start");
        Log.d(Log.Tag.OTHER, "FileUploader.updateDstRule() [ACCS] " + AirDataConfig.toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), AirDataConfig.TIMEZONE_UTC));

        final CasioLib casioLib = CasioLib.getInstance();

        final File localDstRuleDir = DstInfoFiles.DstRule.getLocalDir(aContext, false);
        final File tmpDstRuleDir = new File(localDstRuleDir, OUTPUT_TEMP_FOLDER_NAME);
        // Leftover files from an earlier aborted run are removed first. Otherwise they could pass
        // the checks below in place of fresh downloads, and mkdirs would return false for an
        // existing directory.
        CasioLibUtil.deleteFile(tmpDstRuleDir);
        if (!tmpDstRuleDir.mkdirs()) {
            Log.w(Log.Tag.OTHER, "FileUploader.updateDstRule() failed create tmp directory. dir=" + tmpDstRuleDir);
            return Result.FAILED;
        }
        final DstVersion currentDstVersion = casioLib.getAirData().getDstInfo().getDstVersion();
        if (currentDstVersion == null) {
            // The temporary directory is already created here but stays until the next run deletes
            // it.
            return Result.FAILED;
        }

        // Check Version.
        final File tmpVersionFile = new File(tmpDstRuleDir, DstRule.VERSION.getFileName());
        if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
            final CountDownLatch latch = new CountDownLatch(1);
            final AWSTransferListener listener = new AWSTransferListener(latch);

            // The success flag is one field shared by every download. It is reset before each
            // transfer so that a true left over from an earlier file cannot pass this one.
            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER, "FileUploader.updateDstRule() version check key=" + DstRule.VERSION.getAWSS3DownloadKey(aIsTestServer) + ", bucket=" + DstRule.getAWSS3Bucket(aIsTestServer));
            mDownloader.download(aContext, DstRule.VERSION.getAWSS3DownloadKey(aIsTestServer), DstRule.getAWSS3Bucket(aIsTestServer), tmpVersionFile, listener);
            try {
                // If the wait times out, the flag keeps the false set above, so the version check
                // returns FAILED.
                latch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!isAWSSS3DownloadSuccessed()) {
                return Result.FAILED;
            }
        } else {
            Log.d(Log.Tag.OTHER, "FileUploader.updateDstRule() version check url=" + DstRule.VERSION.getServerUrl(aIsTestServer));
            if (!mDownloader.download(DstRule.VERSION.getServerUrl(aIsTestServer), tmpVersionFile)) {
                return Result.FAILED;
            }
        }
        int cloudAppVersion = DstVersion.checkDstVersionFile(tmpVersionFile);
        // A negative value means the version file failed its check.
        if (cloudAppVersion < 0) {
            return Result.FAILED;
        } else if (cloudAppVersion == currentDstVersion.getAppVersion()) {
            Log.d(Log.Tag.OTHER, "FileUploader.updateDstRule() [VALD] no update cloud-app-ver=" + cloudAppVersion + ", local-app-ver=" + currentDstVersion.getAppVersion());
            return Result.SUCCESS_NO_UPDATE;
        } else {
            // The version file is downloaded again in the loop below along with the other rule
            // files, so this copy is deleted to leave the loop's download as the one that is
            // checked.
            CasioLibUtil.deleteFile(tmpVersionFile);
        }

        // MAP_POINT is never downloaded, deleted or replaced by this updater. deleteDownloadData
        // keeps it too.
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
                mDownloader.download(aContext, rule.getAWSS3DownloadKey(aIsTestServer), DstRule.getAWSS3Bucket(aIsTestServer), tmpRuleFile, listener);
                try {
                    // The flag is not read for rule files. The content check below decides whether
                    // the downloaded file is usable.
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
                // Every DstRule except MAP_POINT needs a check branch here. Adding a rule without
                // one throws at this point, and nothing has been swapped yet.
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
            // Every current file except MAP_POINT is deleted before any rename, so each renameTo
            // targets a path that no longer exists.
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

                // Both passes run under the DST file lock, so other code that takes the same lock
                // never reads while the old files are being removed and the new ones moved in.
                if (!new File(tmpDstRuleDir, rule.getFileName()).renameTo(rule.getLocalFile(aContext, false))) {
                    Log.w(Log.Tag.FILE, "FileUploader.updateDstRule() failed to rename " + rule.getFileName());
                    return Result.FAILED;
                }
            }
        }
        // The reload happens after the lock is released, so the in-memory DST data matches the
        // files just moved into place.
        casioLib.getAirData().getDstInfo().loadDstRuleData(aContext);

        Log.d(Log.Tag.OTHER, "FileUploader.updateDstRule() [ADEF] new app-ver=" + casioLib.getAirData().getDstInfo().getDstVersion().getAppVersion());
        return Result.SUCCESS_UPDATE;
    }

    private static class ResultInfo {
        public Result mResult;
        public boolean mUpdateDstRule;

        public ResultInfo() {
            // A result that is never filled in reports FAILED with no DST rule update.
            mResult = Result.FAILED;
            mUpdateDstRule = false;
        }
    }

    public interface IOnFileUploadedListener {
        /**
         * aUpdatedDstRule is true only when the DST rule files were replaced in this run.
         */
        void onFileUploaded(Result aResult, boolean aUpdatedDstRule);
    }

    private class AWSTransferListener implements TransferListener {
        private CountDownLatch mLatck;

        public AWSTransferListener(CountDownLatch aLatck) {
            mLatck = aLatck;
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            // Only terminal states release the latch. Progress and other states leave the waiting
            // thread blocked until the timeout.
            switch (state) {
                case COMPLETED: {
                    setAWSSDownloadResult(true);
                    mLatck.countDown();
                    break;
                }
                case CANCELED:
                case FAILED:
                    setAWSSDownloadResult(false);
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
}
