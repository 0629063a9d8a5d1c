// Stand-in for the Umeng analytics SDK, which no public registry serves: the members App calls,
// doing nothing, so the app runs without the SDK.
package com.umeng.commonsdk

import android.content.Context

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    @JvmStatic
    fun setLogEnabled(enabled: Boolean) {}

    @JvmStatic
    fun init(context: Context, appKey: String, channel: String, deviceType: Int, pushSecret: String?) {}
}
