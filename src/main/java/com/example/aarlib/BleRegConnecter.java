/*
 * Opens a blocking GATT connection to a BLE device, retrying up to CONNECT_RETRY times. Each
 * attempt connects, requests a larger MTU, discovers services, and enables notifications on one
 * characteristic of the VSSPP service. The calling thread waits on a CountDownLatch that the inner
 * callback counts down when discovery finishes or the link drops. A second short wait fails the
 * attempt if the link drops right after setup. A worker thread sends the MTU requests, while
 * mMtuChanged, guarded by the instance lock, lets discovery start once per connection; other
 * events go to the outer callback given to connect.
 */
package com.example.aarlib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 1.接続
 * 2.MTUリクエスト
 * 3.サービス発見
 * 4.デフォルト値で通知有効化
 */

public class BleRegConnecter {
	public static final String SERVICE_DEVICE_INFORMATION = "0000180a-0000-1000-8000-00805f9b34fb";
	public static final String SERVICE_IMMEDIATE_ALERT = "00001802-0000-1000-8000-00805f9b34fb";
	/**
	 * Only a service whose UUID string equals this, ignoring case, gets notifications enabled.
	 */
	public static final String VSSPP_SERVICE_UUID = "0179bbd0-5351-48b5-bf6d-2167639bc867";
	public static final String CHARACTERISTIC_SERVICE_UUID = "0179bbd1-5351-48b5-bf6d-2167639bc867";
	public static final String CLIENT_CHARACTERISTIC_CONFIG =
			"00002902-0000-1000-8000-00805f9b34fb";
	/**
	 * CONNECT_TIMEOUT is in seconds and bounds both the per-attempt setup wait and the wait in
	 * disconnect.
	 */
	public static final int CONNECT_RETRY = 3;
	public static final int CONNECT_TIMEOUT = 20;
	public static final int INVALID_DISCONNECT_TIMEOUT = 3;
	/**
	 * With 2 requests sent 1000 ms apart, discovery is forced after about 2 s if onMtuChanged
	 * never arrives.
	 */
	public static final int REQUEST_MTU_SIZE = 185;
	public static final int REQUEST_MTU_RETRY = 2;
	public static final int REQUEST_MTU_INTERVAL = 1000;
	/**
	 * Set on each connect attempt and nulled by the disconnect callback; the MTU thread and
	 * onMtuChanged stop when they see null.
	 */
	BluetoothGatt mBluetoothGatt;
	BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			if (mOuterBluetoothGattCallback != null) {
				// While a connection attempt is waiting, disconnections are not forwarded.
				if (mCountDownLatch == null || newState != BluetoothGatt.STATE_DISCONNECTED) {
					mOuterBluetoothGattCallback.onConnectionStateChange(gatt, status, newState);
				}
			}

