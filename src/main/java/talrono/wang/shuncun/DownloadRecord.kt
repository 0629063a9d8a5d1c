package talrono.wang.shuncun

/** "已下载"列表里的一条。 */
data class DownloadRecord(
    val name: String,    // 显示名
    val path: String,    // 文件路径
    val size: Long,      // 大小
    val modified: Long,  // 修改时间
)
