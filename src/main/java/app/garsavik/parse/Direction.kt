package app.garsavik.parse

/** Direction of a wallet movement derived from the notification wording. */
enum class Direction { IN, OUT }
