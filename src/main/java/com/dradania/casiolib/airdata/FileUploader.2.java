package com.dradania.casiolib.airdata;

import android.content.Context;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.dradania.casiolib.airdata.dstinfo.DstIdSetting;
import com.dradania.casiolib.airdata.dstinfo.DstIdVersion;
import com.dradania.casiolib.airdata.dstinfo.LeapSecond;
import com.dradania.casiolib.airdata.dstinfo.LeapSecondVersion;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.ServerUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Helper class to update DST info files from the server.
 *
 */
public final class FileUploader {
	/** time-out time. */
	private static final long TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(20L);

	/** downloader. */
	private final ServerUtil.Downloader mDownloader = new ServerUtil.Downloader();

	/**
	 * Result.
	 */
	public enum Result {
		/** success without update. */
		SUCCESS_NO_UPDATE,
		/** success with update. */
		SUCCESS_UPDATE,
		/** failed. */
		FAILED;
	}

	/**
	 * Transfer listener of AWS S3.
	 */
	private class AWSTransferListener implements TransferListener {

		/** count down latch. */
		private CountDownLatch mLatck;

		/**
		 * Constructor.
		 *
		 * @param latcj
		 *            count down latch.
		 */
		public AWSTransferListener(CountDownLatch latcj) {
			mLatck = latcj;
		}

		@Override
		public void onStateChanged(int id, TransferState state) {
			// Only COMPLETED, CANCELED and FAILED count the latch down; other states are ignored.
			// The latch starts at 1, so the first terminal state releases the waiting thread.
			switch (state) {
			case COMPLETED:
				FileUploader.this.setAWSSDownloadResult(true);
				mLatck.countDown();
				break;
			case CANCELED:
			case FAILED:
				FileUploader.this.setAWSSDownloadResult(false);
				mLatck.countDown();
				break;
			default:
				break;
			}
		}

		@Override
		public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

		}

