package com.dradania.casiolib.util;

import static com.dradania.casiolib.application.WatchInfo.ButtonFunction.getButtonFunction;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.SparseLongArray;

import androidx.annotation.NonNull;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.application.AppControlInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.LaptimeInfo;
import com.dradania.casiolib.application.MailAccountInfo;
import com.dradania.casiolib.application.SoundListInfo;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchDataManager.WatchDataInfo;
import com.dradania.casiolib.application.WatchDataManager.WatchDataType;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.application.WatchInfo.Button;
import com.dradania.casiolib.application.WatchInfo.ConnectionHistory;
import com.dradania.casiolib.application.WatchInfo.TzProvider;
import com.dradania.casiolib.ble.client.RemoteValueCache;
import com.dradania.casiolib.calendar.ScheduleTimerServer;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo.GtsTime;
import com.dradania.casiolib.gts.TimeCorrectInfo.GtsTime.TimeProvider;
import com.dradania.casiolib.location.LocationAndHeightManager;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * データベース(CasioLib内のリソースをまとめて実装)
 */
public final class CasioLibDBHelper extends SQLiteOpenHelper {

    /** データベース(CasioLib) */
    private static final String FILENAME = "casiolib.db";
    /** データベースバージョン(CasioLib) */
    private static final int VERSION = 39;
    /** 大きめに使った場合とってくるカーソルサイズ*/
    private static final int CURSOR_SIZE = 16*1024*1024;

    /**
     * 音楽タイプ
     */
    public enum MusicType {
        /**
         * Phone Finder
         */
        PHONE_FINDER(0),

        /**
         * SynchronousBuzzer(Timer)
         */
        SYNCHRONOUS_BUZZER_TIMER(1),

        /**
         * SynchronousBuzzer(Alarm)
         */
        SYNCHRONOUS_BUZZER_ALARM(2),

        /**
         * SynchronousBuzzer(Auto Lap)
         */
        SYNCHRONOUS_BUZZER_AUTO_LAP(3);

        /** ID */
        final int mId;

        /** コンストラクタ */
        private MusicType(int id) {
            // The id is the value written to music_list.type_id by saveMusicList and used as the
            // filter in getMusicList, so changing a constant's id hides lists already stored under
            // the old value.
            mId = id;
        }

        /**
         * MusicTypeを取得する
         *
         * @param aId ID
         * @return MusicType
         */
        public static MusicType getMusicType(int aId) {
            // Linear scan over every constant comparing the stored id; with four entries the cost
            // is trivial and the order of values() does not matter because ids are distinct.
            for (MusicType type : MusicType.values()) {
                if (type.mId == aId) {
                    return type;
                }
            }
            // Any id with no matching constant, for example 7 or -1, falls back to PHONE_FINDER
            // rather than returning null, so callers never need a null check but an unknown stored
            // value silently reads as the phone-finder list.
            return PHONE_FINDER;
        }
    }

    /**
     * Application or activity context kept for the whole helper lifetime; it is needed later for
     * deleting the database file, for the encryption and decryption calls on mail passwords, for
     * looking up the Bluetooth adapter and for the received-data counter kept in preferences.
     */
    private final Context mContext;

    // //////////////////////////////////////////////////////////////
    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public CasioLibDBHelper(Context context) {
        // Passing VERSION makes the platform compare it with the version stored in the file and
        // call onCreate for a new file or onUpgrade when the stored version is lower; the null
        // factory selects the default cursor implementation, which expandCursorSize later relies
        // on being a windowed cursor.
        super(context, FILENAME, null, VERSION);

        // Stored after the super call because the platform helper does not expose the context it
        // was given, and several methods below need it.
        mContext = context;
    }

    /**
     * データベース系ファイルを全て削除する
     */
    public void deleteAllData() {
        // Logged under the OTHER tag rather than FILE, so it shows with general events instead of
        // the per-table database traces.
        Log.d(Log.Tag.OTHER, "CasioLibDBHelper.deleteAllData()");
        // Context.deleteDatabase removes the named database file together with its journal files;
        // the next getReadableDatabase or getWritableDatabase call will then create a fresh file
        // and run onCreate.
        mContext.deleteDatabase(FILENAME);
    }

