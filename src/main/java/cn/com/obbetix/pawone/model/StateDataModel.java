/*
 * Handles the device's state and reply packets. Each packet is parsed into the static
 * stateByteData and checked against the object ID of the pending request. It is then dispatched on
 * otype: heartbeat forwarding, broadcasts of notifications or state, clearing the resend flag on
 * ACK, continuing or finishing writes, retrying from the package index the device reports, and
 * reporting a finished read with PackageDataModel's buffer. Most outcomes post a TransferEvent to
 * TransferEventObserver through doNotify. One instance exists per uuid and is replaced when the
 * uuid changes, which also drops a callback set on the old instance.
 */
package cn.com.obbetix.pawone.model;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.com.obbetix.pawone.BluetoothService;
import cn.com.obbetix.util.TransferEventObserver;
import cn.com.obbetix.util.WriteDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

public class StateDataModel extends Observable {
    private static String TAG = "paw-StateDataModel";
    private static StateDataModel _model;
    private TransferEventObserver observer;
    private Context context;
    private long uuid;
    /**
     * The last parsed state, overwritten by every packet, including ones that fail the ID check.
     * PackageDataModel reads it for progress broadcasts.
     */
    private static StateByteData stateByteData;
    /**
     * Used only for replies to object 0x0008; it lives on the instance, so a uuid change loses it.
     */
    private BluetoothService.HeartBeatCMDCallback callback;


    private StateDataModel(Context context, long uuid) {
        this.context = context;
        this.uuid = uuid;
        this.observer = TransferEventObserver.getInstance(context);
        this.addObserver(observer);
    }

    /**
     * Same lookup as the other models: the same uuid returns the existing model, and a different
     * one releases it and builds a new model.
     */
    public static StateDataModel getModel(Context context, long uuid) {
        if (_model == null) {
            _model = new StateDataModel(context, uuid);
        } else {
            if (_model.uuid != uuid) {
                _model.release();
                _model = new StateDataModel(context, uuid);
            }

        }
        return _model;
    }

    /**
     * A uuid of -1 marks the model released and detaches its observer.
     */
    private void release() {
        deleteObserver(observer);
        context = null;
        uuid = -1;
        _model = null;
    }

    public static StateByteData getStateByteData() {
        return stateByteData;
    }

    public void setCallback(BluetoothService.HeartBeatCMDCallback callback) {
        this.callback = callback;
    }

