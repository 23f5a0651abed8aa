package com.lansavio.templeapp.start

import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays the Flutter app's Dart side, which this project does not hold: calls methods over the
 * engine stand-in's messenger and listens on the "event" stream, as the Dart UI would.
 */
class DartSide(activity: FlutterActivity, private val onEvent: (Any?) -> Unit = {}) {

    private val messenger = activity.flutterEngine.dartExecutor.dartSide

    val events = CopyOnWriteArrayList<Any?>()

    init {
        messenger.setMessageHandler("event") { event, reply ->
            events += event
            onEvent(event)
            reply.reply(null)
        }
        messenger.send("event", MethodCall("listen", null), null)
    }

    /** Calls [method] on [channel] and tells what came back, or "no answer" when nothing did. */
    fun call(channel: String, method: String, arguments: Map<String, String>? = null): String {
        var answer = "no answer"
        MethodChannel(messenger, channel).invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) {
                answer = "result $result"
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answer = "error $errorCode $errorMessage"
            }

            override fun notImplemented() {
                answer = "not implemented"
            }
        })
        return answer
    }
}
