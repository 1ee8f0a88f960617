/*
 * startHeartbeat and stopHeartbeat each write a btype 2 header for object 8 that carries a 4-byte
 * interval. Dart gets its answer only when the device's state frame arrives: true for bno 0, false
 * for bno 2.
 */
package cn.com.obbetix.pawone;

import static cn.com.obbetix.pawone.DartAndDevice.state;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {

    @Test
    public void startAndStopHeartbeatWriteObject8AndAnswerWhatTheDeviceSays() {
        DartAndDevice dart = new DartAndDevice();
        dart.connect(true);
        AtomicReference<Object> answer = dart.call("startHeartbeat", Map.of("interval", 1000));
        // The answer is still null here because the call waits for the device's state frame.
        assertNull(answer.get());
        // Bytes 8-11 hold the length 4, and bytes 12-15 hold 1000 as E8 03 00 00.
        assertArrayEquals(new byte[]{2, 0, 8, 0, 0, 0, 0, 0, 4, 0, 0, 0, (byte) 0xE8, 3, 0, 0, 0, 0, 0, 0}, dart.written());
        dart.receive(state(0, 2, 0, 8));
        assertEquals(true, answer.get());

        answer = dart.call("startHeartbeat", Map.of("interval", 1000));
        dart.receive(state(2, 2, 0, 8));
        assertEquals(false, answer.get());

        answer = dart.call("stopHeartbeat", Map.of("interval", 2000));
        // The stop frame matches the start frame except for the interval, here 2000, written D0 07
        // 00 00.
        assertArrayEquals(new byte[]{2, 0, 8, 0, 0, 0, 0, 0, 4, 0, 0, 0, (byte) 0xD0, 7, 0, 0, 0, 0, 0, 0}, dart.written());
        dart.receive(state(0, 2, 0, 8));
        assertEquals(true, answer.get());
    }
}
