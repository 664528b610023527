/*
 * Draws an SVG asset as a Compose vector. NativeSvgImage opens the asset and keeps the parsed
 * vector; parseSvg walks the XML with a pull parser, creating the builder at the svg element and
 * adding one filled path for each path, circle or rect; fillColor turns each fill into a colour,
 * swapping pure black and white for the given colours. Any exception while opening or parsing,
 * including a bad colour or a missing svg element, gives null and an empty Box of the same
 * modifier.
 */
package com.lanlaren.metroapp

import android.util.Xml
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser

/**
 * Draws an SVG from the app's assets natively, as a vector: its path, circle and rect shapes with
 * solid fills. Black fills are drawn in [blackColor], white ones in [whiteColor], "currentColor" in
 * [newBadgeColor]. [assetUri] is a path in the assets, with or without "file:///android_asset/". An
 * asset that is missing or unreadable leaves the space empty.
 */
@Composable
fun NativeSvgImage(
    assetUri: String,
    contentDescription: String?,
    modifier: Modifier,
    blackColor: Color,
    whiteColor: Color,
    newBadgeColor: Color
) {
    val context = LocalContext.current
    // Keyed on the asset and all three colours, so a change of theme colours parses the file again
    // with the new ones.
    val vector = remember(assetUri, blackColor, whiteColor, newBadgeColor) {
        runCatching {
            context.assets.open(assetUri.removePrefix("file:///android_asset/")).use {
                parseSvg(it, blackColor, whiteColor, newBadgeColor)
            }
        }.getOrNull()
    }
    if (vector != null) Image(rememberVectorPainter(vector), contentDescription, modifier)
    else Box(modifier)
}

private fun parseSvg(input: InputStream, black: Color, white: Color, current: Color): ImageVector {
    val parser = Xml.newPullParser().apply { setInput(input, null) }
    var builder: ImageVector.Builder? = null
    while (parser.next() != XmlPullParser.END_DOCUMENT) {
        if (parser.eventType != XmlPullParser.START_TAG) continue
        // A missing or unreadable attribute counts as 0, and a "px" suffix is dropped first:
        // "24px" gives 24f.
        fun num(name: String) = parser.getAttributeValue(null, name)?.trim()?.removeSuffix("px")?.toFloatOrNull() ?: 0f
        when (parser.name) {
            "svg" -> {
                val box = parser.getAttributeValue(null, "viewBox")?.trim()
                    ?.split(Regex("[\\s,]+"))?.mapNotNull { it.toFloatOrNull() }
                // The size comes from the viewBox's third and fourth numbers ("0 0 24 24" gives 24
                // by 24), else from the width and height attributes.
                val w = box?.getOrNull(2) ?: num("width")
                val h = box?.getOrNull(3) ?: num("height")
                builder = ImageVector.Builder(defaultWidth = w.dp, defaultHeight = h.dp, viewportWidth = w, viewportHeight = h)
            }
            "path", "circle", "rect" -> {
                // A fill of "none" skips the shape; continue moves on to the next parser event.
                val fill = fillColor(parser.getAttributeValue(null, "fill"), black, white, current) ?: continue
                val nodes = when (parser.name) {
                    "path" -> PathParser().parsePathString(parser.getAttributeValue(null, "d") ?: continue).toNodes()
                    "circle" -> {
                        val cx = num("cx"); val cy = num("cy"); val r = num("r")
                        // A circle is two half-circle arcs from its leftmost point: cx=10, r=4
                        // starts at (6, cy), arcs 8 units right, then back.
                        PathBuilder().moveTo(cx - r, cy).arcToRelative(r, r, 0f, true, true, 2 * r, 0f)
                            .arcToRelative(r, r, 0f, true, true, -2 * r, 0f).close().nodes
                    }
                    else -> PathBuilder().moveTo(num("x"), num("y")).horizontalLineToRelative(num("width"))
                        .verticalLineToRelative(num("height")).horizontalLineToRelative(-num("width")).close().nodes
                }
                // Shapes met before the svg element are dropped, as the builder is still null
                // then.
                builder?.addPath(nodes, fill = SolidColor(fill))
            }
        }
    }
    return checkNotNull(builder) { "no <svg> element" }.build()
}

// SVG's default fill is black; "none" draws nothing.
private fun fillColor(value: String?, black: Color, white: Color, current: Color): Color? {
    val v = value?.trim()?.lowercase()
    if (v.isNullOrEmpty()) return black
    if (v == "none") return null
    if (v == "currentcolor") return current
    // Short hex is widened to the long form parseColor reads: "#fa0" becomes "#ffaa00".
    val hex = if (v.matches(Regex("#[0-9a-f]{3}"))) "#" + v.drop(1).map { "$it$it" }.joinToString("") else v
    val color = Color(android.graphics.Color.parseColor(hex))
    // Only exact opaque black and white are swapped: "#000000" takes blackColor, "#111111" stays
    // as written.
    return when (color) {
        Color.Black -> black
        Color.White -> white
        else -> color
    }
}
