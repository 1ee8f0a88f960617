/*
 * Sends one 0x82 state packet and then 0x80 packets numbered 0, 1, 2, 0, 2, 0, 1, 2. It checks
 * that Dart receives a heartbeatPacket only for each complete run 0, 1, 2. Each such message
 * carries the 0x82 packet and the 54 joined payload bytes.
 */
package cn.com.obbetix.pawone;

import static cn.com.obbetix.pawone.DartAndDevice.packet;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatPacketTest {

    @Test
    public void threeHeartbeatPacketsReachDartWithTheStateAndOneOutOfOrderRestartsTheCount() {
        DartAndDevice dart = new DartAndDevice();
        dart.connect(true);
        dart.receive(packet(0x82, 0, 9));
        // The 2 that follows the second 0 skips number 1, so that run is dropped and the next 0
        // starts the count again. Each packet's payload is filled with number + 1, so the joined
        // data shows which packet each byte came from.
        for (int number : new int[]{0, 1, 2, 0, 2, 0, 1, 2}) {
            dart.receive(packet(0x80, number, number + 1));
        }
        // Each packet carries 18 payload bytes, which is 20 minus the type and number bytes. Three
        // packets make 54 bytes: eighteen 1s, then eighteen 2s, then eighteen 3s.
        byte[] data = new byte[54];
        for (int number = 0; number < 3; number++) {
            Arrays.fill(data, 18 * number, 18 * number + 18, (byte) (number + 1));
        }
        List<Object> heartbeats = new ArrayList<>();
        for (Object told : dart.isolate()) {
            List<?> heartbeat = (List<?>) told;
            if (!"heartbeatPacket".equals(heartbeat.get(1))) continue;
            heartbeats.add(heartbeat);
            assertEquals(Arrays.asList(dart.portNo, "heartbeatPacket", 0x80), heartbeat.subList(0, 3));
            assertArrayEquals(packet(0x82, 0, 9), (byte[]) heartbeat.get(3));
            assertArrayEquals(data, (byte[]) heartbeat.get(4));
        }
        assertEquals(2, heartbeats.size());
    }
}
