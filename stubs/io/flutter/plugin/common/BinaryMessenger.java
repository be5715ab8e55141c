// Stand-in for Flutter's BinaryMessenger (the Flutter engine can't be had here): carries method
// calls between the app and the Dart side, routed by channel name.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /**
     * A call from the app to the Dart side.
     */
    void send(String channel, MethodCall call);
}
