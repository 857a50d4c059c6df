/*
 * Keeps the latest byte values per watch in a sorted map with string keys. Direct keys look like
 * "SERVICE/CHARACTERISTIC", feature keys use the feature's cache key or its name, and numbered
 * keys add "#n". Every put stores a copy of the raw value. Writes to the all-features
 * characteristic, and each entry of a multiple write, are split by their leading feature ID into
 * those feature keys. Getters return copies. getData and replaceData turn the whole map into one
 * byte array and back. Display values can also be forwarded to a second cache set by
 * setDisplayCache.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * ウォッチの値の控え。(サービス, キャラクタリスティック) ごとに最後に読んだ・書いた・通知された値を持つ。
 * CASIO_ALL_FEATURES を通った値(CASIO_MULTIPLE_ALL_FEATURES のまとめ書きは機能ごと)は、その機能のキー(RemoteCasioWatchFeaturesService の表)でも持ち、
 * 番号付きの機能は番号ごとにも持つ。DB には {@link #getData()} の形で保存する。
 */
public class RemoteValueCache {
    /** The values shown for a watch after it is gone: version information, module ID, QX code. */
    private static final List<GattUuid> DISPLAY_VALUES = Arrays.asList(GattUuid.CASIO_VERSION_INFORMATION,
            GattUuid.CASIO_MODULE_ID, GattUuid.CASIO_QX_CODE);
    /**
     * A TreeMap keeps the keys sorted, so getData writes the same bytes for the same contents.
     */
    private final Map<String, byte[]> mValues = new TreeMap<>();
    /** A watch's display cache, which takes the display values put here (WatchInfo). */
    private RemoteValueCache mDisplayCache;

    public RemoteValueCache() {
    }

    /** @param aData {@link #getData()} の値。null や壊れた値は空の控えになる */
    public RemoteValueCache(byte[] aData) {
        replaceData(aData);
    }

    /**
     * For example, it gives "CASIO_WATCH_FEATURES_SERVICE/CASIO_MODULE_ID".
     */
    private static String key(GattUuid aService, String aCharacteristic) {
        return aService.name() + "/" + aCharacteristic;
    }

    private static String key(GattUuid aService, String aCharacteristic, byte aNo) {
        // Masking with 0xFF makes a byte of -1 give "#255" rather than "#-1".
        return key(aService, aCharacteristic) + "#" + (aNo & 0xFF);
    }

    private static String featureKey(RemoteCasioWatchFeaturesService.Feature aFeature) {
        // A feature with a cache key is stored under that GattUuid's name. It therefore shares its
        // entry with get(CASIO_WATCH_FEATURES_SERVICE, that characteristic), which is how
        // DISPLAY_VALUES can be read back directly.
        return (aFeature.mCacheKey != null) ? aFeature.mCacheKey.name() : aFeature.name();
    }

    public synchronized void clear() {
        mValues.clear();
    }

    public synchronized byte[] get(GattUuid aService, GattUuid aCharacteristic) {
        // Returns a copy, or null when nothing was stored under this pair.
        return copy(mValues.get(key(aService, aCharacteristic.name())));
    }

    public synchronized void put(GattUuid aService, GattUuid aCharacteristic, byte[] aValue) {
        // Null arguments are ignored silently. Because of this, forwarding a missing value leaves
        // the target unchanged.
        if (aService == null || aCharacteristic == null || aValue == null) {
            return;
        }
        // A copy is stored, so later changes to the caller's array do not reach the cache.
        mValues.put(key(aService, aCharacteristic.name()), copy(aValue));
        if (aService == GattUuid.CASIO_WATCH_FEATURES_SERVICE && aCharacteristic == GattUuid.CASIO_ALL_FEATURES && aValue.length > 0) {
            // The first byte is the feature ID and the rest is the value, so [id, a, b] stores [a,
            // b] for that feature. An empty value is kept only under the raw key.
            putFeature(aService, aValue[0], Arrays.copyOfRange(aValue, 1, aValue.length));
        } else if (aService == GattUuid.CASIO_WATCH_FEATURES_SERVICE && aCharacteristic == GattUuid.CASIO_MULTIPLE_ALL_FEATURES
                && aValue.length >= 2 && aValue[0] == RemoteCasioMultipleAllFeaturesServer.OPERATION_WRITE) {
            // A multiple write [1, count, (ID, length, value...)...] holds each feature's value.
            int offset = 2;
            // Trace for [1, 2, idA, 2, x, y, idB, 1, z]: at offset 2, end is min(2+2+2, 9) = 6,
            // giving [x, y]. At offset 6, end is min(6+2+1, 9) = 9, giving [z]. The loop stops at
            // the stated count or when fewer than two bytes remain, and a length past the array
            // end is cut at the end.
            for (int i = 0; i < (aValue[1] & 0xFF) && offset + 1 < aValue.length; i++) {
                final int end = Math.min(offset + 2 + (aValue[offset + 1] & 0xFF), aValue.length);
                putFeature(aService, aValue[offset], Arrays.copyOfRange(aValue, offset + 2, end));
                offset = end;
            }
        }
    }

