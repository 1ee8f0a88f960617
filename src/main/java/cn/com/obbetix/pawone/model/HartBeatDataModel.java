/*
 * Reassembles heartbeat data from the device. Packets typed 0x80 or 0x81 carry numbered fragments
 * 0, 1 and 2, each holding 18 payload bytes, which are joined into 54 bytes. Packets typed 0x82
 * are stored whole as the latest state. When a full set arrives it is handed to
 * BluetoothService.send2Flutter together with the packet type and the stored state. The single
 * instance keeps the expected fragment index between calls, so fragments must arrive in order.
 */
package cn.com.obbetix.pawone.model;

import android.content.Context;
import android.util.Log;

import cn.com.obbetix.pawone.BluetoothService;
import cn.com.obbetix.util.ByteUtils;
import cn.com.obbetix.util.WriteDataUtil;

public class HartBeatDataModel{
    private final String TAG = "paw-HartBeatModel";
    private static HartBeatDataModel _model;
    private final Context context;

    private byte[] heartBeatData;
    /**
     * Holds the last 0x82 packet; it is static and starts as 20 zero bytes until one arrives.
     */
    private static byte[] stateData = new byte[20];
    private int value;

    private HartBeatDataModel(Context context) {
        this.context = context;
    }

    public static HartBeatDataModel getModel(Context context) {
        if (_model == null) {
            _model = new HartBeatDataModel(context);
        }
        return _model;
    }

    /**
     * The next fragment number expected.
     */
    int index = 0;
    public void receivePackage(WriteDataUtil handler, byte[] bytes) {
        value = bytes[0]& 0xff;
        if (value == 0x82) {
            stateData = bytes;
        } else {
            //首先判断这个packageNo是不是同一组的，如果当前packageNo和index不匹配，说明接收到的数据有问题
            int packageNo = bytes[1];
            // Fragment 0 always starts a new set, even in the middle of an incomplete one.
            if(packageNo == 0) index = 0;
            // For example, if index is 1 and fragment 2 arrives, the partial data is discarded and
            // the set restarts at the next fragment 0.
            if(index != packageNo){
                heartBeatData = new byte[18];
                index = 0;
                return;
            }
            index++;
            byte[] tempData = new byte[18];
            // The packet must be at least 20 bytes: 2 header bytes plus 18 payload bytes.
            System.arraycopy(bytes, 2, tempData, 0, 18);
            if(packageNo == 0){
                heartBeatData = tempData;
            }else if(packageNo == 1){
                heartBeatData = ByteUtils.addBytes(heartBeatData, tempData);
            }else if(packageNo == 2){
                heartBeatData = ByteUtils.addBytes(heartBeatData, tempData);
                // 54 = 3 × 18; any other length discards the set. Handing off the data requires
                // the context to be a BluetoothService.
                if(heartBeatData.length != 54){
                    heartBeatData = new byte[18];
                }else{
                    ((BluetoothService)context).send2Flutter(value, heartBeatData, stateData);
                    index = 0;
                }
            }else{
                // Fragment numbers above 2 are only logged, but index has already been
                // incremented.
                Log.e(TAG, "pkNo is invalid; pkNo is[" + packageNo+"];");
            }

        }

    }
}
