package app.garsavik.capture

/**
 * Package and OS post time of a stored raw notification, with no
 * content/body field.
 */
data class RawKey(
    val packageName: String,
    val timestamp: Long,
)
