package com.dradania.wac_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.VersionInformation;
import com.dradania.casiolib.dfu.DfuService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.standin.watch.StandInWatch;

import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import downloadserver.DownloadServer;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * From the app's start, per-watch air data from the download stand-in's test server to the watch: a
 * watch software and a Nordic firmware update (the plugin's managers live as long as the process,
 * so this is the one Bluetooth start of its JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class PerWatchAirDataFromStartTest {
    private final List<Map<?, ?>> mEvents = new ArrayList<>();
    private DartSide mDart;

    private void call(String aMethod, Object aArguments) throws InterruptedException {
        StartRunner.send(mDart, "casio_watch_lib", StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(aMethod, aArguments)));
    }

    /** Runs the app until the condition holds. */
    private static void runUntil(BooleanSupplier aDone) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; !aDone.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Runs the app until an event of that name, mentioning the texts, reaches Dart. */
    private void await(String aName, String... aTexts) throws InterruptedException {
        runUntil(() -> {
            for (DartSide.Message message : mDart.takeMessages()) {
                mEvents.add((Map<?, ?>) StandardMethodCodec.INSTANCE.decodeEnvelope(message.data.duplicate()));
            }
            return mEvents.removeIf(event -> aName.equals(event.get("name")) && Arrays.stream(aTexts).allMatch(event.toString()::contains));
        });
    }

    /** Connects the watch, and updates it once the user lets the update of that kind start. */
    private void update(String aAddress, String aAirData) throws InterruptedException {
        call("BleManager.ConnectWatch", aAddress);
        await("BleManager.AirDataUpdateCompletedAll", aAddress);
        call("AirDataManager.StartUpdateAll", null);
        await("AirDataManager.DataUpdated", "");
        call("BleManager.StartAirDataUpdate", aAddress);
        await("BleManager.AirDataUpdateAsked", aAirData);
        call("BleManager.SetAirDataUpdateAskResult", Map.of("Identifier", aAddress, "AirData", aAirData, "Update", true));
    }

    /**
     * The watch holds the served watch software and the DST data written before it, restarts on
     * the software and gets its settings back, which ends the update; a GBD-H1000's update asks
     * Dart for the step counts, which the watch holds after its restart; after the Nordic update
     * request the watch restarts in its bootloader (at the next address), which the DFU service is
     * started for.
     */
    @Test
    public void perWatchDataReachesTheWatchAndTheDfuService() throws Exception {
        DownloadServer server = new DownloadServer(new File("stubs/downloadserver/files"), 0);
        server.start();
        System.setProperty(AirDataConfig.SERVER_URL_PROPERTY, server.getBaseUrl());
        Application app = RuntimeEnvironment.getApplication();
        StandInWatch soft = StandInWatch.putInRange(app, "D0:0D:00:00:00:01", "CASIO GW-B5600");
        StandInWatch nordic = StandInWatch.putInRange(app, "D0:0D:00:00:00:02", "CASIO DW-H5600");
        StandInWatch sotb = StandInWatch.putInRange(app, "D0:0D:00:00:00:04", "CASIO GBD-H1000");
        // both at version 1 (4 bytes each, low byte first: rewritable software, BLE application, bootloader, soft device)
        byte[] versions = new byte[52];
        for (int index : new int[]{4, 36, 40, 44}) {
            versions[index] = 1;
        }
        soft.notifyFeature(50, versions);
        nordic.notifyFeature(50, versions);
        sotb.notifyFeature(50, versions);
        mDart = StartRunner.launch().getDartExecutor().getDartSide();
        mDart.send("casio_watch_lib_event", StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("listen", null)), reply -> { });
        call("Library.Init", null);
        call("AirDataManager.SetUseTestServer", true);
        call("BleManager.RequestScanWatches", null);
        await("BleManager.WatchDiscovered", "D0:0D:00:00:00:04");
        call("BleManager.RequestReconnectRegisteredWatches", null); // once paired, a watch that comes back is reconnected

        update("D0:0D:00:00:00:01", "WatchSoft");
        runUntil(() -> soft.getReceivedData(1) != null);
        assertArrayEquals(Files.readAllBytes(new File("stubs/downloadserver/files/test-cdn-g.example/3461-00/AR3461-00-data.bin").toPath()),
                soft.getReceivedData(1));
        byte[] dst = soft.getReceivedData(11);
        assertArrayEquals(DstIdData.load(app, CasioLibUtil.DeviceType.GW_B5600).getData(), Arrays.copyOfRange(dst, 512, dst.length));
        assertEquals(2, VersionInformation.REWRITABLE_WATCH_SOFT.getVersion(soft.getRecord(50)));
        await("BleManager.ConnectionStateUpdated", "IsDisconnectedForUpdateWatchSoft=true");
        await("BleManager.AirDataUpdateCompleted", "AirData=WatchSoft", "Success=true");

        update("D0:0D:00:00:00:04", "SOTBWatchSoft");
        await("BleManager.StepDataRequested");
        call("BleManager.SetStepData", Map.of("TimeStamp", TimeCorrectInfo.getInstance().currentTimeMillis(), "StepsOfToday", 4321,
                "StepsOf1DaysAgo", 8000, "StepsOf2DaysAgo", 7000, "StepsOf3DaysAgo", 6000, "StepsOf4DaysAgo", 5000,
                "StepsOf5DaysAgo", 4000, "StepsOf6DaysAgo", 3000, "StepsOf7DaysAgo", 2000));
        await("BleManager.AirDataUpdateCompleted", "AirData=SOTBWatchSoft", "Success=true");
        runUntil(() -> sotb.getRecord(75) != null); // written back once the settings are
        assertArrayEquals(RemoteCasioWatchFeaturesService.getRewriteStepCountDataValue(List.of(4321, 8000, 7000, 6000, 5000, 4000, 3000, 2000)),
                sotb.getRecord(75));

        update("D0:0D:00:00:00:02", "NordicBLEFirm");
        Intent[] dfu = new Intent[1];
        runUntil(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            dfu[0] = started != null && started.getComponent().getClassName().equals(DfuService.class.getName()) ? started : dfu[0];
            return dfu[0] != null;
        });
        assertEquals("D0:0D:00:00:00:03", dfu[0].getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        Robolectric.buildService(DfuService.class, dfu[0]).create(); // the DFU library reads its own resources on create
        System.clearProperty(AirDataConfig.SERVER_URL_PROPERTY);
        server.stop();
    }
}
