/*
 * Runs delayed and periodic Runnables keyed by a type string, as an abstract Android Service. Each
 * schedule call stores a ScheduledTask in mTaskMap and arms an AlarmManager broadcast whose Intent
 * carries that type as its MIME type. A broadcast receiver registered in onCreate holds a wake
 * lock. When an intent with that type reaches onStartCommand, the service looks the task up and
 * passes it to postTask. On API 31+ without exact-alarm permission, delays under 60 s use a
 * Handler instead of an alarm. postTask removes one-shot tasks or re-arms periodic ones, then
 * posts the Runnable to a single HandlerThread, so tasks run one at a time off the main thread.
 */
package com.dradania.casiolib.ble.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;

import androidx.core.app.PendingIntentCompat;
import androidx.core.content.ContextCompat;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AlarmManagerを使う際の代替えモジュール
 *
 */
public abstract class ScheduledTaskService extends Service {
    /** ScheduleTaskを待機中の状態のBroadcast Intentの Action */
    private static final String ACTION_SCHEDULED_TASK = "com.dradania.casiolib.ble.common.action.SCHEDULED_TASK";

    /** スケジュールのタイプ: GTS ログ */
    public static final String TYPE_GTS_LOG = "private/gts_log";
    /** スケジュールのタイプ: ConvoyDataReceive */
    public static final String TYPE_CONVOY_DATA_RECEIVE = "private/convoy_data_receive";
    /** スケジュールのタイプ: Scan */
    public static final String TYPE_SCAN = "private/scan";
    /** スケジュールのタイプ: scanAddress() */
    public static final String TYPE_START_OBSERVING = "private/start_observing";
    /** スケジュールのタイプ: 接続確立延長 */
    public static final String TYPE_EXTEND_CONNECTING = "private/extend_connecting";
    /** スケジュールのタイプ: 無接続終了 */
    public static final String TYPE_TERMINATE_TIMEOUT = "private/terminate_timeout";
    /** スケジュールのタイプ: RSSI測定 */
    public static final String TYPE_READ_REMOTE_RSSI = "private/read_remote_rssi";
    /** スケジュールのタイプ: TxPower測定ポーリング */
    public static final String TYPE_READ_TX_POWER_POLLING = "private/read_tx_power_polling";
    /** スケジュールのタイプ: TxPower測定失敗で中断 */
    public static final String TYPE_READ_TX_POWER_FAIL = "private/read_tx_power_fail";
    /** スケジュールのタイプ: ConnectionUpdate */
    public static final String TYPE_CONNECTION_UPDATE = "private/connection_update";
    /** スケジュールのタイプ: ConnectTimeout */
    public static final String TYPE_CONNECTION_TIMEOUT = "private/connection_timeout";
    /** スケジュールのタイプ: 国情報判断 */
    public static final String TYPE_COUNTRY_JUDGMENT = "private/country_judgment";
    /** スケジュールのタイプ: 時刻合わせ時の常時接続タイムアウト */
    public static final String TYPE_TIME_ADJUSTMENT_ALWAYS_CONNECT_TIMEOUT = "private/time_adjustment_always_connect_timeout";
    /** スケジュールのタイプ: 国判定タイムアウト */
    public static final String TYPE_COUNTRY_MAXMIND_TIMEOUT = "private/country_maxmind_timeout";
    /** スケジュールのタイプ: デモ時間進行ポーリング */
    public static final String TYPE_DEMO_LOCATION_POLLING = "private/demo_location_polling";
    /** スケジュールのタイプ: 生存確認タイムアウト */
    public static final String TYPE_LIVE_CHECK_TIMEOUT = "private/live_check_timeout";
    /** スケジュールのタイプ: Gatt通信オープン中にスレブ側からサービス変更indicationが通知されても、ServiceDiscoveryの実行を禁止する処理の延長 */
    public static final String TYPE_INHIBIT_SERVICE_DISCOVERY = "private/inhibit_service_discovery";
    /** スケジュールのタイプ: Scan*/
    public static final String TYPE_BACKGROUND_SCAN_TIMEOUT = "private/background_scan_timeout";
    /** スケジュールのタイプ: 同期式のBGMの再生終了タイマー */
    public static final String TYPE_SYNCHRONOUS_BUZZER_STOP_TIMER = "private/synchronous_buzzer_stop_timer";
    /** スケジュールのタイプ: 遅延リスキャンADV送信のためのGATTサーバーのオープン */
    public static final String TYPE_OPEN_GATT_SERVER = "private/open_gatt_server";
    /** スケジュールのタイプ: Convoy収集ログの削除 */
    public static final String TYPE_CLEANUP_COLLECTION_LOG = "private/cleanup_collection_log";
    /** スケジュールのタイプ: Convoy ConfigParameterのGATT Write */
    public static final String TYPE_CONFIG_PARAMETER_WRITER = "private/config_parameter_writer";
    /** スケジュールのタイプ: メール通知のポーリング */
    public static final String TYPE_MAIL_POLLING = "private/mail_polling";
    /** スケジュールのタイプ: メール画面の手動更新 */
    public static final String TYPE_MAIL_MANUAL = "private/mail_manual";
    /**
     * スケジュールのタイプ: ConnectionStateによるConnectEventTrackerの更新
     */
    public static final String TYPE_CONNECT_EVENT_TRACKER = "private/connect_event_tracker";
    /**
     * スケジュールのタイプ: ConnectionStateで未接続の場合のScan
     */
    public static final String TYPE_SCAN_FOR_NORDIC_BLE_FIRM = "private/scan_for_nordic_ble_firm";
    public static final String TYPE_RESET_CONNECT_AUTO_FOR_AUTO_CONNECT_TIME = "private/reset_connect_auto_for_auto_connect_time";
    /**
     * スケジュールのタイプ: Bluetoothのリセット
     */
    public static final String TYPE_REBOOT_BT = "private/reboot_bt";
    /**
     * ScheduledTask: ScanConnector のアップデート可否を更新
     */
    public static final String TYPE_RESET_UPDATE_ENABLED_SCAN_CONNECTOR = "private/reset_update_enabled_scan_connector";
    /** Doze mode の wakeup のためにアラーム時刻をセットした場合のスケジュールのタイプ */
    private static final String TYPE_WAKEUP_DOZE_MODE = "private/wakeup_doze_mode";
    /** スケジュールのタイプ: TicLifeLogアプリからロードリストア */
    public static final String TYPE_RESTART_LOAD_LIFELOG = "private/restart_load_lifelog";

