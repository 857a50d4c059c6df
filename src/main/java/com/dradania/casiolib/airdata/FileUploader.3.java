package com.dradania.casiolib.airdata;

import android.content.Context;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.dradania.casiolib.airdata.AirDataConfig.GpsMapDataFiles;
import com.dradania.casiolib.airdata.AirDataConfig.WatchSoftFiles;
import com.dradania.casiolib.airdata.gpsmap.MapSetting;
import com.dradania.casiolib.airdata.gpsmap.MapVersion;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftSetting;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftVersion;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.ServerUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Fetches watch software and GPS map data into a "tmp" folder under each local directory, checks
 * it, and only then moves it over the installed files.
 */
public final class FileUploader {

    private final ServerUtil.Downloader mDownloader = new ServerUtil.Downloader();

    /**
     * Upper bound for each S3 transfer wait: 20 seconds, which is 20000 ms.
     */
    private static final long TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(20);

    /**
     * SUCCESS_NO_UPDATE also covers a directory already handled in the same checked set. FAILED
     * means the installed files may or may not have been replaced.
     */
    public enum Result {
        SUCCESS_NO_UPDATE,
        SUCCESS_UPDATE,
        FAILED
    }

    /**
     * True only if the file's canonical path lies strictly below dir. The trailing separator stops
     * "a/tmpX" from matching "a/tmp", and dir itself gives false. Any IOException counts as
     * outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Turns the asynchronous S3 transfer into a blocking wait. Only COMPLETED, CANCELED and FAILED
     * release the latch, so progress and error callbacks never end the wait.
     */
    private class AWSTransferListener implements TransferListener {
        private CountDownLatch mLatck;

        public AWSTransferListener(CountDownLatch latck) {
            mLatck = latck;
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            // The result is stored on the outer instance, not per transfer. Each caller resets it
            // to false before starting, so a transfer that never reaches a final state reads as
            // failed.
            switch (state) {
                case COMPLETED:
                    setAWSSDownloadResult(true);
                    mLatck.countDown();
                    break;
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
            // no-op
        }

        @Override
        public void onError(int id, Exception ex) {
            // no-op
        }
    }

