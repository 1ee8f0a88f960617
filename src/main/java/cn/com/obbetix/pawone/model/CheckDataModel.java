/*
 * Handles authentication replies from the device. Each reply is parsed into StateByteData and
 * tagged with otype 0x06. It is then wrapped in a TransferEvent and pushed to the shared
 * TransferEventObserver, and a reply whose type byte is 0x06 also triggers a broadcast, limited to
 * the app's own package, that carries the raw bytes. One instance exists per device uuid;
 * requesting another uuid detaches the old observer and builds a new model.
 */
package cn.com.obbetix.pawone.model;

import android.content.Context;
import android.content.Intent;

import cn.com.obbetix.util.TransferEventObserver;
import cn.com.obbetix.util.WriteDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

public class CheckDataModel extends Observable {
    private static String TAG = "paw-CheckDataModel";
    private static CheckDataModel _model;
    private Context context;
    private long uuid;
    private final TransferEventObserver observer;

    private CheckDataModel(Context context, long uuid) {
        this.context = context;
        this.uuid = uuid;
        this.observer = TransferEventObserver.getInstance(context);
        this.addObserver(observer);
    }

    /**
     * For example, if the model holds uuid 5 and uuid 7 is requested, the old model is released
     * and a new one is built for 7; the same uuid returns the existing model.
     */
    public static CheckDataModel getModel(Context context, long uuid) {
        if (_model == null) {
            _model = new CheckDataModel(context, uuid);
        } else {
            if (_model.uuid != uuid) {
                _model.release();
                _model = new CheckDataModel(context, uuid);
            }
        }
        return _model;
    }

    /**
     * A uuid of -1 marks a released model, so a released model never matches a real request.
     */
    private void release(){
        deleteObserver(observer);
        context = null;
        uuid = -1;
        _model = null;
    }

    /**
     * 接收鉴权数据，通知UI更新
     */
    public void receivePackage(WriteDataUtil handler, byte[] bytes) {
        TransferEvent e;
        // fromBytes reads up to index 13, so the packet must hold at least 14 bytes.
        StateByteData stateByteData = StateByteData.fromBytes(bytes);
        byte btype = stateByteData.getBtype();
        if (btype == (byte) 0x06) {
            // Both branches force otype to 0x06, so observers see an authentication event whatever
            // byte 2 of the packet held.
            stateByteData.setOtype((byte) 0x06);
             e = new TransferEvent(handler.getUuid(), ErrEnum.IFMBLEManagerErrorTypeSuccess, stateByteData);
            //发广播通知UI
            Intent intent = new Intent("notify_devicecheck_action");
            intent.setPackage(context.getPackageName());
            // The list layout is: code 2, device uuid, raw packet, and a map with "data" pointing
            // to the same packet.
            ArrayList arrayList = new ArrayList();
            arrayList.add(2);
            arrayList.add(handler.getUuid());
            arrayList.add(bytes);
            HashMap hashMap = new HashMap<String, byte[]>(){{
                put("data", bytes);
            }};
            arrayList.add(hashMap);
            intent.putExtra("devicestatedata", arrayList);
            context.sendBroadcast(intent);
        } else {
            stateByteData.setOtype((byte) 0x06);
            e = new TransferEvent(handler.getUuid(), ErrEnum.IFMBLEManagerErrorTypeIncorrectData, stateByteData);
        }
        // Without setChanged, Observable.notifyObservers does nothing.
        setChanged();
        notifyObservers(e);

    }
}
