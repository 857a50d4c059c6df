/*
 * Runs WatchSerialGetter's delete request against a local WarrantyServer that reads its records
 * from a CSV file and is built with the encryption key from the loaded library config, so both
 * sides use the same key. setUp starts the server and points the library at its base URL through a
 * system property; tearDown clears the property and stops the server.
 */
package com.dradania.casiolib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dradania.casiolib.airdata.AirDataConfig;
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
import org.robolectric.annotation.Config;

import java.io.File;

import warrantyserver.WarrantyServer;

/** The warranty service's delete request, encrypted with the configured key, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WarrantyServiceTest {
    private WarrantyServer mServer;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CasioLib.getInstance().setConfig(CasioLibConfig.load(app));
        mServer = new WarrantyServer(new File("stubs/warrantyserver/warranty.csv"),
            CasioLib.getInstance().getConfig().mWarrantyEncryptionKey, 0);
        mServer.start();
        System.setProperty(AirDataConfig.SERVER_URL_PROPERTY, mServer.getBaseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty(AirDataConfig.SERVER_URL_PROPERTY);
        mServer.stop();
    }

    /**
     * The answer comes back through a callback run on the main looper, so the looper is idled
     * between 50 ms sleeps, up to 100 times (about 5 s); null means no answer came in that time.
     */
    private static Boolean deletePersonalInfo(WatchSerialGetter aGetter, String aModuleId) throws InterruptedException {
        final Boolean[] result = new Boolean[1];
        aGetter.requestDeletePersonalInfo(aModuleId, aSuccess -> result[0] = aSuccess);
        for (int i = 0; i < 100 && result[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void personalInfoOfARegisteredModuleIsDeletedOnce() throws Exception {
        WatchSerialGetter getter = new WatchSerialGetter(Robolectric.buildService(GattClientService.class).get());
        Boolean first = deletePersonalInfo(getter, "0011223344556677");
        assertNotNull(first);
        assertEquals(true, first);
        // Asking again for the same module id answers false, so a delete succeeds only once.
        assertEquals(false, deletePersonalInfo(getter, "0011223344556677"));
        getter.close();
    }
}
