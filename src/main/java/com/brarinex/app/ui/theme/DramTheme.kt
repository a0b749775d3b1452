/*
 * Builds the app's Material 3 theme from an AppliedTheme. An optional font file path becomes a
 * FontFamily that replaces the family in every default text style. The config's colors are layered
 * over GlassScheme: text colors and surface tints are chosen from the background's and accent
 * colors' luminance. Corner shapes are fixed. Each derived value sits in remember keyed on its
 * inputs, so it is rebuilt only when those inputs change.
 */
package com.brarinex.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.brarinex.app.data.repository.AppliedTheme

import java.io.File

// 玻璃拟态配色
private val GlassScheme = lightColorScheme(
    primary = Color(0xFF4E7D86),
    onPrimary = Color.White,
    secondary = Color(0xFF6F6478),
    onSecondary = Color.White,
    tertiary = Color(0xFF8B6F65),
    background = Color(0xFFF2F7F7),
    onBackground = Color(0xFF172022),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF172022),
    surfaceVariant = Color(0xFFE3EBEB),
    onSurfaceVariant = Color(0xFF526060),
    outline = Color(0x668CA0A0), // 玻璃边线
)

// 留一份 M3 默认排印做底，DramTheme 里覆盖字体族。
private val DefaultTypography = Typography()

/** 玻璃拟态用的圆角。 */
private val GlassShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(6.dp),
    medium = RoundedCornerShape(8.dp),
    large = RoundedCornerShape(10.dp),
    extraLarge = RoundedCornerShape(14.dp),
)

/**
 * 把用户自定义字体文件转成 FontFamily，读取失败时返回 null。
 */
fun fontFamilyFromPath(path: String?): FontFamily? {
    if (path == null) return null
    // Any exception while building the Font from the file is caught and turned into null, so
    // DramTheme falls back to the default typography.
    return runCatching { FontFamily(Font(File(path))) }.getOrNull()
}

/**
 * Copies all fifteen text styles (display, headline, title, body and label, three sizes each),
 * changing only the font family and keeping sizes and weights from t.
 */
private fun withFamily(t: Typography, family: FontFamily): Typography = t.copy(
    displayLarge = t.displayLarge.copy(fontFamily = family),
    displayMedium = t.displayMedium.copy(fontFamily = family),
    displaySmall = t.displaySmall.copy(fontFamily = family),
    headlineLarge = t.headlineLarge.copy(fontFamily = family),
    headlineMedium = t.headlineMedium.copy(fontFamily = family),
    headlineSmall = t.headlineSmall.copy(fontFamily = family),
    titleLarge = t.titleLarge.copy(fontFamily = family),
    titleMedium = t.titleMedium.copy(fontFamily = family),
    titleSmall = t.titleSmall.copy(fontFamily = family),
    bodyLarge = t.bodyLarge.copy(fontFamily = family),
    bodyMedium = t.bodyMedium.copy(fontFamily = family),
    bodySmall = t.bodySmall.copy(fontFamily = family),
    labelLarge = t.labelLarge.copy(fontFamily = family),
    labelMedium = t.labelMedium.copy(fontFamily = family),
    labelSmall = t.labelSmall.copy(fontFamily = family),
)

@Composable
fun DramTheme(applied: AppliedTheme, content: @Composable () -> Unit) {
    // Keyed on fontUri so the font file is read again only when the path changes, not on every
    // recomposition.
    val customFamily = remember(applied.fontUri) { fontFamilyFromPath(applied.fontUri) }
    val typography = remember(customFamily) {
        if (customFamily != null) withFamily(DefaultTypography, customFamily) else DefaultTypography
    }
    // 从 ThemeConfig 构造 ColorScheme：主题色、背景亮度、可选 surface / 文字色。
    val c = applied.config
    val colorScheme = remember(
        c.primaryColor, c.backgroundColor, c.secondaryColor, c.surfaceColor, c.textColor,
    ) {
        val primary = Color(c.primaryColor)
        val background = Color(c.backgroundColor)
        val secondary = Color(c.secondaryColor)
        // A background with luminance below 0.4 counts as dark, which flips the defaults for text,
        // surface blending and alpha below.
        val dark = background.luminance() < 0.4f
        val onBg = when {
            // A value of 0 means no text color was set, so a fixed dark or light ink is picked
            // from the background.
            c.textColor != 0L -> Color(c.textColor)
            !dark -> Color(0xFF29151D)
            else -> Color(0xFFF2E8ED)
        }
        // Without an explicit surface, a light background is blended 72% toward white and a dark
        // one only 14%, so dark themes keep dark surfaces.
        val surface = if (c.surfaceColor != 0L) Color(c.surfaceColor)
            else lerp(background, Color.White, if (dark) 0.14f else 0.72f)
        // Moves the variant 6% toward white on dark themes and toward black on light ones, so it
        // stands apart from the surface.
        val surfaceVariant = lerp(surface, if (dark) Color.White else Color.Black, 0.06f)
        // Colors not overridden here, such as tertiary and outline, keep their GlassScheme values.
        // Content on primary and secondary is white when that color's luminance is below 0.5.
        GlassScheme.copy(
            primary = primary,
            onPrimary = if (primary.luminance() < 0.5f) Color.White else Color(0xFF29151D),
            secondary = secondary,
            onSecondary = if (secondary.luminance() < 0.5f) Color.White else Color(0xFF29151D),
            background = background,
            onBackground = onBg,
            surface = surface.copy(alpha = if (dark) 0.82f else 0.86f),
            onSurface = onBg,
            surfaceVariant = surfaceVariant.copy(alpha = if (dark) 0.58f else 0.68f),
            onSurfaceVariant = onBg.copy(alpha = 0.7f),
        )
    }
    MaterialTheme(colorScheme = colorScheme, shapes = GlassShapes, typography = typography, content = content)
}
