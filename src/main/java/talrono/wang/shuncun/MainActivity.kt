/*
 * Hosts the app's single screen: the activity captures text shared in from other apps, and
 * ShuncunApp turns it into parse input. ShuncunApp owns nearly all UI state, including theme,
 * input, the parsed result, history, download records, the update offer and the open dialogs. It
 * passes that state down as value-and-setter pairs to ShuncunScreen, which draws one of three
 * tabs. Downloads go through a storage-permission check before reaching the repository. The bottom
 * of the file holds factory functions that build dialog buttons, small preview players, and
 * helpers that report results through a snackbar.
 */
package talrono.wang.shuncun

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.VideoView
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import com.umeng.analytics.MobclickAgent
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import talrono.wang.shuncun.ui.theme.ShuncunTheme

/**
 * Registered analytics page lifecycle and share handling live here; all drawing is delegated to
 * ShuncunApp.
 */
class MainActivity : ComponentActivity() {

    // 用 Compose 状态保存分享进来的文字,修改后界面自动重组
    private var sharedText by mutableStateOf("")

    /**
     * readShare runs before setContent, so the first composition already sees any shared text.
     * After the activity is recreated, the original launch intent is read again and its text is
     * reapplied.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 让窗口内容画到状态栏/导航栏下面
        enableEdgeToEdge()
        // 处理由外部应用直接分享过来的链接
        readShare(intent)
        // 根组合函数加载到界面
        setContent {
            // sharedText is a snapshot state read inside setContent, so a later onNewIntent update
            // recomposes ShuncunApp with the new value.
            ShuncunApp(
                sharedText = sharedText
            )
        }
    }

    // 应用已在运行时收到新的分享
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The activity's stored intent is not replaced here, so the new intent is passed to
        // readShare explicitly.
        readShare(intent)
    }

    // 友盟:进页面记一笔
    override fun onResume() {
        super.onResume()
        // Must stay paired with the onPause call below so the analytics agent sees matching enter
        // and leave events for this page.
        MobclickAgent.onResume(this)
    }

    // 友盟:离页记一笔
    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    // 处理从外部分享进来的情况
    private fun readShare(intent: Intent?) {
        // Only ACTION_SEND is handled; a normal launch or any other action leaves the current
        // sharedText unchanged.
        if (intent?.action == Intent.ACTION_SEND) {
            // 取出 TEXT 类型内容,没有则为空串
            // A send without EXTRA_TEXT stores an empty string, replacing any earlier shared text.
            sharedText = intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
        }
    }
}

/**
 * Root composable. Any themeMode other than "dark" or "light" follows the system setting. Every
 * dialog is driven by a nullable or boolean state: a dialog shows while its value is set and
 * closes when the value is cleared.
 */
@Composable
fun ShuncunApp(sharedText: String = "") {
    val context = LocalContext.current
    // The preferences object is fetched once per composition entry; the theme choice under key
    // "theme" is its only use in this file.
    val settings = remember { context.getSharedPreferences("shuncun", Context.MODE_PRIVATE) }
    var themeMode by rememberSaveable {
        // The choice is seeded from preferences, and rememberSaveable keeps it across recreation,
        // so a rotation does not re-read storage.
        mutableStateOf(settings.getString("theme", "system") ?: "system")
    }
    val dark = when (themeMode) { "dark" -> true; "light" -> false; else -> isSystemInDarkTheme() }
    // SideEffect runs after every successful composition, so switching the theme immediately flips
    // the system bar icons. Light icons are used on dark backgrounds and dark icons on light ones.
    SideEffect {
        // The context may not be an Activity, for example in a tool preview; in that case bar
        // styling is skipped.
        val window = (context as? Activity)?.window ?: return@SideEffect
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !dark
            isAppearanceLightNavigationBars = !dark
        }
    }
    ShuncunTheme(darkTheme = dark) {
    // The repository is built from the application context, so it does not hold a reference to
    // this activity.
    val repository = remember { MediaRepository(context.applicationContext) }
    val scope = rememberCoroutineScope()
    val snackbars = remember { SnackbarHostState() }
    // Only tab, input and reloadKey survive recreation; the other states here use plain remember
    // and start over, with history re-read from the repository.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var input by rememberSaveable { mutableStateOf("") }
    var parsing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var media by remember { mutableStateOf<ParsedMedia?>(null) }
    var history by remember { mutableStateOf(repository.history()) }
    var showHistory by remember { mutableStateOf(false) }
    var pendingDownload by remember { mutableStateOf<Pair<ParsedMedia, MediaItem>?>(null) }
    // These two states are kept as MutableState objects so that child content can open the preview
    // or the detail dialog by writing to them directly.
    val previewState = remember { mutableStateOf<Pair<ParsedMedia, MediaItem>?>(null) }
    var preview by previewState
    var reloadKey by rememberSaveable { mutableIntStateOf(0) }
    var records by remember { mutableStateOf(emptyList<DownloadRecord>()) }
    var update by remember { mutableStateOf<UpdateInfo?>(null) }
    val detailState = remember { mutableStateOf<DownloadRecord?>(null) }
    var detailRecord by detailState
    // The callback acts only on the download stashed in pendingDownload, and it always clears that
    // value afterwards. If nothing is pending, a result does nothing.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        pendingDownload?.let { (parsed, item) ->
            if (granted) enqueue(repository, scope, snackbars, parsed, item)
            else notify(scope, snackbars, "保存文件需要存储权限")
        }
        pendingDownload = null
    }
    // Passed down as ::download. Below Android 10 (Q), writing shared storage needs the runtime
    // permission. For example, on API 28 without a grant the item is stashed and the permission is
    // requested, while on API 29 the item is enqueued at once.
    fun download(parsed: ParsedMedia, item: MediaItem) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            pendingDownload = parsed to item
            permission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            enqueue(repository, scope, snackbars, parsed, item)
        }
    }

    // Keyed on the text, so sharing the exact same text twice does not rerun it, and blank text is
    // ignored. A non-blank share switches to the parse tab and fills the input, but it does not
    // parse automatically.
    LaunchedEffect(sharedText) {
        if (sharedText.isNotBlank()) {
            tab = 0; input = sharedText; error = null
        }
    }
    // Runs on first composition and again each time reloadKey changes; the Files tab's refresh
    // button increments the key.
    LaunchedEffect(reloadKey) {
        records = repository.downloads()
    }
    // The update check runs once per composition entry. A null result leaves the update dialog
    // hidden.
    LaunchedEffect(Unit) { update = fetchUpdate() }
    Scaffold(bottomBar = { ShuncunBottomBar(tab) { tab = it } },
        snackbarHost = { SnackbarHost(snackbars) },
        containerColor = MaterialTheme.colorScheme.background) { padding ->
        ShuncunScreen(padding, tab, input, { input = it }, context, scope, repository, ::download, reloadKey, { reloadKey = it },
            themeMode, { themeMode = it }, settings, error, { error = it }, parsing, { parsing = it }, snackbars,
            media, { media = it }, history, { history = it }, previewState, { showHistory = true }, records, detailState)
    }
    // The confirm button clears stored history; the dismiss button only closes the dialog.
    if (showHistory) AlertDialog(onDismissRequest = { showHistory = false },
        confirmButton = HistoryConfirm(repository, history, { history = it }) { showHistory = false },
        dismissButton = HistoryDismiss { showHistory = false },
        title = { Text("最近链接", fontWeight = FontWeight.Black) },
        text = { HistoryText() })
    preview?.let { (parsed, item) ->
        PreviewDialog(item, parsed.source) { preview = null }
    }
    // For a forced update, back and outside taps are ignored and no "稍后" button is offered.
    // Tapping "立即更新" still clears update after opening the link.
    update?.let { info ->
        AlertDialog(onDismissRequest = { if (!info.forceUpdate) update = null },
            confirmButton = UpdateConfirm(context, scope, info, snackbars) { update = null },
            dismissButton = UpdateDismiss(info) { update = null },
            title = { UpdateTitle(info) },
            text = { UpdateText(info) })
    }
    // The confirm lambda receives the possibly shortened list, stores it, then closes the dialog.
    detailRecord?.let { record ->
        AlertDialog(onDismissRequest = { detailRecord = null },
            confirmButton = RecordConfirm(record, scope, records, snackbars) {
                // records is updated locally, without reloading from the repository.
                records = it
                detailRecord = null
            },
            dismissButton = RecordDismiss { detailRecord = null },
            title = { Text("任务详情", fontWeight = FontWeight.Black) },
            text = { RecordText(record) })
    }
    }
}

