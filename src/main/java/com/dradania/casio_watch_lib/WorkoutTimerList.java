/*
 * Stores and returns a workout timer list for Flutter as a single opaque string in the private
 * "WORKOUT" SharedPreferences file. The get call replies with a map whose Success entry is false
 * when there is no context or the stored string is missing or empty, and which includes
 * workoutList only on success. The set call writes the "workoutList" argument with a synchronous
 * commit and reports Success from its result. Neither call parses or validates the string's
 * contents.
 */
package com.dradania.casio_watch_lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class WorkoutTimerList {
    private static WorkoutTimerList instance = null;
    public static WorkoutTimerList getInstance()
    {
        if(instance == null) {
            instance = new WorkoutTimerList();
        }
        return instance;
    }
    public void receiveMethod(String method, Object arguments, MethodChannel.Result result)
    {
        // Any other method name is answered with notImplemented.
        if(method.equals("GetWorkoutTimerList")) {
            result.success(getWorkoutTimerList());
        }else if(method.equals("SetWorkoutTimerList")) {
            result.success(setWorkoutTimerList((HashMap<String, Object>)arguments));
        }else {
            result.notImplemented();
        }
    }

    final String KEY_MAP_SUCCESS = "Success";
    final String KEY_MAP_WORKOUT_LIST = "workoutList";
    /**
     * The reply map key and the preference key share the same text but are separate constants, so
     * changing one does not change the other.
     */
    final String KEY_PREF_WORKOUT_LIST = "workoutList";

    final String PREF_NAME = "WORKOUT";

    private HashMap<String, Object> getWorkoutTimerList() {
        HashMap<String, Object> resultJson = new HashMap<>();
        boolean isSuccess = false;

        Context context = CasioWatchLibPlugin.getApplicationContext();
        if (context != null) {
            SharedPreferences preference = (context != null) ? context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE) : null;
            if (preference != null) {
                // Stored as a plain string; an absent value defaults to "" and is then reported as
                // not found.
                final String str = preference.getString(KEY_PREF_WORKOUT_LIST, "");
                if (!TextUtils.isEmpty(str)) {
                    resultJson.put(KEY_MAP_WORKOUT_LIST, str);
                    isSuccess = true;
                }
            }
        }
        resultJson.put(KEY_MAP_SUCCESS, isSuccess);

        return resultJson;
    }

    private HashMap<String, Object> setWorkoutTimerList(HashMap<String, Object> argumentsMap) {
        // A missing entry gives null, which putString stores and getWorkoutTimerList then reports
        // as not found.
        String workoutTimerJson = (String) argumentsMap.get("workoutList");
        boolean isSuccess = false;

        Context context = CasioWatchLibPlugin.getApplicationContext();
        if (context != null) {
            SharedPreferences preference = (context != null) ? context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE) : null;
            if (preference != null) {
                SharedPreferences.Editor editor = preference.edit();
                if (editor != null) {
                    editor.putString(KEY_PREF_WORKOUT_LIST, workoutTimerJson);
                    // commit writes synchronously and returns whether the write succeeded, which
                    // becomes the Success value.
                    isSuccess = editor.commit();
                }
            }
        }

        final HashMap<String, Object> resultJson = new HashMap<String, Object>();
        resultJson.put(KEY_MAP_SUCCESS, isSuccess);

        return resultJson;
    }
}
