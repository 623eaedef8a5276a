/*
 * Stores raw captured notifications in Room. insert adds a row and then trims the table to the 200
 * highest ids, while getAll and observeRecent read rows newest timestamp first.
 */
package app.garsavik.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RawNotificationDao {
    @Insert
    suspend fun insertRow(raw: RawNotificationEntity)

    /** Keeps the 200 most recently inserted rows ("最多留 200", DebugScreen). */
    @Query("DELETE FROM raw_notifications WHERE id NOT IN (SELECT id FROM raw_notifications ORDER BY id DESC LIMIT 200)")
    suspend fun trim()

    /**
     * insertRow runs before trim, so the new row itself counts toward the 200 that are kept.
     */
    suspend fun insert(raw: RawNotificationEntity) {
        insertRow(raw)
        trim()
    }

    @Query("SELECT * FROM raw_notifications ORDER BY timestamp DESC")
    suspend fun getAll(): List<RawNotificationEntity>

    /** Newest first. */
    @Query("SELECT * FROM raw_notifications ORDER BY timestamp DESC")
    fun observeRecent(): Flow<List<RawNotificationEntity>>

    @Query("DELETE FROM raw_notifications")
    suspend fun clear()
}
