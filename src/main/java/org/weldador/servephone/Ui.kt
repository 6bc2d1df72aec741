/*
 * Supplies the shared look of a Jetpack Compose phone interface. One colour palette feeds a dark
 * Material 3 theme whose text styles all use a variable font, and the same colours are applied
 * directly to the background layer, panels, avatars and tab bar. Icons are not image assets: they
 * are lines and paths drawn on a Canvas, chosen by an enum and scaled from a unit square to the
 * canvas width. The tab bar pairs four of those glyphs with labels and reports the tapped index
 * through a callback, while the caller keeps which index is selected.
 */
package org.weldador.servephone

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---------------- palette ----------------

object Palette {
    /**
     * Every colour is a fully opaque ARGB literal; translucent variants are made where they are
     * used with copy(alpha = ...) rather than stored here.
     */
    val cyan = Color(0xFF22D3EE)
    val green = Color(0xFF22C55E)
    val red = Color(0xFFEF4444)
    val deep = Color(0xFF0F1B3D)
    val electric = Color(0xFF2F7BFF)
    val light = Color(0xFF8AB4FF)
    val textSec = Color(0xFF9FB0CF)
    val midnight = Color(0xFF070B1E)
    val navy = Color(0xFF1B2D5E)
}

// ---------------- fonts ----------------

/** Exo 2 variable font: weight axis drives 300–800 variants. */
private fun exo(weight: Int): Font = Font(
    R.font.exo2,
    FontWeight(weight),
    variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
)

/**
 * All six weights come from one font resource; each Font gives a FontWeight for matching and sets
 * the weight axis to the same value, so the variable font renders at that thickness.
 */
val Exo2 = FontFamily(
    exo(300), exo(400), exo(500), exo(600), exo(700), exo(800),
)

@Composable
fun ServeTheme(content: @Composable () -> Unit) {
    // Starts from the library defaults and swaps only the font family, so sizes, line heights and
    // weights stay as they were; styles not listed, such as displayMedium or headlineLarge, keep
    // the default family.
    val base = Typography()
    val typography = Typography(
        displayLarge = base.displayLarge.copy(fontFamily = Exo2),
        headlineMedium = base.headlineMedium.copy(fontFamily = Exo2),
        titleLarge = base.titleLarge.copy(fontFamily = Exo2),
        titleMedium = base.titleMedium.copy(fontFamily = Exo2),
        bodyLarge = base.bodyLarge.copy(fontFamily = Exo2),
        bodyMedium = base.bodyMedium.copy(fontFamily = Exo2),
        bodySmall = base.bodySmall.copy(fontFamily = Exo2),
        labelLarge = base.labelLarge.copy(fontFamily = Exo2),
        labelMedium = base.labelMedium.copy(fontFamily = Exo2),
        labelSmall = base.labelSmall.copy(fontFamily = Exo2),
    )
    // Only five colour roles are overridden; every other role in the dark scheme keeps its library
    // default.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Palette.electric,
            secondary = Palette.cyan,
            background = Palette.midnight,
            surface = Palette.deep,
            onSurface = Color.White,
        ),
        typography = typography,
        content = content,
    )
}

// ---------------- scaffolding pieces ----------------

