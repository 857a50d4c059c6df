package com.dradania.casiolib.airdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.util.CasioLibUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The bundled DST-id data as the library looks positions up in it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AirDataJobsTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        try {
            CasioLib.getInstance().init(mApp, CasioLibConfig.load(mApp));
        } catch (IllegalStateException e) {
            // init ends by cancelling download work, and WorkManager is not set up in these tests;
            // the air data and the database are ready by then.
        }
    }

    @Test
    public void positionsAreLookedUpInTheDstIdData() {
        DstIdData data = DstIdData.load(mApp, CasioLibUtil.DeviceType.GPW_2000);
        CityInfo paris = CityInfo.createCityInfoFromTzLib(null, 48.85, 2.35, data);
        assertEquals("Europe/Paris", paris.getTimeZoneId());
        assertEquals(60, paris.getTimeZone(null));
        assertEquals(4, paris.getDstRule(null));
        // Outside every area (Mexico City): the time-zone library's standard offset there, without DST.
        CityInfo mexico = CityInfo.createCityInfoFromTzLib(null, 19.43, -99.13, data);
        assertEquals(-360, mexico.getTimeZone(null));
        assertFalse(mexico.isSummerTime(0L, null));
        assertTrue(CasioLib.getInstance().getAirData().getDstInfo().getUtcCityInfo().isUtc());
    }
}
