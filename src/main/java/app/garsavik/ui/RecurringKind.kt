package app.garsavik.ui

/** Whether a recurring item is a bill/subscription or income. */
enum class RecurringKind { BILL, INCOME }
