package app.garsavik.ui.components

/** Fixed seed geometry for one dot of the burst. */
private class DotSeed(
    val fx: Float,
    val fy: Float,
    val angle: Float,
    val size: Float,
    val round: Boolean,
)
