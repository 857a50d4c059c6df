package com.dradania.casiolib.phonefinder;

import static org.junit.Assert.assertEquals;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.ConnectedStandInWatch;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Finding the phone: the alert level a connected watch notifies starts and stops find-me. */
@RunWith(RobolectricTestRunner.class)
public class PhoneFinderJobTest {

    @Test
    public void alertLevelOfTheWatchStartsAndStopsFindMe() throws InterruptedException {
        final ConnectedStandInWatch connected = ConnectedStandInWatch.inRange("D0:0D:00:00:00:02", "CASIO GW-B5600");
        final List<Boolean> states = new ArrayList<>();
        CasioLib.getInstance().getFindMeHandler().addListener(states::add);
        final ConnectWatchClient client = connected.connect().client;

        // The watch's alert level, as its notification reaches the alert service.
        client.getCasioImmediateAlertService().onCharacteristicChanged(GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
                GattUuid.ALERT_LEVEL, new byte[]{2});
        ConnectedStandInWatch.runUntil(() -> states.size() == 1);
        client.getCasioImmediateAlertService().onCharacteristicChanged(GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
                GattUuid.ALERT_LEVEL, new byte[]{0});
        ConnectedStandInWatch.runUntil(() -> states.size() == 2);
        assertEquals(List.of(true, false), states);
    }
}
