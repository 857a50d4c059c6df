package com.dradania.wac_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dradania.casiolib.ble.client.GattClientService;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The README's start command, not a test (surefire skips it unless named):
 * <pre>mvn -o -q test -Dtest=StartRunner -Dcalls=examples/calls.txt</pre>
 * Robolectric creates the manifest's Application and launches MainActivity; then this plays Dart
 * from the calls file, one call a line ('#' starts a comment):
 * <pre>
 * channel method [JSON arguments]   a method call in the standard method codec (on an event
 *                                   channel Dart's methods are listen and cancel)
 * channel = [JSON message]          a message in the standard message codec (e.g. a pigeon call,
 *                                   whose message is the list of its arguments)
 * wait milliseconds                 lets the app run that long (a watch's connection, say)
 * broadcast action [JSON object]    the OS sends the app a broadcast, the object's values as string
 *                                   extras (a push: com.google.android.c2dm.intent.RECEIVE, as
 *                                   Play services sends it); prints the notifications shown then
 * tap n                             the user taps the n-th notification shown (1: the first)
 * start action [JSON object]        another app starts a service of the app by its action (the
 *                                   exported service declared for it gets it); JSON whole numbers
 *                                   as int extras, other values as string extras
 * timezone zone-id                  the phone's time zone changes (the OS's broadcast follows)
 * watch id [hex]                    what the -Dwatch stand-in holds for a CASIO_ALL_FEATURES id, or
 *                                   (with hex) a setting made on the watch, which it notifies
 * watch alert level                 the watch's alert level to the phone (finding it: 0 stops)
 * location lat,lng[,altitude]       the phone is there (as -Dlocation: the fixes given from then on)
 * A JSON string "bytes:0a0b..." goes as Dart's Uint8List (byte[]); on pigeon channels a JSON
 * object {"#129": [fields]} is a class instance with that tag (in the replies shown too).
 * </pre>
 * JSON whole numbers go as int (long when larger; on pigeon channels always long), others as
 * double. After each call the main looper runs until the reply comes or -Dwait milliseconds
 * (default 2000) pass. Printed: "&gt;" the call, "&lt;" its reply (success value, error code: message, notImplemented, or no reply; "failed"
 * for bad JSON or an exception that escaped to the main looper), "!" each message that reached the
 * Dart side meanwhile (events, end of stream).
 * While the looper runs, the runner plays the OS: a service the app starts (startService,
 * startForegroundService) is created if it is not and gets the intent in onStartCommand, and with
 * -Dlocation=lat,lng[,altitude] a location request gets a fix there once a second of the app's clock; the time
 * ticks each minute of that clock (ACTION_TIME_TICK).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = SigningCertificateShadow.class)
public class StartRunner {
    private static final long WAIT_MS = Long.getLong("wait", 2000);
    /** The launched MainActivity. */
    private static ActivityController<? extends Activity> main;
    private static final Map<String, org.robolectric.android.controller.ServiceController<?>> SERVICES = new HashMap<>();
    private static final java.util.Set<String> CREATED = new java.util.HashSet<>();
    /** The start command plays the OS; tests that send through this runner play their part themselves (playOs). */
    private static boolean sPlayOs;
    private static com.dradania.standin.watch.StandInWatch WATCH;
    private static int startIds;
    private static long lastFix = -1000;
    private static long lastTick;

