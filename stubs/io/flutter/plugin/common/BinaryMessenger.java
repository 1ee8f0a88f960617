// Stand-in for Flutter's Android embedding (no registry serves Flutter's engine): BinaryMessenger,
// on which each channel's handler stands under the channel's name.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call);
}
