package com.dradania.casiolib.airdata;

import android.content.Context;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.dradania.casiolib.airdata.AirDataConfig.GpsFirmwareDataFiles;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmVersion;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;
import com.dradania.casiolib.util.ServerUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class FileUploader {

    /**
     * This is the outcome of one update attempt for one device type.
     */
    public enum Result {
        // ダウンロード試行の結果、更新なし
        SUCCESS_NO_UPDATE,
        // ダウンロードファイルの結果、更新あり
        SUCCESS_UPDATE,
        // ダウンロード試行の結果、エラーなど失敗あり
        FAILED
    }

    /**
     * Each transfer gets its own latch with a count of 1. The outcome is passed back through
     * setAWSSDownloadResult, which the caller reads after waiting.
     */
    private class AWSTransferListener implements TransferListener {
        private CountDownLatch mLatck;

        public AWSTransferListener(CountDownLatch latck) {
            mLatck = latck;
        }

        @Override
        public void onError(int id, Exception ex) {
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            // Only terminal states release the latch. Other states leave the waiting thread
            // blocked until one arrives or the timeout ends.
            switch (state) {
                case CANCELED:
                case FAILED:
                    setAWSSDownloadResult(false);
                    mLatck.countDown();
                    break;
                case COMPLETED:
                    setAWSSDownloadResult(true);
                    mLatck.countDown();
                    break;
                default:
                    // do nothing
            }
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        }
    }

    
    // timeout: 20秒
    private static final long TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(20);

    /**
     * One downloader is reused for every transfer in the sequence.
     */
    private final ServerUtil.Downloader mDownloader = new ServerUtil.Downloader();

    /**
     * This compares the cloud version with the local one. When the cloud is newer, it downloads
     * the setting file and both area files into dir/tmp, verifies them, and only then replaces the
     * local files. Every failure path returns FAILED and leaves the local files untouched, except
     * for failures during the final move.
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
        // Leftovers from an earlier run are removed so that only files from this run can reach the
        // move step.
        CasioLibUtil.deleteFile(tmpDir);
        if (!tmpDir.mkdirs()) {
            Log.w(Tag.OTHER, "failed create tmp directory. dir=" + tmpDir);
            return Result.FAILED;
        }

        // ローカル: バージョンファイル読み込み
        SonyFirmVersion localFirmVer = SonyFirmVersion.load(context, deviceType);
        // Without a readable local version there is nothing to compare against, so nothing is
        // downloaded.
        if (localFirmVer == null) {
            return Result.FAILED;
        }

        // クラウド: バージョンファイルダウンロード
        boolean isDl = false;
        File tmpFwVerFile = new File(tmpDir, GpsFirmwareDataFiles.SonyFirm.VERSION.getFileName(deviceType));
        // The preference is read again before each transfer, so separate steps can use different
        // paths if it changes during a run.
        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
            CountDownLatch countDownLatch = new CountDownLatch(1);
            TransferListener listener = new AWSTransferListener(countDownLatch);

            // The flag is cleared before every transfer. Without this, a COMPLETED from the
            // previous step would make a timed-out transfer look successful.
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
                // The return value of await is ignored. A timeout therefore reads whatever flag
                // the listener last set, which is still false unless COMPLETED arrived. An
                // interrupt is caught and falls through to the same flag check.
                countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (isAWSSS3DownloadSuccessed()) {
                isDl = true;
            } else {
                isDl = false;
            }
        } else {
            Log.d(Tag.OTHER, "update SonyFirm version check url="
                    + GpsFirmwareDataFiles.SonyFirm.VERSION.getServerUrl(isDebugServer, deviceType));
            // The plain download returns its result directly, so no latch is needed here.
            isDl = mDownloader.download(GpsFirmwareDataFiles.SonyFirm.VERSION.getServerUrl(isDebugServer, deviceType), tmpFwVerFile);
        }

        if (isDl) {
            // クラウドにあるバージョンファイルのチェック
            int cloudVersion = SonyFirmVersion.checkFile(tmpFwVerFile);
            // A negative value from checkFile means the downloaded version file is not usable.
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
            // The area file names and checksums come from the newly downloaded setting, not the
            // local one.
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

            // The file must also exist on disk, since the success flag alone is not relied on.
            if (isDlArea0File && tmpFwArea0File.exists()) {
                // ダウンロードしたエリア0ファイルのチェックサムチェック
                String checksum2 = CasioLibUtil.getMD5CheckSum(tmpFwArea0File);
                String checksum1 = downloadedFirmSetting.getCheckSumArea0();
                // The MD5 of the downloaded file must match the checksum listed in the downloaded
                // setting.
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

                if (isDlArea1File && tmpFwArea1File.exists()) {
                    // ダウンロードしたエリア1ファイルのチェックサムチェック
                    String checksum4 = CasioLibUtil.getMD5CheckSum(tmpFwArea1File);
                    String checksum3 = downloadedFirmSetting.getCheckSumArea1();
                    // This is the same check as for Area0. The names checksum3 and checksum4 are
                    // logged under the labels checksum1 and checksum2.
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
                    // The local setting must be loaded before its file is deleted on the next
                    // lines, because it alone names the old area files. If it cannot be loaded,
                    // the old area files are left in place.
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
                    map.put(tmpFwSettingFile, localSettingFile);
                    map.put(tmpFwArea0File, new File(dir, downloadedFirmSetting.getFileNameArea0()));
                    map.put(tmpFwArea1File, new File(dir, downloadedFirmSetting.getFileNameArea1()));
                    map.put(tmpFwNewVerFile, localVersionFile);

                    for (Map.Entry<File, File> e : map.entrySet()) {
                        // HashMap gives no fixed order for these renames. The first rename that
                        // fails returns FAILED at once, and files already moved are not moved
                        // back. The old local files were deleted above, so at that point the
                        // directory may hold a mix of new files and missing ones.
                        if (!e.getKey().renameTo(e.getValue())) {
                            Log.w(Tag.FILE, "failed to rename "
                                    + e.getKey().getName());
                            return Result.FAILED;
                        }
                    }

                    // 更新後のバージョン取得
                    SonyFirmVersion newLocalFirmVer = SonyFirmVersion.load(context, deviceType);
                    // The version is read back only for the log, with -1 when it cannot be loaded.
                    // The result is SUCCESS_UPDATE either way.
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
}
