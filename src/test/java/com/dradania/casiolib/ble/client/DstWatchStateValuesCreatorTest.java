/*
 * Checks the 5427 variant of DstWatchStateValuesCreator. value5427 builds a 14-byte record with
 * the home-time city number stored little-endian at bytes 4 and 5. The first test passes that
 * record in and reads back the home-time DST flags for an ordinary city and for 0xFFFC, and the
 * second test covers a null value and one that is too short.
 */
package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DstWatchStateValuesCreatorTest {

    /** 5427 layout: watch numbers 1 (HT) and 42 (WT), DST states, cities at 4..12 (little-endian). */
    private static byte[] value5427(int aHtCityNo) {
        // The unsigned shift puts the high eight bits in byte 5, so 0xFFFC is stored as 0xFC then
        // 0xFF. The array is 14 bytes long, one more than the 13-byte value rejected below.
        return new byte[] {1, 42, 0, 1, (byte) aHtCityNo, (byte) (aHtCityNo >>> 8), 0, 0, 0, 0, 7, 0, (byte) 0xFF, (byte) 0xFF};
    }

    @Test
    public void setHTDstOn5427SetsOnlyTheHomeTimeStateOnACopy() {
        byte[] read = value5427(3);
        byte[] before = read.clone();

        DstWatchStateValuesCreator.DstWatchStateValues on = DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDstOn5427(read, true, false);
        assertTrue(on.isDstStateHTDstOn());
        assertFalse(on.isDstStateHTAuto());
        // The array that was read must come back unchanged byte for byte, so the creator has to
        // build its result without writing into its input.
        assertArrayEquals(before, read);

        // The city 0xFFFC with auto requested forces DST off, whatever was asked.
        DstWatchStateValuesCreator.DstWatchStateValues forcedOff = DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDstOn5427(value5427(0xFFFC), true, true);
        assertFalse(forcedOff.isDstStateHTDstOn());
        assertFalse(forcedOff.isDstStateHTAuto());
    }

    @Test
    public void setHTDstOn5427RejectsAShortOrMissingValue() {
        assertNull(DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDstOn5427(new byte[13], true, false));
        assertNull(DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDstOn5427(null, true, false));
    }
}
