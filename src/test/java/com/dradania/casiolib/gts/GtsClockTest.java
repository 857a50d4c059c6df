/*
 * Drives GattClientService under Robolectric with a real-time loop that idles the main looper and
 * hands the service the GTS commands the app starts, then checks the TimeCorrectInfo singleton or
 * the bytes a ConnectedStandInWatch holds. Each test sets the JVM default zone, the phone's OS
 * zone here, before anything starts, and tearDown puts back the zone and the singleton so no test
 * sees another's state. Both zone changes are staged in the same order: default zone first, then
 * the ACTION_TIMEZONE_CHANGED broadcast, then a run long enough for its commands to be handled.
 */
package com.dradania.casiolib.gts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.ble.client.ConnectedStandInWatch;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.TimeZone;

/** Time keeping in the service: a time zone change of the phone reaches the corrected clock's state. */
@RunWith(RobolectricTestRunner.class)
public class GtsClockTest {
    /**
     * JUnit builds a new instance for each test method, so this holds the zone from before that
     * test changed it.
     */
    private final TimeZone mDefault = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(mDefault);
        // The singleton outlives the test instance; without this reset a city or offset left by
        // one test would be seen by the next.
        TimeCorrectInfo.getInstance().reset(true);
    }

    /** Runs the main looper and hands each command the receivers sent on to the service. */
    private static void runFor(Application aApp, GattClientService aService, long aMillis) throws InterruptedException {
        // The loop is bounded by wall-clock time, and the short sleep at its end lets work on
        // other threads go on between looper passes.
        long end = System.currentTimeMillis() + aMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent command;
            // Robolectric records startService intents instead of running them, so they are
            // drained here; only ACTION_GTS_COMMAND ones reach onStartCommand, any others are
            // dropped, and each is given startId 1.
            while ((command = shadowOf(aApp).getNextStartedService()) != null) {
                if (GattClientService.ACTION_GTS_COMMAND.equals(command.getAction())) {
                    aService.onStartCommand(command, 0, 1);
                }
            }
            Thread.sleep(5);
        }
    }

    @Test
    public void timeZoneChangeOfThePhoneReachesTheGtsState() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Set before init so the library starts with Tokyo as the OS zone; 540 below is Tokyo's
        // UTC+9 in minutes.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        CasioLib.getInstance().init(app, CasioLibConfig.load(app));
        // Global time sync on, battery optimisation ignored for the app and automatic time zone
        // on: the settings this test runs the service under.
        CasioLibPrefs.setGlobalTimeSyncEnabled(app, true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
        // Only created here; the commands that do the work reach it through runFor.
        GattClientService service = Robolectric.buildService(GattClientService.class).create().get();
        // The first update (no location here) leaves the city of the OS zone.
        runFor(app, service, 1500);
        assertEquals(540, TimeCorrectInfo.getInstance().getCityInfo().getTimeZone(null));

        // The default zone is switched before the broadcast, so the zone read while its commands
        // run is already Paris; 60 below is Paris's UTC+1 in minutes.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Europe/Paris"));
        runFor(app, service, 1500);
        assertEquals("Europe/Paris", TimeCorrectInfo.getInstance().getOSTimeZone().getID());
        assertEquals(60, TimeCorrectInfo.getInstance().getCityInfo().getTimeZone(null));
    }

    /** A service whose global time sync is off stops without error. */
    @Test
    public void serviceWithTimeSyncOffIsDestroyed() {
        Application app = RuntimeEnvironment.getApplication();
        CasioLib.getInstance().init(app, CasioLibConfig.load(app));
        CasioLibPrefs.setGlobalTimeSyncEnabled(app, false);
        // There is no assertion: the test passes if create and destroy throw nothing with time
        // sync off.
        Robolectric.buildService(GattClientService.class).create().destroy();
    }

    private static void setLocation(Application aApp, double aLatitude, double aLongitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(aLatitude);
        fix.setLongitude(aLongitude);
        // Stamped with both the wall clock and elapsed realtime, then set as the last known GPS
        // location, so a later read of the last fix gets this one.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(aApp.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** The phone moves from Tokyo to Sydney while an always-connected watch is connected: the watch's home city follows. */
    @Test
    public void zoneChangeWhileConnectedReachesTheWatch() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        CasioLibPrefs.setGlobalTimeSyncEnabled(app, true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
        // Tokyo first; Sydney's fix is set below before the zone change, so the update that change
        // triggers finds the new position.
        setLocation(app, 35.68, 139.69);
        ConnectedStandInWatch connected = ConnectedStandInWatch.connect("D0:0D:00:00:00:07", "CASIO DW-GH5600");
        runFor(app, connected.service, 1500);

        setLocation(app, -33.87, 151.21);
        TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Australia/Sydney"));
        runFor(app, connected.service, 1500);
        // A minute tick follows the zone change, and the longer run gives the service time to
        // finish before the watch's state is read.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        runFor(app, connected.service, 3000);
        // the DST watch state the watch holds: home city 6 (Sydney), no longer 3 (Tokyo)
        assertEquals(6, connected.watch.getRecord(29)[4]);
        // and the time it holds is Sydney's (Tokyo's is an hour or two off)
        byte[] time = connected.watch.getValue(GattUuid.CASIO_CURRENT_TIME_SERVICE, GattUuid.CURRENT_TIME);
        // The year is two bytes, low byte first (0x01 then 0x02 gives 0x0201 = 513), followed by
        // month, day, hour, minute and second, one byte each, read as Sydney wall time.
        ZonedDateTime held = ZonedDateTime.of((time[0] & 0xFF) | (time[1] & 0xFF) << 8, time[2], time[3], time[4], time[5], time[6], 0,
                ZoneId.of("Australia/Sydney"));
        // Within a minute of now only if the watch holds Sydney's wall time; Tokyo's time read as
        // Sydney's would be an hour or more off.
        assertTrue(Math.abs(held.toInstant().toEpochMilli() - System.currentTimeMillis()) < 60000);
    }
}
