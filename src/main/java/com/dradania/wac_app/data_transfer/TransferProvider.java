package com.dradania.wac_app.data_transfer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class TransferProvider extends ContentProvider {
    public static String AUTHORITY = "com.dradania.wac_app.provider.transfer";
    protected static final String TAG = "ProviderBase";

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);


    private static final String VERSION_FNAME = "dataVersion.dat";

    @Override
    public boolean onCreate() {
        DataTransferLogger.d("create ##TransferProvider");
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Fetching the manager here also replaces its context with this provider's context.
        if (! DataTransferManger.getInstance(getContext()).canRespondSafely(this)) {
            DataTransferLogger.e("query from Fake App!!");
            return null;
        }

        MatrixCursor cursor;
        // Only the version URI is registered in the static block; anything else gives NO_MATCH and
        // returns null.
        switch (getUriMatch(uri)) {
            case DataTransferUtil.KEY_TYPE_VERSION:
                cursor = new MatrixCursor(new String[] {DataTransferUtil.KEY_VERSION});
                cursor.addRow(new Object[]{DataTransferUtil.TRANSFER_VERSION });
                break;
            default:
                return null;
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return -1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    private int getUriMatch(Uri uri) {
        return uriMatcher.match(uri);
    }

    static {
        // Runs once when the class loads, before any query can be matched.
        uriMatcher.addURI(AUTHORITY, DataTransferUtil.KEY_VERSION, DataTransferUtil.KEY_TYPE_VERSION);
    }
}
