/*
 * Room access to care days: upsert stores a LocalDate as its ISO text, and observeAll streams back
 * only those date strings.
 */
package app.garsavik.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow

@Dao
interface CareDayDao {
    /**
     * REPLACE makes a conflicting insert overwrite the existing row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(day: CareDayEntity): Long

    @Query("SELECT date FROM care_days")
    fun observeAll(): Flow<List<String>>

    suspend fun upsert(date: LocalDate, note: String? = null) {
        insert(CareDayEntity(date.toString(), note))
    }
}
