package talrono.wang.shuncun

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.EdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.umeng.analytics.MobclickAgent

class MainActivity : ComponentActivity() {

    // 用 Compose 状态保存分享进来的文字,修改后界面自动重组
    private var sharedText by mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 让窗口内容画到状态栏/导航栏下面
        EdgeToEdge.enable(this)
        // 处理由外部应用直接分享过来的链接
        readShare(intent)
        // 根组合函数加载到界面
        setContent {
            // The first composition already sees any text read from the launch intent above.
            ShuncunApp(
                sharedText = sharedText
            )
        }
    }

    // 应用已在运行时收到新的分享
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readShare(intent)
    }

    // 友盟:进页面记一笔
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    // 友盟:离页记一笔
    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    // 处理从外部分享进来的情况
    private fun readShare(intent: Intent?) {
        // Any other action, such as a launcher start, leaves the current text untouched.
        if (intent?.action == Intent.ACTION_SEND) {
            // 取出 TEXT 类型内容,没有则为空串
            val text = intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
            // A send without EXTRA_TEXT stores an empty string, replacing any earlier shared text.
            sharedText = text
        }
    }
}
