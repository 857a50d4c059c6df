package com.dradania.casio_watch_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.dradania.casiolib.ble.client.GattClientService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The daily alarm reaches CWLReceiver in a process that the app has not started: the library is
 * set up there and the check is queued. Needs a fresh process, as the plugin's singletons are
 * made once.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyAlarmColdStartTest {
    @Test
    public void theAlarmStartsTheLibraryAndQueuesTheCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WorkManager.initialize(app, new Configuration.Builder().build());
        ServiceController<GattClientService> service = Robolectric.buildService(GattClientService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GattClientService.class),
                service.get().onBind(new Intent(app, GattClientService.class)));

        new CWLReceiver().onReceive(app, new Intent(app, CWLReceiver.class).setAction(CWLScheduleWorker.ACTION_NAME));
        service.create();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(Library.getInstance().mService);
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag("CWLScheduleWorker").get().size());
    }
}
