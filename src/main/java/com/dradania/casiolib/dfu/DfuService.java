/*
 * Runs the Nordic DFU library's service started by DfuAdapter.start; notifications open
 * DfuNotificationActivity, onCreate creates the notification channel, and debug mode is on.
 */
package com.dradania.casiolib.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuServiceInitiator;

public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DfuNotificationActivity.class;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DfuServiceInitiator.createDfuNotificationChannel(this);
    }

    @Override
    protected boolean isDebug() {
        return true;
    }
}
