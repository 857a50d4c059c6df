/*
 * Answers Flutter method calls for data transfer, phone permissions and notification-listener
 * access, one public static instance per method name, chosen by getTarget with NONE as the
 * fallback. dispatch returns true when a handler took the call and false from NONE. The handlers
 * share static state: mContext and mMainActivity must be set through setContext before any handler
 * that uses them runs. Transfer calls pass the integer "appType" argument as the id into the
 * DataTransferManger singleton and send its return value straight back.
 */
package com.dradania.wac_app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.dradania.wac_app.data_transfer.DataTransferManger;
import com.dradania.wac_app.data_transfer.TableInfo;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class MethodCallStrategyProper {
    /**
     * Shared by every instance and null until setContext runs; the transfer, permission and access
     * handlers dereference it.
     */
    private static Context mContext;

    private static MainActivity mMainActivity;

    /**
     * Stored by setEventSink; no code in this class reads it.
     */
    private static EventChannel.EventSink mEventSink;

    /**
     * Runs initialisation first, then replies with the init state the Application reports
     * afterwards.
     */
    public static MethodCallStrategyProper IS_INIT_CASIOWATCHLIB_PLUGIN =
            new MethodCallStrategyProper("isInitCasioWatchLibPlugin") {

                @Override
                public boolean dispatch(MethodCall call, MethodChannel.Result result) {
                    //CasioWatchLib初期化
                    Application.getInstance().initCasioWatchLibPlugin();
                    result.success(Application.getInstance().isInitCasioWatchLibPlugin());

                    return true; // フラグをtrueにする
                }
            };

    public static MethodCallStrategyProper CREATE_TRANSFER_TMP_FILES =
            new MethodCallStrategyProper("createTransferTmpFiles") {

                @Override
                public boolean dispatch(MethodCall call, MethodChannel.Result result) {

                    // call.argument gives an Integer that is unboxed here, so a missing "appType"
                    // throws NullPointerException.
                    int transManagerId = call.argument("appType");

                    //テーブルリストを用意
                    ArrayList<TableInfo> tableList = new ArrayList<>();
                    // Each Dart map entry becomes one TableInfo(key, value); the list order
                    // follows the iteration order of the Map the codec delivered.
                    Map<String, String> tableListFromDart = call.argument("tableList");
                    for (String key : tableListFromDart.keySet()) {
                        tableList.add(new TableInfo(key, tableListFromDart.get(key)));
                    }

                    int result_value =
                            DataTransferManger.getInstance(mContext)
                                    .createTransferTmpFiles(transManagerId, tableList);
                    result.success(result_value);

                    return true; // フラグをtrueにする
                }
            };

    public static MethodCallStrategyProper GET_TRANSFER_STATUS =
            new MethodCallStrategyProper("getTransferStatus") {

                @Override
                public boolean dispatch(MethodCall call, MethodChannel.Result result) {

                    int transManagerId = call.argument("appType");

                    Map<String, String> result_value =
                            DataTransferManger.getInstance(mContext).getTransferStatus(transManagerId);
                    result.success(result_value);

                    return true; // フラグをtrueにする
                }
            };

    public static MethodCallStrategyProper SET_TRANSFER_STATUS =
            new MethodCallStrategyProper("setTransferStatus") {

                @Override
                public boolean dispatch(MethodCall call, MethodChannel.Result result) {

                    int transManagerId = call.argument("appType");
                    // The status value is unboxed the same way as appType, so both arguments must
                    // be present.
                    int status = call.argument("value");

                    boolean result_value =
                            DataTransferManger.getInstance(mContext)
                                    .setTransferStatus(transManagerId, status);
                    result.success(result_value);

                    return true; // フラグをtrueにする
                }
            };

    public static MethodCallStrategyProper GET_TRANSFER_BASE_DIRECTORY =
            new MethodCallStrategyProper("getTransferBaseDirectory") {

                @Override
                public boolean dispatch(MethodCall call, MethodChannel.Result result) {

                    String result_value = DataTransferManger.getInstance(mContext).getBaseDirectory();
                    result.success(result_value);

                    return true; // フラグをtrueにする
                }
            };

    public static MethodCallStrategyProper GET_TRANSFER_BASE_SUB_DIRECTORY =
            new MethodCallStrategyProper("getTransferBaseSubDirectory") {

                @Override
                public boolean dispatch(MethodCall call, MethodChannel.Result result) {

                    int transManagerId = call.argument("appType");

                    String result_value =
                            DataTransferManger.getInstance(mContext).getBaseSubDirectory(transManagerId);
                    result.success(result_value);

                    return true; // フラグをtrueにする
                }
            };

    public static MethodCallStrategyProper REQUEST_PHONE_PERMISSION =
            new MethodCallStrategyProper("requestPhonePermission") {

                @Override
                public boolean dispatch(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                    // 電話関連のパーミッション
                    String[] perms = {
                        android.Manifest.permission.READ_CONTACTS,
                        android.Manifest.permission.READ_PHONE_STATE,
                        android.Manifest.permission.READ_CALL_LOG
                    };
                    // Holds only the permissions not yet granted, so already-granted ones are not
                    // asked for again.
                    ArrayList<String> requestPerms = new ArrayList<>();

                    //パーミッションが付与済みかをチェックして、未付与のもののみ要求する。
                    for (String perm : perms) {
                        int r = ContextCompat.checkSelfPermission(mContext, perm);
                        if (r != PackageManager.PERMISSION_GRANTED) {
                            requestPerms.add(perm);
                        }
                    }

                    // When anything is missing, the system dialog is started with request code
                    // 1002, and this branch sends no reply through result.
                    if (requestPerms.size() > 0) {
                        // パーミッションが付与されていない場合のみパーミッション要求ダイアログを表示する
                        String[] requestPerms_str = new String[requestPerms.size()];
                        // The array passed in is already the right size, so toArray fills and
                        // returns that same array.
                        mMainActivity.requestPermissions(
                                requestPerms.toArray(requestPerms_str),
                                1002);
                    } else {
                        // すでに必要なパーミッションがすべて取得済みの場合
                        result.success(true);
                    }

                    return true; // フラグをtrueにする
                }
            };

    public static MethodCallStrategyProper GET_SPECIAL_APPLICATION_ACCESS =
            new MethodCallStrategyProper("getSpecialApplicationAccess") {

                @Override
                public boolean dispatch(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                    // Replies with whether this app's package is among the enabled
                    // notification-listener packages.
                    result.success(getSpecialApplicationAccess());

                    return true; // フラグをtrueにする
                }
            };

    public static MethodCallStrategyProper OPEN_SPECIAL_APPLICATION_ACCESS_SETTING =
            new MethodCallStrategyProper("openSpecialApplicationAccessSetting") {

                @Override
                public boolean dispatch(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                    // Replies true as soon as the settings screen is launched, not after the user
                    // changes anything.
                    openSpecialApplicationAccessSetting();
                    result.success(true);

                    return true; // フラグをtrueにする
                }
            };

    /**
     * Returns false so the caller can tell an unhandled call apart; a call named "None" also lands
     * here.
     */
    public static MethodCallStrategyProper NONE =
            new MethodCallStrategyProper("None") {

                @Override
                public boolean dispatch(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                    result.notImplemented();

                    return false;
                }
            };

    /**
     * getTarget scans this list; names are distinct, so the order differs from the declarations
     * without effect.
     */
    private static MethodCallStrategyProper[] values = {
        IS_INIT_CASIOWATCHLIB_PLUGIN,
        GET_TRANSFER_STATUS,
        SET_TRANSFER_STATUS,
        GET_TRANSFER_BASE_DIRECTORY,
        GET_TRANSFER_BASE_SUB_DIRECTORY,
        CREATE_TRANSFER_TMP_FILES,
        REQUEST_PHONE_PERMISSION,
        GET_SPECIAL_APPLICATION_ACCESS,
        OPEN_SPECIAL_APPLICATION_ACCESS_SETTING,
        NONE
    };
    private String mMethodName;

    private MethodCallStrategyProper(String methodName) {
        mMethodName = methodName;
    }

    /**
     * Default for instances that do not override it; every instance declared here overrides it.
     */
    public boolean dispatch(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {

        return false;
    }

    /**
     * Linear equals comparison by name; an unknown or null name returns NONE.
     */
    public static MethodCallStrategyProper getTarget(String methodName) {
        for (MethodCallStrategyProper value : values) {
            if (value.mMethodName.equals(methodName)) {
                return value;
            }
        }

        return NONE;
    }

    public static void setEventSink(EventChannel.EventSink eventSink) {
        mEventSink = eventSink;
    }

    /**
     * Must run before dispatching calls that use mContext or mMainActivity; later calls replace
     * both values for every instance.
     */
    public static void setContext(@NonNull Context context, MainActivity mainActivity) {
        MethodCallStrategyProper.mContext = context;
        MethodCallStrategyProper.mMainActivity = mainActivity;
    }

    /**
     * SpecialApplicationAccess(Notification)許可状態チェック
     *
     * @return boolean NotificationListenerServiceに対して許可がおりているか否か
     */
    private static boolean getSpecialApplicationAccess() {
        // The application context's package name is this app's own, which is what the listener
        // list is checked against.
        String pkgName = mContext.getApplicationContext().getPackageName();
        // Returns the package names that hold notification-listener access, read from the system
        // settings.
        Set<String> EnabledPackages = NotificationManagerCompat.getEnabledListenerPackages(mContext);

        return EnabledPackages.contains(pkgName);
    }

    /** SpecialApplicationAccess(Notification)許可状態遷移画面へ遷移 */
    private static void openSpecialApplicationAccessSetting() {
        // Opens the system notification-listener access screen through mMainActivity, which
        // setContext must have set.
        Intent intent =
                new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS); // NotificationSetting
        mMainActivity.startActivity(intent);
    }
}
