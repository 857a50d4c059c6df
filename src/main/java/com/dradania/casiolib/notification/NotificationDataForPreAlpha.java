/*
 * A process-wide singleton that keeps a history of at most 30 notifications, newest OS post time
 * first, each with lifecycle timestamps. setCurrentOSNotifications takes a full
 * active-notification snapshot, adds entries not yet known, and marks or clears remove times.
 * updateNotifyWatchNotifications stamps when entries were posted to or removed from the watch.
 * Entries are matched with NotificationManagerServer.isEqualsNotification, not by object identity.
 * All timestamps use TimeCorrectInfo's device clock, and -1 means the event has not happened.
 */
package com.dradania.casiolib.notification;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import com.dradania.casiolib.gts.TimeCorrectInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final public class NotificationDataForPreAlpha {

    private static final NotificationDataForPreAlpha INSTANCE = new NotificationDataForPreAlpha();

    /**
     * After sorting newest first, entries beyond this count are removed from the tail, so the
     * oldest OS post times are dropped.
     */
    private static final int MAX_COUNT = 30;

    private final List<NotificationInfo> mNotificationInfoList = new ArrayList<>();

    private NotificationDataForPreAlpha() {
    }

    public static NotificationDataForPreAlpha getInstance() {
        return INSTANCE;
    }

    /**
     * Returns a copy of the list, so callers cannot reorder or trim the history; the
     * NotificationInfo objects inside are still shared.
     */
    public List<NotificationInfo> getNotificationInfoList() {
        return new ArrayList<>(mNotificationInfoList);
    }

    public void clearAllData() {
        mNotificationInfoList.clear();
    }

    /**
     * Linear scan using the same equality rule as the merge, so the cost grows with the size of
     * both collections.
     */
    private static boolean contains(Collection<StatusBarNotification> notifications, StatusBarNotification notification) {
        for (StatusBarNotification sbn : notifications) {
            if (NotificationManagerServer.isEqualsNotification(sbn, notification)) {
                return true;
            }
        }
        return false;
    }

    public void setCurrentOSNotifications(Collection<StatusBarNotification> notifications) {
        // One timestamp is used for the whole pass, so every entry added or marked removed in this
        // call gets the same time.
        long appReceivePostTime = TimeCorrectInfo.getDeviceCurrentTimeMillis();

        // 新たに追加されたものをリストに入れる
        for (StatusBarNotification sbn : notifications) {
            boolean addNotification = true;

            // 既にあるか確認
            for (NotificationInfo info : mNotificationInfoList) {
                if (NotificationManagerServer.isEqualsNotification(info.mStatusBarNotification, sbn)) {
                    addNotification = false;
                    break;
                }
            }
            // なければ追加
            if (addNotification) {
                mNotificationInfoList.add(new NotificationInfo(sbn, appReceivePostTime));
            }
        }

        // 受信日時の更新
        for (NotificationInfo info : mNotificationInfoList) {
            // Remove-time rule: -1 means still active. If an entry is missing from the snapshot,
            // it is stamped once; if it reappears, it is reset to -1. Example: missing at 5000
            // gives 5000, and present again later gives -1.
            boolean containNotification = contains(notifications, info.mStatusBarNotification);

            if (info.mAppReceiveRemoveTime < 0 && !containNotification) {
                info.mAppReceiveRemoveTime = appReceivePostTime;
            } else if (0 <= info.mAppReceiveRemoveTime && containNotification) {
                info.mAppReceiveRemoveTime = -1;
            }
        }

        // Newest first, using rhs minus lhs: post times 1000 and 2000 give 1000, so the 2000 entry
        // sorts first.
        Collections.sort(mNotificationInfoList, new Comparator<NotificationInfo>() {
            @Override
            public int compare(NotificationInfo lhs, NotificationInfo rhs) {
                long delta = rhs.mOSPostTime - lhs.mOSPostTime;
                if (delta < 0) {
                    return -1;
                }
                if (delta == 0) {
                    return 0;
                }
                return 1;
            }
        });

        while (MAX_COUNT < mNotificationInfoList.size()) {
            mNotificationInfoList.remove(mNotificationInfoList.size() - 1);
        }
    }

    /**
     * Stamps the same time on entries matched in the posted or removed collections; entries not in
     * the history are ignored.
     */
    public void updateNotifyWatchNotifications(Collection<StatusBarNotification> postedNotifications, Collection<StatusBarNotification> removedNotifications) {
        long notifyWatchTime = TimeCorrectInfo.getDeviceCurrentTimeMillis();
        for (NotificationInfo info : mNotificationInfoList) {
            if (contains(postedNotifications, info.mStatusBarNotification)) {
                info.mNotifyWatchPostTime = notifyWatchTime;
            }
            if (contains(removedNotifications, info.mStatusBarNotification)) {
                info.mNotifyWatchRemoveTime = notifyWatchTime;
            }
        }
    }

    /**
     * A snapshot of one notification; fields set to -1 mean that event has not been seen yet. The
     * original StatusBarNotification is kept only for the equality checks.
     */
    public static class NotificationInfo {
        private final StatusBarNotification mStatusBarNotification;

        public final String mPackageName;
        public final String mCategory;
        public final int mFlags;
        public final String mTitle;
        public final long mOSPostTime;
        public final long mAppReceivePostTime;
        public long mAppReceiveRemoveTime = -1;
        public long mNotifyWatchPostTime = -1;
        public long mNotifyWatchRemoveTime = -1;

        public NotificationInfo(StatusBarNotification sbn, long appReceivePostTime) {
            mStatusBarNotification = sbn;
            mPackageName = sbn.getPackageName();
            Notification notification = sbn.getNotification();
            mCategory = notification.category;
            mFlags = notification.flags;
            mTitle = NotificationManagerServer.getNotificationTitle(sbn);
            mOSPostTime = sbn.getPostTime();
            mAppReceivePostTime = appReceivePostTime;
        }
    }
}