    /**
     * Schedule type string; the "private/" prefix is what lets the IntentFilter registered in
     * onCreate match it.
     */
    public static final String TYPE_SCAN_TIMEOUT_FOR_NORDIC_BLE_FIRM = "private/scan_timeout_for_nordic_ble_firm";
    /**
     * ScheduledTask: 再書き込みのリクエストが送信され返事がなくタイムミアウトしたときにONにするスケジュール
     */
    public static final String TYPE_REWRITE_STEP_COUNT_DATA_REQUEST_TIMEOUT = "private/rewrite_step_count_data_request_timeout";

    /**
     * ScheduledTask: Calendarの同期
     */
    public static final String TYPE_CALENDAR = "private/calendar";

    /** Wake lock が解除されるまでの時間(msec) */
    private static final long WAKE_LOCK_TIMEOUT = 10 * 1000;
    /** setAndAllowWhileIdle の onetime の下限設定値(msec) */
    private static final long SET_AND_ALLOW_WHILE_IDLE_TERM = 15 * 60 * 1000;
    /**
     * ScheduleHandlerタスク登録の閾値(ms)
     * 正確なアラームが使えない場合、60秒未満は代わりにScheduledHandlerタスクを登録する。
     */
    private static final long SCHEDULE_HANDLER_DELAY = 60 * 1000L;

