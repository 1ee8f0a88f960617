/*
 * Drives writes against a simulated device and checks each frame the app sends. The header carries
 * the first 8 data bytes, and the rest goes out in 18-byte packets once the device answers. A
 * state frame starting with 1 brings a fresh header from a later offset, while a 4-byte command
 * fits the header alone.
 */
package cn.com.obbetix.pawone;

import static cn.com.obbetix.pawone.DartAndDevice.state;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WriteTest {

    /**
     * Only the low byte of offset and length is filled, so the expected values must stay below
     * 256; first8 is copied from byte 12 and may hold at most 8 bytes.
     */
    static byte[] header(int objectId, int offset, int length, byte[] first8) {
        byte[] header = {2, 0, (byte) objectId, 0, (byte) offset, 0, 0, 0, (byte) length, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        System.arraycopy(first8, 0, header, 12, first8.length);
        return header;
    }

    @Test
    public void writeSendsTheDataPacketsAfterTheDevicesAnswerResendsFromThePacketItNamesAtAnyOffsetAndAnswersShortCommandsAtOnce() {
        DartAndDevice dart = new DartAndDevice();
        dart.connect(true);
        byte[] data = new byte[44];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        assertEquals(true, dart.write(21, 2, 3, 0, data, 1));
        assertArrayEquals(header(3, 0, 44, Arrays.copyOfRange(data, 0, 8)), dart.written());

        dart.receive(state(0, 2, 0, 3));
        byte[] last = new byte[20];
        last[0] = 3;
        last[1] = 1;
        // The 44 bytes minus the 8 in the header leave 36, two packets, so packet 1 carries data
        // 26 to 43.
        System.arraycopy(data, 26, last, 2, 18);
        assertArrayEquals(last, dart.written());
        assertEquals(Arrays.asList(18, 36), dart.progress(21, state(0, 2, 0, 3)));

        dart.receive(state(0, 3, 0, 3));
        dart.assertFrameReachedDart(21, state(0, 3, 0, 3));

        dart.receive(state(1, 3, 0, 3));
        // The new header starts at offset 8 and carries data 8 to 15.
        assertArrayEquals(header(3, 8, 44, Arrays.copyOfRange(data, 8, 16)), dart.written());

        // a short command is answered at once
        assertEquals(true, dart.write(22, 2, 7, 0, new byte[]{1, 2, 3, 4}, 0));
        assertArrayEquals(header(7, 0, 4, new byte[]{1, 2, 3, 4}), dart.written());
        dart.receive(state(0, 2, 0, 7));
        dart.assertFrameReachedDart(22, state(0, 2, 0, 7));

        // a resume at a write's own offset sends on from the data the device has not got
        assertEquals(true, dart.write(23, 2, 3, 100, 0, data, 0));
        assertArrayEquals(header(3, 100, 44, Arrays.copyOfRange(data, 0, 8)), dart.written());
        dart.receive(state(0, 2, 0, 3));
        dart.receive(state(1, 3, 0, 3));
        // 108 is the write's own offset 100 plus the 8 bytes of the first header.
        assertArrayEquals(header(3, 108, 44, Arrays.copyOfRange(data, 8, 16)), dart.written());
    }
}
