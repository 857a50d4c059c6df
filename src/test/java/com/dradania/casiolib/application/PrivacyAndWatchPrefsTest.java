package com.dradania.casiolib.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dradania.casiolib.util.CasioLibWatchPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The settings the plugin reads back: privacy answers and per-watch values. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PrivacyAndWatchPrefsTest {

    @Test
    public void privacyAnswersAreStoredAndAnOmittedOptionIsKept() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(PrivacySettings.getSettings(context).mIsAnswered);

        PrivacySettings.Settings settings = new PrivacySettings.Settings();
        settings.mMandatory = true;
        settings.mOptionGoogleAnalytics = true;
        settings.mOptionAdobeAnalytics = false;
        final boolean[] result = new boolean[1];
        PrivacySettings.setSettings(context, settings, aSuccess -> result[0] = aSuccess);
        assertTrue(result[0]);

        settings = new PrivacySettings.Settings();
        settings.mMandatory = true;
        settings.mOptionAdobeAnalytics = true;
        PrivacySettings.setSettings(context, settings, null);

        PrivacySettings.Settings stored = PrivacySettings.getSettings(context);
        assertTrue(stored.mIsAnswered);
        assertTrue(stored.mMandatory);
        assertTrue(stored.mOptionGoogleAnalytics);
        assertTrue(stored.mOptionAdobeAnalytics);
    }

    @Test
    public void watchPrefsAreKeptPerWatch() {
        Context context = RuntimeEnvironment.getApplication();
        CasioLibWatchPrefs first = CasioLibWatchPrefs.getInstance(context, "00:11:22:33:44:55");
        CasioLibWatchPrefs second = CasioLibWatchPrefs.getInstance(context, "00:11:22:33:44:66");
        assertNull(first.getNotificationManagerValue());

        first.setNotificationManagerValue(new byte[]{1, (byte) 0xFF, 0});
        first.setNordicBleFirmStep(3);
        assertArrayEquals(new byte[]{1, (byte) 0xFF, 0},
            CasioLibWatchPrefs.getInstance(context, "00:11:22:33:44:55").getNotificationManagerValue());
        assertEquals(3, CasioLibWatchPrefs.getInstance(context, "00:11:22:33:44:55").getNordicBleFirmStep());
        assertNull(second.getNotificationManagerValue());
        assertEquals(0, second.getNordicBleFirmStep());
    }
}
