package com.dradania.casiolib.ble.client;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * Bluetooth接続時に行う設定処理ハンドラクラス群です.
 */
public class BleConfigurationHandlers
{
	/**
	 * タスク処理を行うインタフェースです. <br>
	 * ハンドラで実際に処理を行う箇所を分離するために使用します.
	 *
	 */
	private interface IHandlerTask
	{
		void onHandleMessage( int aWhat, Object aExtra );
	}

	/**
	 * CASIO SHB100向けの設定ハンドラです. <br>
	 * FindMe中とFindMe中以外で接続処理の内容を変更しています. <br>
	 */
	private static final class CasioShb100Handler extends BleConfiguration.ConfigurationHandlerBase
	{
		/** 接続に必要なのプライマリUUIDs */
		private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = new BleConstants.GattUuid[] { BleConstants.GattUuid.TX_POWER_SERVICE, BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE, BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE, BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE };

		/** タスクハンドラ. 再接続か新規接続によって処理を切り替えます */
		private volatile IHandlerTask mHandlerTask;

		/** 現在の接続の種別 */
		private int mKindsOfConnection = -1;

		/** アプリ内で保持するDSTバージョン */
		private final int mAppWatchVersion;

		/** Google Analytics リセット判定フラグ. */
		private boolean mIsNeedResetGoogleAnalyticsData = false;

		/** DST情報をアップデート実行済かを判定するフラグ. */
		private boolean mIsUpdatedDstVersion = false;

		public CasioShb100Handler( Looper aLooper, BleConfiguration aConfig )
		{
			super( aLooper, aConfig );
			// 登録済のDevice情報があるかを判定して再接続か新規接続かどちらかの処理を最初に割り当てる.
			if ( isRegisteredWatchInfo() )
			{
				this.mHandlerTask = new FirstHalfReconnectHandlerTask();
			}
			else
			{
				this.mHandlerTask = new FirstHalfNewConnectHandlerTask();
			}
			// The app DST version is read once per handler. A change made during this connection
			// is not seen until the next handler.
			this.mAppWatchVersion = getDstVersion();
		}

		@Override
		protected void onHandleMessage( int aWhat, Object aExtra )
		{
			// Messages go to whichever task is current. startSecondHalfTask swaps it, so a code
			// only handled by the other task is dropped.
			this.mHandlerTask.onHandleMessage( aWhat, aExtra );
		}

		/**
		 * 設定処理の前半が問題なく完了した場合. <br>
		 * 現在の接続種別によってFindMe中の処理を設定します.
		 */
		private void startSecondHalfTask()
		{
			if ( this.mKindsOfConnection == 2 )
			{
				// The task is swapped before the request is made, so its reply reaches the new
				// task. With kind 2, only 208 or 8 ends the settings.
				this.mHandlerTask = new SecondHalfFindMeHandlerTask();
				getConfiguration().requestWriteCiasAlCcc( true );
			}
			else
			{
				this.mHandlerTask = new SecondHalfConnectHandlerTask();
				switch ( this.mKindsOfConnection )
				{
					case 0:
					case 1:
						getConfiguration().requestReadCwfsSBLE();
						break;
					default:
						// SBLEの読み書きを行わずに次処理へ
						this.sendEmptyMessage( 6 );
						break;
				}
			}
		}

		@Override
		protected BleConstants.GattUuid[] getPrimaryServiceUuids()
		{
			return PRIMARY_SERVICE_UUIDS;
		}

		// -----------------------
		//

