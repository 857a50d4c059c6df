package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertArrayEquals;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The connection job of the watch core against the stand-in watch: the configuration sequence ends
 * connected with the time written and the DST data transferred, a setting goes to the watch and
 * comes back, and a batched read answers each numbered record.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectWatchJobTest {
    private static void runUntil(BooleanSupplier aDone) throws InterruptedException {
        final long end = System.currentTimeMillis() + 90000;
        while (!aDone.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    @Test
    public void connectsWritesTheTimeAndReadsAndWritesSettings() throws InterruptedException {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        try {
            WorkManager.getInstance(app);
        } catch (IllegalStateException e) {
            // The manifest leaves WorkManager to the application; an earlier test may have set it up.
            WorkManager.initialize(app, new Configuration.Builder().build());
        }
        CasioLib.getInstance().init(app, CasioLibConfig.load(app));
        final StandInWatch watch = StandInWatch.putInRange(app, "D0:0D:00:00:00:02", "CASIO GW-B5600");
        final GattClientService service = Robolectric.buildService(GattClientService.class).create().get();
        service.connect(watch.getDevice());
        final ConnectWatchClient client = service.getConnectWatchClient(watch.getDevice());
        runUntil(() -> client.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED);

        assertEquals(ConnectWatchClient.ConnectionState.CONNECTED, client.getConnectionState());
        final byte[] currentTime = watch.getValue(GattUuid.CASIO_CURRENT_TIME_SERVICE, GattUuid.CURRENT_TIME);
        assertNotNull(currentTime);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), (currentTime[0] & 0xFF) | ((currentTime[1] & 0xFF) << 8));
        // the DST data went over the convoy transfer on the way (Data Request SP category 11)
        assertNotNull(watch.getReceivedData(11));

        final RemoteCasioWatchFeaturesService features = client.getCasioWatchFeaturesService();
        final List<String> events = new ArrayList<>();
        features.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteSettingForALM(int aStatus) {
                events.add("write " + aStatus);
                features.readCasioSettingForALM();
            }

            @Override
            public void onReadSettingForALM(int aStatus, byte[] aValue) {
                events.add("read " + aStatus + " " + Arrays.toString(aValue));
            }

            @Override
            public void onReadCityName(int aStatus, byte[] aValue) {
                events.add("city " + aValue[0]);
            }
        });
        final byte[] alarms = {0x11, 0x22, 0x33};
        features.writeCasioSettingForALM(alarms);
        runUntil(() -> events.size() == 2);
        assertEquals(List.of("write 0", "read 0 [17, 34, 51]"), events);
        assertArrayEquals(alarms, client.getRemoteValueCache().get(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_SETTING_FOR_ALM));

        events.clear();
        client.getCasioMultipleAllFeaturesServer().readRequest(new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
                .add((byte) 31, (byte) 2)
                .add((byte) 31, (byte) 1));
        runUntil(() -> events.size() == 2);
        assertEquals(List.of("city 2", "city 1"), events);
        assertEquals(2, client.getRemoteValueCache().getCityNameValue((byte) 2)[0]);
    }
}
