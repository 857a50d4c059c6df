package com.dradania.casiolib.airdata;

import android.content.Context;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.dradania.casiolib.airdata.blefirmware.BleFirmSetting;
import com.dradania.casiolib.airdata.blefirmware.BleFirmVersion;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmVersion;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.ServerUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Fetches firmware updates for a device type. Each update takes up to four transfers: version
 * check, setting file, binary, and version again. Each transfer comes from either S3 or a plain
 * URL, depending on CasioLibPrefs.isUseAirDataAWSServer.
 */
public final class FileUploader {

    /**
     * Limit for each S3 transfer wait: 20 s, which is 20000 ms. A full update makes four waits, so
     * it can block for up to 80 s.
     */
    private static final long TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(20);

    private final ServerUtil.Downloader mDownloader = new ServerUtil.Downloader();

    /**
     * SUCCESS_NO_UPDATE covers both "server version is not newer" and "this directory was already
     * checked with the same set".
     */
    public enum Result {
        SUCCESS_NO_UPDATE, SUCCESS_UPDATE, FAILED
    }

    // Records the result of an S3 transfer and releases the waiting latch once it has finished
    private class AWSTransferListener implements TransferListener {
        private CountDownLatch mLatck;
        public AWSTransferListener(CountDownLatch latsh) {
            mLatck = latsh;
        }
        /**
         * Only COMPLETED, FAILED and CANCELED release the latch. Other states, such as
         * in-progress, are ignored, so the caller keeps waiting until one of these arrives or the
         * timeout passes.
         */
        @Override
        public void onStateChanged(int id, TransferState state) {
            switch (state) {
                case COMPLETED:
                    setAWSSDownloadResult(true);
                    mLatck.countDown();
                    break;
                case FAILED:
                case CANCELED:
                    setAWSSDownloadResult(false);
                    mLatck.countDown();
                    break;
            }
        }
        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        }
        /**
         * Errors do not count down the latch. A transfer that reports an error but never reaches
         * FAILED makes the caller wait the full timeout.
         */
        @Override
        public void onError(int id, Exception ex) {
        }
    }

    /**
     * Updates the GPS firmware files for deviceType. New files are only moved into place after the
     * setting, the binary's MD5 and a second version file have all been checked. checkedDirList is
     * read and also added to.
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
        // The directory is marked as checked before any step can fail. A later call with the same
        // set returns SUCCESS_NO_UPDATE even if this attempt fails.
        checkedDirList.add(firmDir);

        File tmpDir = new File(firmDir, "tmp");
        // Leftovers from an earlier run are removed, so only files fetched in this call sit in
        // tmp. mkdirs returns false if the directory could not be created.
        CasioLibUtil.deleteFile(tmpDir);
        if (!tmpDir.mkdirs()) {
            Log.w(Log.Tag.OTHER,"failed create tmp directory. dir=" + tmpDir);
            return Result.FAILED;
        }
        CasioFirmVersion localVersion = CasioFirmVersion.load(context, deviceType);
        // An update needs an existing local version to compare against. Without one, nothing is
        // fetched.
        if (null == localVersion) {
            return Result.FAILED;
        }
        // versionをチェックして現在のversionと同じもしくは判別できなければ更新しない
        File downloadTmpVerionFile = new File(tmpDir, AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION.getFileName(deviceType));
        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch mLatch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(mLatch);
            // The shared result is reset to false before each transfer. If the wait times out with
            // no final state, this transfer reads as failed rather than taking a value left by an
            // earlier one.
            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER,"update CasioFirm version check " + "key=" + AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION.getAWSS3DownloadKey(test, deviceType) + ", bucket=" + AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getAWSS3Bucket(test));
            mDownloader.download(context, AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION.getAWSS3DownloadKey(test, deviceType), AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getAWSS3Bucket(test), downloadTmpVerionFile, listener);
            try {
                // The wait ends on a final transfer state, on timeout, or on interrupt. In every
                // case the outcome comes only from the recorded result.
                mLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!isAWSSS3DownloadSuccessed()) {
                return Result.FAILED;
            }
        } else {
            Log.d(Log.Tag.OTHER,"update CasioFirm version check " + "url=" + AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION.getServerUrl(test, deviceType));
            // The URL path downloads synchronously and reports success directly, so it needs no
            // latch.
            if (!mDownloader.download(AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION.getServerUrl(test, deviceType), downloadTmpVerionFile)) {
                return Result.FAILED;
            }
        }

        // A negative value means the downloaded version file could not be read.
        int version = CasioFirmVersion.checkFile(downloadTmpVerionFile);
        if (version < 0) {
            return Result.FAILED;
        } else if (localVersion != null && version <= localVersion.getAppVersion()) {
            Log.d(Log.Tag.OTHER,"[VALD] no update cloud-app-ver=" + version + ", local-app-ver=" + localVersion.getAppVersion());
            // Server versions that are equal or lower are skipped. For example, cloud 5 with local
            // 5 gives SUCCESS_NO_UPDATE, while cloud 6 with local 5 continues.
            return Result.SUCCESS_NO_UPDATE;
        }
        // This copy was only used for the comparison. The version file that gets installed is
        // fetched again after the binary has been verified.
        CasioLibUtil.deleteFile(downloadTmpVerionFile);

        File downloadTmpSettingFile = new File(tmpDir , AirDataConfig.GpsFirmwareDataFiles.CasioFirm.SETTING.getFileName(deviceType));
        boolean isSettingDownloadSuccess = false;
        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch mLatch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(mLatch);
            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER,"update CasioFirm setting " + "key=" + AirDataConfig.GpsFirmwareDataFiles.CasioFirm.SETTING.getAWSS3DownloadKey(test, deviceType) + ", bucket=" + AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getAWSS3Bucket(test));
            mDownloader.download(context, AirDataConfig.GpsFirmwareDataFiles.CasioFirm.SETTING.getAWSS3DownloadKey(test, deviceType), AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getAWSS3Bucket(test), downloadTmpSettingFile, listener);
            try {
                mLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isSettingDownloadSuccess = isAWSSS3DownloadSuccessed();

        } else {
            Log.d(Log.Tag.OTHER,"update CasioFirm setting " + "url=" + AirDataConfig.GpsFirmwareDataFiles.CasioFirm.SETTING.getServerUrl(test, deviceType));
            isSettingDownloadSuccess = mDownloader.download(AirDataConfig.GpsFirmwareDataFiles.CasioFirm.SETTING.getServerUrl(test, deviceType), downloadTmpSettingFile);
        }
        // A setting file that downloads but fails checkFile still fails the update. Its file name
        // and checksum drive the next step.
        if (!isSettingDownloadSuccess || !CasioFirmSetting.checkFile(downloadTmpSettingFile)) {
            return Result.FAILED;
        }
        CasioFirmSetting downloadSetting = CasioFirmSetting.load(downloadTmpSettingFile);

        // firmware binary download
        File downloadTmpFile = new File(tmpDir, downloadSetting.getFileName());
        boolean isBinaryDownloadSuccess = false;
        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch mLatch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(mLatch);
            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER,"update CasioFirm data " + "key=" + AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getAWSS3DownloadKey(test, deviceType, downloadSetting.getFileName()) + ", bucket=" + AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getAWSS3Bucket(test));
            mDownloader.download(context, AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getAWSS3DownloadKey(test, deviceType, downloadSetting.getFileName()), AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getAWSS3Bucket(test), downloadTmpFile, listener);
            try {
                mLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isBinaryDownloadSuccess = isAWSSS3DownloadSuccessed();

        } else {
            Log.d(Log.Tag.OTHER,"update CasioFirm data " + "url=" + AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getServerUrl(test, deviceType, downloadSetting.getFileName()));
            isBinaryDownloadSuccess = mDownloader.download(AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getServerUrl(test, deviceType, downloadSetting.getFileName()), downloadTmpFile);
        }

        // A transfer reported as successful with no file on disk is still treated as a failure.
        if (!isBinaryDownloadSuccess || !downloadTmpFile.exists()) {
            return Result.FAILED;
        }
        String checkSum = CasioLibUtil.getMD5CheckSum(downloadTmpFile);
        // The binary must match the MD5 listed in the setting file downloaded alongside it.
        if (!CasioLibUtil.isEqualsMD5CheckSum(downloadSetting.getCheckSum(), checkSum)) {
            Log.d(Log.Tag.OTHER,"mismatch checksum. checksum1=" + downloadSetting.getCheckSum() + ", checksum2=" + checkSum);
            return Result.FAILED;
        }

        // The version file is fetched again and validated here. Only this copy is installed, so
        // the installed version is read after the binary it describes.
        File downloadTmpVerionFile2 = new File(tmpDir, AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION.getFileName(deviceType));
        boolean isVersionDownloadSuccess = false;
        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch mLatch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(mLatch);
            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER,"update CasioFirm version " + "key=" + AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION.getAWSS3DownloadKey(test, deviceType) + ", bucket=" + AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getAWSS3Bucket(test));
            mDownloader.download(context, AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION.getAWSS3DownloadKey(test, deviceType), AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getAWSS3Bucket(test), downloadTmpVerionFile2, listener);
            try {
                mLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isVersionDownloadSuccess = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER,"update CasioFirm version " + "url=" + AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION.getServerUrl(test, deviceType));
            isVersionDownloadSuccess = mDownloader.download(AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION.getServerUrl(test, deviceType), downloadTmpVerionFile2);
        }
        if (!isVersionDownloadSuccess || !(CasioFirmVersion.checkFile(downloadTmpVerionFile2) >= 0)) {
            return Result.FAILED;
        }

        // rename
        File newSettingFile = AirDataConfig.GpsFirmwareDataFiles.CasioFirm.SETTING.getLocalFile(context, false, deviceType);
        // The old setting is loaded before its file is deleted, because its file name is the only
        // way to find the old binary in firmDir. The new binary may have a different name.
        CasioFirmSetting oldSetting = CasioFirmSetting.load(context, false, deviceType);
        File newVersionFile = AirDataConfig.GpsFirmwareDataFiles.CasioFirm.VERSION.getLocalFile(context, false, deviceType);

        // Targets are deleted first so that each renameTo below moves into a path that is empty.
        CasioLibUtil.deleteFile(newSettingFile);
        if (oldSetting != null) {
            CasioLibUtil.deleteFile(new File(firmDir, oldSetting.getFileName()));
        }
        CasioLibUtil.deleteFile(newVersionFile);

        // Renames run in HashMap iteration order, which is not fixed. The first rename that fails
        // returns FAILED, and files already moved are left where they are.
        Map<File, File> fileMap = new HashMap<>();
        fileMap.put(downloadTmpSettingFile, newSettingFile);
        fileMap.put(downloadTmpFile, new File(firmDir, downloadSetting.getFileName()));
        fileMap.put(downloadTmpVerionFile2, newVersionFile);
        for (Map.Entry<File, File> entry : fileMap.entrySet()) {
            if (!entry.getKey().renameTo(entry.getValue())) {
                Log.w(Log.Tag.FILE, "failed to rename " + entry.getKey().getName());
                return Result.FAILED;
            }
        }
        CasioFirmVersion newVersion = CasioFirmVersion.load(context, deviceType);
        // This reload is only for logging. It logs -1 when the installed version cannot be read.
        Log.d(Log.Tag.OTHER,"[ADEF] new app-ver=" + (newVersion == null ? -1 : newVersion.getAppVersion()));
        return Result.SUCCESS_UPDATE;
    }

    /**
     * Updates the BLE firmware files for deviceType, following the same steps and rules as
     * updateCasioFirm with the BLE file set.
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
        // The directory is marked before any step can fail, so the same set will not retry it
        // after a failure.
        checkedDirList.add(firmDir);

        File tmpDir = new File(firmDir, "tmp");
        // Starts from an empty tmp directory so files from an earlier run cannot be installed.
        CasioLibUtil.deleteFile(tmpDir);
        if (!tmpDir.mkdirs()) {
            Log.w(Log.Tag.OTHER,"failed create tmp directory. dir=" + tmpDir);
            return Result.FAILED;
        }
        BleFirmVersion localVersion = BleFirmVersion.load(context, deviceType);
        if (null == localVersion) {
            return Result.FAILED;
        }
        // versionをチェックして現在のversionと同じもしくは判別できなければ更新しない
        File downloadTmpVerionFile = new File(tmpDir, AirDataConfig.BleFirmwareDataFiles.BleFirm.VERSION.getFileName(deviceType));
        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch mLatch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(mLatch);
            // The result is reset so that a timeout, or a transfer that never reaches a final
            // state, counts as failure.
            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER,"update BlesFirm version check " + "key=" + AirDataConfig.BleFirmwareDataFiles.BleFirm.VERSION.getAWSS3DownloadKey(test, deviceType) + ", bucket=" + AirDataConfig.BleFirmwareDataFiles.BleFirm.getAWSS3Bucket(test));
            mDownloader.download(context, AirDataConfig.BleFirmwareDataFiles.BleFirm.VERSION.getAWSS3DownloadKey(test, deviceType), AirDataConfig.BleFirmwareDataFiles.BleFirm.getAWSS3Bucket(test), downloadTmpVerionFile, listener);
            try {
                mLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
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

        int version = BleFirmVersion.checkFile(downloadTmpVerionFile);
        if (version < 0) {
            return Result.FAILED;
        } else if (localVersion != null && version <= localVersion.getAppVersion()) {
            Log.d(Log.Tag.OTHER,"[VALD] no update cloud-app-ver=" + version + ", local-app-ver=" + localVersion.getAppVersion());
            return Result.SUCCESS_NO_UPDATE;
        }
        // This copy only served the comparison. The installed version file is downloaded again
        // after the binary passes its checksum.
        CasioLibUtil.deleteFile(downloadTmpVerionFile);

        File downloadTmpSettingFile = new File(tmpDir , AirDataConfig.BleFirmwareDataFiles.BleFirm.SETTING.getFileName(deviceType));
        boolean isSettingDownloadSuccess = false;
        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch mLatch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(mLatch);
            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER,"update BleFirm setting " + "key=" + AirDataConfig.BleFirmwareDataFiles.BleFirm.SETTING.getAWSS3DownloadKey(test, deviceType) + ", bucket=" + AirDataConfig.BleFirmwareDataFiles.BleFirm.getAWSS3Bucket(test));
            mDownloader.download(context, AirDataConfig.BleFirmwareDataFiles.BleFirm.SETTING.getAWSS3DownloadKey(test, deviceType), AirDataConfig.BleFirmwareDataFiles.BleFirm.getAWSS3Bucket(test), downloadTmpSettingFile, listener);
            try {
                mLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isSettingDownloadSuccess = isAWSSS3DownloadSuccessed();

        } else {
            Log.d(Log.Tag.OTHER,"update BleFirm setting " + "url=" + AirDataConfig.BleFirmwareDataFiles.BleFirm.SETTING.getServerUrl(test, deviceType));
            isSettingDownloadSuccess = mDownloader.download(AirDataConfig.BleFirmwareDataFiles.BleFirm.SETTING.getServerUrl(test, deviceType), downloadTmpSettingFile);
        }

        // The setting file must pass checkFile before its file name and checksum are used.
        if (!isSettingDownloadSuccess || !BleFirmSetting.checkFile(downloadTmpSettingFile)) {
            return Result.FAILED;
        }
        BleFirmSetting downloadSetting = BleFirmSetting.load(downloadTmpSettingFile);

        // firmware binary download
        File downloadTmpFile = new File(tmpDir, downloadSetting.getFileName());
        boolean isBinaryDownloadSuccess = false;
        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch mLatch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(mLatch);
            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER,"update BleFirm data " + "key=" + AirDataConfig.BleFirmwareDataFiles.BleFirm.getAWSS3DownloadKey(test, deviceType, downloadSetting.getFileName()) + ", bucket=" + AirDataConfig.BleFirmwareDataFiles.BleFirm.getAWSS3Bucket(test));
            mDownloader.download(context, AirDataConfig.BleFirmwareDataFiles.BleFirm.getAWSS3DownloadKey(test, deviceType, downloadSetting.getFileName()), AirDataConfig.BleFirmwareDataFiles.BleFirm.getAWSS3Bucket(test), downloadTmpFile, listener);
            try {
                mLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isBinaryDownloadSuccess = isAWSSS3DownloadSuccessed();

        } else {
            Log.d(Log.Tag.OTHER,"update BleFirm data " + "url=" + AirDataConfig.BleFirmwareDataFiles.BleFirm.getServerUrl(test, deviceType, downloadSetting.getFileName()));
            isBinaryDownloadSuccess = mDownloader.download(AirDataConfig.BleFirmwareDataFiles.BleFirm.getServerUrl(test, deviceType, downloadSetting.getFileName()), downloadTmpFile);
        }

        if (!isBinaryDownloadSuccess || !downloadTmpFile.exists()) {
            return Result.FAILED;
        }
        String checkSum = CasioLibUtil.getMD5CheckSum(downloadTmpFile);
        // The binary must match the MD5 recorded in the setting file from this same run.
        if (!CasioLibUtil.isEqualsMD5CheckSum(downloadSetting.getCheckSum(), checkSum)) {
            Log.d(Log.Tag.OTHER,"mismatch checksum. checksum1=" + downloadSetting.getCheckSum() + ", checksum2=" + checkSum);
            return Result.FAILED;
        }

        File downloadTmpVerionFile2 = new File(tmpDir, AirDataConfig.BleFirmwareDataFiles.BleFirm.VERSION.getFileName(deviceType));
        boolean isVersionDownloadSuccess = false;
        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch mLatch = new CountDownLatch(1);
            AWSTransferListener listener = new AWSTransferListener(mLatch);
            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER,"update BleFirm version " + "key=" + AirDataConfig.BleFirmwareDataFiles.BleFirm.VERSION.getAWSS3DownloadKey(test, deviceType) + ", bucket=" + AirDataConfig.BleFirmwareDataFiles.BleFirm.getAWSS3Bucket(test));
            mDownloader.download(context, AirDataConfig.BleFirmwareDataFiles.BleFirm.VERSION.getAWSS3DownloadKey(test, deviceType), AirDataConfig.BleFirmwareDataFiles.BleFirm.getAWSS3Bucket(test), downloadTmpVerionFile2, listener);
            try {
                mLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isVersionDownloadSuccess = isAWSSS3DownloadSuccessed();
        } else {
            Log.d(Log.Tag.OTHER,"update BleFirm version " + "url=" + AirDataConfig.BleFirmwareDataFiles.BleFirm.VERSION.getServerUrl(test, deviceType));
            isVersionDownloadSuccess = mDownloader.download(AirDataConfig.BleFirmwareDataFiles.BleFirm.VERSION.getServerUrl(test, deviceType), downloadTmpVerionFile2);
        }

        // The second version file must be readable before anything already installed is deleted.
        if (!isVersionDownloadSuccess || !(BleFirmVersion.checkFile(downloadTmpVerionFile2) >= 0)) {
            return Result.FAILED;
        }

        // rename
        File newSettingFile = AirDataConfig.BleFirmwareDataFiles.BleFirm.SETTING.getLocalFile(context, false, deviceType);
        // Loaded before deletion, to find the old binary's name inside firmDir.
        BleFirmSetting oldSetting = BleFirmSetting.load(context, false, deviceType);
        File newVersionFile = AirDataConfig.BleFirmwareDataFiles.BleFirm.VERSION.getLocalFile(context, false, deviceType);

        CasioLibUtil.deleteFile(newSettingFile);
        if (oldSetting != null) {
            CasioLibUtil.deleteFile(new File(firmDir, oldSetting.getFileName()));
        }
        CasioLibUtil.deleteFile(newVersionFile);

        // Renames follow HashMap order. A failure returns at once and leaves earlier renames in
        // place.
        Map<File, File> fileMap = new HashMap<>();
        fileMap.put(downloadTmpSettingFile, newSettingFile);
        fileMap.put(downloadTmpFile, new File(firmDir, downloadSetting.getFileName()));
        fileMap.put(downloadTmpVerionFile2, newVersionFile);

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

}
