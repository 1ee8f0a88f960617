/*
 * Runs as a foreground Android service that scans for Bluetooth LE peripherals named with "PAW1"
 * and connects to one over GATT. On connection it looks for service C000 with notify
 * characteristic C001 and write characteristic C002, and enables notifications on C001. Once
 * notifications are on, it hands incoming bytes and outgoing commands to a BlueToothDataTransation
 * object. Bound clients must call connectedMainService first, because that sets up the adapter,
 * and only then scan and call connectDevice with a name from the scan results. handleEvent and the
 * heartbeat methods need the transfer object, which exists only between service discovery and the
 * next disconnect, when resetArgument clears all connection state.
 */
package cn.com.obbetix.pawone;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cn.com.obbetix.pawone.model.BaseData;
import cn.com.obbetix.pawone.model.BlueToothDataTransation;
import cn.com.obbetix.pawone.model.StateDataModel;
import cn.com.obbetix.util.ByteUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Bound clients get this instance through BluetoothServiceBinder and call its methods directly.
 * Scan results and disconnects reach other components as broadcasts, and connection results come
 * back through GattConnectCallback.
 */
public class BluetoothService extends Service {

    BluetoothAdapter mBluetoothAdapter;
    BluetoothLeScanner bluetoothLeScanner;

    final String TAG = "paw-BluetoothService";
    private final Binder bluetoothServiceBinder = new BluetoothServiceBinder();
    /**
     * Keyed by advertised name, so two peripherals with the same name keep only the first one
     * seen. stopScan and resetArgument replace the map, and connecting calls stopScan, so
     * connectDevice only finds devices from the scan still running.
     */
    HashMap<String, BluetoothDevice> devices = new HashMap<>();

    private BluetoothGattCharacteristic writeCharacteristic;//写特征
    private BluetoothGattCharacteristic notifyCharacteristic;//通知特征
    private BluetoothGatt mBluetoothGatt;
    private Context ctx;

    /**
     * Set in onServicesDiscovered once both characteristics are found, and nulled by
     * resetArgument; handleEvent and both heartbeat methods dereference it, so they require a live
     * connection.
     */
    private BlueToothDataTransation dataTransation;
    private HeartBeatDataCallback heartBeatDataCallback;

    public void removeHeartCallback(){
        heartBeatDataCallback = null;
    }

    /**
     * When false, notification bytes are dropped in onCharacteristicChanged and handleEvent
     * returns null without dispatching.
     */
    private boolean receiveData = true;

    public void startReceiveData(){
        receiveData = true;
    }
    public void stopReceiveData(){
        receiveData = false;
    }

    interface HeartBeatDataCallback {
        void heartBeatDataResult(int packetType, byte[] heartBeatData, byte[] stateData);
    }

    public interface HeartBeatCMDCallback {
        void heartBeatCMDResult(boolean result);
    }


