// Stand-in for the Flutter engine's BinaryMessenger (no registry serves the Flutter embedding).
// Messages stay in this process as plain objects: no codec, no Dart VM.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void send(String channel, Object message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
