/*
 * Holds the library-wide singleton that owns shared objects such as the config, AirData, database
 * helper, find-me handler, analytics and activity lifecycle callbacks. init() must run first: it
 * stores the application context and builds these objects, and most getters return null before
 * then. checkAccessTime() uses stored last-access times to choose, separately for the CEP and LLE
 * download workers, which enqueueRepeatWork() overload to call. The database helper and the lazily
 * loaded port tide lists each have their own lock, because other threads may read or replace them.
 */
package com.dradania.casiolib.application;

import android.app.Application;
import android.content.Context;

import androidx.work.WorkManager;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.ServerCheckService;
import com.dradania.casiolib.airdata.cep.CEPDownloadWorker;
import com.dradania.casiolib.airdata.lle.LLEDownloadWorker;
import com.dradania.casiolib.analytics.Analytics;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.phonefinder.FindMeHandler;
import com.dradania.casiolib.portdata.Port4ComponentTideInfo;
import com.dradania.casiolib.portdata.Port60ComponentTideInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.WakeLockLogSaver;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Singleton. Provides an access to singleton objects AirData, DBHelper, FindMeHandler, Analytics and CasioLibActivityLifecycleCallbacks.
 * <p>
 * CasioLib is started by calling init().
 */
public final class CasioLib {
    public static final String FOLDER_NAME = "casiolib";

    /**
     * Created eagerly at class load, so getInstance() needs no locking; the instance does nothing
     * useful until init() is called.
     */
    private static final CasioLib INSTANCE = new CasioLib();

    // Instance variables
    private CasioLibConfig mConfig;

    private AirData mAirData;

    private DstAutoRepEnable mDstAutoRepEnable;

    /**
     * Guarded by mCasioLibDBHelperLock because deleteDBData() replaces the helper while other
     * threads may call getDBHelper().
     */
    private CasioLibDBHelper mCasioLibDBHelper = null;
    private final Object mCasioLibDBHelperLock = new Object();

    /**
     * volatile so the unlocked null check in the getters sees a fully assigned list; both lists
     * share mPortComponentTideInfoListLock.
     */
    private volatile List<Port4ComponentTideInfo> mPort4ComponentTideInfoList = null;
    private volatile List<Port60ComponentTideInfo> mPort60ComponentTideInfoList = null;
    private final Object mPortComponentTideInfoListLock = new Object();

    private Context mApplicationContext;

    private FindMeHandler mFindMeHandler = null;
    private Analytics mAnalytics;

    private CasioLibActivityLifecycleCallbacks mActivityLifecycleCallbacks;

    private CasioLib() {
    }

    /**
     * Gets singleton object of the CasioLib
     *
     * @return singleton object of the CasioLib.
     */
    public static CasioLib getInstance() {
        return INSTANCE;
    }

    /**
     * Initialize CasioLib.
     *
     * @param aAppContext Context
     * @param aConfig     CasioLibConfig
     */
    public void init(Context aAppContext, CasioLibConfig aConfig) {
        Log.d(Log.Tag.OTHER, "CasioLib.init()");

        // The cast lets init() register lifecycle callbacks; a context whose application context
        // is not an Application throws ClassCastException here.
        Application application = (Application) aAppContext.getApplicationContext();
        mApplicationContext = application;
        mConfig = aConfig;

        CasioLibPrefs.setFirstTimeBootDate(aAppContext);
        WakeLockLogSaver.init(aAppContext);

        // Uses the first preset sound name, so mPresetSoundFileNames must hold at least one entry
        // or this throws ArrayIndexOutOfBoundsException.
        mFindMeHandler = new FindMeHandler(mApplicationContext, mConfig.mPresetSoundFileNames[0]);

        mAnalytics = new Analytics(mApplicationContext);
        mAnalytics.init(mConfig.mGoogleAnalyticsTrackingId);

        CasioLibUtil.createNotificationChannels(mApplicationContext);

        // Create CasioLibDBHelper object
        synchronized (mCasioLibDBHelperLock) {
            // Only creates a helper if none exists, so a repeated init() keeps the current helper
            // and its connection.
            if (mCasioLibDBHelper == null) mCasioLibDBHelper = new CasioLibDBHelper(aAppContext);
        }

        // Unlike the DB helper and lifecycle callbacks, FindMeHandler, Analytics and AirData are
        // rebuilt on every init() call.
        mAirData = new AirData();
        mAirData.init(aAppContext);

        // Create CasioLibActivityLifecycleCallbacks object
        if (mActivityLifecycleCallbacks == null) {
            mActivityLifecycleCallbacks = new CasioLibActivityLifecycleCallbacks(mApplicationContext);
            application.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        }

        mDstAutoRepEnable = DstAutoRepEnable.load(mApplicationContext);

        // Cancels LLE and CEP download work left under these tags; within this class,
        // checkAccessTime() is where download work is enqueued again.
        WorkManager.getInstance(mApplicationContext).cancelAllWorkByTag("LLEDownload");
        WorkManager.getInstance(mApplicationContext).cancelAllWorkByTag("CEPDownload");
    }