    /** タイプ指定を含むBroadcast */
    private ScheduledTaskReceiver mScheduledTaskReceiver;
    /** ScheduledTaskService内の発遅延実行タスクを担うHandler */
    private Handler mTaskHandler;
    /** スケジュールされたタスクのタイプ→タスク のMap */
    private final Map<String, ScheduledTask> mTaskMap = new ConcurrentHashMap<String, ScheduledTask>();
    /** スケジュールされたタスク→登録時刻 のMap */
    private final Map<ScheduledTask, Long> mTaskDelayTimeMap = new ConcurrentHashMap<ScheduledTask, Long>();
    /** スケジュールされたTaskに対応するRunnable */
    private final Map<ScheduledTask, Runnable> mScheduleTaskRunnableMap = new ConcurrentHashMap<ScheduledTask, Runnable>();
    /** スケジュールされたタスク→実行回数 のMap */
    private final Map<ScheduledTask, Integer> mScheduleTaskCountMap = new ConcurrentHashMap<ScheduledTask, Integer>();
    /** setAndAllowWhileIdle が呼ばれた最終時刻 */
    private long mSetAndAllowBeforeTime = 0;

    /** ログ保存用：ファイル名 */
    private final String DOZE_MODE_LOG_FILE = "doze_mode_log";
    /** ログ保存用：拡張子 */
    private final String DOZE_MODE_LOG_FILE_EXT = ".txt";
    /** ログ保存用：ログファイルパス */
    private String doze_mode_log_path;
    /** ログ保存用：ファイルオブジェクト.*/
    private File file;
    /** ログ保存用：ライタブル. */
    private BufferedWriter writer = null;

    /**
     * スケジュールされたタスクを格納するオブジェクト
     */
    private static final class ScheduledTask {
        /** タスクのタイプ */
        public final String mType;
        /** タスク実体 */
        public final Runnable mTask;
        /** タスクのピリオド 定周期実行しない場合は負値を設定する */
        public final long mPeriod;

        /**
         * コンストラクタ
         *
         * @param aType タスクのタイプ
         * @param aTask　タスク実体
         */
        public ScheduledTask(String aType, Runnable aTask) {
            // A period of -1 marks a one-shot task; onStartCommand and the handler Runnable treat
            // any period <= 0 as run-once.
            this(aType, aTask, -1L);
        }

        /**
         * コンストラクタ
         *
         * @param aType タスクのタイプ
         * @param aTask　タスク実体
         * @param aPeriod タスクのピリオド
         */
        public ScheduledTask(String aType, Runnable aTask, long aPeriod) {
            super();
            mType = aType;
            mTask = aTask;
            mPeriod = aPeriod;
        }
    }

    /**
     * タスク固有のタイプを取得(端末毎に別のタイマーが指定できるようにするため、タイプに対してデバイスの識別子を追加してタイマー設定/解除する)
     * @param aTypeBase タスクのベースとなるタイプ文字列
     * @param aDevice ターゲットデバイス
     * @return タスク固有のタイプ
     */
    public static String getType(String aTypeBase, BluetoothDevice aDevice) {
        // Without a device the base type is used unchanged, so all callers share one timer key for
        // that type.
        if (aDevice == null) {
            return aTypeBase;
        }
        // デバイスアドレスは、"XX:XX:XX:XX:XX:XX"のフォーマットになっているため、":"を除去する
        String address = aDevice.getAddress().replace(":", "");
        // Colons are stripped and the address is joined with "_", giving each device its own key
        // in mTaskMap and its own PendingIntent, while keeping the "private/" prefix the filter
        // needs.
        return aTypeBase + "_" + address;
    }

