package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.DSTCityInfo.DSTSetting;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult;
import com.dradania.standin.watch.StandInWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The connection job of the watch core against the stand-in watch: the configuration sequence ends
 * connected with the time written and the DST data transferred, a setting goes to the watch and
 * comes back, and a batched read answers each numbered record.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectWatchJobTest {
    /** A model that needs a bond (LLE) bonds first and connects once the bond is made. */
    @Test
    public void aWatchThatNeedsABondBondsThenConnects() throws InterruptedException {
        final ConnectedStandInWatch connected = ConnectedStandInWatch.connect("D0:0D:00:00:00:06", "CASIO GPR-H1000");
        assertEquals(ConnectWatchClient.ConnectionState.CONNECTED, connected.client.getConnectionState());
        assertEquals(BluetoothDevice.BOND_BONDED, connected.watch.getDevice().getBondState());
    }

    @Test
    public void connectsWritesTheTimeAndReadsAndWritesSettings() throws InterruptedException {
        final ConnectedStandInWatch connected = ConnectedStandInWatch.connect("D0:0D:00:00:00:02", "CASIO GW-B5600");
        final StandInWatch watch = connected.watch;
        final ConnectWatchClient client = connected.client;

        assertEquals(ConnectWatchClient.ConnectionState.CONNECTED, client.getConnectionState());
        final byte[] currentTime = watch.getValue(GattUuid.CASIO_CURRENT_TIME_SERVICE, GattUuid.CURRENT_TIME);
        assertNotNull(currentTime);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), (currentTime[0] & 0xFF) | ((currentTime[1] & 0xFF) << 8));
        // the DST data went over the convoy transfer on the way (Data Request SP category 11)
        assertNotNull(watch.getReceivedData(11));

        final RemoteCasioWatchFeaturesService features = client.getCasioWatchFeaturesService();
        final List<String> events = new ArrayList<>();
        features.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteSettingForALM(int aStatus) {
                events.add("write " + aStatus);
                features.readCasioSettingForALM();
            }

            @Override
            public void onReadSettingForALM(int aStatus, byte[] aValue) {
                events.add("read " + aStatus + " " + Arrays.toString(aValue));
            }

            @Override
            public void onReadCityName(int aStatus, byte[] aValue) {
                events.add("city " + aValue[0]);
            }
        });
        final byte[] alarms = {0x11, 0x22, 0x33};
        features.writeCasioSettingForALM(alarms);
        ConnectedStandInWatch.runUntil(() -> events.size() == 2);
        assertEquals(List.of("write 0", "read 0 [17, 34, 51]"), events);
        assertArrayEquals(alarms, client.getRemoteValueCache().get(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_SETTING_FOR_ALM));

        events.clear();
        client.getCasioMultipleAllFeaturesServer().readRequest(new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
                .add((byte) 31, (byte) 2)
                .add((byte) 31, (byte) 1));
        ConnectedStandInWatch.runUntil(() -> events.size() == 2);
        assertEquals(List.of("city 2", "city 1"), events);
        assertEquals(2, client.getRemoteValueCache().getCityNameValue((byte) 2)[0]);
    }

    /** A watch that connects in its not-part-time mode (kind of connection 9) gets the phone's advertise parameters. */
    @Test
    public void aNotPartTimeConnectionWritesTheAdvertiseParameters() throws InterruptedException {
        final ConnectedStandInWatch connected = ConnectedStandInWatch.inRange("D0:0D:00:00:00:0D", "CASIO DW-GH5600");
        CasioLibPrefs.setUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval(connected.app, true);
        CasioLibPrefs.setAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval(connected.app, 800);
        connected.watch.notifyFeature(2, new byte[]{9});
        connected.connect();
        assertArrayEquals(new byte[]{0x20, 0x03}, Arrays.copyOf(connected.watch.getRecord(70), 2));
    }

    /** The user's disconnect: the watch drops the link when asked; asked to reconnect, the phone connects again once it sees it. */
    @Test
    public void disconnectsWhenTheUserAsksAndReconnects() throws InterruptedException {
        final ConnectedStandInWatch connected = ConnectedStandInWatch.connect("D0:0D:00:00:00:07", "CASIO DW-B5600");
        connected.service.setScanConnectorMode(ScanConnectorBase.Mode.SCAN); // scanning for new watches: none is reconnected
        // past the first 8 s after the connect request, in which a lost link is retried at once
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        connected.client.disconnectCompatible();
        ConnectedStandInWatch.runUntil(() -> connected.client.getConnectionState() == ConnectWatchClient.ConnectionState.DISCONNECTED);
        assertEquals(ConnectWatchClient.ConnectionState.DISCONNECTED, connected.client.getConnectionState());
        connected.service.setScanConnectorReconnectMode(connected.watch.getDevice());
        // the new connection has a client of its own
        ConnectedStandInWatch.runUntil(() -> connected.service.getConnectWatchClient(connected.watch.getDevice()).getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED);
        assertEquals(ConnectWatchClient.ConnectionState.CONNECTED, connected.service.getConnectWatchClient(connected.watch.getDevice()).getConnectionState());
    }

    /** A forced time adjustment while connected: the phone is ready, the watch says write now, and the time is written. */
    @Test
    public void writesTheTimeWhileConnectedWhenTheWatchAsks() throws InterruptedException {
        final ConnectedStandInWatch connected = ConnectedStandInWatch.connect("D0:0D:00:00:00:08", "CASIO DW-GH5600");
        final TimeAdjustmentServerForAlwaysConnect server = connected.client.getTimeAdjustmentServerForAlwaysConnect();
        final List<String> results = new ArrayList<>();
        server.addOnUpdateTimeListener(new TimeAdjustmentServerForAlwaysConnect.IOnUpdateTimeListener() {
            @Override public void onUpdateTime(boolean start, UpdateTimeResult result) { results.add(start + " " + result); }
            @Override public void onModifiedWatchStatus(boolean isModifiedBt, boolean isModifiedHtCityDst) { }
            @Override public void onReadWatchConditionAfterUpdateTime() { }
        });
        server.runUpdateTimeForced();
        ConnectedStandInWatch.runUntil(() -> results.size() == 2);
        assertEquals(List.of("true SUCCESS", "false SUCCESS"), results);
    }

    /** A five-city write to a watch read in multiple mode comes to an end, and the next city write runs after it. */
    @Test
    public void aFiveCityWriteInMultipleModeEndsAndTheNextCityWriteRuns() throws InterruptedException {
        final ConnectedStandInWatch connected = ConnectedStandInWatch.connect("D0:0D:00:00:00:09", "CASIO GMW-B5000");
        final CityInfo city = CasioLib.getInstance().getAirData().getDstInfo().getCityInfoList().get(0);
        final CityReaderWriter.WT5CityInfo cities = new CityReaderWriter.WT5CityInfo();
        cities.mCityInfo1 = city;
        final List<Boolean> results = new ArrayList<>();
        CityReaderWriter.writeWTCity(connected.service, connected.client, results::add, cities);
        ConnectedStandInWatch.runUntil(() -> results.size() == 1);
        CityReaderWriter.writeWTCity(connected.service, connected.client, results::add, city, DSTSetting.AUTO);
        ConnectedStandInWatch.runUntil(() -> results.size() == 2);
        assertEquals(Boolean.TRUE, results.get(1));
    }

    /** A home/world swap in multiple mode on a watch with location data swaps the location data too. */
    @Test
    public void aHomeWorldSwapInMultipleModeSwapsTheLocationData() throws InterruptedException {
        final ConnectedStandInWatch connected = ConnectedStandInWatch.connect("D0:0D:00:00:00:0B", "CASIO GWF-300");
        final byte[] world = new byte[20];
        world[0] = 1;
        world[1] = 0x22;
        final byte[] home = new byte[20];
        home[1] = 0x11;
        connected.watch.notifyFeature(36, world);
        connected.watch.notifyFeature(36, home);
        final List<Boolean> results = new ArrayList<>();
        CityReaderWriter.writeReplaceHTWT(connected.service, connected.client, results::add);
        ConnectedStandInWatch.runUntil(() -> results.size() == 1);
        // the home location now fills the world time slot (written last)
        assertArrayEquals(new byte[]{1, 0x11}, Arrays.copyOf(connected.watch.getRecord(36), 2));
    }

    /** A watch whose home and world cities sit in one DST value (read one at a time) gets its home city's name on connect. */
    @Test
    public void aOneValueDstWatchGetsItsHomeCityNameOnConnect() throws InterruptedException {
        final ConnectedStandInWatch connected = ConnectedStandInWatch.inRange("D0:0D:00:00:31:01", "CASIO GWF-300");
        CasioLibPrefs.setForceDisableHTWTMultipleMode(connected.app, true);
        connected.connect();
        final List<byte[]> names = new ArrayList<>();
        connected.client.getCasioWatchFeaturesService().addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadCityName(int aStatus, byte[] aValue) {
                names.add(aValue);
            }
        });
        connected.client.getCasioWatchFeaturesService().readCasioCityName((byte) 0);
        ConnectedStandInWatch.runUntil(() -> names.size() == 1);
        assertNotEquals(0, names.get(0)[1]);
    }

    /** Swapping home and world time on a watch whose two cities sit in one DST value swaps the cities and their DST states, home time staying watch 0. */
    @Test
    public void swappingHomeAndWorldTimeInOneDstValueSwapsTheCities() throws InterruptedException {
        final ConnectedStandInWatch connected = ConnectedStandInWatch.inRange("D0:0D:00:00:31:02", "CASIO GWF-300");
        CasioLibPrefs.setForceDisableHTWTMultipleMode(connected.app, true);
        connected.connect();
        final byte[] before = connected.watch.getRecord(29);
        final List<Boolean> results = new ArrayList<>();
        CityReaderWriter.writeReplaceHTWT(connected.service, connected.client, results::add);
        ConnectedStandInWatch.runUntil(() -> results.size() == 1);
        final byte[] after = connected.watch.getRecord(29);
        assertArrayEquals(new byte[]{0, 1, before[3], before[2], before[6], before[7], before[4], before[5]}, Arrays.copyOf(after, 8));
    }

    /** A timer set again under its type before it fired runs the new task in place of the old one. */
    @Test
    public void aTimerSetAgainBeforeItFiredRunsTheNewTask() throws InterruptedException {
        final GattClientService service = ConnectedStandInWatch.connect("D0:0D:00:00:00:0A", "CASIO GW-B5600").service;
        final List<String> ran = new CopyOnWriteArrayList<>();
        service.schedule("private/test_timer", () -> ran.add("first"), 1000L);
        service.schedule("private/test_timer", () -> ran.add("second"), 1000L);
        ConnectedStandInWatch.runUntil(() -> !service.hasTask("private/test_timer") && !ran.isEmpty());
        assertEquals(List.of("second"), ran);
    }
}
