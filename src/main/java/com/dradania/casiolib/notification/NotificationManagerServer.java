/*
 * Mirrors the phone's status-bar notifications onto a connected watch over Bluetooth GATT, gated
 * by the watch's notification-manager setting bytes. The watch-features listener passes those
 * bytes to updateNotificationManagerValue, whose command byte moves the shared static start status
 * between START and STOP and may broadcast an update request. updateNotifications and
 * setEnableAppSetting first obtain a connection process token. On the service handler they then
 * compare the OS list with what is already on the watch, filter and cap the additions, and queue
 * add and delete records built by NotificationValueBuilder. NotificationWriter sends those records
 * in MTU-sized, bit-inverted chunks on the main looper, one write at a time, and its finish
 * callback persists the last update time and releases the token. Ringing calls take a separate
 * path that writes one cut-in call record and keeps its id so sendRingingStopNotifications can
 * delete it.
 */
package com.dradania.casiolib.notification;

import android.app.Notification;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.ble.client.CityReaderWriter;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.IOnFinishListener;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibWatchPrefs;
import com.dradania.casiolib.util.Log;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manager class for Notification Manager.
 */
public class NotificationManagerServer implements ICasioLibServer {

    /**
     * Enumeration for start command status.
     */
    public static enum StartCommandStatus {
        /**
         * START lets isEnableNotification return true when its other checks also pass; STOP makes
         * it return false whatever the stored setting bytes say.
         */
        START,
        STOP
    }

    /**
     * Pattern for the log formatters; unlike the builder's own pattern it ends with a zone offset.
     */
    private static final String DATE_FORMAT = "yyyyMMdd'T'HHmmssZ";

    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    /**
     * Service handler; the normal update pass and the ringing pass run on it, while
     * NotificationWriter messages and finish callbacks run on the main looper.
     */
    private final Handler mHandler;
    private final RemoteCasioWatchFeaturesService mCasioWatchFeaturesService;

    /**
     * Last notification-manager bytes read from or notified by the watch, stored as a copy. It is
     * null until the first read and again after close. The turning setting and the per-item
     * maximum text sizes are read from it.
     */
    private byte[] mNotificationManagerValue = null;
    /**
     * App-side switch, checked first in isEnableNotification; turning it on triggers an update
     * pass.
     */
    private boolean mEnableAppSetting = true;
    /**
     * Payload bytes per GATT write chunk. It stays 20 until a successful watch-condition read,
     * which sets it to the reported MTU minus 4, with a minimum of 1.
     */
    private int mMtuSize = 20;
    /**
     * Guards the write-back in onReadNotificationManager; a false value lets one write happen and
     * then flips back to true.
     */
    private boolean mWriteNotificationManagerOnce = true;
    /**
     * Static, so every instance shares it, and setStartCommandStatus also sets it. It starts as
     * STOP, so notifications stay off until the watch sends a start command or the setter is
     * called.
     */
    private static StartCommandStatus mStartCommandStatus = StartCommandStatus.STOP;

    /**
     * Snapshot of the OS notifications from the last updateNotifications call, replaced wholesale
     * each time.
     */
    private final List<StatusBarNotification> mCurrentOSNotificationList = new ArrayList<>();
    /**
     * OS notifications currently on the watch, mapped to the watch id given when each was added.
     * Entries leave only when an update pass deletes them or onDisconnected clears the map.
     */
    private final Map<StatusBarNotification, Integer> mCurrentWatchNotificationList = new HashMap<>();
    /**
     * Watch id of the call record sent by the ringing pass, or -1 when no call record is waiting
     * to be deleted.
     */
    private int mRingingNotificationId = -1;
    /**
     * Newest notification time already taken into account. It is loaded from watch prefs in the
     * constructor, raised during an update pass, and persisted only after a successful write.
     */
    private long mLastUpdateWatchNotificationsTime;
    /**
     * While true, the time filter is skipped, so everything that passes the other filters is sent.
     * It is true at start and after onDisconnected, and is cleared after a successful write.
     */
    private boolean mIsSendAllNotificationsAtNextTime = true;

    /**
     * Source of watch ids, starting at 0. Normal and call records share it, and it is never reset
     * on disconnect, so ids keep growing for the life of the instance.
     */
    private final AtomicInteger mWatchNotificationIdCreator = new AtomicInteger();
    /**
     * Token held by the running update pass. It is set on the service handler just before
     * updateWatchNotifications runs, and that pass releases it on an early return or when its
     * writer finishes.
     */
    private ConnectWatchClient.ConnectionProcessToken mUpdateNotificationConnectionProcessToken = null;

