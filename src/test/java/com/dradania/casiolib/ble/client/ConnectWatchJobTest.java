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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The connection job against the stand-in watch: the configuration sequence, the time write, and setting reads and writes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectWatchJobTest {
    private StandInWatch mWatch;
    private ConnectWatchClient mClient;

    private static void runUntil(BooleanSupplier aDone) throws InterruptedException {
        final long end = System.currentTimeMillis() + 60000;
        while (!aDone.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    @Before
    public void connect() throws InterruptedException {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        try {
            WorkManager.getInstance(app);
        } catch (IllegalStateException e) {
            // The manifest leaves WorkManager to the application; it lives on across the tests of this class.
            WorkManager.initialize(app, new Configuration.Builder().build());
        }
        CasioLib.getInstance().init(app, CasioLibConfig.load(app));
        mWatch = StandInWatch.putInRange(app, "D0:0D:00:00:00:01", "CASIO GW-B5600");
        final GattClientService service = Robolectric.buildService(GattClientService.class).create().get();
        service.connect(mWatch.getDevice());
        mClient = service.getConnectWatchClient(mWatch.getDevice());
        runUntil(() -> mClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED);
    }

    @Test
    public void connectionEndsConnectedWithTheTimeWritten() {
        assertEquals(ConnectWatchClient.ConnectionState.CONNECTED, mClient.getConnectionState());
        final byte[] currentTime = mWatch.getValue(GattUuid.CASIO_CURRENT_TIME_SERVICE, GattUuid.CURRENT_TIME);
        assertNotNull(currentTime);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), (currentTime[0] & 0xFF) | ((currentTime[1] & 0xFF) << 8));
    }

    @Test
    public void settingWrittenToTheWatchIsReadBack() throws InterruptedException {
        final RemoteCasioWatchFeaturesService features = mClient.getCasioWatchFeaturesService();
        final List<String> events = new ArrayList<>();
        final byte[] value = {0x11, 0x22, 0x33};
        features.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteSettingForALM(int aStatus) {
                events.add("write " + aStatus);
                features.readCasioSettingForALM();
            }

            @Override
            public void onReadSettingForALM(int aStatus, byte[] aValue) {
                events.add("read " + aStatus + " " + java.util.Arrays.toString(aValue));
            }
        });
        features.writeCasioSettingForALM(value);
        runUntil(() -> events.size() == 2);
        assertEquals(List.of("write 0", "read 0 [17, 34, 51]"), events);
        assertArrayEquals(value, mClient.getRemoteValueCache().get(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_SETTING_FOR_ALM));
    }

    @Test
    public void batchedReadsAnswerEachNumberedRecord() throws InterruptedException {
        final RemoteCasioWatchFeaturesService features = mClient.getCasioWatchFeaturesService();
        final List<Byte> watchNumbers = new ArrayList<>();
        features.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadCityName(int aStatus, byte[] aValue) {
                watchNumbers.add(aValue[0]);
            }
        });
        mClient.getCasioMultipleAllFeaturesServer().readRequest(new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
                .add((byte) 31, (byte) 2)
                .add((byte) 31, (byte) 1));
        runUntil(() -> watchNumbers.size() == 2);
        assertEquals(List.of((byte) 2, (byte) 1), watchNumbers);
        assertEquals(0x02, mClient.getRemoteValueCache().getCityNameValue((byte) 2)[0]);
    }
}
