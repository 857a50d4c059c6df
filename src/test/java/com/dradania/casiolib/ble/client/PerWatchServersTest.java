package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.dradania.casiolib.R;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.common.OnExtraBleEventListenerBase;
import com.dradania.casiolib.location.RunModeLocationServer;
import com.dradania.casiolib.notification.CasioLibNotificationListenerService;
import com.dradania.casiolib.synchronousbuzzer.SynchronousBuzzerServer;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.standin.watch.StandInWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The servers that ConnectWatchClient creates for a connected watch, driven by the stand-in watch. */
@RunWith(RobolectricTestRunner.class)
public class PerWatchServersTest {

    @Test
    public void buzzerOfTheWatchSoundsOnThePhoneUntilTheAppStopsIt() throws InterruptedException {
        final ConnectedStandInWatch connected = ConnectedStandInWatch.connect("D0:0D:00:00:00:21", "CASIO GW-B5600");
        shadowOf(connected.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Record 71 on the watch is a type byte followed by a state byte. Enabling type 1 here
        // matches the {1, 1} notified below, and after the stop the record reads {1, 0}.
        CasioLibPrefs.setSynchronousBuzzerEnabled(connected.app, (byte) 1, true);
        // MediaInfo(3000, 0) gives every data source a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0)); // the phone's player takes any sound
        // Collects each start or stop that the service reports, in the order it arrives.
        final List<Boolean> states = new ArrayList<>();
        connected.service.addOnExtraBleEventListener(new OnExtraBleEventListenerBase() {
            @Override
            public void onSynchronousBuzzerStateChanged(BluetoothDevice aDevice, boolean aStart, byte aType) {
                states.add(aStart);
            }
        });
        connected.watch.notifyFeature(71, new byte[]{1, 1}); // the alarm (type 1) starts sounding on the watch
        // Waiting on the listener rather than on the server makes sure the start has been reported
        // before isPlayingSound and the notification are checked.
        ConnectedStandInWatch.runUntil(() -> states.size() == 1);
        final SynchronousBuzzerServer server = connected.client.getSynchronousBuzzerServer();
        assertTrue(server.isPlayingSound((byte) 1));
        // Takes the notification posted under id 7 from the shadow NotificationManager. Its text
        // must equal the library's alarm string.
        final Notification shown = shadowOf(connected.app.getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals(connected.app.getString(R.string.lib_synchronous_buzzer_play_alarm),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The stop comes from the phone side. The wait then watches byte 1 of record 71 until it
        // drops to 0, which shows the stop reached the watch.
        server.requestStopAtApp((byte) 1);
        ConnectedStandInWatch.runUntil(() -> connected.watch.getRecord(71)[1] == 0);
        // Exactly one start and then one stop: a repeated start or a missing stop would fail here.
        assertEquals(List.of(true, false), states);
        assertFalse(server.isPlayingSound((byte) 1));
        assertArrayEquals(new byte[]{1, 0}, connected.watch.getRecord(71)); // the watch is told to stop too
    }

    @Test
    public void ringingCallGoesToTheWatchAndIsDeletedWhenItEnds() throws InterruptedException {
        // Uses inRange instead of connect so that the two feature values below are already present
        // when the connection reads them.
        final ConnectedStandInWatch connected = ConnectedStandInWatch.inRange("D0:0D:00:00:00:22", "CASIO GBA-900");
        connected.watch.notifyFeature(2, new byte[]{9}); // BLE features: the kind of connection the watch makes
        // its notification manager: notifications on, at most 32 bytes of app name and title, 64 of message
        connected.watch.notifyFeature(56, new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 32, 32, 64});
        // The permission and the telephony filter are both set before connecting and before the
        // listener service exists.
        shadowOf(connected.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        CasioLibPrefs.setNotificationFilterTelephonyOn(connected.app, true);
        connected.connect();
        // The listeners are added only after the notification manager server reports notifications
        // enabled, so everything they capture comes from the call.
        ConnectedStandInWatch.runUntil(() -> connected.client.getNotificationManagerServer().isEnableNotification());
        // each part written to the watch's Notification record, as the watch receives it (inverted)
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        // On each write to record 57, the watch's copy is appended with every byte inverted back.
        // The stream therefore accumulates all parts in order. ~b is an int, and write keeps only
        // its low eight bits.
        connected.client.getCasioWatchFeaturesService().addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteNotification(int aStatus) {
                for (byte b : connected.watch.getRecord(57)) {
                    written.write(~b);
                }
            }
        });
        final List<Boolean> sent = new ArrayList<>();
        // Each onNotificationChanged callback counts as one notification update fully sent.
        connected.service.addOnExtraBleEventListener(new OnExtraBleEventListenerBase() {
            @Override
            public void onNotificationChanged() {
                sent.add(true);
            }
        });
        // The built listener service is not kept. It only has to exist when the call state
        // changes.
        Robolectric.buildService(CasioLibNotificationListenerService.class).create();
        final TelephonyManager telephony = connected.app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "0312345678");
        // ISO-8859-1 maps each byte to exactly one char, so contains finds the number whatever
        // bytes surround it.
        ConnectedStandInWatch.runUntil(() -> new String(written.toByteArray(), StandardCharsets.ISO_8859_1).contains("0312345678"));
        // Takes the update count once the number is visible, then waits for one more callback, so
        // that added holds the whole record and not only the part with the number.
        final int updates = sent.size();
        ConnectedStandInWatch.runUntil(() -> sent.size() > updates); // the rest of the call's record went too
        final byte[] added = written.toByteArray();
        assertTrue(new String(added, StandardCharsets.ISO_8859_1).contains("0312345678")); // no contact: the number is the title
        // Empties the stream so that only the delete record is collected next.
        written.reset();

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        // Seven bytes are awaited, which is more than the four id bytes plus the action byte
        // compared below.
        ConnectedStandInWatch.runUntil(() -> written.size() >= 7);
        final byte[] deleted = written.toByteArray();
        // The layout relied on here puts the notification id in bytes 0 to 3 and the action in
        // byte 4, so the delete record must repeat the id used by the add record.
        assertArrayEquals(Arrays.copyOf(added, 4), Arrays.copyOf(deleted, 4)); // the same notification id
        assertEquals(0, added[4]); // added
        assertEquals(2, deleted[4]); // deleted
    }

