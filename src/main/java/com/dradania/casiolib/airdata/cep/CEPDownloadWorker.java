/*
 * Background job that fetches assistance data from a server in two requests and installs it where
 * the reader class looks for it. doWork decides whether to run, based on the auto-download flag
 * for repeating runs and a check for paired devices that use the data. It then calls update, which
 * gets an access ticket, downloads the JSON into a temporary folder and swaps it in under the
 * shared data lock. After that it records an expiry, logs the outcome and, for repeating runs,
 * schedules the next run. Repeating is a chain of one-time requests, each enqueuing its successor
 * at the configured UTC time of day, while one-shot runs never reschedule.
 */
package com.dradania.casiolib.airdata.cep;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.NativeReportManager;
import com.dradania.casiolib.util.ServerUtil;
import com.dynatrace.android.callback.Callback;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Instances are created by WorkManager; the static enqueue methods are the entry points other code
 * calls.
 */
public class CEPDownloadWorker extends Worker {

    /**
     * Marks the self-rescheduling chain; doWork tests for it and the duplicate check filters on
     * it.
     */
    private static final String WORK_TAG_REPEAT = "Repeat";

    /**
     * Used both as a tag (repeating requests) and as an input-data key (one-shot requests); doWork
     * accepts either.
     */
    private static final String WORK_TAG_CHECK_PAIRING = "CheckPairing";

    /**
     * Every request gets this tag, so getWorkInfosByTag on it sees both one-shot and repeating
     * work.
     */
    public static final String WORK_TAG_DOWNLOAD = "CEPDownload";

    public static final String OUTPUT_DATA_KEY_SUCCEED = "Succeed";

    /* ダウンロードによる送受信時のタイムアウト時間(ミリ秒) */
    private static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(5);

    /* アクセストークン取得APIURL */
    private static final String GET_ACCESS_TICKET_SERVER_URL = "https://gps-assist.example/sngs/sv/api.getAccessTicketWatch";
    /* CEPファイル送信サーバURL */
    private static final String GET_ACCESS_TEXT_SERVER_URL   = "https://gps-assist.example/sngs/sv/api.getAssistTextWatch";

    /* WSDIDキー */
    private static final String KEY_WSD_ID        = "wsdid";
    /* アクセストークンキー */
    private static final String KEY_ACCESS_TICKET = "accessticket";

    /**
     * Sibling of the live data folder under the same parent, so the downloaded file can be renamed
     * into place.
     */
    private static final String OUTPUT_TEMP_FOLDER_NAME = "cep_tmp";