    /**
     * 接收数据，通知UI更新以及向设备请求下一步信息
     */
    public void receivePackage(final WriteDataUtil handler, byte[] bytes) {
        stateByteData = StateByteData.fromBytes(bytes);

        short id = stateByteData.getOobjID();
        byte otype = stateByteData.getOtype();
        // The event starts as success, and the branches below downgrade it where needed.
        TransferEvent event = new TransferEvent(handler.getUuid(), ErrEnum.IFMBLEManagerErrorTypeSuccess, stateByteData);
        // A reply for a different object is reported as incorrect data and goes no further.
        if (id != handler.getObjectId()) {
            event.setErrEnum(ErrEnum.IFMBLEManagerErrorTypeIncorrectData);
            doNotify(event);
            return;
        }

        //根据 Otype 处理的数据不一样
        switch (otype) {
            // The whole packet is forwarded; HartBeatDataModel branches on byte 0 of the packet,
            // not on otype.
            case (byte) 0x80: // 心跳
            case (byte) 0x81: // 心跳
            case (byte) 0x82: // 心跳
                HartBeatDataModel.getModel(context).receivePackage(handler, bytes);
                break;
            // A notification sent by the device itself: the raw bytes are broadcast and the event
            // is marked with btype 0x05.
            case (byte) 0x00: // 设备通知数据
                send2Flutter(bytes);
                event.setBtype((byte) 0x05);
                doNotify(event);
                break;
            case (byte) 0x01: // ACK
                // The ACK ends a pending read resend, so PackageDataModel accepts packets again.
                TransferEventObserver.resendReadCmd = false;
                doNotify(event);
                break;
            case (byte) 0x02:
                /**
                 * 此时要根据objID的值来判断这个包的类型
                 * LED 0x0007,LED 开关: 0x000F,LED 自动控制: 0x0010,LED 自动开启亮度阈值: 0x0012   不需要单独处理
                 * 定时器0x0008，需要单独处理
                 */
                short objID = handler.getObjectId();
                // The object ID comes from the pending request, which after the check above equals
                // the packet's oobjID.
                if ((objID == 0x0007) || (objID == 0x000F)
                        || (objID == 0x0010) || (objID == 0x0012)) {
                    // bno is compared with an enum ordinal, so State_bno's declaration order must
                    // match the device's codes.
                    if (stateByteData.getBno() == State_bno.RET_CODE_DATA_TRANS_OK.ordinal()) {
                        // Uses the same list layout as the authentication broadcast: 2, uuid, raw
                        // packet, and a map with "data".
                        Intent intent = new Intent("notify_shortcmd_action");
                        intent.setPackage(context.getPackageName());
                        ArrayList arrayList = new ArrayList();
                        arrayList.add(2);
                        arrayList.add(handler.getUuid());
                        arrayList.add(bytes);
                        HashMap hashMap = new HashMap<String, byte[]>() {{
                            put("data", bytes);
                        }};
                        arrayList.add(hashMap);
                        intent.putExtra("devicestatedata", arrayList);
                        context.sendBroadcast(intent);
                        doNotify(event);
                        break;
                    } else {
                        // A non-OK reply with nothing left to send is reported as incorrect data;
                        // otherwise the event is sent and the next data package goes out.
                        if (!handler.hasPackage2Send()) {
                            event.setErrEnum(ErrEnum.IFMBLEManagerErrorTypeIncorrectData);
                            doNotify(event);
                            break;
                        }
                        doNotify(event);
                        handler.sendDataPackage();
                    }
                } else if (objID == 0x0008) {
                    // result is true only when bno equals the OK ordinal, and the callback is
                    // skipped when unset.
                    doNotify(event);
                    // 手机与硬件之间的心跳结果回调
                    boolean result = false;
                    if (callback != null) {
                        if (stateByteData.getBno() == State_bno.RET_CODE_DATA_TRANS_OK.ordinal()) result = true;
                        callback.heartBeatCMDResult(result);
                    }

                } else {
                    doNotify(event);
                    // For any other object, sending continues while packages remain.
                    if (handler.hasPackage2Send()) {
                        handler.sendDataPackage();
                    }
                }
                break;
            case (byte) 0x03: // WDATA or RDATA
                // The same otype means different things for write and read transfers, so the
                // pending transfer type decides.
                if (handler.getType() == WriteDataUtil.TransformType.WRITE) {
                    // On a packet-number error, ono is the index the device expects; if it differs
                    // from the current index, sending stops and the write restarts from ono, and
                    // if it matches, nothing happens.
                    if (stateByteData.getBno() == State_bno.RET_CODE_WDATA_PKTNO_ERR.ordinal()) {
                        if (stateByteData.getOno() != handler.getPackageIndex()) {
                            handler.stopSendData();
                            handler.refactoryWriteData(stateByteData.getOno());
                            handler.sendCmdPackage_retry();
                        }
                    } else {
                        if (stateByteData.getBno() == State_bno.RET_CODE_DATA_TRANS_OK.ordinal()) {
                            Log.e(TAG, "RET_CODE_DATA_TRANS_OK");
                            Intent intent = new Intent("notify_packagedata_action");
                            intent.setPackage(context.getPackageName());
                            ArrayList arrayList = new ArrayList();
                            arrayList.add(2);
                            arrayList.add(handler.getUuid());
                            arrayList.add(bytes);
                            HashMap hashMap = new HashMap<String, byte[]>() {{
                                put("data", bytes);
                            }};
                            arrayList.add(hashMap);
                            intent.putExtra("devicestatedata", arrayList);
                            context.sendBroadcast(intent);
                            doNotify(event);
                        } else if (stateByteData.getBno() == State_bno.RET_CODE_IS_WRITING.ordinal()) {
                            Log.e(TAG, "RET_CODE_IS_WRITING");
                            event.setErrEnum(ErrEnum.IFMBLEManagerErrorTypeWriteFail);
                            doNotify(event);
                        } else {
                            // Any other code is logged by name and reported as a write failure.
                            Log.e(TAG, State_bno.getValue(stateByteData.getBno()));
                            event.setErrEnum(ErrEnum.IFMBLEManagerErrorTypeWriteFail);
                            doNotify(event);
                        }
                    }
                } else if (handler.getType() == WriteDataUtil.TransformType.READ) {
                    //对RDATA包反馈的处理，所以，这里应该发送一个广播
                    Intent intent = new Intent("notify_packagedata_action");
                    intent.setPackage(context.getPackageName());
                    ArrayList arrayList = new ArrayList();
                    arrayList.add(2);
                    arrayList.add(handler.getUuid());
                    arrayList.add(stateByteData.toByteArr());
                    byte[] data = PackageDataModel.getDatas();
                    HashMap hashMap = new HashMap<String, byte[]>() {{
                        put("data", data);
                    }};
                    arrayList.add(hashMap);
                    intent.putExtra("devicestatedata", arrayList);
                    context.sendBroadcast(intent);
                }
                break;
            // FIN and authentication replies arriving here produce no event.
            case (byte) 0x04: // FIN
            case (byte) 0x06: // Check Auth
                break;
            case (byte) 0x05: // State
                // State packets are broadcast raw and also posted as an event.
                send2Flutter(bytes);
                doNotify(event);
                break;
            default:
                // An unknown otype is only logged, and no event is posted.
                Log.e(TAG, "receivePackage Otype = " + otype);
                break;
        }


    }

    /**
     * setChanged must come first, or Observable.notifyObservers does nothing.
     */
    void doNotify(TransferEvent event) {
        setChanged();
        notifyObservers(event);
    }

    /**
     * Unlike the list-based broadcasts, this sends the raw packet under "devicestatedata" and this
     * model's uuid under "uuid", limited to the app's own package.
     */
    public void send2Flutter(byte[] bytes) {
        Intent intent = new Intent();
        intent.putExtra("devicestatedata", bytes);
        intent.putExtra("uuid", uuid);
        intent.setAction("notify_devicestatedata_action");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
