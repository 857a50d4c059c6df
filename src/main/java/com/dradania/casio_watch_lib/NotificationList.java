/*
 * Exposes the notification records kept by NotificationDataForPreAlpha to Flutter. receiveMethod
 * either clears the records or returns them as a list of maps, one per record. The single instance
 * registers as an extra BLE event listener, and of those callbacks it acts only on
 * onNotificationChanged. That callback sends an UpdateNotificationInfoList event with an empty map
 * and does not send the list itself.
 */
package com.dradania.casio_watch_lib;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.ble.common.IOnExtraBleEventListener;
import com.dradania.casiolib.notification.NotificationDataForPreAlpha;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class NotificationList implements IOnExtraBleEventListener {

    private static NotificationList instance = null;

    /**
     * The first call creates the instance and registers it as a BLE event listener, and later
     * calls reuse it.
     */
    public static NotificationList getInstance() {
        Log.d("DEBUG: ","getInstance:" );
        if (instance == null) {
            instance = new NotificationList();
        }
        return instance;
    }

    private NotificationList() {
        Library.getInstance().mService.addOnExtraBleEventListener(this);
    }

    public void receiveMethod(String method, Object args, MethodChannel.Result result) {
        if(method.equals("ClearAllData")) {
            NotificationDataForPreAlpha.getInstance().clearAllData();
            result.success(null);
        } else if(method.equals("GetNotificationInfoList")) {
            Log.d("DEBUG: ","receiveMethod: GetNotificationInfoList" );
            // Any exception while building the list is logged and answered with null instead of a
            // channel error. An empty store gives an empty list.
            try {
                result.success(getNotificationInfoList());
            } catch (Exception e){
                Log.e("ERROR: ","receiveMethod: GetNotificationInfoList: " + e );
                result.success(null);
            }
        } else {
            result.notImplemented();
        }
    }

    /**
     * Builds a new list of maps in the store's order, so changes to the returned maps do not touch
     * the stored records.
     */
    private ArrayList<HashMap> getNotificationInfoList() {

        List<NotificationDataForPreAlpha.NotificationInfo> list = NotificationDataForPreAlpha.getInstance().getNotificationInfoList();
        ArrayList<HashMap> notificationInfoList = new ArrayList<HashMap>();
        for( NotificationDataForPreAlpha.NotificationInfo info : list ) {
            HashMap map =  notificationInfoMap( info );
            notificationInfoList.add( map );
        }
        return notificationInfoList;
    }

    /**
     * Copies each field under a fixed key. Time values are passed on as stored, without
     * conversion.
     */
    HashMap notificationInfoMap( NotificationDataForPreAlpha.NotificationInfo info ) {
        HashMap map = new HashMap();
        map.put( "PackageName", info.mPackageName ); // パッケージ名
        map.put( "Category", info.mCategory );
        map.put( "Flags", info.mFlags );
        map.put( "Title", info.mTitle ); // 通知のタイトル
        map.put( "OSPostTime", info.mOSPostTime );
        map.put( "AppReceivePostTime", info.mAppReceivePostTime) ;
        map.put( "AppReceiveRemoveTime", info.mAppReceiveRemoveTime) ;
        map.put( "NotifyWatchPostTime", info.mNotifyWatchPostTime) ;
        map.put( "NotifyWatchRemoveTime", info.mNotifyWatchRemoveTime) ;
        return map;
    }


    private void invokeEvent(String method, HashMap map ) {
        // The prefix comes from the runtime class name, so the event is sent as
        // NotificationList.UpdateNotificationInfoList.
        CasioWatchLibPlugin.invokeEvent( getClass().getSimpleName() + "." + method, map );
    }

    private void notifyUpdateNotificationInfoList() {
        invokeEvent( "UpdateNotificationInfoList", new HashMap());
    }

    //IOnExtraBleEventListenerのメソッド
    @Override
    public void onNotificationChanged() {
        notifyUpdateNotificationInfoList();
    }

    /**
     * The remaining callbacks are required by IOnExtraBleEventListener and do nothing here.
     */
    @Override
    public void onFixedKindsOfConnection(BluetoothDevice device, Calendar connectionTime, int kindsOfConnection, boolean success) {

    }

    @Override
    public void onUpdateTimeConnectionLogHistory(BluetoothDevice device, List<Calendar> connectionTimeLogHistory, int kindsOfConnection, boolean success) {

    }

    @Override
    public void onLiveCheckRequest() {

    }

    @Override
    public void onRewriteStepCountDataRequest() {

    }

    @Override
    public void onSetRewriteStepCountData(long time, List<Integer> stepCountList) {

    }

    @Override
    public void onSetLiveCheckResult(boolean errorFlg) {

    }

    @Override
    public void onAppTimeZoneChanged(ChangeTimeZoneType changeTimeZoneType, CityInfo cityInfo) {

    }

    @Override
    public void onGtsUpdated(boolean success) {

    }

    @Override
    public void onScheduleTimerScheduleUpdated(BluetoothDevice device, boolean success) {

    }

    @Override
    public void onSynchronousBuzzerStateChanged(BluetoothDevice device, boolean isStart, byte buzzerType) {

    }


}
