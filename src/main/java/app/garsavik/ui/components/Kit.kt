/*
 * Provides the shared Compose building blocks for the app's screens: cards, labels, buttons, a
 * dialog scaffold, a text field, a switch and a dashed-border modifier. The chunky button and the
 * lip card use the same layering. A full-size solid Box is drawn first in a parent Box. A face
 * Surface padded at the bottom sits on top, so a strip of the under-layer shows beneath it. The
 * custom clickables in AddCircleButton, ChunkyButton, SecondaryButton and MoneySwitch pass
 * indication = null and give feedback by moving, scaling or haptics instead. Beyond remembered
 * interaction sources and animations the components hold no state, so values such as the switch's
 * checked flag come from and return to the caller.
 */
package app.garsavik.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import app.garsavik.ui.tabularStyle
import app.garsavik.ui.theme.AppIcons
import app.garsavik.ui.theme.cardLine
import app.garsavik.ui.theme.cardLip
import app.garsavik.ui.theme.green900
import app.garsavik.ui.theme.green950
import app.garsavik.ui.theme.hairline
import app.garsavik.ui.theme.ink
import app.garsavik.ui.theme.muted
import app.garsavik.ui.theme.nunitoFamily

import java.util.Locale

/**
 * One shape for both the lip layer and the face of ChunkyButton, so their rounded corners line up
 * exactly when the face sits over the lip.
 */
private val ChunkyShape = RoundedCornerShape(16.dp)
/**
 * Height of the under-layer strip left visible below the button face; it is applied as bottom
 * padding on the face, so the button's total height is the face height plus 4dp.
 */
private val ChunkyLip = 4.dp
/**
 * Press depth, read as a plain float via .value and turned back into dp when drawn. At 2dp it is
 * half of ChunkyLip, so a pressed face at rest still leaves 2dp of lip showing.
 */
private val ChunkySink = 2.dp

@Composable
fun SoftCard(
    modifier: Modifier = Modifier,
    color: Color = Color.White,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Non-clickable card; the color check is exact equality, so any color other than pure white,
    // even a near-white, drops the border.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        color = color,
        // Only the white card keeps the hairline edge.
        border = if (color == Color.White) BorderStroke(1.dp, hairline) else null,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        // Content runs in ColumnScope with no padding or spacing added here, so callers supply
        // their own.
        Column(content = content)
    }
}

@Composable
fun SoftCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = Color.White,
    interactionSource: MutableInteractionSource? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Clickable variant: Surface's onClick gives it Material's default press indication, unlike
    // the kit's custom buttons, and a null interactionSource is passed through unchanged.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        color = color,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = if (color == Color.White) BorderStroke(1.dp, hairline) else null,
        interactionSource = interactionSource,
    ) {
        Column(content = content)
    }
}

/**
 * The 22dp horizontal padding is chained after the caller's modifier, so it applies inside
 * whatever size or placement the caller set.
 */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) =
    Eyebrow(text, modifier.padding(horizontal = 22.dp))

/**
 * Group eyebrow: the text upper-cased, in the muted color and labelMedium style.
 */
@Composable
fun Eyebrow(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text.uppercase(Locale.US),
        modifier = modifier,
        color = muted,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * The "+ add" trigger: a transparent circle with a hairline ring around a
 * plus icon.
 */
@Composable
fun AddCircleButton(
    onClick: () -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
    size: Dp = 30.dp,
    iconSize: Dp = 14.dp,
) {
    // Remembered so the same source survives recomposition.
    val source = remember { MutableInteractionSource() }
    // The outer Box is the tap target: minimumInteractiveComponentSize grows it to Material's
    // minimum touch size while the drawn circle stays at size, e.g. a 30dp circle inside a 48dp
    // target.
    Box(
        modifier = modifier
            .minimumInteractiveComponentSize()
            .tapHaptic()
            .clickable(interactionSource = source, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The transparent fill means only the 1.5dp hairline ring and the icon are drawn; the
        // caller's background shows through the circle.
        Surface(
            modifier = Modifier.size(size),
            shape = CircleShape,
            color = Color.Transparent,
            border = BorderStroke(1.5.dp, hairline),
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    AppIcons.Plus,
                    contentDescription,
                    modifier = Modifier.size(iconSize),
                    tint = ink,
                )
            }
        }
    }
}

/**
 * Dialog scaffold: a title, the caller's content, a chunky save button and a
 * cancel text button. When [onDelete] is given, a delete text button is shown
 * before cancel.
 */
@Composable
fun FormDialog(
    title: String,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
    onDelete: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The buttons only forward to the callbacks and nothing here closes the dialog on save or
    // delete, so the caller must clear its own show-state; back presses and taps outside call
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ChunkyButton(text = "保存", onClick = onSave, fullWidth = false)
        },
        dismissButton = {
            Row {
                // With onDelete null the row holds only the cancel button.
                if (onDelete != null) {
                    TextButton(onClick = onDelete) { Text("删除") }
                }
                TextButton(onClick = onDismiss) { Text("取消") }
            }
        },
        title = {
            Text(
                title,
                style = MaterialTheme.typography.titleLarge,
                color = ink,
            )
        },
        text = { Column(content = content) },
        containerColor = Color.White,
    )
}