			switch (newState) {
				case BluetoothGatt.STATE_CONNECTED:
					BleRegLogTrace.print("connected");
					if (gatt != null) {
						// Reset so each new connection may start discovery exactly once again.
						mMtuChanged = false;
						requestMtuUntilChanged();
					}
					break;
				case BluetoothGatt.STATE_DISCONNECTED:
					BleRegLogTrace.print("disconnected");
					if (gatt != null) {
						// Counting down mCountDownLatch here wakes doConnect. In its first wait
						// mIsPassed is still false, so the attempt fails; in its second wait await
						// returns true, which also fails the attempt.
						gatt.close();
						mBluetoothGatt = null;
						if (mCountDownLatch != null) {
							mCountDownLatch.countDown();
						}

						// Releases a thread blocked in disconnect().
						if (mCountDownLatchForDisconnect != null) {
							mCountDownLatchForDisconnect.countDown();
						}
					}
					break;
				default:
					break;
			}
		}

		private void requestMtuUntilChanged() {
			mMtuRequested = false;

			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Exposed by getRequestMtuIndex: with 2 retries and no callback the loop ends
					// at 2, and the forced path raises it to 3.
					mRequestMtuIndex = 0;
					while (mRequestMtuIndex < REQUEST_MTU_RETRY) {
						BleRegLogTrace.print("requestMtu" + mRequestMtuIndex);
						mMtuRequested = true;
						if (mBluetoothGatt == null) {
							return;
						}
						mBluetoothGatt.requestMtu(REQUEST_MTU_SIZE);
						try {
							Thread.sleep(REQUEST_MTU_INTERVAL);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// mMtuChanged becomes true only once onMtuChanged has started discovery.
						if (mMtuChanged) {
							break;
						}

						mRequestMtuIndex++;
					}

					// Holding the same lock as onMtuChanged keeps a late callback and this
					// fallback from both calling discoverServices.
					synchronized (BleRegConnecter.this) {
						if (!mMtuChanged) { // 最大試行回数送信してもコールバックが返らなかった時のみ実行される。
							mRequestMtuIndex++;
							BleRegLogTrace.print("requestMtu failed. onMtuChanged never callback. Force step next stage.");
							// If discoverServices returns false, nothing starts discovery, so
							// doConnect waits out its timeout and retries.
							if (mBluetoothGatt != null && mBluetoothGatt.discoverServices()) {
								mMtuChanged = true;
							}
						} else {
							mMtuRequested = false;
						}
					}
				}
			});
			thread.start();
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			super.onMtuChanged(gatt, mtu, status);
			BleRegLogTrace.print("onMtuChanged");

			if (mBluetoothGatt == null) {
				return;
			}

			// mMtuRequested is cleared before the worker starts and set before each request, so
			// callbacks outside that window are ignored.
			if (!mMtuRequested) {
				BleRegLogTrace.print("onMtuChanged to NOP. because of calling back without request");
				return;
			}

			synchronized (BleRegConnecter.this) {
				if (mMtuChanged) {
					// Only once is allowed to move next stage. onMtuChanged may callback twice or more times.
					BleRegLogTrace.print("onMtuChanged to NOP. because of duplicate callback.");
					return;
				}

				// mMtuChanged is set only when discovery was accepted, so a later callback can
				// still try again.
				if (mBluetoothGatt != null && mBluetoothGatt.discoverServices()) {
					mMtuChanged = true;
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BleRegLogTrace.print("onServicesDiscovered");

			List<BluetoothGattService> services = gatt.getServices();
			for (BluetoothGattService service : services) {
				if (service == null) {
					continue;
				}

				if (service.getUuid() == null) {
					continue;
				}

				boolean stcSpecifiedService = SERVICE_DEVICE_INFORMATION.equalsIgnoreCase(service.getUuid().toString());
				boolean stcSpecifiedService2 = SERVICE_IMMEDIATE_ALERT.equalsIgnoreCase(service.getUuid().toString());
				boolean flag = VSSPP_SERVICE_UUID.equalsIgnoreCase(service.getUuid().toString());
				if (!flag) {
					continue;
				}

				BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(CHARACTERISTIC_SERVICE_UUID));
				if (characteristic == null) {
					continue;
				}

				// Stops scanning with mIsPassed false, so the attempt fails when the latch below
				// is counted down.
				if (!gatt.setCharacteristicNotification(characteristic, true)) {
					break;
				}

				BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(descriptor);

				// The characteristic is looked up again through mBluetoothGatt and set to write
				// without response; callers get it from getBluetoothGattCharacteristic.
				mBluetoothGatt = gatt;
				BluetoothGattService bluetoothGattService = mBluetoothGatt.getService(UUID.fromString(VSSPP_SERVICE_UUID));
				mBluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(UUID.fromString(CHARACTERISTIC_SERVICE_UUID));
				mBluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				// Kept so doConnect can replay it to the outer callback once the attempt passes.
				mStatusOnDiscoveredService = status;
				mIsPassed = true;
			}
			// The latch is counted down even when no matching service was found, which wakes
			// doConnect with mIsPassed false.
			CountDownLatch latch = mCountDownLatch;
			if (latch != null) {
				latch.countDown();
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (mOuterBluetoothGattCallback != null) {
				mOuterBluetoothGattCallback.onCharacteristicRead(gatt, characteristic, status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (mOuterBluetoothGattCallback != null) {
				mOuterBluetoothGattCallback.onCharacteristicChanged(gatt, characteristic);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (mOuterBluetoothGattCallback != null) {
				mOuterBluetoothGattCallback.onCharacteristicWrite(gatt, characteristic, status);
			}
		}
	};
	BluetoothGattCallback mOuterBluetoothGattCallback;
	Context mContext;
	private BluetoothGattCharacteristic mBluetoothGattCharacteristic = null;
	/**
	 * Non-null only while doConnect is waiting; onConnectionStateChange uses that to hold back
	 * disconnect events from the outer callback.
	 */
	private CountDownLatch mCountDownLatch;
	private CountDownLatch mCountDownLatchForDisconnect;
	private int mConnectIndex;
	private int mStatusOnDiscoveredService;
	private boolean mIsPassed;
	private boolean mMtuChanged;
	private boolean mMtuRequested;
	private int mRequestMtuIndex;

	public BleRegConnecter(Context context) {
		mContext = context;
	}

	public BluetoothGatt connect(BluetoothDevice device, BluetoothGattCallback bleRegCallback) {

		mOuterBluetoothGattCallback = bleRegCallback;

		// After success mConnectIndex holds the zero-based attempt that worked; after three
		// failures it is 3.
		for (mConnectIndex = 0; mConnectIndex < CONNECT_RETRY; mConnectIndex++) {
			BleRegLogTrace.print("doConnect");
			mBluetoothGatt = doConnect(device);
			if (mBluetoothGatt != null) {
				return mBluetoothGatt;
			}
		}
		return null;
	}

	private BluetoothGatt doConnect(BluetoothDevice mBluetoothDevice) {
		// A fresh latch per attempt, counted down by onServicesDiscovered or the disconnect
		// callback.
		mCountDownLatch = new CountDownLatch(1);
		mIsPassed = false;
		mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mBluetoothGattCallback);
		try {
			mCountDownLatch.await(CONNECT_TIMEOUT, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mCountDownLatch = null;

		// Reached on timeout, on disconnection, or when the VSSPP characteristic was missing or
		// its notification could not be set.
		if (!mIsPassed) {
			BluetoothGatt gatt = mBluetoothGatt;
			if (gatt != null) {
				gatt.disconnect();
				gatt.close();
			}
			mBluetoothGatt = null;
			return null;
		}

		// for Invalid disconnection: a disconnect shortly after setup fails this attempt.
		mCountDownLatch = new CountDownLatch(1);
		try {
			// True means the disconnect callback fired within INVALID_DISCONNECT_TIMEOUT seconds.
			if (mCountDownLatch.await(INVALID_DISCONNECT_TIMEOUT, TimeUnit.SECONDS)) {
				mCountDownLatch = null;
				return null;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mCountDownLatch = null;
		// The outer callback receives onServicesDiscovered only after both waits pass.
		if (mOuterBluetoothGattCallback != null) {
			mOuterBluetoothGattCallback.onServicesDiscovered(mBluetoothGatt, mStatusOnDiscoveredService);
		}
		return mBluetoothGatt;
	}

	/**
	 * Blocks until the disconnect callback or CONNECT_TIMEOUT seconds pass, and returns true in
	 * either case.
	 */
	public boolean disconnect() {
		if (mBluetoothGatt == null) return false;
		mCountDownLatchForDisconnect = new CountDownLatch(1);
		mBluetoothGatt.disconnect();
		try {
			mCountDownLatchForDisconnect.await(CONNECT_TIMEOUT, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mCountDownLatchForDisconnect = null;

		return true;
	}

	public BluetoothGattCharacteristic getBluetoothGattCharacteristic() {
		return mBluetoothGattCharacteristic;
	}

	public int getConnectIndex() {
		return mConnectIndex;
	}

	/**
	 * Counts MTU requests on the current connection; 3 means discovery was forced.
	 */
	public int getRequestMtuIndex() {
		return mRequestMtuIndex;
	}

}
