/*
 * Drives a 36-byte read of object 3 against a simulated device and checks the frames written, the
 * progress reported and the result handed to Dart. Data arrives in numbered 18-byte packets, and a
 * gap in the numbering makes the app ask again for only the missing part. A later read under the
 * same id must not keep the earlier read's bytes.
 */
package cn.com.obbetix.pawone;

import static cn.com.obbetix.pawone.DartAndDevice.packet;
import static cn.com.obbetix.pawone.DartAndDevice.state;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadTest {

    @Test
    public void readGathersTheDataPacketsWithProgressAndAsksAgainFromTheReceivedLengthWhenOneIsOutOfOrderAndStartsAfreshForTheNext() {
        DartAndDevice dart = new DartAndDevice();
        dart.connect(true);
        assertEquals(true, dart.write(11, 1, 3, 36, null, 1));
        // Byte 0 is the command 1 and byte 2 the object; bytes 4 to 7 hold the offset and bytes 8
        // to 11 the length, low byte first.
        assertArrayEquals(new byte[]{1, 0, 3, 0, 0, 0, 0, 0, 36, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, dart.written());

        dart.receive(state(0, 1, 0, 3));
        dart.receive(packet(3, 0, 0xA));
        // Packet 2 comes where packet 1 is due, so its 0xC bytes are dropped.
        dart.receive(packet(3, 2, 0xC));
        // Only packet 0 was kept, so the request asks again from offset 18 for the other 18 of 36
        // bytes.
        assertArrayEquals(new byte[]{1, 0, 3, 0, 18, 0, 0, 0, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, dart.written());
        dart.receive(state(0, 1, 0, 3));
        dart.receive(packet(3, 0, 0xB));
        assertEquals(Arrays.asList(18, 36), dart.progress(11, state(0, 1, 0, 3)));
        dart.receive(state(0, 3, 0, 3));

        List<?> told = (List<?>) dart.lastIsolate();
        // The payload list holds 2, the request id as a long, the closing state frame, and a map
        // whose data field holds the joined bytes.
        assertEquals(Arrays.asList(dart.portNo, "bleCMDWriteResult"), told.subList(0, 2));
        List<?> result = (List<?>) told.get(2);
        assertEquals(Arrays.asList(2, 11L), result.subList(0, 2));
        assertArrayEquals(state(0, 3, 0, 3), (byte[]) result.get(2));
        byte[] data = new byte[36];
        Arrays.fill(data, 0, 18, (byte) 0xA);
        Arrays.fill(data, 18, 36, (byte) 0xB);
        assertArrayEquals(data, (byte[]) ((Map<?, ?>) result.get(3)).get("data"));

        // the next read under the same uuid starts afresh, and asks again past its own offset
        assertEquals(true, dart.write(11, 1, 3, 100, 36, null, 0));
        dart.receive(state(0, 1, 0, 3));
        dart.receive(packet(3, 0, 0xD));
        dart.receive(packet(3, 2, 0xE));
        // 118 is the read's own offset 100 plus the 18 bytes already received.
        assertArrayEquals(new byte[]{1, 0, 3, 0, 118, 0, 0, 0, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, dart.written());
        dart.receive(state(0, 1, 0, 3));
        dart.receive(packet(3, 0, 0xF));
        dart.receive(state(0, 3, 0, 3));
        Arrays.fill(data, 0, 18, (byte) 0xD);
        Arrays.fill(data, 18, 36, (byte) 0xF);
        assertArrayEquals(data, (byte[]) ((Map<?, ?>) dart.lastResult().get(3)).get("data"));
    }
}
