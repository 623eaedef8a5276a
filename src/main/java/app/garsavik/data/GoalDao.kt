/*
 * Room DAO that adds, changes and deletes goals and streams the full list.
 */
package app.garsavik.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface GoalDao {
    @Insert
    suspend fun insert(goal: GoalEntity): Long

    @Update
    suspend fun update(goal: GoalEntity)

    @Delete
    suspend fun delete(goal: GoalEntity)

    /**
     * The boolean sorts as 0 before 1, so unfinished goals (including any with targetAmount 0)
     * come first, newest first within each group.
     */
    @Query("SELECT * FROM goals ORDER BY targetAmount > 0 AND savedAmount >= targetAmount, createdAt DESC")
    fun observeAll(): Flow<List<GoalEntity>>
}
