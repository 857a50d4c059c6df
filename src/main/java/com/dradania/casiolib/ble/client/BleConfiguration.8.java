package com.dradania.casiolib.ble.client;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.concurrent.TimeUnit;

/**
 * 接続後の設定書込みを管理するクラス.
 */
public class BleConfiguration {

	public interface IOnBleConfigurationListener {
		public void onFinish(boolean aIsSuccess, FailureCause aFailureCause, int aStatusCode, String aFirmVersion);
	}

	/**
	 * コンフィグレーション動作がFailureになった理由を示す列挙型です．
	 */
	public enum FailureCause {
		/** 原因不明です． */
		UNKNWON,
		/** 設定書き込み先にサービスが見つかりません． */
		NOT_FOUND_SERVICE,
		/** 機器からの応答がありません． */
		NO_RESPONSE,
		/** AI書込み時のレスポンスの項目が不正です． */
		MISMATCH_AI,
		/** リモートデバイスとのつなげる数異常です． */
		MISMATCH_KINDS_OF_CONNECTION,
		/** 強制的にBTの接続とCTMの復元処理を実施した場合にこのFailureCauseになります． */
		FORCE_BT_REBOOT,
		/** 強制的にBTの接続とCTMの復元処理を実施した後、切断となり再接続しない場合にこのFailureCauseになります． */
		FORCE_BT_REBOOT_ON_DISCONNECT,
		/** 接続開始からFindME操作までを実行して成功した場合にこのFailureCauseになります． */
		SUCCESS_FINDME,
		/** 接続開始からFindME操作までを実行して成功し、切断された場合にこのFailureCauseになります． */
		SUCCESS_AND_DISCONNECT,
		/** DB処理中にエラーしたときにこのFailureCauseになります。 */
		DB_INSERT_ERROR,
	}

	private final BluetoothDevice mDevice;
	private final CasioLibUtil.DeviceType mDeviceType;

	private final boolean mIsNewConnect;
	private final boolean mIsPairingConnect;
	private final boolean mIsWaitOnFirstWrite;
	private final ConnectWatchClient mConnectWatchClient;
	private final GattClientService mGattClientService;

	private ConfigurationHandlerBase mHandler;

	/**
	 * 10 s write timeout, 10000 ms.
	 */
	private static final long TIMEOUT_TIME_SHORT = TimeUnit.SECONDS.toMillis(10);

	private boolean mIsClosed;
	private boolean mIsFinishedNotifiedSetting;
	private boolean mIsFinishedWriteSetting;
	/**
	 * This stays UNKNWON unless a handler step records a more specific cause before the finish
	 * notification.
	 */
	private volatile FailureCause mFailureCause = FailureCause.UNKNWON;
	private volatile String mConnectedMessage = null;

	public abstract static class ConfigurationHandlerBase extends Handler {

