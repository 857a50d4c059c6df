/*
 * Gathers the BLE constants: the three CCC descriptor values, the GattUuid enum, and the
 * AlertLevel enum. GattUuid builds each UUID from a 16-bit Bluetooth SIG number padded into the
 * Bluetooth base UUID, or from a project number inside a fixed project base. Each enum turns raw
 * values back into constants by a linear scan that returns null when nothing matches.
 */
package com.dradania.casiolib.ble.common;

import java.util.UUID;

/**
 * BLE の定数
 */
public final class BleConstants {
    /** CCC ディスクリプタ: 通知を有効にする値 */
    public static final byte[] ENABLE_NOTIFICATION_VALUE = {0x01, 0x00};
    /** CCC ディスクリプタ: 指示(Indication)を有効にする値 */
    public static final byte[] ENABLE_INDICATION_VALUE = {0x02, 0x00};
    /** CCC ディスクリプタ: 通知も指示も無効にする値 */
    public static final byte[] DISABLE_NOTIFICATION_VALUE = {0x00, 0x00};
    /** CCC ディスクリプタの初期値(無効) */
    public static final byte[] DEFAULT_CCC_VALUE = DISABLE_NOTIFICATION_VALUE;

    /**
     * The tail of the Bluetooth base UUID, shared by all sig() values.
     */
    private static final String SIG_BASE = "-0000-1000-8000-00805f9b34fb";
    /** The project's own services and characteristics share this base; the first group varies. */
    private static final String OWN_BASE = "-7c3e-4b1a-9d52-6e0f8a41c2d7";

    private BleConstants() {
    }

    private static String sig(int aShortUuid) {
        // "%08x" zero-pads to eight lowercase hex digits, so sig(0x1802) gives "00001802" followed
        // by SIG_BASE.
        return String.format("%08x", aShortUuid) + SIG_BASE;
    }

    private static String own(int aNumber) {
        // own(0x0101) gives "5a1e0101" followed by OWN_BASE. Only numbers up to 0xFFFF keep the
        // first group at eight digits.
        return String.format("5a1e%04x", aNumber) + OWN_BASE;
    }

