/*
 * Reads a Nordic BLE firmware version file into a map from data-type name to integer version, and
 * formats or compares those versions for each DataType. The Context-based load tries the
 * downloaded file first and falls back to the bundled asset copy, passing in fake versions for
 * each type taken from preferences. Both public loaders hand the actual parsing to the private
 * reader-based load. checkFile validates a file on its own, using the first line as totals for the
 * rows that follow. DisplayNordicBleFirmVersion is a separate holder that pairs a file name with a
 * ready-made display string.
 */
package com.dradania.casiolib.airdata.nordicblefirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.IAirDataVersion;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Nordic BLEファームウェアのバージョン情報.
 */
public final class NordicBleFirmVersion implements IAirDataVersion {

    /** 1行あたりの最低項目数. */
    private static final int MIN_LENGTH = 2;
    /** インデックス. データタイプ名 */
    private static final int INDEX_DATA_TYPE_NAME = 0;
    /** インデックス. バージョン */
    private static final int INDEX_VERSION = 1;
    /** ファイル名. */
    private final String mFileName;
    /** 実機のバージョンに関わらずプリセットの値を返すか. */
    private final boolean mUsePreset;
    /** バージョンマップ. */
    private final Map<String, Integer> mVersionMap;

    /**
     * コンストラクタ.
     * @param fileName ファイル名
     * @param usePreset 実機のバージョンに関わらずプリセットの値を返すか
     * @param map バージョンマップ
     * @param fakeRetMap 偽装バージョンのマップ
     */
    private NordicBleFirmVersion(final String fileName, final boolean usePreset, final Map<String, Integer> map,
                                 final Map<String, Integer> fakeRetMap) {
        this.mFileName = fileName;
        this.mUsePreset = usePreset;
        // The HashMap copy means later changes to the caller's map do not alter this instance's
        // versions.
        this.mVersionMap = new HashMap<>(map);
    }

    @Override
    public String getFileName() {
        return this.mFileName;
    }

    /**
     * 実機のバージョンに関わらずプリセットの値を返すかの取得.
     * @return 実機のバージョンに関わらずプリセットの値を返すか
     */
    public boolean isUsePreset() {
        return this.mUsePreset;
    }

    /**
     * 指定したデータタイプに対応するバージョンの取得.
     * @param dataType データタイプ
     * @return バージョン
     */
    public int getVersion(final DataType dataType) {
        // Looks up by the enum's file key string, so a type with no row in the file maps to null
        // here.
        Integer version = this.mVersionMap.get(dataType.mDataTypeName);
        if (version == null) {
            // -1 marks a type absent from the file, for example a file that lists only
            // "softdevice" gives -1 for bootloader and application.
            return -1;
        }

        return version;
    }