    private void putFeature(GattUuid aService, byte aId, byte[] aValue) {
        final RemoteCasioWatchFeaturesService.Feature feature = RemoteCasioWatchFeaturesService.Feature.fromId(aId);
        // IDs that Feature does not know are dropped without a log.
        if (feature == null) {
            return;
        }
        mValues.put(key(aService, featureKey(feature)), aValue);
        // Only features whose cache key is in DISPLAY_VALUES are forwarded. The forwarded put does
        // not use CASIO_ALL_FEATURES, so the display cache does not split the value again.
        if (mDisplayCache != null && DISPLAY_VALUES.contains(feature.mCacheKey)) {
            mDisplayCache.put(aService, feature.mCacheKey, aValue);
        }
        // Example: an indexed value [3, a, b] is stored under "#3" as [3, a, b]. For TIDE_DATA it
        // is stored under "#3" as [a, b].
        if (feature.mIndexed && aValue.length > 0) {
            // TIDE Data keeps its number apart from the value; the others keep it as the first byte.
            final byte[] indexed = (feature == RemoteCasioWatchFeaturesService.Feature.TIDE_DATA)
                    ? Arrays.copyOfRange(aValue, 1, aValue.length) : aValue;
            mValues.put(key(aService, featureKey(feature), aValue[0]), indexed);
        }
    }

    /** Copies the display values held here into aDisplayCache, which then takes those put here. */
    public synchronized void setDisplayCache(RemoteValueCache aDisplayCache) {
        mDisplayCache = aDisplayCache;
        for (GattUuid characteristic : DISPLAY_VALUES) {
            // Because put ignores null, a display value missing here leaves the display cache's
            // own entry in place.
            aDisplayCache.put(GattUuid.CASIO_WATCH_FEATURES_SERVICE, characteristic, get(GattUuid.CASIO_WATCH_FEATURES_SERVICE, characteristic));
        }
    }

    private synchronized byte[] getFeatureValue(RemoteCasioWatchFeaturesService.Feature aFeature, byte aNo) {
        // Returns a copy, or null when no value with this number was stored.
        return copy(mValues.get(key(GattUuid.CASIO_WATCH_FEATURES_SERVICE, featureKey(aFeature), aNo)));
    }

    public byte[] getCityNameValue(byte aWatchNo) {
        return getFeatureValue(RemoteCasioWatchFeaturesService.Feature.CITY_NAME, aWatchNo);
    }

    public byte[] getDstSettingValue(byte aWatchNo) {
        return getFeatureValue(RemoteCasioWatchFeaturesService.Feature.DST_SETTING, aWatchNo);
    }

    public byte[] getDstWatchStateValue(byte aNo) {
        return getFeatureValue(RemoteCasioWatchFeaturesService.Feature.DST_WATCH_STATE, aNo);
    }

    public byte[] getLocationAndRadioInformationValue(byte aWatchNo) {
        return getFeatureValue(RemoteCasioWatchFeaturesService.Feature.LOCATION_AND_RADIO_INFORMATION, aWatchNo);
    }

    /** @return 指定番号の TIDE Data(番号を含まない) */
    public byte[] getTideDataValue(byte aNo) {
        return getFeatureValue(RemoteCasioWatchFeaturesService.Feature.TIDE_DATA, aNo);
    }

    public byte[] getTimerNameValue(byte aNo) {
        return getFeatureValue(RemoteCasioWatchFeaturesService.Feature.TIMER_NAME, aNo);
    }

    public byte[] getReminderNameValue(byte aNo) {
        return getFeatureValue(RemoteCasioWatchFeaturesService.Feature.REMINDER_NAME, aNo);
    }

    public byte[] getSettingForReminderValue(byte aNo) {
        return getFeatureValue(RemoteCasioWatchFeaturesService.Feature.SETTING_FOR_REMINDER, aNo);
    }

    /** @return 保存用の値: 件数、続いて件ごとにキー(UTF)、長さ、値 */
    public synchronized byte[] getData() {
        // Format: a 4-byte count, then for each entry the key written by writeUTF, a 4-byte length
        // and the bytes. An empty cache gives only the count.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(mValues.size());
            for (Map.Entry<String, byte[]> entry : mValues.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeInt(entry.getValue().length);
                out.write(entry.getValue());
            }
        } catch (IOException e) {
            Log.w(Log.Tag.BLUETOOTH, "RemoteValueCache.getData() catch:", e);
        }
        return bytes.toByteArray();
    }

    public synchronized void replaceData(byte[] aData) {
        // The map is cleared first, so null, empty or broken input leaves the cache empty.
        mValues.clear();
        if (aData == null || aData.length == 0) {
            return;
        }
        // Entries are parsed into a separate map and merged only after all of them are read, so
        // truncated data adds nothing at all.
        final Map<String, byte[]> values = new TreeMap<>();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(aData))) {
            final int count = in.readInt();
            for (int i = 0; i < count; i++) {
                final String key = in.readUTF();
                // A negative length throws NegativeArraySizeException and data that is too short
                // throws EOFException. Both are caught below.
                final byte[] value = new byte[in.readInt()];
                in.readFully(value);
                values.put(key, value);
            }
            mValues.putAll(values);
        } catch (IOException | RuntimeException e) {
            Log.w(Log.Tag.BLUETOOTH, "RemoteValueCache.replaceData() invalid data. catch:", e);
        }
    }

    /**
     * Writes the same text to the debug log that it returns.
     */
    public synchronized String dump() {
        final StringBuilder builder = new StringBuilder("RemoteValueCache{");
        for (Map.Entry<String, byte[]> entry : mValues.entrySet()) {
            builder.append(entry.getKey()).append('=').append(CasioLibUtil.toHexString(entry.getValue())).append(", ");
        }
        final String text = builder.append('}').toString();
        Log.d(Log.Tag.BLUETOOTH, text);
        return text;
    }

    private static byte[] copy(byte[] aValue) {
        // Null-safe, so a missing entry stays null instead of throwing.
        return (aValue == null) ? null : Arrays.copyOf(aValue, aValue.length);
    }
}
