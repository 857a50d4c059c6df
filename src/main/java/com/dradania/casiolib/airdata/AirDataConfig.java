package com.dradania.casiolib.airdata;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * AirData関連の設定を管理するクラス。
 */
public class AirDataConfig {

	/** サーバーアクセスのリトライ回数 */
	public static final int SERVER_ACCESS_RETRY_COUNT = 3;

	/** AirDataのダウンロード先フォルダー名 */
	public static final String DOWNLOAD_FOLDER_NAME = "airdata";

	/** AirDataのUTCタイムゾーン */
	public static final TimeZone TIMEZONE_UTC = TimeCorrectInfo.getCommonTimeZoneUTC();

	/** AWSS3のTransfer Configurationのキー名 */
	private static final String AWSS3_TRANSFER_CONFIGURATION_KEY = "AWSS3TransferConfigurationKey";

	/** AWSS3のバケット名 */
	private static final String S3_BUCKET_PRODUCTION = "deli-cawatdl01";

	/** テストのバケット名 */
	private static final String S3_BUCKET_TEST = "test-cawatdl01";

	/**
	 *　「getFilesDir()」と「getExternalFilesDir()」を
	 *　　どちらでダウンロード先となるairdataディレクトリを取得するかを判断するフラグ
	 */
	private static boolean mUseExternalStorage;

	/**
	 * This lock guards mUseExternalStorage, so a reader always sees the latest value that any
	 * thread has set.
	 */
	private static final Object CHECK_USE_EXTERNAL_STORAGE_LOCK = new Object();

	/**
	 * どちらでダウンロード先となるairdataディレクトリを取得するかの切り替え
	 * @return 外部ストレージを使用するかを判断するフラグ
	 */
	public static boolean isUseExternalStorage(){
		// The lock makes this read consistent with writes from setUseExternalStorage on other
		// threads.
		synchronized (CHECK_USE_EXTERNAL_STORAGE_LOCK) {
			return mUseExternalStorage;
		}
	}

	/**
	 * どちらでダウンロード先となるairdataディレクトリを取得するか
	 * @param useExternalStorage 外部ストレージを使用するかを判断するフラグ
	 */
	public static void setUseExternalStorage(boolean useExternalStorage){
		// Changing the flag affects only the paths built after this call. Paths already handed out
		// are not updated.
		synchronized (CHECK_USE_EXTERNAL_STORAGE_LOCK) {
			mUseExternalStorage = useExternalStorage;
		}
	}

	/**
	 * AirDataの保存先ディレクトリを取得する。
	 * @param context
	 * 		コンテキスト
	 * @return ディレクトリ
	 */
	public static File getLocalDir(Context context, boolean isTestServer) {
		// The test server directory comes straight from the library config path, with no "airdata"
		// folder added, and it ignores the external-storage flag.
		if(isTestServer){
			return new File(CasioLib.getInstance().getConfig().mAirDataDirPath);
		}else{
			// The flag is read under the lock, so the directory returned matches the flag value at
			// the moment of this call. Files that were already written under the other setting
			// stay in the other directory.
			synchronized (CHECK_USE_EXTERNAL_STORAGE_LOCK) {
				if(mUseExternalStorage){
					// getExternalFilesDir can return null when external storage is not available.
					// A null parent makes this a relative "airdata" path rather than an error.
					return new File(context.getExternalFilesDir(null), DOWNLOAD_FOLDER_NAME);
				}else{
					// getFilesDir is the app's internal storage, and "airdata" is placed under it.
					return new File(context.getFilesDir(), DOWNLOAD_FOLDER_NAME);
				}
			}
		}

	}

	/** System property naming the base URL of a local stand-in of the download servers. */
	public static final String SERVER_URL_PROPERTY = "casiolib.server_url";

	/**
	 * With the setting {@link #SERVER_URL_PROPERTY} given (e.g. "http://127.0.0.1:8766"), a server
	 * URL goes to that base with the server's host as first path segment:
	 * "https://cdn-i.example/dstrule/x" becomes "http://127.0.0.1:8766/cdn-i.example/dstrule/x".
	 * Unset, the URL stays.
	 */
	public static String toServerUrl(String aUrl) {
		String base = System.getProperty(SERVER_URL_PROPERTY);
		return TextUtils.isEmpty(base) ? aUrl : base + "/" + aUrl.replaceFirst("^https?://", "");
	}

	/**
	 * ファイルチェックの結果。
	 */
	public enum CheckFileResult {
		/** 成功 */
		SUCCESS,
		/** データが存在しない */
		NO_DATA,
		/** データの形式が不正 */
		FORMAT_ERR,
		/** ファイルサイズオーバーなど */
		SIZE_CHECK_ERR,
	}


	/**
	 * 時刻文字列を取得する。
	 * デフォルトのタイムゾーンが使用される。
	 * @param time 時刻(UTC)
	 * @return 時刻文字列
	 */
	public static String toTimeString(long time) {
		// This uses the zone that TimeCorrectInfo holds as default, not necessarily the device's
		// zone setting.
		return toTimeString(time, TimeCorrectInfo.getInstance().getDefaultTimeZone());
	}

	/**
	 * 時刻文字列を取得する。
	 * @param time 時刻(UTC)
	 * @param timeZone 時刻文字列に使用するタイムゾーン
	 * @return 時刻文字列
	 */
	public static String toTimeString(long time, TimeZone timeZone) {
		// The calendar is built in the given zone, so the same UTC time produces different strings
		// in different zones.
		Calendar calendar = TimeCorrectInfo.getCommonCalendar(timeZone, time);
		// FORMAT ends in "z", so the zone name is part of the string and readers can tell which
		// zone it is in.
		return DateFormat.format(FORMAT, calendar).toString();
	}

	/** 時刻の表示フォーマット */
	static private final CharSequence FORMAT = "yyyy/MM/dd HH:mm:ss z";

	/**
	 * The class holds only static members and nested types, so it is never instantiated.
	 */
	private AirDataConfig() {}

	/**
	 * 設定情報とバージョン情報のファイルを保存するディレクトリ。
	 */
	public static class SwimFirmwareDataFiles {
		/** ストレージ上のフォルダ名 */
		private static final String FOLDER_NAME = "swimfirmware";

		/** サーバ上のホスト名 */
		private static final String HOST_NAME = "swimfirmware";

		/** サーバ上のホスト名(試験用) */
		private static final String TEST_HOST_NAME = "testswimfirmware";

		/**
		 * ファイル操作用
		 * @param context 本アプリコンテキスト
		 * @return ディレクトリ
		 */
		private static File getLocalDir(Context context, boolean isTestServer) {
			return new File(AirDataConfig.getLocalDir(context, isTestServer), FOLDER_NAME);
		}

		/** ServerのURL(本番用) */
		private static final String URL = "https://cdn-a.example";

		/** ServerのURL(試験用) */
		private static final String TEST_URL = "https://test-cdn-a.example";

		/**
		 * ServerのURL
		 * @param isTestServer 試験用/本番用を判断するフラグ
		 * @return 本番用/試験用のURLを返す
		 */
		private static String getServerUrl(boolean isTestServer) {
			// The test flag also decides the local directory in AirDataConfig.getLocalDir, so test
			// downloads and production downloads never share a folder.
			return toServerUrl(isTestServer ? TEST_URL : URL);
		}
		
		/* download */
		private static String getS3Bucket(boolean isTestServer) {
			// Every file group shares the same production bucket and the same test bucket. Groups
			// are kept apart by the host-name prefix of their keys.
			return isTestServer ? S3_BUCKET_TEST : S3_BUCKET_PRODUCTION;
		}
		
		private static String getS3DownloadHostName(boolean isTestServer) {
			return isTestServer ? TEST_HOST_NAME : HOST_NAME;
		}

		/**
		 * ファイル種別
		 */
		public enum SwimFirm {
			/** 設定情報 */
			SETTING("SWIM-setting.txt"),

			/** バージョン情報 */
			VERSION("SWIM-version.txt");

			/** ファイル名 */
			private final String mFileName;

			/** フォルダ名フォーマット */
			private static final String FOLDER_NAME = "%s-swimfirm-%s";

			/**
			 * @param fileName ファイル名
			 */
			private SwimFirm(String fileName) {
				mFileName = fileName;
			}

			/**
			 * ファイル名を取得する。
			 * @return ファイル名
			 */
			public String getFileName() {
				return mFileName;
			}

			/**
			 * ローカルに保存されたファイルを取得する。
			 * @param context 本アプリコンテキスト
			 * @param deviceType 端末種別
			 * @return ファイル
			 */
			public File getLocalFile(Context context, boolean isTestServer, CasioLibUtil.DeviceType deviceType) {
				// The local file sits in a folder for each device type, under swimfirmware inside
				// the AirData directory for the chosen server.
				return new File(getLocalDir(context, isTestServer, deviceType), getFileName());
			}

			/**
			 * サーバー上のURL。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @return URL
			 */
			public String getServerUrl(boolean isTestServer , CasioLibUtil.DeviceType deviceType) {
				return getServerUrl(isTestServer, deviceType, getFileName());
			}

