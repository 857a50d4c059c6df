/*
 * Checks CasioLibDBHelper and WatchInfo together on Robolectric's Bluetooth adapter and database.
 * The first test saves a WatchInfo with most of its settings filled in, loads it back field by
 * field, deletes it and saves it again, with the paired flag following each step. The second test
 * checks that saveConnectionHistory stores the kinds passed to it together with the zone, DST
 * offset and provider set by setCtsLtiDataOnConnect and a time from the corrected clock.
 */
package com.dradania.casiolib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A watch's record through the DB: saved, loaded back, hidden by delete, shown again; its connections. */
@RunWith(RobolectricTestRunner.class)
public class WatchRecordDbTest {

    @Test
    public void watchRecordSurvivesTheDatabaseAndDeleteHidesIt() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        CasioLibDBHelper db = new CasioLibDBHelper(context);

        // A new record starts unpaired; saving it is what marks it paired.
        WatchInfo watch = new WatchInfo(device, "CASIO GW-B5600");
        assertFalse(watch.isPaired());
        watch.setName("my watch");
        watch.setButtonFunction(WatchInfo.Button.BUTTON2, WatchInfo.ButtonFunction.VOLUME_MINUS);
        watch.setWTCityList(new ArrayList<>(Arrays.asList("TYO", "PAR")));
        watch.setFavoriteWTCity("PAR", true);
        watch.setBatteryLogLatest((byte) 5);
        watch.setBatteryLogHistory(new byte[]{4, 3});
        watch.setTime(WatchInfo.TimeDataType.SET_TIME_LATEST, 1234L);
        // The returned value is kept to check the history after loading, where it comes back in
        // its string form.
        long added = watch.addAutoConnectHistory();
        assertTrue(db.insertOrUpdatePairedWatchInfo(watch));
        assertTrue(watch.isPaired());
        // Saving marks favorites in the stored text only, not in the record's own list.
        assertEquals(Arrays.asList("TYO", "PAR"), watch.getWTCityList());

        List<WatchInfo> list = db.getPairedWatchInfoList();
        assertEquals(1, list.size());
        WatchInfo loaded = list.get(0);
        // The checks that follow test the stored values one by one, beyond this equality.
        assertEquals(watch, loaded);
        assertTrue(loaded.isPaired());
        assertEquals("my watch", loaded.getName());
        // The device type is never set above; it is derived from the model name given to the
        // constructor.
        assertEquals(CasioLibUtil.DeviceType.getDeviceType("CASIO GW-B5600"), loaded.getDeviceType());
        assertEquals(WatchInfo.ButtonFunction.VOLUME_MINUS, loaded.getButtonFunction(WatchInfo.Button.BUTTON2));
        assertEquals(Arrays.asList("TYO", "PAR"), loaded.getWTCityList());
        assertTrue(loaded.isFavoriteWTCity("PAR"));
        assertFalse(loaded.isFavoriteWTCity("TYO"));
        assertEquals(5, loaded.getBatteryLogLatest());
        assertArrayEquals(new byte[]{4, 3}, loaded.getBatteryLogHistory());
        assertEquals(1234L, loaded.getTime(WatchInfo.TimeDataType.SET_TIME_LATEST));
        assertEquals(Arrays.asList(String.valueOf(added)), loaded.getAutoConnectHistory());

        // Delete clears the paired flag on the object passed in and removes it from the paired
        // list.
        db.deletePairedWatch(loaded);
        assertFalse(loaded.isPaired());
        assertTrue(db.getPairedWatchInfoList().isEmpty());
        // Pairing again brings the stored record back with a row id.
        assertTrue(db.insertOrUpdatePairedWatchInfo(loaded));
        assertTrue(loaded.isPaired());
        assertEquals("my watch", db.getPairedWatchInfoList().get(0).getName());
        db.close();
    }

    @Test
    public void connectionIsSavedWithTheCorrectedTimeAndTheZoneWrittenOnConnect() {
        Application app = RuntimeEnvironment.getApplication();
        // Unlike the first test, this one initialises the library, whose corrected clock gives the
        // history time checked below.
        CasioLib.getInstance().init(app, CasioLibConfig.load(app));
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        WatchInfo watch = new WatchInfo(adapter.getRemoteDevice("00:11:22:33:44:66"), "CASIO GW-B5600");
        watch.setCtsLtiDataOnConnect(540, 60, WatchInfo.TzProvider.TZ_LIB);
        // Read before saving, so a history time taken afterwards from the same clock can be no
        // earlier.
        long before = TimeCorrectInfo.getInstance().currentTimeMillis();
        // 3 is passed as the connection kinds and comes back unchanged from getKinds.
        watch.saveConnectionHistory(3);

        List<WatchInfo.ConnectionHistory> histories = watch.getConnectionHistory();
        assertEquals(1, histories.size());
        WatchInfo.ConnectionHistory history = histories.get(0);
        assertTrue(history.getGtsTime().getTime() >= before);
        assertEquals(3, history.getKinds());
        // 540 and 60 are the zone and DST offsets in minutes given to setCtsLtiDataOnConnect
        // above.
        assertEquals(540, history.getTimeZoneInMinute());
        assertEquals(60, history.getDstOffsetInMinute());
        assertEquals(WatchInfo.TzProvider.TZ_LIB, history.getTzProvider());
    }
}
