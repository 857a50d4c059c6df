/*
 * Downloads a JSON data file in a WorkManager worker using two server calls: a POST of a
 * time-based id returns an access ticket, then a POST of the id and ticket fetches the file into a
 * temporary folder, which is then moved into the LLE data folder. Static methods enqueue one-shot
 * runs or "repeat" runs. A repeat run first checks the auto-download preference and whether a
 * paired watch uses the data, then schedules the next repeat run at the configured daily server
 * access time, which keeps the chain going. Before adding a repeat request, WorkManager is queried
 * by tag so that a second repeat request is not added. Every exit of a run writes a scheduled-task
 * log row.
 */
package com.dradania.casiolib.airdata.lle;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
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
import com.google.common.util.concurrent.ListenableFuture;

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

public class LLEDownloadWorker extends Worker {


    /**
     * Shared by every request this class builds; the duplicate check queries WorkManager by this
     * tag.
     */
    public static final String WORK_TAG_LLE_DOWNLOAD = "LLEDownload";

    public static final String UNIQUE_WORK_NAME_LLE_DOWNLOAD = WORK_TAG_LLE_DOWNLOAD;

    private static final String WORK_TAG_ONE_SHOT = "OneShot";

    private static final String WORK_TAG_REPEAT = "Repeat";
    /**
     * Marks a repeat request that runs with no initial delay.
     */
    private static final String WORK_TAG_JUST_NOW = "JustNow";

    /**
     * Used both as a request tag and as an input-data key; doWork accepts either form.
     */
    private static final String WORK_TAG_CHECK_PAIRING = "CheckPairing";



    /**
     * Output-data key holding whether the run downloaded the file, written on every exit of
     * doWork.
     */
    public static final String OUTPUT_DATA_KEY_SUCCEED = "Succeed";


    private static final String OUTPUT_TEMP_FOLDER_NAME = "lle_tmp";

    private static final String GET_ACCESS_TICKET_SERVER_URL = "https://assist.example/sngs/sv/api.getAccessTicketWatch";
    private static final String GET_ACCESS_TEXT_SERVER_URL = "https://assist.example/sngs/sv/api.getLLETextWatch";

    private static final String KEY_WSD_ID = "wsdid";
    private static final String KEY_ACCESS_TICKET = "accessticket";


    /**
     * 5000 ms, applied separately to connecting and to reading the ticket response.
     */
    private static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(5);


    public LLEDownloadWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log.d(Log.Tag.OTHER, "LLEDownloadWorker.doWork()");

        Context context = getApplicationContext();
        Data.Builder dataBuilder = new Data.Builder();

        Calendar utcCalendar = TimeCorrectInfo.getCommonCalendarUTC();
        long utcCalendarMillis = utcCalendar.getTimeInMillis();

        // With auto-download turned off, a repeat run fails without rescheduling, so the repeat
        // chain stops here until something enqueues it again.
        boolean isRepeatWorker = getTags().contains(WORK_TAG_REPEAT);
        if (isRepeatWorker && !CasioLibPrefs.isLLEDataAutoDownloadEnabled(context)) {
            dataBuilder.putBoolean(OUTPUT_DATA_KEY_SUCCEED,false);
            insertScheduledTaskLog(true, utcCalendarMillis, false, "isRepeat=true, but isLleDataAutoDownloadEnabled=false");
            return Result.failure(dataBuilder.build());
        }

        // One-shot requests carry the pairing flag as input data, while repeat requests carry it
        // as a tag.
        boolean isCheckPairing = getTags().contains(WORK_TAG_CHECK_PAIRING) || getInputData().getBoolean(WORK_TAG_CHECK_PAIRING, false);
        if (isCheckPairing) {
            boolean pairedDevice = false;
            List<WatchInfo> watchInfoList = CasioLib.getInstance().getDBHelper().getPairedWatchInfoList();
            // Stops at the first paired watch whose device type reports that it uses LLE data;
            // watches with a null device type are skipped.
            for (WatchInfo watchInfo : watchInfoList) {
                CasioLibUtil.DeviceType deviceType = watchInfo.getDeviceType();
                if (deviceType != null && deviceType.isUseLLEData()) {
                    pairedDevice = true;
                    break;
                }
            }
            if (!pairedDevice) {
                // Even with no suitable watch, a repeat run still schedules its successor, so the
                // chain survives until a watch is paired.
                if (isRepeatWorker) {
                    enqueueRepeatWork(context, utcCalendar, "from doWork", getId());
                }
                dataBuilder.putBoolean(OUTPUT_DATA_KEY_SUCCEED,false);
                insertScheduledTaskLog(isRepeatWorker, utcCalendarMillis,false, "isCheckPairing=true, but no pairing device use LLE.");
                return Result.failure(dataBuilder.build());
            }
        }

