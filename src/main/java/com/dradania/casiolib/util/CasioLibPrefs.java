/*
 * Stores the library's settings and bookkeeping values in one private SharedPreferences file,
 * through static getter and setter pairs that share string key constants. Each getter supplies its
 * own fallback when a key is absent: a literal, a value from the library singleton's config, an
 * app resource, or a clamped or mapped result. Setters open a fresh editor per call and commit
 * synchronously; only setSaveWakeLockLog uses apply. Some keys are built at run time from a device
 * address, an enum name or a byte type, so one constant stands for many stored entries.
 * deleteAllData wipes the whole file except the privacy setting version.
 */
package com.dradania.casiolib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;

import com.dradania.casiolib.R;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.location.CountryJudgmentServer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.HashSet;
import java.util.Set;

/**
 * Only static members and a private constructor, so it is never instantiated. Every method takes a
 * Context only to reach the preferences file, so any Context of the app reaches the same stored
 * values.
 */
public final class CasioLibPrefs {

    /**
     * Public so other classes can read this value straight from getSharedPreferences. The stored
     * string is null until setAppControlName writes it.
     */
    public static final String KEY_APP_CONTROL_NAME = "app_control_name";

    /**
     * Public and not used by any method here; getInterval and setInterval accept any key, so this
     * constant can be passed to them. Its value then falls back to R.integer.default_interval when
     * absent.
     */
    public static final String KEY_MAIL_INTERVAL = "mail_interval";

    /**
     * Public key for a boolean that reads false when absent; clearForceReconnectByDSTSetting
     * removes it rather than writing false.
     */
    public static final String KEY_FORCE_RECONNECT_BY_DST_SETTING = "force_reconnect_by_dst_setting";

    /**
     * Published scan-mode value. getScanMode defaults to 0 when nothing is stored, so -2 is only
     * returned after a caller stores it with setScanMode.
     */
    public static final int SCAN_MODE_LEGACY = -2;
    /**
     * 3,600,000 ms is one hour and 14,400,000 ms four hours. The CEP and LLE access-time getters
     * use both as inclusive bounds and return the upper one whenever the stored value falls
     * outside them or is absent.
     */
    public static final int UTC_0100_MS = 3600000;
    public static final int UTC_0400_MS = 14400000;

    /**
     * All methods read and write this single file name. Renaming it would start a new empty file
     * and leave every earlier value behind unread, including the version markers that
     * isNewAppVersion and isNewBuildVersion compare against.
     */
    private static final String FILE_NAME = "CasioLibPrefs";

    /**
     * Fallbacks for getAirDataWriteConvoyDataInterval: the STM target gets 130 and every other
     * target (General, SOTB) gets 20, chosen only when that target-and-state key is absent.
     */
    private static final int AIR_DATA_WRITE_CONVOY_DATA_INTERVAL_DEFAULT_GENERAL = 20;
    private static final int AIR_DATA_WRITE_CONVOY_DATA_INTERVAL_DEFAULT_STM = 130;

    // Same values as android.location.Criteria.ACCURACY_HIGH / POWER_HIGH
    private static final int CRITERIA_ACCURACY_HIGH = 3;
    private static final int CRITERIA_POWER_HIGH = 3;

    /**
     * Returned by getLinkLossAlertLevel for any stored level other than 0, 1 or 2, which includes
     * the -1 that getInt reports when the key was never written, so a fresh install reads this
     * level.
     */
    private static final BleConstants.AlertLevel DEFAULT_LINK_LOSS_ALERT = BleConstants.AlertLevel.MILD_ALERT;

    /**
     * The version is read through getInt, so it is -1 until set, and deleteAllData preserves it.
     * The answered flag defaults to false; the mandatory flag and the two analytics option flags
     * take their default from the caller.
     */
    private static final String KEY_PRIVACY_SETTING_VERSION = "privacy_setting_version";
    private static final String KEY_PRIVACY_SETTING_ANSWERED = "privacy_setting_answered";
    private static final String KEY_PRIVACY_SETTING_MANDATORY = "privacy_setting_mandatory";
    private static final String KEY_PRIVACY_SETTING_OPTION_GOOGLE_ANALYTICS = "privacy_setting_option_google_analytics";
    private static final String KEY_PRIVACY_SETTING_OPTION_ADOBE_ANALYTICS = "privacy_setting_option_adobe_analytics";

    /**
     * Boolean whose default comes from the library singleton's config on each read, so the config
     * value applies until a value is stored here.
     */
    private static final String KEY_RESTRICT_MULTI_CONNECTION = "restrict_multi_connection";

    /**
     * Sync reads true when absent; the test flag reads false when absent.
     */
    private static final String KEY_GLOBAL_TIME_SYNC_ENABLED = "global_time_sync_enabled";
    private static final String KEY_GLOBAL_TIME_SYNC_TEST_ENABLED = "global_time_sync_test_enabled";

    /**
     * The first key holds the versionName string and the second the integer build number;
     * isNewAppVersion and isNewBuildVersion compare the running app against them and rewrite them
     * when they report a change.
     */
    private static final String KEY_APP_VERSION = "app_version";
    private static final String KEY_BUILD_VERSION = "build_version";

    /**
     * Boolean read and written through the private getBoolean and putBoolean helpers, reading
     * false when absent.
     */
    private static final String KEY_FORCE_DISABLE_HT_WT_MULTIPLE_MODE = "force_disable_ht_wt_multiple_mode";

    private static final String KEY_INCOMING_CALL_ALERT_NOTIFICATION = "incoming_call_alert_notification";
    private static final String KEY_CALENDAR_NOTIFICATION = "calendar_notification";
    private static final String KEY_NOTIFICATION_WRITE_DATA_INTERVAL = "notification_write_data_interval";
    /**
     * The suffix is the string form of a DeviceType constant, so this key differs from
     * KEY_NOTIFICATION_WRITE_DATA_INTERVAL. The six device types grouped in
     * getNotificationWriteDataInterval all read and write this one value, with its own default of
     * 2000 instead of 500.
     */
    private static final String KEY_NOTIFICATION_WRITE_DATA_INTERVAL_3515 = "notification_write_data_interval_"
            + CasioLibUtil.DeviceType.GBD_H2000;

    /**
     * Holds a user-set name; getNameOfApplication substitutes a resource string only when this key
     * is absent or was stored as null.
     */
    private static final String KEY_NAME_OF_APPLICATION = "name_of_application";
    private static final String KEY_APP_INFO_APP_ID = "app_info_app_id";
    private static final String KEY_STOPWATCH_UNIT = "stopwatch_unit";

    /**
     * Volume goes through getInt, so it is -1 when never set and no other fallback is substituted;
     * the sound name goes through getString and is null when absent.
     */
    private static final String KEY_PHONE_FINDER_VOLUME = "phone_finder_volume";
    private static final String KEY_PHONE_FINDER_SOUND_NAME = "phone_finder_sound_name";

    /**
     * Mail alert reads true when absent; contact filtering reads false when absent.
     */
    private static final String KEY_INCOMING_MAIL_ALERT_NOTIFICATION = "incoming_mail_alert_notification";
    private static final String KEY_MAIL_FILTERING_CONTACTS = "mail_filtering_contacts";

    /**
     * Holds the alert level as an int produced by AlertLevel.getValue() and is mapped back through
     * a switch in getLinkLossAlertLevel.
     */
    private static final String KEY_LINK_LOSS_ALERT = "link_loss_alert";

    /**
     * Holds a formatted date string written once by setFirstTimeBootDate; only deleteAllData
     * removes it, which lets the next setFirstTimeBootDate write a fresh value.
     */
    private static final String KEY_FIRST_TIME_BOOT_DATE = "first_time_boot_date";

    /**
     * Two plain flags read false when absent; their setters write without logging. The device set
     * below is a string set whose getter returns the stored instance.
     */
    private static final String KEY_CLEAR_OS_PAIRING = "clear_os_pairing";
    private static final String KEY_CLEAR_APP_PAIRING = "clear_app_pairing";
    private static final String KEY_OS_PAIRING_DEVICE_SET = "os_pairing_device_set";

    /**
     * Stopped-from-user reads false when absent; the launch-next-time flag is only reached through
     * the two deprecated methods.
     */
    private static final String KEY_FOREGROUND_SERVICE_STOPPED_FROM_USER = "foreground_service_stopped_from_user";
    private static final String KEY_START_FOREGROUND_SERVICE_WHEN_LAUNCH_NEXT_TIME = "start_foreground_service_when_launch_next_time";

    /**
     * Only isSaveWakeLockLog and setSaveWakeLockLog touch this key, and they reach the file
     * directly rather than through getSharedPreferences.
     */
    private static final String KEY_SAVE_WAKE_LOCK_LOG = "save_wake_lock_log";

    /**
     * Reads true when absent, so the notification is on until explicitly turned off.
     */
    private static final String KEY_TIME_ADJUSTMENT_NOTIFICATION_ENABLED = "time_adjustment_status_notification_enabled";

    /**
     * Access time is an int read through getInt (-1 when absent), the last and next access times
     * are longs with -1 when absent, and the failed count defaults to 0. The server flags take
     * their defaults from the library config.
     */
    private static final String KEY_AIR_DATA_AUTO_DOWNLOAD_ENABLED = "air_data_auto_download_enabled";
    private static final String KEY_AIR_DATA_SERVER_ACCESS_TIME = "air_data_server_access_time";
    private static final String KEY_AIR_DATA_SERVER_LAST_ACCESS_TIME = "air_data_server_last_access_time";
    private static final String KEY_AIR_DATA_SERVER_ACCESS_FAILED_COUNT = "air_data_server_access_failed_count";
    private static final String KEY_AIR_DATA_SERVER_NEXT_ACCESS_TIME = "air_data_server_next_access_time";
    private static final String KEY_AIR_DATA_USE_AWS = "air_data_use_AWS";
    private static final String KEY_AIR_DATA_USE_TEST_SERVER = "air_data_use_test_server";

    /**
     * Base of keys that getAirDataFakeVersionKey extends with a FakeType name and optionally a
     * DeviceType name, so one constant covers many stored entries.
     */
    private static final String KEY_AIR_DATA_FAKE_VERSION = "air_data_fake_version";

    /**
     * Both bases are joined with a target name and an app-state name by the key builders below,
     * giving one stored int per target-and-state pair, six per base with the current enums.
     */
    private static final String KEY_AIR_DATA_WRITE_CONVOY_DATA_INTERVAL = "air_data_write_convoy_data_interval";
    private static final String KEY_AIR_DATA_SLEEP_AFTER_CRC_INTERVAL = "air_data_sleep_after_crc_interval";

    /**
     * Extended with a target name, giving one boolean per AirDataIntervalTarget that reads false
     * when absent.
     */
    private static final String KEY_AIR_DATA_USE_SAME_INTERVAL_AS_GENERAL = "air_data_use_same_interval_as_general";

    /**
     * CEP values: auto download reads true when absent, access time is clamped to the 01:00 to
     * 04:00 range on read, and the last-access and expiration longs read -1 when absent.
     */
    private static final String KEY_CEP_DATA_AUTO_DOWNLOAD_ENABLED = "cep_data_auto_download_enabled";
    private static final String KEY_CEP_DATA_SERVER_ACCESS_TIME = "cep_data_server_access_time";
    private static final String KEY_CEP_DATA_SERVER_LAST_ACCESS_TIME = "cep_data_server_last_access_time";
    private static final String KEY_CEP_DATA_EXPIRATION_TIME = "cep_data_expiration_time";

    /**
     * LLE values mirror the CEP group key for key, with the same defaults and the same access-time
     * clamp.
     */
    private static final String KEY_LLE_DATA_AUTO_DOWNLOAD_ENABLED = "lle_data_auto_download_enabled";
    private static final String KEY_LLE_DATA_SERVER_ACCESS_TIME = "lle_data_server_access_time";
    private static final String KEY_LLE_DATA_SERVER_LAST_ACCESS_TIME = "lle_data_server_last_access_time";
    private static final String KEY_LLE_DATA_EXPIRATION_TIME = "lle_data_expiration_time";

    /**
     * No trailing underscore, so the device address is appended directly to the prefix; the
     * lifelog prefix below ends with an underscore, so its keys have one between prefix and
     * address.
     */
    private static final String KEY_LLE_DATA_TRANSFER_TIME_PREFIX = "lle_data_transfer_time";

    private static final String KEY_LIFELOG_LAST_END_TRANSACTION_TIME_PREFIX = "lifelog_last_end_transaction_time_";

    private static final String KEY_WATCH_DATA_LOG_AUTO_TRANSMIT_ENABLED = "watch_data_log_auto_transmit_enabled";
    /**
     * getKey adds a dot after this prefix, so stored keys contain an underscore followed by a dot
     * before the WatchDataType value.
     */
    private static final String KEY_WATCH_DATA_TRANSMIT_DEBUG_MODE_PREFIX = "watch_data_transmit_debug_mode_";

    /**
     * Latitude and longitude are stored as raw double bits in long entries; the timestamp is a
     * separate long written by its own setter, so a location and its timestamp can be updated
     * independently.
     */
    private static final String KEY_LATITUDE_FOR_HT_LOCATION_AND_RADIO_INFORMATION = "latitude_for_ht_location_and_radio_information";
    private static final String KEY_LONGITUDE_FOR_HT_LOCATION_AND_RADIO_INFORMATION = "longitude_for_ht_location_and_radio_information";
    private static final String KEY_TIMESTAMP_FOR_HT_LOCATION_AND_RADIO_INFORMATION = "timestamp_for_ht_location_and_radio_information";

    /**
     * Test coordinates are stored as raw double bits and read back as 0.0 when absent, since zero
     * bits decode to positive zero.
     */
    private static final String KEY_USE_TEST_LOCATION_FOR_HT_CITY = "use_test_location_for_ht_city";
    private static final String KEY_TEST_LATITUDE_FOR_HT_CITY = "test_latitude_for_ht_city";
    private static final String KEY_TEST_LONGITUDE_FOR_HT_CITY = "test_longitude_for_ht_city";

    /**
     * The code is stored as the string from CountryType.getCountryCode() and converted back
     * through CountryType.getCountryTypeFromCountryCode on read.
     */
    private static final String KEY_USE_TEST_COUNTRY_CODE = "key_use_test_country_code";
    private static final String KEY_TEST_COUNTRY_CODE = "key_test_country_code";

    /**
     * Combined with a WatchDataType through getKey, giving one long counter per data type that
     * reads 0 when absent.
     */
    private static final String KEY_RECEIVED_WATCH_DATA_NO_PREFIX = "received_watch_data_no_";

    private static final String KEY_USE_AUTO_CONNECT = "use_auto_connect";

    /**
     * Int read with a default of 0; resetBluetoothApiSettings removes it together with the
     * auto-connect and auto-update keys.
     */
    private static final String KEY_SCAN_MODE = "scan_mode";

    private static final String KEY_ENABLE_AUTO_UPDATE_CONNECT_MODE = "enable_auto_update_connect_mode";
    private static final String KEY_ENABLE_AUTO_UPDATE_SCAN_MODE = "enable_auto_update_scan_mode";

