package com.dradania.casiolib.application;

import android.content.Context;

import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.IOnResultCallback;
import com.dradania.casiolib.util.Log;

/** The user's privacy consent: the mandatory consent and the two analytics options, in CasioLibPrefs. */
public final class PrivacySettings {

    /** One set of answers. A null option is left as stored. */
    public static class Settings {
        public Boolean mIsAnswered;
        public boolean mMandatory;
        public Boolean mOptionAdobeAnalytics;
        public Boolean mOptionGoogleAnalytics;

        public Settings() {
        }
    }

    private PrivacySettings() {
    }

    /** @return the stored answers; unanswered consents read as not given */
    public static Settings getSettings(Context aContext) {
        Settings settings = new Settings();
        settings.mIsAnswered = CasioLibPrefs.isPrivacySettingAnswered(aContext);
        settings.mMandatory = CasioLibPrefs.isEnablePrivacySettingMandatory(aContext, false);
        settings.mOptionAdobeAnalytics = CasioLibPrefs.isEnablePrivacySettingOptionAdobeAnalytics(aContext, false);
        settings.mOptionGoogleAnalytics = CasioLibPrefs.isEnablePrivacySettingOptionGoogleAnalytics(aContext, false);
        return settings;
    }

    /** Stores the answers (saving them counts as answered unless told otherwise) and reports the result. */
    public static void setSettings(Context aContext, Settings aSettings, IOnResultCallback aCallback) {
        boolean result = true;
        try {
            CasioLibPrefs.setEnablePrivacySettingMandatory(aContext, aSettings.mMandatory);
            if (aSettings.mOptionAdobeAnalytics != null) {
                CasioLibPrefs.setEnablePrivacySettingOptionAdobeAnalytics(aContext, aSettings.mOptionAdobeAnalytics);
            }
            if (aSettings.mOptionGoogleAnalytics != null) {
                CasioLibPrefs.setEnablePrivacySettingOptionGoogleAnalytics(aContext, aSettings.mOptionGoogleAnalytics);
            }
            CasioLibPrefs.setPrivacySettingAnswered(aContext,
                (aSettings.mIsAnswered == null) || aSettings.mIsAnswered);
        } catch (RuntimeException e) {
            Log.w(Log.Tag.OTHER, "PrivacySettings.setSettings failed", e);
            result = false;
        }
        if (aCallback != null) {
            aCallback.onResult(result);
        }
    }
}
