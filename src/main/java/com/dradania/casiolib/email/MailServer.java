package com.dradania.casiolib.email;

import android.os.Handler;

import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.Log;

/**
 * The incoming-mail server of a watch. The library has no mail client (GattClientService answers
 * a manual mail check as unsupported), so it only reports the user's settings when the watch is
 * configured.
 */
public class MailServer implements ICasioLibServer {

    private final GattClientService mService;
    private final ConnectWatchClient mConnectWatchClient;
    private final boolean mNotPartTimeLink;
    private final boolean mTriggerEmailCheckFromWatch;

    public MailServer(GattClientService aService, ConnectWatchClient aConnectWatchClient, boolean aNotPartTimeLink,
                      boolean aTriggerEmailCheckFromWatch, Handler aHandler) {
        mService = aService;
        mConnectWatchClient = aConnectWatchClient;
        mNotPartTimeLink = aNotPartTimeLink;
        mTriggerEmailCheckFromWatch = aTriggerEmailCheckFromWatch;
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType aConnectType, int aKindsOfConnection) {
        Log.d(Log.Tag.BLUETOOTH, "MailServer device=" + mConnectWatchClient.getDevice()
            + ", notPartTimeLink=" + mNotPartTimeLink + ", triggerFromWatch=" + mTriggerEmailCheckFromWatch
            + ", alert=" + CasioLibPrefs.isEnabledIncomingMailAlertNotification(mService)
            + ", filterContacts=" + CasioLibPrefs.isEnabledMailFilteringContacts(mService));
    }

    @Override
    public void close() {
        // Nothing is registered, so nothing is released.
    }
}
