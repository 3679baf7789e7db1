/*
 * Stand-in for the Flutter engine's messenger: one per process, like a cached engine. It keeps each
 * channel's handler, and passes calls from the app to whichever Dart side is attached (the host
 * console or a test); with none attached they are dropped, as before the Dart side listens.
 */
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInMessenger implements BinaryMessenger {
    /** Receives the app's calls to the Dart side. */
    public interface DartSide {
        void onCall(String channel, String method, Object arguments);
    }

    public static final StandInMessenger INSTANCE = new StandInMessenger();

    public final Map<String, Object> handlers = new ConcurrentHashMap<>();
    public volatile DartSide dart;

    @Override
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, String method, Object arguments) {
        DartSide side = dart;
        if (side != null) side.onCall(channel, method, arguments);
    }
}