    public CEPDownloadWorker(@NonNull Context aContext, @NonNull WorkerParameters aWorkerParameters) {
        super(aContext, aWorkerParameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(Log.Tag.OTHER, "CEPDownloadWorker.doWork()");
        Context context = getApplicationContext();
        Data.Builder output = new Data.Builder();

        // The common UTC time taken here is used both for the log timestamp and as the base for
        // scheduling the next repeat.
        Calendar utcCalendarCommon = TimeCorrectInfo.getCommonCalendarUTC();
        long utcMillisCommon = utcCalendarCommon.getTimeInMillis();

        boolean isRepeat = getTags().contains(WORK_TAG_REPEAT);
        // Returning here without enqueueing a successor ends the repeating chain;
        // enqueueRepeatWork(Context) must be called again to restart it.
        if (isRepeat && !CasioLibPrefs.isCEPDataAutoDownloadEnabled(context)) {
            output.putBoolean(OUTPUT_DATA_KEY_SUCCEED, false);
            insertScheduledTaskLog(true, utcMillisCommon, false, "isRepeat=true, but isCEPDataAutoDownloadEnabled=false");
            return Result.failure(output.build());
        }

        // Repeating requests carry the flag as a tag, one-shot requests as input data, so both
        // paths run this check.
        if (getTags().contains(WORK_TAG_CHECK_PAIRING) || getInputData().getBoolean(WORK_TAG_CHECK_PAIRING, false)) {
            CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
            List<WatchInfo> watchList = dbHelper.getPairedWatchInfoList();
            boolean useCEPDataFound = false;
            for (WatchInfo watchInfo : watchList) {
                CasioLibUtil.DeviceType deviceType = watchInfo.getDeviceType();
                if (deviceType != null && deviceType.isUseCEPData()) {
                    useCEPDataFound = true;
                    break;
                }
            }

            if (!useCEPDataFound) {
                /*
                    CEPデータが不要な機種のみペアリングしている場合、実行しない。
                 */
                if (isRepeat) {
                    // This run's own id is excluded because it is still RUNNING; otherwise the
                    // duplicate check would find itself and the chain would stop. The chain keeps
                    // going even though nothing is downloaded today.
                    enqueueRepeatWork(context, utcCalendarCommon, "from doWork", getId());
                }

                output.putBoolean(OUTPUT_DATA_KEY_SUCCEED, false);
                insertScheduledTaskLog(isRepeat, utcMillisCommon, false, "isCheckPairing=true, but no pairing device use CEP.");
                return Result.failure(output.build());
            }
        }

        String firstFilename = "";
        String lastFilename = "";
        boolean ret = update(context);
        if (ret) {
            // The last-access time uses the corrected common clock, while the expiry below is
            // based on device time, matching what CEPData compares it against.
            CasioLibPrefs.setCEPDataServerLastAccessTime(context, utcMillisCommon);

            long currentTimeMillis = TimeCorrectInfo.getDeviceCurrentTimeMillis();
            setCEPDataExpirationTime(context, currentTimeMillis);

            // ログ用にファイル名取得
            List<String> filenames = CEPData.getCEPFileNames(context);
            // First and last names only feed the log message, e.g. "a - z"; if there are none, the
            // message is just " - ".
            if (!filenames.isEmpty()) {
                firstFilename = filenames.get(0);
                lastFilename = filenames.get(filenames.size() - 1);
            }
        }

        if (isRepeat) {
            // ループ実行
            enqueueRepeatWork(context, utcCalendarCommon, "from doWork", getId());
        }

        output.putBoolean(OUTPUT_DATA_KEY_SUCCEED, ret);
        insertScheduledTaskLog(isRepeat, utcMillisCommon, ret, firstFilename + " - " + lastFilename);
        if (ret) {
            return Result.success(output.build());
        } else {
            return Result.failure(output.build());
        }
    }

    /**
     * Writes one history row, labelled "Repeat" or "OneShot", with the result and message, then
     * prunes old rows so the table does not grow without limit.
     */
    private void insertScheduledTaskLog(boolean isRepeat, long utcMillisCommon, boolean succeed, String message) {
        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        dbHelper.insertScheduledTaskLog(new CasioLibDBHelper.ScheduledTaskLog(
                utcMillisCommon,
                CasioLibDBHelper.ScheduledTaskLog.DataType.CEP.toString(),
                CasioLibDBHelper.ScheduledTaskLog.Operation.DOWNLOAD.toString(),
                isRepeat ? WORK_TAG_REPEAT : "OneShot",
                "",
                "",
                succeed ? "Succeed" : "Failed",
                message,
                getClass().getSimpleName()
        ));
        dbHelper.deleteOldScheduledTaskLog();
    }

    @NonNull
    public static UUID enqueueOneShotWork(@NonNull Context aContext) {
        Log.d(Log.Tag.OTHER, "CEPDownloadWorker.enqueueOneShotWork()");

        Data.Builder inputData = new Data.Builder();
        inputData.putBoolean(WORK_TAG_CHECK_PAIRING, true);

        Constraints.Builder cons = new Constraints.Builder();

        OneTimeWorkRequest build = new OneTimeWorkRequest.Builder(CEPDownloadWorker.class)
                .setConstraints(cons.build())
                .addTag(WORK_TAG_DOWNLOAD)
                .addTag("OneShot")
                .setInputData(inputData.build())
                .build();
        WorkManager.getInstance(aContext).enqueue(build);
        return build.getId();
    }

    /**
     * Starts the chain with an immediate run tagged "JustNow"; it does nothing if a repeating
     * request is already queued or any repeating request is running.
     */
    public static void enqueueRepeatWork(@NonNull Context aContext) {
        Log.d(Log.Tag.OTHER, "CEPDownloadWorker.enqueueRepeatWork()");

        if(isRepeatWorkerAlreadyEnqueuedOrRunning(aContext, "enqueueRepeatWork(Context)", null)) {
            return;
        }

        Constraints.Builder cons = new Constraints.Builder();

        OneTimeWorkRequest build = new OneTimeWorkRequest.Builder(CEPDownloadWorker.class)
                .setConstraints(cons.build())
                .addTag(WORK_TAG_DOWNLOAD)
                .addTag(WORK_TAG_REPEAT)
                /* ペアリングチェックを行う */
                .addTag(WORK_TAG_CHECK_PAIRING)
                .addTag("JustNow")
                .build();
        WorkManager.getInstance(aContext).enqueue(build);
    }

    public static void enqueueRepeatWork(@NonNull Context aContext, @NonNull Calendar aUtcCalendar, @NonNull String aWorkTag) {
        enqueueRepeatWork(aContext, aUtcCalendar, aWorkTag, null);
    }

    /**
     * Worker実行中の繰り返し実行
     */
    private static void enqueueRepeatWork(@NonNull Context aContext, @NonNull Calendar aUtcCalendar, @NonNull String aWorkTag, @Nullable UUID aExcludedWorkerId) {
        long utcUsingTime = aUtcCalendar.getTimeInMillis();
        Log.d(Log.Tag.OTHER, "CEPDownloadWorker.enqueueRepeatWork()"
                + " utcCommonCalendar=" + AirDataConfig.toTimeString(utcUsingTime, AirDataConfig.TIMEZONE_UTC) + " (=" + AirDataConfig.toTimeString(utcUsingTime) + ")"
                + ", workerTag=" + aWorkTag);

        int utcCEPDataServerAccessTime = CasioLibPrefs.getCEPDataServerAccessTime(aContext);

        /* CEPデータのUTC基準のアクセス開始時間 想定範囲[CasioLibPrefs.UTC_0100_MS, CasioLibPrefs.UTC_0400_MS] */

        NativeReportManager.getInstance().reportAssert(CasioLibPrefs.UTC_0100_MS <= utcCEPDataServerAccessTime, "", "CEPDownloadWorker", "enqueueRepeatWork", "CasioLibPrefs.UTC_0100_MS" + " <= " + utcCEPDataServerAccessTime, "");
        NativeReportManager.getInstance().reportAssert(utcCEPDataServerAccessTime <= CasioLibPrefs.UTC_0400_MS, "", "CEPDownloadWorker", "enqueueRepeatWork", utcCEPDataServerAccessTime + " <= " + "CasioLibPrefs.UTC_0400_MS", "");

        Calendar utccal = TimeCorrectInfo.getCommonCalendarUTC(utcUsingTime);
        utccal.set(Calendar.HOUR_OF_DAY, ((int) TimeUnit.MILLISECONDS.toHours(utcCEPDataServerAccessTime) % 24));
        utccal.set(Calendar.MINUTE, ((int) TimeUnit.MILLISECONDS.toMinutes(utcCEPDataServerAccessTime) % 60));
        utccal.set(Calendar.SECOND, ((int) TimeUnit.MILLISECONDS.toSeconds(utcCEPDataServerAccessTime) % 60));
        utccal.set(Calendar.MILLISECOND, 0);

        // If the slot is exactly the given instant, it is not before it, so the delay is zero and
        // the run happens at once.
        if (utccal.before(aUtcCalendar)) {
            /* 今日は時刻を過ぎているはずなので明日にする */
            utccal.add(Calendar.DAY_OF_YEAR, 1);
        }
        long utcNextAccessTimeInMills = utccal.getTimeInMillis();
        Log.d(Log.Tag.OTHER, "CEPDownloadWorker.enqueueRepeatWork()"
                + " utcNextAccessTimeInMills=" + AirDataConfig.toTimeString(utcNextAccessTimeInMills, AirDataConfig.TIMEZONE_UTC) + " (=" + AirDataConfig.toTimeString(utcNextAccessTimeInMills) + ")");

        long delay = utcNextAccessTimeInMills - utcUsingTime;

        // The delay is computed before this check, but nothing is enqueued if another repeating
        // request already exists.
        if(isRepeatWorkerAlreadyEnqueuedOrRunning(aContext, "enqueueRepeatWork(Context, Calendar, String)", aExcludedWorkerId)) {
            return;
        }

        Constraints.Builder cons = new Constraints.Builder();

        OneTimeWorkRequest build = new OneTimeWorkRequest.Builder(CEPDownloadWorker.class)
                .setConstraints(cons.build())
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .addTag(WORK_TAG_DOWNLOAD)
                .addTag(WORK_TAG_REPEAT)
                /* ペアリングチェックを行う */
                .addTag(WORK_TAG_CHECK_PAIRING)
                .addTag(aWorkTag)
                .build();
        WorkManager.getInstance(aContext).enqueue(build);
    }

    /**
     * Repeat Worker already enqueued or Running reportAssert(false)を連発しないように排他チェックを行う。
     * @param aExcludedWorkerId     既に同じworkerのidがある場合に異なるworkerがあるかをチェックするためのworkerid。
     *                              null指定時は同じworkerのidがある場合でもtrueを返す。
     * @return boolean              true：Worker already enqueued
     */
    private static boolean isRepeatWorkerAlreadyEnqueuedOrRunning(@NonNull Context aContext, @NonNull String aCallMethod, @Nullable UUID aExcludedWorkerId) {
        synchronized (CEPDownloadWorker.class) {
            try {
                List<WorkInfo> workInfos = WorkManager.getInstance(aContext).getWorkInfosByTag(WORK_TAG_DOWNLOAD).get();
                for (WorkInfo workInfo : workInfos) {
                    boolean hasRepeatTag = workInfo.getTags().contains(WORK_TAG_REPEAT);
                    boolean enqueued = workInfo.getState() == WorkInfo.State.ENQUEUED;
                    boolean workInfoOtherRunning = workInfo.getState() == WorkInfo.State.RUNNING && !workInfo.getId().equals(aExcludedWorkerId);
                    if(hasRepeatTag && (enqueued || workInfoOtherRunning)) {
                        String msg = "Worker with tag=" + WORK_TAG_DOWNLOAD + " and tag=" + WORK_TAG_REPEAT + " is already " + workInfo.getState() + ". id=" + workInfo.getId();
                        NativeReportManager.getInstance().reportAssert(false,
                                "Repeat Worker already enqueued or running",
                                "CEPDownloadWorker", aCallMethod,
                                msg, null);
                        return true;
                    }
                }
            } catch (Exception e) {
                Log.w(Log.Tag.OTHER, "CEPDownloadWorker.isRepeatWorkerAlreadyEnqueuedOrRunning() getWorkInfosByTag failed:", e);
            }
            return false;
        }
    }

    /**
     * 取得したCEPデータの有効期限を設定する。
     */
    private void setCEPDataExpirationTime(@NonNull Context aContext, long aUtcCalendarTime) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(aUtcCalendarTime);
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, 7);

