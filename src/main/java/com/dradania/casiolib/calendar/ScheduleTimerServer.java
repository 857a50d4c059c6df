/*
 * Keeps up to five schedule timer slots on a connected watch filled with the user's upcoming timed
 * Google calendar events. Three triggers all funnel into requestSendScheduleTimerData with
 * different command bytes: a calendar Events content change, a watch setting notification whose
 * first byte is 0, and the time adjustment server's post-update read. Each request reads the
 * configured accounts' visible calendars, narrows their instances to a 24-hour window, and ranks
 * them through SettingEventInfo. The chosen list is then written slot by slot under a connection
 * process token. onFinishedConfiguration must run to register the listeners and observer, close
 * removes them, and each finished send is stored in the database and reported through
 * GattClientService.
 */
package com.dradania.casiolib.calendar;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.format.DateFormat;

import androidx.core.content.ContextCompat;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Lifecycle comes from ICasioLibServer: onFinishedConfiguration attaches the three triggers and
 * close detaches them, so sends only start between those two calls.
 */
public class ScheduleTimerServer implements ICasioLibServer {
    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    /**
     * Can be null; every use in this class checks for that before calling it.
     */
    private final RemoteCasioWatchFeaturesService mWatchFeatureService;
    /**
     * Taken from the GATT service; it delivers calendar observer callbacks and runs the final
     * notify-and-release step of each send.
     */
    private final Handler mServiceHandler;

    /**
     * コンストラクタ<br>
     * @param gattClientService GATT サービスクライアント
     * @param connectWatchClient 接続腕時計クライアント
     */
    public ScheduleTimerServer(GattClientService gattClientService, ConnectWatchClient connectWatchClient) {
        mGattClientService = gattClientService;
        mServiceHandler = mGattClientService.getServiceHandler();
        mConnectWatchClient = connectWatchClient;
        mWatchFeatureService = mConnectWatchClient.getCasioWatchFeaturesService();
        // The observer is built here but only registered in onFinishedConfiguration, and only when
        // READ_CALENDAR is granted; its callbacks arrive on the service handler.
        mCalendarEventContentObserver = new ContentObserver(mGattClientService.getServiceHandler()) {
            @Override
            public void onChange(boolean selfChange) {
                Log.d(Log.Tag.OTHER, "ScheduleTimerServer CalendarEventContentObserver onChange() selfChange=" + selfChange);
                // Both onChange overloads ignore selfChange and the uri and request command 2. Any
                // insert, edit or delete under Events therefore recomputes and resends the whole
                // set rather than a single event.
                requestSendScheduleTimerData((byte)2);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                Log.d(Log.Tag.OTHER, "ScheduleTimerServer CalendarEventContentObserver onChange() selfChange=" + selfChange + " uri=" + uri);
                requestSendScheduleTimerData((byte)2);
            }
        };
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType aConnectType, int aStatus) {
        // Both connection parameters are ignored; registration is the same for every connect type
        // and status.
        if (mWatchFeatureService != null) {
            mWatchFeatureService.addListener(mWatchFeatureServiceListener);
        }
        TimeAdjustmentServerForAlwaysConnect timeAdjustmentServerForAlwaysConnect = mConnectWatchClient.getTimeAdjustmentServerForAlwaysConnect();
        if (timeAdjustmentServerForAlwaysConnect != null) {
            timeAdjustmentServerForAlwaysConnect.addOnUpdateTimeListener(mOnUpdateTimeListener);
        }
        // Without READ_CALENDAR, calendar edits cause no sends, but the watch-setting and
        // time-adjustment triggers registered above still work. Their queries then find no events.
        if (checkSelfPermission(mGattClientService)) {
            ContentResolver resolver = mGattClientService.getContentResolver();
            // true also reports changes on descendant URIs, such as individual event rows, not
            // only the Events table URI itself.
            resolver.registerContentObserver(CalendarContract.Events.CONTENT_URI, true, mCalendarEventContentObserver);
        }
        else {
            Log.d(Log.Tag.OTHER, "ScheduleTimerServer onFinishedConfiguration() permission denied.");
        }
    }

    @Override
    public void close() {
        if (mWatchFeatureService != null) {
            mWatchFeatureService.removeListener(mWatchFeatureServiceListener);
        }
        TimeAdjustmentServerForAlwaysConnect timeAdjustmentServerForAlwaysConnect = mConnectWatchClient.getTimeAdjustmentServerForAlwaysConnect();
        if (timeAdjustmentServerForAlwaysConnect != null) {
            timeAdjustmentServerForAlwaysConnect.removeOnUpdateTimeListener(mOnUpdateTimeListener);
        }
        // The observer is unregistered even when onFinishedConfiguration skipped registering it
        // for lack of permission.
        ContentResolver resolver = mGattClientService.getContentResolver();
        resolver.unregisterContentObserver(mCalendarEventContentObserver);
    }