/** Dialog display title in the kit style: extra-bold Nunito in ink. */
@Composable
fun ChunkyDisplayTitle(text: String) {
    // Starts from the theme's titleLarge and overrides only weight and family, so size and line
    // height still follow the theme.
    Text(
        text,
        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.ExtraBold, fontFamily = nunitoFamily),
        color = ink,
    )
}

/**
 * Chunky button: a flat face resting on a solid [lipColor] layer that shows
 * as a seam below it. On press the face sinks toward the seam with a spring.
 */
@Composable
fun ChunkyButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = green900,
    /** The under-layer shown below the face. */
    lipColor: Color = green950,
    contentColor: Color = Color.White,
    fullWidth: Boolean = true,
    icon: ImageVector? = null,
) {
    // One source shared by the clickable face and the pressed-state collection below, so the sink
    // follows the face's own presses.
    val interactionSource = remember { MutableInteractionSource() }
    val haptic = LocalHapticFeedback.current
    // True from press-down until release or cancel; drives both the sink animation and the haptic.
    val pressed by interactionSource.collectIsPressedAsState()
    // Springs between 0 and 2 (ChunkySink in dp); a damping ratio of 0.5 lets it overshoot past 2
    // before settling, and the high stiffness makes the move nearly immediate.
    val sink by animateFloatAsState(
        targetValue = if (pressed) ChunkySink.value else 0f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 10_000f),
        label = "chunkySink",
    )
    // A press gets the long-press haptic.
    LaunchedEffect(pressed) {
        // LaunchedEffect restarts on every change of pressed, so the haptic fires once at
        // press-down and nothing happens on release.
        if (pressed) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    }
    // fullWidth sets the width of both this Box and the face below; when it is false both wrap the
    // label, as in FormDialog's save button. TopCenter pins the face to the top, so the gap left
    // by its bottom padding falls at the bottom edge.
    Box(
        modifier = modifier.then(if (fullWidth) Modifier.fillMaxWidth() else Modifier),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The solid mass: same face, full height, revealed by the seam.
        Box(
            Modifier
                .matchParentSize()
                .background(lipColor, ChunkyShape),
        )
        // The face is shortened by ChunkyLip and moved down by sink in the graphics layer only, so
        // the button's measured size never changes while it animates; at 2dp of sink the face
        // covers half of the lip strip.
        Surface(
            modifier = Modifier
                .padding(bottom = ChunkyLip)
                .let { base -> if (fullWidth) base.fillMaxWidth() else base }
                .graphicsLayer { translationY = sink.dp.toPx() }
                .clickable(
                    interactionSource = interactionSource,
                    indication = null, // the sink IS the feedback
                    role = Role.Button,
                    onClick = onClick,
                ),
            shape = ChunkyShape,
            color = color,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
        ) {
            // The 48dp minimum applies to the face, so with the 4dp lip the whole button is at
            // least 52dp tall.
            Row(
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .padding(horizontal = 22.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                // The icon gets a null description because the text beside it names the action;
                // without an icon the label is centred alone.
                if (icon != null) {
                    Icon(icon, null, modifier = Modifier.size(15.dp), tint = contentColor)
                    Spacer(Modifier.width(8.dp))
                }
                Text(
                    text,
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.ExtraBold),
                    color = contentColor,
                )
            }
        }
    }
}

/**
 * Card with a lip: a solid under-layer behind a flat surface that is inset by
 * [lip] at the bottom, with an optional hairline border and an optional halo.
 */
@Composable
fun LipCard(
    modifier: Modifier = Modifier,
    /** Flat face color. */
    color: Color = Color.White,
    /** The under-layer color shown as the lip. */
    lipColor: Color = cardLip,
    /** How much of the under-layer shows below the face. */
    lip: Dp = 2.5.dp,
    corner: Dp = 22.dp,
    /** Hairline border color; null for no border. */
    border: Color? = cardLine,
    /** Outer-glow color: stacked translucent layers behind the card. */
    halo: Color? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Shared by halo, lip and face so that every layer has the same corners.
    val shape = RoundedCornerShape(corner)
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Glow: a tight and a wide translucent layer behind the lip.
        if (halo != null) {
            // Drawn first, so it sits behind all later children. offset moves it without changing
            // layout, so this copy, lowered 6dp, sticks out below the card instead of enlarging
            // it.
            Box(
                Modifier
                    .matchParentSize()
                    .offset(y = 6.dp)
                    .graphicsLayer { alpha = 0.30f }
                    .background(halo, shape),
            )
            // Inset 10dp on each side and lowered 11dp, this layer shows alone between 6dp and
            // 11dp below the card as a narrower band at 16% alpha.
            Box(
                Modifier
                    .matchParentSize()
                    .padding(horizontal = 10.dp)
                    .offset(y = 11.dp)
                    .graphicsLayer { alpha = 0.16f }
                    .background(halo, shape),
            )
        }
        // The lip fills the whole Box, including the strip the face leaves uncovered at the
        // bottom; with the default lip that strip is 2.5dp tall.
        Box(Modifier.matchParentSize().background(lipColor, shape))
        // The face sets the Box's size: its height plus the lip padding becomes the height that
        // matchParentSize gives the lip and halo layers. A null border yields no BorderStroke.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = lip),
            shape = shape,
            color = color,
            border = border?.let { BorderStroke(1.dp, it) },
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
        ) {
            Column(content = content)
        }
    }
}

