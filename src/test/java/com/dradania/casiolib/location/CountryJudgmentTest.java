package com.dradania.casiolib.location;

import static org.junit.Assert.assertEquals;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import warrantyserver.WarrantyServer;

/** The country of a position as the time zone library and its radio regions give it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CountryJudgmentTest {

    @Test
    public void positionsAreJudgedByTheirZoneAndRadioRegion() {
        assertEquals(CountryJudgmentServer.CountryType.CN,
            CountryJudgmentServer.getCountryTypeFromTZLib(null, 31.23, 121.47)); // Shanghai
        assertEquals(CountryJudgmentServer.CountryType.TW,
            CountryJudgmentServer.getCountryTypeFromTZLib(null, 25.03, 121.56)); // Taipei
        assertEquals(CountryJudgmentServer.CountryType.OTH,
            CountryJudgmentServer.getCountryTypeFromTZLib(null, 48.85, 2.35)); // Paris
        // Hong Kong has its own radio region: not China for this judgment.
        assertEquals(CountryJudgmentServer.CountryType.OTH,
            CountryJudgmentServer.judgeChinaArea(null, 22.30, 114.17));
        // Outside the map's range there is no zone: unknown.
        assertEquals(CountryJudgmentServer.CountryType.UNKNOWN,
            CountryJudgmentServer.getCountryTypeFromTZLib(null, 95.0, 0.0));
    }

    @Test
    public void geoPluginCountryIsMappedAndAFailureIsUnknown() throws Exception {
        CasioLib.getInstance().setConfig(CasioLibConfig.load(RuntimeEnvironment.getApplication()));
        WarrantyServer server = new WarrantyServer(new File("stubs/warrantyserver/warranty.csv"), "k", 0);
        server.start();
        System.setProperty(AirDataConfig.SERVER_URL_PROPERTY, server.getBaseUrl());
        try {
            assertEquals(CountryJudgmentServer.CountryType.TW,
                CountryJudgmentServer.getCountryTypeFromGeoPlugin(null, 25.03, 121.56));
            assertEquals(CountryJudgmentServer.CountryType.OTH,
                CountryJudgmentServer.getCountryTypeFromGeoPlugin(null, 35.68, 139.76)); // Tokyo
            // No country at sea (the service's null): unknown.
            assertEquals(CountryJudgmentServer.CountryType.UNKNOWN,
                CountryJudgmentServer.getCountryTypeFromGeoPlugin(null, 0.5, -30.5));
        } finally {
            server.stop();
        }
        // The service cannot be reached: unknown.
        assertEquals(CountryJudgmentServer.CountryType.UNKNOWN,
            CountryJudgmentServer.getCountryTypeFromGeoPlugin(null, 25.03, 121.56));
    }

    @After
    public void tearDown() {
        System.clearProperty(AirDataConfig.SERVER_URL_PROPERTY);
    }
}