			/**
			 * ローカルディレクトリ。
			 * @param context 本アプリコンテキスト
			 * @param deviceType 端末種別
			 * @return ディレクトリ
			 */
			public static File getLocalDir(Context context, boolean isTestServer, CasioLibUtil.DeviceType deviceType) {
				return new File(SwimFirmwareDataFiles.getLocalDir(context, isTestServer), getFolderName(deviceType));
			}

			/**
			 * サーバー上のフォルダURL。
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @param fileName 内容名
			 * @return URL
			 */
			public static String getServerUrl(boolean isTestServer , CasioLibUtil.DeviceType deviceType, String fileName) {
				return SwimFirmwareDataFiles.getServerUrl(isTestServer) + "/" + getFolderName(deviceType) + "/" + fileName;
			}

			/**
			 * ローカルのフォルダ名(deviceTypeごと)を取得する。
			 *
			 * @param deviceType 内容名
			 * @return フォルダ名
			 */
			private static String getFolderName(CasioLibUtil.DeviceType deviceType) {
				final String vendorName = deviceType.getSwimFirmVendorNameForAirDataServer();
				final String modelNum = deviceType.getSwimFirmModelNumForAirDataServer();
				// The vendor and the model fill the two slots in order, giving
				// "<vendor>-swimfirm-<model>".
				return String.format(FOLDER_NAME, vendorName, modelNum);
			}
			
			/* download */
			/**
			 * AWSS3のバケット名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @return バケット名
			 */
			public static String getAWSS3Bucket(boolean isTestServer) {
				return getS3Bucket(isTestServer);
			}
			
			/**
			 * AWSS3のキー名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @return
			 * 		キー名
			 */
			public String getAWSS3DownloadKey(boolean isTestServer , CasioLibUtil.DeviceType deviceType) {
				return getAWSS3DownloadKey(isTestServer, deviceType, getFileName());
			}
			
			/**
			 * AWSS3のキー名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @param fileName 内容名
			 * @return
			 * 		キー名
			 */
			public static String getAWSS3DownloadKey(boolean isTestServer , CasioLibUtil.DeviceType deviceType, String fileName) {
				// The test flag selects both the host prefix here and the bucket returned by
				// getAWSS3Bucket. Passing the same flag to both keeps the bucket and the key on
				// the same server side.
				return getS3DownloadHostName(isTestServer) + "/" + getFolderName(deviceType) + "/" + fileName;
			}
		}
	}

	/**
	 * 設定情報とバージョン情報のファイルを保存するディレクトリ。(ST Micro)
	 */
	public static class StmWatchSoftFiles {
		/** ストレージ上のフォルダ名 */
		private static final String FOLDER_NAME = "stmwatchsoft";

		/** サーバ上のホスト名 */
		private static final String HOST_NAME = "stmwatchsoft";

		/** サーバ上のホスト名(試験用) */
		private static final String TEST_HOST_NAME = "teststmwatchsoft";

		/**
		 * ファイル操作用
		 * @param context 本アプリコンテキスト
		 * @return ディレクトリ
		 */
		private static File getLocalDir(Context context, boolean isTestServer) {
			return new File(AirDataConfig.getLocalDir(context, isTestServer), FOLDER_NAME);
		}

		/** ServerのURL(本番用) */
		private static final String URL = "https://cdn-b.example";

		/** ServerのURL(試験用) */
		private static final String TEST_URL = "https://test-cdn-b.example";

		/**
		 * ServerのURL
		 * @param isTestServer 試験用/本番用を判断するフラグ
		 * @return 本番用/試験用のURLを返す
		 */
		private static String getServerUrl(boolean isTestServer) {
			return toServerUrl(isTestServer ? TEST_URL : URL);
		}
		
		/* download */
		private static String getS3Bucket(boolean isTestServer) {
			return isTestServer ? S3_BUCKET_TEST : S3_BUCKET_PRODUCTION;
		}
		
		private static String getS3DownloadHostName(boolean isTestServer) {
			return isTestServer ? TEST_HOST_NAME : HOST_NAME;
		}

		/**
		 * ファイル種別
		 */
		public enum StmWatchSoft {
			/** 設定情報 */
			SETTING("ST%s-setting.txt"),

			/** バージョン情報 */
			VERSION("ST%s-version.txt");

			/** ファイル名 */
			private final String mFileName;

			/** フォルダ名フォーマット */
			private static final String FOLDER_NAME = "%s";

			/**
			 * @param fileName ファイル名
			 */
			private StmWatchSoft(String fileName) {
				mFileName = fileName;
			}

			/**
			 * ファイル名を取得する。
			 * @param deviceType 端末種別
			 * @return ファイル名
			 */
			public String getFileName(CasioLibUtil.DeviceType deviceType) {
				final String modelNum = deviceType.getStmWatchSoftModelNumForAirDataServer();
				// The model number is inserted after "ST", so model "X" with SETTING gives
				// "STX-setting.txt". The folder name is the bare model number.
				return String.format(mFileName, modelNum);
			}
			
			/**
			 * ローカルに保存されたファイルを取得する。
			 * @param context 本アプリコンテキスト
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType 端末種別
			 * @return ファイル
			 */
			public File getLocalFile(Context context, boolean isTestServer, CasioLibUtil.DeviceType deviceType) {
				return new File(getLocalDir(context, isTestServer, deviceType), getFileName(deviceType));
			}
			
			/**
			 * サーバー上のURL。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @return URL
			 */
			public String getServerUrl(boolean isTestServer , CasioLibUtil.DeviceType deviceType) {
				return getServerUrl(isTestServer, deviceType, getFileName(deviceType));
			}

			/**
			 * ローカルディレクトリ。
			 * @param context 本アプリコンテキスト
			 * @param deviceType 端末種別
			 * @return ディレクトリ
			 */
			public static File getLocalDir(Context context, boolean isTestServer, CasioLibUtil.DeviceType deviceType) {
				return new File(StmWatchSoftFiles.getLocalDir(context, isTestServer), getFolderName(deviceType));
			}

			/**
			 * サーバー上のフォルダURL。
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @param fileName 内容名
			 * @return URL
			 */
			public static String getServerUrl(boolean isTestServer , CasioLibUtil.DeviceType deviceType, String fileName) {
				return StmWatchSoftFiles.getServerUrl(isTestServer) + "/" + getFolderName(deviceType) + "/" + fileName;
			}

			/**
			 * ローカルのフォルダ名(deviceTypeごと)を取得する。
			 *
			 * @param deviceType 内容名
			 * @return フォルダ名
			 */
			private static String getFolderName(CasioLibUtil.DeviceType deviceType) {
				final String modelNum = deviceType.getStmWatchSoftModelNumForAirDataServer();
				return String.format(FOLDER_NAME, modelNum);
			}
			
			/* download */
			/**
			 * AWSS3のバケット名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @return バケット名
			 */
			public static String getAWSS3Bucket(boolean isTestServer) {
				return getS3Bucket(isTestServer);
			}
			
			/**
			 * AWSS3のキー名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @return
			 * 		キー名
			 */
			public String getAWSS3DownloadKey(boolean isTestServer , CasioLibUtil.DeviceType deviceType) {
				return getAWSS3DownloadKey(isTestServer, deviceType, getFileName(deviceType));
			}
			
			/**
			 * AWSS3のキー名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @param fileName 内容名
			 * @return
			 * 		キー名
			 */
			public static String getAWSS3DownloadKey(boolean isTestServer , CasioLibUtil.DeviceType deviceType, String fileName) {
				return getS3DownloadHostName(isTestServer) + "/" + getFolderName(deviceType) + "/" + fileName;
			}
		}
	}

	/**
	 * 設定情報とバージョン情報のファイルを保存するディレクトリ(Nordic BLE系用)。
	 */
	public static class NordicBleFirmwareDataFiles {
		/** ストレージ上のフォルダ名 */
		private static final String FOLDER_NAME = "nordicblefirmware";

		/** サーバ上のホスト名 */
		private static final String HOST_NAME = "nordicblefirmware";

		/** サーバ上のホスト名(試験用) */
		private static final String TEST_HOST_NAME = "testnordicblefirmware";

		/**
		 * ファイル操作用
		 * @param context 本アプリコンテキスト
		 * @return ディレクトリ
		 */
		private static File getLocalDir(Context context, boolean isTestServer) {
			return new File(AirDataConfig.getLocalDir(context, isTestServer), FOLDER_NAME);
		}

		/** ServerのURL(本番用) */
		private static final String URL = "https://cdn-c.example";

		/** ServerのURL(試験用) */
		private static final String TEST_URL = "https://test-cdn-c.example";

		/**
		 * ServerのURL
		 * @param isTestServer 試験用/本番用を判断するフラグ
		 * @return 本番用/試験用のURLを返す
		 */
		private static String getServerUrl(boolean isTestServer) {
			return toServerUrl(isTestServer ? TEST_URL : URL);
		}
		