		/**
		 * The switch in handleMessage routes on these codes, so each value must stay unique and
		 * must not collide with MSG_FAILED or MSG_FAILED_NEED_RECONNECT.
		 */
		protected static final int MSG_START_CHECK_PRIMARY_SERVICES = 1;
		protected static final int MSG_START_CONFIGURATION = 2;
		protected static final int MSG_FINISH_READ_GAPS_DN = 3;
		protected static final int MSG_FINISH_WRITE_IAS_AL = 4;
		protected static final int MSG_FINISH_READ_CWFS_SBLE = 5;
		protected static final int MSG_FINISH_WRITE_CWFS_SBLE = 6;
		protected static final int MSG_FINISH_WRITE_LLS_AL = 7;
		protected static final int MSG_FINISH_WRITE_CIAS_AL_CCC = 8;
		protected static final int MSG_FINISH_WRITE_CANS_ANCP_CCC = 9;
		protected static final int MSG_FINISH_WRITE_CPASS_RCP_CCC = 10;
		protected static final int MSG_FINISH_WRITE_CWFS_SHS_CCC = 11;
		protected static final int MSG_FINISH_WRITE_CWFS_SBLE_CCC = 12;
		protected static final int MSG_FINISH_WRITE_CVSS_A_NOT_W_REQ_NOT_CCC = 13;
		protected static final int MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC = 14;
		protected static final int MSG_FINISH_READ_CWFS_SALM = 15;
		protected static final int MSG_FINISH_WRITE_CVSS_CVSF = 16;
		protected static final int MSG_FINISH_WRITE_CCTS_LTI = 17;
		protected static final int MSG_FINISH_READ_CWFS_BLEF = 18;
		protected static final int MSG_FINISH_READ_CWFS_CDKC = 20;
		protected static final int MSG_FINISH_WRITE_CWFS_CDKC = 21;
		protected static final int MSG_FINISH_WRITE_CWFS_CDKC_CCC = 22;
		protected static final int MSG_FINISH_READ_CWFS_WN = 23;
		protected static final int MSG_FINISH_WRITE_CWFS_WN = 24;
		protected static final int MSG_FINISH_READ_CWFS_AI = 25;
		protected static final int MSG_FINISH_WRITE_CWFS_AI = 26;
		protected static final int MSG_FINISH_READ_TPS_TPL = 27;
		protected static final int MSG_FINISH_READ_CWFS_DF = 30;
		protected static final int MSG_FINISH_WRITE_CWFS_DF = 31;
		protected static final int MSG_FINISH_READ_CWFS_SBASIC = 32;
		protected static final int MSG_FINISH_WRITE_CWFS_SBASIC = 33;
		protected static final int MSG_FINISH_READ_CWFS_DWS = 34;
		protected static final int MSG_FINISH_READ_CWFS_DWSR = 35;
		protected static final int MSG_FINISH_WRITE_CWFS_DWSV = 36;
		protected static final int MSG_FINISH_READ_CWFS_VI = 37;
		protected static final int MSG_FINISH_WRITE_CWFS_VI = 38;
		protected static final int MSG_FINISH_WRITE_CWFS_AF_CCC = 39;
		protected static final int MSG_FINISH_WRITE_CWFS_MAF_CCC = 40;
		protected static final int MSG_FINISH_READ_CWFS_LI = 41;
		protected static final int MSG_FINISH_WRITE_CWFS_LI = 42;
		protected static final int MSG_FINISH_READ_CWFS_MI = 43;
		protected static final int MSG_FINISH_READ_CWFS_KDI = 44;
		protected static final int MSG_FINISH_WRITE_CWFS_LSI = 45;
		protected static final int MSG_FINISH_READ_CWFS_WC = 46;
		protected static final int MSG_FINISH_READ_CWFS_STWC = 47;
		protected static final int MSG_FINISH_WRITE_CWFS_SSTWCP = 49;
		protected static final int MSG_FINISH_READ_CWFS_SSTWCP = 48;
		protected static final int MSG_FINISH_READ_CWFS_ML = 50;
		protected static final int MSG_FINISH_READ_CWFS_SMC = 51;
		protected static final int MSG_FINISH_CORRECT_ALTIMETER = 52;
		protected static final int MSG_FINISH_READ_CWFS_CPM = 53;
		protected static final int MSG_FINISH_WRITE_CWFS_CPM = 54;
		protected static final int MSG_FINISH_READ_CWFS_APM = 55;
		protected static final int MSG_FINISH_WRITE_CWFS_APM = 56;
		protected static final int MSG_FINISH_READ_CWFS_SMC2 = 57;
		protected static final int MSG_FINISH_READ_CWFS_QXCODE = 58;
		protected static final int MSG_FINISH_READ_CWFS_SMC3 = 59;
		
		protected static final int MSG_BOND_STATE_CHANGED_BONDING = 60;
		protected static final int MSG_BOND_STATE_CHANGED_NONE = 61;
		protected static final int MSG_BOND_STATE_CHANGED_BONDED = 62;