    // //////////////////////////////////////////////////////////////

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Only reached when the database file does not exist yet; the platform calls it inside a
        // transaction before handing out the first handle.
        Log.d(Log.Tag.FILE, "CasioLibDBHelper onCreate()");
        // A new database is built by upgrading from version 0: every section's create branch runs,
        // so each table is made with its full current column list by the create helpers and none
        // of the ALTER branches execute, because they all sit in the else part of the oldVersion
        // <= 0 style checks.
        onUpgrade(database, 0, VERSION);
    }

    /**
     * Each section below handles one table independently: when oldVersion is at or below the step
     * before the table existed the table is created with all current columns, otherwise only the
     * ALTER statements for columns newer than oldVersion run. Tracing oldVersion 30: music_list
     * gains type_id, paired_watch gains qx_code only, received_watch_data gains user_profile,
     * physical_settings and unit, log_history gains identifier, the notification filter, location
     * cache, last-adjust-time and scheduled task log tables are created, and finally the two
     * collect-log tables are dropped.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        // The log shows both versions, which is the quickest way to see which branches below were
        // taken on a device, since the sections print nothing themselves.
        Log.d(Log.Tag.FILE, "CasioLibDBHelper onUpgrade() oldVersion=" + oldVersion + ", newVersion=" + newVersion);

        /** 音楽リスト(Uri) */
        // Version32で、"type_id"カラムが追加された
        if (oldVersion <= 0) {
            // A brand-new database receives type_id as part of the CREATE statement, so the ALTER
            // in the next branch must never run for it.
            createMusicListTable(database);
        } else if (oldVersion <= 31) {
            // Rows that existed before the column get type_id 0, which is PHONE_FINDER's id, so
            // music lists saved earlier are read back by getMusicList(PHONE_FINDER). SQLite only
            // allows ADD COLUMN with a NOT NULL constraint when a non-null default is given, which
            // is why the default is part of the statement.
            database.execSQL("ALTER TABLE "
                + MusicList.TABLE_NAME
                + " add "
                + MusicList.TYPE_ID
                + " integer not null default '"
                + MusicType.PHONE_FINDER.mId
                + "';");
        }

        /** メールアカウント */
        if (oldVersion <= 0) {
            // The UNIQUE constraint on address backs the update-by-address upsert in
            // insertOrUpdateMailAccountInfo and the single-row read in getMailAccountInfo; the
            // password column is a blob because it stores the bytes returned by
            // CasioLibUtil.encrypt, not the plain text.
            database.execSQL("CREATE TABLE "
                + MailAccount.TABLE_NAME
                + "("
                + MailAccount._ID + " INTEGER primary key,"
                + MailAccount.ADDRESS + " text not null,"
                + MailAccount.ACCOUNT_NAME + " text not null,"
                + MailAccount.ACCOUNT_PASSWORD + " blob not null," // 暗号化
                + MailAccount.DESCRIPTION + " text,"
                + MailAccount.SERVER_NAME + " text not null,"
                + MailAccount.USE_SSL + " integer not null,"
                + MailAccount.SERVER_PORT + " integer not null,"
                + MailAccount.IS_IMAP + " integer not null,"
                + MailAccount.IS_ENABLED + " integer not null," // boolean
                + MailAccount.NEWEST_DATA + " integer default 0," // Date番号
                + " UNIQUE (" + MailAccount.ADDRESS + ")"
                + ");");
        }

        /** アプリ連携制御 */
        if (oldVersion <= 0) {
            // The app-control table has had no column changes, so it is only ever created for a
            // new database and never altered.
            createAppControlTable(database);
        }

        /** ペアリング済み時計 */
        // version1からversion2で、"connected_order"カラムが追加された
        // version3からversion4で、"remote_value_cache"カラムが追加された
        // version6からversion7で、"watch_id_for_collect_log"カラムが追加された
        // version8からversion9で、"enable_update_digital_attention_data"カラムが追加された
        // version9からversion10で、"module_id"、"serial"カラムが追加された
        // version12からversion13で、"trans_google_analytics_data"カラムが追加された
        // version13からversion14で、"model_name_global"カラムが追加された
        // version13からversion14で、"warranty_start_date"、"warranty_period"カラムが追加された
        // version15からversion16で、"remote_value_cache_for_display"カラムが追加された
        // version26からversion27で、"delete_flag"カラムが追加された
        // version28からversion29で、"pairing_time"カラムが追加された
        // version34からversion35で、"qx_code"カラムが追加された
        if (oldVersion <= 0) {
            // A new database gets every paired_watch column at once; the else branch below replays
            // each later column addition for an older file.
            createPairedWatchTable(database);
        } else {
            // These are cumulative ifs rather than else-ifs, so a database several steps behind
            // gets every missing column in order. For oldVersion 12 the checks add
            // trans_google_analytics_data, the three model and warranty columns,
            // remote_value_cache_for_display, delete_flag, pairing_time and qx_code, and skip
            // everything at or below 9.
            if (oldVersion <= 1) {
                // Existing watches get connected_order 0; the column is NOT NULL, so SQLite
                // requires the default for the rows already present.
                database.execSQL("ALTER TABLE "
                    + PairedWatch.TABLE_NAME
                    + " add "
                    + PairedWatch.CONNECTED_ORDER
                    + " integer not null default '0';");
            }
            if (oldVersion <= 3) {
                // Nullable blob with no default, so existing rows hold NULL; the reader passes
                // whatever getBlob returns straight to the RemoteValueCache constructor.
                database.execSQL("ALTER TABLE "
                    + PairedWatch.TABLE_NAME
                    + " add "
                    + PairedWatch.REMOTE_VALUE_CACHE
                    + " blob;");
            }
            if (oldVersion <= 6) {
                // Nullable text; watches paired before this column read back a null collect-log
                // id.
                database.execSQL("ALTER TABLE "
                    + PairedWatch.TABLE_NAME
                    + " add "
                    + PairedWatch.WATCH_ID_FOR_COLLECT_LOG
                    + " text;");
            }
            if (oldVersion <= 8) {
                // Default 1 keeps the update enabled for watches already stored, matching the
                // reader, which treats any nonzero value as true.
                database.execSQL("ALTER TABLE "
                    + PairedWatch.TABLE_NAME
                    + " add "
                    + PairedWatch.ENABLE_UPDATE_DIGITAL_ATTENTION_DATA
                    + " integer not null default '1';");
            }
            if (oldVersion <= 9) {
                // Module id and serial are added in the same step, so a database at version 9 or
                // lower always gains both together.
                database.execSQL("ALTER TABLE "
                    + PairedWatch.TABLE_NAME
                    + " add "
                    + PairedWatch.MODULE_ID
                    + " text;");
                database.execSQL("ALTER TABLE "
                    + PairedWatch.TABLE_NAME
                    + " add "
                    + PairedWatch.SERIAL
                    + " text;");
            }
            if (oldVersion <= 12) {
                // Added as a blob with no default; rows already present hold NULL here, which
                // getPairedWatchInfoList passes through to WatchInfo unchanged.
                database.execSQL("ALTER TABLE "
                    + PairedWatch.TABLE_NAME
                    + " add "
                    + PairedWatch.TRANS_GOOGLE_ANALYTICS_DATA
                    + " blob;");
            }
            if (oldVersion <= 13) {
                // The model name and both warranty columns arrive in one step; all three are
                // nullable text and read back as null for older rows.
                database.execSQL("ALTER TABLE "
                    + PairedWatch.TABLE_NAME
                    + " add "
                    + PairedWatch.MODEL_NAME_GLOBAL
                    + " text;");
                database.execSQL("ALTER TABLE "
                    + PairedWatch.TABLE_NAME
                    + " add "
                    + PairedWatch.WARRANTY_START_DATE
                    + " text;");
                database.execSQL("ALTER TABLE "
                    + PairedWatch.TABLE_NAME
                    + " add "
                    + PairedWatch.WARRANTY_PERIOD
                    + " text;");
            }
            if (oldVersion <= 15) {
                // The display cache starts as NULL for existing watches; the reader hands that
                // value to replaceData on the cache object the WatchInfo already owns.
                database.execSQL("ALTER TABLE "
                    + PairedWatch.TABLE_NAME
                    + " add "
                    + PairedWatch.REMOTE_VALUE_CACHE_FOR_DISPLAY
                    + " blob;");
            }
            if (oldVersion <= 26) {
                // Existing rows default to 0, so every watch already stored stays visible to
                // getPairedWatchInfoList, which selects only rows whose delete_flag is 0.
                database.execSQL("ALTER TABLE "
                    + PairedWatch.TABLE_NAME
                    + " add "
                    + PairedWatch.DELETE_FLAG
                    + " integer not null default '0';");
            }
            if (oldVersion <= 28) {
                // Zero marks a pairing time that was never recorded; insertOrUpdatePairedWatchInfo
                // replaces it with the current time the next time it sees such a row.
                database.execSQL("ALTER TABLE "
                    + PairedWatch.TABLE_NAME
                    + " add "
                    + PairedWatch.PAIRING_TIME
                    + " integer not null default '0';");
            }
            if (oldVersion <= 34) {
                // The QX code is stored as a blob and starts as NULL for watches already present.
                database.execSQL("ALTER TABLE "
                    + PairedWatch.TABLE_NAME
                    + " add "
                    + PairedWatch.QX_CODE
                    + " blob;");
            }
        }

        /** 現在地ラップ */
        if (oldVersion <= 0) {
            // Lap times have had no schema change, so only a new database creates this table.
            createLaptimeTable(database);
        }

        /** 時計用データ(GMT用など) */
        // Version16からVersion17
        if (oldVersion <= 16) {
            // Any database at step 16 or lower lacks the watch data table altogether, so it is
            // created outright instead of altered.
            createWatchDataTable(database);
        }

        /** 連続送信中断を扱う時計用データ */
        // Version25からVersion26
        if (oldVersion <= 25) {
            // Created for any database at step 25 or lower; no later column change exists, so
            // there is no else branch.
            createWatchDataForInterruptionTable(database);
        }

        /** Received Watch Data */
        // Version29からVersion30
        // version33からversion34で、"user_profile"と"physical_settings"カラムが追加された
        // version36からversion37で、"unit"カラムが追加された
        if (oldVersion <= 29) {
            // Databases at step 29 or lower get the whole received-data table with all current
            // columns, including user_profile, physical_settings and unit.
            createReceivedWatchDataTable(database);
        } else {
            // Only databases that already have the table reach these ALTERs, and each check is
            // cumulative, so oldVersion 30 adds all three columns while oldVersion 35 adds only
            // unit.
            if (oldVersion <= 33) {
                // Profile and physical-settings blobs start as NULL for rows already stored, and
                // getBlob returns null for them when read.
                database.execSQL("ALTER TABLE "
                    + ReceivedWatchData.TABLE_NAME
                    + " add "
                    + ReceivedWatchData.USER_PROFILE
                    + " blob;"
                );
                database.execSQL("ALTER TABLE "
                    + ReceivedWatchData.TABLE_NAME
                    + " add "
                    + ReceivedWatchData.PHYSICAL_SETTINGS
                    + " blob;"
                );
            }
            if (oldVersion <= 36) {
                // Default -1 matches the initial value of ReceivedWatchDataInfo.mUnit, so a row
                // stored before the column existed reads back the same as one inserted without a
                // unit.
                database.execSQL("ALTER TABLE "
                    + ReceivedWatchData.TABLE_NAME
                    + " add "
                    + ReceivedWatchData.UNIT
                    + " integer not null default '-1';"
                );
            }
        }

        /** 写真 */
        if (oldVersion <= 0) {
            // Photos are only ever created for a new database; lap rows refer to them through
            // photo_id.
            createPhotoTable(database);
        }

        /** 接続履歴 */
        if (oldVersion <= 0) {
            // Connection history is created only with a new database; its later columns such as
            // tz_offset are part of the CREATE and have no ALTER.
            createConnectionHistoryTable(database);
        }

        /** Accurate Time Collect Log */
        // Version4からVersion5で追加された
        if (oldVersion <= 4) {
            // Created for any database at step 4 or lower; it is dropped again at the end of this
            // same method whenever oldVersion is 38 or lower, so on a fresh database it exists
            // only during onUpgrade.
            createAccurateTimeCollectLogTable(database);
        }

        /** Watch Status */
        // Version5からVersion6で追加された
        // Version 7 から Version8でカラムが追加された
        // Version 11 から Version12でカラムが追加された
        if (oldVersion <= 5) {
            // Any database at step 5 or lower gets the full watch_status layout including every
            // counter and error column.
            createWatchStatusTable(database);
        } else {
            if (oldVersion <= 7) {
                // The else part runs only for files that already have watch_status; the counters
                // added here default to -1 on rows already stored, while the flag-like columns
                // default to 0, which read back as false since the readers test for values above
                // 0.
                database.execSQL("ALTER TABLE "
                    + WatchStatusColumns.TABLE_NAME
                    + " add "
                    + WatchStatusColumns.CHARGE_POWER_DA
                    + " integer not null default '-1';");

                database.execSQL("ALTER TABLE "
                    + WatchStatusColumns.TABLE_NAME
                    + " add "
                    + WatchStatusColumns.BATTERY_PEAK
                    + " integer not null default '-1';");
                database.execSQL("ALTER TABLE "
                    + WatchStatusColumns.TABLE_NAME
                    + " add "
                    + WatchStatusColumns.SLEEP_TIME
                    + " integer not null default '-1';");

                database.execSQL("ALTER TABLE "
                    + WatchStatusColumns.TABLE_NAME
                    + " add "
                    + WatchStatusColumns.GPS_TIME_PLACE_GET_COUNT
                    + " integer not null default '-1';");

                // Default 0 rather than -1 for this column, so older status rows read back a zero
                // hand count.
                database.execSQL("ALTER TABLE "
                    + WatchStatusColumns.TABLE_NAME
                    + " add "
                    + WatchStatusColumns.AUTO_HAND_SET_HANDS
                    + " integer not null default '0';");
            }
            if (oldVersion <= 11) {
                // Default 0 for the other-BLE time-set counter on existing rows.
                database.execSQL("ALTER TABLE "
                    + WatchStatusColumns.TABLE_NAME
                    + " add "
                    + WatchStatusColumns.SET_TIME_OTHER_BLE_COUNT
                    + " integer not null default '0';");
            }
            if (oldVersion <= 27) {
                // Step 27 adds three counters defaulting to -1, two max values defaulting to -1
                // and four error flags defaulting to 0, all in one block so a database at step 27
                // or lower always gains the whole group.
                database.execSQL("ALTER TABLE "
                    + WatchStatusColumns.TABLE_NAME
                    + " add "
                    + WatchStatusColumns.LIGHT_COUNT
                    + " integer not null default '-1';");
                database.execSQL("ALTER TABLE "
                    + WatchStatusColumns.TABLE_NAME
                    + " add "
                    + WatchStatusColumns.BUZZER_COUNT
                    + " integer not null default '-1';");
                database.execSQL("ALTER TABLE "
                    + WatchStatusColumns.TABLE_NAME
                    + " add "
                    + WatchStatusColumns.TIDE_CALC_COUNT
                    + " integer not null default '-1';");
                database.execSQL("ALTER TABLE "
                    + WatchStatusColumns.TABLE_NAME
                    + " add "
                    + WatchStatusColumns.SECOND_HAND_POSITION_AUTO_DETECTION_MAX_VALUE
                    + " integer not null default '-1';");
                database.execSQL("ALTER TABLE "
                    + WatchStatusColumns.TABLE_NAME
                    + " add "
                    + WatchStatusColumns.SECOND_HAND_POSITION_AUTO_DETECTION_POLARITY_ERROR
                    + " integer not null default '0';");
                database.execSQL("ALTER TABLE "
                    + WatchStatusColumns.TABLE_NAME
                    + " add "
                    + WatchStatusColumns.SECOND_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR
                    + " integer not null default '0';");
                database.execSQL("ALTER TABLE "
                    + WatchStatusColumns.TABLE_NAME
                    + " add "
                    + WatchStatusColumns.MINUTE_HAND_POSITION_AUTO_DETECTION_MAX_VALUE
                    + " integer not null default '-1';");
                database.execSQL("ALTER TABLE "
                    + WatchStatusColumns.TABLE_NAME
                    + " add "
                    + WatchStatusColumns.MINUTE_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR
                    + " integer not null default '0';");
                database.execSQL("ALTER TABLE "
                    + WatchStatusColumns.TABLE_NAME
                    + " add "
                    + WatchStatusColumns.PULSE_CONTROLLER_ERROR
                    + " integer not null default '0';");
            }
        }

        /** 時計、OSの状態ログ */
        // Version6からVersion7で追加された
        if (oldVersion <= 6) {
            // Created for databases at step 6 or lower; like the accurate-time log it is dropped
            // at the end of this method for any oldVersion of 38 or lower.
            createWatchConnectionCollectLogTable(database);
        } else {
            // Version 14 から Version15で新規にカラムが追加された
            if (oldVersion <= 14) {
                // The ten air-data columns are added as nullable text on one step; for databases
                // at step 7 to 14 they are added and then dropped with the table a few statements
                // later in the same call.
                database.execSQL("ALTER TABLE "
                    + WatchConnectionCollectLogColumns.TABLE_NAME
                    + " add "
                    + WatchConnectionCollectLogColumns.AIR_DATA_RESULT
                    + " text;");
                database.execSQL("ALTER TABLE "
                    + WatchConnectionCollectLogColumns.TABLE_NAME
                    + " add "
                    + WatchConnectionCollectLogColumns.AIR_DATA_WATCH_VERSION
                    + " text;");
                database.execSQL("ALTER TABLE "
                    + WatchConnectionCollectLogColumns.TABLE_NAME
                    + " add "
                    + WatchConnectionCollectLogColumns.AIR_DATA_APP_VERSION
                    + " text;");
                database.execSQL("ALTER TABLE "
                    + WatchConnectionCollectLogColumns.TABLE_NAME
                    + " add "
                    + WatchConnectionCollectLogColumns.AIR_DATA_CATEGORIES
                    + " text;");
                database.execSQL("ALTER TABLE "
                    + WatchConnectionCollectLogColumns.TABLE_NAME
                    + " add "
                    + WatchConnectionCollectLogColumns.AIR_DATA_BATTERY_LEVEL
                    + " text;");
                database.execSQL("ALTER TABLE "
                    + WatchConnectionCollectLogColumns.TABLE_NAME
                    + " add "
                    + WatchConnectionCollectLogColumns.AIR_DATA_TEMPERATURE
                    + " text;");
                database.execSQL("ALTER TABLE "
                    + WatchConnectionCollectLogColumns.TABLE_NAME
                    + " add "
                    + WatchConnectionCollectLogColumns.AIR_DATA_FLASH_STATUS
                    + " text;");
                database.execSQL("ALTER TABLE "
                    + WatchConnectionCollectLogColumns.TABLE_NAME
                    + " add "
                    + WatchConnectionCollectLogColumns.AIR_DATA_START_STATE_REASON
                    + " text;");
                database.execSQL("ALTER TABLE "
                    + WatchConnectionCollectLogColumns.TABLE_NAME
                    + " add "
                    + WatchConnectionCollectLogColumns.AIR_DATA_MTU_SIZE
                    + " text;");
                database.execSQL("ALTER TABLE "
                    + WatchConnectionCollectLogColumns.TABLE_NAME
                    + " add "
                    + WatchConnectionCollectLogColumns.AIR_DATA_RESTART_SECTOR_COUNT
                    + " text;");
            }
        }

        /** 端末位置情報取得結果 */
        // Version 17からVersion18で新規に追加された
        // Version 21からVersion22で新規にカラムが追加された
        // Version 23からVersion24で新規にカラムが追加された
        if (oldVersion <= 17) {
            // Databases at step 17 or lower get the table with all current columns, including
            // geoid_height and watch_result.
            createLocationResultHistoryTable(database);
        } else if (oldVersion <= 20) {
            // Databases at step 18 to 20 lose their location history: the table is dropped and
            // recreated with the current column set instead of altered, so any rows stored before
            // are discarded.
            database.execSQL("DROP TABLE " + LocationResultHistoryColumns.TABLE_NAME + ";");
            createLocationResultHistoryTable(database);
        } else {
            if (oldVersion <= 21) {
                // Geoid height is nullable; the readers map a NULL here to Double.NaN.
                database.execSQL("ALTER TABLE "
                    + LocationResultHistoryColumns.TABLE_NAME
                    + " add "
                    + LocationResultHistoryColumns.GEOID_HEIGHT
                    + " real;");
            }
            if (oldVersion <= 23) {
                // Watch result is nullable; readers map a NULL to -1.
                database.execSQL("ALTER TABLE "
                    + LocationResultHistoryColumns.TABLE_NAME
                    + " add "
                    + LocationResultHistoryColumns.WATCH_RESULT
                    + " integer;");
            }
        }

        /** 端末位置情報取得結果(OnWriteWatch用) */
        // Version 22からVersion23で新規に追加された
        // Version 23からVersion24で新規にカラムが追加された
        if (oldVersion <= 22) {
            // Databases at step 22 or lower get the on-write-watch table with watch_result already
            // present.
            createLocationResultHistoryOnWriteWatchTable(database);
        } else if (oldVersion <= 23) {
            // Only a database exactly at step 23 needs the watch_result column; step 24 or later
            // already has it.
            database.execSQL("ALTER TABLE "
                + LocationResultHistoryOnWriteWatchColumns.TABLE_NAME
                + " add "
                + LocationResultHistoryOnWriteWatchColumns.WATCH_RESULT
                + " integer;");
        }

        /** ペアリング済み時計履歴(アプリ連携用) */
        // Verision18からVersion19で追加された
        if (oldVersion <= 18) {
            // The history table used for app linkage is created once and never altered.
            createPairedWatchHistoryTable(database);
        }

        /** Log情報 */
        // Verision24からVersion25で追加された
        // Version 30からVersion31で新規にカラムが追加された
        if (oldVersion <= 24) {
            // Databases at step 24 or lower get log_history with the identifier column already
            // present.
            createLogHistoryTable(database);
        } else if (oldVersion <= 30) {
            // Rows stored before the identifier column hold NULL, and SQL = never matches NULL, so
            // getLogList(type, identifier) never returns those older entries while
            // getLogList(type) still does.
            database.execSQL("ALTER TABLE " + LogHistoryColumns.TABLE_NAME
                + " add " + LogHistoryColumns.IDENTIFIER + " text;");
        }

        /** スケジュールタイマー送信ログ情報(アプリ連携用) */
        // Verision25からVersion26で追加された
        if (oldVersion <= 25) {
            // Created for databases at step 25 or lower, in the same step as the interruption
            // table above.
            createScheduleTimerSendLogTable(database);
        }

        /** 通知フィルタ対象アプリ設定(アプリ連携用) */
        // Verision32からVersion33で追加された
        if (oldVersion <= 32) {
            // The notification filter table is created whole;
            // replaceNotificationFilterApplicationOnList later replaces its entire contents on
            // each save.
            createNotificationFilterApplicationTable(database);
        }

        /** 端末位置情報キャッシュ(アプリ連携用) */
        // Verision34からVersion35で追加された
        if (oldVersion <= 34) {
            // Created for databases at step 34 or lower; this is the step that also adds qx_code
            // to paired_watch.
            createLocationCacheTable(database);
        }

        // 最終時刻合わせ完了日時情報
        if (oldVersion <= 35) {
            // Last adjustment times get their own table with a soft-delete flag, created for any
            // database at step 35 or lower.
            createLastAdjustmentTimeTable(database);
        }

        // ScheduledTaskLog
        if (oldVersion <= 37) {
            // Databases at step 37 or lower gain the scheduled task log table.
            createScheduledTaskLogTable(database);
        }

        // Version 39で以下2つのテーブルを削除する
        if (oldVersion <= 38) {
            // DROP TABLE has no IF EXISTS, so both tables must exist at this point. For oldVersion
            // 4 or lower the accurate-time table, and for oldVersion 6 or lower the connection log
            // table, were created earlier in this same call; for higher oldVersion values the
            // statement depends on the table still being present in the file.
            database.execSQL("DROP TABLE " + AccurateTimeCollectLogColumns.TABLE_NAME + ";");
            // Runs right after the first drop; if either DROP throws, the platform's upgrade
            // transaction is rolled back and the stored version stays unchanged.
            database.execSQL("DROP TABLE " + WatchConnectionCollectLogColumns.TABLE_NAME + ";");
        }
    }

    // //////////////////////////////////////////////////////////////

    private static void createMusicListTable(SQLiteDatabase database) {
        // The default literal is split across two concatenations: with PHONE_FINDER's id 0 the
        // tail becomes "default '0');", closing both the quote and the column list.
        database.execSQL("CREATE TABLE "
            + MusicList.TABLE_NAME
            + "("
            + MusicList._ID + " INTEGER primary key,"
            + MusicList.URI + " text not null,"
            + MusicList.TITLE + " text not null,"
            + MusicList.TYPE_ID + " integer not null default '" + MusicType.PHONE_FINDER.mId + ""
            + "');");
    }

    /**
     * autoincrement keeps row ids from being reused after deletes; app_name has no UNIQUE
     * constraint, so at most one row per name depends on insertOrUpdateAppControlInfo running
     * update before insert.
     */
    private static void createAppControlTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE "
            + AppControl.TABLE_NAME
            + "("
            + AppControl._ID + " INTEGER primary key autoincrement,"
            + AppControl.PACKAGE_NAME + " text,"
            + AppControl.APP_NAME + " text not null,"
            + AppControl.OWNER + " integer not null,"
            + AppControl.REGISTED_TIME + " integer not null"
            + ");");
    }

    private static void createPairedWatchTable(SQLiteDatabase database) {
        // device_address carries no UNIQUE constraint, so one row per watch is kept only because
        // insertOrUpdatePairedWatchInfo tries update first; device_name is NOT NULL, which is why
        // that method skips the insert when the name is empty.
        database.execSQL("CREATE TABLE "
            + PairedWatch.TABLE_NAME
            + "("
            + PairedWatch._ID + " INTEGER primary key autoincrement,"
            + PairedWatch.DEVICE_ADDRESS + " text not null,"
            + PairedWatch.DEVICE_NAME + " text not null,"
            + PairedWatch.NAME + " text not null,"
            + PairedWatch.WATCH_ID_FOR_COLLECT_LOG + " text,"
            + PairedWatch.CONNECTED_TIME + " integer not null,"
            + PairedWatch.CONNECTED_ORDER + " integer not null default '0',"
            + PairedWatch.BUTTON_1_FUNCTION + " integer not null,"
            + PairedWatch.BUTTON_2_FUNCTION + " integer not null,"
            + PairedWatch.BUTTON_3_FUNCTION + " integer not null,"
            + PairedWatch.BUTTON_4_FUNCTION + " integer not null,"
            + PairedWatch.BUTTON_5_FUNCTION + " integer not null,"
            + PairedWatch.WT_CITY_LIST + " text,"
            + PairedWatch.WT_EXTRA_CITY + " text,"
            + PairedWatch.AUTO_CONNECT_TIME + " integer not null default '-1',"
            + PairedWatch.AUTO_CONNECT_HISTORY + " text,"
            + PairedWatch.TRANS_GOOGLE_ANALYTICS_DATA + " blob,"
            + PairedWatch.TRANS_GOOGLE_ANALYTICS_TIME + " integer not null default '0',"
            + PairedWatch.BATTERY_LOG_HISTORY + " blob,"
            + PairedWatch.TIME_DATA + " text,"
            + PairedWatch.REMOTE_VALUE_CACHE + " blob,"
            + PairedWatch.REMOTE_VALUE_CACHE_FOR_DISPLAY + " blob,"
            + PairedWatch.ENABLE_UPDATE_DIGITAL_ATTENTION_DATA + " integer not null default '1',"
            + PairedWatch.MODULE_ID + " text,"
            + PairedWatch.QX_CODE + " blob,"
            + PairedWatch.SERIAL + " text,"
            + PairedWatch.MODEL_NAME_GLOBAL + " text,"
            + PairedWatch.WARRANTY_START_DATE + " text,"
            + PairedWatch.WARRANTY_PERIOD + " text,"
            + PairedWatch.DELETE_FLAG + " integer not null default '0',"
            + PairedWatch.PAIRING_TIME + " integer not null default '0'"
            + ");");
    }

    private static void createConnectionHistoryTable(SQLiteDatabase database) {
        // TZ_PROVIDER's default is read from TzProvider.UNKNOWN when the table is built, so rows
        // inserted without a provider read back as unknown.
        database.execSQL("CREATE TABLE "
            + ConnectionHistoryColumns.TABLE_NAME
            + "("
            + ConnectionHistoryColumns._ID + " INTEGER primary key autoincrement,"
            + ConnectionHistoryColumns.DEVICE_ADDRESS + " text not null,"
            + ConnectionHistoryColumns.TIME_PROVIDER + " integer not null,"
            + ConnectionHistoryColumns.TIME + " integer not null,"
            + ConnectionHistoryColumns.OFFSET + " integer not null,"
            + ConnectionHistoryColumns.KINDS + " integer not null,"
            + ConnectionHistoryColumns.TZ_OFFSET + " integer not null default '0',"
            + ConnectionHistoryColumns.DST_OFFSET + " integer not null default '0',"
            + ConnectionHistoryColumns.TZ_PROVIDER + " integer not null default '" + WatchInfo.TzProvider.UNKNOWN.getValue() + "'"
            + ");");
    }

    private static void createLastAdjustmentTimeTable(SQLiteDatabase database) {
        // One row per device address, upserted and soft-deleted through delete_flag instead of
        // removed.
        database.execSQL("CREATE TABLE "
            + LastAdjustmentTimeColumns.TABLE_NAME
            + "("
            + LastAdjustmentTimeColumns._ID + " INTEGER primary key autoincrement,"
            + LastAdjustmentTimeColumns.DEVICE_ADDRESS + " text not null,"
            + LastAdjustmentTimeColumns.TIME + " integer not null,"
            + LastAdjustmentTimeColumns.DELETE_FLAG + " integer not null default '0'"
            + ");");
    }

    private static void createLaptimeTable(SQLiteDatabase database) {
        // Nothing enforces uniqueness here; the pair of device_type and time is treated as the key
        // by insertLaptimeInfo, updateLaptimeInfo and deleteLaptimeInfo in code.
        database.execSQL("CREATE TABLE "
            + Laptime.TABLE_NAME
            + "("
            + Laptime._ID + " INTEGER primary key autoincrement,"
            + Laptime.DEVICE_TYPE + " text,"
            + Laptime.TIME + " text not null,"
            + Laptime.TITLE + " text,"
            + Laptime.DATA + " blob not null,"
            + Laptime.LENGTH + " integer not null,"
            + Laptime.LENGTH_UNIT + " text,"
            + Laptime.PHOTO_ID + " integer"
            + ");");
    }

    private static void createWatchDataTable(SQLiteDatabase database) {
        // Both file_path and data are nullable; getWatchDataInfo reads the blob first and falls
        // back to loading the file when the blob is NULL.
        database.execSQL("CREATE TABLE "
            + WatchData.TABLE_NAME
            + "("
            + WatchData._ID + " INTEGER primary key autoincrement,"
            + WatchData.NAME + " text not null,"
            + WatchData.FILE_PATH + " text,"
            + WatchData.DATA + " blob,"
            + WatchData.DEVICE_TYPE + " text,"
            + WatchData.DATA_TYPE + " integer"
            + ");");
    }

    private static void createWatchDataForInterruptionTable(SQLiteDatabase database) {
        // Rows are grouped only by module_id; several rows for one module are kept and returned
        // together by getWatchDataForInterruptionInfoList.
        database.execSQL("CREATE TABLE "
            + WatchDataForInterruption.TABLE_NAME
            + "("
            + WatchDataForInterruption._ID + " INTEGER primary key autoincrement,"
            + WatchDataForInterruption.MODULE_ID + " text not null,"
            + WatchDataForInterruption.DATA_TYPE + " integer,"
            + WatchDataForInterruption.DATA_NUM + " integer,"
            + WatchDataForInterruption.DATA + " blob"
            + ");");
    }

    private static void createReceivedWatchDataTable(SQLiteDatabase database) {
        // linked_data_id is a plain integer with no foreign key; the link between rows is kept by
        // the insert and delete code, which writes the linked row first and removes it with its
        // owner.
        database.execSQL("CREATE TABLE "
            + ReceivedWatchData.TABLE_NAME
            + "("
            + ReceivedWatchData._ID + " INTEGER primary key autoincrement,"
            + ReceivedWatchData.DEVICE_ADDRESS + " text not null,"
            + ReceivedWatchData.DATA_TYPE + " integer,"
            + ReceivedWatchData.DATA_NO + " integer,"
            + ReceivedWatchData.UNIT + " integer not null default '-1',"
            + ReceivedWatchData.DATA + " blob,"
            + ReceivedWatchData.USER_PROFILE + " blob,"
            + ReceivedWatchData.PHYSICAL_SETTINGS + " blob,"
            + ReceivedWatchData.LINKED_DATA_ID + " integer"
            + ");");
    }

    private static void createPhotoTable(SQLiteDatabase database) {
        // The data blob is NOT NULL, so inserting a null photo fails inside insert and yields -1.
        database.execSQL("CREATE TABLE "
            + Photo.TABLE_NAME
            + "("
            + Photo._ID + " INTEGER primary key autoincrement,"
            + Photo.DATA + " blob not null"
            + ");");
    }

    private static void createAccurateTimeCollectLogTable(SQLiteDatabase database) {
        // Several columns are NOT NULL without a default, so any insert into this table would have
        // to supply them; the table is removed again at the end of onUpgrade.
        database.execSQL("CREATE TABLE "
            + AccurateTimeCollectLogColumns.TABLE_NAME
            + "("
            + AccurateTimeCollectLogColumns._ID + " INTEGER primary key autoincrement,"
            + AccurateTimeCollectLogColumns.GTS_CURRENT_TIME + " text not null,"
            + AccurateTimeCollectLogColumns.GTS_CURRENT_TIME_MILLIS + " integer not null,"
            + AccurateTimeCollectLogColumns.DEVICE_BRAND + " text,"
            + AccurateTimeCollectLogColumns.DEVICE_MANUFACTURER + " text,"
            + AccurateTimeCollectLogColumns.DEVICE_MODEL + " text,"
            + AccurateTimeCollectLogColumns.OS_VERSION + " text not null,"
            + AccurateTimeCollectLogColumns.APP_NAME + " text not null,"
            + AccurateTimeCollectLogColumns.APP_VERSION + " text not null,"
            + AccurateTimeCollectLogColumns.GTS_UPDATE_REASON + " integer not null,"
            + AccurateTimeCollectLogColumns.SIM_OPERATOR + " text,"
            + AccurateTimeCollectLogColumns.NETWORK_TYPE + " integer,"
            + AccurateTimeCollectLogColumns.CONNECTION_TYPE + " integer,"
            + AccurateTimeCollectLogColumns.WIFI_LINK_SPEED + " integer,"
            + AccurateTimeCollectLogColumns.IS_AUTO_TIME + " integer not null default '0',"
            + AccurateTimeCollectLogColumns.IS_AUTO_TIME_ZONE + " integer not null default '0',"
            + AccurateTimeCollectLogColumns.TIME_ZONE_ID + " text not null,"
            + AccurateTimeCollectLogColumns.CITY_NO + " integer not null default '0',"
            + AccurateTimeCollectLogColumns.OS_DIFF + " text not null,"
            + AccurateTimeCollectLogColumns.LOCATION_PROVIDER + " integer not null,"
            + AccurateTimeCollectLogColumns.LOC_PAST_MINUTES + " integer not null,"
            + AccurateTimeCollectLogColumns.LOC_DIFF + " text not null,"
            + AccurateTimeCollectLogColumns.GTS_UPDATE_RESULT + " integer not null,"
            + AccurateTimeCollectLogColumns.OFFSET_PAST_MINUTES + " integer not null,"
            + AccurateTimeCollectLogColumns.NTP_DATA_LIST_NUM + " integer not null,"
            + AccurateTimeCollectLogColumns.NTP1_RTT + " integer,"
            + AccurateTimeCollectLogColumns.NTP1_STRATUM + " integer,"
            + AccurateTimeCollectLogColumns.NTP2_RTT + " integer,"
            + AccurateTimeCollectLogColumns.NTP2_STRATUM + " integer,"
            + AccurateTimeCollectLogColumns.NTP3_RTT + " integer,"
            + AccurateTimeCollectLogColumns.NTP3_STRATUM + " integer,"
            + AccurateTimeCollectLogColumns.NTP4_RTT + " integer,"
            + AccurateTimeCollectLogColumns.NTP4_STRATUM + " integer,"
            + AccurateTimeCollectLogColumns.HAS_GPS_TIME + " integer not null default '0',"
            + AccurateTimeCollectLogColumns.OS_TIME_OFFSET + " integer not null,"
            + AccurateTimeCollectLogColumns.CACHE_LOC_DIFF + " text not null default '',"
            + AccurateTimeCollectLogColumns.IS_GTS_CURRENT_SUMMER_TIME + " integer not null default '-1',"
            + AccurateTimeCollectLogColumns.BATTERY_LEVEL + " integer not null default '-1',"
            + AccurateTimeCollectLogColumns.IS_BATTERY_CHARGING + " integer not null default '-1'"
            + ");");

    }

    private static void createWatchStatusTable(SQLiteDatabase database) {
        // No UNIQUE constraint on device_address and date; insertOrUpdateWatchStatusList keeps one
        // row per pair by updating before inserting.
        database.execSQL("CREATE TABLE "
            + WatchStatusColumns.TABLE_NAME
            + "("
            + WatchStatusColumns._ID + " INTEGER primary key autoincrement,"
            + WatchStatusColumns.DEVICE_ADDRESS + " text not null,"
            + WatchStatusColumns.DATE + " integer not null,"
            + WatchStatusColumns.SET_TIME_COUNT + " integer not null,"
            + WatchStatusColumns.SET_TIME_OTHER_BLE_COUNT + " integer not null default '0',"
            + WatchStatusColumns.CHARGE_POWER + " integer not null,"
            + WatchStatusColumns.CHARGE_POWER_DA + " integer not null default '-1',"
            + WatchStatusColumns.BATTERY_PEAK + " integer not null default '-1',"
            + WatchStatusColumns.SLEEP_TIME + " integer not null default '-1',"
            + WatchStatusColumns.GPS_TIME_PLACE_GET_COUNT + " integer not null default '-1',"
            + WatchStatusColumns.AUTO_HAND_SET_HANDS + " integer not null default '0',"
            + WatchStatusColumns.LIGHT_COUNT + " integer not null default '-1',"
            + WatchStatusColumns.BUZZER_COUNT + " integer not null default '-1',"
            + WatchStatusColumns.TIDE_CALC_COUNT + " integer not null default '-1',"
            + WatchStatusColumns.SECOND_HAND_POSITION_AUTO_DETECTION_MAX_VALUE + " integer not null default '-1',"
            + WatchStatusColumns.SECOND_HAND_POSITION_AUTO_DETECTION_POLARITY_ERROR + " integer not null default '0',"
            + WatchStatusColumns.SECOND_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR + " integer not null default '0',"
            + WatchStatusColumns.MINUTE_HAND_POSITION_AUTO_DETECTION_MAX_VALUE + " integer not null default '-1',"
            + WatchStatusColumns.MINUTE_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR + " integer not null default '0',"
            + WatchStatusColumns.PULSE_CONTROLLER_ERROR + " integer not null default '0'"
            + ");");
    }

    private void createWatchConnectionCollectLogTable(SQLiteDatabase database) {
        // Every value column except the id, watch id and collection time is text, so numbers
        // logged here would be stored as strings.
        database.execSQL("CREATE TABLE "
            + WatchConnectionCollectLogColumns.TABLE_NAME
            + "("
            + WatchConnectionCollectLogColumns._ID + " INTEGER primary key autoincrement,"
            + WatchConnectionCollectLogColumns.WATCH_ID + " text,"
            + WatchConnectionCollectLogColumns.COLLECT_TIME_MILLIS + " integer not null,"
            + WatchConnectionCollectLogColumns.CITY_NO + " text not null default '0',"
            + WatchConnectionCollectLogColumns.DEVICE_BRAND + " text,"
            + WatchConnectionCollectLogColumns.DEVICE_MANUFACTURER + " text,"
            + WatchConnectionCollectLogColumns.DEVICE_MODEL + " text,"
            + WatchConnectionCollectLogColumns.OS_VERSION + " text not null,"
            + WatchConnectionCollectLogColumns.APP_NAME + " text not null,"
            + WatchConnectionCollectLogColumns.APP_VERSION + " text not null,"
            + WatchConnectionCollectLogColumns.SIM_OPERATOR + " text,"
            + WatchConnectionCollectLogColumns.NETWORK_TYPE + " text,"
            + WatchConnectionCollectLogColumns.CONNECTION_TYPE + " text,"
            + WatchConnectionCollectLogColumns.WIFI_LINK_SPEED + " text,"
            + WatchConnectionCollectLogColumns.AIRPLANE_MODE + " text,"
            + WatchConnectionCollectLogColumns.WIFI_STATE + " text,"
            + WatchConnectionCollectLogColumns.LOG_TYPE + " text,"
            + WatchConnectionCollectLogColumns.BATTERY_LEVEL + " text,"
            + WatchConnectionCollectLogColumns.IS_BATTERY_CHARGING + " text,"
            + WatchConnectionCollectLogColumns.CLEAR_OS_PAIRING_FLAG + " text,"
            + WatchConnectionCollectLogColumns.APP_STATE + " text,"
            + WatchConnectionCollectLogColumns.CLEAR_APP_PAIRING_FLAG + " text,"
            + WatchConnectionCollectLogColumns.BLE_WATCH_MODEL + " text,"
            + WatchConnectionCollectLogColumns.BLE_CONNECT_TYPE + " text,"
            + WatchConnectionCollectLogColumns.BLE_DISCONNECTED_STATE + " text,"
            + WatchConnectionCollectLogColumns.BLE_CONNECTION_TIME + " text,"
            + WatchConnectionCollectLogColumns.BLE_DISCONNECTED_REASON + " text,"
            + WatchConnectionCollectLogColumns.BLE_RSSI0 + " text,"
            + WatchConnectionCollectLogColumns.BLE_RSSI1 + " text,"
            + WatchConnectionCollectLogColumns.BLE_RSSI2 + " text,"
            + WatchConnectionCollectLogColumns.BLE_RSSI3 + " text,"
            + WatchConnectionCollectLogColumns.AIR_DATA_RESULT + " text,"
            + WatchConnectionCollectLogColumns.AIR_DATA_WATCH_VERSION + " text,"
            + WatchConnectionCollectLogColumns.AIR_DATA_APP_VERSION + " text,"
            + WatchConnectionCollectLogColumns.AIR_DATA_CATEGORIES + " text,"
            + WatchConnectionCollectLogColumns.AIR_DATA_BATTERY_LEVEL + " text,"
            + WatchConnectionCollectLogColumns.AIR_DATA_TEMPERATURE + " text,"
            + WatchConnectionCollectLogColumns.AIR_DATA_FLASH_STATUS + " text,"
            + WatchConnectionCollectLogColumns.AIR_DATA_START_STATE_REASON + " text,"
            + WatchConnectionCollectLogColumns.AIR_DATA_MTU_SIZE + " text,"
            + WatchConnectionCollectLogColumns.AIR_DATA_RESTART_SECTOR_COUNT + " text"
            + ");");
    }

    private void createLocationResultHistoryTable(SQLiteDatabase database) {
        // Coordinates and accuracies are nullable REAL columns so that a missing value can be
        // stored as NULL and read back as NaN.
        database.execSQL("CREATE TABLE "
            + LocationResultHistoryColumns.TABLE_NAME
            + "("
            + LocationResultHistoryColumns._ID + " INTEGER primary key autoincrement,"
            + LocationResultHistoryColumns.DEVICE_ADDRESS + " text,"
            + LocationResultHistoryColumns.TIMESTAMP + " integer,"
            + LocationResultHistoryColumns.EVENT + " integer,"
            + LocationResultHistoryColumns.LATITUDE + " real,"
            + LocationResultHistoryColumns.LONGITUDE + " real,"
            + LocationResultHistoryColumns.ALTITUDE + " real,"
            + LocationResultHistoryColumns.GEOID_HEIGHT + " real,"
            + LocationResultHistoryColumns.ACCURACY + " real,"
            + LocationResultHistoryColumns.VERTICAL_ACCURACY + " real,"
            + LocationResultHistoryColumns.PROVIDER + " text,"
            + LocationResultHistoryColumns.REQUEST_TIME_LIST + " text,"
            + LocationResultHistoryColumns.SEQUENCE_PATH + " text,"
            + LocationResultHistoryColumns.ERROR_MESSAGE + " text,"
            + LocationResultHistoryColumns.WATCH_RESULT + " integer"
            + ");");
    }

    private void createLocationResultHistoryOnWriteWatchTable(SQLiteDatabase database) {
        // Same layout as location_result_history; the on-write-watch methods keep one row per
        // device and event through update-then-insert.
        database.execSQL("CREATE TABLE "
            + LocationResultHistoryOnWriteWatchColumns.TABLE_NAME
            + "("
            + LocationResultHistoryOnWriteWatchColumns._ID + " INTEGER primary key autoincrement,"
            + LocationResultHistoryOnWriteWatchColumns.DEVICE_ADDRESS + " text,"
            + LocationResultHistoryOnWriteWatchColumns.TIMESTAMP + " integer,"
            + LocationResultHistoryOnWriteWatchColumns.EVENT + " integer,"
            + LocationResultHistoryOnWriteWatchColumns.LATITUDE + " real,"
            + LocationResultHistoryOnWriteWatchColumns.LONGITUDE + " real,"
            + LocationResultHistoryOnWriteWatchColumns.ALTITUDE + " real,"
            + LocationResultHistoryOnWriteWatchColumns.GEOID_HEIGHT + " real,"
            + LocationResultHistoryOnWriteWatchColumns.ACCURACY + " real,"
            + LocationResultHistoryOnWriteWatchColumns.VERTICAL_ACCURACY + " real,"
            + LocationResultHistoryOnWriteWatchColumns.PROVIDER + " text,"
            + LocationResultHistoryOnWriteWatchColumns.REQUEST_TIME_LIST + " text,"
            + LocationResultHistoryOnWriteWatchColumns.SEQUENCE_PATH + " text,"
            + LocationResultHistoryOnWriteWatchColumns.ERROR_MESSAGE + " text,"
            + LocationResultHistoryOnWriteWatchColumns.WATCH_RESULT + " integer"
            + ");");
    }

    private static void createPairedWatchHistoryTable(SQLiteDatabase database) {
        // Device name is NOT NULL, matching the rule in insertOrUpdatePairedWatchHistory that a
        // row is only inserted when a name is known.
        database.execSQL("CREATE TABLE "
            + PairedWatchHistory.TABLE_NAME
            + "("
            + PairedWatchHistory._ID + " INTEGER primary key autoincrement,"
            + PairedWatchHistory.DEVICE_ADDRESS + " text not null,"
            + PairedWatchHistory.DEVICE_NAME + " text not null,"
            + PairedWatchHistory.WATCH_ID_FOR_COLLECT_LOG + " text,"
            + PairedWatchHistory.MODULE_ID + " text"
            + ");");
    }

    private static void createLogHistoryTable(SQLiteDatabase database) {
        // type is required and identifier optional, matching the two insertLog overloads.
        database.execSQL("CREATE TABLE "
            + LogHistoryColumns.TABLE_NAME
            + "("
            + LogHistoryColumns._ID + " INTEGER primary key autoincrement,"
            + LogHistoryColumns.TYPE + " integer not null,"
            + LogHistoryColumns.IDENTIFIER + " text,"
            + LogHistoryColumns.MESSAGE + " text"
            + ");");
    }

    private static void createScheduleTimerSendLogTable(SQLiteDatabase database) {
        // All event columns are nullable so that a log with no events can be stored as one row
        // holding only the address and timestamp.
        database.execSQL("CREATE TABLE "
            + ScheduleTimerSendLogColumns.TABLE_NAME
            + "("
            + ScheduleTimerSendLogColumns._ID + " INTEGER primary key autoincrement,"
            + ScheduleTimerSendLogColumns.DEVICE_ADDRESS + " text,"
            + ScheduleTimerSendLogColumns.TIMESTAMP + " integer,"
            + ScheduleTimerSendLogColumns.TITLE + " text,"
            + ScheduleTimerSendLogColumns.START_TIME + " integer,"
            + ScheduleTimerSendLogColumns.END_TIME + " integer,"
            + ScheduleTimerSendLogColumns.OTHER_SAME_SCHEDULE_COUNT + " integer,"
            + ScheduleTimerSendLogColumns.TIME_ZONE + " integer"
            + ");");
    }

    private static void createNotificationFilterApplicationTable(SQLiteDatabase database) {
        // is_on is an integer column; the boolean true saved by
        // replaceNotificationFilterApplicationOnList is stored as 1.
        database.execSQL("CREATE TABLE "
            + NotificationFilterApplicationColumns.TABLE_NAME
            + "("
            + NotificationFilterApplicationColumns._ID + " INTEGER primary key autoincrement,"
            + NotificationFilterApplicationColumns.APP_ID + " text,"
            + NotificationFilterApplicationColumns.IS_ON + " integer"
            + ");");
    }

    private static void createLocationCacheTable(SQLiteDatabase database) {
        // Coordinate type, latitude and longitude are NOT NULL, so a location whose extras lack
        // the coordinate type cannot be inserted.
        database.execSQL("CREATE TABLE "
            + LocationCacheColumns.TABLE_NAME
            + "("
            + LocationCacheColumns._ID + " INTEGER primary key autoincrement,"
            + LocationCacheColumns.TIME + " integer not null,"
            + LocationCacheColumns.PROVIDER + " text,"
            + LocationCacheColumns.COORDINATE_TYPE + " text not null,"
            + LocationCacheColumns.LATITUDE + " real not null,"
            + LocationCacheColumns.LONGITUDE + " real not null,"
            + LocationCacheColumns.ALTITUDE + " real,"
            + LocationCacheColumns.ACCURACY + " real,"
            + LocationCacheColumns.AGE_OF_GPS + " real"
            + ");");
    }

    private static void createScheduledTaskLogTable(SQLiteDatabase aDatabase) {
        // data_type is NOT NULL, so an entry without a data type is rejected and
        // insertScheduledTaskLog logs an error.
        aDatabase.execSQL("CREATE TABLE "
            + ScheduledTaskLogColumns.TABLE_NAME
            + "("
            + ScheduledTaskLogColumns._ID + " INTEGER primary key autoincrement,"
            + ScheduledTaskLogColumns.TIMESTAMP + " integer not null,"
            + ScheduledTaskLogColumns.DATA_TYPE + " text not null,"
            + ScheduledTaskLogColumns.OPERATION + " text,"
            + ScheduledTaskLogColumns.PERIODIC_TYPE + " text,"
            + ScheduledTaskLogColumns.WATCH_MODEL + " text,"
            + ScheduledTaskLogColumns.WATCH_ID + " text,"
            + ScheduledTaskLogColumns.RESULT + " text,"
            + ScheduledTaskLogColumns.DETAIL + " text,"
            + ScheduledTaskLogColumns.CLASS_NAME + " text"
            + ");");
    }

    // /////////////////////////////////////////////////////////////
    // テーブルの項目名(CasioLib内のリソースをまとめて実装)
    // /////////////////////////////////////////////////////////////

    /**
     * 音楽リスト
     */
    public static final class MusicList implements BaseColumns {
        /** テーブル名 */
        public static final String TABLE_NAME = "music_list";
        /** URI */
        public static final String URI = "uri";
        /** タイトル */
        public static final String TITLE = "title";
        /** タイプID */
        public static final String TYPE_ID = "type_id";
    }

    /**
     * メールアカウント
     */
    private static final class MailAccount implements BaseColumns {
        /** テーブル名 */
        public static final String TABLE_NAME = "mail_account";
        /** アドレス */
        public static final String ADDRESS = "address";
        /** アカウント名 */
        public static final String ACCOUNT_NAME = "account_name";
        /** アカウントパスワード */
        public static final String ACCOUNT_PASSWORD = "account_password";
        /** 説明 */
        public static final String DESCRIPTION = "description";
        /** サーバ名 */
        public static final String SERVER_NAME = "server_name";
        /** SSL有効可否 */
        public static final String USE_SSL = "use_ssl";
        /** ポート番号 */
        public static final String SERVER_PORT = "server_port";
        /** IMAP可否 */
        public static final String IS_IMAP = "is_imap";
        /** 有効可否 */
        public static final String IS_ENABLED = "is_enabled";
        /** 最新データ */
        public static final String NEWEST_DATA = "newest_data";
    }

    /**
     * アプリ連携制御
     */
    private static final class AppControl implements BaseColumns {
        /** テーブル名 */
        public static final String TABLE_NAME = "app_control";
        /** パッケージ名 */
        public static final String PACKAGE_NAME = "package_name";
        /** アプリ名 */
        public static final String APP_NAME = "app_name";
        /** オーナー */
        public static final String OWNER = "owner";
        /** 登録日 */
        public static final String REGISTED_TIME = "registed_time";
    }

    /**
     * ペアリング済み時計
     */
    public static final class PairedWatch implements BaseColumns {
        /** テーブル名 */
        public static final String TABLE_NAME = "paired_watch";
        /** デバイスアドレス */
        public static final String DEVICE_ADDRESS = "device_address";
        /** デバイス名 */
        public static final String DEVICE_NAME = "device_name";
        /** 時計ID(UUID or Serial Number) */
        public static final String NAME = "name";
        /** Collect Log用時計ID */
        public static final String WATCH_ID_FOR_COLLECT_LOG = "watch_id_for_collect_log";
        /** 最新接続日時 */
        public static final String CONNECTED_TIME = "connected_time";
        /** 接続順 */
        public static final String CONNECTED_ORDER = "connected_order";
        /** Button1機能 */
        public static final String BUTTON_1_FUNCTION = "button_1_function";
        /** Button2機能 */
        public static final String BUTTON_2_FUNCTION = "button_2_function";
        /** Button3機能 */
        public static final String BUTTON_3_FUNCTION = "button_3_function";
        /** Button4機能 */
        public static final String BUTTON_4_FUNCTION = "button_4_function";
        /** Button5機能 */
        public static final String BUTTON_5_FUNCTION = "button_5_function";
        /** WT都市リスト */
        public static final String WT_CITY_LIST = "wt_city_list";
        /** WT時差都市 */
        public static final String WT_EXTRA_CITY = "wt_extra_city";
        /** 自動接続機能 */
        public static final String AUTO_CONNECT_TIME = "auto_connect_time";
        /** 自動接続履歴 */
        public static final String AUTO_CONNECT_HISTORY = "auto_connect_history";
        /** Google Analytics 送信データ */
        public static final String TRANS_GOOGLE_ANALYTICS_DATA = "trans_google_analytics_data";
        /** 最新Google Analytics送信日時 */
        public static final String TRANS_GOOGLE_ANALYTICS_TIME = "trans_google_analytics_time";
        /** ログ履歴(バッテリー残量) */
        public static final String BATTERY_LOG_HISTORY = "battery_log_history";
        /** 色々な設定時間 */
        public static final String TIME_DATA = "time_data";
        /** リモート値キャッシュ */
        public static final String REMOTE_VALUE_CACHE = "remote_value_cache";
        /** リモート値キャッシュ(Display用) */
        public static final String REMOTE_VALUE_CACHE_FOR_DISPLAY = "remote_value_cache_for_display";
        /** デジタル針・注意データ更新有効可否 設定はTrueがデフォルト値*/
        public static final String ENABLE_UPDATE_DIGITAL_ATTENTION_DATA = "enable_update_digital_attention_data";
        /** ModuleID(Version xx10 以降) */
        public static final String MODULE_ID = "module_id";
        /** QXコード */
        public static final String QX_CODE = "qx_code";
        /** Serial No. (Version xx10 以降) */
        public static final String SERIAL = "serial";
        /** Model Name (Global)(Version xx14 以降) */
        public static final String MODEL_NAME_GLOBAL = "model_name_global";
        /** Warranty Start Date(Version xx14 以降) */
        public static final String WARRANTY_START_DATE = "warranty_start_date";
        /** Warranty Period (Version xx14 以降) */
        public static final String WARRANTY_PERIOD = "warranty_period";
        /** 削除フラグ (Version xx27 以降) */
        public static final String DELETE_FLAG = "delete_flag";
        /** ペアリング日時 (Version xx29 以降) */
        public static final String PAIRING_TIME = "pairing_time";

        /** キーと値の区切り文字 */
        public static final String KEY_VALUE_SEPARATOR = "/";
        /** リスト系の区切り文字 */
        public static final String LIST_SEPARATOR = ";";

        /** 都市文字列で、お気に入り登録されているかのTrue文字(*) */
        public static final String WT_CITY_LIST_FAVORITE_SUFFIX = "*";
    }

    /**
     * 時計ステータス
     */
    private static final class WatchStatusColumns implements BaseColumns {
        /** テーブル名 */
        public static final String TABLE_NAME = "watch_status";
        /**
         * Together with date, device_address forms the logical key used to upsert and read status
         * rows.
         */
        public static final String DEVICE_ADDRESS = "device_address";
        /**
         * Selection arguments are bound as strings, but this column's INTEGER affinity makes
         * SQLite compare them numerically, so the >= and <= range in getWatchStatusList works as a
         * number range.
         */
        public static final String DATE = "date";
        public static final String SET_TIME_COUNT = "set_time_count";
        /**
         * Counts set through other BLE paths, stored separately from set_time_count.
         */
        public static final String SET_TIME_OTHER_BLE_COUNT = "set_time_other_ble_count";
        /**
         * Charge power is required when a row is first inserted; the related DA value below is
         * optional and defaults to -1.
         */
        public static final String CHARGE_POWER = "charge_power";
        public static final String CHARGE_POWER_DA = "charge_power_da";
        public static final String BATTERY_PEAK = "battery_peak";
        public static final String SLEEP_TIME = "sleep_time";
        public static final String GPS_TIME_PLACE_GET_COUNT = "gps_time_place_get_count";
        /**
         * Defaults to 0 rather than -1, unlike the neighbouring counters.
         */
        public static final String AUTO_HAND_SET_HANDS = "auto_hand_set_hands";
        public static final String LIGHT_COUNT = "light_count";
        public static final String BUZZER_COUNT = "buzzer_count";
        public static final String TIDE_CALC_COUNT = "tide_calc_count";
        /**
         * Max values for the second and minute hands default to -1 when absent.
         */
        public static final String SECOND_HAND_POSITION_AUTO_DETECTION_MAX_VALUE = "second_hand_position_auto_detection_max_value";
        /**
         * Stored as 0 or 1 and read back as a boolean by testing for a value above 0.
         */
        public static final String SECOND_HAND_POSITION_AUTO_DETECTION_POLARITY_ERROR = "second_hand_position_auto_detection_polarity_error";
        public static final String SECOND_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR = "second_hand_position_auto_detection_gear_error";
        public static final String MINUTE_HAND_POSITION_AUTO_DETECTION_MAX_VALUE = "minute_hand_position_auto_detection_max_value";
        public static final String MINUTE_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR = "minute_hand_position_auto_detection_gear_error";
        /**
         * Written as 1 or 0 from isPulseControllerError and read back by testing for a value above
         * 0.
         */
        public static final String PULSE_CONTROLLER_ERROR = "pulse_controller_error";
    }

    /**
     * 時計、OSの状態ログ
     */
    private static final class WatchConnectionCollectLogColumns implements BaseColumns {
        /** テーブル名 */
        public static final String TABLE_NAME = "watch_connection_collect_log";
        /**
         * Column names here only matter to the create and alter statements, since the table is
         * dropped again by onUpgrade.
         */
        public static final String WATCH_ID = "watch_id";
        public static final String COLLECT_TIME_MILLIS = "collect_time_millis";
        public static final String CITY_NO = "city_no";
        public static final String DEVICE_BRAND = "device_brand";
        public static final String DEVICE_MANUFACTURER = "device_manufacturer";
        public static final String DEVICE_MODEL = "device_model";
        public static final String OS_VERSION = "os_version";
        public static final String APP_NAME = "app_name";
        public static final String APP_VERSION = "app_version";
        public static final String SIM_OPERATOR = "sim_operator";
        public static final String NETWORK_TYPE = "network_type";
        public static final String CONNECTION_TYPE = "connection_type";
        public static final String WIFI_LINK_SPEED = "wifi_link_speed";
        public static final String AIRPLANE_MODE = "airplane_mode";
        public static final String WIFI_STATE = "wifi_state";
        public static final String LOG_TYPE = "log_type";
        public static final String BATTERY_LEVEL = "battery_level";
        public static final String IS_BATTERY_CHARGING = "is_battery_charging";
        public static final String CLEAR_OS_PAIRING_FLAG = "clear_os_pairing_flag";
        public static final String APP_STATE = "app_state";
        public static final String CLEAR_APP_PAIRING_FLAG = "clear_app_pairing_flag";
        public static final String BLE_WATCH_MODEL = "ble_watch_model";
        public static final String BLE_CONNECT_TYPE = "ble_connect_type";
        public static final String BLE_DISCONNECTED_STATE = "ble_disconnected_state";
        public static final String BLE_CONNECTION_TIME = "ble_connection_time";
        public static final String BLE_DISCONNECTED_REASON = "ble_disconnected_reason";
        public static final String BLE_RSSI0 = "ble_rssi0";
        public static final String BLE_RSSI1 = "ble_rssi1";
        public static final String BLE_RSSI2 = "ble_rssi2";
        public static final String BLE_RSSI3 = "ble_rssi3";
        /**
         * The air-data columns are the block added as text for databases between steps 7 and 14.
         */
        public static final String AIR_DATA_RESULT = "air_data_result";
        public static final String AIR_DATA_WATCH_VERSION = "air_data_watch_version";
        public static final String AIR_DATA_APP_VERSION = "air_data_app_version";
        public static final String AIR_DATA_CATEGORIES = "air_data_categories";
        public static final String AIR_DATA_BATTERY_LEVEL = "air_data_battery_level";
        public static final String AIR_DATA_TEMPERATURE = "air_data_temperature";
        public static final String AIR_DATA_FLASH_STATUS = "air_data_flash_status";
        public static final String AIR_DATA_START_STATE_REASON = "air_data_start_state_reason";
        public static final String AIR_DATA_MTU_SIZE = "air_data_mtu_size";
        public static final String AIR_DATA_RESTART_SECTOR_COUNT = "air_data_restart_sector_count";
    }

    /**
     * Accurate Time Collect Log
     */
    private static final class AccurateTimeCollectLogColumns implements BaseColumns {
        /** テーブル名 */
        public static final String TABLE_NAME = "accurate_time_collect_log";
        /**
         * Names for the accurate-time log, used only by its create statement and the drop in
         * onUpgrade.
         */
        public static final String GTS_CURRENT_TIME = "gts_current_time";
        public static final String GTS_CURRENT_TIME_MILLIS = "gts_current_time_millis";
        public static final String DEVICE_BRAND = "device_brand";
        public static final String DEVICE_MANUFACTURER = "device_manufacturer";
        public static final String DEVICE_MODEL = "device_model";
        public static final String OS_VERSION = "os_version";
        public static final String APP_NAME = "app_name";
        public static final String APP_VERSION = "app_version";
        public static final String GTS_UPDATE_REASON = "gts_update_reason";
        public static final String SIM_OPERATOR = "sim_operator";
        public static final String NETWORK_TYPE = "network_type";
        public static final String CONNECTION_TYPE = "connection_type";
        public static final String WIFI_LINK_SPEED = "wifi_link_speed";
        public static final String IS_AUTO_TIME = "is_auto_time";
        public static final String IS_AUTO_TIME_ZONE = "is_auto_time_zone";
        public static final String TIME_ZONE_ID = "time_zone_id";
        public static final String CITY_NO = "city_no";
        public static final String OS_DIFF = "os_diff";
        public static final String LOCATION_PROVIDER = "location_provider";
        public static final String LOC_PAST_MINUTES = "loc_past_minutes";
        public static final String LOC_DIFF = "loc_diff";
        public static final String GTS_UPDATE_RESULT = "gts_update_result";
        public static final String OFFSET_PAST_MINUTES = "offset_past_minutes";
        /**
         * Number of NTP results, followed by up to four pairs of round-trip time and stratum
         * columns.
         */
        public static final String NTP_DATA_LIST_NUM = "ntp_data_list_num";
        public static final String NTP1_RTT = "ntp1_rtt";
        public static final String NTP1_STRATUM = "ntp1_stratum";
        public static final String NTP2_RTT = "ntp2_rtt";
        public static final String NTP2_STRATUM = "ntp2_stratum";
        public static final String NTP3_RTT = "ntp3_rtt";
        public static final String NTP3_STRATUM = "ntp3_stratum";
        public static final String NTP4_RTT = "ntp4_rtt";
        public static final String NTP4_STRATUM = "ntp4_stratum";
        public static final String HAS_GPS_TIME = "has_gps_time";
        public static final String OS_TIME_OFFSET = "os_time_offset";
        public static final String CACHE_LOC_DIFF = "cache_loc_diff";
        public static final String IS_GTS_CURRENT_SUMMER_TIME = "is_gts_current_summer_time";
        public static final String BATTERY_LEVEL = "battery_level";
        public static final String IS_BATTERY_CHARGING = "is_battery_charging";
    }

    /**
     * スケジュールタスクログ
     */
    public static final class ScheduledTaskLogColumns implements BaseColumns {

        /** テーブル名 */
        public static final String TABLE_NAME = "scheduled_task_log";

        /** タイムスタンプ(時間) */
        public static final String TIMESTAMP = "timestamp";
        /** データ種別 */
        public static final String DATA_TYPE = "data_type";
        /** 処理内容 */
        public static final String OPERATION = "operation";
        /** 定期実行種別 内容 */
        public static final String PERIODIC_TYPE = "periodic_type";
        /** 取得対象の時計モデル */
        public static final String WATCH_MODEL = "watch_model";
        /** 対象の時計ID */
        public static final String WATCH_ID = "watch_id";
        /** 実行結果 */
        public static final String RESULT = "result";
        /** 詳細 */
        public static final String DETAIL = "detail";
        /** クラス名 */
        public static final String CLASS_NAME = "class_name";
    }

    /**
     * 現在地ラップ
     */
    private static final class Laptime implements BaseColumns {
        /** テーブル名 */
        public static final String TABLE_NAME = "laptime";
        /** デバイスタイプ */
        public static final String DEVICE_TYPE = "device_type";
        /** 時間 */
        public static final String TIME = "time";
        /** タイトル */
        public static final String TITLE = "title";
        /** データ */
        public static final String DATA = "data";
        /** 数値 */
        public static final String LENGTH = "length";
        /** 単位 */
        public static final String LENGTH_UNIT = "length_unit";
        /** 写真ID */
        public static final String PHOTO_ID = "photo_id";
    }

    /**
     * 時計用データ(GMT用など)
     */
    private static final class WatchData implements BaseColumns {
        /** テーブル名 */
        public static final String TABLE_NAME = "watch_data";
        /** 名前 */
        public static final String NAME = "name";
        /** データ */
        public static final String DATA = "data";
        /** ファイルパス */
        public static final String FILE_PATH = "file_path";
        /** デバイスタイプ */
        public static final String DEVICE_TYPE = "device_type";
        /** データタイプ */
        public static final String DATA_TYPE = "data_type";
    }

    /**
     * 連続送信中断を扱う時計用データ
     */
    private static final class WatchDataForInterruption implements BaseColumns {
        /** テーブル名 */
        public static final String TABLE_NAME = "watch_data_for_interruption";
        /** ModuleID */
        public static final String MODULE_ID = "module_id";
        /** データタイプ */
        public static final String DATA_TYPE = "data_type";
        /** 送信番号 */
        public static final String DATA_NUM = "data_num";
        /** データ */
        public static final String DATA = "data";
    }

    /**
     * 写真
     */
    private static final class Photo implements BaseColumns {
        /** テーブル名 */
        public static final String TABLE_NAME = "photo";
        /** データ */
        public static final String DATA = "data";
    }

    /**
     * 接続履歴
     */
    private static final class ConnectionHistoryColumns implements BaseColumns {
        /** テーブル名 */
        public static final String TABLE_NAME = "connection_history";
        /** デバイスアドレス */
        public static final String DEVICE_ADDRESS = "device_address";
        /** 時刻設定元(時計 or 携帯) */
        public static final String TIME_PROVIDER = "time_provider";
        /** 時刻 */
        public static final String TIME = "time";
        /** 時刻情報オフセット */
        public static final String OFFSET = "offset";
        /** 設定種別 */
        public static final String KINDS = "kinds";
        /** TZ */
        public static final String TZ_OFFSET = "tz_offset";
        /** DST */
        public static final String DST_OFFSET = "dst_offset";
        /** TZ設定元(接続）*/
        public static final String TZ_PROVIDER = "tz_provider";
    }

    /**
     * 最終時刻合わせ完了日時情報
     */
    private static final class LastAdjustmentTimeColumns implements BaseColumns {
        /** テーブル名 */
        public static final String TABLE_NAME = "last_adjust_time";
        /** デバイスアドレス */
        public static final String DEVICE_ADDRESS = "device_address";
        /** 日時 */
        public static final String TIME = "time";
        /** 削除フラグ */
        public static final String DELETE_FLAG = "delete_flag";
    }

    /**
     * Received Watch Data
     */
    private static final class ReceivedWatchData implements BaseColumns {
        /** テーブル名 */
        public static final String TABLE_NAME = "received_watch_data";
        /** デバイスアドレス */
        public static final String DEVICE_ADDRESS = "device_address";
        /** データタイプ */
        public static final String DATA_TYPE = "data_type";
        /** データNo */
        public static final String DATA_NO = "data_no";
        /** 単位 */
        public static final String UNIT = "unit";
        /** データ */
        public static final String DATA = "data";
        /** ユーザープロフィール */
        public static final String USER_PROFILE = "user_profile";
        /** 身体スペック */
        public static final String PHYSICAL_SETTINGS = "physical_settings";
        /** リンクデータID */
        public static final String LINKED_DATA_ID = "linked_data_id";
    }

    /** カーソルがTooBigの場合に使用する */
    private Cursor expandCursorSize(Cursor aCursor) {
        // Swaps in a new window before any row is read, so the first fill lands in it. From API 28
        // the window is sized to CURSOR_SIZE, 16*1024*1024 = 16,777,216 bytes, large enough for
        // big received-data blobs; before API 28 the two-argument constructor does not exist and
        // the one-argument form uses the platform default size. The cast requires the query to
        // have returned a windowed cursor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            CursorWindow window = new CursorWindow("getReceivedWatchDataInfo");
            ((AbstractWindowedCursor) aCursor).setWindow(window);
        } else {
            // The window name only labels it for diagnostics; every caller passes through here
            // with the same name.
            CursorWindow window = new CursorWindow("getReceivedWatchDataInfo", CURSOR_SIZE);
            ((AbstractWindowedCursor) aCursor).setWindow(window);
        }
        // Returns the same cursor object it was given, so callers that close the original cursor
        // in their finally block also close this one.
        return aCursor;
    }

    /**
     * Log
     */
    private static final class LogHistoryColumns implements BaseColumns {
        /** テーブル名 */
        public static final String TABLE_NAME = "log_history";
        /** タイプ(LOG_TYPE_*)  */
        public static final String TYPE = "type";
        /** 識別子 */
        public static final String IDENTIFIER = "identifier";
        /** メッセージ */
        public static final String MESSAGE = "message";
    }

    /** CEP Access LOG種別 */
    public static final int LOG_TYPE_CEP_ACCESS = 1;
    /** スケジュールタイマーログ種別 */
    public static final int LOG_TYPE_SCHEDULE_TIMER = 2;
    /** CEP Transfer LOG種別 */
    public static final int LOG_TYPE_CEP_TRANSFER = 3;
    /** LLE Access LOG種別 */
    public static final int LOG_TYPE_LLE_ACCESS = 4;
    /** LLE Transfer LOG種別 */
    public static final int LOG_TYPE_LLE_TRANSFER = 5;

    /**
     * 端末位置情報取得結果
     */
    private static final class LocationResultHistoryColumns implements BaseColumns {
        /** テーブル名 */
        public static final String TABLE_NAME = "location_result_history";
        /** デバイスアドレス */
        public static final String DEVICE_ADDRESS = "device_address";
        /** 日時 */
        public static final String TIMESTAMP = "timestamp";
        /** 取得要求契機 */
        public static final String EVENT = "event";
        /** 緯度 */
        public static final String LATITUDE = "latitude";
        /** 経度 */
        public static final String LONGITUDE = "longitude";
        /** 高度 */
        public static final String ALTITUDE = "altitude";
        /** ジオイド高 */
        public static final String GEOID_HEIGHT = "geoid_height";
        /** 測位確度ノルム */
        public static final String ACCURACY = "accuracy";
        /** 測位確度(高度) */
        public static final String VERTICAL_ACCURACY = "vertical_accuracy";
        /** 現在地取得プロバイダ */
        public static final String PROVIDER = "provider";
        /** 要求時刻リスト */
        public static final String REQUEST_TIME_LIST = "request_time_list";
        /** 現在地取得経路 */
        public static final String SEQUENCE_PATH = "sequence_path";
        /** エラーメッセージ */
        public static final String ERROR_MESSAGE = "error_message";
        /** 時計側のステータスコード */
        public static final String WATCH_RESULT = "watch_result";
        /** DBカラムリスト区切り文字 */
        public static final String LIST_SEPARATOR = ",";
    }

    /**
     * 端末位置情報取得結果(OnWriteWatch用)
     */
    private static final class LocationResultHistoryOnWriteWatchColumns implements BaseColumns {
        /** テーブル名 */
        public static final String TABLE_NAME = "location_result_history_on_write_watch";
        /** デバイスアドレス */
        public static final String DEVICE_ADDRESS = "device_address";
        /** 日時 */
        public static final String TIMESTAMP = "timestamp";
        /** 取得要求契機 */
        public static final String EVENT = "event";
        /** 緯度 */
        public static final String LATITUDE = "latitude";
        /** 経度 */
        public static final String LONGITUDE = "longitude";
        /** 高度 */
        public static final String ALTITUDE = "altitude";
        /** ジオイド高 */
        public static final String GEOID_HEIGHT = "geoid_height";
        /** 測位確度ノルム */
        public static final String ACCURACY = "accuracy";
        /** 測位確度(高度) */
        public static final String VERTICAL_ACCURACY = "vertical_accuracy";
        /** 現在地取得プロバイダ */
        public static final String PROVIDER = "provider";
        /** 要求時刻リスト */
        public static final String REQUEST_TIME_LIST = "request_time_list";
        /** 現在地取得経路 */
        public static final String SEQUENCE_PATH = "sequence_path";
        /** エラーメッセージ */
        public static final String ERROR_MESSAGE = "error_message";
        /** 時計側のステータスコード */
        public static final String WATCH_RESULT = "watch_result";
        /** DBカラムリスト区切り文字 */
        public static final String LIST_SEPARATOR = ",";
    }

    /**
     * ペアリング済み時計履歴(CasioWatch連携用)
     */
    private static final class PairedWatchHistory implements BaseColumns {
        /** テーブル名 */
        public static final String TABLE_NAME = "paired_watch_history";
        /** デバイスアドレス */
        public static final String DEVICE_ADDRESS = "device_address";
        /** デバイス名 */
        public static final String DEVICE_NAME = "device_name";
        /** 時計ID(UUID or Serial Number) */
        public static final String WATCH_ID_FOR_COLLECT_LOG = "watch_id_for_collect_log";
        /** ModuleID */
        public static final String MODULE_ID = "module_id";
    }

    /**
     * スケジュールタイマー送信ログ情報(CasioWatch連携用)
     */
    private static final class ScheduleTimerSendLogColumns implements BaseColumns {
        /** テーブル名 */
        public static final String TABLE_NAME = "schedule_timer_send_log";
        /** デバイスアドレス */
        public static final String DEVICE_ADDRESS = "device_address";
        /** タイムスタンプ */
        public static final String TIMESTAMP = "timestamp";
        /** タイトル */
        public static final String TITLE = "title";
        /** 開始時間 */
        public static final String START_TIME = "start_time";
        /** 終了時間 */
        public static final String END_TIME = "end_time";
        /** 他同時刻件数 */
        public static final String OTHER_SAME_SCHEDULE_COUNT = "other_same_schedule_count";
        /** タイムゾーン */
        public static final String TIME_ZONE = "time_zone";
    }

    /**
     * 通知フィルタ対象アプリ設定(CasioWatch連携用)
     */
    private static final class NotificationFilterApplicationColumns implements BaseColumns {
        /** テーブル名 */
        public static final String TABLE_NAME = "notification_filter_app";
        /** アプリID */
        public static final String APP_ID = "app_id";
        /** 通知フィルタ有効可否 */
        public static final String IS_ON = "is_on";
    }

    /**
     * 端末位置情報キャッシュ(アプリ連携用)
     */
    private static final class LocationCacheColumns implements BaseColumns {
        /** テーブル名 */
        public static final String TABLE_NAME = "location_cache";
        /** 位置情報日時 */
        public static final String TIME = "time";
        /** プロバイダ */
        public static final String PROVIDER = "provider";
        /** 座標系 */
        public static final String COORDINATE_TYPE = "coordinate_type";
        /** 緯度 */
        public static final String LATITUDE = "latitude";
        /** 経度 */
        public static final String LONGITUDE = "longitude";
        /** 楕円体高 */
        public static final String ALTITUDE = "altitude";
        /** 水平精度 */
        public static final String ACCURACY = "accuracy";
        /** 暦情報経過時間 */
        public static final String AGE_OF_GPS = "age_of_gps";
    }

    /** デバッグ用クラスなのでLintのチェックを除外する */
    @SuppressLint("AuthLeak")
    public static final class ScheduledTaskLog {
        /** タイムスタンプ */
        public final long mTimeStamp;
        /** データ種別 */
        public final String mDataType;
        /** 処理内容 */
        public final String mOperation;
        /** 周期内容 */
        public final String mPeriodicType;
        /** 取得対象時計モデル */
        public final String mWatchModel;
        /** 時計ID */
        public final String mWatchId;
        /** 結果 */
        public final String mResult;
        /** 詳細 */
        public final String mDetail;
        /** クラス名 */
        public final String mClassName;

        /** コンストラクタ */
        public ScheduledTaskLog(long aTimeStamp, String aDataType, String aOperation, String aPeriodicType, String aWatchModel, String aWatchId, String aResult, String aDetail, String aClassName) {
            // Plain value holder; the fields are final and are written once here, by
            // getScheduledTaskLogList when reading rows and by callers of insertScheduledTaskLog.
            mTimeStamp = aTimeStamp;
            mDataType = aDataType;
            mOperation = aOperation;
            mPeriodicType = aPeriodicType;
            mWatchModel = aWatchModel;
            mWatchId = aWatchId;
            mResult = aResult;
            mDetail = aDetail;
            mClassName = aClassName;
        }

        /** データ種別 */
        public enum DataType {
            /** LLE */
            LLE,
            /** CEP */
            CEP,
            /** Air Data */
            AIR_DATA
        }

        /** オペレーション種別 */
        public enum Operation {
            /** データのダウンロード */
            DOWNLOAD,
            /** 時計への転送 */
            TRANS_TO_WATCH,
            /** 時計からの転送 */
            TRANS_FROM_WATCH
        }

        /**
         * Renders the timestamp twice, first in UTC and then in the default zone, so a log line
         * can be matched against either clock.
         */
        @Override
        public String toString() {
            // Local rendering through the shared AirDataConfig formatter.
            String now = AirDataConfig.toTimeString(mTimeStamp);
            // Same instant rendered with the UTC zone constant.
            String nowUTC = AirDataConfig.toTimeString(mTimeStamp, AirDataConfig.TIMEZONE_UTC);
            return "ScheduledTaskLog{" +
                    "mTimeStamp=" + nowUTC + " / " + now +
                    ", mDataType='" + mDataType + '\'' +
                    ", mOperation='" + mOperation + '\'' +
                    ", mPeriodicType='" + mPeriodicType + '\'' +
                    ", mWatchModel='" + mWatchModel + '\'' +
                    ", mWatchId='" + mWatchId + '\'' +
                    ", mResult='" + mResult + '\'' +
                    ", mDetail='" + mDetail + '\'' +
                    ", mClassName='" + mClassName + '\'' +
                    '}';
        }
    }

    // //////////////////////////////////////////////////////////////
    // 音楽リスト関係
    // //////////////////////////////////////////////////////////////

    /**
     * 音楽リスト(Uri)の設定
     *
     * @param aMusicType 音楽タイプ
     * @param aMusicList 音楽リスト
     * @return true:成功
     */
    public boolean saveMusicList(MusicType aMusicType, List<SoundListInfo> aMusicList) {
        // The whole list is written to the log, so long lists produce long lines.
        Log.d(Log.Tag.FILE, "saveMusicList type=" + aMusicType + ", musicList=" + aMusicList);
        // The writable handle is opened before the transaction starts, so a failure to open throws
        // before anything is deleted.
        SQLiteDatabase database = getWritableDatabase();
        // The delete and all inserts share one transaction: if an insert throws, endTransaction
        // runs without setTransactionSuccessful and the old list for this type is kept. An insert
        // that merely returns -1 does not throw and does not stop the loop.
        database.beginTransaction();

        try {
            // 対象タイプのデータを削除する
            database.delete(MusicList.TABLE_NAME, MusicList.TYPE_ID + "=?", new String[]{String.valueOf(aMusicType.mId)});

            for (SoundListInfo info : aMusicList) {
                ContentValues values = new ContentValues();
                // The file name of each SoundListInfo is what is stored in the uri column and
                // later returned as the second constructor argument.
                values.put(MusicList.URI, info.getFileName());
                values.put(MusicList.TITLE, info.getTitle());
                values.put(MusicList.TYPE_ID, aMusicType.mId);
                database.insert(MusicList.TABLE_NAME, null, values);
            }
            // Marks the transaction for commit only after every item was processed; endTransaction
            // in the finally block commits or rolls back.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        // Always true; any failure surfaces as an exception instead of a false result.
        return true;
    }

    /**
     * 音楽リスト(Uri)の取得
     *
     * @param aMusicType 音楽タイプ
     * @return 音楽リスト
     */
    public List<SoundListInfo> getMusicList(MusicType aMusicType) {

        List<SoundListInfo> musicList = new ArrayList<>();

        // A readable handle is enough since the method only queries.
        SQLiteDatabase database = getReadableDatabase();
        String[] args = {String.valueOf(aMusicType.mId)};
        Cursor cursor = null;
        try {
            // Ordering by _ID ascending returns items in the order saveMusicList inserted them,
            // since each save removes and re-inserts the whole list.
            cursor = database.query(MusicList.TABLE_NAME, null,
                MusicList.TYPE_ID + "=?", args, null, null, MusicList._ID + " asc");
            // Indexes are looked up once before the loop rather than on every row.
            int uriColumnIndex = cursor.getColumnIndex(MusicList.URI);
            int titleColumnIndex = cursor.getColumnIndex(MusicList.TITLE);
            while (cursor.moveToNext()) {
                String uri = cursor.getString(uriColumnIndex);
                String title = cursor.getString(titleColumnIndex);

                // SoundListInfo takes the title first and the uri second, the reverse of the
                // column order in the table.
                musicList.add(new SoundListInfo(title, uri));
            }
        } finally {
            // The null check covers a query that throws before the cursor is assigned.
            if (cursor != null) {
                cursor.close();
            }
        }

        return musicList;
    }

    // //////////////////////////////////////////////////////////////
    // Mail Account関係
    // //////////////////////////////////////////////////////////////

    /**
     * メールアカウント説明一覧の取得
     *
     * @return メールアカウント説明一覧
     */
    public List<MailAccountInfo> getMailAccountDescriptionList() {

        List<MailAccountInfo> mailAccountInfoList = new ArrayList<>();

        SQLiteDatabase database = getReadableDatabase();
        // Only address, description and enabled flag are selected, so this list never touches the
        // encrypted password column.
        Cursor cursor = database.query(MailAccount.TABLE_NAME, new String[]{MailAccount.ADDRESS,
            MailAccount.DESCRIPTION, MailAccount.IS_ENABLED}, null, null, null, null,
            MailAccount._ID + " asc");
        try {
            int addressColumnIndex = cursor.getColumnIndex(MailAccount.ADDRESS);
            int descriptionColumnIndex = cursor.getColumnIndex(MailAccount.DESCRIPTION);
            int isEnableColumnIndex = cursor.getColumnIndex(MailAccount.IS_ENABLED);

            while (cursor.moveToNext()) {
                MailAccountInfo info = new MailAccountInfo();
                info.setAddress(cursor.getString(addressColumnIndex));
                info.setDescription(cursor.getString(descriptionColumnIndex));
                // The enabled flag is stored as 1 or 0; any nonzero value reads as true.
                info.setIsEnabled(cursor.getInt(isEnableColumnIndex) != 0);

                mailAccountInfoList.add(info);
            }
        } finally {
            cursor.close();
        }

        return mailAccountInfoList;
    }

    /**
     * メールアカウントの取得
     *
     * @return メールアカウント一覧
     */
    public List<MailAccountInfo> getMailAccountInfoList() {

        List<MailAccountInfo> mailAccountInfoList = new ArrayList<>();

        SQLiteDatabase database = getReadableDatabase();
        // Reads all columns of every account in _ID order, which is insertion order for accounts
        // that are never re-created.
        Cursor cursor = database.query(MailAccount.TABLE_NAME, null, null, null, null, null,
            MailAccount._ID + " asc");
        try {
            int addressColumnIndex = cursor.getColumnIndex(MailAccount.ADDRESS);
            int accountNameColumnIndex = cursor.getColumnIndex(MailAccount.ACCOUNT_NAME);
            int accountPasswordColumnIndex = cursor.getColumnIndex(MailAccount.ACCOUNT_PASSWORD);
            int descriptionColumnIndex = cursor.getColumnIndex(MailAccount.DESCRIPTION);
            int serverNameColumnIndex = cursor.getColumnIndex(MailAccount.SERVER_NAME);
            int useSslColumnIndex = cursor.getColumnIndex(MailAccount.USE_SSL);
            int serverPortColumnIndex = cursor.getColumnIndex(MailAccount.SERVER_PORT);
            int isImapColumnIndex = cursor.getColumnIndex(MailAccount.IS_IMAP);
            int isEnableColumnIndex = cursor.getColumnIndex(MailAccount.IS_ENABLED);
            int newestDataColumnIndex = cursor.getColumnIndex(MailAccount.NEWEST_DATA);

            while (cursor.moveToNext()) {
                MailAccountInfo info = new MailAccountInfo();
                info.setAddress(cursor.getString(addressColumnIndex));
                info.setAccountName(cursor.getString(accountNameColumnIndex));
                byte[] passwordBytes;
                try {
                    // The stored blob is passed to CasioLibUtil.decrypt together with the context,
                    // and the resulting bytes are turned back into a string below.
                    passwordBytes =
                        CasioLibUtil.decrypt(mContext, cursor.getBlob(accountPasswordColumnIndex));
                } catch (GeneralSecurityException e) {
                    // [DEBUG]
                    Log.w(Log.Tag.FILE, "failed to decrypt data.", e);
                    // An account whose password cannot be decrypted is left out of the list
                    // entirely rather than returned with a missing password.
                    continue;
                }
                // The decrypted bytes are turned back into a string by CasioLibUtil.toString, the
                // counterpart of the getBytes call used when saving.
                info.setAccountPassword(CasioLibUtil.toString(passwordBytes));
                info.setDescription(cursor.getString(descriptionColumnIndex));
                info.setServerName(cursor.getString(serverNameColumnIndex));
                info.setUseSSL(cursor.getInt(useSslColumnIndex) != 0);
                info.setServerPort(cursor.getInt(serverPortColumnIndex));
                info.setIsImap(cursor.getInt(isImapColumnIndex) != 0);
                info.setIsEnabled(cursor.getInt(isEnableColumnIndex) != 0);
                // newest_data is read as a long; rows saved without it hold the table default 0.
                info.setNewestData(cursor.getLong(newestDataColumnIndex));

                mailAccountInfoList.add(info);
            }
        } finally {
            cursor.close();
        }

        return mailAccountInfoList;
    }

    /**
     * メールアカウント情報の取得
     *
     * @param aAddress アドレス
     * @return MailAccountInfo
     */
    public MailAccountInfo getMailAccountInfo(String aAddress) {

        MailAccountInfo mailAccountInfo = null;

        SQLiteDatabase database = getReadableDatabase();
        // address is UNIQUE, so at most one row can match and moveToFirst is enough.
        Cursor cursor = database.query(MailAccount.TABLE_NAME, null,
            MailAccount.ADDRESS + "=?", new String[]{aAddress}, null, null, null);
        try {
            // No matching row leaves mailAccountInfo null, which is returned as-is.
            if (cursor.moveToFirst()) {
                mailAccountInfo = new MailAccountInfo();

                int addressColumnIndex = cursor.getColumnIndex(MailAccount.ADDRESS);
                int accountNameColumnIndex = cursor.getColumnIndex(MailAccount.ACCOUNT_NAME);
                int accountPasswordColumnIndex = cursor.getColumnIndex(MailAccount.ACCOUNT_PASSWORD);
                int descriptionColumnIndex = cursor.getColumnIndex(MailAccount.DESCRIPTION);
                int serverNameColumnIndex = cursor.getColumnIndex(MailAccount.SERVER_NAME);
                int useSslColumnIndex = cursor.getColumnIndex(MailAccount.USE_SSL);
                int serverPortColumnIndex = cursor.getColumnIndex(MailAccount.SERVER_PORT);
                int isImapColumnIndex = cursor.getColumnIndex(MailAccount.IS_IMAP);
                int isEnableColumnIndex = cursor.getColumnIndex(MailAccount.IS_ENABLED);
                int newestDataColumnIndex = cursor.getColumnIndex(MailAccount.NEWEST_DATA);

                mailAccountInfo.setAddress(cursor.getString(addressColumnIndex));
                mailAccountInfo.setAccountName(cursor.getString(accountNameColumnIndex));
                // Decryption happens inside the outer try, so a failure jumps to the
                // GeneralSecurityException handler below.
                byte[] passwordBytes =
                    CasioLibUtil.decrypt(mContext, cursor.getBlob(accountPasswordColumnIndex));
                mailAccountInfo.setAccountPassword(CasioLibUtil.toString(passwordBytes));
                mailAccountInfo.setDescription(cursor.getString(descriptionColumnIndex));
                mailAccountInfo.setServerName(cursor.getString(serverNameColumnIndex));
                mailAccountInfo.setUseSSL(cursor.getInt(useSslColumnIndex) != 0);
                mailAccountInfo.setServerPort(cursor.getInt(serverPortColumnIndex));
                mailAccountInfo.setIsImap(cursor.getInt(isImapColumnIndex) != 0);
                mailAccountInfo.setIsEnabled(cursor.getInt(isEnableColumnIndex) != 0);
                mailAccountInfo.setNewestData(cursor.getLong(newestDataColumnIndex));
            }
        } catch (GeneralSecurityException e) {
            // [DEBUG]
            Log.w(Log.Tag.FILE, "failed to decrypt data.", e);
            // A decryption failure returns null, the same result as an unknown address, so callers
            // cannot tell the two apart.
            return null;
        } finally {
            // Runs on every path, including the early return from the catch block.
            cursor.close();
        }

        return mailAccountInfo;
    }

    /**
     * メールアカウント情報の登録or更新
     *
     * @param aMailAccountInfo MailAccountInfo
     */
    public void insertOrUpdateMailAccountInfo(MailAccountInfo aMailAccountInfo) {
        // Only the address is logged, never the account name or password.
        Log.d(Log.Tag.FILE, "insertOrUpdateMailAccountInfo address=" + aMailAccountInfo.getAddress());
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        try {
            values.put(MailAccount.ADDRESS, aMailAccountInfo.getAddress());
            values.put(MailAccount.ACCOUNT_NAME, aMailAccountInfo.getAccountName());
            // Converts the password with CasioLibUtil.getBytes before encryption;
            // getMailAccountInfo reverses this with CasioLibUtil.toString after decryption.
            byte[] passwordBytes = CasioLibUtil.getBytes(aMailAccountInfo.getAccountPassword());
            byte[] encryptedPasswordBytes = CasioLibUtil.encrypt(mContext, passwordBytes);
            // Only the encrypted bytes are stored in the blob column.
            values.put(MailAccount.ACCOUNT_PASSWORD, encryptedPasswordBytes);
            values.put(MailAccount.DESCRIPTION, aMailAccountInfo.getDescription());
            values.put(MailAccount.SERVER_NAME, aMailAccountInfo.getServerName());
            values.put(MailAccount.USE_SSL, aMailAccountInfo.getUseSSL() ? 1 : 0);
            values.put(MailAccount.SERVER_PORT, aMailAccountInfo.getServerPort());
            values.put(MailAccount.IS_IMAP, aMailAccountInfo.isImap() ? 1 : 0);
            values.put(MailAccount.IS_ENABLED, aMailAccountInfo.isEnabled() ? 1 : 0);
            long newestDate = aMailAccountInfo.getNewestData();
            // -1 acts as "no value": the column is left out, so an update keeps the stored value
            // and an insert gets the table default 0.
            if (newestDate != -1) {
                values.put(MailAccount.NEWEST_DATA, newestDate);
            }
        } catch (GeneralSecurityException e) {
            // [DEBUG]
            Log.w(Log.Tag.FILE, "failed to encrypt data.", e);
            // On encryption failure nothing is written at all, not even the other fields.
            return;
        }

        String whereClause = MailAccount.ADDRESS + "=?";
        String address = aMailAccountInfo.getAddress();

        // Update by address first; since address is UNIQUE at most one row changes.
        int updateCount = database.update(MailAccount.TABLE_NAME, values, whereClause, new String[]{address});
        if (updateCount == 0) {
            // Insert only when no existing row matched; the values already contain the address, so
            // the new row satisfies the UNIQUE constraint.
            database.insert(MailAccount.TABLE_NAME, null, values);
        }
    }

    /**
     * メールアカウントの削除
     *
     * @param aAddress アドレス
     */
    public void deleteMailAccount(String aAddress) {
        Log.d(Log.Tag.FILE, "deleteMailAccount aAddress=" + aAddress);
        SQLiteDatabase database = getWritableDatabase();
        // Deleting an unknown address removes nothing and raises no error.
        database.delete(MailAccount.TABLE_NAME, MailAccount.ADDRESS + "=?", new String[]{aAddress});
    }

    /**
     * メールアカウント有効可否の更新
     *
     * @param aAddress   アドレス
     * @param aIsEnabled true:有効
     */
    public void updateIsEnabledMailAccount(String aAddress, boolean aIsEnabled) {
        Log.d(Log.Tag.FILE, "updateIsEnabledMailAccount address=" + aAddress + ", isEnabled=" + aIsEnabled);
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        // Only the enabled flag changes; every other column of the account is untouched.
        values.put(MailAccount.IS_ENABLED, aIsEnabled ? 1 : 0);

        String whereClause = MailAccount.ADDRESS + "=?";

        // No row is created when the address does not exist; the update then affects zero rows
        // silently.
        database.update(MailAccount.TABLE_NAME, values, whereClause, new String[]{aAddress});
    }

    /**
     * メールアカウント最新データ更新
     *
     * @param aAddress    アドレス
     * @param aNewestData 最新データ
     */
    public void updateNewestDataMailAccount(String aAddress, long aNewestData) {
        Log.d(Log.Tag.FILE, "updateNewestDataMailAccount address=" + aAddress + ", newest-data=" + aNewestData);
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        // Updates only newest_data; unlike insertOrUpdateMailAccountInfo, -1 is written here like
        // any other value.
        values.put(MailAccount.NEWEST_DATA, aNewestData);

        String whereClause = MailAccount.ADDRESS + "=?";

        // Affects at most one row because address is UNIQUE; an unknown address changes nothing.
        database.update(MailAccount.TABLE_NAME, values, whereClause, new String[]{aAddress});
    }

    // //////////////////////////////////////////////////////////////
    // App制御関係
    // //////////////////////////////////////////////////////////////

    /**
     * アプリ連携制御情報一覧の取得
     *
     * @return アプリ連携制御情報一覧
     */
    public List<AppControlInfo> getAppControlInfoList() {

        List<AppControlInfo> appControlInfoList = new ArrayList<>();

        SQLiteDatabase database = getReadableDatabase();

        // Sorted by registration time, so entries appear in the order they were first inserted;
        // later updates do not change registed_time.
        Cursor cursor = database.query(AppControl.TABLE_NAME, null, null, null, null, null, AppControl.REGISTED_TIME + " asc");
        try {
            int packageNameColumnIndex = cursor.getColumnIndex(AppControl.PACKAGE_NAME);
            int appNameColumnIndex = cursor.getColumnIndex(AppControl.APP_NAME);
            int ownerColumnIndex = cursor.getColumnIndex(AppControl.OWNER);

            while (cursor.moveToNext()) {
                AppControlInfo info = new AppControlInfo();
                info.setPackageName(cursor.getString(packageNameColumnIndex));
                info.setAppName(cursor.getString(appNameColumnIndex));
                // Owner is stored and returned as a plain integer.
                info.setOwner(cursor.getInt(ownerColumnIndex));

                appControlInfoList.add(info);
            }
        } finally {
            cursor.close();
        }

        return appControlInfoList;
    }

    /**
     * アプリ連携制御情報の取得
     *
     * @param aAppName アプリ名
     * @return AppControlInfo
     */
    public AppControlInfo getAppControlInfo(String aAppName) {

        AppControlInfo appControlInfo = null;

        SQLiteDatabase database = getReadableDatabase();
        // Looks up by app name; with update-before-insert there is at most one row per name, and
        // moveToFirst takes that one.
        Cursor cursor = database.query(AppControl.TABLE_NAME, null,
            AppControl.APP_NAME + "=?", new String[]{aAppName}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                int packageNameColumnIndex = cursor.getColumnIndex(AppControl.PACKAGE_NAME);
                int appNameColumnIndex = cursor.getColumnIndex(AppControl.APP_NAME);
                int ownerColumnIndex = cursor.getColumnIndex(AppControl.OWNER);

                appControlInfo = new AppControlInfo();
                appControlInfo.setPackageName(cursor.getString(packageNameColumnIndex));
                appControlInfo.setAppName(cursor.getString(appNameColumnIndex));
                appControlInfo.setOwner(cursor.getInt(ownerColumnIndex));
            }
        } finally {
            cursor.close();
        }

        return appControlInfo;
    }

    /**
     * アプリ連携制御情報の登録or更新
     * <p>
     * 登録済みでパッケージ名がnullの場合は、何もせずにtrueを返す
     *
     * @param aAppControlInfo アプリ連携制御情報
     * @return パッケージ名のデータの整合性 true:整合性あり
     */
    public boolean insertOrUpdateAppControlInfo(AppControlInfo aAppControlInfo) {
        // Only the app name is logged.
        Log.d(Log.Tag.FILE, "insertOrUpdateAppControlInfo appName=" + aAppControlInfo.getAppName());

        String packageName = aAppControlInfo.getPackageName();
        String appName = aAppControlInfo.getAppName();
        int owner = aAppControlInfo.getOwner();

        // Reads the current entry first to apply the package-name rules below. With a stored
        // package "p1": incoming "p2" returns false and writes nothing, incoming null returns true
        // and writes nothing, incoming "p1" updates owner and name. With a stored null package,
        // any incoming package is written.
        AppControlInfo appControlInfo = getAppControlInfo(appName);
        if (appControlInfo != null) {
            // 既にアプリ連携が制御されている場合
            if (packageName == null) {
                // パッケージ名に変更なし
                return true;
            } else {
                // 登録済みのパッケージ名と異なる場合は不整合
                String pack = appControlInfo.getPackageName();
                // A stored null package never counts as a conflict, so the first non-null package
                // given for a name is accepted and saved.
                if (pack != null && !pack.equals(packageName)) {
                    // A conflicting package name is refused before the database is opened for
                    // writing.
                    return false;
                }
            }
        }

        // Reached for a new app name, or for an existing one whose package matches or was not
        // recorded yet.
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(AppControl.PACKAGE_NAME, packageName);
        values.put(AppControl.APP_NAME, appName);
        values.put(AppControl.OWNER, owner);

        String whereClause = AppControl.APP_NAME + "=?";

        // The update leaves registed_time unchanged, which keeps the registration order used by
        // getAppControlInfoList.
        int updateCount = database.update(AppControl.TABLE_NAME, values, whereClause, new String[]{appName});

        if (updateCount == 0) {
            // The registration time comes from TimeCorrectInfo's clock and is added only for a new
            // row.
            values.put(AppControl.REGISTED_TIME, TimeCorrectInfo.getInstance().currentTimeMillis());
            database.insert(AppControl.TABLE_NAME, null, values);
        }
        // True both after an update and after an insert; the insert result itself is not checked.
        return true;
    }

    /**
     * アプリ連携の削除
     *
     * @param aAppName アプリ名
     */
    public void deleteAppControl(String aAppName) {
        Log.d(Log.Tag.FILE, "deleteAppControl appName=" + aAppName);

        SQLiteDatabase database = getWritableDatabase();
        // Deletes every row with the name; an unknown name removes nothing.
        database.delete(AppControl.TABLE_NAME, AppControl.APP_NAME + "=?", new String[]{aAppName});
    }

    // //////////////////////////////////////////////////////////////
    // 時計関係
    // //////////////////////////////////////////////////////////////

    /**
     * ペアリング済み時計一覧の取得
     *
     * @return ペアリング済み時計一覧
     */
    public List<WatchInfo> getPairedWatchInfoList() {
        List<WatchInfo> watchInfoList = new ArrayList<>();

        // Without a Bluetooth adapter no BluetoothDevice can be built for the rows, so an empty
        // list is returned and the table is not read.
        BluetoothAdapter bluetoothAdapter = CasioLibUtil.getBluetoothAdapter(mContext);
        if (bluetoothAdapter != null) {

            SQLiteDatabase database = getReadableDatabase();
            // The flag is compared as the string "0"; the integer affinity of delete_flag makes
            // the comparison numeric, so softly deleted watches with flag 1 are excluded.
            String[] args = {"0"};
            // No ORDER BY is given, so the list order is whatever SQLite returns.
            Cursor cursor = database.query(PairedWatch.TABLE_NAME, null, PairedWatch.DELETE_FLAG + "=?", args, null, null, null);
            try {
                int idColumnIndex = cursor.getColumnIndex(PairedWatch._ID);
                int deviceAddressColumnIndex = cursor.getColumnIndex(PairedWatch.DEVICE_ADDRESS);
                int deviceNameColumnIndex = cursor.getColumnIndex(PairedWatch.DEVICE_NAME);
                int nameColumnIndex = cursor.getColumnIndex(PairedWatch.NAME);
                int watchIdForCollectLogIndex = cursor.getColumnIndex(PairedWatch.WATCH_ID_FOR_COLLECT_LOG);
                int connectedTimeColumnIndex = cursor.getColumnIndex(PairedWatch.CONNECTED_TIME);
                int connectedOrderColumnIndex = cursor.getColumnIndex(PairedWatch.CONNECTED_ORDER);
                int button1FunctionColumnIndex = cursor.getColumnIndex(PairedWatch.BUTTON_1_FUNCTION);
                int button2FunctionColumnIndex = cursor.getColumnIndex(PairedWatch.BUTTON_2_FUNCTION);
                int button3FunctionColumnIndex = cursor.getColumnIndex(PairedWatch.BUTTON_3_FUNCTION);
                int button4FunctionColumnIndex = cursor.getColumnIndex(PairedWatch.BUTTON_4_FUNCTION);
                int button5FunctionColumnIndex = cursor.getColumnIndex(PairedWatch.BUTTON_5_FUNCTION);
                int wtCityListColumnIndex = cursor.getColumnIndex(PairedWatch.WT_CITY_LIST);
                int wtExtraCityColumnIndex = cursor.getColumnIndex(PairedWatch.WT_EXTRA_CITY);
                int autoConnectTimeColumnIndex = cursor.getColumnIndex(PairedWatch.AUTO_CONNECT_TIME);
                int autoConnectHistoryColumnIndex = cursor.getColumnIndex(PairedWatch.AUTO_CONNECT_HISTORY);
                int transGoogleAnalyticsDataColumnIndex = cursor.getColumnIndex(PairedWatch.TRANS_GOOGLE_ANALYTICS_DATA);
                int transGoogleAnalyticsTimeColumnIndex = cursor.getColumnIndex(PairedWatch.TRANS_GOOGLE_ANALYTICS_TIME);
                int batteryLogHistoryColumnIndex = cursor.getColumnIndex(PairedWatch.BATTERY_LOG_HISTORY);
                int timeDataColumnIndex = cursor.getColumnIndex(PairedWatch.TIME_DATA);
                int remoteValueCacheIndex = cursor.getColumnIndex(PairedWatch.REMOTE_VALUE_CACHE);
                int remoteValueCacheForDisplayIndex = cursor.getColumnIndex(PairedWatch.REMOTE_VALUE_CACHE_FOR_DISPLAY);
                int enableUpdateDigitalAttentionDataColumnIndex = cursor.getColumnIndex(PairedWatch.ENABLE_UPDATE_DIGITAL_ATTENTION_DATA);
                int moduleIdColumnIndex = cursor.getColumnIndex(PairedWatch.MODULE_ID);
                int qxCodeColumnIndex = cursor.getColumnIndex(PairedWatch.QX_CODE);
                int serialColumnIndex = cursor.getColumnIndex(PairedWatch.SERIAL);
                int modelNameGlobalColumnIndex = cursor.getColumnIndex(PairedWatch.MODEL_NAME_GLOBAL);
                int warrantyStartDateColumnIndex = cursor.getColumnIndex(PairedWatch.WARRANTY_START_DATE);
                int warrantyPeriodColumnIndex = cursor.getColumnIndex(PairedWatch.WARRANTY_PERIOD);
                int pairingTimeColumnIndex = cursor.getColumnIndex(PairedWatch.PAIRING_TIME);

                // Each row is mapped to one WatchInfo; rows whose device cannot be built are
                // skipped below.
                while (cursor.moveToNext()) {

                    long id = cursor.getLong(idColumnIndex);
                    String deviceAddress = cursor.getString(deviceAddressColumnIndex);
                    String deviceName = cursor.getString(deviceNameColumnIndex);
                    String name = cursor.getString(nameColumnIndex);
                    String watchIdForCollectLog = cursor.getString(watchIdForCollectLogIndex);
                    long connectedTime = cursor.getLong(connectedTimeColumnIndex);
                    int connectedOrder = cursor.getInt(connectedOrderColumnIndex);
                    int button1 = cursor.getInt(button1FunctionColumnIndex);
                    int button2 = cursor.getInt(button2FunctionColumnIndex);
                    int button3 = cursor.getInt(button3FunctionColumnIndex);
                    int button4 = cursor.getInt(button4FunctionColumnIndex);
                    int button5 = cursor.getInt(button5FunctionColumnIndex);
                    String wtCityListStr = cursor.getString(wtCityListColumnIndex);
                    // A NULL city list becomes an empty array; otherwise entries are separated by
                    // ";" as joined by insertOrUpdatePairedWatchInfo.
                    String[] wtCityList =
                        (wtCityListStr == null) ? new String[]{}
                            : TextUtils.split(wtCityListStr, PairedWatch.LIST_SEPARATOR);
                    String wtExtraCity = cursor.getString(wtExtraCityColumnIndex);
                    int autoConnectTime = cursor.getInt(autoConnectTimeColumnIndex);
                    String autoConnectHistoryStr = cursor.getString(autoConnectHistoryColumnIndex);
                    // Auto-connect history uses the same ";" separator and null handling as the
                    // city list.
                    String[] autoConnectHistory =
                        (autoConnectHistoryStr == null) ? new String[]{}
                            : TextUtils.split(autoConnectHistoryStr, PairedWatch.LIST_SEPARATOR);
                    byte[] transGoogleAnalyticsData = cursor.getBlob(transGoogleAnalyticsDataColumnIndex);
                    long transGoogleAnalyticsTime = cursor.getLong(transGoogleAnalyticsTimeColumnIndex);
                    byte[] batteryLogHistory = cursor.getBlob(batteryLogHistoryColumnIndex);
                    String timeDataStr = cursor.getString(timeDataColumnIndex);
                    // Time data entries are "key/value" pairs joined by ";", parsed into a sparse
                    // array further down.
                    String[] timeData =
                        (timeDataStr == null) ? new String[]{}
                            : TextUtils.split(timeDataStr, PairedWatch.LIST_SEPARATOR);
                    byte[] remoteValueCache = cursor.getBlob(remoteValueCacheIndex);
                    byte[] remoteValueCacheForDisplay = cursor.getBlob(remoteValueCacheForDisplayIndex);
                    // Nonzero means enabled; the column defaults to 1 for older rows.
                    boolean enableUpdateDigitalAttentionData = (cursor.getInt(enableUpdateDigitalAttentionDataColumnIndex) != 0);
                    String moduleId = cursor.getString(moduleIdColumnIndex);
                    byte[] qxCode = cursor.getBlob(qxCodeColumnIndex);
                    String serial = cursor.getString(serialColumnIndex);
                    String modelNameGlobal = cursor.getString(modelNameGlobalColumnIndex);
                    String warrantyStartDate = cursor.getString(warrantyStartDateColumnIndex);
                    String warrantyPeriod = cursor.getString(warrantyPeriodColumnIndex);
                    long pairingTime = cursor.getLong(pairingTimeColumnIndex);

                    // getRemoteDevice builds a device object from the stored address string; the
                    // null check guards the case where none is returned.
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
                    if (device == null) {
                        // [DEBUG]
                        Log.w(Log.Tag.OTHER, "device is null. address=" + deviceAddress);
                        // A row without a device is skipped rather than ending the whole read.
                        continue;
                    }

                    WatchInfo watchInfo = new WatchInfo(device, deviceName);
                    watchInfo.setId(id);
                    watchInfo.setName(name);
                    watchInfo.setWatchIdForCollectLog(watchIdForCollectLog);
                    watchInfo.setConnectedTime(connectedTime);
                    watchInfo.setConnectedOrder(connectedOrder);
                    watchInfo.setButtonFunction(Button.BUTTON1,
                        getButtonFunction(button1));
                    watchInfo.setButtonFunction(Button.BUTTON2,
                        getButtonFunction(button2));
                    watchInfo.setButtonFunction(Button.BUTTON3,
                        getButtonFunction(button3));
                    watchInfo.setButtonFunction(Button.BUTTON4,
                        getButtonFunction(button4));
                    watchInfo.setButtonFunction(Button.BUTTON5,
                        getButtonFunction(button5));
                    // Rebuilds the city list while restoring favorites: a stored "CityA;CityB*"
                    // yields the list [CityA, CityB] with CityB marked as a favorite.
                    List<String> cityList = new ArrayList<>();
                    for (String city : wtCityList) {
                        if (city.endsWith(PairedWatch.WT_CITY_LIST_FAVORITE_SUFFIX)) {
                            // Removes exactly one trailing character, the "*" suffix, before the
                            // name is added to the list.
                            city = city.substring(0, city.length() - 1);
                            watchInfo.setFavoriteWTCity(city, true);
                        }
                        cityList.add(city);
                    }
                    watchInfo.setWTCityList(cityList);
                    watchInfo.setWTExtraCity(wtExtraCity);
                    watchInfo.setAutoConnectTime(autoConnectTime);
                    watchInfo.setAutoConnectHistory(Arrays.asList(autoConnectHistory));
                    watchInfo.setTransGoogleAnalyticsData(transGoogleAnalyticsData);
                    watchInfo.setTransGoogleAnalyticsTimeForOnceADay(transGoogleAnalyticsTime);
                    // The blob's first byte is the latest battery value and the rest is the
                    // history: stored bytes [5, 4, 3] give latest 5 and history [4, 3]. A single
                    // stored byte sets only the latest value; a NULL or empty blob sets neither.
                    if ((batteryLogHistory != null) && (batteryLogHistory.length > 0)) {
                        watchInfo.setBatteryLogLatest(batteryLogHistory[0]);
                        if (batteryLogHistory.length > 1) {
                            // copyOfRange copies from index 1 to the end, so the history array
                            // never contains the latest value.
                            watchInfo.setBatteryLogHistory(Arrays.copyOfRange(batteryLogHistory, 1, batteryLogHistory.length));
                        }
                    }
                    SparseLongArray timeDataArray = new SparseLongArray();
                    for (String data : timeData) {
                        // Splits one entry on "/": "1/1000" gives key 1 and value 1000; an entry
                        // with no slash or with more than one part is logged and skipped.
                        String[] keyValue = TextUtils.split(data, PairedWatch.KEY_VALUE_SEPARATOR);
                        if (keyValue.length == 2) {
                            try {
                                // Each number is parsed separately, so a bad key or a bad value
                                // only drops that single entry.
                                int key = Integer.valueOf(keyValue[0]);
                                try {
                                    long value = Long.valueOf(keyValue[1]);
                                    timeDataArray.put(key, value);
                                } catch (NumberFormatException e) {
                                    // [DEBUG]
                                    Log.w(Log.Tag.FILE, "catch:", e);
                                }
                            } catch (NumberFormatException e) {
                                // [DEBUG]
                                Log.w(Log.Tag.FILE, "catch:", e);
                            }
                        } else {
                            // [DEBUG]
                            Log.w(Log.Tag.FILE, "invalid time data row:" + data);
                        }
                    }
                    // The sparse array is stored even when empty, so the WatchInfo always gets a
                    // time-data container.
                    watchInfo.setTimeData(timeDataArray);
                    // A new cache object is built from the stored bytes, which may be NULL for
                    // older rows.
                    RemoteValueCache valueCache = new RemoteValueCache(remoteValueCache);
                    watchInfo.setRemoteValueCache(valueCache);
                    // The display cache is not replaced; its existing object on the WatchInfo
                    // receives the stored bytes through replaceData.
                    watchInfo.getRemoteValueCacheForDisplay().replaceData(remoteValueCacheForDisplay);
                    watchInfo.setEnableUpdateDigitalAttentionData(enableUpdateDigitalAttentionData);
                    watchInfo.setModuleId(moduleId);
                    watchInfo.setQxCode(qxCode);
                    watchInfo.setSerial(serial);
                    watchInfo.setModelNameGlobal(modelNameGlobal);
                    watchInfo.setWarrantyStartDate(warrantyStartDate);
                    watchInfo.setWarrantyPeriod(warrantyPeriod);
                    // pairing_time may still be 0 here for rows the insert/update method has not
                    // revisited yet.
                    watchInfo.setPairingTime(pairingTime);

                    watchInfoList.add(watchInfo);
                }
            } finally {
                cursor.close();
            }
        }

        // Empty when Bluetooth is unavailable, when no rows match, or when every row was skipped.
        return watchInfoList;
    }

    /**
     * ペアリング済み時計情報の登録or更新
     *
     * @param aWatchInfo WatchInfo
     * @return 結果 true:成功
     */
    public boolean insertOrUpdatePairedWatchInfo(WatchInfo aWatchInfo) {

        // The Bluetooth address of the device is the key used for every paired_watch lookup below.
        String deviceAddress = aWatchInfo.getDevice().getAddress();
        String deviceName = aWatchInfo.getDeviceName();
        Log.d(Log.Tag.FILE, "insertOrUpdatePairedWatchInfo deviceAddress=" + deviceAddress);
        // Without an address nothing can be keyed, so the method returns false before opening the
        // database.
        if (deviceAddress == null) {
            return false;
        }

        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(PairedWatch.DEVICE_ADDRESS, deviceAddress);
        // デバイス名が空の場合は設定しない
        if (!TextUtils.isEmpty(deviceName)) {
            // An empty name is left out so the update keeps the stored name instead of overwriting
            // it.
            values.put(PairedWatch.DEVICE_NAME, deviceName);
        }
        // The watch id held in the name column is written on every save, even when it is null.
        values.put(PairedWatch.NAME, aWatchInfo.getName());
        values.put(PairedWatch.WATCH_ID_FOR_COLLECT_LOG, aWatchInfo.getWatchIdForCollectLog());
        values.put(PairedWatch.CONNECTED_TIME, aWatchInfo.getConnectedTime());
        values.put(PairedWatch.CONNECTED_ORDER, aWatchInfo.getConnectedOrder());
        // Each button function is stored as the integer from getValue and read back through
        // getButtonFunction.
        values.put(PairedWatch.BUTTON_1_FUNCTION, aWatchInfo
            .getButtonFunction(Button.BUTTON1).getValue());
        values.put(PairedWatch.BUTTON_2_FUNCTION, aWatchInfo
            .getButtonFunction(Button.BUTTON2).getValue());
        values.put(PairedWatch.BUTTON_3_FUNCTION, aWatchInfo
            .getButtonFunction(Button.BUTTON3).getValue());
        values.put(PairedWatch.BUTTON_4_FUNCTION, aWatchInfo
            .getButtonFunction(Button.BUTTON4).getValue());
        values.put(PairedWatch.BUTTON_5_FUNCTION, aWatchInfo
            .getButtonFunction(Button.BUTTON5).getValue());
        List<String> cityList = aWatchInfo.getWTCityList();
        // Marks favorites with the "*" suffix: cities [CityA, CityB] with CityB a favorite become
        // "CityA;CityB*". Entries of the list returned by getWTCityList are replaced in place with
        // the suffixed names before the join.
        for (int i = 0; i < cityList.size(); ++i) {
            String city = cityList.get(i);
            if (aWatchInfo.isFavoriteWTCity(city)) {
                cityList.set(i, (city + PairedWatch.WT_CITY_LIST_FAVORITE_SUFFIX));
            }
        }
        // Joined with ";" so getPairedWatchInfoList can split the same string back into the list.
        values.put(PairedWatch.WT_CITY_LIST, TextUtils.join(PairedWatch.LIST_SEPARATOR, cityList));
        values.put(PairedWatch.WT_EXTRA_CITY, aWatchInfo.getWTExtraCity());
        values.put(PairedWatch.AUTO_CONNECT_TIME, aWatchInfo.getAutoConnectTime());
        values.put(PairedWatch.AUTO_CONNECT_HISTORY, TextUtils.join(PairedWatch.LIST_SEPARATOR, aWatchInfo.getAutoConnectHistory()));
        values.put(PairedWatch.TRANS_GOOGLE_ANALYTICS_DATA, aWatchInfo.getTransGoogleAnalyticsData());
        values.put(PairedWatch.TRANS_GOOGLE_ANALYTICS_TIME, aWatchInfo.getTransGoogleAnalyticsTimeForOnceADay());
        byte[] battery = aWatchInfo.getBatteryLogHistory();
        // Packs the latest battery value in front of the history: latest 5 and history [4, 3] are
        // stored as [5, 4, 3], the layout getPairedWatchInfoList unpacks.
        byte[] logHistory = new byte[battery.length + 1];
        logHistory[0] = aWatchInfo.getBatteryLogLatest();
        // Copies the whole history after the first byte, so the blob is always one byte longer
        // than the history.
        System.arraycopy(battery, 0, logHistory, 1, battery.length);
        values.put(PairedWatch.BATTERY_LOG_HISTORY, logHistory);
        SparseLongArray timeDataArray = aWatchInfo.getTimeData();
        List<String> timeDataList = new ArrayList<>();
        // Each key/value pair becomes "key/value": a sparse array {1: 1000, 3: 2000} is stored as
        // "1/1000;3/2000".
        for (int i = 0; i < timeDataArray.size(); ++i) {
            timeDataList.add(String.valueOf(timeDataArray.keyAt(i)) + PairedWatch.KEY_VALUE_SEPARATOR
                + String.valueOf(timeDataArray.valueAt(i)));
        }
        values.put(PairedWatch.TIME_DATA, TextUtils.join(PairedWatch.LIST_SEPARATOR, timeDataList));
        // Both caches are stored as the raw bytes returned by getData.
        values.put(PairedWatch.REMOTE_VALUE_CACHE, aWatchInfo.getRemoteValueCache().getData());
        values.put(PairedWatch.REMOTE_VALUE_CACHE_FOR_DISPLAY, aWatchInfo.getRemoteValueCacheForDisplay().getData());
        // The boolean is stored as 1 or 0 to match the column's integer type.
        values.put(PairedWatch.ENABLE_UPDATE_DIGITAL_ATTENTION_DATA, aWatchInfo.isEnableUpdateDigitalAttentionData()? 1 : 0);
        values.put(PairedWatch.MODULE_ID, aWatchInfo.getModuleId());
        values.put(PairedWatch.QX_CODE, aWatchInfo.getQxCode());
        values.put(PairedWatch.SERIAL, aWatchInfo.getSerial());
        values.put(PairedWatch.MODEL_NAME_GLOBAL, aWatchInfo.getModelNameGlobal());
        values.put(PairedWatch.WARRANTY_START_DATE, aWatchInfo.getWarrantyStartDate());
        values.put(PairedWatch.WARRANTY_PERIOD, aWatchInfo.getWarrantyPeriod());

        // Matches on the device address only; since no UNIQUE constraint exists, update-first is
        // what keeps one row per watch.
        String whereClause = PairedWatch.DEVICE_ADDRESS + "=?";
        String[] args = {deviceAddress};

        // The update runs even for a softly deleted row, so a re-paired watch's data is refreshed
        // before the flag is cleared below.
        int updateCount = database.update(PairedWatch.TABLE_NAME, values, whereClause, args);
        if (updateCount == 0 &&
                // デバイス名が空の場合は新規登録しない
                !TextUtils.isEmpty(deviceName)) {
            // The pairing time is set only when a new row is created; for an existing row it stays
            // unchanged unless it is still 0.
            long now = TimeCorrectInfo.getInstance().currentTimeMillis();
            values.put(PairedWatch.PAIRING_TIME, now);
            // device_name is NOT NULL, which is why insertion is only tried when a name is
            // present.
            long id = database.insert(PairedWatch.TABLE_NAME, null, values);
            if (id == -1) {
                // An insert failure returns false before the history table is touched.
                return false;
            } else {
                // IDと日時を設定
                aWatchInfo.setPairingTime(now);
                // The caller's WatchInfo receives the new row id and pairing time so it matches
                // the stored row.
                aWatchInfo.setId(id);
            }
        } else {
            // 一度削除されていても、再びペアリングした場合には、再表示する
            // (deleteFlag or pairingTime == 0の場合、更新が必要)
            Cursor cursor = database.query(PairedWatch.TABLE_NAME,
                    new String[]{PairedWatch._ID, PairedWatch.DELETE_FLAG, PairedWatch.PAIRING_TIME},
                    PairedWatch.DEVICE_ADDRESS + "=?", args, null, null, null);
            // Reached after a successful update, and also when nothing was updated and no name was
            // given; in the second case the query finds no row and nothing more happens.
            try {
                int idColumnIndex = cursor.getColumnIndex(PairedWatch._ID);
                int deleteFlagColumnIndex = cursor.getColumnIndex(PairedWatch.DELETE_FLAG);
                int pairingTimeColumnIndex = cursor.getColumnIndex(PairedWatch.PAIRING_TIME);
                // Only the first matching row is examined.
                if (cursor.moveToFirst()) {
                    long id = cursor.getLong(idColumnIndex);
                    boolean deleteFlag = cursor.getInt(deleteFlagColumnIndex) != 0;
                    long pairingTime = cursor.getLong(pairingTimeColumnIndex);
                    // A second update runs only when the row was softly deleted or never got a
                    // pairing time, so a normal reconnect costs a single update.
                    if (deleteFlag || pairingTime == 0) {
                        ContentValues deleteFlagValue = new ContentValues();
                        // Clearing the flag makes the watch visible again to
                        // getPairedWatchInfoList.
                        if (deleteFlag) {
                            // 削除フラグを外す
                            deleteFlagValue.put(PairedWatch.DELETE_FLAG, 0);
                        }
                        // A stored 0 pairing time is replaced with the current corrected time the
                        // first time the row is seen here.
                        if (pairingTime == 0) {
                            // ペアリング日時が未設定の場合には、現在日時で更新を行う。
                            pairingTime = TimeCorrectInfo.getInstance().currentTimeMillis();
                            deleteFlagValue.put(PairedWatch.PAIRING_TIME, pairingTime);
                        }
                        // Only the flag and pairing time columns are written in this second
                        // update.
                        int num = database.update(PairedWatch.TABLE_NAME,
                                deleteFlagValue,
                                whereClause,
                                args);
                        Log.d(Log.Tag.FILE, "insertOrUpdatePairedWatchInfo update deleteFlag or pairingTime. deleteFlag=" +
                                        deleteFlag + ", pairingTime=" + pairingTime + ", num=" + num);
                        // IDと日時を設定
                        aWatchInfo.setPairingTime(pairingTime);
                        // The id and pairing time are copied back to the WatchInfo only when one
                        // of these repairs ran.
                        aWatchInfo.setId(id);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        // The history row is refreshed on every path that reaches here, including the one where no
        // paired_watch row changed.
        insertOrUpdatePairedWatchHistory(aWatchInfo);

        // True for both update and insert paths once the address was known.
        return true;
    }

    /**
     * ペアリング済み時計履歴の登録or更新
     *
     * @param aWatchInfo WatchInfo
     */
    private void insertOrUpdatePairedWatchHistory(WatchInfo aWatchInfo) {
        // Mirrors the paired_watch upsert for the history table, keyed on the same device address.
        String deviceAddress = aWatchInfo.getDevice().getAddress();
        String deviceName = aWatchInfo.getDeviceName();
        Log.d(Log.Tag.FILE, "insertOrUpdatePairedWatchHistory deviceAddress=" + deviceAddress);

        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(PairedWatchHistory.DEVICE_ADDRESS, deviceAddress);
        // デバイス名が空の場合は設定しない
        if (!TextUtils.isEmpty(deviceName)) {
            // An empty name is left out so updates keep the stored name, and the insert below is
            // skipped because device_name is NOT NULL.
            values.put(PairedWatchHistory.DEVICE_NAME, deviceName);
        }
        // Module id is written on every save, even when null.
        values.put(PairedWatchHistory.MODULE_ID, aWatchInfo.getModuleId());

        String whereClause = PairedWatchHistory.DEVICE_ADDRESS + "=?";
        String[] args = {deviceAddress};

        // History rows are never flagged or removed by deletePairedWatch, so a watch keeps its
        // history row after being deleted.
        int updateCount = database.update(PairedWatchHistory.TABLE_NAME, values, whereClause, args);
        if (updateCount == 0 &&
                // デバイス名が空の場合は新規登録しない
                !TextUtils.isEmpty(deviceName)) {
            // The insert result is not checked.
            database.insert(PairedWatchHistory.TABLE_NAME, null, values);
        }
    }

    /**
     * ペアリング済み時計削除
     *
     * @param aWatchInfo WatchInfo
     */
    public void deletePairedWatch(WatchInfo aWatchInfo) {
        // Uses the same Bluetooth address key as the insert and read methods.
        String deviceAddress = aWatchInfo.getDevice().getAddress();
        Log.d(Log.Tag.FILE, "deletePairedWatch deviceAddress=" + deviceAddress);

        SQLiteDatabase database = getWritableDatabase();
        String whereClause = PairedWatch.DEVICE_ADDRESS + "=?";
        ContentValues deleteFlag = new ContentValues();
        // Soft delete: the row is kept with delete_flag 1, so its id, pairing time and settings
        // return when insertOrUpdatePairedWatchInfo clears the flag on re-pairing.
        deleteFlag.put(PairedWatch.DELETE_FLAG, 1);
        // Affects every row with that address; the history table is not touched.
        database.update(PairedWatch.TABLE_NAME, deleteFlag, whereClause, new String[]{deviceAddress});
        // IDをクリアする
        aWatchInfo.setId(-1);
    }

    /**
     * ペアリング済み時計履歴一覧の取得(CasioWatch連携用)
     *
     * @return ペアリング済み時計履歴一覧
     */
    public List<WatchInfo> getPairedWatchHistoryInfoList() {
        // Lists every watch ever saved to the history table, including ones deleted from
        // paired_watch.
        List<WatchInfo> watchInfoList = new ArrayList<>();

        // No adapter means no devices can be built, so an empty list is returned.
        BluetoothAdapter bluetoothAdapter = CasioLibUtil.getBluetoothAdapter(mContext);
        if (bluetoothAdapter != null) {
            SQLiteDatabase database = getReadableDatabase();
            // No filter and no ORDER BY; the order is whatever SQLite returns.
            Cursor cursor = database.query(PairedWatchHistory.TABLE_NAME, null, null, null, null, null, null);
            try {
                int deviceAddressColumnIndex = cursor.getColumnIndex(PairedWatchHistory.DEVICE_ADDRESS);
                int deviceNameColumnIndex = cursor.getColumnIndex(PairedWatchHistory.DEVICE_NAME);
                int watchIdForCollectLogIndex = cursor.getColumnIndex(PairedWatchHistory.WATCH_ID_FOR_COLLECT_LOG);
                int moduleIdColumnIndex = cursor.getColumnIndex(PairedWatchHistory.MODULE_ID);

                while (cursor.moveToNext()) {
                    String deviceAddress = cursor.getString(deviceAddressColumnIndex);
                    String deviceName = cursor.getString(deviceNameColumnIndex);
                    String watchIdForCollectLog = cursor.getString(watchIdForCollectLogIndex);
                    String moduleId = cursor.getString(moduleIdColumnIndex);

                    // Same device construction and null check as getPairedWatchInfoList.
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
                    if (device == null) {
                        // [DEBUG]
                        Log.w(Log.Tag.OTHER, "device is null. address=" + deviceAddress);
                        continue;
                    }

                    // Only the device, name, collect-log id and module id are filled; the other
                    // WatchInfo fields keep their defaults.
                    WatchInfo watchInfo = new WatchInfo(device, deviceName);
                    watchInfo.setWatchIdForCollectLog(watchIdForCollectLog);
                    watchInfo.setModuleId(moduleId);
                    watchInfoList.add(watchInfo);
                }
            } finally {
                cursor.close();
            }
        }
        return watchInfoList;
    }

    // //////////////////////////////////////////////////////////////
    // 接続履歴
    // //////////////////////////////////////////////////////////////

    /**
     * The connection collect log table was dropped at version 39, so a log is no longer stored;
     * it is only written to the debug log.
     *
     * @param aInfo the log
     */
    public void insertWatchConnectionCollectLog(com.dradania.casiolib.analytics.WatchConnectionCollectLogInfo aInfo) {
        // The argument is only written to the debug log.
        Log.d(Log.Tag.FILE, "insertWatchConnectionCollectLog not stored (table dropped). info=" + aInfo);
    }

    /**
     * 接続履歴一覧の取得
     *
     * @param aInfo WatchInfo
     * @return 接続履歴一覧
     */
    public List<WatchInfo.ConnectionHistory> getConnectionHistoryList(WatchInfo aInfo) {
        // Returns every stored history entry for the watch's address, in the order SQLite returns
        // them since no ORDER BY is given.
        List<WatchInfo.ConnectionHistory> list = new ArrayList<>();

        // The Bluetooth address of the given watch selects its rows.
        String[] args = {aInfo.getDevice().getAddress()};

        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.query(ConnectionHistoryColumns.TABLE_NAME, null,
            ConnectionHistoryColumns.DEVICE_ADDRESS + "=?", args, null, null, null);
        try {
            int timeProviderColumnIndex = cursor.getColumnIndex(ConnectionHistoryColumns.TIME_PROVIDER);
            int timeColumnIndex = cursor.getColumnIndex(ConnectionHistoryColumns.TIME);
            int offsetColumnIndex = cursor.getColumnIndex(ConnectionHistoryColumns.OFFSET);
            int kindsColumnIndex = cursor.getColumnIndex(ConnectionHistoryColumns.KINDS);
            int tzOffsetColumnIndex = cursor.getColumnIndex(ConnectionHistoryColumns.TZ_OFFSET);
            int dstOffsetColumnIndex = cursor.getColumnIndex(ConnectionHistoryColumns.DST_OFFSET);
            int tzProviderColumnIndex = cursor.getColumnIndex(ConnectionHistoryColumns.TZ_PROVIDER);

            while (cursor.moveToNext()) {

                int timeProviderValue = cursor.getInt(timeProviderColumnIndex);
                long time = cursor.getLong(timeColumnIndex);
                long offset = cursor.getLong(offsetColumnIndex);
                int kinds = cursor.getInt(kindsColumnIndex);
                // Time-zone and DST offsets are stored and read as minutes.
                int tzOffsetInMinute = cursor.getInt(tzOffsetColumnIndex);
                int dstOffsetInMinute = cursor.getInt(dstOffsetColumnIndex);
                int tzProviderValue = cursor.getInt(tzProviderColumnIndex);

                // Rebuilds the GtsTime from the stored provider value, time and offset; the
                // provider integer is mapped back through TimeProvider.getTimeProvider.
                GtsTime gtsTime = new GtsTime(TimeProvider.getTimeProvider(timeProviderValue), time, offset);
                // The tz provider value is mapped back through TzProvider.getTzProvider; rows from
                // before the column existed hold the UNKNOWN default.
                ConnectionHistory history = new ConnectionHistory(gtsTime, kinds,
                    tzOffsetInMinute, dstOffsetInMinute, TzProvider.getTzProvider(tzProviderValue));

                list.add(history);
            }
        } finally {
            cursor.close();
        }

        return list;
    }

    /**
     * 接続履歴の登録
     *
     * @param aInfo    WatchInfo
     * @param aHistory 接続履歴
     * @return true:成功
     */
    public boolean insertConnectionHistory(WatchInfo aInfo, ConnectionHistory aHistory) {
        // The whole WatchInfo and history are written to the log.
        Log.d(Log.Tag.FILE, "insertConnectionHistory info=" + aInfo + ", history=" + aHistory);

        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        // Each entry is appended for the device; nothing removes older entries here.
        values.put(ConnectionHistoryColumns.DEVICE_ADDRESS, aInfo.getDevice().getAddress());
        GtsTime gtsTime = aHistory.getGtsTime();
        // The provider is stored as its integer value and restored through
        // TimeProvider.getTimeProvider.
        values.put(ConnectionHistoryColumns.TIME_PROVIDER, gtsTime.getTimeProvider().getValue());
        values.put(ConnectionHistoryColumns.TIME, gtsTime.getTime());
        values.put(ConnectionHistoryColumns.OFFSET, gtsTime.getOffset());
        values.put(ConnectionHistoryColumns.KINDS, aHistory.getKinds());
        values.put(ConnectionHistoryColumns.TZ_OFFSET, aHistory.getTimeZoneInMinute());
        values.put(ConnectionHistoryColumns.DST_OFFSET, aHistory.getDstOffsetInMinute());
        values.put(ConnectionHistoryColumns.TZ_PROVIDER, aHistory.getTzProvider().getValue());

        // The insert result is not checked, so a failed insert still returns true.
        database.insert(ConnectionHistoryColumns.TABLE_NAME, null, values);

        return true;
    }

    /**
     * 接続履歴の削除
     *
     * @param aInfo WatchInfo
     */
    private void deleteConnectionHistory(WatchInfo aInfo) {
        // Removes every history entry for the watch's address.
        Log.d(Log.Tag.FILE, "deleteConnectionHistory info=" + aInfo);

        SQLiteDatabase database = getWritableDatabase();
        database.delete(
            ConnectionHistoryColumns.TABLE_NAME, ConnectionHistoryColumns.DEVICE_ADDRESS + "=?",
            new String[]{aInfo.getDevice().getAddress()});
    }

    // //////////////////////////////////////////////////////////////
    // 日時合わせ完了日時情報
    // //////////////////////////////////////////////////////////////

    /**
     * 日時合わせ完了日時の取得
     *
     * @param aInfo WatchInfo
     * @return 日時合わせ完了日時
     */
    public long getLastAdjustmentTimeMillisecond(WatchInfo aInfo) {
        // Zero is returned when no row exists or the row is softly deleted.
        long time = 0;
        SQLiteDatabase database = getReadableDatabase();
        String[] args = {aInfo.getDevice().getAddress()};
        Cursor cursor = null;
        try {
            cursor = database.query(LastAdjustmentTimeColumns.TABLE_NAME, null,
                LastAdjustmentTimeColumns.DEVICE_ADDRESS + "=?", args, null, null, null);
            int timeColumnIndex = cursor.getColumnIndex(LastAdjustmentTimeColumns.TIME);
            // Only the first row is used; insertOrUpdateLastAdjustmentTimeMillisecond keeps at
            // most one row per address.
            if (cursor.moveToNext()) {
                int deleteFlagColumnIndex = cursor.getColumnIndex((LastAdjustmentTimeColumns.DELETE_FLAG));
                // A softly deleted row is treated as absent and the default 0 is returned.
                if (cursor.getInt(deleteFlagColumnIndex) == 0) {
                    time = cursor.getLong(timeColumnIndex);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return time;
    }

    /**
     * 最終時刻合わせ完了日時の登録
     *
     * @param aInfo WatchInfo
     * @param aFixedTime 最終時刻合わせ完了日時
     * @return 登録成否 true:成功
     */
    public boolean insertOrUpdateLastAdjustmentTimeMillisecond(WatchInfo aInfo, long aFixedTime) {

        // The watch's Bluetooth address keys the single row for that watch.
        String deviceAddress = aInfo.getDevice().getAddress();
        Log.d(Log.Tag.FILE, "insertOrUpdateLastAdjustmentTimeMillisecond deviceAddress=" + deviceAddress);
        // No address means no key, so false is returned before writing.
        if (deviceAddress == null) {
            return false;
        }

        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(LastAdjustmentTimeColumns.DEVICE_ADDRESS, deviceAddress);
        values.put(LastAdjustmentTimeColumns.TIME, aFixedTime);

        String whereClause = LastAdjustmentTimeColumns.DEVICE_ADDRESS + "=?";
        String[] args = {deviceAddress};

        // The update writes the new time even into a softly deleted row; the flag is cleared
        // afterwards below.
        int updateCount = database.update(LastAdjustmentTimeColumns.TABLE_NAME, values, whereClause, args);
        if (updateCount == 0) {
            // A new row gets delete_flag 0 from the column default.
            database.insert(LastAdjustmentTimeColumns.TABLE_NAME, null, values);
        } else {
            // 再びペアリングした場合には、削除フラグを外す
            // 削除フラグ以外の編集はしない
            // (DeleteFlag!=0の場合、更新が必要)
            Cursor cursor = database.query(LastAdjustmentTimeColumns.TABLE_NAME,
                                          new String[]{LastAdjustmentTimeColumns._ID, LastAdjustmentTimeColumns.DELETE_FLAG},
                                          LastAdjustmentTimeColumns.DEVICE_ADDRESS + "=?", args, null, null, null);
            try {
                int deleteFlagColumnIndex = cursor.getColumnIndex(LastAdjustmentTimeColumns.DELETE_FLAG);
                // Only the first matching row is checked for the flag.
                if (cursor.moveToFirst()) {
                    boolean deleteFlag = cursor.getInt(deleteFlagColumnIndex) != 0;
                    // A second update runs only when the row was softly deleted, so the usual case
                    // costs a single update.
                    if (deleteFlag) {
                        // 削除フラグを外す
                        ContentValues deleteFlagValue = new ContentValues();
                        // Only the flag is written; the time set by the first update stays.
                        deleteFlagValue.put(LastAdjustmentTimeColumns.DELETE_FLAG, 0);
                        int num = database.update(LastAdjustmentTimeColumns.TABLE_NAME,
                                deleteFlagValue,
                                whereClause,
                                args);
                        Log.d(Log.Tag.FILE, "insertOrUpdateLastAdjustmentTime update deleteFlag deleteFlag=" +
                                deleteFlag + ", num=" + num);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // True once an address was known, whether the row was updated or inserted; the insert
        // result is not checked.
        return true;
    }

    /**
     * 日時合わせ完了日時の削除
     *
     * @param aInfo WatchInfo
     */
    public void deleteLastAdjustmentTime(WatchInfo aInfo) {
        // Soft delete: the row and its time stay, and the getter returns 0 while the flag is set.
        String deviceAddress = aInfo.getDevice().getAddress();
        Log.d(Log.Tag.FILE, "deleteLastAdjustmentTime deviceAddress=" + deviceAddress);

        SQLiteDatabase database = getWritableDatabase();
        String whereClause = LastAdjustmentTimeColumns.DEVICE_ADDRESS + "=?";
        ContentValues deleteFlag = new ContentValues();
        deleteFlag.put(LastAdjustmentTimeColumns.DELETE_FLAG, 1);
        // Updates every row with the address; an unknown address changes nothing.
        database.update(LastAdjustmentTimeColumns.TABLE_NAME, deleteFlag, whereClause, new String[]{deviceAddress});
    }

    // //////////////////////////////////////////////////////////////
    // 時計ステータス
    // //////////////////////////////////////////////////////////////

    /**
     * 時計ステータスの取得
     *
     * @param aDevice デバイス
     * @param aDate   日付
     * @return 時計ステータス (DBに存在しない場合はnullを返却する)
     */
    public WatchInfo.StatusInfo getWatchStatus(BluetoothDevice aDevice, int aDate) {
        // Null is returned for a null device and also when no row exists for the device and date.
        WatchInfo.StatusInfo statusInfo = null;
        if (aDevice == null) {
            return null;
        }

        SQLiteDatabase database = getReadableDatabase();
        // Device address and date together select at most one row, as kept by
        // insertOrUpdateWatchStatusList.
        Cursor cursor = database.query(WatchStatusColumns.TABLE_NAME, null,
            WatchStatusColumns.DEVICE_ADDRESS + "=? AND " + WatchStatusColumns.DATE + "=?",
            new String[]{aDevice.getAddress(), String.valueOf(aDate)}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                // Column indexes are looked up inline because only one row is read.
                int date = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.DATE));
                int setTimeCount = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.SET_TIME_COUNT));
                int setTimeOtherBleCount = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.SET_TIME_OTHER_BLE_COUNT));
                int chargePower = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.CHARGE_POWER));
                int chargePowerDa = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.CHARGE_POWER_DA));
                int batteryPeak = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.BATTERY_PEAK));
                int sleepTime = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.SLEEP_TIME));
                int gpsTimePlaceGetCount = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.GPS_TIME_PLACE_GET_COUNT));
                int autoHandSetHands = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.AUTO_HAND_SET_HANDS));
                int lightCount = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.LIGHT_COUNT));
                int buzzerCount = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.BUZZER_COUNT));
                int tideCalcCount = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.TIDE_CALC_COUNT));
                int secondHandMaxValue = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.SECOND_HAND_POSITION_AUTO_DETECTION_MAX_VALUE));
                // Error flags are stored as 1 or 0 and read as true only for values above 0.
                boolean secondHandPolarityError = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.SECOND_HAND_POSITION_AUTO_DETECTION_POLARITY_ERROR)) > 0;
                boolean secondHandGearError = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.SECOND_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR)) > 0;
                int minuteHandMaxValue = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.MINUTE_HAND_POSITION_AUTO_DETECTION_MAX_VALUE));
                boolean minuteHandGearError = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.MINUTE_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR)) > 0;
                boolean pulseControllerError = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.PULSE_CONTROLLER_ERROR)) > 0;

                // Date and set-time count go through the constructor; every other field is set
                // below.
                statusInfo = new WatchInfo.StatusInfo(date, setTimeCount);
                statusInfo.setSetTimeOtherBLECount(setTimeOtherBleCount);
                statusInfo.setChargePower(chargePower);
                statusInfo.setChargePowerDa(chargePowerDa);
                statusInfo.setBatteryPeak(batteryPeak);
                statusInfo.setSleepTime(sleepTime);
                statusInfo.setGpsTimePlaceGetCount(gpsTimePlaceGetCount);
                statusInfo.setAutoHandSetHands(autoHandSetHands);
                statusInfo.setLightCount(lightCount);
                statusInfo.setBuzzerCount(buzzerCount);
                statusInfo.setTideCalcCount(tideCalcCount);
                statusInfo.setSecondHandPositionAutoDetectionMaxValue(secondHandMaxValue);
                statusInfo.setSecondHandPositionAutoDetectionPolarityError(secondHandPolarityError);
                statusInfo.setSecondHandPositionAutoDetectionGearError(secondHandGearError);
                statusInfo.setMinuteHandPositionAutoDetectionMaxValue(minuteHandMaxValue);
                statusInfo.setMinuteHandPositionAutoDetectionGearError(minuteHandGearError);
                statusInfo.setPulseControllerError(pulseControllerError);
            }
        } finally {
            cursor.close();
        }
        // Null when the row was missing.
        return statusInfo;
    }

    /**
     * 時計ステータス一覧の取得(日付の新しい順)
     *
     * @param aDevice    デバイス
     * @param aStartDate 開始日付
     * @param aEndDate   終了日付
     * @return 時計ステータス一覧
     */
    public List<WatchInfo.StatusInfo> getWatchStatusList(BluetoothDevice aDevice, int aStartDate, int aEndDate) {
        // A null device returns an empty list rather than null.
        List<WatchInfo.StatusInfo> list = new ArrayList<>();
        if (aDevice == null) {
            return list;
        }

        SQLiteDatabase database = getReadableDatabase();
        // Both bounds are inclusive and results run newest first: start 3 and end 5 return dates
        // 5, 4 and 3 in that order, skipping any date with no row.
        Cursor cursor = database.query(WatchStatusColumns.TABLE_NAME, null,
            WatchStatusColumns.DEVICE_ADDRESS + "=? AND " + WatchStatusColumns.DATE + ">=? AND "
                + WatchStatusColumns.DATE + "<=?",
            new String[]{aDevice.getAddress(), String.valueOf(aStartDate), String.valueOf(aEndDate)},
            null, null, WatchStatusColumns.DATE + " DESC");
        try {
            int dateColumnIndex = cursor.getColumnIndex(WatchStatusColumns.DATE);
            int setTimeCountColumnIndex = cursor.getColumnIndex(WatchStatusColumns.SET_TIME_COUNT);
            int setTimeOtherBleCountColumnIndex = cursor.getColumnIndex(WatchStatusColumns.SET_TIME_OTHER_BLE_COUNT);
            int chargePowerColumnIndex = cursor.getColumnIndex(WatchStatusColumns.CHARGE_POWER);
            int chargePowerDaColumnIndex = cursor.getColumnIndex(WatchStatusColumns.CHARGE_POWER_DA);
            int batteryPeakColumnIndex = cursor.getColumnIndex(WatchStatusColumns.BATTERY_PEAK);
            int sleepTimeColumnIndex = cursor.getColumnIndex(WatchStatusColumns.SLEEP_TIME);
            int gpsTimePlaceGetCountColumnIndex = cursor.getColumnIndex(WatchStatusColumns.GPS_TIME_PLACE_GET_COUNT);
            int autoHandSetHandsColumnIndex = cursor.getColumnIndex(WatchStatusColumns.AUTO_HAND_SET_HANDS);
            int lightCountColumnIndex = cursor.getColumnIndex(WatchStatusColumns.LIGHT_COUNT);
            int buzzerCountColumnIndex = cursor.getColumnIndex(WatchStatusColumns.BUZZER_COUNT);
            int tideCalcCountColumnIndex = cursor.getColumnIndex(WatchStatusColumns.TIDE_CALC_COUNT);
            int secondHandMaxValueColumnIndex = cursor.getColumnIndex(WatchStatusColumns.SECOND_HAND_POSITION_AUTO_DETECTION_MAX_VALUE);
            int secondHandPolarityErrorColumnIndex = cursor.getColumnIndex(WatchStatusColumns.SECOND_HAND_POSITION_AUTO_DETECTION_POLARITY_ERROR);
            int secondHandGearErrorColumnIndex = cursor.getColumnIndex(WatchStatusColumns.SECOND_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR);
            int minuteHandMaxValueColumnIndex = cursor.getColumnIndex(WatchStatusColumns.MINUTE_HAND_POSITION_AUTO_DETECTION_MAX_VALUE);
            int minuteHandGearErrorColumnIndex = cursor.getColumnIndex(WatchStatusColumns.MINUTE_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR);
            int pulseControllerErrorColumnIndex = cursor.getColumnIndex(WatchStatusColumns.PULSE_CONTROLLER_ERROR);

            // Each row becomes one StatusInfo built the same way as in getWatchStatus.
            while (cursor.moveToNext()) {
                int date = cursor.getInt(dateColumnIndex);
                int setTimeCount = cursor.getInt(setTimeCountColumnIndex);
                int setTimeOtherBleCount = cursor.getInt(setTimeOtherBleCountColumnIndex);
                int chargePower = cursor.getInt(chargePowerColumnIndex);
                int chargePowerDa = cursor.getInt(chargePowerDaColumnIndex);
                int batteryPeak = cursor.getInt(batteryPeakColumnIndex);
                int sleepTime = cursor.getInt(sleepTimeColumnIndex);
                int gpsTimePlaceGetCount = cursor.getInt(gpsTimePlaceGetCountColumnIndex);
                int autoHandSetHands = cursor.getInt(autoHandSetHandsColumnIndex);
                int lightCount = cursor.getInt(lightCountColumnIndex);
                int buzzerCount = cursor.getInt(buzzerCountColumnIndex);
                int tideCalcCount = cursor.getInt(tideCalcCountColumnIndex);
                int secondHandMaxValue = cursor.getInt(secondHandMaxValueColumnIndex);
                boolean secondHandPolarityError = cursor.getInt(secondHandPolarityErrorColumnIndex) > 0;
                boolean secondHandGearError = cursor.getInt(secondHandGearErrorColumnIndex) > 0;
                int minuteHandMaxValue = cursor.getInt(minuteHandMaxValueColumnIndex);
                boolean minuteHandGearError = cursor.getInt(minuteHandGearErrorColumnIndex) > 0;
                boolean pulseControllerError = cursor.getInt(pulseControllerErrorColumnIndex) > 0;

                WatchInfo.StatusInfo statusInfo = new WatchInfo.StatusInfo(date, setTimeCount);
                statusInfo.setSetTimeOtherBLECount(setTimeOtherBleCount);
                statusInfo.setChargePower(chargePower);
                statusInfo.setChargePowerDa(chargePowerDa);
                statusInfo.setBatteryPeak(batteryPeak);
                statusInfo.setSleepTime(sleepTime);
                statusInfo.setGpsTimePlaceGetCount(gpsTimePlaceGetCount);
                statusInfo.setAutoHandSetHands(autoHandSetHands);
                statusInfo.setLightCount(lightCount);
                statusInfo.setBuzzerCount(buzzerCount);
                statusInfo.setTideCalcCount(tideCalcCount);
                statusInfo.setSecondHandPositionAutoDetectionMaxValue(secondHandMaxValue);
                statusInfo.setSecondHandPositionAutoDetectionPolarityError(secondHandPolarityError);
                statusInfo.setSecondHandPositionAutoDetectionGearError(secondHandGearError);
                statusInfo.setMinuteHandPositionAutoDetectionMaxValue(minuteHandMaxValue);
                statusInfo.setMinuteHandPositionAutoDetectionGearError(minuteHandGearError);
                statusInfo.setPulseControllerError(pulseControllerError);
                list.add(statusInfo);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * 時計ステータス一覧の登録or更新
     *
     * @param aDevice     デバイス
     * @param aStatusList 時計ステータス一覧
     */
    public void insertOrUpdateWatchStatusList(BluetoothDevice aDevice, List<WatchInfo.StatusInfo> aStatusList) {
        // A null device stores nothing.
        if (aDevice == null) {
            return;
        }

        SQLiteDatabase database = getWritableDatabase();
        String deviceAddress = aDevice.getAddress();
        // Device address and date are the upsert key; one row per device per date.
        String whereClause = WatchStatusColumns.DEVICE_ADDRESS + "=? AND " + WatchStatusColumns.DATE + "=?";
        for (WatchInfo.StatusInfo info : aStatusList) {
            // One log line per status entry.
            Log.d(Log.Tag.FILE, "insertOrUpdateWatchStatusList device=" + aDevice + ", data=" + info);
            ContentValues values = new ContentValues();
            values.put(WatchStatusColumns.DEVICE_ADDRESS, deviceAddress);
            values.put(WatchStatusColumns.DATE, info.getDate());
            values.put(WatchStatusColumns.SET_TIME_COUNT, info.getSetTimeCount());
            values.put(WatchStatusColumns.SET_TIME_OTHER_BLE_COUNT, info.getSetTimeOtherBLECount());
            values.put(WatchStatusColumns.CHARGE_POWER, info.getChargePower());
            values.put(WatchStatusColumns.CHARGE_POWER_DA, info.getChargePowerDa());
            values.put(WatchStatusColumns.BATTERY_PEAK, info.getBatteryPeak());
            values.put(WatchStatusColumns.SLEEP_TIME, info.getSleepTime());
            values.put(WatchStatusColumns.GPS_TIME_PLACE_GET_COUNT, info.getGpsTimePlaceGetCount());
            values.put(WatchStatusColumns.AUTO_HAND_SET_HANDS, info.getAutoHandSetHands());
            values.put(WatchStatusColumns.LIGHT_COUNT, info.getLightCount());
            values.put(WatchStatusColumns.BUZZER_COUNT, info.getBuzzerCount());
            values.put(WatchStatusColumns.TIDE_CALC_COUNT, info.getTideCalcCount());
            values.put(WatchStatusColumns.SECOND_HAND_POSITION_AUTO_DETECTION_MAX_VALUE,
                info.getSecondHandPositionAutoDetectionMaxValue());
            // Boolean error flags are stored as 1 or 0 and read back by testing for a value above
            // 0.
            values.put(WatchStatusColumns.SECOND_HAND_POSITION_AUTO_DETECTION_POLARITY_ERROR,
                info.isSecondHandPositionAutoDetectionPolarityError() ? 1 : 0);
            values.put(WatchStatusColumns.SECOND_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR,
                info.isSecondHandPositionAutoDetectionGearError() ? 1 : 0);
            values.put(WatchStatusColumns.MINUTE_HAND_POSITION_AUTO_DETECTION_MAX_VALUE,
                info.getMinuteHandPositionAutoDetectionMaxValue());
            values.put(WatchStatusColumns.MINUTE_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR,
                info.isMinuteHandPositionAutoDetectionGearError() ? 1 : 0);
            values.put(WatchStatusColumns.PULSE_CONTROLLER_ERROR, info.isPulseControllerError() ? 1 : 0);

            String[] args = {deviceAddress, String.valueOf(info.getDate())};
            // Each entry is upserted separately without a surrounding transaction, so entries
            // written before a failure stay stored.
            if (database.update(WatchStatusColumns.TABLE_NAME, values, whereClause, args) == 0) {
                database.insert(WatchStatusColumns.TABLE_NAME, null, values);
            }
        }
    }

    /**
     * 時計ステータスの削除
     *
     * @param aDevice デバイス
     */
    private void deleteWatchStatus(BluetoothDevice aDevice) {
        // Null device is ignored.
        if (aDevice == null) {
            return;
        }
        Log.d(Log.Tag.FILE, "deleteWatchStatus device=" + aDevice);

        SQLiteDatabase database = getWritableDatabase();
        // Removes every status row for the device, across all dates.
        database.delete(WatchStatusColumns.TABLE_NAME, WatchStatusColumns.DEVICE_ADDRESS + "=?",
            new String[]{aDevice.getAddress()});
    }

    /* 受信データ */

    /**
     * ReceivedWatchData
     * 受信データ構造体
     */
    public static final class ReceivedWatchDataInfo {

        /** データタイプ */
        public WatchDataType mDataType;
        /** ユーザプロファイル */
        @SuppressLint("AuthLeak") // Lint の AuthLeak での over-reach を抑制する為、抑制用アノテーションを付与
        public byte[] mUserProfile;
        /** 身体スペック */
        @SuppressLint("AuthLeak") // Lint の AuthLeak での over-reach を抑制する為、抑制用アノテーションを付与
        public byte[] mPhysicalSettings;
        /** データ */
        @SuppressLint("AuthLeak") // Lint の AuthLeak での over-reach を抑制する為、抑制用アノテーションを付与
        public byte[] mData;
        /** 紐づけデータ */
        public ReceivedWatchDataInfo mLinkedDataInfo;
        /** ID  */
        public long mId = -1;
        /** データ番号 */
        public long mDataNo = -1;
        /** 単位  */
        public long mUnit = -1;
        /** アドレス */
        public String mDeviceAddress;

        /** コンストラクタ */
        public ReceivedWatchDataInfo() {
        }

        /**
         * Blob fields are shown only as byte counts and the linked entry only by its id, so the
         * text stays short and does not walk the chain of linked rows.
         */
        @SuppressLint("AuthLeak")
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ReceivedWatchDataInfo[id=").append(mId);
            sb.append(", mDeviceAddress=").append(mDeviceAddress);
            sb.append(", dataType=").append(mDataType);
            sb.append(", dataNo=").append(mDataNo);
            sb.append(", mData=").append(mData == null ? "null" : "(" + mData.length + " bytes.)");
            sb.append(", mUnit=").append(mUnit);
            sb.append(", mUserProfile=").append(mUserProfile == null ? "null" : "(" + mUserProfile.length + " bytes.)");
            sb.append(", mPhysicalSettings=").append(mPhysicalSettings == null ? "null" : "(" + mPhysicalSettings.length + " bytes.)");
            sb.append(", mLinkedDataInfo=").append(mLinkedDataInfo != null ? "[mId=" + mLinkedDataInfo.mId +"]" : "null");
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * 連続送信中断を扱う時計用データ受信データ格納構造体
     */
    public static final class WatchDataForInterruptionInfo {
        /** データ形式 */
        public int mDataType;
        /** 送信データ番号 */
        public int mDataNum;
        /** データ */
        public byte[] mData;
        /** モジュールID */
        public String mModuleId;

        /**
         * Prints the data length, with 0 for a null array, rather than the bytes.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("WatchDataForInterruptionInfo[module-id=").append(mModuleId);
            sb.append(", type=").append(mDataType);
            sb.append(", num=").append(mDataNum);
            sb.append(", data-len=").append(mData==null ? 0 : mData.length);
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * 受信データの取得
     *
     * @param aDataType WatchDataType
     * @return データ配列
     */
    public List<ReceivedWatchDataInfo> getReceivedWatchDataInfoList(WatchDataType aDataType) {
        // Returns up to twenty rows of one data type from all devices, oldest data number first.
        List<ReceivedWatchDataInfo> list = new ArrayList<>();

        SQLiteDatabase database = getReadableDatabase();
        // data_no >= 0 leaves out linked rows, which are stored with data_no -1 by
        // insertReceivedWatchDataInfoInternal; the limit of "20" caps how many rows one call
        // returns.
        Cursor cursor = database.query(
            ReceivedWatchData.TABLE_NAME, null,
            ReceivedWatchData.DATA_TYPE + "=? AND " + ReceivedWatchData.DATA_NO + ">=0",
            new String[]{String.valueOf(aDataType.getValue())}, null, null,
            ReceivedWatchData.DATA_NO + " ASC",
            "20");
        // The cursor gets a larger window before the first row is read, so big blobs fit in one
        // window from API 28 on.
        Cursor outCursor = expandCursorSize(cursor);
        try {
            int idColumnIndex = outCursor.getColumnIndex(ReceivedWatchData._ID);
            int deviceAddressColumnIndex = outCursor.getColumnIndex(ReceivedWatchData.DEVICE_ADDRESS);
            int dataNoColumnIndex = outCursor.getColumnIndex(ReceivedWatchData.DATA_NO);
            int unitColumnIndex = outCursor.getColumnIndex(ReceivedWatchData.UNIT);
            int dataColumnIndex = outCursor.getColumnIndex(ReceivedWatchData.DATA);
            int userProfileColumnIndex = outCursor.getColumnIndex(ReceivedWatchData.USER_PROFILE);
            int physicalSettingsColumnIndex = outCursor.getColumnIndex(ReceivedWatchData.PHYSICAL_SETTINGS);
            int linkedDataIdColumnIndex = outCursor.getColumnIndex(ReceivedWatchData.LINKED_DATA_ID);
            while (outCursor.moveToNext()) {
                ReceivedWatchDataInfo info = new ReceivedWatchDataInfo();
                info.mId = outCursor.getLong(idColumnIndex);
                info.mDeviceAddress = outCursor.getString(deviceAddressColumnIndex);
                // The type is taken from the argument, which matches the stored value because the
                // query filters on it.
                info.mDataType = aDataType;
                info.mDataNo = outCursor.getLong(dataNoColumnIndex);
                info.mUnit = outCursor.getLong(unitColumnIndex);
                info.mData = outCursor.getBlob(dataColumnIndex);
                info.mUserProfile = outCursor.getBlob(userProfileColumnIndex);
                info.mPhysicalSettings = outCursor.getBlob(physicalSettingsColumnIndex);
                // A link id of -1 means no linked row; the check below skips the lookup in that
                // case.
                long linkedDataId = outCursor.getLong(linkedDataIdColumnIndex);
                if (0 <= linkedDataId) {
                    // The linked row is read through a separate query, which in turn follows any
                    // link it has.
                    info.mLinkedDataInfo = getReceivedWatchDataInfo(linkedDataId);
                }
                list.add(info);
            }
        } catch (SQLiteBlobTooBigException ex) {
            Log.e(Log.Tag.FILE,"getReceivedWatchDataInfoList SQLiteBlobTooBigException : " + ex);
        } catch (IllegalStateException ex) {
            Log.e(Log.Tag.FILE,"getReceivedWatchDataInfoList IllegalStateException : " + ex);
        } finally {
            // Closing the original cursor also closes outCursor, since they are the same object.
            cursor.close();
        }

        return list;
    }

    /**
     * An empty or null address drops the address condition: ("", type 5) selects every device's
     * rows of type 5, while ("AA", type 5) selects only that address. Unlike the single-argument
     * overload, SQLiteBlobTooBigException and IllegalStateException are not caught here and reach
     * the caller.
     */
    public List<ReceivedWatchDataInfo> getReceivedWatchDataInfoList(String aDeviceAddress, WatchDataType aDataType) {
        List<ReceivedWatchDataInfo> list = new ArrayList<>();

        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.query(
            ReceivedWatchData.TABLE_NAME, null,
            (TextUtils.isEmpty(aDeviceAddress) ? "" : ReceivedWatchData.DEVICE_ADDRESS + "=? AND ")
                + ReceivedWatchData.DATA_TYPE + "=? AND " + ReceivedWatchData.DATA_NO + ">=0",
            (TextUtils.isEmpty(aDeviceAddress) ? new String[]{String.valueOf(aDataType.getValue())} : new String[]{aDeviceAddress, String.valueOf(aDataType.getValue())}),
            null, null,
            ReceivedWatchData.DATA_NO + " ASC",
            "20");
        // Same window enlargement as in the other overload.
        Cursor outCursor = expandCursorSize(cursor);

        try {
            int idColumnIndex = outCursor.getColumnIndex(ReceivedWatchData._ID);
            int deviceAddressColumnIndex = outCursor.getColumnIndex(ReceivedWatchData.DEVICE_ADDRESS);
            int dataNoColumnIndex = outCursor.getColumnIndex(ReceivedWatchData.DATA_NO);
            int unitColumnIndex = outCursor.getColumnIndex(ReceivedWatchData.UNIT);
            int dataColumnIndex = outCursor.getColumnIndex(ReceivedWatchData.DATA);
            int userProfileColumnIndex = outCursor.getColumnIndex(ReceivedWatchData.USER_PROFILE);
            int physicalSettingsColumnIndex = outCursor.getColumnIndex(ReceivedWatchData.PHYSICAL_SETTINGS);
            int linkedDataIdColumnIndex = outCursor.getColumnIndex(ReceivedWatchData.LINKED_DATA_ID);
            while (outCursor.moveToNext()) {
                ReceivedWatchDataInfo info = new ReceivedWatchDataInfo();
                info.mId = outCursor.getLong(idColumnIndex);
                info.mDeviceAddress = outCursor.getString(deviceAddressColumnIndex);
                info.mDataType = aDataType;
                info.mDataNo = outCursor.getLong(dataNoColumnIndex);
                info.mUnit = outCursor.getLong(unitColumnIndex);
                info.mData = outCursor.getBlob(dataColumnIndex);
                info.mUserProfile = outCursor.getBlob(userProfileColumnIndex);
                info.mPhysicalSettings = outCursor.getBlob(physicalSettingsColumnIndex);
                // Same link handling: -1 means no linked row.
                long linkedDataId = outCursor.getLong(linkedDataIdColumnIndex);
                if (0 <= linkedDataId) {
                    info.mLinkedDataInfo = getReceivedWatchDataInfo(linkedDataId);
                }
                list.add(info);
            }
        } finally {
            cursor.close();
        }

        return list;
    }

    /**
     * Get the Received Watch Data Record Count
     * @return Received Watch Data Record Count
     */
    public long getReceivedWatchDataRecordCount() {
        // The count covers every row in the table, including linked rows and all data types.
        SQLiteDatabase database = getReadableDatabase();
        return DatabaseUtils.queryNumEntries(database, ReceivedWatchData.TABLE_NAME);
    }

    /**
     * DBから受信データ取得
     * @param aId ID
     * @return 受信データ構造体
     */
    private ReceivedWatchDataInfo getReceivedWatchDataInfo(long aId) {
        // Null is returned when no row has the id or when the read fails before the object is
        // created.
        ReceivedWatchDataInfo info = null;

        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.query(
            ReceivedWatchData.TABLE_NAME, null,
            ReceivedWatchData._ID + "=?",
            new String[]{String.valueOf(aId)}, null, null, null);
        // The enlarged window also applies to single-row reads because one row's blobs can be
        // large.
        Cursor outCursor = expandCursorSize(cursor);
        try {
            if (outCursor.moveToFirst()) {
                int deviceAddressColumnIndex = outCursor.getColumnIndex(ReceivedWatchData.DEVICE_ADDRESS);
                int dataNoColumnIndex = outCursor.getColumnIndex(ReceivedWatchData.DATA_NO);
                int dataTypeColumnIndex = outCursor.getColumnIndex(ReceivedWatchData.DATA_TYPE);
                int unitColumnIndex = outCursor.getColumnIndex(ReceivedWatchData.UNIT);
                int dataColumnIndex = outCursor.getColumnIndex(ReceivedWatchData.DATA);
                int userProfileColumnIndex = outCursor.getColumnIndex(ReceivedWatchData.USER_PROFILE);
                int physicalSettingsColumnIndex = outCursor.getColumnIndex(ReceivedWatchData.PHYSICAL_SETTINGS);
                int linkedDataIdColumnIndex = outCursor.getColumnIndex(ReceivedWatchData.LINKED_DATA_ID);

                info = new ReceivedWatchDataInfo();
                info.mId = aId;
                info.mDeviceAddress = outCursor.getString(deviceAddressColumnIndex);
                info.mDataNo = outCursor.getLong(dataNoColumnIndex);
                // Linked rows are stored with data type -1, which maps to a null type here.
                int dataTypeValue = outCursor.getInt(dataTypeColumnIndex);
                info.mDataType = (dataTypeValue < 0) ? null : WatchDataType.getInstanceFromValue(dataTypeValue);
                info.mUnit = outCursor.getLong(unitColumnIndex);
                info.mData = outCursor.getBlob(dataColumnIndex);
                info.mUserProfile = outCursor.getBlob(userProfileColumnIndex);
                info.mPhysicalSettings = outCursor.getBlob(physicalSettingsColumnIndex);
                long linkedDataId = outCursor.getLong(linkedDataIdColumnIndex);
                if (0 <= linkedDataId) {
                    // Follows the link recursively, one query per level, so a chain of linked rows
                    // is loaded as nested objects.
                    info.mLinkedDataInfo = getReceivedWatchDataInfo(linkedDataId);
                }
            }
        } catch (SQLiteBlobTooBigException ex) {
            Log.e(Log.Tag.FILE,"getReceivedWatchDataInfo SQLiteBlobTooBigException : " + ex);
        } catch (IllegalStateException ex) {
            Log.e(Log.Tag.FILE,"getReceivedWatchDataInfo IllegalStateException : " + ex);
        } finally {
            cursor.close();
        }
        return info;
    }

    /**
     * 受信データの登録
     * @param aDeviceAddress デバイスアドレス
     * @param aDataType データタイプ
     * @param aData データ
     * @throws SQLException DBエラー
     */
    public long insertReceivedWatchDataInfo(String aDeviceAddress, WatchDataType aDataType, @SuppressLint("AuthLeak") byte[] aData) throws SQLException {
        // The new info keeps mUnit -1 and has no linked data.
        ReceivedWatchDataInfo info = new ReceivedWatchDataInfo();
        info.mDeviceAddress = aDeviceAddress;
        info.mDataType = aDataType;
        info.mData = aData;
        // Delegates to the transaction-wrapped insert, which also handles the config check.
        return insertReceivedWatchDataInfo(info);
    }

    /**
     * 受信データの登録
     * @param aReceivedWatchDataInfo データ構造体
     * @throws SQLException DBエラー
     */
    public long insertReceivedWatchDataInfo(ReceivedWatchDataInfo aReceivedWatchDataInfo) throws SQLException {
        long ret;
        SQLiteDatabase database = getWritableDatabase();
        // The linked row and the main row are written in one transaction, so an insertOrThrow
        // failure on either rolls back both.
        database.beginTransaction();
        try {
            // Returns the row id of the main row, or -1 when saving is turned off.
            ret = insertReceivedWatchDataInfoInternal(database, aReceivedWatchDataInfo);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        Log.d(Log.Tag.FILE, "CasioLibDBHelper.insertReceivedWatchDataInfo=" + ret);
        // The caller's info object also receives the id and data number from the internal insert.
        return ret;
    }

    /**
     * 受信データの登録
     *
     * @param aDatabase データベース
     * @param aRcdWatchDataInfo データ構造体
     * @throws SQLException DBエラー
     */
    private long insertReceivedWatchDataInfoInternal(SQLiteDatabase aDatabase, ReceivedWatchDataInfo aRcdWatchDataInfo) throws SQLException {
        Log.d(Log.Tag.FILE, "insertReceivedWatchDataInfoInternal info=" + aRcdWatchDataInfo);

        // When the library config disables saving, nothing is written, not even the linked row,
        // and -1 is returned.
        if (!CasioLib.getInstance().getConfig().mSaveReceivedWatchData) {
            return -1;
        }

        // The linked row is written first so that its new row id is known for linked_data_id
        // below.
        if (aRcdWatchDataInfo.mLinkedDataInfo != null) {
            // Clearing the type on the caller's linked object makes it store data_type -1 and
            // data_no -1, which keeps it out of the list queries.
            aRcdWatchDataInfo.mLinkedDataInfo.mDataType = null;
            insertReceivedWatchDataInfoInternal(aDatabase, aRcdWatchDataInfo.mLinkedDataInfo);
        }

        long dataNo = -1;
        if (aRcdWatchDataInfo.mDataType != null) {
            // The data number continues a per-type counter kept in preferences: a stored counter
            // of 41 gives this row 42.
            dataNo = CasioLibPrefs.getReceivedWatchDataNo(mContext, aRcdWatchDataInfo.mDataType) + 1;
        }

        ContentValues values = new ContentValues();
        values.put(ReceivedWatchData.DEVICE_ADDRESS, aRcdWatchDataInfo.mDeviceAddress);
        // A null type is stored as -1, the value the readers map back to null.
        values.put(ReceivedWatchData.DATA_TYPE, aRcdWatchDataInfo.mDataType == null ? -1 : aRcdWatchDataInfo.mDataType.getValue());
        values.put(ReceivedWatchData.DATA_NO, dataNo);
        values.put(ReceivedWatchData.UNIT, aRcdWatchDataInfo.mUnit);
        values.put(ReceivedWatchData.DATA, aRcdWatchDataInfo.mData);
        values.put(ReceivedWatchData.USER_PROFILE, aRcdWatchDataInfo.mUserProfile);
        values.put(ReceivedWatchData.PHYSICAL_SETTINGS, aRcdWatchDataInfo.mPhysicalSettings);
        // The linked row's id comes from the recursive insert above; -1 means no link.
        values.put(ReceivedWatchData.LINKED_DATA_ID, aRcdWatchDataInfo.mLinkedDataInfo == null ? -1 : aRcdWatchDataInfo.mLinkedDataInfo.mId);
        // insertOrThrow raises SQLException instead of returning -1, which aborts the caller's
        // transaction.
        long dataId = aDatabase.insertOrThrow(ReceivedWatchData.TABLE_NAME, null, values);

        aRcdWatchDataInfo.mId = dataId;
        // The caller's object receives the id and the data number it was stored with.
        aRcdWatchDataInfo.mDataNo = dataNo;
        if (0 <= dataNo) {
            // Only typed rows advance the counter; linked rows with data_no -1 do not.
            CasioLibPrefs.setReceivedWatchDataNo(mContext, aRcdWatchDataInfo.mDataType, aRcdWatchDataInfo.mDataNo);
        }

        Log.d(Log.Tag.FILE, "insertReceivedWatchDataInfoInternal inserted dataId="+ dataId);
        return dataId;
    }

    /**
     * 受信データの指定番号以前削除
     *
     * @param aDataType データタイプ
     * @param aToDataNo データ番号
     */
    @Deprecated
    public void deleteReceivedWatchDataInfo(WatchDataType aDataType, long aToDataNo) {
        // Works across every device; the address-scoped overload below can be used to limit it.
        Log.d(Log.Tag.FILE, "deleteReceivedWatchDataInfo aDataType=" + aDataType + ", aToDataNo="+aToDataNo);

        SQLiteDatabase database = getWritableDatabase();
        // Selects every row of the type with a data number up to and including aToDataNo:
        // aToDataNo 5 covers numbers 0 to 5, while linked rows with -1 fall outside the type
        // filter.
        Cursor cursor = database.query(
            ReceivedWatchData.TABLE_NAME, null,
            ReceivedWatchData.DATA_TYPE + "=? AND " + ReceivedWatchData.DATA_NO + "<=?",
            new String[]{String.valueOf(aDataType.getValue()), String.valueOf(aToDataNo)}, null, null,
            ReceivedWatchData.DATA_NO + " ASC");

        try {
            int idColumnIndex = cursor.getColumnIndex(ReceivedWatchData._ID);
            while (cursor.moveToNext()) {
                // Each row is reloaded by id so that its chain of linked rows is known before
                // deletion.
                ReceivedWatchDataInfo info = getReceivedWatchDataInfo(cursor.getLong(idColumnIndex));
                deleteReceivedWatchDataInfo(info);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * 受信データの指定番号まで削除
     *
     * @param aIdentifier    グループ識別子（デバイスアドレス)
     * @param aDataType      データタイプ
     * @param aToDataNo      データ番号
     */
    public void deleteReceivedWatchDataInfo(String aIdentifier, WatchDataType aDataType, long aToDataNo) {
        Log.d(Log.Tag.FILE, "deleteReceivedWatchDataInfo aIdentifier=" + aIdentifier + ", aDataType=" + aDataType + ", aToDataNo=" + aToDataNo);
        // An empty identifier drops the address condition, matching all devices.
        String addressType = TextUtils.isEmpty(aIdentifier) ? "" : ReceivedWatchData.DEVICE_ADDRESS + "=? AND ";
        // The argument list must match the placeholders, so it has two or three entries depending
        // on the same empty check.
        String[] params = TextUtils.isEmpty(aIdentifier) ? new String[]{String.valueOf(aDataType.getValue()), String.valueOf(aToDataNo)} : new String[]{aIdentifier, String.valueOf(aDataType.getValue()), String.valueOf(aToDataNo)};
        SQLiteDatabase database = getWritableDatabase();
        // Data numbers up to and including aToDataNo are selected, oldest first.
        Cursor cursor = database.query(
                ReceivedWatchData.TABLE_NAME,
                null,
                addressType + ReceivedWatchData.DATA_TYPE + "=? AND " + ReceivedWatchData.DATA_NO + "<=?",
                params,
                null,
                null,
                ReceivedWatchData.DATA_NO + " ASC");

        try {
            int idColumnIndex = cursor.getColumnIndex(ReceivedWatchData._ID);
            while (cursor.moveToNext()) {
                // Reloads each row with its linked chain before deleting it.
                ReceivedWatchDataInfo info = getReceivedWatchDataInfo(cursor.getLong(idColumnIndex));
                deleteReceivedWatchDataInfo(info);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * 受信データの削除
     *
     * @param aInfo データ構造体
     */
    private void deleteReceivedWatchDataInfo(ReceivedWatchDataInfo aInfo) {
        Log.d(Log.Tag.FILE, "deleteReceivedWatchDataInfo info=" + aInfo);
        // Linked rows are deleted first, recursively, so no row is left behind when its owner is
        // removed.
        if (aInfo.mLinkedDataInfo != null) {
            deleteReceivedWatchDataInfo(aInfo.mLinkedDataInfo);
        }

        SQLiteDatabase database = getWritableDatabase();
        // The row is deleted by id; an id of -1 matches nothing.
        database.delete(ReceivedWatchData.TABLE_NAME, ReceivedWatchData._ID + "=?", new String[]{String.valueOf(aInfo.mId)});
    }

    /**
     * DBから受信データ確認用ログ出力
     */
    public void dumpReceivedWatchDataInfo() {
        // Logs every row of the received-data table, including linked rows.
        Log.d(Log.Tag.FILE, "--- dumpReceivedWatchDataInfo ---");
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.query(
            ReceivedWatchData.TABLE_NAME, null,
            null, null, null, null, null);
        try {
            int idColumnIndex = cursor.getColumnIndex(ReceivedWatchData._ID);
            int dataNoColumnIndex = cursor.getColumnIndex(ReceivedWatchData.DATA_NO);
            int dataTypeColumnIndex = cursor.getColumnIndex(ReceivedWatchData.DATA_TYPE);
            int dataColumnIndex = cursor.getColumnIndex(ReceivedWatchData.DATA);
            int unitColumnIndex = cursor.getColumnIndex(ReceivedWatchData.UNIT);
            int userProfileColumnIndex = cursor.getColumnIndex(ReceivedWatchData.USER_PROFILE);
            int physicalSettingsColumnIndex = cursor.getColumnIndex(ReceivedWatchData.PHYSICAL_SETTINGS);
            int linkedDataIdColumnIndex = cursor.getColumnIndex(ReceivedWatchData.LINKED_DATA_ID);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(idColumnIndex);
                int dataTypeValue = cursor.getInt(dataTypeColumnIndex);
                // A stored -1 data type, used by linked rows, prints as null.
                WatchDataType dataType = (dataTypeValue < 0) ? null : WatchDataType.getInstanceFromValue(dataTypeValue);
                long dataNo = cursor.getLong(dataNoColumnIndex);
                long unit = cursor.getLong(unitColumnIndex);
                byte[] data = cursor.getBlob(dataColumnIndex);
                byte[] userProfile = cursor.getBlob(userProfileColumnIndex);
                byte[] physicalSettings = cursor.getBlob(physicalSettingsColumnIndex);
                long linkedDataId = cursor.getLong(linkedDataIdColumnIndex);

                // Blob contents are never logged, only their lengths.
                Log.d(Log.Tag.FILE, "    id=" + id
                    + ", dataType=" +dataType
                    + ", dataNo=" +dataNo
                    + ", unit=" +unit
                    + ", dataLen=" +(data==null ? null : data.length)
                    + ", userProfileLen=" +(userProfile==null ? null : userProfile.length)
                    + ", physicalSettingsLen=" +(physicalSettings==null ? null : physicalSettings.length)
                    + ", linkedDataId=" +linkedDataId);
            }
        } finally {
            cursor.close();
        }
    }

    // //////////////////////////////////////////////////////////////
    // ラップ関係
    // //////////////////////////////////////////////////////////////

    /**
     * ラップ一覧の取得
     *
     * @param aDeviceType  DeviceType
     * @return ラップ一覧
     */
    public List<LaptimeInfo> getLaptimeInfoList(CasioLibUtil.DeviceType aDeviceType) {

        // Lap entries keep no ORDER BY, so they come back in SQLite's order.
        List<LaptimeInfo> laptimeInfoList = new ArrayList<>();

        // デバイスタイプ未指定の場合は全データを取得するため、whereは無し
        String whereClause = null;
        String[] args = null;

        // A null device type lists every lap time; otherwise the type's string form is matched.
        if (aDeviceType != null) {
            args = new String[]{aDeviceType.toString()};
            whereClause = Laptime.DEVICE_TYPE + "=?";
        }

        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.query(Laptime.TABLE_NAME, null, whereClause, args, null, null, null);
        try {
            int titleColumnIndex = cursor.getColumnIndex(Laptime.TITLE);
            int dataColumnIndex = cursor.getColumnIndex(Laptime.DATA);
            int lengthColumnIndex = cursor.getColumnIndex(Laptime.LENGTH);
            int lengthUnitColumnIndex = cursor.getColumnIndex(Laptime.LENGTH_UNIT);
            int photoIdColumnIndex = cursor.getColumnIndex(Laptime.PHOTO_ID);

            while (cursor.moveToNext()) {

                String title = cursor.getString(titleColumnIndex);
                byte[] data = cursor.getBlob(dataColumnIndex);
                int length = cursor.getInt(lengthColumnIndex);
                String lengthUnit = cursor.getString(lengthUnitColumnIndex);
                long photoId = cursor.getLong(photoIdColumnIndex);

                // The device type is parsed back from the stored string through
                // DeviceType.getDeviceTypeFromString.
                LaptimeInfo laptimeInfo = new LaptimeInfo(CasioLibUtil.DeviceType.getDeviceTypeFromString(
                    cursor.getString(cursor.getColumnIndex(Laptime.DEVICE_TYPE))), data, false);
                laptimeInfo.setTitle(title);
                laptimeInfo.setLength(length);
                laptimeInfo.setLengthUnit(lengthUnit);
                laptimeInfo.setPhotoId(photoId);

                laptimeInfoList.add(laptimeInfo);
            }
        } finally {
            cursor.close();
        }

        return laptimeInfoList;
    }

    /**
     * ラップ情報登録
     *
     * @param aLaptimeInfo ラップ情報
     * @return true:成功
     */
    public boolean insertLaptimeInfo(LaptimeInfo aLaptimeInfo) {
        Log.d(Log.Tag.FILE, "insertLaptimeInfo title=" + aLaptimeInfo.getTitle());

        SQLiteDatabase database = getWritableDatabase();

        // Device type and time together form the key; a second entry with the same pair is
        // refused.
        Cursor cursor = database.query(
            Laptime.TABLE_NAME, null,
            Laptime.DEVICE_TYPE + "=? AND " + Laptime.TIME + "=?",
            new String[]{aLaptimeInfo.getDeviceType().toString(), aLaptimeInfo.getTime()}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                Log.d(Log.Tag.FILE, "insertLaptimeInfo already registered. time=" + aLaptimeInfo.getTime());
                // Returns false without writing when the pair already exists; the finally block
                // still closes the cursor.
                return false;
            }
        } finally {
            cursor.close();
        }

        ContentValues values = new ContentValues();
        values.put(Laptime.DEVICE_TYPE, aLaptimeInfo.getDeviceType().toString());
        values.put(Laptime.TIME, aLaptimeInfo.getTime());
        values.put(Laptime.TITLE, aLaptimeInfo.getTitle());
        values.put(Laptime.DATA, aLaptimeInfo.getData());
        values.put(Laptime.LENGTH, aLaptimeInfo.getLength());
        values.put(Laptime.LENGTH_UNIT, aLaptimeInfo.getLengthUnit());
        values.put(Laptime.PHOTO_ID, aLaptimeInfo.getPhotoId());

        // The insert result is not checked, so true is returned even if the insert failed.
        database.insert(Laptime.TABLE_NAME, null, values);
        return true;
    }

    /**
     * ラップ情報更新
     *
     * @param aLaptimeInfo ラップ情報
     */
    public void updateLaptimeInfo(LaptimeInfo aLaptimeInfo) {
        Log.d(Log.Tag.FILE, "updateLaptimeInfo title=" + aLaptimeInfo.getTitle());

        SQLiteDatabase database = getWritableDatabase();

        // Device type and time identify the row and are not changed by the update.
        String whereClause = Laptime.DEVICE_TYPE + "=? AND " + Laptime.TIME + "=?";

        ContentValues values = new ContentValues();
        values.put(Laptime.TITLE, aLaptimeInfo.getTitle());
        values.put(Laptime.DATA, aLaptimeInfo.getData());
        values.put(Laptime.LENGTH, aLaptimeInfo.getLength());
        values.put(Laptime.LENGTH_UNIT, aLaptimeInfo.getLengthUnit());
        values.put(Laptime.PHOTO_ID, aLaptimeInfo.getPhotoId());

        // An unknown key changes nothing.
        database.update(Laptime.TABLE_NAME, values, whereClause,
            new String[]{aLaptimeInfo.getDeviceType().toString(), aLaptimeInfo.getTime()});
    }

    /**
     * ラップ情報削除
     *
     * @param aLaptimeInfo ラップ情報
     */
    public void deleteLaptimeInfo(LaptimeInfo aLaptimeInfo) {
        Log.d(Log.Tag.FILE, "deleteLaptimeInfo title=" + aLaptimeInfo.getTitle());

        SQLiteDatabase database = getWritableDatabase();
        database.delete(Laptime.TABLE_NAME, Laptime.DEVICE_TYPE + "=? AND " + Laptime.TIME + "=?",
            new String[]{aLaptimeInfo.getDeviceType().toString(), aLaptimeInfo.getTime()});

        // A photo id below 0 means no photo, so nothing else is removed.
        long photoId = aLaptimeInfo.getPhotoId();
        if (photoId >= 0) {
            // Removes the attached photo along with the lap entry.
            deletePhoto(photoId);
        }
    }

    // //////////////////////////////////////////////////////////////
    // 時計用データ関係
    // //////////////////////////////////////////////////////////////

    /**
     * 時計用データ名リスト取得
     *
     * @return 名前リスト
     */
    public List<String> getWatchDataNameList() {
        // -1 means "no type filter" to the private overload.
        return getWatchDataNameList(-1);
    }

    /**
     * 時計用データ名リスト取得
     *
     * @param aWatchDataType データタイプ
     * @return 名前リスト
     */
    public List<String> getWatchDataNameList(WatchDataType aWatchDataType) {
        // Narrows the names to one data type.
        return getWatchDataNameList(aWatchDataType.getValue());
    }

    private List<String> getWatchDataNameList(int aDataType) {
        List<String> watchDataNameList = new ArrayList<>();

        // データタイプ未指定(-1)の場合は全データを取得するため、whereは無し
        String whereClause = null;
        String[] args = null;

        // Only -1 disables the filter; other values are matched against data_type.
        if (aDataType != -1) {
            args = new String[]{String.valueOf(aDataType)};
            whereClause = WatchData.DATA_TYPE + "=?";
        }

        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.query(WatchData.TABLE_NAME, new String[]{WatchData.NAME},
            whereClause, args, null, null, null);
        try {
            int nameColumnIndex = cursor.getColumnIndex(WatchData.NAME);

            while (cursor.moveToNext()) {
                String name = cursor.getString(nameColumnIndex);
                watchDataNameList.add(name);
            }
        } finally {
            cursor.close();
        }

        return watchDataNameList;
    }

    /**
     * 時計用データ情報取得
     *
     * @param aName 名前
     * @param aWatchDataType WatchDataType
     * @return 時計用データ
     */
    public WatchDataInfo getWatchDataInfo(String aName, WatchDataType aWatchDataType) {
        WatchDataInfo watchDataInfo = null;

        SQLiteDatabase database = getReadableDatabase();
        // Name and data type together select the entry.
        Cursor cursor = database.query(WatchData.TABLE_NAME, null,
            WatchData.NAME + "=? AND " + WatchData.DATA_TYPE + "=?",
            new String[]{aName, String.valueOf(aWatchDataType.getValue())}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                int nameColumnIndex = cursor.getColumnIndex(WatchData.NAME);
                int filePathColumnIndex = cursor.getColumnIndex(WatchData.FILE_PATH);
                int dataColumnIndex = cursor.getColumnIndex(WatchData.DATA);
                int deviceTypeColumnIndex = cursor.getColumnIndex(WatchData.DEVICE_TYPE);
                int dataTypeColumnIndex = cursor.getColumnIndex(WatchData.DATA_TYPE);

                String filePath = cursor.getString(filePathColumnIndex);
                String name = cursor.getString(nameColumnIndex);
                byte[] data = cursor.getBlob(dataColumnIndex);
                // A row without a blob is loaded from its file path instead.
                if (data == null) {
                    data = WatchDataManager.loadFromFilePath(filePath);
                }

                DeviceType deviceType = DeviceType.getDeviceTypeFromString(cursor.getString(deviceTypeColumnIndex));
                // The stored integer is turned back into a WatchDataType.
                WatchDataType dataType = WatchDataType.getInstanceFromValue(cursor.getInt(dataTypeColumnIndex));

                watchDataInfo = new WatchDataInfo(name);
                watchDataInfo.setFilePath(filePath);
                watchDataInfo.setData(data);
                watchDataInfo.setDeviceType(deviceType);
                watchDataInfo.setDataType(dataType);
            }
        } finally {
            cursor.close();
        }

        // Null when no row matched.
        return watchDataInfo;
    }

    /**
     * 時計用データ情報登録もしくは更新
     *
     * @param aWatchDataInfo WatchDataInfo
     */
    public void insertOrUpdateWatchDataInfo(WatchDataInfo aWatchDataInfo) {
        Log.d(Log.Tag.FILE, "insertWatchDataInfo name=" + aWatchDataInfo.getName());

        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(WatchData.NAME, aWatchDataInfo.getName());
        values.put(WatchData.FILE_PATH, aWatchDataInfo.getFilePath());
        values.put(WatchData.DATA, aWatchDataInfo.getData());
        values.put(WatchData.DEVICE_TYPE, aWatchDataInfo.getDeviceType().toString());
        // The data type is stored as its integer value.
        values.put(WatchData.DATA_TYPE, aWatchDataInfo.getDataType().getValue());

        // The update matches on name alone, so a row with the same name but another type is
        // overwritten with the new type.
        String whereClause = WatchData.NAME + "=?";

        int updateCount = database.update(WatchData.TABLE_NAME, values, whereClause,
            new String[]{aWatchDataInfo.getName()});

        // Inserted only when no row had that name.
        if (updateCount == 0) {
            database.insert(WatchData.TABLE_NAME, null, values);
        }
    }

    /**
     * 時計用データ削除
     *
     * @param aName 名前
     * @param aDataType 時計用データ種別
     */
    public void deleteWatchData(String aName, WatchDataType aDataType) {
        Log.d(Log.Tag.FILE, "deleteWatchData name=" + aName);

        // The stored row is read first to find any file to delete.
        WatchDataInfo watchDataInfo = getWatchDataInfo(aName, aDataType);
        if ((watchDataInfo != null) && (watchDataInfo.getFilePath() != null)) {
            File file = new File(watchDataInfo.getFilePath());
            // The file is deleted before the row; the result is only logged.
            boolean success = file.delete();
            Log.d(Log.Tag.FILE, "deleteWatchData delete file="
                + watchDataInfo.getFilePath() + ", success=" + success);
        }

        SQLiteDatabase database = getWritableDatabase();
        // Name and type together select the rows to delete.
        database.delete(WatchData.TABLE_NAME, WatchData.NAME + "=? AND "
            + WatchData.DATA_TYPE + "=?", new String[]{aName, String.valueOf(aDataType.getValue())});
    }

    /**
     * 時計用データ(中断されたデータ送信処理の続きから送信する場合のデータ)一覧を取得する
     *
     * @param aModuleId モジュールID
     * @return 時計用データ(中断されたデータ送信処理の続きから送信する場合のデータ)一覧
     */
    public List<WatchDataForInterruptionInfo> getWatchDataForInterruptionInfoList(String aModuleId) {

        List<WatchDataForInterruptionInfo> watchDataNameList = new ArrayList<>();

        String whereClause = WatchDataForInterruption.MODULE_ID + "=?";
        String[] args = {aModuleId};

        SQLiteDatabase database = getReadableDatabase();
        // No ORDER BY; rows come back in SQLite's order.
        Cursor cursor = database.query(WatchDataForInterruption.TABLE_NAME, null, whereClause, args, null, null, null);
        try {
            int dataTypeColumnIndex = cursor.getColumnIndex(WatchDataForInterruption.DATA_TYPE);
            int dataNumColumnIndex = cursor.getColumnIndex(WatchDataForInterruption.DATA_NUM);
            int dataColumnIndex = cursor.getColumnIndex(WatchDataForInterruption.DATA);

            while (cursor.moveToNext()) {
                WatchDataForInterruptionInfo info = new WatchDataForInterruptionInfo();
                info.mDataType = cursor.getInt(dataTypeColumnIndex);
                info.mDataNum = cursor.getInt(dataNumColumnIndex);
                // mModuleId is left unset on the returned objects.
                info.mData = cursor.getBlob(dataColumnIndex);
                watchDataNameList.add(info);
            }
        } finally {
            cursor.close();
        }
        return watchDataNameList;
    }

    /**
     * 中断データ送信用情報登録
     *
     * @param aInfo WatchDataForInterruptionInfo
     */
    public void insertWatchDataForInterruptionInfo(WatchDataForInterruptionInfo aInfo) {
        Log.d(Log.Tag.FILE, "insertWatchDataForInterruptionInfo info=" + aInfo);

        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(WatchDataForInterruption.MODULE_ID, aInfo.mModuleId);
        values.put(WatchDataForInterruption.DATA_TYPE, aInfo.mDataType);
        values.put(WatchDataForInterruption.DATA_NUM, aInfo.mDataNum);
        values.put(WatchDataForInterruption.DATA, aInfo.mData);

        // Each call appends a row; earlier rows for the module stay until
        // deleteWatchDataForInterruptionInfo removes them.
        database.insert(WatchDataForInterruption.TABLE_NAME, null, values);
    }

    /**
     * 中断データ情報を削除する
     *
     * @param aModuleId モジュールID
     */
    public void deleteWatchDataForInterruptionInfo(String aModuleId) {
        Log.d(Log.Tag.FILE, "deleteWatchDataForInterruptionInfo moduleId=" + aModuleId);

        SQLiteDatabase database = getWritableDatabase();
        String whereClause = WatchDataForInterruption.MODULE_ID + "=?";
        String[] args = new String[]{aModuleId};
        // Removes every row for the module at once.
        database.delete(WatchDataForInterruption.TABLE_NAME, whereClause, args);
    }

    // //////////////////////////////////////////////////////////////
    // 写真関係
    // //////////////////////////////////////////////////////////////

    /**
     * 写真データ取得
     *
     * @param aId 写真ID
     * @return データ配列
     */
    public byte[] getPhoto(long aId) {

        // Null when no photo has the id.
        byte[] data = null;

        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.query(Photo.TABLE_NAME, null,
            Photo._ID + "=?", new String[]{String.valueOf(aId)}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                int dataColumnIndex = cursor.getColumnIndex(Photo.DATA);
                data = cursor.getBlob(dataColumnIndex);
            }
        } finally {
            cursor.close();
        }

        return data;
    }

    /**
     * 写真登録
     *
     * @param aData 写真データ
     * @return 写真ID
     */
    public long insertPhoto(byte[] aData) {

        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        // The data column is NOT NULL, so a null array cannot be stored.
        values.put(Photo.DATA, aData);

        // Returns the new row id, or -1 when the insert fails.
        long id = database.insert(Photo.TABLE_NAME, null, values);
        // Only the size is logged, never the bytes.
        Log.d(Log.Tag.FILE, "insertPhoto id=" + id + ", size=" + aData.length);
        return id;
    }

    /**
     * 写真削除
     *
     * @param aId 写真ID
     */
    public void deletePhoto(long aId) {
        Log.d(Log.Tag.FILE, "deletePhoto id=" + aId);

        SQLiteDatabase database = getWritableDatabase();
        // An unknown id removes nothing.
        database.delete(Photo.TABLE_NAME, Photo._ID + "=?", new String[]{String.valueOf(aId)});
    }

    /**
     * 緯度経度最新情報取得
     *
     * @param aDeviceAddress デバイスアドレス
     * @param aEvent         取得要求契機(-1で取得要求契機を条件にしない)
     * @return 取得結果 (DBに存在しない場合はnullを返却する)
     */
    public LocationAndHeightManager.LocationResultInfo getLastLocationResultInfo(String aDeviceAddress, int aEvent) {
        SQLiteDatabase database = getReadableDatabase();
        String whereClause;
        String[] args;
        // -1 means "any event": only the address is used.
        if (aEvent != -1) {
            whereClause = LocationResultHistoryColumns.DEVICE_ADDRESS + "=? AND " + LocationResultHistoryColumns.EVENT + "=?";
            args = new String[]{aDeviceAddress, String.valueOf(aEvent)};
        } else {
            whereClause = LocationResultHistoryColumns.DEVICE_ADDRESS + "=?";
            args = new String[]{aDeviceAddress};
        }
        // Sorted by timestamp descending, so the first row is the latest result.
        Cursor cursor = database.query(
            LocationResultHistoryColumns.TABLE_NAME, null, whereClause, args,
            null, null, LocationResultHistoryColumns.TIMESTAMP + " DESC");
        LocationAndHeightManager.LocationResultInfo info = null;
        try {
            int deviceAddressColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.DEVICE_ADDRESS);
            int timestampColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.TIMESTAMP);
            int eventColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.EVENT);
            int latitudeColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.LATITUDE);
            int longitudeColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.LONGITUDE);
            int altitudeColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.ALTITUDE);
            int geoidHeightColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.GEOID_HEIGHT);
            int accuracyColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.ACCURACY);
            int verticalAccuracyColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.VERTICAL_ACCURACY);
            int providerColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.PROVIDER);
            int requestTimeListColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.REQUEST_TIME_LIST);
            int sequencePathColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.SEQUENCE_PATH);
            int errorMessageColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.ERROR_MESSAGE);
            int watchResultColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.WATCH_RESULT);

            if (cursor.moveToFirst()) {
                String rcdDeviceAddress = cursor.getString(deviceAddressColumnIndex);
                long timestamp = cursor.getLong(timestampColumnIndex);
                int rcdEvent = cursor.getInt(eventColumnIndex);
                // NULL coordinates map to NaN, the value insertLocationResultInfo leaves out when
                // writing.
                double latitude = cursor.isNull(latitudeColumnIndex) ?
                    Double.NaN : cursor.getDouble(latitudeColumnIndex);
                double longitude = cursor.isNull(longitudeColumnIndex) ?
                    Double.NaN : cursor.getDouble(longitudeColumnIndex);
                double altitude = cursor.isNull(altitudeColumnIndex) ?
                    Double.NaN : cursor.getDouble(altitudeColumnIndex);
                double geoidHeight = cursor.isNull(geoidHeightColumnIndex) ?
                    Double.NaN : cursor.getDouble(geoidHeightColumnIndex);
                float accuracy = cursor.isNull(accuracyColumnIndex) ?
                    Float.NaN : cursor.getFloat(accuracyColumnIndex);
                float verticalAccuracy = cursor.isNull(verticalAccuracyColumnIndex) ?
                    Float.NaN : cursor.getFloat(verticalAccuracyColumnIndex);
                String provider = cursor.getString(providerColumnIndex);
                String requestTimeListStr = cursor.getString(requestTimeListColumnIndex);
                // The request time list is comma-separated, as joined when inserting.
                String[] requestTimeList = (requestTimeListStr == null) ? new String[]{}
                    : TextUtils.split(requestTimeListStr, LocationResultHistoryColumns.LIST_SEPARATOR);
                String sequencePath = cursor.getString(sequencePathColumnIndex);
                String errorMessage = cursor.getString(errorMessageColumnIndex);
                // A NULL watch result maps to -1.
                int watchResult = cursor.isNull(watchResultColumnIndex) ?
                    -1 : cursor.getInt(watchResultColumnIndex);

                info = new LocationAndHeightManager.LocationResultInfo();
                info.mDeviceAddress = rcdDeviceAddress;
                // The stored timestamp in milliseconds becomes a calendar through
                // TimeCorrectInfo.getCommonCalendarUTC.
                info.mCalendar = TimeCorrectInfo.getCommonCalendarUTC(timestamp);
                info.mEvent = rcdEvent;
                info.mLatitude = latitude;
                info.mLongitude = longitude;
                info.mAltitude = altitude;
                info.mGeoidHeight = geoidHeight;
                info.mAccuracy = accuracy;
                info.mVerticalAccuracy = verticalAccuracy;
                info.mProvider = provider;
                info.mRequestTimeList = new ArrayList<>();
                // Each entry is parsed as a long; a non-number is logged and skipped, so
                // "100,x,200" yields [100, 200].
                for (String time : requestTimeList) {
                    try {
                        info.mRequestTimeList.add(Long.valueOf(time));
                    } catch (NumberFormatException e) {
                        // [DEBUG]
                        Log.w(Log.Tag.FILE, "catch:", e);
                    }
                }
                info.mSequencePath = sequencePath;
                info.mErrorMessage = errorMessage;
                info.mWatchResult = watchResult;
            }
        } finally {
            cursor.close();
        }
        // Null when no row matched.
        return info;
    }

    /**
     * 緯度経度取得用情報一覧取得
     *
     * @param aDeviceAddress デバイスアドレス
     * @return 取得結果リスト
     */
    public List<LocationAndHeightManager.LocationResultInfo> getLocationResultInfoList(String aDeviceAddress) {
        List<LocationAndHeightManager.LocationResultInfo> list = new ArrayList<>();

        String whereClause = LocationResultHistoryColumns.DEVICE_ADDRESS + "=?";
        String[] args = {aDeviceAddress};
        SQLiteDatabase database = getReadableDatabase();
        // Sorted by timestamp ascending, oldest first.
        Cursor cursor = database.query(
            LocationResultHistoryColumns.TABLE_NAME, null, whereClause, args, null, null,
            LocationResultHistoryColumns.TIMESTAMP + " ASC");
        try {
            int deviceAddressColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.DEVICE_ADDRESS);
            int timestampColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.TIMESTAMP);
            int eventColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.EVENT);
            int latitudeColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.LATITUDE);
            int longitudeColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.LONGITUDE);
            int altitudeColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.ALTITUDE);
            int geoidHeightColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.GEOID_HEIGHT);
            int accuracyColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.ACCURACY);
            int verticalAccuracyColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.VERTICAL_ACCURACY);
            int providerColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.PROVIDER);
            int requestTimeListColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.REQUEST_TIME_LIST);
            int sequencePathColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.SEQUENCE_PATH);
            int errorMessageColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.ERROR_MESSAGE);
            int watchResultColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.WATCH_RESULT);

            while (cursor.moveToNext()) {
                String rcdDeviceAddress = cursor.getString(deviceAddressColumnIndex);
                long timestamp = cursor.getLong(timestampColumnIndex);
                int rcdEvent = cursor.getInt(eventColumnIndex);
                double latitude = cursor.isNull(latitudeColumnIndex) ?
                    Double.NaN : cursor.getDouble(latitudeColumnIndex);
                double longitude = cursor.isNull(longitudeColumnIndex) ?
                    Double.NaN : cursor.getDouble(longitudeColumnIndex);
                double altitude = cursor.isNull(altitudeColumnIndex) ?
                    Double.NaN : cursor.getDouble(altitudeColumnIndex);
                double geoidHeight = cursor.isNull(geoidHeightColumnIndex) ?
                    Double.NaN : cursor.getDouble(geoidHeightColumnIndex);
                float accuracy = cursor.isNull(accuracyColumnIndex) ?
                    Float.NaN : cursor.getFloat(accuracyColumnIndex);
                float verticalAccuracy = cursor.isNull(verticalAccuracyColumnIndex) ?
                    Float.NaN : cursor.getFloat(verticalAccuracyColumnIndex);
                String provider = cursor.getString(providerColumnIndex);
                String requestTimeListStr = cursor.getString(requestTimeListColumnIndex);
                String[] requestTimeList = (requestTimeListStr == null) ? new String[]{}
                    : TextUtils.split(requestTimeListStr, LocationResultHistoryColumns.LIST_SEPARATOR);
                String sequencePath = cursor.getString(sequencePathColumnIndex);
                String errorMessage = cursor.getString(errorMessageColumnIndex);
                int watchResult = cursor.isNull(watchResultColumnIndex) ?
                    -1 : cursor.getInt(watchResultColumnIndex);

                LocationAndHeightManager.LocationResultInfo info
                    = new LocationAndHeightManager.LocationResultInfo();
                info.mDeviceAddress = rcdDeviceAddress;
                info.mCalendar = TimeCorrectInfo.getCommonCalendarUTC(timestamp);
                info.mEvent = rcdEvent;
                info.mLatitude = latitude;
                info.mLongitude = longitude;
                info.mAltitude = altitude;
                info.mGeoidHeight = geoidHeight;
                info.mAccuracy = accuracy;
                info.mVerticalAccuracy = verticalAccuracy;
                info.mProvider = provider;
                info.mRequestTimeList = new ArrayList<>();
                for (String time : requestTimeList) {
                    try {
                        info.mRequestTimeList.add(Long.valueOf(time));
                    } catch (NumberFormatException e) {
                        // [DEBUG]
                        Log.w(Log.Tag.FILE, "catch:", e);
                    }
                }
                info.mSequencePath = sequencePath;
                info.mErrorMessage = errorMessage;
                info.mWatchResult = watchResult;
                list.add(info);
                // One log line per row read.
                Log.d(Log.Tag.OTHER, "getLocationResultInfoList " + info);
            }
        } finally {
            cursor.close();
        }
        // Empty when the device has no rows.
        return list;
    }

    /**
     * 緯度経度取得結果登録
     *
     * @param aLocationResultInfo 取得結果
     */
    public void insertLocationResultInfo(LocationAndHeightManager.LocationResultInfo aLocationResultInfo) {
        Log.d(Log.Tag.FILE, "insertLocationResultInfo info=" + aLocationResultInfo);
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(LocationResultHistoryColumns.DEVICE_ADDRESS, aLocationResultInfo.mDeviceAddress);
        // The timestamp is stored in milliseconds from the calendar.
        values.put(LocationResultHistoryColumns.TIMESTAMP, aLocationResultInfo.mCalendar.getTimeInMillis());
        values.put(LocationResultHistoryColumns.EVENT, aLocationResultInfo.mEvent);
        // NaN fields are left out so the column stays NULL; the readers map NULL back to NaN.
        if (!Double.isNaN(aLocationResultInfo.mLatitude)) {
            values.put(LocationResultHistoryColumns.LATITUDE, aLocationResultInfo.mLatitude);
        }
        if (!Double.isNaN(aLocationResultInfo.mLongitude)) {
            values.put(LocationResultHistoryColumns.LONGITUDE, aLocationResultInfo.mLongitude);
        }
        if (!Double.isNaN(aLocationResultInfo.mAltitude)) {
            values.put(LocationResultHistoryColumns.ALTITUDE, aLocationResultInfo.mAltitude);
        }
        if (!Double.isNaN(aLocationResultInfo.mGeoidHeight)) {
            values.put(LocationResultHistoryColumns.GEOID_HEIGHT, aLocationResultInfo.mGeoidHeight);
        }
        if (!Float.isNaN(aLocationResultInfo.mAccuracy)) {
            values.put(LocationResultHistoryColumns.ACCURACY, aLocationResultInfo.mAccuracy);
        }
        if (!Float.isNaN(aLocationResultInfo.mVerticalAccuracy)) {
            values.put(LocationResultHistoryColumns.VERTICAL_ACCURACY, aLocationResultInfo.mVerticalAccuracy);
        }
        values.put(LocationResultHistoryColumns.PROVIDER, aLocationResultInfo.mProvider);
        // Times are joined with ",": [1000, 2000] becomes "1000,2000".
        values.put(LocationResultHistoryColumns.REQUEST_TIME_LIST,
            TextUtils.join(LocationResultHistoryColumns.LIST_SEPARATOR, aLocationResultInfo.mRequestTimeList));
        values.put(LocationResultHistoryColumns.SEQUENCE_PATH, aLocationResultInfo.mSequencePath);
        values.put(LocationResultHistoryColumns.ERROR_MESSAGE, aLocationResultInfo.mErrorMessage);
        values.put(LocationResultHistoryColumns.WATCH_RESULT,
            aLocationResultInfo.mWatchResult);

        // The insert result is not checked; each call appends a new row.
        database.insert(LocationResultHistoryColumns.TABLE_NAME, null, values);
    }

    /**
     * 緯度経度取得結果更新
     *
     * @param aLocationResultInfo 取得結果
     */
    public void updateLocationResultInfo(LocationAndHeightManager.LocationResultInfo aLocationResultInfo) {
        Log.d(Log.Tag.FILE, "updateLocationResultInfo info=" + aLocationResultInfo);

        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        // Address, timestamp and event identify the row; the timestamp must match to the
        // millisecond.
        String whereClause = LocationResultHistoryColumns.DEVICE_ADDRESS + "=? AND "
            + LocationResultHistoryColumns.TIMESTAMP + "=? AND "
            + LocationResultHistoryColumns.EVENT + "=?";
        String[] args = new String[]{
                            aLocationResultInfo.mDeviceAddress,
                            String.valueOf(aLocationResultInfo.mCalendar.getTimeInMillis()),
                            String.valueOf(aLocationResultInfo.mEvent)
                        };
        // NaN fields are left out, so the stored value is kept instead of being cleared.
        if (!Double.isNaN(aLocationResultInfo.mLatitude)) {
            values.put(LocationResultHistoryColumns.LATITUDE, aLocationResultInfo.mLatitude);
        }
        if (!Double.isNaN(aLocationResultInfo.mLongitude)) {
            values.put(LocationResultHistoryColumns.LONGITUDE, aLocationResultInfo.mLongitude);
        }
        if (!Double.isNaN(aLocationResultInfo.mAltitude)) {
            values.put(LocationResultHistoryColumns.ALTITUDE, aLocationResultInfo.mAltitude);
        }
        if (!Double.isNaN(aLocationResultInfo.mGeoidHeight)) {
            values.put(LocationResultHistoryColumns.GEOID_HEIGHT, aLocationResultInfo.mGeoidHeight);
        }
        if (!Float.isNaN(aLocationResultInfo.mAccuracy)) {
            values.put(LocationResultHistoryColumns.ACCURACY, aLocationResultInfo.mAccuracy);
        }
        if (!Float.isNaN(aLocationResultInfo.mVerticalAccuracy)) {
            values.put(LocationResultHistoryColumns.VERTICAL_ACCURACY, aLocationResultInfo.mVerticalAccuracy);
        }
        values.put(LocationResultHistoryColumns.PROVIDER, aLocationResultInfo.mProvider);
        values.put(LocationResultHistoryColumns.REQUEST_TIME_LIST,
            TextUtils.join(LocationResultHistoryColumns.LIST_SEPARATOR, aLocationResultInfo.mRequestTimeList));
        values.put(LocationResultHistoryColumns.SEQUENCE_PATH, aLocationResultInfo.mSequencePath);
        values.put(LocationResultHistoryColumns.ERROR_MESSAGE, aLocationResultInfo.mErrorMessage);
        values.put(LocationResultHistoryColumns.WATCH_RESULT,
            aLocationResultInfo.mWatchResult);

        // An unknown key updates nothing; no row is created.
        database.update(
            LocationResultHistoryColumns.TABLE_NAME, values, whereClause,
            args);
    }

    /**
     * 緯度経度取得結果全削除
     *
     * @param aDeviceAddress デバイスアドレス
     */
    public void deleteAllLocationResultInfo(String aDeviceAddress) {
        SQLiteDatabase database = getWritableDatabase();
        // Removes every row for the address, across all events.
        int count = database.delete(LocationResultHistoryColumns.TABLE_NAME,
            LocationResultHistoryColumns.DEVICE_ADDRESS + "=?",
            new String[]{aDeviceAddress});
        Log.d(Log.Tag.FILE, "deleteAllLocationResultInfo deleted address="
            + aDeviceAddress + ", rows=" + count);
    }

    /**
     * 緯度経度取得結果全削除
     *
     * @param aDeviceAddress デバイスアドレス
     * @param aEvent         取得要求契機
     */
    public void deleteAllLocationResultInfo(String aDeviceAddress, int aEvent) {
        SQLiteDatabase database = getWritableDatabase();
        // Removes only the rows for the given address and event.
        int count = database.delete(LocationResultHistoryColumns.TABLE_NAME,
            LocationResultHistoryColumns.DEVICE_ADDRESS + "=? AND "
            + LocationResultHistoryColumns.EVENT + "=?",
            new String[]{aDeviceAddress, String.valueOf(aEvent)});
        Log.d(Log.Tag.FILE, "deleteAllLocationResultInfo deleted address="
            + aDeviceAddress + ", rows=" + count);
    }

    /**
     * 緯度経度最新情報(OnWriteWatch用)取得
     *
     * @param aDeviceAddress デバイスアドレス
     * @param aEvent         取得要求契機
     * @return 取得結果 (DBに存在しない場合はnullを返却する)
     */
    public LocationAndHeightManager.LocationResultInfo getLocationResultInfoOnWriteWatch(String aDeviceAddress, int aEvent) {
        SQLiteDatabase database = getReadableDatabase();
        // Address and event select the rows; only the newest by timestamp is read.
        String whereClause = LocationResultHistoryOnWriteWatchColumns.DEVICE_ADDRESS + "=? AND " + LocationResultHistoryOnWriteWatchColumns.EVENT + "=?";
        String[] args = new String[]{aDeviceAddress, String.valueOf(aEvent)};
        Cursor cursor = database.query(
            LocationResultHistoryOnWriteWatchColumns.TABLE_NAME, null, whereClause, args, null, null,
            LocationResultHistoryOnWriteWatchColumns.TIMESTAMP + " DESC");
        LocationAndHeightManager.LocationResultInfo info = null;
        try {
            int deviceAddressColumnIndex = cursor.getColumnIndex(LocationResultHistoryOnWriteWatchColumns.DEVICE_ADDRESS);
            int timestampColumnIndex = cursor.getColumnIndex(LocationResultHistoryOnWriteWatchColumns.TIMESTAMP);
            int eventColumnIndex = cursor.getColumnIndex(LocationResultHistoryOnWriteWatchColumns.EVENT);
            int latitudeColumnIndex = cursor.getColumnIndex(LocationResultHistoryOnWriteWatchColumns.LATITUDE);
            int longitudeColumnIndex = cursor.getColumnIndex(LocationResultHistoryOnWriteWatchColumns.LONGITUDE);
            int altitudeColumnIndex = cursor.getColumnIndex(LocationResultHistoryOnWriteWatchColumns.ALTITUDE);
            int geoidHeightColumnIndex = cursor.getColumnIndex(LocationResultHistoryOnWriteWatchColumns.GEOID_HEIGHT);
            int accuracyColumnIndex = cursor.getColumnIndex(LocationResultHistoryOnWriteWatchColumns.ACCURACY);
            int verticalAccuracyColumnIndex = cursor.getColumnIndex(LocationResultHistoryOnWriteWatchColumns.VERTICAL_ACCURACY);
            // The column names in LocationResultHistoryColumns are the same strings as in the
            // on-write-watch class, so these indexes refer to the same columns.
            int providerColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.PROVIDER);
            int requestTimeListColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.REQUEST_TIME_LIST);
            int sequencePathColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.SEQUENCE_PATH);
            int errorMessageColumnIndex = cursor.getColumnIndex(LocationResultHistoryColumns.ERROR_MESSAGE);
            int watchResultIndex = cursor.getColumnIndex(LocationResultHistoryColumns.WATCH_RESULT);

            if (cursor.moveToFirst()) {
                String rcdDeviceAddress = cursor.getString(deviceAddressColumnIndex);
                long timestamp = cursor.getLong(timestampColumnIndex);
                int rcdEvent = cursor.getInt(eventColumnIndex);
                // Values are read with getDouble and getFloat directly, without the NULL-to-NaN
                // mapping used by the other table's readers.
                double latitude = cursor.getDouble(latitudeColumnIndex);
                double longitude = cursor.getDouble(longitudeColumnIndex);
                double altitude = cursor.getDouble(altitudeColumnIndex);
                double geoidHeight = cursor.getDouble(geoidHeightColumnIndex);
                float accuracy = cursor.getFloat(accuracyColumnIndex);
                float verticalAccuracy = cursor.getFloat(verticalAccuracyColumnIndex);
                String provider = cursor.getString(providerColumnIndex);
                String requestTimeListStr = cursor.getString(requestTimeListColumnIndex);
                String[] requestTimeList = (requestTimeListStr == null) ? new String[]{}
                    : TextUtils.split(requestTimeListStr, LocationResultHistoryColumns.LIST_SEPARATOR);
                String sequencePath = cursor.getString(sequencePathColumnIndex);
                String errorMessage = cursor.getString(errorMessageColumnIndex);
                // A NULL watch result maps to -1.
                int watchResult = cursor.isNull(watchResultIndex) ? -1 : cursor.getInt(watchResultIndex);

                info = new LocationAndHeightManager.LocationResultInfo();
                info.mDeviceAddress = rcdDeviceAddress;
                info.mCalendar = TimeCorrectInfo.getCommonCalendarUTC(timestamp);
                info.mEvent = rcdEvent;
                info.mLatitude = latitude;
                info.mLongitude = longitude;
                info.mAltitude = altitude;
                info.mGeoidHeight = geoidHeight;
                info.mAccuracy = accuracy;
                info.mVerticalAccuracy = verticalAccuracy;
                info.mProvider = provider;
                info.mRequestTimeList = new ArrayList<>();
                for (String time : requestTimeList) {
                    try {
                        info.mRequestTimeList.add(Long.valueOf(time));
                    } catch (NumberFormatException e) {
                        // [DEBUG]
                        Log.w(Log.Tag.FILE, "catch:", e);
                    }
                }
                info.mSequencePath = sequencePath;
                info.mErrorMessage = errorMessage;
                info.mWatchResult = watchResult;
            }
        } finally {
            cursor.close();
        }
        // Null when no row matched.
        return info;
    }

    /**
     * 緯度経度取得結果登録もしくは更新(OnWriteWatch用)
     *
     * @param aLocationResultInfo 取得結果
     */
    public void insertOrUpdateLocationResultInfoOnWriteWatch(LocationAndHeightManager.LocationResultInfo aLocationResultInfo) {
        Log.d(Log.Tag.FILE, "insertLocationResultInfoOnWriteWatch info=" + aLocationResultInfo);
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(LocationResultHistoryOnWriteWatchColumns.DEVICE_ADDRESS, aLocationResultInfo.mDeviceAddress);
        values.put(LocationResultHistoryOnWriteWatchColumns.TIMESTAMP, aLocationResultInfo.mCalendar.getTimeInMillis());
        values.put(LocationResultHistoryOnWriteWatchColumns.EVENT, aLocationResultInfo.mEvent);
        // Coordinates are written directly, including NaN values, unlike insertLocationResultInfo
        // which leaves NaN out.
        values.put(LocationResultHistoryOnWriteWatchColumns.LATITUDE, aLocationResultInfo.mLatitude);
        values.put(LocationResultHistoryOnWriteWatchColumns.LONGITUDE, aLocationResultInfo.mLongitude);
        values.put(LocationResultHistoryOnWriteWatchColumns.ALTITUDE, aLocationResultInfo.mAltitude);
        values.put(LocationResultHistoryOnWriteWatchColumns.GEOID_HEIGHT, aLocationResultInfo.mGeoidHeight);
        values.put(LocationResultHistoryOnWriteWatchColumns.ACCURACY, aLocationResultInfo.mAccuracy);
        values.put(LocationResultHistoryOnWriteWatchColumns.VERTICAL_ACCURACY, aLocationResultInfo.mVerticalAccuracy);
        // The provider constant comes from the other column class but names the same column.
        values.put(LocationResultHistoryColumns.PROVIDER, aLocationResultInfo.mProvider);
        values.put(LocationResultHistoryOnWriteWatchColumns.REQUEST_TIME_LIST,
                TextUtils.join(LocationResultHistoryOnWriteWatchColumns.LIST_SEPARATOR, aLocationResultInfo.mRequestTimeList));
        values.put(LocationResultHistoryOnWriteWatchColumns.SEQUENCE_PATH, aLocationResultInfo.mSequencePath);
        values.put(LocationResultHistoryOnWriteWatchColumns.ERROR_MESSAGE, aLocationResultInfo.mErrorMessage);
        values.put(LocationResultHistoryOnWriteWatchColumns.WATCH_RESULT, aLocationResultInfo.mWatchResult);

        // Update実行
        String whereClause = LocationResultHistoryOnWriteWatchColumns.DEVICE_ADDRESS + "=? AND " + LocationResultHistoryOnWriteWatchColumns.EVENT + "=?";
        // Address and event form the key, so the table keeps one row per device and event.
        String[] args = new String[]{aLocationResultInfo.mDeviceAddress, String.valueOf(aLocationResultInfo.mEvent)};
        // The update replaces every stored field, including the timestamp.
        int updateCount = database.update(LocationResultHistoryOnWriteWatchColumns.TABLE_NAME, values, whereClause, args);

        // Update実行が0件だった場合は、Insert実行
        if (updateCount == 0) {
            // Inserted only when no row matched the address and event.
            database.insert(LocationResultHistoryOnWriteWatchColumns.TABLE_NAME, null, values);
        }
    }

    /**
     * 緯度経度取得結果削除(OnWriteWatch用)
     *
     * @param aDeviceAddress デバイスアドレス
     * @param aEvent         取得要求契機(-1で取得要求契機を条件にしない)
     */
    public void deleteLocationResultInfoOnWriteWatch(String aDeviceAddress, int aEvent) {
        SQLiteDatabase database = getWritableDatabase();
        String whereClause;
        String[] args;
        // -1 means "any event", removing every row for the address.
        if (aEvent != -1) {
            whereClause = LocationResultHistoryOnWriteWatchColumns.DEVICE_ADDRESS + "=? AND " + LocationResultHistoryOnWriteWatchColumns.EVENT + "=?";
            args = new String[]{aDeviceAddress, String.valueOf(aEvent)};
        } else {
            whereClause = LocationResultHistoryOnWriteWatchColumns.DEVICE_ADDRESS + "=?";
            args = new String[]{aDeviceAddress};
        }

        // The count of deleted rows is logged.
        int count = database.delete(LocationResultHistoryOnWriteWatchColumns.TABLE_NAME, whereClause, args);
        Log.d(Log.Tag.FILE, "deleteLocationResultInfoOnWriteWatch deleted address=" + aDeviceAddress + ", event=" + aEvent + ", rows=" + count);
    }

    /**
     * Debugログを記録する
     *
     * @param aType ログ種別
     * @param aLog ログの内容
     */
    public void insertLog(int aType, String aLog) {
        // The single-type overload stores a null identifier, so getLogList(type, identifier) never
        // returns these entries.
        insertLog(aType, null, aLog);
    }

    /**
     * Debugログを記録する
     *
     * @param aType ログ種別
     * @param aIdentifier ログの識別子
     * @param aLog ログの内容
     */
    public void insertLog(int aType, String aIdentifier, String aLog) {
        // The message is also written to the debug log.
        Log.d(Log.Tag.FILE, "insertLog type=" + aType + ", identifier=" + aIdentifier + ", message=" + aLog);
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(LogHistoryColumns.TYPE, aType);
        values.put(LogHistoryColumns.IDENTIFIER, aIdentifier);
        values.put(LogHistoryColumns.MESSAGE, aLog);

        // Each call appends one row; nothing prunes the table here, while getLogList only returns
        // the newest hundred.
        database.insert(LogHistoryColumns.TABLE_NAME, null, values);
    }

    /**
     * ログを取得する
     *
     * @param aType ログ種別
     * @return ログのリスト
     */
    public List<String> getLogList(int aType) {
        // Matches every log of the type, with or without an identifier.
        return getLogList(LogHistoryColumns.TYPE + "=?", new String[]{String.valueOf(aType)});
    }

    /**
     * ログを取得する
     *
     * @param aType       ログ種別
     * @param aIdentifier 識別子
     * @return ログのリスト
     */
    public List<String> getLogList(int aType, String aIdentifier) {
        // SQL = never matches NULL, so entries stored without an identifier are left out.
        return getLogList(LogHistoryColumns.TYPE + "=? AND " + LogHistoryColumns.IDENTIFIER + "=?", new String[]{String.valueOf(aType), aIdentifier});
    }

    /**
     * ログを取得する(新しい順に最大100件)
     *
     * @param aWhereClause 選択条件
     * @param aArgs 選択条件に対してのパラメータ
     * @return ログのリスト
     */
    private List<String> getLogList(String aWhereClause, String[] aArgs) {
        List<String> logList = new ArrayList<>();

        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = null;
        try {
            // Sorted by _ID descending and limited to "100", so the newest hundred entries are
            // returned, newest first.
            cursor = database.query(
                    LogHistoryColumns.TABLE_NAME, null,
                    // 選択条件
                    aWhereClause,
                    // 選択条件に対してのパラメータ
                    aArgs,
                    // グループ条件
                    null,
                    // グループ絞り込み条件
                    null,
                    // 並び順
                    LogHistoryColumns._ID + " desc",
                    // 出力制限
                    "100"
            );
            int messageColumnIndex = cursor.getColumnIndex(LogHistoryColumns.MESSAGE);
            while (cursor.moveToNext()) {
                String message = cursor.getString(messageColumnIndex);
                logList.add(message);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Empty when nothing matched.
        return logList;
    }

    /**
     * スケジュールタイマー送信ログを保存する
     *
     * @param aScheduleTimerSendLog スケジュールタイマー送信ログ
     */
    public void insertOrUpdateScheduleTimerSendLog(ScheduleTimerServer.ScheduleTimerSendLog aScheduleTimerSendLog) {
        // Only the device address is logged.
        Log.d(Log.Tag.FILE, "insertOrUpdateScheduleTimerSendLog device=" + aScheduleTimerSendLog.getDeviceAddress());
        SQLiteDatabase database = getWritableDatabase();

        // 既存のスケジュールタイマー送信ログを削除
        String deviceNameArg = aScheduleTimerSendLog.getDeviceAddress();
        // The device's previous log rows are deleted first, so only the latest send is kept; the
        // delete and inserts are not wrapped in a transaction.
        database.delete(ScheduleTimerSendLogColumns.TABLE_NAME,
            ScheduleTimerSendLogColumns.DEVICE_ADDRESS + "=?",
            new String[]{deviceNameArg});

        // スケジュールタイマー送信ログ保存
        if (aScheduleTimerSendLog.getEventInfoList().isEmpty()) {
            // An empty event list still stores one row with only address and timestamp, so
            // getScheduleTimerSendLog returns a log with no events instead of null.
            ContentValues scheduleEventValues = new ContentValues();
            scheduleEventValues.put(ScheduleTimerSendLogColumns.DEVICE_ADDRESS, aScheduleTimerSendLog.getDeviceAddress());
            scheduleEventValues.put(ScheduleTimerSendLogColumns.TIMESTAMP, aScheduleTimerSendLog.getTimestamp());
            database.insert(ScheduleTimerSendLogColumns.TABLE_NAME, null, scheduleEventValues);
        } else {
            // Each event becomes one row repeating the device address and the log timestamp.
            for (ScheduleTimerServer.EventInfo eventInfo : aScheduleTimerSendLog.getEventInfoList()) {
                ContentValues scheduleEventValues = new ContentValues();
                scheduleEventValues.put(ScheduleTimerSendLogColumns.DEVICE_ADDRESS, aScheduleTimerSendLog.getDeviceAddress());
                scheduleEventValues.put(ScheduleTimerSendLogColumns.TIMESTAMP, aScheduleTimerSendLog.getTimestamp());
                scheduleEventValues.put(ScheduleTimerSendLogColumns.TITLE, eventInfo.getTitle());
                scheduleEventValues.put(ScheduleTimerSendLogColumns.START_TIME, eventInfo.getStartTime());
                scheduleEventValues.put(ScheduleTimerSendLogColumns.END_TIME, eventInfo.getEndTime());
                scheduleEventValues.put(ScheduleTimerSendLogColumns.OTHER_SAME_SCHEDULE_COUNT, eventInfo.getOtherSameScheduleCount());
                scheduleEventValues.put(ScheduleTimerSendLogColumns.TIME_ZONE, eventInfo.getTimeZone());
                database.insert(ScheduleTimerSendLogColumns.TABLE_NAME, null, scheduleEventValues);
            }
        }
    }

    /**
     * スケジュールタイマー送信ログを取得する
     *
     * @param aDeviceAddress デバイスアドレス
     * @return スケジュールタイマー送信ログ
     */
    public ScheduleTimerServer.ScheduleTimerSendLog getScheduleTimerSendLog(String aDeviceAddress) {
        // Null when the device has no rows.
        ScheduleTimerServer.ScheduleTimerSendLog scheduleTimerSendLog = null;

        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = null;
        try {
            // No ORDER BY; rows come back in SQLite's order.
            cursor = database.query(
                ScheduleTimerSendLogColumns.TABLE_NAME, null,
                // 選択条件
                ScheduleTimerSendLogColumns.DEVICE_ADDRESS + "=?",
                // 選択条件に対してのパラメータ
                new String[]{aDeviceAddress},
                // グループ条件
                null,
                // グループ絞り込み条件
                null,
                // 並び順
                null,
                null
            );
            // The index of the timestamp column, despite the variable's name.
            int addressColumnIndex = cursor.getColumnIndex(ScheduleTimerSendLogColumns.TIMESTAMP);
            int titleColumnIndex = cursor.getColumnIndex(ScheduleTimerSendLogColumns.TITLE);
            int startTimeColumnIndex = cursor.getColumnIndex(ScheduleTimerSendLogColumns.START_TIME);
            int endTimeColumnIndex = cursor.getColumnIndex(ScheduleTimerSendLogColumns.END_TIME);
            int otherSamecountIndex = cursor.getColumnIndex(ScheduleTimerSendLogColumns.OTHER_SAME_SCHEDULE_COUNT);
            int timeZoneColumnIndex = cursor.getColumnIndex(ScheduleTimerSendLogColumns.TIME_ZONE);
            while (cursor.moveToNext()) {
                // The first row read creates the log and supplies its timestamp; every row of one
                // save shares it.
                if (scheduleTimerSendLog == null) {
                    long timestamp = cursor.getLong(addressColumnIndex);
                    scheduleTimerSendLog = new ScheduleTimerServer.ScheduleTimerSendLog(aDeviceAddress, timestamp);
                }
                // A row with a NULL start time is the marker row of an empty send and adds no
                // event.
                if (!cursor.isNull(startTimeColumnIndex)) {
                    String title = cursor.getString(titleColumnIndex);
                    long startTime = cursor.getLong(startTimeColumnIndex);
                    long endTime = cursor.getLong(endTimeColumnIndex);
                    int otherSameScheduleCount = cursor.getInt(otherSamecountIndex);
                    int timeZone = cursor.getInt(timeZoneColumnIndex);
                    scheduleTimerSendLog.addEventInfo(
                        new ScheduleTimerServer.EventInfo(title, startTime, endTime, otherSameScheduleCount, timeZone));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return scheduleTimerSendLog;
    }

    /**
     * 通知フィルタ対象アプリ設定を保存する
     *
     * @param aPackageList 設定するパッケージリスト
     */
    public void replaceNotificationFilterApplicationOnList(List<String> aPackageList) {

        // The list size is logged, not the packages.
        Log.d(Log.Tag.FILE, "replaceNotificationFilterApplicationOnList aPackageList.size()=" + aPackageList.size());
        SQLiteDatabase database = getWritableDatabase();
        // The table is cleared and refilled in one transaction, so readers never see a
        // half-written list.
        database.beginTransaction();
        try {
            // Every previous entry is removed; the list passed in replaces the whole setting.
            database.delete(NotificationFilterApplicationColumns.TABLE_NAME, null, null);
            for (String packageLabel : aPackageList) {
                ContentValues values = new ContentValues();
                values.put(NotificationFilterApplicationColumns.APP_ID, packageLabel);
                // Stored as 1; the reader does not look at this column.
                values.put(NotificationFilterApplicationColumns.IS_ON, true);
                // A failed insert is logged and skipped; the other packages are still saved and
                // the transaction still commits.
                if (database.insert(NotificationFilterApplicationColumns.TABLE_NAME, null, values) == -1) {
                    Log.e(Log.Tag.FILE, "replaceNotificationFilterApplicationOnList insert error");
                    // Transactionを実行させるためExceptionは投げずに次の処理を実行
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * 通知フィルタ対象アプリ設定リストを取得する
     *
     * @return 設定済みの通知フィルタ対象アプリパッケージリスト
     */
    public List<String> getNotificationFilterApplicationOnList() {
        List<String> checkedPackageList = new ArrayList<>();

        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query(
                NotificationFilterApplicationColumns.TABLE_NAME, null,
                // 選択条件
                null,
                // 選択条件に対してのパラメータ
                null,
                // グループ条件
                null,
                // グループ絞り込み条件
                null,
                // 並び順
                null,
                null
            );
            // Only the app id column is read.
            int labelColumnIndex = cursor.getColumnIndex(NotificationFilterApplicationColumns.APP_ID);
            while (cursor.moveToNext()) {
                // NULL and empty ids are skipped.
                if (!cursor.isNull(labelColumnIndex)) {
                    String label = cursor.getString(labelColumnIndex);
                    if (!TextUtils.isEmpty(label)) {
                        checkedPackageList.add(label);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Empty when no filter entries are stored.
        return checkedPackageList;
    }

    /**
     * 端末位置情報をキャッシュ保存する
     * @param aLocation 位置情報
     */
    public void insertLocationCache(Location aLocation) {
        Log.d(Log.Tag.FILE, "insertLocationCache location=" + aLocation);
        SQLiteDatabase database = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(LocationCacheColumns.TIME, aLocation.getTime());
        values.put(LocationCacheColumns.PROVIDER, aLocation.getProvider());
        // The coordinate type comes from the location's extras; the column is NOT NULL, so a
        // missing value makes the insert fail and return -1.
        values.put(LocationCacheColumns.COORDINATE_TYPE, aLocation.getExtras().getString("coordinateType"));
        values.put(LocationCacheColumns.LATITUDE, aLocation.getLatitude());
        values.put(LocationCacheColumns.LONGITUDE, aLocation.getLongitude());
        values.put(LocationCacheColumns.ALTITUDE, aLocation.getAltitude());
        values.put(LocationCacheColumns.ACCURACY, aLocation.getAccuracy());
        // Bundle.getDouble returns 0.0 when the key is absent, so a missing age is stored as 0.
        values.put(LocationCacheColumns.AGE_OF_GPS, aLocation.getExtras().getDouble("ageOfGPS"));

        // Each call appends a row; old rows are removed by deleteLocationCache.
        database.insert(LocationCacheColumns.TABLE_NAME, null, values);
    }

    /**
     * 端末位置情報キャッシュリストを取得する
     * @param aStartTime 開始日時
     * @param aEndTime 終了日時
     * @return 位置情報リスト
     */
    public List<Location> getLocationCacheList(long aStartTime, long aEndTime) {
        final List<Location> aLocationList = new ArrayList<>();
        // try-with-resources closes the cursor on every path.
        try (Cursor cursor = getReadableDatabase().query(
                LocationCacheColumns.TABLE_NAME,
                // データ項目設定
                null,
                // データ絞り込み条件
                "? <= "+ LocationCacheColumns.TIME + " AND " +
                    LocationCacheColumns.TIME + " < ?",
                new String[]{String.valueOf(aStartTime), String.valueOf(aEndTime)},
                // グループ条件
                null, null,
                // データ格納順番(古い順)
                LocationCacheColumns.TIME + " ASC")) {
            int timeIndex = cursor.getColumnIndex(LocationCacheColumns.TIME);
            int providerIndex = cursor.getColumnIndex(LocationCacheColumns.PROVIDER);
            int coordinateTypeIndex = cursor.getColumnIndex(LocationCacheColumns.COORDINATE_TYPE);
            int latitudeIndex = cursor.getColumnIndex(LocationCacheColumns.LATITUDE);
            int longitudeIndex = cursor.getColumnIndex(LocationCacheColumns.LONGITUDE);
            int altitudeIndex = cursor.getColumnIndex(LocationCacheColumns.ALTITUDE);
            int accuracyIndex = cursor.getColumnIndex(LocationCacheColumns.ACCURACY);
            int ageOfGpsIndex = cursor.getColumnIndex(LocationCacheColumns.AGE_OF_GPS);
            while (cursor.moveToNext()) {
                String provider = cursor.getString(providerIndex);
                // The provider string from the row becomes the new Location's provider.
                Location location = new Location(provider);
                location.setTime(cursor.getLong(timeIndex));
                location.setLatitude(cursor.getDouble(latitudeIndex));
                location.setLongitude(cursor.getDouble(longitudeIndex));
                location.setAltitude(cursor.getDouble(altitudeIndex));
                location.setAccuracy(cursor.getFloat(accuracyIndex));
                // Age and coordinate type are put back under the same extra keys used by
                // insertLocationCache.
                Bundle extras = new Bundle();
                extras.putDouble("ageOfGPS", cursor.getDouble(ageOfGpsIndex));
                extras.putString("coordinateType", cursor.getString(coordinateTypeIndex));
                location.setExtras(extras);
                aLocationList.add(location);

                Log.d(Log.Tag.OTHER, "getLocationCacheList " + location);
            }
        }
        // Empty when no cached location falls in the range.
        return aLocationList;
    }

    /**
     * 端末位置情報キャッシュを削除する
     * @param aTime インプットした時間以前(当該時間を含まない)の位置情報キャッシュを削除
     */
    public void deleteLocationCache(long aTime) {
        //不要データ削除
        int count = getWritableDatabase().delete(LocationCacheColumns.TABLE_NAME, LocationCacheColumns.TIME + " < ?", new String[]{String.valueOf(aTime)});
        // Rows strictly older than aTime are removed: aTime 1000 deletes 999 but keeps 1000.
        Log.d(Log.Tag.FILE, "deleteLocationCache deleted time=" + aTime + ", rows=" + count);
    }

    /**
     * 端末位置情報キャッシュを全削除する
     */
    public void deleteAllLocationCache() {
        //不要データ削除
        int count = getWritableDatabase().delete(LocationCacheColumns.TABLE_NAME, null, null);
        // Clears the whole cache regardless of time.
        Log.d(Log.Tag.FILE, "deleteAllLocationCache deleted rows=" + count);
    }

    // //////////////////////////////////////////////
    // ScheduledTaskLog
    // //////////////////////////////////////////////
    public void insertScheduledTaskLog(@NonNull ScheduledTaskLog aLog) {
        // DataBaseに挿入
        final SQLiteDatabase database = getWritableDatabase();
        // All nine fields of the log are written, one column each.
        final ContentValues values = new ContentValues();
        values.put(ScheduledTaskLogColumns.TIMESTAMP, aLog.mTimeStamp);
        values.put(ScheduledTaskLogColumns.DATA_TYPE, aLog.mDataType);
        values.put(ScheduledTaskLogColumns.OPERATION, aLog.mOperation);
        values.put(ScheduledTaskLogColumns.PERIODIC_TYPE, aLog.mPeriodicType);
        values.put(ScheduledTaskLogColumns.WATCH_MODEL, aLog.mWatchModel);
        values.put(ScheduledTaskLogColumns.WATCH_ID, aLog.mWatchId);
        values.put(ScheduledTaskLogColumns.RESULT, aLog.mResult);
        values.put(ScheduledTaskLogColumns.DETAIL, aLog.mDetail);
        values.put(ScheduledTaskLogColumns.CLASS_NAME, aLog.mClassName);
        // insert returns -1 on failure, for example when data_type is null.
        long ret = database.insert(ScheduledTaskLogColumns.TABLE_NAME, null, values);
        final String msg = "CasioLibDBHelper.insertScheduledTaskLog aLog=" + aLog + ", ret=" + ret;
        // A failed insert is logged as an error; success is logged at debug level.
        if (ret == -1) {
            Log.e(Log.Tag.FILE, msg);
        } else {
            Log.d(Log.Tag.FILE, msg);
        }
    }

    /**
     * Returns every stored entry, newest first.
     */
    public List<ScheduledTaskLog> getScheduledTaskLogList() {
        final List<ScheduledTaskLog> aLogList = new ArrayList<>();
        // try-with-resources closes the cursor; sorting on _ID descending gives insertion order
        // reversed.
        try (Cursor cursor = getReadableDatabase().query(ScheduledTaskLogColumns.TABLE_NAME,
                // データ項目設定
                null,
                // データ絞り込み条件
                null, null,
                // グループ条件
                null, null,
                // データ格納順番(新しい順)
                ScheduledTaskLogColumns._ID + " desc")) {
            int timeStampIndex = cursor.getColumnIndex(ScheduledTaskLogColumns.TIMESTAMP);
            int dataTypeIndex = cursor.getColumnIndex(ScheduledTaskLogColumns.DATA_TYPE);
            int operationIndex = cursor.getColumnIndex(ScheduledTaskLogColumns.OPERATION);
            int periodicTypeIndex = cursor.getColumnIndex(ScheduledTaskLogColumns.PERIODIC_TYPE);
            int watchModelIndex = cursor.getColumnIndex(ScheduledTaskLogColumns.WATCH_MODEL);
            int watchIdIndex = cursor.getColumnIndex(ScheduledTaskLogColumns.WATCH_ID);
            int resultIndex = cursor.getColumnIndex(ScheduledTaskLogColumns.RESULT);
            int detailIndex = cursor.getColumnIndex(ScheduledTaskLogColumns.DETAIL);
            int classNameIndex = cursor.getColumnIndex(ScheduledTaskLogColumns.CLASS_NAME);
            while (cursor.moveToNext()) {
                long timeStamp = cursor.getLong(timeStampIndex);
                String dataType = cursor.getString(dataTypeIndex);
                String operation = cursor.getString(operationIndex);
                String periodicType = cursor.getString(periodicTypeIndex);
                String watchModel = cursor.getString(watchModelIndex);
                String watchId = cursor.getString(watchIdIndex);
                String result = cursor.getString(resultIndex);
                String detail = cursor.getString(detailIndex);
                String className = cursor.getString(classNameIndex);
                // Each row is rebuilt with the same constructor insertScheduledTaskLog's callers
                // use.
                aLogList.add(new ScheduledTaskLog(timeStamp, dataType, operation, periodicType, watchModel, watchId, result, detail, className));
            }
        }
        // Empty when nothing is stored.
        return aLogList;
    }

    public void deleteOldScheduledTaskLog() {
        // Starts from the current time in a UTC calendar from TimeCorrectInfo.
        final Calendar limitDate = TimeCorrectInfo.getCommonCalendarUTC();
        // Calendar.add clamps the day: from the 31st of March the limit becomes the last day of
        // February at the same time of day.
        limitDate.add(Calendar.MONTH, -1); // 1か月

        // Entries older than exactly one month are then removed.
        deleteOldScheduledTaskLog(limitDate.getTimeInMillis());
    }

    public void deleteOldScheduledTaskLog(long aTime) {
        // Rows with a timestamp strictly below aTime are deleted; a row at exactly aTime is kept.
        final int count = getWritableDatabase().delete(ScheduledTaskLogColumns.TABLE_NAME, ScheduledTaskLogColumns.TIMESTAMP + " < ?", new String[]{String.valueOf(aTime)});
        Log.d(Log.Tag.FILE, "CasioLibDBHelper.deleteOldScheduledTaskLog() deleted time=" + aTime + ", rows=" + count);
    }

    public void deleteAllScheduledTaskLog() {
        // Removes every scheduled task log entry.
        final int count = getWritableDatabase().delete(ScheduledTaskLogColumns.TABLE_NAME, null, null);
        Log.d(Log.Tag.FILE, "CasioLibDBHelper.deleteAllScheduledTaskLog() deleted rows=" + count);
    }
}