		/* download */
		private static String getS3Bucket(boolean isTestServer) {
			return isTestServer ? S3_BUCKET_TEST : S3_BUCKET_PRODUCTION;
		}
		
		private static String getS3DownloadHostName(boolean isTestServer) {
			return isTestServer ? TEST_HOST_NAME : HOST_NAME;
		}

		/**
		 * ファイル種別
		 */
		public enum NordicBleFirm {
			/** 設定情報 */
			SETTING("NB%s-setting.txt"),

			/** バージョン情報 */
			VERSION("NB%s-version.txt"),

			/** OLDAP設定情報 */
			OLDAP_SETTING("NB%s-oldap-setting.txt");

			/** ファイル名 */
			private final String mFileName;

			/** フォルダ名フォーマット */
			private static final String FOLDER_NAME = "%s";

			/**
			 * @param fileName ファイル名
			 */
			private NordicBleFirm(String fileName) {
				mFileName = fileName;
			}

			/**
			 * ファイル名を取得する。
			 * @param deviceType 端末種別
			 * @return ファイル名
			 */
			public String getFileName(CasioLibUtil.DeviceType deviceType) {
				final String nordicBleFirmwareFileNameId = deviceType.getNordicBleFirmModelNumForAirDataServer();
				// The same id fills both the file name and the folder name, so model "X" with
				// SETTING gives "NBX-setting.txt" in folder "X".
				return String.format(mFileName, nordicBleFirmwareFileNameId);
			}
			
			/**
			 * ローカルに保存されたファイルを取得する。
			 * @param context 本アプリコンテキスト
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType 端末種別
			 * @return ファイル
			 */
			public File getLocalFile(Context context, boolean isTestServer, CasioLibUtil.DeviceType deviceType) {
				return new File(getLocalDir(context, isTestServer, deviceType), getFileName(deviceType));
			}

			/**
			 * サーバー上のURL。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @return URL
			 */
			public String getServerUrl(boolean isTestServer , CasioLibUtil.DeviceType deviceType) {
				return getServerUrl(isTestServer, deviceType, getFileName(deviceType));
			}

			/**
			 * ローカルディレクトリ。
			 * @param context 本アプリコンテキスト
			 * @param deviceType 端末種別
			 * @return ディレクトリ
			 */
			public static File getLocalDir(Context context, boolean isTestServer, CasioLibUtil.DeviceType deviceType) {
				return new File(NordicBleFirmwareDataFiles.getLocalDir(context, isTestServer), getFolderName(deviceType));
			}

			/**
			 * サーバー上のフォルダURL。
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @param fileName 内容名
			 * @return URL
			 */
			public static String getServerUrl(boolean isTestServer , CasioLibUtil.DeviceType deviceType, String fileName) {
				return NordicBleFirmwareDataFiles.getServerUrl(isTestServer) + "/" + getFolderName(deviceType) + "/" + fileName;
			}

			/**
			 * ローカルのフォルダ名(deviceTypeごと)を取得する。
			 *
			 * @param deviceType 内容名
			 * @return フォルダ名
			 */
			private static String getFolderName(CasioLibUtil.DeviceType deviceType) {
				final String nordicBleFirmwareFolderId = deviceType.getNordicBleFirmModelNumForAirDataServer();
				return String.format(FOLDER_NAME, nordicBleFirmwareFolderId);
			}
			
			/* download */
			/**
			 * AWSS3のバケット名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @return バケット名
			 */
			public static String getAWSS3Bucket(boolean isTestServer) {
				return getS3Bucket(isTestServer);
			}
			
			/**
			 * AWSS3のキー名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @return
			 * 		キー名
			 */
			public String getAWSS3DownloadKey(boolean isTestServer , CasioLibUtil.DeviceType deviceType) {
				return getAWSS3DownloadKey(isTestServer, deviceType, getFileName(deviceType));
			}
			
			/**
			 * AWSS3のキー名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @param fileName 内容名
			 * @return
			 * 		キー名
			 */
			public static String getAWSS3DownloadKey(boolean isTestServer , CasioLibUtil.DeviceType deviceType, String fileName) {
				return getS3DownloadHostName(isTestServer) + "/" + getFolderName(deviceType) + "/" + fileName;
			}
		}
	}

	/**
	 * 設定情報とバージョン情報のファイルを保存するディレクトリ(SOTB系用)。
	 */
	public static class SotbWatchSoftFiles {
		/** ストレージ上のフォルダ名 */
		private static final String FOLDER_NAME = "sotbwatchsoft";
	
		/** サーバ上のホスト名 */
		private static final String HOST_NAME = "sotbwatchsoft";
	
		/** サーバ上のホスト名(試験用) */
		private static final String TEST_HOST_NAME = "testsotbwatchsoft";

		/**
		 * ファイル操作用
		 * @param context 本アプリコンテキスト
		 * @return ディレクトリ
		 */
		private static File getLocalDir(Context context, boolean isTestServer) {
			return new File(AirDataConfig.getLocalDir(context, isTestServer), FOLDER_NAME);
		}
	
		/** ServerのURL(本番用) */
		private static final String URL = "https://cdn-d.example";
	
		/** ServerのURL(試験用) */
		private static final String TEST_URL = "https://test-cdn-d.example";
	
		/**
		 * ServerのURL
		 * @param isTestServer 試験用/本番用を判断するフラグ
		 * @return 本番用/試験用のURLを返す
		 */
		private static String getServerUrl(boolean isTestServer) {
			return toServerUrl(isTestServer ? TEST_URL : URL);
		}
		
		/* download */
		private static String getS3Bucket(boolean isTestServer) {
			return isTestServer ? S3_BUCKET_TEST : S3_BUCKET_PRODUCTION;
		}
		
		private static String getS3DownloadHostName(boolean isTestServer) {
			return isTestServer ? TEST_HOST_NAME : HOST_NAME;
		}
	
		/**
		 * ファイル種別
		 */
		public enum SotbWatchSoft {
			/** 設定情報 */
			SETTING("SB%s-setting.txt"),
	
			/** バージョン情報 */
			VERSION("SB%s-version.txt");
	
			/** ファイル名 */
			private final String mFileName;
	
			/** フォルダ名フォーマット */
			private static final String FOLDER_NAME = "%s";
	
			/**
			 * @param fileName ファイル名
			 */
			private SotbWatchSoft(String fileName) {
				mFileName = fileName;
			}
	
			/**
			 * ファイル名を取得する。
			 * @param deviceType 端末種別
			 * @return ファイル名
			 */
			public String getFileName(CasioLibUtil.DeviceType deviceType) {
				// The file name uses the id for argument true, while getFolderName uses false, so
				// the file name and its folder may carry different ids.
				final String sotbWatchSoftId = deviceType.getSotbWatchSoftModelNumForAirDataServer(true);
				return String.format(mFileName, sotbWatchSoftId);
			}
			
			/**
			 * ローカルに保存されたファイルを取得する。
			 * @param context 本アプリコンテキスト
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType 端末種別
			 * @return ファイル
			 */
			public File getLocalFile(Context context, boolean isTestServer, CasioLibUtil.DeviceType deviceType) {
				return new File(getLocalDir(context, isTestServer, deviceType), getFileName(deviceType));
			}
			
			/**
			 * サーバー上のURL。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @return URL
			 */
			public String getServerUrl(boolean isTestServer, CasioLibUtil.DeviceType deviceType) {
				return getServerUrl(isTestServer, deviceType, getFileName(deviceType));
			}
	
			/**
			 * ローカルディレクトリ。
			 * @param context 本アプリコンテキスト
			 * @param deviceType 端末種別
			 * @return ディレクトリ
			 */
			public static File getLocalDir(Context context, boolean isTestServer, CasioLibUtil.DeviceType deviceType) {
				return new File(SotbWatchSoftFiles.getLocalDir(context, isTestServer), getFolderName(deviceType));
			}
	
			/**
			 * サーバー上のフォルダURL。
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @param fileName 内容名
			 * @return URL
			 */
			public static String getServerUrl(boolean isTestServer, CasioLibUtil.DeviceType deviceType, String fileName) {
				return SotbWatchSoftFiles.getServerUrl(isTestServer) + "/" + getFolderName(deviceType) + "/" + fileName;
			}
	
			/**
			 * ローカルのフォルダ名(deviceTypeごと)を取得する。
			 *
			 * @param deviceType 内容名
			 * @return フォルダ名
			 */
			private static String getFolderName(CasioLibUtil.DeviceType deviceType) {
				// Folder names use the id for argument false, which may differ from the id
				// getFileName puts in the file name.
				final String sotbWatchSoftId = deviceType.getSotbWatchSoftModelNumForAirDataServer(false);
				return String.format(FOLDER_NAME, sotbWatchSoftId);
			}
	
			/* download */
			/**
			 * AWSS3のバケット名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @return バケット名
			 */
			public static String getAWSS3Bucket(boolean isTestServer) {
				return getS3Bucket(isTestServer);
			}
			