    /**
     * Check Server check time
     */
    public void checkAccessTime() {
        Log.d(Log.Tag.OTHER, "CasioLib.checkAccessTime() mApplicationContext=" + mApplicationContext);
        // mApplicationContext is set only by init(), so this returns early when init() has not
        // run.
        if (mApplicationContext == null) return;
        Context aContext = mApplicationContext.getApplicationContext();

        long aLocalCurrentDateTime = TimeCorrectInfo.getDeviceCurrentTimeMillis();
        Calendar localCurrentCalendar = TimeCorrectInfo.getDeviceCalendar(aLocalCurrentDateTime);

        ServerCheckService.checkAccessTime(mApplicationContext);

        // The stored access time is only logged; the choice below depends on the stored last
        // access time and the device clock.
        int resUtcAccessTime = CasioLibPrefs.getCEPDataServerAccessTime(aContext);
        long resUtcLastAccessTime = CasioLibPrefs.getCEPDataServerLastAccessTime(aContext);

        Calendar utcLastAccessCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // For a missing or non-positive time the calendar is cleared to the epoch in UTC, but the
        // first branch below already handles that case.
        if (resUtcLastAccessTime <= 0) {
            utcLastAccessCal.clear();
        } else {
            utcLastAccessCal.setTimeInMillis(resUtcLastAccessTime);
        }
        Log.d(Log.Tag.OTHER, "CasioLib.checkAccessTime(CEP) utcAccessTime=" + CasioLibUtil.msecToHHMMSSmsString(resUtcAccessTime));
        Log.d(Log.Tag.OTHER, "CasioLib.checkAccessTime(CEP) utcLastAccessDateTime=" + AirDataConfig.toTimeString(resUtcLastAccessTime, AirDataConfig.TIMEZONE_UTC) + " (=" + AirDataConfig.toTimeString(resUtcLastAccessTime) + ")");
        Log.d(Log.Tag.OTHER, "CasioLib.checkAccessTime(CEP) localCurrentDateTime=" + AirDataConfig.toTimeString(aLocalCurrentDateTime, AirDataConfig.TIMEZONE_UTC) + " (=" + AirDataConfig.toTimeString(aLocalCurrentDateTime) + ")");

        // First-run branch: with no stored time, or a stored time ahead of the device clock (for
        // example last 2,000 ms, now 1,000 ms), a new random access time is saved and the worker
        // is enqueued with the "First" label.
        if (resUtcLastAccessTime <= 0 || resUtcLastAccessTime > localCurrentCalendar.getTimeInMillis()) {
            CasioLibPrefs.setCEPDataServerAccessTime(aContext, CasioLibUtil.getRandomTimeForUtc1to4());

            CEPDownloadWorker.enqueueRepeatWork(aContext, TimeCorrectInfo.getCommonCalendarUTC(), "First");
        } else if ((localCurrentCalendar.getTimeInMillis() - utcLastAccessCal.getTimeInMillis()) > TimeUnit.DAYS.toMillis(1)) {
            CEPDownloadWorker.enqueueRepeatWork(aContext);
        } else {
            // Within one day of the last access (for example 23 hours), the common UTC calendar is
            // passed with the "not First" label.
            CEPDownloadWorker.enqueueRepeatWork(aContext, TimeCorrectInfo.getCommonCalendarUTC(), "not First");

        }
        // The LLE block repeats the CEP decision using its own stored times, preference setter and
        // worker.
        int resLLEUtcAccessTime = CasioLibPrefs.getLLEDataServerAccessTime(aContext);
        long resLLEUtcLastAccessTime = CasioLibPrefs.getLLEDataServerLastAccessTime(aContext);


        Calendar lleUtcLastAccessCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        if (resLLEUtcLastAccessTime <= 0) {
            lleUtcLastAccessCal.clear();
        } else {
            lleUtcLastAccessCal.setTimeInMillis(resLLEUtcLastAccessTime);
        }
        Log.d(Log.Tag.OTHER, "CasioLib.checkAccessTime(LLE) utcAccessTime=" + CasioLibUtil.msecToHHMMSSmsString(resLLEUtcAccessTime));
        Log.d(Log.Tag.OTHER, "CasioLib.checkAccessTime(LLE) utcLastAccessDateTime=" + AirDataConfig.toTimeString(resLLEUtcLastAccessTime, AirDataConfig.TIMEZONE_UTC) + " (=" + AirDataConfig.toTimeString(resLLEUtcLastAccessTime) + ")");
        Log.d(Log.Tag.OTHER, "CasioLib.checkAccessTime(LLE) localCurrentDateTime=" + AirDataConfig.toTimeString(aLocalCurrentDateTime, AirDataConfig.TIMEZONE_UTC) + " (=" + AirDataConfig.toTimeString(aLocalCurrentDateTime) + ")");

        if (resLLEUtcLastAccessTime <= 0 || resLLEUtcLastAccessTime > localCurrentCalendar.getTimeInMillis()) {
            CasioLibPrefs.setLLEDataServerAccessTime(aContext, CasioLibUtil.getRandomTimeForUtc1to4());

            LLEDownloadWorker.enqueueRepeatWork(aContext, TimeCorrectInfo.getCommonCalendarUTC(), "First");
        } else if ((localCurrentCalendar.getTimeInMillis() - lleUtcLastAccessCal.getTimeInMillis()) > TimeUnit.DAYS.toMillis(1)) {
            LLEDownloadWorker.enqueueRepeatWork(aContext);
        } else {
            LLEDownloadWorker.enqueueRepeatWork(aContext, TimeCorrectInfo.getCommonCalendarUTC(), "not First");
        }
    }

