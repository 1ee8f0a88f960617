/*
 * Follows the link to the device from scanning to losing it. It covers which advertisements reach
 * Dart, what connect and disconnect answer, how a lost link is reported, and how
 * isConnectPeripheral/bool depends on the system's list of connected devices. It also checks that
 * writes and notifications are refused while the activity is stopped.
 */
package cn.com.obbetix.pawone;

import static cn.com.obbetix.pawone.DartAndDevice.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    @Test
    public void eachPaw1AdvertisementReachesDartOncePerScanAndStopScanningStopsIt() {
        DartAndDevice.grantPermissions();
        DartAndDevice dart = new DartAndDevice();
        dart.initialize();
        dart.call("startScanning", null);
        // The repeated PAW1-A advertisement and the one named Other add nothing. Dart receives a
        // single startScanning/BlePeripheral entry with the name and RSSI -60.
        dart.advertise("PAW1-A");
        dart.advertise("PAW1-A");
        dart.advertise("Other");
        assertEquals(List.of(Arrays.asList(0, "startScanning/BlePeripheral", Map.of("name", "PAW1-A", "RSSI", -60))), dart.isolate());

        // advertise() reaches every registered scan callback, so stopScanning must remove the
        // app's callback for the list to be empty.
        assertEquals(Arrays.asList(true, ""), dart.call("stopScanning", null).get());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void connectAnswersIsConnectWithTheDeviceName() {
        DartAndDevice dart = new DartAndDevice();
        // The advertised name appears as both the nickname and the name.
        assertEquals(Map.of("isConnect", true, "peripheral", Map.of("nickname", "PAW1-A", "name", "PAW1-A")), dart.connect(true));
    }

    @Test
    public void aServiceWithoutC002AnswersIsConnectFalse() {
        DartAndDevice dart = new DartAndDevice();
        // The service offers no C002 write characteristic, so connect fails and the peripheral map
        // is empty.
        assertEquals(Map.of("isConnect", false, "peripheral", Map.of()), dart.connect(false));
    }

    @Test
    public void disconnectAnswersTrueAndTellsDart() {
        DartAndDevice dart = new DartAndDevice();
        dart.connect(true);
        assertEquals(true, dart.call("disconnectPeripheral", null).get());
        assertEquals(Arrays.asList(dart.portNo, "didChangePeripheral", false, false), dart.lastIsolate());
        assertTrue(shadowOf(dart.gatt).isClosed());
    }

    @Test
    public void aLostLinkTellsDartEvenWithAWriteResultStillQueued() {
        DartAndDevice dart = new DartAndDevice();
        dart.connect(true);
        // A write callback arrives just before the link drops. The disconnection must still reach
        // Dart afterwards as didChangePeripheral false, false.
        shadowOf(dart.gatt).getGattCallback().onCharacteristicWrite(dart.gatt, null, BluetoothGatt.GATT_SUCCESS);
        shadowOf(dart.gatt).notifyDisconnection(dart.device.getAddress());
        DartAndDevice.idle();
        assertEquals(Arrays.asList(dart.portNo, "didChangePeripheral", false, false), dart.lastIsolate());
    }

    @Test
    public void isConnectPeripheralTellsWhetherAPaw1GattLinkIsHeld() {
        DartAndDevice dart = new DartAndDevice();
        dart.connect(true);
        // A GATT link opened by connect is not enough on its own. The answer turns true only once
        // BluetoothManager lists the device as connected on the GATT profile.
        assertEquals(false, dart.call("isConnectPeripheral/bool", null).get());
        shadowOf(dart.activity.getSystemService(BluetoothManager.class))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, dart.device);
        assertEquals(true, dart.call("isConnectPeripheral/bool", null).get());
    }

    @Test
    public void whileTheActivityIsStoppedWritesAnswerNullAndNotificationsAreDropped() {
        DartAndDevice dart = new DartAndDevice();
        dart.connect(true);
        // The count is taken before stopping so that the notification below can be shown to add
        // nothing.
        int told = dart.isolate().size();
        dart.controller.pause().stop();
        // A stopped activity answers the write with null, not true or false.
        assertNull(dart.write(51, 5, 3, 0, null, 0));
        dart.receive(state(0, 0, 0, 3));
        assertEquals(told, dart.isolate().size());

        // After a restart the same command is accepted again, so stopping did not drop the link.
        dart.controller.restart();
        assertEquals(true, dart.write(51, 5, 3, 0, null, 0));
    }
}