    /**
     * Only a payload whose first byte is 0 starts a send with command 0; a null, empty or
     * nonzero-first-byte payload is logged and ignored.
     */
    private final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
        @Override
        public void onChangedSettingForScheduleTimer(byte[] aData) {
            Log.d(Log.Tag.BLUETOOTH, "ScheduleTimerServer onChangedSettingForScheduleTimer() value=" + CasioLibUtil.toHexString(aData));
            if (aData != null && aData.length >= 1) {
                if (aData[0] == 0) {
                    requestSendScheduleTimerData((byte)0);
                }
            }
        }
    };

    /**
     * Of its three callbacks only onReadWatchConditionAfterUpdateTime acts. The other two are left
     * empty.
     */
    private final TimeAdjustmentServerForAlwaysConnect.IOnUpdateTimeListener mOnUpdateTimeListener = new TimeAdjustmentServerForAlwaysConnect.IOnUpdateTimeListener() {
        @Override
        public void onUpdateTime(boolean aTimeAcquired, TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult aUpdateTimeResult) {
        }

        @Override
        public void onReadWatchConditionAfterUpdateTime() {
            Log.d(Log.Tag.BLUETOOTH, "ScheduleTimerServer TimeAdjustmentServerForAlwaysConnect onReadWatchConditionAfterUpdateTime()");
            // Runs once the watch condition has been read after a time update. The
            // isEnableSendScheduleTimerForDifferentWatchTime check inside the send can then see
            // the refreshed base time.
            requestSendScheduleTimerData((byte)1);
        }

        @Override
        public void onModifiedWatchStatus(boolean atAcquiredDaylightSavingTimeSettings, boolean atAcquiredAlarmTimeSettings) {
        }
    };

    private final ContentObserver mCalendarEventContentObserver;


    /**
     * パーミッションチェック<br>
     * @param context コンテキスト
     * @return true の場合 カレンダー関連のパーミッションがある
     */
    private static boolean checkSelfPermission(Context context) {
        // Only READ_CALENDAR is checked; every calendar query in this class returns an empty
        // result when it is missing.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * アカウント情報型ラッパー<br>
     * 全属性ではなくアカウント名のみ保持する
     */
    public static final class AccountInfo {
        /**
         * Only the account name is kept; equality and hashing depend on it alone, so two wrappers
         * with the same name count as the same account.
         */
        private final String mAccountName;

        /**
         * コンストラクタ<br>
         * @param accountName アカウント名
         */
        public AccountInfo(String accountName) {
            mAccountName = accountName;
        }

        /**
         * アカウント名を取得する<br>
         * @return アカウント名
         */
        public String getAccountName() {
            return mAccountName;
        }

        @Override
        public int hashCode() {
            return mAccountName.hashCode();
        }

        @Override
        public boolean equals(final Object obj) {
            if (!(obj instanceof AccountInfo)) return false;
            // A wrapper with a null name is never equal to anything, not even itself, so list
            // lookups cannot match it.
            if (mAccountName == null) return false;
            return mAccountName.equals(((AccountInfo)obj).mAccountName);
        }
    }

    /**
     * Google アカウントの account_type<br>
     */
    private static final String ACCOUNT_TYPE_GOOGLE = "com.google";

    /**
     * アカウント情報リスト取得<br>
     * @param context コンテキスト
     * @return アカウント情報のリスト
     */
    public static List<AccountInfo> getAccountInfoList(Context context) {
        // An empty list comes back when permission is missing, the cursor is null, or the query
        // throws before any row is read.
        List<AccountInfo> ret = new ArrayList<>();
        if (!checkSelfPermission(context)) {
            Log.d(Log.Tag.OTHER, "ScheduleTimerServer getAccountInfoList() permission denied.");
            return ret;
        }
        Cursor cursor = null;
        try {
            Uri uri = CalendarContract.Calendars.CONTENT_URI;
            String[] projection = {
                    CalendarContract.Calendars.ACCOUNT_NAME,
            };
            // Only calendars whose account type is "com.google" are considered, matching the
            // filter that getCalendarIdList applies later.
            String selection = CalendarContract.Calendars.ACCOUNT_TYPE + "=?";
            String[] selectionArgs = new String[] {
                    ACCOUNT_TYPE_GOOGLE,
            };
            // Ordering by calendar _ID puts accounts in the order of their lowest calendar ID.
            String sortOrder = CalendarContract.Calendars._ID + " ASC";
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                int iAccountNameIndex = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.ACCOUNT_NAME);
                while (cursor.moveToNext()) {
                    String accountName = cursor.getString(iAccountNameIndex);
                    AccountInfo accountInfo = new AccountInfo(accountName);
                    // One account usually owns several calendars; contains uses name equality, so
                    // each name is added once. Two calendars of one account yield a single entry.
                    if (!ret.contains(accountInfo)) {
                        ret.add(accountInfo);
                    }
                }
            }
        }
        catch (SecurityException e) {
            // A SecurityException only gets a debug line. Any names collected before it are still
            // returned, because ret is returned after finally.
            Log.d(Log.Tag.OTHER, "catch:" + e.getMessage());
        }
        catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * アカウント情報からカレンダーID情報リスト取得<br>
     * アカウント情報は {@link #getAccountInfoList(Context)} で取得したものを持ちいること<br>
     * @param context コンテキスト
     * @param accountInfoList アカウント情報のリスト
     * @return カレンダIDのリスト
     */
    private static List<Long> getCalendarIdList(Context context, List<AccountInfo> accountInfoList) {
        // Returns the IDs of visible Google calendars owned by any of the given account names,
        // ordered by _ID, or an empty list on missing permission or failure.
        List<Long> ret = new ArrayList<>();
        if (!checkSelfPermission(context)) {
            Log.d(Log.Tag.OTHER, "ScheduleTimerServer getCalendarIdList() permission denied.");
            return ret;
        }
        Cursor cursor = null;
        try {
            Uri uri = CalendarContract.Calendars.CONTENT_URI;
            String[] projection = {
                    CalendarContract.Calendars._ID,
            };
            // The account clauses are joined with OR inside parentheses so the trailing AND
            // conditions apply to all of them. With two accounts the text is "(account_name=? OR
            // account_name=?) AND account_type=? AND visible=?".
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("(");
            // Two extra argument slots follow the account names: the account type and the visible
            // flag. Two accounts give a four-element array.
            String[] selectionArgs = new String[accountInfoList.size() + 2];
            int index = 0;
            for (AccountInfo accountInfo : accountInfoList) {
                if (index > 0) {
                    stringBuilder.append(" OR ");
                }
                stringBuilder.append(CalendarContract.Calendars.ACCOUNT_NAME).append("=?");
                selectionArgs[index] = accountInfo.getAccountName();
                index++;
            }
            stringBuilder.append(") AND ").append(CalendarContract.Calendars.ACCOUNT_TYPE).append("=?").
                    append(" AND ").append(CalendarContract.Calendars.VISIBLE).append("=?");
            // These indexes come right after the last account name and fill the two trailing
            // placeholders in order.
            selectionArgs[accountInfoList.size()] = ACCOUNT_TYPE_GOOGLE;
            // "1" restricts results to calendars the user has set visible, so hidden calendars
            // never feed the watch.
            selectionArgs[accountInfoList.size() + 1] = "1";
            String sortOrder = CalendarContract.Calendars._ID + " ASC";
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(uri, projection, stringBuilder.toString(), selectionArgs, sortOrder);
            if (cursor != null) {
                int iCalendarIdIndex = cursor.getColumnIndexOrThrow(CalendarContract.Calendars._ID);
                while (cursor.moveToNext()) {
                    long calendarId = cursor.getLong(iCalendarIdIndex);
                    ret.add(calendarId);
                }
            }
        }
        catch (SecurityException e) {
            Log.d(Log.Tag.OTHER, "catch:" + e.getMessage());
        }
        catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * イベント情報<br>
     */
    public static final class EventInfo {
        private final long mEventId;
        private final long mCalendarId;
        private final String mTitle;
        private final long mStartTime;
        private final long mEndTime;
        private final int mTimeZone;
        /**
         * Number of other events with the same start and end that were merged into this one;
         * updateSettingEventInfos raises it as duplicates are dropped.
         */
        private int mOtherSameScheduleCount;
        /**
         * Left at 0 until updateSettingEventInfos computes it, and never set for the current or
         * next event. toString prints it only when nonzero.
         */
        private long mSelectingTime = 0;

        /**
         * Used for rows read from the Instances cursor, with the instance ID, calendar ID and the
         * time zone offset in minutes.
         */
        private EventInfo(long eventId, long calendarId, String title, long startTime, long endTime, int timeZone) {
            mEventId = eventId;
            mCalendarId = calendarId;
            mTitle = title;
            mStartTime = startTime;
            mEndTime = endTime;
            mTimeZone = timeZone;
        }

        /**
         * コンストラクタ<br>
         * @param title　タイトル
         * @param startTime 開始時刻
         * @param endTime 終了時刻
         * @param otherSameScheduleCount 同期間の他の予定数
         * @param timeZone タイムゾーン
         */
        public EventInfo(String title, long startTime, long endTime, int otherSameScheduleCount, int timeZone) {
            // Builds an event without instance or calendar IDs, both 0, but with a preset
            // same-period count.
            this(0, 0, title, startTime, endTime, timeZone);
            mOtherSameScheduleCount = otherSameScheduleCount;
        }

        /**
         * タイトルを取得する<br>
         * @return タイトル
         */
        public String getTitle() {
            return mTitle;
        }

        /**
         * 開始時刻を取得する<br>
         * @return 開始時刻
         */
        public long getStartTime() {
            return mStartTime;
        }

        /**
         * 終了時刻を取得する<br>
         * @return 終了時刻
         */
        public long getEndTime() {
            return mEndTime;
        }

        /**
         * 同期間の他の予定数を取得する<br>
         * @return 同期間の他の予定数
         */
        public int getOtherSameScheduleCount() {
            return mOtherSameScheduleCount;
        }

        /**
         * 同期間の他の予定数を設定する<br>
         * @param otherSameScheduleCount 同期間の他の予定数
         */
        private void setOtherSameScheduleCount(int otherSameScheduleCount) {
            mOtherSameScheduleCount = otherSameScheduleCount;
        }

        /**
         * タイムゾーンを取得する<br>
         * @return タイムゾーン
         */
        public int getTimeZone() {
            return mTimeZone;
        }

        @Override
        public String toString() {
            Calendar calendarStartTime = TimeCorrectInfo.getCommonCalendarUTC(mStartTime);
            Calendar calendarEndTime = TimeCorrectInfo.getCommonCalendarUTC(mEndTime);
            // A zero selecting time means none was computed, so it is left out of the text.
            Calendar calendarSelectingTime = mSelectingTime != 0 ? TimeCorrectInfo.getCommonCalendarUTC(mSelectingTime) : null;
            return "EventInfo{" +
                    "id=" + mEventId +
                    ", calendarId=" + mCalendarId +
                    ", title=" + mTitle +
                    ", [" + CasioLibUtil.toString(calendarStartTime) +
                    " - " + CasioLibUtil.toString(calendarEndTime) + "]" +
                    ", timeZone=" + mTimeZone +
                    (mOtherSameScheduleCount == 0 ? "" : ", same-count=" + mOtherSameScheduleCount) +
                    (calendarSelectingTime != null ? ", selected=" + CasioLibUtil.toString(calendarSelectingTime) : "") +
                    "}";
        }
    }

    /**
     * 設定予定情報<br>
     */
    private static final class SettingEventInfo {
        /**
         * Matches the five slots written by requestSendScheduleTimerData, which stops after
         * schedule number 5.
         */
        private static final int SETTING_EVENT_MAX_SIZE = 5;

        /**
         * The event running at the evaluation time, or null when none spans it.
         */
        private EventInfo mCurrentEventInfo = null;
        /**
         * The earliest event starting strictly after the evaluation time, or null when none does.
         */
        private EventInfo mNextEventInfo = null;
        /**
         * At most five minus the number of non-null current and next events, ordered by selecting
         * time.
         */
        private final List<EventInfo> mWaitingEventInfoList = new ArrayList<>();
        private final long mTimestamp;

        /**
         * コンストラクタ<br>
         * @param timestamp タイムスタンプ
         */
        public SettingEventInfo(long timestamp) {
            mTimestamp = timestamp;
        }

        /**
         * カレント予定情報を取得する<br>
         *  カレント予定とは設定時刻の実施の可否に関わらず、設定日時に実施中の予定を指す<br>
         * @return カレント予定情報（設定実施予定の場合もある）
         */
        public EventInfo getCurrentEventInfo() {
            return mCurrentEventInfo;
        }

        /**
         * ネクスト予定情報を取得する<br>
         * @return ネクスト予定情報（設定実施予定の場合もある）
         */
        public EventInfo getNextEventInfo() {
            return mNextEventInfo;
        }

        /**
         * 待機中予定情報を取得する<br>
         * @return 待機中予定情報リスト（設定実施予定の場合もある）
         */
        public List<EventInfo> getWaitingEventInfoList() {
            // Returns a copy, so callers cannot change the stored list.
            return new ArrayList<>(mWaitingEventInfoList);
        }

        /**
         * 全予定情報を取得する<br>
         * @return 全予定情報リスト（設定実施予定のもの）
         */
        public List<EventInfo> getAllEventInfoList() {
            // Order is current, next, then waiting. requestSendScheduleTimerData maps list index 0
            // to schedule number 1, so this order decides which slot each event lands in.
            List<EventInfo> ret = new ArrayList<>();
            if (mCurrentEventInfo != null) {
                ret.add(mCurrentEventInfo);
            }
            if (mNextEventInfo != null) {
                ret.add(mNextEventInfo);
            }
            ret.addAll(mWaitingEventInfoList);
            return ret;
        }

        /**
         * 予定情報のクリア<br>
         */
        private void clearSettingEventInfos() {
            mCurrentEventInfo = null;
            mNextEventInfo = null;
            mWaitingEventInfoList.clear();
        }

        /**
         * 予定情報の更新<br>
         * aCurrentTime 時点で取得すべき全予定情報を引数で受け取り各予定を評価して設定すべきものを抽出する。<br>
         *   [out]<br>
         *   mCurrentEventInfo：カレント時刻表示に影響を与えるものを１つ<br>
         *   mNextEventInfo：ネクスト時刻表示に影響を与えるものを１つ<br>
         *   mWaitingEventInfoList：待機予定。設定すべき５つから mCurrentEventInfo と mNextEventInfo と設定済みのものを除外したもの<br>
         * @param currentTime 評価基準日時
         * @param testSettingEventInfoList 評価前の予定情報リスト
         */
        public void updateSettingEventInfos(long currentTime, List<EventInfo> testSettingEventInfoList) {
            // Earlier results are dropped first, so each call reflects only the list passed in.
            this.clearSettingEventInfos();
            Log.d(Log.Tag.OTHER, "ScheduleTimerServer updateSettingEventInfos() [in] current=" + CasioLibUtil.toString(TimeCorrectInfo.getCommonCalendarUTC(currentTime)));
            for (EventInfo eventInfo : testSettingEventInfoList) {
                Log.d(Log.Tag.OTHER, "    eventInfo=" + eventInfo);
            }

            // Only the list is copied. The EventInfo objects are shared with the caller and get
            // their same-period counts and selecting times changed in place.
            List<EventInfo> eventInfoList = new ArrayList<>(testSettingEventInfoList);
            int size = eventInfoList.size();

            // 同一期間の予定はリストから一つだけ取出しもう一方は他の予定のカウント情報に加算する
            {
                // Events with identical start and end collapse into one survivor. With three
                // same-period events titled "a", "b" and "c", "b" and "c" are removed and "a"
                // keeps count 2.
                Set<EventInfo> removeEventInfoSet = new HashSet<>();
                for (int i = 0; i < size; i++) {
                    EventInfo eventInfo1 = eventInfoList.get(i);
                    for (int j = i + 1; j < size; j++) {
                        EventInfo eventInfo2 = eventInfoList.get(j);
                        // Once the outer event has been marked for removal it stops comparing, so
                        // a removed event never absorbs further duplicates.
                        if (removeEventInfoSet.contains(eventInfo1)) break;
                        if (removeEventInfoSet.contains(eventInfo2)) continue;
                        if (eventInfo1.mStartTime == eventInfo2.mStartTime &&
                                eventInfo1.mEndTime == eventInfo2.mEndTime) {
                            // 同一期間
                            EventInfo selectInfo;
                            // The lexically greater title is removed. If the first title is null
                            // the second event goes; if only the second title is null the first
                            // goes. With titles "B" then "A", the first ("B") is removed and "A"
                            // survives.
                            if (eventInfo1.getTitle() == null || eventInfo2.getTitle() != null &&
                                    eventInfo1.getTitle().compareTo(eventInfo2.getTitle()) <= 0) {
                                // 1のタイトルが無い場合、または1の方が2より先か同じの場合は2を取り出す
                                selectInfo = eventInfo2;
                            }
                            else {
                                // それ以外は1を取り出す
                                selectInfo = eventInfo1;
                            }
                            // selectInfo以外の 他の予定カウントを増やす とりのこさないため selectInfo以外の+1とする
                            EventInfo plusInfo = (selectInfo == eventInfo1 ? eventInfo2 : eventInfo1);
                            // The survivor takes its own count, the removed event's count, and one
                            // for the removed event itself. Two plain duplicates therefore give
                            // the survivor count 1.
                            int newCount = plusInfo.getOtherSameScheduleCount() + selectInfo.getOtherSameScheduleCount() + 1;
                            plusInfo.setOtherSameScheduleCount(newCount);
                            removeEventInfoSet.add(selectInfo);
                        }
                    }
                }
                // EventInfo does not override equals, so this removes by identity. The set also
                // lets the loop above skip entries already dropped.
                for (EventInfo eventInfo : removeEventInfoSet) {
                    eventInfoList.remove(eventInfo);
                }
            }

            // カレント時刻表示用とネクスト時刻表示用の予定を決める
            // 何も予定がない場合は null になる
            for (EventInfo eventInfo : eventInfoList) {
                // Among events spanning currentTime (start inclusive, end exclusive), the latest
                // start wins, and on a start tie the earlier end wins. For 9:00–12:00 and
                // 10:00–11:00 at 10:30, the 10:00 event becomes current.
                if (eventInfo.mStartTime <= currentTime && currentTime < eventInfo.mEndTime) {
                    // currentTime が含まれるものは mCurrentEventInfo
                    if (mCurrentEventInfo == null) {
                        mCurrentEventInfo = eventInfo;
                    }
                    else {
                        if (eventInfo.mStartTime > mCurrentEventInfo.mStartTime ||
                                (eventInfo.mStartTime == mCurrentEventInfo.mStartTime && eventInfo.mEndTime < mCurrentEventInfo.mEndTime)) {
                            mCurrentEventInfo = eventInfo;
                        }
                    }
                }
            }
            for (EventInfo eventInfo : eventInfoList) {
                // Among events starting after currentTime, the earliest start wins and then the
                // earlier end. An event starting exactly at currentTime counts as current, not
                // next.
                if (currentTime < eventInfo.mStartTime) {
                    // currentTime より後にあるものは mNextEventInfo
                    if (mNextEventInfo == null) {
                        mNextEventInfo = eventInfo;
                    }
                    else {
                        if (eventInfo.mStartTime < mNextEventInfo.mStartTime ||
                                (eventInfo.mStartTime == mNextEventInfo.mStartTime && eventInfo.mEndTime < mNextEventInfo.mEndTime)) {
                            mNextEventInfo = eventInfo;
                        }
                    }
                }
            }

            // SELECTING_TEST 開始時刻の早い順、開始時刻が同じなら終了時刻が早い順にソート
            Collections.sort(eventInfoList, new Comparator<EventInfo>() {
                @Override
                public int compare(EventInfo o1, EventInfo o2) {
                    int ret = Long.compare(o1.mStartTime, o2.mStartTime);
                    if (ret == 0) {
                        ret = Long.compare(o1.mEndTime, o2.mEndTime);
                    }
                    return ret;
                }
            });
            // SELECTING_TEST カレントとネクストに選ばれた以外の予定について、選択時刻を決める
            for (EventInfo eventInfo : eventInfoList) {
                if (eventInfo != mCurrentEventInfo && eventInfo != mNextEventInfo) {
                    // 基準時刻
                    eventInfo.mSelectingTime = Math.max(eventInfo.mStartTime, currentTime);
                    for (EventInfo eventInfo2 : eventInfoList) {
                        if (eventInfo == eventInfo2) continue;
                        // 同期間にあるものは 後半を終了時刻未満に制限する
                        if (eventInfo2.mStartTime == eventInfo.mStartTime && eventInfo2.mEndTime < eventInfo.mEndTime) {
                            eventInfo.mSelectingTime = Math.max(eventInfo.mSelectingTime, eventInfo2.mEndTime);
                            continue;
                        }
                        // 重複期間の１つ目に基準時刻が含まれる場合は 後半を１つ目の終了時刻未満に制限する
                        if (eventInfo.mStartTime < eventInfo2.mStartTime && eventInfo2.mStartTime < eventInfo.mEndTime && eventInfo2.mStartTime <= eventInfo.mSelectingTime) {
                            eventInfo.mSelectingTime = Math.max(eventInfo.mSelectingTime, eventInfo2.mEndTime);
                            eventInfo.mSelectingTime = Math.min(eventInfo.mSelectingTime, eventInfo.mEndTime);
                            continue;
                        }
                    }
                }
            }
            Log.d(Log.Tag.OTHER, "ScheduleTimerServer updateSettingEventInfos() [m]");
            for (EventInfo eventInfo : eventInfoList) {
                Log.d(Log.Tag.OTHER, "    eventInfo=" + eventInfo);
            }
            // 期間が繋がっていて両方に選ばれている場合はタイマー無駄な設定となるからどちらかを除外する
            Iterator<EventInfo> iterator = eventInfoList.iterator();
            while (iterator.hasNext()) {
                EventInfo eventInfo1 = iterator.next();
                if (eventInfo1 == mCurrentEventInfo || eventInfo1 == mNextEventInfo) continue;
                if (eventInfo1.mSelectingTime == eventInfo1.mEndTime) {
                    for (EventInfo eventInfo2 : eventInfoList) {
                        if (eventInfo1 == eventInfo2) continue;
                        if (eventInfo1.mSelectingTime == eventInfo2.mStartTime || eventInfo1.mSelectingTime == eventInfo2.mEndTime) {
                            // The inner for-each is left by break right after this call, so the
                            // list is not iterated further after the structural change.
                            iterator.remove();
                            break;
                        }
                    }
                }
            }

            // Current and next each take one of the five slots and leave the waiting list. Their
            // selecting time stays 0 and they are removed before the sort below.
            int remainNum = SETTING_EVENT_MAX_SIZE;
            if (mCurrentEventInfo != null) {
                eventInfoList.remove(mCurrentEventInfo);
                --remainNum;
            }
            if (mNextEventInfo != null) {
                eventInfoList.remove(mNextEventInfo);
                --remainNum;
            }
            // SELECTING 選択時刻の早い順にソート
            Collections.sort(eventInfoList, new Comparator<EventInfo>() {
                @Override
                public int compare(EventInfo o1, EventInfo o2) {
                    int ret = Long.compare(o1.mSelectingTime, o2.mSelectingTime);
                    return ret;
                }
            });

            // Takes the first remainNum entries, or fewer when the list is shorter; with both
            // current and next present at most three wait.
            for (int i = 0; i < remainNum && i < eventInfoList.size(); i++) {
                mWaitingEventInfoList.add(eventInfoList.get(i));
            }

            Log.d(Log.Tag.OTHER, "ScheduleTimerServer updateSettingEventInfos() [out]");
            Log.d(Log.Tag.OTHER, "    currentEventInfo=" + mCurrentEventInfo);
            Log.d(Log.Tag.OTHER, "    nextEventInfo   =" + mNextEventInfo);
            for (EventInfo eventInfo : mWaitingEventInfoList) {
                Log.d(Log.Tag.OTHER, "    waitingEventInfo=" + eventInfo);
            }
        }
    }

    /**
     * 予定設定情報を取得する<br>
     * @param context コンテキスト
     * @param timestamp タイムスタンプ
     * @param calendarIdList カレンダーIDリスト
     * @return 予定設定情報
     */
    private static SettingEventInfo getSettingEventInfo(Context context, long timestamp, List<Long> calendarIdList) {
        // Returns an empty result, with all three selections null, when permission is missing, no
        // calendar IDs are given, the cursor is null, or the query throws.
        SettingEventInfo settingEventInfo = new SettingEventInfo(timestamp);
        if (!checkSelfPermission(context)) {
            Log.d(Log.Tag.OTHER, "ScheduleTimerServer getSettingEventInfo() permission denied.");
            return settingEventInfo;
        }
        if (calendarIdList.isEmpty()) {
            Log.d(Log.Tag.OTHER, "ScheduleTimerServer getSettingEventInfo() calendarIdList is empty.");
            return settingEventInfo;
        }
        List<EventInfo> eventInfoList = new ArrayList<>();
        // The instance query spans years 2000 to 2100 in calendars from getCommonCalendarUTC, so
        // the time filtering happens in the loop below rather than in the query.
        Calendar sTarget = TimeCorrectInfo.getCommonCalendarUTC(0L);
        sTarget.set(2000, Calendar.JANUARY, 1, 0, 0);
        // 2000/01/01 00:00 ～ 2100/01/01 00:00
        Calendar eTarget = TimeCorrectInfo.getCommonCalendarUTC(0L);
        eTarget.set(2100, Calendar.JANUARY, 1, 0, 0);
        Cursor cursor = null;
        try {
            // URI のカーソル取得
            ContentResolver resolver = context.getContentResolver();
            // A null projection asks the provider for all Instances columns; the indexes below are
            // looked up by name and throw if a column is missing.
            cursor = CalendarContract.Instances.query(resolver, null, sTarget.getTimeInMillis(), eTarget.getTimeInMillis());
            if (cursor != null) {
                int iEventId = cursor.getColumnIndexOrThrow(CalendarContract.Instances._ID);
                int iCalendarId = cursor.getColumnIndexOrThrow(CalendarContract.Instances.CALENDAR_ID);
                int iEventTitle = cursor.getColumnIndexOrThrow(CalendarContract.Instances.TITLE);
                int iEventStartTime = cursor.getColumnIndexOrThrow(CalendarContract.Instances.BEGIN);
                int iEventEndTime = cursor.getColumnIndexOrThrow(CalendarContract.Instances.END);
                int iTimeZone = cursor.getColumnIndexOrThrow(CalendarContract.Instances.EVENT_TIMEZONE);
                int iAllDay = cursor.getColumnIndexOrThrow(CalendarContract.Instances.ALL_DAY);
                while (cursor.moveToNext()) {
                    long eventId = cursor.getLong(iEventId);
                    long calendarId = cursor.getLong(iCalendarId);
                    String eventTitle = cursor.getString(iEventTitle);
                    long eventStartTime = cursor.getLong(iEventStartTime);
                    long eventEndTime = cursor.getLong(iEventEndTime);
                    String timeZone = cursor.getString(iTimeZone);
                    // Only the zone's raw offset is used, so daylight saving is ignored; a zone
                    // with a +09:00 raw offset gives 540. An unknown ID yields the GMT zone and 0.
                    int tzMinutes = (int)TimeUnit.MILLISECONDS.toMinutes(TimeZone.getTimeZone(timeZone).getRawOffset());
                    boolean allDay = cursor.getInt(iAllDay) != 0;

                    // タイムスタンプの 24時間後までが設定候補とする
                    if (timestamp + TimeUnit.HOURS.toMillis(24) < eventStartTime) {
                        break;
                    }
                    // この時点で開始時刻はタイムスタンプの 24時間後以前
                    if (!calendarIdList.contains(calendarId)) continue;
                    // 終日のものは除く
                    if (allDay) continue;
                    // 終了時刻がタイムスタンプの 24時間後以降のものは対象外
                    if (timestamp + TimeUnit.HOURS.toMillis(24) <= eventEndTime) {
                        continue;
                    }
                    // 終了済みは除く（timestamp未満とする）
                    if (eventEndTime < timestamp) continue;

                    EventInfo eventInfo = new EventInfo(eventId, calendarId, eventTitle, eventStartTime, eventEndTime, tzMinutes);
                    eventInfoList.add(eventInfo);
                }
                // Runs only with a non-null cursor. With no matching rows it still clears the
                // selection, leaving current, next and waiting empty.
                settingEventInfo.updateSettingEventInfos(timestamp, eventInfoList);
            }
        }
        catch (SecurityException e) {
            Log.d(Log.Tag.OTHER, "catch:" + e.getMessage());
        }
        catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return settingEventInfo;
    }

    /**
     * 現在の設定に基づくアカウント情報のリスト取得<br>
     * 全アカウントを使う設定の場合は全アカウント情報をリストにして返す<br>
     * @param context コンテキスト
     * @return アカウント情報リスト
     */
    public static List<AccountInfo> getCurrentAccountInfoList(Context context) {
        // With the use-all-accounts preference on, every Google account found on the device is
        // used; otherwise only the stored names, which may not match any calendar.
        if (CasioLibPrefs.isScheduleTimerUseAllAccounts(context)) {
            return getAccountInfoList(context);
        }
        else {
            List<AccountInfo> ret = new ArrayList<>();
            for (String accountName : CasioLibPrefs.getScheduleTimerAccountNameSet(context)) {
                ret.add(new AccountInfo(accountName));
            }
            return ret;
        }
    }

    /**
     * 現在の設定に基づく全ての設定予定情報のリスト取得<br>
     * 現在の設定 全アカウントからカレンダーIDを取得し予定を探す＜br>
     * @param context コンテキスト
     * @param currentTime 設定時刻
     * @return 予定情報のリスト
     */
    public static List<EventInfo> getCurrentSettingEventInfoList(Context context, long currentTime) {
        List<AccountInfo> accountInfoList = getCurrentAccountInfoList(context);
        if (accountInfoList.isEmpty()) {
            Log.d(Log.Tag.BLUETOOTH, "ScheduleTimerServer getCurrentSettingEventInfoList() account is not setting.");
            // No query is run when no account is configured, and the caller then writes zero times
            // to every slot.
            return Collections.emptyList();
        }
        // Accounts resolve to calendar IDs first. getSettingEventInfo treats an empty ID list as
        // having no events.
        List<Long> calendarIdList = getCalendarIdList(context, accountInfoList);
        Log.d(Log.Tag.BLUETOOTH, "ScheduleTimerServer getCurrentSettingEventInfoList() calendarIdList=" + calendarIdList);
        SettingEventInfo settingEventInfo = getSettingEventInfo(context, currentTime, calendarIdList);
        return settingEventInfo.getAllEventInfoList();
    }

    /**
     * 腕時計側の時刻が異なる場合に予定時刻を送信可能か調べる<br>
     * @return true の場合、時刻合わせが完了し同期している
     */
    private boolean isEnableSendScheduleTimerForDifferentWatchTime() {
        // Sending is refused when there is no time adjustment server or its watch status base time
        // differs, because a watch running on a different time would fire the timers at the wrong
        // moments.
        TimeAdjustmentServerForAlwaysConnect timeAdjustmentServerForAlwaysConnect = mConnectWatchClient.getTimeAdjustmentServerForAlwaysConnect();
        if (timeAdjustmentServerForAlwaysConnect == null) {
            Log.w(Log.Tag.BLUETOOTH, "ScheduleTimerServer isEnableSendScheduleTimerForDifferentWatchTime() TimeAdjustmentServerForAlwaysConnect is null.");
            return false;
        }
        boolean ret = !timeAdjustmentServerForAlwaysConnect.isDifferentWatchStatusBaseTime();
        Log.d(Log.Tag.BLUETOOTH, "ScheduleTimerServer isEnableSendScheduleTimerForDifferentWatchTime() ret=" + ret);
        return ret;
    }

    /**
     * 現在の設定状況を腕時計に送信する<br>
     * 現在時刻と設定から送信する予定を計算し腕時計に送信する<br>
     * @param aCommand コマンド番号
     * <pre>
     * 0 : 腕時計の設定変更時
     * 1 : 時刻合わせ後
     * 2 : カレンダデータ
     * </pre>
     */
    public void requestSendScheduleTimerData(byte aCommand) {
        // Uses the library's corrected clock rather than the system clock. The calendar queries
        // run on the calling thread before the send is queued.
        long currentTime = TimeCorrectInfo.getInstance().currentTimeMillis();
        requestSendScheduleTimerData(aCommand, currentTime, getCurrentSettingEventInfoList(mGattClientService, currentTime));
    }

    /**
     * 腕時計に送信する<br>
     * @param aCommand コマンド番号
     * <pre>
     * 0 : 腕時計の設定変更時
     * 1 : 時刻合わせ後
     * 2 : カレンダデータ
     * </pre>
     * @param aCurrentTime 現在時刻（設定予定計算用）
     * @param aEventInfoList 設定する予定のリスト
     */
    public void requestSendScheduleTimerData(final byte aCommand, final long aCurrentTime, final List<EventInfo> aEventInfoList) {
        Log.d(Log.Tag.BLUETOOTH, "ScheduleTimerServer requestSendScheduleTimerData() post");
        // The write sequence runs only once the SCHEDULE_TIMER_SERVER token is granted. Each path
        // below releases the token, so the connection's other token work can continue.
        mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.SCHEDULE_TIMER_SERVER,
                new ConnectWatchClient.ConnectionProcessTokenTask() {
                    @Override
                    protected void run(final ConnectWatchClient.ConnectionProcessToken aToken) {
                        Log.d(Log.Tag.BLUETOOTH, "ScheduleTimerServer requestSendScheduleTimerData() run command=" + aCommand);
                        // When the watch time is not in sync, nothing is written and listeners
                        // hear false; no send log is stored.
                        if (!isEnableSendScheduleTimerForDifferentWatchTime()) {
                            mGattClientService.notifyOnScheduleTimerScheduleUpdated(mConnectWatchClient.getDevice(), false);
                            aToken.releaseToken();
                            return;
                        }
                        // Collects only the events whose slot write succeeded, for the database
                        // record and saveLog.
                        final ScheduleTimerSendLog scheduleTimerSendLog = new ScheduleTimerSendLog(mConnectWatchClient.getDevice().getAddress(), aCurrentTime);
                        IOnFinishWriteScheduleTimerCallback aCallback = new IOnFinishWriteScheduleTimerCallback() {
                            @Override
                            public void onFinish(final boolean aSuccess, int aScheduleNo) {
                                // Schedule number N carries list entry N−1, so a successful write
                                // of slot 2 logs aEventInfoList.get(1). The kick-off call with 0
                                // and slots beyond the list add nothing.
                                if (aSuccess && aScheduleNo > 0 && (aScheduleNo - 1) < aEventInfoList.size()) {
                                    scheduleTimerSendLog.addEventInfo(aEventInfoList.get(aScheduleNo - 1));
                                }
                                if (aSuccess) {
                                    // Each success chains the next slot, always through slot 5,
                                    // whatever the list size. A failure skips the chaining and
                                    // falls through to logging with the failed number.
                                    if (aScheduleNo + 1 <= 5) { // scheduleNoは１始まり 5つまで
                                        // 引数は 次のスケジュール番号、設定したい予定（番号1でaEventInfoList の 0番目の予定）、IOnFinishWriteScheduleTimerCallback自身
                                        EventInfo eventInfo = null;
                                        // Slots past the end of the list get a null event and so
                                        // are written with zero start and end times.
                                        if (aScheduleNo < aEventInfoList.size()) {
                                            eventInfo = aEventInfoList.get(aScheduleNo);
                                        }
                                        requestWriteSettingForScheduleTimer(aCommand, aScheduleNo + 1, eventInfo, this);
                                        return;
                                    }
                                    Log.d(Log.Tag.BLUETOOTH, "ScheduleTimerServer requestSendScheduleTimerData() success.");
                                }
                                else {
                                    Log.w(Log.Tag.BLUETOOTH, "ScheduleTimerServer requestSendScheduleTimerData() failed. scheduleNo=" + aScheduleNo);
                                }
                                // The log is stored both after slot 5 succeeds and after any
                                // failure, so partial sends are recorded too.
                                CasioLib.getInstance().getDBHelper().insertOrUpdateScheduleTimerSendLog(scheduleTimerSendLog);
                                ScheduleTimerServer.this.saveLog(scheduleTimerSendLog, aSuccess);
                                // Notification and token release are posted to the service
                                // handler, so they run on that thread rather than in the write
                                // callback.
                                mServiceHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mGattClientService.notifyOnScheduleTimerScheduleUpdated(mConnectWatchClient.getDevice(), aSuccess);
                                        aToken.releaseToken();
                                    }
                                });
                            }
                        };
                        // Calling the callback with success and schedule number 0 logs nothing and
                        // starts the chain at slot 1.
                        aCallback.onFinish(true, 0);
                    }
                });
    }

    /**
     * ログ出力<br>
     * @param scheduleTimerSendLog 送信情報
     * @param success true の場合は成功
     */
    private void saveLog(ScheduleTimerSendLog scheduleTimerSendLog, boolean success) {
        // A header line with the corrected current time and the outcome is written with log type 2
        // whether or not the send succeeded.
        String buffer = DateFormat.format("yyyy/MM/dd kk:mm", TimeCorrectInfo.getInstance().currentCalendar()).toString() +
                (success ? " sent succeeded." : " sent error.");
        CasioLib.getInstance().getDBHelper().insertLog(2, buffer);

        if (success) {
            // Per-event lines are only added on success, numbered from 1 in send-log order, which
            // follows slot order.
            int i = 1;
            Calendar sTarget = TimeCorrectInfo.getCommonCalendarUTC();
            Calendar eTarget = TimeCorrectInfo.getCommonCalendarUTC();
            for (EventInfo eventInfo : scheduleTimerSendLog.getEventInfoList()) {
                sTarget.setTimeInMillis(eventInfo.getStartTime());
                eTarget.setTimeInMillis(eventInfo.getEndTime());
                buffer = String.format(Locale.ENGLISH, "  [%d] %s %s - %s", i,
                        eventInfo.getTitle(), DateFormat.format("yyyy/MM/dd kk:mm", sTarget).toString(),
                        DateFormat.format("yyyy/MM/dd kk:mm", eTarget).toString());
                CasioLib.getInstance().getDBHelper().insertLog(2, buffer);
                i++;
            }
        }
    }

    /**
     * 設定書き込み完了コールバック<br>
     */
    private interface IOnFinishWriteScheduleTimerCallback {
        /**
         * コールバック<br>
         * @param aSuccess 成功した場合 true
         * @param aScheduleNo 終了したアラームNo
         */
        void onFinish(boolean aSuccess, int aScheduleNo);
    }

    /**
     * カレントアラーム情報書き込み要求<br>
     * @param aCommand コマンド番号
     * <pre>
     * 0 : 腕時計の設定変更時
     * 1 : 時刻合わせ後
     * 2 : カレンダデータ
     * </pre>
     * @param aScheduleNo アラームNo
     * @param eventInfo イベント情報
     * @param aCallback 書き込み完了コールバック
     */
    private void requestWriteSettingForScheduleTimer(byte aCommand, int aScheduleNo, EventInfo eventInfo, final IOnFinishWriteScheduleTimerCallback aCallback) {
        // With no features service the callback fails at once for this slot, which ends the chain.
        if (mWatchFeatureService == null) {
            aCallback.onFinish(false, aScheduleNo);
            return;
        }
        // The one-shot listener is attached before the write is issued so the completion is not
        // missed, and it detaches itself on the first write result.
        mWatchFeatureService.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteSettingForScheduleTimer(int aStatus) {
                mWatchFeatureService.removeListener(this);
                // Only GATT_SUCCESS counts as success; any other status ends the chain in
                // requestSendScheduleTimerData.
                aCallback.onFinish(aStatus == BluetoothGatt.GATT_SUCCESS, aScheduleNo);
            }
        });
        // A null event is sent as start and end 0, the same values used for slots with nothing to
        // show.
        mWatchFeatureService.writeCasioSettingForScheduleTimer(aCommand, aScheduleNo, eventInfo != null ? eventInfo.mStartTime : 0, eventInfo != null ? eventInfo.mEndTime : 0);
    }

    /**
     * 予定送信ログ<br>
     */
    public static class ScheduleTimerSendLog {
        /**
         * Only the MAC address is kept for the device, taken from the connected device when the
         * send starts.
         */
        private final String mDeviceAddress;
        private final long mTimestamp;
        private final List<EventInfo> mEventInfoList = new ArrayList<>();

        /**
         * コンストラクタ<br>
         * @param deviceAddress デバイスアドレス
         * @param timestamp タイムスタンプ
         */
        public ScheduleTimerSendLog(String deviceAddress, long timestamp) {
            mDeviceAddress = deviceAddress;
            mTimestamp = timestamp;
        }

        /**
         * 送信した予定を追加する<br>
         * @param eventInfo 送信した予定
         */
        public void addEventInfo(EventInfo eventInfo) {
            mEventInfoList.add(eventInfo);
        }

        /**
         * デバイスアドレスを取得する<br>
         * @return デバイスアドレス
         */
        public String getDeviceAddress() {
            return mDeviceAddress;
        }

        /**
         * タイムスタンプを取得する<br>
         * @return タイムスタンプ
         */
        public long getTimestamp() {
            return mTimestamp;
        }

        /**
         * 送信した予定のリスト取得<br>
         * @return　送信した予定のリスト
         */
        public List<EventInfo> getEventInfoList() {
            // Returns a copy, so saveLog and the database helper cannot change the recorded
            // events.
            return new ArrayList<>(mEventInfoList);
        }
    }
}
