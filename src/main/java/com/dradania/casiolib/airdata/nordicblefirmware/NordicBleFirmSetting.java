/*
 * Parses the firmware settings CSV (category, data type, file name, size, checksum, enable flag)
 * from assets or local storage. It answers lookups of file name, checksum and enable flag by image
 * kind, which is matched by file-name suffix and not by the data type column. Lines come in pairs,
 * as in the OLDAP setting but with six columns and no SoftDevice version. load skips the first
 * line of each pair, and checkFile compares each data line with the expected values on the line
 * before it.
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

// NRFファーム設定ファイル
// 　設定内容
// 　　カテゴリ,データ種類,ファイル名,ファイルSIZE,チェックサム,論理値（0:false 0以外:true）
public final class NordicBleFirmSetting {

    // ファイル種類
    public enum DataType {
        /**
         * Suffix compared with the end of each stored file name; for example "fw-all.txt" is found
         * for ALL and "fw-bt.txt" for BOOTLOADER.
         */
        ALL("-all.txt"),
        BOOTLOADER("-bt.txt");

        private final String mFileNameSuffix;
        private DataType(String fileNameSuffix) {
            mFileNameSuffix = fileNameSuffix;
        }
    }

    // 設定ファイル内の列位置
    private static final int MIN_LENGTH = 6;
    /**
     * Column positions within a row; MIN_LENGTH (6) is one past the last index, so shorter rows
     * are rejected before indexing.
     */
    private static final int INDEX_CATEGORY = 0;
    private static final int INDEX_DATA_TYPE = 1;
    private static final int INDEX_FILE_NAME = 2;
    private static final int INDEX_FILE_SIZE = 3;
    private static final int INDEX_CHECK_SUM = 4;
    private static final int INDEX_ENABLE = 5;

    // コンストラクタ
    private NordicBleFirmSetting(List<SettingInfo> settingInfoList) {
        // Copies the list, so later changes to the caller's list do not affect lookups.
        mSettingInfoList = new ArrayList<>(settingInfoList);
    }

    // 設定情報
    private final List<SettingInfo> mSettingInfoList;

    /**
     * Returns the first entry whose name ends with the suffix. If two rows share a suffix, only
     * the earlier one is reachable, and names matching neither suffix are stored but never
     * returned.
     */
    private SettingInfo getSettingInfo(DataType dataType) {
        for (SettingInfo settingInfo : mSettingInfoList) {
            if (settingInfo.mFileName.endsWith(dataType.mFileNameSuffix)) {
                return settingInfo;
            }
        }
        return null;
    }

    public String getFileName(DataType dataType) {
        SettingInfo settingInfo = getSettingInfo(dataType);
        if (settingInfo == null) {
            return null;
        }

        return settingInfo.mFileName;
    }

    public String getCheckSum(DataType dataType) {
        SettingInfo settingInfo = getSettingInfo(dataType);
        if (settingInfo == null) {
            return null;
        }

        return settingInfo.mCheckSum;
    }

    public boolean isEnable(DataType dataType) {
        SettingInfo settingInfo = getSettingInfo(dataType);
        // A kind with no matching entry is reported as disabled.
        return settingInfo != null && settingInfo.mEnable;
    }

    // NRF Firmware Setting init
    public static NordicBleFirmSetting load(
            Context context, boolean assetsOnly, CasioLibUtil.DeviceType deviceType) {

        // 設定ファイルを読み込み
        File file = AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.SETTING
                .getLocalFile(context, assetsOnly, deviceType);
        FileReader reader = null;
        NordicBleFirmSetting result = null;
        try {
            // With assetsOnly, the path goes to the asset reader; otherwise a missing local file
            // leaves reader null, and null is returned without logging.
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
            // The reader is closed on success, null result or exception alike.
            if (reader != null) {
                reader.close();
            }
        }

        return result;
    }

    public static NordicBleFirmSetting load(File file) {
        // There is no existence check; any IOException from opening or reading is logged and
        // yields null.
        FileReader reader = null;
        NordicBleFirmSetting result = null;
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
    private static NordicBleFirmSetting load(FileReader reader) throws IOException {

        // Lines alternate header and data, starting with a header, so only even-numbered lines
        // become entries.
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
                if (items.length < MIN_LENGTH) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    // isFirst was false on this path, so setting it to true matches the flip at
                    // the loop end, and pairing continues as after a full row.
                    isFirst = true;
                    continue;
                }

                // 情報を取り出す
                String fileName     = items[INDEX_FILE_NAME];
                String checkSum     = items[INDEX_CHECK_SUM];

                // Only the enable column is parsed, so odd category, size or checksum text does
                // not stop load; a bad enable value discards every row and returns null.
                try {
                    // Decoded with Integer.decode, so decimal, hex and octal forms are accepted;
                    // any non-zero value means enabled.
                    boolean enable      = Integer.decode(items[INDEX_ENABLE]) != 0;
                    SettingInfo p = new SettingInfo(fileName, checkSum, enable);
                    infoList.add(p);

                } catch (NumberFormatException e) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                    infoList = null;
                    break;
                }
            }

            isFirst = !isFirst;
        }

        // An empty file, or one with only header lines, yields a setting with an empty list, not
        // null.
        return infoList != null ? new NordicBleFirmSetting(infoList) : null;
    }

    /**
     * ファイル検証処理
     * @param file 検証するファイル
     * @return true:成功、false:失敗
     */
    public static boolean checkFile(File file) {
        if (!file.exists()) {
            Log.w(Log.Tag.OTHER, "NordicBleFirmSetting#checkFile() file is not found.");
            return false;
        }

        boolean result = false;
        FileReader reader = null;

        String line = null;
        String expectedCheckSum = null;
        // record starts as NO_DATA, so a file without a data row after an expectation row returns
        // false.
        AirDataConfig.CheckFileResult record = AirDataConfig.CheckFileResult.NO_DATA;

        try {
            reader = FileReader.createFromFile(file);
            // The checksum slot of this array is never used, because the expected checksum is kept
            // as a string.
            int[] checkSize = new int[MIN_LENGTH];

            // 奇数行: 期待値（ファイル名は文字数）、偶数行: 検証対象の値
            boolean isFirst = true;
            while ((line = reader.readLine()) != null) {
                String[] items = line.split(",");
                if (items.length >= MIN_LENGTH) {
                    if (isFirst) {
                        checkSize[INDEX_CATEGORY]  = Integer.decode(items[INDEX_CATEGORY]);
                        checkSize[INDEX_DATA_TYPE] = Integer.decode(items[INDEX_DATA_TYPE]);
                        // The expected name length is read with parseInt, so a hex value here
                        // throws and ends as FORMAT_ERR.
                        checkSize[INDEX_FILE_NAME] = Integer.parseInt(items[INDEX_FILE_NAME]);
                        checkSize[INDEX_FILE_SIZE] = Integer.decode(items[INDEX_FILE_SIZE]);
                        expectedCheckSum           = items[INDEX_CHECK_SUM];
                        checkSize[INDEX_ENABLE]    = Integer.decode(items[INDEX_ENABLE]);
                    } else {

                        int category    = Integer.decode(items[INDEX_CATEGORY]);
                        int dataType    = Integer.decode(items[INDEX_DATA_TYPE]);
                        String fileName = items[INDEX_FILE_NAME];
                        int fileSize    = Integer.decode(items[INDEX_FILE_SIZE]);
                        String checkSum = items[INDEX_CHECK_SUM];
                        int enable      = Integer.decode(items[INDEX_ENABLE]);

                        // Every comparison is evaluated. For example, expectation
                        // 1,0,10,2048,abc,1 matches data row 1,0,fw-all.txt,2048,abc,1, because
                        // the name is 10 characters long.
                        boolean totalCheck = (checkSize[INDEX_CATEGORY] == category)
                                & (checkSize[INDEX_DATA_TYPE] == dataType)
                                & (checkSize[INDEX_FILE_NAME] == fileName.length())
                                & (checkSize[INDEX_FILE_SIZE] == fileSize)
                                & (expectedCheckSum != null ? expectedCheckSum.equals(checkSum) : false)
                                & (checkSize[INDEX_ENABLE] == enable);

                        if (totalCheck) {
                            // A mismatch in any earlier pair keeps SIZE_CHECK_ERR; a later match
                            // does not reset it to SUCCESS.
                            if (record != AirDataConfig.CheckFileResult.SIZE_CHECK_ERR) {
                                record = AirDataConfig.CheckFileResult.SUCCESS;
                            }
                        } else {
                            record = AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                        }
                    }
                } else {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    // A short row of either kind ends the scan with FORMAT_ERR, replacing earlier
                    // results.
                    record = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }
                isFirst = !isFirst;
            }

        } catch (NumberFormatException e) {
            //数値変換失敗
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            // A failed number parse on any line replaces earlier results; line holds the offending
            // text for the log.
            record = AirDataConfig.CheckFileResult.FORMAT_ERR;
        } catch (IOException e) {
            // After an IOException, record keeps its last value, so earlier matched pairs still
            // decide the result.
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        // Only SUCCESS gives true; NO_DATA, SIZE_CHECK_ERR and FORMAT_ERR give false.
        result = (record == AirDataConfig.CheckFileResult.SUCCESS);
        Log.d(Log.Tag.OTHER, "NordicBleFirmSetting#checkFile() ret=" + result);
        Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + record);

        return result;
    }

    /**
     * One parsed data row holding only the fields the getters need; category, data type and size
     * are not stored.
     */
    private static class SettingInfo {
        final String mFileName;
        final String mCheckSum;
        final boolean mEnable;

        SettingInfo(String fileName, String checkSum, boolean enable) {
            this.mFileName = fileName;
            this.mCheckSum = checkSum;
            this.mEnable = enable;
        }
    }

}