		/**
		 * 再接続時の前半の処理タスク.
		 *
		 */
		private class FirstHalfReconnectHandlerTask implements IHandlerTask
		{
			@Override
			public void onHandleMessage( int aWhat, Object aExtra )
			{
				BleConfiguration config = getConfiguration();
				switch ( aWhat )
				{
					// Reconnect order: 2 reads AI, 25 reads BLEF, 18 checks the kind and writes
					// the stored name, and 24 moves to the second half. Any code missing from this
					// switch is ignored while this task is current.
					case 2:
						// This sleep blocks this handler's looper thread for 2 seconds. Other
						// messages wait in the queue until it ends.
						if ( isWaitOnFirstWrite() )
						{
							// 2秒スリープ.
							SystemClock.sleep( 2000 );
						}
						config.requestReadCwfsAi();
						break;
					case 18:
						// A null or non-array result fails the whole configuration through 999.
						if ( ( aExtra instanceof byte[] ) == false )
						{// 読み込めなかった場合
							sendEmptyMessage( 999 );
							break;
						}
						mKindsOfConnection = RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection( (byte[])aExtra );
						config.setWfsBlefKindsOfConnection( mKindsOfConnection );
						// Only FAILED stops here. Every other result goes on to the name write.
						GattClientService.ConnectingContinueResult result = getConnectingContinueResultForRestrictMultiConnection( mKindsOfConnection );
						if ( result == GattClientService.ConnectingContinueResult.FAILED )
						{
							// 接続制限の場合
							Log.d( Log.Tag.BLUETOOTH, "Current application state is cannot connection. kindsOfConnection=" + mKindsOfConnection );
							setFailureCause( BleConfiguration.FailureCause.MISMATCH_KINDS_OF_CONNECTION );
							sendEmptyMessage( 999 );
							break;
						}
						config.requestWriteCwfsWn( config.getWatchInfo().getName() );
						break;
					case 25:
						if ( ( aExtra instanceof Boolean ) == false )
						{// 実装上の不備がある場合
							sendEmptyMessage( 999 );
							break;
						}
						boolean isJoined = ( (Boolean)aExtra ).booleanValue();
						if ( isJoined )
						{
							// 次はBLEFを読み込む
							config.requestReadCwfsBLEF();
						}
						else
						{
							// ペアリングされていない場合
							getGattClientService().getAnalyticsServer().setDisableAnalyticsOnCurrentConnection( getConnectWatchClient().getDevice() );
							// 保存している接続機種を必ず削除
							config.deleteWatchInfo();
							// The stored watch info is deleted before failing, so the next
							// connection is handled as a new one.
							setFailureCause( BleConfiguration.FailureCause.MISMATCH_AI );
							sendEmptyMessage( 999 );
							break;
						}
						break;
					case 24:
						startSecondHalfTask();
						break;
					default:
						break;
				}
			}
		}

		/**
		 * 新規接続時の前半の処理タスク.
		 *
		 */
		private class FirstHalfNewConnectHandlerTask implements IHandlerTask
		{
			private String mReadWatchName = null;

			// -----------------------
			//

			@Override
			public void onHandleMessage( int aWhat, Object aExtra )
			{
				BleConfiguration config = getConfiguration();
				switch ( aWhat )
				{
					// New-connection order: 2 reads the name, 23 reads BLEF, 18 checks the kind
					// and writes AI, and 26 saves the info and moves to the second half.
					case 2:
						if ( isWaitOnFirstWrite() )
						{
							// 2秒スリープ.
							SystemClock.sleep( 2000 );
						}
						config.requestReadCwfsWn();
						break;
					case 23:
						if ( ( aExtra instanceof String ) == false )
						{// 読み込めなかった場合
							sendEmptyMessage( 999 );
							break;
						}
						this.mReadWatchName = (String)aExtra;
						config.requestReadCwfsBLEF();
						break;
					case 18:
						if ( ( aExtra instanceof byte[] ) == false )
						{// 読み込めなかった場合
							sendEmptyMessage( 999 );
							break;
						}
						mKindsOfConnection = RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection( (byte[])aExtra );
						config.setWfsBlefKindsOfConnection( mKindsOfConnection );
						GattClientService.ConnectingContinueResult result = getConnectingContinueResultForRestrictMultiConnection( mKindsOfConnection );
						if ( result == GattClientService.ConnectingContinueResult.FAILED )
						{
							// 接続制限の場合
							Log.d( Log.Tag.BLUETOOTH, "Current application state is cannot connection. kindsOfConnection=" + mKindsOfConnection );
							setFailureCause( BleConfiguration.FailureCause.MISMATCH_KINDS_OF_CONNECTION );
							sendEmptyMessage( 999 );
							break;
						}
						// A new connection only goes on for kinds 0 and 1. Setting the flag makes
						// case 303 send the END-type analytics transfer.
						switch ( mKindsOfConnection )
						{
							case 0:
							case 1:
								// ペアリング処理
								mIsNeedResetGoogleAnalyticsData = true;
								break;
							default:
								Log.d( Log.Tag.BLUETOOTH, "New connection, bat kinds-of-connection is not connection." );
								setFailureCause( BleConfiguration.FailureCause.MISMATCH_KINDS_OF_CONNECTION );
								sendEmptyMessage( 999 );
								return;
						}
						config.requestWriteCwfsAi();
						break;
					case 26:
						WatchInfo watchInfo = config.getWatchInfo();
						// The name stays null if 23 never arrived. In that case the name already
						// in the watch info is kept.
						if ( this.mReadWatchName != null )
						{
							watchInfo.setName( this.mReadWatchName );
						}
						// Part-time-link, always-connect device types skip saving, but the second
						// half still runs.
						if ( !getDeviceType().isPartTimeLinkAndAlwaysConnect() )
						{
							getGattClientService().saveWatchInfo( watchInfo );
						}
						startSecondHalfTask();
						break;
					default:
						break;
				}
			}
		}

