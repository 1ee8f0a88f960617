/*
 * Sends one write of four data bytes under uuid 34 and checks the error result Dart receives, [1,
 * uuid, {errorType, errorReason}]. The first error comes from a failing state frame, the second
 * from a frame naming the wrong object.
 */
package cn.com.obbetix.pawone;

import static cn.com.obbetix.pawone.DartAndDevice.state;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandErrorTest {

    @Test
    public void aWriteFailureAndAWrongObjectIdGiveDartTheError() {
        DartAndDevice dart = new DartAndDevice();
        dart.connect(true);
        dart.write(34, 2, 3, 0, new byte[]{1, 2, 3, 4}, 0);
        // The first frame answers the btype 2 command with bno 0. The second, with otype 3 and bno
        // 2, is what yields errorType 7.
        dart.receive(state(0, 2, 0, 3));
        dart.receive(state(2, 3, 0, 3));
        assertEquals(Arrays.asList(1, 34L, Map.of("errorType", 7, "errorReason", "写入失败")), dart.lastResult());
        // This frame names object 9 while the command named object 3, which gives errorType 3
        // under the same uuid.
        dart.receive(state(0, 3, 0, 9));
        assertEquals(Arrays.asList(1, 34L, Map.of("errorType", 3, "errorReason", "请求成功，数据错误")), dart.lastResult());
    }
}
