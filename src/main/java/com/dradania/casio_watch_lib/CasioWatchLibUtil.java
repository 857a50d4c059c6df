package com.dradania.casio_watch_lib;

import android.content.Context;
import android.net.Uri;

import com.dradania.casiolib.util.CasioLibUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Static helpers that turn values into the forms sent over the method channel and back.
 */
public class CasioWatchLibUtil {

    private CasioWatchLibUtil() {}

    /**
     * The instant as UTC, "yyyy-MM-dd HH:mm:ss.SSSZ" with a literal Z. Null gives null.
     */
    public static String getStringForInvoke(Calendar calendar) {
        return format(calendar, "yyyy-MM-dd HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"));
    }

    /**
     * The wall-clock time in the calendar's own zone, "yyyy-MM-dd HH:mm:ss.SSS" with no zone.
     * Null gives null.
     */
    public static String getStringForInvokeInLocal(Calendar calendar) {
        return calendar == null ? null : format(calendar, "yyyy-MM-dd HH:mm:ss.SSS", calendar.getTimeZone());
    }

    /**
     * ISO 8601 with the calendar zone's offset, such as "2024-05-01T09:30:00.000+09:00".
     */
    public static String getIso8601StringForInvoke(Calendar calendar) {
        return calendar == null ? null : format(calendar, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", calendar.getTimeZone());
    }

    /**
     * Reads an ISO 8601 date-time. With an offset or "Z" the instant is kept in that offset's
     * zone; without one it is taken as local time of the device. Null or unreadable text gives null.
     */
    public static Calendar getCalendarFromIso8601String(String text) {
        if (text == null) {
            return null;
        }
        long millis;
        TimeZone zone;
        try {
            OffsetDateTime dateTime = OffsetDateTime.parse(text);
            millis = dateTime.toInstant().toEpochMilli();
            zone = TimeZone.getTimeZone(dateTime.getOffset());
        } catch (DateTimeParseException e) {
            try {
                millis = LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                zone = TimeZone.getDefault();
            } catch (DateTimeParseException e2) {
                return null;
            }
        }
        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    private static String format(Calendar calendar, String pattern, TimeZone zone) {
        if (calendar == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(zone);
        return format.format(calendar.getTime());
    }

    /**
     * A map of channel values (maps, lists, arrays such as byte[], strings, numbers, booleans)
     * as JSON text. Null gives null.
     */
    public static String mapToJsonString(Map map) {
        return map == null ? null : new JSONObject(map).toString();
    }

    /**
     * The inverse of mapToJsonString: objects become HashMaps and arrays ArrayLists. Null or
     * text that is not a JSON object gives null.
     */
    public static HashMap jsonStringToMap(String json) {
        if (json == null) {
            return null;
        }
        try {
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    private static HashMap toMap(JSONObject object) throws JSONException {
        HashMap map = new HashMap();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toValue(object.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List list = new ArrayList();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Gives the sound reference in the form the sound players read: a preset sound's file name
     * stays as it is, a URI stays as it is, and a file path becomes a file URI. A missing file,
     * an empty string or null gives null.
     */
    public static String convertUri(Context context, String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        if (CasioLibUtil.isUri(url)) {
            return Uri.parse(url).getScheme() != null ? url : null;
        }
        if (url.startsWith("/")) {
            File file = new File(url);
            return file.exists() ? Uri.fromFile(file).toString() : null;
        }
        return url;
    }
}
