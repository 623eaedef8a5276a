package app.garsavik.ui

/** Which transactions an activity list shows. */
enum class ActivityFilter { ALL, REVIEW }