			/**
			 * AWSS3のキー名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @return
			 * 		キー名
			 */
			public String getAWSS3DownloadKey(boolean isTestServer, CasioLibUtil.DeviceType deviceType) {
				return getAWSS3DownloadKey(isTestServer, deviceType, getFileName(deviceType));
			}
			
			/**
			 * AWSS3のキー名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @param fileName 内容名
			 * @return
			 * 		キー名
			 */
			public static String getAWSS3DownloadKey(boolean isTestServer, CasioLibUtil.DeviceType deviceType, String fileName) {
				return getS3DownloadHostName(isTestServer) + "/" + getFolderName(deviceType) + "/" + fileName;
			}
		}
	}

	/**
	 * ブルートゥースファームウェア設定情報とバージョン情報のファイルを保存するディレクトリ。
	 */
	public static class BleFirmwareDataFiles {
		/** ストレージ上のフォルダ名 */
		private static final String FOLDER_NAME = "blefirmware";

		/** サーバ上のホスト名 */
		private static final String HOST_NAME = "blefirmware";

		/** サーバ上のホスト名(試験用) */
		private static final String TEST_HOST_NAME = "testblefirmware";

		/**
		 * ファイル操作用
		 * @param context 本アプリコンテキスト
		 * @return ディレクトリ
		 */
		private static File getLocalDir(Context context, boolean isTestServer) {
			return new File(AirDataConfig.getLocalDir(context, isTestServer), FOLDER_NAME);
		}

		/** ServerのURL(本番用) */
		private static final String URL = "https://cdn-e.example";

		/** ServerのURL(試験用) */
		private static final String TEST_URL = "https://test-cdn-e.example";

		/**
		 * ServerのURL
		 * @param isTestServer 試験用/本番用を判断するフラグ
		 * @return 本番用/試験用のURLを返す
		 */
		private static String getServerUrl(boolean isTestServer) {
			return toServerUrl(isTestServer ? TEST_URL : URL);
		}
		
		/* download */
		private static String getS3Bucket(boolean isTestServer) {
			return isTestServer ? S3_BUCKET_TEST : S3_BUCKET_PRODUCTION;
		}
		
		private static String getS3DownloadHostName(boolean isTestServer) {
			return isTestServer ? TEST_HOST_NAME : HOST_NAME;
		}

		/**
		 * ファイル種別
		 */
		public enum BleFirm {
			/** 設定情報 */
			SETTING("DA%s-setting2.txt"),

			/** バージョン情報 */
			VERSION("DA%s-version2.txt");

			/** ファイル名 */
			private final String mFileName;

			/** フォルダ名フォーマット */
			private static final String FOLDER_NAME = "da%s";

			/**
			 * @param fileName ファイル名
			 */
			private BleFirm(String fileName) {
				mFileName = fileName;
			}

			/**
			 * ファイル名を取得する。
			 *
			 * @param deviceType 内容名
			 * @return ファイル名
			 */
			public String getFileName(CasioLibUtil.DeviceType deviceType) {
				// The file name uses the file-name id, which may differ from the folder-name id
				// that getFolderName uses.
				String folderStr = deviceType.getBleFirmFileNameIdForAirDataServer();
				return String.format(mFileName, folderStr);
			}
			
			/**
			 * ローカルに保存されたファイルを取得する。
			 * @param context 本アプリコンテキスト
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType 端末種別
			 * @return ファイル
			 */
			public File getLocalFile(Context context, boolean isTestServer, CasioLibUtil.DeviceType deviceType) {
				return new File(getLocalDir(context, isTestServer, deviceType), getFileName(deviceType));
			}

			/**
			 * サーバー上のURL。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @return URL
			 */
			public String getServerUrl(boolean isTestServer , CasioLibUtil.DeviceType deviceType) {
				return getServerUrl(isTestServer, deviceType, getFileName(deviceType));
			}

			/**
			 * ローカルディレクトリ。
			 * @param context 本アプリコンテキスト
			 * @param deviceType 端末種別
			 * @return ディレクトリ
			 */
			public static File getLocalDir(Context context, boolean isTestServer, CasioLibUtil.DeviceType deviceType) {
				return new File(BleFirmwareDataFiles.getLocalDir(context, isTestServer), getFolderName(deviceType));
			}

			/**
			 * サーバー上のフォルダURL。
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @param fileName 内容名
			 * @return URL
			 */
			public static String getServerUrl(boolean isTestServer , CasioLibUtil.DeviceType deviceType, String fileName) {
				return BleFirmwareDataFiles.getServerUrl(isTestServer) + "/" + getFolderName(deviceType) + "/" + fileName;
			}

			/**
			 * ローカルのフォルダ名(deviceTypeごと)を取得する。
			 *
			 * @param deviceType 内容名
			 * @return フォルダ名
			 */
			private static String getFolderName(CasioLibUtil.DeviceType deviceType) {
				// The folder is "da" plus the folder-name id in lowercase, while file names start
				// with uppercase "DA".
				final String folderStr = deviceType.getBleFirmFolderNameIdForAirDataServer();
				return String.format(FOLDER_NAME, folderStr);
			}
			
			/* download */
			/**
			 * AWSS3のバケット名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @return バケット名
			 */
			public static String getAWSS3Bucket(boolean isTestServer) {
				return getS3Bucket(isTestServer);
			}
			
			/**
			 * AWSS3のキー名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @return
			 * 		キー名
			 */
			public String getAWSS3DownloadKey(boolean isTestServer , CasioLibUtil.DeviceType deviceType) {
				return getAWSS3DownloadKey(isTestServer, deviceType, getFileName(deviceType));
			}
			
			/**
			 * AWSS3のキー名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @param fileName 内容名
			 * @return
			 * 		キー名
			 */
			public static String getAWSS3DownloadKey(boolean isTestServer , CasioLibUtil.DeviceType deviceType, String fileName) {
				return getS3DownloadHostName(isTestServer) + "/" + getFolderName(deviceType) + "/" + fileName;
			}
		}
	}

	/**
	 * ファームウェア設定情報とバージョン情報のファイルを保存するディレクトリ。
	 */
	public static class GpsFirmwareDataFiles {
		/** ストレージ上のフォルダ名 */
		private static final String FOLDER_NAME = "gpsfirmware";

		/** サーバ上のホスト名 */
		private static final String HOST_NAME = "gpsfirmware";

		/** サーバ上のホスト名(試験用) */
		private static final String TEST_HOST_NAME = "testgpsfirmware";

		/**
		 * ファイル操作用
		 *
		 * @param context 本アプリコンテキスト
		 * @param isTestServer 試験用/本番用を判断するフラグ
		 * @return ディレクトリ
		 */
		private static File getLocalDir(Context context, boolean isTestServer) {
			return new File(AirDataConfig.getLocalDir(context, isTestServer), FOLDER_NAME);
		}

		/** ServerのURL(本番用) */
		private static final String URL = "https://cdn-f.example";

		/** ServerのURL(試験用) */
		private static final String TEST_URL = "https://test-cdn-f.example";

		/**
		 * ServerのURL
		 * @param isTestServer 試験用/本番用を判断するフラグ
		 * @return 本番用/試験用のURLを返す
		 */
		private static String getServerUrl(boolean isTestServer) {
			return toServerUrl(isTestServer ? TEST_URL : URL);
		}
		
		/* download */
		private static String getS3Bucket(boolean isTestServer) {
			return isTestServer ? S3_BUCKET_TEST : S3_BUCKET_PRODUCTION;
		}
		
		private static String getS3DownloadHostName(boolean isTestServer) {
			return isTestServer ? TEST_HOST_NAME : HOST_NAME;
		}

		/**
		 * ファイル種別
		 */
		public enum SonyFirm {
			/** 設定情報 */
			SETTING("SF%s-setting2.txt"),

			/** バージョン情報 */
			VERSION("SF%s-version2.txt");

			/** ファイル名 */
			private final String mFileName;

			/** フォルダ名フォーマット */
			private static final String FOLDER_NAME = "%s-sonyfirm-%s";

			/**
			 * @param fileName ファイル名
			 */
			private SonyFirm(String fileName) {
				mFileName = fileName;
			}

			/**
			 * ファイル名を取得する。
			 *
			 * @param deviceType 内容名
			 * @return ファイル名
			 */
			public String getFileName(CasioLibUtil.DeviceType deviceType) {
				final String sonyFirmModel = deviceType.getSonyFirmFileNameForAirDataServer();
				return String.format(mFileName, sonyFirmModel);
			}
			
			/**
			 * ローカルに保存されたファイルを取得する。
			 *
			 * @param context 本アプリコンテキスト
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType 端末種別
			 * @return ファイル
			 */
			public File getLocalFile(Context context, boolean isTestServer, CasioLibUtil.DeviceType deviceType) {
				return new File(getLocalDir(context, isTestServer, deviceType), getFileName(deviceType));
			}

			/**
			 * サーバー上のURL。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @return URL
			 */
			public String getServerUrl(boolean isTestServer, CasioLibUtil.DeviceType deviceType) {
				return getServerUrl(isTestServer, deviceType, getFileName(deviceType));
			}

