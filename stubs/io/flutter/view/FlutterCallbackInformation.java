// Stand-in for Flutter's Android embedding (no registry serves Flutter's engine):
// FlutterCallbackInformation, the engine's table of Dart callbacks by handle.
package io.flutter.view;

import java.util.ArrayList;
import java.util.List;

public final class FlutterCallbackInformation {
    private static final long FIRST_HANDLE = 1L << 32;
    private static final List<FlutterCallbackInformation> callbacks = new ArrayList<>();

    public final String callbackName;
    public final String callbackLibraryPath;

    private FlutterCallbackInformation(String callbackName, String callbackLibraryPath) {
        this.callbackName = callbackName;
        this.callbackLibraryPath = callbackLibraryPath;
    }

    /** Dart's side (PluginUtilities.getCallbackHandle): files a top-level function, gives its handle. */
    public static synchronized long registerCallback(String callbackLibraryPath, String callbackName) {
        callbacks.add(new FlutterCallbackInformation(callbackName, callbackLibraryPath));
        return FIRST_HANDLE + callbacks.size() - 1;
    }

    /** The callback filed under handle, or null when none is. */
    public static synchronized FlutterCallbackInformation lookupCallbackInformation(long handle) {
        long index = handle - FIRST_HANDLE;
        return index >= 0 && index < callbacks.size() ? callbacks.get((int) index) : null;
    }
}
