package app.garsavik.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A configured recurring bill. [active] switches the bill off without deleting it.
 */
@Entity(tableName = "bills")
data class BillEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val amount: Double,
    val dayOfMonth: Int,
    val active: Boolean = true,
    val createdAt: Long,
)
