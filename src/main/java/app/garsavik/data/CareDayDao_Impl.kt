/*
 * Implements CareDayDao on a RoomDatabase. insert writes a CareDayEntity through an adapter that
 * binds the date and the nullable note. observeAll streams every stored date as a Flow.
 */
package app.garsavik.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class CareDayDao_Impl(
  __db: RoomDatabase,
) : CareDayDao {
  private val db: RoomDatabase

  private val insertAdapterOfCareDayEntity: EntityInsertAdapter<CareDayEntity>
  init {
    this.db = __db
    this.insertAdapterOfCareDayEntity = object : EntityInsertAdapter<CareDayEntity>() {
      // A date that is already stored is replaced, note and all, as the DAO declares.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `care_days` (`date`,`note`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CareDayEntity) {
        statement.bindText(1, entity.date)
        val _tmpNote: String? = entity.note
        // A null note is bound as SQL NULL rather than as text.
        if (_tmpNote == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpNote)
        }
      }
    }
  }

  /**
   * Runs as a write in a transaction and returns the row id reported for the inserted row.
   */
  public override suspend fun insert(day: CareDayEntity): Long = performSuspending(db, false, true) { _connection ->
    insertAdapterOfCareDayEntity.insertAndReturnId(_connection, day)
  }

  public override fun observeAll(): Flow<List<String>> {
    val _sql: String = "SELECT date FROM care_days"
    // Re-runs the query and emits a new list each time the care_days table is invalidated; with no
    // ORDER BY the dates come in no set order.
    return createFlow(db, false, arrayOf("care_days")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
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