		protected static final int MSG_FINISH_SEND_DST_DATA = 100;
		protected static final int MSG_FINISH_WRITE_DST_DATA = 101;
		protected static final int MSG_FINISH_TRANS_GOOGLE_ANALYTICS_DATA = 102;
		protected static final int MSG_FINISH_TRANS_EXERCISE_DATA = 103;
		protected static final int MSG_FINISH_TRANS_CEP_DATA = 104;
		protected static final int MSG_FINISH_TRANS_LOG_AND_POINT_MEMORY_DATA = 105;
		protected static final int MSG_FINISH_TRANS_ALTITUDE_DATA = 106;
		protected static final int MSG_FINISH_WRITE_AIR_DATA = 108;
		protected static final int MSG_FINISH_WRITE_WATCH_RAM_DATA = 109;

		protected static final int MSG_FINISH_NOTIFIED_SETTING = 200;
		protected static final int MSG_FINISH_NOTIFIED_SETTING_UN_CCTS_CT = 201;
		protected static final int MSG_FINISH_WRITE_CWFS_VSF = 202;
		protected static final int MSG_FINISH_CTM_TIME_UPDATE = 203;
		protected static final int MSG_FINISH_RETURN_REWRITE_STEP_COUNT_DATA = 204;
		protected static final int MSG_FINISH_RETURN_TD_APP_SETTING = 205;
		protected static final int MSG_CHANGED_CWFS_CDKC = 206;
		protected static final int MSG_CHANGED_CWFS_SBLE = 207;
		protected static final int MSG_CHANGED_IAS_AL = 208;
		protected static final int MSG_FINISH_SDM_SETTING = 209;
		protected static final int MSG_FINISH_REQUEST_DEX_DATA = 210;
		protected static final int MSG_FINISH_RECEIVED_DEX_DATA = 211;
		protected static final int MSG_FINISH_WRITE_DEX_DATA = 212;
		protected static final int MSG_FINISH_TRANS_SPLIT_DATA = 213;
		protected static final int MSG_FINISH_TRANS_FISH_DATA = 301;
		protected static final int MSG_FINISH_TRANS_DIVE_V2_DATA = 302;
		protected static final int MSG_FINISH_WRITE_CONFIG_PARAMETER = 303;

		// エラーハンドリング用
		protected static final int MSG_FAILED = 999;
		protected static final int MSG_FAILED_NEED_RECONNECT = 998;

		private final BleConfiguration mConfiguration;

		public ConfigurationHandlerBase(Looper aLooper, BleConfiguration aConfiguration) {
			super(aLooper);
			mConfiguration = aConfiguration;
			
			// The handler keeps the configuration, assigned just above, before this check, because
			// isRegisteredWatchInfo reads it.
			if (isRegisteredWatchInfo()) {
				// 表示用キャッシュのバージョン情報とモジュールIDをクリアする
				WatchInfo watch = aConfiguration.getWatchInfo();
				RemoteValueCache remoteCache = watch.getRemoteValueCacheForDisplay();
						
				// The cached version and module ID are cleared so that stale values from an
				// earlier connection are not shown. They are then pushed to the service.
				remoteCache.put(
						BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
						BleConstants.GattUuid.CASIO_VERSION_INFORMATION,
						null);
				remoteCache.put(
						BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
						BleConstants.GattUuid.CASIO_MODULE_ID, 
						null);
				getGattClientService().updateWatchInfo(watch);

			}
		}

		protected BleConfiguration getConfiguration() {
			return mConfiguration;
		}

		protected GattClientService getGattClientService() {
			return mConfiguration.mGattClientService;
		}

		protected ConnectWatchClient getConnectWatchClient() {
			return mConfiguration.mConnectWatchClient;
		}

		protected CasioLibUtil.DeviceType getDeviceType() {
			return mConfiguration.mDeviceType;
		}

		protected boolean isClosed() {
			return mConfiguration.mIsClosed;
		}

