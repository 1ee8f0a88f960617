package cn.com.obbetix.pawone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import cn.com.obbetix.util.ByteUtils;
import cn.com.obbetix.util.RequestPermissionUtil;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterCallbackInformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Dart, through the Flutter stand-in's channels, and the PAW1 device, through Robolectric's
 * Bluetooth shadows, around MainActivity as Android launches it.
 */
class DartAndDevice {
    static final String MAIN = "cn.com.obbetix.flutter_plugin.io/ble_method_main";
    static final String ISOLATE = "cn.com.obbetix.flutter_plugin.io/ble_method_isolate";
    static final String NOT_IMPLEMENTED = "notImplemented";
    static final UUID SERVICE = UUID.fromString("0000C000-0000-1000-8000-00805F9B34FB");
    static final UUID NOTIFY = UUID.fromString("0000C001-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000C002-0000-1000-8000-00805f9b34fb");

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    long portNo;
    BluetoothDevice device;
    BluetoothGatt gatt;
    BluetoothGattCharacteristic notify;

    /** Android launches MainActivity, in a process whose Flutter engines start empty. */
    DartAndDevice() {
        FlutterEngineCache.getInstance().clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RequestPermissionUtil.PERMISSIONS);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Dart calls method on the main channel; the answer, once the main looper has run, or null. */
    AtomicReference<Object> call(String method, Object arguments) {
        AtomicReference<Object> answer = new AtomicReference<>();
        activity.getFlutterEngine().getDartExecutor().invokeFromDart(MAIN, new MethodCall(method, arguments),
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        answer.set(result);
                    }

                    @Override
                    public void notImplemented() {
                        answer.set(NOT_IMPLEMENTED);
                    }
                });
        idle();
        return answer;
    }

    DartExecutor cachedEngine() {
        return FlutterEngineCache.getInstance().get("pawble_send_port").getDartExecutor();
    }

    /** The arguments of what the app told Dart on the isolate channel, oldest first. */
    List<Object> isolate() {
        List<Object> told = new ArrayList<>();
        cachedEngine().sentOn(ISOLATE).forEach(call -> told.add(call.arguments));
        return told;
    }

    Object lastIsolate() {
        List<Object> told = isolate();
        return told.get(told.size() - 1);
    }

    /** The result lists of what the app told Dart as bleCMDWriteResult, oldest first. */
    List<List<?>> results() {
        List<List<?>> results = new ArrayList<>();
        for (Object told : isolate()) {
            if ("bleCMDWriteResult".equals(((List<?>) told).get(1))) results.add((List<?>) ((List<?>) told).get(2));
        }
        return results;
    }

    List<?> lastResult() {
        List<List<?>> results = results();
        return results.get(results.size() - 1);
    }

    /** The progress of each [4, uuid, state, {progress, total}] result told Dart, oldest first. */
    List<Object> progress(long uuid, byte[] state) {
        List<Object> progress = new ArrayList<>();
        for (List<?> result : results()) {
            assertEquals(Arrays.asList(4, uuid), result.subList(0, 2));
            assertArrayEquals(state, (byte[]) result.get(2));
            progress.add(((Map<?, ?>) result.get(3)).get("progress"));
        }
        return progress;
    }

    /** Dart's last result is the device's frame as it came: [2, uuid, frame, {data: frame}]. */
    void assertFrameReachedDart(long uuid, byte[] frame) {
        List<?> result = lastResult();
        assertEquals(Arrays.asList(2, uuid), result.subList(0, 2));
        assertArrayEquals(frame, (byte[]) result.get(2));
        assertArrayEquals(frame, (byte[]) ((Map<?, ?>) result.get(3)).get("data"));
    }

    /** Dart's main: files its callback and hands the handle to initializeService. */
    void initialize() {
        portNo = FlutterCallbackInformation.registerCallback("package:paw/ble_isolate.dart", "bleIsolateMain");
        call("PawBlePlugin.initializeService", List.of(portNo));
    }

    BluetoothService service() {
        return ReflectionHelpers.getField(activity, "mainService");
    }

    /** The device advertises under name to every scan running. */
    BluetoothDevice advertise(String name) {
        BluetoothDevice advertiser = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(advertiser).setName(name);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(advertiser, null, -60, 0));
        }
        idle();
        return advertiser;
    }

    /** Binds, scans, finds the device and connects: the app's answer, once the device has shown its services. */
    Object connect(boolean withWrite) {
        grantPermissions();
        initialize();
        call("startScanning", null);
        device = advertise("PAW1-A");
        AtomicReference<Object> answer = call("connectPeripheralWithName", new HashMap<>(Map.of("peripheral_Name", "PAW1-A")));
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(notify);
        if (withWrite) {
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        }
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle();
        return answer.get();
    }

    /** Dart's writeBleValue at offset 0; the app's answer. */
    Object write(long uuid, int btype, int objectId, int length, byte[] data, long isProgressListener) {
        return write(uuid, btype, objectId, 0, length, data, isProgressListener);
    }

    Object write(long uuid, int btype, int objectId, int offset, int length, byte[] data, long isProgressListener) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("uuid", uuid);
        arguments.put("btype", btype);
        arguments.put("objectId", objectId);
        arguments.put("offset", offset);
        arguments.put("length", length);
        arguments.put("data", data);
        arguments.put("isProgressListener", isProgressListener);
        return call("writeBleValue", arguments).get();
    }

    byte[] written() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    /** The device notifies a 20-byte frame. */
    void receive(byte[] frame) {
        notify.setValue(frame);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        idle();
    }

    /** A state frame: btype 5, bno, otype, ono, then the object id. */
    static byte[] state(int bno, int otype, int ono, int objectId) {
        byte[] frame = new byte[20];
        frame[0] = 5;
        frame[1] = (byte) bno;
        frame[2] = (byte) otype;
        frame[3] = (byte) ono;
        System.arraycopy(ByteUtils.short2byte((short) objectId), 0, frame, 4, 2);
        return frame;
    }

    /** A 20-byte packet: type, number, then payload. */
    static byte[] packet(int type, int number, int fill) {
        byte[] packet = new byte[20];
        packet[0] = (byte) type;
        packet[1] = (byte) number;
        Arrays.fill(packet, 2, 20, (byte) fill);
        return packet;
    }
}
