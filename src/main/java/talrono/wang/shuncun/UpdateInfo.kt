package talrono.wang.shuncun

// 远程更新信息
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val forceUpdate: Boolean,
    val downloadUrl: String,
    val updateMessage: String
)