    @Test
    public void notificationReachesTheOtherWatchWhileOneIsInLle() throws InterruptedException {
        final ConnectedStandInWatch connected = ConnectedStandInWatch.inRange("D0:0D:00:00:00:26", "CASIO GBA-900"); // an address no other test stores
        connected.watch.notifyFeature(2, new byte[]{9});
        connected.watch.notifyFeature(56, new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 32, 32, 64});
        // The all-apps filter lets an ordinary app's notification through, where the previous test
        // used the telephony filter.
        CasioLibPrefs.setNotificationFilterAllAppsOn(connected.app, true);
        connected.connect();
        // The second watch is seeded with the same feature values before it is connected through
        // the same service.
        final StandInWatch second = StandInWatch.putInRange(connected.app, "D0:0D:00:00:00:25", "CASIO GBA-900");
        second.notifyFeature(2, new byte[]{9});
        second.notifyFeature(56, new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 32, 32, 64});
        connected.service.connect(second.getDevice());
        final ConnectWatchClient secondClient = connected.service.getConnectWatchClient(second.getDevice());
        // All three conditions must hold together, so both links are up and both notification
        // managers are enabled before one watch is marked.
        ConnectedStandInWatch.runUntil(() -> secondClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED
                && connected.client.getNotificationManagerServer().isEnableNotification()
                && secondClient.getNotificationManagerServer().isEnableNotification());
        // The list order is not assumed. Whichever client comes first is put in LLE, and the other
        // client becomes the expected receiver.
        final List<ConnectWatchClient> clients = connected.service.getConnectWatchClientList();
        clients.get(0).setPendingNotification(ConnectWatchClient.PendingNotificationType.DISABLE_DURING_LLE); // the first watch is in LLE
        final ConnectWatchClient otherClient = clients.get(1);
        final StandInWatch other = otherClient == secondClient ? second : connected.watch;
        final ByteArrayOutputStream written = new ByteArrayOutputStream(); // as the other watch receives it (inverted)
        otherClient.getCasioWatchFeaturesService().addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteNotification(int aStatus) {
                for (byte b : other.getRecord(57)) {
                    written.write(~b);
                }
            }
        });

        final CasioLibNotificationListenerService listener = Robolectric.buildService(CasioLibNotificationListenerService.class).create().get();
        // The notification is added to the shadow's active list first, so that
        // getActiveNotifications yields a real StatusBarNotification to pass to
        // onNotificationPosted.
        shadowOf(listener).addActiveNotification("com.example.news", 1,
                new Notification.Builder(connected.app, "news").setContentTitle("Headline").build());
        listener.onNotificationPosted(listener.getActiveNotifications()[0]);
        // Passes once the title reaches the watch that is not in LLE. Nothing is checked on the
        // watch in LLE.
        ConnectedStandInWatch.runUntil(() -> new String(written.toByteArray(), StandardCharsets.ISO_8859_1).contains("Headline"));
    }

    @Test
    public void appControlRegistrationIsStored() throws InterruptedException {
        final ConnectedStandInWatch connected = ConnectedStandInWatch.connect("D0:0D:00:00:00:23", "CASIO GW-B5600");
        // The intent is addressed to the library's own package. resolveService must then find
        // GattClientService marked exported.
        final Intent register = new Intent(AppControlServer.getActionRegisterAppControl(connected.service))
                .setPackage(connected.app.getPackageName()) // another app's intent: the manifest names the service
                .putExtra(AppControlServer.EXTRA_PACKAGE_NAME, "com.example.music")
                .putExtra(AppControlServer.EXTRA_OWNER, 1);
        final ServiceInfo target = connected.app.getPackageManager().resolveService(register, 0).serviceInfo;
        assertEquals(GattClientService.class.getName(), target.name);
        assertTrue(target.exported);
        // new Intent(register) copies the intent before the putExtra on the next line changes
        // register itself. The copy carries no app name and uses start id 1, while the completed
        // intent uses start id 2.
        connected.service.onStartCommand(new Intent(register), 0, 1); // no app name: ignored
        connected.service.onStartCommand(register.putExtra(AppControlServer.EXTRA_APP_NAME, "Music"), 0, 2);
        // Waits on the database instead of assuming that onStartCommand stored the row before it
        // returned. A count of 1 then shows the nameless intent added no row.
        ConnectedStandInWatch.runUntil(() -> CasioLib.getInstance().getDBHelper().getAppControlInfo("Music") != null);
        assertEquals(1, CasioLib.getInstance().getDBHelper().getAppControlInfoList().size());
        assertEquals("com.example.music", CasioLib.getInstance().getDBHelper().getAppControlInfo("Music").getPackageName());
        assertEquals(1, CasioLib.getInstance().getDBHelper().getAppControlInfo("Music").getOwner());
    }

    @Test
    public void runModeStartOfTheWatchIsAnsweredByTheGpsState() throws InterruptedException {
        final ConnectedStandInWatch connected = ConnectedStandInWatch.connect("D0:0D:00:00:00:24", "CASIO GW-B5600");
        final List<RunModeLocationServer.State> states = new ArrayList<>();
        // Collects every state the run-mode location server reports for this watch.
        connected.service.addWatchDataUserInterface(new GattClientService.WatchDataUserInterfaceBase() {
            @Override
            public void onRunModeLocationServerStateUpdated(BluetoothDevice aDevice, RunModeLocationServer.State aState) {
                states.add(aState);
            }
        });
        final LocationManager location = connected.app.getSystemService(LocationManager.class);
        // With GPS off, the watch's start request must be answered with the cannot-start code.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Five zero bytes on feature 64 form the start request. The phone's answer lands in byte
        // 0, so the wait ends when that byte becomes non-zero.
        connected.watch.notifyFeature(64, new byte[]{0, 0, 0, 0, 0}); // start
        ConnectedStandInWatch.runUntil(() -> connected.watch.getRecord(64)[0] != 0);
        assertEquals(4, connected.watch.getRecord(64)[0]); // cannot start

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The same request is sent again, this time with GPS enabled.
        connected.watch.notifyFeature(64, new byte[]{0, 0, 0, 0, 0});
        ConnectedStandInWatch.runUntil(() -> connected.watch.getRecord(64)[0] != 0);
        assertEquals(3, connected.watch.getRecord(64)[0]); // started
        // The UI listener sees both answers in request order.
        assertEquals(List.of(RunModeLocationServer.State.CANNOT_STARTED, RunModeLocationServer.State.STARTED), states);
    }
}
