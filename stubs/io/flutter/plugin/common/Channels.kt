// Stand-in for Flutter's channels (no registry serves them): no codec; the messenger keeps each handler by name.
package io.flutter.plugin.common

class BinaryMessenger {
    val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler?>()
    val streamHandlers = HashMap<String, EventChannel.StreamHandler?>()
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<String, Any?>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    /**
     * This stub's Result has only success; Flutter's MethodChannel.Result also declares error and
     * notImplemented.
     */
    interface Result {
        fun success(result: Any?)
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.methodHandlers[name] = handler
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface EventSink {
        fun success(event: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.streamHandlers[name] = handler
    }
}
