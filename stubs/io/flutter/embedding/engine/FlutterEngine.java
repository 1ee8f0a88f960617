// Stand-in for Flutter's Android embedding (no registry serves Flutter's engine): FlutterEngine,
// here no more than the DartExecutor that carries its channels.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /** Stops the Dart isolate that this engine runs. */
    public void destroy() {
        dartExecutor.executeDartEntrypoint(null);
    }
}
