package com.dradania.casiolib.phonefinder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.ConnectedStandInWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Finding the phone: a paired watch connects to find it, and its alert level starts and stops find-me. */
@RunWith(RobolectricTestRunner.class)
public class PhoneFinderJobTest {

    @Test
    public void alertLevelOfTheWatchStartsAndStopsFindMe() throws InterruptedException {
        final ConnectedStandInWatch connected = ConnectedStandInWatch.connect("D0:0D:00:00:00:02", "CASIO SHB-100");
        final ConnectWatchClient client = connected.client;
        final List<Boolean> states = new ArrayList<>();
        CasioLib.getInstance().getFindMeHandler().addListener(states::add);
        // The watch's find-phone connection (kind of connection 2): the configuration enables its alert level.
        connected.watch.notifyFeature(2, new byte[]{2});
        // past the first 8 s after the connect request, in which a lost link is retried at once
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        connected.watch.disconnect();
        ConnectedStandInWatch.runUntil(() -> client.getConnectionState() == ConnectWatchClient.ConnectionState.DISCONNECTED);
        connected.service.connect(connected.watch.getDevice());
        ConnectedStandInWatch.runUntil(() -> connected.service.getConnectWatchClient(connected.watch.getDevice()).getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED);
        connected.watch.alert(2);
        ConnectedStandInWatch.runUntil(() -> states.size() == 1);
        connected.watch.alert(0);
        ConnectedStandInWatch.runUntil(() -> states.size() == 2);
        assertEquals(List.of(true, false), states);
    }
}
