/*
 * Keeps one shared SQLite database with five tables: three event caches with a numeric date_time,
 * a table of purchase-day entries keyed by a text increment id, and a table of delivered notices
 * with text timestamps and a status flag. Callers get the single instance through getInstance,
 * then use the get, insert, update, replace and delete methods. Each method that touches the
 * database opens it readable or writable on demand, and turns a caught SQLException into a printed
 * stack trace and a default result: an empty list, null or 0. Table and column names live in the
 * nested BaseColumns classes and are shared by the queries and by the CREATE statements at the
 * end. Schema setup runs through onCreate, which uses IF NOT EXISTS throughout; onUpgrade and
 * onDowngrade both finish by calling it.
 */
package com.dradania.casio_watch_lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * As a SQLiteOpenHelper subclass, the framework compares the stored version with DATABASE_VERSION
 * when the database is first opened. It then calls onCreate, onUpgrade or onDowngrade before
 * getReadableDatabase or getWritableDatabase returns.
 */
public final class CWLDBHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "CasioWatchLib.db";

	/**
	 * Raising this number makes the framework call onUpgrade on the next open, with the stored
	 * version as oldVersion. onUpgrade only has branches for old versions 6, 7 and 8, so a new
	 * schema change that alters existing tables needs its own branch there.
	 */
	public static final int DATABASE_VERSION = 9;

	/**
	 * Lazily created singleton shared by every caller; it is only assigned inside the synchronized
	 * getInstance.
	 */
	private static CWLDBHelper mDBHelper;

	/**
	 * Synchronized on the class, so two threads calling at once cannot build two helpers. The
	 * context passed on the first call builds the instance; contexts passed on later calls are
	 * ignored.
	 */
	public static synchronized CWLDBHelper getInstance(Context context) {
		if (mDBHelper == null) {
			mDBHelper = new CWLDBHelper(context);
		}
		return mDBHelper;
	}

	/**
	 * Private, so instances come only from getInstance. The database is not opened here, only on
	 * the first read or write call.
	 */
	private CWLDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		Log.d(Log.Tag.OTHER, "CasioDBHelper Constractor!");
	}

	/**
	 * Column names for the stamp cache. date_time is stored as INTEGER and compared numerically by
	 * the range queries, and _ID comes from BaseColumns and is the integer primary key.
	 */
	public static final class StampCache implements BaseColumns {
		public static final String TABLE_NAME = "tb_stamp_cache";

		public static final String DATE_TIME = "date_time";
		public static final String EVENT_KIND = "event_kind";
		public static final String EVENT_NAME = "event_name";
		public static final String ORIGINAL_DATA = "original_data";
		public static final String DELAYED_DATA = "delayed_data";
	}

	/**
	 * Column names for the cache that carries both text and binary payloads: the same date_time
	 * and event_kind layout as StampCache, plus a bin_data BLOB.
	 */
	public static final class WatchDataTRCompCache implements BaseColumns {
		public static final String TABLE_NAME = "tb_watchdata_tr_comp_cache";

		public static final String DATE_TIME = "date_time";
		public static final String EVENT_KIND = "event_kind";
		public static final String EVENT_NAME = "event_name";
		public static final String TEXT_DATA = "text_data";
		public static final String DELAYED_DATA = "delayed_data";
		public static final String BIN_DATA = "bin_data";
	}

	/**
	 * Same layout as StampCache without event_name.
	 */
	public static final class MissionLogEventCache implements BaseColumns {
		public static final String TABLE_NAME = "tb_mission_log_event_cache";

		public static final String DATE_TIME = "date_time";
		public static final String EVENT_KIND = "event_kind";
		public static final String ORIGINAL_DATA = "original_data";
		public static final String DELAYED_DATA = "delayed_data";
	}

	/**
	 * Unlike the cache tables, date_time is TEXT here, and increment_id rather than _ID is the
	 * primary key. That is why replaceDexPurchasesDay overwrites any row that shares an
	 * increment_id.
	 */
	public static final class DexPurchasesDayInfo implements BaseColumns {
		public static final String TABLE_NAME = "tb_dex_purchases_day_cache";

		public static final String DATE_TIME = "date_time";
		public static final String EVENT_KIND = "event_kind";
		public static final String INCREMENT_ID = "increment_id";
		public static final String WATCH_NAME = "watch_name";
	}

	/**
	 * Notice table. Every timestamp column is TEXT, so each range condition on these columns
	 * compares strings, and notice_id carries a unique index.
	 */
	public static final class DexDelivery implements BaseColumns {
		public static final String TABLE_NAME = "tb_dex_delivery";

		// データ
		public static final String NOTICE_ID = "notice_id";
		public static final String DATE_TIME = "date_time";
		public static final String PROCESSED_DATE_TIME = "pro_date_time";
		public static final String PUBLISHED_DATE_TIME = "pub_date_time";
		public static final String UNPUBLISHED_DATE_TIME = "unpub_date_time";
		public static final String CATEGORY = "category";
		public static final String DELIVERY_SOURCE = "delivery_source";
		/**
		 * deleteDexDeliveryIfNeed writes the values 0 and 1 into its SQL as literals, and
		 * getDexDeliveryList uses <= 2 to include all three states. A new state numbered above 2
		 * would therefore be left out of that list.
		 */
		public static final String STATUS_FLAG = "status_flag"; // 0:未読 1:読込済み 2:既読
		public static final String TITLE = "title";
		public static final String TEXT_DATA = "text_data";
		public static final String BIN_DATA = "bin_data";
	}

	/**
	 * Values stored in each cache table's event_kind column. -1 (NONE) doubles as the "any kind"
	 * marker in the three cache list queries and in the three-argument updateStampCache, but the
	 * range deletes treat it as an ordinary stored value.
	 */
	public static final class EventKind {
		// EVENT_KIND
		public static final int NONE = -1;
		public static final int TIME_AND_PLACE = 1;
		public static final int DIGITAL_ATTENTION = 2;
		public static final int WATCHDATA_TR_COMP = 3;
		public static final int MISSION_LOG_EVENT = 4;
		public static final int DEX_PURCHASES_DAY = 5;
		public static final int STEP_TRACKER_AUTO_STOPPED = 6;
		public static final int PRESERVATION_LOCATION_FINISH = 7;
 	}

	/**
	 * Values for DexDelivery.category. They are stored and returned as plain integers; nothing
	 * here checks that a value is one of these.
	 */
	public static final class DexCategory {
		// CATEGORY
		public static final int BIRTHDAY = 100;
		public static final int ANNIVERSARY = 101;
		public static final int TOUR = 1;
		public static final int DISCOVER = 2;
		public static final int EVENT_INFO = 3;
		public static final int NEW_PRODUCT = 4;
		public static final int SUSTAINABLE = 5;
	}

	/**
	 * AEM (0) is the default given to existing rows when onUpgrade adds delivery_source, and
	 * deleteDexDeliveryIfNeed removes unread notices from this source.
	 */
	public static final class DexDeliverySource {
		public static final int AEM = 0;
		public static final int SMC = 1;
	}

	/**
	 * Runs on a fresh database and again at the end of every upgrade or downgrade. IF NOT EXISTS
	 * on each statement makes the repeat harmless for existing tables and indexes while still
	 * creating any that are missing. All statements share one try block, so an SQLException from
	 * one skips every statement after it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(Log.Tag.OTHER, "CasioDBHelper onCreate!");
		try {
			db.execSQL(CREATE_ENTRIES_STAMP);
			db.execSQL(CREATE_INDEX_STAMP);
			db.execSQL(CREATE_ENTRIES_WATCHDATA_TR_COMP);
			db.execSQL(CREATE_INDEX_WATCHDATA_TR_COMP);
			db.execSQL(CREATE_ENTRIES_MISSION_LOG_EVENT_CACHE);
			db.execSQL(CREATE_INDEX_MISSION_LOG_EVENT_CACHE);
			db.execSQL(CREATE_ENTRIES_DEX_PURCHASES_DAY);
			db.execSQL(CREATE_INDEX_DEX_PURCHASES_DAY);
			db.execSQL(CREATE_ENTRIES_DEX_DELIVERY);
			db.execSQL(CREATE_INDEX1_DEX_DELIVERY);
			db.execSQL(CREATE_INDEX2_DEX_DELIVERY);
			db.execSQL(CREATE_INDEX3_DEX_DELIVERY);
			db.execSQL(CREATE_INDEX4_DEX_DELIVERY);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only two old versions need data changes. From 6, the notice table is dropped, and onCreate
	 * recreates it with every current column. From 7 or 8, delivery_source is added with default
	 * AEM, so existing notices read as AEM. For example, 7 to 9 runs the ALTER, then onCreate adds
	 * only what is absent. Any other old version, including one above 9 arriving through
	 * onDowngrade, goes straight to onCreate, which adds missing tables and indexes and leaves
	 * existing columns alone.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(Log.Tag.OTHER, "CasioDBHelper onUpgrade! oldVersion=" + oldVersion + " newVersion=" + newVersion);
		if(oldVersion == 6){
			try{
				Log.d(Log.Tag.OTHER, "CasioDBHelper onUpgrade! Delete DexDelivery!");
				db.execSQL(DELETE_ENTRIES_DEX_DELIVERY);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		if(oldVersion >= 7 && oldVersion <= 8){
			try{
				String sql = "ALTER TABLE " + DexDelivery.TABLE_NAME + " ADD COLUMN " + DexDelivery.DELIVERY_SOURCE + " INTEGER DEFAULT " + DexDeliverySource.AEM;
				Log.d(Log.Tag.OTHER, "CasioDBHelper onUpgrade! Update DexDelivery! sql=" + sql);
				db.execSQL(sql);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// Called last, so a table dropped above is rebuilt and any table or index absent from the
		// old schema is added after the version-specific steps.
		onCreate(db);
	}

	/**
	 * Reuses the upgrade path in place of the framework default, which throws on a downgrade. No
	 * branch there matches an old version above 9, so a downgrade only runs onCreate.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
	}

	/**
	 * スタンプデータを取得 (get stamp data) 期間指定
	 * 
	 * @param startTime
	 *            (開始日時)
	 * @param endTime
	 *            (終了日時)
	 * @return 取得したスタンプデータ
	 */
	public List<StampCacheRecord> getStampCacheList(long startTime, long endTime) {
		// Passing -1 selects every event kind, so this returns all stamps whose date_time lies in
		// the inclusive range, oldest first.
		return getStampCacheList(startTime, endTime, -1);
	}

	/**
	 * スタンプデータを取得 (get stamp data) 期間指定
	 * 
	 * @param startTime
	 *            (開始日時)
	 * @param endTime
	 *            (終了日時)
	 * @param eventKind
	 *            (イベント種別 -1 の場合は全種別)
	 * @return 取得したスタンプデータ
	 */
	public List<StampCacheRecord> getStampCacheList(long startTime, long endTime, int eventKind) {
		List<StampCacheRecord> ret = new ArrayList<StampCacheRecord>();
		String where = "";
		String[] whereArgs;
		// Both bounds are inclusive. Arguments bind to the ? marks in order, so the kind comes
		// first when its clause leads: eventKind 2, start 100, end 200 gives ["2","100","200"] for
		// event_kind=? AND date_time>=? AND date_time<=?. The values are bound as strings, but the
		// INTEGER affinity of the columns makes SQLite compare them as numbers.
		if (eventKind == -1) {
			whereArgs = new String[] { String.valueOf(startTime), String.valueOf(endTime) };
			where = StampCache.DATE_TIME + ">=?";
			where += " AND ";
			where += StampCache.DATE_TIME + "<=?";
		} else {
			whereArgs = new String[] { String.valueOf(eventKind), String.valueOf(startTime), String.valueOf(endTime) };
			where = StampCache.EVENT_KIND + "=?";
			where += " AND ";
			where += StampCache.DATE_TIME + ">=?";
			where += " AND ";
			where += StampCache.DATE_TIME + "<=?";
		}
		Log.d(Log.Tag.OTHER, "getStampCashList where=" + where + " whereArgs=" + whereArgs);

		// On the normal path the cursor is closed and set to null, so the finally block closes it
		// only when an exception left it open.
		Cursor cur = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			String orderBy = StampCache.DATE_TIME + " asc";
			// A null column list returns every column, and each one is then looked up by name, so
			// the column order in the table does not matter. Rows are sorted oldest first by
			// date_time.
			cur = db.query(StampCache.TABLE_NAME, null, where, whereArgs, null, null, orderBy);
			Log.d(Log.Tag.OTHER, "cur=" + cur);
			// An empty result skips the loop and returns an empty list, the same result as a
			// caught SQLException.
			while (cur.moveToNext()) {
				StampCacheRecord r = new StampCacheRecord();
				r.mId = cur.getLong(cur.getColumnIndex(StampCache._ID));
				r.mDateTime = cur.getLong(cur.getColumnIndex(StampCache.DATE_TIME));
				r.mEventKind = cur.getInt(cur.getColumnIndex(StampCache.EVENT_KIND));
				r.mEventName = cur.getString(cur.getColumnIndex(StampCache.EVENT_NAME));
				r.mOriginalData = cur.getString(cur.getColumnIndex(StampCache.ORIGINAL_DATA));
				r.mDelayedData = cur.getString(cur.getColumnIndex(StampCache.DELAYED_DATA));
				ret.add(r);
			}
			cur.close();
			cur = null;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}
		return ret;
	}

	/**
	 * Same query shape as getStampCacheList, with -1 meaning all kinds, plus the bin_data BLOB
	 * read with getBlob. Results are oldest first, and the list is empty on no match or on error.
	 */
	public List<WatchDataTRCompCacheRecord> getWatchDataTRCompCacheList(long startTime, long endTime, int eventKind) {
		List<WatchDataTRCompCacheRecord> ret = new ArrayList<WatchDataTRCompCacheRecord>();
		String where = "";
		String[] whereArgs;
		if (eventKind == -1) {
			whereArgs = new String[] { String.valueOf(startTime), String.valueOf(endTime) };
			where = WatchDataTRCompCache.DATE_TIME + ">=?";
			where += " AND ";
			where += WatchDataTRCompCache.DATE_TIME + "<=?";
		} else {
			whereArgs = new String[] { String.valueOf(eventKind), String.valueOf(startTime), String.valueOf(endTime) };
			where = WatchDataTRCompCache.EVENT_KIND + "=?";
			where += " AND ";
			where += WatchDataTRCompCache.DATE_TIME + ">=?";
			where += " AND ";
			where += WatchDataTRCompCache.DATE_TIME + "<=?";
		}
		Log.d(Log.Tag.OTHER, "getDivingStopWatchCashList where=" + where + " whereArgs=" + whereArgs);

		Cursor cur = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			String orderBy = WatchDataTRCompCache.DATE_TIME + " asc";
			cur = db.query(WatchDataTRCompCache.TABLE_NAME, null, where, whereArgs, null, null, orderBy);
			Log.d(Log.Tag.OTHER, "cur=" + cur);
			while (cur.moveToNext()) {
				WatchDataTRCompCacheRecord r = new WatchDataTRCompCacheRecord();
				r.mId = cur.getLong(cur.getColumnIndex(WatchDataTRCompCache._ID));
				r.mDateTime = cur.getLong(cur.getColumnIndex(WatchDataTRCompCache.DATE_TIME));
				r.mEventKind = cur.getInt(cur.getColumnIndex(WatchDataTRCompCache.EVENT_KIND));
				r.mEventName = cur.getString(cur.getColumnIndex(WatchDataTRCompCache.EVENT_NAME));
				r.mTextData = cur.getString(cur.getColumnIndex(WatchDataTRCompCache.TEXT_DATA));
				r.mDelayedData = cur.getString(cur.getColumnIndex(WatchDataTRCompCache.DELAYED_DATA));
				r.mBinData = cur.getBlob(cur.getColumnIndex(WatchDataTRCompCache.BIN_DATA));
				ret.add(r);
			}
			cur.close();
			cur = null;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}
		return ret;
	}

	/**
	 * Same query as getStampCacheList without event_name. The columns read here must match
	 * CREATE_ENTRIES_MISSION_LOG_EVENT_CACHE, because each one is looked up by name.
	 */
	public List<MissionLogEventCacheRecord> getMissionLogEventCacheList(long startTime, long endTime, int eventKind) {
		List<MissionLogEventCacheRecord> ret = new ArrayList<MissionLogEventCacheRecord>();
		String where = "";
		String[] whereArgs;
		if (eventKind == -1) {
			whereArgs = new String[] { String.valueOf(startTime), String.valueOf(endTime) };
			where = MissionLogEventCache.DATE_TIME + ">=?";
			where += " AND ";
			where += MissionLogEventCache.DATE_TIME + "<=?";
		} else {
			whereArgs = new String[] { String.valueOf(eventKind), String.valueOf(startTime), String.valueOf(endTime) };
			where = MissionLogEventCache.EVENT_KIND + "=?";
			where += " AND ";
			where += MissionLogEventCache.DATE_TIME + ">=?";
			where += " AND ";
			where += MissionLogEventCache.DATE_TIME + "<=?";
		}
		Log.d(Log.Tag.OTHER, "getMissionLogEventCashList where=" + where + " whereArgs=" + whereArgs);

		Cursor cur = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			String orderBy = MissionLogEventCache.DATE_TIME + " asc";
			cur = db.query(MissionLogEventCache.TABLE_NAME, null, where, whereArgs, null, null, orderBy);
			Log.d(Log.Tag.OTHER, "cur=" + cur);
			while (cur.moveToNext()) {
				MissionLogEventCacheRecord r = new MissionLogEventCacheRecord();
				r.mId = cur.getLong(cur.getColumnIndex(MissionLogEventCache._ID));
				r.mDateTime = cur.getLong(cur.getColumnIndex(MissionLogEventCache.DATE_TIME));
				r.mEventKind = cur.getInt(cur.getColumnIndex(MissionLogEventCache.EVENT_KIND));
				r.mOriginalData = cur.getString(cur.getColumnIndex(MissionLogEventCache.ORIGINAL_DATA));
				r.mDelayedData = cur.getString(cur.getColumnIndex(MissionLogEventCache.DELAYED_DATA));
				ret.add(r);
			}
			cur.close();
			cur = null;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}
		return ret;
	}

	/**
	 * StampCache
	 */
	public long insertStampCache(long dateTime, int eventKind, String eventName, String originalData,
			String delayedData) {
		// Returns the new row ID from SQLiteDatabase.insert, or -1 when insert reports a failure.
		// It stays 0 when an SQLException is caught. _ID is left unset, so SQLite assigns it, and
		// nothing here stops two rows from sharing a date_time.
		long ret = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(StampCache.DATE_TIME, dateTime);
			values.put(StampCache.EVENT_KIND, eventKind);
			values.put(StampCache.EVENT_NAME, eventName);
			values.put(StampCache.ORIGINAL_DATA, originalData);
			values.put(StampCache.DELAYED_DATA, delayedData);
			ret = db.insert(StampCache.TABLE_NAME, null, values);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * WatchDataTRCompCache
	 */
	public long insertWatchDataTRCompCache(long dateTime, int eventKind, String eventName, String textData,
			String delayedData, byte[] binData) {
		// Same return rules as insertStampCache. binData goes into the BLOB column as given, and a
		// null array stores NULL.
		long ret = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(WatchDataTRCompCache.DATE_TIME, dateTime);
			values.put(WatchDataTRCompCache.EVENT_KIND, eventKind);
			values.put(WatchDataTRCompCache.EVENT_NAME, eventName);
			values.put(WatchDataTRCompCache.TEXT_DATA, textData);
			values.put(WatchDataTRCompCache.DELAYED_DATA, delayedData);
			values.put(WatchDataTRCompCache.BIN_DATA, binData);
			ret = db.insert(WatchDataTRCompCache.TABLE_NAME, null, values);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Same return rules as insertStampCache; this table has no event_name column.
	 */
	public long insertMissionLogEventCache(long dateTime, int eventKind, String originalData, String delayedData) {
		long ret = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(MissionLogEventCache.DATE_TIME, dateTime);
			values.put(MissionLogEventCache.EVENT_KIND, eventKind);
			values.put(MissionLogEventCache.ORIGINAL_DATA, originalData);
			values.put(MissionLogEventCache.DELAYED_DATA, delayedData);
			ret = db.insert(MissionLogEventCache.TABLE_NAME, null, values);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Overwrites all five data columns of the row whose _ID equals id. Because _ID is the primary
	 * key, the count is 1 on a match and 0 when no row has that id or an SQLException is caught.
	 * Note that id is an int here, while insert returns long row IDs.
	 */
	public int updateStampCache(int id, long dateTime, int eventKind, String eventName, String originalData,
			String delayedData) {
		int ret = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put(StampCache.DATE_TIME, dateTime);
			values.put(StampCache.EVENT_KIND, eventKind);
			values.put(StampCache.EVENT_NAME, eventName);
			values.put(StampCache.ORIGINAL_DATA, originalData);
			values.put(StampCache.DELAYED_DATA, delayedData);

			String where = "";
			String[] whereArgs;
			whereArgs = new String[] { String.valueOf(id) };
			where = StampCache._ID + "=?";

			ret = db.update(StampCache.TABLE_NAME, values, where, whereArgs);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Changes only delayed_data, on every row whose date_time equals dateTime exactly, narrowed to
	 * one kind unless eventKind is -1. date_time is not unique, so the returned count can exceed
	 * 1.
	 */
	public int updateStampCache(long dateTime, int eventKind, String delayedData) {
		int ret = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put(StampCache.DELAYED_DATA, delayedData);

			String where = "";
			String[] whereArgs;
			if (eventKind == -1) {
				whereArgs = new String[] { String.valueOf(dateTime) };
				where = StampCache.DATE_TIME + "=?";
			} else {
				whereArgs = new String[] { String.valueOf(eventKind), String.valueOf(dateTime) };
				where = StampCache.EVENT_KIND + "=?";
				where += " AND ";
				where += StampCache.DATE_TIME + "=?";
			}
			Log.d(Log.Tag.OTHER, "updateStampCache where=" + where);
			for (int i = 0; i < whereArgs.length; i++) {
				Log.d(Log.Tag.OTHER, "updateStampCache whereArgs[" + i + "]=" + whereArgs[i]);
			}

			ret = db.update(StampCache.TABLE_NAME, values, where, whereArgs);
			Log.d(Log.Tag.OTHER, "updateStampCache ret=" + ret);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * No kind filter: every row with that exact date_time gets the new delayed_data, whatever its
	 * kind, and the count of changed rows is returned.
	 */
	public int updateWatchDataTRCompCache(long dateTime, String delayedData) {
		int ret = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put(WatchDataTRCompCache.DELAYED_DATA, delayedData);

			String where = "";
			String[] whereArgs;
			whereArgs = new String[] { String.valueOf(dateTime) };
			where = WatchDataTRCompCache.DATE_TIME + "=?";
			Log.d(Log.Tag.OTHER, "updateWatchDataTRCompCache where=" + where + " whereArgs=" + whereArgs);

			ret = db.update(WatchDataTRCompCache.TABLE_NAME, values, where, whereArgs);
			Log.d(Log.Tag.OTHER, "updateWatchDataTRCompCache ret=" + ret);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Same exact-date_time match as updateWatchDataTRCompCache, applied to the mission log table.
	 */
	public int updateMissionLogEventCache(long dateTime, String delayedData) {
		int ret = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put(MissionLogEventCache.DELAYED_DATA, delayedData);

			String where = "";
			String[] whereArgs;
			whereArgs = new String[] { String.valueOf(dateTime) };
			where = MissionLogEventCache.DATE_TIME + "=?";
			Log.d(Log.Tag.OTHER, "updateMissionLogEventCache where=" + where + " whereArgs=" + whereArgs);

			ret = db.update(MissionLogEventCache.TABLE_NAME, values, where, whereArgs);
			Log.d(Log.Tag.OTHER, "updateMissionLogEventCache ret=" + ret);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Removes at most one row, since _ID is the primary key; returns 0 when the id does not exist.
	 */
	public int deleteStampCache(int id) {
		int ret = 0;
		try {
			Log.d(Log.Tag.OTHER, "aId=" + id);
			SQLiteDatabase db = this.getWritableDatabase();
			String where = "";
			String[] whereArgs = new String[] { String.valueOf(id) };
			where = StampCache._ID + "=?";
			ret = db.delete(StampCache.TABLE_NAME, where, whereArgs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Bounds are inclusive, and unlike the list queries the kind is always part of the filter.
	 * eventKind -1 therefore deletes only rows stored with kind -1, not all kinds. For example,
	 * kind 1 with range 0..500 removes kind-1 stamps with 0 <= date_time <= 500.
	 */
	public int deleteStampCache(long startTime, long endTime, int eventKind) {
		int ret = 0;
		try {
			Log.d(Log.Tag.OTHER, "startTime=" + startTime + " endTime=" + endTime + " eventKind=" + eventKind);
			SQLiteDatabase db = this.getWritableDatabase();
			String where = "";
			String[] whereArgs = new String[] { String.valueOf(eventKind), String.valueOf(startTime),
					String.valueOf(endTime) };
			where = StampCache.EVENT_KIND + "=?";
			where += " AND ";
			where += StampCache.DATE_TIME + ">=?";
			where += " AND ";
			where += StampCache.DATE_TIME + "<=?";
			Log.d(Log.Tag.OTHER, "deleteStampCahce where=" + where + " whereArgs=" + whereArgs);
			ret = db.delete(StampCache.TABLE_NAME, where, whereArgs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Same kind-required, inclusive-range delete as deleteStampCache, on the table with binary
	 * payloads.
	 */
	public int deleteWatchDataTRCompCache(long startTime, long endTime, int eventKind) {
		int ret = 0;
		try {
			Log.d(Log.Tag.OTHER, "startTime=" + startTime + " endTime=" + endTime + " eventKind=" + eventKind);
			SQLiteDatabase db = this.getWritableDatabase();
			String where = "";
			String[] whereArgs = new String[] { String.valueOf(eventKind), String.valueOf(startTime),
					String.valueOf(endTime) };
			where = WatchDataTRCompCache.EVENT_KIND + "=?";
			where += " AND ";
			where += WatchDataTRCompCache.DATE_TIME + ">=?";
			where += " AND ";
			where += WatchDataTRCompCache.DATE_TIME + "<=?";
			Log.d(Log.Tag.OTHER, "deleteWatchDataTRCompCahce where=" + where + " whereArgs=" + whereArgs);
			ret = db.delete(WatchDataTRCompCache.TABLE_NAME, where, whereArgs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Same kind-required, inclusive-range delete, on the mission log table.
	 */
	public int deleteMissionLogEventCache(long startTime, long endTime, int eventKind) {
		int ret = 0;
		try {
			Log.d(Log.Tag.OTHER, "startTime=" + startTime + " endTime=" + endTime + " eventKind=" + eventKind);
			SQLiteDatabase db = this.getWritableDatabase();
			String where = "";
			String[] whereArgs = new String[] { String.valueOf(eventKind), String.valueOf(startTime),
					String.valueOf(endTime) };
			where = MissionLogEventCache.EVENT_KIND + "=?";
			where += " AND ";
			where += MissionLogEventCache.DATE_TIME + ">=?";
			where += " AND ";
			where += MissionLogEventCache.DATE_TIME + "<=?";
			Log.d(Log.Tag.OTHER, "deleteMissionLogEventCache where=" + where + " whereArgs=" + whereArgs);
			ret = db.delete(MissionLogEventCache.TABLE_NAME, where, whereArgs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * すべてのキャッシュデータを削除 (delete all cache)
	 * 
	 * @deprecated Please use deleteAllCache
	 */
	@Deprecated
	public int deleteAllStampCahce() {
		// Despite its name, this clears all five tables, including DEX purchase days and notices,
		// by way of deleteAllCache.
		return deleteAllCache();
	}

	/**
	 * Returns the total number of rows removed from all five tables. The deletes run one after
	 * another without a transaction, so if one throws, the earlier tables stay cleared and the
	 * returned count covers only them.
	 */
	public int deleteAllCache() {
		int ret = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ret += db.delete(StampCache.TABLE_NAME, null, null);
			ret += db.delete(WatchDataTRCompCache.TABLE_NAME, null, null);
			ret += db.delete(MissionLogEventCache.TABLE_NAME, null, null);
			ret += db.delete(DexPurchasesDayInfo.TABLE_NAME, null, null);
			ret += db.delete(DexDelivery.TABLE_NAME, null, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 旅案内のユーザー購入日付、セキュリティーのDEXお知らせの種別を取得 (get DEX info)
	 * 
	 * @return 取得したDEX情報
	 */
	public List<DexPurchasesDayInfoRecord> getDexPurchasesDayList(int eventKind) {
		// Reads every row of the purchase-day table with no ORDER BY, so rows come back in
		// whatever order SQLite returns them.
		List<DexPurchasesDayInfoRecord> ret = new ArrayList<DexPurchasesDayInfoRecord>();
		Cursor cur = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			cur = db.query(DexPurchasesDayInfo.TABLE_NAME, null, null, null, null, null, null);
			Log.d(Log.Tag.OTHER, "cur=" + cur);
			// moveToFirst, then a count-bounded loop ending in moveToNext, visits each row once.
			// An empty table gives getCount 0, and the loop never reads.
			cur.moveToFirst();
			for(int i = 0; i < cur.getCount(); i++){
				DexPurchasesDayInfoRecord r = new DexPurchasesDayInfoRecord();
				r.mId = cur.getLong(cur.getColumnIndex(DexPurchasesDayInfo._ID));
				r.mDateTime = cur.getString(cur.getColumnIndex(DexPurchasesDayInfo.DATE_TIME));
				r.mEventKind = cur.getInt(cur.getColumnIndex(DexPurchasesDayInfo.EVENT_KIND));
				// These defaults remain when increment_id is null or has no usable prefix.
				r.mIncrementKey = 0;
				r.mIdentifier = "";
				// increment_id は "番号_識別子" の形式
				String key = cur.getString(cur.getColumnIndex(DexPurchasesDayInfo.INCREMENT_ID));
				// Splits at the first underscore: "12_abc" gives pos 2, key 12 and identifier
				// "abc", and "3_a_b" gives 3 and "a_b". A leading underscore (pos 0) or no
				// underscore (pos -1) keeps both defaults, and "12_" sets the key but leaves the
				// identifier empty. A prefix that is not a decimal int makes parseInt throw
				// NumberFormatException. That is not an SQLException, so it leaves this method
				// after the finally block closes the cursor.
				if(null != key){
					int pos = key.indexOf("_");
					if( pos > 0 ){
						String substr = key.substring(0,pos);
						if(null != substr){
							r.mIncrementKey = Integer.parseInt(substr);
						}
						int len = key.length();
						if(len > pos+1){
							r.mIdentifier = key.substring(pos+1, len);
						}
					}
				}
				r.mWatchName = cur.getString(cur.getColumnIndex(DexPurchasesDayInfo.WATCH_NAME));
				ret.add(r);
				cur.moveToNext();
			}
			cur.close();
			cur = null;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}
		return ret;
	}

	/**
	 * 旅案内のユーザー購入日付、セキュリティーのDEXお知らせの種別を保管 (replace DEX info)
	 * 
	 * @return 置換した行のID
	 */
	public long replaceDexPurchasesDay(String dateTime, int eventKind, int incrementPrimaryID, String incrementUuid, String watchName) {
		// Stores increment_id as incrementPrimaryID and incrementUuid joined by "_", the format
		// that getDexPurchasesDayList splits: 7 and "x" give "7_x". increment_id is the primary
		// key, so REPLACE removes any row with the same value before inserting. The result is the
		// new row ID, -1 on failure, or 0 when an SQLException is caught.
		long ret = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put(DexPurchasesDayInfo.DATE_TIME, dateTime);
			values.put(DexPurchasesDayInfo.EVENT_KIND, eventKind);
			values.put(DexPurchasesDayInfo.INCREMENT_ID, Integer.valueOf(incrementPrimaryID).toString() + "_" + incrementUuid);
			values.put(DexPurchasesDayInfo.WATCH_NAME, watchName);

			ret = db.replace(DexPurchasesDayInfo.TABLE_NAME, null, values);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return ret;

	}

	/**
	 * すべてのDEX情報を削除 (delete all dex info)
	 */
	public int deleteAllDexInfo() {
		// Clears only the purchase-day table and returns the number of rows removed.
		int ret = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ret = db.delete(DexPurchasesDayInfo.TABLE_NAME, null, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns at most 10 notices, newest pub_date_time first, whose published time is at or before
	 * publishedBefore and whose status is 0, 1 or 2. These timestamps are TEXT and compared as
	 * strings. The cut-off and the order are therefore chronological only when every value uses
	 * one fixed-width, most-significant-first format.
	 */
	public List<DexDeliveryRecord> getDexDeliveryList(String publishedBefore) {
		List<DexDeliveryRecord> ret = new ArrayList<>();
		String where = DexDelivery.STATUS_FLAG + "<=? AND " + DexDelivery.PUBLISHED_DATE_TIME + "<=?";
		String[] whereArgs = new String[]{String.valueOf(2), publishedBefore};
		Log.d(Log.Tag.OTHER, "getDexDeliveryList where=" + where);
		for(int i = 0; i < whereArgs.length; i++) {
			Log.d(Log.Tag.OTHER, "getDexDeliveryList whereArgs=" + whereArgs[i]);
		}
		Cursor cur = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			// This seven-argument query overload takes no limit parameter, so the limit travels in
			// the orderBy text, and SQLite receives ORDER BY pub_date_time desc limit 10.
			String orderBy = DexDelivery.PUBLISHED_DATE_TIME + " desc limit 10";
			cur = db.query(DexDelivery.TABLE_NAME, null, where, whereArgs, null, null, orderBy);
			Log.d(Log.Tag.OTHER, "cur=" + cur);
			while (cur.moveToNext()) {
				DexDeliveryRecord r = new DexDeliveryRecord();
				r.mId = cur.getLong(cur.getColumnIndex(DexDelivery._ID));
				r.mNoticeId = cur.getString(cur.getColumnIndex(DexDelivery.NOTICE_ID));
				r.mTitle = cur.getString(cur.getColumnIndex(DexDelivery.TITLE));
				r.mDateTime = cur.getString(cur.getColumnIndex(DexDelivery.DATE_TIME));
				r.mProcessedDateTime = cur.getString(cur.getColumnIndex(DexDelivery.PROCESSED_DATE_TIME));
				r.mPublishedDateTime = cur.getString(cur.getColumnIndex(DexDelivery.PUBLISHED_DATE_TIME));
				r.mUnpublishedDateTime = cur.getString(cur.getColumnIndex(DexDelivery.UNPUBLISHED_DATE_TIME));
				r.mCategory = cur.getInt(cur.getColumnIndex(DexDelivery.CATEGORY));
				r.mDeliverySource = cur.getInt(cur.getColumnIndex(DexDelivery.DELIVERY_SOURCE));
				r.mStatusFlag = cur.getInt(cur.getColumnIndex(DexDelivery.STATUS_FLAG));
				r.mTextData = cur.getString(cur.getColumnIndex(DexDelivery.TEXT_DATA));
				r.mBinData = cur.getBlob(cur.getColumnIndex(DexDelivery.BIN_DATA));
				ret.add(r);
			}
			cur.close();
			cur = null;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}
		return ret;
	}

	/**
	 * DexDelivery
	 */
	public DexDeliveryRecord getDexDelivery(String noticeId) {
		// notice_id has a unique index, so at most one row matches. Null is returned when none
		// matches or when an SQLException is caught.
		String where = DexDelivery.NOTICE_ID + "=?";
		String[] whereArgs = new String[]{noticeId};
		Log.d(Log.Tag.OTHER, "getDexDelivery where=" + where);
		for(int i = 0; i < whereArgs.length; i++) {
			Log.d(Log.Tag.OTHER, "getDexDelivery whereArgs=" + whereArgs[i]);
		}
		DexDeliveryRecord ret = null;
		Cursor cur = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			cur = db.query(DexDelivery.TABLE_NAME, null, where, whereArgs, null, null, null);
			Log.d(Log.Tag.OTHER, "cur=" + cur);
			while (cur.moveToNext()) {
				ret = new DexDeliveryRecord();
				ret.mId = cur.getLong(cur.getColumnIndex(DexDelivery._ID));
				ret.mNoticeId = cur.getString(cur.getColumnIndex(DexDelivery.NOTICE_ID));
				ret.mTitle = cur.getString(cur.getColumnIndex(DexDelivery.TITLE));
				ret.mDateTime = cur.getString(cur.getColumnIndex(DexDelivery.DATE_TIME));
				ret.mProcessedDateTime = cur.getString(cur.getColumnIndex(DexDelivery.PROCESSED_DATE_TIME));
				ret.mPublishedDateTime = cur.getString(cur.getColumnIndex(DexDelivery.PUBLISHED_DATE_TIME));
				ret.mUnpublishedDateTime = cur.getString(cur.getColumnIndex(DexDelivery.UNPUBLISHED_DATE_TIME));
				ret.mCategory = cur.getInt(cur.getColumnIndex(DexDelivery.CATEGORY));
				ret.mDeliverySource = cur.getInt(cur.getColumnIndex(DexDelivery.DELIVERY_SOURCE));
				ret.mStatusFlag = cur.getInt(cur.getColumnIndex(DexDelivery.STATUS_FLAG));
				ret.mTextData = cur.getString(cur.getColumnIndex(DexDelivery.TEXT_DATA));
				ret.mBinData = cur.getBlob(cur.getColumnIndex(DexDelivery.BIN_DATA));
			}
			cur.close();
			cur = null;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}
		return ret;
	}

	public long insertDexDelivery(
			String noticeId,
			String dateTime,
			String processedDateTime,
			String publishedDateTime,
			String unpublishedDateTime,
			int category,
			int deliverySource,
			int status,
			String title,
			String textData,
			byte[] binData){
		// A noticeId that already exists violates the unique index on notice_id, so insert reports
		// failure with -1 instead of adding a second row. Changes to a stored notice go through
		// updateDexDelivery by _ID.
		long ret = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(DexDelivery.NOTICE_ID, noticeId);
			values.put(DexDelivery.DATE_TIME, dateTime);
			values.put(DexDelivery.PROCESSED_DATE_TIME, processedDateTime);
			values.put(DexDelivery.PUBLISHED_DATE_TIME, publishedDateTime);
			values.put(DexDelivery.UNPUBLISHED_DATE_TIME, unpublishedDateTime);
			values.put(DexDelivery.CATEGORY, category);
			values.put(DexDelivery.DELIVERY_SOURCE, deliverySource);
			values.put(DexDelivery.STATUS_FLAG, status);
			values.put(DexDelivery.TITLE, title);
			values.put(DexDelivery.TEXT_DATA, textData);
			values.put(DexDelivery.BIN_DATA, binData);
			ret = db.insert(DexDelivery.TABLE_NAME, null, values);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Sets status_flag and pro_date_time on the row with this _ID and returns 1 on a match, 0
	 * otherwise. deleteDexDeliveryIfNeed later compares pro_date_time for rows whose status is 1.
	 */
	public int updateDexDelivery(long id, int status, String processedDateTime){
		int ret = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(DexDelivery.PROCESSED_DATE_TIME, processedDateTime);
			values.put(DexDelivery.STATUS_FLAG, status);

			String where = DexDelivery._ID + "=?";
			String[] whereArgs = new String[] { String.valueOf(id) };

			ret = db.update(DexDelivery.TABLE_NAME, values, where, whereArgs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Rewrites the content fields of one notice by _ID. notice_id, status_flag, pro_date_time,
	 * text_data and bin_data stay as they are, so a content refresh keeps the notice's status.
	 */
	public int updateDexDelivery(long id,
			String dateTime,
			String publishedDateTime,
			String unpublishedDateTime,
			int category,
			int deliverySource,
			String title){
		int ret = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(DexDelivery.DATE_TIME, dateTime);
			values.put(DexDelivery.PUBLISHED_DATE_TIME, publishedDateTime);
			values.put(DexDelivery.UNPUBLISHED_DATE_TIME, unpublishedDateTime);
			values.put(DexDelivery.CATEGORY, category);
			values.put(DexDelivery.DELIVERY_SOURCE, deliverySource);
			values.put(DexDelivery.TITLE, title);

			String where = DexDelivery._ID + "=?";
			String[] whereArgs = new String[] { String.valueOf(id) };

			ret = db.update(DexDelivery.TABLE_NAME, values, where, whereArgs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Removes every notice with exactly this status_flag value and returns how many were removed.
	 */
	public int deleteDexDelivery(int status) {
		int ret = 0;
		try {
			Log.d(Log.Tag.OTHER, "statusFlag=" + status);
			SQLiteDatabase db = this.getWritableDatabase();

			String where = DexDelivery.STATUS_FLAG + "=?";
			String[] whereArgs = new String[] { String.valueOf(status) };
			Log.d(Log.Tag.OTHER, "deleteDexDelivery where=" + where + " whereArgs=" + whereArgs);

			ret = db.delete(DexDelivery.TABLE_NAME, where, whereArgs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Removes notices whose unpub_date_time sorts before dateTime as a string. Rows with a NULL
	 * unpub_date_time never satisfy "<" and are kept.
	 */
	public int deleteDexDelivery(String dateTime) {
		int ret = 0;
		try {
			Log.d(Log.Tag.OTHER, "dateTime=" + dateTime);
			SQLiteDatabase db = this.getWritableDatabase();
			String where = "";
			String[] whereArgs = new String[] { String.valueOf(dateTime) };
			where = DexDelivery.UNPUBLISHED_DATE_TIME + "<?";
			Log.d(Log.Tag.OTHER, "deleteDexDelivery where=" + where + " whereArgs=" + whereArgs[0]);
			ret = db.delete(DexDelivery.TABLE_NAME, where, whereArgs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Deletes, in one statement, every notice that meets any of the three OR-ed conditions listed
	 * below. 0, 1 and AEM are written into the SQL, while the two ? marks bind in order:
	 * nowDateTime to unpub_date_time and delDateTime to pro_date_time. For example, a row with
	 * status 1, source SMC, unpub after now and pro_date_time before delDateTime is removed by the
	 * third clause alone; the same row with status 2 is kept.
	 */
	public int deleteDexDeliveryIfNeed(String nowDateTime, String delDateTime) {
		int ret = 0;

		// 削除されるお知らせの条件
		// 1.配信場所がAEMで未読のお知らせ
		// 2.配信終了日時が過ぎたお知らせ
		// 3.読込済みで処理日時が指定日時より前のお知らせ
		//
		// 削除判断に利用するカラム
		// 1:status_flag,delivery_source
		// 2:unpub_date_time
		// 3:status_flag,pro_date_time

		try {
			Log.d(Log.Tag.OTHER, "nowDateTime=" + nowDateTime + " delDateTime=" + delDateTime);
			SQLiteDatabase db = this.getWritableDatabase();
			// AND already binds tighter than OR in SQL, so the parentheses make the grouping of
			// each pair explicit rather than change it.
			String where = "(" + DexDelivery.STATUS_FLAG + "=" + 0
					+ " AND " + DexDelivery.DELIVERY_SOURCE + "=" + DexDeliverySource.AEM + ")"
					+ " OR "
					+ DexDelivery.UNPUBLISHED_DATE_TIME + "<?"
					+ " OR "
					+ "(" + DexDelivery.STATUS_FLAG + "=" + 1
					+ " AND " + DexDelivery.PROCESSED_DATE_TIME + "<?" + ")"
					;
			String[] whereArgs = new String[] { String.valueOf(nowDateTime), String.valueOf(delDateTime) };

			Log.d(Log.Tag.OTHER, "deleteDexDelivery where=" + where + " whereArgs=" + Arrays.toString(whereArgs));

			ret = db.delete(DexDelivery.TABLE_NAME, where, whereArgs);

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * すべてのDEXお知らせを削除 (delete all dex delivery)
	 */
	public int deleteAllDexDelivery() {
		// Clears only the notice table; deleteAllCache clears this table along with the other
		// four.
		int ret = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ret = db.delete(DexDelivery.TABLE_NAME, null, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	// テーブルを追加する場合、CREATEやDeleteも追加
	private static final String CREATE_ENTRIES_STAMP = "CREATE TABLE IF NOT EXISTS " + StampCache.TABLE_NAME + " ("
			+ StampCache._ID + " INTEGER PRIMARY KEY"
			+ "," + StampCache.DATE_TIME + " INTEGER"
			+ "," + StampCache.EVENT_KIND + " INTEGER"
			+ "," + StampCache.EVENT_NAME + " TEXT"
			+ "," + StampCache.ORIGINAL_DATA + " TEXT"
			+ "," + StampCache.DELAYED_DATA + " TEXT"
			+ ")";

	/**
	 * Unlike the other index names, IDX1 carries no table prefix. Index names share one namespace
	 * per database, so a new index must not reuse it. With date_time as the leading column, the
	 * index can serve the range queries and the exact-date updates.
	 */
	private static final String CREATE_INDEX_STAMP = "CREATE INDEX IF NOT EXISTS IDX1 ON "
			+ StampCache.TABLE_NAME + " ("
			+ StampCache.DATE_TIME + "," + StampCache.EVENT_KIND
			+ ")";

	/**
	 * bin_data holds the bytes given to insertWatchDataTRCompCache unchanged.
	 */
	private static final String CREATE_ENTRIES_WATCHDATA_TR_COMP = "CREATE TABLE IF NOT EXISTS "
			+ WatchDataTRCompCache.TABLE_NAME + " ("
			+ WatchDataTRCompCache._ID + " INTEGER PRIMARY KEY"
			+ "," + WatchDataTRCompCache.DATE_TIME + " INTEGER"
			+ "," + WatchDataTRCompCache.EVENT_KIND + " INTEGER"
			+ "," + WatchDataTRCompCache.EVENT_NAME + " TEXT"
			+ "," + WatchDataTRCompCache.TEXT_DATA + " TEXT"
			+ "," + WatchDataTRCompCache.DELAYED_DATA + " TEXT"
			+ "," + WatchDataTRCompCache.BIN_DATA + " BLOB"
			+ ")";

	/**
	 * Same (date_time, event_kind) index as the stamp table, named after its own table.
	 */
	private static final String CREATE_INDEX_WATCHDATA_TR_COMP = "CREATE INDEX IF NOT EXISTS "
			+ WatchDataTRCompCache.TABLE_NAME + "_IDX1 ON " + WatchDataTRCompCache.TABLE_NAME + " ("
			+ WatchDataTRCompCache.DATE_TIME + "," + WatchDataTRCompCache.EVENT_KIND
			+ ")";

	private static final String CREATE_ENTRIES_MISSION_LOG_EVENT_CACHE = "CREATE TABLE IF NOT EXISTS "
			+ MissionLogEventCache.TABLE_NAME + " ("
			+ MissionLogEventCache._ID + " INTEGER PRIMARY KEY"
			+ "," + MissionLogEventCache.DATE_TIME + " INTEGER"
			+ "," + MissionLogEventCache.EVENT_KIND + " INTEGER"
			+ "," + MissionLogEventCache.ORIGINAL_DATA + " TEXT"
			+ "," + MissionLogEventCache.DELAYED_DATA + " TEXT"
			+ ")";

	private static final String CREATE_INDEX_MISSION_LOG_EVENT_CACHE = "CREATE INDEX IF NOT EXISTS "
			+ MissionLogEventCache.TABLE_NAME + "_IDX1 ON " + MissionLogEventCache.TABLE_NAME + " ("
			+ MissionLogEventCache.DATE_TIME + "," + MissionLogEventCache.EVENT_KIND
			+ ")";

	/**
	 * _ID is a plain INTEGER column here, not the key, and replaceDexPurchasesDay never sets it.
	 * The text increment_id is the column REPLACE matches on.
	 */
	private static final String CREATE_ENTRIES_DEX_PURCHASES_DAY = "CREATE TABLE IF NOT EXISTS "
			+ DexPurchasesDayInfo.TABLE_NAME + " ("
			+ DexPurchasesDayInfo._ID + " INTEGER"
			+ "," + DexPurchasesDayInfo.DATE_TIME + " TEXT"
			+ "," + DexPurchasesDayInfo.EVENT_KIND + " INTEGER"
			// "番号_識別子" の形式で保存するのでTEXT型
			+ "," + DexPurchasesDayInfo.INCREMENT_ID + " TEXT PRIMARY KEY"
			+ "," + DexPurchasesDayInfo.WATCH_NAME + " TEXT"
			+ ")";

	private static final String CREATE_INDEX_DEX_PURCHASES_DAY = "CREATE INDEX IF NOT EXISTS "
			+ DexPurchasesDayInfo.TABLE_NAME + "_IDX1 ON " + DexPurchasesDayInfo.TABLE_NAME + " ("
			+ DexPurchasesDayInfo.DATE_TIME + "," + DexPurchasesDayInfo.EVENT_KIND
			+ ")";

	/**
	 * All timestamp columns are TEXT, which is why the notice queries compare them as strings.
	 */
	private static final String CREATE_ENTRIES_DEX_DELIVERY = "CREATE TABLE IF NOT EXISTS "
			+ DexDelivery.TABLE_NAME + " ("
			+ DexDelivery._ID + " INTEGER PRIMARY KEY"
			+ "," + DexDelivery.NOTICE_ID + " TEXT"
			+ "," + DexDelivery.DATE_TIME + " TEXT"
			+ "," + DexDelivery.PROCESSED_DATE_TIME + " TEXT"
			+ "," + DexDelivery.PUBLISHED_DATE_TIME + " TEXT"
			+ "," + DexDelivery.UNPUBLISHED_DATE_TIME + " TEXT"
			+ "," + DexDelivery.CATEGORY + " INTEGER"
			+ "," + DexDelivery.DELIVERY_SOURCE + " INTEGER"
			+ "," + DexDelivery.STATUS_FLAG + " INTEGER"
			+ "," + DexDelivery.TITLE + " TEXT"
			+ "," + DexDelivery.TEXT_DATA + " TEXT"
			+ "," + DexDelivery.BIN_DATA + " BLOB"
			+ ")";

	/**
	 * UNIQUE on notice_id makes a second insert of the same notice fail and limits getDexDelivery
	 * to at most one matching row.
	 */
	private static final String CREATE_INDEX1_DEX_DELIVERY = "CREATE UNIQUE INDEX IF NOT EXISTS "
			+ DexDelivery.TABLE_NAME + "_IDX1 ON " + DexDelivery.TABLE_NAME + " ("
			+ DexDelivery.NOTICE_ID
			+ ")";
	/**
	 * Serves the published-time filter and the descending sort in getDexDeliveryList.
	 */
	private static final String CREATE_INDEX2_DEX_DELIVERY = "CREATE INDEX IF NOT EXISTS "
			+ DexDelivery.TABLE_NAME + "_IDX2 ON " + DexDelivery.TABLE_NAME + " ("
			+ DexDelivery.PUBLISHED_DATE_TIME
			+ ")";
	/**
	 * Serves the status_flag filters used by deleteDexDelivery(int) and deleteDexDeliveryIfNeed.
	 */
	private static final String CREATE_INDEX3_DEX_DELIVERY = "CREATE INDEX IF NOT EXISTS "
			+ DexDelivery.TABLE_NAME + "_IDX3 ON " + DexDelivery.TABLE_NAME + " ("
			+ DexDelivery.STATUS_FLAG
			+ ")";
	/**
	 * Serves the unpub_date_time comparisons in deleteDexDelivery(String) and
	 * deleteDexDeliveryIfNeed.
	 */
	private static final String CREATE_INDEX4_DEX_DELIVERY = "CREATE INDEX IF NOT EXISTS "
			+ DexDelivery.TABLE_NAME + "_IDX4 ON " + DexDelivery.TABLE_NAME + " ("
			+ DexDelivery.UNPUBLISHED_DATE_TIME
			+ ")";

	// テーブルを追加する場合、CREATEやDeleteも追加
	private static final String DELETE_ENTRIES_STAMP = "DROP TABLE IF EXISTS " + StampCache.TABLE_NAME;
	private static final String DELETE_ENTRIES_WATCHDATA_TR_COMP = "DROP TABLE IF EXISTS "
			+ WatchDataTRCompCache.TABLE_NAME;
	private static final String DELETE_ENTRIES_MISSION_LOG_EVENT_CACHE = "DROP TABLE IF EXISTS "
			+ MissionLogEventCache.TABLE_NAME;
	private static final String DELETE_ENTRIES_DEX_PURCHASES_DAY = "DROP TABLE IF EXISTS "
			+ DexPurchasesDayInfo.TABLE_NAME;
	/**
	 * Run by onUpgrade for old version 6 just before onCreate rebuilds the table with its current
	 * columns, which discards every stored notice.
	 */
	private static final String DELETE_ENTRIES_DEX_DELIVERY = "DROP TABLE IF EXISTS "
			+ DexDelivery.TABLE_NAME;
}
