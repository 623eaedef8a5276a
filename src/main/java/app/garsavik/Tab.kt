package app.garsavik

/**
 * Ordinals follow declaration order, so reordering entries changes each tab's ordinal.
 */
enum class Tab { TODAY, ACTIVITY, FUTURE, SPACE }
