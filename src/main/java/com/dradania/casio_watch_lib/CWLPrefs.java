/*
 * Static accessors over one private SharedPreferences file named "CWLPrefs". It holds a
 * time-adjustment count, the time of the last adjustment, and one run-mode state per token. Every
 * write uses a fresh editor and commit(), so the value is already on disk when the setter returns.
 */
package com.dradania.casio_watch_lib;

import android.content.Context;
import android.content.SharedPreferences;

import com.dradania.casiolib.location.RunModeLocationServer;
import com.dradania.casiolib.util.Log;

public final class CWLPrefs {

    private static final String FILE_NAME = "CWLPrefs";

    private static final String KEY_TIME_ADJUSTMENT_COUNT = "time_adjustment_count";

    private static final String KEY_TIME_ADJUSTMENT_UNIX_TIME = "time_adjustment_unix_time";

    private CWLPrefs() {}

    public static SharedPreferences   getSharedPreferences(Context aContext) {
        return aContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor    getEditor(Context aContext) {
        return getSharedPreferences(aContext).edit();
    }

    public static void deleteAllData(Context aContext) {
        Log.d(Log.Tag.OTHER, "CWLPrefs.deleteAllData()");
        SharedPreferences.Editor editor = getEditor(aContext);
        // Clears every key in the file, including all per-token run-mode states, not only the
        // time-adjustment values.
        editor.clear().commit();
    }

    public static int   getTimeAdjustmentCount(Context aContext) {
        // Returns -1 when no count has been stored; getLastTimeAdjustmentUnixTime uses the same
        // sentinel.
        return getSharedPreferences(aContext).getInt(KEY_TIME_ADJUSTMENT_COUNT, -1);
    }

    public static void    setTimeAdjustmentCount(Context aContext, int aValue) {
        Log.d(Log.Tag.FILE, "setTimeAdjustmentCount value=" + aValue);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_TIME_ADJUSTMENT_COUNT, aValue);
        editor.commit();
    }

    /**
     * Writes the count and the time in one commit. The two-argument overload changes only the
     * count and leaves the stored time as it was.
     */
    public static void setTimeAdjustmentCount(Context aContext, int aValue, long aUnixTime) {
        Log.d(Log.Tag.FILE, "setTimeAdjustmentCountData value=" + aValue + " aUnixTime=" + aUnixTime);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_TIME_ADJUSTMENT_COUNT, aValue);
        editor.putLong(KEY_TIME_ADJUSTMENT_UNIX_TIME, aUnixTime);
        editor.commit();
    }

    public static long  getLastTimeAdjustmentUnixTime(Context aContext) {
        return getSharedPreferences(aContext).getLong(KEY_TIME_ADJUSTMENT_UNIX_TIME, -1);
    }

    private static final String    KEY_PREFIX_RUN_MODE_STATE = "run_mode_state_";

    static RunModeLocationServer.State getRunModeState(Context aContext, String aTokenID) {
        SharedPreferences pref = getSharedPreferences(aContext);
        // The key is the prefix plus the token, so token "abc" reads "run_mode_state_abc"; a
        // missing key yields STOPPED.
        int stateOrdinal = pref.getInt(KEY_PREFIX_RUN_MODE_STATE + aTokenID, RunModeLocationServer.State.STOPPED.ordinal());
        // The state is stored by ordinal, so reordering the enum changes what saved values mean,
        // and an ordinal past the end throws.
        return RunModeLocationServer.State.values()[stateOrdinal];
    }

    static void setRunModeState(Context aContext, String aTokenID, RunModeLocationServer.State aState) {
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_PREFIX_RUN_MODE_STATE + aTokenID, aState.ordinal());
        editor.commit();
    }
}
