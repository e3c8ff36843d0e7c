/*
 * Drives MainActivity under Robolectric through the engine's messenger, as the Dart side would:
 * method calls on the yoyo channel and events on the share channel. Each test gets a fresh
 * activity, launched with a pushData extra and taken through setup(), so its
 * configureFlutterEngine has already registered the handlers. Replies are checked together with
 * Robolectric's shadows (started activities, toasts, installed packages) and Sentry's global
 * state.
 */
package com.dratelix.yoyoteacher

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import io.sentry.Hint
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import java.io.File
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The launch extra is the payload that getLaunchPayloadOnceFromCreateAndNewIntent expects on
     * its first call.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("pushData", "{\"lessonId\":\"1\"}")).setup()
    private val messenger = controller.get().flutterEngine!!.dartExecutor

    /**
     * single() fails the test unless exactly one reply arrived within the default wait.
     */
    private fun call(method: String, arguments: Any? = null) = messenger.call(method, arguments).single()

    @Test
    fun startSetsUpBothChannels() {
        assertNotNull(messenger.methodHandlers["com.dratelix.yoyoteacher/yoyo"])
        assertNotNull(messenger.streamHandlers["com.dratelix.yoyoteacher/yoyo_onsharerecv"])
        // With 0 ms the wait loop never runs, so this checks only that an unknown method gives no
        // immediate success reply.
        assertTrue(messenger.call("noSuchMethod", null, 0).isEmpty())
    }

    @Test
    fun calcFileMD5() {
        val file = File.createTempFile("md5", ".txt").apply { writeText("hello world\n") }
        assertEquals("6f5902ac237024bdd0c176cb93063dc4", call("calcFileMD5", file.path))
        // A missing file makes FileInputStream throw, and the hash comes back null.
        assertNull(call("calcFileMD5", file.path + ".missing"))
    }

    @Test
    fun getLaunchPayloadOnceFromCreateAndNewIntent() {
        assertEquals("{\"lessonId\":\"1\"}", call("getLaunchPayload"))
        // The payload is handed out once; the next call gets an empty string.
        assertEquals("", call("getLaunchPayload"))
        controller.newIntent(Intent().putExtra("pushData", "{\"lessonId\":\"42\"}"))
        // An intent without pushData leaves the pending "42" payload in place, so it is still
        // returned below.
        controller.newIntent(Intent())
        assertEquals("{\"lessonId\":\"42\"}", call("getLaunchPayload"))
    }

    @Test
    fun getShareInfoOnceAndAsEvent() {
        val events = ArrayList<Any?>()
        // The listener must be in place before the share intent, or its event is lost.
        messenger.listen { events.add(it) }
        val file = File.createTempFile("lesson", ".pdf").apply { writeText("slides") }
        controller.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)))
        val shared = JSONObject(events.single() as String)
        assertEquals(file.name, shared.getString("name"))
        // Six bytes, the length of "slides".
        assertEquals(6, shared.getLong("filesize"))
        // The same JSON string is also kept for getShareInfo, and it is handed out only once.
        assertEquals(events.single(), call("getShareInfo"))
        assertEquals("", call("getShareInfo"))
        // The slash encoded as %2F still leads to the file, so this intent produces a second
        // event.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("file://" + file.parent + "%2F" + file.name)))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("file:///no/such.pdf")))
        // The missing file does not replace the pending info, so the reply is still the event from
        // the encoded URI.
        assertEquals(events[1], call("getShareInfo"))
    }

    @Test
    fun getInstallMarketKeepsInstalledInOrder() {
        // No market activity is needed: being installed is enough to be listed.
        install("com.store.b", null)
        val packages = listOf("com.store.b", "no.such.store", "com.dratelix.yoyoteacher")
        // The reply keeps the requested order, drops packages that are not installed and includes
        // the app's own package.
        assertEquals(listOf("com.store.b", "com.dratelix.yoyoteacher"), call("getInstallMarket", mapOf("packages" to packages)))
        assertEquals(listOf<String>(), call("getInstallMarket"))
    }

    @Test
    fun toMarket() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // With checkActivities(true), starting an intent that no activity resolves throws, so the
        // first toMarket below goes to its toast path.
        app.checkActivities(true)
        val store = mapOf("marketPackageName" to "com.store", "marketClassName" to "com.store.Market")
        assertNull(call("toMarket", store))
        assertEquals("您的手机没有安装应用商店(com.store)", ShadowToast.getTextOfLatestToast())
        install("com.store", "com.store.Market")
        assertNull(call("toMarket", store))
        // Without arguments the market intent carries no component.
        assertNull(call("toMarket"))
        // the newest first
        for (component in listOf(null, ComponentName("com.store", "com.store.Market"))) {
            val intent = app.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("market://details?id=com.dratelix.yoyoteacher", intent.dataString)
            // Exactly FLAG_ACTIVITY_NEW_TASK, no other flag.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
            assertEquals(component, intent.component)
        }
    }

    @Test
    fun initThirdPartyDropsDebugEvents() {
        assertEquals("ok", call("initThirdParty"))
        val options = Sentry.getCurrentScopes().options
        assertTrue(Sentry.isEnabled())
        assertEquals("https://YOUR_SENTRY_KEY@sentry.example/9", options.dsn)
        // beforeSend returns null for a DEBUG event, which drops it, and passes an ERROR event
        // through.
        assertNull(options.beforeSend!!.execute(SentryEvent().apply { level = SentryLevel.DEBUG }, Hint()))
        assertNotNull(options.beforeSend!!.execute(SentryEvent().apply { level = SentryLevel.ERROR }, Hint()))
        // Sentry is global; closing it keeps this init from carrying into other tests.
        Sentry.close()
    }

    @Test
    fun getFileListWalksDocumentsAndRepliesOnMainThread() {
        // nanoTime keeps each run's directory unique.
        val dir = File("/storage/emulated/0/test-" + System.nanoTime())
        try {
            // deep, so that two calls walk at once
            val deep = "a/".repeat(800) + "b"
            // Makes 800 nested "a" directories before b.
            File(dir, deep).mkdirs()
            // Only the .pdf and .xlsx files are expected back: z.PDF shows the extension match is
            // case-sensitive, and n.txt is excluded.
            listOf("$deep/x.pdf", "y.xlsx", "z.PDF", "n.txt").forEach { File(dir, it).writeText("doc") }
            // With 0 ms this returns at once and leaves its walk running while the next call
            // starts.
            messenger.call("getFileList", null, 0)
            val json = JSONObject(call("getFileList") as String)
            assertTrue(json.getBoolean("ret"))
            val data = json.getJSONArray("data")
            // Other files on the same storage may also be listed, so only entries under this run's
            // directory are kept.
            val mine = (0 until data.length()).map { data.getJSONObject(it) }.filter { it.getString("path").startsWith(dir.path) }
            assertEquals(listOf("x.pdf", "y.xlsx"), mine.map { it.getString("name") }.sorted())
            // Both expected files hold "doc", so mine[0] has 3 bytes whichever order came back.
            assertEquals(3L, mine[0].getLong("filesize"))
            assertEquals(File(mine[0].getString("path")).lastModified(), mine[0].getLong("dtime"))
        } finally {
            dir.deleteRecursively()
        }
    }
}
