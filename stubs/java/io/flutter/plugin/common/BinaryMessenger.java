/*
 * Stand-in for Flutter's BinaryMessenger (the Flutter engine is not part of this project). Channels
 * register their handlers here by name, and calls from the app to the Dart side leave through send.
 * The host console in stubs/host plays the Dart side on the other end.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets the handler of a channel: a MethodChannel.MethodCallHandler, an EventChannel.StreamHandler or null. */
    void setMessageHandler(String channel, Object handler);

    /** A method call from the app to the Dart side. */
    void send(String channel, String method, Object arguments);
}