    /**
     * GATT のサービス、キャラクタリスティック、ディスクリプタの UUID。
     * 標準のものは Bluetooth SIG の割り当て番号、このプロジェクト独自のものは固有の基底 UUID。
     */
    public enum GattUuid {
        // Bluetooth SIG: services
        GAP_SERVICE(sig(0x1800)),
        IMMEDIATE_ALERT_SERVICE(sig(0x1802)),
        LINK_LOSS_SERVICE(sig(0x1803)),
        TX_POWER_SERVICE(sig(0x1804)),
        CURRENT_TIME_SERVICE(sig(0x1805)),
        DEVICE_INFORMATION_SERVICE(sig(0x180A)),
        PHONE_ALERT_STATUS_SERVICE(sig(0x180E)),
        ALERT_NOTIFICATION_SERVICE(sig(0x1811)),
        /** 16-bit UUID assigned to Nordic Semiconductor ASA (its DFU service) */
        NORDIC_SEMI_ASA(sig(0xFE59)),
        // Bluetooth SIG: characteristics and descriptors
        DEVICE_NAME(sig(0x2A00)),
        ALERT_LEVEL(sig(0x2A06)),
        TX_POWER_LEVEL(sig(0x2A07)),
        LOCAL_TIME_INFORMATION(sig(0x2A0F)),
        CURRENT_TIME(sig(0x2A2B)),
        RINGER_CONTROL_POINT(sig(0x2A40)),
        ALERT_NOTIFICATION_CONTROL_POINT(sig(0x2A44)),
        /**
         * The Client Characteristic Configuration descriptor that writeCccDescriptor looks up on a
         * characteristic.
         */
        CCC(sig(0x2902)),
        // own services
        KEY_COMMANDER_SERVICE(own(0x0001)),
        MORE_ALERT_NOTIFICATION_SERVICE(own(0x0002)),
        CASIO_ALERT_NOTIFICATION_SERVICE(own(0x0003)),
        CASIO_PHONE_ALERT_STATUS_SERVICE(own(0x0004)),
        CASIO_CURRENT_TIME_SERVICE(own(0x0005)),
        CASIO_IMMEDIATE_ALERT_SERVICE(own(0x0006)),
        CASIO_VIRTUAL_SERVER_SERVICE(own(0x0007)),
        CASIO_WATCH_FEATURES_SERVICE(own(0x0008)),
        // own characteristics: real characteristics of the watch features service
        CASIO_ALL_FEATURES(own(0x0101)),
        CASIO_READ_REQUEST_FOR_ALL_FEATURES(own(0x0102)),
        CASIO_MULTIPLE_ALL_FEATURES(own(0x0103)),
        CASIO_DATA_REQUEST_SP(own(0x0104)),
        CASIO_CONVOY(own(0x0105)),
        // own characteristics of the virtual server service
        CASIO_VIRTUAL_SERVER_FEATURES(own(0x0111)),
        CASIO_A_NOT_W_REQ_NOT(own(0x0112)),
        CASIO_A_NOT_COM_SET_NOT(own(0x0113)),
        // own characteristics reached through CASIO_ALL_FEATURES; their names key the value cache
        CASIO_SETTING_FOR_BLE(own(0x0201)),
        CASIO_SETTING_FOR_BASIC(own(0x0202)),
        CASIO_SETTING_FOR_ALM(own(0x0203)),
        CASIO_SETTING_FOR_TMR(own(0x0204)),
        CASIO_SETTING_FOR_PROGRAM_TMR(own(0x0205)),
        CASIO_SETTING_FOR_STW_TARGET_TIME(own(0x0206)),
        CASIO_SETTING_FOR_SENSOR(own(0x0207)),
        CASIO_SETTING_FOR_USER_PROFILE(own(0x0208)),
        CASIO_SETTING_FOR_EXERCISE(own(0x0209)),
        CASIO_SETTING_FOR_RUN_MODE_FACE(own(0x020A)),
        CASIO_SETTING_FOR_CUSTOM_ALERT(own(0x020B)),
        CASIO_SETTING_FOR_RUN_MEASUREMENT(own(0x020C)),
        CASIO_SETTING_FOR_HEART_RATE_MONITOR(own(0x020D)),
        CASIO_SETTING_FOR_NOTIFICATION_METHOD(own(0x020E)),
        CASIO_SETTING_FOR_TARGET_VALUE(own(0x020F)),
        CASIO_SETTING_FOR_MARKING_NAVI_POINT(own(0x0210)),
        CASIO_SETTING_FOR_MODE_CUSTOMIZE(own(0x0211)),
        CASIO_SETTING_FOR_MODE_CUSTOMIZE_2(own(0x0212)),
        CASIO_SETTING_FOR_MODE_CUSTOMIZE_3(own(0x0213)),
        CASIO_DST_WATCH_STATE(own(0x0214)),
        CASIO_MODULE_ID(own(0x0215)),
        CASIO_NOTIFICATION_MANAGER(own(0x0216)),
        CASIO_QX_CODE(own(0x0217)),
        CASIO_REWRITE_STEP_COUNT_DATA(own(0x0218)),
        CASIO_VERSION_INFORMATION(own(0x0219)),
        CASIO_WATCH_CONDITION(own(0x021A));

        private final UUID mUuid;

        GattUuid(String aUuid) {
            // Parsed once per constant when the enum class loads. A malformed string would throw
            // then and make the whole enum unusable.
            mUuid = UUID.fromString(aUuid);
        }

        public UUID getUuid() {
            return mUuid;
        }

        /**
         * @param aUuid UUID
         * @return 対応する定数。該当しない場合は null
         */
        public static GattUuid getGattUuidFromUuid(UUID aUuid) {
            // Scans every constant and returns the first UUID match. An unknown UUID gives null,
            // so callers must handle null. Each call also allocates the array that values()
            // returns.
            for (GattUuid gattUuid : values()) {
                if (gattUuid.mUuid.equals(aUuid)) {
                    return gattUuid;
                }
            }
            return null;
        }
    }

    /**
     * Alert Level キャラクタリスティックの値(Bluetooth SIG)
     */
    public enum AlertLevel {
        NO_ALERT(0),
        MILD_ALERT(1),
        HIGH_ALERT(2);

        /**
         * The raw level. RemoteImmediateAlertService and RemoteLinkLossService send it as one
         * byte.
         */
        private final int mValue;

        AlertLevel(int aValue) {
            mValue = aValue;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * @param aValue Alert Level の値
         * @return 対応する定数。該当しない場合は null
         */
        public static AlertLevel fromValue(int aValue) {
            // For example, 2 gives HIGH_ALERT, and 3 or any other unlisted value gives null.
            for (AlertLevel level : values()) {
                if (level.mValue == aValue) {
                    return level;
                }
            }
            return null;
        }
    }
}