    /**
     * スケジュールタイプを含むPendingIntentを生成して返す
     *
     * @param aType
     *            スケジュールタイプ
     * @return スケジュールタイプを含むPendingIntent
     */
    private PendingIntent createPendingIntent(String aType) {
        // The type is set as the Intent's MIME type; PendingIntent identity compares the type, so
        // each type gets a distinct PendingIntent even though the request code is always -1, and
        // cancel() rebuilds a matching one.
        Intent intent = (new Intent(ACTION_SCHEDULED_TASK)).setType(aType);
        intent.setPackage(getPackageName());
        // FLAG_UPDATE_CURRENT with isMutable false yields an immutable PendingIntent that reuses
        // an existing one for the same type.
        return PendingIntentCompat.getBroadcast(this, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT, false);
    }

    /**
     * コンストラクタ
     */
    public ScheduledTaskService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String simpleName = getClass().getSimpleName();
        Log.d(Log.Tag.OTHER, "ScheduledTaskService(" + simpleName + ").onCreate() start");
        // BroadcastReceiverの生成と登録
        String threadName = simpleName + "-ScheduledTaskService";
        // A dedicated HandlerThread gives every posted task and every handler fallback one serial
        // background thread.
        HandlerThread handlerThread = new HandlerThread(threadName);
        handlerThread.start();
        mTaskHandler = new Handler(handlerThread.getLooper());
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock is handed to the receiver with a 10 s timeout; releaseWakeLock() in
        // this class just delegates to the receiver.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, threadName);
        mScheduledTaskReceiver = new ScheduledTaskReceiver(getClass(), wakeLock, WAKE_LOCK_TIMEOUT);
        try {
            IntentFilter filter = new IntentFilter(ACTION_SCHEDULED_TASK, "private/*");
            // RECEIVER_NOT_EXPORTED, together with setPackage in createPendingIntent, limits these
            // broadcasts to this app.
            ContextCompat.registerReceiver(this, mScheduledTaskReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Log.e(Log.Tag.OTHER, "catch:", e);
        }

        Log.d(Log.Tag.OTHER, "ScheduledTaskService(" + simpleName + ").onCreate() end");
    }

