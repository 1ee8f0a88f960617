/*
 * Tests how MainActivity handles main-channel calls and Android events. This covers the cached
 * engine and the foreground service, answers while nothing is bound, the permission dialog and
 * request code 100, stored permission states, the settings and shop pages, exit, volume keys and
 * back. Each test builds its own DartAndDevice, and grants permissions first wherever the activity
 * must see them from the start.
 */
package cn.com.obbetix.pawone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;

import cn.com.obbetix.util.RequestPermissionUtil;
import cn.com.obbetix.util.SharedUtils;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * grantAllButConnect takes the first four of the five entries, so BLUETOOTH_CONNECT has to
     * stay last in this array.
     */
    static final String[] PERMISSIONS = RequestPermissionUtil.PERMISSIONS;

    /** All but BLUETOOTH_CONNECT granted. */
    static void grantAllButConnect() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Arrays.copyOf(PERMISSIONS, 4));
    }

    /**
     * Answers request 100 the way Android would, giving each permission's current grant state. It
     * then runs the main looper so that whatever the activity posts takes effect.
     */
    static void answerRequest100(DartAndDevice dart) {
        int[] results = new int[PERMISSIONS.length];
        for (int i = 0; i < PERMISSIONS.length; i++) results[i] = dart.activity.checkSelfPermission(PERMISSIONS[i]);
        dart.activity.onRequestPermissionsResult(100, PERMISSIONS, results);
        DartAndDevice.idle();
    }

    @Test
    public void startSetsBothChannelsAndAnswersAnUnknownMethodNotImplemented() {
        DartAndDevice dart = new DartAndDevice();
        // The cached isolate engine already exists before initialize is called.
        assertEquals(DartAndDevice.NOT_IMPLEMENTED, dart.call("noSuchMethod", null).get());
        assertNotNull(dart.cachedEngine());
    }

    @Test
    public void initializeServiceRunsTheCallbackAndBindsTheServiceWhenThePermissionsAreHeld() {
        // Without the permissions, initializeService leaves mainService null. The second activity
        // is created after granting them and gets a service that posted a foreground notification
        // with a non-zero id.
        DartAndDevice unbound = new DartAndDevice();
        unbound.initialize();
        assertNull(unbound.service());

        DartAndDevice.grantPermissions();
        DartAndDevice dart = new DartAndDevice();
        dart.initialize();
        // The entry point comes from the callback registered under the handle passed in
        // initialize: its library and its function.
        assertEquals("bleIsolateMain", dart.cachedEngine().getEntrypoint().dartEntrypointFunction);
        assertEquals("package:paw/ble_isolate.dart", dart.cachedEngine().getEntrypoint().dartEntrypointLibrary);
        assertNotNull(shadowOf(dart.service()).getLastForegroundNotification());
        assertNotEquals(0, shadowOf(dart.service()).getLastForegroundNotificationId());
    }

    @Test
    public void destroyStopsTheIsolatesEngine() {
        DartAndDevice dart = new DartAndDevice();
        dart.initialize();
        DartExecutor isolate = dart.cachedEngine();
        // After destroy, the engine's entry point is null.
        dart.controller.pause().stop().destroy();
        assertNull(isolate.getEntrypoint());
    }

    @Test
    public void heartbeatWriteAndConnectAnswerFalseWhileTheServiceIsNotBound() {
        DartAndDevice dart = new DartAndDevice();
        // With no service bound, each command answers false at once and connect gives isConnect
        // false with an empty peripheral map. Even so, mainService is no longer null afterwards.
        assertEquals(false, dart.call("startHeartbeat", Map.of("interval", 1000)).get());
        assertEquals(false, dart.call("stopHeartbeat", Map.of("interval", 1000)).get());
        assertEquals(false, dart.call("writeBleValue", Map.of("btype", 5)).get());
        assertEquals(Map.of("isConnect", false, "peripheral", Map.of()),
                dart.call("connectPeripheralWithName", new HashMap<>(Map.of("peripheral_Name", "PAW1-A"))).get());
        assertNotNull(dart.service());
    }

    @Test
    public void startScanningNeverAskedShowsTheDialogWhoseConfirmAsksUnderCode100() {
        DartAndDevice dart = new DartAndDevice();
        // With the permissions never asked for, startScanning answers [false, ""] and shows the
        // dialog. Cancel closes it without a request; confirm closes it and requests all five
        // permissions under code 100.
        assertEquals(Arrays.asList(false, ""), dart.call("startScanning", null).get());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(dart.activity).getLastRequestedPermission());

        dart.call("startScanning", null);
        dialog.findViewById(R.id.confirm).performClick();
        assertFalse(dialog.isShowing());
        ShadowActivity.PermissionsRequest request = shadowOf(dart.activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
    }

    @Test
    public void startScanningWithAllPermissionsScansOnceBoundAndWhileBluetoothIsOn() {
        DartAndDevice.grantPermissions();
        DartAndDevice dart = new DartAndDevice();
        // Even with every permission held, the first call answers false and the second scans,
        // leaving exactly one registered callback. Once Bluetooth is disabled, the next call
        // answers false.
        assertEquals(Arrays.asList(false, ""), dart.call("startScanning", null).get());
        assertEquals(Arrays.asList(true, ""), dart.call("startScanning", null).get());
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(Arrays.asList(false, ""), dart.call("startScanning", null).get());
    }

    @Test
    public void startScanningDeniedWithRationaleAsksAgain() {
        // BLUETOOTH_CONNECT is missing but a rationale should be shown, so startScanning requests
        // again under code 100.
        grantAllButConnect();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT, true);
        DartAndDevice dart = new DartAndDevice();
        assertEquals(Arrays.asList(false, ""), dart.call("startScanning", null).get());
        assertEquals(100, shadowOf(dart.activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void theAnswerToRequest100StoresEachStateAndDeniedForGoodSendsDartToTheSettings() {
        grantAllButConnect();
        DartAndDevice dart = new DartAndDevice();
        // Android reports CONNECT as denied with no rationale, so it is stored as
        // STATE_ALWAYS_DENIED, while the granted permissions are stored as STATE_GRANTED.
        // startScanning then answers with the message that sends the user to the settings page to
        // allow Bluetooth.
        answerRequest100(dart);
        assertEquals(RequestPermissionUtil.PermissionState.STATE_GRANTED, SharedUtils.getPermissionState(PERMISSIONS[0], -1));
        assertEquals(RequestPermissionUtil.PermissionState.STATE_ALWAYS_DENIED,
                SharedUtils.getPermissionState(Manifest.permission.BLUETOOTH_CONNECT, -1));
        assertNull(dart.service());
        assertEquals(Arrays.asList(false, "请到设置页面 \r\n允许app使用蓝牙"), dart.call("startScanning", null).get());

        // Once everything is granted, the next answer to code 100 stores CONNECT as granted and
        // binds the service.
        DartAndDevice.grantPermissions();
        answerRequest100(dart);
        assertEquals(RequestPermissionUtil.PermissionState.STATE_GRANTED,
                SharedUtils.getPermissionState(Manifest.permission.BLUETOOTH_CONNECT, -1));
        assertNotNull(dart.service());
    }

    @Test
    public void requestPermissionAsksOnlyForWhatIsMissingUnderTheClassCodes() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        DartAndDevice dart = new DartAndDevice();
        // With only coarse location held, requestPermission returns false and asks for fine
        // location alone, under the code passed in. With every permission held it returns true for
        // codes 5 and 8.
        assertFalse(RequestPermissionUtil.requestPermission(dart.activity, 5));
        ShadowActivity.PermissionsRequest request = shadowOf(dart.activity).getLastRequestedPermission();
        assertEquals(5, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        assertFalse(RequestPermissionUtil.hasAllPermissions(dart.activity));

        DartAndDevice.grantPermissions();
        assertTrue(RequestPermissionUtil.requestPermission(dart.activity, 5));
        assertTrue(RequestPermissionUtil.requestPermission(dart.activity, 8));
        assertTrue(RequestPermissionUtil.hasAllPermissions(dart.activity));
    }

    @Test
    public void gotoSettingPageOpensTheAppsSettings() {
        DartAndDevice dart = new DartAndDevice();
        dart.call("gotoSettingPage", null);
        Intent intent = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI is package: followed by the app's id, the form a package-scoped settings
        // intent takes.
        assertEquals("package:cn.com.obbetix.pawone", intent.getDataString());
    }

    @Test
    public void theShopsOpenTheirProductPages() {
        DartAndDevice dart = new DartAndDevice();
        // getNextStartedActivity removes each intent as it reads it, so each shop's intent is
        // taken right after its call. Both are ACTION_VIEW on a fixed product page.
        dart.call("goTianmao", null);
        Intent tianmao = shadowOf(dart.activity).getNextStartedActivity();
        dart.call("goJD", null);
        Intent jd = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tianmao.getAction());
        assertEquals("https://h5.m.taobao.com/awp/core/detail.htm?id=641303652189", tianmao.getDataString());
        assertEquals(Intent.ACTION_VIEW, jd.getAction());
        assertEquals("https://item.jd.com/10028844431295.html", jd.getDataString());
    }

    @Test
    public void exitFinishesTheActivity() {
        DartAndDevice dart = new DartAndDevice();
        dart.call("exit", null);
        assertTrue(dart.activity.isFinishing());
    }

    @Test
    public void volumeKeysTellDartUpAndDownAtMostOncePer50Ms() throws InterruptedException {
        DartAndDevice dart = new DartAndDevice();
        dart.initialize();
        // VOLUME_DOWN is consumed and tells Dart 2. The first VOLUME_UP comes within 50 ms and is
        // dropped; the one after the 60 ms sleep tells Dart 1.
        assertTrue(dart.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        dart.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        Thread.sleep(60);
        dart.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(Arrays.asList(Arrays.asList(dart.portNo, "phoneVolumeChange", 2), Arrays.asList(dart.portNo, "phoneVolumeChange", 1)),
                dart.isolate());
    }

    @Test
    public void backClosesThePermissionDialogWhenShownElseFinishes() {
        DartAndDevice dart = new DartAndDevice();
        // Without permissions, startScanning leaves the dialog showing. The first back closes it
        // and keeps the activity; the second, with no dialog showing, finishes the activity.
        dart.call("startScanning", null);
        dart.activity.onBackPressed();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(dart.activity.isFinishing());
        dart.activity.onBackPressed();
        assertTrue(dart.activity.isFinishing());
    }
}
