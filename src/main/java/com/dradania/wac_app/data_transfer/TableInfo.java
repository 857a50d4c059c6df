/*
 * Pairs a table name, used as the last segment of the provider URI, with the base name of the
 * temporary file its records are written to.
 */
package com.dradania.wac_app.data_transfer;

public class TableInfo {

    private String mTableName;
    private String mTmpFileName;

    public TableInfo(String tableName, String tmpFileName) {
        mTableName = tableName;
        mTmpFileName = tmpFileName;
    }

    public String getTableName() {
        return mTableName;
    }

    public String getTmpFileName() {
        return mTmpFileName;
    }
}
