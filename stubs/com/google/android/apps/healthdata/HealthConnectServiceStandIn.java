package com.google.android.apps.healthdata;

import android.content.AttributionSource;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.aidl.IInsertRecordsResponseCallback;
import android.health.connect.aidl.InsertRecordsResponseParcel;
import android.health.connect.aidl.RecordsParcel;
import android.health.connect.internal.datatypes.RecordInternal;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Health Connect provider, the device's host of the health records (a system
 * service from Android 14 on), which a test device such as Robolectric lacks. Published as the
 * "healthconnect" service, it takes the records that the client writes, keeps them in memory
 * under new ids and answers those ids. Which permissions are granted stays the package manager's
 * business, as on a device.
 */
public class HealthConnectServiceStandIn extends IHealthConnectService.Default {
    private static final String TAG = "HealthConnectStandIn";

    private final List<RecordInternal<?>> mRecords = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void insertRecords(AttributionSource attributionSource, RecordsParcel recordsParcel,
            IInsertRecordsResponseCallback callback) throws RemoteException {
        List<String> ids = new ArrayList<>();
        for (RecordInternal<?> record : recordsParcel.getRecords()) {
            record.setUuid(UUID.randomUUID());
            record.setPackageName(attributionSource.getPackageName());
            mRecords.add(record);
            ids.add(record.getUuid().toString());
            Log.i(TAG, "inserted record type " + record.getRecordType() + " " + record.getUuid());
        }
        callback.onResult(new InsertRecordsResponseParcel(ids));
    }

    /** The records written so far, oldest first. */
    public List<RecordInternal<?>> getRecords() {
        return new ArrayList<>(mRecords);
    }
}
