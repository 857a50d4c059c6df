package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.service.notification.StatusBarNotification;

import com.dradania.casiolib.airdata.cep.CEPData;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.ble.common.OnExtraBleEventListenerBase;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.notification.CasioLibNotificationListenerService;
import com.dradania.casiolib.portdata.Port4ComponentTideInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibWatchPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Data between the phone and the stand-in watch, through the watch core's writers and receivers. */
@RunWith(RobolectricTestRunner.class)
public class WatchDataJobsTest {
    @Test
    public void writesATidePortToTheWatch() throws InterruptedException {
        final ConnectedStandInWatch connected = ConnectedStandInWatch.connect("D0:0D:00:00:00:03", "CASIO GW-B5600");
        // Uses the first tide port the library holds, so at least one port has to be loaded.
        final Port4ComponentTideInfo port = CasioLib.getInstance().getPort4ComponentTideInfoList().get(0);
        final List<Boolean> results = new ArrayList<>();
        final byte[] tideSettings = {1, 2, 3};
        // The third argument is null. This job reports through the callback given to writeTideData
        // instead.
        new WatchDataWriter(connected.service, connected.client, null).writeTideData(port.getId(), tideSettings, results::add);
        ConnectedStandInWatch.runUntil(() -> !results.isEmpty());
        assertEquals(List.of(true), results);
        // the port's constants went over the convoy transfer (category 35), then the settings with data no. 2
        assertArrayEquals(port.getWriteData(connected.app, connected.client.getDeviceType()), connected.watch.getReceivedData(35));
        // The data number comes first, followed by tideSettings exactly as passed: {2} then {1, 2,
        // 3}.
        assertArrayEquals(new byte[]{2, 1, 2, 3}, connected.watch.getRecord(46));
    }

    @Test
    public void sendsAPhoneNotificationToTheWatch() throws InterruptedException {
        final ConnectedStandInWatch connected = ConnectedStandInWatch.inRange("D0:0D:00:00:00:04", "CASIO GBA-900");
        connected.watch.notifyFeature(2, new byte[]{9}); // BLE features: the kind of connection the watch makes
        // Connected only after the feature value is notified, so the connection sequence can read
        // it.
        connected.connect();
        final CasioLibNotificationListenerService listener = Robolectric.buildService(CasioLibNotificationListenerService.class).create().get();
        final Notification notification = new Notification.Builder(connected.app, "chat")
                .setContentTitle("Anna").setContentText("Lunch at noon?").setSmallIcon(android.R.drawable.sym_def_app_icon).build();
        // The shadow's active list supplies the StatusBarNotification, and its post time is the
        // value expected below.
        shadowOf(listener).addActiveNotification("com.example.chat", 7, notification);
        final StatusBarNotification posted = listener.getActiveNotifications()[0];
        listener.onNotificationPosted(posted);
        // the watch asked for notifications (its notification manager read at the end of the connection);
        // the phone counts them sent once every part went to the watch's Notification record
        final CasioLibWatchPrefs prefs = connected.client.getWatchPrefs();
        // The wait ends when the stored time turns positive. That time must then equal the
        // notification's post time exactly.
        ConnectedStandInWatch.runUntil(() -> prefs.getNotificationManagerLastUpdateWatchTime() > 0);
        assertEquals(posted.getPostTime(), prefs.getNotificationManagerLastUpdateWatchTime());
        // Record 57 only has to exist, which shows that at least one part was written to it.
        assertNotNull(connected.watch.getRecord(57));
    }

