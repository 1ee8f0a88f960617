/*
 * Builds the 20-byte packets of a device command from a BaseData and hands them to
 * DataTransformUtil, which writes them to a Bluetooth GATT characteristic. A caller sets the data,
 * calls one refactory method to fill the shared dataList, then sendCmdPackage or
 * sendCmdPackage_retry, which pass the list on and notify TransferEventObserver with a new
 * TransferEvent. Each command starts with a header packet: byte 0 the kind (1 read, 2 write, 5
 * state, 6 check), byte 1 zero, the object id from byte 2, offset from byte 4, length from byte 8
 * and up to eight payload bytes from byte 12. Longer writes add kind-3 packets, each a sequence
 * byte then up to 18 payload bytes.
 */
package cn.com.obbetix.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import cn.com.obbetix.pawone.model.BaseData;
import cn.com.obbetix.pawone.model.StateDataModel;
import cn.com.obbetix.pawone.model.TransferEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

public class WriteDataUtil extends Observable implements DataTransformUtil.I_SendProgress {
    private final static String TAG = "paw-WriteDataUtil";
    /**
     * Static, so one list serves the singleton; each refactory method clears it before adding
     * packets.
     */
    private static ArrayList<byte[]> dataList = new ArrayList<>();
    /**
     * Object offset where the current write chunk begins; set by refactoryWriteData and moved
     * forward on resume.
     */
    private static int remainingOffset = 0;
    /**
     * Position reported in progress broadcasts; starts at the write offset and grows by the counts
     * passed to send.
     */
    private static int sendedIndex = 0;
    private BaseData baseData;
    private DataTransformUtil dataTransformUtil;
    private TransformType type;
    private static WriteDataUtil _writeDataUtil;
    private final Context context;
    private final TransferEventObserver observer;

    /**
     * Detaches the observer, empties the packet list, releases DataTransformUtil and clears the
     * singleton, so the next getInstance builds a new object with the GATT arguments given then.
     */
    public void release() {
        deleteObserver(observer);
        resetArguments();
        this.dataTransformUtil.release();
        _writeDataUtil = null;
    }

    private static void resetArguments() {
        dataList.clear();
    }

    @Override
    public void send(int index) {
        // Progress goes out only when the BaseData flag is nonzero. sendedIndex is capped at the
        // data length; e.g. 100 bytes at offset 0 sent in counts of 20 reach 100 and stay there.
        // The extra list is [4, uuid, state bytes, {progress, total}].
        if(baseData.getIsProgressListener() != 0L){
            if (baseData.getData() == null) return;
            sendedIndex += index;
            if (sendedIndex > baseData.getData().length) {
                sendedIndex = baseData.getData().length;
            }
            Intent intent = new Intent("notify_packageprogress_action");
            ArrayList arrayList = new ArrayList();
            arrayList.add(4);
            arrayList.add(baseData.getUuid());
            arrayList.add(StateDataModel.getStateByteData().toByteArr());
            arrayList.add(new HashMap(){{
                put("progress", sendedIndex);
                put("total", baseData.getData().length);
            }});
            intent.putExtra("devicestatedata", arrayList);
            context.sendBroadcast(intent);
        }

    }

    public TransformType getType() {
        return type;
    }

    public void setType(TransformType type) {
        this.type = type;
    }

    public BaseData getData() {
        return baseData;
    }

    public long getUuid() {
        return baseData.getUuid();
    }

    public short getObjectId() {
        return baseData.getObjectId();
    }

    /**
     * The Context, GATT and characteristic from the first call are kept until release; later
     * arguments are ignored.
     */
    public static WriteDataUtil getInstance(Context context, BluetoothGatt bluetoothGatt,
                                            BluetoothGattCharacteristic characteristic) {
        if (_writeDataUtil == null) {
            _writeDataUtil = new WriteDataUtil(context, bluetoothGatt, characteristic);
        }
        return _writeDataUtil;
    }

    private WriteDataUtil(Context context, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        this.dataTransformUtil = DataTransformUtil.getDataTransformUtil(bluetoothGatt, characteristic);
        this.observer = TransferEventObserver.getInstance(context);
        this.context = context;
        this.addObserver(observer);
    }

    public void setData(BaseData baseData) {
        this.baseData = baseData;
    }


