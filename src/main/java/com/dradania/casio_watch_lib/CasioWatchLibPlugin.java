/*
 * Bridges Flutter to the native watch library. One method channel routes each "Class.method" call
 * to a per-feature singleton's receiveMethod, and one event channel pushes native events back to
 * Dart through invokeEvent. The application context and the event sink are static fields, so every
 * instance and every manager shares them. initLibrary must run before any helper here reads
 * Library.getInstance().mService. onLibraryInitCompleted then creates the remaining singletons
 * ahead of their first call.
 */
package com.dradania.casio_watch_lib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CasioWatchLibPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
  /**
   * Set by both onAttachedToEngine and initLibrary, so whichever ran last wins; getBluetoothDevice
   * needs it set before it runs.
   */
  static Context applicationContext;
  /**
   * Sink of the current Dart listener; it is null before the first listen and after a cancel, and
   * in that case invokeEvent only logs.
   */
  static EventChannel.EventSink events;

  /** Plugin registration. */
  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    applicationContext = flutterPluginBinding.getApplicationContext();
    final MethodChannel channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "casio_watch_lib");
    // A fresh instance handles calls rather than this one; it behaves the same because every field
    // it touches is static.
    channel.setMethodCallHandler(new CasioWatchLibPlugin());

    final EventChannel eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "casio_watch_lib_event");
    eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
      @Override
      public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        Log.d(Log.Tag.OTHER, "EventChannel onListen");
        // Replaces any earlier sink, so only the latest listener receives events.
        events = eventSink;
      }

      @Override
      public void onCancel(Object arguments) {
        events = null;
      }
    });
  }

  public CasioWatchLibPlugin() {}

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    Log.d(Log.Tag.OTHER, "onMethodCall:" + call.method);
    try {
      // The method name must have the form "Class.method": "CityData.HTCity" gives clazz
      // "CityData" and method "HTCity". A name with no dot makes index 1 throw, and the catch
      // below turns that into an error result.
      String clazz = call.method.split("[.]")[0];
      String method = call.method.split("[.]")[1];

      if (clazz.equals("Library")) {
        Library.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("GtsManager")) {
        GtsManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("LocationManager")) {
        LocationManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("CityData") || clazz.equals("City")) {
        CityData.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("BleManager")) {
        BleManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("RegisteredWatch")) {
        RegisteredWatch.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("ConnectingWatch")) {
        // Here the arguments are a map holding the watch's "Identifier" and the real "Arguments";
        // they are unwrapped so the per-watch handler sees only its own arguments.
        String identifier = (String) ((HashMap) call.arguments).get("Identifier");
        Object args = ((HashMap) call.arguments).get("Arguments");
        ConnectingWatch watch = BleManager.getInstance().getConnectingWatch(identifier);
        if (watch != null) {
          watch.receiveMethod(method, args, result);
        } else {
          result.error("MethodCall", "No connecting watch for identifier: " + identifier, null);
        }
      } else if (clazz.equals("AirDataManager")) {
        AirDataManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("FindMeManager")) {
        FindMeManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("WatchDataManager")) {
        WatchDataManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("NotificationManager")) {
        NotificationManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("TideManager")) {
        TideManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("WatchStatus")) {
        WatchStatusManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("DigitalAttention")) {
        DigitalAttention.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("PPLAuthenticate")) {
        PPLAuthenticate.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("ScheduleTimerManager")) {
        ScheduleTimerManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("LocationAndHeightManager")) {
        LocationAndHeightManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("LocationAndHeightSet")) {
        LocationAndHeightSet.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("LocationAndHeightSettingsAndroid")) {
        LocationAndHeightSettingsAndroid.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("DexServiceManager")) {
        DexServiceManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("LocationBackground")) {
        LocationBackground.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("WorkoutTimerList")) {
        WorkoutTimerList.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("Profile")) {
        Profile.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("AdvertiseParameterManager")) {
        AdvertiseParameterManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("ConnectionParameterManager")) {
        ConnectionParameterManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("NotificationList")) {
        NotificationList.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("TimeAdjustmentStatusManager")) {
        TimeAdjustmentStatusManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("StatusData")) {
        StatusData.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("BluetoothApiSettings")) {
        BluetoothApiSettings.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("SynchronousBuzzerManager")) {
        SynchronousBuzzerManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("CasioReportManager")) {
        CasioReportManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("CasioSOTest")) {
        CasioSOTest.getInstance().receiveMethod(method, call.arguments, result);
      } else {
        // An unknown prefix reports not-implemented to Dart rather than an error.
        result.notImplemented();
      }
    } catch (Exception e){
      // Any exception a handler throws synchronously, including a bad cast of its arguments,
      // reaches Dart as a "MethodCall" error carrying the exception message.
      result.error("MethodCall", e.getMessage(), e);
    }
  }

  // -------------------

  /**
   * イベント通知
   */
  public static void invokeEvent(String  nameStr, Map args) {
    // Each event is wrapped as {"name": nameStr, "args": args}, so one event stream can carry
    // every kind of event.
    final HashMap<String, Object> events_arguments = new HashMap<>();
    events_arguments.put("args", args);
    events_arguments.put("name", nameStr);

    // The field is read once, so a cancel on another thread between the null check and the posted
    // runnable cannot null out the sink being used.
    final EventChannel.EventSink sink = events;
    if (sink != null) {
      Log.d(Log.Tag.OTHER, "EventChannel event:" + nameStr);
      // Flutter requires EventSink calls on the platform thread, so success is posted to the main
      // looper whatever thread raised the event.
      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(new Runnable() {  // これはランナブルで囲む必要がある
        @Override
        public void run() {
          sink.success(events_arguments);
        }
      });

    } else {
      Log.d(Log.Tag.OTHER, "EventChannel not listen yet");
    }
  }

  // ------------------

  public static Context getApplicationContext() {
    return applicationContext;
  }

  /**
   * 他の共通インスタンスの初期化
   */
  protected static void onLibraryInitCompleted() {
    // Calling getInstance only forces each singleton to be built now; the returned instances are
    // discarded.
    GtsManager.getInstance();
    LocationManager.getInstance();
    CityData.getInstance();
    BleManager.getInstance();
    RegisteredWatch.getInstance();
    FindMeManager.getInstance();
    WatchDataManager.getInstance();
    DigitalAttention.getInstance();
    PPLAuthenticate.getInstance();
    ScheduleTimerManager.getInstance();
    LocationAndHeightManager.getInstance();
    DexServiceManager.getInstance();
    LocationBackground.getInstance();
    SynchronousBuzzerManager.getInstance();
    CasioReportManager.getInstance();
    CasioSOTest.getInstance();
  }

  public static void initLibrary(Context context) {
    // Stored first, so getApplicationContext returns it from here on, including during the init
    // call below.
    applicationContext = context;

    // For the example app's package only, loggable checks are switched off and air data is told to
    // use external storage.
    if (context.getPackageName().equals("com.dradania.casio_watch_lib_example")) {
      // デバッグ用
      Log.setCheckLoggable(false);
      AirDataConfig.setUseExternalStorage(true);
    }

    Library.getInstance().init();
  }

  public static void updateAssociate(BluetoothDevice device) {
  }

  public static void connectFromAssociate(BluetoothDevice device) {
    // Requires initLibrary to have completed, so that mService is set.
    GattClientService mService = Library.getInstance().mService;

    ConnectWatchClient connectWatchClient = mService.getConnectWatchClient(device);
    // The associated flag and the device are set on the client before connect, so the connection
    // attempt uses them.
    connectWatchClient.setIsAssociated(true);
    connectWatchClient.setDevice(device);
    connectWatchClient.connect();
  }

  /**
   * Collects a WatchInfo for each address and returns the address of the entry with the smallest
   * getConnectedTime value, because the sort is ascending. An empty list makes get(0) throw.
   */
  private static String getFirstConnectedWatchAddress(List<String> associatedAddress) {
    GattClientService mService = Library.getInstance().mService;

    List<WatchInfo> wis = new ArrayList<>();
    for (String address : associatedAddress) {
      BluetoothDevice device = getBluetoothDevice(address);
      WatchInfo wi = mService.getWatchInfo(device);

      wis.add(wi);
    }

    // wisを最終接続日順でソートして一つ目のaddressを返す
    wis.sort(Comparator.comparing(wi->wi.getConnectedTime()));
    return wis.get(0).getDevice().getAddress();
  }

  private static BluetoothDevice getBluetoothDevice(String address) {
    BluetoothManager bluetoothManager =
            (BluetoothManager) applicationContext.getSystemService(Context.BLUETOOTH_SERVICE);

    BluetoothDevice device;
    try {
      // Android rejects lower-case hex in Bluetooth addresses, so the address is upper-cased
      // first. A malformed address throws IllegalArgumentException, which becomes a null return.
      device = bluetoothManager.getAdapter().getRemoteDevice(address.toUpperCase());
    } catch (IllegalArgumentException e) {
      Log.d(Log.Tag.OTHER, "getBluetoothDevice getRemoteDevice:" + e);
      return null;
    }

    return device;
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
  }

}
