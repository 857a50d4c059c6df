/*
 * Keeps an up-to-date, oldest-first snapshot of the device's active status-bar notifications and
 * pushes it to every connected watch through GattClientService once that service is bound. The
 * snapshot is rebuilt when the service is created, when the listener connects, on each posted or
 * removed notification, and on an ACTION_UPDATE_WATCH_NOTIFICATIONS broadcast. Each rebuild is
 * also merged into the NotificationDataForPreAlpha singleton. A separate PhoneStateListener,
 * active while the telephony filter preference is on, sends ringing and ringing-stop messages to
 * the watches, looking up the caller's name in contacts. The post time of the last WhatsApp call
 * notification is shared between the posting callback and the phone listener, so that a ringing
 * event with no number inside a 10 second window is ignored.
 */
package com.dradania.casiolib.notification;

import android.Manifest;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.dradania.casiolib.R;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Notification Listener Service.
 */
public class CasioLibNotificationListenerService extends NotificationListenerService {

    /**
     * Binding callback: connecting stores the service and then starts the watch work, and
     * disconnecting sets the field back to null, so every later send path returns without doing
     * anything until the service is bound again.
     */
    private final ServiceConnection mGattClientServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mGattClientService = ((GattClientService.LocalBinder) iBinder).getService();
            onGattClientServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mGattClientService = null;
        }

    };

    /**
     * Any broadcast with this action rebuilds the snapshot and resends it to the watches; the
     * receiver is registered exported, so senders outside this app reach it too.
     */
    public static final String ACTION_UPDATE_WATCH_NOTIFICATIONS =
            "com.dradania.casiolib.intent.action.ACTION_UPDATE_WATCH_NOTIFICATIONS";

    private UpdateWatchNotificationsReceiver mUpdateWatchNotificationsReceiver;

    private GattClientService mGattClientService = null;

    /**
     * Rebuilt from scratch on each updateNotifications call and sorted by post time, oldest first;
     * this same list instance is handed both to each watch's NotificationManagerServer and to the
     * singleton.
     */
    private final List<StatusBarNotification> mNotifications = new ArrayList<>();

    /**
     * Post time in milliseconds of the latest WhatsApp notification whose category is "call". At
     * 0, no real clock time falls inside the 10 second window, so no ringing event is suppressed.
     */
    private long mLastWhatsappCallPostTime = 0;

    private PhoneStateListener mPhoneListener = null;

    private final PhoneNumberUtil mPhoneNumberUtil = PhoneNumberUtil.getInstance();

    /**
     * The call state from the last callback that ran with the telephony filter on; only RINGING
     * here allows a later OFFHOOK or IDLE to send the stop message.
     */
    private int mPrevCallState = TelephonyManager.CALL_STATE_IDLE;

    public CasioLibNotificationListenerService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(Tag.OTHER, "CasioLibNotificationListenerService - onCreate()");

        // The snapshot is filled before binding so the list is ready when
        // onGattClientServiceConnected pushes it; if getActiveNotifications throws this early, the
        // list stays empty until onListenerConnected refreshes it.
        updateNotifications();

        // Binding is asynchronous: until onServiceConnected runs, mGattClientService is null and
        // all watch updates are skipped.
        GattClientService.bindService(this, mGattClientServiceConnection);

        CasioLib casioLib = CasioLib.getInstance();
        casioLib.getActivityLifecycleCallbacks().setNotificationListenerService(this);
        // Registers only if READ_PHONE_STATE is already granted; otherwise it only logs a warning,
        // and nothing here retries.
        registerPhoneStateListener();

        mUpdateWatchNotificationsReceiver = new UpdateWatchNotificationsReceiver(this);
        // The receiver holds this service; the same instance is unregistered in onDestroy.
        ContextCompat.registerReceiver(this, mUpdateWatchNotificationsReceiver, new IntentFilter(ACTION_UPDATE_WATCH_NOTIFICATIONS), ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(Tag.OTHER, "CasioLibNotificationListenerService - onDestroy()");

        // Drops the whole notification history kept in the singleton when the service ends.
        NotificationDataForPreAlpha.getInstance().clearAllData();

        unbindService(mGattClientServiceConnection);

        // LISTEN_NONE detaches the listener; clearing the field lets a later
        // registerPhoneStateListener call build a new one.
        if (mPhoneListener != null) {
            TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            manager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
            mPhoneListener = null;
        }

        unregisterReceiver(mUpdateWatchNotificationsReceiver);
        mUpdateWatchNotificationsReceiver = null;
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Log.d(Tag.OTHER, "CasioLibNotificationListenerService - onListenerConnected()");

        updateNotifications();
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        Log.d(Tag.OTHER, "CasioLibNotificationListenerService - onListenerDisconnected()");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Log.d(Tag.OTHER, "CasioLibNotificationListenerService - onNotificationPosted() notification=" + sbn);

        // The snapshot must be refreshed before the watch update, because
        // updateNotificationsForWatch sends mNotifications as it stands.
        updateNotifications();
        updateNotificationsForWatch();

        // Only the post time is kept; it is read later by the phone listener to skip a number-less
        // ringing event that matches this WhatsApp call.
        if(sbn.getPackageName().equals("com.whatsapp") ) {
            if ("call".equals(sbn.getNotification().category)) {
                mLastWhatsappCallPostTime = sbn.getPostTime();
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.d(Tag.OTHER, "CasioLibNotificationListenerService - onNotificationRemoved() notification=" + sbn);

        updateNotifications();
        updateNotificationsForWatch();
    }

    private void onGattClientServiceConnected() {
        Log.d(Tag.OTHER, "CasioLibNotificationListenerService - onGattClientServiceConnected()");

        // Run GattClientService as a foreground service.
        Log.d(Tag.OTHER, "WAC-11062 Case=F startForegroundService()");
        // The last argument to startForegroundService is true only on API level 34 and above.
        boolean requiredContextDataSync = false;
        if (Build.VERSION.SDK_INT >= 34){
            requiredContextDataSync = true;
        }
        CasioLibUtil.startForegroundService(mGattClientService,
                "com.dradania.casiolib.intent.action.ACTION_START_FOREGROUND", true, false, false, requiredContextDataSync);

        // Notifications collected before the binding finished have not reached any watch yet, so
        // the current snapshot is logged and pushed now.
        dumpCurrentNotification();

        updateNotificationsForWatch();
    }

    private void updateNotifications() {
        // Clearing first means a failed getActiveNotifications leaves an empty snapshot rather
        // than stale entries.
        mNotifications.clear();
        StatusBarNotification[] list = null;
        try {
            list = getActiveNotifications();
            Log.d(Tag.OTHER, "CasioLibNotificationListenerService - updateNotifications() list=" + Arrays.toString(list));
        } catch (Exception e) {
            Log.w(Tag.OTHER, "CasioLibNotificationListenerService - updateNotifications() getActiveNotifications catch ", e);
        }
        if (list != null) {
            mNotifications.addAll(Arrays.asList(list));
        }
        // Orders by the sign of the post-time difference, oldest first: post times 1000 and 2000
        // give delta -1000, so 1000 sorts first.
        Collections.sort(mNotifications, new Comparator<StatusBarNotification>() {
            @Override
            public int compare(StatusBarNotification lhs, StatusBarNotification rhs) {
                long delta = lhs.getPostTime() - rhs.getPostTime();
                if (delta < 0) {
                    return -1;
                }
                if (delta == 0) {
                    return 0;
                }
                return 1;
            }
        });

        dumpCurrentNotification();

        // The singleton merges this snapshot into its history, adding new entries and stamping
        // remove times for ones that are gone.
        NotificationDataForPreAlpha.getInstance().setCurrentOSNotifications(mNotifications);

        // Skipped while unbound; the snapshot is still kept locally and in the singleton.
        if (null != mGattClientService) {
            mGattClientService.notifyOnNotificationChanged();
        }

    }

    /**
     * Logging only: writes package, formatted post time, flags, category and the title and text
     * extras of each snapshot entry.
     */
    private void dumpCurrentNotification() {
        Log.d(Tag.OTHER, "CasioLibNotificationListenerService - dumpCurrentNotification() this=" + this.hashCode());
        for (StatusBarNotification sbn : mNotifications) {
            Notification n = sbn.getNotification();
            Log.d(Tag.OTHER, "    pkg=" + sbn.getPackageName()
                    + ", postTime=" + CasioLibUtil.toString(TimeCorrectInfo.getDeviceCalendar(sbn.getPostTime()))
                    + ", flag=" + n.flags
                    + ", cat=" + n.category
                    + ", title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ", text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + ", sub_text=" + n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)
                    + ", big_text=" + n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
            );
        }
    }

    /**
     * Update watch notification and remove notifications.
     */
    private void updateNotificationsForWatch() {
        // Each connected client gets the whole sorted snapshot, not a difference; clients without
        // a NotificationManagerServer are skipped.
        Log.d(Tag.BLUETOOTH, "CasioLibNotificationListenerService - updateNotificationsForWatch()"
                + " mGattClientService " + (mGattClientService == null ? "is null." : "is not null.")
                + " mNotifications.size=" + mNotifications.size());

        if(mGattClientService != null) {
            for(ConnectWatchClient connectWatchClient : mGattClientService.getConnectWatchClientList()) {

                // LLE周り処理検討
                if (connectWatchClient.isDuringLLE()) {
                    Log.d(Tag.BLUETOOTH, "  connectWatchClient PendingNotification");
                    // continue: only the client in LLE is skipped; later clients are still
                    // updated.
                    continue;
                }

                NotificationManagerServer server = connectWatchClient.getNotificationManagerServer();
                Log.d(Tag.BLUETOOTH, "  connectWatchClient DeviceType=" + connectWatchClient.getDeviceType());
                Log.d(Tag.BLUETOOTH, "                     ConnectionState=" + connectWatchClient.getConnectionState());
                Log.d(Tag.BLUETOOTH, "                     NotificationManagerServer " + (server == null ? "is null." : "is not null."));

                if(server != null) {
                    server.updateNotifications(mNotifications);
                }
            }
        }
    }

    /**
     * Unlike the snapshot update, this sends to every client, including those in LLE; contactName
     * may be null when no name was resolved.
     */
    private void sendRingingNotificationForWatch(String pnumber, String contactName, long postTime) {
        Log.d(Tag.BLUETOOTH, "sendRingingNotificationForWatch: mGattClientService "
                + (mGattClientService == null ? "is null." : "is not null."));
        if(mGattClientService != null) {
            for(ConnectWatchClient connectWatchClient : mGattClientService.getConnectWatchClientList()) {
                NotificationManagerServer server = connectWatchClient.getNotificationManagerServer();

                if(server != null) {
                    server.sendRingingNotifications(pnumber, contactName, postTime);
                }
            }
        }
    }

    /**
     * Sends the ringing-stop message to every client that has a server; it does nothing while the
     * GattClientService is unbound.
     */
    private void sendRingingStopNotificationForWatch() {
        if (mGattClientService == null) {
            return;
        }
        for(ConnectWatchClient connectWatchClient : mGattClientService.getConnectWatchClientList()) {
            NotificationManagerServer server = connectWatchClient.getNotificationManagerServer();
            Log.d(Tag.BLUETOOTH, "WAC-8539 sendRingingStopNotificationForWatch server="+server);

            if(server != null) {
                server.sendRingingStopNotifications();
            }
        }
    }

    private boolean checkSelfPermission(Context context, String permission) {
        return (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Readable state names for the log; values other than the three known states print as
     * "Unknown(n)".
     */
    private static String callStateString(int state) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                return "CALL_STATE_IDLE";
            case TelephonyManager.CALL_STATE_OFFHOOK:
                return "CALL_STATE_OFFHOOK";
            case TelephonyManager.CALL_STATE_RINGING:
                return "CALL_STATE_RINGING";
            default:
                return "Unknown(" + state + ")";
        }
    }

    /**
     * Creates the listener once and reuses it on later calls, but calls listen each time; it needs
     * READ_PHONE_STATE granted at call time.
     */
    public void registerPhoneStateListener() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            if (mPhoneListener == null) {
                mPhoneListener = new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(int state, String number) {
                        // The preference is read on every callback; when it is off, nothing is
                        // sent and mPrevCallState is not updated either.
                        boolean notificationFilterTelephonyOn = CasioLibPrefs.getNotificationFilterTelephonyOn(CasioLibNotificationListenerService.this);
                        Log.d(Tag.BLUETOOTH, "onCallStateChanged: state=" + callStateString(state) + ", getNotificationFilterTelephonyOn=" + notificationFilterTelephonyOn);
                        if (notificationFilterTelephonyOn) {
                            if (state == TelephonyManager.CALL_STATE_RINGING) {

                                // The ringing time is the current wall-clock time, not a
                                // notification post time.
                                Date date = new Date();
                                long postTime = date.getTime();
                                Log.d(Tag.BLUETOOTH, "Ringing call: " + number + ", PostTime=" + postTime);

                                //最後に受け取ったWhatsAppの着信より10s以内である場合はこの着信を無視する。
                                if (TextUtils.isEmpty(number) && mLastWhatsappCallPostTime + 10 * 1000 > postTime) {
                                    // Worked case: a WhatsApp call posted at 100000 and an
                                    // empty-number ringing at 105000 give 110000 > 105000, so the
                                    // event is dropped; the return also skips the mPrevCallState
                                    // update.
                                    return;
                                }

                                // Name resolution: an empty number gives the anonymous string if
                                // READ_CALL_LOG is granted, or "----" if not. A number is looked
                                // up in contacts only with READ_CONTACTS, and stays null on no
                                // permission or no match.
                                String contactName = null;
                                if (TextUtils.isEmpty(number)) {
                                    if (checkSelfPermission(CasioLibNotificationListenerService.this, Manifest.permission.READ_CALL_LOG)) {
                                        contactName = getString(R.string.lib_notification_ringing_call_anonymous);
                                    } else {
                                        contactName = "----";
                                    }
                                } else {
                                    if (checkSelfPermission(CasioLibNotificationListenerService.this, Manifest.permission.READ_CONTACTS)) {
                                        ContentResolver cr = getContentResolver();
                                        // Fetches every phone row flagged as having a number,
                                        // sorted by display name, and scans them on this thread.
                                        String[] projection = {
                                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                                ContactsContract.CommonDataKinds.Phone.NUMBER
                                        };
                                        String selection = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = ?";
                                        String[] selectionArgs = {"1"};
                                        String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";
                                        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
                                        cursor.moveToFirst();
                                        int count = cursor.getCount();
                                        Log.d(Tag.OTHER, "Record Count=" + count);
                                        int columnIndexForDisplayName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                                        int columnIndexForNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                                        // Walks the count rows in order; rows missing a name or
                                        // number are skipped, and the first match in name order
                                        // wins because of the break.
                                        for (int i = 0; i < count; i++) {
                                            String name = cursor.getString(columnIndexForDisplayName);
                                            String cNumber = cursor.getString(columnIndexForNumber);
                                            if (TextUtils.isEmpty(cNumber) || TextUtils.isEmpty(name)) {
                                                cursor.moveToNext();
                                                continue;
                                            }
                                            Log.d(Tag.OTHER, "Record Index " + i + "(" + cursor.getColumnName(columnIndexForDisplayName) + "):" + name);
                                            Log.d(Tag.OTHER, "Record Index " + i + "(" + cursor.getColumnName(columnIndexForNumber) + "):" + cNumber);

                                            // Compared with libphonenumber rather than as strings,
                                            // so formatting differences such as spaces or a
                                            // country prefix can still match.
                                            boolean match = isPhoneNumberEquals(cNumber, number);
                                            Log.d(Tag.OTHER, "isPhoneNumberEquals=" + match);
                                            if (match) {
                                                contactName = name;
                                                break;
                                            }
                                            cursor.moveToNext();
                                        }
                                        cursor.close();
                                    }
                                }
                                // The ringing message is sent even when contactName is still null.
                                sendRingingNotificationForWatch(number, contactName, postTime);
                            } else if (mPrevCallState == TelephonyManager.CALL_STATE_RINGING && (state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_IDLE) ) {
                                Log.d(Tag.BLUETOOTH, "WAC-8539 changed RINGING -> OFFHOOK or IDLE state="+state);
                                sendRingingStopNotificationForWatch();
                            }
                            mPrevCallState = state;
                        }
                    }
                };
            }
            // listen is called on every call of this method, including when the listener already
            // existed.
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            telephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            Log.d(Tag.BLUETOOTH, "  Telephony set listener");
        } else {
            Log.w(Tag.GTS, "Need READ_PHONE_STATE permission.");
        }
    }

    /**
     * Only EXACT_MATCH and NSN_MATCH count as equal; SHORT_NSN_MATCH, NO_MATCH, NOT_A_NUMBER and
     * any other result count as different.
     */
    private boolean isPhoneNumberEquals(String a, String b) {
        PhoneNumberUtil.MatchType matchType = mPhoneNumberUtil.isNumberMatch(a, b);
        switch (matchType) {
            case EXACT_MATCH:
            case NSN_MATCH:
                return true;
            case NOT_A_NUMBER:
            case NO_MATCH:
            case SHORT_NSN_MATCH:
            default:
                return false;
        }
    }

    /**
     * Static nested receiver with an explicit service reference; on each broadcast it runs the
     * same refresh-then-send sequence as the post and remove callbacks.
     */
    private static final class UpdateWatchNotificationsReceiver extends BroadcastReceiver {

        private final CasioLibNotificationListenerService mService;

        public UpdateWatchNotificationsReceiver(CasioLibNotificationListenerService service) {
            mService = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(Tag.OTHER, "UpdateWatchNotificationsReceiver - onReceive()");
            mService.updateNotifications();
            mService.updateNotificationsForWatch();
        }

    }
}
