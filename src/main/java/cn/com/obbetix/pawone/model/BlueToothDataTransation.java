/*
 * Routes Bluetooth LE traffic for one device between the app and the per-type data models.
 * Incoming notification bytes are dispatched on their first byte to the heartbeat, data-transfer,
 * state or authentication model. Outgoing requests are staged on a shared WriteDataUtil, rebuilt
 * as a read, write, state or check command, and then sent. One lazily created instance holds the
 * context and the WriteDataUtil. Every handler must run after getDataTransation and before
 * release, because release nulls both.
 */
package cn.com.obbetix.pawone.model;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import cn.com.obbetix.util.WriteDataUtil;

import java.util.Map;

public class BlueToothDataTransation {

    private final String TAG = "paw-BlueToothDataTransation";
    private WriteDataUtil writeDataUtil;
    private Context context;
    private static BlueToothDataTransation _blueToothDataTransation;

    private BlueToothDataTransation(Context context, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.context = context;
        writeDataUtil = WriteDataUtil.getInstance(context, gatt, characteristic);
    }

    /**
     * The gatt and characteristic are used only when the instance is first built; later calls
     * ignore all three arguments and return the existing instance.
     */
    public static BlueToothDataTransation getDataTransation(Context context, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (_blueToothDataTransation == null) {
            _blueToothDataTransation = new BlueToothDataTransation(context, gatt, characteristic);
        }
        return _blueToothDataTransation;
    }

    /**
     * Releases the writer before clearing the static slot, because resetArguments reaches the
     * context through that slot; afterwards the next getDataTransation builds a fresh instance.
     */
    public void release() {
        writeDataUtil.release();
        resetArguments();
        _blueToothDataTransation.writeDataUtil = null;
        _blueToothDataTransation = null;
    }

    private static void resetArguments() {
        _blueToothDataTransation.context = null;
    }

    /**
     * 处理设备返回的数据。根据[btype]判断
     */
    public void deviceTransationData(byte[] bytes) {
        // Null or empty notifications are dropped without reaching any model.
        if (bytes == null || bytes.length == 0) return;
        byte btype = bytes[0];
        // The first byte is the packet type; for example a received 0x81 is -127 as a Java byte,
        // so it matches only through the (byte) casts, and unknown types fall to the default case
        // and are ignored.
        switch (btype) {
            case (byte) 0x80: // 心跳
            case (byte) 0x81: // 心跳
            case (byte) 0x82: // 心跳
                HartBeatDataModel.getModel(context).receivePackage(writeDataUtil, bytes);
                break;
            case 0x03: // 数据传输
                // Each per-type model is looked up by the writer's current device uuid, which
                // replaces the model if the device changed.
                PackageDataModel.getModel(context, writeDataUtil.getUuid()).receivePackage(writeDataUtil, bytes);
                break;
            case 0x05: // 状态信息
                StateDataModel.getModel(context, writeDataUtil.getUuid()).receivePackage(writeDataUtil, bytes);
                break;
            case 0x06: // 鉴权
                CheckDataModel.getModel(context, writeDataUtil.getUuid()).receivePackage(writeDataUtil, bytes);
                break;
            default:
                break;
        }
    }

    /**
     * 处理读指令
     */
    public void handleReadData(BaseData data) {
        writeDataUtil.setData(data);
        // Clears the package model's accumulated buffer before the read command goes out, so the
        // new read does not append to bytes from an earlier one.
        PackageDataModel.getModel(context, data.getUuid()).initData();
        writeDataUtil.refactoryReadData();
        writeDataUtil.sendCmdPackage();
    }

    public void handleWriteData(BaseData data) {
        writeDataUtil.setData(data);
        writeDataUtil.refactoryWriteData();
        writeDataUtil.sendCmdPackage();
    }

    public void handleStateData(BaseData data) {
        writeDataUtil.setData(data);
        writeDataUtil.refactoryStateData();
        writeDataUtil.sendCmdPackage();
    }

    public void handleCheckData(BaseData data) {
        writeDataUtil.setData(data);
        writeDataUtil.refactoryCheckData();
        writeDataUtil.sendCmdPackage();
    }

    /**
     * Heartbeat events are sent through the same write-command path as ordinary writes.
     */
    public void handlerHeartBeatEvent(BaseData data) {
        writeDataUtil.setData(data);
        writeDataUtil.refactoryWriteData();
        writeDataUtil.sendCmdPackage();
    }

    public void handleQuitData(Map<String, Object> map) {

    }

    /**
     * Reports the outcome of the last GATT write back to the writer.
     */
    public void sendSuccessed() {
        writeDataUtil.packageSendSuccessed();
    }

    public void sendFailed() {
        writeDataUtil.packageSendFailed();
    }
}
