package talrono.wang.shuncun

/** 一段可下载媒体:url 是地址,kind 是媒体类型,label 是给人看的标签。 */
data class MediaItem(val url: String, val kind: String, val label: String)