/** Space background image with a midnight overlay on top. */
@Composable
fun SpaceBg(overlayAlpha: Float = .25f) {
    // Three layers stack in order: a midnight fill, the image scaled by Crop to cover the whole
    // box, then a midnight veil. At the default alpha of .25, each pixel ends up 75% image and 25%
    // midnight.
    Box(Modifier.fillMaxSize().background(Palette.midnight)) {
        Image(
            painter = painterResource(R.drawable.space_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        Box(Modifier.fillMaxSize().background(Palette.midnight.copy(alpha = overlayAlpha)))
    }
}

@Composable
fun Brand(second: String) {
    // The row centres each child vertically, so the 14dp bottom padding on the small trademark
    // sign raises it by about half that amount, level with the top of the 26sp letters.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Serve", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(second, color = Palette.cyan, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text("\u2122", color = Palette.textSec, fontSize = 10.sp, modifier = Modifier.padding(bottom = 14.dp))
    }
}

/** Glassy, glowing panel. */
@Composable
fun Plate(
    modifier: Modifier = Modifier,
    radius: Dp = 16.dp,
    accent: Boolean = false,
    onClick: (() -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val shape = RoundedCornerShape(radius)
    // The accent variant uses a brighter blue gradient and a deeper shadow (14dp against 6dp);
    // both variants share the same fading border.
    val bg = if (accent)
        Brush.verticalGradient(listOf(Palette.electric, Color(0xFF1C5FD8)))
    else
        Brush.verticalGradient(listOf(Palette.navy, Palette.deep))
    val border = Brush.verticalGradient(
        listOf(Palette.light.copy(alpha = .9f), Palette.electric.copy(alpha = .35f))
    )
    // Order matters. The caller's modifier comes first, so its size and padding wrap the shadow.
    // The shadow comes before the clip so it can spread outside the shape, while the clip bounds
    // the gradient and the press ripple. A click handler is attached only when one is given, so a
    // plain panel gets no ripple or click semantics.
    Box(
        modifier
            .shadow(if (accent) 14.dp else 6.dp, shape, ambientColor = Palette.electric, spotColor = Palette.electric)
            .clip(shape)
            .background(bg)
            .border(1.dp, border, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/** Circular photo avatar with initials fallback, optionally with a gradient ring. */
@Composable
fun Avatar(bitmap: ImageBitmap?, name: String, size: Dp, ringed: Boolean = false) {
    // The ring is applied after the circular clip, so the 3dp border is drawn inside the avatar's
    // size rather than around it; the photo is then inset 4dp to sit inside the ring.
    val ring = if (ringed) Modifier.border(
        3.dp,
        Brush.sweepGradient(listOf(Palette.cyan, Palette.electric, Palette.cyan)),
        CircleShape,
    ) else Modifier
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .then(ring)
            .background(Brush.linearGradient(listOf(Palette.electric, Palette.navy))),
        contentAlignment = Alignment.Center,
    ) {
        // Without a bitmap, the initials are sized from the diameter: a 52dp avatar gives 20sp
        // text (52 / 2.6), which keeps the label in proportion at any size.
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = name,
                modifier = Modifier.fillMaxSize().padding(if (ringed) 4.dp else 0.dp).clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            Text(
                initials(name),
                color = Color.White,
                fontSize = (size.value / 2.6f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Splits on single spaces only, so tabs stay inside a word, and the blank filter drops the empty
 * pieces left by repeated spaces. Words starting with a digit or symbol are skipped, and at most
 * two words count. For example, "blue sky team" gives "BS", while "+1 555 0100" has no qualifying
 * word and falls back to "#".
 */
fun initials(name: String): String =
    name.split(" ").filter { it.isNotBlank() && it[0].isLetter() }.take(2)
        .joinToString("") { it[0].toString().uppercase() }.ifBlank { "#" }

// ---------------- glyphs ----------------

enum class Glyph {
    /**
     * Some entries are drawn identically: KEYPAD and DIALPAD share the dot grid, and ADD and PLUS
     * share the cross.
     */
    KEYPAD, DIALPAD, PHONE, CALLS, CONTACTS, VOICEMAIL, MUTE, SPEAKER, ADD, PLUS, HOLD, BLUETOOTH,
    BACKSPACE, SEARCH, MORE, INFO, IN, OUT, MISSED, SIM,
}

@Composable
fun GlyphIcon(g: Glyph, size: Dp, color: Color = Color.White) {
    Canvas(Modifier.size(size)) { drawGlyph(g, color) }
}

/**
 * Coordinates are fractions of the side s, and o, line and rr turn them into pixels, so stroke
 * widths scale with the icon too. For example, a canvas 48px wide has a default stroke of 48 ×
 * 0.08 ≈ 3.8px.
 */
private fun DrawScope.drawGlyph(g: Glyph, color: Color) {
    // Only the width is read, so every coordinate assumes a square canvas. On a taller canvas the
    // glyph stays in the top square, and on a shorter one it is cut off at the bottom. GlyphIcon
    // always passes a square size.
    val s = size.width // treat the canvas as a square unit box scaled to its width
    val sw = s * 0.08f
    val stroke = Stroke(width = sw, cap = StrokeCap.Round)

    fun o(x: Float, y: Float) = Offset(x * s, y * s)
    fun line(x1: Float, y1: Float, x2: Float, y2: Float, w: Float = 0.08f) =
        drawLine(color, o(x1, y1), o(x2, y2), strokeWidth = w * s, cap = StrokeCap.Round)
    fun rr(x: Float, y: Float, w: Float, h: Float, r: Float = .1f) =
        drawRoundRect(color, o(x, y), Size(w * s, h * s), CornerRadius(r * s), style = stroke)

    // classic phone handset
    val handset = Path().apply {
        moveTo(0.26f * s, 0.10f * s)
        lineTo(0.40f * s, 0.30f * s)
        lineTo(0.32f * s, 0.42f * s)
        quadraticBezierTo(0.44f * s, 0.60f * s, 0.60f * s, 0.70f * s)
        lineTo(0.72f * s, 0.60f * s)
        lineTo(0.90f * s, 0.74f * s)
        lineTo(0.82f * s, 0.88f * s)
        quadraticBezierTo(0.36f * s, 0.92f * s, 0.12f * s, 0.22f * s)
        close()
    }

    when (g) {
        Glyph.KEYPAD, Glyph.DIALPAD -> {
            // Dots sit on a .3 pitch at .2, .5 and .8 on each axis, so the grid is centred with
            // equal margins.
            for (c in 0..2) for (r in 0..2)
                drawCircle(color, radius = .075f * s, center = o(.2f + c * .3f, .2f + r * .3f))
        }
        // The one handset path is filled here, and it is drawn as a thinner outline for CALLS and
        // MISSED, where a small mark is added at its upper right.
        Glyph.PHONE -> drawPath(handset, color)
        Glyph.CALLS -> {
            drawPath(handset, color, style = Stroke(width = .07f * s))
            line(.62f, .12f, .62f, .30f, .06f)
            line(.62f, .30f, .76f, .30f, .06f)
        }
        Glyph.CONTACTS -> {
            drawCircle(color, radius = 0.17f * s, center = o(.5f, .33f), style = stroke)
            // Starting at 180° and sweeping 180° draws the upper half of an oval boxed from y .58
            // to 1.18, so only y .58 to .88 is painted and the shoulders stay on the canvas.
            drawArc(color, 180f, 180f, false, topLeft = o(.18f, .58f),
                size = Size(.64f * s, .6f * s), style = stroke)
        }
        Glyph.VOICEMAIL -> {
            drawCircle(color, radius = .17f * s, center = o(.27f, .55f), style = stroke)
            drawCircle(color, radius = .17f * s, center = o(.73f, .55f), style = stroke)
            line(.27f, .72f, .73f, .72f)
        }
        Glyph.MUTE -> {
            // microphone: capsule, cradle arc and stand
            rr(.36f, .08f, .28f, .5f, .14f)
            // Angles run clockwise from three o'clock, so 0° to 180° is the lower half of an oval
            // spanning y .30 to .72; it ends at .72, exactly where the stand line starts.
            drawArc(color, 0f, 180f, false, topLeft = o(.22f, .30f),
                size = Size(.56f * s, .42f * s), style = stroke)
            line(.5f, .72f, .5f, .9f)
        }
        Glyph.SPEAKER -> {
            val sp = Path().apply {
                moveTo(.12f * s, .38f * s); lineTo(.30f * s, .38f * s)
                lineTo(.52f * s, .18f * s); lineTo(.52f * s, .82f * s)
                lineTo(.30f * s, .62f * s); lineTo(.12f * s, .62f * s); close()
            }
            drawPath(sp, color, style = stroke)
            // The -45° to 45° sweep keeps only the right-facing part of each oval; the two boxes
            // reach x .72 and x .90, giving nested sound waves beside the cone.
            drawArc(color, -45f, 90f, false, topLeft = o(.42f, .30f),
                size = Size(.30f * s, .40f * s), style = stroke)
            drawArc(color, -45f, 90f, false, topLeft = o(.40f, .16f),
                size = Size(.50f * s, .68f * s), style = stroke)
        }
        Glyph.ADD, Glyph.PLUS -> { line(.5f, .18f, .5f, .82f); line(.18f, .5f, .82f, .5f) }
        Glyph.HOLD -> {
            // two pause bars
            line(.36f, .20f, .36f, .80f, .12f)
            line(.64f, .20f, .64f, .80f, .12f)
        }
        Glyph.BLUETOOTH -> {
            // The path is left open, and a stroke never joins an open path's ends, so the zigzag
            // keeps its two free tails at the left.
            val bt = Path().apply {
                moveTo(.30f * s, .30f * s); lineTo(.70f * s, .68f * s)
                lineTo(.50f * s, .88f * s); lineTo(.50f * s, .12f * s)
                lineTo(.70f * s, .32f * s); lineTo(.30f * s, .70f * s)
            }
            drawPath(bt, color, style = stroke)
        }
        Glyph.BACKSPACE -> {
            // The fifth point, at x .08, forms the pointed left tip; the X sits in the rectangular
            // body to its right.
            val bs = Path().apply {
                moveTo(.32f * s, .22f * s); lineTo(.90f * s, .22f * s)
                lineTo(.90f * s, .78f * s); lineTo(.32f * s, .78f * s)
                lineTo(.08f * s, .50f * s); close()
            }
            drawPath(bs, color, style = stroke)
            line(.48f, .38f, .72f, .62f, .07f)
            line(.72f, .38f, .48f, .62f, .07f)
        }
        Glyph.SEARCH -> {
            drawCircle(color, radius = .27f * s, center = o(.42f, .42f), style = stroke)
            line(.62f, .62f, .88f, .88f, .10f)
        }
        // The dot radius reuses sw, so each dot is .08 of the side, and the three dots are spaced
        // .30 apart down the centre line.
        Glyph.MORE -> for (i in 0..2) drawCircle(color, radius = sw, center = o(.5f, .20f + i * .30f))
        Glyph.INFO -> {
            // The ring uses a thinner .07 stroke; the dot at y .30 and the bar from .45 to .74
            // form the letter inside it.
            drawCircle(color, radius = .40f * s, center = o(.5f, .5f), style = Stroke(width = .07f * s))
            drawCircle(color, radius = .05f * s, center = o(.5f, .30f))
            line(.5f, .45f, .5f, .74f)
        }
        // IN is a diagonal ending at the lower left (.25, .75), with its two head strokes running
        // along the axes from that point. OUT mirrors it, pointing to the upper right (.75, .25).
        Glyph.IN -> { line(.8f, .2f, .25f, .75f); line(.25f, .75f, .25f, .4f); line(.25f, .75f, .6f, .75f) }
        Glyph.OUT -> { line(.2f, .8f, .75f, .25f); line(.75f, .25f, .4f, .25f); line(.75f, .25f, .75f, .6f) }
        Glyph.MISSED -> {
            drawPath(handset, color, style = Stroke(width = .07f * s))
            // MISSED draws an X where CALLS draws its corner mark.
            line(.62f, .14f, .88f, .40f, .07f)
            line(.88f, .14f, .62f, .40f, .07f)
        }
        Glyph.SIM -> {
            val c = Path().apply {
                moveTo(.20f * s, .08f * s); lineTo(.62f * s, .08f * s)
                lineTo(.82f * s, .28f * s); lineTo(.82f * s, .92f * s)
                lineTo(.20f * s, .92f * s); close()
            }
            drawPath(c, color, style = stroke)
            // The chip sits inside a card outline whose upper-right corner is cut along the
            // diagonal from (.62, .08) to (.82, .28).
            rr(.34f, .45f, .34f, .32f, r = .05f)
        }
    }
}

// ---------------- tab bar ----------------

@Composable
fun Tabs(selected: Int, onSel: (Int) -> Unit) {
    // List order defines the indices passed to onSel: 0 Dialer, 1 Calls, 2 Contacts, 3 Voicemail.
    // A selected value outside 0..3 highlights no tab.
    val items = listOf(
        Glyph.DIALPAD to "Dialer",
        Glyph.CALLS to "Calls",
        Glyph.CONTACTS to "Contacts",
        Glyph.VOICEMAIL to "Voicemail",
    )
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        items.forEachIndexed { i, (ic, label) ->
            val on = i == selected
            // weight(1f) gives each tab an equal share of the width. The outer 4dp padding lies
            // outside the clip and the click area, leaving gaps between pills. The vertical
            // padding comes after clickable, so the whole pill, including its padding, responds to
            // taps.
            Column(
                Modifier.weight(1f)
                    .padding(horizontal = 4.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(
                        if (on) Brush.verticalGradient(listOf(Palette.electric, Color(0xFF1C5FD8)))
                        else Brush.verticalGradient(listOf(Color.Transparent, Color.Transparent))
                    )
                    .then(if (on) Modifier.border(1.dp, Palette.light, RoundedCornerShape(14.dp)) else Modifier)
                    .clickable { onSel(i) }
                    .padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The selected tab turns its icon white on the blue pill, and unselected icons use
                // the lighter blue; labels stay white either way.
                GlyphIcon(ic, 20.dp, if (on) Color.White else Palette.light)
                Text(label, modifier = Modifier.padding(top = 3.dp), color = Color.White, fontSize = 11.sp)
            }
        }
    }
}