    /**
     * Read command: a single kind-1 header with the stored offset and length and at most the first
     * eight param bytes.
     */
    public void refactoryReadData() {
        this.setType(TransformType.READ);
        short objectId = this.baseData.getObjectId();
        int offset = this.baseData.getOffset();
        int length = this.baseData.getLength();
        byte[] param = this.baseData.getParam();

        dataList.clear();

        byte[] package1 = new byte[20];

        package1[0] = (byte) 1;
        package1[1] = (byte) 0;

        byte[] objectIdByteArr = ByteUtils.short2byte(objectId);
        System.arraycopy(objectIdByteArr, 0, package1, 2, objectIdByteArr.length);

        byte[] offsetByteArr = ByteUtils.int2byte(offset);
        System.arraycopy(offsetByteArr, 0, package1, 4, offsetByteArr.length);

        byte[] lengthByteArr = ByteUtils.int2byte(length);
        System.arraycopy(lengthByteArr, 0, package1, 8, lengthByteArr.length);

        if ((param != null) && (param.length != 0)) {
            System.arraycopy(param, 0, package1, 12, Math.min(param.length, 8));
        }
        dataList.add(package1);
    }

    //读取指定偏移之后的数据
    // offset counts the bytes already received, from the read's own offset on.
    public void refactoryReadData(int offset) {
        this.setType(TransformType.READ);
        short objectId = this.baseData.getObjectId();
        int length = this.baseData.getLength();
        byte[] param = this.baseData.getParam();

        dataList.clear();

        byte[] package1 = new byte[20];

        package1[0] = (byte) 1;
        package1[1] = (byte) 0;

        byte[] objectIdByteArr = ByteUtils.short2byte(objectId);
        System.arraycopy(objectIdByteArr, 0, package1, 2, objectIdByteArr.length);

        // E.g. a read at offset 100 for 50 bytes with 20 already received asks for offset 120 and
        // length 30.
        byte[] offsetByteArr = ByteUtils.int2byte(this.baseData.getOffset() + offset);
        System.arraycopy(offsetByteArr, 0, package1, 4, offsetByteArr.length);

        byte[] lengthByteArr = ByteUtils.int2byte(length - offset);
        System.arraycopy(lengthByteArr, 0, package1, 8, lengthByteArr.length);

        if ((param != null) && (param.length != 0)) {
            System.arraycopy(param, 0, package1, 12, Math.min(param.length, 8));
        }
        dataList.add(package1);
    }

    /**
     * Same layout as the read header, with kind 6.
     */
    public void refactoryCheckData() {
        this.setType(TransformType.CHECK);
        short objectId = this.baseData.getObjectId();
        int offset = this.baseData.getOffset();
        int length = this.baseData.getLength();
        byte[] param = this.baseData.getParam();

        dataList.clear();

        byte[] package1 = new byte[20];

        package1[0] = (byte) 6;
        package1[1] = (byte) 0;

        byte[] objectIdByteArr = ByteUtils.short2byte(objectId);
        System.arraycopy(objectIdByteArr, 0, package1, 2, objectIdByteArr.length);

        byte[] offsetByteArr = ByteUtils.int2byte(offset);
        System.arraycopy(offsetByteArr, 0, package1, 4, offsetByteArr.length);

        byte[] lengthByteArr = ByteUtils.int2byte(length);
        System.arraycopy(lengthByteArr, 0, package1, 8, lengthByteArr.length);

        if ((param != null) && (param.length != 0)) {
            System.arraycopy(param, 0, package1, 12, Math.min(param.length, 8));
        }
        dataList.add(package1);
    }

    /**
     * Kind-5 header with no payload, so bytes 12 to 19 stay zero.
     */
    public void refactoryStateData() {
        this.setType(TransformType.STATE);
        short objectId = this.baseData.getObjectId();
        int offset = this.baseData.getOffset();
        int length = this.baseData.getLength();

        dataList.clear();

        byte[] package1 = new byte[20];

        package1[0] = (byte) 5;
        package1[1] = (byte) 0;

        byte[] objectIdByteArr = ByteUtils.short2byte(objectId);
        System.arraycopy(objectIdByteArr, 0, package1, 2, objectIdByteArr.length);

        byte[] offsetByteArr = ByteUtils.int2byte(offset);
        System.arraycopy(offsetByteArr, 0, package1, 4, offsetByteArr.length);

        byte[] lengthByteArr = ByteUtils.int2byte(length);
        System.arraycopy(lengthByteArr, 0, package1, 8, lengthByteArr.length);

        dataList.add(package1);
    }