    /**
     * Downloads version, setting, data and version again, in that order. Each step must pass
     * before the next starts, and installed files are removed only after all four downloads check
     * out.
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
        // The directory is marked before any download. A failed attempt is therefore not retried
        // for the same checked set.
        if (checkedDirs.contains(localDir)) {
            Log.d(Log.Tag.OTHER, "already checked. dir=" + localDir);
            return Result.SUCCESS_NO_UPDATE;
        }
        checkedDirs.add(localDir);

        File tmpDir = new File(localDir, "tmp");
        // mkdirs returns false when the folder already exists, so old contents must be deleted
        // first. This also keeps files from an earlier run out of this one.
        CasioLibUtil.deleteFile(tmpDir);
        if (!tmpDir.mkdirs()) {
            Log.w(Log.Tag.OTHER, "failed create tmp directory. dir=" + tmpDir);
            return Result.FAILED;
        }

        // Without an installed version there is nothing to compare against, so the whole update
        // fails.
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

            // The boolean from await is ignored. On timeout or interrupt the flag read below still
            // holds false unless the listener has set it meanwhile.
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
            url = WatchSoftFiles.WatchSoft.VERSION.getServerUrl(test, type, protectType);
            Log.d(Log.Tag.OTHER, "update WatchSoft version check url=" + url);
            if (!mDownloader.download(url, wsVerDownloadFile)) {
                return Result.FAILED;
            }
        }

        // A negative value marks a version file that failed validation.
        int appVersion = WatchSoftVersion.checkFile(wsVerDownloadFile);
        if (appVersion < 0) {
            return Result.FAILED;
        }

        // Updates only when the cloud version is strictly newer. Local 3 and cloud 3 means no
        // update; cloud 4 means update.
        if (localVersion == null || localVersion.getAppVersion() < appVersion) {
            // no-op
        } else {
            Log.d(Log.Tag.OTHER, "[VALD] no update cloud-app-ver=" + appVersion + ", local-app-ver=" + localVersion.getAppVersion());
            return Result.SUCCESS_NO_UPDATE;
        }

        // The first copy only served the comparison. The version file is fetched again after the
        // data has been checked, and that copy is the one installed.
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

        if (result == false || !WatchSoftSetting.checkFile(wsSettingDownloadFile)) {
            return Result.FAILED;
        }

        // The file name comes from the downloaded setting, so it is checked against both folders
        // before use. A name like "../x" resolves to localDir/x, which is not inside tmpDir, so it
        // is rejected.
        WatchSoftSetting wsSetting = WatchSoftSetting.load(wsSettingDownloadFile);
        File wsDownloadFile = new File(tmpDir, wsSetting.getFileName());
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
        // A reported success is not trusted alone; the file must also exist before its checksum is
        // taken.
        if (!result || !wsDownloadFile.exists()) {
            return Result.FAILED;
        }

        // The data file is accepted only if its MD5 matches the checksum listed in the downloaded
        // setting. Any mismatch fails without touching installed files.
        String checkSum = CasioLibUtil.getMD5CheckSum(wsDownloadFile);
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

        // This second version download is validated again, since the server may have changed
        // between the first check and now.
        if (result == false || WatchSoftVersion.checkFile(wsVerDownloadFile) < 0) {
            return Result.FAILED;
        }

        File localSoftSetting = WatchSoftFiles.WatchSoft.SETTING.getLocalFile(context, false, type, protectType);
        // The old setting must be loaded before it is deleted below, because it names the old data
        // file that has to be removed too.
        WatchSoftSetting watchSoftSetting = WatchSoftSetting.load(context, false, type, protectType);

        File localSoftVersion = WatchSoftFiles.WatchSoft.VERSION.getLocalFile(context, false, type, protectType);

        CasioLibUtil.deleteFile(localSoftSetting);
        if (watchSoftSetting != null) {
            File oldSoftFile = new File(localDir, watchSoftSetting.getFileName());
            // The old name also comes from a file, so the same containment check guards the
            // delete.
            if (isInsideDir(localDir, oldSoftFile)) {
                CasioLibUtil.deleteFile(oldSoftFile);
            }
        }
        CasioLibUtil.deleteFile(localSoftVersion);

        // Targets are cleared beforehand so renameTo does not meet an existing file. Because tmp
        // sits inside localDir, each move stays on the same file system.
        Map<File, File> moveFileMap = new HashMap<>();
        moveFileMap.put(wsSettingDownloadFile, localSoftSetting);
        moveFileMap.put(wsDownloadFile, new File(localDir, wsSetting.getFileName()));
        moveFileMap.put(wsVerDownloadFile, localSoftVersion);

        // HashMap iteration order is not fixed, so any of the three files may be moved first. A
        // failed rename returns at once, leaving the remaining files in tmp.
        for (Map.Entry<File, File> set : moveFileMap.entrySet()) {
            if (!set.getKey().renameTo(set.getValue())) {
                Log.w(Log.Tag.FILE, "failed to rename " + set.getKey().getName());
                return Result.FAILED;
            }
        }

        // Reloaded only for logging. A null result is logged as -1 and does not change the
        // returned result.
        WatchSoftVersion newVersion = WatchSoftVersion.load(context, type, protectType);
        Log.d(Log.Tag.OTHER, "[ADEF] new app-ver=" + (newVersion == null ? -1 : newVersion.getAppVersion()));
        return Result.SUCCESS_UPDATE;
    }

    /**
     * Same four-step flow as updateWatchSoft for map data, keyed by device type only.
     */
    private Result updateMap(final Context context, final boolean test,
                             final CasioLibUtil.DeviceType type, final Set<File> checkedDirs) {
        Log.d(Log.Tag.OTHER, "FileUploader - updateMap() device-type=" + type);
        Log.d(Log.Tag.OTHER, "[ACCS] " + AirDataConfig.toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), AirDataConfig
                .TIMEZONE_UTC));

