/*
 * Runs GATT requests to a connected device one at a time. Each read, write, descriptor write or
 * RSSI read is queued on a single worker thread. The worker closes a shared ConditionVariable and
 * records what it waits for in mWaitingType and the target fields. It then posts the actual
 * BluetoothGatt call to the main looper and blocks until a matching on* callback method opens the
 * variable, the call fails at once, close() runs, or the timeout passes. The on* methods and
 * openWaitingOfType must be called from the app's GATT callback to release each wait; otherwise
 * every request costs its full timeout.
 */
package com.dradania.casiolib.ble.client;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import static com.dradania.casiolib.ble.common.BleConstants.DISABLE_NOTIFICATION_VALUE;

/**
 * Bluetooth GATT処理ラッパ
 *
 */
public final class BluetoothGattWrapper {
    /** WRITE_APP_CONTROL書き込み時のタイムアウト時間[ミリ秒] */
    private static final long WAITING_TIMEOUT_APP_CONTROL = 20000L;
    /** WRITE_APP_CONTROL以外のタイムアウト時間[ミリ秒] */
    private static final long WAITING_TIMEOUT = 10000L;

    // Android APIのラッパのため、使用するコンテキストを保持
    private final Context mContext;
    // Android API
    private final BluetoothGatt mBluetoothGatt;
    // 非同期のAndroid APIを順次処理するためのExecutor
    private final ExecutorService mQueuingExecutor;
    // メインスレッド向けのHandler
    private final Handler mMainHandler;

    // 待機条件
    public enum WaitingType {
        /**
         * Kinds of request the worker can wait on; a callback-side method opens the wait only when
         * its kind equals mWaitingType.
         */
        READ_CHARACTERISTIC,
        WRITE_CHARACTERISTIC,
        WRITE_DESCRIPTOR,
        READ_REMOTE_RSSI,
        /**
         * Used only through the three-argument writeCharacteristic; it gets the 20000 ms timeout
         * and is not released by onCharacteristicWrite, which matches WRITE_CHARACTERISTIC only,
         * so openWaitingOfType(WRITE_APP_CONTROL) releases it.
         */
        WRITE_APP_CONTROL,
    }
    /**
     * Set by the worker before each GATT call is posted and reset to null after each wait;
     * volatile because the on* methods read it from a thread other than the worker.
     */
    private volatile WaitingType mWaitingType = null;
    // 待機対象のキャラクタリスティック
    private volatile BluetoothGattCharacteristic mWaitingCharacteristic = null;
    // 待機対象のディスクリプタ
    private volatile BluetoothGattDescriptor mWaitingDescriptor = null;
    // 待機
    private final ConditionVariable mConditionVariable = new ConditionVariable(true);

    // 書き込み値を保存する
    private final RemoteValueCache mWriteValueCache = new RemoteValueCache();

