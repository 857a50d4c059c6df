package com.dradania.casiolib.phonefinder;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays the phone-finder sound: a preset asset (names from the setting preset_sound_file_names)
 * or a file or content URI chosen by the user, on the alarm stream at the phone-finder volume
 * (-1000 to 1000 stored, the whole stream range). The stream volume is restored on reset.
 */
public final class PhoneFinderSoundPlayer {

    private static final int STREAM_TYPE = AudioManager.STREAM_ALARM;
    private static final int VOLUME_MIN = -1000;
    private static final int VOLUME_MAX = 1000;

    private final AssetManager mAssetManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    private int mSavedVolume = -1;
    private final Runnable mStopTask;

    public PhoneFinderSoundPlayer(final Context aContext, final AssetManager aAssetManager) {
        mAssetManager = aAssetManager;
        mStopTask = new Runnable() {
            @Override
            public void run() {
                reset(aContext);
            }
        };
    }

    /**
     * @param aSoundName an asset name or a URI
     * @param aDuration  milliseconds to play, or -1 to play until reset
     * @return true when playing started
     */
    public boolean playSound(Context aContext, String aSoundName, long aDuration) {
        reset(aContext);
        if (TextUtils.isEmpty(aSoundName)) {
            return false;
        }
        setVolume(aContext);
        try {
            mMediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(STREAM_TYPE).build());
            mMediaPlayer.setLooping(true);
            if (CasioLibUtil.isUri(aSoundName)) {
                Uri uri = Uri.parse(aSoundName);
                if ("file".equals(uri.getScheme())) {
                    try (FileInputStream in = new FileInputStream(uri.getPath())) {
                        mMediaPlayer.setDataSource(in.getFD());
                    }
                } else {
                    mMediaPlayer.setDataSource(aContext, uri);
                }
            } else {
                try (AssetFileDescriptor afd = mAssetManager.openFd(aSoundName)) {
                    mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            }
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (IOException | RuntimeException e) {
            Log.e(Log.Tag.OTHER, "PhoneFinderSoundPlayer cannot play " + aSoundName, e);
            reset(aContext);
            return false;
        }
        if (aDuration >= 0) {
            mHandler.postDelayed(mStopTask, aDuration);
        }
        return true;
    }

    /** Stops the sound and restores the stream volume. */
    public void reset(Context aContext) {
        mHandler.removeCallbacks(mStopTask);
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
        }
        if (mSavedVolume >= 0) {
            AudioManager am = (AudioManager) aContext.getSystemService(Context.AUDIO_SERVICE);
            am.setStreamVolume(STREAM_TYPE, mSavedVolume, 0);
            mSavedVolume = -1;
        }
    }

    /** The player must not be used after this. */
    public void release() {
        mHandler.removeCallbacks(mStopTask);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void setVolume(Context aContext) {
        AudioManager am = (AudioManager) aContext.getSystemService(Context.AUDIO_SERVICE);
        mSavedVolume = am.getStreamVolume(STREAM_TYPE);
        int max = am.getStreamMaxVolume(STREAM_TYPE);
        int volume = Math.max(VOLUME_MIN, Math.min(VOLUME_MAX, CasioLibPrefs.getPhoneFinderVolume(aContext)));
        int streamVolume = CasioLibUtil.isLargePhoneFinderVolume() ? max
            : (volume - VOLUME_MIN) * max / (VOLUME_MAX - VOLUME_MIN);
        am.setStreamVolume(STREAM_TYPE, streamVolume, 0);
    }

    /** @return the preset sounds (asset names) */
    public static String[] getSoundList() {
        String[] list = CasioLib.getInstance().getConfig().mPresetSoundFileNames;
        return (list != null) ? list : new String[0];
    }

    /**
     * @param aCheckPreset true to accept an asset name only when it is one of the presets
     * @return the title of a content URI, or the file name without extension; null when unknown
     */
    public static String getSoundName(Context aContext, String aUrl, boolean aCheckPreset) {
        if (TextUtils.isEmpty(aUrl)) {
            return null;
        }
        if (CasioLibUtil.isUri(aUrl)) {
            Uri uri = Uri.parse(aUrl);
            if ("file".equals(uri.getScheme())) {
                return getFileName(uri.getPath());
            }
            String[] projection = {MediaStore.Audio.AudioColumns.TITLE};
            try (Cursor cursor = aContext.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException e) {
                Log.e(Log.Tag.OTHER, "PhoneFinderSoundPlayer cannot read " + aUrl, e);
            }
            return null;
        }
        if (aCheckPreset) {
            for (String preset : getSoundList()) {
                if (preset.equals(aUrl)) {
                    return getFileName(aUrl);
                }
            }
            return null;
        }
        return getFileName(aUrl);
    }

    /** @return false for a file that is gone or a content URI that no longer resolves */
    public static boolean isValidMusicUri(Context aContext, String aUrl) {
        if (aUrl == null || !CasioLibUtil.isUri(aUrl)) {
            return true;
        }
        Uri uri = Uri.parse(aUrl);
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath()).exists();
        }
        try (Cursor cursor = aContext.getContentResolver().query(uri, null, null, null, null)) {
            return cursor != null && cursor.moveToFirst();
        } catch (RuntimeException e) {
            Log.e(Log.Tag.OTHER, "PhoneFinderSoundPlayer cannot check " + aUrl, e);
            return false;
        }
    }

    private static String getFileName(String aPath) {
        String fileName = new File(aPath).getName();
        int ext = fileName.lastIndexOf('.');
        return (0 < ext) ? fileName.substring(0, ext) : fileName;
    }
}
