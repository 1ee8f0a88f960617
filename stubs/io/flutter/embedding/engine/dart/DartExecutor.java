// Stand-in for Flutter's Android embedding (no registry serves Flutter's engine): DartExecutor, the
// engine's BinaryMessenger. The Dart side (a test, or the start) calls the app's handlers by channel
// name and reads what the app invoked on a channel.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> sent = new HashMap<>();
    private DartEntrypoint entrypoint;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
        entrypoint = dartEntrypoint;
    }

    /** The entrypoint this engine runs, or null before executeDartEntrypoint or once it is destroyed. */
    public DartEntrypoint getEntrypoint() {
        return entrypoint;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call) {
        sent.computeIfAbsent(channel, name -> new ArrayList<>()).add(call);
    }

    /** Dart's side: calls a method on channel; the app answers on result. */
    public void invokeFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        handlers.get(channel).onMethodCall(call, result);
    }

    /** Dart's side: what the app invoked on channel, oldest first. */
    public List<MethodCall> sentOn(String channel) {
        return sent.getOrDefault(channel, new ArrayList<>());
    }

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointLibrary;
        public final String dartEntrypointFunction;

        public DartEntrypoint(String pathToBundle, String dartEntrypointLibrary, String dartEntrypointFunction) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointLibrary = dartEntrypointLibrary;
            this.dartEntrypointFunction = dartEntrypointFunction;
        }
    }
}
