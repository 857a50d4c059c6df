package com.dradania.casiolib.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** The debug job that replaces a watch's stored status with the bundled test data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TestDataLoaderTest {
    @Test
    public void digitalAttentionTestDataIsStoredForTheLastWeek() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            CasioLib.getInstance().init(app, CasioLibConfig.load(app));
        } catch (IllegalStateException e) {
            // init ends by cancelling download work, and WorkManager is not set up in these tests.
        }
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        assertTrue(DigitalAttentionTestDataLoader.load(app, device));
        int today = WatchInfo.StatusInfo.getDateFromTime(TimeCorrectInfo.getInstance().currentTimeMillis());
        List<WatchInfo.StatusInfo> list = CasioLib.getInstance().getDBHelper().getWatchStatusList(device, 0, today);
        assertEquals(7, list.size());
        WatchInfo.StatusInfo todays = CasioLib.getInstance().getDBHelper().getWatchStatus(device, today);
        assertEquals(80, todays.getBatteryPeak());
        assertEquals(3, todays.getChargePower());
    }
}
