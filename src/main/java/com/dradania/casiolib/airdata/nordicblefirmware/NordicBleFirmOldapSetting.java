/*
 * Parses a CSV settings file that lists firmware images per SoftDevice version, read from assets
 * or local storage, into a list of entries. It then answers lookups of file name, checksum and
 * enable flag by version. Lines come in pairs: load skips the first line of each pair, while
 * checkFile treats it as expected values (a name length in place of a name) that the next line
 * must match. Lookups take the first entry with a matching version, and an unknown version gives
 * null or false. checkFile does not depend on load and works on its own file.
 */
package com.dradania.casiolib.airdata.nordicblefirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// NRFファーム設定ファイル (OLDAP設定ファイル)
public final class NordicBleFirmOldapSetting {

    // 設定ファイル内の列位置
    private static final int MIN_LENGTH = 7;
    /**
     * Column positions within a row; MIN_LENGTH (7) is one past the last index, so rows with fewer
     * fields are rejected before any index is read.
     */
    private static final int INDEX_CATEGORY = 0;
    private static final int INDEX_DATA_TYPE = 1;
    private static final int INDEX_FILE_NAME = 2;
    private static final int INDEX_FILE_SIZE = 3;
    private static final int INDEX_CHECK_SUM = 4;
    private static final int INDEX_ENABLE = 5;
    private static final int INDEX_SOFT_DEVICE_VERSION = 6;

    // コンストラクタ
    private NordicBleFirmOldapSetting(List<SettingInfo> settingInfoList) {
        // Copies the list, so later changes to the caller's list do not affect lookups.
        mSettingInfoList = new ArrayList<>(settingInfoList);
    }

    // 設定情報
    private final List<SettingInfo> mSettingInfoList;

    /**
     * Linear search that returns the first entry with the given version; later rows with the same
     * version are never reached by the getters.
     */
    private SettingInfo getSettingInfo(int softDeviceVersion) {
        for (SettingInfo settingInfo : mSettingInfoList) {
            if (settingInfo.mSoftDeviceVersion == softDeviceVersion) {
                return settingInfo;
            }
        }

        return null;
    }

    /**
     * SoftDeviceバージョンリストを取得
     * @return SoftDeviceバージョンの一覧
     */
    public List<Integer> getSoftDeviceVersionList() {
        // Versions are returned in file order and may repeat; a new list is built on each call.
        List<Integer> result = new ArrayList<>();
        for (SettingInfo settingInfo : mSettingInfoList) {
            result.add(settingInfo.mSoftDeviceVersion);
        }

        return result;
    }

    /**
     * ファイル名を取得
     * @param softDeviceVersion SoftDeviceバージョン
     * @return ファイル名
     */
    public String getFileName(int softDeviceVersion) {
        SettingInfo settingInfo = getSettingInfo(softDeviceVersion);
        if (settingInfo == null) {
            return null;
        }

        return settingInfo.mFileName;
    }

    /**
     * チェックサムを取得
     * @param softDeviceVersion SoftDeviceバージョン
     * @return チェックサム
     */
    public String getCheckSum(int softDeviceVersion) {
        SettingInfo settingInfo = getSettingInfo(softDeviceVersion);
        if (settingInfo == null) {
            return null;
        }

        return settingInfo.mCheckSum;
    }

    /**
     * 設定ファイルの設定値を取得
     * @param softDeviceVersion SoftDeviceバージョン
     * @return 設定ファイルの設定値
     */
    public boolean isEnable(int softDeviceVersion) {
        SettingInfo settingInfo = getSettingInfo(softDeviceVersion);

        // A version with no entry is reported as disabled rather than as an error.
        return settingInfo != null && settingInfo.mEnable;
    }