		/**
		 * This does not count the latch down. An error reported only here is seen by the waiter
		 * after TIMEOUT_TIME, as a failed result.
		 */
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
		Log.d(Log.Tag.OTHER, "FileUploader - updateLeapSecond()");
		Log.d(Log.Tag.OTHER,
		        "[ACCS] " + AirDataConfig.toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), AirDataConfig.TIMEZONE_UTC));
		CasioLib casio = CasioLib.getInstance();

		// create download directory.
		File localDir = AirDataConfig.DstInfoFiles.LeapSecond.getLocalDir(context, false);
		File downloadDir = new File(localDir, "tmp");
		// Removing the tmp directory first keeps files from an earlier run from being renamed into
		// place. It also lets mkdirs succeed, since mkdirs returns false when the directory
		// already exists.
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
			AWSTransferListener listener = new AWSTransferListener(latch);
			// The result is cleared before each transfer. If no COMPLETED state arrives before the
			// wait ends, this step then reads false instead of a value left by an earlier
			// transfer.
			setAWSSDownloadResult(false);
			Log.d(Log.Tag.OTHER, "update LeapSecond version check key=" + AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getAWSS3DownloadKey(isTest) + ", bucket=" + AirDataConfig.DstInfoFiles.LeapSecond.getAWSS3Bucket(isTest));
			mDownloader.download(context, AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getAWSS3DownloadKey(isTest), AirDataConfig.DstInfoFiles.LeapSecond.getAWSS3Bucket(isTest), versionFile, listener);
			try {
				// The wait ends after TIMEOUT_TIME even if no terminal state arrives. Its return
				// value is ignored, so the step's outcome rests only on the stored result.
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
		// A negative value marks an invalid version file; otherwise the value is compared with the
		// local app version.
		int serverVersion = LeapSecondVersion.checkFile(versionFile);
		if (serverVersion < 0) {
			return Result.FAILED;
		}

		// compare version.
		if (version != null && serverVersion <= version.getAppVersion()) {
			// no update.
			Log.d(Log.Tag.OTHER, "[VALD] no update cloud-app-ver=" + serverVersion + ", local-app-ver=" + version.getAppVersion());
			// A server version equal to or lower than the local one counts as success; the tmp
			// files stay until the next run deletes the directory.
			return Result.SUCCESS_NO_UPDATE;
		}
		// The version file is fetched again after the data file passes its check. So the version
		// file that gets renamed into place is the last step, after the data is verified.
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
		// A leap second file that downloaded but fails its check ends the update before any local
		// file is touched.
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
		// Only a valid version file leads to replacing the local files; otherwise the current
		// local pair stays as it was.
		if (0 > LeapSecondVersion.checkFile(downloadFile)) {
			return Result.FAILED;
		} else {
			// rename file.
			synchronized (casio.getAirData().getDstInfo().getDstFileLockObject()) {
				File dstLeapSecondFile = AirDataConfig.DstInfoFiles.LeapSecond.LEAPSECOND.getLocalFile(context, false);
				File dstVersionFile = AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getLocalFile(context, false);
				// File.renameTo behaves differently across platforms when the target exists, so
				// the targets are deleted before renaming.
				CasioLibUtil.deleteFile(dstLeapSecondFile);
				CasioLibUtil.deleteFile(dstVersionFile);
				Map<File, File> filesMap = new HashMap<File, File>();
				filesMap.put(new File(downloadDir, AirDataConfig.DstInfoFiles.LeapSecond.LEAPSECOND.getFileName()), dstLeapSecondFile);
				filesMap.put(new File(downloadDir, AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getFileName()), dstVersionFile);
				// HashMap order is unspecified. If a rename fails, FAILED is returned with the old
				// local files already deleted and some new ones possibly moved.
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
		Log.d(Log.Tag.OTHER, "FileUploader - updateDstId() device-type=" + deviceType);
		Log.d(Log.Tag.OTHER,
		        "[ACCS] " + AirDataConfig.toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), AirDataConfig.TIMEZONE_UTC));

		// create download directory.
		File localDir = AirDataConfig.DstInfoFiles.DstId.getLocalDir(context, false, deviceType);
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
		// A negative value marks an invalid version file, and this update then fails.
		int serverVersion = DstIdVersion.checkFile(versionFile);
		if (serverVersion < 0) {
			return Result.FAILED;
		}

		// compare version.
		if (version != null && serverVersion <= version.getAppVersion()) {
			// no update.
			Log.d(Log.Tag.OTHER, "[VALD] no update cloud-app-ver=" + serverVersion + ", local-app-ver=" + version.getAppVersion());
			// A server version equal to or lower than the local app version counts as success
			// without any change to local files.
			return Result.SUCCESS_NO_UPDATE;
		}
		// The version file checked here is removed, because a fresh copy is downloaded once the
		// data has passed its checks.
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
		// The setting file must be valid before it is loaded, because its file name and checksum
		// drive the next download.
		if (!DstIdSetting.checkFile(settingFile)) {
			return Result.FAILED;
		}

		// download data
		DstIdSetting setting = DstIdSetting.load(settingFile);
		// The data file name comes from the downloaded setting file, which is why that file must
		// pass checkFile first.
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
		// A download can report success without leaving a file, and the checksum needs the file to
		// exist.
		if (!downloadFile.exists()) {
			return Result.FAILED;
		}
		// The MD5 listed in the setting file must match the downloaded data file. This catches a
		// truncated or altered transfer that still reported success.
		String checkSum1 = setting.getCheckSum();
		String checkSum2 = CasioLibUtil.getMD5CheckSum(downloadFile);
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
		if (0 > DstIdVersion.checkFile(downloadFile)) {
			return Result.FAILED;
		} else {
			// rename file.
			File dstSettingFile = AirDataConfig.DstInfoFiles.DstId.SETTING.getLocalFile(context, false, deviceType);
			// The old setting is read before its file is deleted, to learn the old data file name.
			// The new data file may have another name.
			DstIdSetting oldSetting = DstIdSetting.load(context, false, deviceType);
			File dstVersionFile = AirDataConfig.DstInfoFiles.DstId.VERSION.getLocalFile(context, false, deviceType);
			CasioLibUtil.deleteFile(dstSettingFile);
			if (oldSetting != null) {
				// With no readable old setting, no old data file is removed.
				CasioLibUtil.deleteFile(new File(localDir, oldSetting.getFileName()));
			}
			CasioLibUtil.deleteFile(dstVersionFile);
			Map<File, File> filesMap = new HashMap<File, File>();
			// The setting, data and version files move from tmp into the device-type directory,
			// keeping their downloaded names.
			filesMap.put(new File(downloadDir, AirDataConfig.DstInfoFiles.DstId.SETTING.getFileName(deviceType)), dstSettingFile);
			filesMap.put(new File(downloadDir, setting.getFileName()), new File(localDir, setting.getFileName()));
			filesMap.put(new File(downloadDir, AirDataConfig.DstInfoFiles.DstId.VERSION.getFileName(deviceType)), dstVersionFile);
			for (Map.Entry<File, File> entry : filesMap.entrySet()) {
				File file = entry.getKey();
				if (!file.renameTo(entry.getValue())) {
					Log.w(Log.Tag.FILE, "failed to rename " + file.getName());
					return Result.FAILED;
				}
			}

			// The version is reloaded from the renamed file; -1 is logged if it cannot be loaded.
			version = DstIdVersion.load(context, deviceType);
			Log.d(Log.Tag.OTHER, "[ADEF] new app-ver=" + (version == null ? -1 : version.getAppVersion()));
		}

		return Result.SUCCESS_UPDATE;
	}
}
