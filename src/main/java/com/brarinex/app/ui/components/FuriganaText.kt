/*
 * Lays out subtitle lines made of ruby words, with optional furigana above each segment and romaji
 * under each word. FuriganaText splits the word list into lines and picks a layout for each line.
 * Lines with any annotation use WordUnit, which stacks the furigana, the base text and the romaji.
 * Plain lines skip WordUnit and feed single characters to BaseText. BaseText draws every base
 * glyph, with an optional drop shadow and a dark outline.
 */
package com.brarinex.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brarinex.app.subtitle.RubyWord

/**
 * Renders ruby words as wrappable units: base text with optional furigana above and romaji
 * below. Lines without any furigana or romaji are drawn as plain text, one character at a time.
 * Newline words (a single "\n" piece) split lines.
 */
@Composable
fun FuriganaText(
    words: List<RubyWord>,
    color: Color,
    fontSize: Float,
    fontWeight: FontWeight,
    shadow: Boolean,
    stroke: Boolean,
    showFurigana: Boolean,
    showRomaji: Boolean,
    modifier: Modifier = Modifier,
    fontFamily: FontFamily? = null,
) {
    // Both annotation sizes are half the base size, but never below 9: a fontSize of 14 gives 9,
    // and a fontSize of 24 gives 12.
    val rubySize = (fontSize * 0.5f).coerceAtLeast(9f)
    val romajiSize = (fontSize * 0.5f).coerceAtLeast(9f)

    // The split is recomputed only when words changes. A leading, trailing or doubled newline word
    // yields an empty line, and an empty words list yields one empty line.
    val rawLines = remember(words) {
        val out = mutableListOf<MutableList<RubyWord>>()
        var cur = mutableListOf<RubyWord>()
        for (w in words) {
            if (isNewline(w)) { out.add(cur); cur = mutableListOf() } else cur.add(w)
        }
        out.add(cur)
        out
    }

    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        for (line in rawLines) {
            // The test ignores showFurigana and showRomaji. A line with ruby goes down the
            // word-unit path even when both annotation layers are hidden.
            val annotated = line.any { w -> w.romaji != null || w.pieces.any { it.ruby != null } }
            if (!annotated) {
                // Each character is its own flow item, so an unannotated line can wrap between any
                // two characters. Newline characters inside pieces are dropped.
                FlowRow(
                    horizontalArrangement = Arrangement.Center,
                ) {
                    line.forEach { w ->
                        w.pieces.forEach { p ->
                            p.text.forEach { ch ->
                                if (ch != '\n') {
                                    BaseText(ch.toString(), color, fontSize, fontWeight, shadow, stroke, fontFamily)
                                }
                            }
                        }
                    }
                }
            } else {
                // Annotated words are kept whole, so a wrap never separates furigana from its base
                // segment. Words are 3dp apart and centred.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterHorizontally),
                ) {
                    for (w in line) {
                        WordUnit(w, color, fontSize, rubySize, romajiSize,
                            fontWeight, shadow, stroke, showFurigana, showRomaji, fontFamily)
                    }
                }
            }
        }
    }
}

/**
 * Only a word consisting of exactly one bare piece "\n" breaks a line. A "\n" inside a longer
 * piece is left alone, and the plain path later filters it out.
 */
private fun isNewline(w: RubyWord): Boolean =
    w.romaji == null && w.pieces.size == 1 && w.pieces[0].ruby == null && w.pieces[0].text == "\n"

@Composable
private fun WordUnit(
    word: RubyWord, color: Color, fontSize: Float, rubySize: Float, romajiSize: Float,
    weight: FontWeight, shadow: Boolean, stroke: Boolean,
    showFurigana: Boolean, showRomaji: Boolean, fontFamily: FontFamily?,
) {
    // The shadow alpha scales with the text alpha, so a fading text colour also fades its shadow.
    // The offset and blur are half of BaseText's, to match the smaller glyphs.
    val rubyStyle = TextStyle(
        fontSize = rubySize.sp, fontFamily = fontFamily,
        shadow = if (shadow) Shadow(Color.Black.copy(alpha = 0.85f * (color.alpha)), Offset(0f, 1f), 5f) else null,
        textAlign = TextAlign.Center, lineHeight = (rubySize * 1.05f).sp,
    )
    val romajiStyle = TextStyle(
        fontSize = romajiSize.sp, fontFamily = fontFamily,
        shadow = if (shadow) Shadow(Color.Black.copy(alpha = 0.80f * (color.alpha)), Offset(0f, 1f), 5f) else null,
        textAlign = TextAlign.Center, lineHeight = (romajiSize * 1.05f).sp,
    )
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.Top) {
            // Each piece gets its own column, so its ruby centres over that segment rather than
            // over the whole word.
            for (piece in word.pieces) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    if (showFurigana) {
                        // furigana block never empty: pad with a space when segment has no ruby
                        Text(
                            text = piece.ruby ?: " ",
                            color = color, softWrap = false, maxLines = 1, style = rubyStyle,
                        )
                    }
                    BaseText(piece.text, color, fontSize, weight, shadow, stroke, fontFamily)
                }
            }
        }
        // The placeholder space keeps every word the same height whether or not it has romaji.
        // This keeps words in a row aligned.
        if (showRomaji) {
            Text(
                text = word.romaji ?: " ",
                color = color.copy(alpha = color.alpha * 0.80f), softWrap = false, maxLines = 1,
                style = romajiStyle,
            )
        }
    }
}

@Composable
private fun BaseText(
    text: String, color: Color, fontSize: Float, weight: FontWeight,
    shadow: Boolean, stroke: Boolean, fontFamily: FontFamily?,
) {
    val style = TextStyle(
        fontSize = fontSize.sp, fontWeight = weight, fontFamily = fontFamily,
        shadow = if (shadow) Shadow(Color.Black.copy(alpha = 0.85f * color.alpha), Offset(0f, 2f), 10f) else null,
        textAlign = TextAlign.Center,
    )
    // Real text outline = text drawn twice (dark stroke behind, fill on top).
    Box(contentAlignment = Alignment.TopStart) {
        if (stroke) {
            // The stroked copy is drawn first with the same style, so the fill lands exactly on
            // top. Only the outer half of the 7px stroke stays visible.
            Text(text, color = Color.Black.copy(alpha = color.alpha), style = style.copy(
                drawStyle = Stroke(width = 7f)))
        }
        Text(text, color = color, style = style)
    }
}
