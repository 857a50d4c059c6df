package com.dradania.casiolib.ble.client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.standin.watch.StandInWatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: the watch core started, a stand-in watch in range and connected (configuration sequence done). */
public final class ConnectedStandInWatch {
    public final Application app;
    public final StandInWatch watch;
    public GattClientService service;
    public ConnectWatchClient client;

    private ConnectedStandInWatch(String aAddress, String aName) {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        CasioLib.getInstance().init(app, CasioLibConfig.load(app));
        watch = StandInWatch.putInRange(app, aAddress, aName);
    }

    /** A stand-in watch in range, not yet connected. */
    public static ConnectedStandInWatch inRange(String aAddress, String aName) {
        return new ConnectedStandInWatch(aAddress, aName);
    }

    public ConnectedStandInWatch connect() throws InterruptedException {
        service = Robolectric.buildService(GattClientService.class).create().get();
        // binding to the service (as the notification listener does) reaches this one
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GattClientService.class),
                service.onBind(new Intent(app, GattClientService.class)));
        service.connect(watch.getDevice());
        client = service.getConnectWatchClient(watch.getDevice());
        runUntil(() -> client.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED);
        return this;
    }

    public static ConnectedStandInWatch connect(String aAddress, String aName) throws InterruptedException {
        return inRange(aAddress, aName).connect();
    }

    /** Lets the main looper (and the clock) run until the condition holds; after 90 s the test fails there. */
    public static void runUntil(BooleanSupplier aDone) throws InterruptedException {
        final long end = System.currentTimeMillis() + 90000;
        while (!aDone.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                throw new AssertionError("waited 90 s in vain for the condition at " + new Throwable().getStackTrace()[1]);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }
}
