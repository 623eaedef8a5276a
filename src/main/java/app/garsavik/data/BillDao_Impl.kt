/*
 * Reads and writes the bills table. Inserts, updates and deletes each run a prepared adapter
 * inside a write transaction. The two observe methods hand their query to observeList, which wraps
 * it in a Room flow keyed on bills, so any committed write to that table re-runs the query and
 * emits the fresh list. The active flag travels as 1 or 0 in both directions.
 */
package app.garsavik.`data`

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

public class BillDao_Impl(
  private val db: RoomDatabase,
) : BillDao {
  private val insertAdapterOfBillEntity: EntityInsertAdapter<BillEntity> = object : EntityInsertAdapter<BillEntity>() {
    // An id of 0 becomes NULL so SQLite assigns one; a nonzero id is kept, and a duplicate aborts
    // the insert.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `bills` (`id`,`name`,`amount`,`dayOfMonth`,`active`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: BillEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.name)
      statement.bindDouble(3, entity.amount)
      statement.bindLong(4, entity.dayOfMonth.toLong())
      statement.bindLong(5, if (entity.active) 1L else 0L)
      statement.bindLong(6, entity.createdAt)
    }
  }

  /**
   * Deletion matches on id alone, so stale values in the other fields of the passed bill do not
   * change which row goes.
   */
  private val deleteAdapterOfBillEntity: EntityDeleteOrUpdateAdapter<BillEntity> = object : EntityDeleteOrUpdateAdapter<BillEntity>() {
    protected override fun createQuery(): String = "DELETE FROM `bills` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: BillEntity) {
      statement.bindLong(1, entity.id)
    }
  }

  private val updateAdapterOfBillEntity: EntityDeleteOrUpdateAdapter<BillEntity> = object : EntityDeleteOrUpdateAdapter<BillEntity>() {
    // The id is bound twice, once as the new value and once in WHERE, both from the same entity,
    // so the key never changes. An id with no matching row updates nothing and raises no error.
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `bills` SET `id` = ?,`name` = ?,`amount` = ?,`dayOfMonth` = ?,`active` = ?,`createdAt` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: BillEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.name)
      statement.bindDouble(3, entity.amount)
      statement.bindLong(4, entity.dayOfMonth.toLong())
      statement.bindLong(5, if (entity.active) 1L else 0L)
      statement.bindLong(6, entity.createdAt)
      statement.bindLong(7, entity.id)
    }
  }

  /**
   * Active bills come first because 1 sorts before 0 under DESC. Within each group bills go by
   * dayOfMonth, and id breaks ties so the order stays the same between emissions.
   */
  public override fun observeAll(): Flow<List<BillEntity>> = observeList("SELECT * FROM bills ORDER BY active DESC, dayOfMonth, id")

  /**
   * There is no ORDER BY here, so callers get rows in whatever order SQLite returns them.
   */
  public override fun observeActive(): Flow<List<BillEntity>> = observeList("SELECT * FROM bills WHERE active = 1")

  public override suspend fun insert(bill: BillEntity): Long = performSuspending(db, false, true) { _connection ->
    insertAdapterOfBillEntity.insertAndReturnId(_connection, bill)
  }

  public override suspend fun update(bill: BillEntity): Unit = performSuspending(db, false, true) { _connection ->
    updateAdapterOfBillEntity.handle(_connection, bill)
  }

  public override suspend fun delete(bill: BillEntity): Unit = performSuspending(db, false, true) { _connection ->
    deleteAdapterOfBillEntity.handle(_connection, bill)
  }

  // Both list queries read the same columns, so they share one row reader.
  private fun observeList(_sql: String): Flow<List<BillEntity>> = createFlow(db, false, arrayOf("bills")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
      val _columnIndexOfDayOfMonth: Int = getColumnIndexOrThrow(_stmt, "dayOfMonth")
      val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _result: MutableList<BillEntity> = mutableListOf()
      while (_stmt.step()) {
        // Any nonzero stored value reads back as active, not only 1.
        val _tmpActive: Boolean = _stmt.getLong(_columnIndexOfActive).toInt() != 0
        _result.add(BillEntity(_stmt.getLong(_columnIndexOfId), _stmt.getText(_columnIndexOfName), _stmt.getDouble(_columnIndexOfAmount), _stmt.getLong(_columnIndexOfDayOfMonth).toInt(), _tmpActive, _stmt.getLong(_columnIndexOfCreatedAt)))
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
