/*
 * Loads a firmware image named by the caller into memory and wraps the bytes in a holder. The
 * image comes from the app's assets or from a local file, in the NordicBleFirm directory chosen by
 * device type and the assetsOnly flag. A null name, null data or a logged IOException all yield
 * null instead of an exception.
 */
package com.dradania.casiolib.airdata.nordicblefirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

// NRFファームデータ
public final class NordicBleFirmData {
    // ファームデータ
    private final byte[] mData;

    // コンストラクタ
    private NordicBleFirmData(byte[] data) {
        mData = data;
    }

    /**
     * Returns the array held internally, not a copy, so a caller that changes it changes what
     * later callers see.
     */
    public byte[] getData() {
        return mData;
    }

    public static NordicBleFirmData load(Context context, boolean assetsOnly, CasioLibUtil.DeviceType deviceType, String fileName) {
        if (fileName == null) {
            return null;
        }

        // ファイルを読み込み
        File dir = AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.getLocalDir(
                context, assetsOnly, deviceType);
        // The name is resolved inside the config directory; with assetsOnly, the joined path
        // string is used as an asset path instead of being opened as a file.
        File file = new File(dir, fileName);
        byte[] data;
        try {
            // assets からの読み込みか、ファイルからの読み込みかを選択
            if (assetsOnly) {
                data = FileReader.readAllDataFromAssets(context, file.getPath());
            } else {
                data = FileReader.readAllDataFromFile(file);
            }

            if (data != null) {
                return new NordicBleFirmData(data);
            }

        } catch(IOException e) {
            // The IOException is logged and swallowed, so the caller gets the same null as for
            // missing data.
            Log.w(Log.Tag.OTHER, "catch:", e);
        }

        return null;
    }

}