@Composable
fun Panel(content: @Composable ColumnScope.() -> Unit) {
    // The shared rounded card that wraps each section on the parse and settings tabs.
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(22.dp),
        color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(18.dp), content = content)
    }
}

@Composable
private fun SectionLabel(title: String, detail: String) = Row(Modifier.fillMaxWidth(),
    verticalAlignment = Alignment.CenterVertically) {
    Text(title, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
    // The weighted spacer takes the leftover width, pushing detail to the right edge.
    Spacer(Modifier.weight(1f))
    Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
}

@Composable
fun RemoteImage(url: String, modifier: Modifier, contentScale: ContentScale = ContentScale.Crop) {
    // Keyed on url: a new url first resets the image to null so the old picture never shows, then
    // fetchBitmap runs on the IO dispatcher. A blank url stays null.
    val image by produceState<ImageBitmap?>(null, url) {
        value = null
        if (url.isNotBlank()) value = withContext(Dispatchers.IO) { fetchBitmap(url) }
    }
    Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
        // The placeholder icon shows while loading, for a blank url, or when the fetch yields
        // null.
        image?.let { Image(it, "媒体封面", Modifier.fillMaxSize(), contentScale = contentScale) }
            ?: LineIcon(5, MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable @Suppress("SameParameterValue")
fun LineIcon(
    type: Int,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    modifier: Modifier = Modifier.size(24.dp)
) {
    Canvas(modifier) {
        // Shapes are drawn on a 24-unit grid scaled to the canvas width. For a 48 px canvas, u is
        // 2 and strokes are 3.6 px wide.
        val u = size.width / 24f; val s = Stroke(1.8f * u)
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) = drawLine(color, Offset(x1 * u, y1 * u),
            Offset(x2 * u, y2 * u), 1.8f * u, cap = StrokeCap.Round)
        // Type 5, used by RemoteImage, has no branch of its own and draws the else shape.
        when (type) {
            0 -> {
                drawRoundRect(color, Offset(3 * u, 7 * u), Size(11 * u, 7 * u), CornerRadius(3 * u), style = s)
                drawRoundRect(color, Offset(10 * u, 10 * u), Size(11 * u, 7 * u), CornerRadius(3 * u), style = s)
            }
            1 -> { drawCircle(color, 9 * u, Offset(12 * u, 12 * u), style = s); line(12f, 6f, 12f, 12f); line(12f, 12f, 16f, 14f) }
            2 -> { listOf(6f, 12f, 18f).forEach { y -> line(3f, y, 21f, y) }; drawCircle(color, 2.5f * u, Offset(8 * u, 6 * u)); drawCircle(color, 2.5f * u, Offset(16 * u, 12 * u)); drawCircle(color, 2.5f * u, Offset(9 * u, 18 * u)) }
            3 -> { line(12f, 3f, 12f, 15f); line(7f, 10f, 12f, 15f); line(17f, 10f, 12f, 15f); line(4f, 15f, 4f, 21f); line(4f, 21f, 20f, 21f); line(20f, 21f, 20f, 15f) }
            4 -> { line(10f, 17f, 10f, 5f); line(10f, 5f, 20f, 3f); line(20f, 3f, 20f, 15f); drawCircle(color, 3 * u, Offset(7 * u, 18 * u)); drawCircle(color, 3 * u, Offset(17 * u, 16 * u)) }
            6 -> { drawRoundRect(color, Offset(2 * u, 4 * u), Size(20 * u, 16 * u), CornerRadius(3 * u), style = s); drawCircle(color, 2 * u, Offset(7.5f * u, 8.5f * u), style = s); line(4f, 17f, 9f, 12f); line(9f, 12f, 14f, 15f); line(14f, 15f, 20f, 8f) }
            else -> { drawRoundRect(color, Offset(2 * u, 4 * u), Size(20 * u, 16 * u), CornerRadius(3 * u), style = s); line(10f, 8f, 16f, 12f); line(16f, 12f, 10f, 16f); line(10f, 16f, 10f, 8f) }
        }
    }
}

/**
 * Uses a full-window dialog with a black background; decorFitsSystemWindows is off, so content
 * extends under the system bars.
 */
@Composable
private fun PreviewDialog(media: MediaItem, referer: String, close: () -> Unit) = Dialog(close,
    DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
    Surface(Modifier.fillMaxSize(), color = Color.Black) { PreviewContent(media, referer, close) }
}

@Composable
private fun VideoPreview(url: String, referer: String) {
    val context = LocalContext.current
    // The VideoView is created once. Its source is set only when the effect starts, since the
    // effect is keyed on Unit.
    val view = remember { VideoView(context) }
    DisposableEffect(Unit) {
        // A Referer header is sent only when a non-blank referer is given.
        if (referer.isBlank()) view.setVideoURI(Uri.parse(url))
        else view.setVideoURI(Uri.parse(url), mapOf("Referer" to referer))
        // Playback starts only after preparation finishes, and the video loops until the dialog is
        // disposed.
        view.setOnPreparedListener { player -> player.isLooping = true; view.start() }
        // Stops playback when the preview leaves composition, so the video does not keep playing
        // after the dialog closes.
        onDispose { view.stopPlayback(); view.suspend() }
    }
    AndroidView({ view }, Modifier.fillMaxSize())
}

@Composable
private fun AudioPreview(url: String, referer: String) {
    val context = LocalContext.current
    // One MediaPlayer is kept per preview and released when the preview is disposed.
    val player = remember { MediaPlayer() }
    var playing by remember { mutableStateOf(false) }
    var preparing by remember { mutableStateOf(false) }
    DisposableEffect(Unit) { onDispose { player.release() } }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The button toggles. Each play tap resets the player and prepares the source again, so
        // playback restarts from the beginning rather than resuming.
        FilledTonalButton({ if (playing) { runCatching { player.pause() }; playing = false }
            else { preparing = true; runCatching {
            player.reset()
            player.setDataSource(context, Uri.parse(url), if (referer.isBlank()) emptyMap()
            else mapOf("Referer" to referer))
            // playing becomes true only once asynchronous preparation completes.
            player.setOnPreparedListener { runCatching { it.start() }; playing = true; preparing = false }
            // Returning true marks the error as handled. The button then falls back to "播放",
            // because playing stays false.
            player.setOnErrorListener { _, _, _ -> preparing = false; true }
            player.prepareAsync()
        }.onFailure { preparing = false } } }) {
            // preparing takes priority over playing when choosing the label.
            Text(when { preparing -> "加载中…"; playing -> "暂停"; else -> "播放" }, fontWeight = FontWeight.SemiBold)
        }
    }
}

private fun notify(
    scope: CoroutineScope,
    state: SnackbarHostState,
    message: String
) {
    // showSnackbar suspends until the message is dismissed, so it is launched as a separate
    // coroutine and the caller is not blocked.
    scope.launch { state.showSnackbar(message) }
}

/**
 * Any exception from repository.download becomes the failure snackbar; the Result value itself is
 * discarded.
 */
private fun enqueue(
    repository: MediaRepository,
    scope: CoroutineScope,
    state: SnackbarHostState,
    media: ParsedMedia,
    item: MediaItem
) = runCatching { repository.download(media, item) }
    .onSuccess { notify(scope, state, "已加入系统下载队列，可在通知栏查看进度") }
    .onFailure { notify(scope, state, "下载未能开始，请检查存储空间或链接") }

internal fun copy(
    context: Context,
    scope: CoroutineScope,
    state: SnackbarHostState,
    text: String
) {
    val manager = context.getSystemService(ClipboardManager::class.java)
    // "瞬存" is the clip's label; only text is what gets pasted.
    manager.setPrimaryClip(ClipData.newPlainText("瞬存", text))
    notify(scope, state, "已复制")
}

/**
 * If no app handles the URL, or the launch throws for any other reason, the exception is caught
 * and a snackbar is shown.
 */
internal fun open(
    context: Context,
    scope: CoroutineScope,
    state: SnackbarHostState,
    url: String
) = runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    .onFailure { notify(scope, state, "没有可打开此内容的应用") }

internal fun openFile(
    context: Context,
    scope: CoroutineScope,
    state: SnackbarHostState,
    path: String
) = runCatching {
    val file = File(path)
    // The authority must match a FileProvider declared for this package. getUriForFile throws for
    // files outside its configured paths, and that failure shows the same snackbar.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    // The read-URI grant lets the receiving app open the content URI without having storage access
    // of its own.
    context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeFor(file.name))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
}.onFailure { notify(scope, state, "没有可打开此文件的应用") }