		/**
		 * FindMe中に行う処理タスク. <br>
		 * FindMeの終了を待つようになっています.
		 *
		 */
		private class SecondHalfFindMeHandlerTask implements IHandlerTask
		{
			@Override
			public void onHandleMessage( int aWhat, Object aExtra )
			{
				BleConfiguration config = getConfiguration();
				switch ( aWhat )
				{
					case 208:
						// A 999 still in the queue is dropped, so it cannot run as a failure after
						// finishing.
						removeMessages( 999 );
						setFailureCause( BleConfiguration.FailureCause.SUCCESS_FINDME );
						finishAllSettings();
						config.notifyOnFinishIfNeeded();
						break;
					case 8:
						removeMessages( 999 );
						setFailureCause( BleConfiguration.FailureCause.SUCCESS_FINDME );
						finishAllSettings();
						getConfiguration().notifyOnFinishIfNeeded();
						break;
					default:
						break;
				}
			}
		}

		/**
		 * FindMe中以外の場合処理タスク.
		 *
		 */
		private class SecondHalfConnectHandlerTask implements IHandlerTask
		{
			@Override
			public void onHandleMessage( int aWhat, Object aExtra )
			{
				BleConfiguration config = getConfiguration();
				switch ( aWhat )
				{
					case 5:
						if ( ( aExtra instanceof byte[] ) == false )
						{// 読み込めなかった場合
							sendEmptyMessage( 999 );
							break;
						}
						// The value read is kept in the configuration and written back to the
						// watch as it is.
						byte[] swch = (byte[])aExtra;
						config.updateCwfsSBLE( swch );
						config.requestWriteCwfsSBLE( swch );
						break;
					case 6:
						sendEmptyMessage( 303 );
						break;
					case 36:
						// Kinds 3 and 4 write the current time without waiting for the write
						// response.
						if ( ( mKindsOfConnection == 3 ) || ( mKindsOfConnection == 4 ) )
						{
							config.requestWriteCctsCtNoWaitResponse();
						}
						else
						{
							config.requestWriteCctsCt();
						}
						break;
					case 303:
						// Order matters here. The first-pairing reset comes before the per-kind
						// transfers, and kinds other than 0, 1 and 3 go straight to the version
						// read. 102 resumes with that read after a transfer.
						if ( mIsNeedResetGoogleAnalyticsData )
						{
							// 初接続時のみGoogleAnalyticsリセット処理を実施.
							config.requestTransGoogleAnalyticsData( ConvoyDataReceiveServer.TimeOutType.END, true );
						}
						else if ( ( mKindsOfConnection == 0 ) || ( mKindsOfConnection == 1 ) )
						{
							config.requestTransGoogleAnalyticsData( ConvoyDataReceiveServer.TimeOutType.ABORT, true );
						}
						else if ( mKindsOfConnection == 3 )
						{
							config.requestTransGoogleAnalyticsData( ConvoyDataReceiveServer.TimeOutType.ABORT, false );
						}
						else
						{
							// 次はCWFSのVersionInformationを読み込み
							config.requestReadCwfsVersionInformation();
						}
						break;
					case 102:
						config.requestReadCwfsVersionInformation();
						break;
					case 37:
						byte[] versionInformation = null;
						if ( aExtra instanceof byte[] )
						{
							versionInformation = (byte[])aExtra;
						}
						if ( versionInformation == null )
						{
							sendEmptyMessage( 999 );
							break;
						}
						// アプリ内に保持しているDSTバージョンと接続機器のDSTバージョンを比較する.
						final int connectDeviceVersion = RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.getVersion( versionInformation );
						// If the versions match, the DST data write is skipped. Otherwise the path
						// is 101 (mark the update and write the app version), then 38 (notify),
						// then 34.
						if ( connectDeviceVersion == mAppWatchVersion )
						{
							// 次はDSTの読み出しを行う.
							config.requestReadCwfsDstWatchState();
							break;
						}
						else
						{
							// バージョンが相違している場合はDST情報を書き込む.
							config.requestWriteDstData( false );
							break;
						}
					case 101:
						this_setUpdatedDstVersion();
						config.requestWriteCwfsVersionInformation( mAppWatchVersion );
						break;
					case 38:
						// mIsUpdatedDstVersionがtrueの場合はアップデートを行った
						if ( mIsUpdatedDstVersion )
						{
							// DSTアップデートを行った旨の通知を生成
							sendDstRuleUpdatedNotification( getGattClientService(), mAppWatchVersion );
						}
						// 次はDSTの状態を読み込む
						config.requestReadCwfsDstWatchState();
						break;
					case 34:
						byte[] dstWatchState = null;
						if ( aExtra instanceof byte[] )
						{
							// dstWatchState stays null when the read gave no array. That null is
							// passed on as it is.
							dstWatchState = (byte[])aExtra;
						}
						// DSTを設定する.
						config.requestWriteCwfsDstWatchStateValues( DstWatchStateValuesCreator.getDstWatchStateValues( getGattClientService(), getConnectWatchClient(), dstWatchState ) );
						break;
					case 200:
						// Kinds 3 and 4 end with SUCCESS_AND_DISCONNECT. The others wait 1 second
						// on the looper thread before finishing.
						if ( ( mKindsOfConnection == 3 ) || ( mKindsOfConnection == 4 ) )
						{
							setFailureCause( BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT );
						}
						else
						{
							SystemClock.sleep( 1000 );
						}
						// Only kind 3 records auto-connect history. The time it returns is also
						// stored as the last adjustment time.
						if ( mKindsOfConnection == 3 )
						{
							// 接続履歴を記録
							WatchInfo watchInfo = config.getWatchInfo();
							long millis = watchInfo.addAutoConnectHistory();
							getGattClientService().updateWatchInfo( watchInfo );
							CasioLib.getInstance().getDBHelper().insertOrUpdateLastAdjustmentTimeMillisecond( watchInfo, millis );
						}
						finishAllSettings();
						config.notifyOnFinishIfNeeded();
						break;
					default:
						break;
				}
			}

