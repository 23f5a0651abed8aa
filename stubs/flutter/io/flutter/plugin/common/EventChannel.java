// Stand-in for the Flutter engine's EventChannel (no registry serves the Flutter embedding).
// The Dart side sends MethodCall "listen" or "cancel" on the channel; events go back to it as
// plain messages on the same channel name.
package io.flutter.plugin.common;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if (call.method.equals("listen")) {
                handler.onListen(call.arguments, new EventSink() {
                    public void success(Object event) { messenger.send(name, event, null); }
                    public void error(String code, String message, Object details) { messenger.send(name, new Object[]{code, message, details}, null); }
                    public void endOfStream() { messenger.send(name, null, null); }
                });
            } else if (call.method.equals("cancel")) {
                handler.onCancel(call.arguments);
            }
            reply.reply(new Object[]{null});
        });
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
