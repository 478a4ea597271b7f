package com.torbenix.tv.ui

import android.graphics.BitmapFactory
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torbenix.tv.R
import com.torbenix.tv.SetViewModel
import com.torbenix.tv.core.U_CHANNEL
import com.torbenix.tv.core.channelLabel
import com.torbenix.tv.core.styleCatalog
import com.torbenix.tv.player.TubeHost
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.delay

internal val Vt = FontFamily(Font(R.font.vt323))

private val Cream = Color(0xFFF5EFE6)
private val Muted = Color(0xFFA89C8C)
private val Dim = Color(0xFF6E6258)

// The page behind the cabinet (when it's smaller than the screen).
private val Ink = Color(0xFF0B0806)

/**
 * The whole set, drawn at 1920×1080 and scaled as one — layout written in the
 * design's own pixel coordinates. In full mode it's just the bare screen filling
 * the display with a return hint pinned under it.
 */
@Composable
fun SetScreen(state: SetUiState, vm: SetViewModel) {
  if (state.full) {
    // Full screen: the raw signal, no chrome, and a hint for the way back.
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
      TubeHost(
        picture = state.picture,
        nudge = state.nudge,
        vm = vm,
        modifier = Modifier.fillMaxSize(),
      )
      if (state.staticOn) StaticFill(state.staticMessage, state.phosphor, Modifier.fillMaxSize())
      Text(
        text = "BACK  return to the set",
        color = state.phosphor.parseColor(),
        fontFamily = Vt,
        fontSize = 28.sp,
        modifier = Modifier.align(Alignment.BottomCenter),
      )
    }
    return
  }

  val art = rememberArt()

  BoxWithConstraints(Modifier.fillMaxSize().background(Ink)) {
    // Fits the 1920×1080 design inside the display without cropping, so the tighter axis sets the
    // scale. On a 1280×720 display both ratios give 0.667. On a 1280×1024 display width wins at
    // 0.667, and the Ink page shows above and below.
    val scale = minOf(maxWidth.value / 1920f, maxHeight.value / 1080f)
    val design = remember(scale) { Design(scale) }
    Box(
      Modifier.size(width = (1920 * scale).dp, height = (1080 * scale).dp).align(Alignment.Center),
      contentAlignment = Alignment.TopStart,
    ) {
      Cabinet(design, state, art, vm)
    }
  }
}