    @Test
    public void receivesALogFromTheWatch() throws InterruptedException {
        final ConnectedStandInWatch connected = ConnectedStandInWatch.connect("D0:0D:00:00:00:05", "CASIO GW-B5600");
        // The dive bytes begin with 0x22, the same number the watch record is stored under on the
        // next line.
        final byte[] dive = {0x22, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        connected.watch.record(0x22, dive);
        // the app answers the live check (Library.SetLiveCheckResult)
        connected.service.addOnExtraBleEventListener(new OnExtraBleEventListenerBase() {
            @Override
            public void onLiveCheckRequest() {
                connected.service.notifyOnSetLiveCheckResult(true);
            }
        });
        final List<byte[]> received = new ArrayList<>();
        connected.service.addWatchDataUserInterface(new GattClientService.WatchDataUserInterfaceBase() {
            @Override
            public void onWatchDataTransmitCompleted(BluetoothDevice aDevice, WatchDataManager.WatchDataType aDataType, boolean aSaved,
                    boolean aDecodeSuccess, int aState, byte[] aData) {
                received.add(aData);
            }
        });
        // The result arrives through onWatchDataTransmitCompleted, which adds the received bytes
        // to the list.
        connected.client.getConvoyDataReceiveServer().startDataTransfer(ConvoyDataReceiveServer.DataType.DIVE, ConvoyDataReceiveServer.TimeOutType.ABORT);
        ConnectedStandInWatch.runUntil(() -> !received.isEmpty());
        // Exactly one completion callback, and its bytes are identical to what the watch held.
        assertEquals(1, received.size());
        assertArrayEquals(dive, received.get(0));
        // and the library keeps it in its database
        assertArrayEquals(dive, CasioLib.getInstance().getDBHelper().getReceivedWatchDataInfoList(WatchDataManager.WatchDataType.DIVE).get(0).mData);
    }

    @Test
    public void receivesTheLogAndPointMemoryFromTheWatch() throws InterruptedException {
        final ConnectedStandInWatch connected = ConnectedStandInWatch.connect("D0:0D:00:00:00:0B", "CASIO GPR-B1000");
        // the log memory: the headers at 0x1000 (all 20 logs disabled), one point memory counted at 0x2040
        final byte[] memory = new byte[0x2041];
        // 0xFF, 0xFF and 0x0F set 8 + 8 + 4 = 20 bits, one for each log, which gives the 20
        // disabled logs.
        memory[0x1000] = memory[0x1001] = (byte) 0xFF;
        memory[0x1002] = 0x0F;
        memory[0x2040] = 1;
        connected.watch.record(0x10, memory);
        final List<Boolean> results = new ArrayList<>();
        final List<Integer> points = new ArrayList<>();
        // the app answers the ask and picks no log (as Dart does through the channel)
        connected.service.addWatchDataUserInterface(new GattClientService.WatchDataUserInterfaceBase() {
            @Override
            public void onWatchDataTransmitAsked(BluetoothDevice aDevice, WatchDataManager.WatchDataType aDataType) {
                connected.service.notifyWatchDataTransmitAskResult(aDevice, aDataType, true);
            }

            @Override
            public void onLogHeaderDataReceived(BluetoothDevice aDevice, List<LogHeaderDataInfo> aLogHeaderList) {
                connected.service.notifySelectLogHeaderAndTransmit(aDevice, new ArrayList<>());
            }

            @Override
            public void onLogAndPointMemoryDataReceived(BluetoothDevice aDevice, List<LogDataInfo> aLogList, List<PointMemoryDataInfo> aPointMemoryList) {
                points.add(aPointMemoryList.size());
            }
        });
        // The receiver's callback reports overall success, and the point count is taken from the
        // UI listener.
        new WatchDataForLogReceiver(connected.service, connected.client, results::add).loadLogAndPointMemory();
        ConnectedStandInWatch.runUntil(() -> !results.isEmpty());
        assertEquals(List.of(true), results);
        assertEquals(List.of(1), points);
    }

    @Test
    public void writesTheCepDataTheWatchAsksFor() throws Exception {
        final ConnectedStandInWatch connected = ConnectedStandInWatch.connect("D0:0D:00:00:00:0C", "CASIO GPR-B1000");
        // CEP data as the download leaves it, valid for a day
        CEPData.getDir(connected.app).mkdirs();
        // Writes the JSON file to the place CEPData names, containing one hex string of three
        // bytes.
        Files.writeString(CEPData.getCEPJsonFile(connected.app).toPath(), "{\"filecontents\": [\"0A 0B 0C\"]}");
        // The expiry is set one day after the device's current time, so the stored data is still
        // valid when the writer checks it.
        CasioLibPrefs.setCEPDataExpirationTime(connected.app, TimeCorrectInfo.getDeviceCurrentTimeMillis() + 86400000L);
        final List<Boolean> results = new ArrayList<>();
        // On the first write the watch asks for ephemeris data, so the three bytes travel in
        // category 24.
        new WatchDataWriter(connected.service, connected.client, results::add).writeWatchData(WatchDataManager.WatchDataType.CEP);
        ConnectedStandInWatch.runUntil(() -> !results.isEmpty());
        assertEquals(List.of(true), results);
        // the watch asked for ephemeris data and took the 3 bytes in category 24
        assertArrayEquals(new byte[]{0x0A, 0x0B, 0x0C}, connected.watch.getReceivedData(24));
        // the watch holds the CEP data now, so its condition asks for no ephemeris data: nothing to write
        new WatchDataWriter(connected.service, connected.client, results::add).writeWatchData(WatchDataManager.WatchDataType.CEP);
        // The second writer must still report true, and waiting for a list size of 2 shows it
        // called back once.
        ConnectedStandInWatch.runUntil(() -> results.size() == 2);
        assertEquals(List.of(true, true), results);
    }

    @Test
    public void sendsARouteToTheWatchInItsGroup() throws InterruptedException {
        final ConnectedStandInWatch connected = ConnectedStandInWatch.connect("D0:0D:00:00:00:09", "CASIO GPR-B1000");
        final List<Boolean> results = new ArrayList<>();
        // The first array is the header and the second the course, checked below in categories 21
        // and 22.
        new WatchDataWriter(connected.service, connected.client, results::add).writeCourseData(new byte[]{1, 2, 3, 4}, new byte[]{5, 6, 7, 8, 9});
        ConnectedStandInWatch.runUntil(() -> !results.isEmpty());
        assertEquals(List.of(true), results);
        // the course (22) and its header (21) went over the convoy inside the group (18)
        assertArrayEquals(new byte[]{5, 6, 7, 8, 9}, connected.watch.getReceivedData(22));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, connected.watch.getReceivedData(21));
    }
}
