/*
 * Lists each collectible guy with its rarity; GuyBox's cumulative roll thresholds and weighted
 * picks follow this declaration order.
 */
package app.garsavik.engine

enum class GuyKind(val rarity: GuyRarity) {
    BLOOP(GuyRarity.COMMON),
    NOMNOM(GuyRarity.COMMON),
    BUFFER(GuyRarity.COMMON),
    TOASTY(GuyRarity.COMMON),
    GHOSTED(GuyRarity.RARE),
    BROKE(GuyRarity.RARE),
    PAYDAY(GuyRarity.RARE),
    SLEEPY(GuyRarity.EPIC),
    GONE(GuyRarity.EPIC),
    STARRY_BLOOP(GuyRarity.HIDDEN),
}
