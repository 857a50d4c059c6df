package com.dradania.casiolib.application;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.ble.server.GattServerService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/** Class Of {@link CasioLib} config. */
public final class CasioLibConfig {

    /** Configuration file name. */
    private static final String CONFIG_FILE_NAME = "casiolib_config.properties";

    /** Path to the directory where AirData is stored. */
    public final String mAirDataDirPath;

    /** Indicates whether to use the default AWS as the AirData server address. */
    public final boolean mUseAirDataServerDefaultAWS;

    /** Enable the use of a test AirData server. */
    public final boolean mEnableTestAirDataServer;

    /** This item exists as a default value when using the test AirData server. */
    public final boolean mUseTestAirDataServerDefault;

    /** This item exists as a default value for using automatic download */
    public final boolean mEnableAutoAirDataDownloadDefault;

    /** List of AirData.Types to be force updated. */
    public final List<AirData.Type> mForceUpdateAirDataTypes;

    /** Application that supports background communication. */
    public final boolean mEnableBackgroundConnection;

    /** File path for configuration parameter version. */
    public final String mConfigParameterVersionFilePath;

    /** File path for configuration parameter data. */
    public final String mConfigParameterDataFilePath;

    /** File path for a list of time zones where DST auto-reception is enable. */
    public final String mDstAutoRepEnableFilePath;

    /** Application entry point at notification end. */
    public final Class<? extends Activity> mTopClass;

    /** ID of small image in notification. */
    public final int mNotificationSmallIconResId;

    /** Color of notification. */
    public final int mNotificationColor;

    /** Name of device to enable. */
    public final String[] mEnableDeviceNameFilter;

    /** Preset Sound File Name List */
    public final String[] mPresetSoundFileNames;

    /** GATT:Server:Delay before opening the GATT server. */
    public final int mOpenGattServerDelay;

    /** GATT:Server:Application name. */
    public final int mNameOfApplicationResId;

    /** GATT:Server:Services enabled by application. */
    public final GattServerService.GattService[] mUseGattService;

    /** GoogleAnalytics tracking ID. */
    public final String mGoogleAnalyticsTrackingId;

    /** Output of connection log to SDCARD. */
    public final boolean mOutputSdcardConnectionLog;

    /** Enable AWS Firehose. */
    public final boolean mEnableAWSFirehose;

    /** Watch data export destination directory name. */
    public final String mWatchDataOutputDirName;

    /** Flag to save the received data, if the setting is enabled. */
    public final boolean mSaveReceivedWatchData;

    /** GPS altitude correction file of Earth Gravitational Model. */
    public final File mEgmFile;

    /** Enable saving LatLnt on the altimeter correction. */
    public final boolean mEnableSaveLatLngOnCorrectAltimeter;

    /** Restrict multiple connections. */
    public final boolean mRestrictMultiConnection;

    /**
     * Source model of watch replacement.
     * If not specified <code>null</code> will be set.
     */
    public final String mWatchReplaceSrcModel;

    /**
     * Target model of watch replacement.
     * If not specified <code>null</code> will be set.
     */
    public final String mWatchReplaceDstModel;

    /** Sound file name list of timer. */
    public final String[] mSynchronousBuzzerTimerSounds;

    /** Sound file name list of alarm. */
    public final String[] mSynchronousBuzzerAlarmSounds;

    /** Sound file name list of auto start/stop. */
    public final String[] mSynchronousBuzzerAutoLapSounds;

    /** Key shared with the warranty server for its encoding; unset, no request is sent. */
    public final String mWarrantyEncryptionKey;

