package com.dradania.casiolib.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.dradania.casiolib.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Log.<br>
 * Set Loggable tag 'casiolib'.<br>
 * Logcat filter<br><br>
 * tag=casiolib<br><br>
 */
public final class Log {
    /** Loggable tag. */
    private static final String LOGGABLE_TAG = "casiolib";
    /** Whether the loggable state of {@link #LOGGABLE_TAG} is checked before output to logcat. */
    private static boolean mCheckLoggable = true;
    /** Lock object for {@link #mCheckLoggable}.<br>
     *  (To avoid the possibility that you can not get the latest value in multithreading)<br>
     */
    private static final Object CHECK_LOGGABLE_LOCK = new Object();

    /** Log tag type. */
    public enum Tag {

        /** User operation. */
        USER("User"),
        /** Bluetooth operation. */
        BLUETOOTH("Bluetooth"),
        /** File operation. */
        FILE("File"),
        /** Mail operation. */
        MAIL("Mail"),
        /** GTS operation. */
        GTS("GTS"),
        /** Other. */
        OTHER("Other");

        /** Tag name. */
        private String mTag;

        /** Constructor. */
        Tag(final String tag) {
            mTag = tag;
        }

        /** Get tag name.
         * @return mTag Log tag.
         */
        public String getTag() {
            return mTag;
        }
    }

    /** Suppress default constructor for noninstantiability. */
    private Log() {

    }

    /** Get Loggable check settings flag.
     * @return mCheckLoggable
     */
    public static boolean isCheckLoggable() {
        // Reads and writes share one lock so every thread sees the latest flag.
        synchronized (CHECK_LOGGABLE_LOCK) {
            return mCheckLoggable;
        }
    }

    /** Set Loggable check settings flag.
     *
     * @param checkLog If true, check against a incoming value as a loggable.<br>
     */
    public static void setCheckLoggable(final boolean checkLog) {
        synchronized (CHECK_LOGGABLE_LOCK) {
            mCheckLoggable = checkLog;
        }
    }

    /**
     * Is log tag loggable.<br>
     * If {@link #mCheckLoggable} is false, always loggable.
     * @param level The level you want to check.<br>
     */
    public static boolean isLoggable(final int level) {
        if (isCheckLoggable()) {
            // The check uses the "casiolib" tag, not the Tag enum name used for output. With the
            // default INFO level, DEBUG output stays hidden until the tag's level is lowered.
            return android.util.Log.isLoggable(LOGGABLE_TAG, level);
        } else {
            return true;
        }
    }

    /**
     * Output a debug mode log.
     * @param tag A tag.
     * @param msg a message.
     */
    public static void d(final Tag tag, final String msg) {
        if (isLoggable(android.util.Log.DEBUG)) {
            android.util.Log.d(tag.getTag(), msg);
        }
        // File output does not depend on the logcat filter.
        outputSdcard(android.util.Log.DEBUG, tag.getTag(), msg);
    }

    /**
     * Output a warning log.
     * @param tag A tag.
     * @param msg A message.
     */
    public static void w(final Tag tag, final String msg) {
        if (isLoggable(android.util.Log.WARN)) {
            android.util.Log.w(tag.getTag(), msg);
        }
        outputSdcard(android.util.Log.WARN, tag.getTag(), msg);
    }

    /**
     * Output a warning log with the exception.
     * @param tag A tag.
     * @param msg A message.
     * @param tr An exception.
     */
    public static void w(final Tag tag, final String msg, final Throwable tr) {
        if (isLoggable(android.util.Log.WARN)) {
            android.util.Log.w(tag.getTag(), msg, tr);
        }
        // Only the throwable's toString is appended, with no separator and no stack trace.
        outputSdcard(android.util.Log.WARN, tag.getTag(), msg + tr);
    }

    /**
     * Output an error log.
     * @param tag A tag.
     * @param msg A message.
     */
    public static void e(final Tag tag, final String msg) {
        if (isLoggable(android.util.Log.ERROR)) {
            android.util.Log.e(tag.getTag(), msg);
        }
        outputSdcard(android.util.Log.ERROR, tag.getTag(), msg);
    }

    /**
     * Output an error log with the exception.
     * @param tag A tag.
     * @param msg A message.
     * @param tr An exception.
     */
    public static void e(final Tag tag, final String msg, final Throwable tr) {
        if (isLoggable(android.util.Log.ERROR)) {
            android.util.Log.e(tag.getTag(), msg, tr);
        }
        outputSdcard(android.util.Log.ERROR, tag.getTag(), msg + tr);
    }

    /**
     * Output a debug mode log for Xamarin.
     * @param tag A tag.
     * @param msg a message.
     */
    public static void debugForXamarin(final String tag, final String msg) {
        if (isLoggable(android.util.Log.DEBUG)) {
            android.util.Log.d(tag, msg);
        }
    }

    /**
     * Output a warning log for Xamarin.
     * @param tag A tag.
     * @param msg A message.
     */
    public static void warnForXamarin(final String tag, final String msg) {
        if (isLoggable(android.util.Log.WARN)) {
            android.util.Log.w(tag, msg);
        }
    }

