/*
 * Static wrapper around a single SharedPreferences file named after the app's package and opened
 * with mode 0. init must run before any other method, since all of them go through the static sp,
 * and a later init replaces it. Writes use apply, so they are queued rather than committed
 * synchronously.
 */
package cn.com.obbetix.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedUtils {

    private static SharedPreferences sp;

    public static void init(Context context) {
        sp = context.getSharedPreferences(context.getPackageName(), 0);
    }

    public static void putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public static void putInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public static void putPermissionState(String key, RequestPermissionUtil.PermissionState state) {
        sp.edit().putInt(key, state.ordinal()).apply();
    }

    /**
     * Turns a stored int back into the enum by comparing ordinals; a missing key falls back to
     * defValue, and a number matching no ordinal leaves STATE_DEFAULT. E.g. a stored 3 gives
     * STATE_ALWAYS_DENIED.
     */
    public static RequestPermissionUtil.PermissionState getPermissionState(String key, int defValue) {
        RequestPermissionUtil.PermissionState state = RequestPermissionUtil.PermissionState.STATE_DEFAULT;
        for (RequestPermissionUtil.PermissionState value : RequestPermissionUtil.PermissionState.values()) {
            if (value.ordinal() == sp.getInt(key, defValue)) {
                state = value;
            }
        }
        return state;
    }

    public static boolean contains(String key) {
        return sp.contains(key);
    }

}