    @Test
    public void start() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")), StandardCharsets.UTF_8);
        sPlayOs = true;
        DartSide dart = launch().getDartExecutor().getDartSide();
        System.out.println("MainActivity started");
        printMessages(dart);
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] part = line.split("\\s+", 3);
            if (part[0].equals("wait") && part.length == 2) {
                run(Long.parseLong(part[1]));
                printMessages(dart);
                continue;
            }
            if (part[0].equals("watch") && WATCH != null) {
                // what the stand-in watch holds for a CASIO_ALL_FEATURES id, or (with hex) a setting made on the watch
                if (part[1].equals("alert") && part.length > 2) {
                    WATCH.alert(Integer.parseInt(part[2]));
                } else if (part.length > 2) {
                    WATCH.notifyFeature(Integer.parseInt(part[1]), (byte[]) fromJson("\"bytes:" + part[2] + "\""));
                } else {
                    byte[] record = WATCH.getRecord(Integer.parseInt(part[1]));
                    StringBuilder hex = new StringBuilder();
                    for (int i = 0; record != null && i < record.length; i++) {
                        hex.append(String.format("%02x", record[i]));
                    }
                    System.out.println("< watch holds " + (record == null ? "nothing" : hex));
                }
                continue;
            }
            if (part[0].equals("location") && part.length == 2) {
                // the phone is elsewhere: its next fixes (and the one the OS holds) are there
                System.setProperty("location", part[1]);
                lastFix = -1000;
                playOs();
                continue;
            }
            if (part[0].equals("timezone") && part.length == 2) {
                // the phone's zone changes, and the OS tells the app
                java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(part[1]));
                org.robolectric.RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", part[1]));
                continue;
            }
            if (part.length < 2) {
                System.out.println("< bad line: a channel and a method (or =) are needed");
                continue;
            }
            try {
                Object arguments = part.length > 2 ? fromJson(part[2]) : null;
                if (part[0].equals("broadcast") || part[0].equals("tap")) {
                    NotificationManager notifications = (NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE);
                    List<Notification> shown = shadowOf(notifications).getAllNotifications();
                    if (part[0].equals("tap")) {
                        // The OS starts the tapped notification's intent: the running MainActivity (singleTop) gets it.
                        main.newIntent(shadowOf(shown.get(Integer.parseInt(part[1]) - 1).contentIntent).getSavedIntent());
                        System.out.println("< tapped");
                    } else {
                        Intent intent = new Intent(part[1]).setPackage(main.get().getPackageName());
                        if (arguments != null) {
                            ((Map<?, ?>) arguments).forEach((key, value) -> intent.putExtra((String) key, String.valueOf(value)));
                        }
                        main.get().sendOrderedBroadcast(intent, null);
                        run(WAIT_MS);
                        List<Notification> now = shadowOf(notifications).getAllNotifications();
                        for (Notification notification : now.subList(shown.size(), now.size())) {
                            System.out.println("< notification " + show(notification.extras.getString(Notification.EXTRA_TITLE))
                                    + " " + show(notification.extras.getString(Notification.EXTRA_TEXT)));
                        }
                    }
                } else if (part[0].equals("start")) {
                    // another app starts a service of the app by its action: the OS hands it to the exported service declared for it
                    Intent intent = new Intent(part[1]).setPackage(main.get().getPackageName());
                    if (arguments != null) {
                        ((Map<?, ?>) arguments).forEach((key, value) -> {
                            if (value instanceof Integer) {
                                intent.putExtra((String) key, (int) (Integer) value);
                            } else {
                                intent.putExtra((String) key, String.valueOf(value));
                            }
                        });
                    }
                    android.content.pm.ResolveInfo target = main.get().getPackageManager().resolveService(intent, 0);
                    boolean exported = target != null && target.serviceInfo.exported;
                    if (exported) {
                        main.get().startService(intent);
                        run(WAIT_MS);
                    }
                    System.out.println("< " + (exported ? "started " + target.serviceInfo.name : "no service of the app takes it from another app"));
                } else if (part[1].equals("=")) {
                    ByteBuffer[] reply = send(dart, part[0], dart.encodeMessage(part[0], arguments));
                    System.out.println("< " + (reply == null ? "no reply" : "reply " + showMessage(dart, part[0], reply[0])));
                } else {
                    ByteBuffer[] reply = send(dart, part[0], StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(part[1], arguments)));
                    System.out.println("< " + showMethodReply(reply));
                }
            } catch (Throwable e) {
                // Bad JSON, or an exception that escaped to the main looper (the app would crash).
                System.out.println("< failed: " + e);
            }
            printMessages(dart);
        }
    }

    /** Launches the manifest's MainActivity (its Application first) and returns its engine. */
    static FlutterEngine launch() {
        // The binding that the OS makes when the library binds GattClientService in MainActivity's
        // onStart: the service is created then, before the connection reaches the library.
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        if (System.getProperty("robolectric.logging") != null) {
            // the library's debug log too
            org.robolectric.shadows.ShadowLog.setLoggable("casiolib", android.util.Log.DEBUG);
        }
        org.robolectric.android.controller.ServiceController<GattClientService> service = Robolectric.buildService(GattClientService.class);
        SERVICES.put(GattClientService.class.getName(), service);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GattClientService.class),
                service.get().onBind(new Intent(app, GattClientService.class)));
        app.registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityPostStarted(Activity activity) {
                if (Application.getInstance().isInitCasioWatchLibPlugin() && CREATED.add(GattClientService.class.getName())) {
                    service.create();
                }
            }
            @Override public void onActivityCreated(Activity activity, android.os.Bundle state) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, android.os.Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
        // The permissions the user grants, and a stand-in watch in range when -Dwatch=address,name is given.
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.ACCESS_FINE_LOCATION);
        WATCH = com.dradania.standin.watch.StandInWatch.fromProperty(app);
        // The device's media player plays any sound (3 s long).
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        // The binding that the OS makes when firebase-messaging hands a push to the messaging service.
        Intent messagingEvent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(messagingEvent, new ComponentName(app, FcmMessagingService.class),
                Robolectric.buildService(FcmMessagingService.class, messagingEvent).create().get().onBind(messagingEvent));
        // The device's Health Connect provider.
        org.robolectric.shadows.ShadowServiceManager.addBinderService("healthconnect",
                android.health.connect.aidl.IHealthConnectService.class, new com.google.android.apps.healthdata.HealthConnectServiceStandIn());
        main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        if (sPlayOs) {
            playOs();
        }
        return ((FlutterFragmentActivity) main.get()).getFlutterEngine();
    }

    /** Lets the app run, its clock moving, for that many milliseconds. */
    private static void run(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            playOs();
            Thread.sleep(2);
        }
    }

    /** The OS's part: started services get their intents; a location request gets a -Dlocation fix. */
    static void playOs() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // an implicit intent goes to the service that the manifest declares for it
            android.content.pm.ResolveInfo resolved = intent.getComponent() == null ? app.getPackageManager().resolveService(intent, 0) : null;
            if (intent.getComponent() == null && resolved == null) {
                continue;
            }
            String name = resolved == null ? intent.getComponent().getClassName() : resolved.serviceInfo.name;
            org.robolectric.android.controller.ServiceController<?> service = SERVICES.computeIfAbsent(name, n -> {
                try {
                    return Robolectric.buildService(Class.forName(n).asSubclass(android.app.Service.class));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            if (CREATED.add(name)) {
                service.create();
            }
            service.withIntent(intent).startCommand(0, ++startIds);
        }
        long now = android.os.SystemClock.uptimeMillis();
        if (now / 60000 != lastTick / 60000) {
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        }
        lastTick = now;
        String[] location = System.getProperty("location", "").split(",");
        if (location.length >= 2 && now - lastFix >= 1000) {
            org.robolectric.shadows.ShadowLocationManager locations = shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE));
            for (String provider : new String[] {"gps", "network", "fused"}) {
                android.location.Location fix = new android.location.Location(provider);
                fix.setLatitude(Double.parseDouble(location[0]));
                fix.setLongitude(Double.parseDouble(location[1]));
                fix.setAccuracy(5);
                if (location.length > 2) {
                    fix.setAltitude(Double.parseDouble(location[2]));
                }
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
                if (lastFix < 0) {
                    // the fix the OS holds, renewed on a move
                    locations.setLastKnownLocation(provider, fix);
                }
                if (!locations.getLocationRequests(provider).isEmpty()) {
                    locations.simulateLocation(fix);
                }
            }
            lastFix = now;
        }
    }

    /**
     * Sends a message to a channel as Dart does and runs the main looper until it is answered or
     * the wait is over. Returns null without a reply, else a one-element array holding the reply
     * (null for an empty reply).
     */
    static ByteBuffer[] send(DartSide dart, String channel, ByteBuffer message) throws InterruptedException {
        AtomicReference<ByteBuffer[]> reply = new AtomicReference<>();
        dart.send(channel, message, data -> reply.set(new ByteBuffer[] {data}));
        long end = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            if (sPlayOs) {
                playOs();
            }
            if (reply.get() != null || System.currentTimeMillis() > end) {
                return reply.get();
            }
            Thread.sleep(10);
        }
    }

    static String showMethodReply(ByteBuffer[] reply) {
        if (reply == null) {
            return "no reply";
        }
        if (reply[0] == null) {
            return "notImplemented";
        }
        try {
            return "success " + show(StandardMethodCodec.INSTANCE.decodeEnvelope(reply[0].duplicate()));
        } catch (FlutterException e) {
            Object details = e.details instanceof String ? ((String) e.details).split("\n")[0] : e.details;
            return "error " + e.code + ": " + e.getMessage() + (details == null ? "" : " (" + show(details) + ")");
        }
    }

    static void printMessages(DartSide dart) {
        for (DartSide.Message message : dart.takeMessages()) {
            String shown;
            if (message.data == null) {
                shown = "end of stream";
            } else {
                try {
                    shown = "event " + show(StandardMethodCodec.INSTANCE.decodeEnvelope(message.data.duplicate()));
                } catch (FlutterException e) {
                    shown = "error event " + e.code + ": " + e.getMessage();
                } catch (RuntimeException e) {
                    shown = "message " + showMessage(dart, message.channel, message.data);
                }
            }
            System.out.println("! " + message.channel + " " + shown);
        }
    }

    private static String showMessage(DartSide dart, String channel, ByteBuffer data) {
        try {
            return show(dart.decodeMessage(channel, data == null ? null : data.duplicate()));
        } catch (RuntimeException e) {
            return "bytes[" + data.remaining() + "]";
        }
    }

    /** A value as JSON-like text; maps in key order, byte arrays by their length. */
    static String show(Object value) {
        if (value == null) {
            return "null";
        } else if (value instanceof String) {
            return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
        } else if (value instanceof byte[]) {
            return "bytes[" + ((byte[]) value).length + "]";
        } else if (value instanceof List || value.getClass().isArray()) {
            List<String> items = new ArrayList<>();
            if (value instanceof List) {
                for (Object item : (List<?>) value) {
                    items.add(show(item));
                }
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    items.add(show(Array.get(value, i)));
                }
            }
            return "[" + String.join(", ", items) + "]";
        } else if (value instanceof Map) {
            Map<String, String> items = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                items.put(show(entry.getKey()), show(entry.getValue()));
            }
            List<String> pairs = new ArrayList<>();
            items.forEach((k, v) -> pairs.add(k + ": " + v));
            return "{" + String.join(", ", pairs) + "}";
        }
        return String.valueOf(value);
    }

    /** JSON text as the values Dart's standard codec sends: Map, List, String, Boolean, Integer, Long, Double, and byte[] from "bytes:hex". */
    static Object fromJson(String text) throws Exception {
        return plain(new JSONTokener(text).nextValue());
    }

    private static Object plain(Object value) throws Exception {
        if (value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(plain(array.get(i)));
            }
            return list;
        } else if (value instanceof String && ((String) value).startsWith("bytes:")) {
            // Dart's Uint8List, written as "bytes:" and hex digits
            String hex = ((String) value).substring(6);
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return bytes;
        }
        return value;
    }
}
