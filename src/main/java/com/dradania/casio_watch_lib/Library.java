/*
 * Bridges Flutter method-channel calls to the native watch library and sends results back as
 * events prefixed with "Library.". receiveMethod routes each method name to a helper that reads or
 * writes preferences, privacy settings, the usage area, logs or service state. Each known branch
 * answers the result once, and unknown names get notImplemented. init loads the config,
 * initializes CasioLib, binds GattClientService and schedules the next alarm. When the binder
 * arrives, the connection callback stores the service, registers this singleton as a BLE listener,
 * cancels and checks the download workers, and emits InitCompleted, and the privacy and live-check
 * helpers then rely on that stored service.
 */
package com.dradania.casio_watch_lib;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.work.Operation;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dradania.casiolib.airdata.cep.CEPDownloadWorker;
import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.lle.LLEDownloadWorker;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.application.PrivacySettings;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.IOnExtraBleEventListener;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.IOnResultCallback;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.NativeReportManager;
import com.dradania.casiolib.util.WakeLockLogSaver;
import com.google.common.util.concurrent.ListenableFuture;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Library implements IOnExtraBleEventListener
{
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected; Init and setPrivacySetting
     * test it for null before using it.
     */
    GattClientService mService = null;

    private static Library instance;

    private Library() { }

    /**
     * Returns the single shared instance and creates it on the first call; the connection callback
     * registers this same instance as the extra BLE event listener.
     */
    public static Library getInstance() {
        if (instance == null) {
            instance = new Library();
        }
        return instance;
    }

    /**
     * Arguments are cast to the type each name expects: a HashMap for SetPrivacySetting, a Boolean
     * for SetLiveCheckResult and a String for SetUsageArea. An argument of another type throws
     * ClassCastException before the result is answered.
     */
    public void receiveMethod(@NonNull String method, @Nullable Object arg, @NonNull MethodChannel.Result result) {
        // Init binds nothing here; it only re-emits InitCompleted when the service is already
        // connected, so a caller that arrives after binding still gets the event.
        if (method.equals("Init")) {
            if (mService != null) {
                invokeEvent("InitCompleted");
            }
            result.success(null);
            return;
        } else if (method.equals("AppVersionName")) {
            result.success(appVersionName());
            return;
        } else if (method.equals("PrivacySetting")) {
            result.success(privacySetting());
            return;
        } else if (method.equals("SetPrivacySetting")) {
            setPrivacySetting((HashMap)arg);
            result.success(null);
            return;
        } else if (method.equals("SetLiveCheckResult")) {
            setLiveCheckResult((Boolean)arg);
            result.success(null);
            return;
        } else if (method.equals("UsageArea")) {
            result.success(getUsageArea());
            return;
        } else if (method.equals("SetUsageArea")) {
            setUsageArea((String)arg);
            result.success(null);
            return;
        } else if (method.equals("CheckAccessTime")) {
            checkAccessTime();
            result.success(null);
            return;
        } else if (method.equals("StartForegroundService")) {
            startForegroundService();
            result.success(null);
            return;
        } else if (method.equals("StopForegroundService")) {
            stopForegroundService();
            result.success(null);
            return;
        } else if (method.equals("IsForegroundServiceStoppedFromUser")) {
            result.success(Boolean.valueOf(CasioLibPrefs.isForegroundServiceStoppedFromUser(CasioWatchLibPlugin.getApplicationContext())));
            return;
        } else if (method.equals("SetForegroundServiceStoppedFromUser")) {
            CasioLibPrefs.setForegroundServiceStoppedFromUser(CasioWatchLibPlugin.getApplicationContext(), (Boolean)arg);
            result.success(null);
            return;
        } else if (method.equals("IsSaveWakeLockLog")) {
            result.success(Boolean.valueOf(CasioLibPrefs.isSaveWakeLockLog(CasioWatchLibPlugin.getApplicationContext())));
            return;
        } else if (method.equals("SetSaveWakeLockLog")) {
            // A missing or non-Boolean argument is stored as false rather than rejected.
            CasioLibPrefs.setSaveWakeLockLog(
                    CasioWatchLibPlugin.getApplicationContext(),
                    (arg instanceof Boolean) && ((Boolean) arg)
            );
            result.success(null);
            return;
        } else if (method.equals("WriteWakeLockLogTest")) {
            // The text is prefixed with [Manual]; a non-String argument falls back to a fixed test
            // message.
            WakeLockLogSaver.save("[Manual] " + (arg instanceof String ? (String)arg : "Manual debug log test"));
            result.success(null);
            return;
        } else if (method.equals("GetScheduledTaskLogList")) {
            // Each ScheduledTaskLog is flattened into a HashMap with fixed keys so it can cross
            // the method channel as plain maps; an empty log list yields an empty list.
            List<CasioLibDBHelper.ScheduledTaskLog> list = CasioLib.getInstance().getDBHelper().getScheduledTaskLogList();
            List<HashMap> nativeModels = new ArrayList<>();
            for (CasioLibDBHelper.ScheduledTaskLog log : list) {
                HashMap nativeModel = new HashMap();
                nativeModel.put("TimeStamp", log.mTimeStamp);
                nativeModel.put("DataType", log.mDataType);
                nativeModel.put("Operation", log.mOperation);
                nativeModel.put("PeriodicType", log.mPeriodicType);
                nativeModel.put("WatchModel", log.mWatchModel);
                nativeModel.put("WatchId", log.mWatchId);
                nativeModel.put("Result", log.mResult);
                nativeModel.put("Detail", log.mDetail);
                nativeModel.put("ClassName", log.mClassName);
                nativeModels.add(nativeModel);
            }
            result.success(nativeModels);
            return;
        } else if (method.equals("StopGattClientService")) {
            stopGattClientService();
            result.success(null);
            return;
        } else if (method.equals("CloseApp")) {
            closeApp();
            result.success(null);
            return;
        } else if (method.equals("ExitSystem")) {
            exitSystem();
            result.success(null);
            return;
        } else if (method.equals("IsHarmonyOS")) {
            result.success(isHarmonyOS());
            return;
        }
        result.notImplemented();
    }

    /**
     * If a service is already bound, this only re-emits InitCompleted. Otherwise CasioLib is
     * initialized before binding, so it is ready when the connection callback calls
     * checkAccessTime. InitCompleted is then sent later from onServiceConnected, not from here.
     */
    protected void init() {
        if (mService != null) {
            invokeEvent("InitCompleted");
            return;
        }
        Context appcontext = CasioWatchLibPlugin.getApplicationContext();
        CasioLibConfig config  = CasioLibConfig.load(appcontext);
        CasioLib.getInstance().init(appcontext, config);

        GattClientService.bindService(appcontext, mServiceConnection);

        // Schedules the next CWLScheduleWorker alarm; the boolean result is only logged.
        boolean enqueueResult = CWLScheduleWorker.setNextAlarm(appcontext, true);
        Log.d(Log.Tag.OTHER, "Library init CWLScheduleWorker result=" + enqueueResult);
    }

    /**
     * Forwards the Flutter-side live-check answer to the bound service, so it relies on
     * onServiceConnected having already run.
     */
    private void setLiveCheckResult(boolean isLive) {
        mService.notifyOnSetLiveCheckResult(isLive);
    }

    /**
     * Called from onLiveCheckRequest to ask Flutter for a live check; the answer comes back
     * through SetLiveCheckResult.
     */
    protected void notifyLiveCheckRequest() {
        invokeEvent("LiveCheckRequest");
    }

    /**
     * Copies the four flags out of the map. When Mandatory is false, cached data is wiped at once,
     * before the settings are saved. The save callback then resets the first-boot date in that
     * same case and emits PrivacySettingCompleted with the success flag and the current settings.
     */
    private void setPrivacySetting(@NonNull HashMap hash) {
        // Returns with no event when the service is not bound, so Flutter receives no
        // PrivacySettingCompleted in that case.
        if (mService == null) {
            return;
        }
        final PrivacySettings.Settings settings = new PrivacySettings.Settings();
        settings.mIsAnswered = (Boolean)hash.get("IsAnswered");
        settings.mMandatory = (Boolean)hash.get("Mandatory");
        settings.mOptionAdobeAnalytics = (Boolean)hash.get("OptionAdobeAnalytics");
        settings.mOptionGoogleAnalytics = (Boolean)hash.get("OptionGoogleAnalytics");
        Log.d(Log.Tag.OTHER, "setPrivacySetting settings.mMandatory=" + settings.mMandatory);
        if (!settings.mMandatory) {
            deleteAllCache();
        }

        PrivacySettings.setSettings(mService, settings, new IOnResultCallback() {
            @Override
            public void onResult(boolean b) {
                Log.d(Log.Tag.OTHER, "setPrivacySetting setSettings onResult b=" + b + " settings.mMandatory=" + settings.mMandatory);
                if (!settings.mMandatory) {
                    CasioLibPrefs.setFirstTimeBootDate( CasioWatchLibPlugin.getApplicationContext() );
                }
                HashMap hashMap = new HashMap();
                hashMap.put("Success", b);
                // The setting is read back through privacySetting() instead of echoing the input,
                // so it reflects what getSettings returns after the save.
                hashMap.put("PrivacySetting", privacySetting());
                invokeEvent("PrivacySettingCompleted", hashMap);
            }
        });
    }

    /**
     * Clears this plugin's database cache, its preferences and the time-adjustment check counter;
     * called when Mandatory is false.
     */
    private void deleteAllCache() {
        CWLDBHelper.getInstance(CasioWatchLibPlugin.getApplicationContext()).deleteAllCache();
        CWLPrefs.deleteAllData(CasioWatchLibPlugin.getApplicationContext());
        TimeAdjustmentStatusManager.getInstance().resetCheckCounter();
    }

    private HashMap privacySetting() {
        PrivacySettings.Settings settings = PrivacySettings.getSettings(CasioWatchLibPlugin.getApplicationContext());
        return mapFromPrivacySetting(settings);
    }

    /**
     * Uses the same four keys that setPrivacySetting reads, so a map from PrivacySetting can be
     * sent back unchanged.
     */
    private HashMap mapFromPrivacySetting(PrivacySettings.Settings setting) {
        HashMap hash = new HashMap();
        hash.put("IsAnswered", setting.mIsAnswered);
        hash.put("Mandatory", setting.mMandatory);
        hash.put("OptionAdobeAnalytics", setting.mOptionAdobeAnalytics);
        hash.put("OptionGoogleAnalytics", setting.mOptionGoogleAnalytics);
        return hash;
    }

    private String appVersionName() {
        return CasioLibUtil.getApplicationVersionName(CasioWatchLibPlugin.getApplicationContext());
    }

    private String getUsageArea() {
        return CasioLibPrefs.getUsageArea( CasioWatchLibPlugin.getApplicationContext() );
    }

    /**
     * Stores the area as given, then derives two flags ignoring case: AWS sending is off only for
     * CN, and the Japan profile is set only for JP. For example, "cn" gives isSend false and Japan
     * false, while "jp" gives isSend true and Japan true. A null area keeps isSend true and leaves
     * the Japan flag untouched.
     */
    private void setUsageArea(String str) {
        CasioLibPrefs.setUsageArea( CasioWatchLibPlugin.getApplicationContext(), str );
        boolean isSend = true;
        if (str != null) {
            String upperStr = str.toUpperCase();
            isSend = !upperStr.equals("CN");
            Profile.getInstance().setJapan(upperStr.equals("JP"));
        }
        CasioLibPrefs.setSendAWSArea( CasioWatchLibPlugin.getApplicationContext(), isSend );
        Log.d(Log.Tag.OTHER, "setUsageArea arg=" + str);
        Log.d(Log.Tag.OTHER, "setUsageArea isSend=" + isSend);
    }

    private void checkAccessTime() {
        CasioLib.getInstance().checkAccessTime();
    }

    /**
     * On API 35 and above the start goes through CasioLibUtil with its boolean options; below
     * that, the start action is sent straight to GattClientService with
     * ContextCompat.startForegroundService.
     */
    private void startForegroundService() {
        Context ctx = CasioWatchLibPlugin.getApplicationContext();
        if (Build.VERSION.SDK_INT >= 35) {
            CasioLibUtil.startForegroundService(
                    ctx,
                    "com.dradania.casiolib.intent.action.ACTION_START_FOREGROUND",
                    false,
                    true,
                    false,
                    false);
        } else {
            Intent intent = new Intent("com.dradania.casiolib.intent.action.ACTION_START_FOREGROUND");
            intent.setClass(ctx, GattClientService.class);
            ContextCompat.startForegroundService(ctx, intent);
        }
    }

    /**
     * Sends the stop action as a command to GattClientService through CasioLibUtil rather than
     * stopping it; stopGattClientService is the call that stops the service outright.
     */
    private void stopForegroundService() {
        Context ctx = CasioWatchLibPlugin.getApplicationContext();
        Intent intent = new Intent("com.dradania.casiolib.intent.action.ACTION_STOP_FOREGROUND");
        intent.setClass(ctx, GattClientService.class);
        CasioLibUtil.sendCommandToGattClientService(ctx, intent);
    }

    private void stopGattClientService() {
        Context ctx = CasioWatchLibPlugin.getApplicationContext();
        Intent intent = new Intent(ctx, GattClientService.class);
        ctx.stopService(intent);
    }

    /**
     * The activity comes from CasioLib's lifecycle tracker and is dereferenced directly, so a
     * current activity must exist when CloseApp is called.
     */
    private void closeApp() {
        Activity currentActivity = CasioLib.getInstance().getActivityLifecycleCallbacks().getCurrentActivity();
        currentActivity.finishAndRemoveTask();
    }

    /**
     * Ends the whole process with status 0; System.exit does not return, so the result.success
     * call after it in receiveMethod is not reached.
     */
    private void exitSystem() {
        System.exit(0);
    }

    private boolean isHarmonyOS() {
        return CasioLibUtil.isHarmonyOS();
    }

    /**
     * Every event goes out through the plugin with a "Library." prefix, so "InitCompleted" becomes
     * "Library.InitCompleted"; this overload sends no payload.
     */
    private void invokeEvent(@NonNull String event) {
        CasioWatchLibPlugin.invokeEvent("Library." + event, null);
    }

    private void invokeEvent(@NonNull String event, HashMap hash) {
        CasioWatchLibPlugin.invokeEvent("Library." + event, hash);
    }

    /**
     * Receives the GattClientService binder; its callbacks run after the bindService call in init
     * has returned.
     */
    ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to GattClientService.LocalBinder to reach the service object
            // directly.
            GattClientService.LocalBinder binder = (GattClientService.LocalBinder)service;
            mService = binder.getService();
            // Registers the singleton, not this anonymous connection object, because Library is
            // the IOnExtraBleEventListener.
            mService.addOnExtraBleEventListener(instance);
            Log.d(Log.Tag.OTHER, "GattClientService connected.");
            // Stop comes before start, so observation of all associations is restarted, not just
            // started, on every connection.
            mService.stopObservingAllAssociations();
            mService.startObservingAllAssociations();

            Context appContext = mService.getApplicationContext();
            // Download workers are cancelled and awaited first, and then both tags are checked for
            // leftover ENQUEUED work. Failures are only reported as asserts, and setup continues
            // either way.
            cancelDownloadWorkerAndWaitWithAssert(appContext);
            verifyNoExistingWorkerAndReport(appContext, "LLEDownload", LLEDownloadWorker.class.getSimpleName());
            verifyNoExistingWorkerAndReport(appContext, "CEPDownload", CEPDownloadWorker.class.getSimpleName());
            checkAccessTime();
            // The plugin is notified before the InitCompleted event is sent to Flutter.
            CasioWatchLibPlugin.onLibraryInitCompleted();
            invokeEvent("InitCompleted");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the field makes Init and setPrivacySetting treat the library as not
            // connected until the next onServiceConnected.
            mService = null;
            Log.d(Log.Tag.OTHER, "GattClientService disconnected.");
        }

        public void onBindingDied() {
            Log.d(Log.Tag.OTHER, "GattClientService bindingDead.");
        }
    };

    /**
     * These listener callbacks are empty; among the events in this listing, Library reacts only to
     * onLiveCheckRequest.
     */
    @Override
    public void onSynchronousBuzzerStateChanged(BluetoothDevice device, boolean bParentAppIsActive, byte newState) {

    }

    @Override
    public void onFixedKindsOfConnection(BluetoothDevice device, Calendar updateCalendar, int connectionTiming, boolean isExecutor) {

    }

    @Override
    public void onUpdateTimeConnectionLogHistory(BluetoothDevice device, List<Calendar> dateList, int connectionTimingCount, boolean isFindMyWatchResponse) {

    }

    @Override
    public void onAppTimeZoneChanged(ChangeTimeZoneType type, CityInfo cityInfo) {

    }

    @Override
    public void onNotificationChanged() {

    }

    @Override
    public void onGtsUpdated(boolean isSuccess) {

    }

    @Override
    public void onRewriteStepCountDataRequest() {

    }

    /**
     * The only listener event that is passed on; it reaches Flutter as Library.LiveCheckRequest.
     */
    @Override
    public void onLiveCheckRequest() {
        notifyLiveCheckRequest();
    }

    @Override
    public void onScheduleTimerScheduleUpdated(BluetoothDevice device, boolean isUpdated) {

    }

    @Override
    public void onSetRewriteStepCountData(long requestID, List<Integer> data) {

    }

    @Override
    public void onSetLiveCheckResult(boolean isLive) {

    }

    /**
     * Upper bound for each tag's wait. The two tags are awaited one after another, so the
     * connection callback can block for up to about 400 ms in total.
     */
    private static final long WORK_CANCEL_WAIT_TIMEOUT_MS = 200L;
    /**
     * WorkManager.cancelAllWorkByTag の処理完了を待つ
     *
     * @param context アプリケーションコンテキスト
     */
    public void cancelDownloadWorkerAndWaitWithAssert(Context context) {
        Log.d(Log.Tag.OTHER, "Library.cancelDownloadWorkerAndWaitWithAssert()");
        // Both cancels are issued before either wait, so both operations are already in progress
        // while the first wait runs.
        Operation operationLLE = WorkManager.getInstance(context).cancelAllWorkByTag("LLEDownload");
        Operation operationCEP = WorkManager.getInstance(context).cancelAllWorkByTag("CEPDownload");
        boolean resultLLE = waitForWorkCancelCompletion(operationLLE, "LLEDownload");
        // The wait result is passed as the assert condition, so a false result from a timeout,
        // interruption or failure is what gets reported.
        NativeReportManager.getInstance().reportAssert(
                resultLLE,
                "Failed to verify Worker cancellation completion",
                "Library",
                "cancelDownloadWorkerAndWaitWithAssert",
                "cancelAllWorkByTag was not completed for tag=LLEDownload",
                null
        );
        boolean resultCEP = waitForWorkCancelCompletion(operationCEP, "CEPDownload");
        NativeReportManager.getInstance().reportAssert(
                resultCEP,
                "Failed to verify Worker cancellation completion",
                "Library",
                "cancelDownloadWorkerAndWaitWithAssert",
                "cancelAllWorkByTag was not completed for tag=CEPDownload",
                null
        );
    }

    /**
     * WorkManager.cancelAllWorkByTag の処理完了を同期的に待つ
     *
     * @param operation cancelAllWorkByTag の戻り値 Operation
     * @param tag       ログ出力用の Worker タグ
     * @return 処理が完了した場合 true、未完了の場合 false
     */
    private boolean waitForWorkCancelCompletion(final Operation operation, final String tag) {
        // Thread details are gathered only for the log lines, to show whether the wait blocks the
        // main thread; with no main looper the main id is -1, so isMainThread is false.
        Thread currentThread = Thread.currentThread();
        String threadName = currentThread.getName();
        long threadId = getThreadId(currentThread);
        Looper mainLooper = Looper.getMainLooper();
        Thread mainThread = mainLooper != null ? mainLooper.getThread() : null;
        long mainThreadId = mainThread != null ? getThreadId(mainThread) : -1;
        boolean isMainThread = threadId == mainThreadId;
        String debugInfo = " - thread=" + threadName + " (id=" + threadId + ", mainThreadId=" + mainThreadId + ", isMainThread=" + isMainThread + ")" + ", tag=" + tag;

        Log.d(Log.Tag.OTHER, "Library.waitForWorkCancelCompletion() START" + debugInfo + ", timeout=" + WORK_CANCEL_WAIT_TIMEOUT_MS + "ms");
        
        try {
            // Blocks for up to the timeout; the future yields SUCCESS when the cancel finishes, so
            // a non-null value means it completed, while a failed operation arrives as
            // ExecutionException.
            Operation.State.SUCCESS result = operation.getResult().get(WORK_CANCEL_WAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            boolean isSuccess = result != null;
            Log.d(Log.Tag.OTHER, "Library.waitForWorkCancelCompletion() COMPLETED" + debugInfo + ", result=" + isSuccess);
            return isSuccess;
        } catch (InterruptedException e) {
            // スレッドの割り込み状態を復元する。
            currentThread.interrupt();
            Log.w(Log.Tag.OTHER, "Library.waitForWorkCancelCompletion() INTERRUPTED" + debugInfo, e);
        } catch (ExecutionException e) {
            Log.w(Log.Tag.OTHER, "Library.waitForWorkCancelCompletion() FAILED" + debugInfo, e);
        } catch (TimeoutException e) {
            Log.w(Log.Tag.OTHER, "Library.waitForWorkCancelCompletion() TIMEOUT" + debugInfo + ", timeout=" + WORK_CANCEL_WAIT_TIMEOUT_MS + "ms");
        }
        // Every exception path falls through to false, which the caller reports as an assert.
        return false;
    }

    private long getThreadId(Thread thread) {
        // Thread.threadId() is not in the SDK this builds against, so Thread.getId() serves on
        // every version.
        if (Build.VERSION.SDK_INT >= 36) {
            return thread.getId();
        } else {
            return getThreadIdBefore35(thread);
        }
    }

    /**
     * The suppression keeps the deprecated getId call free of build warnings.
     */
    @SuppressWarnings({"deprecation", "removal"})
    private long getThreadIdBefore35(Thread thread) {
        return thread.getId();
    }

    /**
     * 既存の ENQUEUED 状態の Worker が無いことを確認し、存在する場合は assert 失敗を記録
     *
     * @param context      アプリケーションコンテキスト
     * @param workTag      確認する Worker のタグ
     * @param workerName  Worker名 (ログ出力用)
     */
    private void verifyNoExistingWorkerAndReport(Context context, String workTag, String workerName) {
        // The base error text is built once and reused by each report path, with a suffix for the
        // count or the exception type.
        String error = "ENQUEUED Worker with tag=" + workTag + " already exists for " + workerName;

        Log.d(Log.Tag.OTHER, "Library.verifyNoExistingWorkerAndReport() - checking " + workerName + " worker, tag=" + workTag);

        try {
            WorkManager workManager = WorkManager.getInstance(context);
            ListenableFuture<List<WorkInfo>> workInfosFuture = workManager.getWorkInfosByTag(workTag);
            // Unlike the cancellation wait, this get has no timeout, so it blocks until
            // WorkManager answers.
            List<WorkInfo> workInfos = workInfosFuture.get();
            int enqueuedCount = 0;
            // Only ENQUEUED work counts, and work in other states is logged but tolerated. For
            // example, one ENQUEUED and one CANCELLED entry give a count of 1 and one report,
            // while a null or empty list gives 0.
            if (workInfos != null && !workInfos.isEmpty()) {
                for (WorkInfo workInfo : workInfos) {
                    WorkInfo.State state = workInfo.getState();
                    if (state == WorkInfo.State.ENQUEUED) {
                        enqueuedCount++;
                        Log.d(Log.Tag.OTHER, "Library.verifyNoExistingWorkerAndReport() - " + workerName + " ENQUEUED worker found: " + workInfo.getId());
                    } else {
                        Log.d(Log.Tag.OTHER, "Library.verifyNoExistingWorkerAndReport() - " + workerName + " worker found but state is " + state + " (not ENQUEUED): " + workInfo.getId());
                    }
                }
            }
            if (enqueuedCount > 0) {
                Log.w(Log.Tag.OTHER,
                    "Library.verifyNoExistingWorkerAndReport() - " + workerName + " ENQUEUED worker found with tag=" + workTag + ", count=" + enqueuedCount);
                NativeReportManager.getInstance().reportAssert(
                        false,
                        "Existing ENQUEUED Worker found before enqueue",
                        "Library",
                        "verifyNoExistingWorkerAndReport",
                        error + ", count=" + enqueuedCount,
                        null
                );
            } else {
                Log.d(Log.Tag.OTHER, "Library.verifyNoExistingWorkerAndReport() - no ENQUEUED " + workerName + " worker found, tag=" + workTag);
            }

        } catch (ExecutionException e) {
            Log.w(Log.Tag.OTHER, "Library.verifyNoExistingWorkerAndReport() - ExecutionException occurred for " + workerName + " worker, tag=" + workTag, e);
            NativeReportManager.getInstance().reportAssert(
                    false,
                    "Existing ENQUEUED Worker found before enqueue",
                    "Library",
                    "verifyNoExistingWorkerAndReport",
                    error + " - ExecutionException",
                    null
            );
        } catch (InterruptedException e) {
            Log.w(Log.Tag.OTHER, "Library.verifyNoExistingWorkerAndReport() - InterruptedException occurred for " + workerName + " worker, tag=" + workTag, e);
            // InterruptedExceptionの場合は、スレッドの割り込み状態を復元
            Thread.currentThread().interrupt();
            NativeReportManager.getInstance().reportAssert(
                    false,
                    "Existing ENQUEUED Worker found before enqueue",
                    "Library",
                    "verifyNoExistingWorkerAndReport",
                    error + " - InterruptedException",
                    null
            );
        }
    }
}
