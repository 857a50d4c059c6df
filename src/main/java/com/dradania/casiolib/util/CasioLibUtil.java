/*
 * Static helpers shared across the library: UTF-8, hex and binary conversions and little-endian
 * field decoding; AES encryption keyed by the device's ANDROID_ID; contact lookups whose names are
 * rewritten, code point by code point, into the character set the watch can show
 * (getDisplayStringFromContactId → getContactData → getDisplayStringFromName →
 * convertToDisplayString); phone-model rules for pairing and connection timing; and notification,
 * service-start and file helpers. The nested DeviceType enum maps an advertised model name to a
 * constant through getDeviceType, then answers per-model feature questions by comparing a shared
 * model index or testing exact constants. Lookup tables are filled once in static initializers and
 * only read afterwards. The service helpers also read GattClientService.mIsForeground and the
 * state returned by CasioLib.getInstance().
 */
package com.dradania.casiolib.util;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.LocaleList;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.PendingIntentCompat;
import androidx.core.content.ContextCompat;

import com.dradania.casiolib.R;
import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.application.WatchInfo.ButtonFunction;
import com.dradania.casiolib.ble.client.ConvoyDataReceiveServer.DataType;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.gts.TimeCorrectInfo;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utilities for the library.
 */
public final class CasioLibUtil {

    /**
     * ASCII SUB (0x1A) stands in for every code point the watch cannot show.
     * convertToDisplayString writes it, isAllSubstituteChar and getIndexOfSubstituteChar look for
     * it, and the name builders discard any result made only of it. It is also the first entry in
     * both displayable-range tables, so an input that already holds 0x1A passes through conversion
     * unchanged.
     */
    public static final char SUBSTITUTE_CHAR = 0x1A;

    /**
     * Channel ids registered by createNotificationChannels. notifyMessage posts every message to
     * MESSAGE_NOTIFICATION_CHANNEL_ID. On systems with notification channels, a post to a channel
     * that was never created is not shown, so channel creation has to happen first.
     */
    public static final String MESSAGE_NOTIFICATION_CHANNEL_ID = "message";
    public static final String FOREGROUND_NOTIFICATION_CHANNEL_ID = "foreground";

    public static final int MAX_NOTIFICATION_COUNT = 10;

    /**
     * Ids passed to notifyMessage and cancelNotifyMessage as the notification id, so posting again
     * with the same id replaces what is shown. APP_NOTIFICATION_WITH_RINGTONE_ID is the only id
     * for which notifyMessage adds the default sound.
     */
    public static final int APP_NOTIFICATION_ID = 100;
    public static final int APP_NOTIFICATION_WITH_RINGTONE_ID = 101;
    /**
     * START and END bound a block of 100 ids, 200 through 299 inclusive. The block does not
     * overlap any other id constant declared in this class.
     */
    public static final int APP_PUSH_NOTIFICATION_START_ID = 200;
    public static final int APP_PUSH_NOTIFICATION_END_ID = 299;
    public static final int APP_BIRTHDAY_NOTIFICATION_ID = 110;
    /**
     * Derived as 110 + 1 = 111, so it stays next to the birthday id if that value changes.
     */
    public static final int APP_ANNIVERSARY_NOTIFICATION_ID = APP_BIRTHDAY_NOTIFICATION_ID + 1;

    public static final int TIME_ADJUST_STATUS = 8;

    /**
     * Small ids for notifyMessage. PLEASE_TURN_ALARM_AND_REMINDER_ON_ID is the one
     * notifyAlarmAndReminderIfNeeded posts and cancels, and isShowingNotification finds it by id
     * alone.
     */
    public static final int CLOUD_DST_UPDATED_NOTIFICATION_ID = 2;
    public static final int WATCH_DST_UPDATED_NOTIFICATION_ID = 3;
    public static final int BATTERY_CHARGE_NOTIFICATION_ID = 4;
    public static final int AIR_DATA_NOTIFICATION_ID = 5;
    public static final int CANNOT_CONNECT_BACKGROUND_NOTIFICATION_ID = 6;
    public static final int SYNCHRONOUS_BUZZER_NOTIFICATION_ID = 7;
    public static final int PLEASE_TURN_DEVICE_LOCATION_ON_ID = 9;
    public static final int PLEASE_TURN_DEVICE_BLUETOOTH_ON_ID = 10;
    public static final int PLEASE_TURN_LOCATION_ACCESS_PERMISSION_ON_ID = 11;
    public static final int PLEASE_TURN_NEARBY_DEVICE_ACCESS_PERMISSION_ON_ID = 12;
    public static final int RECORDING_LOCATIONS_ID = 13;
    public static final int LOCATION_ACCESS_FALLBACK_ID = 14;
    public static final int PLEASE_TURN_ALARM_AND_REMINDER_ON_ID = 15;

    /**
     * Ids 997 to 999 sit far above the other ranges, so posting one of them never replaces a
     * notification posted with a lower constant.
     */
    public static final int FOREGROUND_NOTIFICATION_ID = 999;
    public static final int OTHER_NOTIFICATION_ID = 998;
    public static final int INVISIBLE_FOREGROUND_NOTIFICATION_ID = 997;

    /**
     * Only the algorithm name is given, so Cipher.getInstance picks the provider's default mode
     * and padding for AES. Encrypt and decrypt both pass through the same call, so they resolve to
     * the same defaults.
     */
    private static final String ENCRYPTION_ALGORITHM = "AES";

    /**
     * API levels named by release. isHarmonyOS derives 31 from VERSION_CODE_OREO + 5, and
     * getApplicationBuildNumber compares against VERSION_CODE_PIE.
     */
    private static final int VERSION_CODE_LOLLIPOP = 21;
    private static final int VERSION_CODE_LOLLIPOP_5_1 = 22;
    private static final int VERSION_CODE_MARSHMALLOW = 23;
    private static final int VERSION_CODE_NOUGAT = 24;
    private static final int VERSION_CODE_KITKAT = 19;
    private static final int VERSION_CODE_OREO = 26;
    private static final int VERSION_CODE_PIE = 28;

    /**
     * Wait times in milliseconds. getWaitTimeForRewriteSettingForBLE returns 12000 by default and
     * 5000 for one model. getWaitTimeForPairing returns 15000, or 10000 for models in
     * SHORT_WAIT_FOR_PAIRING_MODELS.
     */
    private static final long REWRITE_SETTING_FOR_BLE_WAIT_TIME = 12000L;
    private static final long REWRITE_SETTING_FOR_BLE_WAIT_TIME_SHORT = 5000L;
    private static final long OVERLAY_WAIT_TIME = 15000L;
    private static final long OVERLAY_WAIT_TIME_SHORT = 10000L;
    /**
     * Upper bound applied by the LengthFilter in getWatchNameInputFilters.
     * getLimitedWatchNameLength lowers it to 19 for types whose isUseAllFeatures() is true.
     */
    private static final int LIMITED_WATCH_NAME_LENGTH = 20;

    /**
     * Cap applied by getSmallMtuSizeIfNeed only on the single device model its private model check
     * matches; every other device keeps the requested MTU.
     */
    private static final int MTU_SIZE_SMALL = 200;

    /**
     * Exact Build.MODEL values with their own branches in getWaitTimeForRewriteSettingForBLE,
     * isPairingOnConnect, isCallPairingOnConnect and isCallRefreshOnDisconnect. MODEL_NAME_SHV32
     * also appears in NO_WAIT_TIME_FOR_REWRITE_SBLE_MODELS.
     */
    private static final String MODEL_NAME_KYV35 = "KYV35";
    private static final String MODEL_NAME_SHV32 = "SHV32";

    /**
     * Hidden Constructor.
     */
    private CasioLibUtil() {
    }

    /**
     * Obtain the Bluetooth adapter.
     *
     * @param aContext the context of the handler. It is acceptable to pass an application context.
     * @return the Bluetooth adapter.
     */
    public static BluetoothAdapter getBluetoothAdapter(@NonNull Context aContext) {
        // The service is looked up on each call rather than cached, so any Context of the app
        // reaches the same system adapter. getAdapter() returns null on hardware without
        // Bluetooth, and that null is passed on.
        BluetoothManager bluetoothManager = (BluetoothManager)aContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }

    /**
     * Create encryption/decryption algorithm using the device-specific value of Settings.Secure.ANDROID_ID.
     *
     * @param aContext      [IN] Context
     * @param aSource       [IN] Data to to be encrypted/decrypted
     * @param aCryptoMode   [IN] Encryption/Decryption mode
     * @param aPadding      [IN] Encryption/Decryption key
     * @return Encrypted/decrypted data
     * @throws GeneralSecurityException   General security error.
     */
    private static byte[] runCryptographic(
        @NonNull Context aContext,
        @NonNull byte[] aSource,
        int aCryptoMode,
        @NonNull String aPadding) throws GeneralSecurityException {

        // The key bytes come from aPadding.getBytes() in the platform default charset, so each
        // ASCII character of the id gives one byte. AES accepts only 16-, 24- or 32-byte keys.
        // init throws InvalidKeyException for any other length, and the three-argument caller
        // catches it to retry.
        SecretKeySpec key = new SecretKeySpec(aPadding.getBytes(), ENCRYPTION_ALGORITHM);

        // A fresh Cipher is obtained and initialised on every call. Nothing is cached, so no
        // cipher state is shared between encrypt and decrypt calls.
        Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
        cipher.init(aCryptoMode, key);

        // doFinal processes the whole array in one step. Any GeneralSecurityException it raises,
        // for example on input not produced with this key, goes through to the public caller.
        return cipher.doFinal(aSource);
    }

    /**
     * Create encryption/decryption algorithm using the device-specific value of Settings.Secure.ANDROID_ID.
     *
     * @param aContext      [IN] Context
     * @param aSource       [IN] Data to to be encrypted/decrypted
     * @param aCryptoMode   [IN]  Encryption/Decryption mode
     * @return Encrypted/decrypted data
     * @throws GeneralSecurityException General security error.
     */
    private static byte[] runCryptographic(
        @NonNull Context aContext,
        @NonNull byte[] aSource,
        int aCryptoMode) throws GeneralSecurityException {

        // ANDROID_ID is read on every call and used directly as the key text. Bytes encrypted here
        // can be decrypted only where Settings.Secure returns the same ANDROID_ID string.
        ContentResolver cr = aContext.getContentResolver();
        String androidId = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
        try {

            // The first attempt uses the id unchanged. A 16-character id gives a 16-byte AES-128
            // key and succeeds here.
            return runCryptographic(aContext, aSource, aCryptoMode, androidId);
        } catch (InvalidKeyException e) {

            // A retry happens only for a non-null id whose length is not 16. A 16-character id
            // that still fails is rethrown to the caller.
            if (androidId != null && androidId.length() != 16) {
                StringBuilder paddingBuilder = new StringBuilder();

                // Pad with '0' to 16 characters long if necessary
                int paddingTo = 16;
                // Prefixing 16 zeros and then keeping the last 16 characters both pads and trims.
                // "abc123" becomes "0000000000abc123", and a 20-character id keeps its last 16
                // characters, so the retry key is 16 characters long.
                for (int i = 0; i < paddingTo; ++i) {
                    paddingBuilder.append("0");
                }
                paddingBuilder.append(androidId);
                String paddingStr = paddingBuilder.toString();

                // Take last 16 characters from the String of the padded AndroidId
                String padding = paddingStr.substring(paddingStr.length() - 16);
                // The retry goes through the four-argument method once more. If it fails too, that
                // exception reaches the caller, because it is thrown outside the try block.
                return runCryptographic(aContext, aSource, aCryptoMode, padding);
            } else {

                throw e;
            }
        }
    }

    /**
     * Encryption algorithm using the device-specific value of Settings.Secure.ANDROID_ID.
     *
     * @param aContext   [IN] Context
     * @param aSource    [IN] Data to be encrypted
     * @return Encrypted data
     * @throws GeneralSecurityException   General security error.
     */
    public static byte[] encrypt(@NonNull Context aContext, @NonNull byte[] aSource) throws GeneralSecurityException {
        // Encrypt and decrypt share the same key derivation and differ only in the mode constant,
        // so a change to the key rule applies to both.
        return runCryptographic(aContext, aSource, Cipher.ENCRYPT_MODE);
    }

    /**
     * A decryption algorithm using the device-specific value of Settings.Secure.ANDROID_ID.
     *
     * @param aContext   [IN] Context
     * @param aSource    [IN] Data to be decrypted
     * @return Decrypted data
     * @throws GeneralSecurityException General security error.
     */
    public static byte[] decrypt(@NonNull Context aContext, @NonNull byte[] aSource) throws GeneralSecurityException {
        return runCryptographic(aContext, aSource, Cipher.DECRYPT_MODE);
    }