    /**
     * ウォッチ側の最後に書き込んだ値を取得する
     *
     * @return GATTキャッシュ
     */
    public RemoteValueCache getWriteValueCache() {
        // Returns the same live cache instance, which writeCharacteristic fills just before
        // issuing each write and close() empties.
        return mWriteValueCache;
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param gatt GATTオブジェクト
     */
    private BluetoothGattWrapper(Context context, BluetoothGatt gatt) {
        mContext = context;
        mBluetoothGatt = gatt;
        // A single thread means at most one queued request is waiting on the device at a time;
        // later requests sit in the queue until the earlier wait ends.
        mQueuingExecutor = Executors.newSingleThreadExecutor();
        // The GATT calls themselves run on the main looper while the worker thread stays blocked
        // on the condition variable.
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * GATTオブジェクトに対応するラッパのインスタンスを取得する
     *
     * @param context コンテキスト
     * @param gatt GATTオブジェクト
     * @return GATTラッパ
     */
    @Nullable
    public static BluetoothGattWrapper newInstance(Context context, @Nullable BluetoothGatt gatt) {
        // A null GATT yields a null wrapper, so callers must check the result.
        if (gatt == null) {
            return null;
        }

        return new BluetoothGattWrapper(context, gatt);
    }

    /**
     * 終了処理
     */
    public void close() {
        // Without BLUETOOTH_CONNECT the GATT object is left open, but the wait release, executor
        // shutdown and cache clear below still run.
        if (mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            mBluetoothGatt.close();
        } else {
            Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
        }
        // Opening before shutdown lets a worker blocked in block() return at once instead of
        // sitting out its timeout.
        mConditionVariable.open();
        // shutdownNow drops requests still in the queue; afterwards every request method returns
        // early at its isShutdown check.
        mQueuingExecutor.shutdownNow();
        mWriteValueCache.clear();
    }

    /**
     * GATT超しにデバイスとの接続を試みる
     * @return 処理要求に成功した場合はtrue、失敗した場合はfalse。
     */
    public boolean connect() {
        if (mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            // True only means the request was accepted; the connection result arrives through the
            // GATT callback.
            return mBluetoothGatt.connect();
        } else {
            Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
            return false;
        }
    }

    /** GATTクライアントとリモートGATTサーバデバイスの接続を切断する */
    public void disconnect() {
        if (mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            mBluetoothGatt.disconnect();
        } else {
            Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
        }
    }

    /**
     * 接続先のデバイスを取得する
     * @return デバイス
     */
    public BluetoothDevice getDevice() {
        return mBluetoothGatt.getDevice();
    }

    /**
     * リモートGATTサーバデバイスで発見されたサービスのうち、指定したUUIDのサービスを取得する。
     * @param uuid サービスのuuid
     * @return サービス。該当するサービスがない場合はnullが返ります。
     */
    public BluetoothGattService getService(UUID uuid) {
        return mBluetoothGatt.getService(uuid);
    }

    /**
     * リモートGATTサーバデバイスのサービス、キャラクタリスティック、ディスクリプタを探索する。
     * 接続済みのリモートデバイスに対してのみ呼び出すことができます。
     * <p>実行結果は BluetoothGattCallback#onServicesDiscovered コールバックを介して通知されます。
     * @return 処理要求に成功した場合はtrue、失敗した場合はfalse。
     */
    public boolean discoverServices() {
        if (mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            return mBluetoothGatt.discoverServices();
        } else {
            Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
            return false;
        }
    }

    /**
     * リモートデバイスのキャッシュデータベースを再設定する。
     */
    public void refresh() {
        Log.d(Log.Tag.BLUETOOTH, "call refresh() API.");

        BluetoothGatt gatt;

        try {
            gatt = mBluetoothGatt;
            Class<?> bluetoothGattClass = BluetoothGatt.class;
            // Looks up a public no-argument method named refresh by reflection; any exception from
            // lookup or invocation is logged and swallowed, so the caller cannot tell whether it
            // ran.
            Method bluetoothGattMethod = bluetoothGattClass.getMethod("refresh");
            bluetoothGattMethod.invoke(gatt);

        } catch (Exception e) {
            Log.w(Log.Tag.BLUETOOTH, "not found BluetoothGatt#refresh() method.");
        }
    }

    /**
     * リモート接続パラメーターの更新を要求する。
     * @param connectionPriority Connection priority. Can be one of {@link BluetoothGatt#CONNECTION_PRIORITY_BALANCED} or
     * {@link BluetoothGatt#CONNECTION_PRIORITY_HIGH} or {@link BluetoothGatt#CONNECTION_PRIORITY_LOW_POWER}.
     * @return 処理要求に成功した場合はtrue、失敗した場合はfalse。
     */
    public boolean requestConnectionPriority(int connectionPriority) {
        if (mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            Log.d(Log.Tag.BLUETOOTH, "call requestConnectionPriority() API.");
            // Returns false without the permission, the same as a rejected request.
            return mBluetoothGatt.requestConnectionPriority(connectionPriority);
        } else {
            Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
            return false;
        }
    }

    /**
     * キャラクタリスティックをリモートデバイスから読み込むようリクエストする.
     * <p>直列に実行した結果が BluetoothGattCallback#onCharacteristicRead コールバックを介して通知されます。
     *
     * @param aCharacteristic 定義されたキャラクタリスティック。
     */
    public void readCharacteristic(final BluetoothGattCharacteristic aCharacteristic) {
        try {
            // Requests made after close() are dropped here; the RejectedExecutionException catch
            // covers a shutdown that happens between this check and execute().
            if (mQueuingExecutor.isShutdown()) {
                Log.d(Log.Tag.BLUETOOTH, "readCharacteristic() executor is shutdown. characteristic=" + aCharacteristic.getUuid());
                return;
            }

            mQueuingExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    // The variable starts open, so without closing it here the block() below would
                    // return immediately.
                    mConditionVariable.close();

                    // Target and type are set before posting so that even a very fast callback
                    // finds them in place.
                    mWaitingType = WaitingType.READ_CHARACTERISTIC;
                    mWaitingCharacteristic = aCharacteristic;

                    // 別スレッドで実行
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                                // On an immediate failure the wait is opened so the worker does
                                // not sit out the 10000 ms timeout.
                                if (!mBluetoothGatt.readCharacteristic(aCharacteristic)) {
                                    Log.w(Log.Tag.BLUETOOTH, "failed to readCharacteristic. UUID=" + aCharacteristic.getUuid());
                                    mConditionVariable.open();
                                }
                            } else {
                                Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                                mConditionVariable.open();
                            }
                        }
                    });

