package com.dradania.casiolib.airdata;

import android.content.Context;

import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Data file of an air-data kind, read whole from the downloaded file or the bundled asset, as
 * NordicBleFirmData does.
 */
public class AirDataBinaryFile {

    private final byte[] mData;

    protected AirDataBinaryFile(byte[] aData) {
        mData = aData;
    }

    public byte[] getData() {
        return mData;
    }

    /** Null when the name is null or the file can't be read. */
    protected static byte[] read(Context aContext, boolean aAssetsOnly, File aDir, String aFileName) {
        if (aFileName == null) {
            return null;
        }
        File file = new File(aDir, aFileName);
        try {
            return aAssetsOnly ? FileReader.readAllDataFromAssets(aContext, file.getPath()) : FileReader.readAllDataFromFile(file);
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
            return null;
        }
    }
}
