/*
 * Checks that PrivacySettings stores answers in the app's settings, starting unanswered on a fresh
 * Robolectric application. A first write sets the mandatory answer and the Google option and
 * reports success through its callback. A second write sets the Adobe option and leaves
 * mOptionGoogleAnalytics unset. The stored settings keep the Google option from the first write.
 */
package com.dradania.casiolib.application;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The settings the plugin reads back: privacy answers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PrivacySettingsTest {

    @Test
    public void privacyAnswersAreStoredAndAnOmittedOptionIsKept() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(PrivacySettings.getSettings(context).mIsAnswered);

        PrivacySettings.Settings settings = new PrivacySettings.Settings();
        settings.mMandatory = true;
        settings.mOptionGoogleAnalytics = true;
        settings.mOptionAdobeAnalytics = false;
        // A one-element array lets the lambda record the answer, which is read right after
        // setSettings, so the callback must run before it returns.
        final boolean[] result = new boolean[1];
        PrivacySettings.setSettings(context, settings, aSuccess -> result[0] = aSuccess);
        assertTrue(result[0]);

        settings = new PrivacySettings.Settings();
        settings.mMandatory = true;
        settings.mOptionAdobeAnalytics = true;
        // A null callback is accepted.
        PrivacySettings.setSettings(context, settings, null);

        PrivacySettings.Settings stored = PrivacySettings.getSettings(context);
        assertTrue(stored.mIsAnswered);
        assertTrue(stored.mMandatory);
        assertTrue(stored.mOptionGoogleAnalytics);
        assertTrue(stored.mOptionAdobeAnalytics);
    }
}
