/*
 * Bridges a Flutter method channel to local storage and to display data for the watch.
 * receiveMethod sends each method ID to a handler; the handlers keep a birthday, push-notification
 * settings and an identifier in one SharedPreferences file, and keep purchase days and delivered
 * notices in a database through CWLDBHelper. judgeEventType combines those stores with today's
 * date to pick one EventType, and as a side effect marks a chosen delivered notice as processed.
 * getDexData turns that choice into a 77-byte block by reading the matching 1-bit BMP asset and
 * packing it into column bytes with convertBitmap and convertBitmapSub. issueNotifyIfNeeded reuses
 * the birthday and purchase-day checks to post local notifications, and every handler depends on
 * the static database helper that getInstance sets.
 */
package com.dradania.casio_watch_lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DEX関係の機能を管理するためのクラス。
 */
public class DexServiceManager {

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static DexServiceManager instance = null;
    public static DexServiceManager getInstance() {
        if (instance == null) {
            instance = new DexServiceManager();
        }

        // Runs on every call, not only the first, so the static helper is fetched again from the
        // current application context each time the instance is requested; every handler that
        // touches the database reads mDBHelper and relies on this having run.
        mDBHelper = CWLDBHelper.getInstance(CasioWatchLibPlugin.getApplicationContext());

        return instance;
    }

    /**
     * Keys of the maps exchanged over the method channel. Success carries a boolean from the
     * preference and purchase-day handlers, and Result carries counts or match flags.
     */
    final String KEY_MAP_SUCCESS = "Success";

    final String KEY_MAP_RESULT = "Result";
    final String KEY_MAP_PURCHASES_DAY = "PurchasesDay";
    final String KEY_MAP_INCREMENT = "IncrementKey";
    final String KEY_MAP_IDENTIFIER = "Identifier";
    final String KEY_MAP_DATETIME = "DateTime";
    final String KEY_MAP_WATCHNAME = "WatchName";

    /**
     * Map keys for the three push-notification settings; each pairs with the preference key of the
     * same kind below.
     */
    final String KEY_MAP_PUSHNOTIFICATION_CASIO_CONFIG = "PushNotificationCasioConfig";
    final String KEY_MAP_PUSHNOTIFICATION_WATCH_CONFIG = "PushNotificationWatchConfig";
    final String KEY_MAP_PUSHNOTIFICATION_APPINFO_CONFIG = "PushNotificationAppinfoConfig";

    final String KEY_MAP_BITMAP_TYPE = "BitmapType";

    /**
     * Field names read from each JSON object in the AEM notice array by setAEMNoticeData; the
     * AEMNotice key itself holds that whole array as one JSON string.
     */
    final String KEY_MAP_AEM_NOTICE = "AEMNotice";
    final String KEY_MAP_AEM_NOTICE_Id = "NoticeId";
    final String KEY_MAP_AEM_TITLE = "Title";
    final String KEY_MAP_AEM_CATEGORY = "Category";
    final String KEY_MAP_AEM_PUBLISHED = "Published";
    final String KEY_MAP_AEM_UNPUBLISHED = "Unpublished";

    /**
     * Keys of the flat map passed to setSMCNoticeData, where one call carries one notice and
     * Category is a text label rather than a number.
     */
    final String KEY_MAP_SMC_NOTICE_Id = "NoticeId";
    final String KEY_MAP_SMC_TITLE = "Title";
    final String KEY_MAP_SMC_CATEGORY = "Category";
    final String KEY_MAP_SMC_PUBLISHED = "Published";
    final String KEY_MAP_SMC_UNPUBLISHED = "Unpublished";

    /**
     * Preference keys inside the PREF_NAME file; resetAllConfig clears all of them at once, while
     * each single reset handler removes one key.
     */
    final String KEY_PREF_BIRTHDAY = "dex_bd";
    final String KEY_PREF_PURCHASEDAY = "dex_pd_";
    final String KEY_PREF_PUSHNOTIFICATION_CASIO_CONFIG = "dex_pncc";
    final String KEY_PREF_PUSHNOTIFICATION_WATCH_CONFIG = "dex_pnwc";
    final String KEY_PREF_PUSHNOTIFICATION_APPINFO_CONFIG = "dex_pnac";
    final String KEY_PREF_SMC_RID = "dex_smcrid";

    /**
     * Display event types, each carrying the asset file name that readBitmap looks up in the
     * deximage folder; NONE has no file, so getDexData returns an empty array for it.
     */
    enum EventType {
        NONE(null),             // none
        TOUR("dotdesign_digitaltour.bmp"),       // デジタルツアー
        DISCOVER("dotdesign_discover.bmp"),    // DISCOVER
        EVENT_INFO("dotdesign_hbd.bmp"),   // イベント・お知らせ
        NEW_PRODUCT("dotdesign_product.bmp"),      // 新製品情報
        BIRTHDAY("dotdesign_birthday.bmp"),       // 生年月日
        PURCHASE_ANNIVERSARY("dotdesign_anniversary.bmp"),  // 記念日
        SUSTAINABLE("dotdesign_green.bmp");          // サスティナブル

        private String mFileName;

        EventType(String fileName) {
            mFileName = fileName;
        }

        public String getFileName() {
            return mFileName;
        }
    }

    /**
     * Name of the private SharedPreferences file that every preference handler here opens.
     */
    final String PREF_NAME = "DEX_SERVICE";

    /**
     * Static database helper set by getInstance and shared by all handlers for purchase days and
     * delivered notices.
     */
    private static CWLDBHelper mDBHelper;

    /**
     * メソッドID毎の処理を行い、結果をresultで返す。
     */
    public void receiveMethod(String methodID, Object arguments, MethodChannel.Result result){
        // Every handler answers synchronously through result.success. Arguments are cast to a
        // string-keyed map, so a caller that sends another type gets a ClassCastException here
        // rather than a result.
        if (methodID.equals("GetBirthDay")) {
            result.success(getBirthDay());
        } else if (methodID.equals("SetBirthDay")) {
            result.success(setBirthDay((HashMap<String, Object>) arguments));
        } else if (methodID.equals("ResetBirthDay")) {
            result.success(resetBirthDay());
        } else if (methodID.equals("GetPurchaseDayList")) {
            result.success(getPurchaseDayList());
        } else if (methodID.equals("SetPurchasesDay")) {
            result.success(setPurchasesDay((HashMap<String, Object>) arguments));
        } else if (methodID.equals("SetAEMNoticeData")) {
            result.success(setAEMNoticeData((HashMap<String, Object>) arguments));
        } else if (methodID.equals("SetSMCNoticeData")) {
            // setSMCNoticeData returns a bare 0 or 1 because it is also public for Java callers,
            // so only this branch wraps the value in a Result map.
            int retValue = setSMCNoticeData((HashMap<String, Object>) arguments);
            final HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put(KEY_MAP_RESULT, retValue);
            result.success(hashMap);
         } else if (methodID.equals("ResetAllConfig")) {
            result.success(resetAllConfig());
        } else if (methodID.equals("GetPushNotificationCasioConfig")) {
            result.success(getPushNotificationCasioConfig());
        } else if (methodID.equals("SetPushNotificationCasioConfig")) {
            result.success(setPushNotificationCasioConfig((HashMap<String, Object>) arguments));
        } else if (methodID.equals("ResetPushNotificationCasioConfig")) {
            result.success(resetPushNotificationCasioConfig());
        } else if (methodID.equals("GetPushNotificationWatchConfig")) {
            result.success(getPushNotificationWatchConfig());
        } else if (methodID.equals("SetPushNotificationWatchConfig")) {
            result.success(setPushNotificationWatchConfig((HashMap<String, Object>) arguments));
        } else if (methodID.equals("ResetPushNotificationAllWatchConfig")) {
            result.success(resetPushNotificationAllWatchConfig());
        } else if (methodID.equals("GetPushNotificationAppinfoConfig")) {
            result.success(getPushNotificationAppinfoConfig());
        } else if (methodID.equals("SetPushNotificationAppinfoConfig")) {
            result.success(setPushNotificationAppinfoConfig((HashMap<String, Object>) arguments));
        } else if (methodID.equals("ResetPushNotificationAppinfoConfig")) {
            result.success(resetPushNotificationAppinfoConfig());
        } else if (methodID.equals("SetSmcRid")) {
            result.success(setSmcRid((HashMap<String, Object>) arguments));
        } else if (methodID.equals("JudgeEventType")) {
            // Runs for its side effect: judgeEventType may mark a delivery record as processed in
            // the database, while the Dart side only receives null.
            EventType retValue = judgeEventType();
            Log.d(Log.Tag.OTHER, "DexServiceManager judgeEventType ret=" + retValue);
            result.success(null);
        } else if (methodID.equals("DeleteAllAEMNoticeData")) {
            // Goes straight to the helper without a wrapper method; the helper's count is returned
            // under Result.
            int retValue = mDBHelper.deleteAllDexDelivery();
            Log.d(Log.Tag.OTHER, "DexServiceManager deleteAllAEMNoticeData ret=" + retValue);
            final HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put(KEY_MAP_RESULT, retValue);
            result.success(hashMap);
        } else {
            // Unknown IDs report notImplemented, which the Dart side sees as a
            // MissingPluginException rather than a null success.
            result.notImplemented();
        }
    }

