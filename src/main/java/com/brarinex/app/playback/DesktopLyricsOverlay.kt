/*
 * Keeps a floating window above other apps that shows the subtitle line at the player's position,
 * styled by PlaybackService.overlayStyle. The service calls refresh from the overlayEnabled and
 * overlayStyle setters: refresh removes the window when the overlay is disabled, otherwise builds
 * the window once through create, restyles it in apply and sets the text in showLine. create adds
 * the window and starts a 250 ms ticker that keeps calling showLine until remove cancels it. The
 * sliders write previews straight into overlayStyle, which calls refresh again, and commit the
 * released value through the service's theme update functions. OverlayIconView draws each button
 * by mapping its 24-unit stroke coordinates to pixels.
 */
package com.brarinex.app.playback

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.brarinex.app.subtitle.activeLineAt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The desktop-lyrics window over other apps: the current subtitle line in the theme's style, dragged
 * unless locked; a tap shows its buttons (lock, settings, close) and the settings show its sliders.
 */
internal class DesktopLyricsOverlay(private val service: PlaybackService) {
    /**
     * Non-null only while the window is attached; the text getter and showLine use it to check
     * that the views exist.
     */
    private var root: LinearLayout? = null
    private lateinit var lineView: TextView
    private lateinit var buttons: LinearLayout
    private lateinit var unlockButton: View
    private lateinit var panel: LinearLayout
    private lateinit var stopScroll: TextView
    private lateinit var params: WindowManager.LayoutParams
    /**
     * Redraws the line every 250 ms; create starts it and remove cancels it.
     */
    private var ticker: Job? = null
    /**
     * Background URI already loaded into the window, so apply decodes an image only when the URI
     * changes; it is cleared with the window or when a plain colour is chosen.
     */
    private var shownBackground: String? = null
    /**
     * fontPath and font cache the last loaded typeface, so apply re-reads the font file only when
     * style.fontUri changes; a file that fails to load leaves font null.
     */
    private var fontPath: String? = null
    private var font: Typeface? = null

    /** The text the window shows now (for the start command and tests). */
    val text: String? get() = root?.let { lineView.text.toString() }

    /**
     * When create returns null because the window was refused, nothing else happens, and the next
     * refresh tries to add the window again.
     */
    fun refresh() {
        if (!service.overlayEnabled) return remove()
        val view = root ?: create() ?: return
        apply(view, service.overlayStyle)
        showLine()
    }

    /**
     * Works when there is no window, because each step then does nothing; clearing shownBackground
     * makes the next window load its background image again.
     */
    fun remove() {
        ticker?.cancel()
        ticker = null
        root?.let { runCatching { service.windowManager.removeView(it) } }
        root = null
        shownBackground = null
    }

