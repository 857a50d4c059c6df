package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleConfigurationHandlersTest {

    @Test
    public void qw5657ModelRunsItsConnectionSequenceUpToTheTimeWrite() throws Exception {
        ConnectedStandInWatch connected = ConnectedStandInWatch.connect("D0:0D:00:00:00:02", "CASIO GST-B400");

        assertNotNull(connected.client);
        assertEquals(ConnectWatchClient.ConnectionState.CONNECTED, connected.client.getConnectionState());
        // Only a value under the current-time characteristic proves the time write ran; the
        // connected state alone would not.
        assertNotNull(connected.watch.getValue(GattUuid.CASIO_CURRENT_TIME_SERVICE, GattUuid.CURRENT_TIME));
    }
}