/**
 * Secondary pill: transparent with a hairline border and a green label.
 */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same source is handed to both pressScale and clickable, so both work from this button's
    // presses.
    val interactionSource = remember { MutableInteractionSource() }
    Surface(
        modifier = modifier
            .heightIn(min = 44.dp)
            // Secondary buttons press too: scale then tick.
            .pressScale(interactionSource, rememberAnimationsEnabled())
            .tapHaptic()
            .clickable(interactionSource = interactionSource, indication = null, role = Role.Button, onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = Color.Transparent,
        border = BorderStroke(1.dp, hairline),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        Box(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text,
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                color = green900,
            )
        }
    }
}

/**
 * Outlined single-line form field: 14dp corners, green cursor, focus border
 * and label.
 */
@Composable
fun FormTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    isError: Boolean = false,
) {
    // fillMaxWidth is appended after the caller's modifier, so the field always takes the full
    // available width. tabularStyle is merged over bodyLarge, so its values win wherever both
    // styles set one.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        textStyle = MaterialTheme.typography.bodyLarge.merge(tabularStyle),
        label = { Text(label) },
        isError = isError,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            cursorColor = green900,
            focusedBorderColor = green900,
            unfocusedBorderColor = hairline,
            focusedLabelColor = green900,
            unfocusedLabelColor = muted,
        ),
    )
}

/**
 * Switch: a pill track that animates between hairline and green, with a
 * white thumb that springs across.
 */
@Composable
fun MoneySwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // When this is false both animations below use snap() and jump straight to their targets.
    val animationsEnabled = rememberAnimationsEnabled()
    // Thumb travel is 20dp: the 22dp thumb plus 3dp padding on each side fills 28dp of the 48dp
    // track, leaving 48 − 28 = 20dp to move. A damping ratio of 1 gives a spring with no
    // overshoot.
    val thumbOffset by animateDpAsState(
        targetValue = if (checked) 20.dp else 0.dp,
        animationSpec = if (animationsEnabled) spring(dampingRatio = 1f, stiffness = 1500f) else snap(),
        label = "switchThumb",
    )
    // A 160ms tween between hairline and green, using strongEaseOut as its easing.
    val trackColor by animateColorAsState(
        targetValue = if (checked) green900 else hairline,
        animationSpec = if (animationsEnabled) tween(160, easing = strongEaseOut) else snap(),
        label = "switchTrack",
    )
    val source = remember { MutableInteractionSource() }
    // toggleable passes !checked to onCheckedChange. The switch keeps no state of its own, so it
    // moves only once the caller passes the new checked value back in.
    Box(
        modifier = Modifier
            .minimumInteractiveComponentSize()
            .tapHaptic()
            .toggleable(
                value = checked,
                interactionSource = source,
                indication = null,
                role = Role.Switch,
                onValueChange = onCheckedChange,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // CircleShape on a 48×28 box gives a pill with fully rounded ends.
        Box(
            modifier = Modifier
                .size(48.dp, 28.dp)
                .background(trackColor, CircleShape),
            contentAlignment = Alignment.TopStart,
        ) {
            // The lambda form of offset reads thumbOffset during placement, so each animation
            // frame moves the thumb without recomposing. Offset comes before padding, so at 0dp
            // the thumb spans x = 3..25dp and at 20dp it spans x = 23..45dp, 3dp from each end.
            Box(
                modifier = Modifier
                    .offset { IntOffset(thumbOffset.roundToPx(), 0) }
                    .padding(3.dp)
                    .size(22.dp)
                    .background(Color.White, CircleShape),
            )
        }
    }
}

/** Draws a dashed rounded-rectangle outline behind the content. */
fun Modifier.dashedBorder(
    color: Color,
    cornerRadius: Dp,
    width: Dp = 1.5.dp,
    dashLength: Dp = 6.dp,
    gapLength: Dp = 5.dp,
): Modifier = drawBehind {
    // Dashes and gaps alternate, 6dp on and 5dp off by default, starting at phase 0 from the
    // path's start.
    val stroke = Stroke(
        width = width.toPx(),
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(dashLength.toPx(), gapLength.toPx()), 0f),
    )
    // The same radius on both axes makes the corners circular arcs.
    val radius = cornerRadius.toPx()
    // With no topLeft or size given, the outline follows the element's bounds. The stroke is
    // centred on that edge, so half its width (0.75dp by default) falls outside. drawBehind draws
    // it before the content, so the content can cover it.
    drawRoundRect(
        color = color,
        cornerRadius = CornerRadius(radius, radius),
        style = stroke,
    )
}
