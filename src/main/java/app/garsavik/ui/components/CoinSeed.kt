package app.garsavik.ui.components

/** Fixed seed geometry for one coin of the gain-rise. */
private class CoinSeed(
    val jitterX: Float,
    val lift: Float,
    val size: Float,
    val round: Boolean,
)
