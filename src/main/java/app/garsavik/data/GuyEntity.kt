package app.garsavik.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

import app.garsavik.engine.GuyKind

/**
 * A collectible guy.
 *
 * [earnedDate] is the day the guy was earned (one guy max per day).
 * [drawnDate] is the day the guy was drawn.
 *
 * The unique earnedDate index enforces at most one guy per day. Leave id at 0 so the database
 * assigns it.
 */
@Entity(
    tableName = "guy",
    indices = [Index(value = ["earnedDate"], unique = true)],
)
data class GuyEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val kind: GuyKind,
    val earnedDate: Long,
    val drawnDate: Long,
    val opened: Boolean = false,
)