		@Override
		public final void handleMessage(Message aMsg) {
			Log.d( Log.Tag.BLUETOOTH, "BleConfiguration.ConfigurationHandlerBase.handleMessage() aMsg.what=" + aMsg.what );

			// Once closed, every message is dropped, including late timeouts and results that are
			// still queued.
			if ( isClosed() ) {
				return;
			}

			switch ( aMsg.what ) {
			case MSG_START_CHECK_PRIMARY_SERVICES:
				mConfiguration.checkPrimaryServices();
				break;
				
			case MSG_FAILED:
				Log.w(Log.Tag.BLUETOOTH, "config is failed.");
					
				// Marking the configuration closed before notifying keeps any further queued
				// message from acting on it.
				mConfiguration.mIsClosed = true;
				mConfiguration.notifyOnFinishIfNeeded();
				break;
				
			case MSG_FAILED_NEED_RECONNECT:
				Log.w(Log.Tag.BLUETOOTH, "config is failed and reconnect requested.");
				// This only asks for a reconnecting disconnect. It does not close the
				// configuration or notify the listener.
				getConnectWatchClient().disconnectCompatibleForReconnect();
				break;
				
			default:
				onHandleMessage(aMsg.what, aMsg.obj);
				break;
			}
		}

		protected abstract void onHandleMessage(int aWhat, Object aOjb);

		/**
		 * The caller must remove MSG_FAILED when the response arrives. Otherwise the delayed
		 * message closes the configuration with NO_RESPONSE.
		 */
		protected void setNoResponseFailedMessage(long aDelayTime) {
			sendEmptyMessageDelayed( MSG_FAILED, aDelayTime );
			setFailureCause( FailureCause.NO_RESPONSE );
		}

		protected abstract BleConstants.GattUuid[] getPrimaryServiceUuids();

		protected boolean isNewConnect() {
			boolean ret = mConfiguration.mIsNewConnect;
			Log.d( Log.Tag.BLUETOOTH, "isNewConnect() ret=" + ret );
			return ret;
		}

		protected boolean isPairingConnect() {
			boolean ret = mConfiguration.mIsPairingConnect;
			Log.d( Log.Tag.BLUETOOTH, "isPairingConnect() ret=" + ret );
			return ret;
		}

		protected boolean isWaitOnFirstWrite() {
			boolean ret = mConfiguration.mIsWaitOnFirstWrite;
			Log.d( Log.Tag.BLUETOOTH, "isWaitOnFirstWrite() ret=" + ret );
			return ret;
		}

		protected GattClientService.ConnectingContinueResult getConnectingContinueResultForRestrictMultiConnection(int aLimitCount) {
			return mConfiguration.mGattClientService.getConnectingContinueResultForRestrictMultiConnection(
				mConfiguration.mConnectWatchClient,
				aLimitCount );
		}

		protected boolean isRegisteredWatchInfo() {
			boolean ret = mConfiguration.getWatchInfo().isPaired();
			Log.d( Log.Tag.BLUETOOTH, "isRegisteredWatchInfo() ret=" + ret );
			return ret;
		}

		protected void finishWriteSetting() {
			mConfiguration.mIsFinishedWriteSetting = true;
		}

		protected void finishWriteNotifiedSetting() {
			mConfiguration.mIsFinishedNotifiedSetting = true;
		}

		/**
		 * This marks both phases as done in one call, the same as calling finishWriteSetting and
		 * finishWriteNotifiedSetting.
		 */
		protected void finishAllSettings() {
			mConfiguration.mIsFinishedWriteSetting = true;
			mConfiguration.mIsFinishedNotifiedSetting = true;
		}

		protected boolean isFinishedNotifiedSetting() {
			return mConfiguration.mIsFinishedNotifiedSetting;
		}
		
		protected void setFailureCause( FailureCause aFailureCause ) {
			mConfiguration.mFailureCause = aFailureCause;
		}

		protected void setConnectedMessage( String aMessage ) {
			mConfiguration.mConnectedMessage = aMessage;
		}
		
		protected ConfigurationHandlerBase getBaseHandler() {
			return this;
		}
	}

	/**
	 * Polls the bond state every 300 ms on the configuration handler until the device is bonded,
	 * then sends the given finish message. If BLUETOOTH_CONNECT is missing on Android 12 or later,
	 * the bond state is read as BOND_NONE.
	 */
	private class PairingTask implements Runnable {

		private final int mFinishMsg;
		private final int mFirstBondState;
		private int mWaitCount = 0;
		private boolean mDoPairing;