    private fun create(): LinearLayout? {
        val ctx: Context = service
        lineView = TextView(ctx).apply { gravity = Gravity.CENTER }
        buttons = LinearLayout(ctx).apply {
            gravity = Gravity.CENTER
            visibility = View.GONE
            // Lock and Close go through the theme, so their effect comes back here as a new
            // overlayStyle; Settings only flips the panel locally.
            addView(icon(PlaybackService.OverlayIconButton.Lock) { service.scope.launch { service.toggleDesktopLyricsLock() } })
            addView(icon(PlaybackService.OverlayIconButton.Settings) {
                panel.visibility = if (panel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            })
            addView(icon(PlaybackService.OverlayIconButton.Close) { service.scope.launch { service.disableDesktopLyrics() } })
        }
        // Shown in place of the button row while locked, because a tap on a locked window does not
        // reveal the buttons.
        unlockButton = icon(PlaybackService.OverlayIconButton.Unlock) { service.scope.launch { service.unlockDesktopLyrics() } }
        panel = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        val style = service.overlayStyle
        // Each slider stores an offset progress: font size is p + 10, so p 8 gives 18; width is p
        // + 120; height is p itself; opacity is p / 100, previewed no lower than 0.2. The starting
        // progress reverses the offset, so width 320 starts at 200.
        panel.addView(slider("字号", 30, (style.fontSize - 10).toInt(), { p -> preview { it.copy(fontSize = p + 10f) } }) { service.updateDesktopLyricsFontSize(it) })
        panel.addView(slider("宽度", 360, (style.width - 120).toInt(), { p -> preview { it.copy(width = p + 120f) } }) { service.updateDesktopLyricsWidth(it) })
        panel.addView(slider("高度", 600, style.height.toInt(), { p -> preview { it.copy(height = p.toFloat()) } }) { service.updateDesktopLyricsHeight(it) })
        panel.addView(slider("不透明度", 100, (style.textOpacity * 100).toInt(), { p -> preview { it.copy(textOpacity = (p / 100f).coerceAtLeast(0.2f)) } }) { service.updateDesktopLyricsOpacity(it / 100f) })
        panel.addView(LinearLayout(ctx).apply {
            // ARGB swatches passed to the service as Long; apply later scales their alpha by
            // textOpacity.
            for (color in listOf(0xFFFFFFFF, 0xFFFFEB3B, 0xFF80DEEA, 0xFFF48FB1)) {
                addView(View(ctx).apply {
                    background = ColorDrawable(color.toInt())
                    contentDescription = "文字颜色 #%08X".format(color)
                    setOnClickListener { service.scope.launch { service.updateDesktopLyricsTextColor(color) } }
                }, LinearLayout.LayoutParams(service.dp(24), service.dp(24)).apply { marginEnd = service.dp(8) })
            }
        })
        stopScroll = TextView(ctx).apply {
            text = "停止滚动"
            setTextColor(Color.WHITE)
            setOnClickListener { service.scope.launch { service.stopDesktopLyricsScroll() } }
        }
        panel.addView(stopScroll)
        // The root stacks the line, button row, unlock button and settings panel; children set to
        // GONE take no space.
        val view = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(service.dp(8), service.dp(6), service.dp(8), service.dp(6))
            addView(lineView)
            addView(buttons)
            addView(unlockButton)
            addView(panel)
            // Without the lock, a tap shows or hides the buttons.
            setOnClickListener {
                if (!service.overlayStyle.locked) buttons.visibility = if (buttons.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
        }
        // The window is style.width dp wide and as tall as its content, is not focusable, so key
        // input stays with the app below, and may extend past the screen bounds.
        params = WindowManager.LayoutParams(
            service.dp(service.overlayStyle.width.toInt()),
            ViewGroup.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT,
        ).apply {
            // With top-start gravity, x and y count from the top-left corner; OverlayTouchListener
            // is handed these same params.
            gravity = Gravity.TOP or Gravity.START
            x = service.dp(16)
            y = service.dp(120)
        }
        view.setOnTouchListener(OverlayTouchListener(params, service))
        // Without the overlay permission the window is refused; the lyrics then stay off screen.
        if (runCatching { service.windowManager.addView(view, params) }.isFailure) return null
        // root is set only after addView succeeds, so a refused window leaves the overlay in its
        // removed state and starts no ticker.
        root = view
        // Polls the player position four times a second.
        ticker = service.scope.launch {
            while (isActive) {
                showLine()
                delay(250)
            }
        }
        return view
    }

    /**
     * Writing overlayStyle triggers refresh through its setter, so dragging restyles the window at
     * once without saving to the theme.
     */
    private fun preview(change: (PlaybackService.OverlayStyle) -> PlaybackService.OverlayStyle) {
        service.overlayStyle = change(service.overlayStyle)
    }

    /**
     * onPreview receives every progress value while dragging; onCommit runs on the service scope
     * with the value SliderSeekListener passes on. The starting value is clamped into 0..max so an
     * out-of-range style still gives a valid thumb.
     */
    private fun slider(label: String, max: Int, value: Int, onPreview: (Int) -> Unit, onCommit: suspend (Int) -> Unit): View =
        LinearLayout(service).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(service).apply { text = label; setTextColor(Color.WHITE) })
            addView(SeekBar(service).apply {
                this.max = max
                progress = value.coerceIn(0, max)
                contentDescription = label
                setOnSeekBarChangeListener(SliderSeekListener(onPreview) { p -> service.scope.launch { onCommit(p) } })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }

    private fun icon(button: PlaybackService.OverlayIconButton, onClick: () -> Unit): View =
        OverlayIconView(service, button).apply {
            contentDescription = button.label
            layoutParams = LinearLayout.LayoutParams(service.dp(28), service.dp(28)).apply { marginEnd = service.dp(8) }
            setOnClickListener { onClick() }
        }

    private fun apply(view: LinearLayout, style: PlaybackService.OverlayStyle) {
        lineView.textSize = style.fontSize
        // The colour's own alpha is scaled by textOpacity and put back into the top byte:
        // 0xFFFFFFFF at opacity 0.5 gives alpha 127, so 0x7FFFFFFF.
        val alpha = (Color.alpha(style.textColor) * style.textOpacity).toInt()
        lineView.setTextColor((style.textColor and 0x00FFFFFF) or (alpha shl 24))
        if (style.shadow) lineView.setShadowLayer(service.dp(3).toFloat(), 0f, service.dp(1).toFloat(), Color.BLACK)
        else lineView.setShadowLayer(0f, 0f, 0f, 0)
        if (fontPath != style.fontUri) {
            fontPath = style.fontUri
            font = style.fontUri?.let { runCatching { Typeface.createFromFile(File(it)) }.getOrNull() }
        }
        // A missing or unreadable font falls back to the bold default.
        lineView.typeface = font ?: Typeface.DEFAULT_BOLD
        // Scroll mode keeps the text on one line with an endless marquee, and a marquee runs only
        // while its view is selected, hence isSelected.
        lineView.isSingleLine = style.scroll
        lineView.ellipsize = if (style.scroll) TextUtils.TruncateAt.MARQUEE else null
        lineView.marqueeRepeatLimit = -1
        lineView.isSelected = style.scroll
        stopScroll.visibility = if (style.scroll) View.VISIBLE else View.GONE
        unlockButton.visibility = if (style.locked) View.VISIBLE else View.GONE
        // Locking hides the button row and the panel, leaving only the line and the unlock button.
        if (style.locked) {
            buttons.visibility = View.GONE
            panel.visibility = View.GONE
        }
        // The default backgroundOpacity of 0.35 gives bgAlpha 89.
        val bgAlpha = (style.backgroundOpacity * 255).toInt()
        if (style.backgroundUri == null) {
            shownBackground = null
            // With no colour set, an opaque black base is used, and its alpha is replaced by
            // bgAlpha.
            view.background = ColorDrawable(((style.backgroundColor ?: 0xFF000000).toInt() and 0x00FFFFFF) or (bgAlpha shl 24))
        } else if (shownBackground != style.backgroundUri) {
            shownBackground = style.backgroundUri
            // The image is decoded on the IO dispatcher and applied only if this view is still the
            // attached root, so a decode that finishes after remove does not touch a newer window.
            service.scope.launch {
                val bitmap = withContext(Dispatchers.IO) { decodeOverlayBitmap(style.backgroundUri) }
                if (bitmap != null && root === view) view.background = BitmapDrawable(service.resources, bitmap)
                view.background?.alpha = bgAlpha
            }
        } else {
            // The same image as before stays; only its opacity changes.
            view.background?.alpha = bgAlpha
        }
        params.width = service.dp(style.width.toInt())
        // A height of 0 or less means the window wraps its content.
        params.height = if (style.height <= 0f) ViewGroup.LayoutParams.WRAP_CONTENT else service.dp(style.height.toInt())
        // An attached window picks up size changes only through updateViewLayout; a failure here
        // is ignored.
        if (root != null) runCatching { service.windowManager.updateViewLayout(view, params) }
    }

    private fun showLine() {
        if (root == null) return
        // With no active line, which includes having no subtitles, the track title is shown, or
        // empty text if there is no title.
        val line = service.latestSubtitles.activeLineAt(service.player.currentPosition)
        var text = line?.text ?: service.player.mediaMetadata.title?.toString().orEmpty()
        // Vertical orientation puts each character on its own line and skips the translation;
        // otherwise a non-blank translation goes on a second line.
        if (service.overlayStyle.orientation == "Vertical") text = text.toList().joinToString("\n")
        else if (service.overlayStyle.showTranslation && !line?.translation.isNullOrBlank()) text += "\n" + line!!.translation
        // Comparing first avoids setting the same text again on every tick.
        if (lineView.text.toString() != text) lineView.text = text
    }
}

/** One of the overlay's buttons, its icon drawn as strokes through iconPixelX/iconPixelY. */
private class OverlayIconView(context: Context, private val button: PlaybackService.OverlayIconButton) : View(context) {
    /**
     * The stroke width is 2 dp, converted with the display density.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2f * context.resources.displayMetrics.density
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        // scale maps the 24-unit box to the view's width; y also uses width, so icons rely on a
        // square view, which icon() gives them.
        val scale = width / 24f
        // Close has inset 6, so x 4 maps to 6 + 4 × 12 / 24 = 8 units, then times scale.
        val x = IconPixelXFunction(scale, button)
        val y = IconPixelYFunction(scale, button)
        for (stroke in button.strokes) {
            val path = Path()
            path.moveTo(x(stroke[0]), y(stroke[1]))
            // Each stroke holds flat x,y pairs: the first pair starts the path and each following
            // pair adds a segment.
            for (i in 2 until stroke.size step 2) path.lineTo(x(stroke[i]), y(stroke[i + 1]))
            canvas.drawPath(path, paint)
        }
    }
}