    /**
     * Getters for this group return fixed literals when absent, except accuracy and power, which
     * use the CRITERIA constants; the auto-correct-altitude key at the end is a prefix completed
     * with a device address.
     */
    private static final String KEY_LOCATION_AND_HEIGHT_MINIMUM_TIME = "location_and_height_minimum_time";
    private static final String KEY_LOCATION_AND_HEIGHT_MINIMUM_DISTANCE = "location_and_height_minimum_distance";
    private static final String KEY_LOCATION_AND_HEIGHT_ALTITUDE_REQUIRED = "location_and_height_altitude_required";
    private static final String KEY_LOCATION_AND_HEIGHT_COST_ALLOWED = "location_and_height_cost_allowed";
    private static final String KEY_LOCATION_AND_HEIGHT_HORIZONTAL_ACCURACY = "location_and_height_horizontal_accuracy";
    private static final String KEY_LOCATION_AND_HEIGHT_POWER_REQUIREMENT = "location_and_height_power_requirement";
    private static final String KEY_LOCATION_AND_HEIGHT_VERTICAL_ACCURACY = "location_and_height_vertical_accuracy";
    private static final String KEY_LOCATION_AND_HEIGHT_TIME_FILTER = "location_and_height_time_filter";
    private static final String KEY_LOCATION_AND_HEIGHT_HORIZONTAL_ACCURACY_FILTER = "location_and_height_horizontal_accuracy_filter";
    private static final String KEY_LOCATION_AND_HEIGHT_VERTICAL_ACCURACY_FILTER = "location_and_height_vertical_accuracy_filter";
    private static final String KEY_LOCATION_AND_HEIGHT_KALMAN_FILTER = "location_and_height_kalman_filter";
    private static final String KEY_LOCATION_AND_HEIGHT_TIMEOUT = "location_and_height_timeout";
    private static final String KEY_LOCATION_AND_HEIGHT_USE_TEST_PRESERVATION_LOCATION = "location_and_height_use_test_preservation_location";
    private static final String KEY_LOCATION_AND_HEIGHT_TEST_PRESERVATION_LOCATION_LATITUDE = "location_and_height_test_preservation_location_latitude";
    private static final String KEY_LOCATION_AND_HEIGHT_TEST_PRESERVATION_LOCATION_LONGITUDE = "location_and_height_test_preservation_location_longitude";
    private static final String KEY_LOCATION_AND_HEIGHT_USE_TEST_CALCULATES_LOCATION = "location_and_height_use_test_calculates_location";
    private static final String KEY_LOCATION_AND_HEIGHT_TEST_CALCULATES_LOCATION_DISTANCE = "location_and_height_test_calculates_location_distance";
    private static final String KEY_LOCATION_AND_HEIGHT_TEST_CALCULATES_LOCATION_AZIMUTH = "location_and_height_test_calculates_location_azimuth";
    private static final String KEY_LOCATION_AND_HEIGHT_USE_TEST_CORRECT_ALTITUDE = "location_and_height_use_test_correct_altitude";
    private static final String KEY_LOCATION_AND_HEIGHT_TEST_CORRECT_ALTITUDE = "location_and_height_test_correct_altitude";
    private static final String KEY_LOCATION_AND_HEIGHT_USE_AUTO_CORRECT_ALTITUDE_PREFIX = "location_and_height_use_auto_correct_altitude_";

    /**
     * Boolean read false when absent, written by setUseDemoRunLocation.
     */
    private static final String KEY_RUN_LOCATION_DEMO = "run_location_demo";

    /**
     * Each prefix is completed with the decimal string of a byte type, so a byte of -1 gives a key
     * ending in "_-1" and each byte value has its own enabled flag, sound name and volume.
     */
    private static final String KEY_SYNCHRONOUS_BUZZER_ENABLED_PREFIX = "synchronous_buzzer_enabled_";
    private static final String KEY_SYNCHRONOUS_BUZZER_SOUND_NAME_PREFIX = "synchronous_buzzer_sound_name_";
    private static final String KEY_SYNCHRONOUS_BUZZER_VOLUME_PREFIX = "synchronous_buzzer_volume_";

    /**
     * Usage area is a string that is null when absent; the send flag reads true when absent.
     */
    private static final String KEY_USAGE_AREA = "usage_area";

    private static final String KEY_IS_SEND_AWS_AREA = "is_send_aws_area";

    /**
     * Completed with a device address, giving one boolean per device that reads true when absent.
     */
    private static final String KEY_LOCATION_BACKGROUND_LOCATION_LOG_ENABLED_PREFIX = "location_background_location_log_enabled_";

    /**
     * The account names are a string set read as an empty set when absent; use-all-accounts reads
     * true, and the log-mode and doze-log flags read false when absent.
     */
    private static final String KEY_SCHEDULE_TIMER_ACCOUNT_NAME_SET = "schedule_timer_account_name_set";
    private static final String KEY_SCHEDULE_TIMER_USE_ALL_ACCOUNTS = "schedule_timer_use_all_accounts";
    private static final String KEY_SCHEDULE_TIMER_LOG_MODE = "schedule_timer_log_mode";
    private static final String KEY_SCHEDULE_TIMER_SAVE_DOZE_LOG = "schedule_timer_save_doze_log";

    // Advertise Parameter Setting
    private static final String KEY_ADVERTISE_PARAM_USE_AFTER_SLEEP_RESET_OR_KEY_FUNCTION_ADVERTISE_INTERVAL = "advertise_param_use_after_sleep_reset_or_key_function_advertise_interval";
    /**
     * Advertise settings come in pairs: a USE_ key holding a boolean switch and a matching key
     * holding the value. The getters further down read each half independently, so a value is
     * returned with its default even while its switch is off.
     */
    private static final String KEY_ADVERTISE_PARAM_AFTER_SLEEP_RESET_OR_KEY_FUNCTION_ADVERTISE_INTERVAL = "advertise_param_after_sleep_reset_or_key_function_advertise_interval";
    private static final String KEY_ADVERTISE_PARAM_USE_AFTER_SLEEP_RESET_OR_KEY_FUNCTION_ADVERTISING_TIME = "advertise_param_use_after_sleep_reset_or_key_function_advertising_time";
    private static final String KEY_ADVERTISE_PARAM_AFTER_SLEEP_RESET_OR_KEY_FUNCTION_ADVERTISING_TIME = "advertise_param_after_sleep_reset_or_key_function_advertising_time";
    private static final String KEY_ADVERTISE_PARAM_USE_REGULAR_BEACON_ADVERTISEMENT_ADVERTISE_INTERVAL = "advertise_param_use_regular_beacon_advertisement_advertise_interval";
    private static final String KEY_ADVERTISE_PARAM_REGULAR_BEACON_ADVERTISEMENT_ADVERTISE_INTERVAL = "advertise_param_regular_beacon_advertisement_advertise_interval";
    private static final String KEY_ADVERTISE_PARAM_USE_REGULAR_BEACON_ADVERTISEMENT_ADVERTISING_TIME = "advertise_param_use_regular_beacon_advertisement_advertising_time";
    private static final String KEY_ADVERTISE_PARAM_REGULAR_BEACON_ADVERTISEMENT_ADVERTISING_TIME = "advertise_param_regular_beacon_advertisement_advertising_time";
    private static final String KEY_ADVERTISE_PARAM_USE_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISE_INTERVAL = "advertise_param_use_high_interval_advertisement_after_link_loss_advertise_interval";
    private static final String KEY_ADVERTISE_PARAM_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISE_INTERVAL = "advertise_param_high_interval_advertisement_after_link_loss_advertise_interval";
    private static final String KEY_ADVERTISE_PARAM_USE_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISING_TIME = "advertise_param_use_high_interval_advertisement_after_link_loss_advertising_time";
    private static final String KEY_ADVERTISE_PARAM_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISING_TIME = "advertise_param_high_interval_advertisement_after_link_loss_advertising_time";
    private static final String KEY_ADVERTISE_PARAM_USE_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_FREQUENCY_TO_ADVERTISE = "advertise_param_use_high_interval_advertisement_after_link_loss_frequency_to_advertise";
    private static final String KEY_ADVERTISE_PARAM_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_FREQUENCY_TO_ADVERTISE = "advertise_param_high_interval_advertisement_after_link_loss_frequency_to_advertise";
    private static final String KEY_ADVERTISE_PARAM_USE_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISE_INTERVAL = "advertise_param_use_low_interval_advertisement_after_link_loss_advertise_interval";
    private static final String KEY_ADVERTISE_PARAM_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISE_INTERVAL = "advertise_param_low_interval_advertisement_after_link_loss_advertise_interval";
    private static final String KEY_ADVERTISE_PARAM_USE_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISING_TIME = "advertise_param_use_low_interval_advertisement_after_link_loss_advertising_time";
    private static final String KEY_ADVERTISE_PARAM_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISING_TIME = "advertise_param_low_interval_advertisement_after_link_loss_advertising_time";
    private static final String KEY_ADVERTISE_PARAM_USE_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_FREQUENCY_TO_ADVERTISE = "advertise_param_use_low_interval_advertisement_after_link_loss_frequency_to_advertise";
    private static final String KEY_ADVERTISE_PARAM_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_FREQUENCY_TO_ADVERTISE = "advertise_param_low_interval_advertisement_after_link_loss_frequency_to_advertise";
    private static final String KEY_ADVERTISE_PARAM_USE_ADVERTISE_IMMEDIATELY_AFTER_LINK_LOSS_ADVERTISE_INTERVAL = "advertise_param_use_advertise_immediately_after_link_loss_advertise_interval";
    private static final String KEY_ADVERTISE_PARAM_ADVERTISE_IMMEDIATELY_AFTER_LINK_LOSS_ADVERTISE_INTERVAL = "advertise_param_advertise_immediately_after_link_loss_advertise_interval";
    private static final String KEY_ADVERTISE_PARAM_USE_ADVERTISE_IMMEDIATELY_AFTER_LINK_LOSS_ADVERTISING_TIME = "advertise_param_use_advertise_immediately_after_link_loss_advertising_time";
    private static final String KEY_ADVERTISE_PARAM_ADVERTISE_IMMEDIATELY_AFTER_LINK_LOSS_ADVERTISING_TIME = "advertise_param_advertise_immediately_after_link_loss_advertising_time";
    private static final String KEY_ADVERTISE_PARAM_USE_PERIOD_UNTIL_SUSPENSION_OF_AUTO_ADVERTISE = "advertise_param_use_period_until_suspension_of_auto_advertise";
    private static final String KEY_ADVERTISE_PARAM_PERIOD_UNTIL_SUSPENSION_OF_AUTO_ADVERTISE = "advertise_param_period_until_suspension_of_auto_advertise";

    // Connection Parameter Setting
    private static final String KEY_CONNECTION_PARAM_USE_COMMAND = "connection_param_use_command";
    /**
     * Same pairing as the advertise keys: each USE_ boolean sits beside the key for its value, and
     * both are read and written separately.
     */
    private static final String KEY_CONNECTION_PARAM_COMMAND = "connection_param_command";
    private static final String KEY_CONNECTION_PARAM_USE_MINIMUM_CONNECTION_INTERVAL = "connection_param_use_minimum_connection_interval";
    private static final String KEY_CONNECTION_PARAM_MINIMUM_CONNECTION_INTERVAL = "connection_param_minimum_connection_interval";
    private static final String KEY_CONNECTION_PARAM_USE_MAX_CONNECTION_INTERVAL = "connection_param_use_max_connection_interval";
    private static final String KEY_CONNECTION_PARAM_MAX_CONNECTION_INTERVAL = "connection_param_max_connection_interval";
    private static final String KEY_CONNECTION_PARAM_USE_CONN_LATENCY = "connection_param_use_conn_latency";
    private static final String KEY_CONNECTION_PARAM_CONN_LATENCY = "connection_param_conn_latency";
    private static final String KEY_CONNECTION_PARAM_USE_SUPERVISION_TIMEOUT = "connection_param_use_supervision_timeout";
    private static final String KEY_CONNECTION_PARAM_SUPERVISION_TIMEOUT = "connection_param_supervision_timeout";

    /**
     * Private so the class cannot be instantiated; all access goes through the static methods.
     */
    private CasioLibPrefs() {
    }

    /**
     * MODE_PRIVATE keeps the file to this app. Android hands out the same SharedPreferences object
     * for a given name within a process, so a commit made through any method here is visible to
     * every later read in the same process.
     */
    public static SharedPreferences getSharedPreferences(final Context aContext) {
        return aContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each call returns a new Editor; changes made on it persist only when commit or apply is
     * called, so a setter that puts several keys on one editor writes them together in a single
     * commit.
     */
    private static SharedPreferences.Editor getEditor(final Context aContext) {
        return getSharedPreferences(aContext).edit();
    }

    /**
     * Removes every key in the file, including per-device and per-enum entries, pairing sets, the
     * first boot date and both version markers, so isNewAppVersion and isNewBuildVersion will
     * report a change on their next call.
     */
    public static void deleteAllData(final Context aContext) {
        Log.d(Log.Tag.OTHER, "CasioLibPrefs.deleteAllData()");
        // The privacy setting version survives a full clear
        final int privacySettingVersion = getPrivacySettingVersion(aContext);
        // The version is read before the clear because afterwards its key would be gone and getInt
        // would report -1. When it was never set, -1 is read here and written back, so the key
        // exists afterwards holding -1, which reads the same as absent.
        final SharedPreferences.Editor editor = getEditor(aContext);
        // commit() writes synchronously, so the clear has reached disk before the privacy version
        // is written back by the following separate commit.
        editor.clear().commit();
        setPrivacySettingVersion(aContext, privacySettingVersion);
    }

    // プライバシー設定
    public static int getPrivacySettingVersion(final Context aContext) {
        // Uses the -1 fallback of getInt, so -1 means no version has been recorded.
        return getInt(aContext, KEY_PRIVACY_SETTING_VERSION);
    }

    public static void setPrivacySettingVersion(final Context aContext, final int aVersion) {
        Log.d(Log.Tag.FILE, "setPrivacySettingVersion version=" + aVersion);
        putInt(aContext, KEY_PRIVACY_SETTING_VERSION, aVersion);
    }

    /**
     * Reads false when absent, so the question counts as unanswered until
     * setPrivacySettingAnswered(true) commits.
     */
    public static boolean isPrivacySettingAnswered(final Context aContext) {
        return getBoolean(aContext, KEY_PRIVACY_SETTING_ANSWERED, false);
    }

    public static void setPrivacySettingAnswered(final Context aContext, final boolean aAnswered) {
        Log.d(Log.Tag.FILE, "setPrivacySettingAnswered answered=" + aAnswered);
        putBoolean(aContext, KEY_PRIVACY_SETTING_ANSWERED, aAnswered);
    }

    /**
     * The default comes from the caller, so different call sites may disagree about an unset
     * value; once a value is stored it overrides every caller's default.
     */
    public static boolean isEnablePrivacySettingMandatory(final Context aContext,
                                                          final boolean aDefaultValue) {
        return getBoolean(aContext, KEY_PRIVACY_SETTING_MANDATORY, aDefaultValue);
    }

    public static void setEnablePrivacySettingMandatory(final Context aContext,
                                                        final boolean aEnable) {
        Log.d(Log.Tag.FILE, "setEnablePrivacySettingMandatory enable=" + aEnable);
        putBoolean(aContext, KEY_PRIVACY_SETTING_MANDATORY, aEnable);
    }

    /**
     * Both analytics option flags take their fallback from the caller, like the mandatory flag
     * above.
     */
    public static boolean isEnablePrivacySettingOptionGoogleAnalytics(final Context aContext,
                                                                      final boolean aDefaultValue) {
        return getBoolean(aContext, KEY_PRIVACY_SETTING_OPTION_GOOGLE_ANALYTICS, aDefaultValue);
    }

    public static void setEnablePrivacySettingOptionGoogleAnalytics(final Context aContext,
                                                                    final boolean aEnable) {
        Log.d(Log.Tag.FILE, "setEnablePrivacySettingOptionGoogleAnalytics enable=" + aEnable);
        putBoolean(aContext, KEY_PRIVACY_SETTING_OPTION_GOOGLE_ANALYTICS, aEnable);
    }

    public static boolean isEnablePrivacySettingOptionAdobeAnalytics(final Context aContext,
                                                                     final boolean aDefaultValue) {
        return getBoolean(aContext, KEY_PRIVACY_SETTING_OPTION_ADOBE_ANALYTICS, aDefaultValue);
    }

    public static void setEnablePrivacySettingOptionAdobeAnalytics(final Context aContext,
                                                                   final boolean aEnable) {
        Log.d(Log.Tag.FILE, "setEnablePrivacySettingOptionAdobeAnalytics enable=" + aEnable);
        putBoolean(aContext, KEY_PRIVACY_SETTING_OPTION_ADOBE_ANALYTICS, aEnable);
    }

    public static boolean isRestrictMultiConnection(final Context aContext) {
        // The fallback is re-read from the library singleton's config on every call, so changing
        // the config changes the result only while nothing is stored.
        return getBoolean(aContext, KEY_RESTRICT_MULTI_CONNECTION,
                CasioLib.getInstance().getConfig().mRestrictMultiConnection);
    }

    public static void setRestrictMultiConnection(final Context aContext, final boolean aRestrict) {
        Log.d(Log.Tag.FILE, "setRestrictMultiConnection restrict=" + aRestrict);
        putBoolean(aContext, KEY_RESTRICT_MULTI_CONNECTION, aRestrict);
    }

    /**
     * グローバルタイムサーバー同期を有効かどうかの設定値を取得する
     * @param aContext Context
     * @return {@code true}: 有効 / {@code false}: 無効
     */
    public static boolean isGlobalTimeSyncEnabled(final Context aContext) {
        final SharedPreferences pref = getSharedPreferences(aContext);
        // An absent key reads as enabled, so sync stays on until setGlobalTimeSyncEnabled(false)
        // is committed.
        return pref.getBoolean(KEY_GLOBAL_TIME_SYNC_ENABLED, true);
    }

    /**
     * グローバルタイムサーバー同期を有効かどうかの設定値を保存する
     * @param aContext Context
     * @param aEnabled {@code true}: 有効 / {@code false}: 無効
     */
    public static void setGlobalTimeSyncEnabled(final Context aContext, final boolean aEnabled) {
        Log.d(Log.Tag.FILE, "setGlobalTimeSyncEnabled enabled=" + aEnabled);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_GLOBAL_TIME_SYNC_ENABLED, aEnabled);
        editor.commit();
    }

