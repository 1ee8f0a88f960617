// Stand-in for Flutter's Android embedding (no registry serves Flutter's engine): FlutterInjector.
package io.flutter;

public final class FlutterInjector {
    private static final FlutterInjector instance = new FlutterInjector();
    private final FlutterLoader flutterLoader = new FlutterLoader();

    public static FlutterInjector instance() {
        return instance;
    }

    public FlutterLoader flutterLoader() {
        return flutterLoader;
    }

    public static final class FlutterLoader {
        /** Where the Dart code lies inside the app's assets. */
        public String findAppBundlePath() {
            return "flutter_assets";
        }
    }
}
