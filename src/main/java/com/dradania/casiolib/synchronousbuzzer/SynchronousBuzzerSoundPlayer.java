/*
 * Plays a looping sound on the notification stream for one buzzer type, taken from an asset name,
 * a file URI or a content URI. Static helpers give each type's configured sound list and default,
 * a display name for a sound string, and whether a URI still resolves. One static volume
 * controller shared by all instances saves the system notification volume when the first type
 * starts. It sets the stream volume from the highest-priority playing type's preference and
 * restores the saved value when the last type is reset. Instances are used through playSound, then
 * reset to stop, then release; after release mMediaPlayer is null, so no other method can be
 * called.
 */
package com.dradania.casiolib.synchronousbuzzer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * 同期音再生クラス
 */
public final class SynchronousBuzzerSoundPlayer {
    private final Context mContext;
    private final byte mSynchronousBuzzerType;
    private MediaPlayer mMediaPlayer = null;
    private AssetManager mAssetManager = null;

    /**
     * Playback and every volume change target this one stream.
     */
    private static final int STREAM_TYPE = AudioManager.STREAM_NOTIFICATION;
    /**
     * Static, so every player and type shares one saved volume and one set of playing types.
     */
    private static final SynchronousBuzzerRestoreVolumeController VOLUME_CONTROLLER = new SynchronousBuzzerRestoreVolumeController();


    /**
     * Preference volumes use a 0..1000 scale that updateVolume maps onto the stream's maximum.
     */
    public static final int VOLUME_TOTAL_COUNT = 1000;


    public SynchronousBuzzerSoundPlayer(final Context context, final AssetManager assetMgr, final byte type) {
        mContext = context;
        mSynchronousBuzzerType = type;
        mMediaPlayer = new MediaPlayer();

        mAssetManager = assetMgr;
    }

    /**
     *
     * @param soundName assets以下のファイル名またはURIを設定する
     * @return 成功の場合はtrue
     */
    public boolean playSound(final String soundName) {
        // Resetting first stops earlier playback and removes this type from the volume controller,
        // so setVolume below counts it afresh.
        reset();
        mMediaPlayer.setLooping(true);
        mMediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(STREAM_TYPE).build());

