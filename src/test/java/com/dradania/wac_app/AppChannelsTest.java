/*
 * Drives the app's own method channels from a freshly launched engine, sending each call the way
 * Dart would and checking the reply. setUp grants the Bluetooth connect permission and then keeps
 * the engine's DartSide. The static call helper encodes a MethodCall with the standard codec,
 * sends it through StartRunner and decodes the reply envelope, and PluginChannelsTest reuses it.
 * Each test first puts platform state in place through Robolectric shadows, such as bonded
 * devices, installed packages, content resolver updates and shown notifications, and then asks the
 * channel, so the handlers read that state.
 */
package com.dradania.wac_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowContentResolver;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** MainActivity's channels (jobs A2-A5), from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SigningCertificateShadow.class)
public class AppChannelsTest {
    /**
     * The Robolectric application that every shadow in these tests is set on, and that the
     * launched app runs in.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private DartSide dart;

    @Before
    public void setUp() {
        // Granted before StartRunner.launch, so the permission is already held when the app's
        // start code and the later channel calls run.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        dart = StartRunner.launch().getDartExecutor().getDartSide();
    }

    /** Calls a method as Dart does: its value, "notImplemented", or an error thrown as FlutterException. */
    static Object call(DartSide dart, String channel, String method, Object arguments) throws Exception {
        // The reply array's first buffer holds the handler's answer, and an array that is null
        // means nothing answered at all.
        ByteBuffer[] reply = StartRunner.send(dart, channel,
                StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments)));
        if (reply == null) {
            throw new AssertionError(channel + " " + method + ": no reply");
        }
        // An empty reply is how a Flutter method channel marks an unknown method, so it becomes
        // the string "notImplemented". decodeEnvelope returns the success value or throws
        // FlutterException for an error envelope.
        return reply[0] == null ? "notImplemented" : StandardMethodCodec.INSTANCE.decodeEnvelope(reply[0]);
    }

    /**
     * Instance shortcut that sends through the DartSide kept by setUp.
     */
    private Object call(String channel, String method, Object arguments) throws Exception {
        return call(dart, channel, method, arguments);
    }

    @Test
    public void calcChannelIncrementsAndListsBondedWatches() throws Exception {
        // A single bonded device named by the shadow is what getBondedDevices must turn into its
        // list of names further down.
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice watch = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(watch).setName("CASIO GW-B5600");
        shadowOf(adapter).setBondedDevices(Set.of(watch));

        // 41 plus one gives 42, and the "default" entry is sent alongside the value.
        assertEquals(42, call("com.example.aarlib/calc", "increment", Map.of("default", 0, "value", 41)));
        try {
            // Incrementing Integer.MAX_VALUE would pass the int range, and the channel answers
            // with an error coded UNAVAILABLE, which decodeEnvelope throws.
            call("com.example.aarlib/calc", "increment", Map.of("default", 0, "value", Integer.MAX_VALUE));
            fail();
        } catch (FlutterException e) {
            assertEquals("UNAVAILABLE", e.code);
        }
        assertEquals(List.of("CASIO GW-B5600"), call("com.example.aarlib/calc", "getBondedDevices", null));
        // A method the channel does not handle gets the empty reply.
        assertEquals("notImplemented", call("com.example.aarlib/calc", "noSuchMethod", null));
    }

    /** A watch in range: scanned, paired (no reply, as the code answers none), listed as bonded, then unpaired. */
    @Test
    public void calcChannelPairsTheScannedWatchThenUnpairsIt() throws Exception {
        com.dradania.standin.watch.StandInWatch.putInRange(app, "D0:0D:00:00:00:0A", "CASIO GW-B5600");
        // These go through the raw send, whose reply is ignored, in scan, stop, pair order.
        for (String method : new String[]{"startScan", "stopScan", "pairing"}) {
            StartRunner.send(dart, "com.example.aarlib/calc", StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, null)));
        }
        assertEquals(List.of("CASIO GW-B5600"), call("com.example.aarlib/calc", "getBondedDevices", null));
        StartRunner.send(dart, "com.example.aarlib/calc", StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("unpairAllDevices", null)));
        // After unpairAllDevices the adapter's bonded set is empty, so the list comes back empty.
        assertEquals(List.of(), call("com.example.aarlib/calc", "getBondedDevices", null));
    }

    @Test
    public void methodChannelAnswersWatchLibAndTransferCallsWithTheManagersTypes() throws Exception {
        assertEquals(true, call("com.dradania.wac_app/method", "isInitCasioWatchLibPlugin", null));
        // For appType 1 the base directory is the app's files directory plus /datatransfer/gshock.
        assertEquals(app.getFilesDir() + "/datatransfer/gshock",
                call("com.dradania.wac_app/method", "getTransferBaseSubDirectory", Map.of("appType", 1)));
        // No companion app with an accepted certificate is on the device: the code refuses it.
        assertEquals("-1", ((Map<?, ?>) call("com.dradania.wac_app/method", "getTransferStatus", Map.of("appType", 1))).get("status"));
        // setTransferStatus checks no certificate: the status goes to the companion app's provider.
        assertEquals(true, call("com.dradania.wac_app/method", "setTransferStatus", Map.of("appType", 1, "value", 2)));
        // The shadow resolver records each update, and the first one is the update that
        // setTransferStatus just made.
        ShadowContentResolver.UpdateStatement update = shadowOf(app.getContentResolver()).getUpdateStatements().get(0);
        assertEquals("transferstatus", update.getUri().getLastPathSegment());
        assertEquals(2, (int) update.getContentValues().getAsInteger("status"));
        // An empty tableList map still gets a numeric answer, 5005, passed back as an int.
        assertEquals(5005, call("com.dradania.wac_app/method", "createTransferTmpFiles", Map.of("appType", 1, "tableList", Map.of())));
    }

    @Test
    public void eachTappedPushHandsItsOwnJumpPageToDart() throws Exception {
        // An unknown method on the fcm channel gets the empty reply as well.
        assertEquals("notImplemented", call("com.dradania.wac_app/fcm", "FcmMessagingService.other", Map.of()));

        // Play services delivers each push to the app's receiver, which hands it to FcmMessagingService.
        for (String page : List.of("news", "shop", "faq")) {
            // Setting the package keeps each broadcast inside the app. Every push carries its own
            // title and jump page, so the notifications and their tap intents can be told apart.
            app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                    .putExtra("from", "1234").putExtra("title", page).putExtra("body", "A new watch face")
                    .putExtra("jump_page_id", page).putExtra("jump_page_option", "id=" + page), null);
        }
        // Polls: each round idles the main looper and sleeps 10 ms, for up to 500 rounds, and
        // stops as soon as three notifications are shown.
        List<Notification> shown = List.of();
        for (int i = 0; i < 500 && shown.size() < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        }
        assertEquals(3, shown.size());

        // The notification is picked by the title its push carried, so the order in which they
        // were shown does not matter.
        Notification news = shown.stream().filter(n -> "news".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        // The content intent's saved Intent is what a tap on the notification would start.
        Intent tap = shadowOf(news.contentIntent).getSavedIntent();
        // Builds and sets up whichever activity class the tap intent names, handing it that intent
        // as a real tap would.
        Activity opened = Robolectric.buildActivity(Class.forName(tap.getComponent().getClassName()).asSubclass(Activity.class), tap).setup().get();
        // The opened activity must be a FlutterFragmentActivity, and its own engine is asked, not
        // the one from setUp.
        DartSide openedDart = ((FlutterFragmentActivity) opened).getFlutterEngine().getDartExecutor().getDartSide();
        // The news push was sent first and faq last, yet the opened activity must hand over the
        // news page, so each tap keeps its own data.
        assertEquals(Map.of("jump_page_id", "news", "jump_page_option", "id=news"),
                call(openedDart, "casio_aep_mobile", "getAjoJumpPageData", null));
    }

    @Test
    public void notificationFilterListsLauncherAppsAndKeepsTheAllOnFlag() throws Exception {
        // A fake installed package with a label, given a MAIN/LAUNCHER activity below so it
        // qualifies as a launcher app.
        PackageInfo watchFace = new PackageInfo();
        watchFace.packageName = "com.example.watchface";
        watchFace.applicationInfo = new ApplicationInfo();
        watchFace.applicationInfo.packageName = watchFace.packageName;
        watchFace.applicationInfo.nonLocalizedLabel = "Watch Face";
        shadowOf(app.getPackageManager()).installPackage(watchFace);
        ComponentName launcher = new ComponentName(watchFace.packageName, watchFace.packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        // Other launcher apps may be listed too, so the test checks for this entry only. A new
        // app's enabledNotification starts false.
        List<?> apps = (List<?>) call("com.dradania_wac_app/notification_filter", "getApplicationListWithoutIcon", null);
        assertTrue(apps.contains(Map.of("name", "Watch Face", "packageName", "com.example.watchface", "enabledNotification", false)));

        // Setting the flag true and then false means a handler that always gave one constant
        // answer would fail.
        call("com.dradania_wac_app/notification_filter", "setNotificationAllOn", Map.of("allOn", true));
        assertEquals(true, call("com.dradania_wac_app/notification_filter", "getNotificationAllOn", null));
        call("com.dradania_wac_app/notification_filter", "setNotificationAllOn", Map.of("allOn", false));
        assertEquals(false, call("com.dradania_wac_app/notification_filter", "getNotificationAllOn", null));
    }
}