// 底部三个标签:解析、文件、设置
@Composable
private fun ShuncunBottomBar(tab: Int, onSelect: (Int) -> Unit) = NavigationBar {
    // The tab index comes from list position, while the second value is only the icon type. The
    // Files tab is index 1, and settings is index 2, which ShuncunScreen reaches through its else
    // branch.
    listOf("解析" to 0, "文件" to 3, "设置" to 2).forEachIndexed { index, (label, icon) ->
        NavigationBarItem(tab == index, { onSelect(index) }, { LineIcon(icon, LocalContentColor.current) },
            label = { Text(label) })
    }
}

/**
 * Stateless renderer for the three tabs. Every change goes back up through the setter lambdas or
 * the two MutableState parameters to ShuncunApp.
 */
@Composable
private fun ShuncunScreen(
    padding: PaddingValues,
    tab: Int,
    input: String,
    setInput: (String) -> Unit,
    context: Context,
    scope: CoroutineScope,
    repository: MediaRepository,
    download: (ParsedMedia, MediaItem) -> Unit,
    reloadKey: Int,
    setReloadKey: (Int) -> Unit,
    themeMode: String,
    setThemeMode: (String) -> Unit,
    settings: SharedPreferences,
    error: String?,
    setError: (String?) -> Unit,
    parsing: Boolean,
    setParsing: (Boolean) -> Unit,
    snackbars: SnackbarHostState,
    media: ParsedMedia?,
    setMedia: (ParsedMedia?) -> Unit,
    history: List<ParsedMedia>,
    setHistory: (List<ParsedMedia>) -> Unit,
    preview: MutableState<Pair<ParsedMedia, MediaItem>?>,
    showHistory: () -> Unit,
    records: List<DownloadRecord>,
    pendingDelete: MutableState<DownloadRecord?>,
) {
    // A new result starts on "全部"; the chosen kind filters the rows.
    val kindTab = remember(media) { mutableIntStateOf(0) }
    // kindTab indexes MEDIA_TABS, and its second value is the kind filter. An empty kind keeps
    // every item.
    val kind = MEDIA_TABS[kindTab.intValue].second
    val shown = media?.items.orEmpty().filter { kind.isEmpty() || it.kind == kind }
    LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        when (tab) {
            0 -> {
                item {
                    Panel {
                        SectionLabel("解析链接", "粘贴或分享作品链接")
                        OutlinedTextField(input, setInput, Modifier.fillMaxWidth().padding(vertical = 12.dp),
                            placeholder = { Text("粘贴分享文案") })
                        // The button is disabled while parsing, so a second tap cannot start
                        // another parse mid-flight.
                        Button({
                            scope.launch {
                                setParsing(true)
                                setError(null)
                                // On success, history is re-read so the new link appears. A
                                // failure with a null message clears the error text instead of
                                // showing one.
                                runCatching { repository.parse(input) }
                                    .onSuccess { setMedia(it); setHistory(repository.history()) }
                                    .onFailure { setError(it.message) }
                                // Runs after both the success and failure paths, so the button is
                                // re-enabled either way.
                                setParsing(false)
                            }
                        }, Modifier.fillMaxWidth(), enabled = !parsing) { Text(if (parsing) "解析中…" else "解析") }
                        error?.let { Text(it, Modifier.padding(top = 8.dp), MaterialTheme.colorScheme.error) }
                    }
                }
                media?.let { parsed ->
                    item {
                        Panel {
                            RemoteImage(parsed.cover, Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(14.dp)))
                            Text(parsed.title, Modifier.padding(vertical = 8.dp), fontWeight = FontWeight.Bold)
                            SectionLabel(parsed.platform, parsed.author)
                            TextButton({ copy(context, scope, snackbars, parsed.source) }) { Text("复制链接") }
                        }
                    }
                    item { MediaTabItem(kindTab) }
                    val content = PanelItemContent(shown, parsed, download, preview)
                    items(shown.size, LazyItemKey({ it.url }, shown), LazyItemContentType({ it.kind }, shown)) {
                        content(this, it)
                    }
                }
                item {
                    Panel {
                        SectionLabel("最近链接", "${history.size} 条")
                        // Tapping an entry restores its stored result and source text without
                        // parsing again.
                        history.forEach { entry ->
                            Text(entry.title, Modifier.fillMaxWidth().clickable {
                                setMedia(entry)
                                setInput(entry.source)
                                setError(null)
                            }.padding(vertical = 8.dp), maxLines = 1)
                        }
                        // This only opens the confirmation dialog; nothing is cleared until it is
                        // confirmed.
                        TextButton(showHistory) { Text("清空") }
                    }
                }
            }
            1 -> {
                item {
                    SectionLabel("瞬存文件夹", "${records.size} 个文件")
                    // Bumps the key watched by the LaunchedEffect in ShuncunApp, which re-reads
                    // the download list.
                    TextButton({ setReloadKey(reloadKey + 1) }) { Text("刷新") }
                }
                val content = DownloadItemContent(records, context, scope, pendingDelete, snackbars)
                items(records.size, contentType = NullContentType) { content(this, it) }
            }
            else -> item {
                Panel {
                    SectionLabel("主题", "外观")
                    listOf("system" to "跟随系统", "light" to "浅色", "dark" to "深色").forEach { (mode, label) ->
                        Row(Modifier.fillMaxWidth().selectable(themeMode == mode, role = Role.RadioButton) {
                            // The choice is written to preferences asynchronously with apply, then
                            // mirrored into state so the theme changes at once.
                            settings.edit().putString("theme", mode).apply()
                            setThemeMode(mode)
                        }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(themeMode == mode, null)
                            Text(label, Modifier.padding(start = 12.dp))
                        }
                    }
                }
            }
        }
    }
}