        // Returns true without playing when the controller forbids sound. The caller treats that
        // as success and does not fall back to a default sound.
        if (VOLUME_CONTROLLER.isEnablePlaying(mContext)) {
            VOLUME_CONTROLLER.setVolume(mContext, mSynchronousBuzzerType);

            try {
                // Strings recognised as URIs play from a file descriptor (file scheme) or through
                // the content resolver; all other strings are asset paths.
                if (CasioLibUtil.isUri(soundName)) {
                    final Uri uri = Uri.parse(soundName);
                    if (uri.getScheme().equals("file")) {
                        // 外部音源だがファイルの場合
                        try (FileInputStream fileInput = new FileInputStream(uri.getPath())) {
                            mMediaPlayer.setDataSource(fileInput.getFD());
                            mMediaPlayer.prepare();
                            mMediaPlayer.start();
                        }
                    } else {
                        // 外部音源の場合
                        mMediaPlayer.setDataSource(mContext, uri);
                        mMediaPlayer.prepare();
                        mMediaPlayer.start();
                    }
                } else {
                    // assets以下の音源の場合
                    AssetFileDescriptor afd = null;
                    try {
                        // The asset descriptor gives offset and length because the asset lives
                        // inside the package file; it is closed in finally after prepare.
                        afd = mAssetManager.openFd(soundName);
                        mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        mMediaPlayer.prepare();
                        mMediaPlayer.start();
                    } catch (IOException e) {
                        Log.e(Log.Tag.OTHER, "catch exception.", e);
                        // On failure reset stops the player and releases this type's hold on the
                        // volume, so the saved volume can be restored.
                        reset();
                        return false;
                    } finally {
                        if (afd != null) {
                            try {
                                afd.close();
                            } catch (IOException e) {
                                Log.e(Log.Tag.OTHER, "catch exception.", e);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // Catches IOException from the file and content URI branches, so a failed URI
                // reports false to the caller.
                Log.e(Log.Tag.OTHER, "catch exception.", e);
                reset();
                return false;
            }
        } else {
            // 音を再生できない状態の場合は再生失敗にならないようにtrueにする
            return true;
        }
        return true;
    }

    /**
     * Type 0 uses the timer list, 1 the alarm list and 2 the auto-lap list from the library
     * config; any other type gets an empty array.
     */
    public static String[] getSoundList(byte synchronousBuzzerType) {
        switch (synchronousBuzzerType) {
            case 0:
                return CasioLib.getInstance().getConfig().mSynchronousBuzzerTimerSounds;
            case 1:
                return CasioLib.getInstance().getConfig().mSynchronousBuzzerAlarmSounds;
            case 2:
                return CasioLib.getInstance().getConfig().mSynchronousBuzzerAutoLapSounds;
            default:
                return new String[0];
        }
    }

    /**
     * The first entry of the type's list is its default. Returns null when the list is null or
     * empty, which the server checks before playing.
     */
    public static String getDefaultSound(byte synchronousBuzzerType) {
        String[] defaultArray = getSoundList(synchronousBuzzerType);
        if (defaultArray == null || defaultArray.length == 0) {
            return null;
        }
        return defaultArray[0];
    }

    /**
     * Returns "" for empty input. A file URI gives its file name without extension, and a content
     * URI gives the TITLE column, or "" if there is no row or the query throws. An asset name
     * gives its base name, but only if it is in the type's list when isNeedCheckDefaultSounds is
     * set; otherwise it gives "". Example: "sounds/alarm.mp3" gives "alarm".
     */
    public static String getSoundName(final Context context, final String uri, boolean isNeedCheckDefaultSounds, byte synchronousBuzzerType) {
        if (TextUtils.isEmpty(uri)) {
            return "";
        }

        if (CasioLibUtil.isUri(uri)) {
            String ret = "";
            Uri soundUri = Uri.parse(uri);
            if (soundUri.getScheme().equals("file")) {
                // Fileの場合
                ret = getFileName(soundUri.getPath());
            } else {
                // Uriの場合
                final String[] proj = {MediaStore.Audio.AudioColumns.TITLE};
                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(soundUri, proj, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        ret = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                    }
                } catch (Exception e) {
                    Log.e(Log.Tag.OTHER, "catch exception.", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return ret;
        } else {
            if (isNeedCheckDefaultSounds) {
                String[] defaultSounds = getSoundList(synchronousBuzzerType);
                for (final String defaultSoundName : defaultSounds) {
                    if (defaultSoundName.equals(uri)) {
                        return getFileName(uri);
                    }
                }
                return "";
            } else {
                // デフォルトで入っている音源のチェックをしないで良い場合
                return getFileName(uri);
            }
        }
    }

    /**
     * Null and non-URI strings count as valid. A file URI is valid if the file exists, and a
     * content URI is valid if its query returns at least one row.
     */
    public static boolean isValidMusicUri(final Context context, final String uri) {
        boolean isValid = true;
        if (uri != null) {
            if (CasioLibUtil.isUri(uri)) {
                Uri soundUri = Uri.parse(uri);
                if (soundUri.getScheme().equals("file")) {
                    // Fileの場合
                    File fileUri = new File(soundUri.getPath());
                    isValid = fileUri.exists();
                } else {
                    // Uriの場合
                    Cursor cursor = null;
                    try {
                        cursor = context.getContentResolver().query(soundUri, null, null, null, null);
                        if (cursor == null || !cursor.moveToFirst()) {
                            // 楽曲の消去等の理由でURIが無効ということはありうる
                            isValid = false;
                        }
                    } catch (Exception e) {
                        Log.e(Log.Tag.OTHER, "catch exception.", e);
                        isValid = false;
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        }
        return isValid;
    }

    /**
     * 音を停止する
     */
    public void reset() {
        mMediaPlayer.reset();
        VOLUME_CONTROLLER.resetVolume(mContext, mSynchronousBuzzerType);
    }

    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    /**
     * After this the player cannot be used, because mMediaPlayer is null.
     */
    public void release() {
        mMediaPlayer.release();
        mMediaPlayer = null;
    }

    /**
     * Strips only the last extension and keeps names starting with a dot. Example: "a.b.mp3" gives
     * "a.b", and ".tone" stays ".tone" because the dot index is 0.
     */
    private static String getFileName(final String uri) {
        File file = new File(uri);
        String fileName = file.getName();
        int extPosition = fileName.lastIndexOf('.');
        return (0 < extPosition ? fileName.substring(0, extPosition) : fileName);
    }

    /**
     * Tracks which types are sounding so the original stream volume is saved once and restored
     * once across overlapping plays.
     */
    private static class SynchronousBuzzerRestoreVolumeController {
        private final Set<Byte> mPlayingTypes;
        /**
         * -1 means no volume is saved.
         */
        private int mSystemVolume = -1;

        public SynchronousBuzzerRestoreVolumeController() {
            mPlayingTypes = new HashSet<>();
        }

        public synchronized void setVolume(final Context context, final byte type) {
            // The volume is captured only when the first type starts, so an overlapping start
            // cannot overwrite the saved value with an already raised volume.
            if (mPlayingTypes.isEmpty()) {
                mSystemVolume = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(STREAM_TYPE);
            }

            mPlayingTypes.add(type);
            updateVolume(context);
        }

        public synchronized void resetVolume(final Context context, final byte type) {
            // Types not in the set are ignored. The saved volume is written back only when the
            // last type leaves. Example: types 0 and 2 playing, reset of 0 keeps the volume and
            // reset of 2 restores it.
            if (mPlayingTypes.contains(type)) {
                mPlayingTypes.remove(type);
                if (mPlayingTypes.isEmpty()) {
                    if (0 <= mSystemVolume) {
                        final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        am.setStreamVolume(STREAM_TYPE, mSystemVolume, 0);
                        mSystemVolume = -1;
                    }
                }
            }
        }

        /**
         * Priority is type 2, then 0, then 1. Example: a preference of 500 with a stream maximum
         * of 7 sets 500*7/1000 = 3 (integer division).
         */
        private void updateVolume(final Context context) {
            int volume = 0;
            // タイマーのほうが優先度低い仕様。同時に鳴ってたら、オートラップの音量のみを参照する。
            if (mPlayingTypes.contains((byte) 2)) {
                volume = CasioLibPrefs.getSynchronousBuzzerVolume(context, (byte) 2);
            } else if (mPlayingTypes.contains((byte) 0)) {
                volume = CasioLibPrefs.getSynchronousBuzzerVolume(context, (byte) 0);
            } else if (mPlayingTypes.contains((byte) 1)) {
                volume = CasioLibPrefs.getSynchronousBuzzerVolume(context, (byte) 1);
            }

            // The preference value is clamped to 0..1000 before scaling, so the stream index stays
            // within 0..max.
            volume = Math.max(volume, 0);
            volume = Math.min(volume, VOLUME_TOTAL_COUNT);

            final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = am.getStreamMaxVolume(STREAM_TYPE);
            am.setStreamVolume(STREAM_TYPE, volume * maxVolume / VOLUME_TOTAL_COUNT, 0);
        }

        /**
         * Sound is allowed in normal ringer mode, when an A2DP, SCO or wired headset/headphone
         * output is present, or when another type is already playing.
         */
        public synchronized boolean isEnablePlaying(final Context context) {
            boolean isEnablePlaying = true;

            final AudioManager audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
            final int ringerMode = audioManager.getRingerMode();
            final boolean isSoundsMode = (ringerMode == AudioManager.RINGER_MODE_NORMAL);

            boolean isUseExternalSpeaker = false;
            for (final AudioDeviceInfo deviceInfo : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                final int deviceType = deviceInfo.getType();
                Log.d(Log.Tag.OTHER, "SynchronousBuzzerSoundPlayer isEnablePlaying() deviceType=" + deviceType);
                if (deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || deviceType == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || deviceType == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                    isUseExternalSpeaker = true;
                }
            }

            Log.d(Log.Tag.OTHER, "SynchronousBuzzerSoundPlayer isEnablePlaying()"
                    + " isSoundsMode=" + isSoundsMode
                    + ", useExternalSpeaker=" + isUseExternalSpeaker
                    + ", mPlayingTypes=" + mPlayingTypes);
            // Once any type is sounding, later types play even in silent or vibrate mode with no
            // external output.
            if (!isSoundsMode && !isUseExternalSpeaker && mPlayingTypes.isEmpty()) {
                isEnablePlaying = false;
            }
            return isEnablePlaying;
        }
    }
}
