/*
 * Places and sizes composables from integer design coordinates, multiplying each by scale. Label
 * wraps one Text in a Box positioned through at, so font size and line height scale the same way
 * as the geometry.
 */
package com.torbenix.tv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Layout in dp is px*scale.
internal class Design(val scale: Float) {
    /**
     * Offset is applied before size and is relative to the parent's origin; with scale 0.5, x=100
     * and w=300 give a 50dp offset and a 150dp width.
     */
    fun at(modifier: Modifier, x: Int, y: Int, w: Int, h: Int) =
        modifier.offset((x * scale).dp, (y * scale).dp).size((w * scale).dp, (h * scale).dp)

    @Composable
    fun Label(
        text: String, x: Int, y: Int, w: Int, h: Int, size: Int, color: Color,
        align: TextAlign = TextAlign.Start, fontFamily: FontFamily = Vt, maxLines: Int = 1,
    ) {
        Box(
            at(Modifier, x, y, w, h),
            contentAlignment = when (align) {
                TextAlign.Center -> Alignment.Center
                TextAlign.End, TextAlign.Right -> Alignment.CenterEnd
                else -> Alignment.CenterStart
            },
        ) {
            // With size 20 and scale 1.5, font and line height are both 30sp, so each line is no
            // taller than the font; text past maxLines ends in an ellipsis.
            Text(
                text, color = color, fontSize = (size * scale).sp, fontFamily = fontFamily, textAlign = align,
                style = TextStyle(lineHeight = (size * scale).sp),
                maxLines = maxLines, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
