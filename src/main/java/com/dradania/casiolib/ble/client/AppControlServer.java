/*
 * Turns registration intents from other apps into stored app-control records. A caller starts the
 * service with the action built by getActionRegisterAppControl. The intent's extras are read on
 * the calling thread into an AppControlInfo. The database insert-or-update is posted to the shared
 * Handler, so it runs later on that handler's thread, and the receive method returns before
 * anything is stored.
 */
package com.dradania.casiolib.ble.client;

import android.content.Intent;
import android.os.Handler;

import com.dradania.casiolib.application.AppControlInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.Log;

/**
 * ウォッチから操作するアプリの登録を受けるサーバー。
 * 他のアプリは {@link #getActionRegisterAppControl} のアクションで GattClientService を起動し、
 * パッケージ名とアプリ名を渡して登録する。
 */
public class AppControlServer implements ICasioLibServer {
    private static final String ACTION_REGISTER_APP_CONTROL_SUFFIX = ".action.REGISTER_APP_CONTROL";
    public static final String EXTRA_PACKAGE_NAME = "package_name";
    public static final String EXTRA_APP_NAME = "app_name";
    public static final String EXTRA_OWNER = "owner";

    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    private final BluetoothGattWrapper mBluetoothGatt;
    private final Handler mHandler;

    public AppControlServer(GattClientService aGattClientService, ConnectWatchClient aConnectWatchClient,
                            BluetoothGattWrapper aBluetoothGatt, Handler aHandler) {
        mGattClientService = aGattClientService;
        mConnectWatchClient = aConnectWatchClient;
        mBluetoothGatt = aBluetoothGatt;
        mHandler = aHandler;
    }

    /**
     * The action is the service's own package name plus the fixed suffix, so package name
     * com.example.app gives com.example.app.action.REGISTER_APP_CONTROL; a sender must build the
     * action string the same way.
     */
    public static String getActionRegisterAppControl(GattClientService aService) {
        return aService.getPackageName() + ACTION_REGISTER_APP_CONTROL_SUFFIX;
    }

    /** 登録の要求を受けたアプリを DB に記録する(アプリ名が無い要求は無視する) */
    public void onReceiveActionRegisterAppControl(final Intent aIntent) {
        final String appName = aIntent.getStringExtra(EXTRA_APP_NAME);
        if (appName == null) {
            Log.w(Log.Tag.BLUETOOTH, "AppControlServer register request without app name.");
            return;
        }
        final AppControlInfo info = new AppControlInfo();
        // Only the app name is checked: a missing package name is stored as null, and a missing
        // owner extra defaults to 0.
        info.setPackageName(aIntent.getStringExtra(EXTRA_PACKAGE_NAME));
        info.setAppName(appName);
        info.setOwner(aIntent.getIntExtra(EXTRA_OWNER, 0));
        // info and appName are final locals captured by the posted Runnable; the insert result is
        // only logged and never reaches the sender.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final boolean result = CasioLib.getInstance().getDBHelper().insertOrUpdateAppControlInfo(info);
                Log.d(Log.Tag.BLUETOOTH, "AppControlServer registered app=" + appName + ", result=" + result
                        + ", device=" + mConnectWatchClient.getDevice());
            }
        });
    }

    @Override
    public void close() {
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType aConnectType, int aKindsOfConnection) {
    }
}
