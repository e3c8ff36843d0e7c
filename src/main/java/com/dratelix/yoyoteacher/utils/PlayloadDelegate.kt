/*
 * Stores the pushData string from a launch Bundle; a null Bundle or one without that key returns
 * early and keeps the earlier value.
 */
package com.dratelix.yoyoteacher.utils

import android.content.Context
import android.os.Bundle

class PlayloadDelegate {
    var launchPushData: String = ""

    // 推送点击带来的 pushData 留给 getLaunchPayload
    fun playload(context: Context, extras: Bundle?) {
        launchPushData = extras?.getString("pushData") ?: return
    }
}