        File localDir = GpsMapDataFiles.Map.getLocalDir(context, false, type);
        if (checkedDirs.contains(localDir)) {
            Log.d(Log.Tag.OTHER, "already checked. dir=" + localDir);
            return Result.SUCCESS_NO_UPDATE;
        }
        checkedDirs.add(localDir);

        File tmpDir = new File(localDir, "tmp");
        CasioLibUtil.deleteFile(tmpDir);
        // The folder is cleared before mkdirs so an existing tmp does not count as a failure.
        if (!tmpDir.mkdirs()) {
            Log.w(Log.Tag.OTHER, "failed create tmp directory. dir=" + tmpDir);
            return Result.FAILED;
        }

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

        // Unlike the watch software check, this check returns a boolean and the file is then
        // parsed on its own. Either step failing ends the update.
        if (!MapVersion.checkFile(mapVerDownloadFile)) {
            return Result.FAILED;
        }

        MapVersion cloudVersion = MapVersion.load(mapVerDownloadFile);
        if (cloudVersion == null) {
            return Result.FAILED;
        }

        // Updates when either the map version or the time zone/DST table version is newer. Local
        // 5/2 against cloud 5/3 updates; 5/3 against 5/3 does not.
        if (localVersion == null || localVersion.getMapVersion() < cloudVersion.getMapVersion() || localVersion.getTzDstTblVersion() < cloudVersion
                .getTzDstTblVersion()) {
            // no-op
        } else {
            Log.d(Log.Tag.OTHER, "[VALD] no update cloud-app [map-ver=" + cloudVersion.getMapVersion() + ", tz-dst-tbl-ver=" + cloudVersion
                    .getTzDstTblVersion() + "], local-app " +
                    "[map-ver=" + localVersion.getMapVersion() + ", tz-dst-tbl-ver=" + localVersion.getTzDstTblVersion() + "]");
            return Result.SUCCESS_NO_UPDATE;
        }

        // The comparison copy is removed; a fresh copy is downloaded and installed after the data
        // checks out.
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

        if (result == false || !MapSetting.checkFile(mapSettingDownloadFile)) {
            return Result.FAILED;
        }

        MapSetting mapSetting = MapSetting.load(mapSettingDownloadFile);
        File mapDownloadFile = new File(tmpDir, mapSetting.getFileName());
        // Rejects setting file names that would resolve outside tmpDir or localDir, for example
        // ones containing "..".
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
        if (!result || !mapDownloadFile.exists()) {
            return Result.FAILED;
        }

        // The map file must match the MD5 from the setting before any installed file is removed.
        String checkSum = CasioLibUtil.getMD5CheckSum(mapDownloadFile);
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

        if (result == false || !MapVersion.checkFile(mapVerDownloadFile)) {
            return Result.FAILED;
        }

        File localGpsMapSetting = GpsMapDataFiles.Map.SETTING.getLocalFile(context, false, type);
        // Load the old setting before deleting it, since it holds the name of the old map file.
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

        // Targets were deleted above so each rename into localDir starts from an empty slot.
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

        MapVersion newVersion = MapVersion.load(context, type);
        if (newVersion == null) {
            Log.d(Log.Tag.OTHER, "[ADEF] new map-ver=-1, tz-dst-tbl-ver=-1");
        } else {
            Log.d(Log.Tag.OTHER, "[ADEF] new map-ver=" + newVersion.getMapVersion() + ", tz-dst-tbl-ver=" + newVersion.getTzDstTblVersion());
        }
        return Result.SUCCESS_UPDATE;
    }

}