		public PairingTask( int aFinishMsg ) {
			mFinishMsg = aFinishMsg;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
				
				mFirstBondState = BluetoothDevice.BOND_NONE;
			} else {
				mFirstBondState = mDevice.getBondState();
			}
			
			mDoPairing = false;
		}

		@Override
		public void run() {

			ConnectWatchClient.ConnectionState state = mConnectWatchClient.getConnectionState();
			if ( state != ConnectWatchClient.ConnectionState.CONNECTING ) {
				mHandler.sendEmptyMessage( ConfigurationHandlerBase.MSG_FAILED );
				return;
			}

			boolean isContinue = false;
			
			int bondState = BluetoothDevice.BOND_NONE;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
			} else {
				bondState = mDevice.getBondState();
			}

			// A change from the state seen at construction is what marks real pairing activity. A
			// device already bonded when the task was created never reaches the finish branch and
			// ends with MSG_FAILED once the poll limit is hit.
			if ( !mDoPairing && (mFirstBondState != bondState) ) {
				mDoPairing = true;
			}

			Log.d( Log.Tag.BLUETOOTH, "device bond state = " + bondState );

			// createBond is requested only on the first poll, so a later drop back to BOND_NONE
			// does not start a second bond attempt.
			if (bondState == BluetoothDevice.BOND_NONE && mWaitCount == 0) {
				if (CasioLibUtil.isEnableCallCreateBondApi()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
						Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
					} else {
						Log.d(Log.Tag.BLUETOOTH, "create bond from API");
						mDevice.createBond();
					}
				}
				
