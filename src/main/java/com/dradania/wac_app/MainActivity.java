/*
 * Hosts the Flutter UI and connects Dart to native code: configureFlutterEngine registers the
 * plugins, then opens four method channels and one event channel, each routing calls by method
 * name to a strategy object or service. onCreate hands this activity to the strategy classes as
 * their static context. Push-notification taps, from the launch intent or onNewIntent, become
 * jump-page data for CasioAepMobilePlugin. Companion-device picks return through onActivityResult,
 * where the chosen watch is resolved to a BluetoothDevice and passed to the watch library to
 * associate and connect. Phone-permission results travel through mHandler back to the waiting Dart
 * reply.
 */
package com.dradania.wac_app;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.companion.AssociationInfo;
import android.companion.CompanionDeviceManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.CursorWindow;
import android.net.MacAddress;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.dradania.casio_aep_mobile.CasioAepMobilePlugin;
import com.dradania.casio_watch_lib.CasioWatchLibPlugin;

import io.flutter.Log;
import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends FlutterFragmentActivity {
    private static final String METHOD_CHANNEL = "com.example.aarlib/calc";
    private static final String METHOD_CHANNEL_PROPER = "com.dradania.wac_app/method";
    private static final String EVENT_CHANNEL = "com.example.aarlib/event";
    private static final String MAIN_TAG = "MainActivity";
    private static final String COMPANION_TAG = "MainActivity Companion";
    private static final String METHOD_CHANNEL_FCM = "com.dradania.wac_app/fcm";
    private static final String METHOD_CHANNEL_NOTIFICATION_FILTER = "com.dradania_wac_app/notification_filter";
    /**
     * Request code for the phone-permission dialog; onRequestPermissionsResult sends results
     * carrying this code into mHandler.
     */
    public static final int REQUEST_PHONE_PERMISSION = 1002;

    /**
     * The requestPhonePermission channel branch replaces this with a main-looper handler that
     * completes that call's Dart result; a message reaching this initial handler is handled by the
     * default handleMessage, which does nothing with it.
     */
    private Handler mHandler = new Handler();

    /* Request code to select device */
    private static final int SELECT_DEVICE_REQUEST_CODE = 42;

    /*
     * Manage device pairing state.
     */
    private CompanionDeviceManager deviceManager;

    /**
     * Holds the listener objects from the event channel's onListen, which are removed again in
     * onCancel; in this class the list is only added to and removed from.
     */
    private ArrayList<Object> listeners = new ArrayList<>();

    @Override
    protected void onStart() {
        super.onStart();

        ApplicationLog.d(MAIN_TAG, "onStart()");
        // Runs on every onStart, so the Application-level init is called again each time the
        // activity returns to the foreground.
        Application.getInstance().initCasioWatchLibPlugin();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // An empty grantResults, for example from a cancelled dialog, is reported as
            // PERMISSION_DENIED. The code travels in msg.what, so 0 (granted) becomes true and -1
            // (denied) becomes false in the replacement handler.
            case REQUEST_PHONE_PERMISSION:
                // Pass the grant result to the handler waiting for the Flutter reply
                Message msg = mHandler.obtainMessage(grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED);
                mHandler.sendMessage(msg);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationLog.d(MAIN_TAG, "onCreate()");

        // Both strategy classes keep the context statically, and MethodCallStrategy also builds a
        // new BleDeviceScanner from it, so a recreated activity replaces the scanner.
        MethodCallStrategy.setContext(this);
        MethodCallStrategyProper.setContext(this, this);

        initCursorWindowSize();
        // Only the launch intent is checked here; intents delivered to an already running activity
        // arrive through onNewIntent instead.
        handleAjoNotificationResponse(this.getIntent());
    }

    private void handleAjoNotificationResponse(Intent notificationResponseIntent) {
        // Only intents carrying the IntentFromPushNotificationManager flag are handled; the flag
        // defaults to false, so ordinary launches fall through untouched.
        if (notificationResponseIntent != null) {
            if (notificationResponseIntent.getBooleanExtra("IntentFromPushNotificationManager", false)) {
                //通知読込
                FcmMessagingService.handleAjoNotificationResponse(notificationResponseIntent, true, null);

                //ジャンプ設定
                String jumpPageId = notificationResponseIntent.getStringExtra("IntentPushNotificationJumpPageID");
                // Without a jump page ID no jump data is sent. A missing option becomes an empty
                // string so neither map value is null; for example, an ID with no option gives
                // jump_page_option "".
                if (jumpPageId != null) {
                    String jumpOption = notificationResponseIntent.getStringExtra("IntentPushNotificationJumpPageOption");
                    if (jumpOption == null) {
                        jumpOption = "";
                    }
                    HashMap<String, String> jumpData = new HashMap<>();
                    jumpData.put("jump_page_id", jumpPageId);
                    jumpData.put("jump_page_option", jumpOption);
                    CasioAepMobilePlugin.updateAjoJumpPageData(jumpData);
                }
            }
        }
    }

    @Override
    public void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);

        handleAjoNotificationResponse(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only a successful pick for SELECT_DEVICE_REQUEST_CODE continues. A cancelled pick is
        // just logged, and other request codes go to the superclass.
        if (requestCode == SELECT_DEVICE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The connection-state, bond-state and address calls below need BLUETOOTH_CONNECT;
            // without it the picked device is discarded.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Log.d(COMPANION_TAG, "onActivityResult BLUETOOTH_CONNECT is not granted.");
                return;
            }

            BluetoothDevice deviceToPair = getBluetoothDevice(data);
            if (deviceToPair == null) {
                Log.d(COMPANION_TAG, "onActivityResult deviceToPair:null");
                return;
            }

            // These two lines are for diagnostics only; the helpers below turn the state codes
            // into names.
            Log.d(COMPANION_TAG, "onActivityResult: getConnectionState:" + getConnectionStateString( ((BluetoothManager)getSystemService(BLUETOOTH_SERVICE)).getConnectionState(deviceToPair, BluetoothProfile.GATT) )  + "  / " + deviceToPair.getAddress());
            Log.d(COMPANION_TAG, "onActivityResult: getBondState:" + getBondStateString(deviceToPair.getBondState())  + "  / " + deviceToPair.getAddress());

            // The association is updated with the watch library before a connection is started
            // from it.
            CasioWatchLibPlugin.updateAssociate(deviceToPair);
            CasioWatchLibPlugin.connectFromAssociate(deviceToPair);

        } else if (requestCode == SELECT_DEVICE_REQUEST_CODE) {
            Log.d(COMPANION_TAG, "onActivityResult RESULT_NO");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Maps a BluetoothProfile connection-state constant to its name for logging; any other value
     * yields Unknown(value), e.g. 7 gives "Unknown(7)".
     */
    private String getConnectionStateString(int connectionState) {
        switch (connectionState) {
            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothProfile.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
        }
        return "Unknown(" + connectionState + ")";
    }

    /**
     * Same as the connection-state helper, but for the three BluetoothDevice bond states.
     */
    private String getBondStateString(int bondState) {
        switch (bondState) {
            case BluetoothDevice.BOND_NONE:
                return "BOND_NONE";
            case BluetoothDevice.BOND_BONDING:
                return "BOND_BONDING";
            case BluetoothDevice.BOND_BONDED:
                return "BOND_BONDED";
        }
        return "Unknown(" + bondState + ")";
    }

    /**
     * Resolves the device picked in the companion dialog. Below API 33 the result carries a
     * ScanResult under EXTRA_DEVICE, whose device is returned directly. From API 33 it carries an
     * AssociationInfo, whose MAC address is looked up on the adapter. A missing extra, null parcel
     * or null address ends in null with a log line.
     */
    private BluetoothDevice getBluetoothDevice(@Nullable Intent data) {
        Log.d(COMPANION_TAG, "getBluetoothDevice:" + data);

        // android.companion.extra.DEVICE is used below API 33
        // android.companion.extra.ASSOCIATION is used on API 33 or greater
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (!data.hasExtra(CompanionDeviceManager.EXTRA_DEVICE)) {
                Log.d(COMPANION_TAG, "getBluetoothDevice hasExtra(EXTRA_DEVICE):false");
                return null;
            }
            ScanResult scanResult = data.getParcelableExtra(CompanionDeviceManager.EXTRA_DEVICE);
            if (scanResult == null) {
                Log.d(COMPANION_TAG, "getBluetoothDevice deviceMacAddress:null");
                return null;
            }
            return scanResult.getDevice();
        }

        if (!data.hasExtra(CompanionDeviceManager.EXTRA_ASSOCIATION)) {
            Log.d(COMPANION_TAG, "getBluetoothDevice hasExtra(EXTRA_ASSOCIATION):false.");
            return null;
        }

        // The typed getParcelableExtra overload exists only from API 33, which the version check
        // above ensures here.
        AssociationInfo associationInfo = data.getParcelableExtra(CompanionDeviceManager.EXTRA_ASSOCIATION, AssociationInfo.class);
        if (associationInfo == null) {
            Log.d(COMPANION_TAG, "getBluetoothDevice associationInfo:null");
            return null;
        }

        // An association that is not tied to a MAC address returns null here.
        MacAddress deviceMacAddress = associationInfo.getDeviceMacAddress();
        if (deviceMacAddress == null) {
            Log.d(COMPANION_TAG, "getBluetoothDevice deviceMacAddress:null");
            return null;
        }

        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        try {
            // MacAddress.toString gives lower-case hex, while getRemoteDevice accepts only upper
            // case, e.g. aa:bb:cc:00:11:22 becomes AA:BB:CC:00:11:22. An address it rejects throws
            // IllegalArgumentException, which is logged and turned into null.
            return manager.getAdapter().getRemoteDevice(deviceMacAddress.toString().toUpperCase());
        } catch (IllegalArgumentException ex) {
            Log.d(COMPANION_TAG, "getBluetoothDevice getRemoteDevice:" + ex);
        }
        return null;
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        ApplicationLog.d(MAIN_TAG, "configureFlutterEngine start");
        // Registers every generated plugin on this engine before the app's own channels are
        // created.
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        ApplicationLog.d(MAIN_TAG, "GeneratedPluginRegistrant.registerWith(flutterEngine) done");

        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), METHOD_CHANNEL);
        channel.setMethodCallHandler(
                (MethodCall call, MethodChannel.Result result) -> {
                    // An unknown method name resolves to the NONE strategy, which answers
                    // notImplemented.
                    MethodCallStrategy strategy = MethodCallStrategy.getTarget(call.method);
                    strategy.dispatch(call, result);
                }
        );

        EventChannel eventChannel = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), EVENT_CHANNEL);
        EventChannel.StreamHandler hdlr = new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object listener, EventChannel.EventSink eventSink) {
                // The sink is stored statically so scan hits in MethodCallStrategy can stream to
                // Dart. It stays set after onCancel, because cancelListening only removes the
                // listener.
                MethodCallStrategy.setEventSink(eventSink);
                startListening(listener, eventSink);
            }

            @Override
            public void onCancel(Object listener) {
                cancelListening(listener);
            }
        };
        eventChannel.setStreamHandler(hdlr);

        //プロパーの Flutter のプラグイン
        final MethodChannel methodChannelProper = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), METHOD_CHANNEL_PROPER);
        methodChannelProper.setMethodCallHandler(
                (MethodCall call, MethodChannel.Result result) -> {
                    // Dispatch runs first. For requestPhonePermission, this call's result object
                    // is then captured in a new mHandler, so Dart gets its reply only when
                    // onRequestPermissionsResult posts the grant code.
                    MethodCallStrategyProper strategy = MethodCallStrategyProper.getTarget(call.method);
                    strategy.dispatch(call, result);

                    if ("requestPhonePermission".equals(call.method)) {
                        // Handlerをオーバーライドし、ハンドラに応答の返し方を記載する
                        mHandler = new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                // Perform action on the message received from the thread
                                // 引数のresultを使ってAndroid側の処理結果をFlutter側に返す
                                Boolean permission = msg.what == PackageManager.PERMISSION_GRANTED;
                                result.success(permission);
                                super.handleMessage(msg);
                            }
                        };
                    }

                }
        );

        // --- FCM Listener
        final MethodChannel methodChannelFcm = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), METHOD_CHANNEL_FCM);
        methodChannelFcm.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                final String CHANNEL_TAG = "METHOD_CHANNEL_FCM";
                Log.d(CHANNEL_TAG, "call=" + call + " result=" + result);

                // Method names have the form Class.function, e.g. FcmMessagingService.foo splits
                // into cname FcmMessagingService and fname foo. A name without a dot throws
                // ArrayIndexOutOfBoundsException at index 1.
                String cname = call.method.split("[.]")[0];
                String fname = call.method.split("[.]")[1];
                // The cast map is used only for logging, and the service receives the raw
                // call.arguments. The cast is unchecked.
                Map<String, Object> args = (Map<String, Object>) call.arguments;
                Log.d(CHANNEL_TAG, "args=" + args);
                Log.d(CHANNEL_TAG, "cname=" + cname);
                Log.d(CHANNEL_TAG, "fname=" + fname);

                // Only the FcmMessagingService prefix is routed; any other prefix falls through
                // without calling result.
                switch (cname) {
                    case "FcmMessagingService":
                        FcmMessagingService.getInstance().receiveMethod(fname, call.arguments, result);
                        break;
                }
            }
        });

        // Method channel for notification filter
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), METHOD_CHANNEL_NOTIFICATION_FILTER).setMethodCallHandler(
                (MethodCall call, MethodChannel.Result result) -> {
                    MethodCallStrategyNotificationFilter strategy = MethodCallStrategyNotificationFilter.getTarget(call.method);
                    // Unlike the other strategies, this one also receives the activity as a third
                    // argument.
                    strategy.dispatch(call, result, this);
                }
        );

        ApplicationLog.d(MAIN_TAG, "configureFlutterEngine end");
    }

    @Override
    public void onResume() {
        super.onResume();
        ApplicationLog.d(MAIN_TAG, "onResume()");
        // Every onResume starts the plugin's lifecycle with the Application and a null second
        // argument, and onPause below pauses it, so the two stay paired.
        CasioAepMobilePlugin.lifecycleStart(this.getApplication(), null);
    }

    @Override
    public void onPause() {
        super.onPause();
        ApplicationLog.d(MAIN_TAG, "onPause()");
        CasioAepMobilePlugin.lifecyclePause();
    }

    /**
     * Records only the listener; the sink is kept by MethodCallStrategy.setEventSink, not here.
     */
    void startListening(Object listener, EventChannel.EventSink eventSink) {
        listeners.add(listener);
    }

    void cancelListening(Object listener) {
        listeners.remove(listener);
    }

    /**
     * Below API 28 the window size can only be changed by setting the static sCursorWindowSize
     * field through reflection; 16 * 1024 * 1024 = 16,777,216 bytes. Any exception, such as the
     * field being absent, is printed and ignored, which leaves the default size.
     */
    private void initCursorWindowSize() {
        if (Build.VERSION.SDK_INT < 28) {
            try {
                Field field = CursorWindow.class.getDeclaredField("sCursorWindowSize");
                field.setAccessible(true);
                //The new size you want to set
                field.set(null, 16 * 1024 * 1024); //16mb
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
