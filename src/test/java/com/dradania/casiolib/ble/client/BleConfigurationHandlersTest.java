package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleConfigurationHandlersTest {

    /** Runs every looper, the configuration's own thread included, while the clock moves on. */
    private static void runUntilConnected(ConnectWatchClient[] aClient, GattClientService aService, StandInWatch aWatch) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            aClient[0] = aService.getConnectWatchClient(aWatch.getDevice());
            if ((aClient[0] != null) && (aClient[0].getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED)) {
                return;
            }
            Thread.sleep(5);
        }
    }

    @Test
    public void qw5657ModelRunsItsConnectionSequenceUpToTheTimeWrite() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(app, new Configuration.Builder().build());
        }
        StandInWatch watch = StandInWatch.putInRange(app, "D0:0D:00:00:00:02", "CASIO GST-B400");
        CasioLib.getInstance().init(app, CasioLibConfig.load(app));
        GattClientService service = Robolectric.buildService(GattClientService.class).create().get();

        service.connect(watch.getDevice());
        ConnectWatchClient[] client = new ConnectWatchClient[1];
        runUntilConnected(client, service, watch);

        assertNotNull(client[0]);
        assertEquals(ConnectWatchClient.ConnectionState.CONNECTED, client[0].getConnectionState());
        assertNotNull(watch.getValue(GattUuid.CASIO_CURRENT_TIME_SERVICE, GattUuid.CURRENT_TIME));
    }
}