        String logMessage = "";
        boolean success = update(context);
        if (success) {
            // The last access time is stored from the common UTC calendar, but the expiration is
            // computed from device time.
            CasioLibPrefs.setLLEDataServerLastAccessTime(context, utcCalendarMillis);
            setLLEDataExpirationTime(context, TimeCorrectInfo.getDeviceCurrentTimeMillis());

            List<String> lleFiles = LLEData.getLLEFileTimeStamps(context);
            // The log message is the first timestamp LLEData returns, or empty if it returns none.
            logMessage = lleFiles.isEmpty() ? "" : lleFiles.get(0);
        }

        if (isRepeatWorker) {
            // Passes this worker's own id so that its RUNNING state does not count as a duplicate.
            // The next run is scheduled whether or not this download succeeded.
            enqueueRepeatWork(context, utcCalendar, "from doWork", getId());
        }

        dataBuilder.putBoolean(OUTPUT_DATA_KEY_SUCCEED, success);
        insertScheduledTaskLog(isRepeatWorker, utcCalendarMillis, success, logMessage);

        return success ? Result.success(dataBuilder.build()) : Result.failure(dataBuilder.build());
    }

    /**
     * Writes one row per run and then prunes older rows. The mode column is "Repeat" or "OneShot",
     * taken from isRepeat alone.
     */
    private void insertScheduledTaskLog(boolean isRepeat, long utcCalendarMillis, boolean success, String logMessage) {
        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        CasioLibDBHelper.ScheduledTaskLog sTaskLog = new CasioLibDBHelper.ScheduledTaskLog(utcCalendarMillis,
                CasioLibDBHelper.ScheduledTaskLog.DataType.LLE.toString(),
                CasioLibDBHelper.ScheduledTaskLog.Operation.DOWNLOAD.toString(),
                isRepeat ? "Repeat" : "OneShot",
                "", "",
                success ? "Succeed" : "Failed",
                logMessage,
                getClass().getSimpleName());
        dbHelper.insertScheduledTaskLog(sTaskLog);
        dbHelper.deleteOldScheduledTaskLog();
    }


    /**
     * Tagged only LLEDownload and OneShot, so doWork skips the auto-download gate; the pairing gate
     * is asked for through the input data.
     */
    public static UUID enqueueOneShotWork(@NonNull Context context) {
        Log.d(Log.Tag.OTHER, "LLEDownloadWorker.enqueueOneShotWork()");
        Data.Builder inputBuilder = new Data.Builder();
        inputBuilder.putBoolean(WORK_TAG_CHECK_PAIRING, true);

        Constraints.Builder cBuilder = new Constraints.Builder();

        OneTimeWorkRequest oneShotRequest = new OneTimeWorkRequest.Builder(LLEDownloadWorker.class)
                .setConstraints(cBuilder.build())
                .addTag(WORK_TAG_LLE_DOWNLOAD)
                .addTag(WORK_TAG_ONE_SHOT)
                .setInputData(inputBuilder.build())
                .build();

        WorkManager.getInstance(context).enqueue(oneShotRequest);

        return oneShotRequest.getId();
    }


    /**
     * Enqueues an immediate repeat run with no delay, unless any repeat request is already
     * enqueued or running. A null exception id means no running worker is ignored.
     */
    public static void enqueueRepeatWork(@NonNull Context context) {
        Log.d(Log.Tag.OTHER, "LLEDownloadWorker.enqueueRepeatWork()");

        if(isRepeatWorkerAlreadyEnqueuedOrRunning(context, "enqueueRepeatWork(Context)", null)) {
            return;
        }

        Constraints.Builder cBuilder = new Constraints.Builder();

        OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(LLEDownloadWorker.class)
                .setConstraints(cBuilder.build())
                .addTag(WORK_TAG_LLE_DOWNLOAD)
                .addTag(WORK_TAG_REPEAT)
                .addTag(WORK_TAG_CHECK_PAIRING)
                .addTag(WORK_TAG_JUST_NOW);
        OneTimeWorkRequest oneTimeWorkRequest = requestBuilder.build();

        WorkManager.getInstance(context).enqueue(oneTimeWorkRequest);
    }


    public static void enqueueRepeatWork(@NonNull Context context, @NonNull Calendar fromNextDayUTCCommonCalendar, @NonNull String uniqueWorkerTag) {
        enqueueRepeatWork(context, fromNextDayUTCCommonCalendar, uniqueWorkerTag, null);
    }


    /**
     * Aligns the next run to the time of day stored as the server access time. The preference is
     * asserted to lie between 3,600,000 ms (01:00) and 14,400,000 ms (04:00).
     */
    private static void enqueueRepeatWork(@NonNull Context context, @NonNull Calendar fromNextDayUTCCommonCalendar, @NonNull String uniqueWorkerTag, @Nullable UUID uuidException) {
        long nextDayUTCCommonCalendarMillis = fromNextDayUTCCommonCalendar.getTimeInMillis();
        Log.d(Log.Tag.OTHER, "LLEDownloadWorker.enqueueRepeatWork() utcCommonCalendar=" + AirDataConfig.toTimeString(nextDayUTCCommonCalendarMillis, AirDataConfig.TIMEZONE_UTC) + " (=" + AirDataConfig.toTimeString(nextDayUTCCommonCalendarMillis) + "), workerTag=" + uniqueWorkerTag);

        int serverAccessTime = CasioLibPrefs.getLLEDataServerAccessTime(context);
        NativeReportManager.getInstance().reportAssert(3600000 <= serverAccessTime, "", "LLEDownloadWorker", "enqueueRepeatWork", "CasioLibPrefs.UTC_0100_MS <= " + serverAccessTime, "");
        NativeReportManager.getInstance().reportAssert(serverAccessTime <= 14400000, "", "LLEDownloadWorker", "enqueueRepeatWork", serverAccessTime + " <= CasioLibPrefs.UTC_0400_MS", "");

        Calendar nextUTCCommonCalendar = TimeCorrectInfo.getCommonCalendarUTC(nextDayUTCCommonCalendarMillis);

        // Splits the millisecond offset into clock fields. For example, 7,380,000 ms gives hour 2,
        // minute 3 and second 0.
        final int hour = (int) TimeUnit.MILLISECONDS.toHours(serverAccessTime) % 24;
        nextUTCCommonCalendar.set(Calendar.HOUR_OF_DAY, hour);

        final int minute = (int) TimeUnit.MILLISECONDS.toMinutes(serverAccessTime) % 60;
        nextUTCCommonCalendar.set(Calendar.MINUTE, minute);

        final int second = (int) TimeUnit.MILLISECONDS.toSeconds(serverAccessTime) % 60;
        nextUTCCommonCalendar.set(Calendar.SECOND, second);

        nextUTCCommonCalendar.set(Calendar.MILLISECOND, 0);

        // If the aligned time is earlier than the start calendar, it moves to the next day. For
        // example, starting at 10:00 UTC, 02:03 on the same day is earlier, so the run goes to
        // 02:03 on the following day, a delay of 16 h 3 min.
        if (nextUTCCommonCalendar.before(fromNextDayUTCCommonCalendar)) {
            nextUTCCommonCalendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        long nextAccessTimeInMillis = nextUTCCommonCalendar.getTimeInMillis();
        Log.d(Log.Tag.OTHER, "LLEDownloadWorker.enqueueRepeatWork() utcNextAccessTimeInMills=" + AirDataConfig.toTimeString(nextAccessTimeInMillis, AirDataConfig.TIMEZONE_UTC) + " (=" + AirDataConfig.toTimeString(nextAccessTimeInMillis) + ")");

        final long deltaMilliSeconds = nextAccessTimeInMillis - nextDayUTCCommonCalendarMillis;
        // The duplicate check runs only after the delay is computed, so the log lines above are
        // written even when no request is added.
        if(isRepeatWorkerAlreadyEnqueuedOrRunning(context, "enqueueRepeatWork(Context, Calendar, String)", uuidException)) {
            return;
        }

        Constraints.Builder cBuilder = new Constraints.Builder();

        OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(LLEDownloadWorker.class)
                .setConstraints(cBuilder.build())
                .setInitialDelay(deltaMilliSeconds, TimeUnit.MILLISECONDS)
                .addTag(WORK_TAG_LLE_DOWNLOAD)
                .addTag(WORK_TAG_REPEAT)
                .addTag(WORK_TAG_CHECK_PAIRING)
                .addTag(uniqueWorkerTag);
        OneTimeWorkRequest oneTimeWorkRequest = requestBuilder.build();

        WorkManager.getInstance(context).enqueue(oneTimeWorkRequest);
    }


    private static boolean isRepeatWorkerAlreadyEnqueuedOrRunning(@NonNull Context context, @NonNull String callerMethodName, UUID uuidException) {
        // The class lock makes concurrent callers run this query one at a time.
        // listenableFuture.get() blocks the caller until WorkManager answers.
        synchronized (LLEDownloadWorker.class) {
            //  Check for existing Repeat Workers.
            try {
                ListenableFuture<List<WorkInfo>> listenableFuture = WorkManager.getInstance(context).getWorkInfosByTag(WORK_TAG_LLE_DOWNLOAD);
                for (WorkInfo workInfo : listenableFuture.get()) {
                    boolean workInfoIsRepeat = workInfo.getTags().contains(WORK_TAG_REPEAT);
                    boolean workInfoIsEnqueued = (workInfo.getState() == WorkInfo.State.ENQUEUED);
                    // A running worker whose id equals uuidException is ignored, but an enqueued
                    // one with that id still counts.
                    boolean workInfoIsRunning = (workInfo.getState() == WorkInfo.State.RUNNING) && !workInfo.getId().equals(uuidException);
                    if (workInfoIsRepeat && (workInfoIsEnqueued || workInfoIsRunning)) {
                        String message = "Worker with tag=" + WORK_TAG_LLE_DOWNLOAD + " and tag=" + WORK_TAG_REPEAT + " is already " + workInfo.getState() + ". id=" + workInfo.getId();
                        // Every duplicate found is also reported as a failed assertion before the
                        // method returns true.
                        NativeReportManager.getInstance().reportAssert(false,"Repeat Worker already enqueued or running","LLEDownloadWorker", callerMethodName, message, null);
                        return true;
                    }
                }
            } catch (Exception e) {
                String logMessage = "LLEDownloadWorker.isRepeatWorkerAlreadyEnqueuedOrRunning() getWorkInfosByTag failed:";
                Log.w(Log.Tag.OTHER, logMessage, e);
                // When the query fails, the method reports no duplicate, so the caller goes on to
                // enqueue.
                return false;
            }
            return false;
        }
    }


    /**
     * Expiration is midnight UTC three days after the given instant. For example, 15:30 UTC on day
     * D becomes 00:00 UTC on day D+3.
     */
    private void setLLEDataExpirationTime(Context context, long deviceCurrentTimeInMillis) {
        int daysAfter = 3;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(deviceCurrentTimeInMillis);
        // The calendar is created in UTC before the millis are set, so the fields below are
        // truncated in UTC, not in the device zone.
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, daysAfter);

        long expirationTimeInMillis = calendar.getTimeInMillis();
        CasioLibPrefs.setLLEDataExpirationTime(context, expirationTimeInMillis);
    }


    /**
     * Returns true only if the ticket request, the download and the move into the data folder all
     * succeed. The live data folder is replaced only after a download has completed.
     */
    private boolean update(Context context) {
        Log.d(Log.Tag.OTHER, "LLEDownloadWorker.update()");

        File parentDir = LLEData.getDir(context);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);
        sdf.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());
        Calendar currentCalendarUtc = TimeCorrectInfo.getInstance().currentCalendarUTC();

        // The id is the current common UTC time as twelve digits plus a fixed suffix. For example,
        // 09:05 gives a string that ends in "0905AA".
        String aWsdid = sdf.format(currentCalendarUtc.getTime()) + "AA";
        String aAccessTicket = getAccessTicket(aWsdid);
        // Returns before touching the temporary folder, so a failed ticket request leaves existing
        // files alone.
        if (TextUtils.isEmpty(aAccessTicket)) {
            return false;
        }

        // The temporary folder is a sibling of the data folder. Deleting it first removes anything
        // left behind by an earlier run.
        File tmpParentDir = new File(parentDir.getParentFile(), OUTPUT_TEMP_FOLDER_NAME);
        CasioLibUtil.deleteFile(tmpParentDir);
        if (!tmpParentDir.exists()) {
            if (!tmpParentDir.mkdirs()) {
                String logMessage = "LLEDownloadWorker.update() filed make directory. directory=" + tmpParentDir;
                Log.w(Log.Tag.OTHER, logMessage);
                return false;
            }
        }

        File tmpFile = new File(tmpParentDir, "getLLETextWatch.json");
        // The second request repeats the same id together with the ticket, so both requests carry
        // the same id.
        String postData = String.format(Locale.ENGLISH, "%1$s=%2$s&%3$s=%4$s"
                , KEY_WSD_ID, aWsdid
                , KEY_ACCESS_TICKET, aAccessTicket);
        boolean downloadSucceed = new ServerUtil.Downloader()
                .download(AirDataConfig.toServerUrl(GET_ACCESS_TEXT_SERVER_URL), tmpFile, postData);
        if (downloadSucceed) {
            // The delete and rename happen under LLEData.DATA_LOCK, so code that holds the same
            // lock does not see the data folder while it is being replaced.
            synchronized (LLEData.DATA_LOCK) {
                CasioLibUtil.deleteFile(parentDir);
                File actualJsonFile = LLEData.getLLEJsonFile(context);
                File actualParentDir = actualJsonFile.getParentFile();
                // Recreates the folder that the delete above just removed, because renameTo cannot
                // create missing parent directories.
                if (actualParentDir != null) {
                    actualParentDir.mkdirs();
                }
                boolean isRenameSuccess = tmpFile.renameTo(actualJsonFile);
                if (!isRenameSuccess) {
                    String logMessage = "LLEDownloadWorker.update() failed rename file. file=" + actualJsonFile;
                    Log.w(Log.Tag.OTHER, logMessage);
                    return false;
                }
            }
            // The temporary folder is removed only after a successful move. If the download fails,
            // it stays until the next run deletes it.
            CasioLibUtil.deleteFile(tmpParentDir);
            return true;
        }
        return false;
    }


    /**
     * Returns the whole response body as the ticket only on HTTP 200. Any other status or any
     * exception returns an empty string, which update treats as failure.
     */
    private static String getAccessTicket(String aWsdid) {
        Log.d(Log.Tag.OTHER, "LLEDownloadWorker.getAccessTicket() aWsdid=" + aWsdid);

        HttpURLConnection httpURLConnection = null;
        try {
            URL url = new URL(AirDataConfig.toServerUrl(GET_ACCESS_TICKET_SERVER_URL));
            URLConnection urlConnection = url.openConnection();
            Callback.openConnection(urlConnection);
            httpURLConnection = (HttpURLConnection) urlConnection;
            httpURLConnection.setConnectTimeout(TIMEOUT);
            httpURLConnection.setReadTimeout(TIMEOUT);
            httpURLConnection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);

            // The request body is written after connecting, and the status is read only after the
            // body stream is closed, which ends the POST.
            Callback.connect(httpURLConnection);
            OutputStream os = Callback.getOutputStream(httpURLConnection);
            // With auto-flush on, each print is pushed to the stream, and close sends any
            // remainder.
            PrintStream writer = new PrintStream(os, true, "UTF-8");
            String postData = String.format(Locale.ENGLISH, "%1$s=%2$s", KEY_WSD_ID, aWsdid);
            writer.print(postData);
            writer.close();
            os.close();

            Log.d(Log.Tag.OTHER, "LLEDownloadWorker.getAccessTicket() send: " + postData);

            int httpStatusCode = Callback.getResponseCode(httpURLConnection);
            String responseData = ServerUtil.convertToString(Callback.getInputStream(httpURLConnection));

            Log.d(Log.Tag.OTHER, "LLEDownloadWorker.getAccessTicket() HttpStatusCode: " + httpStatusCode);
            // The response is the access ticket itself, so only its length is logged.
            Log.d(Log.Tag.OTHER, "LLEDownloadWorker.getAccessTicket() ResponseData: (" + (responseData == null ? 0 : responseData.length()) + " chars)");

            // Logged after any response has been read, whatever its status code. If an exception
            // is thrown earlier, no entry is written.
            insertLLEAccessLog();

            if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                String ret = responseData;
                Log.d(Log.Tag.OTHER, "LLEDownloadWorker.getAccessTicket() ret=(" + (ret == null ? 0 : ret.length()) + " chars)");
                return ret;
            }

            Log.w(Log.Tag.OTHER, "LLEDownloadWorker.getAccessTicket() ret=" + "(empty)");
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "LLEDownloadWorker.getAccessTicket() catch:", e);
            Log.w(Log.Tag.OTHER, "LLEDownloadWorker.getAccessTicket() ret=" + "(empty)");
        } finally {
            // Disconnects on every path, including the early return of the ticket.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }

        return "";
    }

    private static void insertLLEAccessLog() {
        // Uses the local-time calendar, formatted with 24-hour kk hours (1-24), unlike the UTC
        // times used elsewhere in this class.
        String timeString = DateFormat.format("yyyy/MM/dd kk:mm", TimeCorrectInfo.getInstance().currentCalendar()).toString();
        CasioLibDBHelper db = CasioLib.getInstance().getDBHelper();
        // 4: LLE server access log
        db.insertLog(4, timeString);
    }

}
