/*
 * Trampoline for the DFU notification. It starts the launcher intent only when it is the root of
 * its task, because otherwise finishing already reveals the app beneath it, and then it closes.
 */
package com.dradania.casiolib.dfu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * DFU の進捗通知を押したときに開く画面。アプリの起動画面を前に出して閉じる。
 */
public class DfuNotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (isTaskRoot() && launch != null) {
            startActivity(launch);
        }
        finish();
    }
}
