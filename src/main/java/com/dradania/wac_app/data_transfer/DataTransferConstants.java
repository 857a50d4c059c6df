package com.dradania.wac_app.data_transfer;

/**
 * Shared codes and column names. The column names must match the companion providers' cursors,
 * because values are read from them by name.
 */
public final class DataTransferConstants {
    /**
     * アプリケーションタイプ
     *
     * APPTYPE_GSOCK     = 1;
     * APPTYPE_BABYG     = 2;
     * APPTYPE_MRG       = 3;
     * APPTYPE_OCEANUS   = 4;
     * APPTYPE_EDIFICE   = 5;
     * APPTYPE_PROTREK   = 6;
     */
    public static final int APPTYPE_GSOCK     = 1;
    /**
     * These numbers are the keys of the app table in DataTransferManger and the appNo arguments of
     * its public methods.
     */
    public static final int APPTYPE_BABYG     = 2;
    public static final int APPTYPE_MRG       = 3;
    public static final int APPTYPE_OCEANUS   = 4;
    public static final int APPTYPE_EDIFICE   = 5;
    public static final int APPTYPE_PROTREK   = 6;

    /**
     * ErrorCode
     */
    public static final int PROC_SUCCESS = 0;
    /**
     * Return codes of createTransferTmpFiles. Zero means success, and every failure lies in the
     * 5001 to 5006 range.
     */
    public static final int PROC_ERROR_CONTEXT_NULL = 5001;
    public static final int PROC_ERROR_INIT_APP_SUB_DIRECTORY = 5002;
    public static final int PROC_ERROR_TMP_FILE_WRITE_SIZE = 5003;
    public static final int PROC_ERROR_TARGET_APP_NOT_DEFINE = 5004;
    public static final int PROC_ERROR_FOUND_FAKE_APP = 5005;
    public static final int PROC_ERROR_PROVIDER_QUERY_TABLE_COUNT = 5006;

    /**
     * ContentProvider query Projection
     */
    public static final String[] QUERY_PROJECTION_TABLE_COUNT = {
            DataTransferConstants.TABLE_COLUMN_COUNT
    };
    
    
    /**
     * ContentProvider query 'count' column name
     */
    public final static String TABLE_COLUMN_COUNT = "count";

    /**
     * ContentProvider query 'size' column name
     */
    public final static String TABLE_COLUMN_SIZE = "size";

    /**
     * ContentProvider query 'data' column name
     */
    public final static String TABLE_COLUMN_DATA = "data";

    /**
     * ContentProvider query 'status' column name
     */
    public final static String TABLE_COLUMN_TRANSFER_STATUS = "status";
    /**
     * ContentProvider query 'transferDataId' column name
     */
    public final static String TABLE_COLUMN_TRANSFER_STATUS_DATA_ID = "transfer_data_id";
    /**
     * ContentProvider query 'timeCreate' column name
     */
    public final static String TABLE_COLUMN_TRANSFER_STATUS_TIME_CREATE = "time_create";
    /**
     * ContentProvider query 'timeStatusModify' column name
     */
    public final static String TABLE_COLUMN_TRANSFER_STATUS_TIME_MODIFY = "time_status_modify";
    /**
     * ContentProvider query 'request_device_info' column name
     */
    public final static String TABLE_COLUMN_TRANSFER_STATUS_SMARTPHONE_INFO = "request_device";
}
