/*
 * Checks that a state frame from the device reaches Dart under request id 33 even though its
 * second byte is 0 and not the command 5 just written.
 */
package cn.com.obbetix.pawone;

import static cn.com.obbetix.pawone.DartAndDevice.state;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Test
    public void aDeviceNotificationReachesDart() {
        DartAndDevice dart = new DartAndDevice();
        dart.connect(true);
        dart.write(33, 5, 3, 0, null, 0);
        dart.receive(state(0, 0, 0, 3));
        dart.assertFrameReachedDart(33, state(0, 0, 0, 3));
    }
}
