/*
 * Starts a local download server, points the air-data URL property at it, launches the app and
 * sends Library.Init, then follows the service start that init requests. runCheck clears the
 * stored next-access time to -1 and runs the service until a non-negative time is stored, which
 * marks the check as finished. The first run must leave a day-of-month slot and an alarm matching
 * the stored time. The second run gets the alarm's own intent after the server stops, and must
 * count one failure and retry within a day.
 */
package com.dradania.wac_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.ServerCheckService;
import com.dradania.casiolib.util.CasioLibPrefs;

import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import downloadserver.DownloadServer;

/** The air-data server check that the library's init starts and the alarm it sets starts again. */
@RunWith(RobolectricTestRunner.class)
public class ServerCheckServiceTest {
    private DownloadServer mServer;

    @After
    public void tearDown() {
        // Cleared after each test so the server URL does not carry over to other tests in the same
        // JVM.
        System.clearProperty(AirDataConfig.SERVER_URL_PROPERTY);
    }

    /** Runs the started ServerCheckService as the OS does, until it has scheduled its next access. */
    private static void runCheck(Application aApp, Intent aIntent) throws InterruptedException {
        // -1 is the marker that the loop below waits to see replaced.
        CasioLibPrefs.setAirDataServerNextAccessTime(aApp, -1L);
        // Created and then started with flags 0 and startId 1, as the OS would start it.
        Robolectric.buildService(ServerCheckService.class, aIntent).create().startCommand(0, 1);
        // Gives up silently after 60 seconds, and the assertions that follow then report the
        // failure.
        for (long end = System.currentTimeMillis() + 60000; CasioLibPrefs.getAirDataServerNextAccessTime(aApp) < 0
                && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void firstCheckDownloadsAndSetsAMonthlySlotAFailureRetriesNextDay() throws Exception {
        mServer = new DownloadServer(new File("stubs/downloadserver/files"), 0);
        mServer.start();
        System.setProperty(AirDataConfig.SERVER_URL_PROPERTY, mServer.getBaseUrl());
        DartSide dart = StartRunner.launch().getDartExecutor().getDartSide();
        // Decoding the envelope makes an error reply from Library.Init throw here.
        StandardMethodCodec.INSTANCE.decodeEnvelope(StartRunner.send(dart, "casio_watch_lib",
                StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("Library.Init", null)))[0]);
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        // Drains the started services until it reaches the check service. If none was started, the
        // null intent throws.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(ServerCheckService.class.getName()));

        runCheck(app, started);
        long now = System.currentTimeMillis();
        int slot = CasioLibPrefs.getAirDataServerAccessTime(app);
        // The slot is in seconds and must fall from one day up to, but not including, 29 days.
        assertTrue(slot >= TimeUnit.DAYS.toSeconds(1) && slot < TimeUnit.DAYS.toSeconds(29));
        // Finds the alarm whose pending intent targets the check service. Alarms without an
        // operation or a component are skipped.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(a -> a.operation != null && shadowOf(a.operation).getSavedIntent().getComponent() != null
                        && ServerCheckService.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                .findFirst().orElseThrow();
        long next = CasioLibPrefs.getAirDataServerNextAccessTime(app);
        // The alarm fires at exactly the stored next-access time.
        assertEquals(next, alarm.getTriggerAtMs());
        assertTrue(next > now && next <= now + TimeUnit.DAYS.toMillis(31));
        // The Dst version info for the GPR_B1000 model must come from the data just downloaded.
        Map<?, ?> dst = (Map<?, ?>) ((List<?>) StandardMethodCodec.INSTANCE.decodeEnvelope(StartRunner.send(dart, "casio_watch_lib",
                StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("AirDataManager.GetVersionInfoList",
                        Map.of("AirData", "Dst", "WatchModel", "GPR_B1000"))))[0])).get(0);
        assertEquals("application:2,watch:2", dst.get("VersionName"));

        // the alarm fires with the server gone: the next try is a day later, the slot is kept
        mServer.stop();
        // Replays the alarm's saved intent, as if the alarm had fired.
        runCheck(app, shadowOf(alarm.operation).getSavedIntent());
        assertEquals(1, CasioLibPrefs.getAirDataServerAccessFailedCount(app));
        assertEquals(slot, CasioLibPrefs.getAirDataServerAccessTime(app));
        // A retry in the window above 23 hours and up to one day means "next day".
        long retry = CasioLibPrefs.getAirDataServerNextAccessTime(app) - System.currentTimeMillis();
        assertTrue(retry > TimeUnit.HOURS.toMillis(23) && retry <= TimeUnit.DAYS.toMillis(1));
    }
}
