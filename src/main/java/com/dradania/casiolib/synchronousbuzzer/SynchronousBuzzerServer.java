/*
 * Plays a sound on the phone when the connected watch reports a synchronous buzzer start, and
 * stops it on a stop event, a timeout, an app request or close. The listener added in
 * onFinishedConfiguration reads the type from the notification, checks that type's enable
 * preference, and calls playSound or stopSound. Each type gets a lazily created SoundPlayerInfo
 * kept in mSoundPlayers. A connection process token from ConnectWatchClient is taken on the first
 * play and released once no type has a pending stop timer. Player and token state is guarded by
 * mSoundPlayerLock.
 */
package com.dradania.casiolib.synchronousbuzzer;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.dradania.casiolib.R;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * タイマー終了、アラーム時刻、オートラップ通知音再生の同期を取得するサーバ
 */
public class SynchronousBuzzerServer implements ICasioLibServer {
    /**
     * How long a sound plays before its stop task fires: 10000 ms for type 1 and 1000 ms for every
     * other type (chosen in playSound).
     */
    private static final long PLAY_SOUND_TIME_FOR_LONG = 10000;
    private static final long PLAY_SOUND_TIME_FOR_SHORT = 1000;

    /**
     * Maps buzzer type to the message resource for a status bar notification; only type 1 has an
     * entry, so only it posts or cancels notification id 7.
     */
    private static final SparseIntArray PLAY_MESSAGE_RES_ID_ARRAY;
    static {
        PLAY_MESSAGE_RES_ID_ARRAY = new SparseIntArray();

        // 1: アラーム
        PLAY_MESSAGE_RES_ID_ARRAY.put(1, R.string.lib_synchronous_buzzer_play_alarm);
    }


    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    /**
     * Keyed by buzzer type; entries are created on first play and are removed only by close.
     */
    private final SparseArray<SoundPlayerInfo> mSoundPlayers;

