package app.garsavik.categorize

/** One tile of the category grid: the stored category key and its display label. */
data class CategoryOption(val category: String, val label: String)