                    // サーバからの返答を待つ
                    if (!mConditionVariable.block(WAITING_TIMEOUT)) {
                        // block() returns false only when 10000 ms pass without an open(); the
                        // request is then abandoned with just a log line and the queue moves on.
                        Log.w(Log.Tag.BLUETOOTH, "timeout readCharacteristic. UUID=" + aCharacteristic.getUuid());
                    }
                    // After this, a late callback for the abandoned request matches nothing; the
                    // target fields keep their old values but are read only when the type matches.
                    mWaitingType = null;
                }
            });
        } catch (RejectedExecutionException e) {
            Log.w(Log.Tag.BLUETOOTH, "catch:" , e);
        }
    }

    /**
     * 特定のキャラクタリスティックへ書き込むようリクエストする.
     * <p>直列に実行した結果が BluetoothGattCallback#onCharacteristicWrite コールバックを介して通知されます。
     *
     * @param characteristic 定義されたキャラクタリスティック。
     * @param value 書き込む値
     */
    public void writeCharacteristic(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        // Uses WRITE_CHARACTERISTIC so the wait is released by onCharacteristicWrite and uses the
        // 10000 ms timeout.
        writeCharacteristic(characteristic, value, WaitingType.WRITE_CHARACTERISTIC);
    }

    /**
     * 特定のキャラクタリスティックへ書き込むようリクエストする.
     * <p>直列に実行した結果が BluetoothGattCallback#onCharacteristicWrite コールバックを介して通知されます。
     *
     * @param aCharacteristic 定義されたキャラクタリスティック。
     * @param value 書き込む値
     * @param aType 待機条件
     */
    public void writeCharacteristic(final BluetoothGattCharacteristic aCharacteristic, final byte[] value, final WaitingType aType) {
        // 引数が破壊される可能性があるため、呼び出し元スレッドでコピーする
        final byte[] copiedValue = Arrays.copyOf(value, value.length);

        // A null value makes Arrays.copyOf above throw NullPointerException on the caller's
        // thread, before anything is queued.
        try {
            if (mQueuingExecutor.isShutdown()) {
                Log.d(Log.Tag.BLUETOOTH, "writeCharacteristic() executor is shutdown. characteristic=" + aCharacteristic.getUuid() + ", writeType=" + aCharacteristic.getWriteType());
                return;
            }

            mQueuingExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    mConditionVariable.close();

                    // aType chooses both the release path and the timeout applied below.
                    mWaitingType = aType;
                    mWaitingCharacteristic = aCharacteristic;

                    // 別スレッドで実行
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            writeCharacteristic();
                        }

                        private void writeCharacteristic() {
                            if (mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                                Log.d(Log.Tag.BLUETOOTH, "writeCharacteristic. value=" + CasioLibUtil.toHexString(copiedValue));
                                UUID serviceUuid = aCharacteristic.getService().getUuid();
                                GattUuid gattUuid = GattUuid.getGattUuidFromUuid(serviceUuid);
                                UUID charUuid = aCharacteristic.getUuid();
                                GattUuid charGattUuid = GattUuid.getGattUuidFromUuid(charUuid);
                                // The value is cached under the service and characteristic
                                // GattUuid before the write is issued, so the cache holds it even
                                // if the call below fails or times out.
                                mWriteValueCache.put(gattUuid, charGattUuid, copiedValue);
                                // API 33 and later pass the value and write type directly and
                                // return a status code; older levels store the value on the
                                // characteristic object and return a boolean.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    writeCharacteristicSince33(aCharacteristic);
                                } else {
                                    writeCharacteristic(aCharacteristic);
                                }
                            } else {
                                Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                                Log.w(Log.Tag.BLUETOOTH, "failed to writeCharacteristic. UUID=" + aCharacteristic.getUuid());
                                mConditionVariable.open();
                            }
                        }

                        @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
                        @TargetApi(Build.VERSION_CODES.TIRAMISU)
                        private void writeCharacteristicSince33(BluetoothGattCharacteristic characteristic) {
                            if (mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                                // Any status other than SUCCESS opens the wait at once.
                                int statusCode = mBluetoothGatt.writeCharacteristic(characteristic, copiedValue, characteristic.getWriteType());
                                if (statusCode != BluetoothStatusCodes.SUCCESS) {
                                    Log.w(Log.Tag.BLUETOOTH, "failed to writeCharacteristic. UUID=" + characteristic.getUuid() + ", StatusCode=" + statusCode);
                                    mConditionVariable.open();
                                }
                            } else {
                                Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                                Log.w(Log.Tag.BLUETOOTH, "failed to writeCharacteristic. UUID=" + characteristic.getUuid());
                                mConditionVariable.open();
                            }
                        }

                        @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        private void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
                            if (mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                                // The copied value is placed on the shared characteristic object,
                                // which the platform then sends.
                                characteristic.setValue(copiedValue);

                                if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
                                    Log.w(Log.Tag.BLUETOOTH, "failed to writeCharacteristic. UUID=" + characteristic.getUuid());
                                    mConditionVariable.open();
                                }
                            } else {
                                Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                                Log.w(Log.Tag.BLUETOOTH, "failed to writeCharacteristic. UUID=" + characteristic.getUuid());
                                mConditionVariable.open();
                            }
                        }
                    });

                    // サーバからの返答を待つ
                    long timeout = (aType == WaitingType.WRITE_APP_CONTROL) ? WAITING_TIMEOUT_APP_CONTROL : WAITING_TIMEOUT;
                    // WRITE_APP_CONTROL waits up to 20000 ms, every other type 10000 ms; for
                    // example a plain write that gets no callback frees the queue after 10 s.
                    if (!mConditionVariable.block(timeout)) {
                        Log.w(Log.Tag.BLUETOOTH, "timeout writeCharacteristic. UUID=" + aCharacteristic.getUuid());
                    }
                    mWaitingType = null;
                }
            });
        } catch (RejectedExecutionException e) {
            Log.w(Log.Tag.BLUETOOTH, "catch:" , e);
        }
    }

    /**
     * ディスクリプタを書き込むようリクエストする。
     * <p>直列に実行した結果が BluetoothGattCallback#onDescriptorWrite コールバックを介して通知されます。
     * <p>CCCディスクリプタの場合は、書き込み前に通知の有効/無効も設定します。
     *
     * @param aDescriptor 定義されたディスクリプタ。
     * @param value 書き込む値
     */
    public void writeDescriptor(final BluetoothGattDescriptor aDescriptor, final byte[] value) {
        // 引数が破壊される可能性があるため、呼び出し元スレッドでコピーする
        final byte[] copiedValue = Arrays.copyOf(value, value.length);

        try {
            if (mQueuingExecutor.isShutdown()) {
                Log.d(Log.Tag.BLUETOOTH, "writeDescriptor() executor is shutdown. descriptor=" + aDescriptor.getUuid());
                return;
            }

            mQueuingExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    mConditionVariable.close();

                    // The descriptor is kept so onDescriptorWrite can match service,
                    // characteristic and descriptor UUIDs.
                    mWaitingType = WaitingType.WRITE_DESCRIPTOR;
                    mWaitingDescriptor = aDescriptor;

                    // 別スレッドで実行
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // For the CCC descriptor, local notification delivery is switched
                            // before the descriptor write, so incoming notifications are handled
                            // once the watch starts sending.
                            if (GattUuid.CCC.getUuid().equals(aDescriptor.getUuid())) {
                                // Notifications are enabled for any value that differs, byte for
                                // byte, from DISABLE_NOTIFICATION_VALUE.
                                boolean enable = !(Arrays.equals(DISABLE_NOTIFICATION_VALUE, copiedValue));
                                if (mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                                    // The result is only logged; the descriptor write below goes
                                    // ahead even if this returned false or the permission is
                                    // missing.
                                    boolean success = mBluetoothGatt.setCharacteristicNotification(aDescriptor.getCharacteristic(), enable);
                                    Log.d(Log.Tag.BLUETOOTH, "setCharacteristicNotification. success=" + success + ", enable=" + enable);
                                } else {
                                    Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                                }
                            }
                            writeDescriptor();
                        }

                        private void writeDescriptor() {
                            // The value is set on the descriptor object before the permission
                            // check, so it is stored there even when no write is sent.
                            aDescriptor.setValue(copiedValue);

                            if (mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                                Log.d(Log.Tag.BLUETOOTH, "writeDescriptor. value=" + CasioLibUtil.toHexString(copiedValue));
                                if (!mBluetoothGatt.writeDescriptor(aDescriptor)) {
                                    Log.w(Log.Tag.BLUETOOTH, "failed to writeDescriptor. UUID=" + aDescriptor.getUuid());
                                    mConditionVariable.open();
                                }
                            } else {
                                Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                                mConditionVariable.open();
                            }
                        }

                        @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
                        @TargetApi(Build.VERSION_CODES.TIRAMISU)
                        private void writeDescriptorSince33() {
                            if (mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                                Log.d(Log.Tag.BLUETOOTH, "writeDescriptor. value=" + CasioLibUtil.toHexString(copiedValue));
                                int statusCode = mBluetoothGatt.writeDescriptor(aDescriptor, copiedValue);
                                if (statusCode != BluetoothStatusCodes.SUCCESS) {
                                    Log.w(Log.Tag.BLUETOOTH, "failed to writeDescriptor. UUID=" + aDescriptor.getUuid() + ", StatusCode=" + statusCode);
                                    mConditionVariable.open();
                                }
                            } else {
                                Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                                mConditionVariable.open();
                            }
                        }
                    });

                    // サーバからの返答を待つ
                    if (!mConditionVariable.block(WAITING_TIMEOUT)) {
                        Log.w(Log.Tag.BLUETOOTH, "timeout writeDescriptor. UUID=" + aDescriptor.getUuid());
                    }
                    mWaitingType = null;
                }
            });
        } catch (RejectedExecutionException e) {
            Log.w(Log.Tag.BLUETOOTH, "catch:" , e);
        }
    }

    /**
     * 接続されたリモートデバイスのRSSIを読み込むようリクエストする。
     * <p>直列に実行した結果が BluetoothGattCallback#onReadRemoteRssi コールバックを介して通知されます。
     */
    public void readRemoteRssi() {
        try {
            if (mQueuingExecutor.isShutdown()) {
                Log.d(Log.Tag.BLUETOOTH, "readRemoteRssi() executor is shutdown.");
                return;
            }

            mQueuingExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    mConditionVariable.close();

                    // No target is recorded, so onReadRemoteRssi releases this wait on the type
                    // alone.
                    mWaitingType = WaitingType.READ_REMOTE_RSSI;

                    // 別スレッドで実行
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                                if (!mBluetoothGatt.readRemoteRssi()) {
                                    Log.w(Log.Tag.BLUETOOTH, "failed to readRemoteRssi.");
                                    mConditionVariable.open();
                                }
                            } else {
                                Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                                mConditionVariable.open();
                            }
                        }
                    });

                    // サーバからの返答を待つ
                    if (!mConditionVariable.block(WAITING_TIMEOUT)) {
                        Log.w(Log.Tag.BLUETOOTH, "timeout readRemoteRssi.");
                    }
                    mWaitingType = null;
                }
            });
        } catch (RejectedExecutionException e) {
            Log.w(Log.Tag.BLUETOOTH, "catch:" , e);
        }
    }

    /**
     * キャラクタリスティック要求の返答受信通知
     * @param characteristic キャラクタリスティック
     */
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        // Releases only a pending characteristic read whose service and characteristic UUIDs both
        // match; comparing the service too keeps one characteristic UUID under two services from
        // releasing the wrong wait.
        if (mWaitingType == WaitingType.READ_CHARACTERISTIC) {
            UUID waitingService = mWaitingCharacteristic.getService().getUuid();
            UUID waitingUUID = mWaitingCharacteristic.getUuid();
            UUID service = characteristic.getService().getUuid();
            UUID uuid = characteristic.getUuid();

            if (waitingService.equals(service) && waitingUUID.equals(uuid)) {
                mConditionVariable.open();
            }
        }
    }

    /**
     * キャラクタリスティック要求の書き込み完了通知
     * @param characteristic キャラクタリスティック
     */
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
        // Only WRITE_CHARACTERISTIC waits are released here, with the same service and
        // characteristic match as reads.
        if (mWaitingType == WaitingType.WRITE_CHARACTERISTIC) {
            UUID waitingService = mWaitingCharacteristic.getService().getUuid();
            UUID waitingUUID = mWaitingCharacteristic.getUuid();
            UUID service = characteristic.getService().getUuid();
            UUID uuid = characteristic.getUuid();

            if (waitingService.equals(service) && waitingUUID.equals(uuid)) {
                mConditionVariable.open();
            }
        }
    }

    /**
     * ディスクリプタ要求の書き込み完了通知
     * @param descriptor ディスクリプタ
     */
    public void onDescriptorWrite(BluetoothGattDescriptor descriptor) {
        // Matches on three levels, service, characteristic and descriptor UUID, before releasing a
        // descriptor write.
        if (mWaitingType == WaitingType.WRITE_DESCRIPTOR) {
            UUID waitingService = mWaitingDescriptor.getCharacteristic().getService().getUuid();
            UUID waitingUUID = mWaitingDescriptor.getCharacteristic().getUuid();
            UUID waitingDesc = mWaitingDescriptor.getUuid();
            UUID service = descriptor.getCharacteristic().getService().getUuid();
            UUID uuid = descriptor.getCharacteristic().getUuid();
            UUID desc = descriptor.getUuid();

            if (waitingService.equals(service) && waitingUUID.equals(uuid) && waitingDesc.equals(desc)) {
                mConditionVariable.open();
            }
        }
    }

    /**
     * 接続されたリモートデバイスのRSSI読み込みイベント通知
     */
    public void onReadRemoteRssi() {
        // The RSSI callback carries nothing to match, so the type check in openWaitingOfType is
        // all that guards it.
        openWaitingOfType(WaitingType.READ_REMOTE_RSSI);
    }

    /**
     * 指定した待機条件で待機中の場合、待機を解除する
     * @param type 待機条件
     */
    public void openWaitingOfType(WaitingType type) {
        // Does nothing when the current wait is of another type; used for waits such as
        // WRITE_APP_CONTROL that no on* method releases.
        if (mWaitingType == type) {
            mConditionVariable.open();
        }
    }
}