    /**
     * Returns the stored identifier, or an empty string when there is no application context or
     * nothing non-empty is stored; callers can't tell those cases apart.
     */
    public String getSmcRid() {
        String retID = "";

        Context ctx = CasioWatchLibPlugin.getApplicationContext();
        if (ctx != null) {
            SharedPreferences pref = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                String findId = pref.getString(KEY_PREF_SMC_RID, "");
                if (!TextUtils.isEmpty(findId)) {
                    Log.d(Log.Tag.OTHER, "DexServiceManager getSmcRid" + findId);
                    retID = findId;
                }
            }
        }

        return retID;
    }

    /**
     * SMCで使用する識別子(rid)をSharedPreferencesに書き込む。
     *
     * @param map setSmcRidメソッドのパラメータ。
     * @return メソッドに対する返り値。success=true設定の場合はrid書き込みが成功したことを示す。
     */
    private HashMap<String, Object> setSmcRid(HashMap<String, Object> map) {
        // Success is true only when commit reports the write reached storage; a missing map,
        // Identifier or context leaves it false. An empty string is stored as given, and getSmcRid
        // then reports it as absent.
        boolean retValue = false;

        if (map != null) {
            String iden = (String) map.get(KEY_MAP_IDENTIFIER);
            if (iden != null) {
                Context ctx = CasioWatchLibPlugin.getApplicationContext();
                if (ctx != null) {
                    SharedPreferences pref = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                    if (pref != null) {
                        SharedPreferences.Editor editor = pref.edit();
                        if (editor != null) {
                            editor.putString(KEY_PREF_SMC_RID, iden);
                            // commit writes synchronously and returns the outcome, which is what
                            // lets Success reflect the actual write.
                            boolean result = editor.commit();
                            if (result) {
                                retValue = true;
                            }
                            Log.d(Log.Tag.OTHER, "DexServiceManager setSmcRid" + iden);
                        }
                    }
                }
            }
        }

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put(KEY_MAP_SUCCESS, retValue);
        return hashMap;
    }

    /**
     * Sends an event through the plugin under a name made of DexServiceManager, a dot and
     * eventName; sendMap is handed on as is.
     */
    private void invokeEvent(String eventName, HashMap sendMap) {
        CasioWatchLibPlugin.invokeEvent("DexServiceManager." + eventName, sendMap);
    }

    /**
     * Clears every key in the preferences file, including the birthday, the three push settings
     * and the stored identifier, then asks the helper to empty the table behind deleteAllDexInfo.
     * Success needs both steps: a database count of 0 turns it false even when the preferences
     * were cleared.
     */
    private HashMap<String, Object> resetAllConfig() {
        Context ctx = CasioWatchLibPlugin.getApplicationContext();
        boolean retValue = false;

        if (ctx != null) {
            SharedPreferences pref = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.clear();
                    boolean result = editor.commit();
                    if (result) {
                        retValue = true;
                    }
                }
            }
        }

        // DBをreset
        int ret = mDBHelper.deleteAllDexInfo();
        // A count of 0 counts as failure, so Success is false whenever the helper reports no
        // deleted rows.
        if (ret == 0) {
            retValue = false;
        }

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put(KEY_MAP_SUCCESS, retValue);
        return hashMap;
    }


    /**
     * Success is true only when a non-empty birthday is stored, and DateTime is an empty string
     * otherwise. The string comes back exactly as saved, with no check of its format.
     */
    private HashMap<String, Object> getBirthDay() {
        Context ctx = CasioWatchLibPlugin.getApplicationContext();
        boolean retValue = false;
        String dateTime = "";

        if (ctx != null) {
            SharedPreferences pref = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                String date = pref.getString(KEY_PREF_BIRTHDAY, "");
                if (!TextUtils.isEmpty(date)) {
                    retValue = true;
                    dateTime = date;
                }
            }
        }

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put(KEY_MAP_SUCCESS, retValue);
        hashMap.put(KEY_MAP_DATETIME, dateTime);
        return hashMap;
    }

    /**
     * Stores DateTime without checking it; judgeEventType and determineAnniversary later parse it
     * as yyyy-MM-dd HH:mm:ss and treat an unparsable value as no birthday. A missing map, DateTime
     * or context leaves Success false.
     */
    private HashMap<String, Object> setBirthDay(HashMap<String, Object> map) {
        boolean retValue = false;

        if (map != null) {
            String date = (String) map.get(KEY_MAP_DATETIME);
            if (date != null) {
                Context ctx = CasioWatchLibPlugin.getApplicationContext();
                if (ctx != null) {
                    SharedPreferences pref = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                    if (pref != null) {
                        SharedPreferences.Editor editor = pref.edit();
                        if (editor != null) {
                            editor.putString(KEY_PREF_BIRTHDAY, date);
                            boolean result = editor.commit();
                            if (result) {
                                retValue = true;
                            }
                        }
                    }
                }
            }
        }

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put(KEY_MAP_SUCCESS, retValue);
        return hashMap;
    }

    /**
     * Removes only the birthday key; Success reflects the commit result.
     */
    private HashMap<String, Object> resetBirthDay() {
        boolean retValue = false;
        Context ctx = CasioWatchLibPlugin.getApplicationContext();
        if (ctx != null) {
            SharedPreferences pref = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.remove(KEY_PREF_BIRTHDAY);
                    boolean result = editor.commit();
                    if (result) {
                        retValue = true;
                    }
                }
            }
        }

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put(KEY_MAP_SUCCESS, retValue);
        return hashMap;
    }

    /**
     * Converts each helper record into a map with the same four keys that setPurchasesDay reads,
     * so a list fetched here has the shape the setter expects. The argument 5 is the same value
     * setPurchasesDay passes when writing records.
     */
    private List<HashMap> getPurchaseDayList() {
        List<HashMap> recList = new ArrayList<>();

        List<DexPurchasesDayInfoRecord> purchasesDayList = mDBHelper.getDexPurchasesDayList(5);
        for (DexPurchasesDayInfoRecord rec : purchasesDayList) {
            HashMap<String,Object> map = new HashMap<>();
            map.put(KEY_MAP_INCREMENT, rec.mIncrementKey);
            map.put(KEY_MAP_IDENTIFIER, rec.mIdentifier);
            map.put(KEY_MAP_DATETIME, rec.mDateTime);
            map.put(KEY_MAP_WATCHNAME, rec.mWatchName);
            recList.add(map);
        }

        return recList;
    }

    /**
     * Replaces the whole purchase-day set. The JSON string is parsed first, so invalid JSON throws
     * before anything is deleted and the old data stays.
     */
    private HashMap<String, Object> setPurchasesDay(HashMap<String, Object> map) {
        boolean retValue = false;
        if (map != null) {
            String jsonText = (String) map.get(KEY_MAP_PURCHASES_DAY);
            if (jsonText != null) {
                try {
                    JSONArray jsonArray = new JSONArray(jsonText);
                    // Deletion happens before the loop, so an empty array clears the stored days
                    // yet returns Success false, because Success only turns true once an element
                    // is written.
                    mDBHelper.deleteAllDexInfo();

                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++ ) {
                        // A missing key or wrong type throws into the catch below; elements
                        // already written stay, the rest are dropped, and Success is still true if
                        // at least one was written.
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String datetime = jsonObject.getString(KEY_MAP_DATETIME);
                        int increment = jsonObject.getInt(KEY_MAP_INCREMENT);
                        String identifier = jsonObject.getString(KEY_MAP_IDENTIFIER);
                        String watchName = jsonObject.getString(KEY_MAP_WATCHNAME);
                        // The 5 here matches the value getPurchaseDayList reads with.
                        mDBHelper.replaceDexPurchasesDay(datetime, 5, increment, identifier, watchName);
                        retValue = true;
                    }
                } catch (Exception e) {
                    Log.e(Log.Tag.OTHER,e.toString());
                }
            }
        }

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put(KEY_MAP_SUCCESS, retValue);
        return hashMap;
    }


    /**
     * Success only means the preferences file opened. A setting that was never stored reads as
     * false, so false with Success true can mean either off or never set.
     */
    private HashMap<String, Object> getPushNotificationCasioConfig() {
        Context ctx = CasioWatchLibPlugin.getApplicationContext();
        boolean retValue = false;
        boolean bPushNotificationCasioConfig = false;

        if (ctx != null) {
            SharedPreferences pref = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                retValue = true;
                bPushNotificationCasioConfig = pref.getBoolean(KEY_PREF_PUSHNOTIFICATION_CASIO_CONFIG, false);
            }
        }

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put(KEY_MAP_SUCCESS, retValue);
        hashMap.put(KEY_MAP_PUSHNOTIFICATION_CASIO_CONFIG, bPushNotificationCasioConfig);
        return hashMap;
    }

    private HashMap<String, Object> setPushNotificationCasioConfig(HashMap<String, Object> map) {
        boolean retValue = false;

        if (map != null) {
            // The value is unboxed from the map, so the key must be present with a boolean; a
            // missing key throws a NullPointerException out of the handler.
            boolean bConfig = (boolean) map.get(KEY_MAP_PUSHNOTIFICATION_CASIO_CONFIG);
            Context ctx = CasioWatchLibPlugin.getApplicationContext();
            if (ctx != null) {
                SharedPreferences pref = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                if (pref != null) {
                    SharedPreferences.Editor editor = pref.edit();
                    if (editor != null) {
                        editor.putBoolean(KEY_PREF_PUSHNOTIFICATION_CASIO_CONFIG, bConfig);
                        boolean result = editor.commit();
                        if (result) {
                            retValue = true;
                        }
                    }
                }
            }
        }

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put(KEY_MAP_SUCCESS, retValue);
        return hashMap;
    }

    /**
     * Removes the key, so the getter falls back to its default of false.
     */
    private HashMap<String, Object> resetPushNotificationCasioConfig() {
        boolean retValue = false;
        Context ctx = CasioWatchLibPlugin.getApplicationContext();
        if (ctx != null) {
            SharedPreferences pref = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.remove(KEY_PREF_PUSHNOTIFICATION_CASIO_CONFIG);
                    boolean result = editor.commit();
                    if (result) {
                        retValue = true;
                    }
                }
            }
        }

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put(KEY_MAP_SUCCESS, retValue);
        return hashMap;
    }

    /**
     * Same shape as the boolean getter, but holds an int that defaults to 0 when never set.
     */
    private HashMap<String, Object> getPushNotificationWatchConfig() {
        Context ctx = CasioWatchLibPlugin.getApplicationContext();
        boolean retValue = false;
        int pushNotificationWatchConfig = 0;

        if (ctx != null) {
            SharedPreferences pref = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                retValue = true;
                pushNotificationWatchConfig = pref.getInt(KEY_PREF_PUSHNOTIFICATION_WATCH_CONFIG, 0);
            }
        }

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put(KEY_MAP_SUCCESS, retValue);
        hashMap.put(KEY_MAP_PUSHNOTIFICATION_WATCH_CONFIG, pushNotificationWatchConfig);
        return hashMap;
    }

    private HashMap<String, Object> setPushNotificationWatchConfig(HashMap<String, Object> map) {
        boolean retValue = false;

        if (map != null) {
            // The value is unboxed as an int, so it must arrive as a 32-bit Integer; the Flutter
            // standard codec sends larger Dart ints as Long, and a missing key throws a
            // NullPointerException.
            int iConfig = (int) map.get(KEY_MAP_PUSHNOTIFICATION_WATCH_CONFIG);
            Context ctx = CasioWatchLibPlugin.getApplicationContext();
            if (ctx != null) {
                SharedPreferences pref = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                if (pref != null) {
                    SharedPreferences.Editor editor = pref.edit();
                    if (editor != null) {
                        editor.putInt(KEY_PREF_PUSHNOTIFICATION_WATCH_CONFIG, iConfig);
                        boolean result = editor.commit();
                        if (result) {
                            retValue = true;
                        }
                    }
                }
            }
        }

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put(KEY_MAP_SUCCESS, retValue);
        return hashMap;
    }

    /**
     * Removes only the single watch-config key, despite All in the name; the getter then returns
     * its default 0.
     */
    private HashMap<String, Object> resetPushNotificationAllWatchConfig() {
        boolean retValue = false;
        Context ctx = CasioWatchLibPlugin.getApplicationContext();
        if (ctx != null) {
            SharedPreferences pref = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.remove(KEY_PREF_PUSHNOTIFICATION_WATCH_CONFIG);
                    boolean result = editor.commit();
                    if (result) {
                        retValue = true;
                    }
                }
            }
        }

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put(KEY_MAP_SUCCESS, retValue);
        return hashMap;
    }

    /**
     * Reads the third setting under the same rules: Success is true whenever the preferences open,
     * and an unset value reads as false.
     */
    private HashMap<String, Object> getPushNotificationAppinfoConfig() {
        Context ctx = CasioWatchLibPlugin.getApplicationContext();
        boolean retValue = false;
        boolean pushNotificationAppinfoConfig = false;

        if (ctx != null) {
            SharedPreferences pref = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                retValue = true;
                pushNotificationAppinfoConfig = pref.getBoolean(KEY_PREF_PUSHNOTIFICATION_APPINFO_CONFIG, false);
            }
        }

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put(KEY_MAP_SUCCESS, retValue);
        hashMap.put(KEY_MAP_PUSHNOTIFICATION_APPINFO_CONFIG, pushNotificationAppinfoConfig);
        return hashMap;
    }

    private HashMap<String, Object> setPushNotificationAppinfoConfig(HashMap<String, Object> map) {
        boolean retValue = false;

        if (map != null) {
            // As in the other boolean setter, a missing key fails the unboxing and throws.
            boolean bConfig = (boolean) map.get(KEY_MAP_PUSHNOTIFICATION_APPINFO_CONFIG);
            Context ctx = CasioWatchLibPlugin.getApplicationContext();
            if (ctx != null) {
                SharedPreferences pref = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                if (pref != null) {
                    SharedPreferences.Editor editor = pref.edit();
                    if (editor != null) {
                        editor.putBoolean(KEY_PREF_PUSHNOTIFICATION_APPINFO_CONFIG, bConfig);
                        boolean result = editor.commit();
                        if (result) {
                            retValue = true;
                        }
                    }
                }
            }
        }

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put(KEY_MAP_SUCCESS, retValue);
        return hashMap;
    }

    /**
     * Removes only the third setting's key, so its getter returns false afterwards.
     */
    private HashMap<String, Object> resetPushNotificationAppinfoConfig() {
        boolean retValue = false;
        Context ctx = CasioWatchLibPlugin.getApplicationContext();
        if (ctx != null) {
            SharedPreferences pref = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.remove(KEY_PREF_PUSHNOTIFICATION_APPINFO_CONFIG);
                    boolean result = editor.commit();
                    if (result) {
                        retValue = true;
                    }
                }
            }
        }

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put(KEY_MAP_SUCCESS, retValue);
        return hashMap;
    }

    // DexInfoをJavaから直接要求するためのメソッド。
    public byte[] getDexData() {
        // Starts as an empty array and is returned unchanged when there is no context, no event
        // applies or the bitmap can't be converted; callers test for length zero.
        byte[] retData = new byte[0];

        Context ctx = CasioWatchLibPlugin.getApplicationContext();
        // judgeEventType below also records a chosen delivery as processed, so each call to
        // getDexData can write to the database, not only read it.
        if (ctx != null) {
            // どのファイルを読み込むべきか、取得する。
            EventType eventType = judgeEventType();
            Log.d(Log.Tag.OTHER, "getDaxData judgeEventType eventType=" + eventType);
            if (eventType != EventType.NONE) {
                String fileName = eventType.getFileName();
                if (fileName != null) {
                    // 指定されたファイルをAssetsから読み込む。
                    byte[] readBitmapData = readBitmap(ctx, fileName);
                    // 指定されたファイルの内容を変換し、DexInfoデータを編集する。
                    byte[] bitmapData = convertBitmap(readBitmapData);
                    // convertBitmap yields ((height/8)+1)*width bytes and the copy below takes 51
                    // of them, so the asset must convert to at least 51 bytes or System.arraycopy
                    // throws IndexOutOfBoundsException.
                    if (bitmapData.length != 0) {
                        // Layout of the 77-byte block: six fixed leading bytes at indexes 0 to 5,
                        // the 51 bitmap bytes at 6 to 56, and zeros at 57 to 76.
                        byte[] retDex = new byte[77];
                        retDex[0] = 0x14;
                        retDex[1] = (byte) 0xFF;
                        retDex[2] = 0x00;
                        retDex[3] = 0x01;
                        retDex[4] = (byte) 0xFF;
                        retDex[5] = (byte) 0xFF;
                        // 読み込んだビットマップデータをDexInfoにセットする。
                        System.arraycopy(bitmapData, 0, retDex, 6, 51);
                        for (int i = 57; i <= 76; i++) {
                            retDex[i] = 0x00;
                        }

                        // Hex dump for the log only; each byte prints as two lowercase digits, so
                        // the 77 bytes give 154 characters.
                        final StringBuilder builder = new StringBuilder();
                        for (final byte b : retDex) {
                            builder.append(String.format("%02x", b));
                        }

                        Log.d(Log.Tag.OTHER, "DexServiceManager dexData.Size=" + retDex.length + " dexData=" + builder.toString());

                        retData = retDex;
                    }
                }
            }
        }

        return retData;
    }

    /**
     * Posts at most two local notifications: one for the birthday and one for the first purchase
     * day whose anniversary is today, judged by the device's local date. It neither calls
     * judgeEventType nor writes to the delivery table, so it can run independently of getDexData.
     */
    public void issueNotifyIfNeeded() {
        Context ctx = CasioWatchLibPlugin.getApplicationContext();
        if (ctx != null) {
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, and determineAnniversary compares it with the month of
            // a parsed Calendar, which is also zero-based, so no offset is needed.
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);

            // 生年月日の通知を積むかどうか事前判定。
            HashMap<String, Object> map = getBirthDay();
            // The raw stored string goes straight to determineAnniversary, which parses it itself;
            // an empty or unparsable birthday simply gives Result false.
            String birthDay = (String) map.get(KEY_MAP_DATETIME);
            Log.d(Log.Tag.OTHER, "DexServiceManager issueNotifyIfNeeded! birthDay=" + birthDay);
            // A birthday whose year equals the current year never matches, because
            // determineAnniversary skips dates in the current year.
            HashMap<String, Object> retMap = determineAnniversary(year, month, day, birthDay);
            if ((boolean)retMap.get(KEY_MAP_RESULT)) {
                Log.d(Log.Tag.OTHER, "DexServiceManager issueNotifyIfNeeded birthDay!");
                String notifyMessage = ctx.getString(R.string.cwl_notification_birthday);
                CasioLibUtil.notifyMessage(ctx, notifyMessage, 110);
            }

            // 記念日通知を積むかどうか事前判定。
            List<HashMap> purchaseDayList = getPurchaseDayList();
            Log.d(Log.Tag.OTHER, "DexServiceManager issueNotifyIfNeeded! PurchaseDayList=" + purchaseDayList);
            for (HashMap mp : purchaseDayList) {
                String purchaseDay = (String) mp.get(KEY_MAP_DATETIME);
                String watchName = (String) mp.get(KEY_MAP_WATCHNAME);
                Log.d(Log.Tag.OTHER, "DexServiceManager issueNotifyIfNeeded Anniversary map=" + mp + " purchaseDay=" + purchaseDay);
                HashMap<String, Object> retAnni = determineAnniversary(year, month, day, purchaseDay);
                if ((boolean)retAnni.get(KEY_MAP_RESULT)) {
                    Log.d(Log.Tag.OTHER, "DexServiceManager issueNotifyIfNeeded purchaseAnniversary!");
                    // UseYear is the number of whole years since purchase, so a purchase three
                    // years back inserts the text 3 into the message along with the watch name.
                    String notifyMessage = ctx.getString(R.string.cwl_notification_anniversary, watchName, ((Integer)retAnni.get("UseYear")).toString());
                    CasioLibUtil.notifyMessage(ctx, notifyMessage, 111);

                    // Only the first matching purchase day produces a notification, even when
                    // several fall on today's date.
                    break;
                }
            }
        }
    }

    /**
     * A candidate for the display choice. mPublished is a yyyy-MM-dd HH:mm:ss string, which sorts
     * chronologically as plain text because every field is zero-padded and ordered from year to
     * second; among equal published times, a lower mPriority wins.
     */
    private class DexEvent {
        public long mId;
        public String mPublished;
        public int mCategory;
        public int mPriority;

        String getPublished() { return mPublished; }
        int getPriority() { return mPriority; }
    }

    private EventType judgeEventType() {
        // Gathers candidates from the birthday, the purchase days and the delivery table, sorts
        // them, and maps the first to an EventType, returning NONE when none qualifies. Its only
        // write is the processed mark on a chosen delivery record at the end.
        EventType eventType = EventType.NONE;

        // 現在時刻情報を取得。
        Calendar cal = Calendar.getInstance();
        // The pattern uses the device's default locale and time zone, and every date string in
        // this class passes through the same pattern, so text order of these strings follows time
        // order.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Current timestamp in the shared pattern, passed to getDexDeliveryList as the reference
        // time.
        String today = format.format(cal.getTimeInMillis());
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        Log.d(Log.Tag.OTHER, "DexServiceManager now Date=" + cal.getTime());
        Log.d(Log.Tag.OTHER, "DexServiceManager now yy=" + year + " mm=" + month + " dd=" + day);

        // 0:00:00の時刻を作る。
        Calendar calzero = Calendar.getInstance();
        // Only hour, minute and second are reset; leftover milliseconds don't matter because the
        // pattern has no millisecond field.
        calzero.set(Calendar.HOUR_OF_DAY, 0);
        calzero.set(Calendar.MINUTE, 0);
        calzero.set(Calendar.SECOND, 0);
        // Birthday and anniversary candidates use this midnight time as their published time, so a
        // delivery published later today sorts ahead of them and one published on an earlier day
        // sorts behind them.
        String todayZeroClock = format.format(calzero.getTimeInMillis());


        List<DexEvent> eventList = new ArrayList<>();

        // 生年月日の通知を積むかどうか判定。
        HashMap<String, Object> map = getBirthDay();
        String birthDay = "";
        try {
            String dateTime = (String) map.get(KEY_MAP_DATETIME);
            if (!TextUtils.isEmpty(dateTime)) {
                // 一度Dateに変化することで有効な日付かどうかを判定する。
                Date d = format.parse(dateTime);
                // Parsing and reformatting normalizes the text; an unparsable value throws into
                // the catch and leaves birthDay empty, which determineAnniversary reports as no
                // match.
                birthDay = format.format(d.getTime());
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        Log.d(Log.Tag.OTHER, "DexServiceManager judge BirthDay! birthDay=" + birthDay);
        HashMap<String, Object> retMap = determineAnniversary(year, month, day, birthDay);
        if ((boolean)retMap.get(KEY_MAP_RESULT)) {
            // Category 100 with priority 1 is the birthday candidate; mId -1 keeps it out of the
            // processed-mark step at the end.
            DexEvent ev = new DexEvent();
            ev.mId = -1;
            ev.mPublished = todayZeroClock;
            ev.mCategory = 100;
            ev.mPriority = 1;
            eventList.add(ev);
        }

        // 記念日通知を積むかどうか判定。
        Log.d(Log.Tag.OTHER, "DexServiceManager judge Anniversary!");
        List<HashMap> purchaseDayList = getPurchaseDayList();
        // Only the first purchase day that matches today becomes a candidate, with category 101
        // and priority 2.
        for (HashMap mp : purchaseDayList) {
            String purchaseDay = "";
            try {
                String dateTime = (String) mp.get(KEY_MAP_DATETIME);
                if (!TextUtils.isEmpty(dateTime)) {
                    // 一度Dateに変化することで有効な日付かどうかを判定する。
                    Date d = format.parse(dateTime);
                    purchaseDay = format.format(d.getTime());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(Log.Tag.OTHER, "DexServiceManager judge Anniversary map=" + mp + " purchaseDay=" + purchaseDay);
            HashMap<String, Object> retAnni = determineAnniversary(year, month, day, purchaseDay);
            if ((boolean)retAnni.get(KEY_MAP_RESULT)) {
                DexEvent ev = new DexEvent();
                ev.mId = -1;
                ev.mPublished = todayZeroClock;
                ev.mCategory = 101;
                ev.mPriority = 2;
                eventList.add(ev);

                break;
            }
        }

        Date publishedDateUsed = null;
        // The loop depends on the order of this list: it keeps records until the first one whose
        // published time differs from the first accepted record, and some processed records stop
        // it outright.
        List<DexDeliveryRecord> recList = mDBHelper.getDexDeliveryList(today);
        for (DexDeliveryRecord rec : recList) {
            String recWork = "DexServiceManager rec.mNoticeId=" + rec.mNoticeId + " mPublished=" + rec.mPublishedDateTime;
            recWork += " mUnpublished=" + rec.mUnpublishedDateTime + " mProcessed=" + rec.mProcessedDateTime;
            recWork += " mCat=" + rec.mCategory + " mDeliverySource=" + rec.mDeliverySource + " mStatus=" + rec.mStatusFlag;
            Log.d(Log.Tag.OTHER, recWork);

            // A status above zero means the record was already processed. It stays a candidate
            // only if it was processed today, so a second call on the same day can choose it
            // again; a missing processed time or one on another day ends the whole loop through
            // break, not just this record.
            if (rec.mStatusFlag > 0) {
                // 処理済みデータの場合Processデータが本日と同じ日付かどうか判定する。
                // 処理日時が無い、または異なる日付の場合は判定を終了する。
                try {
                    if (TextUtils.isEmpty(rec.mProcessedDateTime)) {
                        break;
                    }
                    Date date = format.parse(rec.mProcessedDateTime);
                    // calzero is reused to split the record's processed date; todayZeroClock was
                    // formatted earlier, so the birthday and anniversary candidates keep their
                    // midnight time.
                    calzero.setTime(date);
                    int yearRec = calzero.get(Calendar.YEAR);
                    int monthRec = calzero.get(Calendar.MONTH);
                    int dayRec = calzero.get(Calendar.DAY_OF_MONTH);
                    if (year != yearRec || month != monthRec || day != dayRec) {
                        break;
                    }
                } catch(Exception e) {
                    // A parse failure is only printed; the record then falls through and is still
                    // considered as a candidate.
                    e.printStackTrace();
                }
            }

            DexEvent ev = new DexEvent();
            ev.mId = rec.mId;
            ev.mPublished = rec.mPublishedDateTime;
            ev.mCategory = rec.mCategory;
            ev.mPriority = -1;
            // Category to priority: 5 gives 3, 3 gives 4, 1 gives 5, 2 gives 6 and 4 gives 7, all
            // after the birthday (1) and the anniversary (2); any other category skips the record.
            switch(ev.mCategory) {
            case 1:
                ev.mPriority = 5;
                break;

            case 2:
                ev.mPriority = 6;
                break;

            case 3:
                ev.mPriority = 4;
                break;

            case 4:
                ev.mPriority = 7;
                break;

            case 5:
                ev.mPriority = 3;
                break;

            default:
                continue;
            }

            if (ev.mPriority <= 0) {
                continue;
            }

            // 最新のpublishedDateと一致するイベントのみを処理する。
            try {
                // The first record to reach here fixes the reference published time, and every
                // later record must parse to exactly the same instant or the loop stops.
                if (publishedDateUsed == null) {
                    Date date = format.parse(ev.mPublished);
                    publishedDateUsed = date;
                }
                Date publishedDate = format.parse(ev.mPublished);
                Log.d(Log.Tag.OTHER, "DexServiceMaanger lastPublishedDate=" + publishedDateUsed);
                Log.d(Log.Tag.OTHER, "DexServiceManager publishedDate=" + publishedDate);
                // Example: for records published at 10:00:00, 10:00:00 and 09:00:00 in that order,
                // the first two are added and the third ends the loop.
                if (publishedDateUsed.compareTo(publishedDate) != 0) {
                    break;
                }
                eventList.add(ev);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        if (eventList.size() > 0) {
            // published(降順), priority(昇順)でソート
            eventList.sort(Comparator.comparing(DexEvent::getPublished).reversed().thenComparing(DexEvent::getPriority));

            for (DexEvent ev : eventList) {
                String recWork = "DexServiceManager DexEvent mId=" + ev.mId + " mPublished=" + ev.mPublished;
                recWork += " mCategory=" + ev.mCategory + " mPriority=" + ev.mPriority;
                Log.d(Log.Tag.OTHER, recWork);
            }

            // Only the first candidate after sorting decides the type; the rest are only logged.
            DexEvent targetEvent = eventList.get(0);

            switch(targetEvent.mCategory) {
            case 100:
                eventType = EventType.BIRTHDAY;
                break;

            case 101:
                eventType = EventType.PURCHASE_ANNIVERSARY;
                break;

            case 1:
                eventType = EventType.TOUR;
                break;

            case 2:
                eventType = EventType.DISCOVER;
                break;

            case 3:
                eventType = EventType.EVENT_INFO;
                break;

            case 4:
                eventType = EventType.NEW_PRODUCT;
                break;

            case 5:
                eventType = EventType.SUSTAINABLE;
                break;
            }

            if (eventType != EventType.NONE) {
                // Birthday and anniversary candidates carry -1, so only delivery records are
                // marked; status 1 with the current time is what the status check above reads on
                // the next call.
                if (targetEvent.mId > 0) {
                    // 実行ステータスをDBに記録する。
                    String strDate = format.format(cal.getTimeInMillis());
                    mDBHelper.updateDexDelivery(targetEvent.mId, 1, strDate);
                }
            }
        }

        return eventType;
    }

    /**
     * 誕生日、または購入記念日かどうかを判定するメソッド。
     *
     * @param year noticeDateTime を判定する、今日の年、西暦。
     * @param month noticeDateTime を判定する、今日の月。
     * @param day noticeDateTime を判定する、今日の日。
     * @param noticeDateTime "yyyy-MM-dd HH:mm:ss"形式の年、月、日がセットされている文字列。
     * @return 本日が誕生日（または記念日）の場合はtrue。
     */
    @Deprecated
    private boolean isAnniversary(int year, int month, int day, String noticeDateTime) {
        // Compares month and day only, with no year condition, so a date in the current year also
        // counts; determineAnniversary differs by skipping that case and by reporting the years
        // elapsed.
        if (TextUtils.isEmpty(noticeDateTime)) {
            return false;
        }

        boolean bRet = false;

        try {
            Calendar cal = Calendar.getInstance();
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d;
            d = format.parse(noticeDateTime);
            Log.d(Log.Tag.OTHER, "DexServiceManager anniversary=" + d);
            cal.setTime(d);

            int yearAnni = cal.get(Calendar.YEAR);
            int monthAnni = cal.get(Calendar.MONTH);
            int dayAnni = cal.get(Calendar.DAY_OF_MONTH);
            Log.d(Log.Tag.OTHER, "DexServiceManager anniversary yy=" + yearAnni + " mm=" + monthAnni + " dd=" + dayAnni);
            if ((month == monthAnni) && (day == dayAnni)) {
                bRet = true;
            } else if (!isLeapYear(year) && ((monthAnni == Calendar.FEBRUARY && dayAnni == 29)) && (month == Calendar.MARCH && day == 1)) {
                bRet = true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        Log.d(Log.Tag.OTHER, "DexServiceManager isAnniversary=" + bRet);
        return bRet;
    }

    private HashMap<String, Object> determineAnniversary(int year, int month, int day, String noticeDateTime) {
        // Result defaults to false and UseYear to 0; these defaults come back for an empty or
        // unparsable date and for a date in the current year.
        HashMap<String, Object> retMap =  new HashMap<>();
        retMap.put(KEY_MAP_RESULT, false);
        retMap.put("UseYear", 0);

        if (TextUtils.isEmpty(noticeDateTime)) {
            return retMap;
        }

        try {
            Calendar cal = Calendar.getInstance();
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d;
            d = format.parse(noticeDateTime);
            Log.d(Log.Tag.OTHER, "DexServiceManager determineAnniversary anniversary=" + d);
            cal.setTime(d);

            int yearAnni = cal.get(Calendar.YEAR);
            int monthAnni = cal.get(Calendar.MONTH);
            int dayAnni = cal.get(Calendar.DAY_OF_MONTH);

            // Years elapsed since the stored date. Example: a stored year Y, with today three
            // years later on the same month and day, gives Result true and UseYear 3.
            int yearUsed = year - yearAnni;
            Log.d(Log.Tag.OTHER, "DexServiceManager determinaAnniversary anniversary yy=" + yearAnni + " mm=" + monthAnni + " dd=" + dayAnni);
            // Dates in the current year are skipped, so a purchase or birthday entered with this
            // year's date does not count as an anniversary.
            if (year != yearAnni) {
                if ((month == monthAnni) && (day == dayAnni)) {
                    retMap.put(KEY_MAP_RESULT, true);
                    retMap.put("UseYear", yearUsed);
                } else if (!isLeapYear(year) && ((monthAnni == Calendar.FEBRUARY && dayAnni == 29)) && (month == Calendar.MARCH && day == 1)) {
                    retMap.put(KEY_MAP_RESULT, true);
                    retMap.put("UseYear", yearUsed);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        Log.d(Log.Tag.OTHER, "DexServiceManager determineAnniversary retValue[Result]=" + retMap.get(KEY_MAP_RESULT) + " retValue[UseYear]=" + retMap.get("UseYear"));
        return retMap;
    }

    private static byte[] readBitmapFromEventType(Context ctx, EventType eventType) {
        // Reads the asset named by the type; NONE has a null name, which yields an empty array
        // from readBitmap.
        String fileName = eventType.getFileName();
        Log.d(Log.Tag.OTHER, "DexServiceManager readBitmapFromEventType fileName=" + fileName);
        return readBitmap(ctx, fileName);
    }

    private static byte[] readBitmap(Context ctx, String fileName) {
        // Returns the whole asset under deximage whose listed name matches fileName ignoring case,
        // or an empty array when nothing matches, the file is empty or any step throws.
        byte[] retData = new byte[0];

        InputStream is = null;
        DataInputStream dis = null;
        try {
            Log.d(Log.Tag.OTHER, "DexServiceManager fileName=" + fileName);
            final String dirName = "deximage";
            String[] list = ctx.getAssets().list(dirName);
            Log.d(Log.Tag.OTHER, "DexServiceManager getAssets.list.length=" + list.length + " list=" + list);
            for (String dirFileName : list) {
                Log.d(Log.Tag.OTHER, "DexServiceManager dirFileName=" + dirFileName);
                // The match ignores case, but the open below uses fileName exactly as given.
                if (fileName.toUpperCase().equals(dirFileName.toUpperCase())) {
                    is = ctx.getAssets().open(dirName + "/" + fileName);
                    break;
                }
            }

            if (is != null) {
                // The asset is read to its end: available() and a single read may give less.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = is.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                int fileSize = out.size();
                Log.d(Log.Tag.OTHER, "DexServiceManager fileSize=" + fileSize);
                if (fileSize > 0) {
                    retData = out.toByteArray();
                }
            }

        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the asset stream whatever happened above; failures while closing are only
            // printed.
            try {
                if (is != null) {
                    is.close();
                }
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return retData;
    }

    /**
     * Gregorian rule: a year divisible by 4 is a leap year, except a century year, which must also
     * be divisible by 400.
     */
    private static boolean isLeapYear(int year) {
        return (year % 4 == 0) && ((year % 100 != 0) || (year % 400 == 0));
    }

    /**
     * Packs an uncompressed 1-bit BMP into column bytes. Each output byte holds up to 8 vertically
     * stacked pixels of one column, the upper pixel in the higher bit, and the output is rows of
     * width bytes, top of the picture first. A set bit means a white pixel whichever palette order
     * the file uses; files that fail the checks below give an empty array.
     */
    private static byte[] convertBitmap(byte[] src) {

        // Pixel data is taken to start at offset 62: the 54-byte header plus two 4-byte palette
        // entries, which the palette reads at byte offsets 54 and 58 also assume.
        if( src.length <= 62 )return new byte[0];

        ByteBuffer bb = ByteBuffer.wrap(src).order(ByteOrder.LITTLE_ENDIAN);
        int width = bb.getInt(18);          // [18-21] width : 幅
        int height = bb.getInt(22);         // [22-25] height : 高さ
        // BMP rows are padded to a multiple of 4 bytes; for example, width 17 gives ((17+31)/32)*4
        // = 4 bytes per row.
        int linePitch = ((width+31)/32)*4;  // １ラインバイト数
        // One byte per column for each group of up to 8 rows; for example, width 17 and height 15
        // give (15/8+1)*17 = 34 bytes.
        byte dst[] = new byte[((height/8)+1)*width];    // 表示用エリア確保 tempArea : 表示用ワーク

        boolean errflag = false;
        // 画像変換可否をチェックする。
        if ((bb.getShort(26) != 1) ||           // [26-27] planes : 1固定
            (bb.getShort(28) != 1)) {             // [28-29] bitCount : 1固定
            errflag = true;
        }

        int invData = 0;  // 1の場合はデータを反転する
        // getInt reads little-endian, so 0x00FFFFFF is the entry with blue, green and red all at
        // 255, which is white, and 0 is black.
        if (bb.getInt(54) == 0x00FFFFFF) {        // [54-57] color0
            if (bb.getInt(58) == 0x00000000) {    // [58-61] color1
                invData = 1;    // color0 = 白 -> invert data
            } else {
                errflag = true;    // color0 and color1 are not supported.(白黒のみサポート)
            }
        } else if (bb.getInt(54) == 0x00000000) { // [54-57] color0
            if (bb.getInt(58) != 0x00FFFFFF) {    // [58-61] color1
                errflag = true;    // color0 and color1 are not supported.(白黒のみサポート)
            }
        } else {
            errflag = true;    // color0 and color1 are not supported.(白黒のみサポート)
        }

        // 画像サイズチェック
        int datasize = linePitch*height+62;   // bitmap data size
        if( src.length < datasize ){
            errflag = true;                       // bitmap data size error
        }

        if( errflag )return new byte[0];         // 画像変換エラー

        int seq = 0;

        // 8nラインを抜き出してdst[]に送る。
        // 残り数ラインを抜き出してdst[]に送る。
        // ※上下逆さまで格納されているので格納順に注意

        // 先頭位置[62]の数ラインを抜き出す。
        if( (height > 7) && ((height-7)%8)!=0 ) { // 端数ラインを処理する。
            // BMP stores rows bottom-up, so these are the topmost rows of the picture. Example:
            // height 20 gives (20-7)%8 = 5 rows, file rows 15 to 19, which fill the low 5 bits of
            // output row 0, and seq becomes 1 to push the later rows down.
            int nlines = (height-7)%8;              // 先頭側処理ライン数
            int start= 62 + (height-nlines)*linePitch; // 処理開始位置
            byte dst1[] = convertBitmapSub(src, start, 0, nlines, width, invData);
            System.arraycopy(dst1, 0, dst, 0, width);
            seq = 1;
        }
        // 数ライン抜けた先の８ラインを抜き出す。
        for(int i=0; i<(height-7)/8; i++){
            // Band i=0 is the highest full band. For height 15, (15-7)/8 is 1, and i=0 gives an
            // offset of 62 + 7*linePitch.
            int start= 62 + (((((height-7)/8)-1)-i)*8+7)*linePitch; // 処理開始位置
            // Each full band reads 8 rows with no shift and fills all 8 bits; for height 20 the
            // single band covers file rows 7 to 14 and lands in output row 1.
            byte dst1[] = convertBitmapSub(src, start, 0, 8, width, invData);
            System.arraycopy(dst1, 0, dst, (seq+i)*width, width);
        }
        // 最後の7ラインを抜き出す。
        byte dst1[] = convertBitmapSub(src, 62, 1, Math.min(height,7), width, invData);
        // The bottom 7 rows always come last and are shifted up by one bit, so bit 0 stays clear;
        // heights below 7 read only height rows. Example: height 15 puts this group in output row
        // 1, after its one full band in row 0.
        System.arraycopy(dst1, 0, dst, (seq+(height-7)/8)*width, width);

        return dst;
    }

    //================================================================
    // データ変換サブ
    //================================================================
    private static byte[] convertBitmapSub(byte[] src, int start, int skippix, int lines, int widthpix, int invData){

        // Recomputes the padded row length from the width, matching convertBitmap.
        int linePitch = ((widthpix+31)/32)*4;  // １ラインバイト数

        byte dst1[] = new byte[widthpix];
        // Walks from the last requested row down to start, which is from the top of the picture
        // downward because the file is bottom-up; each row shifts every output byte left one
        // place, so the first row read ends in the highest used bit.
        for(int l=0,pt=start+(lines-1)*linePitch; l<lines; l++,pt-=linePitch){  // lineは変換ライン数
            int bitmapCol = -1;             // 8ピクセル毎に参照バイトを進める
            for(int i=0; i<widthpix; i++){   // iは1ラインを取り出す
                if( i % 8 == 0 ) bitmapCol++;
                dst1[i] = (byte)((int)dst1[i] <<1);                                // 空け場所を作る
                // A 0 bit in the file inserts invData and a 1 bit inserts 1-invData, so with
                // either palette order a white pixel gives 1.
                dst1[i] = (byte)((int)dst1[i] | (((((int)src[pt+bitmapCol] & 0x80) == 0))? invData:1-invData));    // 取り出し挿入
                // Shifting the source byte left after each pixel brings the next pixel to 0x80;
                // this changes src in place, so the same array can't be converted a second time.
                src[pt+bitmapCol] = (byte)((int)src[pt+bitmapCol] <<1);             // 元データは左にずらす
            }
        }
        for(int i = 0; i < widthpix; i++) {
            // Only the bottom group uses skippix 1, which moves its 7 rows into bits 7 to 1.
            dst1[i] = (byte)((int)dst1[i] << skippix);
        }

        return dst1;
    }

    /**
     * Merges a JSON array of notices into the delivery table and returns under Result how many
     * were inserted or updated. It is synchronized on the instance, like setSMCNoticeData, so the
     * lookup followed by insert or update for one notice can't interleave with another call.
     */
    private synchronized HashMap<String, Object> setAEMNoticeData(HashMap<String, Object> map) {
        int saveRecords = 0;
        if (map != null) {
            String jsonText = (String) map.get(KEY_MAP_AEM_NOTICE);
            if (jsonText != null) {
                try {
                    JSONArray jsonArray = new JSONArray(jsonText);
                    int len = jsonArray.length();

                    final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    // 現在日時と30日前の日時を渡し、不要なデータをDBから削除する。
                    Calendar calnow = Calendar.getInstance();
                    String dateFrom = format.format(calnow.getTimeInMillis());
                    // dateFrom is now and dateTo is 30 days earlier; both go to
                    // deleteDexDeliveryIfNeed before any notice is written, and dateFrom is also
                    // stored with each record.
                    calnow.add(Calendar.DATE, -30);
                    String dateTo = format.format(calnow.getTimeInMillis());
                    mDBHelper.deleteDexDeliveryIfNeed(dateFrom, dateTo);

                    for (int i = 0; i < len; i++ ) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // These reads sit outside the inner try, so a missing NoticeId, Title or
                        // Category, or a non-numeric Category, throws to the outer catch and
                        // abandons the rest of the array; the count reached so far is still
                        // returned.
                        String noticeId = jsonObject.getString(KEY_MAP_AEM_NOTICE_Id);
                        String title = jsonObject.getString(KEY_MAP_AEM_TITLE);
                        // Category
                        int category = jsonObject.getInt(KEY_MAP_AEM_CATEGORY);
                        int dstCategory = -1;
                        // Only categories 1 to 5 pass, unchanged; any other number skips the
                        // notice.
                        switch(category) {
                        case 1:
                            dstCategory = 1;
                            break;

                        case 2:
                            dstCategory = 2;
                            break;

                        case 3:
                            dstCategory = 3;
                            break;

                        case 4:
                            dstCategory = 4;
                            break;

                        case 5:
                            dstCategory = 5;
                            break;
                        }
                        if (dstCategory < 0) {
                            // 無効なカテゴリの場合とばす。
                            continue;
                        }

                        // Published, Unpublished
                        String published = jsonObject.getString(KEY_MAP_AEM_PUBLISHED);
                        // Unpublished must be present as a key, because getString throws when it
                        // is missing, but it may be an empty string.
                        String unpublished = jsonObject.getString(KEY_MAP_AEM_UNPUBLISHED);
                        Log.d(Log.Tag.OTHER, "DexServiceManager setAEMNoticeData published=" + published + " unpublished=" + unpublished);

                        try {
                            // Unpublishedが無い場合はPublishedから30日後のUnpublishedを作り出す。
                            Date useDate = format.parse(published);
                            // Parsing and reformatting normalizes the published time; an
                            // unparsable value throws into the inner catch and skips only this
                            // notice.
                            String publishedUsed = format.format(useDate.getTime());

                            String unpublishedUsed;
                            if (!TextUtils.isEmpty(unpublished)) {
                                Date d = format.parse(unpublished);
                                unpublishedUsed = format.format(d.getTime());
                            } else {
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(useDate);
                                // Example: a notice published at 10:00:00 on some day gets an
                                // unpublished time of 10:00:00 thirty calendar days later.
                                cal.add(Calendar.DATE, 30);
                                unpublishedUsed = format.format(cal.getTime());
                            }

                            Log.d(Log.Tag.OTHER, "DexServiceManager setAEMNoticeData noticeId=" + noticeId+ " dstCategory=" + dstCategory + " published=" + publishedUsed + " unpublished=" + unpublishedUsed);

                            // A record with the same notice ID is updated in place rather than
                            // duplicated.
                            DexDeliveryRecord rec = mDBHelper.getDexDelivery(noticeId);
                            Log.d(Log.Tag.OTHER, "DexServiceManager setAEMNoticeData getDexDelivery noticeId=" + noticeId + " rec=" + rec);
                            if (rec == null) {
                                // AEM notices pass 0 where setSMCNoticeData passes 1 in the same
                                // argument position, and they carry the title; an ID of zero or
                                // less counts as a failed insert and is not counted.
                                long newID = mDBHelper.insertDexDelivery(noticeId, dateFrom, null, publishedUsed, unpublishedUsed,
                                        dstCategory, 0, 0,
                                        title, null, null);
                                Log.d(Log.Tag.OTHER, "DexServiceManager setAEMNoticeData insert ret=" + newID);
                                if (newID <= 0) {
                                    continue;
                                }
                            } else {
                                Log.d(Log.Tag.OTHER, "DexServiceManager setAEMNoticeData getDexDelivery rec.mId=" + rec.mId + " mNotice=" + rec.mNoticeId + " mCategory=" + rec.mCategory + " mTitle=" + rec.mTitle);
                                // A nonzero status means judgeEventType has already marked the
                                // record as processed; such notices are left untouched and not
                                // counted.
                                if (rec.mStatusFlag != 0) {
                                    // 通知済みの場合は処理しない。
                                    continue;
                                }

                                long update = mDBHelper.updateDexDelivery(rec.mId, dateFrom, publishedUsed, unpublishedUsed,
                                        dstCategory, 0, title);
                                Log.d(Log.Tag.OTHER, "DexServiceManager setAEMNoticeDate update! mNoticeId=" + rec.mNoticeId+ " ret=" + update);

                                // 更新がエラーの場合は読み込み失敗とする。
                                if (update <= 0) {
                                    continue;
                                }
                            }

                            saveRecords++;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    Log.e(Log.Tag.OTHER,e.toString());
                }
            }
        }

        HashMap<String, Object> hashMap = new HashMap<>();
        // Result holds the number of saved notices; it is 0 when the map or its AEMNotice string
        // is missing or the JSON can't be parsed.
        hashMap.put(KEY_MAP_RESULT, saveRecords);
        return hashMap;
    }

    /**
     * Stores one notice from a flat map and returns 1 when a row was inserted or updated, or 0
     * otherwise, including for an unknown category, an empty notice ID, an already processed
     * record or any exception.
     */
    public synchronized int setSMCNoticeData(HashMap<String, Object> map) {
        int ret = 0;
        if (map != null) {
            try {
                final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                // デリバリテーブル更新用の日付を作り出す。
                Calendar calnow = Calendar.getInstance();
                String dateFrom = format.format(calnow.getTimeInMillis());

                int dstCategory = -1;
                String noticeId = (String) map.get(KEY_MAP_SMC_NOTICE_Id);
                String category = (String) map.get(KEY_MAP_SMC_CATEGORY);
                // Labels map to the same numbers 1 to 5 that the AEM path accepts and that
                // judgeEventType turns into display types; a null Category makes the string switch
                // throw a NullPointerException, which the outer catch turns into 0.
                switch(category) {
                case "DIGITAL-TOUR":
                    dstCategory = 1;
                    break;

                case "DISCOVER":
                    dstCategory = 2;
                    break;

                case "EVENT":
                    dstCategory = 3;
                    break;

                case "PRODUCT":
                    dstCategory = 4;
                    break;

                case "SUSTAINABLE":
                    dstCategory = 5;
                    break;
                }
                if (dstCategory < 0) {
                    // 無効なカテゴリの場合とばす。
                    return 0;
                }
                // Checked after the category, so either failure returns 0 before any parsing or
                // database access.
                if (TextUtils.isEmpty(noticeId)) {
                    return 0;
                }

                // Published, Unpublished
                String published = (String) map.get(KEY_MAP_SMC_PUBLISHED);
                String unpublished = (String) map.get(KEY_MAP_SMC_UNPUBLISHED);
                Log.d(Log.Tag.OTHER, "DexServiceManager setSMCNoticeData published=" + published + " unpublished=" + unpublished);

                try {
                    // Unpublishedが無い場合はPublishedから30日後のUnpublishedを作り出す。
                    Date useDate = format.parse(published);
                    // A missing or unparsable Published fails before this line and returns 0
                    // through the inner catch.
                    String publishedUsed = format.format(useDate.getTime());

                    String unpublishedUsed;
                    if (!TextUtils.isEmpty(unpublished)) {
                        Date d = format.parse(unpublished);
                        unpublishedUsed = format.format(d.getTime());
                    } else {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(useDate);
                        cal.add(Calendar.DATE, 30);
                        unpublishedUsed = format.format(cal.getTime());
                    }

                    Log.d(Log.Tag.OTHER, "DexServiceManager setSMCNoticeData noticeId=" + noticeId+ " dstCategory=" + dstCategory + " published=" + publishedUsed + " unpublished=" + unpublishedUsed);

                    DexDeliveryRecord rec = mDBHelper.getDexDelivery(noticeId);
                    Log.d(Log.Tag.OTHER, "DexServiceManager setSMCNoticeData getDexDelivery noticeId=" + noticeId + " rec=" + rec);
                    // New notices get an empty title and 1 in the argument position where
                    // setAEMNoticeData passes 0.
                    if (rec == null) {
                        // 新規に登録する場合
                        long newID = mDBHelper.insertDexDelivery(noticeId, dateFrom, null, publishedUsed, unpublishedUsed,
                                dstCategory, 1, 0,
                                "", null, null);
                        Log.d(Log.Tag.OTHER, "DexServiceManager setSMCNoticeData insert ret=" + newID);
                        if (newID <= 0) {
                            return 0;
                        }
                    } else {
                        // DBに登録済みの場合、statusを確認する。
                        Log.d(Log.Tag.OTHER, "DexServiceManager setSMCNoticeData getDexDelivery rec.mId=" + rec.mId + " mNotice=" + rec.mNoticeId + " mCategory=" + rec.mCategory + " mTitle=" + rec.mTitle);
                        // Same rule as the AEM path: records already marked by judgeEventType are
                        // not rewritten.
                        if (rec.mStatusFlag != 0) {
                            // 通知済みの場合は処理しない。
                            return 0;
                        }

                        // The update passes an empty title and 1 in the position where the AEM
                        // update passes 0.
                        long update = mDBHelper.updateDexDelivery(rec.mId, dateFrom, publishedUsed, unpublishedUsed,
                                dstCategory, 1, "");
                        Log.d(Log.Tag.OTHER, "DexServiceManager setSMCNoticeDate update! mNoticeId=" + rec.mNoticeId+ " ret=" + update);

                        // 更新がエラーの場合は読み込み失敗とする。
                        if (update <= 0) {
                            return 0;
                        }
                    }

                    // Set only after the insert or update reported a positive result.
                    ret = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                Log.e(Log.Tag.OTHER,e.toString());
            }
        }

        return ret;
    }
}
