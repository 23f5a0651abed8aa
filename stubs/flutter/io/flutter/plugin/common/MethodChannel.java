// Stand-in for the Flutter engine's MethodChannel (no registry serves the Flutter embedding).
// A reply is an Object[]: {value} for success, {code, message, details} for an error; null means
// not implemented.
package io.flutter.plugin.common;

/**
 * Messages pass as plain objects with no codec. A null callback to invokeMethod throws once the
 * reply arrives, whereas Flutter accepts null. Handler exceptions escape here, whereas Flutter
 * replies with an error.
 */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) ->
                handler.onMethodCall((MethodCall) message, new Result() {
                    public void success(Object result) { reply.reply(new Object[]{result}); }
                    public void error(String code, String message, Object details) { reply.reply(new Object[]{code, message, details}); }
                    public void notImplemented() { reply.reply(null); }
                }));
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments), reply -> {
            Object[] envelope = (Object[]) reply;
            if (envelope == null) callback.notImplemented();
            else if (envelope.length == 1) callback.success(envelope[0]);
            else callback.error((String) envelope[0], (String) envelope[1], envelope[2]);
        });
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