				isContinue = true;
				
			} else if ( bondState == BluetoothDevice.BOND_BONDED && mDoPairing ) {
				long waitTime = CasioLibUtil.getWaitTimeForRewriteSettingForBLE( mGattClientService );
				if ( waitTime > 0 ) {
					Log.d( Log.Tag.BLUETOOTH, "waiting before write WFS/Setting for BLE..." );
					// This blocks the handler's looper for the whole wait, so every other
					// configuration message is delayed until it returns.
					SystemClock.sleep( waitTime );
				}

				// The pending timeout is cancelled first so it cannot fire after the finish
				// message and close the configuration.
				mHandler.removeMessages( ConfigurationHandlerBase.MSG_FAILED );
				mHandler.sendEmptyMessage( mFinishMsg );

			} else if ( bondState != BluetoothDevice.BOND_BONDING
				&& mWaitCount >= 30 ) {
				mHandler.sendEmptyMessage( ConfigurationHandlerBase.MSG_FAILED );

			} else {
				isContinue = true;
			}

			mWaitCount++;

			if ( isContinue ) {
				Log.d( Log.Tag.BLUETOOTH, "wait for bonding..." );
				mHandler.postDelayed( this, 300 );
			}
		}
	}

	/**
	 * Listens for the result of the BLE setting write and also acts as its own bond-polling
	 * Runnable. The write is sent only after bonding has actually happened during this connection.
	 */
	private class WriteCwfsSBLEListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase implements Runnable {

		private final byte[] mBLEValue;
		private final RemoteCasioWatchFeaturesService mService;
		private boolean mDoPairing;
		private final int mFirstBondState;
		private int mWaitCount = 0;

		public WriteCwfsSBLEListener( RemoteCasioWatchFeaturesService aService, byte[] aBLEValue ) {
			mService = aService;
			mBLEValue = aBLEValue;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
				
				mFirstBondState = BluetoothDevice.BOND_NONE;
			} else {
				mFirstBondState = mDevice.getBondState();
			}
			
			mDoPairing = false;
		}

		@Override
		public void run() {

			ConnectWatchClient.ConnectionState state = mConnectWatchClient.getConnectionState();
			if ( state != ConnectWatchClient.ConnectionState.CONNECTING ) {
				mHandler.sendEmptyMessage( ConfigurationHandlerBase.MSG_FAILED );
				return;
			}

			boolean isContinue = false;
			
			int bondState = BluetoothDevice.BOND_NONE;
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
			} else {
				bondState = mDevice.getBondState();
			}

			if ( !mDoPairing && (mFirstBondState != bondState) ) {
				mDoPairing = true;
			}

			Log.d( Log.Tag.BLUETOOTH, "device bond state = " + bondState + ", doPairing=" + mDoPairing );

			// Unlike PairingTask, createBond is requested on the fourth poll, about 3 × 300 ms =
			// 900 ms after the first one. This leaves the device time to start bonding by itself.
			if (bondState == BluetoothDevice.BOND_NONE && mWaitCount == 3) {
				
				if (CasioLibUtil.isEnableCallCreateBondApi()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
						Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
					} else {
						Log.d(Log.Tag.BLUETOOTH, "create bond from API");
						mDevice.createBond();
					}
				}

				isContinue = true;
				
			} else if ( bondState == BluetoothDevice.BOND_BONDED && mDoPairing ) {
				long waitTime = CasioLibUtil.getWaitTimeForRewriteSettingForBLE( mGattClientService );
				if ( waitTime > 0 ) {
					Log.d( Log.Tag.BLUETOOTH, "waiting before write WFS/Setting for BLE..." );
					SystemClock.sleep( waitTime );
				}

				requestWriteCwfsSBLE();

			} else if ( bondState != BluetoothDevice.BOND_BONDING
				&& mWaitCount >= 30 ) {
				// The listener is removed before failing, so a late write result cannot send a
				// second finish or failure message.
				mService.removeListener( this );
				mHandler.sendEmptyMessage( ConfigurationHandlerBase.MSG_FAILED );

			} else {
				isContinue = true;
			}

			mWaitCount++;

			if ( isContinue ) {
				Log.d( Log.Tag.BLUETOOTH, "wait for bonding..." );
				mHandler.postDelayed( this, 300 );
			}
		}

		private void requestWriteCwfsSBLE() {

			BluetoothGattWrapper gatt = mConnectWatchClient.getBluetoothGatt();
			if ( gatt != null ) {
				// The wrapper is told to expect a characteristic write before the write is issued,
				// so the completion is not missed.
				gatt.openWaitingOfType( BluetoothGattWrapper.WaitingType.WRITE_CHARACTERISTIC );
			}
			mService.writeCasioSettingForBLE( mBLEValue );
			// The 10 s timeout is armed only when no finish message is already queued. Otherwise a
			// stale MSG_FAILED could follow a completed write.
			if ( !mHandler.hasMessages( ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE ) ) {
				ConfigurationHandlerBase base = mHandler;
				base.sendEmptyMessageDelayed( ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME_SHORT );
			}
		}

		@Override
		public void onWriteSettingForBLE( int aCommand, boolean aIsSuccess ) {

			// Command 5 is ignored and the listener stays registered to wait for a later callback.
			if ( aCommand == 5 ) {
				return;
			}
			mService.removeListener( this );

			// This stops any further bond polling by this object and cancels the pending write
			// timeout before choosing the next step.
			mHandler.removeCallbacks( this );
			mHandler.removeMessages( ConfigurationHandlerBase.MSG_FAILED );

			// Without BLUETOOTH_CONNECT, the bond state cannot be read, so control falls through
			// to the failure message below.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
			} else if ( aCommand == 0 || !aIsSuccess ) {
				// 書込み結果に応じて次へ進むか、ペアリング完了を待つ
				boolean isTotalFastClassicPair = mDeviceType != null && mDeviceType.isNoPairing();

				// Device types with no pairing, or devices already bonding or bonded, go straight
				// to the next step. Otherwise a PairingTask waits for the bond to finish.
				if ( isTotalFastClassicPair || mDevice.getBondState() != BluetoothDevice.BOND_NONE ) {
					mHandler.sendEmptyMessage( ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE );
				} else {
					mHandler.postDelayed( new PairingTask(
						ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE ), 300 );
				}
				return;
			}

			Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBLE()");
			
			mHandler.sendEmptyMessage( ConfigurationHandlerBase.MSG_FAILED );
		}
	}

	/**
	 * This combines the time-service listener and a Runnable, so one object can be registered for
	 * the response and also posted on the handler.
	 */
	private interface WriteCctsCtNoWaitResponseCallbackTask extends
		RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener, Runnable {
	}
}
