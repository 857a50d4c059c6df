package com.dradania.casiolib.airdata;

import android.content.Context;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.dradania.casiolib.airdata.AirDataConfig.SwimFirmwareDataFiles;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmSetting;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmVersion;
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
 * Downloads the swim firmware set into a tmp folder under the device's swim-firmware directory.
 * Files are moved into place only after the version, setting, data file, MD5 and a second version
 * download all pass.
 */
public final class FileUploader {

	/**
	 * 20 s = 20000 ms, the longest wait for each AWS download callback.
	 */
	private static final long TIMEOUT_TIME = TimeUnit.SECONDS.toMillis( 20 );
	
	public static interface IOnFileUploadedListener {
		public void onFileUploaded( final Result result, final boolean updated );
	}
	
	public static enum Result {
		SUCCESS_NO_UPDATE,
		SUCCESS_UPDATE,
		FAILED,
	}
	
	private static class ResultInfo {
		public Result mResult = Result.FAILED;
		public boolean mUpdateDstRule = false;
	}
	
	/**
	 * This one flag serves every AWS download in turn. It is written from the listener callback
	 * and read after the latch wait.
	 */
	private boolean mIsAWSS3DownloadSuccessed = false;
	
	private final ServerUtil.Downloader mDownloader = new ServerUtil.Downloader();