			/**
			 * ローカルディレクトリ。
			 *
			 * @param context 本アプリコンテキスト
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType 端末種別
			 * @return ディレクトリ
			 */
			public static File getLocalDir(Context context, boolean isTestServer, CasioLibUtil.DeviceType deviceType) {
				return new File(GpsFirmwareDataFiles.getLocalDir(context, isTestServer), getFolderName(deviceType));
			}

			/**
			 * サーバー上のフォルダURL。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @param fileName 内容名
			 * @return URL
			 */
			public static String getServerUrl(boolean isTestServer, CasioLibUtil.DeviceType deviceType,
					String fileName) {
				return GpsFirmwareDataFiles.getServerUrl(isTestServer) + "/" + getFolderName(deviceType) + "/"
						+ fileName;
			}

			/**
			 * ローカルのフォルダ名(deviceTypeごと)を取得する。
			 *
			 * @param deviceType 内容名
			 * @return フォルダ名
			 */
			private static String getFolderName(CasioLibUtil.DeviceType deviceType) {
				final String gpsLsiName = deviceType.getGpsLsiNameForAirDataServer();
				final String firmFileNameForNFS = deviceType.getSonyFirmFileNameForAirDataServer();
				// The folder joins the GPS LSI name and the firmware name, for example
				// "<lsi>-sonyfirm-<firm>". The "sonyfirm" part keeps it apart from CasioFirm
				// folders under the same gpsfirmware parent.
				return String.format(FOLDER_NAME, gpsLsiName, firmFileNameForNFS);
			}
			
			/* download */
			/**
			 * AWSS3のバケット名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @return バケット名
			 */
			public static String getAWSS3Bucket(boolean isTestServer) {
				return getS3Bucket(isTestServer);
			}
			
			/**
			 * AWSS3のキー名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @return
			 * 		キー名
			 */
			public String getAWSS3DownloadKey(boolean isTestServer, CasioLibUtil.DeviceType deviceType) {
				return getAWSS3DownloadKey(isTestServer, deviceType, getFileName(deviceType));
			}
			
			/**
			 * AWSS3のキー名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @param fileName 内容名
			 * @return
			 * 		キー名
			 */
			public static String getAWSS3DownloadKey(boolean isTestServer, CasioLibUtil.DeviceType deviceType, String fileName) {
				return getS3DownloadHostName(isTestServer) + "/" + getFolderName(deviceType) + "/" + fileName;
			}
		}

		/**
		 * ファイル種別
		 */
		public enum CasioFirm {
			
			/** 設定情報 */
			SETTING("CF%s-setting2.txt"),
	
			/** バージョン情報 */
			VERSION("CF%s-version2.txt");
			
			/** ファイル名 */
			private final String mFileName;
	
			/** フォルダ名フォーマット */
			private static final String FOLDER_NAME = "%s-casiofirm-%s";
	
			/**
			 * @param fileName ファイル名
			 */
			private CasioFirm(String fileName) {
				mFileName = fileName;
			}
	
			/**
			 * ファイル名を取得する。
			 *
			 * @param deviceType 端末種別
			 * @return ファイル名
			 */
			public String getFileName(CasioLibUtil.DeviceType deviceType) {
				final String casioFirmModel = deviceType.getCasioFirmFileNameForAirDataServer();
				return String.format(mFileName, casioFirmModel);
			}
	
			/**
			 * ローカルに保存されたファイルを取得する。
			 *
			 * @param context 本アプリコンテキスト
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType 端末種別
			 * @return ファイル
			 */
			public File getLocalFile(Context context, boolean isTestServer, CasioLibUtil.DeviceType deviceType) {
				return new File(getLocalDir(context, isTestServer, deviceType), getFileName(deviceType));
			}
	
			/**
			 * サーバー上のURL。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @return URL
			 */
			public String getServerUrl(boolean isTestServer, CasioLibUtil.DeviceType deviceType) {
				return getServerUrl(isTestServer, deviceType, getFileName(deviceType));
			}
	
			/**
			 * ローカルディレクトリ。
			 *
			 * @param context 本アプリコンテキスト
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType 端末種別
			 * @return ディレクトリ
			 */
			public static File getLocalDir(Context context, boolean isTestServer, CasioLibUtil.DeviceType deviceType) {
				// This shares the gpsfirmware parent with SonyFirm, so only the folder name tells
				// the two kinds of firmware apart.
				return new File(GpsFirmwareDataFiles.getLocalDir(context, isTestServer), getFolderName(deviceType));
			}
	
			/**
			 * サーバー上のフォルダURL。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType 端末種別
			 * @param fileName 内容名
			 * @return URL
			 */
			public static String getServerUrl(boolean isTestServer, CasioLibUtil.DeviceType deviceType,
					String fileName) {
				return GpsFirmwareDataFiles.getServerUrl(isTestServer) + "/" + getFolderName(deviceType) + "/"
						+ fileName;
			}
	
			/**
			 * ローカルのフォルダ名(deviceTypeごと)を取得する。
			 *
			 * @param deviceType 端末種別
			 * @return フォルダ名
			 */
			private static String getFolderName(CasioLibUtil.DeviceType deviceType) {
				final String gpsLsiName = deviceType.getGpsLsiNameForAirDataServer();
				final String firmFileNameForNFS = deviceType.getCasioFirmFileNameForAirDataServer();
				// The "casiofirm" part keeps these folders apart from SonyFirm folders, which
				// share the same parent directory, server URL and S3 host name.
				return String.format(FOLDER_NAME, gpsLsiName, firmFileNameForNFS);
			}
	
			/* download */
			/**
			 * AWSS3のバケット名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @return バケット名
			 */
			public static String getAWSS3Bucket(boolean isTestServer) {
				return getS3Bucket(isTestServer);
			}
			
			/**
			 * AWSS3のキー名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @return
			 * 		キー名
			 */
			public String getAWSS3DownloadKey(boolean isTestServer, CasioLibUtil.DeviceType deviceType) {
				return getAWSS3DownloadKey(isTestServer, deviceType, getFileName(deviceType));
			}
			
			/**
			 * AWSS3のキー名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @param fileName 内容名
			 * @return
			 * 		キー名
			 */
			public static String getAWSS3DownloadKey(boolean isTestServer, CasioLibUtil.DeviceType deviceType, String fileName) {
				return getS3DownloadHostName(isTestServer) + "/" + getFolderName(deviceType) + "/" + fileName;
			}
		}
	}

	/**
	 * ウォッチソフトウェア設定情報とバージョン情報のファイルを保存するディレクトリ。
	 */
	public static class WatchSoftFiles {
		/** ストレージ上のフォルダ名 */
		private static final String FOLDER_NAME = "watchsoft";
	
		/** サーバ上のホスト名 */
		private static final String HOST_NAME = "watchsoft";
	
		/** サーバ上のホスト名(試験用) */
		private static final String TEST_HOST_NAME = "testwatchsoft";
	
		/**
		 * ファイル操作用
		 *
		 * @param context 本アプリコンテキスト
		 * @return ディレクトリ
		 */
		private static File getLocalDir(Context context, boolean isTestServer) {
			return new File(AirDataConfig.getLocalDir(context, isTestServer), FOLDER_NAME);
		}

		/** ServerのURL(本番用) */
		private static final String URL = "https://cdn-g.example";

		/** ServerのURL(試験用) */
		private static final String TEST_URL = "https://test-cdn-g.example";

		/**
		 * ServerのURL
		 * @param isTestServer 試験用/本番用を判断するフラグ
		 * @return 本番用/試験用のURLを返す
		 */
		private static String getServerUrl(boolean isTestServer) {
			return toServerUrl(isTestServer ? TEST_URL : URL);
		}
		
		/* download */
		private static String getS3Bucket(boolean isTestServer) {
			return isTestServer ? S3_BUCKET_TEST : S3_BUCKET_PRODUCTION;
		}
		
		private static String getS3DownloadHostName(boolean isTestServer) {
			return isTestServer ? TEST_HOST_NAME : HOST_NAME;
		}

		/**
		 * ファイル種別
		 */
		public enum WatchSoft {
			/** 設定情報 */
			SETTING("AR%s-%s-setting.txt"),

			/** バージョン情報 */
			VERSION("AR%s-%s-version.txt");

			/** ファイル名 */
			private final String mFileName;

			/** フォルダ名フォーマット */
			private static final String FOLDER_NAME = "%s-%s";

			/**
			 * @param fileName ファイル名
			 */
			private WatchSoft(String fileName) {
				mFileName = fileName;
			}

			/**
			 * ファイル名を取得する。
			 *
			 * @param deviceType 内容名
			 * @param dataProtectVersion データ保護バージョン
			 * @return ファイル名
			 */
			public String getFileName(CasioLibUtil.DeviceType deviceType, int dataProtectVersion) {
				// The file name takes both the model number and the two-digit hex protect version.
				// For model "M" and version 0x1A, SETTING gives "ARM-1a-setting.txt".
				return String.format(mFileName, deviceType.getWatchSoftModelNumForAirDataServer(),
						getProtectVersionStr(dataProtectVersion));
			}
			
