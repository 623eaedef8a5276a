package app.garsavik.capture

/**
 * The public text fields of a notification.
 */
data class NotificationParts(
    val title: String = "",
    val titleBig: String = "",
    val text: String = "",
    val bigText: String = "",
    val textLines: List<String> = emptyList(),
    val messageTexts: List<String> = emptyList(),
    val subText: String = "",
)
