package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;
import android.os.Message;
import com.dradania.casiolib.util.Log;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Runs one GATT configuration step at a time and reports each result to mHandler. Every request
 * has its own completion code (11 to 31), and all failures and timeouts share code 999. Because
 * there is only one 999 timer, any callback cancels the timeout of whatever request is pending, so
 * requests must not overlap.
 */
public class BleConfiguration {

    // Timeout for each configuration request.
    private static final long TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(20); // 20 seconds

    // Instance of ConnectWatchClient.
    private final ConnectWatchClient mConnectWatchClient;
    // Instance of ConfigurationHandlerBase.
    private ConfigurationHandlerBase mHandler;

    /**
     * Sets the handset-setting CCC and reports code 11 on success or 999 on failure or timeout.
     */
    public void requestWriteCwfsSHSCcc(final boolean enable) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsSHSCcc() enable=" + enable);

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        // A missing service is reported with the success code, not 999, so a caller stepping
        // through a sequence moves on instead of waiting out the timeout.
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(11);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteWfsSettingForHandSetCcc(int status, boolean response) {
                // The listener is one-shot: it unregisters on its first result, so a later event
                // of the same kind cannot report twice.
                service.removeListener(this);

                // The pending timeout is cancelled before the result is posted, so a stale 999
                // cannot arrive after this request has finished.
                mHandler.removeMessages(999);

                // A failed status counts only when response is true; a failure with response false
                // still falls through and reports success.
                if (status != BluetoothGatt.GATT_SUCCESS && response) {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSHSCcc()");
                    mHandler.sendEmptyMessage(999);
                    return;
                }
                mHandler.sendEmptyMessage(11);
            }
        });
        service.writeEnabledCasioSettingForHandSetIndication(enable);

        // The callback may already have posted 11 during the write call; arming the timeout then
        // would leave a 999 that fires 20 s after the request ended.
        if (!mHandler.hasMessages(11)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Sets the BLE-setting CCC; same flow as requestWriteCwfsSHSCcc with code 12.
     */
    public void requestWriteCwfsSBleCcc(final boolean enable) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsSBleCcc() enable=" + enable);

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(12);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteWfsSettingForBLECcc(int status, boolean response) {
                service.removeListener(this);

                mHandler.removeMessages(999);

                if (status != BluetoothGatt.GATT_SUCCESS && response) {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBleCcc()");
                    mHandler.sendEmptyMessage(999);
                    return;
                }
                mHandler.sendEmptyMessage(12);
            }
        });
        service.writeEnabledCasioSettingForBLEIndication(enable);

        if (!mHandler.hasMessages(12)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Sets the ANotWReqNot notification CCC; same flow with code 13.
     */
    public void requestWriteCvssANotWReqNotCcc(final boolean enable) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCvssANotWReqNotCcc() enable=" + enable);

        final RemoteCasioVirtualServerService service =
                mConnectWatchClient.getCasioVirtualServerService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Virtual Server Service.");
            mHandler.sendEmptyMessage(13);
            return;
        }

        // This interface needs every callback; only onWriteCasioANotWReqNotCcc unregisters, so the
        // other events leave the listener in place.
        service.addListener(new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {
            @Override
            public void onWriteCasioANotWReqNotCcc(int status, boolean response) {
                service.removeListener(this);

                mHandler.removeMessages(999);

                if (status != BluetoothGatt.GATT_SUCCESS && response) {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCvssANotWReqNotCcc()");
                    mHandler.sendEmptyMessage(999);
                    return;
                }
                mHandler.sendEmptyMessage(13);
            }

            // nop
            @Override
            public void onChangedCasioANotWReqNot(int status, byte notifyValue) {}
            @Override
            public void onWriteCasioVirtualServerFeature(int status) {}
            @Override
            public void onWriteCasioANotComSetNotCcc(int status, boolean enable) {}

        });
        service.writeEnabledCasioANotWReqNotNotification(enable);

        if (!mHandler.hasMessages(13)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Sets the ANotComSetNot notification CCC; same flow with code 14.
     */
    public void requestWriteCvssANotComSetNotCcc(final boolean enable) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCvssANotComSetNotCcc() enable=" + enable);

        final RemoteCasioVirtualServerService service =
                mConnectWatchClient.getCasioVirtualServerService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Virtual Server Service.");
            mHandler.sendEmptyMessage(14);
            return;
        }

        // Only onWriteCasioANotComSetNotCcc ends this request; onWriteCasioANotWReqNotCcc is
        // ignored here, so the two CCC requests cannot finish each other.
        service.addListener(new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {
            @Override
            public void onWriteCasioANotComSetNotCcc(int status, boolean response) {
                service.removeListener(this);

                mHandler.removeMessages(999);

                if (status != BluetoothGatt.GATT_SUCCESS && response) {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCvssANotComSetNotCcc()");
                    mHandler.sendEmptyMessage(999);
                    return;
                }
                mHandler.sendEmptyMessage(14);
            }

            // nop
            @Override
            public void onChangedCasioANotWReqNot(int status, byte notifyValue) {}
            @Override
            public void onWriteCasioVirtualServerFeature(int status) {}
            @Override
            public void onWriteCasioANotWReqNotCcc(int status, boolean enable) {}

        });
        service.writeEnabledCasioANotComSetNotNotification(enable);

        if (!mHandler.hasMessages(14)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Reads the ALM setting; on success code 15 carries the alarm bytes in Message.obj.
     */
    public void requestReadCwfsSALM() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsSALM()");

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(15);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForALM(int status, byte[] alarm) {
                Log.d(Log.Tag.BLUETOOTH, "onReadSettingForALM value=" + alarm);
                service.removeListener(this);

                mHandler.removeMessages(999);

                // Reads fail on any non-success status, unlike the CCC writes, which also check
                // the response flag.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Message message = mHandler.obtainMessage(15, alarm);
                    mHandler.sendMessage(message);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsSALM()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });
        service.readCasioSettingForALM();

        // Skipped when 15 is already queued, which means the read completed during the call.
        if (!mHandler.hasMessages(15)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Reads the BLE features; on success code 18 carries the feature bytes in Message.obj.
     */
    public void requestReadCwfsBLEF() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsBLEF()");

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(18);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadBLEFeatures(int status, byte[] bleFeatures) {
                Log.d(Log.Tag.BLUETOOTH, "onReadBLEFeatures value=" + Arrays.toString(bleFeatures));
                service.removeListener(this);

                mHandler.removeMessages(999);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Message message =
                            mHandler.obtainMessage(18, bleFeatures);
                    mHandler.sendMessage(message);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsBLEF()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });
        service.readCasioBLEFeatures();

        if (!mHandler.hasMessages(18)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Reads the key commander destination; on success code 20 carries the string in obj, and the
     * unknown flag is not passed on.
     */
    public void requestReadCwfsCdkc() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsCdkc()");

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(20);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadDestinationOfKeyCommander(int status, String value,
                                                        boolean unknown) {
                Log.d(Log.Tag.BLUETOOTH, "onReadDestinationOfKeyCommander value=" + value);
                service.removeListener(this);

                mHandler.removeMessages(999);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Message message =
                            mHandler.obtainMessage(20, value);
                    mHandler.sendMessage(message);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsCdkc()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });
        service.readCasioDestinationOfKeyCommander();

        if (!mHandler.hasMessages(20)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Returns false only when the service is missing, and 21 is still sent then. True means only
     * that the write was issued; the result comes later as 21 or 999.
     */
    public boolean requestWriteCwfsCdkc(final String value) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWtiteCwfsCdkc()");

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(21);
            return false;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteDestinationOfKeyCommander(int status, boolean response) {
                service.removeListener(this);

                mHandler.removeMessages(999);

                // As with the CCC writes, a failure counts only when response is true.
                if (status != BluetoothGatt.GATT_SUCCESS && response) {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsCdkc()");
                    mHandler.sendEmptyMessage(999);
                    return;
                }
                mHandler.sendEmptyMessage(21);
            }
        });
        service.writeCasioDestinationOfKeyCommander(value, false);

        if (!mHandler.hasMessages(21)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
        return true;
    }

    /**
     * Sets the key commander destination CCC; same flow with code 22.
     */
    public void requestWriteCwfsCdkcCcc(final boolean enable) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsCdkcCcc() enable=" + enable);

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(22);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteDestinationOfKeyCommanderCcc(int status, boolean response) {
                service.removeListener(this);

                mHandler.removeMessages(999);

                if (status != BluetoothGatt.GATT_SUCCESS && response) {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsCdkcCcc()");
                    mHandler.sendEmptyMessage(999);
                    return;
                }
                mHandler.sendEmptyMessage(22);
            }
        });
        service.writeEnabledCasioDestinationOfKeyCommanderIndication(enable);

        if (!mHandler.hasMessages(22)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Reads the watch name; on success code 23 carries the string in obj.
     */
    public void requestReadCwfsWn() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsWn()");

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(23);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadWatchName(int status, String value) {
                Log.d(Log.Tag.BLUETOOTH, "onReadWatchName value=" + value);
                service.removeListener(this);

                mHandler.removeMessages(999);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Message message = mHandler.obtainMessage(23, value);
                    mHandler.sendMessage(message);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsWn()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });
        service.readCasioWatchName();

        if (!mHandler.hasMessages(23)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Writes the watch name and reports code 24 on success.
     */
    public void requestWriteCwfsWn(final String name) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsWn() name=" + name);

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(24);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteWatchName(int status) {
                service.removeListener(this);

                mHandler.removeMessages(999);

                // This callback has no response flag, so any non-success status is reported as
                // 999.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.sendEmptyMessage(24);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsWn()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });
        service.writeCasioWatchName(name);

        if (!mHandler.hasMessages(24)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Reads the app information; on success code 25 carries the match result boxed as a Boolean in
     * obj.
     */
    public void requestReadCwfsAi() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsAi()");

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(25);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadAppInformation(int status, boolean match) {
                Log.d(Log.Tag.BLUETOOTH, "onReadAppInformation match=" + match);
                service.removeListener(this);

                mHandler.removeMessages(999);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Message.obj holds an Object, so the boolean is boxed and the handler must
                    // unbox it.
                    Message message =
                            mHandler.obtainMessage(25, Boolean.valueOf(match));
                    mHandler.sendMessage(message);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsAi()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });
        service.readCasioAppInformation();

        if (!mHandler.hasMessages(25)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Writes the app information and reports code 26; the message has no payload.
     */
    public void requestWriteCwfsAi() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsAi()");

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(26);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteAppInformation(int status) {
                service.removeListener(this);

                mHandler.removeMessages(999);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.sendEmptyMessage(26);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsAi()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });
        service.writeCasioAppInformation();

        if (!mHandler.hasMessages(26)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Reads the Tx power level; code 27 carries no value, because the callback gives only the
     * status.
     */
    public void requestReadTpsTpl() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadTpsTpl()");

        final RemoteTxPowerService service = mConnectWatchClient.getTxPowerService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found TxPower Service.");
            mHandler.sendEmptyMessage(27);
            return;
        }

        service.addListener(new RemoteTxPowerService.IRemoteTxPowerServiceListener() {
            @Override
            public void onReadTxPowerLevel(int status) {
                Log.d(Log.Tag.BLUETOOTH, "onReadTxPowerLevel status=" + status);
                service.removeListener(this);

                mHandler.removeMessages(999);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.sendEmptyMessage(27);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadTpsTpl()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });
        service.readTxPowerLevel();

        if (!mHandler.hasMessages(27)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Reads the DST flag; on success code 30 carries a byte array in obj.
     */
    public void requestReadCwfsDf() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsDf()");

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(30);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadDstFlag(int status, byte[] flag) {
                Log.d(Log.Tag.BLUETOOTH, "onReadDstFlag value=" + Arrays.toString(flag));
                service.removeListener(this);

                mHandler.removeMessages(999);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The message gets its own copy of the array, so later changes to flag do not
                    // reach the handler. This needs flag to be non-null on success.
                    Message message =
                            mHandler.obtainMessage(30,
                                    Arrays.copyOf(flag, flag.length));
                    mHandler.sendMessage(message);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsDf()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });
        service.readCasioDstFlag();

        if (!mHandler.hasMessages(30)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Writes the DST flag bytes and reports code 31; any non-success status is reported as 999.
     */
    public void requestWriteCwfsDf(final byte[] flag) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsDf()");

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(31);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteDstFlag(int status) {
                service.removeListener(this);

                mHandler.removeMessages(999);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.sendEmptyMessage(31);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsDf()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });
        service.writeCasioDstFlag(flag);

        if (!mHandler.hasMessages(31)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }
}