    /**
     * グローバルタイムサーバー同期のテストを実行可能どうかの設定値を取得する
     * @param aContext Context
     * @return {@code true}: テスト実行可能 / {@code false}: テスト実行不可
     */
    public static boolean isGlobalTimeSyncTestEnabled(final Context aContext) {
        final SharedPreferences pref = getSharedPreferences(aContext);
        // An absent key reads as disabled, so tests stay off until explicitly enabled.
        return pref.getBoolean(KEY_GLOBAL_TIME_SYNC_TEST_ENABLED, false);
    }

    /**
     * グローバルタイムサーバー同期のテストを実行可能どうかの設定値を保存する
     * @param aContext Context
     * @param aEnabled {@code true}: テスト実行可能 / {@code false}: テスト実行不可
     */
    public static void setGlobalTimeSyncTestEnabled(final Context aContext, final boolean aEnabled) {
        Log.d(Log.Tag.FILE, "setGlobalTimeSyncTestEnabled enabled=" + aEnabled);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_GLOBAL_TIME_SYNC_TEST_ENABLED, aEnabled);
        editor.commit();
    }

    /**
     * アプリがインストールされた直後か、アップデート直後かを判定する。
     * なお、本メソッドが{@code true}を返すのは一回だけで、次に呼び出すと{@code false}を返す。
     * @param aContext Context
     * @return 新しいバージョンがインストールされた直後は {@code true}
     */
    public static boolean isNewAppVersion(final Context aContext) {
        final String version = CasioLibUtil.getApplicationVersionName(aContext);
        final SharedPreferences pref = getSharedPreferences(aContext);
        final String currentVer = pref.getString(KEY_APP_VERSION, null);
        // Any difference counts, not only a higher version: a first run, where the stored value is
        // null, and a downgrade both give true. Example: stored "1.2" and running "1.1" gives true
        // and "1.1" is stored.
        final boolean newer = !version.equals(currentVer);
        // Storing the new version right away is what makes the result true only once: the next
        // call finds equal strings and returns false.
        if (newer) {
            setAppVersion(aContext, version);
        }
        return newer;
    }

    /**
     * アプリのバージョン保存
     * @param aContext  Context
     * @param aVersion  バージョン(versionName)
     */
    private static void setAppVersion(final Context aContext, final String aVersion) {
        Log.d(Log.Tag.FILE, "setAppVersion version=" + aVersion);
        final SharedPreferences prefs = getSharedPreferences(aContext);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_APP_VERSION, aVersion);
        editor.commit();
    }

    /**
     * アプリがインストールされた直後かアップデート直後かを判定する。
     * なお、本メソッドが{@code true}を返すのは一回だけで、次に呼び出すと{@code false}を返す。
     * @param aContext Context
     * @return 新しいバージョンがインストールされた直後は {@code true}
     */
    public static boolean isNewBuildVersion(final Context aContext) {
        final int version = CasioLibUtil.getApplicationBuildNumber(aContext);
        final SharedPreferences pref = getSharedPreferences(aContext);
        final int currentVer = pref.getInt(KEY_BUILD_VERSION, 0);
        // Only a strictly higher build number counts. Example: nothing stored reads 0, so build 15
        // gives true and stores 15; a later call with 15 gives false; a downgrade to 14 gives
        // false and 15 stays stored; a build number of 0 or less on a first run gives false.
        final boolean newer = (version > currentVer);
        if (newer) {
            setBuildVersion(aContext, version);
        }
        return newer;
    }

    /**
     * Private so the stored build number changes only through isNewBuildVersion.
     */
    private static void setBuildVersion(final Context aContext, final int aVersion) {
        Log.d(Log.Tag.FILE, "setBuildVersion version=" + aVersion);
        final SharedPreferences prefs = getSharedPreferences(aContext);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_BUILD_VERSION, aVersion);
        editor.commit();
    }

    /**
     * Incoming Call Alertの通知機能設定
     * @param aContext Context
     * @return 通知機能設定値
     */
    public static boolean isEnabledIncomingCallAlertNotification(final Context aContext) {
        final SharedPreferences prefs = getSharedPreferences(aContext);
        // Reads true when absent, so call alerts are on until turned off.
        return prefs.getBoolean(KEY_INCOMING_CALL_ALERT_NOTIFICATION, true);
    }

    /**
     * Incoming Call Alertの通知機能設定
     * @param aContext Context
     * @param aEnabled 通知機能設定値
     */
    public static void setEnabledIncomingCallAlertNotification(final Context aContext,
                                                               final boolean aEnabled) {
        Log.d(Log.Tag.FILE, "setEnabledIncomingCallAlertNotification enabled=" + aEnabled);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_INCOMING_CALL_ALERT_NOTIFICATION, aEnabled);
        editor.commit();
    }

    /**
     * Calendar of the notification function setting
     * @param aContext Context
     * @return Notification function setting value
     */
    public static boolean isEnabledCalendarNotification(final Context aContext) {
        final SharedPreferences prefs = getSharedPreferences(aContext);
        // Reads false when absent, so calendar notifications stay off until enabled.
        return prefs.getBoolean(KEY_CALENDAR_NOTIFICATION, false);
    }

    /**
     * Calendar of the notification function setting
     * @param aContext Context
     * @param aEnabled Notification function setting value
     */
    public static void setEnabledCalendarNotification(final Context aContext,
                                                      final boolean aEnabled) {
        Log.d(Log.Tag.FILE, "setEnabledCalendarNotification enabled=" + aEnabled);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_CALENDAR_NOTIFICATION, aEnabled);
        editor.commit();
    }

    public static int getPhoneFinderVolume(final Context aContext) {
        // Returns -1 when nothing is stored; unlike getSynchronousBuzzerVolume no other value is
        // substituted, so callers must handle -1 themselves.
        return getInt(aContext, KEY_PHONE_FINDER_VOLUME);
    }

    public static void setPhoneFinderVolume(final Context aContext, final int aVolume) {
        Log.d(Log.Tag.FILE, "setPhoneFinderVolume volume=" + aVolume);
        putInt(aContext, KEY_PHONE_FINDER_VOLUME, aVolume);
    }

    public static String getPhoneFinderSoundName(final Context aContext) {
        // Null when nothing is stored or when null was written, since putString with null removes
        // the key.
        return getString(aContext, KEY_PHONE_FINDER_SOUND_NAME);
    }

    public static void setPhoneFinderSoundName(final Context aContext, final String aSound) {
        Log.d(Log.Tag.FILE, "setPhoneFinderSoundName sound=" + aSound);
        putString(aContext, KEY_PHONE_FINDER_SOUND_NAME, aSound);
    }

    /**
     * Incoming Mail Alertの通知機能設定
     * @param aContext Context
     * @return 通知機能設定値
     */
    public static boolean isEnabledIncomingMailAlertNotification(final Context aContext) {
        final SharedPreferences prefs = getSharedPreferences(aContext);
        // Reads true when absent, matching the call alert default.
        return prefs.getBoolean(KEY_INCOMING_MAIL_ALERT_NOTIFICATION, true);
    }

    /**
     * Incoming Mail Alertの通知機能設定
     * @param aContext Context
     * @param aEnabled 通知機能設定値
     */
    public static void setEnabledIncomingMailAlertNotification(final Context aContext,
                                                               final boolean aEnabled) {
        Log.d(Log.Tag.FILE, "setEnabledIncomingMailAlertNotification enabled=" + aEnabled);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_INCOMING_MAIL_ALERT_NOTIFICATION, aEnabled);
        editor.commit();
    }

    /**
     * 連絡先に登録の相手かどうかでメールをフィルタリングするか
     * @param aContext Context
     * @return {@code true}: フィルタリングする / {@code false}: フィルタリングしない
     */
    public static boolean isEnabledMailFilteringContacts(final Context aContext) {
        final SharedPreferences prefs = getSharedPreferences(aContext);
        // Reads false when absent, so mail is not filtered by contacts until enabled.
        return prefs.getBoolean(KEY_MAIL_FILTERING_CONTACTS, false);
    }

    /**
     * 連絡先に登録の相手かどうかでメールをフィルタリングするか
     * @param aContext Context
     * @param aEnabled {@code true}: フィルタリングする / {@code false}: フィルタリングしない
     */
    public static void setEnabledMailFilteringContacts(final Context aContext,
                                                       final boolean aEnabled) {
        Log.d(Log.Tag.FILE, "setEnabledMailFilteringContacts enabled=" + aEnabled);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_MAIL_FILTERING_CONTACTS, aEnabled);
        editor.commit();
    }

    /**
     * 通知機能のInterval取得
     * @param aContext Context
     * @param aKey   KEY
     * @return Intervalの設定値
     */
    public static int getInterval(final Context aContext, final String aKey) {
        final SharedPreferences prefs = getSharedPreferences(aContext);
        final Resources res = aContext.getResources();
        // The fallback is read from app resources on each call and used only when the key is
        // absent. Any key is accepted, so passing a key stored elsewhere as a non-int would make
        // getInt throw ClassCastException.
        final int interval = res.getInteger(R.integer.default_interval);
        return prefs.getInt(aKey, interval);
    }

    /**
     * 通知機能のInterval保存
     * @param aContext Context
     * @param aKey KEY
     * @param aInterval Intervalの設定値
     */
    public static void setInterval(final Context aContext, final String aKey, final int aInterval) {
        // Writes under whatever key the caller passes; no check is made that the key belongs to an
        // interval setting.
        Log.d(Log.Tag.FILE, "setInterval key=" + aKey + ", interval=" + aInterval);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(aKey, aInterval);
        editor.commit();
    }

    /**
     * Link Loss Alert の Alert Level(強さ)
     * @param aContext Context
     * @return Alert Level
     */
    public static BleConstants.AlertLevel getLinkLossAlertLevel(final Context aContext) {
        // Example: stored 2 gives HIGH_ALERT; stored 7 or the -1 reported for an absent key gives
        // DEFAULT_LINK_LOSS_ALERT.
        final int level = getInt(aContext, KEY_LINK_LOSS_ALERT);
        switch (level) {
            case 0:
                return BleConstants.AlertLevel.NO_ALERT;
            case 1:
                return BleConstants.AlertLevel.MILD_ALERT;
            case 2:
                return BleConstants.AlertLevel.HIGH_ALERT;
            default:
                return DEFAULT_LINK_LOSS_ALERT;
        }
    }

    /**
     * Link Loss Alert の Alert Level(強さ)
     * @param aContext Context
     * @param aLevel Alert Level
     */
    public static void setLinkLossAlertLevel(final Context aContext,
                                             final BleConstants.AlertLevel aLevel) {
        Log.d(Log.Tag.FILE, "setLinkLossAlertLevel level=" + aLevel);
        // The round trip with getLinkLossAlertLevel holds only when getValue() yields 0, 1 or 2
        // for the three levels; any other stored number reads back as the default level.
        putInt(aContext, KEY_LINK_LOSS_ALERT, aLevel.getValue());
    }

    /**
     * Public helper returning null when absent; the phone finder, stopwatch, synchronous buzzer
     * and usage area getters rely on it.
     */
    public static String getString(final Context aContext, final String aKey) {
        final SharedPreferences pref = getSharedPreferences(aContext);
        return pref.getString(aKey, null);
    }

    private static void putString(final Context aContext, final String aKey, final String aValue) {
        final SharedPreferences.Editor editor = getEditor(aContext);
        // Passing null as the value removes the key, so a null write makes the matching getter
        // report absent.
        editor.putString(aKey, aValue);
        editor.commit();
    }

    /**
     * Fixes -1 as the absent marker; the privacy version, link loss level, phone finder volume,
     * air data access time and buzzer volume getters all go through this overload.
     */
    private static int getInt(final Context aContext, final String aKey) {
        return getInt(aContext, aKey, -1);
    }

    /**
     * Overload for callers needing a different fallback, such as the CEP and LLE access-time
     * getters, which pass UTC_0400_MS.
     */
    private static int getInt(final Context aContext, final String aKey,
                              final int aDefaultValue) {
        final SharedPreferences pref = getSharedPreferences(aContext);
        return pref.getInt(aKey, aDefaultValue);
    }

    private static void putInt(final Context aContext, final String aKey, final int aValue) {
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(aKey, aValue);
        // commit() blocks the calling thread until the write is done; its boolean success result
        // is ignored here and in every other setter.
        editor.commit();
    }

    private static boolean getBoolean(final Context aContext, final String aKey,
                                      final boolean aDefaultValue) {
        // Shared boolean reader; the caller chooses the fallback returned when the key is absent.
        final SharedPreferences pref = getSharedPreferences(aContext);
        return pref.getBoolean(aKey, aDefaultValue);
    }

    private static void putBoolean(final Context aContext, final String aKey,
                                   final boolean aValue) {
        final SharedPreferences.Editor editor = getEditor(aContext);
        // Like putInt, this writes synchronously and discards the commit result.
        editor.putBoolean(aKey, aValue);
        editor.commit();
    }

    public static String getAppControlName(final Context aContext) {
        final SharedPreferences pref = getSharedPreferences(aContext);
        // Null until setAppControlName stores a value.
        return pref.getString(KEY_APP_CONTROL_NAME, null);
    }

    public static void setAppControlName(final Context aContext, final String aName) {
        Log.d(Log.Tag.FILE, "setAppControlName name=" + aName);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putString(KEY_APP_CONTROL_NAME, aName);
        editor.commit();
    }

    /**
     * 標準テキストメッセージ：アプリケーションの名称
     * @param aContext Context
     * @return アプリケーションの名称
     */
    public static String getNameOfApplication(final Context aContext) {
        final SharedPreferences pref = getSharedPreferences(aContext);
        final String name = pref.getString(KEY_NAME_OF_APPLICATION, null);
        // Only an absent or null value triggers the fallback, so a stored empty string is returned
        // as empty. The resource id is taken from the library singleton's config on each call.
        if (name == null) {
            return aContext.getString(CasioLib.getInstance().getConfig().mNameOfApplicationResId);
        }
        return name;
    }

    /**
     * 標準テキストメッセージ：アプリケーションの名称
     * @param aContext Context
     * @param aName アプリケーションの名称
     */
    public static void setNameOfApplication(final Context aContext, final String aName) {
        Log.d(Log.Tag.FILE, "setNameOfApplication name=" + aName);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putString(KEY_NAME_OF_APPLICATION, aName);
        editor.commit();
    }

    /**
     * 設定されたID取得
     */
    public static String getAppInfoAppId(final Context aContext) {
        final SharedPreferences pref = getSharedPreferences(aContext);
        final String value = pref.getString(KEY_APP_INFO_APP_ID, null);
        // Every read is logged along with the value, unlike most getters here.
        Log.d(Log.Tag.FILE, "getAppInfoAppId value=" + value);
        return value;
    }

    /**
     * 設定されたID保存
     * @param aValue ID
     */
    public static void setAppInfoAppId(final Context aContext, final String aValue) {
        Log.d(Log.Tag.FILE, "setAppInfoAppId value=" + aValue);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putString(KEY_APP_INFO_APP_ID, aValue);
        editor.commit();
    }

    public static String getStopwatchUnit(final Context aContext) {
        // Null when unset; the unit string is stored as given, without validation.
        return getString(aContext, KEY_STOPWATCH_UNIT);
    }

    public static void setStopwatchUnit(final Context aContext, final String aUnit) {
        Log.d(Log.Tag.FILE, "setStopwatchUnit unit=" + aUnit);
        putString(aContext, KEY_STOPWATCH_UNIT, aUnit);
    }

    // AirData
    public static boolean isAirDataAutoDownloadEnabled(final Context aContext) {
        // The fallback comes from the library singleton's config and is used only while no value
        // is stored.
        return getSharedPreferences(aContext).getBoolean(KEY_AIR_DATA_AUTO_DOWNLOAD_ENABLED,
                CasioLib.getInstance().getConfig().mEnableAutoAirDataDownloadDefault);
    }

    public static void setAirDataAutoDownloadEnabled(final Context aContext, final boolean aEnabled) {
        Log.d(Log.Tag.FILE, "setAirDataAutoDownloadEnabled enabled=" + aEnabled);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_AIR_DATA_AUTO_DOWNLOAD_ENABLED, aEnabled);
        editor.commit();
    }

    public static int getAirDataServerAccessTime(final Context aContext) {
        // Reads -1 when unset; unlike the CEP and LLE access-time getters, no range check is
        // applied.
        return getInt(aContext, KEY_AIR_DATA_SERVER_ACCESS_TIME);
    }

    public static void setAirDataServerAccessTime(final Context aContext, final int aTime) {
        Log.d(Log.Tag.FILE, "setAirDataServerAccessTime time=" + aTime);
        putInt(aContext, KEY_AIR_DATA_SERVER_ACCESS_TIME, aTime);
    }

    public static long getAirDataServerLastAccessTime(final Context aContext) {
        final SharedPreferences pref = getSharedPreferences(aContext);
        // -1 marks that no access has been recorded.
        return pref.getLong(KEY_AIR_DATA_SERVER_LAST_ACCESS_TIME, -1L);
    }

    public static void setAirDataServerLastAccessTime(final Context aContext, final long aTime) {
        Log.d(Log.Tag.FILE, "setAirDataServerLastAccessTime time=" + aTime);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putLong(KEY_AIR_DATA_SERVER_LAST_ACCESS_TIME, aTime);
        editor.commit();
    }

    public static int getAirDataServerAccessFailedCount(final Context aContext) {
        final SharedPreferences pref = getSharedPreferences(aContext);
        // Zero when absent, so a counter never written reads as no failures.
        return pref.getInt(KEY_AIR_DATA_SERVER_ACCESS_FAILED_COUNT, 0);
    }

    public static void setAirDataServerAccessFailedCount(final Context aContext, final int aCount) {
        Log.d(Log.Tag.FILE, "setAirDataServerAccessFailedCount count=" + aCount);
        putInt(aContext, KEY_AIR_DATA_SERVER_ACCESS_FAILED_COUNT, aCount);
    }

    public static long getAirDataServerNextAccessTime(final Context aContext) {
        final SharedPreferences pref = getSharedPreferences(aContext);
        // -1 marks that no next access has been scheduled.
        return pref.getLong(KEY_AIR_DATA_SERVER_NEXT_ACCESS_TIME, -1L);
    }

    public static void setAirDataServerNextAccessTime(final Context aContext, final long aTime) {
        Log.d(Log.Tag.FILE, "setAirDataServerNextAccessTime time=" + aTime);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putLong(KEY_AIR_DATA_SERVER_NEXT_ACCESS_TIME, aTime);
        editor.commit();
    }


    public static boolean isUseAirDataAWSServer(final Context aContext) {
        // The fallback for this server-selection flag comes from the library singleton's config.
        return getSharedPreferences(aContext).getBoolean(KEY_AIR_DATA_USE_AWS,
                CasioLib.getInstance().getConfig().mUseAirDataServerDefaultAWS);
    }
    public static void setUseAirDataAWSServer(final Context aContext, final boolean aUse) {
        Log.d(Log.Tag.FILE, "setUseAirDataAWSServer use=" + aUse);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_AIR_DATA_USE_AWS, aUse);
        editor.commit();
    }

    public static boolean isUseAirDataTestServer(final Context aContext) {
        // The config switch gates the stored value: while it is off this returns false whatever
        // was stored. The setter still writes, so a stored choice takes effect again once the
        // config enables test servers.
        if (CasioLib.getInstance().getConfig().mEnableTestAirDataServer) {
            return getSharedPreferences(aContext).getBoolean(KEY_AIR_DATA_USE_TEST_SERVER,
                    CasioLib.getInstance().getConfig().mUseTestAirDataServerDefault);
        } else {
            return false;
        }
    }

    public static void setUseAirDataTestServer(final Context aContext, final boolean aUse) {
        Log.d(Log.Tag.FILE, "setUseAirDataTestServer use=" + aUse);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_AIR_DATA_USE_TEST_SERVER, aUse);
        editor.commit();
    }

    /**
     * The key is the base name, the target's enum name and the app state's, joined by
     * underscores. Example: STM in the foreground gives
     * "air_data_write_convoy_data_interval_STM_Foreground".
     */
    private static String getAirDataWriteConvoyDataIntervalKey(final AirDataIntervalTarget aTarget, final AirDataIntervalAppState aState) {
        return String.join("_", KEY_AIR_DATA_WRITE_CONVOY_DATA_INTERVAL, aTarget.toString(), aState.toString());
    }

    public static int getAirDataWriteConvoyDataInterval(final Context aContext, final AirDataIntervalTarget aTarget, final AirDataIntervalAppState aState) {
        final int defaultInterval;
        // Example: STM with no stored key gives 130, while General or SOTB give 20. Foreground and
        // Background share the same fallback for a given target.
        if (aTarget == AirDataIntervalTarget.STM) {
            defaultInterval = AIR_DATA_WRITE_CONVOY_DATA_INTERVAL_DEFAULT_STM;
        } else {
            defaultInterval = AIR_DATA_WRITE_CONVOY_DATA_INTERVAL_DEFAULT_GENERAL;
        }
        // Reads the key for this exact target-and-state pair, so General Foreground and General
        // Background are separate stored values.
        return getSharedPreferences(aContext).getInt(getAirDataWriteConvoyDataIntervalKey(aTarget, aState), defaultInterval);
    }

    public static void setAirDataWriteConvoyDataInterval(final Context aContext, final AirDataIntervalTarget aTarget, final AirDataIntervalAppState aState, final int aInterval) {
        Log.d(Log.Tag.FILE, "setAirDataWriteConvoyDataInterval aTarget=" + aTarget + ", aState=" + aState + ", interval=" + aInterval);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(getAirDataWriteConvoyDataIntervalKey(aTarget, aState), aInterval);
        editor.commit();
    }

    /**
     * Same key pattern as the convoy interval. Example: General in the background gives
     * "air_data_sleep_after_crc_interval_General_Background".
     */
    private static String getAirDataSleepAfterCrcIntervalKey(final AirDataIntervalTarget aTarget, final AirDataIntervalAppState aState) {
        return String.join("_", KEY_AIR_DATA_SLEEP_AFTER_CRC_INTERVAL, aTarget.toString(), aState.toString());
    }

    public static int getAirDataSleepAfterCrcInterval(final Context aContext, final AirDataIntervalTarget aTarget, final AirDataIntervalAppState aState) {
        // Reads 0 when absent for every target and state, unlike the convoy interval's per-target
        // fallbacks.
        return getSharedPreferences(aContext).getInt(getAirDataSleepAfterCrcIntervalKey(aTarget, aState), 0);
    }

    public static void setAirDataSleepAfterCrcInterval(final Context aContext, final AirDataIntervalTarget aTarget, final AirDataIntervalAppState aState, final int aInterval) {
        Log.d(Log.Tag.FILE, "setAirDataSleepAfterCrcInterval aTarget=" + aTarget + ", aState=" + aState + ", interval=" + aInterval);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(getAirDataSleepAfterCrcIntervalKey(aTarget, aState), aInterval);
        editor.commit();
    }

    /**
     * Example: STM gives "air_data_use_same_interval_as_general_STM". The enum constant name
     * becomes part of the key.
     */
    private static String getAirDataUseSameIntervalAsGeneralKey(final AirDataIntervalTarget aTarget) {
        return String.join("_", KEY_AIR_DATA_USE_SAME_INTERVAL_AS_GENERAL, aTarget.toString());
    }

    public static boolean isAirDataUseSameIntervalAsGeneral(final Context aContext, final AirDataIntervalTarget aTarget) {
        // Reads false when absent, so each target uses its own intervals until this is set.
        return getSharedPreferences(aContext).getBoolean(getAirDataUseSameIntervalAsGeneralKey(aTarget), false);
    }

    public static void setAirDataUseSameIntervalAsGeneral(final Context aContext, final AirDataIntervalTarget aTarget, final boolean aValue) {
        Log.d(Log.Tag.FILE, "setAirDataUseSameIntervalAsGeneral aTarget=" + aTarget + ", aValue=" + aValue);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(getAirDataUseSameIntervalAsGeneralKey(aTarget), aValue);
        editor.commit();
    }

    /**
     * This overload writes the device-specific key; the overload without a device type writes a
     * separate shared key, and neither getter falls back to the other.
     */
    public static void setAirDataFakeVersion(final Context aContext,
                                             final CasioLibUtil.DeviceType aDeviceType, final AirData.FakeType aFakeAirData,
                                             final int aVersion) {
        Log.d(Log.Tag.FILE, "setAirDataFakeVersion "
                + "deviceType=" + aDeviceType + " fakeAirData=" + aFakeAirData + " version=" + aVersion);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(getAirDataFakeVersionKey(aDeviceType, aFakeAirData), aVersion);
        editor.commit();
    }
    public static void setAirDataFakeVersion(final Context aContext,
                                             final AirData.FakeType aFakeAirData,
                                             final int aVersion) {
        Log.d(Log.Tag.FILE, "setAirDataFakeVersion "
                + "fakeAirData=" + aFakeAirData + " version=" + aVersion);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(getAirDataFakeVersionKey(aFakeAirData), aVersion);
        editor.commit();
    }
    /**
     * Returns -1 when the device-specific key is absent.
     */
    public static int getAirDataFakeVersion(final Context aContext,
                                            final CasioLibUtil.DeviceType aDeviceType, final AirData.FakeType aFakeAirData) {
        return getSharedPreferences(aContext).getInt(getAirDataFakeVersionKey(aDeviceType, aFakeAirData), -1);
    }
    /**
     * Reads the shared key without device type, also -1 when absent.
     */
    public static int getAirDataFakeVersion(final Context aContext,
                                            final AirData.FakeType aFakeAirData) {
        return getSharedPreferences(aContext).getInt(getAirDataFakeVersionKey(aFakeAirData), -1);
    }
    /**
     * Removes the key so getAirDataFakeVersion reports -1 again; the shared key and other devices'
     * keys are untouched.
     */
    public static void resetAirDataFakeVersion(final Context aContext,
                                               final CasioLibUtil.DeviceType aDeviceType, final AirData.FakeType aFakeAirData) {
        Log.d(Log.Tag.FILE, "setAirDataFakeVersion "
                + "deviceType=" + aDeviceType + " fakeAirData=" + aFakeAirData);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.remove(getAirDataFakeVersionKey(aDeviceType, aFakeAirData));
        editor.commit();
    }
    public static void resetAirDataFakeVersion(final Context aContext,
                                               final AirData.FakeType aFakeAirData) {
        Log.d(Log.Tag.FILE, "setAirDataFakeVersion "
                + "fakeAirData=" + aFakeAirData);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.remove(getAirDataFakeVersionKey(aFakeAirData));
        editor.commit();
    }
    /**
     * Order is fake type then device type: "air_data_fake_version_" + fake name + "_" + device
     * name. Reordering these parts would orphan stored values.
     */
    private static String getAirDataFakeVersionKey(final CasioLibUtil.DeviceType aDeviceType, final AirData.FakeType aFakeAirData) {
        return KEY_AIR_DATA_FAKE_VERSION + "_" + aFakeAirData + "_" + aDeviceType;
    }
    /**
     * This key is a string prefix of the device-specific ones, yet it is a distinct key, so
     * removing either leaves the other in place.
     */
    private static String getAirDataFakeVersionKey(final AirData.FakeType aFakeAirData) {
        return KEY_AIR_DATA_FAKE_VERSION + "_" + aFakeAirData;
    }

    // CEPDataServer
    public static boolean isCEPDataAutoDownloadEnabled(final Context aContext) {
        // Reads true when absent, so CEP data downloads automatically until disabled.
        return getSharedPreferences(aContext).getBoolean(KEY_CEP_DATA_AUTO_DOWNLOAD_ENABLED, true);
    }

    public static void setCEPDataAutoDownloadEnabled(final Context aContext, final boolean aEnabled) {
        Log.d(Log.Tag.FILE, "setCEPDataAutoDownloadEnabled enabled=" + aEnabled);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_CEP_DATA_AUTO_DOWNLOAD_ENABLED, aEnabled);
        editor.commit();
    }

    public static int getCEPDataServerAccessTime(final Context aContext) {
        final int accessTime = getInt(aContext, KEY_CEP_DATA_SERVER_ACCESS_TIME, UTC_0400_MS);
        // Example: a stored 7,200,000 is within 3,600,000 to 14,400,000 and returned as is; a
        // stored 18,000,000 is outside and 14,400,000 is returned; with nothing stored the
        // fallback 14,400,000 is returned.
        if (accessTime >= UTC_0100_MS && UTC_0400_MS >= accessTime) {
            return accessTime;
        } else {
            return UTC_0400_MS;
        }
    }

    /**
     * Stores the value unclamped; any out-of-range value stays on disk but is replaced by
     * UTC_0400_MS on every read.
     */
    public static void setCEPDataServerAccessTime(final Context aContext, final int aTime) {
        Log.d(Log.Tag.FILE, "setCEPDataServerAccessTime time=" + CasioLibUtil.msecToHHMMSSmsString(aTime));
        putInt(aContext, KEY_CEP_DATA_SERVER_ACCESS_TIME, aTime);
    }

    public static long getCEPDataServerLastAccessTime(final Context aContext) {
        // -1 marks that no CEP server access has been recorded.
        final SharedPreferences pref = getSharedPreferences(aContext);
        return pref.getLong(KEY_CEP_DATA_SERVER_LAST_ACCESS_TIME, -1L);
    }

    public static void setCEPDataServerLastAccessTime(final Context aContext, final long aTime) {
        Log.d(Log.Tag.FILE, "setCEPDataServerLastAccessTime time=" + aTime);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putLong(KEY_CEP_DATA_SERVER_LAST_ACCESS_TIME, aTime);
        editor.commit();
    }

    public static long getCEPDataExpirationTime(final Context aContext) {
        // -1 means no expiration time has been stored.
        final SharedPreferences pref = getSharedPreferences(aContext);
        return pref.getLong(KEY_CEP_DATA_EXPIRATION_TIME, -1L);
    }

    public static void setCEPDataExpirationTime(final Context aContext, final long aTime) {
        Log.d(Log.Tag.FILE, "setCEPDataExpirationTime time=" + aTime);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putLong(KEY_CEP_DATA_EXPIRATION_TIME, aTime);
        editor.commit();
    }

    public static boolean isLLEDataAutoDownloadEnabled(final Context aContext) {
        // Reads true when absent, like the CEP auto download flag.
        return getSharedPreferences(aContext).getBoolean(KEY_LLE_DATA_AUTO_DOWNLOAD_ENABLED, true);
    }

    public static void setLLEDataAutoDownloadEnabled(final Context aContext, final boolean aEnabled) {
        Log.d(Log.Tag.FILE, "setLLEDataAutoDownloadEnabled enabled=" + aEnabled);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_LLE_DATA_AUTO_DOWNLOAD_ENABLED, aEnabled);
        editor.commit();
    }

    public static int getLLEDataServerAccessTime(final Context aContext) {
        final int accessTime = getInt(aContext, KEY_LLE_DATA_SERVER_ACCESS_TIME, UTC_0400_MS);
        // Same clamp as the CEP access time: only values from 3,600,000 to 14,400,000 inclusive
        // pass, anything else reads as 14,400,000.
        if (accessTime >= UTC_0100_MS && UTC_0400_MS >= accessTime) {
            return accessTime;
        } else {
            return UTC_0400_MS;
        }
    }

    public static void setLLEDataServerAccessTime(final Context aContext, final int aTime) {
        // Stores the value unclamped; the log line renders it through
        // CasioLibUtil.msecToHHMMSSmsString.
        Log.d(Log.Tag.FILE, "setLLEDataServerAccessTime time=" + CasioLibUtil.msecToHHMMSSmsString(aTime));
        putInt(aContext, KEY_LLE_DATA_SERVER_ACCESS_TIME, aTime);
    }

    public static long getLLEDataServerLastAccessTime(final Context aContext) {
        final SharedPreferences pref = getSharedPreferences(aContext);
        // -1 means no LLE server access has been recorded.
        return pref.getLong(KEY_LLE_DATA_SERVER_LAST_ACCESS_TIME, -1L);
    }

    public static void setLLEDataServerLastAccessTime(final Context aContext, final long aTime) {
        Log.d(Log.Tag.FILE, "setLLEDataServerLastAccessTime time=" + aTime);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putLong(KEY_LLE_DATA_SERVER_LAST_ACCESS_TIME, aTime);
        editor.commit();
    }

    public static long getLLEDataExpirationTime(final Context aContext) {
        final SharedPreferences pref = getSharedPreferences(aContext);
        // -1 means no LLE expiration time has been stored.
        return pref.getLong(KEY_LLE_DATA_EXPIRATION_TIME, -1L);
    }

    public static void setLLEDataExpirationTime(final Context aContext, final long aTime) {
        Log.d(Log.Tag.FILE, "setLLEDataExpirationTime time=" + aTime);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putLong(KEY_LLE_DATA_EXPIRATION_TIME, aTime);
        editor.commit();
    }

    public static String getLLEDataTransferTime(final Context aContext, final String aDeviceAddress) {
        final SharedPreferences pref = getSharedPreferences(aContext);
        // Returns an empty string rather than null when no time is stored for this device, unlike
        // getString.
        return pref.getString(KEY_LLE_DATA_TRANSFER_TIME_PREFIX + aDeviceAddress, "");
    }

    public static void setLLEDataTransferTime(final Context aContext, final String aDeviceAddress, final String aTime) {
        Log.d(Log.Tag.FILE, "setLLEDataTransmitTime aDeviceAddress=" + aDeviceAddress + ", aTime=" + aTime);
        final SharedPreferences.Editor editor = getEditor(aContext);
        // One entry per device address, appended directly to the prefix; stale addresses stay in
        // the file until deleteAllData clears it.
        editor.putString(KEY_LLE_DATA_TRANSFER_TIME_PREFIX + aDeviceAddress, aTime);
        editor.commit();
    }

    public static long getLifelogLastEndTransactionTime(final Context aContext, final String aDeviceAddress) {
        final SharedPreferences pref = getSharedPreferences(aContext);
        // Zero when nothing is recorded for this device address.
        return pref.getLong(KEY_LIFELOG_LAST_END_TRANSACTION_TIME_PREFIX + aDeviceAddress, 0);
    }

    public static void setLifelogLastEndTransactionTime(final Context aContext, final String aDeviceAddress, final long aTime) {
        Log.d(Log.Tag.FILE, "setLocationAndHeightUseAutoCorrectAltitude aDeviceAddress=" + aDeviceAddress + ", aTime=" + aTime);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putLong(KEY_LIFELOG_LAST_END_TRANSACTION_TIME_PREFIX + aDeviceAddress, aTime);
        editor.commit();
    }

    public static boolean isUseAutoConnect(final Context aContext) {
        // Reads false when absent; resetBluetoothApiSettings restores this default by removing the
        // key.
        return getSharedPreferences(aContext).getBoolean(KEY_USE_AUTO_CONNECT, false);
    }

    public static void setUseAutoConnect(final Context aContext, final boolean aUse) {
        Log.d(Log.Tag.FILE, "setUseAutoConnect use=" + aUse);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_USE_AUTO_CONNECT, aUse);
        editor.commit();
    }

    public static int getScanMode(final Context aContext) {
        // 0 when absent, which is also what resetBluetoothApiSettings brings back.
        return getSharedPreferences(aContext).getInt(KEY_SCAN_MODE, 0);
    }

    public static void setScanMode(final Context aContext, final int aMode) {
        Log.d(Log.Tag.FILE, "setScanMode mode=" + aMode);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_SCAN_MODE, aMode);
        editor.commit();
    }

    public static boolean isEnableAutoUpdateConnectMode(final Context aContext) {
        // The fallback is recomputed by a CasioLibUtil check on each call and applies only while
        // nothing is stored.
        final boolean defaultValue = CasioLibUtil.isNeedCorrectQualcommBT5_0();
        return getSharedPreferences(aContext).getBoolean(KEY_ENABLE_AUTO_UPDATE_CONNECT_MODE, defaultValue);
    }

    public static void setEnableAutoUpdateConnectMode(final Context aContext, final boolean aEnable) {
        Log.d(Log.Tag.FILE, "setEnableAutoUpdateConnectMode enable=" + aEnable);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_ENABLE_AUTO_UPDATE_CONNECT_MODE, aEnable);
        editor.commit();
    }

    public static boolean isEnableAutoUpdateScanMode(final Context aContext) {
        // Reads true when absent.
        return getSharedPreferences(aContext).getBoolean(KEY_ENABLE_AUTO_UPDATE_SCAN_MODE, true);
    }

    public static void setEnableAutoUpdateScanMode(final Context aContext, final boolean aEnable) {
        Log.d(Log.Tag.FILE, "setEnableAutoUpdateScanMode enable=" + aEnable);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_ENABLE_AUTO_UPDATE_SCAN_MODE, aEnable);
        editor.commit();
    }

    // Bluetooth API Setting
    public static void resetBluetoothApiSettings(final Context aContext) {
        Log.d(Log.Tag.FILE, "resetBluetoothApiSettings");
        // Removes the four keys in one commit, so afterwards auto-connect reads false, scan mode
        // 0, auto-update connect mode the CasioLibUtil default and auto-update scan mode true.
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.remove(KEY_USE_AUTO_CONNECT);
        editor.remove(KEY_SCAN_MODE);
        editor.remove(KEY_ENABLE_AUTO_UPDATE_CONNECT_MODE);
        editor.remove(KEY_ENABLE_AUTO_UPDATE_SCAN_MODE);
        editor.commit();
    }

    // Coordinates are stored as raw double bits; Long.MIN_VALUE means not set
    public static Location getLocationForHTLocationAndRadioInformation(final Context aContext) {
        final SharedPreferences pref = getSharedPreferences(aContext);
        final long latitudeBits = pref.getLong(KEY_LATITUDE_FOR_HT_LOCATION_AND_RADIO_INFORMATION, Long.MIN_VALUE);
        final long longitudeBits = pref.getLong(KEY_LONGITUDE_FOR_HT_LOCATION_AND_RADIO_INFORMATION, Long.MIN_VALUE);
        // Both coordinates must be present; if only one was ever written, null is returned.
        if (latitudeBits != Long.MIN_VALUE && longitudeBits != Long.MIN_VALUE) {
            // Built with an empty provider name and only latitude and longitude filled in; time,
            // accuracy and altitude keep Location's defaults, and the timestamp stored alongside
            // must be read separately.
            final Location location = new Location("");
            location.setLatitude(Double.longBitsToDouble(latitudeBits));
            location.setLongitude(Double.longBitsToDouble(longitudeBits));
            return location;
        } else {
            return null;
        }
    }
    public static void setLocationForHTLocationAndRadioInformation(final Context aContext, final Location aLocation) {
        Log.d(Log.Tag.FILE, "setLocationForHTLocationAndRadioInformation location=" + aLocation);
        final SharedPreferences.Editor editor = getEditor(aContext);
        // SharedPreferences has no double type, so each coordinate is stored as the long holding
        // its raw bits, which Double.longBitsToDouble turns back into the same double. aLocation
        // must be non-null since its getters are called directly.
        editor.putLong(KEY_LATITUDE_FOR_HT_LOCATION_AND_RADIO_INFORMATION, Double.doubleToRawLongBits(aLocation.getLatitude()));
        editor.putLong(KEY_LONGITUDE_FOR_HT_LOCATION_AND_RADIO_INFORMATION, Double.doubleToRawLongBits(aLocation.getLongitude()));
        editor.commit();
    }

    public static long getTimestampForHTLocationAndRadioInformation(final Context aContext) {
        final SharedPreferences pref = getSharedPreferences(aContext);
        // Zero when no timestamp has been stored.
        return pref.getLong(KEY_TIMESTAMP_FOR_HT_LOCATION_AND_RADIO_INFORMATION, 0);
    }

    public static void setTimestampForHTLocationAndRadioInformation(final Context aContext, final long aTime) {
        Log.d(Log.Tag.FILE, "setTimestampForHTLocationAndRadioInformation time=" + aTime);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putLong(KEY_TIMESTAMP_FOR_HT_LOCATION_AND_RADIO_INFORMATION, aTime);
        editor.commit();
    }

    public static boolean isWatchDataLogAutoTransmitEnabled(final Context aContext) {
        // Reads false when absent, so watch data logs are not sent automatically until enabled.
        final SharedPreferences pref = getSharedPreferences(aContext);
        return pref.getBoolean(KEY_WATCH_DATA_LOG_AUTO_TRANSMIT_ENABLED, false);
    }

    public static void setWatchDataLogAutoTransmitEnabled(final Context aContext, final boolean aEnabled) {
        Log.d(Log.Tag.FILE, "setWatchDataLogAutoTransmitEnabled enabled=" + aEnabled);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_WATCH_DATA_LOG_AUTO_TRANSMIT_ENABLED, aEnabled);
        editor.commit();
    }

    public static boolean isUseTestLocationForHTCity(final Context aContext) {
        // Reads false when absent; the test coordinates below are used only by callers that check
        // this flag.
        return getSharedPreferences(aContext).getBoolean(KEY_USE_TEST_LOCATION_FOR_HT_CITY, false);
    }
    public static void setUseTestLocationForHTCity(final Context aContext, final boolean aUse) {
        Log.d(Log.Tag.FILE, "isUseTestLocationForHTCity use=" + aUse);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_USE_TEST_LOCATION_FOR_HT_CITY, aUse);
        editor.commit();
    }

    public static double getTestLatitudeForHTCity(final Context aContext) {
        final SharedPreferences pref = getSharedPreferences(aContext);
        // Zero bits decode to 0.0, so an unset test latitude reads as 0.0.
        return Double.longBitsToDouble(pref.getLong(KEY_TEST_LATITUDE_FOR_HT_CITY, 0));
    }
    public static void setTestLatitudeForHTCity(final Context aContext, final double aLatitude) {
        Log.d(Log.Tag.FILE, "setTestLatitudeForHTCity latitude=" + aLatitude);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putLong(KEY_TEST_LATITUDE_FOR_HT_CITY, Double.doubleToRawLongBits(aLatitude));
        editor.commit();
    }

    public static double getTestLongitudeForHTCity(final Context aContext) {
        final SharedPreferences pref = getSharedPreferences(aContext);
        // As with the latitude, an unset longitude reads as 0.0.
        return Double.longBitsToDouble(pref.getLong(KEY_TEST_LONGITUDE_FOR_HT_CITY, 0));
    }
    public static void setTestLongitudeForHTCity(final Context aContext, final double aLongitude) {
        Log.d(Log.Tag.FILE, "setTestLongitudeForHTCity longitude=" + aLongitude);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putLong(KEY_TEST_LONGITUDE_FOR_HT_CITY, Double.doubleToRawLongBits(aLongitude));
        editor.commit();
    }

    public static boolean isUseTestCountryCode(final Context aContext) {
        // Reads false when absent, so the test country code is off by default.
        return getSharedPreferences(aContext).getBoolean(KEY_USE_TEST_COUNTRY_CODE, false);
    }

    public static void setUseTestCountryCode(final Context aContext, final boolean aUse) {
        Log.d(Log.Tag.FILE, "setUseTestCountryCode use=" + aUse);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_USE_TEST_COUNTRY_CODE, aUse);
        editor.commit();
    }

    public static CountryJudgmentServer.CountryType getTestCountryCode(final Context aContext) {
        final SharedPreferences pref = getSharedPreferences(aContext);
        // When the key is absent, null is passed to getCountryTypeFromCountryCode along with
        // UNKNOWN as its fallback argument.
        return CountryJudgmentServer.CountryType.getCountryTypeFromCountryCode(pref.getString(KEY_TEST_COUNTRY_CODE, null), CountryJudgmentServer.CountryType.UNKNOWN);
    }

    public static void setTestCountryCode(final Context aContext, final CountryJudgmentServer.CountryType aCountryCode) {
        // aCountryCode must be non-null because its getCountryCode() is called for both the log
        // and the stored value.
        Log.d(Log.Tag.FILE, "setTestCountryCode code=" + aCountryCode.getCountryCode());
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putString(KEY_TEST_COUNTRY_CODE, aCountryCode.getCountryCode());
        editor.commit();
    }

    private static String getKey(final String aPrefix, final WatchDataManager.WatchDataType aWatchDataType) {
        // Joins prefix and WatchDataType value with a dot; since both prefixes end in an
        // underscore, keys look like "received_watch_data_no_." followed by the value.
        return aPrefix + "." + aWatchDataType.getValue();
    }

    public static boolean isWatchDataTransmitDebugMode(final Context aContext, final WatchDataManager.WatchDataType aWatchDataType) {
        final String key = getKey(KEY_WATCH_DATA_TRANSMIT_DEBUG_MODE_PREFIX, aWatchDataType);
        final SharedPreferences pref = getSharedPreferences(aContext);
        // Reads true when absent, so debug mode is on for a data type until it is turned off.
        return pref.getBoolean(key, true);
    }

    public static void setWatchDataTransmitDebugMode(final Context aContext, final WatchDataManager.WatchDataType aWatchDataType, final boolean aDebug) {
        Log.d(Log.Tag.FILE, "setWatchDataTransmitDebugMode watchDataType=" + aWatchDataType + ", debug=" + aDebug);
        final String key = getKey(KEY_WATCH_DATA_TRANSMIT_DEBUG_MODE_PREFIX, aWatchDataType);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(key, aDebug);
        editor.commit();
    }

    public static long getReceivedWatchDataNo(final Context aContext, final WatchDataManager.WatchDataType aWatchDataType) {
        final String key = getKey(KEY_RECEIVED_WATCH_DATA_NO_PREFIX, aWatchDataType);
        final SharedPreferences pref = getSharedPreferences(aContext);
        // Zero when no number was recorded for this data type.
        return pref.getLong(key, 0);
    }

    public static void setReceivedWatchDataNo(final Context aContext, final WatchDataManager.WatchDataType aWatchDataType, final long aDataNo) {
        Log.d(Log.Tag.FILE, "setReceivedWatchDataNo watchDataType=" + aWatchDataType + ", dataNo=" + aDataNo);
        final String key = getKey(KEY_RECEIVED_WATCH_DATA_NO_PREFIX, aWatchDataType);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putLong(key, aDataNo);
        editor.commit();
    }

    public static long getLocationAndHeightMinimumTime(final Context aContext) {
        // Defaults in this group: minimum time and time filter 5000, minimum distance 5,
        // horizontal filter 50, vertical filter 30, timeout 10000, and altitude-required,
        // cost-allowed and Kalman flags all true.
        return getSharedPreferences(aContext).getLong(KEY_LOCATION_AND_HEIGHT_MINIMUM_TIME, 5000L);
    }

    public static void setLocationAndHeightMinimumTime(final Context aContext, final long aTime) {
        Log.d(Log.Tag.FILE, "setLocationAndHeightMinimumTime time=" + aTime);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putLong(KEY_LOCATION_AND_HEIGHT_MINIMUM_TIME, aTime);
        editor.commit();
    }

    public static int getLocationAndHeightMinimumDistance(final Context aContext) {
        return getSharedPreferences(aContext).getInt(KEY_LOCATION_AND_HEIGHT_MINIMUM_DISTANCE, 5);
    }

    public static void setLocationAndHeightMinimumDistance(final Context aContext, final int aDistance) {
        Log.d(Log.Tag.FILE, "setLocationAndHeightMinimumDistance distance=" + aDistance);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_LOCATION_AND_HEIGHT_MINIMUM_DISTANCE, aDistance);
        editor.commit();
    }

    public static boolean getLocationAndHeightAltitudeRequired(final Context aContext) {
        return getSharedPreferences(aContext).getBoolean(KEY_LOCATION_AND_HEIGHT_ALTITUDE_REQUIRED, true);
    }

    public static void setLocationAndHeightAltitudeRequired(final Context aContext, final boolean aRequired) {
        Log.d(Log.Tag.FILE, "setLocationAndHeightAltitudeRequired required=" + aRequired);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_LOCATION_AND_HEIGHT_ALTITUDE_REQUIRED, aRequired);
        editor.commit();
    }

    public static boolean getLocationAndHeightCostAllowed(final Context aContext) {
        return getSharedPreferences(aContext).getBoolean(KEY_LOCATION_AND_HEIGHT_COST_ALLOWED, true);
    }

    public static void setLocationAndHeightCostAllowed(final Context aContext, final boolean aAllowed) {
        Log.d(Log.Tag.FILE, "setLocationAndHeightCostAllowed required=" + aAllowed);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_LOCATION_AND_HEIGHT_COST_ALLOWED, aAllowed);
        editor.commit();
    }

    public static int getLocationAndHeightHorizontalAccuracy(final Context aContext) {
        // Falls back to CRITERIA_ACCURACY_HIGH; any stored int is returned unchecked.
        return getSharedPreferences(aContext).getInt(KEY_LOCATION_AND_HEIGHT_HORIZONTAL_ACCURACY, CRITERIA_ACCURACY_HIGH);
    }

    public static void setLocationAndHeightHorizontalAccuracy(final Context aContext, final int aAccuracy) {
        Log.d(Log.Tag.FILE, "setLocationAndHeightHorizontalAccuracy accuracy=" + aAccuracy);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_LOCATION_AND_HEIGHT_HORIZONTAL_ACCURACY, aAccuracy);
        editor.commit();
    }

    public static int getLocationAndHeightPowerRequirement(final Context aContext) {
        // Falls back to CRITERIA_POWER_HIGH; stored values are not range-checked.
        return getSharedPreferences(aContext).getInt(KEY_LOCATION_AND_HEIGHT_POWER_REQUIREMENT, CRITERIA_POWER_HIGH);
    }

    public static void setLocationAndHeightPowerRequirement(final Context aContext, final int aLevel) {
        Log.d(Log.Tag.FILE, "setLocationAndHeightPowerRequirement level=" + aLevel);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_LOCATION_AND_HEIGHT_POWER_REQUIREMENT, aLevel);
        editor.commit();
    }

    public static int getLocationAndHeightVerticalAccuracy(final Context aContext) {
        // Falls back to CRITERIA_ACCURACY_HIGH, like horizontal accuracy.
        return getSharedPreferences(aContext).getInt(KEY_LOCATION_AND_HEIGHT_VERTICAL_ACCURACY, CRITERIA_ACCURACY_HIGH);
    }

    public static void setLocationAndHeightVerticalAccuracy(final Context aContext, final int aAccuracy) {
        Log.d(Log.Tag.FILE, "setLocationAndHeightVerticalAccuracy accuracy=" + aAccuracy);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_LOCATION_AND_HEIGHT_VERTICAL_ACCURACY, aAccuracy);
        editor.commit();
    }

    public static long getLocationAndHeightTimeFilter(final Context aContext) {
        return getSharedPreferences(aContext).getLong(KEY_LOCATION_AND_HEIGHT_TIME_FILTER, 5000L);
    }

    public static void setLocationAndHeightTimeFilter(final Context aContext, final long aTime) {
        Log.d(Log.Tag.FILE, "setLocationAndHeightTimeFilter time=" + aTime);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putLong(KEY_LOCATION_AND_HEIGHT_TIME_FILTER, aTime);
        editor.commit();
    }

    public static int getLocationAndHeightHorizontalAccuracyFilter(final Context aContext) {
        return getSharedPreferences(aContext).getInt(KEY_LOCATION_AND_HEIGHT_HORIZONTAL_ACCURACY_FILTER, 50);
    }

    public static void setLocationAndHeightHorizontalAccuracyFilter(final Context aContext, final int aRadius) {
        Log.d(Log.Tag.FILE, "setLocationAndHeightHorizontalAccuracyFilter radius=" + aRadius);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_LOCATION_AND_HEIGHT_HORIZONTAL_ACCURACY_FILTER, aRadius);
        editor.commit();
    }

    public static int getLocationAndHeightVerticalAccuracyFilter(final Context aContext) {
        return getSharedPreferences(aContext).getInt(KEY_LOCATION_AND_HEIGHT_VERTICAL_ACCURACY_FILTER, 30);
    }

    public static void setLocationAndHeightVerticalAccuracyFilter(final Context aContext, final int aRadius) {
        Log.d(Log.Tag.FILE, "setLocationAndHeightVerticalAccuracyFilter radius=" + aRadius);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_LOCATION_AND_HEIGHT_VERTICAL_ACCURACY_FILTER, aRadius);
        editor.commit();
    }

    public static boolean getLocationAndHeightKalmanFilter(final Context aContext) {
        return getSharedPreferences(aContext).getBoolean(KEY_LOCATION_AND_HEIGHT_KALMAN_FILTER, true);
    }

    public static void setLocationAndHeightKalmanFilter(final Context aContext, final boolean aRequired) {
        Log.d(Log.Tag.FILE, "setLocationAndHeightKalmanFilter required=" + aRequired);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_LOCATION_AND_HEIGHT_KALMAN_FILTER, aRequired);
        editor.commit();
    }

    public static long getLocationAndHeightTimeout(final Context aContext) {
        return getSharedPreferences(aContext).getLong(KEY_LOCATION_AND_HEIGHT_TIMEOUT, 10000L);
    }

    public static void setLocationAndHeightTimeout(final Context aContext, final long aTime) {
        Log.d(Log.Tag.FILE, "setLocationAndHeightTimeout time=" + aTime);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putLong(KEY_LOCATION_AND_HEIGHT_TIMEOUT, aTime);
        editor.commit();
    }

    public static boolean getLocationAndHeightUseTestPreservationLocation(final Context aContext) {
        // Reads false when absent, so the test preservation coordinates are off by default.
        return getSharedPreferences(aContext).getBoolean(KEY_LOCATION_AND_HEIGHT_USE_TEST_PRESERVATION_LOCATION, false);
    }

    public static void setLocationAndHeightUseTestPreservationLocation(final Context aContext, final boolean aUse) {
        Log.d(Log.Tag.FILE, "setLocationAndHeightUseTestPreservationLocation use=" + aUse);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_LOCATION_AND_HEIGHT_USE_TEST_PRESERVATION_LOCATION, aUse);
        editor.commit();
    }

    public static double getLocationAndHeightTestPreservationLocationLatitude(final Context aContext) {
        // Coordinates use the same raw-bits storage as the HT location; zero bits give 0.0 when
        // unset.
        return Double.longBitsToDouble(getSharedPreferences(aContext).getLong(KEY_LOCATION_AND_HEIGHT_TEST_PRESERVATION_LOCATION_LATITUDE, 0x0));
    }

    public static void setLocationAndHeightTestPreservationLocationLatitude(final Context aContext, final double aLatitude) {
        Log.d(Log.Tag.FILE, "setLocationAndHeightUseTestPreservationLocation latitude=" + aLatitude);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putLong(KEY_LOCATION_AND_HEIGHT_TEST_PRESERVATION_LOCATION_LATITUDE, Double.doubleToRawLongBits(aLatitude));
        editor.commit();
    }

    public static double getLocationAndHeightTestPreservationLocationLongitude(final Context aContext) {
        return Double.longBitsToDouble(getSharedPreferences(aContext).getLong(KEY_LOCATION_AND_HEIGHT_TEST_PRESERVATION_LOCATION_LONGITUDE, 0x0));
    }

    public static void setLocationAndHeightTestPreservationLocationLongitude(final Context aContext, final double aLongitude) {
        Log.d(Log.Tag.FILE, "setLocationAndHeightTestPreservationLocationLongitude longitude=" + aLongitude);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putLong(KEY_LOCATION_AND_HEIGHT_TEST_PRESERVATION_LOCATION_LONGITUDE, Double.doubleToRawLongBits(aLongitude));
        editor.commit();
    }

    public static boolean getLocationAndHeightUseTestCalculatesLocation(final Context aContext) {
        // Reads false when absent; the distance and azimuth below default to 0.
        return getSharedPreferences(aContext).getBoolean(KEY_LOCATION_AND_HEIGHT_USE_TEST_CALCULATES_LOCATION, false);
    }

    public static void setLocationAndHeightUseTestCalculatesLocation(final Context aContext, final boolean aUse) {
        Log.d(Log.Tag.FILE, "setLocationAndHeightUseTestPreservationLocation use=" + aUse);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_LOCATION_AND_HEIGHT_USE_TEST_CALCULATES_LOCATION, aUse);
        editor.commit();
    }

    public static long getLocationAndHeightTestCalculatesLocationDistance(final Context aContext) {
        // Stored as a long, while the azimuth that follows is an int.
        return getSharedPreferences(aContext).getLong(KEY_LOCATION_AND_HEIGHT_TEST_CALCULATES_LOCATION_DISTANCE, 0);
    }

    public static void setLocationAndHeightTestCalculatesLocationDistance(final Context aContext, final long aDistance) {
        Log.d(Log.Tag.FILE, "setLocationAndHeightTestCalculatesLocationDistance distance=" + aDistance);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putLong(KEY_LOCATION_AND_HEIGHT_TEST_CALCULATES_LOCATION_DISTANCE, aDistance);
        editor.commit();
    }

    public static int getLocationAndHeightTestCalculatesLocationAzimuth(final Context aContext) {
        return getSharedPreferences(aContext).getInt(KEY_LOCATION_AND_HEIGHT_TEST_CALCULATES_LOCATION_AZIMUTH, 0);
    }

    public static void setLocationAndHeightTestCalculatesLocationAzimuth(final Context aContext, final int aAzimuth) {
        Log.d(Log.Tag.FILE, "setLocationAndHeightTestCalculatesLocationAzimuth azimuth=" + aAzimuth);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_LOCATION_AND_HEIGHT_TEST_CALCULATES_LOCATION_AZIMUTH, aAzimuth);
        editor.commit();
    }

    public static boolean getLocationAndHeightUseTestCorrectAltitude(final Context aContext) {
        // Reads false when absent; the test altitude itself defaults to 0.
        return getSharedPreferences(aContext).getBoolean(KEY_LOCATION_AND_HEIGHT_USE_TEST_CORRECT_ALTITUDE, false);
    }
    public static void setLocationAndHeightUseTestCorrectAltitude(final Context aContext, final boolean aUse) {
        Log.d(Log.Tag.FILE, "setLocationAndHeightUseTestAltitude use=" + aUse);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_LOCATION_AND_HEIGHT_USE_TEST_CORRECT_ALTITUDE, aUse);
        editor.commit();
    }

    public static int getLocationAndHeightTestCorrectAltitude(final Context aContext) {
        return getSharedPreferences(aContext).getInt(KEY_LOCATION_AND_HEIGHT_TEST_CORRECT_ALTITUDE, 0);
    }

    public static void setLocationAndHeightTestCorrectAltitude(final Context aContext, final int aAltitude) {
        Log.d(Log.Tag.FILE, "setLocationAndHeightTestAltitude altitude=" + aAltitude);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_LOCATION_AND_HEIGHT_TEST_CORRECT_ALTITUDE, aAltitude);
        editor.commit();
    }

    public static boolean getLocationAndHeightUseAutoCorrectAltitude(final Context aContext, final String aDeviceAddress) {
        // Per-device flag that reads true when absent, so auto correction is on for any device not
        // yet configured.
        return getSharedPreferences(aContext).getBoolean(KEY_LOCATION_AND_HEIGHT_USE_AUTO_CORRECT_ALTITUDE_PREFIX + aDeviceAddress, true);
    }

    public static void setLocationAndHeightUseAutoCorrectAltitude(final Context aContext, final String aDeviceAddress, final boolean aUse) {
        Log.d(Log.Tag.FILE, "setLocationAndHeightUseAutoCorrectAltitude deviceAddress=" + aDeviceAddress + ", use=" + aUse);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_LOCATION_AND_HEIGHT_USE_AUTO_CORRECT_ALTITUDE_PREFIX + aDeviceAddress, aUse);
        editor.commit();
    }

    public static void clearLocationAndHeightUseAutoCorrectAltitude(final Context aContext, final String aDeviceAddress) {
        Log.d(Log.Tag.FILE, "clearLocationAndHeightUseAutoCorrectAltitude deviceAddress=" + aDeviceAddress);
        final SharedPreferences.Editor editor = getEditor(aContext);
        // Removing the key sends the getter back to its true default, which differs from storing
        // false.
        editor.remove(KEY_LOCATION_AND_HEIGHT_USE_AUTO_CORRECT_ALTITUDE_PREFIX + aDeviceAddress);
        editor.commit();
    }

    public static boolean getLocationLogEnabled(final Context aContext, final String aDeviceAddress) {
        // Goes through the getBoolean helper with true as fallback, so location logging is on for
        // a device until disabled.
        return getBoolean(aContext, KEY_LOCATION_BACKGROUND_LOCATION_LOG_ENABLED_PREFIX + aDeviceAddress, true);
    }

    public static void setLocationLogEnabled(final Context aContext, final String aDeviceAddress, final boolean aEnabled) {
        Log.d(Log.Tag.FILE, "setLocationLogEnabled deviceAddress=" + aDeviceAddress + ", enabled=" + aEnabled);
        putBoolean(aContext, KEY_LOCATION_BACKGROUND_LOCATION_LOG_ENABLED_PREFIX + aDeviceAddress, aEnabled);
    }

    public static boolean isScheduleTimerUseAllAccounts(final Context aContext) {
        // Reads true when absent, so all accounts are used until a caller turns this off.
        return getSharedPreferences(aContext).getBoolean(KEY_SCHEDULE_TIMER_USE_ALL_ACCOUNTS, true);
    }

    public static void setScheduleTimerUseAllAccounts(final Context aContext, final boolean aUse) {
        Log.d(Log.Tag.FILE, "setScheduleTimerUseAllAccounts use=" + aUse);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_SCHEDULE_TIMER_USE_ALL_ACCOUNTS, aUse);
        editor.commit();
    }

    public static Set<String> getScheduleTimerAccountNameSet(final Context aContext) {
        // An absent key yields Collections.emptySet(), which is immutable, so adding to the result
        // throws UnsupportedOperationException.
        return getSharedPreferences(aContext).getStringSet(KEY_SCHEDULE_TIMER_ACCOUNT_NAME_SET, Collections.<String>emptySet());
    }

    public static void setScheduleTimerAccountNameSet(final Context aContext, final Set<String> aAccountNameSet) {
        Log.d(Log.Tag.FILE, "setScheduleTimerAccountName accountNameSet=" + aAccountNameSet);
        final SharedPreferences.Editor editor = getEditor(aContext);
        // Stores the caller's set object itself, unlike setOsPairingDeviceSet, which copies first.
        editor.putStringSet(KEY_SCHEDULE_TIMER_ACCOUNT_NAME_SET, aAccountNameSet);
        editor.commit();
    }

    // OS / app pairing records for the connection log
    /**
     * Do not modify the returned set; copy it before editing.
     */
    public static Set<String> getOsPairingDeviceSet(final Context aContext) {
        // An absent key yields the immutable empty set.
        return getSharedPreferences(aContext).getStringSet(KEY_OS_PAIRING_DEVICE_SET, Collections.<String>emptySet());
    }

    public static void setOsPairingDeviceSet(final Context aContext, final Set<String> aDeviceSet) {
        Log.d(Log.Tag.FILE, "setOsPairingDeviceSet deviceSet=" + aDeviceSet);
        final SharedPreferences.Editor editor = getEditor(aContext);
        // Copying into a new HashSet keeps later changes to the caller's set from reaching what
        // the editor stores.
        editor.putStringSet(KEY_OS_PAIRING_DEVICE_SET, new HashSet<>(aDeviceSet));
        editor.commit();
    }

    public static boolean isClearOsPairing(final Context aContext) {
        // Reads false when absent; this and the app pairing setters write without logging.
        return getBoolean(aContext, KEY_CLEAR_OS_PAIRING, false);
    }

    public static void setClearOsPairing(final Context aContext, final boolean aClear) {
        putBoolean(aContext, KEY_CLEAR_OS_PAIRING, aClear);
    }

    public static boolean isClearAppPairing(final Context aContext) {
        return getBoolean(aContext, KEY_CLEAR_APP_PAIRING, false);
    }

    public static void setClearAppPairing(final Context aContext, final boolean aClear) {
        putBoolean(aContext, KEY_CLEAR_APP_PAIRING, aClear);
    }

    // Advertise Parameter Setting
    public static boolean isUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval(final Context aContext) {
        // Reads false when absent, like every advertise USE_ switch.
        return getSharedPreferences(aContext).getBoolean(KEY_ADVERTISE_PARAM_USE_AFTER_SLEEP_RESET_OR_KEY_FUNCTION_ADVERTISE_INTERVAL, false);
    }

    public static void setUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval(final Context aContext, final boolean aUse) {
        Log.d(Log.Tag.FILE, "setUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval use=" + aUse);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_ADVERTISE_PARAM_USE_AFTER_SLEEP_RESET_OR_KEY_FUNCTION_ADVERTISE_INTERVAL, aUse);
        editor.commit();
    }

    public static int getAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval(final Context aContext) {
        // Interval values default to 32, advertising times to 1, frequencies to 1 and the
        // suspension period to 0; all are returned as stored, without range checks.
        return getSharedPreferences(aContext).getInt(KEY_ADVERTISE_PARAM_AFTER_SLEEP_RESET_OR_KEY_FUNCTION_ADVERTISE_INTERVAL, 32);
    }

    public static void setAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval(final Context aContext, final int aValue) {
        Log.d(Log.Tag.FILE, "setAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval value=" +aValue);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_ADVERTISE_PARAM_AFTER_SLEEP_RESET_OR_KEY_FUNCTION_ADVERTISE_INTERVAL, aValue);
        editor.commit();
    }

    public static boolean isUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime(final Context aContext) {
        return getSharedPreferences(aContext).getBoolean(KEY_ADVERTISE_PARAM_USE_AFTER_SLEEP_RESET_OR_KEY_FUNCTION_ADVERTISING_TIME, false);
    }

    public static void setUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime(final Context aContext, final boolean aUse) {
        Log.d(Log.Tag.FILE, "setUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime use=" + aUse);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_ADVERTISE_PARAM_USE_AFTER_SLEEP_RESET_OR_KEY_FUNCTION_ADVERTISING_TIME, aUse);
        editor.commit();
    }

    public static int getAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime(final Context aContext) {
        return getSharedPreferences(aContext).getInt(KEY_ADVERTISE_PARAM_AFTER_SLEEP_RESET_OR_KEY_FUNCTION_ADVERTISING_TIME, 1);
    }

    public static void setAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime(final Context aContext, final int aValue) {
        Log.d(Log.Tag.FILE, "setAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime value=" + aValue);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_ADVERTISE_PARAM_AFTER_SLEEP_RESET_OR_KEY_FUNCTION_ADVERTISING_TIME, aValue);
        editor.commit();
    }

    public static boolean isUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval(final Context aContext) {
        return getSharedPreferences(aContext).getBoolean(KEY_ADVERTISE_PARAM_USE_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISE_INTERVAL, false);
    }

    public static void setUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval(final Context aContext, final boolean aUse) {
        Log.d(Log.Tag.FILE, "setUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval use=" + aUse);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_ADVERTISE_PARAM_USE_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISE_INTERVAL, aUse);
        editor.commit();
    }

    public static int getAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval(final Context aContext) {
        // Same 32 fallback as the other advertise interval getters.
        return getSharedPreferences(aContext).getInt(KEY_ADVERTISE_PARAM_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISE_INTERVAL, 32);
    }

    public static void setAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval(final Context aContext, final int aValue) {
        Log.d(Log.Tag.FILE, "setAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval value=" + aValue);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_ADVERTISE_PARAM_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISE_INTERVAL, aValue);
        editor.commit();
    }

    public static boolean isUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime(final Context aContext) {
        return getSharedPreferences(aContext).getBoolean(KEY_ADVERTISE_PARAM_USE_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISING_TIME, false);
    }

    public static void setUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime(final Context aContext, final boolean aUse) {
        Log.d(Log.Tag.FILE, "setUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime use=" + aUse);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_ADVERTISE_PARAM_USE_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISING_TIME, aUse);
        editor.commit();
    }

    public static int getAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime(final Context aContext) {
        // Advertising-time getters all fall back to 1.
        return getSharedPreferences(aContext).getInt(KEY_ADVERTISE_PARAM_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISING_TIME, 1);
    }

    public static void setAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime(final Context aContext, final int aValue) {
        Log.d(Log.Tag.FILE, "setAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime value=" + aValue);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_ADVERTISE_PARAM_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISING_TIME, aValue);
        editor.commit();
    }

    public static boolean isUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(final Context aContext) {
        return getSharedPreferences(aContext).getBoolean(KEY_ADVERTISE_PARAM_USE_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_FREQUENCY_TO_ADVERTISE, false);
    }

    public static void setUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(final Context aContext, final boolean aUse) {
        Log.d(Log.Tag.FILE, "setUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise use=" + aUse);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_ADVERTISE_PARAM_USE_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_FREQUENCY_TO_ADVERTISE, aUse);
        editor.commit();
    }

    public static int getAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(final Context aContext) {
        // Frequency getters, high and low interval alike, fall back to 1.
        return getSharedPreferences(aContext).getInt(KEY_ADVERTISE_PARAM_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_FREQUENCY_TO_ADVERTISE, 1);
    }

    public static void setAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(final Context aContext, final int aValue) {
        Log.d(Log.Tag.FILE, "setAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise value=" + aValue);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_ADVERTISE_PARAM_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_FREQUENCY_TO_ADVERTISE, aValue);
        editor.commit();
    }

    public static boolean isUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval(final Context aContext) {
        return getSharedPreferences(aContext).getBoolean(KEY_ADVERTISE_PARAM_USE_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISE_INTERVAL, false);
    }

    public static void setUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval(final Context aContext, final boolean aUse) {
        Log.d(Log.Tag.FILE, "setUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval use=" + aUse);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_ADVERTISE_PARAM_USE_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISE_INTERVAL, aUse);
        editor.commit();
    }

    public static int getAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval(final Context aContext) {
        return getSharedPreferences(aContext).getInt(KEY_ADVERTISE_PARAM_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISE_INTERVAL, 32);
    }

    public static void setAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval(final Context aContext, final int aValue) {
        Log.d(Log.Tag.FILE, "setAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval value=" + aValue);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_ADVERTISE_PARAM_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISE_INTERVAL, aValue);
        editor.commit();
    }

    public static boolean isUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime(final Context aContext) {
        return getSharedPreferences(aContext).getBoolean(KEY_ADVERTISE_PARAM_USE_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISING_TIME, false);
    }

    public static void setUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime(final Context aContext, final boolean aUse) {
        Log.d(Log.Tag.FILE, "setUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime use=" + aUse);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_ADVERTISE_PARAM_USE_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISING_TIME, aUse);
        editor.commit();
    }

    public static int getAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime(final Context aContext) {
        return getSharedPreferences(aContext).getInt(KEY_ADVERTISE_PARAM_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISING_TIME, 1);
    }

    public static void setAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime(final Context aContext, final int aValue) {
        Log.d(Log.Tag.FILE, "setAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime value=" + aValue);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_ADVERTISE_PARAM_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISING_TIME, aValue);
        editor.commit();
    }

    public static boolean isUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(final Context aContext) {
        return getSharedPreferences(aContext).getBoolean(KEY_ADVERTISE_PARAM_USE_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_FREQUENCY_TO_ADVERTISE, false);
    }

    public static void setUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(final Context aContext, final boolean aUse) {
        Log.d(Log.Tag.FILE, "setUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise use=" + aUse);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_ADVERTISE_PARAM_USE_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_FREQUENCY_TO_ADVERTISE, aUse);
        editor.commit();
    }

    public static int getAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(final Context aContext) {
        return getSharedPreferences(aContext).getInt(KEY_ADVERTISE_PARAM_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_FREQUENCY_TO_ADVERTISE, 1);
    }

    public static void setAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(final Context aContext, final int aValue) {
        Log.d(Log.Tag.FILE, "setAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise value=" + aValue);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_ADVERTISE_PARAM_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_FREQUENCY_TO_ADVERTISE, aValue);
        editor.commit();
    }

    public static boolean isUseAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval(final Context aContext) {
        return getSharedPreferences(aContext).getBoolean(KEY_ADVERTISE_PARAM_USE_REGULAR_BEACON_ADVERTISEMENT_ADVERTISE_INTERVAL, false);
    }

    public static void setUseAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval(final Context aContext, final boolean aUse) {
        Log.d(Log.Tag.FILE, "setUseAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval use=" + aUse);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_ADVERTISE_PARAM_USE_REGULAR_BEACON_ADVERTISEMENT_ADVERTISE_INTERVAL, aUse);
        editor.commit();
    }

    public static int getAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval(final Context aContext) {
        return getSharedPreferences(aContext).getInt(KEY_ADVERTISE_PARAM_REGULAR_BEACON_ADVERTISEMENT_ADVERTISE_INTERVAL, 32);
    }

    public static void setAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval(final Context aContext, final int aValue) {
        Log.d(Log.Tag.FILE, "setAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval value=" + aValue);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_ADVERTISE_PARAM_REGULAR_BEACON_ADVERTISEMENT_ADVERTISE_INTERVAL, aValue);
        editor.commit();
    }

    public static boolean isUseAdvertiseParamRegularBeaconAdvertisementAdvertisingTime(final Context aContext) {
        return getSharedPreferences(aContext).getBoolean(KEY_ADVERTISE_PARAM_USE_REGULAR_BEACON_ADVERTISEMENT_ADVERTISING_TIME, false);
    }

    public static void setUseAdvertiseParamRegularBeaconAdvertisementAdvertisingTime(final Context aContext, final boolean aUse) {
        Log.d(Log.Tag.FILE, "setUseAdvertiseParamRegularBeaconAdvertisementAdvertisingTime use=" + aUse);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_ADVERTISE_PARAM_USE_REGULAR_BEACON_ADVERTISEMENT_ADVERTISING_TIME, aUse);
        editor.commit();
    }

    public static int getAdvertiseParamRegularBeaconAdvertisementAdvertisingTime(final Context aContext) {
        return getSharedPreferences(aContext).getInt(KEY_ADVERTISE_PARAM_REGULAR_BEACON_ADVERTISEMENT_ADVERTISING_TIME, 1);
    }

    public static void setAdvertiseParamRegularBeaconAdvertisementAdvertisingTime(final Context aContext, final int aValue) {
        Log.d(Log.Tag.FILE, "setAdvertiseParamRegularBeaconAdvertisementAdvertisingTime value=" + aValue);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_ADVERTISE_PARAM_REGULAR_BEACON_ADVERTISEMENT_ADVERTISING_TIME, aValue);
        editor.commit();
    }

    public static boolean isUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval(final Context aContext) {
        return getSharedPreferences(aContext).getBoolean(KEY_ADVERTISE_PARAM_USE_ADVERTISE_IMMEDIATELY_AFTER_LINK_LOSS_ADVERTISE_INTERVAL, false);
    }

    public static void setUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval(final Context aContext, final boolean aUse) {
        Log.d(Log.Tag.FILE, "setUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval use=" + aUse);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_ADVERTISE_PARAM_USE_ADVERTISE_IMMEDIATELY_AFTER_LINK_LOSS_ADVERTISE_INTERVAL, aUse);
        editor.commit();
    }

    public static int getAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval(final Context aContext) {
        return getSharedPreferences(aContext).getInt(KEY_ADVERTISE_PARAM_ADVERTISE_IMMEDIATELY_AFTER_LINK_LOSS_ADVERTISE_INTERVAL, 32);
    }

    public static void setAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval(final Context aContext, final int aValue) {
        Log.d(Log.Tag.FILE, "setAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval value=" + aValue);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_ADVERTISE_PARAM_ADVERTISE_IMMEDIATELY_AFTER_LINK_LOSS_ADVERTISE_INTERVAL, aValue);
        editor.commit();
    }

    public static boolean isUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime(final Context aContext) {
        return getSharedPreferences(aContext).getBoolean(KEY_ADVERTISE_PARAM_USE_ADVERTISE_IMMEDIATELY_AFTER_LINK_LOSS_ADVERTISING_TIME, false);
    }

    public static void setUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime(final Context aContext, final boolean aUse) {
        Log.d(Log.Tag.FILE, "setUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime use=" + aUse);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_ADVERTISE_PARAM_USE_ADVERTISE_IMMEDIATELY_AFTER_LINK_LOSS_ADVERTISING_TIME, aUse);
        editor.commit();
    }

    public static int getAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime(final Context aContext) {
        return getSharedPreferences(aContext).getInt(KEY_ADVERTISE_PARAM_ADVERTISE_IMMEDIATELY_AFTER_LINK_LOSS_ADVERTISING_TIME, 1);
    }

    public static void setAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime(final Context aContext, final int aValue) {
        Log.d(Log.Tag.FILE, "setAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime value=" + aValue);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_ADVERTISE_PARAM_ADVERTISE_IMMEDIATELY_AFTER_LINK_LOSS_ADVERTISING_TIME, aValue);
        editor.commit();
    }

    public static boolean isUseAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise(final Context aContext) {
        return getSharedPreferences(aContext).getBoolean(KEY_ADVERTISE_PARAM_USE_PERIOD_UNTIL_SUSPENSION_OF_AUTO_ADVERTISE, false);
    }

    public static void setUseAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise(final Context aContext, final boolean aUse) {
        Log.d(Log.Tag.FILE, "setUseAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise use=" + aUse);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_ADVERTISE_PARAM_USE_PERIOD_UNTIL_SUSPENSION_OF_AUTO_ADVERTISE, aUse);
        editor.commit();
    }

    public static int getAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise(final Context aContext) {
        // The only advertise value defaulting to 0.
        return getSharedPreferences(aContext).getInt(KEY_ADVERTISE_PARAM_PERIOD_UNTIL_SUSPENSION_OF_AUTO_ADVERTISE, 0);
    }

    public static void setAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise(final Context aContext, final int aValue) {
        Log.d(Log.Tag.FILE, "setAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise value=" + aValue);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_ADVERTISE_PARAM_PERIOD_UNTIL_SUSPENSION_OF_AUTO_ADVERTISE, aValue);
        editor.commit();
    }

    // Connection Parameter Setting
    public static boolean isUseConnectionParamCommand(final Context aContext) {
        // Reads false when absent, like every connection USE_ switch.
        return getSharedPreferences(aContext).getBoolean(KEY_CONNECTION_PARAM_USE_COMMAND, false);
    }

    public static void setUseConnectionParamCommand(final Context aContext, final boolean aUse) {
        Log.d(Log.Tag.FILE, "setUseConnectionParamCommand use=" + aUse);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_CONNECTION_PARAM_USE_COMMAND, aUse);
        editor.commit();
    }

    public static int getConnectionParamCommand(final Context aContext) {
        // Defaults across the connection group: command 0, minimum and maximum interval 6, latency
        // 0 and supervision timeout 10; stored values are returned unchanged.
        return getSharedPreferences(aContext).getInt(KEY_CONNECTION_PARAM_COMMAND, 0);
    }

    public static void setConnectionParamCommand(final Context aContext, final int aValue) {
        Log.d(Log.Tag.FILE, "setConnectionParamCommand value=" + aValue);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_CONNECTION_PARAM_COMMAND, aValue);
        editor.commit();
    }

    public static boolean isUseConnectionParamMinimumConnectionInterval(final Context aContext) {
        return getSharedPreferences(aContext).getBoolean(KEY_CONNECTION_PARAM_USE_MINIMUM_CONNECTION_INTERVAL, false);
    }

    public static void setUseConnectionParamMinimumConnectionInterval(final Context aContext, final boolean aUse) {
        Log.d(Log.Tag.FILE, "setUseConnectionParamMinimumConnectionInterval use=" + aUse);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_CONNECTION_PARAM_USE_MINIMUM_CONNECTION_INTERVAL, aUse);
        editor.commit();
    }

    public static int getConnectionParamMinimumConnectionInterval(final Context aContext) {
        // Defaults to 6, the same value as the maximum interval getter.
        return getSharedPreferences(aContext).getInt(KEY_CONNECTION_PARAM_MINIMUM_CONNECTION_INTERVAL, 6);
    }

    public static void setConnectionParamMinimumConnectionInterval(final Context aContext, final int aValue) {
        Log.d(Log.Tag.FILE, "setConnectionParamMinimumConnectionInterval value=" + aValue);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_CONNECTION_PARAM_MINIMUM_CONNECTION_INTERVAL, aValue);
        editor.commit();
    }

    public static boolean isUseConnectionParamMaxConnectionInterval(final Context aContext) {
        return getSharedPreferences(aContext).getBoolean(KEY_CONNECTION_PARAM_USE_MAX_CONNECTION_INTERVAL, false);
    }

    public static void setUseConnectionParamMaxConnectionInterval(final Context aContext, final boolean aUse) {
        Log.d(Log.Tag.FILE, "setUseConnectionParamMaxConnectionInterval use=" + aUse);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_CONNECTION_PARAM_USE_MAX_CONNECTION_INTERVAL, aUse);
        editor.commit();
    }

    public static int getConnectionParamMaxConnectionInterval(final Context aContext) {
        return getSharedPreferences(aContext).getInt(KEY_CONNECTION_PARAM_MAX_CONNECTION_INTERVAL, 6);
    }

    public static void setConnectionParamMaxConnectionInterval(final Context aContext, final int aValue) {
        Log.d(Log.Tag.FILE, "setConnectionParamMaxConnectionInterval value=" + aValue);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_CONNECTION_PARAM_MAX_CONNECTION_INTERVAL, aValue);
        editor.commit();
    }

    public static boolean isUseConnectionParamConnLatency(final Context aContext) {
        return getSharedPreferences(aContext).getBoolean(KEY_CONNECTION_PARAM_USE_CONN_LATENCY, false);
    }

    public static void setUseConnectionParamConnLatency(final Context aContext, final boolean aUse) {
        Log.d(Log.Tag.FILE, "setUseConnectionParamConnLatency use=" + aUse);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_CONNECTION_PARAM_USE_CONN_LATENCY, aUse);
        editor.commit();
    }

    public static int getConnectionParamConnLatency(final Context aContext) {
        return getSharedPreferences(aContext).getInt(KEY_CONNECTION_PARAM_CONN_LATENCY, 0);
    }

    public static void setConnectionParamConnLatency(final Context aContext, final int aValue) {
        Log.d(Log.Tag.FILE, "setConnectionParamConnLatency value=" + aValue);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_CONNECTION_PARAM_CONN_LATENCY, aValue);
        editor.commit();
    }

    public static boolean isUseConnectionParamSupervisionTimeout(final Context aContext) {
        return getSharedPreferences(aContext).getBoolean(KEY_CONNECTION_PARAM_USE_SUPERVISION_TIMEOUT, false);
    }

    public static void setUseConnectionParamSupervisionTimeout(final Context aContext, final boolean aUse) {
        Log.d(Log.Tag.FILE, "setUseConnectionParamSupervisionTimeout use=" + aUse);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_CONNECTION_PARAM_USE_SUPERVISION_TIMEOUT, aUse);
        editor.commit();
    }

    public static int getConnectionParamSupervisionTimeout(final Context aContext) {
        // Defaults to 10 when absent.
        return getSharedPreferences(aContext).getInt(KEY_CONNECTION_PARAM_SUPERVISION_TIMEOUT, 10);
    }

    public static void setConnectionParamSupervisionTimeout(final Context aContext, final int aValue) {
        Log.d(Log.Tag.FILE, "setConnectionParamSupervisionTimeout value=" + aValue);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_CONNECTION_PARAM_SUPERVISION_TIMEOUT, aValue);
        editor.commit();
    }

    // These device types share one notification write interval with its own default
    public static int getNotificationWriteDataInterval(final Context aContext, final CasioLibUtil.DeviceType aDeviceType) {
        final SharedPreferences pref = getSharedPreferences(aContext);
        // Example: the first device type listed with nothing stored gives 2000, while any type not
        // listed gives 500; all six listed types read the same stored value.
        switch (aDeviceType) {
            case GBD_H2000:
            case DW_H5600:
            case GM_H5600:
            case GPR_H1000:
            case GBX_H5600:
            case DW_GH5600:
                return pref.getInt(KEY_NOTIFICATION_WRITE_DATA_INTERVAL_3515, 2000);
            default:
                return pref.getInt(KEY_NOTIFICATION_WRITE_DATA_INTERVAL, 500);
        }
    }

    public static void setNotificationWriteDataInterval(final Context aContext,
                                                        final CasioLibUtil.DeviceType aDeviceType, final int aValue) {
        Log.d(Log.Tag.FILE, "setNotificationWriteDataInterval deviceType=" + aDeviceType + ", value=" + aValue);
        final SharedPreferences.Editor editor = getEditor(aContext);
        // Writing for any of the six listed types changes the value that all six read; every other
        // type shares the second key.
        switch (aDeviceType) {
            case GBD_H2000:
            case DW_H5600:
            case GM_H5600:
            case GPR_H1000:
            case GBX_H5600:
            case DW_GH5600:
                editor.putInt(KEY_NOTIFICATION_WRITE_DATA_INTERVAL_3515, aValue);
                break;
            default:
                editor.putInt(KEY_NOTIFICATION_WRITE_DATA_INTERVAL, aValue);
                break;
        }
        editor.commit();
    }

    /**
     * Both filters read true when absent, so all apps and telephony pass until switched off.
     */
    private static final String KEY_NOTIFICATION_FILTER_ALL_APPS_ON = "notification_filter_all_apps_on";
    private static final String KEY_NOTIFICATION_FILTER_TELEPHONY_ON = "notification_filter_telephony_on";

    public static boolean getNotificationFilterAllAppsOn(final Context aContext) {
        final SharedPreferences pref = getSharedPreferences(aContext);
        return pref.getBoolean(KEY_NOTIFICATION_FILTER_ALL_APPS_ON, true);
    }

    public static void setNotificationFilterAllAppsOn(final Context aContext, boolean aOn) {
        Log.d(Log.Tag.FILE, "setNotificationFilterAllAppsOn value=" + aOn);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_NOTIFICATION_FILTER_ALL_APPS_ON, aOn);
        editor.commit();
    }

    public static boolean getNotificationFilterTelephonyOn(final Context aContext) {
        final SharedPreferences pref = getSharedPreferences(aContext);
        return pref.getBoolean(KEY_NOTIFICATION_FILTER_TELEPHONY_ON, true);
    }

    public static void setNotificationFilterTelephonyOn(final Context aContext, boolean aOn) {
        Log.d(Log.Tag.FILE, "setNotificationFilterTelephonyOn value=" + aOn);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_NOTIFICATION_FILTER_TELEPHONY_ON, aOn);
        editor.commit();
    }

    public static void setUseDemoRunLocation(final Context aContext, final boolean aValue) {
        // Flag reads false when absent via isUseDemoRunLocation.
        Log.d(Log.Tag.FILE, "setUseDemoRunLocation value=" + aValue);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_RUN_LOCATION_DEMO, aValue);
        editor.commit();
    }

    public static boolean isUseDemoRunLocation(final Context aContext) {
        final SharedPreferences pref = getSharedPreferences(aContext);
        return pref.getBoolean(KEY_RUN_LOCATION_DEMO, false);
    }

    public static boolean isSynchronousBuzzerEnabled(final Context aContext, final byte aBleType) {
        // Example: a byte type of 5 reads "synchronous_buzzer_enabled_5" and a byte type of -1
        // reads "synchronous_buzzer_enabled_-1"; absent keys give false.
        return getSharedPreferences(aContext).getBoolean(KEY_SYNCHRONOUS_BUZZER_ENABLED_PREFIX + String.valueOf(aBleType), false);
    }

    public static void setSynchronousBuzzerEnabled(final Context aContext, final byte aBleType, final boolean aEnabled) {
        Log.d(Log.Tag.FILE, "setSynchronousBuzzerEnabled type=" + aBleType + ", enabled=" + aEnabled);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_SYNCHRONOUS_BUZZER_ENABLED_PREFIX + String.valueOf(aBleType), aEnabled);
        editor.commit();
    }

    public static String getSynchronousBuzzerSoundName(final Context aContext, final byte aBleType) {
        // Null when no sound was stored for this byte type.
        return getString(aContext, KEY_SYNCHRONOUS_BUZZER_SOUND_NAME_PREFIX + String.valueOf(aBleType));
    }

    public static void setSynchronousBuzzerSoundName(final Context aContext, final byte aBleType, final String aSound) {
        Log.d(Log.Tag.FILE, "setSynchronousBuzzerSoundName type=" + aBleType + ", sound=" + aSound);
        putString(aContext, KEY_SYNCHRONOUS_BUZZER_SOUND_NAME_PREFIX + String.valueOf(aBleType), aSound);
    }

    public static int getSynchronousBuzzerVolume(final Context aContext, final byte aBleType) {
        final int volume = getInt(aContext, KEY_SYNCHRONOUS_BUZZER_VOLUME_PREFIX + String.valueOf(aBleType));
        // Any negative value becomes 500, including the -1 reported for an absent key. Example:
        // nothing stored gives 500, stored 0 gives 0, stored -5 gives 500.
        return volume >= 0 ? volume : 500;
    }

    public static void setSynchronousBuzzerVolume(final Context aContext, final byte aBleType, final int aVolume) {
        Log.d(Log.Tag.FILE, "setSynchronousBuzzerVolume type=" + aBleType + ", volume=" + aVolume);
        putInt(aContext, KEY_SYNCHRONOUS_BUZZER_VOLUME_PREFIX + String.valueOf(aBleType), aVolume);
    }

    public static String getUsageArea(final Context aContext) {
        // Null when no usage area was stored.
        return getString(aContext, KEY_USAGE_AREA);
    }

    public static void setUsageArea(final Context aContext, final String aUsageArea) {
        Log.d(Log.Tag.FILE, "setUsageArea usageArea=" +aUsageArea);
        putString(aContext, KEY_USAGE_AREA, aUsageArea);
    }

    public static boolean isSendAWSArea(final Context aContext) {
        // Reads true when absent.
        return getBoolean(aContext, KEY_IS_SEND_AWS_AREA, true);
    }

    public static void setSendAWSArea(final Context aContext, final boolean aFlag) {
        Log.d(Log.Tag.FILE, "setSendAWSArea aFlag=" + aFlag);
        putBoolean(aContext, KEY_IS_SEND_AWS_AREA, aFlag);
    }

    public static boolean isForceReconnectByDSTSetting(final Context aContext) {
        // Reads false when absent, which is also the state after clearForceReconnectByDSTSetting.
        return getBoolean(aContext, KEY_FORCE_RECONNECT_BY_DST_SETTING, false);
    }

    public static void setForceReconnectByDSTSetting(final Context aContext, final boolean aValue) {
        Log.d(Log.Tag.FILE, "setForceReconnectByDSTSetting aValue=" + aValue);
        putBoolean(aContext, KEY_FORCE_RECONNECT_BY_DST_SETTING, aValue);
    }

    public static void clearForceReconnectByDSTSetting(final Context aContext) {
        Log.d(Log.Tag.FILE, "clearForceReconnectByDSTSetting");
        final SharedPreferences.Editor editor = getEditor(aContext);
        // Removes the key instead of writing false; the getter's result is false in both cases,
        // but the key no longer exists in the file.
        editor.remove(KEY_FORCE_RECONNECT_BY_DST_SETTING);
        editor.commit();
    }

    public static boolean isForegroundServiceStoppedFromUser(final Context aContext) {
        // Reads false when absent.
        return getBoolean(aContext, KEY_FOREGROUND_SERVICE_STOPPED_FROM_USER, false);
    }

    public static void setForegroundServiceStoppedFromUser(final Context aContext, final boolean aEnabled) {
        Log.d(Log.Tag.FILE, "setForegroundServiceStoppedFromUser enabled=" + aEnabled);
        putBoolean(aContext, KEY_FOREGROUND_SERVICE_STOPPED_FROM_USER, aEnabled);
    }

    @Deprecated
    public static boolean isStartForegroundServiceWhenLaunchNextTime(final Context aContext) {
        return getBoolean(aContext, KEY_START_FOREGROUND_SERVICE_WHEN_LAUNCH_NEXT_TIME, false);
    }

    @Deprecated
    public static void setStartForegroundServiceWhenLaunchNextTime(final Context aContext, final boolean aValue) {
        Log.d(Log.Tag.FILE, "setStartForegroundServiceWhenLaunchNextTime aValue=" +aValue);
        putBoolean(aContext, KEY_START_FOREGROUND_SERVICE_WHEN_LAUNCH_NEXT_TIME, aValue);
    }

    /**
     * 最初にアプリを起動した時刻を保存。
     * @param aContext Context
     */
    public static void setFirstTimeBootDate(final Context aContext) {
        // Writes only when no date is stored yet, so later calls do nothing until deleteAllData
        // clears the key.
        if (getFirstTimeBootDate(aContext) == null) {
            final Calendar calendar = TimeCorrectInfo.getDeviceCalendar();
            // Locale.ENGLISH keeps month abbreviations the same on any device locale; the pattern
            // gives an unpadded day, a three-letter month, a four-digit year, 24-hour time and an
            // offset such as +0900.
            final SimpleDateFormat formatter = new SimpleDateFormat("d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
            // The formatter takes the time zone of the calendar from
            // TimeCorrectInfo.getDeviceCalendar(), so the printed time and offset both match that
            // calendar.
            formatter.setTimeZone(calendar.getTimeZone());
            final String dateStr = formatter.format(calendar.getTime());
            final SharedPreferences.Editor editor = getEditor(aContext);
            editor.putString(KEY_FIRST_TIME_BOOT_DATE, dateStr);
            editor.commit();
            Log.d(Log.Tag.FILE, "setFirstTimeBootDate value=" + dateStr);
        }
    }

    /**
     * 最初にアプリを起動した時の時刻を標準形式日付・時刻文字列（"d MMM yyyy HH:mm:ss Z"で記述）で取得。
     * @param aContext Context
     * @return 最初にアプリを起動した時刻の文字列（標準形式日付・時刻文字列で記述）
     */
    public static String getFirstTimeBootDate(final Context aContext) {
        final SharedPreferences pref = getSharedPreferences(aContext);
        // Null until setFirstTimeBootDate has run.
        return pref.getString(KEY_FIRST_TIME_BOOT_DATE, null);
    }

    public static void setScheduleTimerLogMode(final Context aContext, final boolean aUse) {
        Log.d(Log.Tag.FILE, "setScheduleTimerLogMode use=" + aUse);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_SCHEDULE_TIMER_LOG_MODE, aUse);
        editor.commit();
    }

    public static boolean isScheduleTimerLogMode(final Context aContext) {
        // Reads false when absent, as does the doze log flag below.
        return getSharedPreferences(aContext).getBoolean(KEY_SCHEDULE_TIMER_LOG_MODE, false);
    }

    public static void setScheduleTimerSaveDozeLog(final Context aContext, final boolean aUse) {
        Log.d(Log.Tag.FILE, "setScheduleTimerSaveDozeLog use=" + aUse);
        final SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_SCHEDULE_TIMER_SAVE_DOZE_LOG, aUse);
        editor.commit();
    }

    public static boolean isScheduleTimerSaveDozeLog(final Context aContext) {
        return getSharedPreferences(aContext).getBoolean(KEY_SCHEDULE_TIMER_SAVE_DOZE_LOG, false);
    }

    public static boolean getForceDisableHTWTMultipleMode(final Context aContext) {
        // Reads false when absent.
        return getBoolean(aContext, KEY_FORCE_DISABLE_HT_WT_MULTIPLE_MODE, false);
    }

    public static void setForceDisableHTWTMultipleMode(final Context aContext, final boolean aEnabled) {
        Log.d(Log.Tag.FILE, "setForceDisableHTWTMultipleMode enabled=" + aEnabled);
        putBoolean(aContext, KEY_FORCE_DISABLE_HT_WT_MULTIPLE_MODE, aEnabled);
    }

    public static boolean getTimeAdjustmentNotificationEnabled(final Context aContext) {
        // Reads true when absent.
        return getBoolean(aContext, KEY_TIME_ADJUSTMENT_NOTIFICATION_ENABLED, true);
    }

    public static void setTimeAdjustmentNotificationEnabled(final Context aContext, final boolean aEnabled) {
        Log.d(Log.Tag.FILE, "setTimeAdjustmentNotificationEnabled enabled=" + aEnabled);
        putBoolean(aContext, KEY_TIME_ADJUSTMENT_NOTIFICATION_ENABLED, aEnabled);
    }

    public static boolean isSaveWakeLockLog(final Context aContext) {
        // Fetches the same file as getSharedPreferences, by name directly; reads false when
        // absent.
        final SharedPreferences prefs = aContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_SAVE_WAKE_LOCK_LOG, false);
    }

    public static void setSaveWakeLockLog(final Context aContext, final boolean aSave) {
        final SharedPreferences prefs = aContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_SAVE_WAKE_LOCK_LOG, aSave);
        // apply() updates the in-memory values at once and writes to disk asynchronously, unlike
        // the commit() used by every other setter here, so no success result is available.
        editor.apply();
    }

    /**
     * Constant names become part of stored keys through toString(), so renaming or adding a
     * constant changes which keys are read and leaves values under old names orphaned.
     */
    public enum AirDataIntervalTarget {
        General, SOTB, STM
    }
    /**
     * Also part of the interval keys by name, so the same renaming rule applies.
     */
    public enum AirDataIntervalAppState {
        Foreground, Background
    }
}