    @Override
    public void onDestroy() {
        // Quitting the looper drops any queued handler Runnables; alarms already set in
        // AlarmManager are not cancelled here.
        mTaskHandler.getLooper().quit();
        // Unregisters the receiver registered in onCreate; onDestroy must not run without a prior
        // onCreate.
        unregisterReceiver(mScheduledTaskReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
        String simpleName = getClass().getSimpleName();
        Log.d(Log.Tag.OTHER, "ScheduledTaskService(" + simpleName + ").onStartCommand() start aIntent=" + aIntent
                + ", aFlags=" + aFlags + ", aStartId=" + aStartId);
        // Intents without a type are ignored, and START_STICKY restarts may deliver a null intent.
        if (aIntent != null) {
            String type = aIntent.getType();
            if (type != null) {
                ScheduledTask scheduledTask = mTaskMap.get(type);
                Log.d(Log.Tag.OTHER, "ScheduledTaskService#onStartCommand() type=" + type);
                // The alarm fired but no task of that type is registered, so the alarm is
                // cancelled and the receiver's wake lock released.
                if (scheduledTask == null) {
                    // 指定タイプのタスクが登録されていないときはIntent転送のキャンセルもしておく
                    cancel(type);
                    releaseWakeLock();
                } else {
                    // A period <= 0 runs the task once and unregisters it; otherwise postTask
                    // re-arms it for the next period.
                    postTask(scheduledTask, scheduledTask.mPeriod <= 0);

                }
            }
        }
        Log.d(Log.Tag.OTHER, "ScheduledTaskService(" + simpleName + ").onStartCommand() end");
        return START_STICKY;
    }

    /**
     * WakeLockの開放
     */
    public void releaseWakeLock() {
        mScheduledTaskReceiver.releaseWakeLock();
    }

    /**
     * 指定タイプのタスクがスケジュールされているか否かを取得する
     *
     * @param aType
     *            タイプ
     * @return 指定タイプのタスクがスケジュールされているか否か
     */
    final public boolean hasTask(String aType) {
        // Lookup uses the exact key, so per-device types must be built with getType() the same way
        // they were scheduled.
        return mTaskMap.containsKey(aType);
    }

    /**
     * スケジュールされているタスクのperiod値をミリ秒数で取得します。
     *
     * @param aType
     *            タスクのタイプ
     * @return スケジュールされているタスクのperiod値(msec)。該当タイプのスケジュールが存在しない場合は-1が返る。
     */
    final public long getScheduledTaskPeriod(String aType) {
        // Returns -1 both when the type is absent and for a one-shot task, whose period is -1, so
        // -1 alone does not tell these apart.
        ScheduledTask st = mTaskMap.get(aType);
        if (st == null) {
            return -1;
        }
        return st.mPeriod;
    }

    /**
     * 指定タイプのスケジュール済みタスクのスケジュールをキャンセルする
     *
     * @param aType
     *            アクションの種類/URL
     */
    final public void cancel(String aType) {
        String message = "ScheduledTaskService#cancel() type=" + aType;
        Log.d(Log.Tag.OTHER, message);

        // The doze log is written only when the preference enables it; the same check guards every
        // logWrite call.
        if (CasioLibPrefs.isScheduleTimerSaveDozeLog(this)) {
            logWrite(message);
        }

        // Handler-side bookkeeping is cleared first: the pending Runnable, run count and
        // registration time.
        ScheduledTask registered = mTaskMap.get(aType);
        if(registered != null) {
            Log.d(Log.Tag.OTHER, "ScheduledTaskService#removeCallbacks() type=" + aType);
            mTaskHandler.removeCallbacks(mScheduleTaskRunnableMap.get(registered));
            mScheduleTaskCountMap.remove(registered);
            mTaskDelayTimeMap.remove(registered);
        }
        // The type entry and the alarm are removed even when no task was registered, so a stale
        // alarm for the type is still cancelled.
        mTaskMap.remove(aType);
        AlarmManager scheduler = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // 既に同一PendingIntent のスケジュールが存在する場合も自動的にキャンセルされる
        scheduler.cancel(createPendingIntent(aType));
    }

    /**
     * 遅延実行タスクを登録する 同一タイプのタスクが既に登録されている場合は新たに登録するものに更新される
     *
     * @param aType
     *            タイプ
     * @param aTask
     *            タスク実体
     * @param aDelayInMillis
     *            遅延時間(msec)
     */
    final public void schedule(String aType, Runnable aTask, long aDelayInMillis) {
        String message = "ScheduledTaskService#schedule() type=" + aType + ", delay=" + aDelayInMillis;
        Log.d(Log.Tag.OTHER, message);

        if (CasioLibPrefs.isScheduleTimerSaveDozeLog(this)) {
            logWrite(message);
        }
        // A one-shot task has period -1; replacing an existing type leaves the old object's
        // handler Runnable to discard itself when it fires.
        ScheduledTask scheduledTask = new ScheduledTask(aType, aTask);
        // Replacing the map entry also replaces the type's alarm, because the new PendingIntent
        // matches the old one.
        mTaskMap.put(aType, scheduledTask);
        schedule(scheduledTask, aDelayInMillis);
    }

    /**
     * 定周期実行タスクを登録する 同一タイプのタスクが既に登録されている場合は新たに登録するものに更新される
     *
     * @param aType
     *            タイプ
     * @param aTask
     *            タスク実体
     * @param aDelayInMillis
     *            初回の遅延時間(msec)
     * @param aPeriodInMillis
     *            定周期実行時間(msec)
     */
    final public void schedule(String aType, Runnable aTask, long aDelayInMillis, long aPeriodInMillis) {
        String message = "ScheduledTaskService#schedule() type=" + aType + ", delay=" + aDelayInMillis + ", period="
                + aPeriodInMillis;
        Log.d(Log.Tag.OTHER, message);

        if (CasioLibPrefs.isScheduleTimerSaveDozeLog(this)) {
            logWrite(message);
        }
        // The first run comes after aDelayInMillis; each later run is re-armed by postTask with
        // aPeriodInMillis, counted from when the previous run was posted.
        ScheduledTask scheduledTask = new ScheduledTask(aType, aTask, aPeriodInMillis);
        // Putting under an existing type replaces the earlier task, periodic or one-shot.
        mTaskMap.put(aType, scheduledTask);
        schedule(scheduledTask, aDelayInMillis);
    }

    /**
     * 遅延時間を指定してスケジュールを登録する
     *
     * @param aTask
     *            スケジュール対象タスク
     * @param aDelayInMillis
     *            遅延時間(msec)
     */
    private void schedule(ScheduledTask aTask, long aDelayInMillis) {
        // The reference comparison matches when the type is the TYPE_SCAN constant itself. In the
        // background with companion mode, the scan is cancelled, which also removes the entry just
        // put, and nothing is armed.
        if(aTask.mType == TYPE_SCAN
                && !CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground()
                && CasioLibUtil.isUseCompanion())
        {
            Log.w(Log.Tag.OTHER, "ScheduledTaskService#schedule()"+aTask.mType+ "is canceled in background");
            cancel(TYPE_SCAN);
            return;
        }

        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The trigger time is wall-clock time from TimeCorrectInfo plus the delay, used with
        // RTC_WAKEUP.
        long triggerAtMillis = TimeCorrectInfo.getDeviceCurrentTimeMillis() + aDelayInMillis;
        PendingIntent pi = createPendingIntent(aTask.mType);
        // 60秒以上はAlarmManager、60秒未満はScheduledHandlerで対応する
        if (Build.VERSION.SDK_INT >= 31 && !manager.canScheduleExactAlarms()) {
            if (aDelayInMillis < SCHEDULE_HANDLER_DELAY){
                // 60sec未満の場合はHandlerを使う
                scheduleHandler(aTask, aDelayInMillis);
            } else{
                setAndAllowWhileIdleWithLimit(manager, triggerAtMillis, pi);
            }

        } else {
            manager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
        }
        // The run count starts at 1 on first scheduling and is incremented by postTask on each
        // periodic run.
        if(mScheduleTaskCountMap.get(aTask) == null){
            mScheduleTaskCountMap.put(aTask, 1);
        }

        // An existing registration time is kept, so delayedTime in postTask measures from the
        // first schedule since the last run.
        if(mTaskDelayTimeMap.get(aTask)!=null){
            return;
        }
        mTaskDelayTimeMap.put(aTask,TimeCorrectInfo.getDeviceCurrentTimeMillis());
    }
    /**
     * setAndAllowWhileIdle の設定呼び出しに制限を付ける
     *
     * 15 分に 1 回に制限したいので次の呼び出し許可を mSetAndAllowBeforeTime + SET_AND_ALLOW_WHILE_IDLE_TERM (ms) とし、
     * setAndAllowWhileIdle を呼ぶ代わりに set を使用する
     *
     * @param manager  AlarmManager
     * @param triggerAtMillis アラームが発行されるUNIX開始からのミリ秒
     * @param pi PendingIntent
     */
    private void setAndAllowWhileIdleWithLimit(AlarmManager manager, long triggerAtMillis, PendingIntent pi) {
        // Example: mSetAndAllowBeforeTime starts at 0, so the first call uses
        // setAndAllowWhileIdle. A call 5 minutes later falls back to set, which idle mode may
        // defer.
        if (TimeCorrectInfo.getDeviceCurrentTimeMillis() - mSetAndAllowBeforeTime > SET_AND_ALLOW_WHILE_IDLE_TERM) {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
            // The time is recorded only when setAndAllowWhileIdle was actually used, so the
            // 15-minute window counts from that call.
            mSetAndAllowBeforeTime = TimeCorrectInfo.getDeviceCurrentTimeMillis();
        } else {
            // 15 分に 1 回に制限するため setAndAllowWhileIdle は使用しない
            manager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);

        }
    }
    /**
     * AlarmManager制限に引っ掛かった場合にscheduleTimerの代替をするHandler
     * @param scheduledTask 実行するタスク
     * @param aDelayInMillis タイマー時間
     */
    private void scheduleHandler(ScheduledTask scheduledTask, long aDelayInMillis){
        // Delays below 5000 ms are raised to 5000 ms; for example, a 2000 ms request runs after 5
        // s.
        Log.d(Log.Tag.OTHER, "ScheduledTaskService#scheduleHandler() type=" + scheduledTask.mType + ", delay=" + aDelayInMillis);

        // When the Runnable fires, it re-checks the registration. If the type is gone, it cancels
        // and releases the wake lock. If the entry is a different object, the type was
        // rescheduled, so it only removes itself. If it is the same object, it runs the task.
        mScheduleTaskRunnableMap.put(scheduledTask , new Runnable() {
            @Override
            public void run() {
                ScheduledTask task = mTaskMap.get(scheduledTask.mType);
                if(task==null){
                    cancel(scheduledTask.mType);
                    releaseWakeLock();
                    Log.d(Log.Tag.OTHER, "ScheduledTaskService#scheduleHandler() removeCallbacks type=" + scheduledTask.mType);
                    mTaskHandler.removeCallbacks(this);
                }else if(task != scheduledTask){
                    // 同一タイプが別タスクで再登録済みのため、このRunnableは実行しない
                    mScheduleTaskRunnableMap.remove(scheduledTask);
                }else{
                    // For periodic tasks, queued copies of this Runnable are removed before
                    // postTask re-schedules, which maps a fresh Runnable to the task.
                    boolean one_shot = task.mPeriod <= 0;
                    if(!one_shot) {
                        mTaskHandler.removeCallbacks(mScheduleTaskRunnableMap.get(scheduledTask));
                    }
                    postTask(scheduledTask, one_shot);
                }
            }
        });

        // 遅延時間は最低5秒とする
        mTaskHandler.postDelayed(mScheduleTaskRunnableMap.get(scheduledTask),aDelayInMillis < 5000L?5000L:aDelayInMillis);
    }

