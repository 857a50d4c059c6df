package com.dradania.casiolib.airdata;

import static com.dradania.casiolib.airdata.AirDataConfig.StmWatchSoftFiles.StmWatchSoft.SETTING;
import static com.dradania.casiolib.airdata.AirDataConfig.StmWatchSoftFiles.StmWatchSoft.VERSION;
import static com.dradania.casiolib.util.CasioLibUtil.deleteFile;
import static com.dradania.casiolib.util.CasioLibUtil.getMD5CheckSum;
import static com.dradania.casiolib.util.CasioLibUtil.isEqualsMD5CheckSum;

import android.content.Context;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.dradania.casiolib.airdata.AirDataConfig.StmWatchSoftFiles.StmWatchSoft;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftSetting;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftVersion;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;
import com.dradania.casiolib.util.ServerUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Fetches watch software files for one device type from either an AWS S3 bucket or a plain server
 * URL, and installs them into the local directory for that device type.
 */
public final class FileUploader {

    /**
     * SUCCESS_NO_UPDATE also covers a directory that was already checked in the same pass.
     */
    public enum Result {
        SUCCESS_NO_UPDATE, SUCCESS_UPDATE, FAILED
    }

    /**
     * Upper bound on each wait for an S3 transfer: 20 s = 20000 ms.
     */
    private static final long TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(20);
    private final ServerUtil.Downloader mDownloader =
            new ServerUtil.Downloader();

    /**
     * Releases the waiting thread only on terminal states (COMPLETED, FAILED, CANCELED); other
     * states leave the latch untouched, so the wait runs until the timeout.
     */
    private class AWSTransferListener implements TransferListener {
        private CountDownLatch mLatck;
        public AWSTransferListener(CountDownLatch latch) {
            mLatck = latch;
        }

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
                default:
                    break;
            }
        }
        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {}
        @Override
        public void onError(int id, Exception ex) {}
    }

    /**
     * Order is: compare the remote version, then download the setting file, then the data file
     * named by it, then the version file again, and only then replace the local files. Any failure
     * before the replace step leaves the installed files untouched.
     */
    private Result updateStmWatchSoft(Context context, boolean isLight,
            DeviceType deviceType, Set<File> alreadyCheckedDirs) {

        Log.d(Tag.OTHER, "FileUploader - updateStmWatchSoft() device-type=" + deviceType);
        Log.d(Tag.OTHER, "[ACCS] "
                + AirDataConfig.toTimeString(
                    TimeCorrectInfo.getInstance().currentTimeMillis(),
                    AirDataConfig.TIMEZONE_UTC));

        File baseDir = StmWatchSoft.getLocalDir(context, false, deviceType);
        // The directory is marked before any work, so a failed attempt also counts as checked, and
        // a later device type sharing this directory returns without retrying.
        if (alreadyCheckedDirs.contains(baseDir)) {
            Log.d(Tag.OTHER, "already checked. dir=" + baseDir);
            return Result.SUCCESS_NO_UPDATE;
        }
        alreadyCheckedDirs.add(baseDir);

        // The temporary directory lives inside baseDir, so the final renames stay within one
        // directory tree.
        File tmpDir = new File(baseDir, "tmp");
        {
            // Cleared first so leftovers from an earlier run are never mistaken for fresh
            // downloads.
            deleteFile(tmpDir);
            if (!tmpDir.mkdirs()) {
                Log.w(Tag.OTHER, "failed create tmp directory. dir=" + tmpDir);
                return Result.FAILED;
            }
        }

        /* check new version */
        StmWatchSoftVersion version = StmWatchSoftVersion.load(context, deviceType);
        // The local version is needed to compare against the remote app version.
        if (version == null) {
            return Result.FAILED;
        }

        File newVersionFile = new File(tmpDir, VERSION
                .getFileName(deviceType));
        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch latch = new CountDownLatch(1);
            AWSTransferListener transferListener = new AWSTransferListener(latch);
            // Reset before each transfer so a timeout, with no terminal state reported, reads as a
            // failure.
            setAWSSDownloadResult(false);
            Log.d(Tag.OTHER, "update StmWatchSoft version check key="
                    + VERSION.getAWSS3DownloadKey(
                            isLight, deviceType) + ", bucket=" + StmWatchSoft.getAWSS3Bucket(isLight));
            mDownloader.download(context, VERSION
                    .getAWSS3DownloadKey(
                            isLight, deviceType), StmWatchSoft.getAWSS3Bucket(isLight),
                            newVersionFile, transferListener);
            try {
                // The return value is ignored. A timeout or an interrupt falls through to the
                // result check, which stays false unless COMPLETED arrived.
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
        // A negative value means the downloaded version file could not be read.
        final int newAppVer = StmWatchSoftVersion.checkFile(newVersionFile);
        if (newAppVer < 0) {
            return Result.FAILED;
        }
        // Only a strictly newer remote app version continues. An equal version counts as no
        // update.
        if (version != null && newAppVer <= version.getAppVersion()) {
            Log.d(Tag.OTHER, "[VALD] no update cloud-app-ver=" + newAppVer
                    + ", local-app-ver=" + version.getAppVersion());
            return Result.SUCCESS_NO_UPDATE;
        }
        // This copy only served the comparison. The version file is fetched again after the data
        // file, and only that second copy is installed.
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

                // The data file name and its expected MD5 come from the downloaded setting file,
                // not from the version file.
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
                // A reported success is not enough; the file must exist and match the checksum
                // from the setting.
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
                // Only a second version file that parses (value >= 0) is installed.
                if (isNewVersionFileDownloaded
                        && StmWatchSoftVersion
                                .checkFile(newVersionFile2) >= 0) {
                } else {
                    return Result.FAILED;
                }
            }

            /* update files */
            {
                // The previous setting is loaded before deletion because its file name locates the
                // old data file.
                File prevSettingFile = SETTING.getLocalFile(context, false, deviceType);
                StmWatchSoftSetting prevSetting = StmWatchSoftSetting.load(context, false, deviceType);
                File prevVersionFile = VERSION.getLocalFile(context, false, deviceType);

                /* delete previous files */
                deleteFile(prevSettingFile);
                // If the previous setting cannot be loaded, its data file is left in baseDir.
                if (prevSetting != null) {
                    deleteFile(new File(baseDir, prevSetting.getFileName()));
                }
                deleteFile(prevVersionFile);

                // Maps each downloaded temporary file to its installed location. HashMap iteration
                // does not fix the order of the renames.
                Map<File, File> updateFiles = new HashMap<File, File>();
                updateFiles.put(newSettingFile, prevSettingFile);
                updateFiles.put(newDataFile, new File(baseDir, setting.getFileName()));
                updateFiles.put(newVersionFile2, prevVersionFile);

                for (Entry<File, File> e : updateFiles.entrySet()) {
                    // If a rename fails, the files renamed before it stay in place, and the
                    // previous files are already deleted.
                    if (!e.getKey().renameTo(e.getValue())) {
                        Log.w(Tag.FILE, "failed to rename " + e.getKey().getName());
                        return Result.FAILED;
                    }
                }

                // Reloaded only for logging; -1 is logged when the new version cannot be read.
                StmWatchSoftVersion versionNew = StmWatchSoftVersion
                        .load(context, deviceType);
                Log.d(Tag.OTHER, "[ADEF] new app-ver="
                        + (versionNew == null ? -1 : versionNew
                                .getAppVersion()));
                return Result.SUCCESS_UPDATE;
            }
        }
        // Reached when the setting file failed to download or did not parse.
        return Result.FAILED;
    }
}