    /**
     * Events for a type whose preference is disabled are dropped entirely, so neither a start nor
     * a stop for that type reaches the players.
     */
    private final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mWatchFeaturesServiceListener =
            new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onChangedSynchronousBuzzer(byte[] value) {
                    final byte type = RemoteCasioWatchFeaturesService.getSynchronousBuzzerType(value);
                    final boolean isEnabled = CasioLibPrefs.isSynchronousBuzzerEnabled(mGattClientService, type);
                    final boolean isStart = RemoteCasioWatchFeaturesService.isSynchronousBuzzerStart(value);
                    Log.d(Log.Tag.BLUETOOTH, "SynchronousBuzzerServer onChangedSynchronousBuzzer()"
                            + " type=" + type
                            + ", enabled=" + isEnabled
                            + ", start=" + isStart);

                    if (isEnabled) {
                        if (isStart) {
                            playSound(type);
                        } else {
                            stopSound(type);
                        }
                    }
                }
            };

    /**
     * Guards mSoundPlayers and mConnectionProcessToken. playSound calls stopSound while holding
     * it, which works because Java monitors are reentrant.
     */
    private final Object mSoundPlayerLock = new Object();
    /**
     * Non-null only between a successful play and the stop that leaves no pending stop timer.
     */
    private ConnectWatchClient.ConnectionProcessToken mConnectionProcessToken = null;


    public SynchronousBuzzerServer(GattClientService gattClientService, final ConnectWatchClient connectWatchClient) {
        mGattClientService = gattClientService;
        mConnectWatchClient = connectWatchClient;
        // May be null; every later use checks for that.
        mWatchFeaturesService = connectWatchClient.getCasioWatchFeaturesService();
        mSoundPlayers = new SparseArray<>();
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType connectType, int registeredParams) {
        // Notification/Indicationのイベントリスナーを設定する
        if (mWatchFeaturesService != null) {
            // Events that arrive before configuration finishes are not handled, because the
            // listener is added only here.
            mWatchFeaturesService.addListener(mWatchFeaturesServiceListener);
        }
    }

    @Override
    public void close() {
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.removeListener(mWatchFeaturesServiceListener);
        }

        // reset runs before release so the shared volume controller drops this type and can
        // restore the saved stream volume.
        synchronized (mSoundPlayerLock) {
            for (int i = 0; i < mSoundPlayers.size(); i++) {
                final SynchronousBuzzerSoundPlayer player = mSoundPlayers.valueAt(i).mPlayer;
                player.reset();
                player.release();
            }
            mSoundPlayers.clear();
        }
    }


    /**
     * Stops the local sound first, then writes the stop value for the same type to the watch.
     */
    public void requestStopAtApp(final byte type) {
        Log.d(Log.Tag.BLUETOOTH, "SynchronousBuzzerServer requestStopAtApp() type=" + type);

        stopSound(type);
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.writeCasioSynchronousBuzzer(RemoteCasioWatchFeaturesService.getSynchronousBuzzerStopValue(type));
        }
    }


    /**
     * "Playing" here means a stop timer for this type is still scheduled, not the MediaPlayer
     * state.
     */
    public boolean isPlayingSound(final byte type) {
        synchronized (mSoundPlayerLock) {
            boolean ret = false;
            final String stopScheTimerScheduleType = getStopTimerScheduleType(type);
            ret = mGattClientService.hasTask(stopScheTimerScheduleType);

            Log.d(Log.Tag.BLUETOOTH, "SynchronousBuzzerServer isPlayingSound()"
                    + " type=" + type
                    + ", ret=" + ret);
            return ret;
        }
    }

    private void playSound(final byte type) {
        synchronized (mSoundPlayerLock) {
            Log.d(Log.Tag.BLUETOOTH, "SynchronousBuzzerServer playSound() type=" + type);
            String stopScheTimerScheduleType = getStopTimerScheduleType(type);
            // A repeated start restarts the sound: stopSound cancels the old timer and resets the
            // player, and may release the token, which is taken again just below.
            if (mGattClientService.hasTask(stopScheTimerScheduleType)) {
                // すでに鳴っている場合は一度停止する。
                stopSound(type);
            }
            // One token serves every type. If none is available, nothing plays and no stop timer
            // is set.
            if (mConnectionProcessToken == null) {
                mConnectionProcessToken = mConnectWatchClient.getConnectionProcessTokenForSynchronousBuzzerIfEnable();
                if (mConnectionProcessToken == null) {
                    Log.d(Log.Tag.BLUETOOTH, "SynchronousBuzzerServer playSound() can not play sound. nothing connection process token.");
                    return;
                }
            }

            SoundPlayerInfo playerInfo = mSoundPlayers.get(type);
            if (playerInfo == null) {
                final byte stopType = type;
                // The stop runnable captures its own type, so a timeout stops only that type.
                playerInfo = new SoundPlayerInfo(mGattClientService, new Runnable() {
                    @Override
                    public void run() {
                        stopSound(stopType);
                    }
                }, type);
                mSoundPlayers.put(type, playerInfo);
            }

            String selectedUri = CasioLibPrefs.getSynchronousBuzzerSoundName(mGattClientService, type);
            // A missing preference or a false result falls back to the first sound in the type's
            // configured list; the fallback's result is not checked. playSound also returns true
            // when sound is suppressed, so no fallback is tried then.
            if (selectedUri == null || !playerInfo.mPlayer.playSound(selectedUri)) {
                // 未設定または再生に失敗した場合はデフォルトのサウンド名を再生する
                selectedUri = SynchronousBuzzerSoundPlayer.getDefaultSound(type);
                if (selectedUri != null) {
                    playerInfo.mPlayer.playSound(selectedUri);
                }
            }

            if (PLAY_MESSAGE_RES_ID_ARRAY.indexOfKey(type) >= 0) {
                // 通知バー表示
                CasioLibUtil.notifyMessage(
                        mGattClientService,
                        mGattClientService.getString(PLAY_MESSAGE_RES_ID_ARRAY.get(type)),
                        7);
            }

            // タイマーセット
            mGattClientService.notifyOnSynchronousBuzzerStateChanged(mConnectWatchClient.getDevice(), true, type);
            // Example: type 1 gives 10000 ms; types 0 and 2 give 1000 ms.
            final long stopDelay = type == 1 ? PLAY_SOUND_TIME_FOR_LONG : PLAY_SOUND_TIME_FOR_SHORT;
            // The same runnable is both scheduled and posted to the handler. Whichever fires first
            // calls stopSound, which cancels the schedule and removes the handler callback.
            mGattClientService.schedule(stopScheTimerScheduleType, playerInfo.mStopTask, stopDelay);
            mGattClientService.getServiceHandler().postDelayed(playerInfo.mStopTask, stopDelay);
        }
    }

    private void stopSound(final byte type) {
        synchronized (mSoundPlayerLock) {
            Log.d(Log.Tag.BLUETOOTH, "SynchronousBuzzerServer stopSound() type=" + type);

            final SoundPlayerInfo playerInfo = mSoundPlayers.get(type);
            // The timer is cancelled before hasPlayingSoundTask runs, so this type no longer
            // counts as playing.
            mGattClientService.cancel(getStopTimerScheduleType(type));

            if (playerInfo != null) {
                mGattClientService.getServiceHandler().removeCallbacks(playerInfo.mStopTask);
                playerInfo.mPlayer.reset();
            }

            // The token is kept while another type still has a stop timer. Example: with types 0
            // and 1 both playing, stopping 0 keeps it and stopping 1 releases it.
            if (!hasPlayingSoundTask()) {
                if (mConnectionProcessToken != null) {
                    mConnectionProcessToken.releaseToken();
                    mConnectionProcessToken = null;
                }
            }

            // 通知バー表示を消す
            if (PLAY_MESSAGE_RES_ID_ARRAY.indexOfKey(type) >= 0) {
                CasioLibUtil.cancelNotifyMessage(mGattClientService, 7);
            }

            // State listeners are told "stopped" even when nothing was playing for this type.
            mGattClientService.notifyOnSynchronousBuzzerStateChanged(mConnectWatchClient.getDevice(), false, type);
        }
    }

    /**
     * Only looks at types that already have a player; callers hold mSoundPlayerLock.
     */
    private boolean hasPlayingSoundTask() {
        for (int i = 0; i < mSoundPlayers.size(); i++) {
            final String type = getStopTimerScheduleType(mSoundPlayers.valueAt(i).mType);
            if (mGattClientService.hasTask(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The task key combines type and device, so each device gets its own stop timers.
     */
    private String getStopTimerScheduleType(byte type) {
        return ScheduledTaskService.getType("private/synchronous_buzzer_stop_timer_" + String.valueOf(type), mConnectWatchClient.getDevice());
    }

    /**
     * Bundles the per-type player, the stop runnable posted to both timers, and the type that
     * hasPlayingSoundTask scans.
     */
    private static class SoundPlayerInfo {
        public final SynchronousBuzzerSoundPlayer mPlayer;
        public final Runnable mStopTask;
        public final byte mType;

        public SoundPlayerInfo(final Context context, final Runnable stopTask, final byte type) {
            mPlayer = new SynchronousBuzzerSoundPlayer(context, context.getAssets(), type);
            mStopTask = stopTask;
            mType = type;
        }
    }
}
