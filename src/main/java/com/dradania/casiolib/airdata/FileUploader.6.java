package com.dradania.casiolib.airdata;

import android.content.Context;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftSetting;
import com.dradania.casiolib.airdata.sotbwatchsoft.SotbWatchSoftVersion;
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

public final class FileUploader {

    private final ServerUtil.Downloader mDownloader = new ServerUtil.Downloader();
    /**
     * Per-download wait for the S3 transfer: 20 seconds, i.e. 20000 ms.
     */
    private static final long TIMEOUT_TIME=TimeUnit.SECONDS.toMillis(20);

    /**
     * ファイルチェック実施後の結果
     */
    public enum Result {
        /**
         * チェック成功（更新はしていない）
         */
        SUCCESS_NO_UPDATE,
        /**
         * チェック成功（更新あり）
         */
        SUCCESS_UPDATE,
        /**
         * チェック失敗
         */
        FAILED
    }

    /**
     * AWS TransferListener Adapter
     */
    private class AWSTransferListener implements TransferListener {
        /**
         * Released once per transfer, when it reaches FAILED, CANCELED or COMPLETED.
         */
        private CountDownLatch mLatck;
        public AWSTransferListener(CountDownLatch mLatck) {
            this.mLatck=mLatck;
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            // Other states are not terminal and do not release the latch, so the waiting thread
            // keeps blocking until a terminal state or the timeout.
            switch (state){
                case FAILED:
                case CANCELED:
                    setAWSSDownloadResult(false);
                    mLatck.countDown();
                    break;
                case COMPLETED:
                    setAWSSDownloadResult(true);
                    mLatck.countDown();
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
     * <em>SotbWatchSoft</em> に関するファイルをチェックします．
     *
     * @param context 利用するCasioLibを所有するアプリケーションのコンテキスト
     * @param isTest テスト環境か否か
     * @param checkedDirs すでにチェック済みのディレクトリリスト
     * @return チェック結果
     */
    private Result updateSotbWatchSoft(Context context, boolean isTest, CasioLibUtil.DeviceType deviceType, final Set<File> checkedDirs) {
        // Steps run in a fixed order: version file, then setting file, Area0, Area1, then the
        // version file again, and only then are the local files replaced. Any failure before the
        // renames returns FAILED and leaves the installed files untouched.
        Log.d(Log.Tag.OTHER, "FileUploader - updateSotbWatchSoft() device-type=" + deviceType);
        Log.d(Log.Tag.OTHER, "[ACCS] " + AirDataConfig.toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), AirDataConfig.TIMEZONE_UTC));

        final File dir = AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getLocalDir(context, false, deviceType);
        // The directory is added before any check runs, so a later call with the same set skips it
        // even when this attempt fails.
        if (checkedDirs.contains(dir)) {
            Log.d(Log.Tag.OTHER, "already checked. dir=" + dir);
            return Result.SUCCESS_NO_UPDATE;
        } else {
            checkedDirs.add(dir);
        }

        // 以下で一時保存用ディレクトリを作成
        final File tmpDir = new File(dir, "tmp");
        // Clearing tmp first removes leftovers from an earlier run. mkdirs() returns false if the
        // directory still exists, so a failed delete also ends in FAILED.
        CasioLibUtil.deleteFile(tmpDir);
        if (!tmpDir.mkdirs()) {
            Log.w(Log.Tag.OTHER, "failed create tmp directory. dir=" + tmpDir);
            return Result.FAILED;
        }

        // インストール済みのバージョンファイルについて
        final SotbWatchSoftVersion lv = SotbWatchSoftVersion.load(context, deviceType);
        if (null == lv) {
            return Result.FAILED;
        }

        // 最新のバージョンをダウンロードする
        final File vf = new File(tmpDir, AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.VERSION.getFileName(deviceType));

        // The server choice is read from preferences again before each download, not once per
        // call.
        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {//AWS S3 Server
            CountDownLatch mLatch=new CountDownLatch(1);
            TransferListener mListener=new AWSTransferListener(mLatch);

            // The shared result is reset before every transfer. If the wait times out before a
            // terminal state arrives, the reset value stays in place and the step fails.
            setAWSSDownloadResult(false);
            Log.d(Log.Tag.OTHER, "update SotbWatchSoft version check " +
                    "key=" + AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.VERSION.getAWSS3DownloadKey(isTest, deviceType) +
                    ", bucket=" + AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(isTest));
            mDownloader.download(context,
                    AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.VERSION.getAWSS3DownloadKey(isTest, deviceType),
                    AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(isTest),
                    vf,
                    mListener);
            try {
                // The return value is not checked. A timeout or an interruption is told apart from
                // success only by the stored download result.
                mLatch.await(TIMEOUT_TIME,TimeUnit.MILLISECONDS);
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

        // A negative value means the downloaded version file did not pass checkFile().
        final int appVersion = SotbWatchSoftVersion.checkFile(vf);
        if (0 > appVersion) {
            return Result.FAILED;
        }

        // クラウド側の App Version がインストール済みより新しい場合に更新する
        if (null == lv || appVersion > lv.getAppVersion()) {
            // セットアップファイルを取得
            CasioLibUtil.deleteFile(vf);
            final File sf = new File(tmpDir, AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.SETTING.getFileName(deviceType));
            boolean result;
            if (CasioLibPrefs.isUseAirDataAWSServer(context)) {//AWS S3
                CountDownLatch mLatch=new CountDownLatch(1);
                TransferListener mListener=new AWSTransferListener(mLatch);


                setAWSSDownloadResult(false);
                Log.d(Log.Tag.OTHER, "update SotbWatchSoft setting " +
                        "key=" + AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.SETTING.getAWSS3DownloadKey(isTest, deviceType) +
                        ", bucket=" + AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(isTest));
                mDownloader.download(context,
                        AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.SETTING.getAWSS3DownloadKey(isTest, deviceType),
                        AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(isTest),
                        sf,
                        mListener);
                try {
                    mLatch.await(TIMEOUT_TIME,TimeUnit.MILLISECONDS);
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

            if (result) {
                if (SotbWatchSoftSetting.checkFile(sf)) {
                    // データファイルを取得
                    final SotbWatchSoftSetting setting = SotbWatchSoftSetting.load(sf);

                    // Area0
                    final File df0 = new File(tmpDir, setting.getFileNameArea0());
                    boolean result0;
                    if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
                        CountDownLatch mLatch=new CountDownLatch(1);
                        TransferListener mListener=new AWSTransferListener(mLatch);

                        setAWSSDownloadResult(false);
                        Log.d(Log.Tag.OTHER, "update SotbWatchSoft data Area0 " +
                                "key=" + AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getAWSS3DownloadKey(isTest, deviceType, setting.getFileNameArea0()) +
                                ", bucket=" + AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(isTest));
                        mDownloader.download(context,
                                AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getAWSS3DownloadKey(isTest, deviceType, setting.getFileNameArea0()),
                                AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(isTest),
                                df0,
                                mListener);
                        try {
                            mLatch.await(TIMEOUT_TIME,TimeUnit.MILLISECONDS);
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
                    // Both the download result and the file's presence are required before the
                    // checksum is computed.
                    if (result0 && df0.exists()) {
                        // CheckSum for AREA0
                        String checkSum0 = CasioLibUtil.getMD5CheckSum(df0);
                        // The MD5 of the downloaded Area0 file must match the value listed in the
                        // new setting file; otherwise nothing is installed.
                        if (!CasioLibUtil.isEqualsMD5CheckSum(setting.getCheckSumArea0(), checkSum0)) {
                            Log.d(Log.Tag.OTHER, "mismatch checksum Area0. checksum1="
                                    + setting.getCheckSumArea0() + ", checksum2=" + checkSum0);
                            return Result.FAILED;
                        }

                        // Area1
                        final File df1 = new File(tmpDir, setting.getFileNameArea1());
                        boolean result1;
                        if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
                            CountDownLatch mLatch=new CountDownLatch(1);
                            TransferListener mListener=new AWSTransferListener(mLatch);

                            setAWSSDownloadResult(false);
                            Log.d(Log.Tag.OTHER, "update SotbWatchSoft data Area1 " +
                                    "key=" + AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getAWSS3DownloadKey(isTest, deviceType, setting.getFileNameArea1()) +
                                    ", bucket=" + AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(isTest));
                            mDownloader.download(context,
                                    AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getAWSS3DownloadKey(isTest, deviceType, setting.getFileNameArea1()),
                                    AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(isTest),
                                    df1,
                                    mListener);
                            try {
                                mLatch.await(TIMEOUT_TIME,TimeUnit.MILLISECONDS);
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
                        if (result1 && df1.exists()) {
                            // CheckSum for AREA1
                            String checkSum1 = CasioLibUtil.getMD5CheckSum(df1);
                            // Same MD5 rule as Area0, using the Area1 checksum from the new
                            // setting file.
                            if (!CasioLibUtil.isEqualsMD5CheckSum(setting.getCheckSumArea1(), checkSum1)) {
                                Log.d(Log.Tag.OTHER, "mismatch checksum Area1. checksum1="
                                        + setting.getCheckSumArea1() + ", checksum2=" + checkSum1);
                                return Result.FAILED;
                            }

                            final File vf2 = new File(tmpDir, AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.VERSION.getFileName(deviceType));
                            boolean result2;
                            if (CasioLibPrefs.isUseAirDataAWSServer(context)) {
                                CountDownLatch mLatch=new CountDownLatch(1);
                                TransferListener mListener=new AWSTransferListener(mLatch);

                                setAWSSDownloadResult(false);
                                Log.d(Log.Tag.OTHER, "update SotbWatchSoft version " +
                                        "key=" + AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.VERSION.getAWSS3DownloadKey(isTest, deviceType) +
                                        ", bucket=" + AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(isTest));
                                mDownloader.download(context,
                                        AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.VERSION.getAWSS3DownloadKey(isTest, deviceType),
                                        AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getAWSS3Bucket(isTest),
                                        vf2,
                                        mListener);
                                try {
                                    mLatch.await(TIMEOUT_TIME,TimeUnit.MILLISECONDS);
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
                                // Only a negative check result rejects the second version file.
                                // Its app version is not compared again with the one checked
                                // earlier.
                                if (SotbWatchSoftVersion.checkFile(vf2) < 0) {
                                    return Result.FAILED;
                                }

                                // 現在所持しているセットアップファイル及びデータファイルを削除
                                final File osf = AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.SETTING.getLocalFile(context, false, deviceType);
                                // The old setting must be loaded before osf is deleted, because it
                                // names the old data files to remove. If it cannot be loaded, only
                                // the setting and version files are deleted and old data files
                                // stay in dir.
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
                                // The version file is deleted last among the old files.
                                CasioLibUtil.deleteFile(ovf);

                                // テンポラリディレクトリ内のファイルをリネーム
                                Map<File, File> tmpFileMap = new HashMap<File, File>();
                                tmpFileMap.put(sf, osf);
                                tmpFileMap.put(df0, new File(dir, setting.getFileNameArea0()));
                                tmpFileMap.put(df1, new File(dir, setting.getFileNameArea1()));
                                tmpFileMap.put(vf2, ovf);

                                for (Map.Entry<File, File> entry : tmpFileMap.entrySet()) {
                                    // A failed rename returns FAILED at once. Files already moved
                                    // stay in dir, and the old files have already been deleted.
                                    if (!entry.getKey().renameTo(entry.getValue())) {
                                        Log.w(Log.Tag.FILE, "failed to rename " + entry.getKey().getName());
                                        return Result.FAILED;
                                    }
                                }

                                // The reloaded version is used only for the log. A failed load
                                // prints -1 and the result is still SUCCESS_UPDATE.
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
            // Equal versions count as no update; only a strictly higher cloud app version triggers
            // a download.
            Log.d(Log.Tag.OTHER, "[VALD] no update cloud-app-ver=" + appVersion + ", local-app-ver=" + lv.getAppVersion());
        }

        return Result.SUCCESS_NO_UPDATE;
    }

}
