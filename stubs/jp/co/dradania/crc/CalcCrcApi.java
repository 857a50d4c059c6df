/*
 * Stand-in for the watch maker's CRC library (jp.co.dradania.crc), which is not served.
 * Written from its callers: a 16-bit CRC over the first bytes of a buffer, the standard
 * CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF, no reflection, no final XOR),
 * the same on both sides of every transfer.
 */
package jp.co.dradania.crc;

public final class CalcCrcApi {

    private CalcCrcApi() {
    }

    /**
     * @param aLength number of bytes of aData covered
     * @param aData   the data
     * @return the CRC in the low 16 bits
     */
    public static int crc(int aLength, byte[] aData) {
        int crc = 0xFFFF;
        for (int i = 0; i < aLength; i++) {
            crc ^= (aData[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}
