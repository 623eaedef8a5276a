package app.garsavik.data

import androidx.room.Entity
import androidx.room.PrimaryKey

// A goal: a target amount saved toward at a monthly contribution, with an optional deadline.
@Entity(tableName = "goals")
data class GoalEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val targetAmount: Double,
    val savedAmount: Double,
    val monthlyContribution: Double,
    val createdAt: Long,
    val deadline: Long? = null,        // epoch day (null = no deadline)
)