			/**
			 * ローカルに保存されたファイルを取得する。
			 *
			 * @param context 本アプリコンテキスト
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType 端末種別
			 * @param dataProtectVersion データ保護バージョン
			 *
			 * @return ファイル
			 */
			public File getLocalFile(Context context, boolean isTestServer, CasioLibUtil.DeviceType deviceType, int dataProtectVersion) {
				// The same protect version goes into both the directory and the file name, so the
				// two always agree.
				return new File(getLocalDir(context, isTestServer, deviceType, dataProtectVersion), getFileName(deviceType, dataProtectVersion));
			}

			/**
			 * サーバー上のURL。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @param dataProtectVersion データ保護バージョン
			 *
			 * @return URL
			 */
			public String getServerUrl(boolean isTestServer, CasioLibUtil.DeviceType deviceType, int dataProtectVersion) {
				// The protect version goes into both the folder and the file name of the URL.
				return getServerUrl(isTestServer, deviceType, getFileName(deviceType, dataProtectVersion), dataProtectVersion);
			}

			/**
			 * ローカルディレクトリ。
			 *
			 * @param context 本アプリコンテキスト
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType 端末種別
			 * @param dataProtectVersion データ保護バージョン
			 * @return ディレクトリ
			 */
			public static File getLocalDir(Context context, boolean isTestServer, CasioLibUtil.DeviceType deviceType, int dataProtectVersion) {
				return new File(WatchSoftFiles.getLocalDir(context, isTestServer), getFolderName(deviceType, dataProtectVersion));
			}

			/**
			 * アセット内にある最新バージョンを返す。
			 * 
			 * @param context
			 * 		コンテキスト
			 * @param isTestServer
			 * 		試験用/本番用
			 * @param deviceType
			 * 		デバイス種別
			 * @return
			 * 		バージョン
			 */
			public static String getAssetsVersion(Context context, boolean isTestServer, CasioLibUtil.DeviceType deviceType) {
				// This is the WatchSoft parent directory for the chosen server, not a model or
				// version folder. The model match happens in the loop below.
				File file = WatchSoftFiles.getLocalDir(context, isTestServer);
				String modelNum = deviceType.getWatchSoftModelNumForAirDataServer();
				String[] list = null;
				try {
					// The local directory path for the chosen server is used as a path inside the
					// APK assets, not on the file system. An IOException is logged and leaves list
					// null.
					list = context.getAssets().list(file.getPath());
				} catch (IOException e) {
					Log.w(Log.Tag.OTHER, "catch:", e);
				}
				// This returns a message instead of a version string. Callers must not treat the
				// result as a number without checking for it.
				if(list == null){
					return "WatchSoft directory is empty";
				}
				
				// -1 is lower than any version that can be parsed here, so it marks that no
				// matching folder was found.
				int max = -1;
				for (String dir : list) {
					// Only asset folders whose name starts with the model number followed by
					// "-" are considered, as getFolderName writes them.
					if (dir.startsWith(modelNum + "-")) {
						try {
							// The folder name is split on "-" and the second piece is parsed as
							// hex, as getProtectVersionStr writes it, so "M-1a" gives 26. A model number that itself
							// contains "-" would shift the pieces. A missing piece, or one that is
							// not a number, throws and is logged and skipped by the catch below.
							String[] split = dir.split("-");
							int version = Integer.parseInt(split[1], 16);
							if (max < version) {
								max = version;
							}
						} catch (Exception e) {
							Log.w(Log.Tag.OTHER, "catch:", e);
						}
					}
				}
				// Like the empty-directory case, this returns a plain message rather than a
				// version, so callers must check for it.
				if (max == -1) {
					return "Not Found";
				} else {
					// The result is written back as two hex digits, so 26 becomes "1a".
					return String.format("%02x", max);
				}
			}

			/**
			 * サーバー上のフォルダURL。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @param fileName 内容名
			 * @return URL
			 */
			public static String getServerUrl(boolean isTestServer, CasioLibUtil.DeviceType deviceType,
					String fileName, int dataProtectVersion) {
				return WatchSoftFiles.getServerUrl(isTestServer) + "/" + getFolderName(deviceType, dataProtectVersion) + "/" + fileName;
			}

			/**
			 * データ保護バージョンをファイル名に使用する文字列に変換する。
			 *
			 * @param dataProtectVersion
			 *            データ保護バージョン
			 * @return 16進数2桁の文字列
			 */
			private static String getProtectVersionStr(int dataProtectVersion) {
				// The value is cast to byte before formatting, so only its low 8 bits count and
				// the result is always two lowercase hex digits. For example, 0x1A gives "1a", 255
				// gives "ff", 256 wraps to "00" and 300 wraps to "2c". Callers that parse this
				// back must read it as base 16.
				return String.format("%02x", (byte) dataProtectVersion);
			}

			/**
			 * ローカルのフォルダ名(deviceTypeごと)を取得する。
			 *
			 * @param deviceType 内容名
			 * @return フォルダ名
			 */
			private static String getFolderName(CasioLibUtil.DeviceType deviceType, int dataProtectVersion) {
				// The folder name is "<model>-<hex version>", so each protect version of one model
				// gets its own folder, for example "M-1a". getHasDataProtectVersions depends on
				// this exact layout to find versions.
				return String.format(FOLDER_NAME, deviceType.getWatchSoftModelNumForAirDataServer(),
						getProtectVersionStr(dataProtectVersion));
			}

			/**
			 * データが存在する保護バージョン一覧を取得する<br/>
			 * 
			 * 保護バージョン00も含まれる<br/>
			 *
			 * @param context
			 *            コンテキスト
			 * @param deviceType
			 *            デバイス種別
			 * @return 保護バージョン配列(Byte型を10進数に変換したデータ　保護バージョン00～FFまで)
			 */
			public static int[] getHasDataProtectVersions(Context context,
					CasioLibUtil.DeviceType deviceType) {
				List<Integer> versions = new ArrayList<Integer>();

				// Two directories are scanned and their results merged. The false pass lists the
				// download directory on the file system, whose location depends on the
				// external-storage flag. The true pass builds the path that getLocalDir returns
				// for the test server and lists that path inside the APK assets.
				boolean[] checkLocals = {false, true};
				for (boolean checkLocal : checkLocals) {
					File parentDir = WatchSoftFiles.getLocalDir(context, checkLocal);
					String[] children = null;
					if (checkLocal) {
						try {
							children = context.getAssets().list(parentDir.getPath());
						} catch (IOException e) {
							Log.w(Log.Tag.OTHER, "catch:", e);
						}
					} else {
						// File.list returns null when the directory does not exist or cannot be
						// read. The null check below then skips this source instead of failing.
						children = parentDir.list();
					}

					// A missing directory or an asset listing that threw leaves children null.
					// That source contributes nothing, and an empty array is returned if both
					// sources are empty.
					if (children == null) {
						continue;
					}

					// This length is the width of the version suffix that getProtectVersionStr
					// adds, which is 2. The loop below cuts exactly this many characters from the
					// end of each folder name.
					int versionStrLength = getProtectVersionStr(0).length();
					// The folder name for version 0 is built only to find the part of the name
					// that is the same for every version. For model "M" it is "M-00", and removing
					// the last two characters leaves the prefix "M-".
					String expectFolderName = getFolderName(deviceType, 0);
					String expectFolderBaseName =
							expectFolderName.substring(0, expectFolderName.length() - versionStrLength);
					for (String child : children) {
						// A child folder matches only if it starts with the same "<model>-" prefix
						// that getFolderName produces. The trailing "-" stops model "AB" from
						// matching folders of model "ABC".
						if (child.startsWith(expectFolderBaseName)) {
							try {
								// The version is read from the last two characters as hex. For
								// example, "M-1a" gives 26. A name with non-hex characters there,
								// such as "M-" itself, throws NumberFormatException. The catch
								// below logs that name and skips it.
								String versionStr = child.substring(child.length() - versionStrLength);
								int version = Integer.parseInt(versionStr, 16);
								// Both sources can list the same version, so duplicates are
								// dropped here. Each version then appears once in the result.
								if (!versions.contains(version)) {
									versions.add(version);
								}
							} catch (RuntimeException e) {
								Log.d(Log.Tag.OTHER, "hasDataProtectVersions() unknown dir."
										+ " deviceType=" + deviceType
										+ ", dir=" + child);
							}
						}
					}
				}
				// The returned array is in ascending numeric order, no matter which source or
				// listing order each version came from. For example, found folders "M-1a" and
				// "M-00" give the array [0, 26].
				Collections.sort(versions);

				int[] versionsArray = new int[versions.size()];
				for (int i = 0; i < versionsArray.length; i++) {
					versionsArray[i] = versions.get(i).intValue();
				}
				return versionsArray;
			}
			
			/* download */
			/**
			 * AWSS3のバケット名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @return バケット名
			 */
			public static String getAWSS3Bucket(boolean isTestServer) {
				return getS3Bucket(isTestServer);
			}
			
