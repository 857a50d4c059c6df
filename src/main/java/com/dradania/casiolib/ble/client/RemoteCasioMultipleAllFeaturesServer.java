/*
 * Batches several feature reads or writes into one request to the Watch Features Service. Callers
 * fill a MultipleRequestParameter and choose readRequest or writeRequest. request then passes the
 * operation code with the parallel ID and value lists to writeMultipleAllFeatures. toValue builds
 * the documented byte layout from the same kind of lists.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 複数の機能をまとめて読み書きするサーバー(CASIO_MULTIPLE_ALL_FEATURES)。
 * 書く値は [操作(0 = 読み込み, 1 = 書き込み), 件数, (ID, 長さ, 値...)...]。
 * 読み込みの結果は機能ごとに CASIO_ALL_FEATURES の通知で、書き込みの結果は
 * CASIO_MULTIPLE_ALL_FEATURES の通知 [ID, 状態, 値の先頭バイト] で届く。
 */
public class RemoteCasioMultipleAllFeaturesServer implements ICasioLibServer {
    static final byte OPERATION_READ = 0;
    static final byte OPERATION_WRITE = 1;

    private final ConnectWatchClient mConnectWatchClient;

    public RemoteCasioMultipleAllFeaturesServer(ConnectWatchClient aConnectWatchClient) {
        mConnectWatchClient = aConnectWatchClient;
    }

    public boolean isEnableMultiple() {
        return mConnectWatchClient.hasCharacteristic(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_MULTIPLE_ALL_FEATURES);
    }

    public void readRequest(MultipleRequestParameter aParameter) {
        request(OPERATION_READ, aParameter);
    }

    public void writeRequest(MultipleRequestParameter aParameter) {
        request(OPERATION_WRITE, aParameter);
    }

    private void request(byte aOperation, MultipleRequestParameter aParameter) {
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        // Without the service the request is dropped after a warning, and no result or callback
        // reaches the caller.
        if (service == null) {
            Log.w(Log.Tag.BLUETOOTH, "RemoteCasioMultipleAllFeaturesServer no Watch Features Service.");
            return;
        }
        service.writeMultipleAllFeatures(aOperation, aParameter.mIds, aParameter.mValues);
    }

    @Override
    public void close() {
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType aConnectType, int aKindsOfConnection) {
    }

    /** まとめる要求。読み込みは ID と引数、書き込みは ID と値 */
    public static class MultipleRequestParameter {
        /**
         * mIds and mValues are parallel lists: each add appends to both, so index i of one always
         * pairs with index i of the other.
         */
        private final List<Byte> mIds = new ArrayList<>();
        private final List<byte[]> mValues = new ArrayList<>();

        public MultipleRequestParameter add(byte aId) {
            return add(aId, new byte[0]);
        }

        public MultipleRequestParameter add(byte aId, byte aParameter) {
            return add(aId, new byte[]{aParameter});
        }

        public MultipleRequestParameter add(byte aId, byte[] aValue) {
            mIds.add(aId);
            // A null value becomes an empty array and any other value is cloned, so changing the
            // caller's array after add does not alter the request.
            mValues.add((aValue == null) ? new byte[0] : aValue.clone());
            return this;
        }

        public boolean isEmpty() {
            return mIds.isEmpty();
        }
    }

    /**
     * Layout example: write (1) with ID 0x10 and value {0x05}, plus ID 0x20 with no value, gives
     * 01 02 10 01 05 20 00. The count and each length take one byte, and
     * ByteArrayOutputStream.write(int) keeps only the low 8 bits, so both must stay at or below
     * 255.
     */
    static byte[] toValue(byte aOperation, List<Byte> aIds, List<byte[]> aValues) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(aOperation);
        out.write(aIds.size());
        for (int i = 0; i < aIds.size(); i++) {
            out.write(aIds.get(i));
            out.write(aValues.get(i).length);
            out.write(aValues.get(i), 0, aValues.get(i).length);
        }
        return out.toByteArray();
    }
}
