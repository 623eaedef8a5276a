/*
 * Stores savings goals in the goals table. Writes go through three prepared adapters, each run in
 * a write transaction, and observeAll is a Room flow on goals that re-runs after each committed
 * write. deadline is the only nullable column, so both the binders and the row reader branch on
 * null instead of storing a placeholder value.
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

public class GoalDao_Impl(
  private val db: RoomDatabase,
) : GoalDao {
  private val insertAdapterOfGoalEntity: EntityInsertAdapter<GoalEntity> = object : EntityInsertAdapter<GoalEntity>() {
    // An id of 0 becomes NULL and SQLite assigns a new one. A nonzero id is kept, and a duplicate
    // makes OR ABORT fail the insert.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `goals` (`id`,`name`,`targetAmount`,`savedAmount`,`monthlyContribution`,`createdAt`,`deadline`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: GoalEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.name)
      statement.bindDouble(3, entity.targetAmount)
      statement.bindDouble(4, entity.savedAmount)
      statement.bindDouble(5, entity.monthlyContribution)
      statement.bindLong(6, entity.createdAt)
      // A null deadline is written as SQL NULL rather than a number, so it reads back as null.
      val _tmpDeadline: Long? = entity.deadline
      if (_tmpDeadline == null) {
        statement.bindNull(7)
      } else {
        statement.bindLong(7, _tmpDeadline)
      }
    }
  }

  /**
   * Deletes by id only; the rest of the goal is ignored.
   */
  private val deleteAdapterOfGoalEntity: EntityDeleteOrUpdateAdapter<GoalEntity> = object : EntityDeleteOrUpdateAdapter<GoalEntity>() {
    protected override fun createQuery(): String = "DELETE FROM `goals` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: GoalEntity) {
      statement.bindLong(1, entity.id)
    }
  }

  private val updateAdapterOfGoalEntity: EntityDeleteOrUpdateAdapter<GoalEntity> = object : EntityDeleteOrUpdateAdapter<GoalEntity>() {
    // Every column is rewritten from the entity, so savedAmount must hold the full new total, not
    // an increment. The id appears both in SET and in WHERE, and an id with no matching row
    // updates nothing.
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `goals` SET `id` = ?,`name` = ?,`targetAmount` = ?,`savedAmount` = ?,`monthlyContribution` = ?,`createdAt` = ?,`deadline` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: GoalEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.name)
      statement.bindDouble(3, entity.targetAmount)
      statement.bindDouble(4, entity.savedAmount)
      statement.bindDouble(5, entity.monthlyContribution)
      statement.bindLong(6, entity.createdAt)
      val _tmpDeadline: Long? = entity.deadline
      if (_tmpDeadline == null) {
        statement.bindNull(7)
      } else {
        statement.bindLong(7, _tmpDeadline)
      }
      // Slot 8 is the WHERE id, separate from slot 1 in SET.
      statement.bindLong(8, entity.id)
    }
  }

  public override suspend fun insert(goal: GoalEntity): Long = performSuspending(db, false, true) { _connection ->
    insertAdapterOfGoalEntity.insertAndReturnId(_connection, goal)
  }

  public override suspend fun update(goal: GoalEntity): Unit = performSuspending(db, false, true) { _connection ->
    updateAdapterOfGoalEntity.handle(_connection, goal)
  }

  public override suspend fun delete(goal: GoalEntity): Unit = performSuspending(db, false, true) { _connection ->
    deleteAdapterOfGoalEntity.handle(_connection, goal)
  }

  public override fun observeAll(): Flow<List<GoalEntity>> {
    // The first sort key evaluates to 0 or 1. A goal with target 500 and saved 200 gives 0 and
    // comes before one with target 500 and saved 500, which gives 1. A target of 0 always gives 0,
    // so such goals stay among the unfinished ones. Within each group the newest createdAt comes
    // first.
    val _sql: String = "SELECT * FROM goals ORDER BY targetAmount > 0 AND savedAmount >= targetAmount, createdAt DESC"
    return createFlow(db, false, arrayOf("goals")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfTargetAmount: Int = getColumnIndexOrThrow(_stmt, "targetAmount")
        val _columnIndexOfSavedAmount: Int = getColumnIndexOrThrow(_stmt, "savedAmount")
        val _columnIndexOfMonthlyContribution: Int = getColumnIndexOrThrow(_stmt, "monthlyContribution")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDeadline: Int = getColumnIndexOrThrow(_stmt, "deadline")
        val _result: MutableList<GoalEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpDeadline: Long?
          if (_stmt.isNull(_columnIndexOfDeadline)) {
            _tmpDeadline = null
          } else {
            _tmpDeadline = _stmt.getLong(_columnIndexOfDeadline)
          }
          _result.add(GoalEntity(_stmt.getLong(_columnIndexOfId), _stmt.getText(_columnIndexOfName), _stmt.getDouble(_columnIndexOfTargetAmount), _stmt.getDouble(_columnIndexOfSavedAmount), _stmt.getDouble(_columnIndexOfMonthlyContribution), _stmt.getLong(_columnIndexOfCreatedAt), _tmpDeadline))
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
