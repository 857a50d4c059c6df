package com.dradania.casiolib.airdata;

import android.content.Context;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmOldapSetting;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmSetting;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmVersion;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.ServerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class FileUploader {

    private static final long TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(20);

    private final ServerUtil.Downloader mDownloader = new ServerUtil.Downloader();

    public enum Result {
        SUCCESS_NO_UPDATE,
        SUCCESS_UPDATE,
        FAILED,
    }

    private class AWSTransferListener implements TransferListener {

        private CountDownLatch mLatck;

        public AWSTransferListener(CountDownLatch latck) {
            this.mLatck = latck;
        }

        @Override //送受信の状態が変わった際のcallback
        public void onStateChanged(int id, TransferState state) {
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
            }
        }

        @Override //進行度が変わった際のcallback
        public void onProgressChanged(int id, long current, long total) {
        }

        @Override //エラーが発生した際のcallback
        public void onError(int id, Exception ex) {
        }
    }

    private Result updateNordicBleFirm(Context context, boolean development, CasioLibUtil.DeviceType deviceType, Set<File> checkedDirSet) {

        Log.d(Log.Tag.OTHER, "FileUploader - updateNordicBleFirm() device-type=" + deviceType);
        Log.d(Log.Tag.OTHER, "[ACCS] "
                + AirDataConfig.toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), AirDataConfig.TIMEZONE_UTC));

        File destDir = AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.getLocalDir(context, false, deviceType);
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

        fileValidity = NordicBleFirmVersion.checkFile(appVersionFile);
        if (!fileValidity) {
            return Result.FAILED;
        }

        NordicBleFirmVersion serverAppVersion = NordicBleFirmVersion.load(appVersionFile);
        if (serverAppVersion.isEqualVersion(currentAppVersion)) {
            Log.d(Log.Tag.OTHER, "[VALD] no update cloud-app-ver="+serverAppVersion.getVersionString()+", local-app-ver="+currentAppVersion.getVersionString());
            return Result.SUCCESS_NO_UPDATE;
        }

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
        if (!isSuccess) {
            return Result.FAILED;
        }
        fileValidity = NordicBleFirmSetting.checkFile(appSettingFile);
        if (!fileValidity) {
            return Result.FAILED;
        }

        //セッティングファイルをロードして、その内容に合わせてファイルをダウンロードしてチェック
        NordicBleFirmSetting appSettingInfo = NordicBleFirmSetting.load(appSettingFile);

        Map<NordicBleFirmSetting.DataType, File> downFileMap = new HashMap<>();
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

        fileValidity = NordicBleFirmVersion.checkFile(appVersionFile2);
        if (!fileValidity) {
            return Result.FAILED;
        }

        //oldapセッティングファイルをダウンロードしてチェック
        File oldapAppSettingFile = new File(destTmpDir, AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.OLDAP_SETTING.getFileName(deviceType));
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
        fileValidity = NordicBleFirmSetting.checkFile(oldapAppSettingFile);
        if (!fileValidity) {
            return Result.FAILED;
        }

        NordicBleFirmOldapSetting oldapAppSettingInfo = NordicBleFirmOldapSetting.load(oldapAppSettingFile);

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

            fileValidity = CasioLibUtil.isEqualsMD5CheckSum(oldapAppSettingInfo.getCheckSum(version), destFileChecksum);
            if (!fileValidity) {
                Log.d(Log.Tag.OTHER, "mismatch checksum " + version + ". checksum1=" + oldapAppSettingInfo.getCheckSum(version) + ", checksum2=" + destFileChecksum);
                return Result.FAILED;
            }
        }

        //最終的なApp設定ファイルパス
        File destFile = AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.SETTING.getLocalFile(context, false, deviceType);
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
        NordicBleFirmOldapSetting currentOldapSettingInfo = NordicBleFirmOldapSetting.load(context, false, deviceType);
        if (currentOldapSettingInfo != null) {
            for (int version : currentOldapSettingInfo.getSoftDeviceVersionList()) {
                CasioLibUtil.deleteFile(new File(destDir, currentOldapSettingInfo.getFileName(version)));
            }
        }

        //ダウンロードしたファイルを最終的なファイル名にリネーム

        HashMap<File, File> fileMap = new HashMap<>();
        fileMap.put(appSettingFile, destFile);
        for (NordicBleFirmSetting.DataType dataType : NordicBleFirmSetting.DataType.values()) {
            fileMap.put(downFileMap.get(dataType), new File(destDir, appSettingInfo.getFileName(dataType)));
        }
        fileMap.put(appVersionFile2, appVersionFile3);
        fileMap.put(oldapAppSettingFile, oldapDestFile);

        for (File f : downFileList) {
            fileMap.put(f, new File(destDir, f.getName()));
        }

        for (Map.Entry<File, File> entry : fileMap.entrySet()) {
            if (!entry.getKey().renameTo(entry.getValue())) {
                Log.w(Log.Tag.FILE, "failed to rename " + entry.getKey().getName());
                return Result.FAILED;
            }
        }

        final NordicBleFirmVersion appVersion = NordicBleFirmVersion.load(context, deviceType);
        Log.d(Log.Tag.OTHER, "[ADEF] new app-ver=" + (appVersion == null ? -1 : appVersion.getVersionString()));

        return Result.SUCCESS_UPDATE;
    }

}