    /**
     * Constructor of NotificationManagerServer.
     *
     * @param aGattClientService GATT client service.
     * @param aConnectWatchClient Connection watch client.
     */
    public NotificationManagerServer(GattClientService aGattClientService,
            ConnectWatchClient aConnectWatchClient) {
        mGattClientService = aGattClientService;
        mConnectWatchClient = aConnectWatchClient;
        mHandler = mGattClientService.getServiceHandler();
        mCasioWatchFeaturesService = aConnectWatchClient.getCasioWatchFeaturesService();
        if (mCasioWatchFeaturesService != null) {
            // Java runs field initializers before the constructor body, so the listener field is
            // already non-null here even though it is declared further down.
            mCasioWatchFeaturesService.addListener(mRemoteWatchFeatureServiceListener);
        }

        // The restored time matters from the first pass on, for the cut-in check. The time filter
        // itself stays off until the first successful write clears send-all mode.
        mLastUpdateWatchNotificationsTime = mConnectWatchClient.getWatchPrefs()
                .getNotificationManagerLastUpdateWatchTime();
        Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer#NotificationManagerServer()"
                + " mLastUpdateWatchNotificationsTime=" + formatDateTimeDefault(mLastUpdateWatchNotificationsTime));
    }

    @Override
    public void close() {
        // Forgets the stored setting bytes and unregisters the listener added in the constructor,
        // so no later read or change callback reaches this instance.
        mNotificationManagerValue = null;
        if (mCasioWatchFeaturesService != null) {
            mCasioWatchFeaturesService.removeListener(mRemoteWatchFeatureServiceListener);
        }
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType aConnectType,
            int aConfigurationResult) {
        // read notification manager value at Finish time in configuration sequence
        switch (aConfigurationResult) {
        // Only these five result codes trigger the refresh; every other result leaves the listener
        // binding and the stored bytes as they are. The rebind asks the platform to reconnect the
        // notification listener service, and the re-read result arrives later through
        // onReadNotificationManager.
        case 9:
        case 10:
        case 13:
        case 14:
        case 128:
            NotificationListenerService.requestRebind(new ComponentName(mGattClientService,
                    CasioLibNotificationListenerService.class));
            // Re-read notification_manager value
            if (mCasioWatchFeaturesService != null) {
                mCasioWatchFeaturesService.readCasioNotificationManager();
            }
            break;
        default:
            break;
        }
    }

    /**
     * @return True if application settings for notification enable, False otherwise.
     */
    public boolean isEnableAppSetting() {
        return mEnableAppSetting;
    }

    /**
     * Set whether application settings for notification enable or not.
     *
     * @param aEnable
     *            Flag for whether enable config or not.
     */
    public void setEnableAppSetting(boolean aEnable) {
        mEnableAppSetting = aEnable;

        // Only enabling starts a pass. Disabling sends nothing, so notifications already on the
        // watch stay there, and later passes return early while the switch is off.
        if (mEnableAppSetting) {
            postUpdateWatchNotifications();
        }
    }

    private void updateNotificationManagerValue(byte[] aWatchValue) {
        // Storing a copy means later changes to the caller's array do not reach the stored value;
        // a null value stores null.
        mNotificationManagerValue = aWatchValue == null ? null :
            java.util.Arrays.copyOf(aWatchValue, aWatchValue.length);

        // The command byte decides the start status. Values 0, 1 or 2 start it, unless isDuringLLE
        // is true, in which case it only logs. Values 16, 17, 18 or 32 stop it. Any other value
        // keeps the current status.
        byte command = RemoteCasioWatchFeaturesService.getNotificationManagerCommand(aWatchValue);

        switch (command) {
        case 0:
        case 1:
        case 2:
            // While isDuringLLE is true the status is left unchanged, so a start command received
            // then has no effect until another one arrives.
            if (mConnectWatchClient.isDuringLLE()) {
                Log.d(Log.Tag.BLUETOOTH,
                        "NotificationManagerServer - updateNotificationManagerValue()"
                                + " PendingNotification");
            } else {
                // start pending notification sequence
                mStartCommandStatus = StartCommandStatus.START;
                final Intent intent = new Intent("com.dradania.casiolib.intent.action.ACTION_UPDATE_WATCH_NOTIFICATIONS");
                // setPackage limits delivery of the broadcast to receivers in this app's own
                // package.
                intent.setPackage(mGattClientService.getPackageName());
                mGattClientService.sendBroadcast(intent);
            }
            break;

        case 16:
        case 17:
        case 18:
        case 32:
            mStartCommandStatus = StartCommandStatus.STOP;
            break;

        default:
            break;
        }

        Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer"
                + " - updateNotificationManagerValue() mStartCommandStatus="
                + mStartCommandStatus);
    }

    /**
     * Builds a copy of the watch's bytes adjusted to what the device type supports, and writes it
     * back only if the adjustment changed something.
     */
    private void requestWriteNotificationManager(byte[] aWatchValue) {
        Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer"
                + " - requestWriteNotificationManager() watchValue="
                + CasioLibUtil.toHexString(aWatchValue));

        if (aWatchValue == null) {
            return;
        }

        // Editing a copy keeps aWatchValue intact for the equality check at the end.
        final byte[] writeValue = java.util.Arrays.copyOf(aWatchValue, aWatchValue.length);

        if (mConnectWatchClient.getDeviceType().isEnableNotificationManagerLanguageSetting()) {
            // supported NotificationManagerLanguageSetting1/2List
            // preserve set values by watch device
            final CasioLibWatchPrefs watchPrefs = mConnectWatchClient.getWatchPrefs();
            // The first value ever seen for this watch is saved in prefs. On every later call the
            // language settings in the written copy come from that saved value, not from the
            // freshly read one.
            byte[] localWriteValue = watchPrefs.getNotificationManagerValue();
            if(localWriteValue == null) {
                // save first NotificationManager value for future restore
                watchPrefs.setNotificationManagerValue(writeValue);
                localWriteValue = watchPrefs.getNotificationManagerValue();
            }
            RemoteCasioWatchFeaturesService.setNotificationManagerLanguageSetting1(writeValue,
                    RemoteCasioWatchFeaturesService.getNotificationManagerLanguageSetting1(localWriteValue));
            RemoteCasioWatchFeaturesService.setNotificationManagerLanguageSetting2List(writeValue,
                    RemoteCasioWatchFeaturesService.getNotificationManagerLanguageSetting2List(localWriteValue));
        } else {
            // not supported NotificationManagerLanguageSetting1/2List
            RemoteCasioWatchFeaturesService.setNotificationManagerLanguageSetting1(writeValue, null);
            // Without language-setting support, this line and the one above clear both language
            // fields: setting 1 to null and the setting 2 list to empty.
            RemoteCasioWatchFeaturesService.setNotificationManagerLanguageSetting2List(writeValue,
                    Collections.emptyList());
        }

        // For a device without text size settings, every item's maximum size is set to 0 in the
        // written copy.
        if (!mConnectWatchClient.getDeviceType().isEnableNotificationManagerTextSizeSetting()) {
            for (RemoteCasioWatchFeaturesService.NotificationManagerNotificationItem item :
                RemoteCasioWatchFeaturesService.NotificationManagerNotificationItem.values()) {
                RemoteCasioWatchFeaturesService.setNotificationManagerNotificatinMaxSize(
                        writeValue, item, 0);
            }
        }

        // Do not write request if values are equal to read values
        if (!Arrays.equals(writeValue, aWatchValue)) {
            // The command byte is set only after the comparison, so it never counts as a
            // difference on its own; it becomes 49 only on a write that goes ahead.
            RemoteCasioWatchFeaturesService.setNotificationManagerCommand(writeValue, (byte) 49);
            Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - requestWriteNotificationManager() writeValue="
                    + CasioLibUtil.toHexString(writeValue));
            // Without a features service the prepared value is not sent.
            if (mCasioWatchFeaturesService != null) {
                mCasioWatchFeaturesService.writeCasioNotificationManager(writeValue);
            }
        } else {
            Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer"
                    + " - requestWriteNotificationManager() write value is same as read value, skip write request.");
        }
    }

    /**
     * Query whether smart notification is enable or not.
     *
     * @return True if enable, False otherwise.
     */
    public boolean isEnableNotification() {
        Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - isEnableNotification() mEnableAppSetting=" + mEnableAppSetting +
                " mStartCommandStatus=" + mStartCommandStatus);
        boolean ret = false;

        // All three conditions must hold: the app switch is on, the start status is not STOP, and
        // the stored turning setting is ENABLE or DISABLE_DURING_ACTIVITY. Any other turning
        // setting gives false.
        if (mEnableAppSetting && mStartCommandStatus != StartCommandStatus.STOP) {
            final RemoteCasioWatchFeaturesService.NotificationManagerTurningSetting turningSetting = RemoteCasioWatchFeaturesService
                    .getNotificationManagerTurningSetting(mNotificationManagerValue);
            if (turningSetting == RemoteCasioWatchFeaturesService.NotificationManagerTurningSetting.ENABLE
                    || turningSetting == RemoteCasioWatchFeaturesService.NotificationManagerTurningSetting.DISABLE_DURING_ACTIVITY) {
                ret = true;
            }
        }

        Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - isEnableNotification() ret=" + ret);
        return ret;
    }

    /**
     * Update OS notification list and post update. This method is called on
     * notification change.
     *
     * @param aNotifications Notifications.
     */
    public void updateNotifications(List<StatusBarNotification> aNotifications) {
        // Expects a non-null list; a null list fails on size() before anything changes.
        Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - updateNotifications()"
                + " aNotifications.size()=" + aNotifications.size());

        // The list is copied into the field, so later changes by the caller are not seen. The pass
        // that runs later uses whatever snapshot is current at that time.
        mCurrentOSNotificationList.clear();
        mCurrentOSNotificationList.addAll(aNotifications);

        // The comparison with the watch runs later, once the token is granted.
        postUpdateWatchNotifications();
    }

    /**
     * Send ringing notifications
     * @param aNumber phone number for show caller
     * @param aDisplayName caller name for show caller
     * @param aPostTime call date and time
     */
    public void sendRingingNotifications(final String aNumber, final String aDisplayName, final long aPostTime) {
        // Posting to the service handler runs the call record on the same thread as the normal
        // passes, which also read the stored setting bytes and write mRingingNotificationId.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateWatchNotifications(aNumber, aDisplayName, aPostTime);
            }
        });
    }

    /**
     * Send ringing stop notifications
     */
    public void sendRingingStopNotifications() {
        // The writer is created even when nothing is pending; with an id of -1 the method returns
        // before anything is queued or written.
        NotificationWriter notificationWriter = new NotificationWriter(
                mCasioWatchFeaturesService, mMtuSize, CasioLibPrefs.getNotificationWriteDataInterval(
                        mGattClientService, mConnectWatchClient.getDeviceType()),
                new IOnFinishListener() {
                    @Override
                    public void onFinish(boolean aSuccess) {
                        Log.d(Log.Tag.BLUETOOTH, "WAC-8539 sendRingingStopNotifications "
                                + "NotificationWriter#onFinish() aSuccess=" + aSuccess);
                    }
                });
        Log.d(Log.Tag.BLUETOOTH, "WAC-8539 sendRingingStopNotifications "
                + "mRingingNotificationId=" + mRingingNotificationId);
        if (mRingingNotificationId == -1) {
            return;
        }
        // Sends one delete record for the stored call id. The id is cleared straight away rather
        // than in the finish callback, so a second call right after does nothing.
        notificationWriter.addWriteData(
                NotificationValueBuilder.createDeleteNotification(mRingingNotificationId).build());
        notificationWriter.write();
        mRingingNotificationId = -1;
    }

    private void postUpdateWatchNotifications() {
        Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - postUpdateWatchNotifications()");

        // Update passes are serialized through the NOTIFICATION_MANAGER_SERVER token. The granted
        // task hands off to the service handler, which stores the token for
        // updateWatchNotifications to release and then starts the pass.
        mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.NOTIFICATION_MANAGER_SERVER, new ConnectWatchClient.ConnectionProcessTokenTask() {
            @Override
            protected void run(final ConnectWatchClient.ConnectionProcessToken aToken) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mUpdateNotificationConnectionProcessToken = aToken;
                        updateWatchNotifications();
                    }
                });
            }
        });
    }

    /**
     * Builds a log line for one OS notification: its id, the time from getNotificationTime, the
     * package, the category, and the names of whichever ongoing, group-summary and
     * foreground-service flags are set.
     */
    private String convertStatusBarNotificationToString(StatusBarNotification aSbn) {
        final Notification notify = aSbn.getNotification();

        final StringBuilder sb = new StringBuilder();
        if ((notify.flags & Notification.FLAG_ONGOING_EVENT) != 0) {
            sb.append("FLAG_ONGOING_EVENT,");
        }
        if ((notify.flags & 0x200) != 0) { // Notification.FLAG_GROUP_SUMMARY
            sb.append("FLAG_GROUP_SUMMARY,");
        }
        if ((notify.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0) {
            sb.append("FLAG_FOREGROUND_SERVICE,");
        }

        String str = "StatusBarNotification(id=" + aSbn.getId() + " posttime=" + formatDateTimeDefault(getNotificationTime(aSbn))
                + " pkg=" + aSbn.getPackageName()
                + " category=" + notify.category + " flags=" + sb.toString()
                + " )";

        return str;
    }

    /**
     * Forgetting the watch-side map means the next pass deletes nothing and treats every OS
     * notification as new, with the time filter off. Watch ids continue from the counter rather
     * than restarting.
     */
    public void onDisconnected() {
        Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - onDisconnected()");

        mCurrentWatchNotificationList.clear();
        mIsSendAllNotificationsAtNextTime = true;
    }

    /**
     * One pass, run on the service handler. It returns early, releasing the token, when
     * notifications are off, when CityReaderWriter.getHTCity returns null, or when
     * BLE_CONFIGURATION_AIR_DATA_SEQUENCE holds the first token. Otherwise it queues delete
     * records for watch entries no longer in the OS list and add records for at most 10 new ones,
     * then starts the writer.
     */
    private void updateWatchNotifications() {
        // Shared release step for every exit. Clearing the field after releasing means a second
        // run cannot release the same token twice.
        final Runnable releaseTokenTask = new Runnable() {
            @Override
            public void run() {
                if (mUpdateNotificationConnectionProcessToken != null) {
                    mUpdateNotificationConnectionProcessToken.releaseToken();
                    mUpdateNotificationConnectionProcessToken = null;
                }
            }
        };

        Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - updateWatchNotifications()");

        if (!isEnableNotification()) {
            // abort if disabled notification
            releaseTokenTask.run();
            return;
        }

        // The city supplies the time zone in which record dates are written; a null result is
        // treated as disconnected.
        final DSTCityInfo htCityInfo = CityReaderWriter.getHTCity(mConnectWatchClient);
        if (htCityInfo == null) {
            // abort if disconnected
            Log.d(Log.Tag.BLUETOOTH,
                    "NotificationManagerServer - updateWatchNotifications()"
                            + " htCityInfo == null (disconnected)");
            releaseTokenTask.run();
            return;
        }

        // While the air-data sequence holds the first token, the pass is skipped and nothing here
        // reschedules it, so the OS changes wait for the next trigger.
        if (mConnectWatchClient.isFirstConnectionProcessTokenType(
                ConnectWatchClient.ConnectionProcessTokenType.BLE_CONFIGURATION_AIR_DATA_SEQUENCE)) {
            // abort if updating AirData
            Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - updateWatchNotifications()"
                    + " updating AirData.");
            releaseTokenTask.run();
            return;
        }

        // Starts empty and collects the OS notifications that pass every filter, in OS list order.
        final List<StatusBarNotification> addStatusBarNotifications = new ArrayList<>();
        // Starts as every watch-side entry. Each entry matched by a current OS notification is
        // removed, so whatever remains is deleted from the watch.
        final List<StatusBarNotification> delStatusBarNotifications = new ArrayList<>(mCurrentWatchNotificationList.keySet());

        // A new writer for each pass, so passes do not share a queue; its callback ends the pass.
        final NotificationWriter notificationWriter = new NotificationWriter(
                mCasioWatchFeaturesService, mMtuSize, CasioLibPrefs.getNotificationWriteDataInterval(
                        mGattClientService, mConnectWatchClient.getDeviceType()),
                new IOnFinishListener() {
                    @Override
                    public void onFinish(boolean aSuccess) {
                        Log.d(Log.Tag.BLUETOOTH, "NotificationWriter#onFinish() aSuccess=" + aSuccess);

                        // On success, the raised time is persisted, send-all mode ends, and the
                        // add and delete lists go to NotificationDataForPreAlpha. On failure none
                        // of that happens, although the watch map was already updated before
                        // writing.
                        if (aSuccess) {
                            mConnectWatchClient.getWatchPrefs().setNotificationManagerLastUpdateWatchTime(
                                    mLastUpdateWatchNotificationsTime);

                            mIsSendAllNotificationsAtNextTime = false;
                            NotificationDataForPreAlpha.getInstance().updateNotifyWatchNotifications(
                                    addStatusBarNotifications, delStatusBarNotifications);
                        }

                        // notify update notification
                        mGattClientService.notifyOnNotificationChanged();

                        // The token is released on both outcomes, after listeners are notified.
                        releaseTokenTask.run();
                    }
                });

        // Zone of the city read above, used for the date of every add record in this pass.
        final TimeZone htCityTimeZone = htCityInfo.getTimeZone(mConnectWatchClient.getDeviceType());
        Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - updateWatchNotifications()"
                + " getDeviceTimeZone: " + TimeCorrectInfo.getDeviceTimeZone());
        Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - updateWatchNotifications()"
                + "    htCityTimeZone: " + htCityTimeZone);
        // When the all-apps switch is on, the allowed list is not consulted; otherwise a package
        // must appear in the list read from the database.
        final boolean allAppsOn = CasioLibPrefs.getNotificationFilterAllAppsOn(mGattClientService);
        final List<String> allowedAppsList = CasioLib.getInstance().getDBHelper().getNotificationFilterApplicationOnList();

        // Tracks the newest added notification; only this one can carry the cut-in flag.
        StatusBarNotification cutInStatusBarNotification = null;
        // Newest time among all OS notifications, added or not; the stored last-update time is
        // raised to it.
        long osLastNotificationTime = 0;

        for (final StatusBarNotification osStatusBarNotification : mCurrentOSNotificationList) {
            Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - updateWatchNotifications()"
                    + " OS Notification: " + convertStatusBarNotificationToString(osStatusBarNotification));
            boolean add = true;
            final long osNotificationTime = getNotificationTime(osStatusBarNotification);

            Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()"
                    + " check mCurrentWatchNotificationList");
            // A match by package, id and time means the notification is already on the watch, so
            // it is neither added again nor deleted. A changed time gives no match, so an updated
            // notification is deleted under its old id and added under a new one.
            for (final StatusBarNotification watchStatusBarNotification : mCurrentWatchNotificationList.keySet()) {
                if (isEqualsNotification(osStatusBarNotification, watchStatusBarNotification)) {
                    Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()"
                            + " isEqualsNotification()[in]");
                    // same os notification and watch notification
                    add = false;
                    // keep notification if processed
                    delStatusBarNotifications.remove(watchStatusBarNotification);
                    break;
                }
            }
            Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()"
                    + " add=" + add);

            if (add) {
                Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()"
                        + " check Filter Settings");
                add = allAppsOn || allowedAppsList.contains(osStatusBarNotification.getPackageName());
                Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()"
                        + " add=" + add);
            }

            // The time filter applies only outside send-all mode. For example, with a stored time
            // of 1000, a notification at 1000 is skipped and one at 1001 passes.
            if (!mIsSendAllNotificationsAtNextTime && add) {
                // Only notifications newer than the last update time are sent.
                Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()"
                        + " osNotificationTime=" + formatDateTimeDefault(osNotificationTime)
                        + ", mLastUpdateWatchNotificationsTime="
                        + formatDateTimeDefault(mLastUpdateWatchNotificationsTime));
                add &= osNotificationTime > mLastUpdateWatchNotificationsTime;
                Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()"
                        + " add=" + add);
            }

            if (add) {
                Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()"
                        + " ongoing=" + ((osStatusBarNotification.getNotification().flags &
                                Notification.FLAG_ONGOING_EVENT) != 0));
                final Notification notification = osStatusBarNotification.getNotification();
                // A null category becomes empty text, so the equals checks below cannot throw.
                final String category = notification.category == null ? "" : notification.category;
                final boolean categoryEmpty = android.text.TextUtils.isEmpty(category);
                final String pkgName = osStatusBarNotification.getPackageName();
                // Exclude foreground service, call, group summary, ongoing and service notifications
                // except for the listed applications
                if ((notification.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0) {
                    // The checks are tried in order and the first match clears add.
                    // Foreground-service notifications are dropped with no exceptions.
                    add &= false;
                } else if (!categoryEmpty && category.equals(Notification.CATEGORY_CALL) &&
                        !"jp.naver.line.android".equals(pkgName) &&
                        !"com.facebook.orca".equals(pkgName) &&
                        !"com.viber.voip".equals(pkgName) &&
                        !"com.skype.raider".equals(pkgName) &&
                        !"com.snapchat.android".equals(pkgName) &&
                        !"com.kakao.talk".equals(pkgName) &&
                        !"com.tencent.mm".equals(pkgName) &&
                        !"com.google.android.talk".equals(pkgName) &&
                        !"com.Slack".equals(pkgName)
                        ) {
                    // Call-category notifications are dropped unless the package is one of the
                    // fixed names in the condition above.
                    add &= false;
                } else if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0 &&
                        !(("com.whatsapp".equals(pkgName) &&
                                category.equals(Notification.CATEGORY_CALL)))
                        ) {
                    // group summary notifications, except WhatsApp calls
                    add &= false;
                } else if ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0 &&
                        (!categoryEmpty &&
                                (category.equals(Notification.CATEGORY_TRANSPORT) ||
                                category.equals(Notification.CATEGORY_SYSTEM) ||
                                category.equals(Notification.CATEGORY_NAVIGATION) ||
                                category.equals("PRIORITY_CATEGORY_CALLS")) ||
                                categoryEmpty) &&
                        !"com.tencent.mm".equals(pkgName) &&
                        !"com.facebook.orca".equals(pkgName)
                        ) {
                    // ongoing notifications without category or with transport, system or navigation category
                    add &= false;
                } else if ("service".equals(category) &&
                        "com.facebook.orca".equals(pkgName)) {
                    // Service-category notifications from one fixed package are dropped as well.
                    add &= false;
                }
                Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()"
                        + " add=" + add);
            }

            // Filter & Add
            if (add) {
                // Uses <=, so among equal times the later entry in the OS list wins. For example,
                // times 5, 9, 9 select the second 9.
                if (cutInStatusBarNotification == null ||
                        getNotificationTime(cutInStatusBarNotification) <= osNotificationTime) {
                    // checked latest notification for cut-in later
                    cutInStatusBarNotification = osStatusBarNotification;
                }
                Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()"
                        + " add[in]");
                addStatusBarNotifications.add(osStatusBarNotification);
            }
            // Updated for every OS notification, including filtered ones. The stored time is
            // raised to this value only in the add loop below, so only when at least one
            // notification is added.
            if (osLastNotificationTime < osNotificationTime) {
                osLastNotificationTime = osNotificationTime;
            }
        }

        // delete watch notification if not contains OS notification
        for (final StatusBarNotification watchNotification : delStatusBarNotifications) {
            // Each key came from the map's key set and has not been removed yet, so remove returns
            // its id.
            int id = mCurrentWatchNotificationList.remove(watchNotification);

            notificationWriter.addWriteData(
                    NotificationValueBuilder.createDeleteNotification(id).build());
            Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()"
                    + " delete Notification: " + watchNotification.toString());
        }

        // check limit count
        // delete older time notification(s)
        int availableSize = addStatusBarNotifications.size();
        // At most 10 additions per pass, and the excess is taken from the front of the list in OS
        // order. For example, 13 candidates lose the first 3 and keep the last 10. Dropped entries
        // never enter the watch map, so a later pass can consider them again.
        if (availableSize > 10) {
            final List<StatusBarNotification> sublist = addStatusBarNotifications.subList(
                    0, availableSize - 10);
            for (final StatusBarNotification statusBarNotification : sublist) {
                Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()"
                        + " remove for add Notification: " + statusBarNotification.toString()
                        + ", cutIn=" + (statusBarNotification == cutInStatusBarNotification));
            }
            // Clearing the sublist view removes those entries from addStatusBarNotifications
            // itself, and that trimmed list is the one later passed on in the finish callback.
            sublist.clear();
            availableSize = 10;
        }

        // add new watch notification (AFTER check limit count)
        final boolean isNotConnectionStateConnecting =
                mConnectWatchClient.getConnectionState() != ConnectWatchClient.ConnectionState.CONNECTING;
        Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()"
                + " isNotConnectionStateConnecting: " + isNotConnectionStateConnecting);
        // Snapshot taken before the loop raises the field, so every cut-in check in this pass
        // compares against the time from before the pass.
        final long lastUpdateWatchNotificationsTime = mLastUpdateWatchNotificationsTime;
        for (int i = 0; i < availableSize; ++i) {
            final StatusBarNotification newStatusBarNotification = addStatusBarNotifications.get(i);
            // The id is taken and the map entry made before the write is attempted, so these
            // entries count as on the watch whatever the write result.
            int newWatchNotificationId = mWatchNotificationIdCreator.getAndIncrement();
            mCurrentWatchNotificationList.put(newStatusBarNotification, newWatchNotificationId);

            final String applicationName = CasioLibUtil.getApplicationName(mGattClientService,
                    newStatusBarNotification.getPackageName());
            // Maximum sizes come per item from the stored setting bytes and are passed to the
            // builder, which treats a negative value as no limit.
            final int appNameMaxSize = RemoteCasioWatchFeaturesService.getNotificationManagerNotificationMaxSize(
                    mNotificationManagerValue,
                    RemoteCasioWatchFeaturesService.NotificationManagerNotificationItem.APP_NAME);

            final String title = getNotificationTitle(newStatusBarNotification);
            final int titleMaxSize = RemoteCasioWatchFeaturesService.getNotificationManagerNotificationMaxSize(
                    mNotificationManagerValue,
                    RemoteCasioWatchFeaturesService.NotificationManagerNotificationItem.TITLE);

            final String message = getNotificationMessage(newStatusBarNotification);
            final int messageMaxSize = RemoteCasioWatchFeaturesService.getNotificationManagerNotificationMaxSize(
                    mNotificationManagerValue,
                    RemoteCasioWatchFeaturesService.NotificationManagerNotificationItem.MASSAGE);

            // When the title equals the app name, the message is used as the title. For example,
            // app name "Mail", title "Mail" and message "Hi" give the title "Hi". An empty title
            // is kept as it is.
            final String lastTitle = TextUtils.isEmpty(title) || !TextUtils.equals(title, applicationName)
                    ? title : message; // fix title if same app name
            final long notificationTime = getNotificationTime(newStatusBarNotification);

            // The cut-in flag needs a connection state other than CONNECTING and must belong to
            // the newest added notification. In send-all mode that notification must also be newer
            // than the pre-pass time, so one that is no newer is sent without the flag.
            boolean cutIn = isNotConnectionStateConnecting && newStatusBarNotification == cutInStatusBarNotification;
            if (cutIn && mIsSendAllNotificationsAtNextTime) {
                cutIn = lastUpdateWatchNotificationsTime < notificationTime;
                Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()"
                        + " cutIn: lastUpdateWatchNotificationsTime=" + formatDateTimeDefault(lastUpdateWatchNotificationsTime)
                        + " < notificationTime=" + formatDateTimeDefault(notificationTime) + " is " + cutIn);
            }
            Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()"
                    + " add Notification: " + newStatusBarNotification);
            Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()"
                    + "     id=" + newWatchNotificationId);
            Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()"
                    + "     cutIn=" + cutIn);
            Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()"
                    + "     category=" + newStatusBarNotification.getNotification().category);
            Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()"
                    + "     notificationTime=" + notificationTime);
            Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()"
                    + "     date(original)=" + formatDateTimeUTC(notificationTime));
            Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()"
                    + "     date(device  )=" + formatDateTimeDefault(notificationTime));
            Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()"
                    + "     date(to watch)=" + formatDateTime(notificationTime, htCityTimeZone));
            Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()"
                    + "     appName=" + applicationName + ", length(UTF-8)=" + (applicationName == null ? 0 : applicationName.getBytes(StandardCharsets.UTF_8).length));
            Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()"
                    + "     title=" + lastTitle + ", length(UTF-8)=" + (lastTitle == null ? 0 : lastTitle.getBytes(StandardCharsets.UTF_8).length));
            Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()"
                    + "     message=" + message + ", length(UTF-8)=" + (message == null ? 0 : message.getBytes(StandardCharsets.UTF_8).length));

            // The builder converts the date to the home-city zone; a time of 0 or less sends no
            // date.
            notificationWriter.addWriteData(
                    NotificationValueBuilder.createAddedNotification(newWatchNotificationId)
                    .setCategory(newStatusBarNotification.getNotification().category)
                    .setDate(notificationTime, htCityTimeZone)
                    .setAppName(applicationName, appNameMaxSize)
                    .setTitle(lastTitle, titleMaxSize)
                    .setMessage(message, messageMaxSize)
                    .setCutInFlag(cutIn)
                    .build());
            // Raised to the newest OS time, not to this record's own time, so every iteration
            // gives the same result. The finish callback persists it only on success.
            mLastUpdateWatchNotificationsTime = Math.max(mLastUpdateWatchNotificationsTime, osLastNotificationTime);
            Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()"
                    + " mLastUpdateWatchNotificationsTime=" + formatDateTimeDefault(mLastUpdateWatchNotificationsTime));
        }

        // write all notifications(add, delete)
        notificationWriter.write();
    }

    /**
     * Sends one call record without a token: it makes the same enable and city checks as the
     * normal pass, but has no comparison, no filters and no map entry.
     */
    private void updateWatchNotifications(final String aNumber, final String aDisplayName, final long aPostTime) {
        final Runnable releaseTokenTask = new Runnable() {
            @Override
            public void run() {
                // This pass holds no connection process token. The stored token belongs to the
                // normal update pass, which releases it itself.
            }
        };

        Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - updateWatchNotifications(3 args)");

        if (!isEnableNotification()) {
            // abort if disabled notification
            releaseTokenTask.run();
            return;
        }

        final DSTCityInfo htCityInfo = CityReaderWriter.getHTCity(mConnectWatchClient);
        Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - updateWatchNotifications(3 args) htCityInfo=" + htCityInfo);
        if (htCityInfo == null) {
            // abort if disconnected
            releaseTokenTask.run();
            return;
        }

        final NotificationWriter notificationWriter = new NotificationWriter(
                mCasioWatchFeaturesService, mMtuSize, CasioLibPrefs.getNotificationWriteDataInterval(
                        mGattClientService, mConnectWatchClient.getDeviceType()),
                new IOnFinishListener() {
                    @Override
                    public void onFinish(boolean aSuccess) {
                        // notify update notification
                        mGattClientService.notifyOnNotificationChanged();
                        releaseTokenTask.run();
                    }
                });

        final TimeZone htCityTimeZone = htCityInfo.getTimeZone(mConnectWatchClient.getDeviceType());

        // Takes its id from the same counter as normal records, so the two kinds never share an id
        // within one instance.
        int newWatchNotificationId = mWatchNotificationIdCreator.getAndIncrement();
        final String applicationName = null;
        final int appNameMaxSize = RemoteCasioWatchFeaturesService.getNotificationManagerNotificationMaxSize(
                mNotificationManagerValue,
                RemoteCasioWatchFeaturesService.NotificationManagerNotificationItem.APP_NAME);

        // The display name is preferred; a null or empty name falls back to the number.
        final String title = TextUtils.isEmpty(aDisplayName) ? aNumber : aDisplayName;
        final int titleMaxSize = RemoteCasioWatchFeaturesService.getNotificationManagerNotificationMaxSize(
                mNotificationManagerValue,
                RemoteCasioWatchFeaturesService.NotificationManagerNotificationItem.TITLE);

        final String message = null;
        final int messageMaxSize = RemoteCasioWatchFeaturesService.getNotificationManagerNotificationMaxSize(
                mNotificationManagerValue,
                RemoteCasioWatchFeaturesService.NotificationManagerNotificationItem.MASSAGE);

        // The category is forced to call, which the builder maps to incoming call. The date is the
        // given post time in the home-city zone, the app name and message are empty, and cut-in is
        // always set.
        notificationWriter.addWriteData(
                NotificationValueBuilder.createAddedNotification(newWatchNotificationId)
                        .setCategory(Notification.CATEGORY_CALL)
                        .setDate(aPostTime, htCityTimeZone)
                        .setAppName(applicationName, appNameMaxSize)
                        .setTitle(title == null ? null : title.toString(), titleMaxSize)
                        .setMessage(message, messageMaxSize)
                        .setCutInFlag(true)
                        .build());
        // write all notifications(add)
        notificationWriter.write();

        // Recorded right after write() is called, without waiting for the outcome;
        // sendRingingStopNotifications later deletes this id.
        mRingingNotificationId = newWatchNotificationId;
    }

    /**
     * Time used for ordering, matching and filtering. For one fixed package it is always the post
     * time; otherwise it is the when field if positive, else the post time. For example, when 0
     * with post time 1700 gives 1700.
     */
    private static long getNotificationTime(StatusBarNotification aStatusBarNotification) {
        if ("com.viber.voip".equals(aStatusBarNotification.getPackageName())) {
            return aStatusBarNotification.getPostTime();
        }
        return aStatusBarNotification.getNotification().when > 0 ? aStatusBarNotification.getNotification().when : aStatusBarNotification.getPostTime();
    }

    /**
     * Title from the EXTRA_TITLE extra as plain text, or null if the extra is absent.
     */
    static String getNotificationTitle(StatusBarNotification aStatusBarNotification) {
        CharSequence title = aStatusBarNotification.getNotification().extras
                .getCharSequence(Notification.EXTRA_TITLE);

        return title == null ? null : title.toString();
    }

    /**
     * Prefers the expanded text and falls back to the normal text when the expanded text is null
     * or empty; returns null when both are missing.
     */
    private static String getNotificationMessage(StatusBarNotification aStatusBarNotification) {
        CharSequence message = aStatusBarNotification.getNotification().extras
                .getCharSequence(Notification.EXTRA_BIG_TEXT);

        if (TextUtils.isEmpty(message)) {
            message = aStatusBarNotification.getNotification().extras
                    .getCharSequence(Notification.EXTRA_TEXT);
        }

        return message == null ? null : message.toString();
    }

    /**
     * Match rule between OS and watch entries; a reposted notification with the same package and
     * id but a new time counts as different.
     */
    static boolean isEqualsNotification(StatusBarNotification aLhs, StatusBarNotification aRhs) {
        return aLhs.getPackageName().equals(aRhs.getPackageName()) &&
                aLhs.getId() == aRhs.getId() &&
                getNotificationTime(aLhs) == getNotificationTime(aRhs);
    }

    /**
     * Registered in the constructor; its callbacks feed the chunk size and the
     * notification-manager bytes into this instance.
     */
    private final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mRemoteWatchFeatureServiceListener =
            new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onReadWatchCondition(int aStatus, byte[] aWatchValue) {
                    // A failed read leaves the previous chunk size in place.
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        int mtuSize = RemoteCasioWatchFeaturesService.getWatchConditionMtuSize(aWatchValue);
                        Log.d(Log.Tag.BLUETOOTH,
                                "NotificationManagerServer - onReadWatchCondition() MTU size="
                                        + mtuSize);
                        mtuSize = CasioLibUtil.getSmallMtuSizeIfNeed(mtuSize);
                        // Four bytes are subtracted and the result is kept at 1 or more. For
                        // example, a helper result of 23 gives 19-byte chunks.
                        mMtuSize = Math.max(mtuSize - 4, 1);
                    }
                }
                @Override
                public void onReadNotificationManager(int aStatus, byte[] aWatchValue) {
                    Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer"
                            + " - onReadNotificationManager() aStatus="
                            + aStatus
                            + " mWriteNotificationManagerOnce="
                            + mWriteNotificationManagerOnce);

                    // On a failed read nothing changes and no restore is requested.
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        updateNotificationManagerValue(aWatchValue);
                        // The flag starts true, so nothing is written back here: the app is
                        // asked to restore the settings (below), and a watch without text size
                        // settings would get its maximum sizes written as 0.
                        if (!mWriteNotificationManagerOnce) {
                            mWriteNotificationManagerOnce = true;
                            requestWriteNotificationManager(aWatchValue);
                        }
                        // restore notification settings
                        mGattClientService.notifyRestoreNotificationSetting(mConnectWatchClient.getDevice());
                    }
                }

                @Override
                public void onChangedNotificationManager(byte[] aWatchValue) {
                    // A change notification only updates the stored bytes and the start status; it
                    // triggers neither a write-back nor a restore request.
                    updateNotificationManagerValue(aWatchValue);
                }
            };

    /**
     * Notification Writer class for update notification.
     */
    private static class NotificationWriter extends Handler {
        /**
         * START begins draining once, WRITE_NEXT_DATA sends one chunk or finishes, and FAIL drops
         * the rest and reports failure.
         */
        private static final int MSG_START = 1;
        private static final int MSG_WRITE_NEXT_DATA = 2;
        private static final int MSG_FAIL = 99;

        private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
        private final int mMtuSize;
        private final int mWriteInterval;
        private final IOnFinishListener mFinishListener;

        /**
         * Queue of whole records; getNextData cuts chunks from the head record only when they are
         * needed.
         */
        private final List<byte[]> mWriteDataList = new ArrayList<>();
        /**
         * Guards the queue, which addWriteData fills from the service handler while the main
         * looper drains it.
         */
        private final Object mWriteDataListLock = new Object();

        /**
         * Read and written only in handleMessage on the main looper. A START that arrives while
         * running is ignored, and records added in the meantime are still picked up by the running
         * loop.
         */
        private boolean mIsRunning = false;

        /**
         * Record being split into chunks, together with the offset of its next unsent byte; it
         * becomes null once its last chunk is taken.
         */
        private byte[] mCurrentData = null;
        private int mCurrentDataIndex = 0;

        /**
         * Constructor of Notification Writer.
         *
         * @param aWatchFeaturesService Watch features service to write to.
         * @param aMtuSize MTU size.
         * @param aWriteInterval Write interval in milli sec.
         * @param aFinishListener Listener called when writing finished.
         */
        public NotificationWriter(RemoteCasioWatchFeaturesService aWatchFeaturesService, int aMtuSize, int aWriteInterval, IOnFinishListener aFinishListener) {
            // Bound to the main looper, so every message, each chunk write request and the finish
            // listener run on the main thread, not on the service handler.
            super(Looper.getMainLooper());
            Log.d(Log.Tag.BLUETOOTH, "NotificationWriter() mtuSize=" + aMtuSize + ", writeInterval=" + aWriteInterval);

            mWatchFeaturesService = aWatchFeaturesService;
            mMtuSize = aMtuSize;
            mWriteInterval = aWriteInterval;
            mFinishListener = aFinishListener;
        }

        /**
         * Add write data.
         *
         * @param aData Data for write.
         */
        public void addWriteData(byte[] aData) {
            Log.d(Log.Tag.BLUETOOTH, "NotificationWriter() addWriteData() aData=" + CasioLibUtil.toHexString(aData));

            synchronized (mWriteDataListLock) {
                mWriteDataList.add(aData);
            }
        }

        /**
         * Write all data.
         */
        public void write() {
            Log.d(Log.Tag.BLUETOOTH, "NotificationWriter() write() mWriteDataList.size()=" + mWriteDataList.size());

            // Only posts START; draining begins when the main looper handles it, so records added
            // before then are included.
            sendEmptyMessage(MSG_START);
        }

        /**
         * Returns the next chunk of at most mMtuSize bytes, moving to the next queued record when
         * the current one is used up, or null when nothing is left. For example, a 50-byte record
         * with a size of 20 comes out as 20, 20 and 10 bytes, and no chunk mixes two records.
         */
        private byte[] getNextData() {
            if (mCurrentData == null) {
                synchronized (mWriteDataListLock) {
                    if (!mWriteDataList.isEmpty()) {
                        mCurrentData = mWriteDataList.remove(0);
                        mCurrentDataIndex = 0;
                    } else {
                        return null;
                    }
                }
            }

            byte[] ret;
            // The last piece of a record can be shorter than mMtuSize; taking it resets the
            // current record so the next call pulls from the queue.
            if (mCurrentData.length - mCurrentDataIndex <= mMtuSize) {
                ret = new byte[mCurrentData.length - mCurrentDataIndex];
                System.arraycopy(mCurrentData, mCurrentDataIndex, ret, 0, ret.length);
                mCurrentData = null;
                mCurrentDataIndex = 0;
            } else {
                ret = new byte[mMtuSize];
                System.arraycopy(mCurrentData, mCurrentDataIndex, ret, 0, ret.length);
                mCurrentDataIndex += mMtuSize;
            }

            Log.d(Log.Tag.BLUETOOTH, "NotificationWriter() getNextData() ret(before inverted)=" + CasioLibUtil.toHexString(ret));

            // Invert every byte before sending
            for (int i = 0; i < ret.length; i++) {
                // XOR with -1 flips all eight bits of each byte, so 0x00 becomes 0xFF and 0x0F
                // becomes 0xF0; the log above shows the bytes before this step.
                ret[i] ^= -1;
            }
            return ret;
        }

        /**
         * Drops the queued records and the partly sent one; called after a failed write.
         */
        private void clear() {
            Log.d(Log.Tag.BLUETOOTH, "NotificationWriter - clear()");

            synchronized (mWriteDataListLock) {
                mWriteDataList.clear();
                mCurrentData = null;
                mCurrentDataIndex = 0;
            }
        }

        private void requestWriteNotification(byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "NotificationWriter - requestWriteNotification()"
                    + " value-len=" + aValue.length
                    + ", value=" + CasioLibUtil.toHexString(aValue));
            Log.d(Log.Tag.BLUETOOTH, "NotificationWriter - requestWriteNotification()"
                    + " c-index=" + mCurrentDataIndex
                    + ", c-data=" + CasioLibUtil.toHexString(mCurrentData));
            // A new listener for each chunk, removed on its first write callback, so each result
            // moves the writer forward once. Success schedules the next chunk after mWriteInterval
            // milliseconds; any other status posts FAIL.
            mWatchFeaturesService.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onWriteNotification(int aStatus) {
                    mWatchFeaturesService.removeListener(this);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        NotificationWriter.this.sendEmptyMessageDelayed(MSG_WRITE_NEXT_DATA, mWriteInterval);
                    } else {
                        NotificationWriter.this.sendEmptyMessage(MSG_FAIL);
                    }
                }
            });
            // Adding the listener before this call means it is already registered when the result
            // comes back.
            mWatchFeaturesService.writeCasioNotification(aValue);
        }

        @Override
        public void handleMessage(Message aMsg) {
            switch (aMsg.what) {
            case MSG_START:
                // A second START while running does nothing.
                if (!mIsRunning) {
                    Log.d(Log.Tag.BLUETOOTH, "NotificationWriter - start");
                    mIsRunning = true;
                    sendEmptyMessage(MSG_WRITE_NEXT_DATA);
                }
                break;
            case MSG_WRITE_NEXT_DATA:
                byte[] nextData = getNextData();
                // A queue that is empty at the first step still finishes with success, so a pass
                // with nothing to add or delete also reaches the finish listener.
                if (nextData == null) {
                    Log.d(Log.Tag.BLUETOOTH, "NotificationWriter - finish");
                    mIsRunning = false;
                    mFinishListener.onFinish(true);
                } else {
                    requestWriteNotification(nextData);
                }
                break;
            case MSG_FAIL:
                Log.w(Log.Tag.BLUETOOTH, "NotificationWriter - failed");
                // The remaining records are discarded, so nothing queued on this writer after the
                // failure is sent.
                clear();
                mIsRunning = false;
                mFinishListener.onFinish(false);
                break;
            }
        }
    }

    /**
     * Notification Value Builder class for update notification.
     */
    private static class NotificationValueBuilder {
        /**
         * Date text without a zone. Its fields give 4+2+2+1+2+2+2 = 15 characters, which matches
         * the fixed date field in build.
         */
        private static final String DATE_FORMAT = "yyyyMMdd'T'HHmmss";

        /**
         * Event codes written to byte 4. Only added and deleted are produced here; eventString
         * also names code 1.
         */
        private static final byte EVENT_ADDED = 0;
        private static final byte EVENT_DELETED = 2;

        /**
         * Category codes written to byte 6. setCategory produces only other, incoming call,
         * schedule and alarm, email and news.
         */
        private static final byte CATEGORY_OTHER = 0;
        private static final byte CATEGORY_INCOMING_CALL = 1;
        private static final byte CATEGORY_MISSED_CALL = 2;
        private static final byte CATEGORY_VOICEMAIL = 3;
        private static final byte CATEGORY_SNS = 4;
        private static final byte CATEGORY_SCHEDULE_AND_ALARM = 5;
        private static final byte CATEGORY_EMAIL = 6;
        private static final byte CATEGORY_NEWS = 7;
        private static final byte CATEGORY_HEATH_AND_FITNESS = 8;
        private static final byte CATEGORY_BUSINESS = 9;
        private static final byte CATEGORY_LOCATION = 10;
        private static final byte CATEGORY_ENTERTAINMENT = 11;
        private static final byte CATEGORY_CONDITION = 12;
        private static final byte CATEGORY_ADVERTISEMENT = 13;

        /**
         * A delete record keeps the default category, no date and empty text fields, so it is 30
         * bytes: 7 fixed bytes, 15 zero date bytes and four zero lengths.
         */
        public static NotificationValueBuilder createAddedNotification(int aId) {
            return new NotificationValueBuilder(aId, EVENT_ADDED);
        }

        public static NotificationValueBuilder createDeleteNotification(int aId) {
            return new NotificationValueBuilder(aId, EVENT_DELETED);
        }

        private final int mNotificationId;
        private final byte mEvent;
        /**
         * Bit 0 is the cut-in flag; no other bit is set here.
         */
        private byte mEventFlag = 0;
        private byte mCategory = CATEGORY_OTHER;
        private Calendar mDate = null;
        private String mAppName = null;
        /**
         * A negative maximum length means the text is encoded without a limit; the same holds for
         * the other three text fields.
         */
        private int mAppNameMaxLength = -1;
        private String mTitle = null;
        private int mTitleMaxLength = -1;
        private String mSubtitle = null;
        private int mSubtitleMaxLength = -1;
        private String mMessage = null;
        private int mMessageMaxLength = -1;

        private NotificationValueBuilder(int aNotificationId, byte aEvent) {
            mNotificationId = aNotificationId;
            mEvent = aEvent;
        }

        /**
         * Maps a platform category string to a watch code. Message and email both map to email;
         * event, alarm and reminder map to schedule and alarm; promo maps to news; null or
         * anything else maps to other.
         */
        public NotificationValueBuilder setCategory(String aCategory) {
            if (Notification.CATEGORY_CALL.equals(aCategory)) {
                mCategory = CATEGORY_INCOMING_CALL;
            } else if (Notification.CATEGORY_MESSAGE.equals(aCategory)) {
                mCategory = CATEGORY_EMAIL;
            } else if (Notification.CATEGORY_EMAIL.equals(aCategory)) {
                mCategory = CATEGORY_EMAIL;
            } else if (Notification.CATEGORY_EVENT.equals(aCategory)) {
                mCategory = CATEGORY_SCHEDULE_AND_ALARM;
            } else if (Notification.CATEGORY_PROMO.equals(aCategory)) {
                mCategory = CATEGORY_NEWS;
            } else if (Notification.CATEGORY_ALARM.equals(aCategory)) {
                mCategory = CATEGORY_SCHEDULE_AND_ALARM;
            } else if (Notification.CATEGORY_REMINDER.equals(aCategory)) {
                mCategory = CATEGORY_SCHEDULE_AND_ALARM;
            } else {
                mCategory = CATEGORY_OTHER;
            }
            return this;
        }

        /**
         * Builds the calendar through TimeCorrectInfo's device calendar and then switches it to
         * the destination zone, so build formats the wall-clock time of that zone. A time of 0 or
         * less stores null and leaves the date bytes zero.
         */
        public NotificationValueBuilder setDate(long aDate, TimeZone aDestinationTimeZone) {
            if (aDate <= 0) {
                mDate = null;
            } else {
                mDate = TimeCorrectInfo.getDeviceCalendar(aDate);
                mDate.setTimeZone(aDestinationTimeZone);
                Log.d(Log.Tag.BLUETOOTH, "NotificationValueBuilder#setDate(long, TimeZone)"
                        + " mDate=" + NotificationManagerServer.formatDateTime(mDate));
            }
            return this;
        }

        public NotificationValueBuilder setAppName(String aAppName, int aMaxLength) {
            mAppName = aAppName;
            mAppNameMaxLength = aMaxLength;
            return this;
        }

        public NotificationValueBuilder setTitle(String aTitle, int aMaxLength) {
            mTitle = aTitle;
            mTitleMaxLength = aMaxLength;
            return this;
        }

        public NotificationValueBuilder setSubTitle(String aSubtitle, int aMaxLength) {
            mSubtitle = aSubtitle;
            mSubtitleMaxLength = aMaxLength;
            return this;
        }

        public NotificationValueBuilder setMessage(String aMessage, int aMaxLength) {
            mMessage = aMessage;
            mMessageMaxLength = aMaxLength;
            return this;
        }

        /**
         * Only bit 0 changes; clearing masks with 0xFE and leaves the other bits as they were.
         */
        public NotificationValueBuilder setCutInFlag(boolean aCutIn) {
            if (aCutIn) {
                mEventFlag |= 0x01;
            } else {
                mEventFlag &= 0xFE;
            }
            return this;
        }

        /**
         * Labels used only in the build log.
         */
        private static String eventString(byte aEvent) {
            switch (aEvent) {
            case EVENT_ADDED:
                return "0:added";
            case 1:
                return "1:changed";
            case EVENT_DELETED:
                return "2:deleted";
            default:
                return "3-255:Reserved";
            }
        }

        private static String categoryString(byte aCategory) {
            switch (aCategory) {
            case CATEGORY_OTHER:
                return "0:Other";
            case CATEGORY_INCOMING_CALL:
                return "1:IncomingCall";
            case CATEGORY_MISSED_CALL:
                return "2:MissedCall";
            case CATEGORY_VOICEMAIL:
                return "3:Voicemail";
            case CATEGORY_SNS:
                return "4:SNS";
            case CATEGORY_SCHEDULE_AND_ALARM:
                return "5:Schedule&Alarm";
            case CATEGORY_EMAIL:
                return "6:Email";
            case CATEGORY_NEWS:
                return "7:News";
            case CATEGORY_HEATH_AND_FITNESS:
                return "8:Health&Fitness";
            case CATEGORY_BUSINESS:
                return "9:Business";
            case CATEGORY_LOCATION:
                return "10:Location";
            case CATEGORY_ENTERTAINMENT:
                return "11:Entertainment";
            case CATEGORY_CONDITION:
                return "12:Condition";
            case CATEGORY_ADVERTISEMENT:
                return "13:Advertisement";
            default:
                return "14-255:Reserved";
            }
        }

        /**
         * Every field is little-endian. Bytes 0-3 hold the id, 4 the event, 5 the flags, 6 the
         * category and 7-21 the date text. Then come app name, title, subtitle and message, each
         * as a 2-byte length followed by its bytes. For example, a 4-byte app name, a 5-byte title
         * and no subtitle or message give 22 + 6 + 7 + 2 + 2 = 39 bytes.
         */
        public byte[] build() {
            // Fixed part(7) + Date(15) + AppName, Title, Subtitle, Message (2-byte length + bytes each)
            final byte[] ret = new byte[7 + 15];

            // Fixed part
            ret[0] = (byte) (mNotificationId & 0xFF);
            // An id of 258 is written as 02 01 00 00.
            ret[1] = (byte) (mNotificationId >> 8 & 0xFF);
            ret[2] = (byte) (mNotificationId >> 16 & 0xFF);
            ret[3] = (byte) (mNotificationId >> 24 & 0xFF);
            ret[4] = mEvent;
            ret[5] = mEventFlag;
            ret[6] = mCategory;
            final StringBuilder sb = new StringBuilder();
            sb.append("NotificationValueBuilder#build() ID=" + CasioLibUtil.get4bytesToLong(ret) + ", Event=" + eventString(ret[4]) + ", EventFlag=" + CasioLibUtil.toHexString(ret[5]) + ", Category=" + categoryString(ret[6]));

            // Variable part
            if (mDate == null) {
                sb.append(", Date=null");
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
                sdf.setTimeZone(mDate.getTimeZone());
                final String dateStr = sdf.format(mDate.getTime());
                sb.append(", Date=" + dateStr);
                // A date text longer than 15 bytes is cut at 15; a shorter one leaves trailing
                // zero bytes in the field.
                final byte[] bytes = CasioLibUtil.getBytes(dateStr);
                // truncate bytes length over 15-byte fixed buffer
                System.arraycopy(bytes, 0, ret, 7, Math.min(bytes.length, 15));
            }

            // AppName
            {
                byte[] appName;
                if (mAppName == null) {
                    sb.append(", AppName=null");
                    appName = null;
                } else {
                    sb.append(", AppName=" + mAppName);
                    if (mAppNameMaxLength < 0) {
                        appName = CasioLibUtil.getBytes(mAppName);
                    } else {
                        appName = CasioLibUtil.getBytes(mAppName, mAppNameMaxLength);
                    }
                }
                final int appNameLen = appName == null ? 0 : appName.length;
                // Grows the array to hold the 2-byte length and the text; build2 keeps appending
                // fields in the same way.
                byte[] ret2 = Arrays.copyOf(ret, 7 + 15 + (2 + appNameLen));

                // 22 is the end of the fixed part plus the date field, 7 + 15.
                final int offset = 22;
                // The length goes low byte first; for example, 300 is written as 2C 01.
                ret2[offset] = (byte) (appNameLen & 0xFF);
                ret2[offset + 1] = (byte) (appNameLen >> 8 & 0xFF);
                if (appName != null) {
                    System.arraycopy(appName, 0, ret2, offset + (2), appNameLen);
                }
                // build2 appends title, subtitle and message to this array and returns the
                // finished record.
                return build2(ret2, sb);
            }
        }

        /**
         * Each field grows the array by 2 plus its length and writes at the new tail, so the field
         * order here is the order on the wire.
         */
        private byte[] build2(final byte[] aIn, final StringBuilder aSb) {
            // Title
            byte[] title;
            if (mTitle == null) {
                aSb.append(", Title=null");
                title = null;
            } else {
                aSb.append(", Title=" + mTitle);
                if (mTitleMaxLength < 0) {
                    title = CasioLibUtil.getBytes(mTitle);
                } else {
                    title = CasioLibUtil.getBytes(mTitle, mTitleMaxLength);
                }
            }
            final int titleLen = title == null ? 0 : title.length;
            byte[] ret = Arrays.copyOf(aIn, aIn.length + (2 + titleLen));

            // The new field starts at the old length, because the array grew by exactly 2 +
            // titleLen.
            final int offset = ret.length - (2 + titleLen);
            ret[offset] = (byte) (titleLen & 0xFF);
            ret[offset + 1] = (byte) (titleLen >> 8 & 0xFF);
            if (title != null) {
                System.arraycopy(title, 0, ret, offset + 2, titleLen);
            }

            // Subtitle
            {
                // The subtitle is encoded twice, once to measure it and once to copy it; both
                // encodings make the same max-length choice, so the lengths agree.
                final int subtitleLen = mSubtitle == null ? 0 : (mSubtitleMaxLength < 0 ?
                        CasioLibUtil.getBytes(mSubtitle).length : CasioLibUtil.getBytes(mSubtitle, mSubtitleMaxLength).length);
                ret = Arrays.copyOf(ret, ret.length + (2 + subtitleLen));

                final int offset2 = ret.length - (2 + subtitleLen);
                ret[offset2] = (byte) (subtitleLen & 0xFF);
                ret[offset2 + 1] = (byte) (subtitleLen >> 8 & 0xFF);
                if (mSubtitle != null) {
                    byte[] subtitle;
                    if (mSubtitleMaxLength < 0) {
                        subtitle = CasioLibUtil.getBytes(mSubtitle);
                    } else {
                        subtitle = CasioLibUtil.getBytes(mSubtitle, mSubtitleMaxLength);
                    }
                    System.arraycopy(subtitle, 0, ret, offset2 + 2, subtitleLen);
                }
            }

            // Message
            {
                byte[] message;
                if (mMessage == null) {
                    message = null;
                } else {
                    if (mMessageMaxLength < 0) {
                        message = CasioLibUtil.getBytes(mMessage);
                    } else {
                        message = CasioLibUtil.getBytes(mMessage, mMessageMaxLength);
                    }
                }
                // The message is appended last, and unlike the other fields it is not added to the
                // log text.
                final int messageLen = message == null ? 0 : message.length;
                ret = Arrays.copyOf(ret, ret.length + (2 + messageLen));

                final int offset2 = ret.length - (2 + messageLen);
                ret[offset2] = (byte) (messageLen & 0xFF);
                ret[offset2 + 1] = (byte) (messageLen >> 8 & 0xFF);
                if (message != null) {
                    System.arraycopy(message, 0, ret, offset2 + 2, messageLen);
                }
            }

            Log.d(Log.Tag.BLUETOOTH, aSb.toString());
            return ret;
        }
    }

    /**
     * Format date and time in UTC.
     * @param aDate the time in milliseconds since 1970/01/01 UTC
     * @return the value followed by the formatted time ("yyyyMMdd'T'HHmmssZ") in parentheses
     */
    private static String formatDateTimeUTC(long aDate) {
        // A fresh formatter for each call, so no SimpleDateFormat instance is shared; the library
        // does not make that class thread-safe.
        final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);

        final Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC(aDate);
        sdf.setTimeZone(calendar.getTimeZone());
        final String ret = aDate + "(" + sdf.format(calendar.getTime()) + ")";
        return ret;
    }

    /**
     * Format date and time in the default time zone.
     * @param aDate the time in milliseconds since 1970/01/01 UTC
     * @return the value followed by the formatted time ("yyyyMMdd'T'HHmmssZ") in parentheses
     */
    private static String formatDateTimeDefault(long aDate) {
        final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);

        final Calendar calendar = TimeCorrectInfo.getDeviceCalendar(aDate);
        // Only the instant is kept; the device calendar's zone is replaced by the default zone
        // before formatting.
        calendar.setTimeZone(TimeZone.getDefault());
        sdf.setTimeZone(calendar.getTimeZone());
        final String ret = aDate + "(" + sdf.format(calendar.getTime()) + ")";
        return ret;
    }

    /**
     * Format date and time in the given time zone.
     * @param aDate the time in milliseconds since 1970/01/01 UTC
     * @param aTimeZone the time zone to format in
     * @return the value followed by the formatted time ("yyyyMMdd'T'HHmmssZ") in parentheses
     */
    private static String formatDateTime(long aDate, TimeZone aTimeZone) {
        final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);

        final Calendar calendar = TimeCorrectInfo.getDeviceCalendar(aDate);
        // Same as the default-zone formatter, but formats in the given zone, which the update pass
        // uses to log the date sent to the watch.
        calendar.setTimeZone(aTimeZone);
        sdf.setTimeZone(calendar.getTimeZone());
        final String ret = aDate + "(" + sdf.format(calendar.getTime()) + ")";
        return ret;
    }

    /**
     * Format date and time of a calendar in its time zone.
     * @param aDate the calendar
     * @return the time in milliseconds followed by the formatted time ("yyyyMMdd'T'HHmmssZ") in parentheses
     */
    private static String formatDateTime(Calendar aDate) {
        // For example, a calendar at epoch 0 in UTC gives "0(19700101T000000+0000)".
        final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        sdf.setTimeZone(aDate.getTimeZone());
        return aDate.getTime().getTime() + "(" + sdf.format(aDate.getTime()) + ")";
    }

    /**
     * @param aCommand Startcommand status.
     */
    public static void setStartCommandStatus(StartCommandStatus aCommand) {
        // Changes the status for every instance, because the field is static; a later command byte
        // from the watch overrides it.
        mStartCommandStatus = aCommand;
    }
}
