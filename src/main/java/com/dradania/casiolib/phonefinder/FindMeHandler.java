/*
 * Rings the phone for a find-me request and reports start and stop to registered listeners. Both
 * showFindMe and hideFindMe only post work to a main-looper handler, so the player field and the
 * auto-hide timer are touched on one thread. Showing picks the saved sound or the default, lazily
 * creates a player and plays it with no end of its own. For a non-alarm request it also schedules
 * mHideTask. Hiding cancels that timer, resets and releases the player, drops it, and notifies
 * listeners.
 */
package com.dradania.casiolib.phonefinder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rings the phone when a watch asks to find it: plays the chosen phone-finder sound (or the
 * default one) and tells the listeners when finding starts and stops. An alarm rings until it is
 * hidden; otherwise the sound stops by itself after a while.
 */
public class FindMeHandler {

    /** How long a find-me that is not an alarm rings. */
    private static final long NORMAL_DURATION = 30 * 1000;

    /** Told when find-me starts or stops. */
    public interface IFindMeStateListener {
        void onChangedFindMeState(boolean aStart);
    }

    private final Context mContext;
    private final String mDefaultSoundFileName;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets addListener run on any thread while notifyState iterates a snapshot on
     * the main thread.
     */
    private final List<IFindMeStateListener> mListeners = new CopyOnWriteArrayList<>();
    private PhoneFinderSoundPlayer mPlayer;
    /**
     * One shared instance, so removeCallbacks can cancel a pending auto-hide before it fires.
     */
    private final Runnable mHideTask = new Runnable() {
        @Override
        public void run() {
            // Runs hideFindMe, which posts again, so the actual stop happens one message later.
            hideFindMe();
        }
    };

    public FindMeHandler(Context aContext, String aDefaultSoundFileName) {
        mContext = aContext;
        mDefaultSoundFileName = aDefaultSoundFileName;
    }

    public String getDefaultSoundFileName() {
        return mDefaultSoundFileName;
    }

    public void addListener(IFindMeStateListener aListener) {
        mListeners.add(aListener);
    }

    public void showFindMe(final boolean aIsAlarm) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(Log.Tag.OTHER, "FindMeHandler.showFindMe isAlarm=" + aIsAlarm);
                String sound = CasioLibPrefs.getPhoneFinderSoundName(mContext);
                // Falls back when nothing is saved, when a saved file or content URI no longer
                // resolves, or when getSoundName returns null, which with the preset check on
                // covers an asset name that is not among the presets.
                if (sound == null || !PhoneFinderSoundPlayer.isValidMusicUri(mContext, sound)
                        || PhoneFinderSoundPlayer.getSoundName(mContext, sound, true) == null) {
                    sound = mDefaultSoundFileName;
                }
                if (mPlayer == null) {
                    mPlayer = new PhoneFinderSoundPlayer(mContext, mContext.getAssets());
                }
                // Cancels any earlier timer, so a repeated show restarts the 30 s window and an
                // alarm show is not cut off by a timer from an earlier non-alarm show.
                mHandler.removeCallbacks(mHideTask);
                // Passing -1 makes the player loop until reset, so this class's timer alone
                // decides when a non-alarm find-me ends.
                mPlayer.playSound(mContext, sound, -1L);
                if (!aIsAlarm) {
                    mHandler.postDelayed(mHideTask, NORMAL_DURATION);
                }
                notifyState(true);
            }
        });
    }

    public void hideFindMe() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mHandler.removeCallbacks(mHideTask);
                // A null player means nothing is showing, so a second hide, or a hide without a
                // show, notifies no listener.
                if (mPlayer == null) {
                    return;
                }
                Log.d(Log.Tag.OTHER, "FindMeHandler.hideFindMe");
                // Reset comes before release because reset is what restores the saved alarm-stream
                // volume.
                mPlayer.reset(mContext);
                mPlayer.release();
                // Dropping the released player makes the next show build a new one.
                mPlayer = null;
                notifyState(false);
            }
        });
    }

    private void notifyState(boolean aStart) {
        for (IFindMeStateListener listener : mListeners) {
            listener.onChangedFindMeState(aStart);
        }
    }
}
