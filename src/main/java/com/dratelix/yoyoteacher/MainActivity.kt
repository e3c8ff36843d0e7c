/*
 * Hosts the Flutter UI and links it to native Android work. A method channel answers Dart requests
 * for file MD5s, installed app stores, store navigation, pending share info, the launch push
 * payload, Sentry setup and a scan of shared storage for office documents. Intents that arrive in
 * onCreate or onNewIntent go through push handling, which fills payloadDelegate, and then through
 * share handling. Share handling copies the document into cacheDir and stores its JSON in
 * sharedJson. Dart reads sharedJson and the push payload through calls that reset them, so each
 * one is handed out once.
 */
package com.dratelix.yoyoteacher

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.annotation.NonNull
import com.mob.pushsdk.MobPush
import com.mob.pushsdk.MobPushNotifyMessage
import com.mob.pushsdk.MobPushUtils
import com.dratelix.yoyoteacher.utils.CommonUtils
import com.dratelix.yoyoteacher.utils.PlayloadDelegate
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import io.sentry.Hint
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MainActivity : FlutterActivity() {
    private val tag = "MainActivity"

    private val CHANNEL = "com.dratelix.yoyoteacher/yoyo"
    private val SHARERECV_CHANNEL = "com.dratelix.yoyoteacher/yoyo_onsharerecv"
    /**
     * Set while Dart listens on the share event channel and cleared on cancel; while it is null, a
     * share is only kept in sharedJson until getShareInfo reads it.
     */
    var eventSink: EventChannel.EventSink? = null
    /**
     * JSON of the last received shared file, or empty when none is pending; getShareInfo returns
     * it and then empties it.
     */
    var sharedJson: String = String()
    /**
     * Accumulator for the recursive getfile walk; the getFileList handler clears it before each
     * walk.
     */
    private var fileList = ArrayList<File>()
    private var payloadDelegate = PlayloadDelegate()
    override fun configureFlutterEngine(@NonNull flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        EventChannel(flutterEngine.dartExecutor, SHARERECV_CHANNEL).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })
        MethodChannel(flutterEngine.dartExecutor, CHANNEL).setMethodCallHandler { call, result ->
            //计算文件MD5值
            if (call.method == "calcFileMD5") {
                Log.d("LOGTAG_D", "call calcFileMD5 filename:" + call.arguments);
                // The argument is taken as the file path, and CommonUtils' MD5 string is returned
                // unchanged.
                result.success(CommonUtils.getFileMD5(call.arguments.toString()))
            } else if (call.method == "getInstallMarket") {
                //返回可用的商店包名
                val marketPackageList: List<String>? = call.argument("packages")
                // Returns only those of the given package names that are installed, or an empty
                // list when the argument is missing.
                result.success(getInstallMarket(marketPackageList))
            } else if (call.method == "toMarket") {
                //跳转某个应用商店
                val marketPackageName: String? = call.argument("marketPackageName")
                val marketClassName: String? = call.argument("marketClassName")
                // Dart gets a null reply right after the start attempt; if no store can be found,
                // a toast is shown instead of an error reply.
                this.toMarket(ContextWrapper(applicationContext), marketPackageName, marketClassName)
                result.success(null)
            } else if (call.method == "getShareInfo") {
                Log.d("TESTJSON", sharedJson)
                result.success(sharedJson)
                sharedJson = ""
            }
            else if (call.method == "initThirdParty") {
                // Sentry starts only when Dart makes this call, so nothing is captured before it;
                // returning null from beforeSend drops the event.
                SentryAndroid.init(this) { options ->
                    // 必选Data Source Name：这是用于将事件发送到的地址。
                    options.dsn = "https://YOUR_SENTRY_KEY@sentry.example/9"
                    options.setBeforeSend { event: SentryEvent, hint: Hint ->
                        if (SentryLevel.DEBUG == event.level) { // 不发送Sentry Level 为 DEBUG 日志
                            null
                        } else event
                    }
                }

                result.success("ok")
            }
            else if (call.method == "getLaunchPayload") {
                // Read then clear: a second call returns an empty string until a new push intent
                // sets launchPushData again.
                result.success(payloadDelegate.launchPushData)
                payloadDelegate.launchPushData = "";
            }
            else if (call.method == "getFileList") {
                // The walk runs on a worker thread so the UI thread is not blocked, and the reply
                // is posted back to the UI thread below.
                Thread {
                    //本地文件列表
                    val file = File("/storage/emulated/0/")
                    // One walk at a time, as every call shares fileList.
                    synchronized(this@MainActivity) {
                        //清空列表
                        fileList.clear()
                        // getfile fills and returns the same list, so this assignment keeps
                        // fileList pointing at the filled list.
                        fileList = getfile(file)
                        Log.d("LOGTAG_D", "getfile return " + fileList.size + " files")
                        //返回json方式
                        val entireObj = JSONObject()
                        try {
                            entireObj.put("ret", true)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        val fileArray = JSONArray()
                        // Each entry becomes path, name, dtime and filesize, with dtime in
                        // milliseconds from lastModified and filesize in bytes; this is the same
                        // shape dealShareIntent builds.
                        for (f in fileList) {
                            val fileObj = JSONObject()
                            try {
                                fileObj.put("path", f.absolutePath)
                                fileObj.put("name", f.name)
                                fileObj.put("dtime", f.lastModified())
                                fileObj.put("filesize", f.length())
                                fileArray.put(fileObj)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                        try {
                            entireObj.put("data", fileArray)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        // The reply is the whole object as a string: ret true, and data with one
                        // object per matching file, or an empty array when nothing matched.
                        this@MainActivity.runOnUiThread(
                                Runnable { result.success(entireObj.toString()) }
                        )
                    }
                }.start()
            }
        }
    }

    /**
     * A null intent is ignored; otherwise the click is acknowledged, the intent is parsed for the
     * push plugin, and the extras go to payloadDelegate, whose launchPushData getLaunchPayload
     * reads later.
     */
    private fun dealPushResponse(intent: Intent?) {
        intent?.let {
            MobPush.notificationClickAck(intent)
            MobPushUtils.parseMainPluginPushIntent(intent)
            payloadDelegate.playload(this, intent.extras)
        }
    }

    // 分享进来的文档：复制到缓存目录，sharedJson 留给 getShareInfo，Dart 在听时也发给它
    private fun dealShareIntent(intent: Intent?) {
        // ACTION_SEND carries the file as EXTRA_STREAM and ACTION_VIEW as the intent data; any
        // other action or a missing URI ends handling and leaves sharedJson unchanged.
        val uri: Uri = when (intent?.action) {
            Intent.ACTION_SEND -> intent.getParcelableExtra(Intent.EXTRA_STREAM)
            Intent.ACTION_VIEW -> intent.data
            else -> null
        } ?: return
        try {
            // Only the final name part of the last path segment is kept, so a segment
            // a/b/report.pdf gives cacheDir/report.pdf; a later share with the same name
            // overwrites the earlier copy.
            val file = File(cacheDir, File(uri.lastPathSegment ?: return).name)
            // The output file is opened only when the resolver gives a stream, and use closes both
            // streams even if the copy throws.
            contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } } ?: return
            sharedJson = JSONObject().put("path", file.absolutePath).put("name", file.name)
                    .put("dtime", file.lastModified()).put("filesize", file.length()).toString()
            // This is sent only if Dart is listening, but sharedJson keeps the value either way,
            // so getShareInfo can still return it.
            eventSink?.success(sharedJson)
        } catch (e: Exception) {
            // 读不了的 URI（没有文件、没有权限）不改 sharedJson
            e.printStackTrace()
        }
    }

    /**
     * 处理推送点击打开的事件
     */
    @Throws(JSONException::class)
    private fun handleNotifyOpen(bundle: Bundle) {
        // Copies each top-level key of the pushData JSON into a string map on a new message; a
        // bundle without pushData returns early, and malformed JSON throws JSONException to the
        // caller.
        Log.d(tag, "NotifyOpen: " + bundle)
        val message = MobPushNotifyMessage()
        val pushData: String = bundle.getString("pushData") ?: return
        val data = JSONObject(pushData)
        val map = HashMap<String, String>()
        val keys: Iterator<String> = data.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            map[key] = data.getString(key)
        }
        message.extrasMap = map
    }


    fun getInstallMarket(marketPackageList: List<String>?): List<String> {
        // Each check builds a new ContextWrapper and lists all installed packages again.
        return marketPackageList?.filter { this.isPackageExist(ContextWrapper(applicationContext), it) } ?: ArrayList<String>()
    }

    /**
     * Depth-first walk that appends to fileList instead of a local list; the result of the
     * recursive call is ignored because it is that same list.
     */
    fun getfile(dir: File): ArrayList<File> {
        // 无权限读取的目录返回 null
        val files = dir.listFiles() ?: return fileList
        for (file in files) {
            if (file.isDirectory) {
                //是文件夹就继续遍历
                getfile(file)
            }
            //不是文件夹就判断类型
            if (file.isFile) {
                val filePath = file.absolutePath
                // The match is case-sensitive on the end of the path, so REPORT.PDF is not listed.
                if (filePath.endsWith(".pdf")
                        || filePath.endsWith(".doc")
                        || filePath.endsWith(".docx")
                        || filePath.endsWith(".ppt")
                        || filePath.endsWith(".pptx")
                        || filePath.endsWith(".xls")
                        || filePath.endsWith(".xlsx")) {
                    fileList.add(file)
                }
            }
        }
        return fileList
    }

    /**
     * Collects every installed package name and checks for an exact match with targetPackage.
     */
    fun isPackageExist(context: Context, targetPackage: String?): Boolean {
        val pm = context.packageManager
        val infos = pm.getInstalledPackages(0)
        val pkgs = ArrayList<String>()
        for (i in infos.indices) {
            pkgs.add(infos[i].packageName)
        }
        return pkgs.contains(targetPackage)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(tag, "onCreate")
        // For the launch intent, push handling runs before share handling; onNewIntent repeats the
        // same pair.
        dealPushResponse(intent)
        dealShareIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent instead of the launch one.
        setIntent(intent)

        dealPushResponse(intent)
        dealShareIntent(intent)
    }

    /**
     * 跳转到应用商店中本应用的详情页
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun toMarket(context: Context) {
        try {
            val packageManager = context.packageManager
            // The package name is read back from PackageManager, and the market URI goes to
            // whichever activity handles it.
            val pkg: String = packageManager.getPackageInfo(context.getPackageName(), 0).packageName
            val uri: Uri = Uri.parse("market://details?id=$pkg")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            Toast.makeText(context, "您的手机没有安装应用商店", Toast.LENGTH_SHORT).show()
        }
    }

    /*
      跳转应用商店
      传入应用商店的包名和类名
     */
    fun toMarket(context: Context, marketPackageName: String?, marketClassName: String?) {
        try {
            val pkg: String = context.packageManager.getPackageInfo(context.getPackageName(), 0).packageName
            val uri: Uri = Uri.parse("market://details?id=$pkg")
            //如果包名传少了，采用默认的跳转
            if (marketPackageName == null || marketPackageName.isEmpty() || marketClassName == null || marketClassName.isEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                return
            }
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // setClassName pins the intent to that store; if it is not installed, startActivity
            // throws ActivityNotFoundException and the toast names the package.
            intent.setClassName(marketPackageName, marketClassName)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            Toast.makeText(context, "您的手机没有安装应用商店($marketPackageName)", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * This only calls the superclass; no channel or eventSink is released here.
     */
    override fun onDestroy() {
        super.onDestroy()
    }
}
