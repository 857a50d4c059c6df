package com.dradania.casiolib.ble.client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.standin.watch.StandInWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StandInWatchExploreTest {
    static void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        com.dradania.casiolib.util.Log.setCheckLoggable(false);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        try {
            CasioLib.getInstance().init(app, CasioLibConfig.load(app));
        } catch (IllegalStateException e) {
            System.out.println("init: " + e);
        }
        StandInWatch watch = StandInWatch.putInRange(app, "D0:0D:00:00:00:01", "CASIO GW-B5600");
        GattClientService service = Robolectric.buildService(GattClientService.class).create().get();
        idle(500);
        service.connect(watch.getDevice());
        idle(30000);
        ConnectWatchClient client = service.getConnectWatchClient(watch.getDevice());
        System.out.println("client=" + client + " state=" + (client == null ? null : client.getConnectionState()));
        System.out.println("CT=" + java.util.Arrays.toString(watch.getValue(GattUuid.CASIO_CURRENT_TIME_SERVICE, GattUuid.CURRENT_TIME)));
    }
}