    // NRF Firmware Setting init
    public static NordicBleFirmOldapSetting load(
            Context context, boolean assetsOnly, CasioLibUtil.DeviceType deviceType) {

        // 設定ファイルを読み込み
        File file = AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.OLDAP_SETTING
                .getLocalFile(context, assetsOnly, deviceType);
        FileReader reader = null;
        NordicBleFirmOldapSetting result = null;
        try {
            // With assetsOnly, the path goes to the asset reader; otherwise a missing local file
            // leaves reader null, and null is returned without any log.
            if (assetsOnly) { //assetsからリソース読み込み
                reader = FileReader.createFromAssets(context, file.getPath());
            } else { //ファイルから読み込み
                if (file.exists()) {
                    reader = FileReader.createFromFile(file);
                }
            }

            if (reader != null) {
                result = load(reader);
            }

        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);

        } finally {
            // The reader is closed whether parsing returned a result, returned null or threw.
            if (reader != null) {
                reader.close();
            }
        }

        return result;
    }

    // NRF Firmware Setting init
    public static NordicBleFirmOldapSetting load(File file) {

        // There is no existence check here; any IOException from opening or reading is logged and
        // yields null.
        FileReader reader = null;
        NordicBleFirmOldapSetting result = null;
        try {
            reader = FileReader.createFromFile(file);
            result = load(reader);
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return result;
    }

    // NRF Firmware Setting File load
    private static NordicBleFirmOldapSetting load(FileReader reader) throws IOException {

        List<SettingInfo> infoList = new ArrayList<>();

        // 奇数行（見出し行）は飛ばす
        boolean isFirst = true;
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }

            if (!isFirst) {
                String[] items = line.split(",");
                // A short data row is logged and skipped; flipping isFirst back to true here keeps
                // the pairing, so the next line is again treated as a header.
                if (items.length < MIN_LENGTH) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    isFirst = !isFirst;
                    continue;
                }

                // 情報を取り出す
                try {
                    String fileName     = items[INDEX_FILE_NAME];
                    String checkSum     = items[INDEX_CHECK_SUM];
                    // Integer.decode accepts decimal, 0x or # hex and leading-zero octal, so "1"
                    // and "0x1" both give an enabled entry; any non-zero value counts as enabled.
                    int enable          = Integer.decode(items[INDEX_ENABLE]);
                    int softDeviceVersion = Integer.decode(items[INDEX_SOFT_DEVICE_VERSION]);

                    SettingInfo p = new SettingInfo(fileName, checkSum, enable != 0, softDeviceVersion);
                    infoList.add(p);

                } catch (NumberFormatException e) {
                    // A single bad number discards every row, including rows already parsed, and
                    // load returns null.
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                    infoList = null;
                    break;
                }
            }

            isFirst = !isFirst;
        }

        // An empty file, or one with only header lines, yields a setting with an empty list, not
        // null.
        return infoList != null ? new NordicBleFirmOldapSetting(infoList) : null;
    }

    /**
     * ファイル検証処理
     * @param file 検証するファイル
     * @return true:成功、false:失敗
     */
    public static boolean checkFile(File file) {
        if (!file.exists()) {
            Log.w(Log.Tag.OTHER, "NordicBleFirmOldapSetting#checkFile() file is not found.");
            return false;
        }

        boolean result = false;
        FileReader reader = null;

        String line = null;
        String expectedCheckSum = null;
        // record starts as NO_DATA, so a file with no data row after an expectation row returns
        // false.
        AirDataConfig.CheckFileResult record = AirDataConfig.CheckFileResult.NO_DATA;

        try {
            reader = FileReader.createFromFile(file);
            // Expected values are held by column index; the checksum slot is never filled, because
            // the expected checksum is kept as a string.
            int[] checkSize = new int[MIN_LENGTH];

            // 奇数行: 期待値（ファイル名は文字数）、偶数行: 検証対象の値
            boolean isFirst = true;
            while ((line = reader.readLine()) != null) {
                String[] items = line.split(",");
                if (items.length >= MIN_LENGTH) {
                    if (isFirst) {
                        checkSize[INDEX_CATEGORY]            = Integer.decode(items[INDEX_CATEGORY]);
                        checkSize[INDEX_DATA_TYPE]           = Integer.decode(items[INDEX_DATA_TYPE]);
                        // An expectation row's name column holds the expected name length and is
                        // read with parseInt, so hex notation there throws and ends as FORMAT_ERR.
                        checkSize[INDEX_FILE_NAME]           = Integer.parseInt(items[INDEX_FILE_NAME]);
                        checkSize[INDEX_FILE_SIZE]           = Integer.decode(items[INDEX_FILE_SIZE]);
                        expectedCheckSum                     = items[INDEX_CHECK_SUM];
                        checkSize[INDEX_ENABLE]              = Integer.decode(items[INDEX_ENABLE]);
                        checkSize[INDEX_SOFT_DEVICE_VERSION] = Integer.decode(items[INDEX_SOFT_DEVICE_VERSION]);
                    } else {

                        int category          = Integer.decode(items[INDEX_CATEGORY]);
                        int dataType          = Integer.decode(items[INDEX_DATA_TYPE]);
                        String fileName       = items[INDEX_FILE_NAME];
                        int fileSize          = Integer.decode(items[INDEX_FILE_SIZE]);
                        String checkSum       = items[INDEX_CHECK_SUM];
                        int enable            = Integer.decode(items[INDEX_ENABLE]);
                        int softDeviceVersion = Integer.decode(items[INDEX_SOFT_DEVICE_VERSION]);

                        // The non-short-circuit & evaluates every comparison. For example,
                        // expectation 1,2,10,4096,abc,1,3 matches data row
                        // 1,2,fw-all.bin,4096,abc,1,3, because the name has 10 characters.
                        boolean totalCheck = (checkSize[INDEX_CATEGORY] == category)
                                & (checkSize[INDEX_DATA_TYPE] == dataType)
                                & (checkSize[INDEX_FILE_NAME] == fileName.length())
                                & (checkSize[INDEX_FILE_SIZE] == fileSize)
                                & (expectedCheckSum != null ? expectedCheckSum.equals(checkSum) : false)
                                & (checkSize[INDEX_ENABLE] == enable)
                                & (checkSize[INDEX_SOFT_DEVICE_VERSION] == softDeviceVersion);

                        if (totalCheck) {
                            // Once any pair mismatches, SIZE_CHECK_ERR sticks, and later matching
                            // pairs cannot restore SUCCESS.
                            if (record != AirDataConfig.CheckFileResult.SIZE_CHECK_ERR) {
                                record = AirDataConfig.CheckFileResult.SUCCESS;
                            }
                        } else {
                            record = AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                        }

                    }
                } else {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    // A short row of either kind ends the scan with FORMAT_ERR, replacing any
                    // earlier result.
                    record = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }
                isFirst = !isFirst;
            }

        } catch (NumberFormatException e) {
            //数値変換失敗
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            // A failed number parse on any line also replaces earlier results; line still holds
            // the offending text for the log.
            record = AirDataConfig.CheckFileResult.FORMAT_ERR;
        } catch (IOException e) {
            // After an IOException, record keeps the value it had, so pairs that matched before
            // the error still decide the result.
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        // Only SUCCESS maps to true; NO_DATA, SIZE_CHECK_ERR and FORMAT_ERR all give false.
        result = (record == AirDataConfig.CheckFileResult.SUCCESS);
        Log.d(Log.Tag.OTHER, "NordicBleFirmOldapSetting#checkFile() ret=" + result);
        Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + record);
        return result;
    }

    /**
     * One parsed data row holding only the fields load keeps; category, data type and size are
     * read only by checkFile and are not stored.
     */
    private static class SettingInfo {
        final String mFileName;
        final String mCheckSum;
        final boolean mEnable;
        final int mSoftDeviceVersion;

        SettingInfo(String fileName, String checkSum, boolean enable, int softDeviceVersion) {
            this.mFileName = fileName;
            this.mCheckSum = checkSum;
            this.mEnable = enable;
            this.mSoftDeviceVersion = softDeviceVersion;
        }
    }
}
