package app.garsavik.ui

/** What a dated upcoming event is: income, a subscription, housing, or any other bill. */
enum class EventKind { INCOME, SUBSCRIPTION, HOUSING, BILL }