    /**
     * バージョン文字列の取得.
     * @return バージョン文字列
     */
    public String getVersionString() {
        StringBuffer sb = new StringBuffer();
        List<Integer> versionList = new ArrayList<>();
        // Walks the types in enum declaration order, so the result always reads like
        // "softdevice:3,bootloader:2,application:-1", with -1 for any missing row.
        for (DataType dataType : DataType.values()) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(dataType.mDataTypeName).append(":").append(getVersion(dataType));
        }
        return sb.toString();
    }

    /**
     * 等価確認.
     * @param Version 比較対象のバージョン情報
     * @return true:等しい false:等しくない
     */
    public boolean isEqualVersion(final NordicBleFirmVersion Version) {
        // 全データタイプのバージョンを比較
        for (DataType dataType : DataType.values()) {
            // Two versions count as equal only if all three types match, including both being -1.
            // Keys in the file that match no DataType are ignored.
            if (Version.getVersion(dataType) != this.getVersion(dataType)) {
                return false;
            }
        }
        return true;
    }

    /**
     * ファイルからの読み込み.
     * @param file バージョンファイル
     * @return バージョン情報 ファイルが読み込めなかった場合nullを返す
     */
    public static NordicBleFirmVersion load(final File file) {
        FileReader vr = null;
        try {
            vr = FileReader.createFromFile(file);
            // An empty fake map means every value comes from the file as written, and usePreset is
            // false for a plain file.
            NordicBleFirmVersion ret = load(vr, file.getName(), false, new HashMap<String, Integer>());
            if (null != ret) {
                return ret;
            }

        } catch (IOException ioe) {
            Log.w(Log.Tag.OTHER, "catch:", ioe);
        } finally {
            if (null != vr) {
                vr.close();
            }
        }

        return null;
    }

    /**
     * ダウンロードファイルが存在しない場合はAPKに格納されているファイルを読み出す.
     * @param context コンテキスト
     * @param eDeviceType デバイス種別
     * @return バージョン情報 ファイルが読み込めなかった場合nullを返す
     */
    public static NordicBleFirmVersion load(final Context context, final CasioLibUtil.DeviceType eDeviceType) {

        // 偽装バージョンを適用する場合のために読み込み
        Map<String, Integer> fakeVersionMap = new HashMap<>();
        // Fills a fake entry for every DataType. The parser treats -1 (or no entry) as "use the
        // file's value", so a preference only overrides when it holds another number.
        for (DataType dataType : DataType.values()) {
            int fakeVersion = CasioLibPrefs.getAirDataFakeVersion(context, eDeviceType, dataType.mFakeType);
            fakeVersionMap.put(dataType.mDataTypeName, fakeVersion);
        }

        // The false flag selects the downloaded copy; the later call with true selects the bundled
        // one.
        File nordicBleFirmDataFile = AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.VERSION.getLocalFile(context, false, eDeviceType);

        // まずは、ダウンロードファイルのバージョンファイルを確認する
        if (nordicBleFirmDataFile.exists()) {
            FileReader vr = null;
            try {
                vr = FileReader.createFromFile(nordicBleFirmDataFile);
                NordicBleFirmVersion ret = load(vr, nordicBleFirmDataFile.getName(), false, fakeVersionMap);
                if (null != ret) {
                    // Returns on the first successful parse. A parse failure (null) or an
                    // IOException falls through to the bundled file rather than returning.
                    return ret;
                }

            } catch (IOException ioe) {
                Log.w(Log.Tag.OTHER, "catch:", ioe);
            } finally {
                if (null != vr) {
                    vr.close();
                }
            }
        }

        // 次に組込のファイルを確認する
        File nordicBleFirmAssetsFile = AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.VERSION.getLocalFile(context, true, eDeviceType);
        FileReader vr = null;
        try {
            // The bundled file is opened from assets by the path that getLocalFile returned, even
            // though that path is not checked with exists() here.
            vr = FileReader.createFromAssets(context, nordicBleFirmAssetsFile.getPath());
            // usePreset is true only for the bundled fallback, so callers can tell that the
            // versions came from the preset rather than a download.
            NordicBleFirmVersion ret = load(vr, nordicBleFirmAssetsFile.getName(), true, fakeVersionMap);
            if (null != ret) {
                return ret;
            }

        } catch (IOException ioe) {
            Log.d(Log.Tag.OTHER, "catch:" + ioe);
        } finally {
            if (null != vr) {
                vr.close();
            }
        }

        // null only when both the downloaded and the bundled file fail to open or parse.
        return null;
    }

    /**
     * リーダーからの読み込み.
     * @param reader リーダー
     * @param fileName ファイル名
     * @param usePreset 実機のバージョンに関わらずプリセットの値を返すか
     * @param fakeRetMap 偽装バージョンのマップ
     * @return バージョン情報 読み込みに失敗した場合nullを返す
     * @throws IOException IO例外
     */
    private static NordicBleFirmVersion load(final FileReader reader, final String fileName, final boolean usePreset,
                                             final Map<String, Integer> fakeRetMap) throws IOException {

        Map<String, Integer> map = new HashMap<>();
        String line;

        // ファイルのヘッダ行読み飛ばし
        boolean isFirst = true;

        // 値の読み込み
        while ((line = reader.readLine()) != null) {
            // The first line is a header and is skipped whatever it contains. In checkFile that
            // same line holds the checksum totals.
            if (isFirst) {
                isFirst = false;
                continue;
            }
            // Only the first two columns are used; extra columns are ignored.
            String[] strArray = line.split(",");

            // 項目数に満たない行は読み飛ばす
            if (strArray.length < MIN_LENGTH) {
                // A short row is logged and skipped without failing the whole load.
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                continue;
            }
            String type = strArray[INDEX_DATA_TYPE_NAME];
            String version = strArray[INDEX_VERSION];

            // データパース
            try {
                // The fake lookup uses the row's type string, so rows whose names match no
                // DataType always take the file value.
                Integer fakeRet = fakeRetMap.get(type);
                if (fakeRet == null || fakeRet == -1) {
                    // Integer.decode accepts a sign and a hex or octal prefix: "12" gives 12,
                    // "0x10" gives 16, "010" gives 8. If a type appears twice, the later row
                    // overwrites the earlier one.
                    map.put(type, Integer.decode(version));
                } else {
                    // A faked type never has its file value parsed, so a malformed version on that
                    // row does not fail the load.
                    map.put(type, fakeRet);
                }
            } catch (NumberFormatException nfe) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, nfe);
                // One unparsable version discards everything already read and makes the load
                // return null. A file with only a header still yields an instance where every type
                // is -1.
                map = null;
                break;
            }
        }

        // データの解析に失敗した場合はnullを返す
        if (map == null) {
            return null;
        }

        return new NordicBleFirmVersion(fileName, usePreset, map, fakeRetMap);
    }

    /**
     * バージョン情報のデータタイプ.
     */
    public enum DataType {
        /**
         * Each constant ties a key in the version file to a setting type, a watch
         * version-information field and a preference fake type. SOFT_DEVICE and APPLICATION share
         * the ALL setting type.
         */
        SOFT_DEVICE("softdevice", NordicBleFirmSetting.DataType.ALL,
                RemoteCasioWatchFeaturesService.VersionInformation.BLE_ADDITIONAL_INFO2, AirData.FakeType.NORDIC_BLE_FIRM_SOFT_DEVICE),
        BOOTLOADER("bootloader", NordicBleFirmSetting.DataType.BOOTLOADER,
                RemoteCasioWatchFeaturesService.VersionInformation.BLE_ADDITIONAL_INFO1, AirData.FakeType.NORDIC_BLE_FIRM_BOOT_LOADER),
        APPLICATION("application", NordicBleFirmSetting.DataType.ALL,
                RemoteCasioWatchFeaturesService.VersionInformation.BLE_FIRM_VER, AirData.FakeType.NORDIC_BLE_FIRM_APPLICATION);

        /** データタイプ名. */
        private final String mDataTypeName;
        /** Setting.データタイプ. */
        private final NordicBleFirmSetting.DataType mSettingDataType;
        /** バージョン情報. */
        private final RemoteCasioWatchFeaturesService.VersionInformation mVersionInformation;
        /** 偽装バージョンを適用するプリファレンスキーを特定する為のデータタイプ. */
        private final AirData.FakeType mFakeType;

        /**
         * コンストラクタ.
         * @param dataTypeName データタイプ名
         * @param settingDataType 設定のデータタイプ
         * @param versionInformation バージョン情報
         * @param fakeRetDataType 偽装バージョンを特定するデータタイプ
         */
        DataType(final String dataTypeName, final NordicBleFirmSetting.DataType settingDataType,
                 final RemoteCasioWatchFeaturesService.VersionInformation versionInformation, final AirData.FakeType fakeRetDataType) {
            this.mDataTypeName = dataTypeName;
            this.mSettingDataType = settingDataType;
            this.mVersionInformation = versionInformation;
            this.mFakeType = fakeRetDataType;
        }

        /**
         * Settingのデータタイプ取得.
         * @return settingのデータタイプ
         */
        public NordicBleFirmSetting.DataType getSettingDataType() {
            return mSettingDataType;
        }

        /**
         * バージョン情報の取得.
         * @return バージョン情報
         */
        public RemoteCasioWatchFeaturesService.VersionInformation getVersionInformation() {
            return this.mVersionInformation;
        }
    }

    /**
     * 表示用バージョン情報.
     */
    public static class DisplayNordicBleFirmVersion implements IAirDataVersion {

        /** ファイル名. */
        private final String mFileName;

        /** 表示用のバージョン. */
        private final String mDisplayVersion;

        /**
         * コンストラクタ.
         * @param fileName ファイル名
         * @param displayVersion 表示用バージョン
         */
        public DisplayNordicBleFirmVersion(final String fileName, final String displayVersion) {
            this.mFileName = fileName;
            this.mDisplayVersion = displayVersion;
        }

        @Override
        public String getFileName() {
            return this.mFileName;
        }

        @Override
        public String getDisplayVersion() {
            return this.mDisplayVersion;
        }
    }

    @Override
    public String getDisplayVersion() {
        // Always null here; display strings are carried only by DisplayNordicBleFirmVersion.
        return null;
    }

    /**
     * Returns true only when the first line's totals are consumed exactly by the remaining lines.
     * Column 0 of the header is the sum of the later name lengths, and column 1 is the sum of the
     * later values.
     */
    public static boolean checkFile(final File file) {
        boolean ret = false;
        if (!file.exists()) {
            Log.w(Log.Tag.OTHER, "NordicBleFirmVersion#checkFile() file is not found.");
            return ret;
        }
        FileReader fr = null;
        String line = null;
        AirDataConfig.CheckFileResult result = AirDataConfig.CheckFileResult.NO_DATA;
        try {
            fr = FileReader.createFromFile(file);
            // 先頭行は以降の行の名前長の合計と値の合計を持つ
            boolean isFirst = true;
            // work[0] counts down the name-length total and work[1] counts down the value total.
            int[] work = new int[2];
            while ((line = fr.readLine()) != null) {
                String[] array = line.split(",");
                // A short line anywhere, header included, stops the scan and marks the file
                // FORMAT_ERR.
                if (array.length < MIN_LENGTH) {
                    // 項目数が足りないのでファイル不良
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }
                if (isFirst) {
                    // The length total is parsed as plain decimal with parseInt, while the value
                    // total goes through decode and may carry a hex prefix.
                    work[0] = Integer.parseInt(array[0]);
                    work[1] = Integer.decode(array[1]);
                    isFirst = false;
                } else {
                    // For a header "31,6" followed by "softdevice,1", "bootloader,2" and
                    // "application,3": the lengths give 31-10-10-11=0 and the values give
                    // 6-1-2-3=0, so the check succeeds.
                    work[0] = work[0] - array[0].length();
                    work[1] = work[1] - Integer.decode(array[1]);
                }
            }
            // An empty file leaves isFirst true, so it stays NO_DATA with false. A FORMAT_ERR
            // break also skips the total check.
            if (!isFirst && result != AirDataConfig.CheckFileResult.FORMAT_ERR) {
                // 先頭行の合計値がすべて差し引かれていれば正常
                ret = (work[0] == 0) & (work[1] == 0);
                result = (ret ? AirDataConfig.CheckFileResult.SUCCESS : AirDataConfig.CheckFileResult.SIZE_CHECK_ERR);
            }
        } catch (IOException ioe) {
            Log.w(Log.Tag.OTHER, "catch:", ioe);
        } catch (NumberFormatException nfe) {
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, nfe);
            // Any unparsable number, in the header or in a row, makes the result FORMAT_ERR and
            // leaves ret false.
            result = AirDataConfig.CheckFileResult.FORMAT_ERR;
        } finally {
            if (null != fr) {
                fr.close();
            }
        }
        Log.d(Log.Tag.OTHER, "NordicBleFirmVersion#checkFile() ret=" + ret);
        // The detailed result is only logged; callers see just the boolean.
        Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);
        return ret;
    }
}
