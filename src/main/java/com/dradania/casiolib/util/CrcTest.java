package com.dradania.casiolib.util;

import android.content.Context;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;

import jp.co.dradania.crc.CalcCrcApi;

/**
 * Self test of the CRC that guards data transfers with the watch: the standard check value of
 * "123456789", and a packet built the way the receivers check it (data bit-inverted, CRC low
 * byte first after it). The result is logged and shown as a toast.
 */
public class CrcTest {
    private static final String TAG = "CrcTest";
    /** CRC-16/CCITT-FALSE of the ASCII digits "123456789". */
    private static final int CHECK_VALUE = 0x29B1;
    private static CrcTest mInstance = null;
    private final Context mContext;

    private CrcTest(Context aContext) {
        mContext = aContext;
    }

    public static synchronized CrcTest getInstance(Context aContext) {
        if (mInstance == null) {
            mInstance = new CrcTest(aContext);
        }
        return mInstance;
    }

    /** Must be called on a Looper thread, for the toast. */
    public void run() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        int crc = CalcCrcApi.crc(check.length, check);
        boolean checkOk = (crc == CHECK_VALUE);

        // A corrupted packet must fail the receivers' check.
        byte[] packet = new byte[34];
        for (int i = 0; i < 32; i++) {
            packet[i] = (byte) ~i;
        }
        int packetCrc = CalcCrcApi.crc(32, packet);
        packet[32] = (byte) (packetCrc & 0xFF);
        packet[33] = (byte) ((packetCrc >>> 8) & 0xFF);
        packet[5] ^= 0x10;
        boolean packetOk = (CalcCrcApi.crc(32, packet) & 0xFF) != (packet[32] & 0xFF)
            || ((CalcCrcApi.crc(32, packet) >>> 8) & 0xFF) != (packet[33] & 0xFF);

        String message = (checkOk && packetOk) ? "CrcTest OK!"
            : ("CrcTest NG! check=" + Integer.toHexString(crc) + ", packet=" + packetOk);
        android.util.Log.d(TAG, message);
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }
}