    /**
     * Get the byte array representing UTF-8 encoding of a string of the parameter.
     *
     * @param aText     the string
     * @return Byte array in UTF-8 encoding
     */
    @NonNull
    public static byte[] getBytes(@Nullable String aText) {
        // Null maps to an empty array, never to null. Callers such as getBytes(String, int) and
        // getDisplayStringFromName can therefore read the length without a null check.
        if (aText == null) {
            return new byte[0];
        }
        try {
            // Every Java platform must support UTF-8, so this catch is not reached in practice. It
            // turns the checked exception into an unchecked one to keep the method signature
            // clean.
            return aText.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(Log.Tag.OTHER, "catch exception.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Get the string byte array of the string of the parameter.
     *
     * @param aText     the string
     * @param aBiteSize byte size limit
     * @return String Byte array within size
     */
    @NonNull
    public static byte[] getBytes(@NonNull String aText, int aBiteSize) {
        // The whole string is encoded once. The pass below only counts bytes per character, and
        // the result is copied from this array, so the cut falls on a character boundary for
        // characters in the Basic Multilingual Plane.
        byte[] text = CasioLibUtil.getBytes(aText);

        // Fast path: when the text already fits, the encoded array itself is returned without
        // copying.
        if (text.length <= aBiteSize) {
            return text;
        }

        int size = 0;
        // Walks the chars and adds each one's UTF-8 length until the next would exceed the limit.
        // Example with limit 3 and "aあb": "a" is 1 byte and "あ" is 3, and 1 + 3 = 4 > 3, so only
        // the 1 byte of "a" is returned rather than half of "あ".
        for (int i = 0; i < aText.length(); i += 1) {
            String letter = aText.substring(i, i + 1);
            byte[] letterBytes = CasioLibUtil.getBytes(letter);
            int lenght = letterBytes.length;

            if ((size + lenght) <= aBiteSize) {
                size += lenght;
            } else {
                byte[] msg = new byte[size];
                System.arraycopy(text, 0, msg, 0, size);
                return msg;
            }
        }

        // Reached when every char's counted length fits within the limit although the full array
        // did not. The copy keeps the counted prefix.
        byte[] msg = new byte[size];
        System.arraycopy(text, 0, msg, 0, size);
        return msg;
    }

    /**
     * A string representation of a byte sequence.
     *
     * @param aBytes     the bytes in UTF-8 encoding in this String
     * @return String representation of the byte array
     */
    public static String toString(@NonNull byte[] aBytes) {
        try {
            // Malformed UTF-8 does not throw here. The String constructor replaces bad sequences
            // with U+FFFD, so a byte sequence cut in the middle shows up as a replacement
            // character.
            return new String(aBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(Log.Tag.OTHER, "catch exception.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Get the part of the byte array starting at the specified offset.
     *
     * @param aSize     Offset
     * @param aArray    Source byte sequence
     * @return New byte sequence
     */
    @NonNull
    public static byte[] getSubByteArray(int aSize, @NonNull byte[] aArray) {
        // Only an offset past the end is rejected. An offset equal to the length gives an empty
        // array. Example: offset 2 on {1,2,3,4} copies {3,4}.
        if (aSize > aArray.length) {
            String errText = "offset=" + aSize + ", array.length=" + aArray.length;
            throw new IllegalArgumentException(errText);
        }

        int length = aArray.length - aSize;

        byte[] newArray = new byte[length];
        System.arraycopy(aArray, aSize, newArray, 0, length);

        return newArray;
    }

    /**
     * Change all of the characters to lower case.
     *
     * @param aText     String that want to change case
     * @return null if aText is null, Lowercase string if aText is not null
     */
    @Nullable
    public static String toLowerCase(@Nullable String aText) {
        if (aText == null) {
            return null;
        }
        // Locale.ENGLISH keeps the mapping independent of the device language. Under a Turkish
        // default locale, for example, "I" would otherwise lower-case to a dotless i and break
        // comparisons such as isEqualsMD5CheckSum.
        return aText.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Change all of the characters to upper case.
     *
     * @param aText     String that want to change case
     * @return null if aText is null, Uppercase string if aText is not null
     */
    @Nullable
    public static String toUpperCase(@Nullable String aText) {
        if (aText == null) {
            return null;
        }
        // Uses the same fixed locale as toLowerCase, so "i" always upper-cases to "I" whatever the
        // device language.
        return aText.toUpperCase(Locale.ENGLISH);
    }

    /**
     * Parse a float from a string, accepting ',' as the decimal separator.
     *
     * @param aText source string to be converted to float
     * @return the float value
     */
    public static float toFloatFrom(@NonNull String aText) {
        // "12,5" becomes "12.5" and parses to 12.5f. A string with both separators, such as
        // "1.234,5", becomes "1.234.5", and Float.parseFloat throws NumberFormatException for it.
        return Float.parseFloat(toFloatString(aText));
    }

    /**
     * Replace ',' decimal separators with '.'.
     *
     * @param aText  source string to be converted decimal point
     * @return The string value after conversion to decimal point of float
     */
    @Nullable
    public static String toFloatString(@Nullable String aText) {
        if (aText == null) {
            return null;
        }
        // Every comma is replaced, not only the last one, and no grouping separators are removed.
        return aText.replace(',', '.');
    }

    /**
     * Byte expressed in binary to a String.
     *
     * @param aValue source byte
     * @return String of binary representation
     */
    @NonNull
    public static String toBinaryString(byte aValue) {
        // Converting to an unsigned int first stops negative bytes from printing 32 digits.
        // (byte)-1 becomes 255 and prints "11111111". 5 prints "101", %8s right-aligns it to "
        // 101", and the spaces become zeros, giving "00000101".
        int intValue = Byte.toUnsignedInt(aValue);
        return String.format("%8s", Integer.toBinaryString(intValue)).replace(' ', '0');
    }

    /**
     * Converts a byte value to a hexadecimal string expression.
     *
     * @param aValue     a byte
     * @return String of hexadecimal representation
     */
    @NonNull
    public static String toHexString(byte aValue) {
        // %X on a Byte formats the unsigned value of its 8 bits, so (byte)-1 gives "FF" rather
        // than a sign or the 32-bit "FFFFFFFF".
        return String.format("%02X", aValue);
    }

    /**
     * Convert a byte array to a hexadecimal string representation.
     *
     * @param aBytes     A array of byte
     * @return Array of hexadecimal representation
     */
    @NonNull
    public static String toHexString(@Nullable byte[] aBytes) {
        if (aBytes == null) {
            return "null";
        }

        // The header carries the length before the bytes. {0x01, (byte)0xAB} gives "[Hex
        // length=2]01 AB". An empty array gives "[Hex length=0]" with nothing after it.
        StringBuilder builder = new StringBuilder("[Hex length=");
        builder.append(aBytes.length);
        builder.append("]");
        boolean isFirst = true;
        for (byte aByte : aBytes) {
            if (isFirst) {
                builder.append(String.format("%02X", aByte));
                isFirst = false;
            } else {
                builder.append(String.format(" %02X", aByte));
            }
        }
        return builder.toString();
    }

    /**
     * Get string of the length of byte array or "null".
     *
     * @param aBytes array of byte that to be converted to string of the length
     * @return String of the length of byte array
     */
    @NonNull
    public static String byteArrayLengthOrNull(@Nullable byte[] aBytes) {
        if (aBytes == null) {
            return "null";
        }

        // {1,2,3} gives "3 bytes": only the size is printed, never the contents.
        return aBytes.length + " bytes";
    }

    /**
     * Convert from byte array to hexadecimal string expression.<br>
     *
     * @param aBytes     a byte array
     * @return Array of hexadecimal representation
     */
    @NonNull
    public static String toHexStringNoSpace(@Nullable byte[] aBytes) {
        // Null gives an empty string here, unlike toHexString(byte[]), which gives "null". The
        // output is two upper-case digits per byte with no separator, which is the form
        // toByteArrayFromHaxStringNoSpace reads back.
        if (aBytes == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (byte aByte : aBytes) {
            builder.append(String.format("%02X", aByte));
        }
        return builder.toString();
    }

    /**
     * Convert hex string without space to bytes.<br>
     *
     * @param aText      String of hexadecimal representation
     * @return a byte array
     */
    @Nullable
    public static byte[] toByteArrayFromHaxStringNoSpace(@Nullable String aText) {
        if (aText == null) {
            return null;
        }

        // Each pair of hex digits becomes one byte, and a trailing odd digit is ignored because
        // size rounds down. "0AFF" gives {0x0A, (byte)0xFF}, and "ABC" gives {(byte)0xAB}. A pair
        // that is not hex makes Integer.parseInt throw NumberFormatException, which is not caught.
        int size = aText.length() / 2;
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i += 1) {
            String hex = aText.substring(i * 2, i * 2 + 2);
            int aIntValue = Integer.parseInt(hex, 16);
            // parseInt yields 0 to 255, and the cast keeps the low 8 bits, so 255 is stored as -1.
            bytes[i] = (byte)(aIntValue);
        }
        return bytes;
    }

    /**
     * Convert calendar to string in "yyyy/MM/dd HH:mm:ss" format, in the calendar's time zone.
     *
     * @param aCalendar the calendar you want to convert
     * @return String for calendar
     */
    @NonNull
    public static String toString(@NonNull Calendar aCalendar) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Setting the calendar's own zone prints its wall-clock fields rather than those of the
        // device zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(aCalendar.getTimeZone());
        return dateFormat.format(aCalendar.getTime());
    }

    /**
     * Convert the CityInfo object to string.
     *
     * @param aCityInfo The CityInfo object that you want to convert
     * @return String for CityInfo
     */
    @NonNull
    public static String toString(@Nullable CityInfo aCityInfo) {

        if (aCityInfo == null) {
            return "CityInfo{null}";
        }

        // The binary city name goes through toHexString(byte[]), so a null name prints as "null"
        // instead of throwing.
        return "CityInfo{CityNo=" + aCityInfo.getCityNo() +
            ", Country=" + aCityInfo.getCountry() +
            ", City=" + aCityInfo.getCity() +
            ", CityNameBinary=" + toHexString(aCityInfo.getCityNameBinary()) +
            ", ThreeLetterCode=" + aCityInfo.getThreeLetterCode() +
            "}";
    }

    /**
     * Get text from assets file.
     *
     * @param aContext The Context of the application package for which assets are being read.
     * @param aFileName fileName in assets
     * @return String of file result
     */
    @NonNull
    public static String getAssetsText(@NonNull Context aContext, @NonNull String aFileName) {
        // Each line is re-joined with "\n", so a file with no final newline gains one, and CRLF
        // endings become LF. Any IOException, including a missing asset, is swallowed: the text
        // read so far is returned, which is an empty string if open() failed.
        StringBuilder builder = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            // An InputStreamReader without a charset uses the platform default, which is UTF-8 on
            // Android.
            InputStream inputStream = aContext.getAssets().open(aFileName);
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line + "\n");
            }
        } catch (IOException ignored) {

        } finally {
            // Closing the reader also closes the asset stream it wraps. If open() threw, the
            // reader is still null and nothing needs closing.
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException ignored) {

            }
        }
        return builder.toString();
    }

    /**
     * Get the version name of the application.
     *
     * @param aContext the application context.
     * @return the version name of the application.
     */
    @NonNull
    public static String getApplicationVersionName(@NonNull Context aContext) {

        PackageManager packageManager = aContext.getPackageManager();
        try {
            PackageInfo packageInfo;
            // From API 33 the overload taking PackageInfoFlags is used, because the int-flag
            // overload is deprecated at that level. Both overloads ask for no extra flags.
            if (Build.VERSION.SDK_INT >= 33) {
                packageInfo = getPackageInfoSince33(packageManager, aContext.getPackageName());
            } else {
                packageInfo = getPackageInfoBefore32(packageManager, aContext.getPackageName());
            }
            // A NameNotFoundException for the app's own package ends in the empty string below
            // rather than null.
            return packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException aException) {

        }
        return "";
    }

    /**
     * To call PackageManager.getPackageInfo() safely.
     *
     * @param aPackageManager the package manager.
     * @param aPackageName the package name.
     * @return the extracted package info object.
     * @throws PackageManager.NameNotFoundException Thrown when a particular package cannot be found.
     */
    @RequiresApi(33)
    public static PackageInfo getPackageInfoSince33(PackageManager aPackageManager, String aPackageName) throws PackageManager.NameNotFoundException {

        // @RequiresApi(33) makes lint require a version check at each call site.
        // getApplicationVersionName and getApplicationBuildNumber both perform that check.
        return aPackageManager.getPackageInfo(aPackageName, PackageManager.PackageInfoFlags.of(0));
    }

    /**
     * To call PackageManager.getPackageInfo() safely.
     *
     * @param aPackageManager the package manager.
     * @param aPackageName the package name.
     * @return the extracted package info object.
     * @throws PackageManager.NameNotFoundException Thrown when a particular package cannot be found.
     */
    public static PackageInfo getPackageInfoBefore32(PackageManager aPackageManager, String aPackageName) throws PackageManager.NameNotFoundException {

        // Works on every API level. From API 33, the callers in this class switch to
        // getPackageInfoSince33.
        return aPackageManager.getPackageInfo(aPackageName, 0);
    }

    /**
     * Get the name of the application.
     *
     * @param aContext the application context.
     * @param aPackageName the package name of target application.
     * @return the name of the application.
     */
    @Nullable
    public static String getApplicationName(@NonNull Context aContext, @NonNull String aPackageName) {

        // Returns null, not an empty string, when the package is not installed, so callers must
        // handle a missing app. getApplicationInfo chooses the flag overload by API level.
        Context applicationContext = aContext.getApplicationContext();
        PackageManager pm = applicationContext.getPackageManager();
        try {
            return (String)pm.getApplicationLabel(getApplicationInfo(pm, aPackageName));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Get the application information.
     *
     * @param aPackageManager the package manager.
     * @param aPackageName the package name of target application.
     * @return the application information.
     * @throws PackageManager.NameNotFoundException Thrown when a particular package cannot be found.
     */
    @NonNull
    private static ApplicationInfo getApplicationInfo(@NonNull PackageManager aPackageManager,
                                                     @NonNull String aPackageName) throws PackageManager.NameNotFoundException {
        // Uses the same API-level split as getApplicationVersionName, so the deprecated int
        // overload is called only below 33.
        if (Build.VERSION.SDK_INT >= 33) {
            return getApplicationInfoSince33(aPackageManager, aPackageName);

        } else {
            return getApplicationInfoBefore32(aPackageManager, aPackageName);
        }
    }

    /**
     * To call PackageManager.getApplicationInfo() safely.
     *
     * @param aPackageManager the package manager.
     * @param aPackageName the package name.
     * @return the extracted application info object.
     * @throws PackageManager.NameNotFoundException Thrown when a particular package cannot be found.
     */
    @RequiresApi(33)
    private static ApplicationInfo getApplicationInfoSince33(PackageManager aPackageManager, String aPackageName) throws PackageManager.NameNotFoundException {

        // Both variants request GET_META_DATA, so the returned ApplicationInfo has its metaData
        // bundle filled.
        return aPackageManager.getApplicationInfo(aPackageName, PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
    }

    /**
     * To call PackageManager.getApplicationInfo() safely.
     *
     * @param aPackageManager the package manager.
     * @param aPackageName the package name.
     * @return the extracted application info object.
     * @throws PackageManager.NameNotFoundException Thrown when a particular package cannot be found.
     */
    private static ApplicationInfo getApplicationInfoBefore32(PackageManager aPackageManager, String aPackageName) throws PackageManager.NameNotFoundException {

        return aPackageManager.getApplicationInfo(aPackageName, PackageManager.GET_META_DATA);
    }

    /**
     * Check whether the application is one of the pre-alpha sample applications.
     *
     * @param aContext the application context.
     * @return true if the application is pre alpha.
     */
    public static boolean isPreAlphaApplication(@NonNull Context aContext) {

        // True only for the two listed package names. Any other package, including one that adds a
        // suffix to either name, gives false.
        boolean isReleaseBuild = "com.dradania.casiolib.SampleApp".equals(aContext.getPackageName())
                                || "com.dradania.casio_watch_lib_example".equals(aContext.getPackageName());
        return isReleaseBuild;
    }

    /**
     * Get the version code of the application.
     *
     * @param aContext the application context.
     * @return the version code of the application.
     */
    public static int getApplicationBuildNumber(@NonNull Context aContext) {

        // Stays 0 when the package lookup fails, so a result of 0 tells the caller the build
        // number is unknown.
        int versionCode = 0;

        PackageManager packageManager = aContext.getPackageManager();

        try {
            PackageInfo packageInfo;
            if (Build.VERSION.SDK_INT >= 33) {
                packageInfo = getPackageInfoSince33(packageManager, aContext.getPackageName());
            } else {
                packageInfo = getPackageInfoBefore32(packageManager, aContext.getPackageName());
            }

            // From API 28 the long version code is read. The int cast keeps only its low 32 bits,
            // which hold versionCode, and drops versionCodeMajor from the high bits.
            if (Build.VERSION.SDK_INT >= VERSION_CODE_PIE) {
                versionCode = (int)packageInfo.getLongVersionCode();
            } else {
                versionCode = getVersionCodeBefore27(packageInfo);
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.d(Log.Tag.OTHER, "NameNotFoundException");
        }

        return versionCode;
    }

    /**
     * To call PackageInfo.versionCode safely.
     *
     * @param aPackageInfo the package info object.
     * @return the version code.
     */
    private static int getVersionCodeBefore27(PackageInfo aPackageInfo) {

        // PackageInfo.versionCode is deprecated from API 28. This wrapper keeps that access in one
        // place, reached only on older levels.
        return aPackageInfo.versionCode;
    }

    /**
     * Check whether the string is URI.
     *
     * @param aUri the string for URI.
     * @return true if the specified string is URI.
     */
    public static boolean isUri(@Nullable String aUri) {
        // True only if a colon appears after at least one character. "tel:123" has its colon at
        // index 3 and gives true. ":abc" has it at 0 and gives false, and no colon gives -1 and
        // false. Nothing else about URI syntax is checked, so "a b:c" also gives true.
        if (aUri == null) {
            return false;
        }
        int colonPosition = aUri.indexOf(':');
        return (0 < colonPosition);
    }

    /**
     * Obtain the contact ID from a phone number.
     *
     * @param aContext the context of the handler.
     * @param aNumber the phone number.
     * @return the contact ID.
     */
    public static long getContactIdFromPhoneNumber(@NonNull Context aContext, @Nullable String aNumber) {

        // Both null and "" return -1 before any query. -1 is also the result when no row matches
        // or the query throws.
        if (TextUtils.isEmpty(aNumber)) {
            Log.d(Log.Tag.OTHER, "getContactIdFromPhoneNumber() number is empty. return -1");
            return -1;
        }

        ContentResolver resolver = aContext.getContentResolver();
        String[] projection = { ContactsContract.Data.CONTACT_ID };
        // The SQL replace() strips hyphens from the stored number only, so aNumber must already be
        // free of hyphens to match. A stored "12-34" matches "1234", but an argument of "12-34"
        // matches nothing. The value is bound through selectionArgs, not concatenated into the
        // SQL.
        String selection = ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=? AND replace("
            + ContactsContract.CommonDataKinds.Phone.NUMBER + ",'-','')=?";
        String[] selectionArgs = { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, aNumber };

        long contactId = -1;

        Cursor cursor = null;
        try {
            cursor = resolver.query(
                ContactsContract.Data.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);
            // Only the first matching row is used, so when several contacts share a number, the
            // provider's first row wins. Any exception, including from a null cursor returned by
            // the query, is logged and leaves contactId at -1.
            if (cursor.moveToFirst()) {
                int contactIdIndex = cursor.getColumnIndexOrThrow(ContactsContract.Data.CONTACT_ID);
                contactId = cursor.getLong(contactIdIndex);
            }
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch exception:", e);
        } finally {
            // Closing in finally releases the cursor on every path, including after moveToFirst or
            // getColumnIndexOrThrow has thrown.
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d(Log.Tag.OTHER, "getContactIdFromPhoneNumber() number=" + aNumber + ", contact-id=" + contactId);
        return contactId;
    }

    /**
     * Obtain the contact ID from a mail address.
     *
     * @param aContext the context of the handler.
     * @param aAddress the mail address.
     * @return the contact ID.
     */
    public static long getContactIdFromAddress(@NonNull Context aContext, @Nullable String aAddress) {

        if (TextUtils.isEmpty(aAddress)) {
            Log.d(Log.Tag.OTHER, "getContactIdFromAddress() address is empty. return -1");
            return -1;
        }

        ContentResolver resolver = aContext.getContentResolver();
        String[] projection = { ContactsContract.Data.CONTACT_ID };
        // The address is compared with plain SQL equality on Email.DATA, without the hyphen
        // stripping used for phone numbers.
        String selection = ContactsContract.CommonDataKinds.Email.MIMETYPE + "=? AND "
            + ContactsContract.CommonDataKinds.Email.DATA + "=?";
        String[] selectionArgs = { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, aAddress };

        long contactId = -1;

        Cursor cursor = null;
        try {
            cursor = resolver.query(
                ContactsContract.Data.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);
            // As with phone numbers, the first row wins, and any failure, including a null cursor,
            // is logged and returns -1.
            if (cursor.moveToFirst()) {
                int contactIdIndex = cursor.getColumnIndexOrThrow(ContactsContract.Data.CONTACT_ID);
                contactId = cursor.getLong(contactIdIndex);
            }
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch exception:", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d(Log.Tag.OTHER, "getContactIdFromAddress() address=" + aAddress + ", contact-id=" + contactId);
        return contactId;
    }

    /**
     * Obtain the name for notification from a contact ID.
     *
     * @param aContext the context of the handler.
     * @param aContactId the contact ID.
     * @param aMaxByteSize the limit of string.
     * @param aDeviceType the device type.
     * @return the name for notification.
     */
    @Nullable
    public static String getDisplayStringFromContactId(@NonNull Context aContext, long aContactId, int aMaxByteSize, @NonNull DeviceType aDeviceType) {

        // A missing contact or a failed query returns null before any locale work is done.
        ContactData contactData = getContactData(aContext, aContactId);
        if (contactData == null) {

            return null;
        }

        // Japan mode requires ja_JP as the first locale of the app's resources. LocaleList.indexOf
        // compares whole locales, so plain "ja", or ja_JP in second place, does not count.
        LocaleList localeList = aContext.getResources().getConfiguration().getLocales();
        boolean isJapan = (localeList.indexOf(Locale.JAPAN) == 0);

        String displayString = null;
        // In Japan mode the phonetic names are tried first. If they give null, for example when
        // both are blank or convert only to substitute characters, the plain names are tried with
        // the same isJapan flag, which joins them without a comma.
        if (isJapan) {
            displayString = getDisplayStringFromName(contactData.mPhoneticFamilyName,
                contactData.mPhoneticGivenName, isJapan, aMaxByteSize, aDeviceType);
            Log.d(Log.Tag.OTHER, "getDisplayStringFromContactId() isJapanLocale ret=" + displayString);
        }
        if (displayString == null) {

            displayString = getDisplayStringFromName(contactData.mFamilyName,
                contactData.mGivenName, isJapan, aMaxByteSize, aDeviceType);
        }
        Log.d(Log.Tag.OTHER, "getDisplayStringFromContactId() App locals=" + localeList.toLanguageTags() + ", ret=" + displayString);
        return displayString;
    }

    /**
     * Obtain the name for notification from a contact ID for unsubstitute.
     *
     * @param aContext the context of the handler.
     * @param aContactId the contact ID.
     * @param aMaxByteSize the limit of string.
     * @param aDeviceType the device type.
     * @return the name for notification.
     */
    @Nullable
    public static String getDisplayStringFromContactIdUnSubstitute(@NonNull Context aContext, long aContactId, int aMaxByteSize, @NonNull DeviceType aDeviceType) {

        ContactData contactData = getContactData(aContext, aContactId);
        if (contactData == null) {

            return null;
        }

        LocaleList localeList = aContext.getResources().getConfiguration().getLocales();
        boolean isJapan = (localeList.indexOf(Locale.JAPAN) == 0);

        String displayString = null;
        if (isJapan) {
            displayString = getDisplayStringFromName(contactData.mPhoneticFamilyName,
                contactData.mPhoneticGivenName, isJapan, aMaxByteSize, aDeviceType);
            // Unlike getDisplayStringFromContactId, a single 0x1A within the first aMaxByteSize
            // code points rejects the candidate, so the phonetic names are dropped even when only
            // one character failed to convert.
            if (getIndexOfSubstituteChar(displayString, aMaxByteSize) >= 0) {

                displayString = null;
            }
            Log.d(Log.Tag.OTHER, "getDisplayStringFromContactIdUnSubstitute() isJapanLocale ret=" + displayString);
        }

        if (displayString == null) {

            displayString = getDisplayStringFromName(contactData.mFamilyName,
                contactData.mGivenName, isJapan, aMaxByteSize, aDeviceType);
            // The plain names are rejected the same way. When both candidates fail, the result is
            // null, so a caller never gets a name with 0x1A inside the checked range.
            if (getIndexOfSubstituteChar(displayString, aMaxByteSize) >= 0) {

                displayString = null;
            }
        }
        Log.d(Log.Tag.OTHER, "getDisplayStringFromContactIdUnSubstitute() App locals=" + localeList.toLanguageTags() + ", ret=" + displayString);
        return displayString;
    }

    /**
     * Obtain the name of the contact from a contact ID.
     *
     * @param aContext the context of the handler.
     * @param aContactId the contact ID.
     * @return the name of the contact.
     */
    @Nullable
    private static ContactData getContactData(@NonNull Context aContext, long aContactId) {

        ContentResolver resolver = aContext.getContentResolver();
        String[] projection = {
            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
            ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
            ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME };
        // Rows are limited to the StructuredName MIME type of this contact, and the contact id is
        // bound as a string argument.
        String selection = ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + "=? AND "
            + ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + "=?";
        String[] selectionArgs = { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
            String.valueOf(aContactId) };

        ContactData contactData = null;
        Cursor cursor = null;
        try {
            cursor = resolver.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);
            // Only the first structured-name row is read. Any of the four columns may be null, and
            // getDisplayStringFromName treats null the same as blank.
            if (cursor.moveToFirst()) {
                int indexFamilyName = cursor.getColumnIndexOrThrow(
                    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                int indexGivenName = cursor.getColumnIndexOrThrow(
                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                int indexPhoneticFamilyName = cursor.getColumnIndexOrThrow(
                    ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME);
                int indexPhoneticGivenName = cursor.getColumnIndexOrThrow(
                    ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME);

                // The object is created only when a row exists. A null result therefore means no
                // row or a failed query, never a contact with empty fields.
                contactData = new ContactData();
                contactData.mFamilyName = cursor.getString(indexFamilyName);
                contactData.mGivenName = cursor.getString(indexGivenName);
                contactData.mPhoneticFamilyName = cursor.getString(indexPhoneticFamilyName);
                contactData.mPhoneticGivenName = cursor.getString(indexPhoneticGivenName);

                Log.d(Log.Tag.MAIL, "contact-id=" + aContactId + ", familyName=" + contactData.mFamilyName +
                    ", givenName=" + contactData.mGivenName + ", phoneticFammilyName=" + contactData.mPhoneticFamilyName +
                    ", phoneticGivenName=" + contactData.mPhoneticGivenName);
            }
        } catch (Exception e) {
            Log.w(Log.Tag.MAIL, "catch exception:", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactData;
    }

    /**
     * Obtain the name for notification from the family name and the given name.
     *
     * @param aFamilyName the family name.
     * @param aGivenName the given name.
     * @param aIsJapan whether Japanese environment or not.
     * @param aMaxByteSize the limit of string.
     * @param aDeviceType the device type.
     * @return the name for notification.
     */
    @Nullable
    private static String getDisplayStringFromName(@Nullable String aFamilyName, @Nullable String aGivenName,
                                                   boolean aIsJapan, int aMaxByteSize, @NonNull DeviceType aDeviceType) {
        final String familyName;
        final boolean hasFamilyName;
        // A name counts as present only if it has a non-whitespace character, so "  " is treated
        // like null.
        if (aFamilyName != null && aFamilyName.trim().length() > 0) {
            hasFamilyName = true;
        } else {
            hasFamilyName = false;
        }
        final String givenName;
        final boolean hasGivenName;
        if (aGivenName != null && aGivenName.trim().length() > 0) {
            hasGivenName = true;
        } else {
            hasGivenName = false;
        }
        if (!hasFamilyName && !hasGivenName) {			// check if any item exists
            return null;
        }

        if (hasFamilyName) {

            // Conversion maps each code point to the watch's character set but does not trim, so
            // leading and trailing spaces remain.
            familyName = CasioLibUtil.convertToDisplayString(aFamilyName, aDeviceType);

        } else {

            familyName = null;
        }
        if (hasGivenName) {

            givenName = CasioLibUtil.convertToDisplayString(aGivenName, aDeviceType);

        } else {

            givenName = null;
        }
        boolean isFamilyNameAllSubstitute;
        if (familyName == null) {

            isFamilyNameAllSubstitute = false;

        } else {

            // A null side is marked as not all-substitute. The test below checks null separately,
            // so a null side never makes the result non-null on its own.
            isFamilyNameAllSubstitute = CasioLibUtil.isAllSubstituteChar(familyName);
        }
        boolean isGivenNameAllSubstitute;
        if (givenName == null) {

            isGivenNameAllSubstitute = false;

        } else {

            isGivenNameAllSubstitute = CasioLibUtil.isAllSubstituteChar(givenName);
        }

        /* Check if all elements include only substitute character, due to the corruption of the plain text */
        if ((familyName != null && !isFamilyNameAllSubstitute) || (givenName != null && !isGivenNameAllSubstitute)) {

            String displayText = null;
            if (familyName == null) {			/* include only given-name */

                displayText = givenName;

            } else if (givenName == null) {		/* include only family-name */

                displayText = familyName;

            } else {    		/* include both family-name and given-name */

                if (aIsJapan || isFamilyNameAllSubstitute || isGivenNameAllSubstitute) {

                    displayText = familyName + givenName;

                } else {

                    // Otherwise the comma form is used if "family," fits strictly below the limit.
                    // With family "Abc", given "De" and a limit of 4, "Abc," is 4 bytes, which is
                    // not below 4, so only "Abc" is shown. With a limit of 10 the result is
                    // "Abc,De".
                    byte[] familyNameComma = CasioLibUtil.getBytes(familyName + ",");
                    if (familyNameComma.length < aMaxByteSize){

                        // This comma-free join is truncated one byte short to leave room for the
                        // comma. It is only checked for being all 0x1A; its text is never
                        // returned.
                        byte[] familyAndGivenName = CasioLibUtil.getBytes(familyName + givenName, aMaxByteSize - 1);
                        String newFamilyName = CasioLibUtil.toString(familyAndGivenName);
                        if (CasioLibUtil.isAllSubstituteChar(newFamilyName)) {
                            return null;
                        }
                        // The comma form is truncated to the full limit, so the given name can be
                        // cut. It returns directly and skips the final all-substitute check below.
                        return CasioLibUtil.toString(CasioLibUtil.getBytes(familyName + "," + givenName, aMaxByteSize));
                    } else {

                        displayText = familyName;
                    }
                }
            }
            // Every other path truncates to the limit here and decodes again. A result that is
            // empty or made only of 0x1A becomes null, because isAllSubstituteChar is true for ""
            // as well.
            byte[] name = CasioLibUtil.getBytes(displayText, aMaxByteSize);
            displayText = CasioLibUtil.toString(name);
            if (CasioLibUtil.isAllSubstituteChar(displayText)) {

                displayText = null;
            }
            return displayText;

        } else {

            // Every present name converted only to substitute characters, so there is nothing
            // worth showing.
            return null;
        }
    }

    /* Code point ranges displayable on the watch */
    private static final int[][] DISPLAY_CODE_POINT_RANGE_GSHOCK = {
        { 0x1A, 0x1A },				/* SUBSTITUTE */
        { 0x20, 0x7E },				/* ASCII */
        { 0xA1, 0xFF },				/* Latin-1 Supplement */
        { 0x152, 0x153 },			/* OE-Ligature */
        { 0x160, 0x161 },			/* S-Caron */
        { 0x178, 0x178 },			/* Y-Umlaut */
        { 0x17D, 0x17E },			/* Z-Caron */
        { 0x20AC, 0x20AC },			/* Euro Symbol */
        { 0x3041, 0x308D },			/* Hiragana */
        { 0x308F, 0x308F },			/* Hiragana WA */
        { 0x3092, 0x3093 },			/* Hiragana WO, N */
        { 0x30A1, 0x30ED },			/* Katakana */
        { 0x30EF, 0x30EF },			/* Katakana WA */
        { 0x30F2, 0x30F4 },			/* Katakana WO, N, VU */
        { 0x30FC, 0x30FC },			/* Prolonged Sound Mark */
        { 0xFF61, 0xFF9F },			/* Half Katakana */
    };

    /**
     * Map of displayable code point ranges.
     */
    private static final SparseIntArray DISPLAY_CODE_POINT_RANGE_MAP = new SparseIntArray();
    static {
        // Each pair becomes key = first code point and value = last code point, both inclusive.
        // SparseIntArray keeps keys sorted, and a repeated start would overwrite an earlier range,
        // so every range must start at a distinct code point. convertToDisplayString walks these
        // pairs in key order.
        for (int i = 0; i < DISPLAY_CODE_POINT_RANGE_GSHOCK.length; i += 1) {
            int[] key = DISPLAY_CODE_POINT_RANGE_GSHOCK[i];
            DISPLAY_CODE_POINT_RANGE_MAP.put(key[0], key[1]);
        }
    }

    /* Mapping from special code points to code points displayable on the watch */
    private static final int[][] SPECIAL_CODE_POINT_GSHOCK = {
        { 0x3000, 0x20 },   // IDEOGRAPHIC SPACE
        { 0x3001, 0x2C },   // IDEOGRAPHIC COMMA
        { 0x3002, 0x2E },   // IDEOGRAPHIC FULL STOP
        { 0x3008, 0x3C },   // LEFT ANGLE BRACKET
        { 0x3009, 0x3E },   // RIGHT ANGLE BRACKET
        { 0x300A, 0xAB },   // LEFT DOUBLE ANGLE BRACKET
        { 0x300B, 0xBB },   // RIGHT DOUBLE ANGLE BRACKET
        { 0x300C, 0xFF62 }, // LEFT CORNER BRACKET
        { 0x300D, 0xFF63 }, // RIGHT CORNER BRACKET
        { 0x301C, 0x7E },   // WAVE DASH
        { 0x3099, 0xFF9E }, // COMBINING VOICED SOUND MARK
        { 0x309A, 0xFF9F }, // COMBINING SEMI-VOICED SOUND MARK
        { 0x309B, 0xFF9E }, // VOICED SOUND MARK
        { 0x309C, 0xFF9F }, // SEMI-VOICED SOUND MARK
        { 0x30FB, 0xFF65 }, // KATAKANA MIDDLE DOT
        // Fullwidth ASCII variants to ASCII
        { 0xFF01, 0x21 },
        { 0xFF02, 0x22 },
        { 0xFF03, 0x23 },
        { 0xFF04, 0x24 },
        { 0xFF05, 0x25 },
        { 0xFF06, 0x26 },
        { 0xFF07, 0x27 },
        { 0xFF08, 0x28 },
        { 0xFF09, 0x29 },
        { 0xFF0A, 0x2A },
        { 0xFF0B, 0x2B },
        { 0xFF0C, 0x2C },
        { 0xFF0D, 0x2D },
        { 0xFF0E, 0x2E },
        { 0xFF0F, 0x2F },
        { 0xFF10, 0x30 },
        { 0xFF11, 0x31 },
        { 0xFF12, 0x32 },
        { 0xFF13, 0x33 },
        { 0xFF14, 0x34 },
        { 0xFF15, 0x35 },
        { 0xFF16, 0x36 },
        { 0xFF17, 0x37 },
        { 0xFF18, 0x38 },
        { 0xFF19, 0x39 },
        { 0xFF1A, 0x3A },
        { 0xFF1B, 0x3B },
        { 0xFF1C, 0x3C },
        { 0xFF1D, 0x3D },
        { 0xFF1E, 0x3E },
        { 0xFF1F, 0x3F },
        { 0xFF20, 0x40 },
        { 0xFF21, 0x41 },
        { 0xFF22, 0x42 },
        { 0xFF23, 0x43 },
        { 0xFF24, 0x44 },
        { 0xFF25, 0x45 },
        { 0xFF26, 0x46 },
        { 0xFF27, 0x47 },
        { 0xFF28, 0x48 },
        { 0xFF29, 0x49 },
        { 0xFF2A, 0x4A },
        { 0xFF2B, 0x4B },
        { 0xFF2C, 0x4C },
        { 0xFF2D, 0x4D },
        { 0xFF2E, 0x4E },
        { 0xFF2F, 0x4F },
        { 0xFF30, 0x50 },
        { 0xFF31, 0x51 },
        { 0xFF32, 0x52 },
        { 0xFF33, 0x53 },
        { 0xFF34, 0x54 },
        { 0xFF35, 0x55 },
        { 0xFF36, 0x56 },
        { 0xFF37, 0x57 },
        { 0xFF38, 0x58 },
        { 0xFF39, 0x59 },
        { 0xFF3A, 0x5A },
        { 0xFF3B, 0x5B },
        { 0xFF3C, 0x5C },
        { 0xFF3D, 0x5D },
        { 0xFF3E, 0x5E },
        { 0xFF3F, 0x5F },
        { 0xFF40, 0x60 },
        { 0xFF41, 0x61 },
        { 0xFF42, 0x62 },
        { 0xFF43, 0x63 },
        { 0xFF44, 0x64 },
        { 0xFF45, 0x65 },
        { 0xFF46, 0x66 },
        { 0xFF47, 0x67 },
        { 0xFF48, 0x68 },
        { 0xFF49, 0x69 },
        { 0xFF4A, 0x6A },
        { 0xFF4B, 0x6B },
        { 0xFF4C, 0x6C },
        { 0xFF4D, 0x6D },
        { 0xFF4E, 0x6E },
        { 0xFF4F, 0x6F },
        { 0xFF50, 0x70 },
        { 0xFF51, 0x71 },
        { 0xFF52, 0x72 },
        { 0xFF53, 0x73 },
        { 0xFF54, 0x74 },
        { 0xFF55, 0x75 },
        { 0xFF56, 0x76 },
        { 0xFF57, 0x77 },
        { 0xFF58, 0x78 },
        { 0xFF59, 0x79 },
        { 0xFF5a, 0x7a },
        { 0xFF5B, 0x7B },
        { 0xFF5C, 0x7C },
        { 0xFF5D, 0x7D },
        { 0xFF5E, 0x7E },
        { 0xFFE0, 0xA2 },   // FULLWIDTH CENT SIGN
        { 0xFFE1, 0xA3 },   // FULLWIDTH POUND SIGN
        { 0xFFE2, 0xAC },   // FULLWIDTH NOT SIGN
        { 0xFFE3, 0xAF },   // FULLWIDTH MACRON
        { 0xFFE4, 0xA6 },   // FULLWIDTH BROKEN BAR
        { 0xFFE5, 0xA5 },   // FULLWIDTH YEN SIGN
    };

    /**
     * Mapping Table for specials.
     */
    private static final SparseIntArray SPECIAL_CODE_POINT_MAP = new SparseIntArray();
    static {
        // Unlike the range map, this is a direct lookup from one code point to its replacement.
        // convertToDisplayString treats a stored 0 as no mapping, because SparseIntArray.get
        // returns 0 for missing keys, so no entry may map to 0. Every entry here maps to a nonzero
        // value.
        for (int i = 0; i < SPECIAL_CODE_POINT_GSHOCK.length; i += 1) {
            int[] key = SPECIAL_CODE_POINT_GSHOCK[i];
            SPECIAL_CODE_POINT_MAP.put(key[0], key[1]);
        }
    }


    /**
     * Range table used instead of the default one when the type is GMIX_GBA_400. It admits
     * full-width forms and CJK punctuation but fewer Latin-1 letters: 'é' (U+00E9) is in the
     * default 0xA1–0xFF range but becomes 0x1A here. The special map still runs first, so U+3001
     * turns into ',' before this table is consulted.
     */
    private static final int[][] DISPLAY_CODE_POINT_RANGE_GMIX = {
        { 0x1A, 0x1A },			/* substitute */
        { 0x20, 0x7E },			/* ASCII */
        { 0xA5, 0xA6 },			/* yen sign, broken bar */
        { 0xAB, 0xAD },			/* left-pointing double angle quotation mark, not sign, soft hyphen */
        { 0xAF, 0xB1 },			/* macron, degree sign, plus-minus sign */
        { 0xB4, 0xB4 },			/* acute accent */
        { 0xB7, 0xB8 },			/* middle dot, cedilla */
        { 0xBB, 0xBB },			/* right-pointing double angle quotation mark */
        { 0x3000, 0x3002 },		/* ideographic space, comma, full stop */
        { 0x3008, 0x300D },		/* angle brackets, corner brackets */
        { 0x301C, 0x301C },		/* wave dash */
        { 0x3041, 0x308D },		/* Hiragana */
        { 0x308F, 0x308F },		/* Hiragana WA */
        { 0x3092, 0x3093 },		/* Hiragana WO, N */
        { 0x3099, 0x309C },		/* voiced and semi-voiced sound marks */
        { 0x30A1, 0x30ED },		/* Katakana */
        { 0x30EF, 0x30EF },		/* Katakana WA */
        { 0x30F2, 0x30F4 },		/* Katakana WO, N, VU */
        { 0x30FB, 0x30FC },		/* Katakana middle dot, prolonged sound mark */
        { 0xFF01, 0xFF5E },		/* fullwidth ASCII variants */
        { 0xFF61, 0xFF9F },		/* half size katakana */
        { 0xFFE2, 0xFFE5 },		/* fullwidth not sign, macron, broken bar, yen sign */
    };
    private static final SparseIntArray DISPLAY_CODE_POINT_RANGE_GMIX_MAP = new SparseIntArray();
    static {
        // Filled the same way as DISPLAY_CODE_POINT_RANGE_MAP: the range start is the key and the
        // inclusive end is the value.
        for (int i = 0; i < DISPLAY_CODE_POINT_RANGE_GMIX.length; i += 1) {
            int[] key = DISPLAY_CODE_POINT_RANGE_GMIX[i];
            DISPLAY_CODE_POINT_RANGE_GMIX_MAP.put(key[0], key[1]);
        }
    }

    /**
     * Convert a string before stored in the watch.
     *
     * @param aSource the original string.
     * @param aDeviceType the device type.
     * @return an empty string if the given string is null, converted string otherwise.
     */
    @NonNull
    public static String convertToDisplayString(@Nullable String aSource, @NonNull DeviceType aDeviceType) {

        // Null becomes "" here, so the result is never null. An empty input also gives "".
        if (aSource == null) {
            return new String();
        }

        SparseIntArray specialMap = SPECIAL_CODE_POINT_MAP;
        SparseIntArray rangeMap = DISPLAY_CODE_POINT_RANGE_MAP;
        // Only GMIX_GBA_400 switches the range table. Every device type shares the same special
        // map.
        if (aDeviceType == DeviceType.GMIX_GBA_400) {
            rangeMap = DISPLAY_CODE_POINT_RANGE_GMIX_MAP;
        }

        int length = aSource.length();
        // The array is sized by code points, not chars, so a surrogate pair such as an emoji gives
        // a single output code point, normally 0x1A. The output has exactly one code point per
        // input code point.
        int array[] = new int[aSource.codePointCount(0, length)];
        int index =0;
        for (int i = 0; i < length; i = aSource.offsetByCodePoints(i, 1)) {

            int code = aSource.codePointAt(i);

            // The special mapping wins over the range test. Full-width 'Ａ' (U+FF21) becomes 'A'
            // (0x41). 'ア' (U+30A2) lies in the Katakana range and stays. A kanji such as U+6F22
            // matches neither and becomes SUBSTITUTE_CHAR.
            if( specialMap.get(code) != 0 ){
                code =  specialMap.get(code);
            }else{
                boolean actRange = false;
                // A linear scan over every range for each code point; break stops at the first
                // range that contains it.
                for (int j = 0; j < rangeMap.size(); j += 1) {
                    if (rangeMap.keyAt(j) <= code && code <= rangeMap.valueAt(j)) {
                        actRange = true;
                        break;
                    }
                }
                if (actRange == false) {
                    code = SUBSTITUTE_CHAR;
                }
            }
            array[index++] = code;
        }
        // The string is built from code points, so its length in chars can be shorter than the
        // input's when a surrogate pair collapses to the single char 0x1A.
        return new String(array, 0, array.length);
    }

    /**
     * Check if all of the characters include only substitution character.
     *
     * @param aSource the original string.
     * @return true if all of the character include only substitution character
     */
    public static boolean isAllSubstituteChar(@Nullable String aSource) {

        // Null counts as not all-substitute. An empty string has nothing to reject in the loop and
        // returns true, which the name builders use to turn an empty truncated name into null.
        if (aSource == null) {

            return false;
        }
        int length = aSource.length();
        for (int i = 0; i < length; i = aSource.offsetByCodePoints(i, 1)) {

            int code = aSource.codePointAt(i);
            if (code != SUBSTITUTE_CHAR) {

                return false;
            }
        }
        return true;
    }

    /**
     * Check if the substitute character is included in the string
     *
     * @param aSource the original string.
     * @param aMaxByteSize the limit of string.
     * @return position of substitute character. (-1...not include substitute character)
     */
    public static int getIndexOfSubstituteChar(@Nullable String aSource, int aMaxByteSize) {

        if (aSource == null) {

            return -1;
        }
        int index = 0;
        int length = aSource.length();
        for (int i = 0; (i < length) && (index < aMaxByteSize); i = aSource.offsetByCodePoints(i, 1), index += 1) {

            int code = aSource.codePointAt(i);
            if (code == SUBSTITUTE_CHAR) {

                return index;
            }
        }
        return -1;
    }

    /**
     * The contact data.
     */
    private static class ContactData {
        /**
         * Raw column values copied from getContactData. Any of them may be null when the contact
         * lacks that part.
         */
        private String mFamilyName;
        private String mGivenName;
        private String mPhoneticFamilyName;
        private String mPhoneticGivenName;
    }

    /**
     * Convert the time zone string in NTP format to the number of minutes it takes.
     * (daylight saving time omitted)
     *
     * @param aTimeZone NTP format time-zone
     * @return number of minutes such as 540
     */
    public static int getTimeZone(@NonNull String aTimeZone) {

        // "+9:00" gives hour 9 and minute 0, so 540. "-3:30" gives hour -3, and because the hour
        // is negative the minutes become -30, giving -180 - 30 = -210. "5:45" gives 345, and "9"
        // with no colon gives 540.
        String timeZone = aTimeZone;
        if (timeZone.startsWith("+")) {
            timeZone = timeZone.substring(1);
        }

        // A malformed number, including an empty string that splits into {""}, throws and returns
        // 0 through the catch. An input made only of colons, such as ":", splits into an empty
        // array and returns 0 at the end.
        String[] values = timeZone.split(":");
        if (values.length > 0) {
            int hour = 0;
            int minute = 0;

            try {
                hour = Integer.parseInt(values[0]);
                if (values.length > 1) {
                    minute = Integer.parseInt(values[1]);
                    if (hour < 0) {
                        minute = minute * -1;
                    }
                }
            } catch (NumberFormatException aException) {
                Log.w(Log.Tag.OTHER, "catch:", aException);
                return 0;
            }

            return (hour * 60) + minute;
        }
        return 0;
    }

    /**
     * Check if the day is equal to today in the GTS server time.
     *
     * @param aMillis date of the local time
     * @return Whether it is equal to the GTS time
     */
    public static boolean isTodayOnGtsTime(long aMillis) {

        // Both calendars come from TimeCorrectInfo, so the given instant and now are judged in the
        // same zone. Comparing YEAR as well stops the same day-of-year in different years from
        // matching.
        Calendar calendarA = TimeCorrectInfo.getInstance().currentCalendar();
        calendarA.setTimeInMillis(aMillis);

        Calendar calendarB = TimeCorrectInfo.getInstance().currentCalendar();

        return ((calendarA.get(Calendar.DAY_OF_YEAR) == calendarB.get(Calendar.DAY_OF_YEAR)) &&
            (calendarA.get(Calendar.YEAR) == calendarB.get(Calendar.YEAR)));
    }

    /**
     * Get the maximum length of the watch name according to the device type.
     *
     * @param aDeviceType the device type.
     * @return the maximum length.
     */
    public static int getLimitedWatchNameLength(DeviceType aDeviceType) {

        // GPW_2000 (model index 10) uses all features and gets 19. GMIX_GBA_400 (index 3), or a
        // null type, gets 20.
        if (aDeviceType != null && aDeviceType.isUseAllFeatures()) {
            return (LIMITED_WATCH_NAME_LENGTH - 1);
        }
        return LIMITED_WATCH_NAME_LENGTH;
    }

    /**
     * Get a input filter for the watch name.
     *
     * @param aDeviceType the device type.
     * @return the input filter for the watch name.
     */
    public static InputFilter[] getWatchNameInputFilters(DeviceType aDeviceType) {
        // Filters run in array order: the character filter first, then LengthFilter with the
        // per-type limit from getLimitedWatchNameLength.
        return new InputFilter[] {
            new InputFilter() {
                @Override
                public CharSequence filter(CharSequence aSource, int aStart, int aEnd,
                                           Spanned aDest, int aDstart, int aDend) {

                    // Returning "" replaces the whole inserted chunk with nothing. A single
                    // character outside printable ASCII 0x20–0x7E rejects the entire insertion, so
                    // pasting "Abé" inserts nothing rather than "Ab".
                    if (aSource == null || aDest == null) {

                        return "";
                    }

                    String source = aSource.toString();
                    for (int i = 0; i < source.length(); i += 1) {
                        char c = source.charAt(i);
                        if (c < 0x20 || 0x7e < c) {

                            return "";
                        }
                    }
                    // Returning aSource accepts the insertion as typed, spans included.
                    return aSource;
                }
            }, new InputFilter.LengthFilter(getLimitedWatchNameLength(aDeviceType))
        };
    }

    /**
     * Convert the number of minutes of time zone offset to a string.
     * The sign is always added. (e.g. "-1:00", "+5:45")
     *
     * @param aMinute minute time
     * @return String that expresses the value of minute to string
     */
    @NonNull
    public static String getTimeZone(int aMinute) {
        // Integer division truncates toward zero and the minutes use the absolute value, so the
        // sign comes from the hour. -210 gives hour -3 and minute 30, printed "-3:30". 540 gives
        // "+9" with no minutes part, and 345 gives "+5:45".
        int hour = aMinute / 60;
        int minute = Math.abs(aMinute)  % 60;
        if (minute == 0) {
            return String.format(Locale.ENGLISH, "%+d", hour);
        }
        return String.format(Locale.ENGLISH, "%+d:%02d", hour, minute);
    }

    /**
     * Create notification channels for activity notification.
     *
     * @param aContext the context of the handler. It is allowed to pass an application context.
     */
    public static void createNotificationChannels(@NonNull Context aContext) {
        // Without a NotificationManager, nothing is created and the method returns quietly.
        NotificationManager manager = aContext.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }

        // A channel's settings apply only when its id is first created. Calling this again with
        // existing ids keeps any changes the user made, and at most the name is updated.
        String name = aContext.getString(R.string.lib_notification_channel_notification);
        NotificationChannel notificationChannel = new NotificationChannel(MESSAGE_NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationChannel.enableVibration(true);
        notificationChannel.enableLights(true);
        notificationChannel.setShowBadge(true);
        manager.createNotificationChannel(notificationChannel);

        name = aContext.getString(R.string.lib_notification_channel_run_background);
        // The second channel is low importance and private on the lock screen, with no vibration,
        // lights or badge. notifyMessage never posts to it.
        notificationChannel = new NotificationChannel(FOREGROUND_NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationChannel.enableVibration(false);
        notificationChannel.enableLights(false);
        notificationChannel.setShowBadge(false);
        manager.createNotificationChannel(notificationChannel);
    }

    /**
     * Activity notification, titled with the application label.
     *
     * @param aContext the context of the handler. It is acceptable to pass an application context.
     * @param aCommand the message text.
     * @param aNotificationId the identifier of the notification.
     * @see #notifyMessage(Context, String, String, int, boolean)
     */
    public static void notifyMessage(@NonNull Context aContext,
                                     @Nullable String aCommand,
                                     int aNotificationId) {

        // The title is the app's own label, read from this context's ApplicationInfo, and the
        // message is never posted as ongoing.
        String title = aContext.getPackageManager()
               .getApplicationLabel(aContext.getApplicationInfo())
               .toString();
        notifyMessage(aContext, title, aCommand, aNotificationId, false);
    }

    /**
     * Activity notification
     *
     * @param aContext the context of the handler. It is acceptable to pass an application context.
     * @param aTitle the title.
     * @param aCommand the message text.
     * @param aNotificationId the identifier of the notification.
     * @see #notifyMessage(Context, String, String, int, boolean)
     */
    public static void notifyMessage(@NonNull Context aContext,
                                     @Nullable String aTitle,
                                     @Nullable String aCommand,
                                     int aNotificationId) {

        notifyMessage(aContext, aTitle, aCommand, aNotificationId, false);
    }

    /**
     * Activity notification
     *
     * @param aContext the context of the handler. It is acceptable to pass an application context.
     * @param aTitle the title.
     * @param aCommand the message text.
     * @param aId the identifier of the notification.
     * @param aOnGoing whether the notification is on going one (case such as music reproduction etc.)
     */
    public static void notifyMessage(@NonNull Context aContext,
                                     @Nullable String aTitle,
                                     @Nullable String aCommand,
                                     int aId,
                                     boolean aOnGoing) {

        // The application context is used for the PendingIntent and the manager, so neither keeps
        // a short-lived Activity context alive.
        Context context = aContext.getApplicationContext();

        // From API 33, posting needs the POST_NOTIFICATIONS runtime permission. Without it the
        // method logs and returns, so the caller gets no error.
        if (Build.VERSION.SDK_INT >= 33 && ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

            Log.w(Log.Tag.OTHER, "CasioLibUtil.notifyMessage() POST_NOTIFICATIONS is not granted.");
            return;
        }

        // Every call shares request code 0 and FLAG_UPDATE_CURRENT, so all these notifications
        // point at one PendingIntent whose Intent is updated to the latest. The final false makes
        // it immutable. The target class comes from the CasioLib configuration.
        PendingIntent notificationIntent = PendingIntentCompat.getActivity(context, 0,
            new Intent(context, CasioLib.getInstance().getConfig().mTopClass), PendingIntent.FLAG_UPDATE_CURRENT, false);

        int smallIcon = CasioLib.getInstance().getConfig().mNotificationSmallIconResId;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CasioLibUtil.MESSAGE_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(smallIcon)
            .setContentTitle(aTitle)
            .setContentText(aCommand)
            .setTicker(aCommand)
            .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(aTitle).bigText(aCommand))
            .setContentIntent(notificationIntent)
            .setOngoing(aOnGoing)
            .setAutoCancel(!aOnGoing);

        // Only APP_NOTIFICATION_WITH_RINGTONE_ID requests the default sound through setDefaults.
        if (aId == CasioLibUtil.APP_NOTIFICATION_WITH_RINGTONE_ID) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Posting with an id that is already shown replaces that notification instead of adding a
        // second one.
        notificationManager.notify(aId, builder.build());
    }

    /**
     * Cancel activity notification
     *
     * @param aContext the context of the handler. It is acceptable to pass an application context.
     * @param aId Identifier for notification to be canceled
     *
     * @see #notifyMessage(Context, String, String, int, boolean)
     */
    public static void cancelNotifyMessage(@NonNull Context aContext,
                                           int aId) {

        // Cancels by id only, which matches notifyMessage, since it posts without a tag.
        Context context = aContext.getApplicationContext();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(aId);
    }

    /**
     * Check whether the locale setting of the operating system is Japanese or not.
     *
     * @return true if set to Japanese.
     */
    public static boolean isJapaneseOnLocale() {
        // Checks only the JVM default locale, not the app configuration used by
        // getDisplayStringFromContactId. "ja" and "ja_JP" count, but a Japanese locale with a
        // script or variant, or with another country, does not.
        Locale locale = Locale.getDefault();

        // Locale.JAPAN=ja_JP, Locale.JAPANESE=ja
        return Locale.JAPAN.equals(locale) || Locale.JAPANESE.equals(locale);
    }

    /**
     * Determine whether the device is a Samsung product or not.
     *
     * @param aContext the context of the handler.
     * @return true if the device is a Samsung product.
     */
    public static boolean isSamsung(@NonNull Context aContext) {

        // Three checks in order: an exact, case-sensitive brand string; for two other brand
        // values, whether any package in SAMSUNG_APPS is installed; and finally the manufacturer
        // string compared ignoring case.
        String brand = Build.BRAND;
        String manufacturer = Build.MANUFACTURER;
        Log.d(Log.Tag.OTHER, "isSamsung() brand=" + brand + ", manufacturer=" + manufacturer);

        if ("samsung".equals(brand)) {
            return true;
        }

        if ("KDDI".equals(brand) || "SBM".equals(brand)) {
            PackageManager pm = aContext.getPackageManager();
            // The loop stops at the first installed package. HashMap iteration order is
            // unspecified, which only changes which labels get logged.
            for (Map.Entry<String, String> entry : SAMSUNG_APPS.entrySet()) {
                try {
                    getApplicationInfo(pm, entry.getKey());
                    Log.d(Log.Tag.OTHER, "  installed " + entry.getValue());
                    return true;

                } catch (PackageManager.NameNotFoundException e) {
                    Log.d(Log.Tag.OTHER, "  not installed " + entry.getValue());
                }
            }
        }
        return "samsung".equalsIgnoreCase(manufacturer);
    }

    /**
     * Determine whether to implement a specific conversion for the Qualcomm Bluetooth 5.0 stack.
     *
     * @return true if the specific conversion for Qualcomm Bluetooth stack is required
     */
    public static boolean isNeedCorrectQualcommBT5_0() {

        // Logs the API level and then returns true on every device.
        int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedCorrectQualcommBT5_0() sdk_int=" + sdk_int);
        return true;
    }

    /** Call reconnect API brand list */
    private static final String CALL_RECONNECT_API_BRANDS[] = {
    };

    /**
     * Determine whether to implement a specific conversion to call Bluetooth connection(Reconnect) API.
     *
     * @return true if the specific conversion for Bluetooth connection API is required
     */
    public static boolean isNeedCallReconnectApi() {

        // CALL_RECONNECT_API_BRANDS is empty, so the loop never matches and the method returns
        // false after logging.
        String brand = Build.BRAND;
        Log.d(Log.Tag.USER, "isNeedCallReconnectApi() brand=" + brand);
        if (brand != null) {
            for (String callReconnctBrand : CALL_RECONNECT_API_BRANDS) {
                if (brand.equals(callReconnctBrand)) {
                    Log.d(Log.Tag.USER, "This android device brand is call reconnect api. brand=" + brand);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Get timeout period for appropriate interruption to complete link-loss alert and alert level configuration.
     *
     * @param aContext the context of the handler.
     * @return timeout period (ms). Obtain 0 if overlay pairing is unnecessary
     */
    public static long getWaitTimeForPairing(@NonNull Context aContext) {
        // isNeedOverlayPairing returns true for every device, and SHORT_WAIT_FOR_PAIRING_MODELS is
        // empty, so the result is OVERLAY_WAIT_TIME (15000 ms) in every case.
        if (isNeedOverlayPairing(aContext)) {
            if (isShortWaitForPairing()) {
                return OVERLAY_WAIT_TIME_SHORT;
            }
            return OVERLAY_WAIT_TIME;
        }
        return 0L;
    }

    /**
     * Check whether the smartphone is required overlay pairing or not.
     *
     * @param aContext the context of the handler.
     * @return true if overlay pairing is required.
     */
    private static boolean isNeedOverlayPairing(@NonNull Context aContext) {

        // isSamsung and the API level are evaluated only for the log line; the result is true
        // regardless of them.
        boolean isSamsung = isSamsung(aContext);
        int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedOverlayPairing() isSamsung=" + isSamsung + ", sdk_int=" + sdk_int);
        return true;
    }

    /** Models that need to use short wait time for Pairing */
    private static final String SHORT_WAIT_FOR_PAIRING_MODELS[] = {
    };

    /**
     * Check if the short wait time is needed for pairing.
     *
     * @return true if the short wait time is needed.
     */
    private static boolean isShortWaitForPairing() {

        // An exact Build.MODEL match against SHORT_WAIT_FOR_PAIRING_MODELS. With that array empty,
        // the result is false, and a null model also gives false.
        String model = Build.MODEL;
        Log.d(Log.Tag.USER, "isShortWaitForPairing() model=" + model);
        if (model != null) {
            for (String shortModel : SHORT_WAIT_FOR_PAIRING_MODELS) {
                if (model.equals(shortModel)) {
                    Log.d(Log.Tag.USER, "This android device model is need long wait for pairing. model=" + model);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Get timeout period before reattempting paring and setting for BLE communication.
     *
     * @param aContext the context of the handler.
     * @return timeout period (ms). 0 if waiting time MUST NOT be required
     */
    public static long getWaitTimeForRewriteSettingForBLE(@NonNull Context aContext) {
        // Checks run in priority order. The brand check gives 3000 ms before any model test.
        // MODEL_NAME_KYV35 gives REWRITE_SETTING_FOR_BLE_WAIT_TIME_SHORT. An exact entry in
        // NO_WAIT_TIME_FOR_REWRITE_SBLE_MODELS gives 0, and any other phone waits
        // REWRITE_SETTING_FOR_BLE_WAIT_TIME (12000 ms).
        boolean isSamsung = isSamsung(aContext);
        String model = Build.MODEL;
        int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "getWaitTimeForRewriteSettingForBLE() isSamsung=" + isSamsung + ", model=" + model + ", sdk_int=" + sdk_int);
        if (isSamsung) {
            return 3000;
        }
        if (MODEL_NAME_KYV35.equals(model)) {
            return REWRITE_SETTING_FOR_BLE_WAIT_TIME_SHORT;
        }
        String[] modelNoWaitLiset = NO_WAIT_TIME_FOR_REWRITE_SBLE_MODELS;
        for (String tempModel : modelNoWaitLiset) {
            if (model.equals(tempModel)) {
                return 0;
            }
        }
        return REWRITE_SETTING_FOR_BLE_WAIT_TIME;
    }

    /**
     * Check whether the device is required ACTION intent for executing pairing or not (Register in accordance with connection event).
     *
     * @param aContext the context of the handler.
     * @param aDeviceType the device type.
     * @return true if pairing on connect is required.
     */
    public static boolean isPairingOnConnect(@NonNull Context aContext, @Nullable DeviceType aDeviceType) {

        boolean isSamsung = isSamsung(aContext);
        int sdk_int = Build.VERSION.SDK_INT;
        String model = Build.MODEL;
        Log.d(Log.Tag.USER, "isPairingOnConnect() deviceType=" + aDeviceType + ", isSamsung=" + isSamsung + ", sdk_int=" + sdk_int + ", model=" + model);
        // A null type returns true before any model test. Next, types with model index 7 or more
        // (isNoPairing) return false whatever the phone.
        if (aDeviceType == null) {
            return true;
        }
        if (aDeviceType.isNoPairing()
        ) {
            return false;
        }
        // For the remaining types (index 6 or less), a phone in PAIRING_ON_CONNECT_MODELS, or
        // MODEL_NAME_KYV35 or MODEL_NAME_SHV32, returns true.
        String[] modelPairingList = PAIRING_ON_CONNECT_MODELS;
        for (String tempModel: modelPairingList){
            if(model.equals(tempModel)){
                return true;
            }
        }
        if( MODEL_NAME_KYV35.equals(model) || MODEL_NAME_SHV32.equals(model) ) {
            return true;
        }
        //EQB-500 pairing specification
        if(aDeviceType == DeviceType.CASIO_EQB_500){
            // For CASIO_EQB_500 both brand branches return false, so this type gives false
            // whenever the phone-model checks above did not match. Of the other remaining types,
            // only GMIX_GBA_400 on a phone passing the brand check returns true.
            if(isSamsung){
                return false;
            }
            if(!isSamsung){
                return false;
            }
            return true;
        }
        //GBA-400 and samsung pairing specification
        return isSamsung && aDeviceType == DeviceType.GMIX_GBA_400;
    }

    /**
     * Check whether the device is required to call the pairing API on connect.
     *
     * @param aContext the context of the handler.
     * @return true if the pairing API should be called on connect.
     */
    public static boolean isCallPairingOnConnect(@NonNull Context aContext) {

        int sdk_int = Build.VERSION.SDK_INT;
        boolean isSamsung = isSamsung(aContext);
        String model = Build.MODEL;
        Log.d(Log.Tag.USER, "isCallPairingOnConnect() sdk_int=" + sdk_int + ", isSamsung=" + isSamsung + ", model=" + model);
        // Same phone-model rules as isPairingOnConnect but with no device type:
        // CALL_PAIRING_ON_CONNECT_MODELS first, then MODEL_NAME_KYV35 and MODEL_NAME_SHV32, and
        // finally the brand check decides. A null model skips the list.
        if (model != null) {
            for (String pairingModel : CALL_PAIRING_ON_CONNECT_MODELS) {
                if (model.equals(pairingModel)) {
                    Log.d(Log.Tag.USER, "This android device model is call pairing api on connect. model=" + model);
                    return true;
                }
            }
        }
        if( MODEL_NAME_KYV35.equals(model) || MODEL_NAME_SHV32.equals(model) ) {
            return true;
        }
        return isSamsung;
    }

    /**
     * Check whether the connection priority should be requested on connect.
     *
     * @param aContext the context of the handler.
     * @param aDeviceType the device type.
     * @param aBondState the bond state of the device.
     * @param aConnectAfterBtReboot whether connecting after Bluetooth was restarted.
     * @return true if the connection priority should be requested.
     */
    public static boolean isCallConnectionPriorityOnConnect(@NonNull Context aContext, @Nullable DeviceType aDeviceType,
                                                            int aBondState, boolean aConnectAfterBtReboot) {

        int sdk_int = Build.VERSION.SDK_INT;
        boolean isSamsung = isSamsung(aContext);
        String model = Build.MODEL;
        Log.d(Log.Tag.USER, "isCallConnectionPriorityOnConnect() deviceType=" + aDeviceType + ", bondState=" + aBondState + ", connectAfterBtReboot=" + aConnectAfterBtReboot + ", sdk_int=" + sdk_int + ", isSamsung=" + isSamsung + ", model=" + model);
        // All of these must hold: a type that requests priority, a phone failing the brand check,
        // and either no bond yet or a connect not following a Bluetooth restart. Then the phone
        // model must appear in CALL_CONNECTION_PRIORITY_ON_CONNECT_MODELS, which is empty, so the
        // method returns false in every case.
        if (aDeviceType != null && aDeviceType.isRequestConnectionPriorityOnConnect() && !isSamsung
            && (aBondState == BluetoothDevice.BOND_NONE || !aConnectAfterBtReboot)) {
            for (String priorityModel : CALL_CONNECTION_PRIORITY_ON_CONNECT_MODELS) {
                if (priorityModel.equals(model)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check whether the GATT cache should be refreshed on disconnect.
     *
     * @param aContext the context of the handler.
     * @return true if refresh is required.
     */
    public static boolean isCallRefreshOnDisconnect(@NonNull Context aContext) {

        boolean isSamsung = isSamsung(aContext);
        String model = Build.MODEL;
        int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isCallRefreshOnDisconnect() isSamsung=" + isSamsung + ", model=" + model + ", sdk_int=" + sdk_int);
        // Only MODEL_NAME_KYV35 returns true. The brand check and API level are evaluated for the
        // log line alone.
        if (MODEL_NAME_KYV35.equals(model)) {
            return true;
        }
        return false;
    }

    /**
     * Check whether the device model uses a large phone finder volume.
     *
     * @return true if a large volume is used.
     */
    public static boolean isLargePhoneFinderVolume() {

        String model = Build.MODEL;
        Log.d(Log.Tag.USER, "isLargePhoneFinderVolume() model=" + model);
        // Exact matches against LARGE_PHONE_FINDER_VOLUME_MODELS; a null model returns false.
        if (model != null) {
            for (String largeModel : LARGE_PHONE_FINDER_VOLUME_MODELS) {
                if (model.equals(largeModel)) {
                    Log.d(Log.Tag.USER, "This android device model is large phone finder volume. model=" + model);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check whether switching the app control is enabled.
     *
     * @param aContext the context of the handler.
     * @return true if enabled.
     */
    public static boolean isEnableSwitchAppControl(@NonNull Context aContext) {

        boolean isSamsung = isSamsung(aContext);
        int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isEnableSwitchAppControl() isSamsung=" + isSamsung + ", sdk_int=" + sdk_int);
        // The inverse of the brand check, independent of API level.
        return !isSamsung;
    }

    /**
     * Check whether the device is required execution of API to create pairing or not.
     *
     * @return true to enable.
     */
    public static boolean isEnableCallCreateBondApi() {
        return true;
    }

    /**
     * Limit the MTU size on devices that need a small MTU.
     *
     * @param aMtu the requested MTU size.
     * @return the MTU size to use.
     */
    public static int getSmallMtuSizeIfNeed(int aMtu){
        int ret = aMtu;
        // On the matched model a request of 517 gives 200, while 185 stays 185, because Math.min
        // keeps the smaller value. Every other model keeps the requested value.
        if (isXiaomiMi11Lite5G()){
            ret = Math.min(aMtu, MTU_SIZE_SMALL);
        }
        Log.d(Log.Tag.BLUETOOTH, "CasioLibUtil#getSmallMtuSizeIfNeed(" + aMtu + ") ret=" + ret);
        return ret;
    }

    public static boolean isNeedConnectToDummyOnConnectAuto() {

        int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedConnectToDummyOnConnectAuto() sdk_int=" + sdk_int);
        // True from API 28 upward and false below.
        if(sdk_int >= 28){
            return true;
        }
        return false;
    }

    public static boolean isNeedResetConnectAutoForAutoConnectTime() {

        int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedResetConnectAutoForAutoConnectTime() sdk_int=" + sdk_int);
        // Returns true on every API level; the level is only logged.
        return true;
    }

    public static boolean isNeedInvalidForConnectAutoAfterBootCompleted() {

        int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedInvalidForConnectAutoAfterBootCompleted() sdk_int=" + sdk_int);
        // Returns true on every API level; the level is only logged.
        return true;
    }

    public static boolean isNeedInvalidForConnectAutoAfterAirPlaneModeChanged() {

        int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedInvalidForConnectAutoAfterAirPlaneModeChanged() sdk_int=" + sdk_int);
        // Returns true on every API level; the level is only logged.
        return true;
    }


    public static boolean isNeedCannotConnectBackgroundNotificationImmediately() {

        int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedCannotConnectBackgroundNotificationImmediately() sdk_int=" + sdk_int);
        // Same API 28 threshold as isNeedConnectToDummyOnConnectAuto.
        if (sdk_int >= 28) {
            return true;
        }
        return false;
    }

    /**
     * Check whether the device uses a random address.
     *
     * @param aContext the context of the handler.
     * @return always false.
     */
    static public boolean isRandomAddress(@NonNull Context aContext) {

        boolean isSamsung = isSamsung(aContext);
        int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isRandomAddress() isSamsung=" + isSamsung + ", sdk_int=" + sdk_int);
        // Returns false whatever values were logged.
        return false;
    }

    /**
     * Check whether to wait for the first write after Bluetooth state changes.
     *
     * @return always true.
     */
    static public boolean isWaitFirstWriteOnBluetoothChanged() {

        int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isWaitFirstWriteOnBluetoothChanged() sdk_int=" + sdk_int);
        // Returns true on every API level.
        return true;
    }

    static public boolean isEnableCallRemoveBondApi(@NonNull Context aContext) {

        boolean isSamsung = isSamsung(aContext);
        int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isEnableCallRemoveBondApi() isSamsung=" + isSamsung + ", sdk_int=" + sdk_int);
        // Returns true whatever the brand check and API level give; both are only logged.
        return true;
    }

    static public boolean isWaitAfterWritingFirstDestinationOfKeyCommander(@NonNull Context aContext) {

        boolean isSamsung = isSamsung(aContext);
        int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isWaitAfterWritingFirstDestinationOfKeyCommander() isSamsung=" + isSamsung + ", sdk_int=" + sdk_int);
        // Follows the brand check alone; the API level is only logged.
        if( isSamsung){
            return true;
        }
        return false;
    }

    static public boolean isUseLowRssiLevels(@NonNull Context aContext) {

        boolean isSamsung = isSamsung(aContext);
        int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isUseLowRssiLevels() isSamsung=" + isSamsung + ", sdk_int=" + sdk_int);
        // Returns false whatever values were logged.
        return false;
    }
    static public boolean isUseSettingForBleForDisconnect(){
        int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isUseSettingForBleForDisconnect() sdk_int=" + sdk_int);
        return true;
    }
    static public boolean isNeedLocationSettingsForScan() {

        int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedLocationSettingsForScan() sdk_int=" + sdk_int);
        return true;
    }

    public static int getMaxMtuSizeForAirData() {

        int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "getMaxMtuSizeForAirData() sdk_int=" + sdk_int);
        // A fixed 110 whatever the API level. The one-argument overload below returns its argument
        // unchanged.
        return 110;
    }

    public static int getMaxMtuSizeForAirData(int aMaxSize) {

        int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "getMaxMtuSizeForAirData() sdk_int=" + sdk_int);
        return aMaxSize;
    }

    static public boolean isUseCompanion() {
        return false;
    }

    static public boolean isEnableUpdateDstOnPairing(@NonNull Context aContext) {
        return false;
    }

    /**
     * Copy method.
     *
     * @param aSource [IN] Copy source file
     * @param aDest [IN]  Destination
     * @throws IOException General IO error.
     */
    public static void copyFile(@NonNull File aSource, @NonNull File aDest) throws IOException {

        // Missing parent folders are created first. A parent that cannot be created shows up as a
        // FileNotFoundException from FileOutputStream.
        aDest.getParentFile().mkdirs();

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(aSource);
            // Only the output is buffered, since the copy loop already reads 8 KiB at a time. An
            // existing destination file is truncated.
            out = new BufferedOutputStream(new FileOutputStream(aDest));
            copyFile(in, out);
        } finally {
            // Both streams are closed in finally. Closing the buffered output flushes it, so a
            // write error can surface from close().
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Copy the streams.
     *
     * @param aInputStream [IN] A stream that reads from
     * @param aOutputStream [IN] A stream that written to
     * @throws IOException General IO error.
     */
    public static void copyFile(@NonNull InputStream aInputStream, @NonNull OutputStream aOutputStream) throws IOException {
        // Copies until read returns -1. Neither stream is flushed or closed here; that is left to
        // the caller.
        byte[] buffer = new byte[8192];
        while (true) {
            int amount = aInputStream.read(buffer);
            if (amount == -1) {
                break;
            }
            aOutputStream.write(buffer, 0, amount);
        }
    }

    /**
     * Delete the file.
     *
     * @param aFile file to delete
     */
    public static void deleteFile(@NonNull File aFile) {
        // Depth-first: a directory's children are deleted before the directory itself, because
        // File.delete fails on a non-empty directory. Failures are only logged, and a path that
        // does not exist is a no-op.
        Log.d(Log.Tag.FILE, "deleteFile() file=" + aFile);
        if (aFile.exists()) {
            if (aFile.isFile()) {
                if (!aFile.delete()) {
                    Log.w(Log.Tag.FILE, "failed delete file. file=" + aFile);
                }
            } else if (aFile.isDirectory()) {
                File[] files = aFile.listFiles();
                for (File file : files) {
                    deleteFile(file);
                }
                if (!aFile.delete()) {
                    Log.w(Log.Tag.FILE, "failed delete file. file=" + aFile);
                }
            }
        }
    }

    /**
     * Data is output as a CSV file.
     *
     * @param aContext [IN] Context
     * @param aFile [IN] Output file object
     * @param aRecords [IN] Data object array
     * @param aDelimiter [IN]   Delimiter character
     * @return true=success, false=failure
     */
    public static boolean outputCsvFile(@NonNull Context aContext,
                                        @NonNull File aFile, @NonNull List<List<String>> aRecords, @NonNull String aDelimiter) {
        BufferedWriter writer = null;
        try {
            // Opened with append set to false, so an existing file is replaced. Text is written as
            // UTF-8 whatever the platform default.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(aFile, false), "UTF-8"));
            for (List<String> record : aRecords) {
                // Fields are joined as given, with no quoting or escaping. With ",",
                // [["a","b"],["c"]] writes "a,b" and "c" on separate lines, and an empty record
                // writes an empty line.
                StringBuilder lineData = new StringBuilder();
                for (String string : record) {
                    if (lineData.length() > 0) {
                        lineData.append(aDelimiter);
                    }
                    lineData.append(string);
                }
                writer.write(lineData.toString());
                // newLine uses the platform line separator, which is "\n" on Android.
                writer.newLine();
            }
            writer.flush();
            // The modified time is set from TimeCorrectInfo's device clock; the boolean result of
            // setLastModified is ignored.
            aFile.setLastModified(TimeCorrectInfo.getDeviceCurrentTimeMillis());
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
            return false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException aE) {
                }
            }
        }
        // Reached only after a successful write. The scan makes the file visible through
        // MediaStore with MIME type text/plain and no completion callback.
        MediaScannerConnection.scanFile(aContext.getApplicationContext(),
           new String[] { aFile.getAbsolutePath() }, new String[] { "text/plain" }, null);
        return true;
    }

    /**
     * Obtain the Digested value (hash value) of the specified file.
     *
     * @param  aFile [IN] Target file
     * @return MD5 hash value in 32 digits. If the acquisition of Digest value fails, NULL
     */
    public static String getMD5CheckSum(@NonNull File aFile) {
        MessageDigest digest;
        try {
            // Every Java platform must provide MD5, so this null return is not expected in
            // practice.
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.w(Log.Tag.OTHER, "catch: file=" + aFile, e);
            return null;
        }
        InputStream inputStream;
        try {
            inputStream = new FileInputStream(aFile);
        } catch (FileNotFoundException e) {
            Log.w(Log.Tag.OTHER, "catch: file=" + aFile, e);
            return null;
        }
        byte[] buffer = new byte[1024];

        try {
            while (true) {
                int amount = inputStream.read(buffer);
                // Stops at -1 at the end of the file; the <= 0 test also stops on a zero count.
                if (amount <= 0) {
                    break;
                }
                digest.update(buffer, 0, amount);
            }
            // BigInteger with signum 1 reads the digest as unsigned, and toString(16) drops
            // leading zeros. %32s pads them back as spaces, which become '0'. A digest starting
            // with byte 0x0A prints 31 digits beginning with "a", which is then padded to "0a…".
            return String.format("%32s", new BigInteger(1, digest.digest()).toString(16)).replace(' ', '0');
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch: file=" + aFile, e);
        } finally {
            try {
                // The stream is closed on both the success path and the IOException path; a
                // failure while closing is ignored.
                inputStream.close();
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * Match the MD5 hash value.
     *
     * @param aCheckSum  [IN]  MD5 hash value obtained by external search
     * @param aOther [IN] MD5 hash value to be matched
     * @return true if the hash values match
     */
    public static boolean isEqualsMD5CheckSum(@Nullable String aCheckSum, @Nullable String aOther) {

        // Both values lose every space and are lower-cased before comparing, so "AB CD" equals
        // "abcd". A null on either side never matches.
        if (aCheckSum == null || aOther == null) {
            return false;
        }

        String checkSum = aCheckSum.replace(" ", "");
        String other = aOther.replace(" ", "");
        return toLowerCase(checkSum).equals(toLowerCase(other));
    }

    /**
     * Remove the extension.
     *
     * @param   aFileName [IN] File name
     * @return  Removed file name
     */
    public static String getNameWithoutExtension(@NonNull String aFileName) {

        // "data.zip" gives "data", and "a.b.zip" gives "a.b" because only the last dot counts.
        // ".zip" (dot at index 0) and "data" (no dot) both give null.
        int index = aFileName.lastIndexOf('.');
        if (index > 0) {
            return aFileName.substring(0, index);
        } else {
            return null;
        }
    }

    /**
     * Unzip the ZIP file.
     *
     * @param   aFile [IN] Compressed file
     * @return  After extraction, newly created folder. null if failure
     */
    @Nullable
    public static File unzipFile(@NonNull File aFile) {
        // The output folder sits next to the archive and takes its name without the extension. A
        // name with no usable extension stops here with null.
        String name = getNameWithoutExtension(aFile.getName());
        if (name == null) {
            Log.w(Log.Tag.FILE, "can not create folder name. file=" + aFile);
            return null;
        }
        File folder = new File(aFile.getParentFile(), name);
        // Fails when the path exists as a plain file or cannot be created. An existing folder is
        // reused, and files already in it can be overwritten.
        if (folder.exists() && !folder.isDirectory() || !folder.exists() && !folder.mkdir()) {
            Log.w(Log.Tag.FILE, "can not create folder. file=" + aFile);
            return null;
        }
        try {
            ZipInputStream inputStream = new ZipInputStream(new FileInputStream(aFile));

            while (true) {
                ZipEntry ze = inputStream.getNextEntry();
                if (ze == null) {
                    break;
                }
                // Only the last path segment of each entry name is kept. All entries therefore
                // land directly in the folder, and entries with the same file name in different
                // directories overwrite each other.
                File file = new File(ze.getName());
                BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(new File(folder, file.getName())));
                byte[] buffer = new byte[1024];
                while (true) {
                    int amount = inputStream.read(buffer);
                    if (amount == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, amount);
                }
                // Each entry's output is closed after its data is written. On any exception the
                // method logs and returns null, and files written so far stay in the folder.
                inputStream.closeEntry();
                outputStream.close();
            }
            return folder;
        } catch (Exception aE) {
            Log.w(Log.Tag.FILE, "catch:", aE);
        }
        return null;
    }

    /**
     * Check whether the device is a Xiaomi Mi 11 Lite 5G.
     *
     * @return true if the device is a Xiaomi Mi 11 Lite 5G.
     */
    private static boolean isXiaomiMi11Lite5G(){
        // Both strings are lower-cased with Locale.ROOT, so the comparison ignores case whatever
        // the device language.
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        String model = Build.MODEL;
        model = model.toLowerCase(Locale.ROOT);
        return manufacturer.equals("xiaomi") && model.equals("m2101k9r");
    }
    /**
     * Determine whether the device is a HarmonyOS (Huawei product) device or not.
     *
     * @return true if the device is a HarmonyOS device.
     */
    public static boolean isHarmonyOS() {

        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        int sdkInt = Build.VERSION.SDK_INT;
        String model = Build.MODEL;

        // VERSION_CODE_OREO + 5 is 31, so API 31 or later is required alongside the manufacturer
        // string and the model pattern.
        return (manufacturer.equals("huawei") &&
                sdkInt >= VERSION_CODE_OREO + 5 &&
                isHarmonyModel(model));
    }

    public static boolean isHarmonyModel(String aModel){
        // Three letters, a hyphen, "AL" in either case, two digits and an optional letter.
        // "ABC-AL00" and "ABC-al10X" match; "ABC-TL00" and "ABCD-AL00" do not. matches() requires
        // the whole string to fit.
        return aModel.matches("^[A-Za-z]{3}-[Aa][Ll]\\d{2}[A-Za-z]?$");
    }


    /**
     * Get total length.
     *
     * @param parts [IN]   Array of byte [] to be combined
     * @return Total length
     */
    private static int calcArrays(@NonNull byte[][] parts) {
        // Null parts count as zero length, matching concatArray, which skips them when copying.
        int len = 0;
        for (byte[] b : parts) {
            if (b != null) {
                len += b.length;
            }
        }
        return len;
    }

    /**
     * Join a plurality of byte [].
     *
     * @param parts [IN]   Array of byte [] to be combined
     * @return Joined byte []
     */
    public static byte[] concatArray(@NonNull byte[][] parts) {
        // {{1,2}, null, {}, {3}} gives {1,2,3}. The result is always a new array, empty when every
        // part is null or empty.
        int len = calcArrays(parts);
        byte[] ret = new byte[len];
        int offset = 0;
        for (byte[] b : parts) {
            if(b == null || b.length <= 0){
                continue;
            }
            System.arraycopy(b, 0, ret, offset, b.length);
            offset += b.length;
        }
        return ret;
    }

    /**
     * Convert the first two bytes (little-endian) to int.
     *
     * @param aByteArray [IN]   Byte array
     * @return Conversion result.
     */
    public static int get2bytesToInt(@NonNull byte[] aByteArray) {
        // Little-endian: the first byte is the low byte. Masking with 0xff removes sign extension,
        // so {0x34, 0x12} gives 0x1234 = 4660 and {(byte)0xFF, (byte)0xFF} gives 65535, never a
        // negative value.
        return (aByteArray[0] & 0x0ff) | (aByteArray[1] & 0x0ff) << 8;
    }

    /**
     * Convert two bytes (little-endian) from the specified position to int.
     *
     * @param aByteArray [IN]   Byte array
     * @param offset [IN]         Start position
     * @return Conversion result.
     */
    public static int get2bytesToInt(@NonNull byte[] aByteArray, int offset) {
        // Same as the one-argument form starting at offset; offset + 1 must lie inside the array.
        return (aByteArray[offset] & 0xff) | (aByteArray[offset + 1] & 0xff) << 8;
    }

    /**
     * Convert the first three bytes (little-endian) to int.
     *
     * @param aByteArray [IN]   Byte array
     * @return Conversion result.
     */
    public static int get3bytesToInt(@NonNull byte[] aByteArray) {
        // 3 byte can represent 2^24 and can be expressed in int.
        // Little-endian
        int value = (aByteArray[0] & 0x0ff)
            + ((aByteArray[1] & 0x0ff) << 8)
            + ((aByteArray[2] & 0x0ff) << 16);
        // {0x01, 0x00, 0x01} gives 1 + 65536 = 65537. The largest possible value is 16777215, so
        // the result is never negative.
        return value;
    }

    /**
     * Convert the first four bytes (little-endian) to long.
     *
     * @param aByteArray [IN]   Byte array
     * @return Conversion result.
     */
    public static long get4bytesToLong(byte[] aByteArray) {
        // 4 byte can represent 2^32 and can be expressed in long.
        // Little-endian
        long value = (aByteArray[0] & 0x0ff)
            + ((aByteArray[1] & 0x0ff) << 8)
            + ((aByteArray[2] & 0x0ff) << 16)
            + ((long)(aByteArray[3] & 0x0ff) << 24);
        // The last byte is widened to long before its shift, because 0xFF shifted 24 as an int
        // would be negative. {0xFF, 0xFF, 0xFF, 0xFF} therefore gives 4294967295.
        return value;
    }

    /**
     * Convert four bytes (little-endian) from the specified position to long.
     *
     * @param aByteArray [IN]   Byte array
     * @param offset [IN]         Start position
     * @return Conversion result.
     */
    public static long get4bytesToLong(byte[] aByteArray, int offset) {
        // 4 byte can represent 2^32 and can be expressed in long.
        // Little-endian
        long value = (aByteArray[offset] & 0x0ff)
            + ((aByteArray[offset + 1] & 0x0ff) << 8)
            + ((aByteArray[offset + 2] & 0x0ff) << 16)
            + ((long)(aByteArray[offset + 3] & 0x0ff) << 24);
        // Same assembly from offset to offset + 3. Adding the shifted bytes equals a bitwise OR,
        // since they never overlap.
        return value;
    }

    /**
     * Analyze the notified value of CASIO notice and return the character string to display.
     *
     * @param aByteArray [IN]   Byte array
     * @return Character string for display
     */
    @NonNull
    public static String convertCasioNotificationValueToString(@NonNull byte[] aByteArray) {

        // The fields below reach index 23, so inputs shorter than 24 bytes return a message
        // instead of throwing.
        if (aByteArray.length < 24) {
            return "too short. length=" + aByteArray.length;
        }

        byte[] notification = new byte[aByteArray.length];
        for (int i = 0; i < aByteArray.length; i += 1) {

            // Every byte is inverted (XOR 0xff) before decoding, and all offsets below refer to
            // the inverted copy.
            notification[i] = (byte)(aByteArray[i] ^ 0xff);
        }

        byte[] idBinary = new byte[4];
        System.arraycopy(notification, 0, idBinary, 0, 4);

        // Only event values 0 and 2 are decoded; any other value in byte 4 returns a placeholder
        // text.
        byte event = notification[4];
        if (event != 2 && event != 0) {

            return "(may be continue data.)";
        }

        byte eventFlag = notification[5];
        byte category = notification[6];

        // Bytes 7 to 21 hold the date text, and a first byte of 0 marks it as empty. Otherwise all
        // 15 bytes are decoded as UTF-8, trailing zeros included.
        byte[] datetimeBinary = new byte[15];
        System.arraycopy(notification, 7, datetimeBinary, 0, datetimeBinary.length);
        String datetime;
        if (datetimeBinary[0] == 0) {

            datetime = "(no content)";

        } else {

            datetime = new String(datetimeBinary, StandardCharsets.UTF_8);
        }

        // Bytes 22 and 23 are read little-endian. Only this length is reported, not the name
        // itself.
        int appNameLength = get2bytesToInt(notification, 22);

        String result = "ID=" + toHexString(idBinary) +
            " Event=" + event +
            " EventFlag=" + toBinaryString(eventFlag) +
            " Category=" + category +
            " Date=" + datetime +
            " Length of App Name=" + appNameLength;

        return result;
    }


    /**
     * Start a service if the application is in the foreground, the foreground service is running,
     * or battery optimizations are ignored.
     *
     * @param aContext the context of the handler.
     * @param aIntent the intent for the service.
     */
    public static void startBackgroundService(@NonNull Context aContext, @NonNull Intent aIntent) {

        // The service starts only when the app is in the foreground, GattClientService reports
        // itself as foreground, or the app ignores battery optimizations. Otherwise the intent is
        // dropped with a warning, and no exception reaches the caller.
        boolean isForeground = CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();

        PowerManager powerManager = (PowerManager)aContext.getSystemService(Context.POWER_SERVICE);
        boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(aContext.getPackageName());
        String conditions = " aIntent=" + aIntent + ", isApplicationInForeground=" + isForeground + ", GattClientService.mIsForeground=" + GattClientService.mIsForeground + ", isIgnoringBatteryOptimizations=" + isIgnoringBatteryOptimizations;
        if (isForeground || GattClientService.mIsForeground || isIgnoringBatteryOptimizations) {
            Log.d(Log.Tag.OTHER, "CasioLibUtil.startBackgroundService() call startService()." + conditions);
        } else {
            Log.w(Log.Tag.OTHER, "CasioLibUtil.startBackgroundService() does not call startService()." + conditions);
            return;
        }
        aContext.startService(aIntent);
    }

    public static void sendCommandToGattClientService(@NonNull Context aContext, @NonNull Intent aIntent) {

        // Same gate as startBackgroundService; only the log text differs.
        boolean isForeground = CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();

        PowerManager powerManager = (PowerManager)aContext.getSystemService(Context.POWER_SERVICE);
        boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(aContext.getPackageName());
        String conditions = " aIntent=" + aIntent + ", isApplicationInForeground=" + isForeground + ", GattClientService.mIsForeground=" + GattClientService.mIsForeground + ", isIgnoringBatteryOptimizations=" + isIgnoringBatteryOptimizations;
        if (isForeground || GattClientService.mIsForeground || isIgnoringBatteryOptimizations) {
            Log.d(Log.Tag.OTHER, "CasioLibUtil.sendCommandToGattClientService() call startService()." + conditions);
        } else {
            Log.w(Log.Tag.OTHER, "CasioLibUtil.sendCommandToGattClientService() does not call startService()." + conditions);
            return;
        }
        aContext.startService(aIntent);
    }
    public static void logForegroundServiceType(@NonNull Service aService) {

        // getForegroundServiceType exists from API 29; below that only a message is logged.
        if (Build.VERSION.SDK_INT >= 29) {

            int serviceType = aService.getForegroundServiceType();

            // Each field is the flag masked out of the type, so it prints either 0 or the flag's
            // value, not true or false.
            Log.d(Log.Tag.OTHER, "CasioLibUtil.logForegroundServiceType() " + serviceType + ", dataSync=" + (serviceType & ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC) + ", connectedDevice=" + (serviceType & ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE) + ", location=" + (serviceType & ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION));

        } else {

            Log.d(Log.Tag.OTHER, "GattClientService.logCurrentForegroundServiceType() getForegroundServiceType() does not support.");
        }
    }
    public static void startForegroundService(@NonNull GattClientService aService,
                                              @NonNull String aAction,
                                              boolean aCheckForegroundServiceStoppedFromUser,
                                              boolean aCheckApplicationInForeground,
                                              boolean aCheckForegroundServiceExists,
                                              boolean aSuppressLocation) {

        Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(GattClientService) aAction=" + aAction + ", aCheckForegroundServiceStoppedFromUser=" + aCheckForegroundServiceStoppedFromUser + ", aCheckApplicationInForeground=" + aCheckApplicationInForeground + ", aCheckForegroundServiceExists=" + aCheckForegroundServiceExists + ", aSuppressLocation=" + aSuppressLocation);

        // The checks run in a fixed order, and each can end the call: the user-stop preference,
        // then the foreground test, then the running-foreground test, then the API 35 permission
        // test.
        if (aCheckForegroundServiceStoppedFromUser) {

            boolean isForegroundServiceStoppedFromUser = CasioLibPrefs.isForegroundServiceStoppedFromUser(aService);
            Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(GattClientService) isForegroundServiceStoppedFromUser=" + isForegroundServiceStoppedFromUser);
            if (isForegroundServiceStoppedFromUser) {
                return;
            }
        }

        // isForeground is read even when aCheckApplicationInForeground is false, because the API
        // 35 test below also uses it.
        boolean isForeground = CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();
        Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(GattClientService) isForeground=" + isForeground);
        if (aCheckApplicationInForeground && !isForeground) {
            return;
        }

        if (aCheckForegroundServiceExists) {

            boolean isForegroundServiceExists;

            // From API 29, the service's own foreground type (nonzero means running in the
            // foreground) decides. Older levels, and the Context overload, use the static flag
            // instead.
            if (Build.VERSION.SDK_INT >= 29) {

                logForegroundServiceType(aService);
                int serviceType = aService.getForegroundServiceType();
                isForegroundServiceExists = (serviceType != 0);

            } else {

                isForegroundServiceExists = GattClientService.mIsForeground;
            }

            Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(GattClientService) isForegroundServiceExists=" + isForegroundServiceExists);
            if (isForegroundServiceExists) {
                return;
            }
        }

        // From API 35 the start proceeds only if a foreground type is available: location
        // permission with location not suppressed, the Bluetooth connect permission, or the app in
        // the foreground. Example: location granted, aSuppressLocation true, no BLUETOOTH_CONNECT
        // and app in background returns here; the same case with aSuppressLocation false proceeds.
        if (Build.VERSION.SDK_INT >= 35) {

            boolean isBluetoothPermissionGranted = ContextCompat.checkSelfPermission(aService, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(GattClientService) isBluetoothPermissionGranted=" + isBluetoothPermissionGranted);

            boolean isLocationPermissionGranted = (ContextCompat.checkSelfPermission(aService, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(aService, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(GattClientService) isLocationPermissionGranted=" + isLocationPermissionGranted);
            if (((!isLocationPermissionGranted || aSuppressLocation) && (!isBluetoothPermissionGranted)) && (!isForeground)) {
                Log.w(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(GattClientService) can't call startForegroundService() because no foreground service type.");
                return;
            }
        }

        // The action comes from the caller and the class is fixed to GattClientService. The extra
        // carries aSuppressLocation under "foregroundServiceTypeLocation".
        Intent intent = new Intent(aAction);
        intent.setClass(aService, GattClientService.class);
        intent.putExtra("foregroundServiceTypeLocation", aSuppressLocation);
        Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(GattClientService) call ContextCompat.startForegroundService()");
        // ContextCompat uses startForegroundService from API 26 and startService below. The
        // started service must then call startForeground within the platform's time limit.
        ContextCompat.startForegroundService(aService, intent);
    }
    public static void startForegroundService(@NonNull Context aContext,
                                              @NonNull String aAction,
                                              boolean aCheckForegroundServiceStoppedFromUser,
                                              boolean aCheckApplicationInForeground,
                                              boolean aCheckForegroundServiceExists,
                                              boolean aSuppressLocation) {

        Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(Context) aAction=" + aAction + ", aCheckForegroundServiceStoppedFromUser=" + aCheckForegroundServiceStoppedFromUser + ", aCheckApplicationInForeground=" + aCheckApplicationInForeground + ", aCheckForegroundServiceExists=" + aCheckForegroundServiceExists + ", aSuppressLocation=" + aSuppressLocation);

        // Same sequence as the GattClientService overload, except the running-foreground test
        // always uses GattClientService.mIsForeground and permissions are checked against this
        // context.
        if (aCheckForegroundServiceStoppedFromUser) {

            boolean isForegroundServiceStoppedFromUser = CasioLibPrefs.isForegroundServiceStoppedFromUser(aContext);
            Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(Context) isForegroundServiceStoppedFromUser=" + isForegroundServiceStoppedFromUser);
            if (isForegroundServiceStoppedFromUser) {
                return;
            }
        }

        boolean isForeground = CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();
        Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(Context) isForeground=" + isForeground);
        if (aCheckApplicationInForeground && !isForeground) {
            return;
        }

        if (aCheckForegroundServiceExists) {

            Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(Context) GattClientService.mIsForeground=" + GattClientService.mIsForeground);
            if (GattClientService.mIsForeground) {
                return;
            }
        }

        if (Build.VERSION.SDK_INT >= 35) {

            boolean isBluetoothPermissionGranted = ContextCompat.checkSelfPermission(aContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(Context) isBluetoothPermissionGranted=" + isBluetoothPermissionGranted);

            boolean isLocationPermissionGranted = (ContextCompat.checkSelfPermission(aContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(aContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(Context) isLocationPermissionGranted=" + isLocationPermissionGranted);
            if (((!isLocationPermissionGranted || aSuppressLocation) && (!isBluetoothPermissionGranted)) && (!isForeground)) {
                Log.w(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(Context) can't call startForegroundService() because no foreground service type.");
                return;
            }
        }

        Intent intent = new Intent(aAction);
        intent.setClass(aContext, GattClientService.class);
        intent.putExtra("foregroundServiceTypeLocation", aSuppressLocation);
        Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(Context) call ContextCompat.startForegroundService()");
        ContextCompat.startForegroundService(aContext, intent);
    }

    public static boolean isShowingNotification(@NonNull Context aContext, int aNotificationId) {
        boolean result = false;
        StatusBarNotification[] activeNotifications;
        NotificationManagerCompat manager = NotificationManagerCompat.from(aContext);

        // Matches on id only and ignores tags. Every active notification up to the match is
        // logged.
        activeNotifications = manager.getActiveNotifications().toArray(new StatusBarNotification[0]);
        for (StatusBarNotification activeNotification : activeNotifications) {
            int id = activeNotification.getId();
            Notification notification = activeNotification.getNotification();
            Log.d(Log.Tag.OTHER, "isShowingNotification id=" + id + " notification=" + notification);

            if (aNotificationId == id) {

                result = true;
                break;
            }
        }

        return result;
    }

    public static void notifyAlarmAndReminderIfNeeded (@NonNull Context aContext) {
        // Only from API 31, where exact alarms can be disallowed; on older levels nothing happens.
        if (Build.VERSION.SDK_INT >= 31) {

            boolean isAlarmAndReminder = ((AlarmManager)aContext.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
            boolean isNotifyAlarmAndReminder = CasioLibUtil.isShowingNotification(aContext, CasioLibUtil.PLEASE_TURN_ALARM_AND_REMINDER_ON_ID);
            Log.d(Log.Tag.USER, "onApplicationForeground() canScheduleExactAlarm=" + isAlarmAndReminder + " isShowingNotification=" + isNotifyAlarmAndReminder);

            // Both branches test the current state first, so repeated calls neither post the
            // reminder twice nor cancel a notification that is not shown.
            if (isAlarmAndReminder) {

                if (isNotifyAlarmAndReminder) {
                    CasioLibUtil.cancelNotifyMessage(aContext, CasioLibUtil.PLEASE_TURN_ALARM_AND_REMINDER_ON_ID);
                }
            } else {

                if (!isNotifyAlarmAndReminder) {
                    CasioLibUtil.notifyMessage
                        (aContext, aContext.getString(R.string.lib_notification_alarm_and_reminder_content_title), aContext.getString(R.string.lib_notification_alarm_and_reminder_content_text), CasioLibUtil.PLEASE_TURN_ALARM_AND_REMINDER_ON_ID);
                }
            }
        }
    }

    /**
     * Get a random time between 1 and 4 hours.
     *
     * @return the time in milliseconds.
     */
    public static int getRandomTimeForUtc1to4() {
        // nextInt's upper bound is exclusive, so the seconds range from 3600 to 14400 inclusive.
        // Times 1000, that is 3,600,000 to 14,400,000 ms in whole seconds, well within int range.
        return ThreadLocalRandom.current().nextInt(3600, 14401) * 1000;
    }

    /**
     * Format milliseconds as "msec(HH:MM:SS.mmm)".
     *
     * @param aMsec the time in milliseconds.
     * @return the formatted string. The time part is "--:--:--.---" if out of the range of a day.
     */
    @NonNull
    public static String msecToHHMMSSmsString(long aMsec) {
        // Accepts 0 to 86400000 inclusive, so a full day prints "24:00:00.000". 3723004 gives hour
        // 1, minute 2, second 3 and msec 4, printed "3723004(01:02:03.004)". -1 prints
        // "-1(--:--:--.---)".
        if (aMsec >= 0L && 86400000L >= aMsec) {
            long hour = aMsec / 3600000L;
            long minute = aMsec % 3600000L / 60000L;
            long second = aMsec % 60000L / 1000L;
            long msec = aMsec % 1000L;
            return String.format(Locale.US, "%d(%02d:%02d:%02d.%03d)", aMsec, hour, minute, second, msec);
        }
        return aMsec + "(--:--:--.---)";
    }

    public static float toMileFromKilometer(float aFloat) {
        // Divides by 1.609344 km per mile, so 10 km gives about 6.2137 miles. The constant is
        // declared below but is a compile-time constant, so it is inlined.
        return aFloat / KILOMETER_AT_ONE_MILE;
    }
    private static final float KILOMETER_AT_ONE_MILE = 1.609344f;


    /**
     * Application Device Type.
     */
    public enum DeviceType {

        /**
         * The first argument is a model index shared by a group of types. isEqualsModel, isBefore
         * and isAfter compare only this index, so types with the same value, such as ECB_10 to
         * ECB_40 at 23, answer those tests alike. Declaration order matters only for ties in
         * getDeviceType.
         */
        GSHOCK_TYPE_A_2KEY(1, new String[] {"GB-5600A"}),
        GSHOCK_TYPE_A_3KEY(1, new String[] {"GB-6900A"}),
        GSHOCK_TYPE_B_2KEY(2, new String[] {"GB-5600B"}),
        GSHOCK_TYPE_B_3KEY(2, new String[] {"GB-6900B", "GB-X6900B"}),
        /**
         * GMIX_GBA_400 and CASIO_EQB_500 are the only types given a service size (10 and 9). Every
         * other type stores -1 through the two-argument constructor.
         */
        GMIX_GBA_400(3, new String[] {"GBA-400"}, 10),
        CASIO_STB_1000(4, new String[] {"STB-1000"}),
        CASIO_EQB_500(5, new String[] {"EQB-500"}, 9),
        CASIO_EQB_510(6, new String[] {"EQB-510"}),
        CASIO_ECB_500(6, new String[] {"ECB-500"}),
        SHB_100(7, new String[] {"SHB-100"}),
        SHB_200(8, new String[] {"SHB-200"}),
        EQB_600(7, new String[] {"EQB-600"}),
        EQB_700(8, new String[] {"EQB-700"}),
        EQB_501(9, new String[] {"EQB-501"}),
        EQB_800(9, new String[] {"EQB-800"}),
        EQB_900(9, new String[] {"EQB-900"}),
        GST_B100(9, new String[] {"GST-B100"}),
        GPW_2000(10, new String[] {"GPW-2000", "GPW-G2000"}),
        MRG_G2000(10, new String[] {"MRG-G2000"}),
        OCW_G2000(10, new String[] {"OCW-G2000"}),
        /**
         * Index 11 belongs to this entry alone, so isBefore(MODID_TEST_5501) in
         * getGoogleAnalyticsDataType covers indexes up to 11.
         */
        MODID_TEST_5501(11, new String[] {"MODID TEST 5501"}),
        MRG_B1000(12, new String[] {"MRG-B1000"}),
        LIW_B1000(12, new String[] {"LIW-B1000"}),
        OCW_S4000(12, new String[] {"OCW-S4000"}),
        MTG_B1000(12, new String[] {"MTG-B1000"}),
        OCW_T3000(12, new String[] {"OCW-T3000"}),
        OCW_T4000(12, new String[] {"OCW-T4000"}),
        OCW_T6000(12, new String[] {"OCW-T6000"}),
        OCW_T4000A(12, new String[] {"OCW-T4000A"}),
        OCW_T4000B(12, new String[] {"OCW-T4000B"}),
        OCW_T4000C(12, new String[] {"OCW-T4000C"}),
        GR_B300(12, new String[] {"GR-B300"}),
        MRG_B2100(12, new String[] {"MRG-B2100"}),
        GMC_B2100(12, new String[] {"GMC-B2100"}),
        OCW_SG1000(12, new String[] {"OCW-SG1000"}),
        MTG_B4000(12, new String[] {"MTG-B4000"}),
        GBA_800(13, new String[] {"GBA-800"}),
        BSA_B100(13, new String[] {"BSA-B100"}),
        GBD_800(13, new String[] {"GBD-800"}),
        GMA_B800(13, new String[] {"GMA-B800"}),
        GMD_B800(13, new String[] {"GMD-B800"}),
        GPR_B1000(14, new String[] {"GPR-B1000"}),
        GMW_B5000(15, new String[] {"GMW-B5000"}),
        GW_B5600(15, new String[] {"GW-B5600"}),
        MRG_B5000(15, new String[] {"MRG-B5000"}),
        /**
         * Each name ending in '#' is one character longer than its plain form, which lets
         * getDeviceType's longest-first sort try it first.
         */
        GMW_B5000_SHARP(15, new String[] {"GMW-B5000#"}),
        GW_B5600_SHARP(15, new String[] {"GW-B5600#"}),
        MRG_B5000_SHARP(15, new String[] {"MRG-B5000#"}),
        TRN_50(15, new String[] {"TRN-50"}),
        GCW_B5000(15, new String[] {"GCW-B5000"}),
        PRJ_BW002(15, new String[] {"PRJ-BW002"}),
        GR_B100(16, new String[] {"GR-B100"}),
        ECB_800(16, new String[] {"ECB-800"}),
        ECB_900(16, new String[] {"ECB-900"}),
        ECB_950(16, new String[] {"ECB-950"}),
        GST_B200(16, new String[] {"GST-B200"}),
        GST_B300(16, new String[] {"GST-B300"}),
        GMC_B100(17, new String[] {"GMC-B100"}),
        GG_B100(17, new String[] {"GG-B100"}),
        GG_B100X(17, new String[] {"GG-B100X"}),
        PRT_B50(17, new String[] {"PRT-B50"}),
        GR_B200(17, new String[] {"GR-B200"}),
        GWR_B1000(18, new String[] {"GWR-B1000"}),
        OCW_T200(18, new String[] {"OCW-T200"}),
        OCW_S5000(19, new String[] {"OCW-S5000"}),
        OCW_B1200(19, new String[] {"OCW-B1200"}),
        OCW_S6000(19, new String[] {"OCW-S6000"}),
        OCW_T5000(19, new String[] {"OCW-T5000"}),
        OCW_S7000(19, new String[] {"OCW-S7000"}),
        EQB_1000(20, new String[] {"EQB-1000"}),
        EQB_1100(20, new String[] {"EQB-1100"}),
        EQB_1200(20, new String[] {"EQB-1200"}),
        EQB_2000(20, new String[] {"EQB-2000"}),
        OCW_B1300(21, new String[] {"OCW-B1300"}),
        OCW_B1400(21, new String[] {"OCW-B1400"}),
        OCW_S400(21, new String[] {"OCW-S400"}),
        GBD_H1000(22, new String[] {"GBD-H1000"}),
        GSR_H1000(22, new String[] {"GSR-H1000"}),
        GBD_100(22, new String[] {"GBD-100"}),
        GBX_100(22, new String[] {"GBX-100"}),
        GBD_200(22, new String[] {"GBD-200"}),
        GBD_H2000(22, new String[] {"GBD-H2000"}),
        DW_H5600(22, new String[] {"DW-H5600"}),
        GM_H5600(22, new String[] {"GM-H5600"}),
        GPR_H1000(22, new String[] {"GPR-H1000"}),
        GBD_300(22, new String[] {"GBD-300"}),
        GBX_H5600(22, new String[] {"GBX-H5600"}),
        GDG_B100(22, new String[] {"GDG-B100"}),
        ECB_10(23, new String[] {"ECB-10"}),
        ECB_20(23, new String[] {"ECB-20"}),
        ECB_30(23, new String[] {"ECB-30"}),
        ECB_40(23, new String[] {"ECB-40"}),
        GWF_A1000(24, new String[] {"GWF-A1000"}),
        OCW_P2000(25, new String[] {"OCW-P2000"}),
        MRG_B2000(25, new String[] {"MRG-B2000"}),
        MTG_B2000(25, new String[] {"MTG-B2000"}),
        MRG_BF1000(25, new String[] {"MRG-BF1000"}),
        PRT_B70(26, new String[] {"PRT-B70"}),
        GST_B400(27, new String[] {"GST-B400"}),
        GST_B500(27, new String[] {"GST-B500"}),
        ECB_S100(27, new String[] {"ECB-S100"}),
        MSG_B100(27, new String[] {"MSG-B100"}),
        GA_B2100(27, new String[] {"GA-B2100"}),
        ECB_2000(27, new String[] {"ECB-2000"}),
        ECB_2300(27, new String[] {"ECB-2300"}),
        GM_B2100(27, new String[] {"GM-B2100"}),
        ECB_2200(27, new String[] {"ECB-2200"}),
        GST_B600(27, new String[] {"GST-B600"}),
        GBM_2100(27, new String[] {"GBM-2100"}),
        PRJ_B001(27, new String[] {"PRJ-B001"}),
        GBA_900(28, new String[] {"GBA-900"}),
        GBA_950(28, new String[] {"GBA-950"}),
        MTG_B3000(29, new String[] {"MTG-B3000"}),
        OCW_5700(29, new String[] {"OCW-5700"}),
        MTG_B3100(29, new String[] {"MTG-B3100"}),
        OCW_5800(29, new String[] {"OCW-5800"}),
        GST_B1000(29, new String[] {"GST-B1000"}),
        EQB_1300(29, new String[] {"EQB-1300"}),
        DW_B5600(30, new String[] {"DW-B5600"}),
        GA_B001(30, new String[] {"GA-B001"}),
        G_B001(30, new String[] {"G-B001"}),
        ECB_S10(30, new String[] {"ECB-S10"}),
        GWG_B1000(31, new String[] {"GWG-B1000"}),
        PRW_B1000(31, new String[] {"PRW-B1000"}),
        GD_B500(32, new String[] {"GD-B500"}),
        ABL_100WE(32, new String[] {"ABL-100WE"}),
        GMD_B300(32, new String[] {"GMD-B300"}),
        WS_B1000(32, new String[] {"WS-B1000"}),
        F_B100W(32, new String[] {"F-B100W"}),
        GA_B010(33, new String[] {"GA-B010"}),
        GMW_BZ5000(34, new String[] {"GMW-BZ5000"}),
        GW_BX5600(34, new String[] {"GW-BX5600"}),
        GWR_B3000(35, new String[] {"GWR-B3000"}),
        OCW_P3000(35, new String[] {"OCW-P3000"}),
        GST_W1000(35, new String[] {"GST-W1000"}),
        DW_GH5600(36, new String[] {"DW-GH5600"}),
        GWF_300(37, new String[] {"GWF-300"});

        /**
         * Removed from the front of a model name in getDeviceType. The trailing space is part of
         * the prefix, so six characters are stripped.
         */
        private static final String WATCH_PREFIX = "CASIO "; // "CASIO " must include last " " to use.

        /**
         * Substrings searched for in a model name. Only the first one decides isGshock and the
         * sort order in getDeviceType.
         */
        private final String[] mContainNames;
        /**
         * Group number compared by isBefore, isAfter and isEqualsModel; it is not unique across
         * constants.
         */
        private final int mModelIndex;
        /**
         * -1 unless the three-argument constructor supplied a value.
         */
        private final int mServiceSize;

        DeviceType(int mModelIndex, String[] mContainNames) {
            this(mModelIndex, mContainNames, -1);
        }

        DeviceType(int mModelIndex, String[] mContainNames, int mServiceSize) {
            this.mModelIndex = mModelIndex;
            this.mContainNames = mContainNames;
            this.mServiceSize = mServiceSize;
        }

        private boolean isBefore(DeviceType aDeviceType) {
            // Both bounds are inclusive, so a type counts as both before and after any type with
            // the same index.
            return mModelIndex <= aDeviceType.mModelIndex;
        }

        private boolean isAfter(DeviceType aDeviceType) {
            return aDeviceType.mModelIndex <= mModelIndex;
        }

        private boolean isEqualsModel(DeviceType aDeviceType) {
            return aDeviceType.mModelIndex == mModelIndex;
        }

        public int getServiceSize() {
            return mServiceSize;
        }

        public boolean isWorkSpeedServer() {
            return (this == GSHOCK_TYPE_B_2KEY) || (this == GSHOCK_TYPE_B_3KEY);
        }

        public boolean isEnableAppControl() {
            // Exact constants only: the two type-B constants, GMIX_GBA_400 and CASIO_STB_1000.
            return ((this == GSHOCK_TYPE_B_2KEY) || (this == GSHOCK_TYPE_B_3KEY) || (this == GMIX_GBA_400)
                    || (this == CASIO_STB_1000));
        }

        public boolean isEnableAlmSetting() {
            // Mixes exact constants with whole index groups. isEqualsModel(MRG_B1000) admits every
            // index 12 type, such as OCW_T3000 and GR_B300. GPW_2000 and MRG_G2000 are listed
            // singly, so OCW_G2000 at the same index 10 gives false.
            return (this == CASIO_EQB_500) || (this == CASIO_EQB_510) || (this == CASIO_ECB_500) || (this == EQB_501) ||
                (this == EQB_800) || (this == EQB_900) || (this == GST_B100) || (this == GPW_2000) || (this == MRG_G2000) ||
                (isEqualsModel(MRG_B1000)) || (isEqualsModel(GBA_800)) || (this == GPR_B1000) || (isEqualsModel(GMW_B5000)) || (isEqualsModel(GMC_B100)) || (this == GWR_B1000) || (isEqualsModel(EQB_1000)) || (isEqualsModel(GBD_H1000)) ||
                (isEqualsModel(ECB_10)) || (isEqualsModel(GWF_A1000)) || (this == MRG_B2000) || (this == MTG_B2000) || (this == MRG_BF1000) ||
                (isEqualsModel(PRT_B70)) || (isEqualsModel(GST_B400)) || (isEqualsModel(GBA_900)) || (isEqualsModel(MTG_B3000)) || (isEqualsModel(DW_B5600)) || (isEqualsModel(GWG_B1000)) || (isEqualsModel(GD_B500))
                || (isEqualsModel(GA_B010)) || (isEqualsModel(GMW_BZ5000)) || (isEqualsModel(GWR_B3000)) || isEqualsModel(DW_GH5600) || isEqualsModel(GWF_300);
        }

        public boolean isUseOver2AlmSetting() {
            // CASIO_ECB_500 and GPR_B1000 are the only single constants here; every other term
            // admits a whole index group.
            return (this == CASIO_ECB_500) ||
                (isEqualsModel(GBA_800)) || (this == GPR_B1000) || (isEqualsModel(GMW_B5000)) || (isEqualsModel(GMC_B100)) || (isEqualsModel(GBD_H1000)) || (isEqualsModel(ECB_10))
                || (isEqualsModel(PRT_B70)) || (isEqualsModel(GST_B400)) || (isEqualsModel(GBA_900)) || (isEqualsModel(DW_B5600)) || isEqualsModel(GWG_B1000)|| (isEqualsModel(GD_B500)) || (isEqualsModel(GA_B010))
                || (isEqualsModel(GMW_BZ5000)) || isEqualsModel(DW_GH5600) || isEqualsModel(GWF_300);
        }

        public boolean isEnableTmrSetting() {
            // isEqualsModel(GR_B100) admits every index 16 type, such as ECB_900 and GST_B300. The
            // GBA_800 group, unlike in isEnableAlmSetting, is absent.
            return (this == CASIO_ECB_500) || (this == GST_B100) || (this == GPW_2000) ||
                (this == MRG_G2000)|| (isEqualsModel(MRG_B1000)) || (this == GPR_B1000)|| (isEqualsModel(GMW_B5000))
                || (isEqualsModel(GR_B100)) || (isEqualsModel(GMC_B100)) || (this == GWR_B1000)|| (isEqualsModel(ECB_10))|| (isEqualsModel(GWF_A1000))
                || (this == MRG_B2000) || (this == MTG_B2000) || (this == MRG_BF1000) || (isEqualsModel(PRT_B70)) || (isEqualsModel(GST_B400)) || (isEqualsModel(MTG_B3000))
                || (isEqualsModel(DW_B5600)) || (isEqualsModel(GWG_B1000)) || (isEqualsModel(GA_B010))
                || (isEqualsModel(GMW_BZ5000)) || (isEqualsModel(GWR_B3000)) || isEqualsModel(GWF_300)
                ;
        }

        public boolean isEnableStwTargetTimeSetting() {
            return (isEqualsModel(GBA_800)) || (isEqualsModel(GD_B500));
        }

        public boolean isEnableProgramTmrSetting() {
            return (isEqualsModel(GBA_800)) || (isEqualsModel(GBD_H1000)) || (isEqualsModel(GBA_900)) ||  (isEqualsModel(GD_B500)) || (isEqualsModel(DW_GH5600));
        }

        public boolean isEnableTimerNameSetting() {
            return (isEqualsModel(GBD_H1000)) || (isEqualsModel(DW_GH5600));
        }

        public boolean isEnableExerciseSetting() {
            return (isEqualsModel(GBA_800)) || (isEqualsModel(PRT_B70)) || (isEqualsModel(GD_B500))
                || (isEqualsModel(GA_B010)) || (isEqualsModel(GMC_B100))
                ;
        }

        public boolean isEnableTideData() {
            // Only GBX_100; isUseReadAndWriteTideData applies the same test.
            return (this == GBX_100);
        }

        public boolean isEnableReminderSetting() {
            // Every index 15 type qualifies. Of index 27, all qualify except ECB_S100, ECB_2000,
            // ECB_2300 and PRJ_B001, so GA_B2100 gives true and ECB_2000 gives false.
            return (isEqualsModel(GMW_B5000))||
                (isEqualsModel(GST_B400) && !(this == ECB_S100) && !(this == ECB_2000) && !(this == ECB_2300) && !(this == PRJ_B001));
        }

        public boolean isEnableRunModeFaceSetting() {
            return (isEqualsModel(GBD_H1000)) || (isEqualsModel(DW_GH5600));
        }

        public boolean isEnableCustomAlertSetting() {
            return (isEqualsModel(GBD_H1000)) || (isEqualsModel(DW_GH5600));
        }

        public boolean isEnableRunMeasurementSetting() {
            return (isEqualsModel(GBD_H1000)) || (isEqualsModel(GBA_900)) || (isEqualsModel(DW_GH5600));
        }

        public boolean isEnableHeartRateMonitorSetting() {
            // Exact constants only: GBD_H1000 and GSR_H1000 give true, while other index 22 types
            // such as GBD_100 give false.
            return ((this == GBD_H1000) || (this == GSR_H1000));
        }

        public boolean isEnableNotificationMethodSetting() {
            return (isEqualsModel(GBD_H1000)) || (isEqualsModel(GBA_900)) || (isEqualsModel(DW_GH5600));
        }

        public boolean isEnableNotificationManager() {
            return (isEqualsModel(GBD_H1000)) || (isEqualsModel(GBA_900)) || (isEqualsModel(DW_GH5600));
        }

        public boolean isEnableNotificationManagerLanguageSetting() {
            return (isEqualsModel(GBD_H1000)) || (isEqualsModel(DW_GH5600));
        }

        public boolean isEnableNotificationManagerTextSizeSetting() {
            return (isEqualsModel(GBD_H1000)) || (isEqualsModel(DW_GH5600));
        }

        public boolean isEnableTargetValueSetting() {
            return (isEqualsModel(GBD_H1000)) || (isEqualsModel(GBA_900)) || (isEqualsModel(DW_GH5600));
        }

        public boolean isEnableUserProfileSetting() {
            return (isEqualsModel(GBD_H1000)) || (isEqualsModel(GBA_900)) || (isEqualsModel(DW_GH5600));
        }

        public boolean isEnableMarkingNaviPointSetting() {
            // Exact index 22 constants, with GBD_100, GBX_100 and others left out, plus the whole
            // index 36 group.
            return (this == GBD_H1000) || (this == GSR_H1000) || (this == GBD_H2000) || (this ==DW_H5600) || (this == GM_H5600) || (this == GPR_H1000) || (this == GBX_H5600) || (isEqualsModel(DW_GH5600));
        }

        public boolean isEnableModeCustomizeSetting() {
            return isEqualsModel(GMC_B100);
        }

        public boolean isEnableModeCustomize2Setting() {
            return isEqualsModel(PRT_B70);
        }

        public boolean isEnableModeCustomize3Setting() {
            return isEqualsModel(GWG_B1000);
        }

        public boolean isUseWT5City() {
            return isEqualsModel(GMW_B5000);
        }

        public boolean isUseWT2City() {
            return isEqualsModel(GMW_BZ5000);
        }

        public boolean isUseCityNameThreeLetterCode() {
            return isEqualsModel(GMW_BZ5000) || isEqualsModel(GWF_300);
        }


        public boolean isUseCityNameOnDstSettings() {
            return (this == CASIO_ECB_500);
        }

        /**
         * Returns "71280" for four model groups and "71260" for every other type, including types
         * with no special handling.
         */
        public String getTzLibDstIdConvertAddress() {
            if(isEqualsModel(GWG_B1000) || isEqualsModel(GA_B010) || isEqualsModel(GMW_BZ5000) || isEqualsModel(GWF_300)){
                return "71280";
            }else{
                return "71260";
            }
        }

        public boolean isUseReadAndWriteCityName() {
            return (this == GPR_B1000) || (isEqualsModel(GMW_B5000)) || (isEqualsModel(GR_B100)) || (isEqualsModel(GMC_B100)) || (isEqualsModel(GBD_H1000)) || (isEqualsModel(ECB_10)) || (isEqualsModel(PRT_B70)) || (isEqualsModel(GST_B400)) || (isEqualsModel(GBA_900)) || (isEqualsModel(DW_B5600)) || (isEqualsModel(GWG_B1000)) || (isEqualsModel(GA_B010))
                || (isEqualsModel(GMW_BZ5000)) || isEqualsModel(DW_GH5600) || isEqualsModel(GWF_300);
        }

        public boolean isUseLocationAndRadioInformation() {
            // GST_B1000 and EQB_1300 return false before the list is checked, although their index
            // 29 equals MTG_B3000, whose group is accepted below. Within the index 12 group,
            // GR_B300 and GMC_B2100 are excluded in the same way.
            if ((this == GST_B1000) || (this == EQB_1300)) {
                return false;
            }
            return (isEqualsModel(GPW_2000)) || (this == MODID_TEST_5501) ||
                (isEqualsModel(MRG_B1000) && (!(this == GR_B300)) && (!(this == GMC_B2100))) || (this == GPR_B1000) || (isEqualsModel(GMW_B5000)) || (isEqualsModel(GMC_B100)) || (isEqualsModel(GWR_B1000)) || (isEqualsModel(OCW_S5000))
                || (isEqualsModel(OCW_B1300)) || (isEqualsModel(GBD_H1000)) || (isEqualsModel(GWF_A1000)) || (isEqualsModel(OCW_P2000)) || (isEqualsModel(PRT_B70)) || (isEqualsModel(MTG_B3000)) || (isEqualsModel(GWG_B1000))|| (isEqualsModel(GMW_BZ5000))
                || (isEqualsModel(GWR_B3000)) || isEqualsModel(DW_GH5600) || isEqualsModel(GWF_300)
                ;
        }

        public boolean isReadLocationAndRadioInformationBeforeWriteDstWatchState() {
            // Starts from isUseLocationAndRadioInformation, so a type rejected there, such as
            // GST_B1000, stays false even though isEqualsModel(MTG_B3000) is true for it.
            boolean retVal = isUseLocationAndRadioInformation();

            if( retVal ){
                retVal = false;
                if( (isEqualsModel(GWR_B1000)) || (isEqualsModel(OCW_S5000))
                    || (isEqualsModel(OCW_B1300)) || (isEqualsModel(GWF_A1000)) || (isEqualsModel(OCW_P2000)) || (isEqualsModel(MTG_B3000)) || (isEqualsModel(GMW_BZ5000)) || (isEqualsModel(GWR_B3000)) || isEqualsModel(GWF_300)){
                    retVal = true;
                }
            }
            return retVal;
        }

        /**
         * @return Whether it is a product model that requires sending settings with high-accuracy position information
         */
        public boolean isUseLocationAndRadioInformationOnHighAccuracy() {
            return (this ==  GPR_B1000) || (isEqualsModel(GMC_B100)) || (isEqualsModel(PRT_B70)) || (isEqualsModel(GWG_B1000));
        }

        public boolean isNeedConvertLocationAndRadioInformationRadioIdForHongKongMacau() {
            return (isEqualsModel(GPW_2000)) || (isEqualsModel(MRG_B1000)) ||(isEqualsModel(GMW_B5000));
        }

        public boolean isUseReadAndWriteSettingForSensor() {
            return (this == GPR_B1000) || (isEqualsModel(GMC_B100)) || (isEqualsModel(GBD_H1000)) || (isEqualsModel(PRT_B70)) || (isEqualsModel(GBA_900)) ||  (isEqualsModel(GWG_B1000)) || (isEqualsModel(DW_GH5600));
        }

        public boolean isUseReadAndWriteSettingForUserProfile() {
            return (isEqualsModel(GBD_H1000)) || (isEqualsModel(GBA_900)) || (isEqualsModel(DW_GH5600));
        }

        public boolean isUseReadAndWriteTideData() {
            return (this == GBX_100);
        }

        public boolean isUseReadAndWriteSettingForBasicOnUpdateROM() {
            return (isEqualsModel(GBA_800)) || (this == GPR_B1000) ||
                (isEqualsModel(GMW_B5000)) || (isEqualsModel(GR_B100)) || (isEqualsModel(GMC_B100)) || (isEqualsModel(GWR_B1000)) || (isEqualsModel(OCW_S5000))
                || (isEqualsModel(EQB_1000)) || (isEqualsModel(OCW_B1300)) || (isEqualsModel(GBD_H1000)) || (isEqualsModel(ECB_10)) || (isEqualsModel(GWF_A1000)) || (isEqualsModel(OCW_P2000)) || (isEqualsModel(PRT_B70))
                || (isEqualsModel(GST_B400)) || (isEqualsModel(GBA_900)) || (isEqualsModel(MTG_B3000)) || (isEqualsModel(DW_B5600))|| (this == OCW_T6000) || (this == OCW_T4000A) || (this == OCW_T4000B) || (this == OCW_T4000C) || (isEqualsModel(GWG_B1000))|| (isEqualsModel(GD_B500)) || (this == MRG_B2100) || (this == OCW_SG1000) || (this == MTG_B4000) || (isEqualsModel(GA_B010))
                || (isEqualsModel(GMW_BZ5000)) || (isEqualsModel(GWR_B3000)) || isEqualsModel(DW_GH5600) || isEqualsModel(GWF_300)
                ;
        }

        public boolean isUseReadAndWriteLocationAndRadioInformationOnUpdateROM() {
            return (isEqualsModel(GMW_B5000)) || (isEqualsModel(GWR_B1000)) || (isEqualsModel(OCW_S5000))
                || (isEqualsModel(OCW_B1300)) || (isEqualsModel(GWF_A1000)) || (isEqualsModel(OCW_P2000)) || (this == OCW_T6000) || (this == OCW_T4000A) || (this == OCW_T4000B) || (this == OCW_T4000C) || (this == MRG_B2100) || (this == OCW_SG1000) || (this == MTG_B4000) || (isEqualsModel(GMW_BZ5000)) || isEqualsModel(GWF_300)
            ;
        }

        public boolean isUseReadAndWriteCityNameOnUpdateROM() {
            // The index 17 types read and write the city name normally but not during a ROM
            // update.
            return (isUseReadAndWriteCityName() && !isEqualsModel(GMC_B100));
        }

        public boolean isNothingToRewriteOnUpdateROM() {
            // The same five constants plus the index 36 group recur in
            // isStartQW3515LogReceiveOnConnected, isClearCurrentWatchNotificationList,
            // isNeedCreateBond, isUseStmWatchSoft and isNeedCheckBatteryLevelBeforeUpdate. Adding
            // a type to this family means updating each of them.
            return (this == GBD_H2000) ||
                   (this == DW_H5600) ||
                   (this == GM_H5600) ||
                   (this == GPR_H1000) ||
                   (this == GBX_H5600) ||
                    (isEqualsModel(DW_GH5600))
                ;
        }

        public boolean isUseDstWatchStateAutoDstRep() {
            boolean base = false;
            // Exact constants, not index groups. MRG_B1000 and OCW_S4000 are listed, but LIW_B1000
            // and GR_B300, which share index 12, fall to the default false.
            switch (this) {
                case MRG_B1000:
                case OCW_S4000:
                case MTG_B1000:
                case OCW_T3000:
                case GWR_B1000:
                case OCW_T200:
                case OCW_B1300:
                case OCW_B1400:
                case OCW_S5000:
                case GWF_A1000:
                case OCW_P2000:
                case MRG_B2000:
                case MTG_B2000:
                case OCW_T4000:
                case OCW_T4000A:
                case OCW_T4000B:
                case OCW_T4000C:
                case OCW_S6000:
                case OCW_T5000:
                case MTG_B3000:
                case OCW_S7000:
                case MRG_BF1000:
                case OCW_T6000:
                case MRG_B2100:
                case OCW_S400:
                case OCW_SG1000:
                case MTG_B4000:
                case GWR_B3000:
                case OCW_P3000:
                case GST_W1000:
                    base = true;
                    break;
            }
            return base;
        }

        public boolean isPartTimeLink() {
            // GMIX_GBA_400 (index 3) plus every type from index 5 up. CASIO_STB_1000 at index 4,
            // and the index 1 and 2 types, give false.
            return (this == GMIX_GBA_400) || isAfter(CASIO_EQB_500);
        }

        public boolean isPartTimeLinkAndAlwaysConnect() {
            return (isEqualsModel(GBD_H1000)) || (isEqualsModel(ECB_10)) || (isEqualsModel(GWF_A1000)) || (isEqualsModel(OCW_P2000)) || (isEqualsModel(GBA_900)) ||(isEqualsModel(DW_GH5600));
        }
        public boolean isUseMultiple() {
            return (isEqualsModel(GBD_H1000)) || (isEqualsModel(ECB_10)) || (isEqualsModel(GWF_A1000))
                || (isEqualsModel(OCW_P2000)) || (isEqualsModel(GBA_900))  || (isEqualsModel(GMW_BZ5000))  || isEqualsModel(DW_GH5600) || isEqualsModel(GWF_300);
        }

        public boolean isUseNotificationManagerServer() {
            return (isEqualsModel(GBD_H1000)) || (isEqualsModel(GBA_900)) || (isEqualsModel(DW_GH5600));
        }

        public boolean isUseScheduleTimerServer() {
            return (isEqualsModel(ECB_10));
        }

        /**
         * 高パフォーマンスモードを使用したLINKを使用する機種かどうか.
         * @return Mobile model using LINK using high-performance mode
         */
        public boolean isEnableHighPerformanceMode() {
            return (this == GMIX_GBA_400);
        }

        public boolean isUseReadConnectionInterval() {
            // Index 7 and above: SHB_100, EQB_600 and every later group. CASIO_EQB_510 at index 6
            // gives false.
            return isAfter(SHB_100);
        }

        public boolean isUseShortConnectionInterval() {
            return (this == CASIO_EQB_510) || (this == CASIO_ECB_500);
        }

        public boolean isTriggerEmailCheckFromWatch() {
            return (this == CASIO_EQB_500) || (this == EQB_501);
        }

        public boolean isWriteCurrentTimeOnChangedCasioANotWReqNot() {
            // Index 4 or below, meaning the types at indexes 1 to 4.
            return isBefore(CASIO_STB_1000);
        }

        public boolean enableExtendConnectingServer() {
            // EQB_800 (index 9) gives true. GBD_H1000 (index 22) gives false because
            // isPartTimeLinkAndAlwaysConnect includes its group.
            return isAfter(CASIO_EQB_500) && !isPartTimeLinkAndAlwaysConnect();
        }

        public boolean isUseSTWOnExtendConnecting() {
            return (this == CASIO_EQB_500) || (this == CASIO_EQB_510) || (this == CASIO_ECB_500);
        }

        public boolean isMoveHandOnChangeDay() {
            return (this == CASIO_EQB_500) || (this == CASIO_EQB_510);
        }

        public boolean isRequestConnectionPriorityOnConnect() {
            return (this == GSHOCK_TYPE_B_2KEY)
                || (this == GSHOCK_TYPE_B_3KEY)
                || (this == GMIX_GBA_400)
                || (this == CASIO_EQB_500)
                || (this == CASIO_EQB_510)
                || (this == CASIO_ECB_500)
                ;
        }

        public boolean isSpecialSupportForRandomAddress() {
            return (this == CASIO_EQB_500);
        }

        public boolean isNoPairing() {
            // isNoPairing, isLimitedWatchName, isUseGoogleAnalyticsData and
            // isUseSpecificateSettingForBLEValue all reduce to index ≥ 7, so they always agree for
            // any type.
            return isAfter(SHB_100);
        }

        public boolean isLimitedWatchName() {
            return isAfter(SHB_100);
        }

        public boolean isUseGoogleAnalyticsData(){
            return isAfter(SHB_100);
        }

        public boolean isNeedCurrentTimeDiff() {
            return (this == GPR_B1000);
        }

        public boolean isUseSpecificateSettingForBLEValue() {
            return isAfter(SHB_100);
        }

        public boolean isUseDisableMtuReqBitForBLEValue() {
            // Index 8 or below, so SHB_200 and EQB_700 are included;
            // isLegacyDefaultAutoReconnectTime uses the same bound.
            return isBefore(EQB_700);
        }

        public boolean isCountUpConnectingPeriodValue() {
            return (this == CASIO_EQB_500) || (this == CASIO_EQB_510) || (this == CASIO_ECB_500);
        }

        public boolean isUseShortReadTxPower() {
            return (this == SHB_100) || (this == SHB_200) || (this == EQB_600) || (this == EQB_700);
        }

        public boolean isUseAllFeatures() {
            // Index 9 and above, EQB_501 and every later group. getLimitedWatchNameLength uses
            // this to shorten the name limit by one.
            return isAfter(EQB_501);
        }

        public boolean isLegacyDefaultAutoReconnectTime() {
            return isBefore(EQB_700);
        }

        public boolean isNeedGetSerial() {
            return (this == MRG_G2000) || (this == OCW_G2000) || (this == MRG_B1000) || (this == OCW_S4000) ||
                (this == OCW_T3000) || (this == OCW_T4000) ||  (this == OCW_T200) || (this == OCW_S5000)
                || (this == OCW_S6000) || (this == OCW_T5000) || (this == OCW_P2000)
                || (this == MRG_B2000) || (this == MRG_B5000)|| (this == OCW_T6000)|| (this == OCW_S7000)|| (this == OCW_T4000A)|| (this == OCW_T4000B)|| (this == OCW_T4000C)
                || (this == MRG_B2100) || (this == OCW_SG1000);
        }

        public boolean isSendAnalyticsForAWS() {
            return (this == MRG_G2000) || (this == OCW_G2000) || (this == MRG_B1000) || (this == OCW_S4000) ||
                (this == OCW_T3000) || (this == OCW_T4000) || (this == MTG_B1000) ||  (this == OCW_T200) || (this == OCW_S5000) || (this == OCW_S6000) || (this == OCW_T5000) || (this == OCW_P2000) ||
                (this == MRG_B2000) || (this == MRG_B5000) || (this == MTG_B3000) || (this == OCW_5700) || (this == MTG_B3100) || (this == OCW_5800) ||
                (this == OCW_T6000) || (this == OCW_S7000) || (this == OCW_T4000A) || (this == OCW_T4000B) || (this == OCW_T4000C) || (this == MRG_B5000_SHARP) || (this == MRG_BF1000) || (this == MTG_B2000)
                || (this == OCW_B1200) || (this == OCW_S400) || (this == MRG_B2100) || (this == OCW_SG1000) || (this == MTG_B4000)
                || (this == GST_B1000) || (this == EQB_1300)
                ;
        }
        public boolean isSendAWSFromUsageArea(@NonNull Context aContext) {

            // Requires both the stored area preference and the type list. The preference is read
            // from CasioLibPrefs on every call.
            boolean ret = (CasioLibPrefs.isSendAWSArea(aContext) && isSendAnalyticsForAWS());

            Log.d(Log.Tag.OTHER, "isSendAWSFromUsageArea ret=" + ret);
            return ret;
        }
        public boolean isStartQW3475LogReceiveOnConnected(){
            // The index 22 group minus five constants, which leaves GBD_H1000, GSR_H1000, GBD_100,
            // GBX_100, GBD_200, GBD_300 and GDG_B100.
            return (isEqualsModel(GBD_H1000) && !(this == GBD_H2000) && !(this == DW_H5600) && !(this == GM_H5600) && !(this == GPR_H1000) && !(this == GBX_H5600));
        }
        public boolean isStartQW3475WriteCEPDataOnConnected(){
            return ((this == GBD_H1000) || (this == GSR_H1000));
        }
        public boolean isStartQW3515WriteLLEDataOnConnected(){
            return ((this == GBD_H2000) || (this == GPR_H1000) || (isEqualsModel(DW_GH5600)));
        }
        public boolean isStartQW5618LogReceiveOnConnected(){
            return (isEqualsModel(ECB_10));
        }
        public boolean isStartDiveDataReceiveOnConnected(){
            return (isEqualsModel(GWF_A1000)) || (this == OCW_P2000) || (this == MRG_BF1000);
        }
        public boolean isStartQW5641LogReceiveOnConnected(){
            return (isEqualsModel(GBA_900));
        }
        public boolean isStartQW3515LogReceiveOnConnected(){
            return (this == GBD_H2000) || (this == DW_H5600) || (this == GM_H5600) || (this == GPR_H1000) || (this == GBX_H5600) || isEqualsModel(DW_GH5600);
        }
        public boolean isStartQW3599LogReceiveOnConnected(){
            return isEqualsModel(GWF_300);
        }
        public boolean isClearCurrentWatchNotificationList(){
            return (this == GBD_H2000) || (this == DW_H5600) || (this == GM_H5600) || (this == GPR_H1000) || (this == GBX_H5600) || isEqualsModel(DW_GH5600);
        }

        public int getCityListHistorySize() {
            // Index 5 and above keeps 6 entries; earlier types keep 5.
            if(isAfter(CASIO_EQB_500)){
                return 6;
            }
            return 5;
        }

        public ButtonFunction[] getDefaultWatchButtonFunctions() {
            // The returned arrays are the shared static arrays, so a caller that writes into one
            // changes it for every type.
            if (isGshock()) {
                return DEFAULT_GSHOCK_WATCH_BUTTON_FUNCTIONS;
            }
            return DEFAULT_CASIO_WATCH_BUTTON_FUNCTIONS;
        }

        public int getTimeAdjustmentCount() {
            // Index 7 and above gets 4; earlier types get 1.
            if(isAfter(SHB_100)){
                return 4;
            }else{
                return 1;
            }
        }

        public boolean isUseAirDataAllFile() {
            // Index 10 and above.
            return (isAfter(GPW_2000));
        }

        public boolean isUseCEPData() {
            boolean base = false;
            // Exactly two constants; other index 22 types, such as GSR_H1000, give false.
            switch (this)
            {
                case GPR_B1000:
                case GBD_H1000:
                    base = true;/* CEPデータを使用する機種に対応 */
                    break;
            }
            return base;
        }


        public boolean isUseLLEData() {
            // This set (GBD_H2000, GPR_H1000 and the index 36 group) also appears in
            // isUseSwimFirmAirData, isStartQW3515WriteLLEDataOnConnected and
            // isNeedPendingNotification.
            return ((this == GBD_H2000) || (this == GPR_H1000) || (isEqualsModel(DW_GH5600)));
        }

        public boolean isUseLeapSecond() {
            return (isEqualsModel(GPW_2000)) || (this == GPR_B1000) || (this == GBD_H1000) ||
                (this == GSR_H1000) || (this == GBD_H2000) || (this == DW_H5600) || (this == GM_H5600) || (this == GPR_H1000) || (this == GBX_H5600);
        }

        public boolean isUseMap() {
            return (isEqualsModel(GPW_2000)) || (this == GPR_B1000) || (this == GBD_H1000) ||
                (this == GSR_H1000) || (this == GBD_H2000) || (this == GPR_H1000)|| isEqualsModel(DW_GH5600);
        }

        public boolean isUseSonyFirm() {
            return (isEqualsModel(GPW_2000)) || (this == GPR_B1000) || (this == GBD_H1000) ||
                (this == GSR_H1000) || (this == GBD_H2000) || (this == GPR_H1000)|| isEqualsModel(DW_GH5600);
        }

        public boolean isUseCasioFirm() {
            return (isEqualsModel(GPW_2000)) || (this == GPR_B1000) || (this == GBD_H1000) ||
                (this == GSR_H1000);
        }

        public boolean isUseBleFirmAirData() {
            // Within the index 22 group only GBD_H1000, GBD_100, GBX_100, GBD_200, GBD_300 and
            // GDG_B100 qualify. The six excluded constants are exactly the ones
            // isUseNordicBleFirmAirData accepts.
            return (isEqualsModel(OCW_S5000)) || (isEqualsModel(EQB_1000)) || (isEqualsModel(GBD_H1000) && !(this == GSR_H1000) && !(this == GBD_H2000) && !(this == DW_H5600) && !(this == GM_H5600) && !(this == GPR_H1000) && !(this == GBX_H5600))
                || (isEqualsModel(ECB_10)) || (isEqualsModel(GWF_A1000)) || (isEqualsModel(OCW_P2000)) || (isEqualsModel(GST_B400)) || (isEqualsModel(GBA_900)) || (isEqualsModel(MTG_B3000))
                || (this == OCW_T6000)|| (this == OCW_T4000A)|| (this == OCW_T4000B) || (this == OCW_T4000C) || (isEqualsModel(GD_B500)) || (this == GR_B300) || (this == OCW_B1300)
                || (this == MRG_B2100) || (this == GMC_B2100) || (this == OCW_SG1000) || (this == MTG_B4000) || (isEqualsModel(GA_B010))  || (isEqualsModel(GMW_BZ5000))  || (isEqualsModel(GWR_B3000)) || isEqualsModel(GWF_300)
                ;
        }

        public boolean isUseNordicBleFirmAirData(){
            // No type passes both this test and isUseBleFirmAirData: the six constants here are
            // excluded there, and the index 36 group is not listed there.
            return ((this == GSR_H1000) || (this == GBD_H2000) || (this == DW_H5600) || (this == GM_H5600) || (this == GPR_H1000) || (this == GBX_H5600) || isEqualsModel(DW_GH5600))
                ;
        }

        public boolean isUseSwimFirmAirData(){
            return (this == GBD_H2000) || (this == GPR_H1000) || isEqualsModel(DW_GH5600);
        }

        public boolean isNoCheckTemperatureOnAirDataSequence(){
            return (isEqualsModel(GBA_800));
        }

        public boolean isNoCheckAirDataVersionDstId(){
            return (isEqualsModel(GBA_800));
        }

        public boolean isAlwaysNotifyAirDataStartReason() {
            return isEqualsModel(GBD_H1000) || isEqualsModel(DW_GH5600);
        }

        public boolean isNotUpdateAirDataWhileConnecting() {
            return (this == GWF_300);
        }

        public boolean isNeedRewriteStepCountDataOnUpdateAirDataSotbWatchSoft() {
            return (isEqualsModel(GBD_H1000) && !(this == GSR_H1000) && !(this == GBD_H2000) && !(this == DW_H5600) && !(this == GM_H5600) && !(this == GPR_H1000) && !(this == GBX_H5600));
        }
        public boolean isNothingLastConfirmationSectorEndCommandOnUpdateAirDataDstInfo() {
            return isEqualsModel(GBD_H1000) || isEqualsModel(DW_GH5600);
        }
        public boolean isCheckBatteryLevelOnUpdateROM(){
            return (isEqualsModel(GST_B400));
        }

        public boolean isUsePrimaryBattery(){
            return (this == GBD_100) || (this == GBX_100) || (this == GBD_200) || (this == GBD_300) || (this == GDG_B100);
        }
        public int getBatteryLevelOnUpdateROM(){
            if(isEqualsModel(GST_B400)){
                // The GST_B400 group (index 27) gets 19; every other type gets 255.
                return 19;
            }else{
                return 255;
            }
        }
        public int getBatteryM1Level(){
            // The first matching branch wins, so order matters. GBD_100 (index 22) fails the
            // earlier groups, passes the GBD_H1000 group test and gets 6. GBD_H2000 is excluded
            // there and reaches the next branch for 4. A type matching no branch keeps 255.
            int ret = 255;
            if(isEqualsModel(GPW_2000)){
                ret = 7;
            }else if( isEqualsModel(MRG_B1000)|| (isEqualsModel(GR_B100)) || (isEqualsModel(GWR_B1000)) || (isEqualsModel(OCW_B1300)) ||
                (isEqualsModel(OCW_S5000)) || (isEqualsModel(EQB_1000)) || (isEqualsModel(GMW_B5000)) || (isEqualsModel(GWF_A1000)) || (isEqualsModel(OCW_P2000))){
                ret = 18;
            }else if( isEqualsModel(GPR_B1000)){
                ret = 5;
            }else if( isEqualsModel(GBD_H1000) && !(this == GSR_H1000) && !(this == GBD_H2000) && !(this == DW_H5600) && !(this == GM_H5600) && !(this == GPR_H1000) && !(this == GBX_H5600)){
                ret = 6;
            }else if( (this == GBD_H2000) || (this == DW_H5600) || (this == GM_H5600) || (this == GPR_H1000) || (this == GBX_H5600) || isEqualsModel(DW_GH5600)){
                ret = 4;
            }else if( isEqualsModel(GD_B500) ){
                ret = 28;
            }else if( isEqualsModel(GA_B010) || (isEqualsModel(GMW_BZ5000)) ){
                ret = 20;
            }else if( isEqualsModel(GWF_300) ){
                ret = 22;
            }
            return ret;
        }

        public DataType getGoogleAnalyticsDataType() {
            // Checked top to bottom; the first match wins. Indexes up to 9, plus GR_B300 and
            // GMC_B2100, give VER_1, and indexes 10 and 11 give VER_2. GST_B1000 and EQB_1300 are
            // tested before the MTG_B3000 group they share index 29 with, so they get VER_17, not
            // VER_11. MRG_B5000 likewise comes before its GMW_B5000 group. Anything unmatched,
            // such as MRG_B1000 or GBD_H1000, falls to VER_3.
            if (isBefore(EQB_501) || this == GR_B300 || this == GMC_B2100) {
                return DataType.GOOGLE_ANALYTICS_VER_1;
            }

            if (isBefore(MODID_TEST_5501)) {
                return DataType.GOOGLE_ANALYTICS_VER_2;
            }

            if (isEqualsModel(GBA_800) || (isEqualsModel(GMC_B100)) || isEqualsModel(PRT_B70)) {
                return DataType.GOOGLE_ANALYTICS_VER_4;
            }

            if (this == MRG_B5000 || this == MRG_B5000_SHARP) {
                return DataType.GOOGLE_ANALYTICS_VER_5_HAS_WATCH_STATUS_DATA;
            }

            if (isEqualsModel(GMW_B5000) || isEqualsModel(GR_B100)) {
                return DataType.GOOGLE_ANALYTICS_VER_5;
            }

            if (isEqualsModel(EQB_1000)) {
                return DataType.GOOGLE_ANALYTICS_VER_6;
            }

            if (isEqualsModel(ECB_10)) {
                return DataType.GOOGLE_ANALYTICS_VER_7;
            }

            if (isEqualsModel(OCW_P2000)) {
                return DataType.GOOGLE_ANALYTICS_VER_8;
            }

            if (isEqualsModel(GST_B400)) {
                return DataType.GOOGLE_ANALYTICS_VER_9;
            }

            if (isEqualsModel(GBA_900)) {
                return DataType.GOOGLE_ANALYTICS_VER_10;
            }

            if (this == GST_B1000 || this == EQB_1300)  {
                return DataType.GOOGLE_ANALYTICS_VER_17;
            }

            if (isEqualsModel(MTG_B3000)) {
                return DataType.GOOGLE_ANALYTICS_VER_11;
            }

            if (isEqualsModel(DW_B5600)) {
                return DataType.GOOGLE_ANALYTICS_VER_12;
            }

            if (this == OCW_T6000 || this == OCW_T4000A || this == OCW_T4000B || this == OCW_T4000C || this == MRG_B2100 || this == OCW_SG1000|| this == MTG_B4000) {
                return DataType.GOOGLE_ANALYTICS_VER_13;
            }

            if (isEqualsModel(GWG_B1000)) {
                return DataType.GOOGLE_ANALYTICS_VER_14;
            }

            if (isEqualsModel(GD_B500)) {
                return DataType.GOOGLE_ANALYTICS_VER_15;
            }

            if (isEqualsModel(GA_B010)) {
                return DataType.GOOGLE_ANALYTICS_VER_16;
            }

            if (isEqualsModel(GMW_BZ5000)) {
                return DataType.GOOGLE_ANALYTICS_VER_18;
            }

            if (isEqualsModel(GWR_B3000)) {
                return DataType.GOOGLE_ANALYTICS_VER_19;
            }

            if (isEqualsModel(GWF_300)) {
                return DataType.GOOGLE_ANALYTICS_VER_20;
            }

            return DataType.GOOGLE_ANALYTICS_VER_3;
        }

        public boolean isEnabledBatteryDataOnGoogleAnalytics(byte aLevel) {
            boolean isEnabled = true;
            // GST_B1000 and EQB_1300 are always enabled. The empty statement keeps them out of the
            // MTG_B3000 group rule that shares their index.
            if (this == GST_B1000 || this == EQB_1300) {
                ;
            } else {
                if (isEqualsModel(MRG_B1000) || (isEqualsModel(GWR_B1000)) || (isEqualsModel(OCW_S5000)) || (isEqualsModel(OCW_B1300)) ||
                    (isEqualsModel(GWF_A1000)) || (isEqualsModel(GMW_B5000))) {

                    // The first group reads the byte as unsigned and accepts 74 to 174, so
                    // (byte)100 passes and (byte)0xC8 (200) fails.
                    int level = aLevel & 0x0FF;
                    if (!(74 <= level && level <= 174)) {
                        isEnabled = false;
                    }

                } else if (isEqualsModel(OCW_P2000) || (isEqualsModel(GST_B400)) || (isEqualsModel(MTG_B3000)) || (isEqualsModel(GWR_B3000))) {

                    // The second group compares the signed byte with -5 to 45, so (byte)100 fails
                    // and (byte)-3 passes. Types in neither group stay enabled for any value.
                    if (!(-5 <= aLevel && aLevel <= 45)) {
                        isEnabled = false;
                    }
                }
            }
            return isEnabled;
        }

        public boolean isNeedReadQxCodeOnConfig(){
            return (this == OCW_T6000)|| (this == OCW_T4000A)|| (this == OCW_T4000B) || (this == OCW_T4000C);
        }


        public boolean isNeedCreateBond(){
            return (this == GBD_H2000) || (this == DW_H5600) || (this == GM_H5600) || (this == GPR_H1000) || (this == GBX_H5600) || isEqualsModel(DW_GH5600);
        }

        public boolean isPairingInsteadOfLlsAl() {
            return (this == GBD_H1000) || (this == GBD_100) || (this == GBX_100) || (this == GBD_200) || (this == GBD_300) || (this == GDG_B100)|| (isEqualsModel(GBA_900));
        }

        public boolean isSmpPairing() {
            return (this == GD_B500) || (this == WS_B1000) || (this == F_B100W) || (this == ABL_100WE) || (this == GMD_B300) || (this == GG_B100) || (this == PRT_B50) || (this == PRT_B70) || (this == GR_B200)
            || (this == GA_B010) || (this == GG_B100X) || (this == GBD_800) || (this == GMD_B800) || (this == GBA_800) || (this == GMA_B800) || (this == BSA_B100) || (this == GWR_B3000) || (this == OCW_P3000)
            || (this == GST_W1000) || (this == GWF_300)
            ;
        }

        public String getDstIdModelNumForAirDataServer(){
            // The first group gets "5713". Otherwise index 10 or more gets "5501", and earlier
            // types get "0000" with a warning. GBA_800 (index 13) returns "5501".
            if(isEqualsModel(GWG_B1000) || isEqualsModel(GA_B010) || isEqualsModel(GMW_BZ5000) || isEqualsModel(GWF_300)){
                return "5713";
            }else if(isAfter(GPW_2000)){
                return "5501";
            }else{
                Log.w(Log.Tag.OTHER, "getDstIdModelNumForAirDataServer() invalid model. this=" + this);
                return "0000";
            }
        }

        public String getWatchSoftModelNumForAirDataServer(){
            String ret = "0000";

            // Single constants are tested before their groups. OCW_T6000 gets "5712" and GR_B300
            // gets "5719", while the rest of index 12, such as OCW_T3000, reaches the MRG_B1000
            // group and gets "5526". GBA_950 likewise precedes GBA_900, OCW_S7000 precedes the
            // OCW_S5000 group, and the '#' constants precede GW_B5600 and the GMW_B5000 group.
            if(isEqualsModel(GPW_2000)){
                ret = "5501";
            }else if(this == OCW_T6000 || this == OCW_T4000A || this == OCW_T4000B|| this == OCW_T4000C || this == MTG_B4000) {
                ret = "5712";
            }else if(this == GR_B300) {
                ret = "5719";
            }else if(this == GMC_B2100) {
                ret = "5733";
            }else if(this == MRG_B2100) {
                ret = "5718";
            }else if(this == OCW_SG1000) {
                ret = "5731";
            }else if(isEqualsModel(MRG_B1000)) {
                ret = "5526";
            }else if(isEqualsModel(GBA_800) && !(this == GBD_800) && !(this == GMD_B800)) {
                ret = "5554";
            }else if( (this == GBD_800) || (this == GMD_B800)) {
                ret = "3464";
            }else if(this == GPR_B1000) {
                ret = "3452";
            }else if( (this == GMW_B5000_SHARP) || (this == GW_B5600_SHARP) || (this == MRG_B5000_SHARP) || (this == TRN_50) || (this == GCW_B5000) || (this == PRJ_BW002)) {
                ret = "3539";
            }else if( (this == GW_B5600) || (this == MRG_B5000) ) {
                ret = "3461";
            }else if(isEqualsModel(GMW_B5000)) {
                ret = "3459";
            }else if(this == ECB_800) {
                ret = "5537";
            }else if( (this == ECB_900) || (this == ECB_950) || (this == GST_B200) || (this == GST_B300) ) {
                ret = "5582";
            }else if (isEqualsModel(GR_B100)) {
                ret = "5536";
            }else if (this == GG_B100X) {
                ret = "5744";
            }else if (isEqualsModel(GMC_B100)) {
                ret = "5594";
            }else if (isEqualsModel(GWR_B1000)) {
                ret = "5588";
            }else if (this == OCW_S7000) {
                ret = "5701";
            }else if (isEqualsModel(OCW_S5000)) {
                ret = "5603";
            }else if (isEqualsModel(EQB_1000)) {
                ret = "5604";
            }else if (this == OCW_S400) {
                ret = "5728";
            }else if (isEqualsModel(OCW_B1300)) {
                ret = "5597";
            }else if (isEqualsModel(ECB_10)) {
                ret = "5618";
            }else if (isEqualsModel(GWF_A1000)) {
                ret = "5623";
            }else if ((this == MTG_B2000) || (this == MRG_BF1000)) {
                ret = "5636";
            }else if (isEqualsModel(OCW_P2000)) {
                ret = "5624";
            }else if (isEqualsModel(PRT_B70)) {
                ret = "5602";
            }else if (isEqualsModel(GST_B400)) {
                ret = "5657";
            }else if (this == GBA_950) {
                ret = "5737";
            }else if (isEqualsModel(GBA_900)) {
                ret = "5641";
            }else if (this == GST_B1000 || this == EQB_1300) {
                ret = "5748";
            }else if (isEqualsModel(MTG_B3000)) {
                ret = "5672";
            }else if (isEqualsModel(DW_B5600)) {
                ret = "3509";
            }else if (isEqualsModel(GWG_B1000)) {
                ret = "5713";
            }else if (this == ABL_100WE) {
                ret = "3565";
            }else if (isEqualsModel(GD_B500)) {
                ret = "3552";
            }else if (isEqualsModel(GA_B010)) {
                ret = "5736";
            } else if (isEqualsModel(GMW_BZ5000)) {
                ret = "3575";
            } else if (isEqualsModel(GWR_B3000)) {
                ret = "5756";
            } else if (isEqualsModel(GWF_300)) {
                ret = "3599";
            } else{
                Log.w(Log.Tag.OTHER, "getWatchSoftModelNumForAirDataServer() invalid model. this=" + this);
            }
            return ret;
        }

        public String getMapFileNameForAirDataServer(){
            String ret = "00";
            // Same set as isUseMap. Every other type logs a warning and gets "00".
            if( (isEqualsModel(GPW_2000)) || (this == GPR_B1000) || (this == GBD_H1000) || (this == GSR_H1000) || (this == GBD_H2000) || (this == GPR_H1000) || isEqualsModel(DW_GH5600)){
                ret = "2X";
            }else{
                Log.w(Log.Tag.OTHER, "getMapFileNameForAirDataServer() invalid model. this=" + this);
            }
            return ret;
        }


        public String getMapModelNumForAirDataServer(){
            String ret = "0000";
            if( isEqualsModel(GPW_2000)){
                ret = "5501";
            }else if( (this == GPR_B1000) ) {
                ret = "3452";
            }else if( (this == GBD_H1000) ) {
                ret = "3475";
            }else if( (this == GSR_H1000) ) {
                ret = "3491";
            }else if( (this == GBD_H2000) || isEqualsModel(DW_GH5600)) {
                ret = "3515";
            }else if( (this == GPR_H1000)) {
                ret = "3554";
            }else{
                Log.w(Log.Tag.OTHER, "getMapModelNumForAirDataServer() invalid model. this=" + this);
            }
            return ret;
        }

        public String getGpsLsiNameForAirDataServer(){
            String ret = "0000a";
            if( (isEqualsModel(GPW_2000)) || (this == GPR_B1000) ||
                (this == GBD_H1000) || (this == GSR_H1000)) {
                ret = "5603f";
            }else if( (this == GBD_H2000) || (this == GPR_H1000) || isEqualsModel(DW_GH5600)) {
                ret = "5610f";
            }else{
                Log.w(Log.Tag.OTHER, "getGpsLsiNameForAirDataServer() invalid model. this=" + this);
            }
            return ret;
        }

        /** Sony Firm name at AirData Server */
        public String getSonyFirmFileNameForAirDataServer(){
            String ret = "00";
            if( isEqualsModel(GPW_2000)){
                ret = "01";
            }else if( (this == GPR_B1000) ) {
                ret = "02";
            }else if( (this == GBD_H1000) || (this == GSR_H1000)) {
                ret = "03";
            }else if( (this == GBD_H2000) || isEqualsModel(DW_GH5600)) {
                ret = "04";
            }else if( (this == GPR_H1000)) {
                ret = "05";
            }else{
                Log.w(Log.Tag.OTHER, "getMapFileNameForAirDataServer() invalid model. this=" + this);
            }
            return ret;
        }

        /** Casio Firm name at AirData Server */
        public String getCasioFirmFileNameForAirDataServer(){
            String ret = "00";
            if( isEqualsModel(GPW_2000)){
                ret = "01";
            }else if( (this == GPR_B1000) ) {
                ret = "02";
            }else if( (this == GBD_H1000) || (this == GSR_H1000)) {
                ret = "03";
            }else{
                Log.w(Log.Tag.OTHER, "getMapFileNameForAirDataServer() invalid model. this=" + this);
            }
            return ret;
        }

        public String getBleFirmFolderNameIdForAirDataServer(){
            // The GBD_H1000 group and DW_GH5600 get the three-part id here. Because this branch
            // comes first, the later list's DW_GH5600 term is never reached.
            String ret = "00-00";
            if ((isEqualsModel(OCW_S5000)) || (isEqualsModel(EQB_1000)) || (this == OCW_S400)) {
                ret = "14585-01";
            } else if ((isEqualsModel(GBD_H1000)) || isEqualsModel(DW_GH5600)) {
                ret = "14531-03-3475";
            } else if ((isEqualsModel(ECB_10)) || (isEqualsModel(GWF_A1000)) || (isEqualsModel(OCW_P2000)) || (isEqualsModel(GST_B400)) ||
                (isEqualsModel(GBA_900)) || (isEqualsModel(MTG_B3000)) || (isEqualsModel(DW_B5600)) || (this == OCW_T6000)|| (this == OCW_T4000A)|| (this == OCW_T4000B) || (this == OCW_T4000C)
                || (isEqualsModel(GD_B500)) || (this == GR_B300) || (this == MRG_B2100) || (this == GMC_B2100) || (this == OCW_SG1000) || (this == MTG_B4000) || (isEqualsModel(GA_B010))
                || (isEqualsModel(GMW_BZ5000)) || (isEqualsModel(GWR_B3000)) || isEqualsModel(DW_GH5600)|| isEqualsModel(GWF_300)) {
                ret = "14531-03";
            } else {
                Log.w(Log.Tag.OTHER, "getBleFirmFolderNameIdForAirDataServer() invalid model. this=" + this);
            }
            return ret;
        }

        public String getBleFirmFileNameIdForAirDataServer(){
            String ret = "00";
            // Unlike the folder id, the GBD_H1000 group here shares "03" with the longer list.
            if ((isEqualsModel(OCW_S5000)) || (isEqualsModel(EQB_1000)) || (this == OCW_S400)) {
                ret = "01";
            } else if ((isEqualsModel(GBD_H1000)) || (isEqualsModel(ECB_10)) || (isEqualsModel(GWF_A1000)) || (isEqualsModel(OCW_P2000)) || (isEqualsModel(GST_B400)) ||
                (isEqualsModel(GBA_900)) || (isEqualsModel(MTG_B3000)) || (isEqualsModel(DW_B5600)) || (this == OCW_T6000)|| (this == OCW_T4000A)|| (this == OCW_T4000B) || (this == OCW_T4000C)
                || (isEqualsModel(GD_B500)) || (this == GR_B300) || (this == MRG_B2100) || (this == GMC_B2100) || (this == OCW_SG1000) || (this == MTG_B4000) || (isEqualsModel(GA_B010))
                || (isEqualsModel(GMW_BZ5000))  || (isEqualsModel(GWR_B3000)) || (isEqualsModel(DW_GH5600))|| isEqualsModel(GWF_300)) {
                ret = "03";
            } else{
                Log.w(Log.Tag.OTHER, "getBleFirmFileNameIdForAirDataServer() invalid model. this=" + this);
            }
            return ret;
        }

        public boolean isUseSotbWatchSoft(){
            return (isEqualsModel(GBD_H1000)|| isEqualsModel(DW_GH5600));
        }
        public boolean isUseStmWatchSoft(){
            return ((this == GBD_H2000) || (this == DW_H5600) || (this == GM_H5600) || (this == GPR_H1000)
                || (this == GBX_H5600) || isEqualsModel(DW_GH5600));
        }
        public boolean isNeedUpdateBleFirmBeforeWriteWatchSoft(){
            // Exactly the negation of isUseStmWatchSoft: the same five constants and the index 36
            // group give false, and every other type gives true.
            return !((this == GBD_H2000) || (this == DW_H5600)
                || (this == GM_H5600) || (this == GPR_H1000) || (this == GBX_H5600) || isEqualsModel(DW_GH5600));
        }
        public boolean isNeedCheckWatchSoftNotEraseBeforeUpdate(){
            return (this == GSR_H1000);
        }
        public boolean isNeedCheckBatteryLevelBeforeUpdate(){
            return (this == GBD_H2000) || (this == DW_H5600) || (this == GM_H5600) || (this == GPR_H1000) || (this == GBX_H5600) || isEqualsModel(DW_GH5600);
        }

        public String getSotbWatchSoftModelNumForAirDataServer(boolean aIsBase){
            String ret = "0000";
            // aIsBase chooses between the plain number and the number with "A" for the first four
            // constants; the others ignore it. GBD_100 with aIsBase false gives "3481A".
            if(this == GBD_H1000){
                ret = aIsBase?"3475":"3475A";
            }else if( this == GSR_H1000){
                ret = aIsBase?"3491":"3491A";
            }else if( this == GBD_100){
                ret = aIsBase?"3481":"3481A";
            }else if( this == GBX_100){
                ret = aIsBase?"3482":"3482A";
            } else if( this == GBD_200){
                ret = "3506";
            } else if( (this == GBD_H2000) || isEqualsModel(DW_GH5600)){
                ret = "3515";
            } else if( (this == DW_H5600) ){
                ret = "3516";
            } else if( (this == GM_H5600) ){
                ret = "3577";
            } else if( (this == GPR_H1000) ){
                ret = "3554";
            } else if( (this == GBD_300) ){
                ret = "3568";
            } else if ((this == GBX_H5600)) {
                ret = "3586";
            }else if ((this == GDG_B100)) {
                ret = "3587";
            }else {
                Log.w(Log.Tag.OTHER, "getSotbWatchSoftModelNumForAirDataServer() invalid model. this=" + this);
            }

            return ret;
        }


        public String getNordicBleFirmModelNumForAirDataServer(){
            String ret = "0000";
            if( (this == GSR_H1000) ){
                ret = "3491";
            }else if( (this == GBD_H2000) || isEqualsModel(DW_GH5600)){
                ret = "3515";
            }else if( (this == GPR_H1000) ){
                ret = "3554";
            }else if( (this == DW_H5600) ){
                ret = "3516";
            }else if( (this == GM_H5600) ){
                ret = "3577";
            }else if( (this == GBX_H5600) ){
                ret = "3586";
            }else{
                Log.w(Log.Tag.OTHER, "getNordicBleFirmModelNumForAirDataServer() invalid model. this=" + this);
            }
            return ret;
        }

        public String getStmWatchSoftModelNumForAirDataServer(){
            String ret = "0000";
             if( (this == GBD_H2000) || isEqualsModel(DW_GH5600)){
                ret = "3515";
            }else if( (this == GPR_H1000) ){
                ret = "3554";
            }else if( (this == DW_H5600) ){
                ret = "3516";
            }else if( (this == GM_H5600) ){
                ret = "3577";
            }else if( (this == GBX_H5600) ){
                ret = "3586";
            }else{
                Log.w(Log.Tag.OTHER, "getStmWatchSoftModelNumForAirDataServer() invalid model. this=" + this);
            }
            return ret;
        }

        public String getSwimFirmVendorNameForAirDataServer() {
            String ret = "0000";
            if( (this == GBD_H2000) || (this == GPR_H1000) || isEqualsModel(DW_GH5600) ){
                ret = "bosch";
            }else{
                Log.w(Log.Tag.OTHER, "getSwimFirmVendorNameForAirDataServer() invalid model. this=" + this);
            }
            return ret;
        }


        public String getSwimFirmModelNumForAirDataServer(){
            String ret = "0000";
            if( (this == GBD_H2000) || (this == GPR_H1000) || isEqualsModel(DW_GH5600) ){
                ret = "3515";
            }else{
                Log.w(Log.Tag.OTHER, "getSwimFirmModelNumForAirDataServer() invalid model. this=" + this);
            }
            return ret;
        }

        public boolean skipDEXSequence() {
            return (this == PRW_B1000);
        }

        private boolean isGshock() {
            // Only the first contained name is checked, and only its first character. GST_B100 and
            // GMW_B5000 start with 'G', while MRG_B1000 and DW_B5600 do not, so those two get the
            // other button list.
            return mContainNames[0].startsWith("G");
        }

        public static DeviceType getDeviceTypeFromString(String aDeviceType) {
            // Matches the enum constant name returned by toString, such as "GBA_800", not the
            // model name. Null or an unknown text gives null.
            for (DeviceType type: DeviceType.values()) {
                if (type.toString().equals(aDeviceType))
                    return type;
            }
            return null;
        }
        public boolean isNeedPendingNotification() {
            return (this == GBD_H2000) || (this == GPR_H1000) || isEqualsModel(DW_GH5600);
        }

        public boolean isHTDSTWatchStateAndDSTSettingWatch(){
            //  HT (Home Time) DST with WatchState and DST Settings by Using Service
            //  the following models will not show Home Time option in City Selection Dialog

            // List of models needing to limit visibility of city code
            return (this == GST_B1000) ||
                   (this == GG_B100X) ||
                   (this == GMW_BZ5000) ||
                   (this == GW_BX5600) ||
                   (this == GA_B010) ||
                   (this == GWR_B3000) ||
                   (this == OCW_P3000) ||
                   (this == GST_W1000) ||
                   (this == EQB_1300) ||
                   (this == GWF_300)
                   ;
        }

        public boolean isUseWatchSoft() {
            // True for every type except seven listed constants and the index 22 and 36 groups
            // covered by isUseSotbWatchSoft.
            return  !(this == GST_B100) && !(this == GBD_H1000) && !(this == GBD_100)
                && !(this == GBX_100) && !(this == GBD_200)
                && !(this == GBD_300) && !(this == GDG_B100) && !isUseSotbWatchSoft();
        }

        public static DeviceType getDeviceType(String aModelName) {
            // Null returns null before any sorting.
            if (aModelName == null) {
                return null;
            }

            // Sort by name length, longest first, so that e.g. "GW-B5600#" is matched before "GW-B5600".
            DeviceType[] targetDeviceTypes = DeviceType.values().clone();

            // Arrays.sort on objects is stable, so types whose first names have equal length keep
            // their declaration order. Longest first matters because matching uses contains: a
            // name containing ECB_2000's string also contains ECB_20's shorter one, and the longer
            // one must be tried first.
            Arrays.sort(targetDeviceTypes, new Comparator<DeviceType>() {
                @Override
                public int compare(DeviceType aDeviceTypeA, DeviceType aDeviceTypeB) {
                    // Lengths are small, so the subtraction cannot overflow. Only mContainNames[0]
                    // is compared, so GSHOCK_TYPE_B_3KEY sorts by its first name even though its
                    // second is one character longer.
                    return aDeviceTypeB.mContainNames[0].length() - aDeviceTypeA.mContainNames[0].length();
                }
            });

            // The prefix is removed only from the start; a name without it is matched as given.
            if (aModelName.startsWith(WATCH_PREFIX)) {

                aModelName = aModelName.substring(WATCH_PREFIX.length());
            }

            for (DeviceType targetDeviceType : targetDeviceTypes) {
                for (String model : targetDeviceType.mContainNames) {
                    // A substring match, so extra text around the model name still matches. The
                    // first type in sorted order with any matching name wins.
                    if (aModelName.contains(model)) {
                        return targetDeviceType;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Maps package name to label. isSamsung checks whether any key is installed and logs the
     * label. The map is filled once in the static block and only read afterwards.
     */
    private static final Map<String, String> SAMSUNG_APPS = new HashMap<>();
    static {
        SAMSUNG_APPS.put("com.vlingo.midas", "S Voice");
        SAMSUNG_APPS.put("com.sec.android.app.shealth", "S Health");
        SAMSUNG_APPS.put("com.sec.android.app.samsungapps", "GALAXY Apps");
    }
    /**
     * Exact Build.MODEL values for which isPairingOnConnect returns true before its type checks.
     * Every entry also appears in CALL_PAIRING_ON_CONNECT_MODELS.
     */
    private static final String PAIRING_ON_CONNECT_MODELS[] = {
        "SH-02H", "503SH", "502SH", "SHV33", "SHV34", "SHV35", "Nexus 5X"
    };
    /**
     * Read by isCallPairingOnConnect, which returns true on an exact match.
     */
    private static final String CALL_PAIRING_ON_CONNECT_MODELS[] = {
        "KYY24", "SH-04F", "SH-06F", "304SH", "SHL25", "SH-02H", "503SH", "502SH", "SHV33", "SHV34", "SHV35", "Nexus 5X"
    };
    /**
     * Read by isLargePhoneFinderVolume. All four entries also appear in
     * CALL_PAIRING_ON_CONNECT_MODELS.
     */
    private static final String LARGE_PHONE_FINDER_VOLUME_MODELS[] = {
        "SH-04F", "SH-06F", "304SH", "SHL25"
    };
    /**
     * Models for which getWaitTimeForRewriteSettingForBLE returns 0. MODEL_NAME_SHV32 is included
     * by reference, so the list and that constant stay in step.
     */
    private static final String NO_WAIT_TIME_FOR_REWRITE_SBLE_MODELS[] = {
        "SH-03G", "SH-04G", "403SH", "404SH", "SH-02H", "503SH", "502SH", MODEL_NAME_SHV32, "SHV33", "SHV34", "SHV35",
    };
    /**
     * Empty, so the model loop in isCallConnectionPriorityOnConnect never matches.
     */
    private static final String CALL_CONNECTION_PRIORITY_ON_CONNECT_MODELS[] = {
    };

    /**
     * Five functions in this order for types whose first name begins with 'G';
     * getDefaultWatchButtonFunctions returns the array itself.
     */
    private static final WatchInfo.ButtonFunction DEFAULT_GSHOCK_WATCH_BUTTON_FUNCTIONS[] =
        {
            WatchInfo.ButtonFunction.NEXT,
            WatchInfo.ButtonFunction.PLAY_PAUSE,
            WatchInfo.ButtonFunction.BACK,
            WatchInfo.ButtonFunction.VOLUME_PLUS,
            WatchInfo.ButtonFunction.VOLUME_MINUS,
        };

    /**
     * The same five functions in a different order, for every other type.
     */
    private static final WatchInfo.ButtonFunction DEFAULT_CASIO_WATCH_BUTTON_FUNCTIONS[] =
        {
            WatchInfo.ButtonFunction.BACK,
            WatchInfo.ButtonFunction.VOLUME_PLUS,
            WatchInfo.ButtonFunction.NEXT,
            WatchInfo.ButtonFunction.VOLUME_MINUS,
            WatchInfo.ButtonFunction.PLAY_PAUSE,
        };
}
