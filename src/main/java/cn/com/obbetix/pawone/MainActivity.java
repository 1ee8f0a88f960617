/*
 * Bridges a Flutter UI to a bound Bluetooth service. Dart calls arrive on a main method channel on
 * the activity's own engine (scan, connect, write, heartbeat, permission and navigation requests).
 * Events go back on a second channel, isolateChannel, which sits on a separate engine cached under
 * "pawble_send_port" and runs a Dart entrypoint started by PawBlePlugin.initializeService. Those
 * events come from the service's heartbeat callback, from broadcasts caught by mReceiver and from
 * volume-key presses, and most payloads are lists that start with portNo and an event name. The
 * service is bound lazily once permissions are held; onStart/onStop toggle its data reception, and
 * onDestroy releases the receiver, the binding and the cached engine.
 */
package cn.com.obbetix.pawone;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.com.obbetix.util.PermissionPageManagement;
import cn.com.obbetix.util.RequestPermissionUtil;
import cn.com.obbetix.util.SharedUtils;

import io.flutter.FlutterInjector;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterCallbackInformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity hosting the Flutter view; it owns the service binding, both method channels and the
 * broadcast receiver for the whole screen lifetime.
 */
public class MainActivity extends FlutterActivity {

    private static final String TAG = "paw-MainActivity";

    private Timer timer;

    private TimerTask timerTask;

    private Intent intent;

    /**
     * Null until onServiceConnected runs, because binding is asynchronous; every channel handler
     * checks it before use.
     */
    private BluetoothService mainService;

    /**
     * Also serves as the "bind already requested" flag: doBindService binds only while this is
     * null, and doUnBindService resets it.
     */
    private BluetoothServiceConnection connection;

    private Dialog alertDialog;

    /**
     * Boxed so it stays null until initializeService stores the Dart callback handle; payloads
     * sent before that carry null as their first element.
     */
    private Long portNo;

    /**
     * Built in configureFlutterEngine on the cached background engine; every push uses the method
     * name "", so the Dart side tells events apart by the string in the list's second slot.
     */
    private MethodChannel isolateChannel;


    /**
     * Bound to the main looper so replies and channel invocations posted here run on the platform
     * thread, where Flutter expects channel traffic.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {

        }
    };


    BluetoothService.HeartBeatDataCallback heartBeatCallback =
            new BluetoothService.HeartBeatDataCallback() {
                @Override
                public void heartBeatDataResult(int packetType, byte[] heartBeatData, byte[] stateData) {
                    // Posted to the main thread because the callback may arrive on a service
                    // thread; note stateData is placed before heartBeatData, the reverse of the
                    // parameter order.
                    handler.post(() -> {
                        ArrayList<Object> arrayList = new ArrayList<>();
                        arrayList.add(portNo);
                        arrayList.add("heartbeatPacket");
                        arrayList.add(packetType);
                        arrayList.add(stateData);
                        arrayList.add(heartBeatData);
                        isolateChannel.invokeMethod("", arrayList);
                    });
                }
            };

    /**
     * Receives the binder once bindService completes and hooks the activity's heartbeat callback
     * into the service.
     */
    class BluetoothServiceConnection implements ServiceConnection {


        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //在service连接成功后的回调方法，这里主要是获取service对象，直接调用service里面提供的接口。
            BluetoothService.BluetoothServiceBinder bservice = (BluetoothService.BluetoothServiceBinder) service;
            // The cast relies on BluetoothService returning its own BluetoothServiceBinder from
            // onBind.
            mainService = bservice.getService();
            // From here on heartbeat packets flow through heartBeatCallback to the Dart isolate.
            mainService.connectedMainService(heartBeatCallback);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the service's process is lost, not on a normal unbind; the
            // mainService reference itself is left in place.
            mainService.removeHeartCallback();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Initialized before super.onCreate so the preference store is ready before engine setup
        // and any channel call or permission result reads it.
        SharedUtils.init(getApplicationContext());
        super.onCreate(savedInstanceState);
        // Registered for the whole activity life, not just while started, so broadcasts still
        // reach Dart when the screen is stopped; paired with the unregister in onDestroy.
        doRegisterReceiver();
    }

