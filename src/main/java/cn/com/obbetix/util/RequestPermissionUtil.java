/*
 * Checks and requests Android runtime permissions for an Activity. Each private or public helper
 * looks up one permission or a group with checkSelfPermission, asks only for the ones not yet
 * granted under a fixed request code, and returns whether it could answer at once; the Activity
 * then gets the user's choice in its permission result callback under that same code.
 * requestPermission maps a code to its helper, and the varargs methods fall back to the shared
 * PERMISSIONS set when called with none. checkUserPermissionState sorts each permission into a
 * PermissionState, using the rationale flag together with keys kept in SharedUtils preferences.
 */
package cn.com.obbetix.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestPermissionUtil {

    /**
     * Default set for requestAppPermissions, hasAllPermissions and checkUserPermissionState when
     * they receive a null or empty array. The field is public and not final, so any assignment
     * elsewhere changes what all three use.
     */
    public static String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT};

    //检查sdk是否在android12
    private static boolean afterS() {
        // S is API level 31; below it the Bluetooth scan, advertise and connect permissions are
        // not runtime permissions, so requestBlueToothScan answers true there without asking.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * Camera and microphone go out in one dialog under code 4, listing only those still missing;
     * e.g. with camera granted and audio not, the array holds just RECORD_AUDIO. True means both
     * are already held, false means a request is pending.
     */
    private static boolean requestVideo(Activity mActivity) {
        List<String> list = new ArrayList<>();
        if (mActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.CAMERA);
        }
        if (mActivity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.RECORD_AUDIO);
        }
        if (list.size() != 0) {
            mActivity.requestPermissions(list.toArray(new String[list.size()]), 4);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Single-permission form of the same check-then-ask pattern, under code 2; requestAudio (3),
     * requestStorage (1), requestPhoneState (0) and requestThirdPart (7) follow it with their own
     * permission and code.
     */
    private static boolean requestCamera(Activity mActivity) {
        if (mActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            mActivity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
            return false;
        } else {
            return true;
        }
    }

    private static boolean requestAudio(Activity mActivity) {
        if (mActivity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            mActivity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 3);
            return false;
        } else {
            return true;
        }

    }

    //write sd card
    public static boolean requestStorage(Activity mActivity) {
        if (mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return false;
        } else {
            return true;
        }

    }

    //phone state
    public static boolean requestPhoneState(Activity mActivity) {
        if (mActivity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            mActivity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
            return false;
        } else {
            return true;
        }

    }

    //location state
    public static boolean requestLocationState(Activity mActivity) {
        // Coarse and fine location are requested together under code 5, only those not yet
        // granted; true only when both are held.
        List<String> list = new ArrayList<>();
        if (mActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (mActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (list.size() != 0) {
            mActivity.requestPermissions(list.toArray(new String[list.size()]), 5);
            return false;
        } else {
            return true;
        }

    }

    //wifi state
    public static boolean requestWifiState(Activity mActivity) {
        List<String> list = new ArrayList<>();
        if (mActivity.checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.ACCESS_WIFI_STATE);
        }
        if (mActivity.checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.CHANGE_WIFI_STATE);
        }

        // The result is true whether or not a request went out, so the outcome of code 6 is known
        // only through the Activity callback.
        if (list.size() != 0) {
            mActivity.requestPermissions(list.toArray(new String[list.size()]), 6);
        }
        return true;
    }

    //install packages
    public static boolean requestThirdPart(Activity mActivity) {
        if (mActivity.checkSelfPermission(Manifest.permission.REQUEST_INSTALL_PACKAGES) != PackageManager.PERMISSION_GRANTED) {
            mActivity.requestPermissions(new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 7);
            return false;
        } else {
            return true;
        }

    }

    //bluetooth scan advertise connect requestPermissions
    private static boolean requestBlueToothScan(Activity mActivity) {
        // On API 31 and later the missing Bluetooth permissions are asked for in one dialog under
        // code 8.
        if (afterS()) {
            List<String> list = new ArrayList<>();
            if (mActivity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                list.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (mActivity.checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
                list.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            }
            if (mActivity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                list.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            if (list.size() != 0) {
                mActivity.requestPermissions(list.toArray(new String[list.size()]), 8);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    //按请求码申请对应的权限
    public static boolean requestPermission(Activity mActivity, int requestCode) {
        // Uses the same codes the helpers request with, so a caller can pass the code it later
        // sees in its result callback. Codes 6 and 7 run their helper but reach the final return
        // true whatever it gave; any code not listed, 0 included, goes to the phone-state request.
        if (requestCode == 4) {//摄像头，录音
            return requestVideo(mActivity);
        } else if (requestCode == 3) { //麦克风
            return requestAudio(mActivity);
        } else if (requestCode == 2) { //相机
            return requestCamera(mActivity);
        } else if (requestCode == 1) { //读写
            return requestStorage(mActivity);
        } else if (requestCode == 5) { //位置
            return requestLocationState(mActivity);
        } else if (requestCode == 6) { //wifi
            requestWifiState(mActivity);
        } else if (requestCode == 7) { //安装应用
            requestThirdPart(mActivity);
        } else if (requestCode == 8) { //bluetooth scan advertise connect
            return requestBlueToothScan(mActivity);
        } else {
            return requestPhoneState(mActivity);
        }
        //默认返回true 表示获取了该权限，
        return true;
    }


    /**
     * Asks for every given permission at once under code 100 without checking which are already
     * granted; a call with no arguments asks for the five PERMISSIONS entries.
     */
    public static void requestAppPermissions(Activity activity, String... permissions) {
        if (permissions == null || permissions.length == 0) permissions = PERMISSIONS;
        activity.requestPermissions(permissions, 100);
    }


    public static boolean hasAllPermissions(Activity activity, String... permissions) {
        if (permissions == null || permissions.length == 0) permissions = PERMISSIONS;
        // Every entry is checked, with no early exit; the array is never empty here because an
        // empty one was replaced by PERMISSIONS.
        boolean hasAllPermission = true;
        for (String permission : permissions) {
            // Any denied entry makes the result false.
            if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED)
                hasAllPermission = false;
        }
        return hasAllPermission;
    }

    /**
     * 检查用户是否拒绝过权限，以及拒绝权限是否勾选 `Don't ask again`
     *
     * @param activity
     * @param callback
     * @param permissions
     */
    public static void checkUserPermissionState(Activity activity, CheckPermissionCallback callback, String... permissions) {

        // SharedUtils has to be bound to preferences before contains is called below.
        SharedUtils.init(activity);

        if (permissions == null || permissions.length == 0) permissions = PERMISSIONS;

        // Keyed by permission string, so a permission listed twice ends up as one entry.
        Map<String, RequestPermissionUtil.PermissionState> states = new HashMap<>();

        for (String permission : permissions) {
            PermissionState state;

            // Not granted with the rationale flag set gives STATE_DENIED; not granted, no
            // rationale and no stored key under the permission name gives STATE_DEFAULT; not
            // granted, no rationale but a stored key gives STATE_ALWAYS_DENIED; granted gives
            // STATE_GRANTED. The stored key is what separates a permission never asked for from
            // one refused with do-not-ask-again, since the rationale flag is false in both cases.
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {   // 没有授予定义权限
                //已经拒绝过了
                if (activity.shouldShowRequestPermissionRationale(permission)) { //之前已经拒绝过，没有勾选`禁止后不再询问`
                    state = PermissionState.STATE_DENIED;
                } else {           //之前刚刚初始化，或者现在用户在勾选`禁止后不再询问`还再点了禁止
                    if (!SharedUtils.contains(permission)) { //之前刚刚初始化
                        state = PermissionState.STATE_DEFAULT;
                    } else { // 用户刚刚点了`禁止之后不再询问`
                        state = PermissionState.STATE_ALWAYS_DENIED;
                    }
                }
            } else {  //授予了定义权限
                state = PermissionState.STATE_GRANTED;
            }
            states.put(permission, state);

        }

        // The callback runs once, on the calling thread, with one entry per distinct permission
        // checked.
        callback.onCheckPermissionResult(states);

    }


    /**
     * Receives the per-permission states built by checkUserPermissionState.
     */
    public interface CheckPermissionCallback {
        void onCheckPermissionResult(Map<String, PermissionState> permissionResultMap);
    }

    /**
     * SharedUtils stores these by ordinal, so reordering the constants changes what already stored
     * ints mean.
     */
    public enum PermissionState {
        STATE_DEFAULT, STATE_GRANTED, STATE_DENIED, STATE_ALWAYS_DENIED;
    }


}