    public void refactoryWriteData() {
        this.setType(TransformType.WRITE);
        short objectId = this.baseData.getObjectId();
        int offset = this.baseData.getOffset();
        int length = this.baseData.getLength();
        byte[] param = this.baseData.getParam();
        byte[] data = this.baseData.getData();

        // A zero length is replaced by the payload size, param taking priority over data; e.g.
        // length 0 and 30 bytes of data give length 30.
        if (length == 0) {
            if (param != null) {     //如果是写参数，则length的值以param的实际大小为准
                length = param.length;
            } else if (data != null) {     //如果是写数据，则length的值以data的实际大小为准
                length = data.length;
            } else {
                length = 0;
            }
        }

        dataList.clear();

        byte[] package1 = new byte[20];

        package1[0] = (byte) 2;
        package1[1] = (byte) 0;

        byte[] objectIdByteArr = ByteUtils.short2byte(objectId);
        System.arraycopy(objectIdByteArr, 0, package1, 2, objectIdByteArr.length);

        byte[] offsetByteArr = ByteUtils.int2byte(offset);
        System.arraycopy(offsetByteArr, 0, package1, 4, offsetByteArr.length);

        byte[] lengthByteArr = ByteUtils.int2byte(length);
        System.arraycopy(lengthByteArr, 0, package1, 8, lengthByteArr.length);

        // When both param and data are present, only param is packed.
        if ((param != null) && (param.length > 0)) {
            System.arraycopy(param, 0, package1, 12, Math.min(param.length, 8));
        } else if ((data != null) && (data.length != 0)) {
            System.arraycopy(data, 0, package1, 12, Math.min(data.length, 8));
        }

        // Both position counters restart at the write's offset for a new transfer.
        remainingOffset = offset;
        sendedIndex = offset;

        dataList.add(package1);

        if ((param != null) && (param.length > 0)) {
            // Eight bytes or fewer fit in the header, which is then the whole command.
            if (param.length <= 8) return;            //判断param是否还有数据
            int tempLength = param.length - 8;
            byte[] paramData = new byte[tempLength];
            System.arraycopy(param, 8, paramData, 0, tempLength);

            // Bytes after the first eight are cut into 18-byte packets, rounding up; e.g. 50 bytes
            // leave 42, giving packets of 18, 18 and 6 with sequence bytes 0, 1 and 2, the tail of
            // the last one left zero.
            int packageCount = tempLength / 18;
            if (tempLength % 18 != 0) packageCount++;
            for (int i = 0; i < packageCount; i++) {
                byte[] package2 = new byte[20];
                package2[0] = (byte) 3;
                package2[1] = (byte) i;
                if (packageCount == i + 1) {
                    System.arraycopy(paramData, 18 * i, package2, 2, tempLength - (18 * i));
                } else {
                    System.arraycopy(paramData, 18 * i, package2, 2, 18);
                }
                dataList.add(package2);
            }
        } else if ((data != null) && (data.length != 0)) {
            if (data.length <= 8) return;            //判断data是否还有数据
            int tempLength = data.length - 8;
            byte[] dataData = new byte[tempLength];
            System.arraycopy(data, 8, dataData, 0, tempLength);
            int packageCount = tempLength / 18;
            if (tempLength % 18 != 0) packageCount++;
            for (int i = 0; i < packageCount; i++) {
                byte[] package2 = new byte[20];
                package2[0] = (byte) 3;
                package2[1] = (byte) i;
                if (packageCount == i + 1) {
                    System.arraycopy(dataData, 18 * i, package2, 2, tempLength - (18 * i));
                } else {
                    System.arraycopy(dataData, 18 * i, package2, 2, 18);
                }
                dataList.add(package2);
            }
        }
    }