			/**
			 * AWSS3のキー名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @param dataProtectVersion データ保護バージョン
			 * @return
			 * 		キー名
			 */
			public String getAWSS3DownloadKey(boolean isTestServer , CasioLibUtil.DeviceType deviceType, int dataProtectVersion) {
				return getAWSS3DownloadKey(isTestServer, deviceType, getFileName(deviceType, dataProtectVersion), dataProtectVersion);
			}
			
			/**
			 * AWSS3のキー名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @param fileName 内容名
			 * @param dataProtectVersion データ保護バージョン
			 * @return
			 * 		キー名
			 */
			public static String getAWSS3DownloadKey(boolean isTestServer , CasioLibUtil.DeviceType deviceType, String fileName, int dataProtectVersion) {
				// The S3 key, the server URL and the local path all use the same version folder
				// and file name. Changing the folder format changes all three together.
				return getS3DownloadHostName(isTestServer) + "/" + getFolderName(deviceType, dataProtectVersion) + "/" + fileName;
			}
		}
	}

	/**
	 * 地図ファイル設定情報とバージョン情報のファイルを保存するディレクトリ。
	 */
	public static class GpsMapDataFiles {
		/** ストレージ上のフォルダ名 */
		private static final String FOLDER_NAME = "gpsmapdata";
	
		/** サーバ上のホスト名 */
		private static final String HOST_NAME = "gpsmapdata";
	
		/** サーバ上のホスト名(試験用) */
		private static final String TEST_HOST_NAME = "testgpsmapdata";
	
		/**
		 * ファイル操作用
		 *
		 * @param context 本アプリコンテキスト
		 * @return ディレクトリ
		 */
		private static File getLocalDir(Context context, boolean isTestServer) {
			return new File(AirDataConfig.getLocalDir(context, isTestServer), FOLDER_NAME);
		}
	
		/** ServerのURL(本番用) */
		private static final String URL = "https://cdn-h.example";
	
		/** ServerのURL(試験用) */
		private static final String TEST_URL = "https://test-cdn-h.example";
	
		/**
		 * ServerのURL
		 * @param isTestServer 試験用/本番用を判断するフラグ
		 * @return 本番用/試験用のURLを返す
		 */
		private static String getServerUrl(boolean isTestServer) {
			return toServerUrl(isTestServer ? TEST_URL : URL);
		}
		
		/* download */
		private static String getS3Bucket(boolean isTestServer) {
			return isTestServer ? S3_BUCKET_TEST : S3_BUCKET_PRODUCTION;
		}
		
		private static String getS3DownloadHostName(boolean isTestServer) {
			return isTestServer ? TEST_HOST_NAME : HOST_NAME;
		}

		/**
		 * ファイル種別
		 */
		public enum Map {
			/** 設定情報 */
			SETTING("MA%s%s-setting2.txt"),

			/** バージョン情報 */
			VERSION("MA%s%s-version2.txt");
			
			/** ファイル名 */
			private final String mFileName;
			
			private static final String FOLDER_NAME = "map%s-%s";
			
			private Map(String fileName) {
				mFileName = fileName;
			}
			
			/**
			 * ファイル名を取得する。
			 *
			 * @param deviceType 内容名
			 * @return ファイル名
			 */
			public String getFileName(CasioLibUtil.DeviceType deviceType) {
				final String fileName = deviceType.getMapFileNameForAirDataServer();
				final String modelNum = deviceType.getMapModelNumForAirDataServer();
				// The map name and the model number are joined with no separator, so "Abc" and
				// "12" give "MAAbc12-setting2.txt".
				return String.format(mFileName, fileName, modelNum);
			}
			
			/**
			 * ローカルに保存されたファイルを取得する。
			 *
			 * @param context 本アプリコンテキスト
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType 端末種別
			 * @return ファイル
			 */
			public File getLocalFile(Context context, boolean isTestServer, CasioLibUtil.DeviceType deviceType) {
				return new File(getLocalDir(context, isTestServer, deviceType), getFileName(deviceType));
			}

			/**
			 * サーバー上のURL。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @return URL
			 */
			public String getServerUrl(boolean isTestServer, CasioLibUtil.DeviceType deviceType) {
				return getServerUrl(isTestServer, deviceType, getFileName(deviceType));
			}

			/**
			 * ローカルディレクトリ。
			 *
			 * @param context 本アプリコンテキスト
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType 端末種別
			 * @return ディレクトリ
			 */
			public static File getLocalDir(Context context, boolean isTestServer, CasioLibUtil.DeviceType deviceType) {
				return new File(GpsMapDataFiles.getLocalDir(context, isTestServer), getFolderName(deviceType));
			}

			/**
			 * サーバー上のフォルダURL。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @param fileName 内容名
			 * @return URL
			 */
			public static String getServerUrl(boolean isTestServer, CasioLibUtil.DeviceType deviceType, String fileName) {
				return GpsMapDataFiles.getServerUrl(isTestServer) + "/" + getFolderName(deviceType) + "/" + fileName;
			}

			/**
			 * ローカルのフォルダ名(deviceTypeごと)を取得する。
			 *
			 * @param deviceType 内容名
			 * @return フォルダ名
			 */
			private static String getFolderName(CasioLibUtil.DeviceType deviceType) {
				// Only the folder name is lowercased, and the file name keeps the original case.
				// For a map name "Abc" and model "12", the folder is "mapabc-12" and the SETTING
				// file is "MAAbc12-setting2.txt".
				final String lowCaseFileName = CasioLibUtil.toLowerCase(deviceType.getMapFileNameForAirDataServer());
				final String modelNum = deviceType.getMapModelNumForAirDataServer();
				return String.format(FOLDER_NAME, lowCaseFileName, modelNum);
			}
			
			/* download */
			/**
			 * AWSS3のバケット名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @return バケット名
			 */
			public static String getAWSS3Bucket(boolean isTestServer) {
				return getS3Bucket(isTestServer);
			}
			
			/**
			 * AWSS3のキー名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @return
			 * 		キー名
			 */
			public String getAWSS3DownloadKey(boolean isTestServer , CasioLibUtil.DeviceType deviceType) {
				return getAWSS3DownloadKey(isTestServer, deviceType, getFileName(deviceType));
			}
			
			/**
			 * AWSS3のキー名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @param fileName 内容名
			 * @return
			 * 		キー名
			 */
			public static String getAWSS3DownloadKey(boolean isTestServer , CasioLibUtil.DeviceType deviceType, String fileName) {
				return getS3DownloadHostName(isTestServer) + "/" + getFolderName(deviceType) + "/" + fileName;
			}
		}
	}

	/**
	 * 国の夏時間情報ファイルを保存するディレクトリ。
	 */
	public static class DstInfoFiles {
		/** ストレージ上のフォルダ名 */
		private static final String FOLDER_NAME = "dstinfo";

		/** サーバ上のホスト名 */
		private static final String HOST_NAME = "dstinfo";

		/** サーバ上のホスト名(試験用) */
		private static final String TEST_HOST_NAME = "testdstinfo";

		/**
		 * ファイル操作用
		 *
		 * @param context 本アプリコンテキスト
		 * @return ディレクトリ
		 */
		private static File getLocalDir(Context context, boolean isTestServer) {
			return new File(AirDataConfig.getLocalDir(context, isTestServer), FOLDER_NAME);
		}

		/** ServerのURL(本番用) */
		private static final String URL = "https://cdn-i.example";

		/** ServerのURL(試験用) */
		private static final String TEST_URL = "https://test-cdn-i.example";

		/**
		 * ServerのURL
		 * @param isTestServer 試験用/本番用を判断するフラグ
		 * @return 本番用/試験用のURLを返す
		 */
		private static String getServerUrl(boolean isTestServer) {
			return toServerUrl(isTestServer ? TEST_URL : URL);
		}
		
		/* download */
		private static String getS3Bucket(boolean isTestServer) {
			return isTestServer ? S3_BUCKET_TEST : S3_BUCKET_PRODUCTION;
		}
		
		private static String getS3DownloadHostName(boolean isTestServer) {
			return isTestServer ? TEST_HOST_NAME : HOST_NAME;
		}

		/**
		 * ファイル種別
		 */
		public enum DstId {
			/** 設定情報 */
			SETTING("DS%s-setting.txt"),

			/** バージョン情報 */
			VERSION("DS%s-version.txt");

			/** ファイル名 */
			private final String mFileName;

			private static final String FOLDER_NAME = "dstid-%s";

			private DstId(String fileName) {
				mFileName = fileName;
			}

			/**
			 * ファイル名を取得する。
			 *
			 * @param deviceType 内容名
			 * @return ファイル名
			 */
			public String getFileName(CasioLibUtil.DeviceType deviceType) {
				final String modelNum = deviceType.getDstIdModelNumForAirDataServer();
				// The folder is "dstid-<model>" and the file is "DS<model>-setting.txt" or
				// "DS<model>-version.txt".
				return String.format(mFileName, modelNum);
			}

