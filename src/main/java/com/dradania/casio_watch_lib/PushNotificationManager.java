/*
 * Builds and posts tap-to-open notifications on the "message" channel. createNotificationIntent
 * makes an Intent for the configured top activity and flags it as coming from here.
 * addJumpPageData can attach a target page ID and option to that Intent. The public notifyMessage
 * then posts it with an ID from a counter that rotates through 200 to 299. Every method is
 * synchronized on the class, so the shared counter advances once per notification.
 */
package com.dradania.casio_watch_lib;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dradania.casiolib.application.CasioLib;

public class PushNotificationManager {

    /**
     * Extra keys set on the tap Intent: a flag marking its origin, plus the optional jump page ID
     * and its option.
     */
    public static final String INTENT_FROM_PUSH_NOTIFICATION_MANAGER = "IntentFromPushNotificationManager";
    public static final String INTENT_PUSH_NOTIFICATION_JUMP_PAGE_ID = "IntentPushNotificationJumpPageID";
    public static final String INTENT_PUSH_NOTIFICATION_JUMP_PAGE_OPTION = "IntentPushNotificationJumpPageOption";

    private static final String TAG = "PushNotificationManager";
    /**
     * Next notification ID; it cycles from 200 to 299, so up to 100 notifications can be shown at
     * once before an ID is reused.
     */
    private static int mPushNotificationId = 200;

    /**
     * Intent生成
     *
     * @param ctx : Context
     */
    public synchronized static Intent createNotificationIntent(Context ctx){
        // Switches to the application context before building the Intent for the configured top
        // class.
        ctx = ctx.getApplicationContext();
        Intent intent = new Intent(ctx, CasioLib.getInstance().getConfig().mTopClass);
        intent.putExtra(INTENT_FROM_PUSH_NOTIFICATION_MANAGER, true);
        return intent;
    }

    /**
     * プッシュ通知をだす
     *
     * @param ctx : Context
     * @param title : タイトル
     * @param text : メッセージ
     * @param largeIcon : ラージアイコン
     * @param intent : 通知タップ時に起動するIntent
     */
    public synchronized static void notifyMessage(final Context ctx, final String title, final String text, Bitmap largeIcon, Intent intent) {
        // Posts with the current ID, which is also the PendingIntent request code, and then
        // advances it. After 299 it wraps to 200, so the 101st call reuses 200 and replaces that
        // notification if it is still shown. useAlert is false here, so these notifications can be
        // cleared and are cancelled on tap.
        notifyMessage(ctx, title, text, mPushNotificationId, largeIcon, false, intent);
        if(mPushNotificationId < 299){
            mPushNotificationId++;
        }else {
            mPushNotificationId = 200;
        }
    }

    /**
     * プッシュ通知用IntentにJumpPageのデータを追加
     *
     * @param intent : 生成したintent.
     * @param jumpPageID : ジャンプ先ページIDを指定
     * @param jumpPageOption : ジャンプ先ページの引数
     */
    public synchronized static void addJumpPageData(Intent intent, String jumpPageID, String jumpPageOption){
        // Nothing is added without both an Intent and a page ID, and the option is only attached
        // alongside an ID.
        if(intent == null || jumpPageID == null){
            return;
        }
        intent.putExtra(INTENT_PUSH_NOTIFICATION_JUMP_PAGE_ID, jumpPageID);
        if(jumpPageOption != null) {
            intent.putExtra(INTENT_PUSH_NOTIFICATION_JUMP_PAGE_OPTION, jumpPageOption);
        }
    }

    /**
     * プッシュ通知をだす
     *
     * @param ctx : Context
     * @param title : タイトル
     * @param text : メッセージ
     * @param id : プッシュ通知表示用ID
     * @param largeIcon : ラージアイコン
     * @param useAlert : 常駐通知にするか否か
     * @param intent : 通知タップ時に起動するIntent
     */
    private synchronized static void notifyMessage(
            final Context ctx, final String title, final String text,
            final int id, Bitmap largeIcon, boolean useAlert, Intent intent) {

        // 通知のタップ時に実行するもの
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, id,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        CasioLib library = CasioLib.getInstance();
        int smallIconResId = library.getConfig().mNotificationSmallIconResId;

        int color = library.getConfig().mNotificationColor;
        // 通知の生成処理
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(ctx, "message")
                        .setSmallIcon(smallIconResId) // 小アイコン
                        .setContentTitle(title) // 大タイトル
                        .setContentText(text) // 文言
                        .setTicker(text)
                        .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(text))
                        .setContentIntent(pendingIntent) // ノティフィケーションをタップ時に実行する画面のインテント
                        .setOngoing(useAlert) // ユーザーがクリア出来ないように
                        .setAutoCancel(!useAlert)  // タップ時に消える
                ;

        if(largeIcon!=null){
            builder.setLargeIcon(largeIcon);
        }

        // Only ID 101 gets the default sound; the public notifyMessage only passes IDs from 200 to
        // 299, so it never triggers this.
        if(id == 101){
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }

        // 通知のビルド
        Notification notification = builder.build();

        // 通知
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(ctx);

        // Posting with an ID that is already shown replaces that notification.
        notificationManagerCompat.notify(id,notification);
    }
}