    private void postTask(ScheduledTask scheduledTask, boolean oneshot){
        // delayedTime is the time since registration; if no registration time is stored, the
        // subtraction uses 0, so the logged value is the current time itself.
        long delayedTime = TimeCorrectInfo.getDeviceCurrentTimeMillis() - ((mTaskDelayTimeMap.get(scheduledTask)==null)?0:mTaskDelayTimeMap.get(scheduledTask));
        mTaskDelayTimeMap.remove(scheduledTask);
        // The count logs as -1 when no count is stored, which happens for alarm-driven one-shots
        // cancelled in between.
        Integer integer = (mScheduleTaskCountMap.get(scheduledTask) == null) ? -1 : mScheduleTaskCountMap.get(scheduledTask);
        String message = "ScheduledTaskService#postTask() type=" + scheduledTask.mType + ", delayedTime=" + delayedTime + ", period=" + scheduledTask.mPeriod + ", count=" + integer;
        Log.d(Log.Tag.OTHER, message);
        if (CasioLibPrefs.isScheduleTimerSaveDozeLog(this)) {
            logWrite(message);
        }
        // 定周期実行対象でない場合は、すぐに登録を削除する
        if(oneshot){
            mTaskMap.remove(scheduledTask.mType);
            mScheduleTaskCountMap.remove(scheduledTask);
            mScheduleTaskRunnableMap.remove(scheduledTask);
        }else{
            // 定周期実行対象の場合は、次回の定時実行指定をやり直す
            mScheduleTaskCountMap.put(scheduledTask, integer + 1);
            schedule(scheduledTask, scheduledTask.mPeriod);
        }
        // This covers the case where schedule() returned early without storing a registration
        // time.
        if(!oneshot && mTaskDelayTimeMap.get(scheduledTask)==null){
            mTaskDelayTimeMap.put(scheduledTask,TimeCorrectInfo.getDeviceCurrentTimeMillis());
        }
        // The Runnable runs after the bookkeeping on the handler thread, never on the caller's
        // thread.
        mTaskHandler.post(scheduledTask.mTask);
    }

