/*
 * Downloads a JSON data file in two HTTP steps and swaps it into the app's data directory, then
 * reports the outcome on the main thread. uploadAsync first checks a preference and whether any
 * paired watch's device type uses this data; uploadForceAsync skips both checks. Both queue work
 * on the single-thread executor of the shared instance, so requests run one after another in
 * submission order. update builds a timestamp id, fetches an access ticket with it, downloads into
 * a temp folder, then under LLEData.DATA_LOCK deletes the old directory and renames the new file
 * in. On success the main-thread callback stores an expiration time before notifying the listener.
 */
package com.dradania.casiolib.airdata.lle;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.ServerUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class LLEFileUploader {

    private static final String GET_ACCESS_TICKET_SERVER_URL = "https://lle-server.example/sngs/sv/api.getAccessTicketWatch";
    private static final String GET_ACCESS_TEXT_SERVER_URL = "https://lle-server.example/sngs/sv/api.getLLETextWatch";
    /**
     * 5000 ms, applied to both the connect and the read timeout in getAccessTicket.
     */
    private static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(5); // 5s
    private static final String KEY_WSD_ID = "wsdid";
    private static final String KEY_ACCESS_TICKET = "accessticket";
    private static final String OUTPUT_TEMP_FOLDER_NAME = "lle_tmp";
    /**
     * Sole instance; both public entry points funnel into it, so they share one executor and one
     * downloader.
     */
    private static final LLEFileUploader INSTANCE = new LLEFileUploader();
    /**
     * One worker thread, so queued uploads never overlap while they wipe and fill the shared temp
     * folder.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final ServerUtil.Downloader mDownloader = new ServerUtil.Downloader();

    private LLEFileUploader() {

    }

    public interface IOnFileUploadedListener {
        void onFileUploaded(boolean isSuccess);
    }

    /**
     * When disabled the listener gets false at once on the calling thread; otherwise it is called
     * later on the main thread.
     */
    public static void uploadAsync(Context ac, IOnFileUploadedListener listener) {
        boolean enabled = CasioLibPrefs.isLLEDataAutoDownloadEnabled(ac);
        Handler handler = new Handler(Looper.getMainLooper());

        if (enabled) {
            // Reset, then require at least one paired watch with a non-null device type that uses
            // the data; an empty paired list leaves it false.
            enabled = false;
            for (WatchInfo wi : CasioLib.getInstance().getDBHelper().getPairedWatchInfoList()) {
                CasioLibUtil.DeviceType deviceType = wi.getDeviceType();
                if (deviceType != null && deviceType.isUseLLEData()) {
                    enabled = true;
                    break;
                }
            }
        }

        if (enabled) {
            INSTANCE.run(ac, listener, handler);
        } else {
            listener.onFileUploaded(false);
        }
    }

    /**
     * Bypasses both the preference check and the paired-watch check.
     */
    public static void uploadForceAsync(Context ac, IOnFileUploadedListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        INSTANCE.run(ac, listener, handler);
    }

    private void run(final Context aContext, final IOnFileUploadedListener aListener, final Handler aHandler) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    success = update(aContext);
                    Log.d(Log.Tag.OTHER, "LLE JSON download " + (success ? "success" : "error"));
                } finally {
                    final boolean fSuccess = success;
                    aHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The expiration is based on device time when the callback runs on the
                            // main thread, not on when the download finished.
                            if (fSuccess) {
                                long time = TimeCorrectInfo.getDeviceCurrentTimeMillis();
                                setLLEDataExpirationTime(aContext, time);
                            }
                            aListener.onFileUploaded(fSuccess);
                        }
                    });
                }
            }
        });
    }

    /**
     * Stores midnight UTC three days after the given instant's UTC day, e.g. 10:30 UTC on day N
     * gives 00:00 UTC on day N+3; add rolls over month and year ends.
     */
    private void setLLEDataExpirationTime(Context aContext, long aCurrentTime) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(aCurrentTime);
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, 3);
        long expiration = calendar.getTimeInMillis();
        CasioLibPrefs.setLLEDataExpirationTime(aContext, expiration);
    }

    private boolean update(Context aContext) {
        Log.d(Log.Tag.OTHER, "LLEFileUploader update()");
        File lleDir = LLEData.getDir(aContext);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());
        // Corrected UTC time to the minute as 12 digits with "AA" appended; the same id is sent in
        // both the ticket request and the text request.
        String wsdId = simpleDateFormat.format(TimeCorrectInfo.getInstance().currentCalendarUTC().getTime()) + "AA";
        String accessTicket = getAccessTicket(wsdId);
        if (accessTicket == null) {
            return false;
        }

        // The temp folder sits beside the data directory and is wiped first, which clears anything
        // a failed earlier run left behind.
        File outputDir = new File(lleDir.getParentFile(), OUTPUT_TEMP_FOLDER_NAME);
        CasioLibUtil.deleteFile(outputDir);
        if (!outputDir.exists()) {
            if (!outputDir.mkdirs()) {
                Log.w(Log.Tag.OTHER, "filed make directory. directory=" + outputDir);
                return false;
            }
        }
        File outputFile = new File(outputDir, "getLLETextWatch.json");

        // Form body of the form wsdid=<id>&accessticket=<ticket>, with the ticket exactly as the
        // server returned it.
        String parameters = String.format(Locale.ENGLISH, "%1$s=%2$s&%3$s=%4$s", KEY_WSD_ID, wsdId, KEY_ACCESS_TICKET, accessTicket);

        boolean success = mDownloader.download(GET_ACCESS_TEXT_SERVER_URL, outputFile, parameters);

        // On failure the temp folder stays until the next run wipes it.
        if (!success) {
            return false;
        }

        // Code that also locks DATA_LOCK cannot observe the gap between deleting the old data and
        // renaming the new file in.
        synchronized (LLEData.DATA_LOCK) {
            CasioLibUtil.deleteFile(lleDir);

            File jsonFile = LLEData.getLLEJsonFile(aContext);
            File jsonDir = jsonFile.getParentFile();
            // Parent directories are recreated because the deletion just above may have removed
            // them.
            if (jsonDir != null) {
                jsonDir.mkdirs();
            }

            success = outputFile.renameTo(jsonFile);
            if (!success) {
                Log.w(Log.Tag.OTHER, "failed rename file. file=" + jsonFile);
                return false;
            }
        }

        CasioLibUtil.deleteFile(outputDir);

        return true;
    }

    /**
     * Returns the whole response body as the ticket, and only on HTTP 200; any exception,
     * including getInputStream throwing for error statuses, yields null. The access log entry is
     * written whenever a response body was read.
     */
    private static String getAccessTicket(String wsdId) {
        Log.d(Log.Tag.OTHER, "LLEFileUploader getAccessTicket()");
        String accessTicket = null;
        HttpURLConnection con = null;
        try {
            URL url = new URL(GET_ACCESS_TICKET_SERVER_URL);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(TIMEOUT);
            con.setReadTimeout(TIMEOUT);
            con.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setDoInput(true);
            con.connect();

            OutputStream out = con.getOutputStream();
            PrintStream p = new PrintStream(out, true, "UTF-8");
            String send = String.format(Locale.ENGLISH, "%1$s=%2$s", KEY_WSD_ID, wsdId);
            p.print(send);
            // Closing the body stream finishes the request before getResponseCode waits for the
            // reply.
            p.close();
            out.close();

            Log.d(Log.Tag.OTHER, "LLEFileUploader send: " + send);
            final int statusCode = con.getResponseCode();
            final InputStream inputStream = con.getInputStream();
            final String response = ServerUtil.convertToString(inputStream);
            Log.d(Log.Tag.OTHER, "LLEFileUploader HttpStatusCode: " + statusCode);

            if (statusCode == HttpURLConnection.HTTP_OK) {
                accessTicket = response;
            }

            insertLLEAccessLog();
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return accessTicket;
    }

    /**
     * Logs the corrected local time to the minute, with "kk" giving a 1–24 hour, under log type 4.
     */
    private static void insertLLEAccessLog() {
        CharSequence sdf = DateFormat.format("yyyy/MM/dd kk:mm", TimeCorrectInfo.getInstance().currentCalendar());
        CasioLib.getInstance().getDBHelper().insertLog(4, sdf.toString());
    }

}