	/**
	 * SWIMMING FW を更新する <br>
	 * ダウンロード処理ごと swim-firmware ディレクトに上書きを行う。<br>
	 * version ファイルの更新が行われたときのみに、ダウンロードしたほかのファイルを swim-fimware ディレクトに移動する。<br> 
	 * 一度チェックしたかは check に書き込みを行う。<br>
	 */
	private Result updateSwimFirm( final Context context, final boolean isDebug, final CasioLibUtil.DeviceType deviceType, final Set<File> check ) {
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
		// Leftovers from an earlier interrupted run are removed so they cannot mix with this run's
		// files.
		CasioLibUtil.deleteFile( dstTmp );
		if ( !dstTmp.mkdirs() ) {
			// DL用のディレクトが作成できなかった場合
			Log.w( Log.Tag.OTHER, "failed create tmp directory. dir=" + dstTmp );
			return Result.FAILED;
		}
		
		// ローカルに保存しているバージョンファイルをロードする<br>
		// サーバーのバージョンが保存しているバージョンを超えている場合のみ設定ファイルとデータをダウンロードする<br>
		SwimFirmVersion swimFirmVersion = SwimFirmVersion.load( context, deviceType );
		// Without a local version there is nothing to compare against, so no download is
		// attempted.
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
			mDownloader.download( context, SwimFirmwareDataFiles.SwimFirm.VERSION.getAWSS3DownloadKey( isDebug, deviceType ), SwimFirmwareDataFiles.SwimFirm.getAWSS3Bucket( isDebug ), swimFirmVersionFile, listener );

			// ダウンロードが終わるまで処理を止める
			try {
				// This returns on the first COMPLETED, CANCELED or FAILED callback, or after 20 s.
				// The result is read from the flag the listener sets, which stays false if no
				// COMPLETED arrives.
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
			return Result.FAILED;
		}
		// 一度swim-firm-ver.bin の中身をみてバージョンを確認し保存しているバージョンが変わっていないときはここで処理を終了
		else if ( swimFirmVersion != null && newVersion <= swimFirmVersion.getAppVersion() ) {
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
		// The data file name comes from the downloaded setting file. Names that resolve outside
		// tmp or dst, such as ones with ".." or an absolute path, are rejected before anything is
		// written or moved.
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

		// A reported success is not enough; the file must also exist on disk.
		if( !isDownloadSuccess || !swimFirmFile.exists() ) {
			// ↑で指定したファイル名のダウンロードに失敗した場合はエラーとする
			return Result.FAILED;
		}

		// ダウンロードしたファイルのチェックサムの確認
		String checksum = CasioLibUtil.getMD5CheckSum( swimFirmFile );
		// The data file must match the MD5 listed in the setting file, or nothing is moved.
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

		// The second version file must also parse, with a result of 0 or more, before any file in
		// dst is replaced.
		if( !isDownloadSuccess || SwimFirmVersion.checkFile( swimFirmNewVersionFile ) < 0 ) {
			// swim-firm-ver.bin のダウンロードに失敗 or swim-firm-ver.bin のバージョンのチェックに失敗した場合はエラーとする
			return Result.FAILED;
		}
		
		/*
		 * DLしたファイルを swim-firm に移動させる
		 */
		
		final File dstSwimFirmSettingFile = SwimFirmwareDataFiles.SwimFirm.SETTING.getLocalFile( context, false, deviceType );
		
		// The old setting is loaded before its file is deleted, because the old data file name is
		// read from it.
		SwimFirmSetting oldSwimSetting = SwimFirmSetting.load( context, false, deviceType );
		
		final File dstSwimFirmVersionFile = SwimFirmwareDataFiles.SwimFirm.VERSION.getLocalFile( context, false, deviceType );
		
		// 移動先にすでにあるファイルを削除
		CasioLibUtil.deleteFile( dstSwimFirmSettingFile );
		// The old data file is deleted only when its name resolves inside dst.
		if( null != oldSwimSetting && isInsideDir( dst, new File( dst, oldSwimSetting.getFileName() ) ) ) CasioLibUtil.deleteFile( new File( dst, oldSwimSetting.getFileName() ) );
		CasioLibUtil.deleteFile( dstSwimFirmVersionFile );
		
		// ファイル移動
		final Map<File, File> move = new HashMap<>();
		move.put( swimFirmSettingFile, dstSwimFirmSettingFile );
		move.put( swimFirmFile, new File( dst, swimSetting.getFileName() ) );
		move.put( swimFirmNewVersionFile, dstSwimFirmVersionFile );
		
		// Renames run in HashMap iteration order, which is not fixed. A failed rename returns
		// FAILED and leaves any files already renamed in dst, with the old files already deleted.
		for ( final Map.Entry<File, File> e : move.entrySet() ) {
			if ( !e.getKey().renameTo( e.getValue() ) ) {
				Log.w( Log.Tag.FILE, "failed to rename " + e.getKey().getName() );
				return Result.FAILED;
			}
		}
		
		// The version is reloaded from dst only for the log; -1 means it could not be loaded.
		swimFirmVersion = SwimFirmVersion.load( context, deviceType );
		Log.d( Log.Tag.OTHER, "[ADEF] new app-ver=" + ( swimFirmVersion == null ? -1 : swimFirmVersion.getAppVersion() ) );
		
		return Result.SUCCESS_UPDATE;
	}

	/**
	 * file が dir の配下にあるかどうかを返す
	 */
	private static boolean isInsideDir( final File dir, final File file ) {
		try {
			// The trailing separator stops dir "/a/b" from matching "/a/bc/x". The dir itself also
			// does not count as inside. A canonicalization error counts as outside.
			final String dirPath = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith( dirPath );
		} catch ( IOException e ) {
			return false;
		}
	}

	/**
	 * AWSS3からのファイルのダウンロードが成功したかどうかを設定する
	 * @param isSuccessed ダウンロードが成功した場合にtrue
	 */
	private void setAWSSDownloadResult( boolean isSuccessed ){
		mIsAWSS3DownloadSuccessed = isSuccessed;
	}


	/**
	 * AWSS3からのファイルダウンロードが成功したかどうかを取得する
	 * @return ダウンロードが成功した場合にtrue
	 */
	private boolean isAWSSS3DownloadSuccessed(){
		return mIsAWSS3DownloadSuccessed;
	}
	
	/**
	 * AWSのコールバックを受け取るリスナー
	 */
	private class AWSTransferListener implements TransferListener {
		/**
		 * スレッド制御用変数
		 */
		private CountDownLatch mLatck;

		/**
		 * コンストラクター
		 * @param latch スレッド制御用変数
		 */
		public AWSTransferListener( CountDownLatch latch ){
			mLatck = latch;
		}

		/**
		 * ステータスが変更されたときに呼ばれる
		 * @param id ID
		 * @param state ステータス
		 */
		@Override
		public void onStateChanged( int id, TransferState state ) {
			// Progress and other states are ignored. Only these three terminal states release the
			// latch.
			switch( state ){
				case COMPLETED:
					// ダウンロード成功を設定してラッチを終了させる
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

		/**
		 * 進捗状況が変更されたときに呼ばれる(未使用)
		 * @param id ID
		 * @param bytesCurrent ダウンロード済みサイズ
		 * @param bytesTotal 全数
		 */
		@Override
		public void onProgressChanged( int id, long bytesCurrent, long bytesTotal) {
		}

		/**
		 * エラーが出たときに呼ばれる(未使用)
		 * @param id ID
		 * @param e エラー
		 */
		@Override
		public void onError( int id, Exception e ) {
		}
	}
}