    /**
     * Reads the properties asset and fills every field once. A missing file or an unloadable top
     * class is rethrown as RuntimeException. A missing or non-numeric "open_gatt_server_delay" or
     * "privacy_setting_version" throws NumberFormatException unwrapped.
     */
    private CasioLibConfig(Context context, String fileName) {
        final Resources resources = context.getResources();
        final String packageName = context.getPackageName();

        final Properties properties = new Properties();
        InputStream is = null;
        AssetManager am = context.getAssets();
        try {
            is = am.open(fileName);
            properties.load(is);

            // Every key goes to the debug log; values are not logged.
            for (String key : properties.stringPropertyNames()) {
                Log.d(Log.Tag.OTHER, "prop key=" + key);
            }

            mAirDataDirPath = properties.getProperty("airdata_dir_path");

            String strUseAirDataServerDefault = properties.getProperty("use_airdata_server_default");
            // Only the exact, case-sensitive string "AWS_S3" gives true; any other value or an
            // absent key gives false.
            mUseAirDataServerDefaultAWS = TextUtils.isEmpty(strUseAirDataServerDefault) ? false : "AWS_S3".equals(strUseAirDataServerDefault);

            String strEnableTestAirDataServer = properties.getProperty("enable_test_airdata_server");
            // An absent or empty value means false; parseBoolean is true only for "true", ignoring
            // case.
            mEnableTestAirDataServer = TextUtils.isEmpty(strEnableTestAirDataServer) ? false : Boolean.parseBoolean(strEnableTestAirDataServer);

            String strUseTestAirDataServerDefault = properties.getProperty("use_test_airdata_server_default");
            mUseTestAirDataServerDefault = TextUtils.isEmpty(strUseTestAirDataServerDefault) ? false : Boolean.parseBoolean(strUseTestAirDataServerDefault);

            String strEnableAutoAirDataDownloadDefault = properties.getProperty("enable_auto_airdata_download_default");
            // Unlike the other flags, an absent or empty value defaults to true; an explicit value
            // such as "yes" gives false.
            mEnableAutoAirDataDownloadDefault = TextUtils.isEmpty(strEnableAutoAirDataDownloadDefault) ? true : Boolean.parseBoolean(strEnableAutoAirDataDownloadDefault);

            String forceUpdateAirDataType = properties.getProperty("force_update_air_data_types");
            // Comma-separated names such as "map,dstinfo". Entries are not trimmed, so "map,
            // dstinfo" drops " dstinfo" as unknown. An empty value yields an empty list.
            if (forceUpdateAirDataType != null) {
                ArrayList<AirData.Type> types = new ArrayList<>();
                for (String s : TextUtils.split(forceUpdateAirDataType, ",")) {
                    AirData.Type type = getAidDataTypeFromString(s);
                    if (type != null) {
                        types.add(type);
                    }
                }
                mForceUpdateAirDataTypes = Collections.unmodifiableList(types);
            } else {
                mForceUpdateAirDataTypes = Collections.emptyList();
            }

            // An absent key gives false, because parseBoolean(null) is false.
            mEnableBackgroundConnection = Boolean.parseBoolean(properties.getProperty("enable_background_connection"));

            mConfigParameterVersionFilePath = properties.getProperty("config_parameter_version_file");
            mConfigParameterDataFilePath = properties.getProperty("config_parameter_data_file");

            mDstAutoRepEnableFilePath = properties.getProperty("dst_auto_rep_enable_file");

            // The cast is unchecked, so any loadable class is accepted here. A class that cannot
            // be found aborts the constructor through the RuntimeException below.
            mTopClass = (Class<? extends Activity>)Class.forName(properties.getProperty("top_class_name"));

            // Defaults to the drawable "launchericon"; getIdentifier returns 0 when no such
            // resource exists.
            String smallIcon = properties.getProperty("notification_small_icon_res", "launchericon");
            mNotificationSmallIconResId = resources.getIdentifier(smallIcon, "drawable", packageName);
            // Integer.decode accepts "#FF8800" (16746496), "0xFF8800" or decimal. A missing value,
            // or one over 0x7FFFFFFF such as "0xFF112233", is swallowed and leaves -1.
            int notificationColor = -1;
            try {
                notificationColor = Integer.decode(properties.getProperty("notification_color"));
            } catch (Exception e) {
            }
            mNotificationColor = notificationColor;

            String enableDeviceNames = properties.getProperty("enable_device_names");
            // An empty value gives an empty array.
            mEnableDeviceNameFilter = TextUtils.split(enableDeviceNames, ",");

            String presetSoundFileNames = properties.getProperty("preset_sound_file_names");
            mPresetSoundFileNames = TextUtils.split(presetSoundFileNames, ",");

            mOpenGattServerDelay = Integer.valueOf(properties.getProperty("open_gatt_server_delay"));
            String nameOfApplicationString = properties.getProperty("gatt_name_of_application_res");
            // An absent or empty name gives -1; a name with no matching string resource gives 0.
            mNameOfApplicationResId = TextUtils.isEmpty(nameOfApplicationString) ? -1 : resources.getIdentifier(nameOfApplicationString, "string", packageName);
            // Always empty; no property controls it.
            mUseGattService = new GattServerService.GattService[0];
            mGoogleAnalyticsTrackingId = properties.getProperty("google_analytics_tracking_id");

            mOutputSdcardConnectionLog = Boolean.parseBoolean(properties.getProperty("output_sdcard_connection_log"));

            String enableAWSFirehoseString = properties.getProperty("enable_aws_firehose");
            mEnableAWSFirehose = TextUtils.isEmpty(enableAWSFirehoseString) ? false : Boolean.parseBoolean(enableAWSFirehoseString);

            mWatchDataOutputDirName = properties.getProperty("watch_data_output_dir_name");
            mSaveReceivedWatchData = Boolean.parseBoolean(properties.getProperty("save_received_watch_data"));

            String privacySettingVersionString = properties.getProperty("privacy_setting_version");
            int privacySettingVersion = -1;
            if (!TextUtils.isEmpty(privacySettingVersionString)) {
                privacySettingVersion = Integer.valueOf(privacySettingVersionString);
            }

            // Any change in the configured version, including the key being removed (-1), marks
            // the privacy setting unanswered before the new version is stored.
            if (CasioLibPrefs.getPrivacySettingVersion(context) != privacySettingVersion) {
                CasioLibPrefs.setPrivacySettingAnswered(context, false);
                CasioLibPrefs.setPrivacySettingVersion(context, privacySettingVersion);
            }

            File egmFile = null;
            String fileName_egm = properties.getProperty("egm_file_path", null);
            if (fileName_egm != null) {
                // Resolved against the app's internal files directory, not the assets. A file that
                // is not there leaves mEgmFile null.
                egmFile = new File(context.getFilesDir(), fileName_egm);
                if (!egmFile.exists()) {
                    egmFile = null;
                    Log.w(Log.Tag.OTHER, "geoid data not found");
                }
            } else {
                Log.d(Log.Tag.OTHER, "geoid data is not specified");
            }
            mEgmFile = egmFile;

            String enableSaveLatLngString = properties.getProperty("enable_save_latlng_on_correct_altimeter");
            mEnableSaveLatLngOnCorrectAltimeter = TextUtils.isEmpty(enableSaveLatLngString) ? false : Boolean.parseBoolean(enableSaveLatLngString);

            String enableSaveRestrictMultiString = properties.getProperty("restrict_multi_connection");
            mRestrictMultiConnection = TextUtils.isEmpty(enableSaveRestrictMultiString) ? false: Boolean.parseBoolean(enableSaveRestrictMultiString);

            mWatchReplaceSrcModel = properties.getProperty("watch_replace_src_model", null);
            mWatchReplaceDstModel = properties.getProperty("watch_replace_dst_model", null);

            String tmpStr = properties.getProperty("synchronous_buzzer_timer_sounds");
            // An absent or empty value gives a zero-length array, never null.
            mSynchronousBuzzerTimerSounds = TextUtils.isEmpty(tmpStr) ? new String[0] : TextUtils.split(tmpStr, ",");

            tmpStr = properties.getProperty("synchronous_buzzer_alarm_sounds");
            mSynchronousBuzzerAlarmSounds = TextUtils.isEmpty(tmpStr) ? new String[0] : TextUtils.split(tmpStr, ",");

            tmpStr = properties.getProperty("synchronous_buzzer_auto_lap_sounds");
            mSynchronousBuzzerAutoLapSounds = TextUtils.isEmpty(tmpStr) ? new String[0] : TextUtils.split(tmpStr, ",");

            mWarrantyEncryptionKey = properties.getProperty("warranty_encryption_key");

        } catch (IOException | ClassNotFoundException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
            throw new RuntimeException(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Names must match exactly and are case-sensitive. Unknown names are logged and return null,
     * so the caller drops them.
     */
    private static AirData.Type getAidDataTypeFromString(String s) {
        if ("dstinfo".equals(s)) {
            return AirData.Type.DST_INFO;
        }
        if ("watchsoft".equals(s)) {
            return AirData.Type.WATCH_SOFT;
        }
        if ("map".equals(s)) {
            return AirData.Type.MAP;
        }
        if ("sonyfirm".equals(s)) {
            return AirData.Type.SONY_FIRM;
        }
        if ("casiofirm".equals(s)) {
            return AirData.Type.CASIO_FIRM;
        }
        if ("sotbwatchsoft".equals(s)) {
            return AirData.Type.SOTB_WATCH_SOFT;
        }
        if ("stmwatchsoft".equals(s)) {
            return AirData.Type.STM_WATCH_SOFT;
        }
        if ("swimfirm".equals(s)) {
            return AirData.Type.SWIM_FIRM;
        }
        Log.w(Log.Tag.OTHER, "CasioLibConfig.getAidDataTypeFromString() unknown type: "+s);
        return null;
    }

    /**
     * Create CasioLibConfig instances.
     *
     * @param context Context
     * @return Instances of {@link CasioLibConfig}
     */
    public static CasioLibConfig load(Context context) {
        return new CasioLibConfig(context, CONFIG_FILE_NAME);
    }
}
