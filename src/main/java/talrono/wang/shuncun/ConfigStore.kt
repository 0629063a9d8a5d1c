package talrono.wang.shuncun

/** 进程内共享的配置,只在内存里。 */
object ConfigStore {
    // @Volatile:可能被多个线程读写,保证写入对其它线程立刻可见。
    @Volatile var apiKey: String? = null      // null = 还没拿到 key

    // 最新版本信息。null = 还没拿到。
    @Volatile var update: UpdateInfo? = null
}
