package cn.com.obbetix.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes WriteDataUtil's 20-byte packets to the write characteristic, one at a time: the header
 * with sendCmdPackage; the 0x03 data packets from sendDataPackage on, once the device has
 * answered the header, each after the write before it was confirmed.
 */
public class DataTransformUtil {
    private static DataTransformUtil _dataTransformUtil;
    private final BluetoothGatt bluetoothGatt;
    private final BluetoothGattCharacteristic characteristic;
    private List<byte[]> packages = new ArrayList<>();
    private I_SendProgress sendProgress;
    /**
     * Index in packages of the packet written last: 0 is the header, so it is also how many data
     * packets were written.
     */
    private int sendIndex;
    private boolean stopped;

    public interface I_SendProgress {
        //每个数据包确认写入后，告知其有效数据的字节数
        void send(int index);
    }

    public static DataTransformUtil getDataTransformUtil(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        if (_dataTransformUtil == null) {
            _dataTransformUtil = new DataTransformUtil(bluetoothGatt, characteristic);
        }
        return _dataTransformUtil;
    }

    private DataTransformUtil(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        this.bluetoothGatt = bluetoothGatt;
        this.characteristic = characteristic;
    }

    public void release() {
        _dataTransformUtil = null;
    }

    /**
     * Takes a new list, header first, and starts over.
     */
    public void initialize(List<byte[]> packages, I_SendProgress sendProgress) {
        this.packages = new ArrayList<>(packages);
        this.sendProgress = sendProgress;
        sendIndex = 0;
        stopped = false;
    }

    public void sendCmdPackage() {
        write(0);
    }

    public void sendCmdPackage_retry() {
        sendCmdPackage();
    }

    public void sendDataPackage() {
        if (!stopped && hasPackage2Send()) {
            write(sendIndex + 1);
        }
    }

    /**
     * A confirmed header sends nothing more; a confirmed data packet sends the next one.
     */
    public void packageSendSuccessed() {
        if (stopped || sendIndex == 0) return;
        sendProgress.send(18);
        sendDataPackage();
    }

    public void packageSendFailed() {
        if (!stopped) {
            write(sendIndex);
        }
    }

    public boolean hasPackage2Send() {
        return sendIndex + 1 < packages.size();
    }

    public int getPackageIndex() {
        return sendIndex;
    }

    public void stopSendData() {
        stopped = true;
    }

    private void write(int index) {
        sendIndex = index;
        characteristic.setValue(packages.get(index));
        bluetoothGatt.writeCharacteristic(characteristic);
    }
}