        CasioLibPrefs.setCEPDataExpirationTime(aContext, calendar.getTimeInMillis());
    }

    /**
     * Returns true only after the new file has been renamed into the live folder. A missing
     * ticket, a failed folder creation or a failed download leaves the existing data untouched.
     */
    private boolean update(@NonNull Context aContext) {
        Log.d(Log.Tag.OTHER, "CEPDownloadWorker.update()");

        File dataDir = CEPData.getDir(aContext);

        SimpleDateFormat aWsdidFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);
        aWsdidFormat.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());
        // The request id is the current UTC minute as 12 digits plus "AA", 14 characters in all;
        // the same value is sent in both requests.
        String aWsdid = aWsdidFormat.format(TimeCorrectInfo.getInstance().currentCalendarUTC().getTime()) + "AA";
        String accessTicket = getAccessTicket(aWsdid);

        if (!TextUtils.isEmpty(accessTicket)) {
            File tempFileDir = new File(dataDir.getParentFile(), OUTPUT_TEMP_FOLDER_NAME);
            // Clears anything left by an earlier failed run before reusing the folder.
            CasioLibUtil.deleteFile(tempFileDir);
            if (tempFileDir.exists() || tempFileDir.mkdirs()) {
                File tempFile = new File(tempFileDir, CEPData.CEP_JSON_FILE_NAME);

                String params = String.format(Locale.ENGLISH, "%1$s=%2$s&%3$s=%4$s", KEY_WSD_ID, aWsdid, KEY_ACCESS_TICKET, accessTicket);
                ServerUtil.Downloader downloader = new ServerUtil.Downloader();
                if (downloader.download(AirDataConfig.toServerUrl(GET_ACCESS_TEXT_SERVER_URL), tempFile, params)) {
                    // The old folder is deleted first, so if the rename then fails, the live data
                    // is already gone, the temporary folder remains and false is returned.
                    synchronized (CEPData.DATA_LOCK) {
                        CasioLibUtil.deleteFile(dataDir);
                        File destFile = CEPData.getCEPJsonFile(aContext);
                        File destFileDir = destFile.getParentFile();
                        if (destFileDir != null) {
                            destFileDir.mkdirs();
                        }
                        if (!tempFile.renameTo(destFile)) {
                            Log.w(Log.Tag.OTHER, "CEPDownloadWorker.update() failed rename file. file=" + destFile);
                            return false;
                        }
                    }
                    CasioLibUtil.deleteFile(tempFileDir);
                    return true;
                }
            } else {
                Log.w(Log.Tag.OTHER, "CEPDownloadWorker.update() filed make directory. directory=" + tempFileDir);
            }
        }

        return false;
    }

    @NonNull
    private static String getAccessTicket(@NonNull String aWsdid) {
        Log.d(Log.Tag.OTHER, "CEPDownloadWorker.getAccessTicket()" + " aWsdid=" + aWsdid);
        String ret = "";
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(AirDataConfig.toServerUrl(GET_ACCESS_TICKET_SERVER_URL));
            URLConnection connection = url.openConnection();
            Callback.openConnection(connection);
            urlConnection = (HttpURLConnection) connection;
            urlConnection.setConnectTimeout(TIMEOUT);                  /* 接続タイムアウトを設定する。*/
            urlConnection.setReadTimeout(TIMEOUT);                     /* レスポンスデータ読み取りタイムアウトを設定する。*/
            urlConnection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);                           /* プロパティ setDoOutput で出力用接続として利用する。*/
            urlConnection.setDoInput(true);                            /* プロパティ setDoInput で入力用接続として利用する。*/
            Callback.connect(urlConnection);

            // Recast data for transmission
            OutputStream bos = Callback.getOutputStream(urlConnection);
            // Closing the print stream sends the body; the response code is read only after that.
            PrintStream ps = new PrintStream(bos, true, "UTF-8");

            String params = String.format(Locale.ENGLISH, "%1$s=%2$s", KEY_WSD_ID, aWsdid);
            ps.print(params);
            ps.close();
            bos.close();
            Log.d(Log.Tag.OTHER, "CEPDownloadWorker.getAccessTicket() send: " + params);

            // Run data sending
            int responseCode = Callback.getResponseCode(urlConnection);
            // Turn the response
            String responseData = ServerUtil.convertToString(Callback.getInputStream(urlConnection));
            Log.d(Log.Tag.OTHER, "CEPDownloadWorker.getAccessTicket() HttpStatusCode: " + responseCode);
            Log.d(Log.Tag.OTHER, "CEPDownloadWorker.getAccessTicket() ResponseData received");
            // Keep the access log
            insertCEPAccessLog();

            if (responseCode == HttpURLConnection.HTTP_OK){
                ret = responseData;
                Log.d(Log.Tag.OTHER, "CEPDownloadWorker.getAccessTicket() ret=(ticket)");
            } else {
                Log.w(Log.Tag.OTHER, "CEPDownloadWorker.getAccessTicket() ret=" + "(empty)");
            }

        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "CEPDownloadWorker.getAccessTicket() catch:", e);
            Log.w(Log.Tag.OTHER, "CEPDownloadWorker.getAccessTicket() ret=" + "(empty)");

        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return ret;
    }


    /**
     * CEP取得アクセスログを保存する。
     */
    private static void insertCEPAccessLog() {
        String datetime = DateFormat.format("yyyy/MM/dd kk:mm",
                TimeCorrectInfo.getInstance().currentCalendar()).toString();

        CasioLibDBHelper helper = CasioLib.getInstance().getDBHelper();
        helper.insertLog(1, datetime);
    }
}
