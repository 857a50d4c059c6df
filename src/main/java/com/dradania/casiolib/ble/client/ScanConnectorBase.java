/*
 * Runs Bluetooth LE scanning for a GATT client service and hands each hit first to a subclass
 * hook, then to an external callback if the device name is enabled. The constructor picks a
 * scanner from the stored scan-mode preference: -2 selects the adapter's callback API, and any
 * other value becomes the ScanSettings scan mode of the filtered LE scanner. startScan registers a
 * repeating task with the service under the subclass's task type. getScanState counts scanning as
 * active only while that task exists and the adapter is enabled, so stopScan cancelling the task
 * also ends restarts and failure retries. Start and stop calls run on the handler's looper thread:
 * directly if already on it, posted otherwise.
 */
package com.dradania.casiolib.ble.client;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.ParcelUuid;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.ble.common.OnScanCallBackResultListenerBase;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * SDKのスキャン機能とコネクト機能の振る舞いを変えるための基底クラス。
 */
public abstract class ScanConnectorBase {

	/**
	 * Period of the repeating restart task, in milliseconds, used when the background connection
	 * is enabled in the config.
	 */
	private static final long RECONNECTION_SCAN_RESTART_INTERVAL = 30000;
	/**
	 * 2000 ms: both the first delay of the scheduled restart task and the delay before a retry
	 * after a scan failure.
	 */
	private static final long RECONNECTION_SCAN_RESTART_TIME = 2000;

	/**
	 * Default restart period of 10000 ms, used when background connection is off.
	 */
	private static final long RECONNECTION_SCAN_RESTART_INTERVAL_SHORT = 10 * 1000;

	/**
	 * Only passed through the abstract getMode and setMode; nothing in this class branches on
	 * these values.
	 */
	public enum Mode {
		STOP,
		SCAN,
		SCAN_AND_RECONNECT,
		RECONNECT
	}

	/**
	 * Never stored; getScanState derives it on each call from task presence and adapter state.
	 */
	private enum ScanState {
		SCAN,
		STOP,
	}

	private interface IScanner {
		void startScan();

		void stopScan();
	}

