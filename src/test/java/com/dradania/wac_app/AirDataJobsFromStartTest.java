package com.dradania.wac_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.standin.watch.StandInWatch;

import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import downloadserver.DownloadServer;

/** From the app's start, the air-data and assist-data jobs on casio_watch_lib against the download server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AirDataJobsFromStartTest {
    private final List<Map<?, ?>> mEvents = new ArrayList<>();
    private DownloadServer mServer;
    private DartSide mDart;

    @Before
    public void setUp() throws Exception {
        mServer = new DownloadServer(new File("stubs/downloadserver/files"), 0);
        mServer.start();
        System.setProperty(AirDataConfig.SERVER_URL_PROPERTY, mServer.getBaseUrl());
        mDart = StartRunner.launch().getDartExecutor().getDartSide();
        mDart.send("casio_watch_lib_event", StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("listen", null)), reply -> { });
        call("Library.Init", null);
    }

    @After
    public void tearDown() {
        System.clearProperty(AirDataConfig.SERVER_URL_PROPERTY);
        mServer.stop();
    }

    private Object call(String aMethod, Object aArguments) throws InterruptedException {
        return StandardMethodCodec.INSTANCE.decodeEnvelope(StartRunner.send(mDart, "casio_watch_lib",
                StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(aMethod, aArguments)))[0]);
    }

    /** Runs the app until an event of that name reaches Dart, and returns its args. */
    private Map<?, ?> await(String aName) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (DartSide.Message message : mDart.takeMessages()) {
                Map<?, ?> event = (Map<?, ?>) StandardMethodCodec.INSTANCE.decodeEnvelope(message.data.duplicate());
                if (aName.equals(event.get("name"))) {
                    return (Map<?, ?>) event.get("args");
                }
                mEvents.add(event);
            }
        }
        throw new AssertionError("no " + aName + " event; got " + mEvents);
    }

    private Object dstVersionName() throws InterruptedException {
        return ((Map<?, ?>) ((List<?>) call("AirDataManager.GetVersionInfoList", Map.of("AirData", "Dst", "WatchModel", "GPR_B1000"))).get(0)).get("VersionName");
    }

    /** A watch paired on an earlier run, as the library keeps it. */
    private static void pair(String aAddress, String aName) {
        WatchInfo watch = new WatchInfo(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(aAddress), aName);
        watch.setName(aName);
        CasioLib.getInstance().getDBHelper().insertOrUpdatePairedWatchInfo(watch);
    }

    /** The cities are answered from the DST data that the update brought (Dubai is only in the downloaded city list). */
    @Test
    public void updateAllDownloadsNewerDataOnceThenIsUpToDate() throws Exception {
        assertEquals("application:1,watch:1", dstVersionName());
        call("AirDataManager.StartUpdateAll", null);
        assertEquals("Updated", await("AirDataManager.DataUpdated").get("UpdateResult"));
        assertEquals("application:2,watch:2", dstVersionName());
        Map<?, ?> dubai = ((List<?>) call("CityData.AllCityList", null)).stream().map(city -> (Map<?, ?>) city)
                .filter(city -> "Dubai".equals(city.get("CityNameInternal"))).findFirst().orElseThrow();
        Map<?, ?> time = (Map<?, ?>) call("CityData.CityTimeInfo",
                Map.of("CityNo", dubai.get("CityNo"), "Latitude", 25.2, "Longitude", 55.27, "DstSetting", "Auto"));
        assertEquals(240, time.get("TimeZone"));
        call("AirDataManager.StartUpdateAll", null);
        assertEquals("AlreadyUpToDate", await("AirDataManager.DataUpdated").get("UpdateResult"));
    }

    @Test
    public void cepDataIsDownloadedOnlyWithACepWatchPaired() throws Exception {
        call("WatchDataManager.StartDownloadWatchData", "CEP");
        assertEquals(false, await("WatchDataManager.WatchDataDownloaded").get("Success"));
        pair("00:11:22:33:44:55", "CASIO GPR-B1000");
        call("WatchDataManager.StartDownloadWatchData", "CEP");
        assertEquals(true, await("WatchDataManager.WatchDataDownloaded").get("Success"));
    }
    /** LLE data expire at the UTC midnight of the download day plus 3 days, also where the phone's date is not UTC's. */
    @Test
    public void lleDataExpireThreeDaysAfterTheUtcDateOfTheDownload() throws Exception {
        long day = TimeUnit.DAYS.toMillis(1);
        long now = TimeCorrectInfo.getDeviceCurrentTimeMillis();
        TimeZone zone = TimeZone.getDefault();
        // a zone whose date is not UTC's now: UTC+14 from noon UTC, UTC-12 before it
        TimeZone.setDefault(TimeZone.getTimeZone(now % day >= day / 2 ? "GMT+14:00" : "GMT-12:00"));
        try {
            pair("00:11:22:33:44:66", "CASIO GPR-H1000");
            call("WatchDataManager.StartDownloadWatchData", "LLE");
            assertEquals(true, await("WatchDataManager.WatchDataDownloaded").get("Success"));
            assertEquals(now / day * day + 3 * day, call("WatchDataManager.GetExpirationTime", "LLE"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** The LLE data of a connected LLE watch: downloaded, written to it a satellite system a category in one transmit, and its times. */
    @Test
    public void lleDataIsDownloadedAndWrittenToAnLleWatch() throws Exception {
        String address = "D0:0D:00:00:00:66";
        StandInWatch watch = StandInWatch.putInRange(RuntimeEnvironment.getApplication(), address, "CASIO GPR-H1000");
        call("BleManager.RequestScanWatches", null);
        while (!await("BleManager.WatchDiscovered").toString().contains(address)) {
            // the scan goes on until the watch is among the discovered ones
        }
        call("BleManager.ConnectWatch", address);
        while (!"Connected".equals(await("BleManager.ConnectionStateUpdated").get("ConnectionState"))) {
            // connecting, then paired and connected
        }
        call("WatchDataManager.StartDownloadWatchData", "LLE");
        assertEquals(true, await("WatchDataManager.WatchDataDownloaded").get("Success"));
        call("WatchDataManager.StartWatchDataTransmit", Map.of("Identifier", address, "WatchData", "LLE"));
        for (int i = 0; i < 5; i++) {
            await("WatchDataManager.WatchDataTransmitCompleted");
        }
        File lle = new File("stubs/downloadserver/files/assist.example/lle");
        Map<Integer, String> categories = Map.of(44, "lle_gps.lle", 45, "lle_qzss.lle", 42, "lle_gal.lle", 43, "lle_glo.lle", 41, "lle_bds.lle");
        for (Map.Entry<Integer, String> category : categories.entrySet()) {
            assertArrayEquals(Files.readAllBytes(new File(lle, category.getValue()).toPath()), watch.getReceivedData(category.getKey()));
        }
        // the time of the GPS data, in UTC, is that of the latest data and of the data on the watch
        String time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss'Z'").withZone(ZoneOffset.UTC)
                .format(Instant.ofEpochMilli(new File(lle, "lle_gps.lle").lastModified()));
        assertEquals(Map.of("LatestTime", time, "UpdateTime", time), call("WatchDataManager.GetLLEDataTime", Map.of("Identifier", address)));
    }
}
