// The start (README): launches MainActivity under Robolectric, as Android would, and plays Flutter's
// Dart side from standard input, a line each. It is no test: surefire does not run it.
package com.dratelix.yoyoteacher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import kotlin.system.exitProcess

fun main() {
    // Running Start through JUnitCore lets the Robolectric runner set up Android; failures are
    // only printed, and the process exits with status 0 either way.
    JUnitCore.runClasses(Start::class.java).failures.forEach { println(it.trace) }
    exitProcess(0)
}

// As Flutter's codec hands them over: JSON objects become Maps, arrays Lists.
fun fromJson(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
    // JSONObject.NULL is org.json's marker for null; for example {"a":[1,null]} becomes mapOf("a"
    // to listOf(1, null)).
    JSONObject.NULL -> null
    else -> value
}

// For the start and the tests: a method call, the main looper run until its reply (main thread only, as
// in Flutter) arrives, 3 seconds at most; a listener; an installed app.
fun BinaryMessenger.call(method: String, arguments: Any?, millis: Long = 3000): List<Any?> {
    // Every success is collected, so a handler that replies twice returns two entries, which
    // single() in the tests rejects.
    val replies = ArrayList<Any?>()
    // The handler is found by channel name; !! throws if MainActivity registered none.
    methodHandlers["com.dratelix.yoyoteacher/yoyo"]!!.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) {
            // A reply from a background thread throws here, on that thread.
            check(Looper.myLooper() == Looper.getMainLooper()) { "reply off the main thread" }
            replies.add(result)
        }
    })
    val end = System.currentTimeMillis() + millis
    // Each pass runs the tasks posted to the main looper, then sleeps 10 ms so background work can
    // post its reply; with millis 0, end is already reached and only a synchronous reply is seen.
    while (replies.isEmpty() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return replies
}

fun BinaryMessenger.listen(onEvent: (Any?) -> Unit) =
    streamHandlers["com.dratelix.yoyoteacher/yoyo_onsharerecv"]!!.onListen(null, object : EventChannel.EventSink {
        override fun success(event: Any?) = onEvent(event)
    })

// A market activity, when named, takes market:// links.
fun install(pkg: String, activity: String?) {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    // A PackageInfo with only a name is enough for PackageManager to report the package as
    // installed.
    pm.installPackage(PackageInfo().apply { packageName = pkg })
    if (activity == null) return
    val component = ComponentName(pkg, activity)
    pm.addActivityIfNotPresent(component)
    pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme("market")
    })
}

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).checkActivities(true)
        // No extras are given, so there is no launch payload.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val messenger = controller.get().flutterEngine!!.dartExecutor
        var toasts = 0
        // Reads until end of input, where readLine gives null.
        for (line in generateSequence(::readLine)) {
            val word = line.trim().substringBefore(' ')
            // For "getInstallMarket {\"packages\":[\"x\"]}", word is getInstallMarket and rest is
            // the JSON; a line with no space gives rest "".
            val rest = line.trim().substringAfter(' ', "")
            when (word) {
                "" -> {}
                "listen" -> messenger.listen { println("event: $it") }
                "intent" -> {
                    val json = JSONObject(rest)
                    // An absent action or data gives null through the null fallback, so no action
                    // or URI is set.
                    val intent = Intent(json.optString("action", null))
                    json.optString("data", null)?.let { intent.data = Uri.parse(it) }
                    val extras = json.optJSONObject("extras") ?: JSONObject()
                    for (key in extras.keys()) {
                        val value = extras.getString(key)
                        if (value.startsWith("file://") || value.startsWith("content://")) intent.putExtra(key, Uri.parse(value))
                        else intent.putExtra(key, value)
                    }
                    controller.newIntent(intent)
                }
                "install" -> install(rest.substringBefore(' '), rest.substringAfter(' ', "").ifEmpty { null })
                else -> {
                    // nextValue reads a single JSON value of any kind (object, array, string,
                    // number), and fromJson turns it into Maps and Lists.
                    val arguments = if (rest.isEmpty()) null else fromJson(JSONTokener(rest).nextValue())
                    val replies = messenger.call(word, arguments)
                    println(if (replies.isEmpty()) "no reply" else "reply: ${replies[0]}")
                }
            }
            // Prints and removes every activity this line started, newest first; the elvis break
            // ends the loop once none is left.
            while (true) println("started: " + (shadowOf(app).nextStartedActivity ?: break).toUri(0))
            // Only the latest toast text is printed, even if this line showed several.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                println("toast: " + ShadowToast.getTextOfLatestToast())
            }
        }
    }
}