// 最近链接对话框:确认后清空记录,交回空列表
private fun HistoryConfirm(
    repository: MediaRepository,
    history: List<ParsedMedia>,
    cleared: (List<ParsedMedia>) -> Unit,
    close: () -> Unit
): @Composable () -> Unit = {
    TextButton({
        // Stored history is cleared first; the caller's list is then replaced with an empty one
        // and the dialog closes.
        repository.clearHistory()
        cleared(emptyList())
        close()
    }) { Text("全部清空") }
}

private fun HistoryDismiss(close: () -> Unit): @Composable () -> Unit = { TextButton(close) { Text("取消") } }

@Composable
private fun HistoryText() = Text("清空全部最近链接？")

private fun UpdateConfirm(
    context: Context,
    scope: CoroutineScope,
    info: UpdateInfo,
    state: SnackbarHostState,
    close: () -> Unit
): @Composable () -> Unit = {
    TextButton({
        // The update link opens in an external app. If no app can open it, a snackbar reports
        // that, and the dialog closes regardless.
        open(context, scope, state, info.downloadUrl)
        close()
    }) { Text("立即更新") }
}

// 强制更新没有"稍后"
private fun UpdateDismiss(info: UpdateInfo, close: () -> Unit): (@Composable () -> Unit)? =
    if (info.forceUpdate) null else { { TextButton(close) { Text("稍后") } } }