    public class BluetoothServiceBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");
        // The service itself, later passed to StateDataModel and BlueToothDataTransation.
        ctx = this;
        Intent nfIntent = new Intent(ctx, MainActivity.class);//点击后打开的主页面activity
        PendingIntent pi =
                PendingIntent.getActivity(this, 0,
                        nfIntent, PendingIntent.FLAG_IMMUTABLE);
        //设置通知栏消息通知
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel ID string is repeated in the builder below and must match, or on Android 8+
        // startForeground rejects the notification.
        NotificationChannel notificationChannel = new NotificationChannel("cn.com.obbetix.pawone.bluetoothchannel", "cn.com.obbetix.pawone.bluetoothservice", NotificationManager.IMPORTANCE_HIGH);
        //指示通道灯是否亮
        notificationChannel.enableLights(true);
        //显示角标
        notificationChannel.setShowBadge(true);
        //设置锁屏是否显示消息
        notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        //把通道注册到系统中
        notificationManager.createNotificationChannel(notificationChannel);
        //通知栏显示的具体内容
        NotificationCompat.Builder notification = new NotificationCompat.Builder(ctx,"cn.com.obbetix.pawone.bluetoothchannel");
        notification.setContentTitle("标题")
                .setContentText("内容")
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),R.mipmap.ic_launcher))
                .setContentIntent(pi)
                .build();
        //启动成为前台服务
        startForeground(1, notification.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "onBind");
        return bluetoothServiceBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e(TAG, "onUnbind");
        // Only disconnects here; the GATT object is closed later by resetArgument when the
        // STATE_DISCONNECTED callback arrives.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        stopScan();
        stopForeground(true);
        super.onDestroy();
        // Ends the whole app process after teardown, taking any other running components in it
        // along.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Turns the adapter on if it is off, and closes and drops any previous GATT client before
     * storing the callback.
     */
    public void connectedMainService(HeartBeatDataCallback callbacks) {                         //连接服务
        // Runs on every call, so the adapter and scanner are re-read each time a client connects.
        initBleManager();
        if (mBluetoothGatt != null) {
            // Closes any earlier GATT client and drops its transfer object, so a new connection
            // starts from empty state.
            resetArgument();
        }
        heartBeatDataCallback = callbacks;
    }

    /**
     * Forwards a packet to the registered callback, and only logs when the callback is missing,
     * for example after removeHeartCallback.
     */
    public void send2Flutter(int packetType, byte[] heartBeatData, byte[] stateData) {
        if (heartBeatDataCallback != null) {
            heartBeatDataCallback.heartBeatDataResult(packetType, heartBeatData, stateData);
        } else {
            Log.e(TAG, "heartBeatDataCallback");
        }
    }

    /**
     * BluetoothAdapter.enable() returns before the radio is on, and getBluetoothLeScanner returns
     * null while it is off, so scanBluetooth fetches the scanner again when it is still null.
     */
    private void initBleManager() {
        //获取蓝牙适配器
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        //判断蓝牙是否可用，若不可用，请求使用
        if (!isBlueEnable()) mBluetoothAdapter.enable();
        //初始化一个扫描器
        bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
    }

    @SuppressLint("MissingPermission")
    public boolean isDeviceConnected(){
        // Checks every GATT connection in the system, not only this service's, and matches "PAW1"
        // anywhere in the name, where the scan filter requires it as a prefix.
        List<BluetoothDevice> connectedDevices=((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getConnectedDevices(BluetoothProfile.GATT);
        for (BluetoothDevice bluetoothDevice : connectedDevices) {
            if (bluetoothDevice.getName() != null && bluetoothDevice.getName().contains("PAW1")) return true;
        }
        return false;
    }



    @SuppressLint("MissingPermission")
    public boolean disconnectDevice() {
        // Broadcasts the disconnect at once; when the link drops, onConnectionStateChange
        // broadcasts it a second time. The method returns true even when there was no GATT client.
        if(mBluetoothGatt!=null){
            mBluetoothGatt.disconnect();
            Intent intent = new Intent();
            intent.setAction("notify_disconnected_action");
            BluetoothService.this.sendBroadcast(intent);
            Log.e(TAG, "disconnectDevice");
        }
        return true;
    }

    public void startHeartBeat(Map<String, Object> arguments, HeartBeatCMDCallback result) {
        //设置心跳间隔
        Log.w(TAG, "setHeartBeat = " + arguments.get("interval"));
        // Here interval must arrive as an Integer; stopHeartBeat also accepts other numeric types.
        Integer interval = (Integer) arguments.get("interval");
        Log.w(TAG, "interval = " + interval);
        byte[] param = ByteUtils.int2byte(interval);
        byte[] intervalDataBuff = new byte[8];
        // The encoded bytes go to the start of an 8-byte zero-filled buffer; arraycopy throws if
        // the encoding were longer than 8.
        System.arraycopy(param, 0, intervalDataBuff, 0, param.length);
        // Matching the argument order in handleEvent: uuid 999, btype 2, objectId 8, offset 0,
        // length 4, param the buffer, no data, isProgressListener 0.
        BaseData dataModel = new BaseData(999L, (byte) 2, (short) 8, 0, 4, intervalDataBuff, null, 0L);
        // The result callback is attached to the state model looked up by the same uuid 999 used
        // in the frame, so the answer to this frame reaches it.
        StateDataModel model = StateDataModel.getModel(ctx, 999L);
        model.setCallback(result);
        dataTransation.handlerHeartBeatEvent(dataModel);
    }

    /**
     * Here interval may arrive as any Number, Integer or Long, and goes out as 8 bytes. The same
     * object-8 write frame as startHeartBeat is sent.
     */
    public void stopHeartBeat(Map<String, Object> arguments, HeartBeatCMDCallback result) {
        //设置心跳间隔
        Long intervalLong = ((Number) arguments.get("interval")).longValue();
        Log.w(TAG, "interval = " + intervalLong);
        byte[] param = ByteUtils.longToByte(intervalLong);
        byte[] intervalDataBuff = new byte[8];
        System.arraycopy(param, 0, intervalDataBuff, 0, param.length);
        BaseData dataModel = new BaseData(999L, (byte) 2, (short) 8, 0, 4, intervalDataBuff, null, 0L);
        StateDataModel model = StateDataModel.getModel(ctx, 999L);
        model.setCallback(result);
        dataTransation.handlerHeartBeatEvent(dataModel);
    }

    public void connectDevice(String bluetoothName, GattConnectCallback result) {
        if (devices.containsKey(bluetoothName)) {
            // Names absent from the current scan map are ignored, and then result is never called.
            // autoConnect is false, so the system makes one direct LE connection attempt.
            mBluetoothGatt = devices.get(bluetoothName).connectGatt(getApplicationContext(), false, new MBluetoothGattCallback(result), BluetoothDevice.TRANSPORT_LE);
        }
    }

    @SuppressWarnings("ALL")
     class MBluetoothGattCallback extends BluetoothGattCallback {
        private final GattConnectCallback gattConnectCallback;

        public MBluetoothGattCallback(GattConnectCallback gattConnectCallback) {
            this.gattConnectCallback = gattConnectCallback;

        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            //连接状态发生变化的时候，会触发这个方法
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                //如果新的状态是已连接，就调用 gatt.discoverServices() 去发现gatt中存在的服务
                stopScan();
                // Discovery ends in onServicesDiscovered; the connection is reported to the caller
                // only after notifications are enabled there.
                gatt.discoverServices();
            }
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                //通过反射刷新gatt缓存
                try
                {
                    // refresh is a hidden BluetoothGatt method reached by reflection to clear the
                    // cached service table; if it is absent, the stack trace is printed and
                    // teardown continues.
                    Method localMethod = gatt.getClass().getMethod("refresh");
                    if (localMethod!= null) {
                        localMethod.invoke(gatt);
                    }
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                // Closes the GATT client and clears the characteristics, transfer object and
                // device map before other components are told of the disconnect.
                resetArgument();
                Intent intent = new Intent();
                intent.setAction("notify_disconnected_action");
                BluetoothService.this.sendBroadcast(intent);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The status is not checked. If no C000 service is present, gattConnectCallback is
            // never called.
            List<BluetoothGattService> supportedServices = gatt.getServices();
            for (BluetoothGattService service : supportedServices) {
                if (service.getUuid().compareTo(UUID.fromString("0000C000-0000-1000-8000-00805F9B34FB")) == 0) {
                    notifyCharacteristic = service.getCharacteristic(UUID.fromString("0000C001-0000-1000-8000-00805f9b34fb"));
                    writeCharacteristic = service.getCharacteristic(UUID.fromString("0000C002-0000-1000-8000-00805f9b34fb"));
                    HashMap<String, Object> resultContainer = new HashMap<>();
                    HashMap<String, Object> nameDescription = new HashMap<>();
                    Bundle bundle = new Bundle();
                    // Either characteristic missing counts as a failed connection, reported with
                    // an empty peripheral map.
                    if (notifyCharacteristic == null || writeCharacteristic == null) {
                        resultContainer.put("isConnect", false);
                        resultContainer.put("peripheral", nameDescription);
                        gattConnectCallback.connected(resultContainer);
                    } else {
                        //如果找到我们需要操作的服务，就开启数据监听通知
                        dataTransation = BlueToothDataTransation.getDataTransation(ctx, mBluetoothGatt, writeCharacteristic);
                        gatt.setCharacteristicNotification(notifyCharacteristic, true);
                        // The first descriptor of C001 is taken as the notification switch; an
                        // empty descriptor list would throw here. Writing the enable value leads
                        // to onDescriptorWrite.
                        BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptors().get(0);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        //产生数据回调的方法就是 onCharacteristicChanged
                        mBluetoothGatt.writeDescriptor(descriptor);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Results are posted to the main looper, so the transfer object is only driven from
            // the main thread, never from the Bluetooth binder thread. A disconnect may drop it
            // before they run.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                new Handler(getMainLooper()).post(() -> {
                    if (dataTransation != null) dataTransation.sendSuccessed();
                });
            } else {
                Log.e(TAG, "status = " + status);
                new Handler(getMainLooper()).post(() -> {
                    if (dataTransation != null) dataTransation.sendFailed();
                });
            }

            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only a successful write reports the connection; on failure the caller gets no
            // callback at all.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                //通知开启成功，回调连接结果
                HashMap<String, Object> resultContainer = new HashMap<>();
                HashMap<String, Object> nameDescription = new HashMap<>();
                BluetoothDevice device = gatt.getDevice();
                // The peripheral map carries the advertised name under both keys.
                nameDescription.put("nickname", device.getName());
                nameDescription.put("name", device.getName());
                resultContainer.put("isConnect", true);
                resultContainer.put("peripheral", nameDescription);
                gattConnectCallback.connected(resultContainer);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Unlike write results, these bytes go to the transfer object on the Bluetooth
            // callback thread. They only arrive after the descriptor write, when dataTransation is
            // already set.
            byte[] value = characteristic.getValue();
            if (receiveData){
                dataTransation.deviceTransationData(value);
            }
        }
    }
    /**
     * Releases the transfer object before closing the GATT client it was built on. Nulling
     * mBluetoothGatt makes later onUnbind and disconnectDevice calls skip the disconnect.
     */
    private void resetArgument() {
        devices = new HashMap<>();
        System.out.print("resetArgument:" + devices);
        notifyCharacteristic = null;
        writeCharacteristic = null;
        if (dataTransation!=null) dataTransation.release();
        dataTransation = null;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        mBluetoothGatt = null;
    }

    public interface GattConnectCallback {
        void connected(Map<String,Object> result);
    }

    /**
     * Builds a frame from a plain argument map and routes it to the transfer object by btype.
     * Returns null while receiving is paused and true otherwise, even for unknown btypes.
     */
    public Object handleEvent(Map<String, Object> argument) {
        if (!receiveData){
           return null;
        }
        // uuid, offset, length and isProgressListener go through String.valueOf and parse, so any
        // numeric type works: an Integer uuid 5 becomes "5" and then 5L. btype and objectId must
        // arrive as Integer.
        BaseData dataModel = new BaseData(Long.parseLong(String.valueOf(argument.getOrDefault("uuid", 0L))), Objects.requireNonNull(((Integer) argument.getOrDefault("btype", 0))).byteValue(), ((Integer) Objects.requireNonNull(argument.getOrDefault("objectId", new short[]{}))).shortValue(), Integer.parseInt(String.valueOf(argument.getOrDefault("offset", 0))), Integer.parseInt(String.valueOf(argument.getOrDefault("length", 0))), (byte[]) argument.getOrDefault("param", null), (byte[]) argument.getOrDefault("data", null), Long.parseLong(String.valueOf(argument.getOrDefault("isProgressListener", 0L))));
        switch (dataModel.getBtype()) {
            // Btypes 0 and 3 are accepted and ignored.
            case 0:
            case 3:
                break;
            case 1:
                dataTransation.handleReadData(dataModel);
                break;
            case 2:
                dataTransation.handleWriteData(dataModel);
                break;
            case 4:
                // Btype 4 passes the raw map rather than the built frame.
                dataTransation.handleQuitData(argument);
                break;
            case 5:
                dataTransation.handleStateData(dataModel);
                break;
            case 6:
                dataTransation.handleCheckData(dataModel);
                break;
            default:
                Log.e(TAG, "handleEvent default Btype = " + dataModel.getBtype());
                break;
        }
        return true;
    }

    /**
     * Stays false until initBleManager has run, because that is the only place the adapter is
     * assigned.
     */
    public boolean isSupportBlue() {
        return mBluetoothAdapter != null;
    }

    public boolean isBlueEnable() {
        return isSupportBlue() && mBluetoothAdapter.isEnabled();
    }

    /**
     * Scans with no filter or settings; the "PAW1" prefix check happens in scanCallback. The
     * return value checks the adapter again after starting.
     */
    public boolean scanBluetooth() {
        if (isBlueEnable()) {
            if (bluetoothLeScanner == null)
                bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

            bluetoothLeScanner.startScan(scanCallback);
        } else {
            Log.w(TAG, "isBlueEnable = false");
        }
        return isBlueEnable();
    }

    public void stopScan() {
        // Clearing the map first means a later scan broadcasts every device again, even ones
        // already reported.
        devices = new HashMap<>();
        System.out.print("stopScan:" + devices);
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.stopScan(scanCallback);
        }
    }

    /**
     * A device name is broadcast with its signal strength only the first time it is seen in a
     * scan. For example, "PAW1-A" advertising three times gives one notify_scannresult_action
     * broadcast and two debug logs.
     */
    ScanCallback scanCallback = new ScanCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (device.getName() != null && device.getName().startsWith("PAW1")) {

                Log.w(TAG, "; 蓝牙设备==" + device.getName() + "; " + device.getAddress() + "; result.getRssi() = " + result.getRssi());
                if (!devices.containsKey(device.getName())) {
                    Intent intent = new Intent();
                    intent.putExtra("name", device.getName());
                    intent.putExtra("rssi", result.getRssi());
                    intent.setAction("notify_scannresult_action");
                    BluetoothService.this.sendBroadcast(intent);
                    devices.put(device.getName(), device);
                }else {
                    Log.d(TAG,"devices.containsKey("+device.getName()+")");
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            Log.d(TAG, "扫描onBatchScanResults==" + results.size());
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.d(TAG, "扫描失败onScanFailed， errorCode==" + errorCode);
        }
    };
}
