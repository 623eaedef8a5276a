/*
 * Draws a kind's bitmap artwork by mapping each GuyKind to a drawable resource and passing it to
 * Compose's Image. By default the kind's display name is the accessibility label.
 */
package app.garsavik.ui.components

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource

import app.garsavik.R
import app.garsavik.engine.GuyKind

/**
 * This is an exhaustive mapping, so a new kind needs a drawable before the code compiles.
 */
private fun GuyKind.drawableRes(): Int = when (this) {
    GuyKind.BLOOP -> R.drawable.guy_bloop
    GuyKind.NOMNOM -> R.drawable.guy_nomnom
    GuyKind.BUFFER -> R.drawable.guy_buffer
    GuyKind.TOASTY -> R.drawable.guy_toasty
    GuyKind.GHOSTED -> R.drawable.guy_ghosted
    GuyKind.BROKE -> R.drawable.guy_broke
    GuyKind.PAYDAY -> R.drawable.guy_payday
    GuyKind.SLEEPY -> R.drawable.guy_sleepy
    GuyKind.GONE -> R.drawable.guy_gone
    GuyKind.STARRY_BLOOP -> R.drawable.guy_starrybloop
}

/**
 * 客体立绘位图渲染器。
 */
@Composable
fun GuyImage(
    kind: GuyKind,
    modifier: Modifier = Modifier,
    contentDescription: String? = kind.displayName(),
    colorFilter: ColorFilter? = null,
) {
    // A null contentDescription marks the image as decorative. A colorFilter tints the whole
    // bitmap.
    Image(
        painter = painterResource(kind.drawableRes()),
        contentDescription = contentDescription,
        modifier = modifier,
        colorFilter = colorFilter,
    )
}
