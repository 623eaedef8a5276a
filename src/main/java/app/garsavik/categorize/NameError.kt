package app.garsavik.categorize

/** Why a new custom category name was rejected. */
enum class NameError { EMPTY, DUPLICATE_BUILTIN, DUPLICATE_CUSTOM }
