/*
 * Checks that a write with command 5, object 3 and no offset, length or data is sent as a 20-byte
 * frame with only bytes 0 and 2 set. It also checks that the device's answering state frame
 * reaches Dart under id 31.
 */
package cn.com.obbetix.pawone;

import static cn.com.obbetix.pawone.DartAndDevice.state;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateTest {

    @Test
    public void theDevicesStateFrameReachesDart() {
        DartAndDevice dart = new DartAndDevice();
        dart.connect(true);
        assertEquals(true, dart.write(31, 5, 3, 0, null, 0));
        assertArrayEquals(new byte[]{5, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, dart.written());
        dart.receive(state(0, 5, 0, 3));
        dart.assertFrameReachedDart(31, state(0, 5, 0, 3));
    }
}