@Composable
private fun Cabinet(design: Design, state: SetUiState, art: Map<String, ImageBitmap>, vm: SetViewModel) {
  val phos = state.phosphor.parseColor()

  // Title blocks.
  design.Label(state.title, 92, 40, 1200, 56, 42, Cream, fontFamily = FontFamily.SansSerif)
  design.Label(state.tagline, 94, 96, 900, 32, 22, Muted, fontFamily = FontFamily.SansSerif)
  design.Label(state.status, 1000, 96, 830, 32, 18, Muted, align = TextAlign.End, fontFamily = FontFamily.SansSerif)

  // --- The screen. Pixels under everything; bars/static cover them. ---
  val screen = design.at(Modifier, 160, 227, 1090, 646)
  Box(
    screen
      .clip(RoundedCornerShape((34 * design.scale).dp))
      .background(Color.Black),
    contentAlignment = Alignment.TopStart,
  ) {
    // Drawn first so that the bars, static, power-off fill and glass stack over the picture in
    // this order.
    TubeHost(state.picture, state.nudge, vm, Modifier.fillMaxSize())
    if (state.showBars) {
      // The demo bars: the signal, not the set speaking.
      Bars(phos)
    }
    if (state.staticOn) StaticFill(state.staticMessage, state.phosphor, Modifier.fillMaxSize(), art)
    if (!state.power) {
      // Power off: a near-black screen.
      Box(Modifier.fillMaxSize().background(Color(0xFF050404)))
    }
    // The glass over the picture.
    art["glass.png"]?.let {
      Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
    }
  }
  // The cabinet art, drawn over the screen and stretched to the full canvas.
  art["cabinet.png"]?.let {
    // Drawn after the screen box so the cabinet's frame covers the screen's corners and edges.
    Image(it, null, design.at(Modifier, 0, 0, 1920, 1080), contentScale = ContentScale.FillBounds)
  }

  // --- Channel name. ---
  if (state.nowPlaying.isNotEmpty() && state.showBars) {
    design.Label(state.nowPlaying, 200, 760, 1010, 44, 36, phos, align = TextAlign.Center)
  }

  // --- On-demand flow. ---
  if (state.flowVisible && state.power) {
    design.Label("ON DEMAND", 204, 806, 180, 40, 30, phos)
    design.Label(state.flowTitle, 388, 806, 470, 40, 18, Cream, fontFamily = FontFamily.SansSerif)
    design.Label(state.flowCount, 860, 806, 350, 40, 26, Muted, align = TextAlign.End)
  }

  // --- Onscreen display. ---
  if (state.osdVisible && state.power) {
    design.Label(state.osdNum, 204, 262, 240, 110, 96, phos)
    design.Label(state.osdName, 204, 374, 980, 52, 44, phos)
    design.Label(state.osdMeta, 204, 424, 980, 40, 30, phos.copy(alpha = 0.8f))
  }

  // --- The nameplate and the power LED. ---
  design.Label(state.brand, 1348, 208, 300, 40, 24, Color(0xFFCBBFAE), fontFamily = FontFamily.SansSerif)
  Box(
    design.at(Modifier, 1748, 220, 18, 18).background(
      if (state.power) Color(0xFFEF4444) else Color(0xFF3A1010),
      CircleShape,
    ),
  )

  // --- The channel dial. ---
  Dial(design, state, phos)

  // --- The big channel knob, turned to the tuned dial position. ---
  art["knob.png"]?.let { knob ->
    val rotation by animateFloatAsState(
      targetValue = dialIndex(state.tuned) * (360f / 13f),
      animationSpec = tween(280),
      label = "knob",
    )
    // Rotation goes through graphicsLayer, so the knob turns at draw time and its layout box stays
    // at 1457,338.
    val knobBox = design.at(Modifier, 1457, 338, 200, 200).graphicsLayer { rotationZ = rotation }
    Image(knob, "Channel knob", knobBox)
  }
  // Focus ring around the knob.
  if (state.panel == "knob") {
    Box(
      design.at(Modifier, 1449, 330, 216, 216)
        .border((3 * design.scale).dp, phos, CircleShape),
    )
  }

  design.Label(
    when (val number = state.tuned) {
      // The U channel has its own label and is checked before the dial test.
      U_CHANNEL -> "CHANNEL U"
      else ->
        if (number != null && dialIndex(number) == 0 && number !in 2..13) "UHF  ·  CHANNEL $number"
        else "VHF  ·  CHANNEL"
    },
    1357, 628, 400, 32, 16, Muted, align = TextAlign.Center, fontFamily = FontFamily.SansSerif,
  )
  art["knob_small.png"]?.let { Image(it, null, design.at(Modifier, 1346, 714, 124, 124)) }
  design.Label("VOLUME", 1328, 846, 160, 30, 14, Muted, align = TextAlign.Center, fontFamily = FontFamily.SansSerif)

  // --- The buttons: a lit face for the pressed one, a plain face otherwise. ---
  val lit = state.lit
  Button(design, art, "chup", lit, 1500, 666, 132, 60)
  Button(design, art, "chdn", lit, 1648, 666, 132, 60)
  Button(design, art, "guide", lit, 1500, 732, 132, 60)
  Button(design, art, "info", lit, 1648, 732, 132, 60)
  Button(design, art, "power", lit, 1500, 798, 280, 60)
  Button(design, art, "full", lit, 1500, 868, 280, 60)

  // The focus ring around the focused button.
  PanelRing(design, state.panel, phos)

  // --- Overlays. One goes up at a time. ---
  when (state.overlay) {
    Overlay.GUIDE -> Guide(design, state, phos)
    Overlay.INFO -> Info(design, state, phos)
    Overlay.LINK -> Link(design, state, phos)
    Overlay.SETUP -> Setup(design, state, phos)
    Overlay.NONE -> Unit
  }

  // --- Hint strip and version stamp. ---
  if (state.hint.isNotEmpty()) {
    design.Label(state.hint, 40, 1028, 1500, 34, 16, Color(0xFF8A7E70), align = TextAlign.Center, fontFamily = FontFamily.SansSerif)
  }
  design.Label(state.version, 1560, 1028, 330, 34, 16, Color(0xFF5C5248), align = TextAlign.End, fontFamily = FontFamily.SansSerif)
}