    /**
     * Rebuilds a write to resume from a packet index reported by the device. The index comes as a
     * signed byte, so negatives are shifted into 0 to 255.
     */
    public void refactoryWriteData(byte index) {
        int packageIndex = index;
        this.setType(TransformType.WRITE);
        short objectId = this.baseData.getObjectId();
        int length = this.baseData.getLength();
        byte[] data = this.baseData.getData();

        if (length == 0) {
            if (data != null) {     //如果是写数据，则length的值以data的实际大小为准
                length = data.length;
            } else {
                length = 0;
            }
        }

        if (packageIndex < 0) {
            packageIndex += 256;
        }

        //设备反馈的包序号为最后发送的包时，不重新组包
        if (packageIndex == (this.dataTransformUtil.getPackageIndex() - 1) % 256) {
            return;
        }

        // The header carried 8 bytes and every earlier data packet 18, counted from
        // remainingOffset; e.g. remainingOffset 0 and index 2 give 0 + 8 + 36 = 44.
        int resumeOffset = remainingOffset + 8 + 18 * packageIndex;
        // Offsets are the object's; data[0] stands at the write's own offset.
        int dataIndex = resumeOffset - this.baseData.getOffset();
        // An index pointing before the data or past its end leaves the counters and dataList as
        // they were.
        if (dataIndex < 0 || dataIndex > this.baseData.getData().length) {
            return;
        }
        remainingOffset = resumeOffset;
        // E.g. 100 bytes at offset 0 resumed at 44 leave 56: 8 go in the header and 48 in packets
        // of 18, 18 and 12.
        byte[] leftData = new byte[this.baseData.getData().length - dataIndex];
        System.arraycopy(this.baseData.getData(), dataIndex, leftData, 0, leftData.length);

        sendedIndex = remainingOffset;

        dataList.clear();

        byte[] package1 = new byte[20];

        package1[0] = (byte) 2;
        package1[1] = (byte) 0;

        byte[] objectIdByteArr = ByteUtils.short2byte(objectId);
        System.arraycopy(objectIdByteArr, 0, package1, 2, objectIdByteArr.length);

        byte[] offsetByteArr = ByteUtils.int2byte(remainingOffset);
        System.arraycopy(offsetByteArr, 0, package1, 4, offsetByteArr.length);

        // The header carries the resume offset but still the full length, not the count left.
        byte[] lengthByteArr = ByteUtils.int2byte(length);
        System.arraycopy(lengthByteArr, 0, package1, 8, lengthByteArr.length);

        if (leftData.length != 0) {
            System.arraycopy(leftData, 0, package1, 12, Math.min(leftData.length, 8));
        }

        dataList.add(package1);

        // Clamped at zero so fewer than eight bytes left can't give a negative array size.
        byte[] restData = new byte[Math.max(leftData.length - 8, 0)];
        if (restData.length > 0) {
            System.arraycopy(leftData, 8, restData, 0, restData.length);
        }
        int packageCount = restData.length / 18;
        if (restData.length % 18 != 0) packageCount++;
        for (int i = 0; i < packageCount; i++) {
            byte[] package2 = new byte[20];
            package2[0] = (byte) 3;
            // Sequence bytes restart at 0 for the resumed chunk.
            package2[1] = (byte) i;
            if (packageCount == i + 1) {
                System.arraycopy(restData, 18 * i, package2, 2, restData.length - (18 * i));
            } else {
                System.arraycopy(restData, 18 * i, package2, 2, Math.min(restData.length, 18));
            }
            dataList.add(package2);
        }

    }


    /**
     * Next packet index kept by DataTransformUtil; refactoryWriteData(byte) takes this minus one
     * as the last packet sent.
     */
    public int getPackageIndex() {
        return dataTransformUtil.getPackageIndex();
    }

    public void stopSendData() {
        dataTransformUtil.stopSendData();
    }

    public boolean hasPackage2Send() {
        return dataTransformUtil.hasPackage2Send();
    }

    /**
     * The current dataList and this object, which receives send progress, are handed over before
     * sending. setChanged must come before notifyObservers, or java.util.Observable would skip
     * notifying.
     */
    public void sendCmdPackage_retry() {
        dataTransformUtil.initialize(dataList, this);
        dataTransformUtil.sendCmdPackage_retry();
        setChanged();
        TransferEvent event = new TransferEvent(baseData);
        this.notifyObservers(event);
    }

    /**
     * Same steps as the retry form, with the normal send; the new TransferEvent lets
     * TransferEventObserver start or compare its countdown.
     */
    public void sendCmdPackage() {
        dataTransformUtil.initialize(dataList, this);
        dataTransformUtil.sendCmdPackage();
        setChanged();
        TransferEvent event = new TransferEvent(baseData);
        this.notifyObservers(event);
    }

    /**
     * This and the next two methods pass GATT write outcomes and the next-packet send straight to
     * DataTransformUtil.
     */
    public void packageSendSuccessed() {
        dataTransformUtil.packageSendSuccessed();
    }

    public void packageSendFailed() {
        dataTransformUtil.packageSendFailed();
    }

    public void sendDataPackage() {
        dataTransformUtil.sendDataPackage();
    }


    /**
     * Set by each refactory method to the kind of command now in dataList.
     */
    public enum TransformType {
        READ, WRITE, CHECK, STATE
    }
}
