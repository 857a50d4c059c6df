package com.dradania.casiolib.phonefinder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.standin.watch.StandInWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Finding the phone: the alert level a connected watch notifies starts and stops find-me. */
@RunWith(RobolectricTestRunner.class)
public class PhoneFinderJobTest {

    private static void runUntil(BooleanSupplier aDone) throws InterruptedException {
        final long end = System.currentTimeMillis() + 60000;
        while (!aDone.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    @Test
    public void alertLevelOfTheWatchStartsAndStopsFindMe() throws InterruptedException {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        CasioLib.getInstance().init(app, CasioLibConfig.load(app));
        final List<Boolean> states = new ArrayList<>();
        CasioLib.getInstance().getFindMeHandler().addListener(states::add);

        StandInWatch watch = StandInWatch.putInRange(app, "D0:0D:00:00:00:02", "CASIO GW-B5600");
        GattClientService service = Robolectric.buildService(GattClientService.class).create().get();
        service.connect(watch.getDevice());
        ConnectWatchClient client = service.getConnectWatchClient(watch.getDevice());
        runUntil(() -> client.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED);

        // The watch's alert level, as its notification reaches the alert service.
        client.getCasioImmediateAlertService().onCharacteristicChanged(GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
                GattUuid.ALERT_LEVEL, new byte[]{2});
        runUntil(() -> states.size() == 1);
        client.getCasioImmediateAlertService().onCharacteristicChanged(GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
                GattUuid.ALERT_LEVEL, new byte[]{0});
        runUntil(() -> states.size() == 2);
        assertEquals(List.of(true, false), states);
    }
}
