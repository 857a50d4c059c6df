/*
 * Calls TimeCorrectInfoUpdater.update directly with hand-made Location fixes and checks what it
 * leaves in the TimeCorrectInfo singleton: the clock offset, the time provider, where the city
 * came from and the failure flag. The assertions read the singleton as soon as update returns, and
 * the three steps of the test build on each other's state, with Tokyo as the OS zone throughout.
 */
package com.dradania.casiolib.gts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.ble.client.GattClientService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

/** The corrected clock and the GTS city as an update from a location leaves them. */
@RunWith(RobolectricTestRunner.class)
public class TimeCorrectInfoUpdaterTest {
    private TimeZone mDefault;

    @Before
    public void setUp() {
        // Saved before the zone is forced to Tokyo and put back in tearDown; the reset after init
        // starts the test from a fresh singleton.
        mDefault = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        Application app = RuntimeEnvironment.getApplication();
        CasioLib.getInstance().init(app, CasioLibConfig.load(app));
        TimeCorrectInfo.getInstance().reset(true);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mDefault);
        TimeCorrectInfo.getInstance().reset(true);
    }

    private static Location fix(String aProvider, double aLat, double aLng, long aTime) {
        Location location = new Location(aProvider);
        location.setLatitude(aLat);
        location.setLongitude(aLng);
        location.setTime(aTime);
        // Elapsed realtime is set to now whatever wall time aTime gives, so the fixes differ only
        // in position, provider and reported time.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void gpsFixCorrectsTheClockAndAForeignZoneChangesTheCity() {
        TimeCorrectInfo info = TimeCorrectInfo.getInstance();
        // The service is built but not created before it is handed to the updater.
        TimeCorrectInfoUpdater updater = new TimeCorrectInfoUpdater(Robolectric.buildService(GattClientService.class).get());

        // A GPS fix 5 s ahead of the device clock, in Tokyo, the OS zone.
        long device = TimeCorrectInfo.getDeviceCurrentTimeMillis();
        TimeCorrectInfoUpdater.IOnLoadListener.Result result =
            updater.update(fix(LocationManager.GPS_PROVIDER, 35.68, 139.76, device + 5000));
        long offset = info.currentTimeMillis() - TimeCorrectInfo.getDeviceCurrentTimeMillis();
        // A fix 5000 ms ahead gives an offset of about 5000; the 1000 ms margin covers the time
        // between the two clock reads.
        assertTrue("offset=" + offset, Math.abs(offset - 5000) < 1000);
        assertEquals(TimeCorrectInfo.GtsTime.TimeProvider.GPS, info.getCurrentGtsTime().getTimeProvider());
        assertTrue(info.isCityInfoByOsTimezone());
        assertFalse(info.isTzDSTUpdateFailed());
        assertFalse(result.isTimezoneChanged());

        // A network fix in Paris: the time stays, the city comes from the time zone library.
        result = updater.update(fix(LocationManager.NETWORK_PROVIDER, 48.85, 2.35, device - 60000));
        offset = info.currentTimeMillis() - TimeCorrectInfo.getDeviceCurrentTimeMillis();
        assertTrue("offset=" + offset, Math.abs(offset - 5000) < 1000);
        assertFalse(info.isCityInfoByOsTimezone());
        assertNotNull(info.getCityInfo());
        // 60 is Paris's UTC+1 in minutes against 540 for the Tokyo OS zone, which is why the
        // result reports a zone change.
        assertEquals(60, info.getCityInfo().getTimeZone(null));
        assertTrue(result.isTimezoneChanged());

        // No location at all: the update failed, and the city falls back to the OS zone.
        updater.update(null);
        assertTrue(info.isTzDSTUpdateFailed());
        assertTrue(info.isCityInfoByOsTimezone());
        assertEquals(540, info.getCityInfo().getTimeZone(null));
    }
}
