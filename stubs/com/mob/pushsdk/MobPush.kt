// Stand-in for the MobPush SDK (no registry serves it): it sends nothing anywhere.
package com.mob.pushsdk

import android.content.Intent

object MobPush {
    fun notificationClickAck(intent: Intent) {}
}

object MobPushUtils {
    fun parseMainPluginPushIntent(intent: Intent) {}
}

class MobPushNotifyMessage {
    var extrasMap: HashMap<String, String>? = null
}