@Composable
private fun UpdateTitle(info: UpdateInfo) = Text("发现新版本 ${info.versionName}", fontWeight = FontWeight.Black)

@Composable
private fun UpdateText(info: UpdateInfo) = Text(info.updateMessage)

// 任务详情对话框:确认后删除文件,交回去掉它的列表
private fun RecordConfirm(
    record: DownloadRecord,
    scope: CoroutineScope,
    records: List<DownloadRecord>,
    state: SnackbarHostState,
    done: (List<DownloadRecord>) -> Unit
): @Composable () -> Unit = {
    TextButton({
        // delete() returns false when the file cannot be removed; that result alone picks the
        // message and the list.
        val deleted = File(record.path).delete()
        notify(scope, state, if (deleted) "已删除" else "删除失败")
        // Subtracting removes the first entry equal to record. Because this is a data class,
        // equality compares all four fields.
        done(if (deleted) records - record else records)
    }) { Text("删除") }
}

private fun RecordDismiss(close: () -> Unit): @Composable () -> Unit = { TextButton(close) { Text("关闭") } }

@Composable
private fun RecordText(record: DownloadRecord) = Column {
    Text(record.name, fontWeight = FontWeight.Medium)
    Text("类型：${fileType(record.name)}")
    Text("大小：${formatSize(record.size)}")
    Text("时间：${formatTime(record.modified)}")
    Text("位置：${record.path}")
}

// 全屏预览:按 kind 选图片、音频或视频,右上角关闭
@Composable
private fun PreviewContent(media: MediaItem, referer: String, close: () -> Unit) = Box(Modifier.fillMaxSize()) {
    // Any kind other than "image" or "audio" is played as video.
    when (media.kind) {
        "image" -> RemoteImage(media.url, Modifier.fillMaxSize(), ContentScale.Fit)
        "audio" -> AudioPreview(media.url, referer)
        else -> VideoPreview(media.url, referer)
    }
    // The button gets status bar padding because the full-screen dialog draws under the bars.
    TextButton(close, Modifier.align(Alignment.TopEnd).statusBarsPadding()) { Text("关闭", color = Color.White) }
}
