/*
 * Checks that a 20-byte state frame read by fromBytes comes back unchanged, byte for byte, from
 * toByteArr.
 */
package cn.com.obbetix.pawone.model;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StateByteDataTest {

    @Test
    public void toByteArrGivesBackTheFrameThatFromBytesRead() {
        byte[] frame = {5, 1, 3, 7, 0x34, 0x12, 0x78, 0x56, 90, 40, 2, 3, 4, 5, 0, 0, 0, 0, 0, 0};
        assertArrayEquals(frame, StateByteData.fromBytes(frame).toByteArr());
    }
}
