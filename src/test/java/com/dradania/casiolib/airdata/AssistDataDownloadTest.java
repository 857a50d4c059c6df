package com.dradania.casiolib.airdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.dradania.casiolib.airdata.cep.CEPData;
import com.dradania.casiolib.airdata.cep.CEPDownloadWorker;
import com.dradania.casiolib.airdata.lle.LLEData;
import com.dradania.casiolib.airdata.lle.LLEDownloadWorker;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.application.WatchInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;

import downloadserver.DownloadServer;

/**
 * The one-shot CEP and LLE downloads (ticket, then data) against the assist server stand-in. The
 * workers run as WorkManager would run them, with the input that enqueueOneShotWork gives them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AssistDataDownloadTest {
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
            // init ends by cancelling download work, and WorkManager is not set up in these tests.
        }
    }

    @After
    public void tearDown() {
        System.clearProperty(AirDataConfig.SERVER_URL_PROPERTY);
        mServer.stop();
    }

    private WorkerParameters oneShot(String aTag) {
        Data checkPairing = new Data.Builder().putBoolean("CheckPairing", true).build();
        return new WorkerParameters(UUID.randomUUID(), checkPairing, Arrays.asList(aTag, "OneShot"),
                new WorkerParameters.RuntimeExtras(), 0, 0, null, null, null, null, null);
    }

    private void pair(String aDeviceName) {
        WatchInfo watch = new WatchInfo(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), aDeviceName);
        watch.setName(aDeviceName);
        CasioLib.getInstance().getDBHelper().insertOrUpdatePairedWatchInfo(watch);
    }

    @Test
    public void cepDataIsDownloadedOnlyForAPairedCepWatch() {
        assertTrue(new CEPDownloadWorker(mApp, oneShot("CEPDownload")).doWork() instanceof ListenableWorker.Result.Failure);
        assertNull(CEPData.getCEPData(mApp));
        pair("CASIO GPR-B1000");
        assertTrue(new CEPDownloadWorker(mApp, oneShot("CEPDownload")).doWork() instanceof ListenableWorker.Result.Success);
        assertEquals(64, CEPData.getCEPData(mApp).length);
    }

    @Test
    public void lleDataIsDownloadedForAPairedLleWatch() {
        pair("CASIO GPR-H1000");
        assertTrue(new LLEDownloadWorker(mApp, oneShot("LLEDownload")).doWork() instanceof ListenableWorker.Result.Success);
        assertEquals(Arrays.asList("lle_bds.lle", "lle_gal.lle", "lle_glo.lle", "lle_gps.lle", "lle_qzss.lle"), LLEData.getLLEFileName(mApp));
    }
}
