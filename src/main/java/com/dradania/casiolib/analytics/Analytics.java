package com.dradania.casiolib.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.dradania.casiolib.util.Log;

/**
 * App-usage analytics of the library, set up with the tracking id of the library config. The
 * analytics service itself is not part of the project: this holds the id and reports nothing.
 */
public class Analytics {

    private final Context mContext;
    private String mTrackingId;

    public Analytics(Context aContext) {
        mContext = aContext;
    }

    /** An empty id leaves analytics off. */
    public void init(String aTrackingId) {
        mTrackingId = TextUtils.isEmpty(aTrackingId) ? null : aTrackingId;
        Log.d(Log.Tag.OTHER, "Analytics.init() enabled=" + (mTrackingId != null));
    }
}
