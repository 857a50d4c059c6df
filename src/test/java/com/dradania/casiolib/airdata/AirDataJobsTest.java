package com.dradania.casiolib.airdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.airdata.dstinfo.DstInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.util.CasioLibUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

import downloadserver.DownloadServer;

/** The air-data jobs as the library runs them, against the download server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AirDataJobsTest {
    private DownloadServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mServer = new DownloadServer(new File("stubs/downloadserver/files"), 0);
        mServer.start();
        System.setProperty(AirDataConfig.SERVER_URL_PROPERTY, mServer.getBaseUrl());
        mApp = RuntimeEnvironment.getApplication();
        try {
            CasioLib.getInstance().init(mApp, CasioLibConfig.load(mApp));
        } catch (IllegalStateException e) {
            // init ends by cancelling download work, and WorkManager is not set up in these tests;
            // the air data and the database are ready by then.
        }
    }

    @After
    public void tearDown() {
        System.clearProperty(AirDataConfig.SERVER_URL_PROPERTY);
        mServer.stop();
    }

    private Object[] update() throws InterruptedException {
        AtomicReference<Object[]> result = new AtomicReference<>();
        FileUploader.uploadForceAsync(mApp, EnumSet.of(AirData.Type.DST_INFO, AirData.Type.LEAP_SECOND),
                (aResult, aUpdatedDstRule) -> result.set(new Object[]{aResult, aUpdatedDstRule}));
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(result.get());
        return result.get();
    }

    @Test
    public void dstDataIsUpdatedFromTheServerOnceAndThenUpToDate() throws Exception {
        DstInfo dstInfo = CasioLib.getInstance().getAirData().getDstInfo();
        assertEquals(1, dstInfo.getDstVersion().getAppVersion());
        Object[] first = update();
        assertEquals(FileUploader.Result.SUCCESS_UPDATE, first[0]);
        assertEquals(true, first[1]);
        assertEquals(2, dstInfo.getDstVersion().getAppVersion());
        assertEquals(2, dstInfo.getLeapSecondVersion().getAppVersion());
        assertTrue(dstInfo.getCityInfoList().stream().anyMatch(c -> "Dubai".equals(c.getCity())));
        assertEquals(FileUploader.Result.SUCCESS_NO_UPDATE, update()[0]);
    }

    @Test
    public void positionsAreLookedUpInTheDstIdData() {
        DstIdData data = DstIdData.load(mApp, CasioLibUtil.DeviceType.GPW_2000);
        CityInfo paris = CityInfo.createCityInfoFromTzLib(null, 48.85, 2.35, data);
        assertEquals("Europe/Paris", paris.getTimeZoneId());
        assertEquals(60, paris.getTimeZone(null));
        assertEquals(4, paris.getDstRule(null));
        // Outside every area: the nautical time zone of the longitude, without DST.
        CityInfo pacific = CityInfo.createCityInfoFromTzLib(null, -10, -150, data);
        assertEquals(-600, pacific.getTimeZone(null));
        assertFalse(pacific.isSummerTime(0L, null));
        assertTrue(CasioLib.getInstance().getAirData().getDstInfo().getUtcCityInfo().isUtc());
    }
}
