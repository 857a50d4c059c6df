/*
 * Connects a watch's immediate-alert service to the library's find-me. The create method returns
 * null when the watch lacks the service. Otherwise the constructor registers a listener, which
 * stays active until close. Each alert-level change is re-posted to the given handler. On that
 * handler a missing or NO_ALERT level hides the find-me, and any other level shows it as an alarm
 * only for HIGH_ALERT.
 */
package com.dradania.casiolib.phonefinder;

import android.os.Handler;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.RemoteCasioImmediateAlertService;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.Log;

/**
 * Finds the phone for a watch: the alert level the watch notifies starts (mild or high, high
 * ringing as an alarm) or stops (no alert) the find-me of CasioLib.
 */
public final class PhoneFinderServer implements ICasioLibServer {

    private final ConnectWatchClient mConnectWatchClient;
    private final RemoteCasioImmediateAlertService mService;
    private final Handler mHandler;
    /**
     * Kept in a field so close can remove the same instance that the constructor added.
     */
    private final RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener mListener =
        new RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener() {
            // The result of the notification-descriptor write is not acted on here.
            @Override
            public void onWriteAlertLevelCcc(int aStatus, boolean aResponse) {
            }

            @Override
            public void onChangedAlertLevel(final BleConstants.AlertLevel aAlertLevel) {
                // Moves the work onto mHandler's thread rather than the thread the service calls
                // back on.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onAlertLevel(aAlertLevel);
                    }
                });
            }
        };

    /** @return the server, or null when the watch has no alert service */
    public static PhoneFinderServer create(ConnectWatchClient aConnectWatchClient, Handler aHandler) {
        RemoteCasioImmediateAlertService service = aConnectWatchClient.getCasioImmediateAlertService();
        // Callers must expect null here for watches without the alert service.
        if (service == null) {
            return null;
        }
        return new PhoneFinderServer(aConnectWatchClient, service, aHandler);
    }

    private PhoneFinderServer(ConnectWatchClient aConnectWatchClient, RemoteCasioImmediateAlertService aService,
                              Handler aHandler) {
        mConnectWatchClient = aConnectWatchClient;
        mService = aService;
        mHandler = aHandler;
        // Registration happens in the constructor, so notifications can arrive as soon as create
        // returns.
        mService.addListener(mListener);
    }

    private void onAlertLevel(BleConstants.AlertLevel aAlertLevel) {
        Log.d(Log.Tag.BLUETOOTH, "PhoneFinderServer alertLevel=" + aAlertLevel + ", device=" + mConnectWatchClient.getDevice());
        // A null level is treated as no alert, so an unreadable level stops the ringing rather
        // than starting it.
        if (aAlertLevel == null || aAlertLevel == BleConstants.AlertLevel.NO_ALERT) {
            CasioLib.getInstance().hideFindMe();
        } else {
            // Every level other than HIGH_ALERT passes false here.
            CasioLib.getInstance().showFindMe(aAlertLevel == BleConstants.AlertLevel.HIGH_ALERT);
        }
    }

    @Override
    public void close() {
        // Stops further notifications; a level already posted to mHandler still runs.
        mService.removeListener(mListener);
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType aConnectType, int aKindsOfConnection) {
    }
}
