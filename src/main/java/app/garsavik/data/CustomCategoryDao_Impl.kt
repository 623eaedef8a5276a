/*
 * Keeps user-created category names in custom_categories. Inserts and name-based deletes run in
 * write transactions. observeAll is a Room flow on that table, so adding or removing a name
 * re-emits the list in creation order.
 */
package app.garsavik.`data`

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

public class CustomCategoryDao_Impl(
  private val db: RoomDatabase,
) : CustomCategoryDao {
  private val insertAdapterOfCustomCategoryEntity: EntityInsertAdapter<CustomCategoryEntity> = object : EntityInsertAdapter<CustomCategoryEntity>() {
    // An id of 0 becomes NULL so SQLite assigns one. The table has no unique constraint on name,
    // so inserting an existing name adds a second row.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `custom_categories` (`id`,`name`,`createdAt`) VALUES (nullif(?, 0),?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CustomCategoryEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.name)
      statement.bindLong(3, entity.createdAt)
    }
  }

  public override suspend fun insert(category: CustomCategoryEntity): Long = performSuspending(db, false, true) { _connection ->
    insertAdapterOfCustomCategoryEntity.insertAndReturnId(_connection, category)
  }

  /**
   * Removes every row whose name equals the argument under SQLite's default binary comparison, so
   * case must match exactly. A name with no rows deletes nothing and does not fail.
   */
  public override suspend fun deleteByName(name: String): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM custom_categories WHERE name = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindText(1, name)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override fun observeAll(): Flow<List<CustomCategoryEntity>> {
    // Rows come back oldest first; rows with equal createdAt have no fixed order.
    val _sql: String = "SELECT * FROM custom_categories ORDER BY createdAt"
    return createFlow(db, false, arrayOf("custom_categories")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<CustomCategoryEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(CustomCategoryEntity(_stmt.getLong(_columnIndexOfId), _stmt.getText(_columnIndexOfName), _stmt.getLong(_columnIndexOfCreatedAt)))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
