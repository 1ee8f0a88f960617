/*
 * Accumulates the payload of a read transfer. Each type 0x03 packet carries a sequence number in
 * byte 1 and 18 data bytes, which are appended to a static buffer while the number equals the
 * expected count modulo 256. A gap resends the read command from the current buffer length. While
 * that resend is pending, a flag shared through TransferEventObserver makes this model ignore
 * packets, and StateDataModel clears the flag on ACK. Progress broadcasts go out when the staged
 * request asks for them. One instance exists per uuid, and StateDataModel reads the buffer when
 * the read finishes.
 */
package cn.com.obbetix.pawone.model;

import android.content.Context;
import android.content.Intent;

import cn.com.obbetix.util.TransferEventObserver;
import cn.com.obbetix.util.WriteDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

public class PackageDataModel extends Observable {

    private static PackageDataModel _model;
    private static String TAG = "paw-PackageDataModel";
    private final TransferEventObserver observer;
    /**
     * Static so getDatas works without an instance; initData replaces it with an empty array.
     */
    private static byte[] datas;
    private int index;
    private Context context;
    private long uuid;

    private PackageDataModel(Context context, long uuid) {
        this.context = context;
        this.uuid = uuid;
        initData();
        this.observer = TransferEventObserver.getInstance(context);
        this.addObserver(observer);
    }

    public static PackageDataModel getModel(Context context, long uuid) {
        if (_model == null) {
            _model = new PackageDataModel(context, uuid);
        } else {
            if (_model.uuid != uuid) {
                _model.release();
                _model = new PackageDataModel(context, uuid);
            }
        }
        return _model;
    }

    private void release(){
        deleteObserver(observer);
        context = null;
        uuid = -1;
        _model = null;
    }

    public static byte[] getDatas(){
        return datas;
    }

    /**
     * 初始化
     */
    void initData() {
        // Runs from the constructor and before each new read command, so the sequence numbering
        // starts again at 0.
        index = 0;
        datas = new byte[0];
    }

    /**
     * 解析数据。首先判断packageNo,如果与自身维护的index相同，则添加数据
     * 否则从已接收的数据长度处重新发送读指令
     */
    public void receivePackage(WriteDataUtil handler, byte[] bytes) {
        int packageNo = bytes[1] & 0xff;
        // While a resend is pending, packets are dropped even if their number would match.
        if (TransferEventObserver.resendReadCmd) return;
        // Sequence numbers wrap at 256: for example, with index 257 the expected packageNo is 1.
        if (packageNo == index % 256) {
            // The buffer grows by 18 bytes per packet, for example from 36 to 54, and the packet
            // must be at least 20 bytes long.
            byte[] tempData = new byte[datas.length + 18];
            System.arraycopy(datas, 0, tempData, 0, datas.length);
            System.arraycopy(bytes, 2, tempData, datas.length, 18);
            index++;
            datas = tempData;
            if (handler.getData().getIsProgressListener() != 0) {
                Intent intent = new Intent("notify_packageprogress_action");
                intent.setPackage(context.getPackageName());

                ArrayList arrayList = new ArrayList();
                arrayList.add(4);
                arrayList.add(handler.getUuid());
                // Requires a state packet to have been parsed earlier, since this reads
                // StateDataModel's last stored state.
                arrayList.add(StateDataModel.getStateByteData().toByteArr());
                HashMap hashMap = new HashMap<String, Object>() {{
                    // Progress is the number of bytes received so far; total is the length of the
                    // staged request.
                    put("progress", datas.length);
                    put("total", handler.getData().getLength());
                }};
                arrayList.add(hashMap);

                intent.putExtra("devicestatedata", arrayList);

                context.sendBroadcast(intent);
            }
        } else {
            // The flag is set before the command goes out, so later out-of-order packets are
            // ignored until the ACK arrives. For example, with 72 bytes held, an unexpected number
            // asks for data again from offset 72 and numbering restarts at 0.
            TransferEventObserver.resendReadCmd = true;
            index = 0;
            handler.refactoryReadData(datas.length);
            handler.sendCmdPackage();
        }
    }

}