			/**
			 * ローカルに保存されたファイルを取得する。
			 *
			 * @param context 本アプリコンテキスト
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType 端末種別
			 * @return ファイル
			 */
			public File getLocalFile(Context context, boolean isTestServer, CasioLibUtil.DeviceType deviceType) {
				return new File(getLocalDir(context, isTestServer, deviceType), getFileName(deviceType));
			}

			/**
			 * サーバー上のURL。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @return URL
			 */
			public String getServerUrl(boolean isTestServer, CasioLibUtil.DeviceType deviceType) {
				return getServerUrl(isTestServer, deviceType, getFileName(deviceType));
			}

			/**
			 * ローカルディレクトリ。
			 *
			 * @param context 本アプリコンテキスト
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType 端末種別
			 * @return ディレクトリ
			 */
			public static File getLocalDir(Context context, boolean isTestServer, CasioLibUtil.DeviceType deviceType) {
				return new File(DstInfoFiles.getLocalDir(context, isTestServer), getFolderName(deviceType));
			}

			/**
			 * サーバー上のフォルダURL。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @param fileName 内容名
			 * @return URL
			 */
			public static String getServerUrl(boolean isTestServer, CasioLibUtil.DeviceType deviceType, String fileName) {
				return DstInfoFiles.getServerUrl(isTestServer) + "/" + getFolderName(deviceType) + "/" + fileName;
			}

			/**
			 * ローカルのフォルダ名(deviceTypeごと)を取得する。
			 *
			 * @param deviceType 内容名
			 * @return フォルダ名
			 */
			private static String getFolderName(CasioLibUtil.DeviceType deviceType) {
				final String modelNum = deviceType.getDstIdModelNumForAirDataServer();
				return String.format(FOLDER_NAME, modelNum);
			}
			
			/* download */
			/**
			 * AWSS3のバケット名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @return バケット名
			 */
			public static String getAWSS3Bucket(boolean isTestServer) {
				return getS3Bucket(isTestServer);
			}
			
			/**
			 * AWSS3のキー名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @return
			 * 		キー名
			 */
			public String getAWSS3DownloadKey(boolean isTestServer , CasioLibUtil.DeviceType deviceType) {
				return getAWSS3DownloadKey(isTestServer, deviceType, getFileName(deviceType));
			}
			
			/**
			 * AWSS3のキー名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @param deviceType デバイス種別
			 * @param fileName 内容名
			 * @return
			 * 		キー名
			 */
			public static String getAWSS3DownloadKey(boolean isTestServer , CasioLibUtil.DeviceType deviceType, String fileName) {
				return getS3DownloadHostName(isTestServer) + "/" + getFolderName(deviceType) + "/" + fileName;
			}
		}

		/**
		 * うるう秒情報ファイル。
		 */
		public enum LeapSecond {
			/** うるう秒情報 */
			LEAPSECOND("leapsecond.txt"),

			/** バージョン情報 */
			VERSION("leapsecond-version.txt");

			/** ファイル名 */
			private final String mFileName;

			private static final String FOLDER_NAME = "leapsecond";

			private LeapSecond(String fileName) {
				mFileName = fileName;
			}

			/**
			 * ファイル名を取得する。
			 *
			 * @return ファイル名
			 */
			public String getFileName() {
				return mFileName;
			}

			/**
			 * ローカルに保存されたファイルを取得する。
			 *
			 * @param context 本アプリコンテキスト
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @return ファイル
			 */
			public File getLocalFile(Context context, boolean isTestServer) {
				return new File(getLocalDir(context, isTestServer), getFileName());
			}

			/**
			 * サーバー上のURL。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @return URL
			 */
			public String getServerUrl(boolean isTestServer) {
				// Leap second files have no device type. Every device shares the one "leapsecond"
				// folder on the DST info server.
				return DstInfoFiles.getServerUrl(isTestServer) + "/" + FOLDER_NAME + "/" + getFileName();
			}

			/**
			 * ローカルディレクトリ。
			 *
			 * @param context 本アプリコンテキスト
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @return ディレクトリ
			 */
			public static File getLocalDir(Context context, boolean isTestServer) {
				return new File(DstInfoFiles.getLocalDir(context, isTestServer), FOLDER_NAME);
			}
			
			/* download */
			/**
			 * AWSS3のバケット名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @return バケット名
			 */
			public static String getAWSS3Bucket(boolean isTestServer) {
				return getS3Bucket(isTestServer);
			}
			
			/**
			 * AWSS3のキー名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @return
			 * 		キー名
			 */
			public String getAWSS3DownloadKey(boolean isTestServer) {
				// The key uses the DST info host name for the chosen server and the fixed
				// leapsecond folder.
				return getS3DownloadHostName(isTestServer) + "/" + FOLDER_NAME + "/" + getFileName();
			}
		}

		/**
		 * 夏時間ルール情報ファイル。<br>
		 * <br>
		 * {@link #sortFiles}で優先度順(ダウンロード順)にソートされたVALUES()を返却することに注意。<br>
		 * enum順で参照したい場合は{@link #values}を使用すること。<br>
		 */
		public enum DstRule {
			
			/** 夏時間アベイラブル・都市別時刻設定情報 */
			CITY_HT(1, "dst_city_ht.txt"),
			
			/** 都市別追加時刻設定情報 */
			CITY_HTADD(2, "dst_city_htadd.txt"),
			
			/** 都市別WT情報 */
			CITY_WT(3, "dst_city_wt.txt"),
			
			/** 夏時間開始終了日時情報 */
			RULE(4, "dst_rule.txt"),
			
			/** 夏時間開始終了日時情報2 */
			RULE_2(5, "dst_rule_2.txt"),
			
			/** 国別・都市別ルール設定情報 */
			SELECTION(6, "dst_selection.txt"),
			
			/** ラマダン開始終了日時情報 */
			RAMADAN(7, "dst_ramadan.txt"),
			
			/** 夏時間択更新日時情報 */
			HISTORY(8, "dst_history.txt"),
			
			/** GPS地図設定情報 */
			MAP_POINT(98, "dst_map_point.txt"),
			
			/** バージョン情報 */
			VERSION(99, "dst_version.txt");

			/**
			 * Only sortFiles uses this to order downloads. The gaps (8, then 98, 99) leave room
			 * for new files between HISTORY and MAP_POINT without renumbering.
			 */
			private final int mPriority;

			/** ファイル名 */
			private final String mFileName;

			private static final String FOLDER_NAME = "dstrule";

			private DstRule(int priority, String fileName) {
				mPriority = priority;
				mFileName = fileName;
			}

			/**
			 * ファイル名を取得する。
			 *
			 * @return ファイル名
			 */
			public String getFileName() {
				return mFileName;
			}

			/**
			 * ローカルに保存されたファイルを取得する。
			 *
			 * @param context 本アプリコンテキスト
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @return ファイル
			 */
			public File getLocalFile(Context context, boolean isTestServer) {
				return new File(getLocalDir(context, isTestServer), getFileName());
			}

			/**
			 * サーバー上のURL。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @return URL
			 */
			public String getServerUrl(boolean isTestServer) {
				// DST rule files have no device type. Every device shares the one "dstrule" folder
				// on the DST info server.
				return DstInfoFiles.getServerUrl(isTestServer) + "/" + FOLDER_NAME + "/" + getFileName();
			}

			/**
			 * ローカルディレクトリ。
			 *
			 * @param context 本アプリコンテキスト
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @return ディレクトリ
			 */
			public static File getLocalDir(Context context, boolean isTestServer) {
				return new File(DstInfoFiles.getLocalDir(context, isTestServer), FOLDER_NAME);
			}

			/**
			 * ダウンロードの優先順にソートしたVALUES()を返却する。
			 *
			 * @return ダウンロードの優先順にソートしたVALUES()
			 */
			public static DstRule[] sortFiles() {
				// values() returns a new array on every call, so sorting it here never changes the
				// declared enum order used by values() elsewhere.
				DstRule[] sortFiles = values();
				// Arrays.sort on objects is stable, so two constants with equal priority would
				// keep their declared order.
				Arrays.sort(sortFiles, new Comparator<DstRule>(){
					@Override
					public int compare(DstRule lhs, DstRule rhs) {
						int ret;
						// Subtracting is safe here because every priority is between 1 and 99, so
						// it cannot overflow. A negative result puts the lower priority first, so
						// CITY_HT comes first and VERSION comes last.
						ret = lhs.mPriority -rhs.mPriority;
						return ret;
					}
				});
				return sortFiles;
			}
			
			/* download */
			/**
			 * AWSS3のバケット名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @return バケット名
			 */
			public static String getAWSS3Bucket(boolean isTestServer) {
				return getS3Bucket(isTestServer);
			}
			
			/**
			 * AWSS3のキー名。
			 *
			 * @param isTestServer 試験用/本番用を判断するフラグ
			 * @return
			 * 		キー名
			 */
			public String getAWSS3DownloadKey(boolean isTestServer) {
				// The key uses the DST info host name for the chosen server and the fixed dstrule
				// folder.
				return getS3DownloadHostName(isTestServer) + "/" + FOLDER_NAME + "/" + getFileName();
			}
		}
	}
}
