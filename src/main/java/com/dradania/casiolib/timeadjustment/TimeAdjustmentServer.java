/*
 * Rewrites a connected watch's clock when the phone's time or time zone changes.
 * onFinishedConfiguration registers one broadcast receiver on the service context for both
 * actions. Each broadcast runs onTimeChanged, which acts only while the watch is connected and its
 * current-time service exists. A zone change writes the local time information and then the
 * current time, while a plain time change writes only the current time. close unregisters the
 * receiver and clears the field.
 */
package com.dradania.casiolib.timeadjustment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioCurrentTimeService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.Log;

/**
 * Keeps the time of a watch that stays connected (not a part-time link): when the phone's time
 * or time zone is changed while connected, the current time (and for a zone change the local
 * time information) is written to the watch again.
 */
public class TimeAdjustmentServer implements ICasioLibServer {

    /** The request id the current-time writes of the configuration use. */
    private static final int REQUEST_ID = 2;

    /**
     * The same context registers and unregisters the receiver; unregistering through another
     * context would not find it.
     */
    private final GattClientService mService;
    private final ConnectWatchClient mConnectWatchClient;
    /**
     * Non-null exactly while the receiver is registered.
     */
    private BroadcastReceiver mReceiver;

    public TimeAdjustmentServer(GattClientService aService, ConnectWatchClient aConnectWatchClient) {
        mService = aService;
        mConnectWatchClient = aConnectWatchClient;
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType aConnectType, int aKindsOfConnection) {
        // A repeated configuration keeps the existing receiver; registering another would write to
        // the watch twice per change.
        if (mReceiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter holds only two actions, so anything not a zone change is
                // ACTION_TIME_CHANGED.
                onTimeChanged(Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction()));
            }
        };
        // Registration goes through ContextCompat because newer Android versions require an
        // explicit exported or not-exported flag.
        ContextCompat.registerReceiver(mService, mReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    private void onTimeChanged(boolean aTimeZoneChanged) {
        // The receiver stays registered across disconnects until close, so broadcasts while
        // disconnected are ignored here.
        if (mConnectWatchClient.getConnectionState() != ConnectWatchClient.ConnectionState.CONNECTED) {
            return;
        }
        RemoteCasioCurrentTimeService service = mConnectWatchClient.getCasioCurrentTimeService();
        Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServer onTimeChanged timeZone=" + aTimeZoneChanged + ", service=" + service);
        if (service == null) {
            return;
        }
        if (aTimeZoneChanged) {
            // On a zone change the zone data goes first, then the time with the zone-change
            // reason, in that fixed order.
            service.writeLocalTimeInformation();
            service.writeCurrentTime(RemoteCasioCurrentTimeService.ADJUST_REASON_CHANGE_OF_TIMEZONE, REQUEST_ID);
        } else {
            service.writeCurrentTime(RemoteCasioCurrentTimeService.ADJUST_REASON_MANUAL_TIME_UPDATE, REQUEST_ID);
        }
    }

    @Override
    public void close() {
        // Safe to call without a prior configuration, and clearing the field lets a later
        // configuration register again.
        if (mReceiver != null) {
            mService.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
}