    /***
     * 权限请求结果
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 100 is handled; results for any other code are ignored.
        switch (requestCode) {
            case 100: {
                // grantResults is read at the same index as permissions, as the platform supplies
                // both arrays in parallel.
                for (int i = 0; i < permissions.length; i++) {
                    Log.w(TAG, "permissions = " + permissions[i] + "; grantResults" + grantResults[i]);
                    // Seeds a STATE_DEFAULT entry for each permission never stored before; the
                    // following checkUserPermissionState call then overwrites entries with the
                    // states it reports.
                    if (!SharedUtils.contains(permissions[i])) {
                        Log.w(TAG, "REQUEST_PERMISSIONS");
                        SharedUtils.putPermissionState(permissions[i], RequestPermissionUtil.PermissionState.STATE_DEFAULT);
                    }
                }
                RequestPermissionUtil.checkUserPermissionState(MainActivity.this, map -> map.forEach(SharedUtils::putPermissionState),permissions);
                // Binding happens only when every required permission is held; otherwise it waits
                // for a later startScanning or initializeService.
                if (RequestPermissionUtil.hasAllPermissions(MainActivity.this)) {
                    doBindService();
                }
            }
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        // On the first start mainService is still null because binding has not completed, so
        // reception starts only on later starts; it pairs with stopReceiveData in onStop.
        if (mainService != null) {
            mainService.startReceiveData();
        }
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onStop() {
        if (mainService != null) {
            mainService.stopReceiveData();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Tears down in order: stop receiving broadcasts, release the service, then destroy the
        // background engine.
        doUnRegisterReceiver();
        doUnBindService();
        cleanFlutterEngine();
        super.onDestroy();
    }

    private void cleanFlutterEngine() {
        // Destroys the background engine and empties the cache so a later getCachedFlutterEngine
        // call builds a fresh engine instead of returning a destroyed one.
        FlutterEngine cachedEngine = FlutterEngineCache.getInstance().get("pawble_send_port");
        if (cachedEngine != null) cachedEngine.destroy();
        FlutterEngineCache.getInstance().clear();
    }

    /**
     * The engine stays in the global cache under id until cleanFlutterEngine removes it.
     */
    private FlutterEngine initFlutterEngine(@NonNull Context context,@NonNull String id) {
        FlutterEngine flutterEngine = new FlutterEngine(context);
        FlutterEngineCache.getInstance().put(id, flutterEngine);
        return flutterEngine;
    }

