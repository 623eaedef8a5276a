/*
 * Builds a fixed set of vector icons once, as properties of a singleton object, each on a 24 by 24
 * viewport with a 24dp default size. Most icons go through strokeIcon, which parses an SVG-style
 * path string and strokes it in black at width 1.5 with round caps and joins. Info, Check and Dots
 * call ImageVector.Builder directly because they need a different stroke width, an extra filled
 * path, or a fill instead of a stroke. Every path string is parsed when the object is first used,
 * not on each draw.
 */
package app.garsavik.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * Hand-vectored stroke icons
 */
object AppIcons {
    /**
     * Path coordinates are in viewport units, and because the viewport and default size are both
     * 24, one unit maps to one dp. The stroke width is also in viewport units, so it scales with
     * the icon: drawn at 48dp, the 1.5 stroke renders 3dp wide.
     */
    private fun strokeIcon(name: String, pathData: String): ImageVector {
        // The name only labels the ImageVector and has no effect on what is drawn.
        return ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).addPath(
            pathData = PathParser().parsePathString(pathData).toNodes(),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.5f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        ).build()
    }

    // Bottom navigation
    val NavToday: ImageVector = strokeIcon(
        "Today",
        "M3.5 10.3 12 3.5l8.5 6.8V20a1 1 0 0 1-1 1h-4.8v-5.6H9.3V21H4.5a1 1 0 0 1-1-1z"
    )
    val NavActivity: ImageVector = strokeIcon(
        "Activity",
        "M3 12h4l2.5-6.5 4 13L16 12h5"
    )
    /**
     * Several path strings hold more than one subpath, each started by M; all subpaths in one
     * string become one path and share its stroke width, caps and joins.
     */
    val NavFuture: ImageVector = strokeIcon(
        "Future",
        "M6 5h12a2.5 2.5 0 0 1 2.5 2.5v11A2.5 2.5 0 0 1 18 21H6a2.5 2.5 0 0 1-2.5-2.5v-11A2.5 2.5 0 0 1 6 5zM8 3v4M16 3v4M3.5 10.5h17"
    )

    // UI chrome
    val ChevronRight: ImageVector = strokeIcon("ChevronRight", "m9 5 7 7-7 7")
    val Plus: ImageVector = strokeIcon("Plus", "M12 5v14M5 12h14")
    /**
     * The Builder arguments are positional, in the order name, default width, default height,
     * viewport width, viewport height, and match strokeIcon's sizes. The first path is stroked at
     * 1.6, slightly heavier than the shared 1.5. The second path has a fill and no stroke, so it
     * paints solid with no outline. Paths draw in the order they are added, so the filled one sits
     * on top.
     */
    val Info: ImageVector = ImageVector.Builder(
        "Info", 24.dp, 24.dp, 24f, 24f
    ).addPath(
        pathData = PathParser().parsePathString(
            "M12 3.4A8.6 8.6 0 1 0 12 20.6A8.6 8.6 0 1 0 12 3.4zM12 11v5.2"
        ).toNodes(),
        stroke = SolidColor(Color.Black), strokeLineWidth = 1.6f,
        strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round
    ).addPath(
        pathData = PathParser().parsePathString(
            "M12 6.9A1 1 0 1 0 12 8.9A1 1 0 1 0 12 6.9z"
        ).toNodes(),
        fill = SolidColor(Color.Black)
    ).build()

    val Plane: ImageVector = strokeIcon(
        "Plane",
        "M10.5 13.5 3.8 11.6a1.6 1.6 0 0 1 .3-3.1l15.4-2.6a1.6 1.6 0 0 1 1.2 2.8l-8 8.3a1.6 1.6 0 0 1-2.9-.7zM10.5 13.5l3.5 3.4M10.5 13.5 14 10"
    )
    val Gift: ImageVector = strokeIcon(
        "Gift",
        "M6 9.5h12a2 2 0 0 1 2 2V18a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2v-6.5a2 2 0 0 1 2-2zM12 9.5V20M4 14h16M12 9.5C10.5 6 6.5 5.5 6.5 8S9.5 9.5 12 9.5zM12 9.5C13.5 6 17.5 5.5 17.5 8S14.5 9.5 12 9.5z"
    )
    val Planet: ImageVector = strokeIcon(
        "Planet",
        "M12 6.8A5.2 5.2 0 1 0 12 17.2A5.2 5.2 0 1 0 12 6.8zM21.04 9.06A9.5 3.4 -18 1 1 2.96 14.94A9.5 3.4 -18 1 1 21.04 9.06z"
    )

    /**
     * This is built directly only to set a 2.4 stroke width; every other setting matches
     * strokeIcon.
     */
    val Check: ImageVector = ImageVector.Builder(
        "Check", 24.dp, 24.dp, 24f, 24f
    ).addPath(
        pathData = PathParser().parsePathString("m4.5 12.5 5 5 10-11").toNodes(),
        stroke = SolidColor(Color.Black), strokeLineWidth = 2.4f,
        strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round
    ).build()
    val Close: ImageVector = strokeIcon("Close", "M6 6l12 12M18 6 6 18")

    // Line outline glyphs, same 24dp grammar
    val Cup: ImageVector = strokeIcon(
        "Cup", "M17 8h1a4 4 0 1 1 0 8h-1M3 8h14v8a4 4 0 0 1-4 4H7a4 4 0 0 1-4-4Z"
    )
    val Basket: ImageVector = strokeIcon(
        "Basket", "m5.5 9 4-6M18.5 9l-4-6M3 9h18l-1.7 9.3a2 2 0 0 1-2 1.7H6.7a2 2 0 0 1-2-1.7Z"
    )
    val Fuel: ImageVector = strokeIcon(
        "Fuel", "M14 21V5a2 2 0 0 0-2-2H6a2 2 0 0 0-2 2v16M2 21h13M14 12h2.5a2 2 0 0 1 2 2v2.5a2 2 0 0 0 4 0V9.8a2 2 0 0 0-.6-1.4L19 5.5M7 6.5h4"
    )
    val Bag: ImageVector = strokeIcon(
        "Bag", "M6 8h12l1 13H5ZM9 10V6a3 3 0 0 1 6 0v4"
    )
    val Receipt: ImageVector = strokeIcon(
        "Receipt", "M6 3h12v18l-2-1.4-2 1.4-2-1.4-2 1.4-2-1.4L6 21ZM9.5 8h5M9.5 12h5"
    )
    val Repeat: ImageVector = strokeIcon(
        "Repeat", "m17 2 4 4-4 4M3 11V9a4 4 0 0 1 4-4h14M7 22l-4-4 4-4M21 13v2a4 4 0 0 1-4 4H3"
    )
    val Ticket: ImageVector = strokeIcon(
        "Ticket", "M3 8V6a2 2 0 0 1 2-2h14a2 2 0 0 1 2 2v2a3 3 0 0 0 0 6v2a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2v-2a3 3 0 0 0 0-6ZM13 5v2M13 11v2M13 17v2"
    )
    val Heart: ImageVector = strokeIcon(
        "Heart", "M12 20.5s-7.5-4.6-9.3-9A5.4 5.4 0 0 1 12 6.2a5.4 5.4 0 0 1 9.3 5.3c-1.8 4.4-9.3 9-9.3 9Z"
    )
    val Swap: ImageVector = strokeIcon(
        "Swap", "M17 3.5 21 7.5l-4 4M21 7.5H7M7 20.5 3 16.5l4-4M3 16.5h14"
    )
    val Tag: ImageVector = strokeIcon(
        "Tag", "M12.586 2.586A2 2 0 0 0 11.172 2H4a2 2 0 0 0-2 2v7.172a2 2 0 0 0 .586 1.414l8.704 8.704a2.426 2.426 0 0 0 3.42 0l6.58-6.58a2.426 2.426 0 0 0 0-3.42z"
    )
    val Clock: ImageVector = strokeIcon(
        "Clock", "M12 20.5a8.5 8.5 0 1 0 0-17 8.5 8.5 0 0 0 0 17zM12 8.5v3.5l2.5 2"
    )
    /**
     * This icon has a fill and no stroke, so the width, caps and joins used elsewhere do not
     * apply. Its three subpaths are filled together as one path.
     */
    val Dots: ImageVector = ImageVector.Builder(
        "Dots", 24.dp, 24.dp, 24f, 24f
    ).addPath(
        pathData = PathParser().parsePathString(
            "M5 11A1 1 0 1 0 5 13 1 1 0 1 0 5 11zM12 11A1 1 0 1 0 12 13 1 1 0 1 0 12 11zM19 11A1 1 0 1 0 19 13 1 1 0 1 0 19 11z"
        ).toNodes(),
        fill = SolidColor(Color.Black)
    ).build()

    val Banknote: ImageVector = strokeIcon(
        "Banknote",
        "M4.5 6.5h15a2 2 0 0 1 2 2v7a2 2 0 0 1-2 2h-15a2 2 0 0 1-2-2v-7a2 2 0 0 1 2-2zM12 9.4A2.6 2.6 0 1 0 12 14.6A2.6 2.6 0 1 0 12 9.4zM6 9.8h.01M18 14.2h.01"
    )
    val Pencil: ImageVector = strokeIcon(
        "Pencil",
        "M4 20l1-4L16.5 4.5a2.1 2.1 0 0 1 3 3L8 19zM13.5 7.5l3 3"
    )
    val Smartphone: ImageVector = strokeIcon(
        "Smartphone",
        "M9.5 2.5h5a2.5 2.5 0 0 1 2.5 2.5v14a2.5 2.5 0 0 1-2.5 2.5h-5a2.5 2.5 0 0 1-2.5-2.5V5a2.5 2.5 0 0 1 2.5-2.5zM11 18.5h2"
    )
    val Music: ImageVector = strokeIcon(
        "Music",
        "M9 18V5.5L21 3.5v12.5M6.5 15.5A2.5 2.5 0 1 0 6.5 20.5A2.5 2.5 0 1 0 6.5 15.5zM18.5 13.5A2.5 2.5 0 1 0 18.5 18.5A2.5 2.5 0 1 0 18.5 13.5z"
    )
    val Key: ImageVector = strokeIcon(
        "Key",
        "M8 10.8A4.2 4.2 0 1 0 8 19.2A4.2 4.2 0 1 0 8 10.8zM10.9 12.1l8.6-8.6M16.6 5.6l2.6 2.6"
    )

    /**
     * The shared helper gives this icon the same 1.5 stroke and round ends as the other outline
     * glyphs, so it matches them at any size.
     */
    val Wallet: ImageVector = strokeIcon(
        "Wallet",
        "M21 12V7H5a2 2 0 0 1 0-4h14v4M3 5v14a2 2 0 0 0 2 2h16v-5M18 12a2 2 0 0 0 0 4h4v-4Z"
    )
}
