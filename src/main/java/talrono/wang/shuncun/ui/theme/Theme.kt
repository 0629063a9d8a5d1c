/*
 * Defines a light and a dark Material 3 color scheme and one composable, ShuncunTheme, that wraps
 * UI content in MaterialTheme with one of them. Callers pass the content. The dark flag defaults
 * to the system setting, so the scheme follows the device unless a caller passes a value. Color
 * roles not set here keep the defaults that lightColorScheme and darkColorScheme supply.
 */
package talrono.wang.shuncun.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// 浅色模式用这套配色
private val LightColors = lightColorScheme(
    // 主色调
    primary = Color(0xFF216B52),
    // 主色调上面放的文字/图标
    onPrimary = Color.White,
    // 主色的浅色版（容器）
    primaryContainer = Color(0xFFDCEDE2),
    onPrimaryContainer = Color(0xFF174C3C),

    // 次色调
    secondary = Color(0xFF617569),
    // 次色容器
    secondaryContainer = Color(0xFFEBF0E9),

    // 背景色：整页底色
    background = Color(0xFFF7F8F4),

    // 表面色与文字色
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF202B25),
    surfaceVariant = Color(0xFFEDF0EA),
    onSurfaceVariant = Color(0xFF6A766D),

    // 分割线/边框
    outline = Color(0xFFD6DED5),
)

// 深色模式用这套配色
private val DarkColors = darkColorScheme(
    // 主色调
    primary = Color(0xFF9BD4B6),
    onPrimary = Color(0xFF103B2C),
    primaryContainer = Color(0xFF244B39),
    onPrimaryContainer = Color(0xFFC4ECD5),

    // 次色调
    secondary = Color(0xFFB0C6B7),
    secondaryContainer = Color(0xFF28372F),

    // 深色背景
    background = Color(0xFF111814),

    // 深色表面与文字
    surface = Color(0xFF1B241E),
    onSurface = Color(0xFFE5EDE5),
    surfaceVariant = Color(0xFF263129),
    onSurfaceVariant = Color(0xFFA3B2A6),

    // 深色边框
    outline = Color(0xFF3D4D41),
)

// 根据亮色/深色自动换颜色
@Composable
fun ShuncunTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // The scheme is chosen from darkTheme on each composition, so with the default argument a
    // change of system mode swaps the colors. Typography sets only bodyLarge, and other text
    // styles keep Material defaults.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = Typography,
        content = content
    )
}