    /**
     * Returns the engine cached under id, creating and caching one when absent; it yields null
     * only when there is no cached engine and context is null.
     */
    private FlutterEngine getCachedFlutterEngine(@NonNull Context context,String id){
        @Nullable FlutterEngine flutterEngine = FlutterEngineCache.getInstance().get(id);
        if (flutterEngine == null && context != null){
            flutterEngine = initFlutterEngine(context,id);
        }
        return flutterEngine;
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Uses getFlutterEngine() (the activity's engine) rather than the parameter; this channel
        // receives all Dart requests handled below.
        MethodChannel methodChannel = new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "cn.com.obbetix.flutter_plugin.io/ble_method_main");
        // Creating the channel may create the cached engine, but no Dart code runs on it until
        // initializeService executes an entrypoint.
        isolateChannel = new MethodChannel(getCachedFlutterEngine(this,"pawble_send_port").getDartExecutor().getBinaryMessenger(), "cn.com.obbetix.flutter_plugin.io/ble_method_isolate");
        methodChannel.setMethodCallHandler(
                (call, result) -> {
                    // Several cases reply from a main-thread post; each reply path calls result
                    // once.
                    switch (call.method) {
                        case "stopScanning": {
                            handler.post(() -> {
                                if (mainService != null) {
                                    mainService.stopScan();
                                }
                                // Scan replies are a two-element list: success flag, then a
                                // message string, empty when there is nothing to show.
                                ArrayList<Object> arrayList = new ArrayList<>();
                                arrayList.add(true);
                                arrayList.add("");
                                result.success(arrayList);
                            });
                        }
                        break;
                        case "startScanning":
                            // Decision order: any permission still STATE_DEFAULT gives [false,""]
                            // plus the confirm dialog; all granted binds and scans; otherwise, if
                            // the system will show a rationale, permissions are requested again
                            // with [false,""]; else [false, settings message].
                            RequestPermissionUtil.checkUserPermissionState(MainActivity.this, map -> {
                                // AtomicBoolean because the forEach lambda cannot assign a
                                // captured local variable.
                                AtomicBoolean isMissPermission = new AtomicBoolean(false);
                                map.forEach((key, value) -> {
                                    Log.w(TAG, "key = " + key + "; value = " + value);
                                    if (value == RequestPermissionUtil.PermissionState.STATE_DEFAULT) {
                                        isMissPermission.set(true);
                                    }
                                });

                                if (isMissPermission.get()) {
                                    ArrayList<Object> arrayList = new ArrayList<>();
                                    arrayList.add(false);
                                    arrayList.add("");
                                    result.success(arrayList);
                                    // The Dart reply is already sent; confirming then triggers the
                                    // system permission request, cancelling just closes the
                                    // dialog.
                                    alertDialog(view -> {
                                                alertDialog.dismiss();
                                                RequestPermissionUtil.requestAppPermissions(MainActivity.this);
                                            }
                                            ,view -> {
                                                alertDialog.dismiss();
                                            });
                                } else {
                                    if (RequestPermissionUtil.hasAllPermissions(MainActivity.this)) {
                                        Log.e(TAG, "mainService = " + mainService);
                                        // A no-op if binding was already requested; on the very
                                        // first call mainService is still null, so this call
                                        // replies false and a later startScanning performs the
                                        // scan.
                                        doBindService();
                                        if (mainService != null) {
                                            boolean isSuccess = mainService.scanBluetooth();
                                            if (isSuccess) {
                                                ArrayList<Object> arrayList = new ArrayList<>();
                                                arrayList.add(true);
                                                arrayList.add("");
                                                result.success(arrayList);
                                            } else {
                                                ArrayList<Object> arrayList = new ArrayList<>();
                                                arrayList.add(false);
                                                arrayList.add("");
                                                result.success(arrayList);
                                                Log.w("startScanning", "请打开蓝牙1");
                                            }
                                        } else {
                                            ArrayList<Object> arrayList = new ArrayList<>();
                                            arrayList.add(false);
                                            arrayList.add("");
                                            result.success(arrayList);
                                            Log.w("startScanning", "请打开蓝牙1");
                                        }
                                    } else {
                                        // shouldShowRequestPermissionRationale is true after a
                                        // plain denial; when all five are false (for example
                                        // "don't ask again"), asking again is pointless and the
                                        // user is pointed to settings instead.
                                        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                                                || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
                                                || shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN)
                                                || shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_ADVERTISE)
                                                || shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)) {
                                            RequestPermissionUtil.requestAppPermissions(MainActivity.this);
                                            ArrayList<Object> arrayList = new ArrayList<>();
                                            arrayList.add(false);
                                            arrayList.add("");
                                            result.success(arrayList);
                                        } else {
                                            ArrayList<Object> arrayList = new ArrayList<>();
                                            arrayList.add(false);
                                            arrayList.add("请到设置页面 \r\n允许app使用蓝牙");
                                            result.success(arrayList);
                                        }
                                    }
                                }
                            });
                            break;
                        case "stopNotify": {
                        }
                        break;
                        case "connectPeripheralWithName": {
                            // Expects a map argument carrying the device name under
                            // "peripheral_Name".
                            Map<String, Object> peripheralMap = (HashMap) call.arguments;
                            String name = (String) peripheralMap.get("peripheral_Name");
                            if (mainService != null) {
                                // The service answers asynchronously; its flag is returned to Dart
                                // from the main thread.
                                mainService.connectDevice(name, flag -> {
                                    handler.post(() ->{
                                        result.success(flag);
                                    });
                                });
                            } else {
                                // The binding completes later: until then the answer is not connected.
                                doBindService();
                                // Same shape as the map built for the connresult broadcast:
                                // isConnect plus a peripheral map, here empty.
                                HashMap<String, Object> resultContainer = new HashMap<>();
                                resultContainer.put("isConnect", false);
                                resultContainer.put("peripheral", new HashMap<String, Object>());
                                result.success(resultContainer);
                            }
                        }
                        break;
                        case "disconnectPeripheral": {
                            handler.post(() -> {
                                if (mainService != null) {
                                    // The boolean from disconnectDevice is returned as is; an
                                    // unbound service answers false.
                                    result.success(mainService.disconnectDevice());
                                } else {
                                    result.success(false);
                                }
                            });
                        }
                        break;
                        case "startNotify": {

                        }
                        break;
                        case "isConnectPeripheral/bool": {
                            handler.post(() -> {
                                if (mainService != null) {
                                    result.success(mainService.isDeviceConnected());
                                } else {
                                    result.success(false);
                                }
                            });
                        }
                        break;
                        case "writeBleValue": {
                            // The argument map goes unchanged to handleEvent, whose return value
                            // becomes the reply.
                            Map<String, Object> byteMap = (Map<String, Object>) call.arguments;
                            if (mainService != null) {
                                handler.post(() -> {
                                    result.success(mainService.handleEvent(byteMap));
                                });
                            } else {
                                result.success(false);
                            }
                        }
                        break;
                        case "gotoSettingPage": {
                            // Lets Dart open the app's settings screen, the route the settings
                            // message from startScanning asks the user to take.
                            PermissionPageManagement.goToSetting(MainActivity.this);
                        }
                        break;
                        case "goTianmao": {
                            //跳转到天猫商品页
                            Intent intent = new Intent("android.intent.action.VIEW");
                            // Opened through an ACTION_VIEW intent; if no app can handle the link,
                            // startActivity throws ActivityNotFoundException.
                            Uri content_url = Uri.parse("https://h5.m.taobao.com/awp/core/detail.htm?id=641303652189");
                            intent.setData(content_url);
                            startActivity(intent);
                        }
                        break;
                        case "goJD": {
                            //跳转到京东商品页
                            Intent intent = new Intent("android.intent.action.VIEW");
                            Uri content_url = Uri.parse("https://item.jd.com/10028844431295.html");
                            intent.setData(content_url);
                            startActivity(intent);
                        }
                        break;
                        case "startHeartbeat": {
                            Map<String, Object> map = (Map<String, Object>) call.arguments;
                            if (mainService != null) {
                                // The argument map is passed to the service, and its asynchronous
                                // flag is returned to Dart via the main thread; stopHeartbeat
                                // below follows the same pattern.
                                mainService.startHeartBeat(map, flag -> {
                                    handler.post(() -> {
                                        result.success(flag);
                                    });
                                });
                            } else {
                                result.success(false);
                            }
                        }
                        break;
                        case "stopHeartbeat": {
                            Map<String, Object> map = (Map<String, Object>) call.arguments;
                            if (mainService != null) {
                                mainService.stopHeartBeat(map, flag -> {
                                    handler.post(() -> {
                                        result.success(flag);
                                    });
                                });
                            } else {
                                result.success(false);
                            }
                        }
                        break;
                        case "exit":
                            // Finishing the activity leads to onDestroy and its cleanup.
                            finish();
                            break;
                        case "PawBlePlugin.initializeService": {
                            // The first list element is a Dart callback handle; it is kept in
                            // portNo and prefixed to later pushes to the isolate.
                            portNo = (Long) ((List)call.arguments).get(0);
                            System.out.println("arguments[0] = " +  ((List)call.arguments).get(0).getClass().getSimpleName());
                            // Resolves the handle into the library path and function name that the
                            // entrypoint below needs.
                            FlutterCallbackInformation flutterCallback = FlutterCallbackInformation.lookupCallbackInformation(portNo);
                            FlutterEngine cachedEngine = getCachedFlutterEngine(this,"pawble_send_port");
                            DartExecutor.DartEntrypoint dartEntrypoint = new DartExecutor.DartEntrypoint(
                                    FlutterInjector.instance().flutterLoader().findAppBundlePath(),
                                    flutterCallback.callbackLibraryPath,
                                    flutterCallback.callbackName
                            );
                            // Starts the Dart entrypoint on the cached engine, the same engine
                            // whose messenger isolateChannel uses.
                            cachedEngine.getDartExecutor().executeDartEntrypoint(
                                    dartEntrypoint
                            );
                            // Binds only when all five location and Bluetooth permissions are
                            // already granted; otherwise binding waits for the permission flow.
                            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                    && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                    && checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                                    && checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED
                                    && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                                doBindService();
                            }
                        }
                        break;
                        default:
                            // Unknown method names are reported back to Dart as not implemented.
                            result.notImplemented();
                    }
                }
        );
    }

    /**
     * Subscribes to the ten actions handled in mReceiver; an action missing here would never reach
     * onReceive.
     */
    private void doRegisterReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("notify_scannresult_action");
        intentFilter.addAction("notify_connresult_action");
        intentFilter.addAction("notify_devicestatedata_action");
        intentFilter.addAction("notify_deviceauth_action");
        intentFilter.addAction("notify_devicecheck_action");
        intentFilter.addAction("notify_packageprogress_action");
        intentFilter.addAction("notify_packagedata_action");
        intentFilter.addAction("notify_shortcmd_action");
        intentFilter.addAction("notify_disconnected_action");
        intentFilter.addAction("notify_cmderror_action");
        // From Android 13 the receiver is registered as not exported, so other apps cannot send it
        // these actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(mReceiver, intentFilter);
        }
    }

    private void doUnRegisterReceiver() {
        // Must pair with the registration in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        this.unregisterReceiver(mReceiver);
    }

    //绑定服务
    private void doBindService() {
        // Prevents a second bind request while one is already in place or pending.
        if (connection == null) {
            connection = new BluetoothServiceConnection();
            intent = new Intent(MainActivity.this, BluetoothService.class); //相当于intent对象新增了context和class两个属性
            // BIND_AUTO_CREATE creates the service if needed; the service object arrives later in
            // onServiceConnected.
            bindService(intent, connection, BIND_AUTO_CREATE);
        }
    }

    //解绑定绑定服务
    private void doUnBindService() {
        // Clearing connection allows a later doBindService to bind again.
        if (connection != null) {
            unbindService(connection);
            connection = null;
        }
        if (intent != null) {
            // Also stops the service in case it was started and not only bound, since unbinding
            // alone would leave a started service running.
            stopService(intent);
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                // Payload [0, "startScanning/BlePeripheral", {name, RSSI}] starts with 0 rather
                // than portNo; RSSI falls back to 0 when the extra is missing.
                case "notify_scannresult_action": {
                    handler.post(() -> {
                        ArrayList<Object> dataList = new ArrayList<>();
                        dataList.add(0);
                        dataList.add("startScanning/BlePeripheral");
                        Map<String, Object> peripheral = new HashMap<>();
                        peripheral.put("name", intent.getStringExtra("name"));
                        peripheral.put("RSSI", intent.getIntExtra("rssi", 0));
                        dataList.add(peripheral);

                        Log.e(TAG, "name = " + intent.getStringExtra("name"));
                        Log.e(TAG, "RSSI = " + intent.getIntExtra("rssi", 0));
                        isolateChannel.invokeMethod("", dataList);
                    });
                }
                break;
                case "notify_connresult_action": {
                    // Builds the same isConnect/peripheral shape used by connectPeripheralWithName
                    // and hands it to the handler as message 1.
                    Bundle extras = intent.getExtras();
                    boolean isSuccess = extras.getBoolean("isConnect");
                    String nickName = extras.getString("nickname");
                    String macAddress = extras.getString("name");

                    HashMap<String, Object> hashMap = new HashMap<>();
                    HashMap<String,Object> subHashMap = new HashMap<>();
                    subHashMap.put("nickname",nickName);
                    subHashMap.put("name",macAddress);
                    hashMap.put("isConnect",isSuccess);
                    hashMap.put("peripheral",subHashMap);
                    handler.obtainMessage(1,hashMap).sendToTarget();
                }
                break;
                case "notify_packageprogress_action":
                case "notify_shortcmd_action":
                case "notify_cmderror_action":
                case "notify_devicecheck_action":
                case "notify_packagedata_action":
                case "notify_deviceauth_action": {
                    // These six actions share one path: a list of byte arrays under
                    // "devicestatedata" is forwarded as [portNo, "bleCMDWriteResult", list]; no
                    // post is needed because onReceive already runs on the main thread for
                    // receivers registered without a handler.
                    ArrayList<byte[]> parameters = (ArrayList<byte[]>) intent.getSerializableExtra("devicestatedata");
                    ArrayList<Object> args = new ArrayList<>();
                    args.add(portNo);
                    args.add("bleCMDWriteResult");
                    args.add(parameters);
                    isolateChannel.invokeMethod("", args);
                }
                break;
                case "notify_devicestatedata_action": {///回到rx数据
                    Log.e(TAG, "NOTIFY_DEVICESTATEDATA_ACTION");
                    byte[] rxByte = intent.getByteArrayExtra("devicestatedata");
                    long id = intent.getLongExtra("uuid", 0);
                    // The inner list is [2, uuid, bytes, {data: bytes}], the raw bytes appearing
                    // twice; uuid defaults to 0 when absent.
                    int typeResult = 2;
                    ArrayList<Object> parameters = new ArrayList<>();
                    parameters.add(typeResult);
                    parameters.add(id);
                    parameters.add(rxByte);

                    Map<String, Object> params = new HashMap<>();
                    params.put("data", rxByte);
                    parameters.add(params);

                    ArrayList<Object> args = new ArrayList<>();
                    args.add(portNo);
                    args.add("bleCMDWriteResult");
                    args.add(parameters);
                    isolateChannel.invokeMethod("", args);
                }
                break;
                case "notify_disconnected_action": {
                    Log.e(TAG, "NOTIFY_DISCONNECTED_ACTION");

                    // Reports a lost connection as [portNo, "didChangePeripheral", false, false].
                    ArrayList<Object> args = new ArrayList<>();
                    args.add(portNo);
                    args.add("didChangePeripheral");
                    args.add(false);
                    args.add(false);
                    isolateChannel.invokeMethod("", args);
                }
                break;
                default:
                    Log.e(TAG, "action = " + action);
                    break;
            }
        }
    };


    /**
     * 0 means no volume press has been forwarded yet; both volume keys share this timestamp.
     */
    private Long lastVolumeKeyTime = 0L;

    //音量键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are debounced at 50 ms and always consumed, so the system volume does not
        // change: with a press accepted at 1000 ms, one at 1030 ms (30 ≤ 50) is dropped and the
        // timestamp stays 1000, while one at 1060 ms is sent; up sends 1, down sends 2.
        long currentTime = 0L;
        switch (keyCode){
            case KeyEvent.KEYCODE_VOLUME_UP:
                currentTime = System.currentTimeMillis();
                if (lastVolumeKeyTime == 0){
                    lastVolumeKeyTime = currentTime;
                    ArrayList<Object> arrayList = new ArrayList<>();
                    arrayList.add(portNo);
                    arrayList.add("phoneVolumeChange");
                    arrayList.add(1);
                    isolateChannel.invokeMethod("",arrayList);
                }else{
                    if (currentTime - lastVolumeKeyTime > 50){
                        lastVolumeKeyTime = currentTime;
                        ArrayList<Object> arrayList = new ArrayList<>();
                        arrayList.add(portNo);
                        arrayList.add("phoneVolumeChange");
                        arrayList.add(1);
                        isolateChannel.invokeMethod("",arrayList);
                    }
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                currentTime = System.currentTimeMillis();
                if (lastVolumeKeyTime == 0){
                    lastVolumeKeyTime = currentTime;
                    ArrayList<Object> arrayList = new ArrayList<>();
                    arrayList.add(portNo);
                    arrayList.add("phoneVolumeChange");
                    arrayList.add(2);
                    isolateChannel.invokeMethod("",arrayList);
                }else{
                    if (currentTime - lastVolumeKeyTime > 50){
                        lastVolumeKeyTime = currentTime;
                        ArrayList<Object> arrayList = new ArrayList<>();
                        arrayList.add(portNo);
                        arrayList.add("phoneVolumeChange");
                        arrayList.add(2);
                        isolateChannel.invokeMethod("",arrayList);
                    }
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        Log.e(TAG, "onBackPressed");
        // Back first closes a visible dialog instead of leaving the activity.
        if (alertDialog != null && alertDialog.isShowing()) {
            Log.w(TAG, "onBackPressed");
            alertDialog.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    //显示确认框
    public void alertDialog(View.OnClickListener confirmListener,View.OnClickListener cancelListener) {
        // The Dialog object is reused, but its layout is inflated again and its listeners are
        // replaced on every call.
        if (alertDialog == null) {
            alertDialog = new Dialog(getContext(), R.style.MyDialog);
        }
        // Touching outside cannot dismiss it; only its buttons or Back (handled in onBackPressed)
        // close it.
        alertDialog.setCanceledOnTouchOutside(false);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.alert_notify_layout, null);
        TextView confirm = layout.findViewById(R.id.confirm);
        TextView cancel = layout.findViewById(R.id.cancel);
        confirm.setOnClickListener(confirmListener);
        cancel.setOnClickListener(cancelListener);
        alertDialog.setContentView(layout);
        alertDialog.show();
    }
}
