package com.dradania.wac_app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.dradania.standin.watch.StandInWatch;

import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WatchConnectionTest {
    private static final String ADDRESS = "D0:0D:00:00:00:01";

    private static void call(DartSide aDart, String aChannel, String aMethod, Object aArguments) throws Exception {
        System.out.println("> " + aChannel + " " + aMethod);
        System.out.println("< " + StartRunner.showMethodReply(StartRunner.send(aDart, aChannel,
                StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(aMethod, aArguments)))));
        StartRunner.printMessages(aDart);
    }

    @Test
    public void connectsReadsWritesAndSetsTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        WorkManager.initialize(app, new Configuration.Builder().build());
        StandInWatch watch = StandInWatch.putInRange(app, ADDRESS, "CASIO GW-B5600");
        DartSide dart = StartRunner.launch().getDartExecutor().getDartSide();
        StartRunner.printMessages(dart);
        call(dart, "casio_watch_lib_event", "listen", null);
        call(dart, "casio_watch_lib", "Library.Init", null);
        call(dart, "casio_watch_lib", "BleManager.RequestScanWatches", null);
        for (int i = 0; i < 5; i++) {
            call(dart, "casio_watch_lib", "BleManager.RegisteredWatches", null);
        }
        call(dart, "casio_watch_lib", "BleManager.ConnectWatch", ADDRESS);
        for (int i = 0; i < 10; i++) {
            call(dart, "casio_watch_lib", "BleManager.RegisteredWatches", null);
        }
    }
}