    /**
     * Output an error log for Xamarin.
     * @param tag A tag.
     * @param msg A message.
     */
    public static void errorForXamarin(final String tag, final String msg) {
        if (isLoggable(android.util.Log.ERROR)) {
            android.util.Log.e(tag, msg);
        }
    }

    /* === Save log in the sdcard === */

    /** Prefix of log file, year, month, day, hour of the day and minutes. */
    private static final CharSequence FILE_DATE_FORMAT = "'log_'yyyyMMdd_HHmmss'.txt'";
    /**
     * Guards sSdcardBufferedWriter, sFilePath and SDF together.
     */
    private static final Object SDCARD_OUTPUT_LOCK = new Object();
    /**
     * SimpleDateFormat is not thread-safe, so it is used only under SDCARD_OUTPUT_LOCK.
     */
    private static final SimpleDateFormat SDF
            = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    /** To output a file stream. */
    private static BufferedWriter sSdcardBufferedWriter = null;
    /** A log file's path. */
    private static String sFilePath = null;

    /** Start log output to sdcard.
     *
     */
    public static void startSdcardOutput(final Context context, final String fileNamePrefix) {
        synchronized (SDCARD_OUTPUT_LOCK) {
            // Any previous file is closed and scanned first. Java monitors are reentrant, so
            // taking the lock again inside is fine.
            stopSdcardOutput(context);
            File directory = new File(Environment.getExternalStorageDirectory(), LOGGABLE_TAG);
            if (!directory.exists()) {
                // mkdir creates one level only, the "casiolib" folder directly under the external
                // storage root.
                if (!directory.mkdir()) {
                    // The writer is null here, so this warning goes to logcat only.
                    w(Tag.OTHER, "failed to make directory. directory=" + directory);
                    return;
                }
            }
            // The name is the prefix, then "log_", the date as yyyyMMdd_HHmmss, then ".txt". The
            // name therefore changes only once per second.
            final String strDate = new SimpleDateFormat(
                    FILE_DATE_FORMAT.toString(), Locale.US)
                    .format(Calendar.getInstance().getTime());
            final String filename = fileNamePrefix + strDate;
            final File logFile = new File(directory, filename);
            try {
                // Append mode: two starts within the same second write to the same file.
                final BufferedWriter bufferedWriter = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8"));
                sSdcardBufferedWriter = bufferedWriter;
                sFilePath = logFile.getPath();
            } catch (final Exception e) {
                // On failure the writer and path stay null, so file output stays off and stop has
                // nothing to scan.
                w(Tag.OTHER, "catch:", e);
            }
        }
        // This runs after the lock is released, so when the file opened, this line becomes its
        // first entry.
        d(Tag.FILE, "start output sdcard."
                + " app-version=" + CasioLibUtil.getApplicationVersionName(context)
                + ", lib-version=" + context.getString(R.string.lib_version_name));
    }

    /** Output log.
     *
     * @param type Log.DEBUG, Log.WARN, Log.ERROR
     * @param tag Log tag.
     * @param msg Log message text.
     */
    private static void outputSdcard(final int type, final String tag, final String msg) {
        synchronized (SDCARD_OUTPUT_LOCK) {
            final BufferedWriter writer = sSdcardBufferedWriter;
            if (writer != null) {
                try {
                    final String text;
                    // Any level other than DEBUG or WARN is written with the "E/" prefix.
                    if (type == android.util.Log.DEBUG) {
                        text = SDF.format(Calendar.getInstance().getTime())
                                + " D/" + tag + ": " + msg;
                    } else if (type == android.util.Log.WARN) {
                        text = SDF.format(Calendar.getInstance().getTime())
                                + " W/" + tag + ": " + msg;
                    } else {
                        text = SDF.format(Calendar.getInstance().getTime())
                                + " E/" + tag + ": " + msg;
                    }
                    writer.write(text);
                    writer.newLine();
                    // Flushing each line keeps the file complete if the process dies, at the cost
                    // of one write per call.
                    writer.flush();
                } catch (final IOException e) {
                    // do nothing.
                }
            }
        }
    }

    /** Stop log output to sdcard.
     *
     */
    public static void stopSdcardOutput(final Context context) {
        String logFilePath = null;
        synchronized (SDCARD_OUTPUT_LOCK) {
            final BufferedWriter writer = sSdcardBufferedWriter;
            if (writer != null) {
                // The field is cleared before closing, so the warning in the catch below cannot
                // reach the closed writer.
                sSdcardBufferedWriter = null;
                try {
                    writer.close();
                } catch (final IOException e) {
                    w(Tag.OTHER, "catch:", e);
                }
            }
            logFilePath = sFilePath;
            sFilePath = null;
        }
        // The media scan runs outside the lock so it does not block other loggers. It makes the
        // file visible through the media store.
        if (logFilePath != null) {
            // store log file.
            final Context appContext = context.getApplicationContext();
            MediaScannerConnection.scanFile(
                    appContext,
                    new String[] {logFilePath},
                    new String[] {"text/plain"},
                    null);
        }
    }
}
