package app.garsavik.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A captured notification as posted, before any parsing. */
@Entity(tableName = "raw_notifications")
data class RawNotificationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val packageName: String,
    val title: String,
    val text: String,
    val timestamp: Long,
)