	/**
	 * Uses BluetoothAdapter.startLeScan, which takes no filters, so every advertiser nearby
	 * reaches onLeScanAndCallback and is sorted by name there.
	 */
	private final class LegacyScanner implements IScanner {
		private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
				// Results with a null device or record are dropped without a log.
				if (device != null && scanRecord != null) {
					// Reading the device name needs BLUETOOTH_CONNECT; without it the whole result
					// is dropped with a warning instead of being forwarded without a name.
					if (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
							== PackageManager.PERMISSION_GRANTED) {
						onLeScanAndCallback(device, device.getName(), rssi, scanRecord);
						return;
					}
					Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
				}
			}
		};

		@Override
		public void startScan() {
			// Without BLUETOOTH_SCAN nothing starts and nothing retries; the scan stays off until
			// the next scheduled restart.
			if (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
					== PackageManager.PERMISSION_GRANTED) {
				mBluetoothAdapter.startLeScan(mLeScanCallback);
				return;
			}
			Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_SCAN permission.");
		}

		@Override
		public void stopScan() {
			if (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
					== PackageManager.PERMISSION_GRANTED) {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				return;
			}
			Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_SCAN permission.");
		}
	}

	/**
	 * Wraps BluetoothLeScanner with one filter per known service UUID; the platform reports a
	 * result if it matches any one filter.
	 */
	private final class Scanner implements IScanner {
		private List<ScanFilter> mScanFilters = new ArrayList<>();
		private final ScanCallback mScanCallback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				BluetoothDevice device = result.getDevice();
				int rssi = result.getRssi();
				ScanRecord scanRecord = result.getScanRecord();
				// The name comes from the advertisement record, not the device object, so no
				// BLUETOOTH_CONNECT check is needed here.
				byte[] scanRecordBuf = (scanRecord == null) ? null : scanRecord.getBytes();

				if (device != null && scanRecordBuf != null) {
					onLeScanAndCallback(device, scanRecord.getDeviceName(), rssi, scanRecordBuf);
				}
			}

			@Override
			public void onBatchScanResults(List<ScanResult> result) {
				Log.d(Log.Tag.BLUETOOTH, "onBatchScanResults() result=" + result);
			}

			@Override
			public void onScanFailed(int error) {
				Log.w(Log.Tag.BLUETOOTH, "onScanFailed() error=" + error);
				// Retries happen only while scanning is active, and the number of retries is not
				// limited. Each retry is posted to the handler after a short delay.
				if (getScanState() == ScanState.SCAN) {
					// Only registration failures can trigger the service notification, and only
					// when the listener's counter returns more than 25; the retry below runs in
					// either case.
					if (error == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED
							&& onScanCallBackResultListener.onScanCallBackFailedCounter() > 25) {
						mGattClientService.notifyOnScanCallBackFailed();
					}
					Log.d(Log.Tag.BLUETOOTH, "onScanFailed() retry call scan api.");
					// A retry still pending is replaced, so failures never pile up retries.
					mCallScanHandler.removeCallbacks(mRetryScanRunnable);
					mCallScanHandler.postDelayed(mRetryScanRunnable, RECONNECTION_SCAN_RESTART_TIME);
				}
			}
		};
		/**
		 * Retries go through startScanCommand, so the task and adapter check runs again when the
		 * retry fires.
		 */
		private final Runnable mRetryScanRunnable = new Runnable() {
			@Override
			public void run() {
				startScanCommand();
			}
		};
		private final ScanSettings mScanSettings;

		/**
		 * mode is the stored preference value, passed unchanged to setScanMode.
		 */
		Scanner(int mode) {
			ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
			settingsBuilder.setScanMode(mode);
			mScanSettings = settingsBuilder.build();
			// Seventeen filters follow, each matching one service UUID.
			mScanFilters.add(new ScanFilter.Builder()
					.setServiceUuid(new ParcelUuid(GattUuid.GAP_SERVICE.getUuid())).build());
			mScanFilters.add(new ScanFilter.Builder()
					.setServiceUuid(new ParcelUuid(GattUuid.ALERT_NOTIFICATION_SERVICE.getUuid())).build());
			mScanFilters.add(new ScanFilter.Builder()
					.setServiceUuid(new ParcelUuid(GattUuid.IMMEDIATE_ALERT_SERVICE.getUuid())).build());
			mScanFilters.add(new ScanFilter.Builder()
					.setServiceUuid(new ParcelUuid(GattUuid.LINK_LOSS_SERVICE.getUuid())).build());
			mScanFilters.add(new ScanFilter.Builder()
					.setServiceUuid(new ParcelUuid(GattUuid.TX_POWER_SERVICE.getUuid())).build());
			mScanFilters.add(new ScanFilter.Builder()
					.setServiceUuid(new ParcelUuid(GattUuid.DEVICE_INFORMATION_SERVICE.getUuid())).build());
			mScanFilters.add(new ScanFilter.Builder()
					.setServiceUuid(new ParcelUuid(GattUuid.CURRENT_TIME_SERVICE.getUuid())).build());
			mScanFilters.add(new ScanFilter.Builder()
					.setServiceUuid(new ParcelUuid(GattUuid.PHONE_ALERT_STATUS_SERVICE.getUuid())).build());
			mScanFilters.add(new ScanFilter.Builder()
					.setServiceUuid(new ParcelUuid(GattUuid.KEY_COMMANDER_SERVICE.getUuid())).build());
			mScanFilters.add(new ScanFilter.Builder()
					.setServiceUuid(new ParcelUuid(GattUuid.MORE_ALERT_NOTIFICATION_SERVICE.getUuid())).build());
			mScanFilters.add(new ScanFilter.Builder()
					.setServiceUuid(new ParcelUuid(GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE.getUuid())).build());
			mScanFilters.add(new ScanFilter.Builder()
					.setServiceUuid(new ParcelUuid(GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE.getUuid())).build());
			mScanFilters.add(new ScanFilter.Builder()
					.setServiceUuid(new ParcelUuid(GattUuid.CASIO_CURRENT_TIME_SERVICE.getUuid())).build());
			mScanFilters.add(new ScanFilter.Builder()
					.setServiceUuid(new ParcelUuid(GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE.getUuid())).build());
			mScanFilters.add(new ScanFilter.Builder()
					.setServiceUuid(new ParcelUuid(GattUuid.CASIO_VIRTUAL_SERVER_SERVICE.getUuid())).build());
			mScanFilters.add(new ScanFilter.Builder()
					.setServiceUuid(new ParcelUuid(GattUuid.CASIO_WATCH_FEATURES_SERVICE.getUuid())).build());
			mScanFilters.add(new ScanFilter.Builder()
					.setServiceUuid(new ParcelUuid(GattUuid.NORDIC_SEMI_ASA.getUuid())).build());
		}

		@Override
		public void startScan() {
			BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
			// A null scanner, for instance while the adapter is off, makes this a silent no-op.
			if (scanner != null) {
				if (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
						== PackageManager.PERMISSION_GRANTED) {
					// On HarmonyOS the scan runs unfiltered with default settings, so the
					// configured scan mode is ignored; the name check in onLeScanAndCallback still
					// applies.
					if (CasioLibUtil.isHarmonyOS()) {
						Log.d(Log.Tag.BLUETOOTH, "startScan Non-Filters");
						scanner.startScan(mScanCallback);
					} else {
						Log.d(Log.Tag.BLUETOOTH, "startScan Filters");
						scanner.startScan(mScanFilters, mScanSettings, mScanCallback);
					}
					return;
				}
				Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_SCAN permission.");
			}
		}

		@Override
		public void stopScan() {
			BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
			if (scanner != null) {
				if (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
						== PackageManager.PERMISSION_GRANTED) {
					// Stopping needs the same callback instance that started the scan, which is
					// why it is a final field.
					scanner.stopScan(mScanCallback);
					return;
				}
				Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_SCAN permission.");
			}
		}
	}

	protected final GattClientService mGattClientService;
	protected final OnScanCallBackResultListenerBase onScanCallBackResultListener;
	private final IScanCallback mCallback;
	protected final Handler mCallScanHandler;
	private final BluetoothAdapter mBluetoothAdapter;
	private final IScanner mScanner;

	protected ScanConnectorBase(GattClientService gattClientService, IScanCallback callback, Handler handler) {
		mGattClientService = gattClientService;
		// The failure listener is read from the service once, at construction.
		onScanCallBackResultListener = mGattClientService.mOnScanCallBackResultListener;
		mCallback = callback;
		mCallScanHandler = handler;
		mBluetoothAdapter = CasioLibUtil.getBluetoothAdapter(mGattClientService);

		int scanMode = CasioLibPrefs.getScanMode(mGattClientService);
		Log.d(Log.Tag.BLUETOOTH, "ScanConnectorBase ScanMode=" + scanMode);
		if (scanMode == -2) { // -2 の場合は旧APIでスキャンする
			mScanner = new LegacyScanner();
		} else {
			// Every value other than -2 goes to the filtered scanner, even one that is not a valid
			// ScanSettings mode.
			mScanner = new Scanner(scanMode);
		}
	}

	/**
	 * スキャンを開始する。
	 */
	protected void startScan() {
		// Adapter state is read once, before the old task is cancelled, and decides whether the
		// old scan is stopped.
		boolean result = isBluetoothAdapterEnabled();

		if (mGattClientService.hasTask(this.getScheduledTaskType())) { // 既にスケジューリングされているスキャンタスクを一旦停止する
			mGattClientService.cancel(this.getScheduledTaskType());
			if (result) {
				stopScanCommand();
			}
		}

		long scanInterval = RECONNECTION_SCAN_RESTART_INTERVAL_SHORT;
		if (CasioLib.getInstance().getConfig().mEnableBackgroundConnection) { // バックグラウンド接続時は再スキャンするインターバルは少し長めに設定する
			scanInterval = RECONNECTION_SCAN_RESTART_INTERVAL;
		}
		// The first scan starts only when this task first fires. Example: with background
		// connection off, it runs at 2 s and then every 10 s, each run stopping and restarting the
		// scan.
		mGattClientService.schedule(this.getScheduledTaskType(), new Runnable() {
			@Override
			public void run() {
				// The task exists while it runs, so STOP here means the adapter is disabled; the
				// task then cancels itself.
				ScanState state = getScanState();
				if (state == ScanState.SCAN) {
					stopScanCommand();
					startScanCommand();
				} else if (state == ScanState.STOP) {
					stopScanCommand();
					mGattClientService.cancel(getScheduledTaskType());
				}

				// Posted to the handler so that it runs after any start or stop command this run
				// posted there.
				mCallScanHandler.post(new Runnable() {
					@Override
					public void run() {
						mGattClientService.releaseWakeLock();
					}
				});
			}
		}, RECONNECTION_SCAN_RESTART_TIME, scanInterval);
	}

	/**
	 * スキャンを停止する。
	 */
	protected void stopScan() {
		// Cancelling the task also makes any start command still queued do nothing, because it
		// checks for the task when it runs.
		if(isBluetoothAdapterEnabled()){
			this.stopScanCommand();
		}
		this.mGattClientService.cancel(getScheduledTaskType());
	}

	/**
	 * @return SDKの動作モードを取得する.
	 */
	public abstract Mode getMode();

	/**
	 * @return 再接続対象のデバイスをリストで取得する.
	 */
	public abstract List<BluetoothDevice> getReconnectDeviceList();

	/**
	 * スキャンのスケジュールタイプを取得する。
	 *
	 * @return Scan schedule type
	 */
	public abstract String getScheduledTaskType();

	/**
	 * 再接続対象を外します。
	 *
	 * @param device 再接続対象から外すデバイス。
	 */
	public void cancelReconnect(BluetoothDevice device) {
	}

	/**
	 * 接続を新規に取得する。
	 *
	 * @param device 接続を取るデバイス
	 */
	public BluetoothGatt getNewConnection(BluetoothDevice device) {
		// Default gives no connection; subclasses that manage connections override it.
		return null;
	}

	/**
	 * SDKを動作モードを設定する.
	 *
	 * @param mode       スキャンモード
	 * @param deviceList スキャン対象デバイスリスト
	 */
	public abstract void setMode(Mode mode, List<BluetoothDevice> deviceList);

	/**
	 * スキャン中の状態を取得する。
	 *
	 * @return スキャン中の場合SCANを返す。
	 */
	private ScanState getScanState() {
		// Both conditions are required: a scheduled task with Bluetooth off counts as STOP.
		if (mGattClientService.hasTask(this.getScheduledTaskType()) && this.isBluetoothAdapterEnabled()) {
			return ScanState.SCAN;
		} else {
			return ScanState.STOP;
		}
	}

	/**
	 * Public entry point; it does nothing unless a scan task is scheduled and the adapter is on.
	 */
	public void restartScanIfNeeded() {
		// スキャンタスクがスケジューリング済み && Bluetoothが有効の場合
		if (getScanState() == ScanState.SCAN) {
			stopScanCommand();
			startScanCommand();
		}
	}

	/**
	 * スキャンを開始する。
	 */
	private void startScanCommand() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// With companion mode in use and the app in the background, the start is refused
				// each time it is attempted, including periodic restarts and retries.
				if (CasioLibUtil.isUseCompanion() && !CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground()) {
					Log.e(Log.Tag.BLUETOOTH, "scanning is not started in background");
					return;
				}
				Log.d(Log.Tag.BLUETOOTH, "start scan.");
				// スキャンタスクがスケジューリング済み && Bluetoothが有効の場合
				if (mGattClientService.hasTask(getScheduledTaskType()) && isBluetoothAdapterEnabled()) {
					mScanner.startScan();
				}
			}
		};
		// Runs inline on the looper thread to keep the order of calls; from any other thread the
		// command is queued.
		if (Thread.currentThread() == mCallScanHandler.getLooper().getThread()) {
			runnable.run();
		} else {
			Log.d(Log.Tag.BLUETOOTH, "post start scan.");
			mCallScanHandler.post(runnable);
		}
	}

	/**
	 * スキャンを停止する。
	 */
	private void stopScanCommand() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Log.d(Log.Tag.BLUETOOTH, "stop scan.");
				// Stop is skipped while the adapter is off; the task is not checked, so stopping
				// works after cancellation.
				if (isBluetoothAdapterEnabled()) {
					mScanner.stopScan();
				}
			}
		};
		if (Thread.currentThread() == mCallScanHandler.getLooper().getThread()) {
			runnable.run();
		} else {
			Log.d(Log.Tag.BLUETOOTH, "post stop scan.");
			mCallScanHandler.post(runnable);
		}
	}

	protected boolean isBluetoothAdapterEnabled() {
		return mGattClientService.isBluetoothAdapterEnabled(mBluetoothAdapter);
	}

	/**
	 * The subclass hook sees every result first; results with a device name that is not enabled
	 * are dropped before the external callback sees them.
	 */
	private void onLeScanAndCallback(final BluetoothDevice device, String name, final int rssi,
									 final byte[] scanRecord) {

		// subclasses judge names themselves: the Nordic firmware update's device has a name of its own
		this.onLeScan(device, name, rssi, scanRecord);

		// 対象外のデバイス名は無視する
		if (!this.mGattClientService.isEnabledDeviceName(name)) {
			return;
		}

		// A null callback is allowed; the subclass hook and the name filter still run.
		if (mCallback != null) {
			mCallback.onLeScan(device, name, rssi, scanRecord);
		}
	}

	/**
	 * スキャン完了時に呼ばれる.
	 *
	 * @param device     スキャンされたデバイス
	 * @param deviceName スキャンされたデバイス名
	 * @param rssi       電波強度
	 * @param scanRecord スキャンしたレコード
	 */
	protected void onLeScan(BluetoothDevice device, String deviceName, int rssi, byte[] scanRecord) {
	}

	/**
	 * スキャン結果を通知するインタフェース.
	 */
	public interface IScanCallback {

		/**
		 * デバイスがスキャンされた際に呼び出される.
		 *
		 * @param device スキャンされたデバイス
		 * @param name   スキャンされたデバイス名
		 * @param rssi   電波強度
		 * @param data   スキャンしたレコード
		 */
		void onLeScan(BluetoothDevice device, String name, int rssi, byte[] data);
	}
}
