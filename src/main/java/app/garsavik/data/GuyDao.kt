package app.garsavik.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.garsavik.engine.GuyKind
import kotlinx.coroutines.flow.Flow

// `recordDraw` is idempotent per earnedDate: an existing row is returned unchanged, not duplicated.
@Dao
interface GuyDao {
    /**
     * A conflicting insert (a second guy for the same earnedDate) is skipped and returns -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(guy: GuyEntity): Long

    suspend fun recordDraw(
        kind: GuyKind,
        earnedDate: Long,
        drawnDate: Long,
    ): GuyEntity? {
        // An existing draw for this earnedDate wins. The given kind and drawnDate are dropped.
        getByEarnedDate(earnedDate)?.let { return it }
        insert(
            GuyEntity(
                kind = kind,
                earnedDate = earnedDate,
                drawnDate = drawnDate,
            ),
        )
        // Reading the row back returns it as stored, with its generated id.
        return getByEarnedDate(earnedDate)
    }

    /**
     * The unique earnedDate index allows at most one row per day.
     */
    @Query("SELECT * FROM guy WHERE earnedDate = :earnedDate LIMIT 1")
    suspend fun getByEarnedDate(earnedDate: Long): GuyEntity?

    @Query("UPDATE guy SET opened = 1 WHERE id = :id")
    suspend fun markOpened(id: Long)

    @Query("SELECT * FROM guy ORDER BY drawnDate DESC")
    fun observeAll(): Flow<List<GuyEntity>>
}
