/*
 * Runs the start-up path from launch to the bound service and prints each result instead of
 * asserting it. It grants permissions before the activity starts, checks that the main channel
 * answers, sends Dart's initialize call and reads the foreground service that follows.
 */
package cn.com.obbetix.pawone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host, Robolectric: Android launches MainActivity with the five
 * permissions granted, and Dart's main hands initializeService its callback handle.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        DartAndDevice.grantPermissions();
        DartAndDevice dart = new DartAndDevice();
        System.out.println("MainActivity created, started and resumed");
        // An unknown method name is enough to show the main channel is wired. What gets printed is
        // the notImplemented marker.
        System.out.println("channel " + DartAndDevice.MAIN + " answers an unknown method: " + dart.call("?", null).get());
        dart.initialize();
        System.out.println("engine pawble_send_port runs " + dart.cachedEngine().getEntrypoint().dartEntrypointLibrary
                + " " + dart.cachedEngine().getEntrypoint().dartEntrypointFunction + ", channel " + DartAndDevice.ISOLATE);
        // service() reads MainActivity's mainService field, which stays null if the permissions
        // were not granted before initialize. This is why grantPermissions runs first.
        BluetoothService service = dart.service();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("bound: " + service.getClass().getName() + ", foreground notification on channel "
                + notification.getChannelId() + ": " + notification.extras.getString(Notification.EXTRA_TITLE));
    }
}