			/**
			 * This only sets the flag that case 38 checks to decide whether to send the update
			 * notification.
			 */
			private void this_setUpdatedDstVersion()
			{
				// 次はDSTの書き込みを行う.
				mIsUpdatedDstVersion = true;
			}
		}
	}

	/**
	 * QW5519向けの設定ハンドラです.
	 */
	private static final class QW5519Handler extends UseAllFeaturesModelHandlerBase
	{
		/** DST情報をアップデート実行済かを判定するフラグ. */
		private boolean mIsUpdatedDstVersion = false;

		/** アプリ内で保持するDSTバージョン */
		private final int mAppWatchVersion = getDstVersion();

		/** ModuleIdを読み込むか */
		private final boolean mReadModuleId;

		public QW5519Handler( Looper looper, BleConfiguration configuration, boolean mReadModuleId )
		{
			super( looper, configuration );
			this.mReadModuleId = mReadModuleId;
		}

		@Override
		protected void onReadKindsOfConnection()
		{
			// The kind read needs no extra step for this model, so the base flow goes on at once.
			nextReadKindsOfConnection();
		}

		@Override
		protected IHandlerTask getSecondHalfConnectHandlerTask()
		{
			return new SecondHalfConnectHandlerTask();
		}

		private class SecondHalfConnectHandlerTask implements IHandlerTask
		{
			@Override
			public void onHandleMessage( int aWhat, Object aExtra )
			{
				Log.d( Log.Tag.BLUETOOTH, "QW5519Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat );
				BleConfiguration config = getConfiguration();

				switch ( aWhat )
				{
					case 5:
						if ( ( aExtra instanceof byte[] ) == false )
						{// 読み込めなかった場合
							sendEmptyMessage( 999 );
							break;
						}
						byte[] swch = (byte[])aExtra;
						config.updateCwfsSBLE( swch );
						config.requestWriteCwfsSBLE( swch );
						break;
					case 6:
						// When the module ID is not read, sending 43 with no extra skips the
						// module-ID block but still goes on to the analytics step.
						if ( mReadModuleId )
						{
							config.requestReadCwfsModuleId();
						}
						else
						{
							// ModuleIdを読み込まずに次処理へ
							sendEmptyMessage( 43 );
						}
						break;
					case 43:
						// A missing or non-array result does not fail here. It only skips the
						// module-ID and serial handling.
						if ( aExtra instanceof byte[] )
						{
							byte[] byteArray = (byte[])aExtra;
							String moduleId = CasioLibUtil.toHexStringNoSpace( byteArray );

							WatchInfo watchInfo = config.getWatchInfo();

							GattClientService service = getGattClientService();
							// ModuleIdが変わった場合、Serialを無効
							if ( !TextUtils.isEmpty( moduleId ) && !moduleId.equals( watchInfo.getModuleId() ) )
							{
								watchInfo.setModuleId( moduleId );
								watchInfo.setSerial( null );
								service.updateWatchInfo( watchInfo );
							}
							// The serial request is made on every module-ID read, even when the ID
							// has not changed.
							config.requestGetSerialAsync();
						}

						// This is the same analytics order as the other handler. Kinds other than
						// 0, 1 and 3 go straight to the version read.
						if ( mIsNeedResetGoogleAnalyticsData )
						{
							// 初接続時のみGoogleAnalyticsリセット処理を実施.
							config.requestTransGoogleAnalyticsData( ConvoyDataReceiveServer.TimeOutType.END, true );
						}
						else if ( ( mKindsOfConnection == 0 ) || ( mKindsOfConnection == 1 ) )
						{
							config.requestTransGoogleAnalyticsData( ConvoyDataReceiveServer.TimeOutType.ABORT, true );
						}
						else if ( mKindsOfConnection == 3 )
						{
							config.requestTransGoogleAnalyticsData( ConvoyDataReceiveServer.TimeOutType.ABORT, false );
						}
						else
						{
							// 次はCWFSのVersionInformationを読み込み
							config.requestReadCwfsVersionInformation();
						}
						break;
					case 36:
						if ( ( mKindsOfConnection == 3 ) || ( mKindsOfConnection == 4 ) )
						{
							config.requestWriteCctsCtNoWaitResponse();
						}
						else
						{
							config.requestWriteCctsCt();
						}
						break;
					case 200:
						if ( ( mKindsOfConnection == 3 ) || ( mKindsOfConnection == 4 ) )
						{
							setFailureCause( BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT );
						}
						else
						{
							SystemClock.sleep( 1000 );
						}
						if ( mKindsOfConnection == 3 )
						{
							// 接続履歴を記録
							WatchInfo watchInfo = config.getWatchInfo();
							long millis = watchInfo.addAutoConnectHistory();
							getGattClientService().updateWatchInfo( watchInfo );
							CasioLib.getInstance().getDBHelper().insertOrUpdateLastAdjustmentTimeMillisecond( watchInfo, millis );
						}
						finishAllSettings();
						config.notifyOnFinishIfNeeded();
						break;
					case 102:
						config.requestReadCwfsVersionInformation();
						break;
					case 37:
						byte[] versionInformation = null;
						if ( aExtra instanceof byte[] )
						{
							versionInformation = (byte[])aExtra;
						}
						if ( versionInformation == null )
						{
							sendEmptyMessage( 999 );
							break;
						}
						// アプリ内に保持しているDSTバージョンと接続機器のDSTバージョンを比較する.
						final int connectDeviceVersion = RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.getVersion( versionInformation );
						// If the versions match, the DST data write is skipped. Otherwise 101
						// writes the app version and sets the flag that 38 checks.
						if ( connectDeviceVersion == mAppWatchVersion )
						{
							// 次はDSTの読み出しを行う.
							config.requestReadCwfsDstWatchState();
							break;
						}
						else
						{
							// バージョンが相違している場合はDST情報を書き込む.
							config.requestWriteDstData( false );
							break;
						}
					case 101:
						// 次はDSTの書き込みを行う.
						mIsUpdatedDstVersion = true;
						config.requestWriteCwfsVersionInformation( mAppWatchVersion );
						break;
					case 38:
						// mIsUpdatedDstVersionがtrueの場合はアップデートを行った
						if ( mIsUpdatedDstVersion )
						{
							// DSTアップデートを行った旨の通知を生成
							sendDstRuleUpdatedNotification( getGattClientService(), mAppWatchVersion );
						}
						// 次はDSTの状態を読み込む
						config.requestReadCwfsDstWatchState();
						break;
					case 34:
						byte[] dstWatchState = null;
						if ( aExtra instanceof byte[] )
						{
							dstWatchState = (byte[])aExtra;
						}
						// DSTを設定する.
						config.requestWriteCwfsDstWatchStateValues( DstWatchStateValuesCreator.getDstWatchStateValues( getGattClientService(), getConnectWatchClient(), dstWatchState ) );
						break;
					default:
						break;
				}
			}
		}
	}
}
