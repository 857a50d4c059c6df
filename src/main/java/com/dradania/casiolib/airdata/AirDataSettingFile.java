package com.dradania.casiolib.airdata;

import android.content.Context;

import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting file of an air-data kind, in the form of the Nordic setting file: pairs of a header row
 * and a data row. A data row is "category,dataType,fileName,fileSize,checksum,enable,acceptor1,
 * acceptor2[,option]"; its header row holds the same values, except the length of the file name in
 * its place. Kinds with two data files (Area0, Area1) have two pairs, in area order.
 */
public class AirDataSettingFile {

    private static final int MIN_LENGTH = 8;
    private static final int INDEX_FILE_NAME = 2;
    private static final int INDEX_FILE_SIZE = 3;
    private static final int INDEX_CHECK_SUM = 4;
    private static final int INDEX_ENABLE = 5;
    private static final int INDEX_ACCEPTOR1 = 6;
    private static final int INDEX_ACCEPTOR2 = 7;
    private static final int INDEX_OPTION = 8;

    private final List<String[]> mRows;

    private AirDataSettingFile(List<String[]> aRows) {
        mRows = aRows;
    }

    protected AirDataSettingFile(AirDataSettingFile aSource) {
        this(aSource.mRows);
    }

    private String get(int aRow, int aIndex) {
        return aRow < mRows.size() && aIndex < mRows.get(aRow).length ? mRows.get(aRow)[aIndex] : null;
    }

    private int getInt(int aRow, int aIndex) {
        String value = get(aRow, aIndex);
        return value == null ? 0 : Integer.decode(value);
    }

    public String getFileName() {
        return get(0, INDEX_FILE_NAME);
    }

    public String getCheckSum() {
        return get(0, INDEX_CHECK_SUM);
    }

    public String getFileNameArea0() {
        return get(0, INDEX_FILE_NAME);
    }

    public String getFileNameArea1() {
        return get(1, INDEX_FILE_NAME);
    }

    public String getCheckSumArea0() {
        return get(0, INDEX_CHECK_SUM);
    }

    public String getCheckSumArea1() {
        return get(1, INDEX_CHECK_SUM);
    }

    public boolean isEnable() {
        return getInt(0, INDEX_ENABLE) != 0;
    }

    /** Size of the data of one write: the first data file (a kind with two areas sends one, the area the watch asks for). */
    public int getDataLength() {
        return getInt(0, INDEX_FILE_SIZE);
    }

    public int getAcceptor1() {
        return getInt(0, INDEX_ACCEPTOR1);
    }

    public int getAcceptor2() {
        return getInt(0, INDEX_ACCEPTOR2);
    }

    /** The optional last column of the first data row, as a flag. */
    protected boolean getOption() {
        return getInt(0, INDEX_OPTION) != 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{file=" + getFileName() + ", enable=" + isEnable() + ", length=" + getDataLength() + "}";
    }

    /** Reads the asset (aAssetsOnly) or the downloaded file; null when it can't be read. */
    protected static AirDataSettingFile load(Context aContext, boolean aAssetsOnly, File aFile) {
        if (!aAssetsOnly && !aFile.exists()) {
            return null;
        }
        return read(aContext, aFile, aAssetsOnly);
    }

    protected static AirDataSettingFile load(File aFile) {
        return read(null, aFile, false);
    }

    /** True when every data row matches its header row. */
    protected static boolean checkSettingFile(File aFile) {
        boolean ret = aFile.exists() && read(null, aFile, false) != null;
        Log.d(Log.Tag.OTHER, "[VALD] " + aFile.getName() + ", result=" + ret);
        return ret;
    }

    private static AirDataSettingFile read(Context aContext, File aFile, boolean aIsAsset) {
        FileReader reader = null;
        String line = null;
        try {
            reader = aIsAsset ? FileReader.createFromAssets(aContext, aFile.getPath()) : FileReader.createFromFile(aFile);
            List<String[]> rows = new ArrayList<>();
            String[] header = null;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                String[] items = line.trim().split(",");
                if (items.length < MIN_LENGTH) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    return null;
                }
                if (header == null) {
                    header = items;
                    continue;
                }
                if (header.length != items.length) {
                    return null;
                }
                for (int i = 0; i < items.length; i++) {
                    boolean same = i == INDEX_FILE_NAME ? Integer.parseInt(header[i]) == items[i].length()
                            : i == INDEX_CHECK_SUM ? header[i].equalsIgnoreCase(items[i])
                            : Integer.decode(header[i]).intValue() == Integer.decode(items[i]);
                    if (!same) {
                        Log.w(Log.Tag.OTHER, "[VALD] " + aFile.getName() + ", result=" + AirDataConfig.CheckFileResult.SIZE_CHECK_ERR);
                        return null;
                    }
                }
                rows.add(items);
                header = null;
            }
            return rows.isEmpty() || header != null ? null : new AirDataSettingFile(rows);
        } catch (IOException | NumberFormatException e) {
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            return null;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
}
