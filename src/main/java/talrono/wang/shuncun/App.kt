package talrono.wang.shuncun

import android.app.Application
import com.umeng.commonsdk.UMConfigure

// 友盟统计的初始化放在 Application 里,早于任何 Activity。
class App : Application() {
    /**
     * Runs once per process, so the SDK is initialized before MainActivity reports any page
     * events.
     */
    override fun onCreate() {
        super.onCreate()
        // 关掉 SDK 的调试日志
        UMConfigure.setLogEnabled(false)
        // init(context, AppKey, channel, deviceType, pushSecret)
        // AppKey 是友盟控制台里这个应用的 id;channel 是渠道名
        UMConfigure.init(this, "YOUR_UMENG_APPKEY", "default", UMConfigure.DEVICE_TYPE_PHONE, null)
    }
}
