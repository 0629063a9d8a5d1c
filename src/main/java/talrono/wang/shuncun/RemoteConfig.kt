package talrono.wang.shuncun

/**
 * Either field may be null when the config lacks it.
 */
data class RemoteConfig(
    val apiKey: String?,
    val update: UpdateInfo?
)
