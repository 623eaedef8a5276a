/*
 * Reads and writes entries in the income table, with one prepared adapter per write, each run
 * inside a write transaction. Both list views go through observeList, a Room flow on income that
 * re-queries after each committed write. count is a one-shot read.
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

public class IncomeDao_Impl(
  private val db: RoomDatabase,
) : IncomeDao {
  private val insertAdapterOfIncomeEntity: EntityInsertAdapter<IncomeEntity> = object : EntityInsertAdapter<IncomeEntity>() {
    // An id of 0 becomes NULL so SQLite picks a new one; a nonzero id is kept, and a duplicate
    // aborts the insert.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `income` (`id`,`name`,`amount`,`dayOfMonth`,`active`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: IncomeEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.name)
      statement.bindDouble(3, entity.amount)
      statement.bindLong(4, entity.dayOfMonth.toLong())
      // The Boolean is stored as 1 or 0; the reader maps any nonzero value back to true.
      statement.bindLong(5, if (entity.active) 1L else 0L)
      statement.bindLong(6, entity.createdAt)
    }
  }

  /**
   * Only the id is bound, so any copy of the entry that carries the right id deletes the row.
   */
  private val deleteAdapterOfIncomeEntity: EntityDeleteOrUpdateAdapter<IncomeEntity> = object : EntityDeleteOrUpdateAdapter<IncomeEntity>() {
    protected override fun createQuery(): String = "DELETE FROM `income` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: IncomeEntity) {
      statement.bindLong(1, entity.id)
    }
  }

  private val updateAdapterOfIncomeEntity: EntityDeleteOrUpdateAdapter<IncomeEntity> = object : EntityDeleteOrUpdateAdapter<IncomeEntity>() {
    // The id is bound twice, in SET and in WHERE, from the same entity, so an update never moves a
    // row to a new key. An id that matches no row changes nothing and raises no error.
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `income` SET `id` = ?,`name` = ?,`amount` = ?,`dayOfMonth` = ?,`active` = ?,`createdAt` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: IncomeEntity) {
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
   * Sorted by day of the month only, so entries on the same day have no fixed relative order.
   */
  public override fun observeAll(): Flow<List<IncomeEntity>> = observeList("SELECT * FROM income ORDER BY dayOfMonth ASC")

  /**
   * Inactive entries (active 0) are filtered out in SQL; the sort is the same as in observeAll.
   */
  public override fun observeActive(): Flow<List<IncomeEntity>> = observeList("SELECT * FROM income WHERE active = 1 ORDER BY dayOfMonth ASC")

  public override suspend fun insert(income: IncomeEntity): Long = performSuspending(db, false, true) { _connection ->
    insertAdapterOfIncomeEntity.insertAndReturnId(_connection, income)
  }

  public override suspend fun update(income: IncomeEntity): Unit = performSuspending(db, false, true) { _connection ->
    updateAdapterOfIncomeEntity.handle(_connection, income)
  }

  public override suspend fun delete(income: IncomeEntity): Unit = performSuspending(db, false, true) { _connection ->
    deleteAdapterOfIncomeEntity.handle(_connection, income)
  }

  /**
   * Runs read-only and outside a transaction. COUNT(*) always yields one row, so the 0 branch only
   * guards a step that returns false. For example, three rows give 3, and an empty table gives 0
   * from the query itself.
   */
  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM income"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  // Both list queries read the same columns, so they share one row reader.
  private fun observeList(_sql: String): Flow<List<IncomeEntity>> = createFlow(db, false, arrayOf("income")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
      val _columnIndexOfDayOfMonth: Int = getColumnIndexOrThrow(_stmt, "dayOfMonth")
      val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _result: MutableList<IncomeEntity> = mutableListOf()
      while (_stmt.step()) {
        val _tmpActive: Boolean = _stmt.getLong(_columnIndexOfActive).toInt() != 0
        _result.add(IncomeEntity(_stmt.getLong(_columnIndexOfId), _stmt.getText(_columnIndexOfName), _stmt.getDouble(_columnIndexOfAmount), _stmt.getLong(_columnIndexOfDayOfMonth).toInt(), _tmpActive, _stmt.getLong(_columnIndexOfCreatedAt)))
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
