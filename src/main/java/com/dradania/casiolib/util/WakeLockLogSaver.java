/*
 * Appends one timestamped line per call to a per-day text file in the app's external files
 * directory, but only after init has stored a context, while the wake-lock-log preference is on,
 * and once the user has unlocked the device. The two-argument save shortens the class name to its
 * last path segment, brackets it and passes the result to the one-argument save. That method
 * builds a header of time, battery level, process id and thread id. The static methods that touch
 * the file or the context are synchronized on the class, so lines from different threads don't
 * interleave.
 */
package com.dradania.casiolib.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Process;
import android.os.UserManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WakeLockLogSaver {
    /**
     * Base file name; the current yyyyMMdd date and ".txt" are appended, so each day gets its own
     * file.
     */
    private static final String msFileName = "WakeLockLog";
    private static final byte[] CRLF;
    /**
     * Stays null until init runs, and while it is null every save call silently does nothing.
     */
    private static Context mContext = null;
    static {
        CRLF = "\r\n".getBytes(StandardCharsets.UTF_8);
    }

    public static synchronized void init(Context context){
        // Storing the application context rather than the caller's keeps this static field from
        // retaining a short-lived context.
        mContext = context.getApplicationContext();
    }

    public static synchronized void save(String className, String message){
        String formattedClassName = formatTaskType(className);
        String formattedMessage = "[" + formattedClassName + "] " + message;
        save(formattedMessage);
    }

    public static String formatTaskType(String taskType) {
        if (taskType != null && !taskType.isEmpty()) {
            int lastSlashIndex = taskType.lastIndexOf('/');
            // A slash in the last position is ignored, so "a/" stays "a/". With no slash, "Bar"
            // stays "Bar". "com/x/Bar" becomes "Bar".
            if (lastSlashIndex >= 0 && lastSlashIndex < taskType.length() - 1) {
                taskType = taskType.substring(lastSlashIndex + 1);
            }

            return taskType;
        } else {
            return "UNKNOWN";
        }
    }

    public static synchronized void save(String message){
        if (mContext != null) {
            if (CasioLibPrefs.isSaveWakeLockLog(mContext)) {
                UserManager userManager = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
                // external files are not accessible before the user unlocks the device
                if (userManager != null && !userManager.isUserUnlocked()) {
                    return;
                }
                FileOutputStream fos = null;
                try {
                    IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                    // sticky broadcast: a null receiver just returns the last battery status
                    Intent batteryStatus = mContext.registerReceiver(null, filter);
                    // The level is -1 when there is no sticky battery intent or it lacks the
                    // extra.
                    int level = (batteryStatus != null) ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;

                    // Pads to width three, so a level of 7 prints as "  7%" and a missing level
                    // prints as " -1%".
                    String formattedLevel = String.format(Locale.US, "%3d%%", level);
                    String pid = String.format(Locale.US, "%5d", Process.myPid());
                    String tid = String.format(Locale.US, "%5d", Process.myTid());

                    String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
                    String fileName = msFileName + date + ".txt";

                    File file = new File(mContext.getExternalFilesDir(null), fileName);

                    fos = new FileOutputStream(file, true);
                    // The "kk" pattern counts hours 1 to 24, so midnight prints as 24, not 00.
                    date = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSS", Locale.US).format(new Date());

                    byte[] head = (date + " " + formattedLevel + " " + pid + "-" + tid + " ").getBytes(StandardCharsets.UTF_8);
                    byte[] body = message.getBytes(StandardCharsets.UTF_8);

                    // Header, message and CRLF are joined into one array so the whole line goes
                    // out in a single write.
                    byte[] byteData = new byte[head.length + body.length + CRLF.length];
                    System.arraycopy(head, 0, byteData, 0, head.length);
                    System.arraycopy(body, 0, byteData, head.length, body.length);
                    System.arraycopy(CRLF, 0, byteData, head.length + body.length, CRLF.length);

                    fos.write(byteData);
                    fos.flush();
                } catch (Exception e) {
                    Log.e(Log.Tag.OTHER, "WakeLockLogSaver save error", e);
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            Log.e(Log.Tag.OTHER, "WakeLockLogSaver close error", e);
                        }
                    }
                }
            }
        }
    }
}