    /**
     * ================= DozeModeログ用 ================================
     * DozeModeログを外部ストレージのアプリ領域に保存する
     */
    private synchronized void logWrite(String str) {
        // The method is synchronized because schedule and cancel may log from any thread while
        // postTask logs from the handler thread.
        Calendar cal = TimeCorrectInfo.getCommonCalendar();
        try {
            // The external files directory is resolved once and cached for later calls.
            if (doze_mode_log_path == null)
                doze_mode_log_path = getExternalFilesDir(null).getAbsolutePath();
            // The file name is "doze_mode_log" + the date in yyyyMMdd, in the common calendar's
            // time zone, + ".txt".
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
            dateFormat.setTimeZone(cal.getTimeZone());
            String date = dateFormat.format(cal.getTime());

            Path path = Paths.get(
                    doze_mode_log_path + "/" +
                            DOZE_MODE_LOG_FILE +
                            date +
                            DOZE_MODE_LOG_FILE_EXT
            );
            // When the date changes, the new day's path does not exist yet, so a new File is made
            // and logs roll over daily.
            if(file == null || !Files.exists(path)) {
                file = new File(doze_mode_log_path, DOZE_MODE_LOG_FILE + date + DOZE_MODE_LOG_FILE_EXT);
            }

            // The file is opened in append mode on every call and closed again, so no handle stays
            // open between writes.
            FileOutputStream os = new FileOutputStream(file, true);
            OutputStreamWriter ow = new OutputStreamWriter(os, "UTF-8");
            writer = new BufferedWriter(ow);
            String log = CasioLibUtil.toString(cal) + " " + str;
            writer.write(log);
            writer.newLine();
            writer.flush();
            os.close();
            ow.close();
            writer.close();
        } catch (Exception e) {
            Log.e(Log.Tag.OTHER, e.toString());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {

                }
                writer = null;
            }
        }
    }

    /**
     * Doze modeのsleepからwakeupさせて処理を実行する
     * @param aTask 実行させるRunnnable
     */
    public final void wakeupDozeMode(Runnable aTask){

        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // With the screen on, the task runs immediately on the caller's thread and nothing is
        // registered.
        if(pm.isInteractive()) {
            Log.d(Log.Tag.OTHER, "ScheduledTaskService#wakeupDozeMode() screen is on.");
            aTask.run();
            return;
        }
        Log.d(Log.Tag.OTHER, "ScheduledTaskService#wakeupDozeMode()");

        // The fixed type means a newer wakeup request replaces a pending one.
        ScheduledTask scheduledTask = new ScheduledTask(TYPE_WAKEUP_DOZE_MODE, aTask);
        mTaskMap.put(TYPE_WAKEUP_DOZE_MODE, scheduledTask);
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // The alarm is set only 10 ms ahead; when it fires, onStartCommand runs the task once
        // because its period is -1.
        long triggerAtMillis = TimeCorrectInfo.getDeviceCurrentTimeMillis() + 10L;
        PendingIntent pi = createPendingIntent(TYPE_WAKEUP_DOZE_MODE);
        // Doze mode wakeup にScheduleTimerが有効(canScheduleExactAlarms:true)であれば使用する
        if (Build.VERSION.SDK_INT >= 31 && !manager.canScheduleExactAlarms()) {
            setAndAllowWhileIdleWithLimit(manager, triggerAtMillis, pi);
            return;
        }
        // Both calls use the same PendingIntent; the alarm clock entry has no show intent.
        manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
        manager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMillis, null), pi);
    }
}
