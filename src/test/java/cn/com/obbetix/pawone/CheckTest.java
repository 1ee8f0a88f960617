/*
 * Sends a btype 6 command for object 3 with uuid 32 and checks the 20-byte header that goes out.
 * It then checks that the device's reply, whose first byte is 6 instead of the state type 5,
 * reaches Dart unchanged.
 */
package cn.com.obbetix.pawone;

import static cn.com.obbetix.pawone.DartAndDevice.state;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckTest {

    @Test
    public void theDevicesCheckAnswerReachesDart() {
        DartAndDevice dart = new DartAndDevice();
        dart.connect(true);
        assertEquals(true, dart.write(32, 6, 3, 0, null, 0));
        // Byte 0 is btype 6 and bytes 2-3 hold object id 3 in little-endian order. Length and data
        // are empty, so every other byte is zero.
        assertArrayEquals(new byte[]{6, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, dart.written());
        byte[] answer = state(0, 6, 0, 3);
        answer[0] = 6;
        dart.receive(answer);
        dart.assertFrameReachedDart(32, answer);
    }
}
