package com.dradania.casio_watch_lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.standin.watch.StandInWatch;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The library binds a GattClientService that already talks to a watch (started before the app,
 * e.g. by the daily alarm): the plugin's managers are created with that watch on hand. Needs a
 * fresh process, as the plugin's singletons are made once.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceConnectedFirstTest {
    @Test
    public void aWatchTheServiceHoldsWhenTheLibraryBindsIsListed() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // CasioLib init ends by cancelling download work, which throws IllegalStateException
        // unless WorkManager has been initialised first.
        WorkManager.initialize(app, new Configuration.Builder().build());
        StandInWatch watch = StandInWatch.putInRange(app, "D0:0D:00:00:00:03", "CASIO GW-B5600");
        ServiceController<GattClientService> service = Robolectric.buildService(GattClientService.class);
        // The library's later bind gets this controller's binder, so it reaches the same service
        // instance that connects below rather than a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GattClientService.class),
                service.get().onBind(new Intent(app, GattClientService.class)));
        // The service runs and connects before the app's library binds it.
        CasioLib.getInstance().init(app, CasioLibConfig.load(app));
        // create() runs the service's onCreate before connect is called on it.
        service.create().get().connect(watch.getDevice());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        CasioWatchLibPlugin.initLibrary(app);
        // Idling delivers the bind callback queued by initLibrary, so the plugin sees the service
        // before the method call.
        shadowOf(Looper.getMainLooper()).idle();

        AtomicReference<Object> reply = new AtomicReference<>();
        // The reply is read right after this call without idling, so the test needs the Result to
        // be called before onMethodCall returns.
        new CasioWatchLibPlugin().onMethodCall(new MethodCall("BleManager.ConnectingWatches", null), new MethodChannel.Result() {
            public void success(Object result) { reply.set(result); }
            // An error stores its code String, so the cast below fails with ClassCastException
            // instead of passing on a wrong size.
            public void error(String code, String message, Object details) { reply.set(code); }
            public void notImplemented() { }
        });
        List<Map<?, ?>> watches = (List<Map<?, ?>>) reply.get();
        assertEquals(1, watches.size());
        // The identifier is the address given to putInRange, which shows the listed entry is the
        // watch the service connected to.
        assertEquals("D0:0D:00:00:00:03", watches.get(0).get("Identifier"));
    }
}
