package com.dradania.wac_app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.dradania.standin.watch.StandInWatch;

import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WatchConnectionTest {
    private static final String ADDRESS = "D0:0D:00:00:00:01";

    private static void run(long aMillis) throws Exception {
        long end = System.currentTimeMillis() + aMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    private static void call(DartSide aDart, String aMethod, Object aArguments) throws Exception {
        System.out.println("> " + aMethod);
        final ByteBuffer[] reply = new ByteBuffer[1];
        aDart.send("casio_watch_lib", StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(aMethod, aArguments)), data -> reply[0] = data);
        run(3000);
        System.out.println("< " + StartRunner.showMethodReply(reply));
        StartRunner.printMessages(aDart);
    }

    @Test
    public void connectsReadsWritesAndSetsTime() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        StandInWatch watch = StandInWatch.putInRange(app, ADDRESS, "CASIO GW-B5600");
        DartSide dart = StartRunner.launch().getDartExecutor().getDartSide();
        StartRunner.printMessages(dart);
        StartRunner.send(dart, "casio_watch_lib_event", StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("listen", null)));
        call(dart, "Library.Init", null);
        call(dart, "BleManager.RequestScanWatches", null);
        call(dart, "BleManager.ConnectWatch", ADDRESS);
        run(20000);
        StartRunner.printMessages(dart);
        Map<String, Object> read = new HashMap<>();
        read.put("Target", "AlarmSetting");
        read.put("Unit", 0);
        Map<String, Object> args = new HashMap<>();
        args.put("Identifier", ADDRESS);
        args.put("Arguments", read);
        call(dart, "ConnectingWatch.ReadCharacteristic", args);
        Map<String, Object> write = new HashMap<>();
        write.put("Target", "AlarmSetting");
        write.put("Value", new byte[]{1, 2, 3, 4});
        args.put("Arguments", write);
        call(dart, "ConnectingWatch.WriteCharacteristic", args);
        call(dart, "ConnectingWatch.ReadCharacteristic", new HashMap<>(Map.of("Identifier", ADDRESS, "Arguments", read)));
    }
}