    /**
     * Gets CasioLibDBHelper
     *
     * @return CasioLibDBHelper
     */
    public CasioLibDBHelper getDBHelper() {
        // Reads under the lock that deleteDBData() holds during the swap, so callers get either
        // the old or the new helper; a helper fetched earlier can still be replaced later.
        synchronized (mCasioLibDBHelperLock) {
            return mCasioLibDBHelper;
        }
    }

    /**
     * Delete all rows in DB tables.
     */
    void deleteDBData() {
        // Wipes rows through the current helper, then installs a new helper from the application
        // context; getDBHelper() re-enters the same monitor, which Java allows. Before init() the
        // helper is null and this throws NullPointerException.
        synchronized (mCasioLibDBHelperLock) {
            getDBHelper().deleteAllData();
            mCasioLibDBHelper = new CasioLibDBHelper(mApplicationContext);
        }
    }

    /**
     * Gets FindMeHandler
     *
     * @return FindMeHandler
     */
    public FindMeHandler getFindMeHandler() {
        return mFindMeHandler;
    }

    /**
     * Shows find me via FindMeHandler.
     */
    public void showFindMe(boolean isAlarm) {
        // Throws NullPointerException if called before init() has created the handler.
        mFindMeHandler.showFindMe(isAlarm);
    }

    /**
     * Hides find me via FindMeHandler.
     */
    public void hideFindMe() {
        mFindMeHandler.hideFindMe();
    }

    public void updateOverlayCloseTime() {
    }

    public void showOverlay() {
    }

    public void closeOverlay() {
    }

    /**
     * Gets CasioLibConfig
     *
     * @return CasioLibConfig
     */
    public CasioLibConfig getConfig() {
        return mConfig;
    }

    /**
     * Sets CasioLibConfig
     *
     * @param aConfig CasioLibConfig
     */
    public void setConfig(CasioLibConfig aConfig) {
        // Replaces only the reference; FindMeHandler and Analytics keep the values init() read
        // from the previous config.
        mConfig = aConfig;
    }

    /**
     * Gets AirData
     *
     * @return AirData
     */
    public AirData getAirData() {
        return mAirData;
    }

    public List<Port4ComponentTideInfo> getPort4ComponentTideInfoList() {
        // Double-checked locking: the outer check skips the lock once the list is loaded, and the
        // inner check stops two threads from both loading. If load() returns null, the next call
        // tries again.
        if (mPort4ComponentTideInfoList == null) {
            synchronized (mPortComponentTideInfoListLock) {
                if (mPort4ComponentTideInfoList == null) {
                    mPort4ComponentTideInfoList = Port4ComponentTideInfo.load(mApplicationContext);
                }
            }
        }
        return mPort4ComponentTideInfoList;
    }

    public List<Port60ComponentTideInfo> getPort60ComponentTideInfoList() {
        if (mPort60ComponentTideInfoList == null) {
            // Shares its lock with the four-component list, so loading one list blocks a
            // concurrent first load of the other.
            synchronized (mPortComponentTideInfoListLock) {
                if (mPort60ComponentTideInfoList == null) {
                    mPort60ComponentTideInfoList = Port60ComponentTideInfo.load(mApplicationContext);
                }
            }
        }
        return mPort60ComponentTideInfoList;
    }

    public Analytics getAnalytics() {
        return mAnalytics;
    }

    public CasioLibActivityLifecycleCallbacks getActivityLifecycleCallbacks() {
        return mActivityLifecycleCallbacks;
    }

    public DstAutoRepEnable getDstAutoRepEnable() {
        // Returns the value loaded once in init(); this getter never reloads it.
        return mDstAutoRepEnable;
    }
}