/** The U-to-13 ring of channel numerals around the knob. */
@Composable
private fun Dial(design: Design, state: SetUiState, phos: Color) {
  val labels = listOf("U", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13")
  val uhf = state.channels.any { it.number !in 2..13 }
  val vhf = state.channels.map { it.number }.toSet()
  // With the power off no position equals -1, so no numeral takes the phosphor colour.
  val tuned = if (state.power) dialIndex(state.tuned) else -1
  labels.forEachIndexed { p, text ->
    val a = p * 2 * PI / labels.size
    // Numerals go clockwise from U at the top on a radius of 152 around 1557,438, each 360/13 ≈
    // 27.7° apart. U sits at 1557,286, and "2" at about 1623,301.
    val cx = 1557 + 152 * sin(a)
    val cy = 438 + 152 * (-cos(a))
    // U is lit when any channel is off 2..13. Every other numeral is lit only if a channel has
    // that exact number.
    val live = (p == 0 && uhf) || (p > 0 && text.toInt() in vhf)
    val colour = when {
      p == tuned -> phos
      live -> Color(0xFFE8DCC8)
      else -> Dim
    }
    // A wide box centred on the numeral's position, so two-digit numerals stay centred too.
    design.Label(text, (cx - 30).toInt(), (cy - 18).toInt(), 60, 36, 20, colour, align = TextAlign.Center, fontFamily = FontFamily.SansSerif)
  }
}

@Composable
private fun Button(design: Design, art: Map<String, ImageBitmap>, name: String, lit: String, x: Int, y: Int, width: Int, height: Int) {
  // Faces are looked up as btn_<name>.png and btn_<name>_lit.png. A name without both images in
  // rememberArt draws nothing in that state.
  val face = if (lit == name) "btn_${name}_lit.png" else "btn_$name.png"
  // Lit and unlit faces are separate images.
  art[face]?.let { Image(it, name, design.at(Modifier, x, y, width, height)) }
}

@Composable
private fun PanelRing(design: Design, panel: String, phos: Color) {
  // The four values are destructured from the IntArray. Rectangles here must match the Button
  // calls in Cabinet, or the ring drifts off its button.
  val (x, y, w, h) = when (panel) {
    "knob" -> return // the knob's ring is drawn at the rim
    "chup" -> intArrayOf(1500, 666, 132, 60)
    "chdn" -> intArrayOf(1648, 666, 132, 60)
    "guide" -> intArrayOf(1500, 732, 132, 60)
    "info" -> intArrayOf(1648, 732, 132, 60)
    "power" -> intArrayOf(1500, 798, 280, 60)
    "full" -> intArrayOf(1500, 868, 280, 60)
    else -> return
  }
  // The ring sits 7 design pixels outside the button on every side. For chup, 1500,666,132,60
  // becomes 1493,659,146,74.
  Box(
    design.at(Modifier, x - 7, y - 7, w + 14, h + 14)
      .border((3 * design.scale).dp, phos, RoundedCornerShape((8 * design.scale).dp)),
  )
}

@Composable
private fun Guide(design: Design, state: SetUiState, phos: Color) {
  Plate(design)
  design.Label("CHANNEL GUIDE", 212, 265, 600, 50, 40, phos)
  // A six-row window that follows the highlight.
  val start = windowStart(state.guideIndex, state.guide.size, 6)
  // drop(start).take(6) can return fewer than six rows near the end of a short list, so the loop
  // never indexes past the list.
  state.guide.drop(start).take(6).forEachIndexed { row, entry ->
    val y = 323 + row * 76
    val hot = start + row == state.guideIndex
    if (hot) Box(design.at(Modifier, 194, y, 1022, 72).background(Color(0xFF3A2C21), RoundedCornerShape((8 * design.scale).dp)))
    // An entry with no number shows a bullet instead. Numbers are padded to two characters so
    // single digits line up.
    design.Label(entry.number?.let { channelLabel(it).padStart(2) } ?: "•", 210, y, 70, 72, 28, if (hot) phos else Cream, fontFamily = FontFamily.SansSerif)
    design.Label(entry.title, 290, y, 560, 72, 22, if (hot) Color.White else Cream, fontFamily = FontFamily.SansSerif)
    design.Label(entry.meta, 850, y, 340, 72, 16, Muted, align = TextAlign.End, fontFamily = FontFamily.SansSerif)
  }
  design.Label("OK  tune      MENU  close      BACK  close", 212, 800, 986, 36, 16, Color(0xFF8A7E70), fontFamily = FontFamily.SansSerif)
}

@Composable
private fun Info(design: Design, state: SetUiState, phos: Color) {
  // A program card for whatever is on, with its on-demand list.
  val info = state.info ?: return
  Plate(design)
  design.Label(channelLabel(info.number), 212, 251, 140, 100, 80, phos)
  design.Label(info.name, 360, 271, 820, 50, 28, Cream, fontFamily = FontFamily.SansSerif)
  design.Label(info.meta, 362, 323, 820, 32, 16, Color(0xFFCBBFAE), fontFamily = FontFamily.SansSerif)
  design.Label(info.description, 214, 373, 984, 90, 18, Color(0xFFE8DCC8), fontFamily = FontFamily.SansSerif, maxLines = 3)

  design.Label("ON DEMAND", 214, 491, 400, 44, 34, phos)
  when {
    info.loading -> design.Label("Loading…", 214, 545, 900, 40, 18, Dim, fontFamily = FontFamily.SansSerif)
    info.rows.isEmpty() -> design.Label("Nothing on demand yet.", 214, 545, 900, 40, 18, Dim, fontFamily = FontFamily.SansSerif)
    else -> {
      // With 12 rows and a window of 5, index 7 starts the window at 5. Index 11 is clamped to
      // start at 7, so the window still shows five rows.
      val start = windowStart(info.index, info.rows.size, 5)
      info.rows.drop(start).take(5).forEachIndexed { row, line ->
        val y = 540 + row * 50
        val hot = start + row == info.index
        if (hot) Box(design.at(Modifier, 204, y, 1000, 48).background(Color(0xFF3A2C21), RoundedCornerShape((6 * design.scale).dp)))
        design.Label(line, 220, y, 960, 48, 20, if (hot) Color.White else Color(0xFFE8DCC8), fontFamily = FontFamily.SansSerif)
      }
    }
  }
  // An empty foot falls back to the default close hint.
  design.Label(info.foot.ifEmpty { "BACK  close" }, 214, 800, 986, 36, 16, Color(0xFF8A7E70), fontFamily = FontFamily.SansSerif)
}

@Composable
private fun Link(design: Design, state: SetUiState, phos: Color) {
  Plate(design)
  design.Label("LINK YOUR ACCOUNT", 184, 291, 1042, 50, 44, phos, align = TextAlign.Center)
  design.Label("On your phone or computer, go to", 184, 371, 1042, 36, 20, Color(0xFFCBBFAE), align = TextAlign.Center, fontFamily = FontFamily.SansSerif)
  design.Label(state.linkUrl, 184, 417, 1042, 48, 28, Cream, align = TextAlign.Center, fontFamily = FontFamily.SansSerif)
  design.Label("and enter this code:", 184, 487, 1042, 36, 20, Color(0xFFCBBFAE), align = TextAlign.Center, fontFamily = FontFamily.SansSerif)
  design.Label(state.linkCode, 184, 530, 1042, 120, 88, phos, align = TextAlign.Center)
  design.Label(state.linkMsg, 184, 680, 1042, 40, 18, Muted, align = TextAlign.Center, fontFamily = FontFamily.SansSerif)
  design.Label("BACK  cancel", 184, 790, 1042, 32, 16, Dim, align = TextAlign.Center, fontFamily = FontFamily.SansSerif)
}

@Composable
private fun Setup(design: Design, state: SetUiState, phos: Color) {
  // The setup chooser: pick a style, then a channel to open on.
  Plate(design)
  design.Label("DIALSET.EXAMPLE NETWORKS", 212, 263, 986, 28, 14, Muted, fontFamily = FontFamily.SansSerif)
  design.Label(
    if (state.setupStep == "channel") "OPEN ON" else "CHOOSE A STYLE",
    212, 289, 986, 52, 40, phos,
  )
  // Both steps produce title-to-blurb pairs, so one loop draws either list.
  val rows = if (state.setupStep == "channel") {
    state.channels.map { (channelLabel(it.number) + "   " + it.name) to it.genre }
  } else {
    styleCatalog().map { it.title to it.tagline }
  }
  val start = windowStart(state.setupIndex, rows.size, 5)
  rows.drop(start).take(5).forEachIndexed { row, (title, blurb) ->
    val y = 355 + row * 76
    val hot = start + row == state.setupIndex
    if (hot) Box(design.at(Modifier, 194, y, 1022, 72).background(Color(0xFF3A2C21), RoundedCornerShape((8 * design.scale).dp)))
    design.Label(title, 220, y, 640, 72, 24, if (hot) Color.White else Cream, fontFamily = FontFamily.SansSerif)
    design.Label(blurb, 860, y, 330, 72, 16, Muted, align = TextAlign.End, fontFamily = FontFamily.SansSerif)
  }
  design.Label(
    if (state.setupStep == "channel") "OK  open on this channel      BACK  styles"
    else "OK  choose this style      UP / DOWN  move",
    212, 800, 986, 36, 16, Color(0xFF8A7E70), fontFamily = FontFamily.SansSerif,
  )
}

@Composable
private fun Plate(design: Design) {
  // Every overlay draws this plate first, so its labels paint on top of it.
  Box(
    design.at(Modifier, 184, 251, 1042, 598)
      .background(Color(0xF20D0A08), RoundedCornerShape((16 * design.scale).dp)),
  )
}

@Composable
private fun BoxScope.Bars(phos: Color) {
  // The demo bars, drawn within the screen rect, over the video.
  repeat(16) { i ->
    val h = 80 + (i * 37) % 220
    Box(
      Modifier
        .align(Alignment.Center)
        .offset(x = ((i - 8) * 28).dp, y = ((220 - h) / 4).dp)
        .size(width = 10.dp, height = h.dp)
        .background(phos),
    )
  }
}

/**
 * The full-frame static: four art frames cycled every 70 ms, with a flat fill
 * when the art is missing.
 */
@Composable
private fun StaticFill(staticMessage: String, phosphor: String, modifier: Modifier, art: Map<String, ImageBitmap>? = null) {
  var frame by remember { mutableIntStateOf(0) }
  // Keyed on Unit, the loop starts once when the static appears and is cancelled when StaticFill
  // leaves the composition.
  LaunchedEffect(Unit) {
    while (true) {
      delay(70)
      // The frame wraps to stay within static_0..static_3.
      frame = (frame + 1) % 4
    }
  }
  Box(modifier, contentAlignment = Alignment.TopStart) {
    // The full-screen branch passes no art, so it always gets the flat fill.
    val cel = art?.get("static_$frame.png")
    if (cel != null) {
      Image(cel, null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
    } else {
      Box(Modifier.fillMaxSize().background(Color(0xFF111111)))
    }
    // The message, in cream, centred over the static.
    if (staticMessage.isNotEmpty()) {
      Text(
        staticMessage,
        color = Cream,
        fontFamily = Vt,
        fontSize = 42.sp,
        modifier = Modifier.align(Alignment.Center),
      )
    }
  }
}

// --- The painted surfaces. ---

/** Decoded once; files that are missing or fail to decode are skipped. */
@Composable
private fun rememberArt(): Map<String, ImageBitmap> {
  val context = LocalContext.current
  // remember has no keys, so decoding runs once per stay in this composition. rememberArt is only
  // called when not in full mode. Entering full mode therefore drops the map, and coming back
  // decodes every file again.
  return remember {
    listOf(
      "cabinet.png", "glass.png", "knob.png", "knob_small.png",
      "static_0.png", "static_1.png", "static_2.png", "static_3.png",
      "btn_chup.png", "btn_chup_lit.png", "btn_chdn.png", "btn_chdn_lit.png",
      "btn_guide.png", "btn_guide_lit.png", "btn_info.png", "btn_info_lit.png",
      "btn_power.png", "btn_power_lit.png", "btn_full.png", "btn_full_lit.png",
    ).mapNotNull { name ->
      runCatching {
        // The stream is closed by use even when decoding throws.
        context.assets.open("images/$name").use {
          // If decodeStream returns null, asImageBitmap throws. runCatching turns that into a
          // skipped entry.
          BitmapFactory.decodeStream(it).asImageBitmap()
        }
      }.getOrNull()?.let { name to it }
    }.toMap()
  }
}

// --- Maths the composables need ---

/** Position on the U-to-13 dial; anything off the VHF numbers parks on U. */
private fun dialIndex(number: Int?): Int =
  when {
    // Null, like any number off 2..13, maps to index 0, the U position.
    number == null -> 0
    // Channel 2 maps to index 1 and channel 13 to index 12. Channel 5 maps to index 4, which turns
    // the knob clockwise to about 110.8°, onto its numeral.
    number in 2..13 -> number - 1
    else -> 0
  }

/** Start of a list window that keeps the highlight two rows below its top where it can. */
private fun windowStart(index: Int, size: Int, window: Int): Int =
  if (size <= window) 0 else (index - 2).coerceIn(0, size - window)

/** "#7FF0B8" or "7FF0B8" → Color; an unparseable value falls back to a green phosphor. */
private fun String.parseColor(): Color {
  val hex = removePrefix("#")
  // A value that is not hex, including an empty string, gives the default green.
  val value = hex.toLongOrNull(16) ?: return Color(0xFF39FF88)
  // Six hex digits get full opacity. Eight digits are read as ARGB with their own alpha. For
  // example, "7FF0B8" becomes 0xFF7FF0B8.
  val argb = if (hex.length == 6) value or 0xFF000000L else value
  return Color(argb.toInt())
}
