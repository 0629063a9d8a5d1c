// Stand-in for the Umeng analytics SDK, which no public registry serves: the page events
// MainActivity reports, dropped.
package com.umeng.analytics

import android.content.Context

object MobclickAgent {
    /**
     * Records nothing, unlike Umeng's session statistics.
     */
    @JvmStatic
    fun onResume(context: Context) {}

    @JvmStatic
    fun onPause(context: Context) {}
}
