package app.garsavik.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A recurring monthly income source.
 * [active] lets the user exclude a source without deleting it.
 */
@Entity(tableName = "income")
data class IncomeEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val amount: Double,
    val dayOfMonth: Int,
    val active: Boolean = true,
    val createdAt: Long,
)
