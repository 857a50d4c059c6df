package com.dradania.wac_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.standin.watch.StandInWatch;

import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** From the app's start, with the stand-in watch in range: connect, read and write a setting, the time written. */
@RunWith(RobolectricTestRunner.class)
public class WatchConnectionTest {
    private static final String ADDRESS = "D0:0D:00:00:00:01";
    /**
     * Decoded events not yet taken by await; the final assertion reads what is left here.
     */
    private final List<Map<?, ?>> mEvents = new ArrayList<>();

    /** Runs the app (the clock moving with it) until an event of that name satisfies the test, and returns its args. */
    private Map<?, ?> await(DartSide aDart, String aName, Predicate<Map<?, ?>> aTest) throws InterruptedException {
        // A wall-clock limit of 60 s, while each pass moves the looper's clock 10 ms.
        final long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (DartSide.Message message : aDart.takeMessages()) {
                // A null payload is an end of stream and other channels are ignored, so only real
                // events get decoded.
                if (message.data != null && message.channel.equals("casio_watch_lib_event")) {
                    mEvents.add((Map<?, ?>) StandardMethodCodec.INSTANCE.decodeEnvelope(message.data.duplicate()));
                }
            }
            for (Map<?, ?> event : mEvents) {
                if (aName.equals(event.get("name")) && aTest.test((Map<?, ?>) event.get("args"))) {
                    // Removing during the loop is allowed only because the method returns straight
                    // after it.
                    mEvents.remove(event);
                    return (Map<?, ?>) event.get("args");
                }
            }
            Thread.sleep(2);
        }
        throw new AssertionError("no " + aName + " event; got " + mEvents);
    }

    private static void call(DartSide aDart, String aMethod, Object aArguments) {
        // Replies are dropped; the test learns results from the events instead.
        aDart.send("casio_watch_lib", StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(aMethod, aArguments)), reply -> { });
    }

    private static Map<String, Object> onWatch(Map<String, Object> aArguments) {
        return Map.of("Identifier", ADDRESS, "Arguments", aArguments);
    }

    @Test
    public void connectsReadsAndWritesTheWatchAndSetsItsTime() throws InterruptedException {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Put in range before launch, so the scan started below can discover it.
        final StandInWatch watch = StandInWatch.putInRange(app, ADDRESS, "CASIO GW-B5600");
        final byte[] moduleId = {0x34, 0x61, 0x03};
        watch.notifyFeature(51, moduleId); // what the watch holds as its module ID
        final DartSide dart = StartRunner.launch().getDartExecutor().getDartSide();
        // Subscribes the way Dart does; without this listen no events reach the Dart side.
        dart.send("casio_watch_lib_event", StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("listen", null)), reply -> { });
        call(dart, "Library.Init", null);
        call(dart, "BleManager.RequestScanWatches", null);
        await(dart, "BleManager.WatchDiscovered", args -> args.toString().contains(ADDRESS));

        call(dart, "BleManager.ConnectWatch", ADDRESS);
        await(dart, "BleManager.ConnectionStateUpdated", args -> "Connected".equals(args.get("ConnectionState")));
        // Reaching Connected is not enough; the connection must also have written the watch's
        // current time.
        assertNotNull(watch.getValue(GattUuid.CASIO_CURRENT_TIME_SERVICE, GattUuid.CURRENT_TIME));
        // the module ID read in the connection is kept for display
        final List<Object> display = new ArrayList<>();
        dart.send("casio_watch_lib", StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("RegisteredWatch.GetDisplayBinaryData",
                Map.of("Identifier", ADDRESS, "Arguments", "ModuleID"))), reply -> display.add(StandardMethodCodec.INSTANCE.decodeEnvelope(reply)));
        // Running the looper until idle lets the reply callback fill the display list before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(moduleId, (byte[]) display.get(0));

        final byte[] alarms = {1, 2, 3, 4};
        call(dart, "ConnectingWatch.WriteCharacteristic", onWatch(Map.of("Target", "AlarmSetting", "Value", alarms)));
        // The first WriteResponse at all is taken, so it has to be the one for this write.
        final Map<?, ?> written = await(dart, "ConnectingWatch.WriteResponse", args -> true);
        assertEquals("Success", ((Map<?, ?>) written.get("Arguments")).get("Result"));
        call(dart, "ConnectingWatch.ReadCharacteristic", onWatch(Map.of("Target", "AlarmSetting", "Unit", 0)));
        final Map<?, ?> read = (Map<?, ?>) await(dart, "ConnectingWatch.UpdatedResponse", args -> true).get("Arguments");
        assertEquals("Success", read.get("Result"));
        assertArrayEquals(alarms, (byte[]) read.get("Value"));
        // After the one matched write response, no second WriteResponse is left among the buffered
        // events.
        assertTrue(mEvents.stream().noneMatch(event -> "ConnectingWatch.WriteResponse".equals(event.get("name"))));
    }
}
