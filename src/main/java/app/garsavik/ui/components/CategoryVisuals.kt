/*
 * Maps a category name to how it is drawn (fill colour, icon, icon tint and optional border) and
 * renders that as a rounded chip. A plain letter chip with the same outline is also provided.
 * categoryVisual is the usual way to get the CategoryVisual that CategoryChip draws, while
 * transferVisual and reviewVisual are fixed visuals for items that are not categories.
 */
package app.garsavik.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.garsavik.ui.theme.AppIcons
import app.garsavik.ui.theme.ground
import app.garsavik.ui.theme.green100
import app.garsavik.ui.theme.green900
import app.garsavik.ui.theme.hairline
import app.garsavik.ui.theme.ink
import app.garsavik.ui.theme.foodInk
import app.garsavik.ui.theme.leaf
import app.garsavik.ui.theme.lemonInk
import app.garsavik.ui.theme.lilacCard
import app.garsavik.ui.theme.lilacDeep
import app.garsavik.ui.theme.muted
import app.garsavik.ui.theme.pastelBlush
import app.garsavik.ui.theme.pastelLemon
import app.garsavik.ui.theme.pastelPeach
import app.garsavik.ui.theme.pastelSky
import app.garsavik.ui.theme.pastelTeal
import app.garsavik.ui.theme.roseInk
import app.garsavik.ui.theme.skyInk
import app.garsavik.ui.theme.stone
import app.garsavik.ui.theme.stoneInk

// A custom (user-created) category is a free-text string: pick a stable pastel per name.
private val customPastels = listOf(pastelPeach, pastelSky, lilacCard, pastelBlush, pastelLemon, pastelTeal)

/** How a category is drawn: chip fill, icon, icon tint, and a hairline border when [bordered]. */
data class CategoryVisual(val color: Color, val icon: ImageVector, val fg: Color = ink, val bordered: Boolean = false)

/**
 * Matching is exact and case-sensitive, so any other string, including "food_drinks", falls
 * through to else. There the string hash picks one of the six custom pastels, with the default ink
 * tint and no border. Kotlin's % keeps the sign of the hash, so abs brings the index into 0..5.
 * For example, a hash of -7 gives -7 % 6 = -1, then 1, which is pastelSky. Equal names always hash
 * alike, so a custom category keeps its colour.
 */
fun categoryVisual(category: String): CategoryVisual = when (category) {
    "FOOD_DRINKS" -> CategoryVisual(pastelPeach, AppIcons.Cup, foodInk)
    "TRANSPORT" -> CategoryVisual(pastelSky, AppIcons.Fuel, skyInk)
    "SHOPPING" -> CategoryVisual(lilacCard, AppIcons.Bag, lilacDeep)
    "GROCERIES" -> CategoryVisual(green100, AppIcons.Basket, green900)
    "ENTERTAINMENT" -> CategoryVisual(pastelBlush, AppIcons.Ticket, roseInk)
    "BILLS_UTILITIES" -> CategoryVisual(pastelLemon, AppIcons.Receipt, lemonInk)
    "HEALTH" -> CategoryVisual(green100, AppIcons.Heart, leaf)
    "SUBSCRIPTIONS" -> CategoryVisual(pastelTeal, AppIcons.Repeat, leaf)
    "OTHERS" -> CategoryVisual(ground, AppIcons.Dots, muted, bordered = true)
    else -> CategoryVisual(customPastels[kotlin.math.abs(category.hashCode() % customPastels.size)], AppIcons.Tag)
}

/**
 * Transfer and review visuals share the stone fill and stoneInk tint and differ only in icon.
 */
val transferVisual = CategoryVisual(stone, AppIcons.Swap, stoneInk)
val reviewVisual = CategoryVisual(stone, AppIcons.Clock, stoneInk)

/** Rounded chip carrying a category icon on its pastel fill. */
@Composable
fun CategoryChip(visual: CategoryVisual, size: Dp, iconSize: Dp, modifier: Modifier = Modifier) {
    // The corner radius scales with the chip: a 40.dp chip gets a 15.dp radius. Among
    // categoryVisual results, only OTHERS sets bordered.
    Surface(
        modifier = modifier.size(size),
        shape = RoundedCornerShape(size * 0.375f),
        color = visual.color,
        border = if (visual.bordered) BorderStroke(1.dp, hairline) else null,
    ) {
        Box(contentAlignment = Alignment.Center) {
            // A null contentDescription marks the icon as decorative. Nothing ties iconSize to
            // size.
            Icon(visual.icon, null, modifier = Modifier.size(iconSize), tint = visual.fg)
        }
    }
}

/** White chip with a single bold letter. */
@Composable
fun LetterChip(letter: String, size: Dp, modifier: Modifier = Modifier) {
    // Uses the same 0.375 ratio as CategoryChip, so at equal size both chips share an outline, but
    // this one is always bordered.
    Surface(
        modifier = modifier.size(size),
        shape = RoundedCornerShape(size * 0.375f),
        color = Color.White,
        border = BorderStroke(1.dp, hairline),
    ) {
        Box(contentAlignment = Alignment.Center) {
            // The letter is shown exactly as passed, with no trimming or case change.
            Text(letter, color = ink, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold))
        }
    }
}
