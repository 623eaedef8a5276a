/*
 * Stores and reads collectible guys in the guy table of the Room database passed in, implementing
 * GuyDao. Inserts go through one reusable adapter that lets the database pick ids and quietly
 * skips a clashing row. Reads map each row back to a GuyEntity by column name, turning the kind
 * text into a GuyKind and the opened integer into a Boolean. observeAll gives a Flow that reruns
 * its query whenever the guy table changes, while getByEarnedDate and markOpened each run once per
 * suspend call. The two private kind converters must stay in step, since the text one writes is
 * the text the other must read back.
 */
package app.garsavik.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.garsavik.engine.GuyKind

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("ktlint", "warnings")
public class GuyDao_Impl(
  private val db: RoomDatabase,
) : GuyDao {
  private val insertAdapterOfGuyEntity: EntityInsertAdapter<GuyEntity> = object :
      EntityInsertAdapter<GuyEntity>() {
    // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns the next rowid, while a nonzero id
    // is stored as given; OR IGNORE means a guy whose earnedDate is already in the table is
    // skipped instead of raising an error, so a caller cannot count on an exception for a second
    // guy on the same day.
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `guy` (`id`,`kind`,`earnedDate`,`drawnDate`,`opened`) VALUES (nullif(?, 0),?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: GuyEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, guyKindEnumToString(entity.kind))
      statement.bindLong(3, entity.earnedDate)
      statement.bindLong(4, entity.drawnDate)
      // opened is stored as the integer 1 or 0.
      statement.bindLong(5, if (entity.opened) 1L else 0L)
    }
  }

  /**
   * Runs on a writable connection inside a transaction.
   */
  public override suspend fun insert(guy: GuyEntity): Long = performSuspending(db, false, true) { _connection ->
      insertAdapterOfGuyEntity.insertAndReturnId(_connection, guy)
  }

  public override fun observeAll(): Flow<List<GuyEntity>> {
    val _sql: String = "SELECT * FROM guy ORDER BY drawnDate DESC"
    // Watching the guy table means any write to it reruns this block and emits a new full list,
    // with the most recent drawnDate first.
    return createFlow(db, false, arrayOf("guy")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name once per run, so their order in the table does not matter,
        // but a missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfEarnedDate: Int = getColumnIndexOrThrow(_stmt, "earnedDate")
        val _columnIndexOfDrawnDate: Int = getColumnIndexOrThrow(_stmt, "drawnDate")
        val _columnIndexOfOpened: Int = getColumnIndexOrThrow(_stmt, "opened")
        val _result: MutableList<GuyEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GuyEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpKind: GuyKind
          _tmpKind = guyKindStringToEnum(_stmt.getText(_columnIndexOfKind))
          val _tmpEarnedDate: Long
          _tmpEarnedDate = _stmt.getLong(_columnIndexOfEarnedDate)
          val _tmpDrawnDate: Long
          _tmpDrawnDate = _stmt.getLong(_columnIndexOfDrawnDate)
          val _tmpOpened: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOpened).toInt()
          // Any nonzero stored value reads as true, not just 1.
          _tmpOpened = _tmp != 0
          _item = GuyEntity(_tmpId,_tmpKind,_tmpEarnedDate,_tmpDrawnDate,_tmpOpened)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally frees the statement even when mapping a row throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns null when no row has this earnedDate; the unique index on earnedDate already allows at
   * most one, and LIMIT 1 stops after the first.
   */
  public override suspend fun getByEarnedDate(earnedDate: Long): GuyEntity? {
    val _sql: String = "SELECT * FROM guy WHERE earnedDate = ? LIMIT 1"
    // Read-only connection, outside a transaction.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, earnedDate)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfEarnedDate: Int = getColumnIndexOrThrow(_stmt, "earnedDate")
        val _columnIndexOfDrawnDate: Int = getColumnIndexOrThrow(_stmt, "drawnDate")
        val _columnIndexOfOpened: Int = getColumnIndexOrThrow(_stmt, "opened")
        val _result: GuyEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpKind: GuyKind
          _tmpKind = guyKindStringToEnum(_stmt.getText(_columnIndexOfKind))
          val _tmpEarnedDate: Long
          _tmpEarnedDate = _stmt.getLong(_columnIndexOfEarnedDate)
          val _tmpDrawnDate: Long
          _tmpDrawnDate = _stmt.getLong(_columnIndexOfDrawnDate)
          val _tmpOpened: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOpened).toInt()
          _tmpOpened = _tmp != 0
          _result = GuyEntity(_tmpId,_tmpKind,_tmpEarnedDate,_tmpDrawnDate,_tmpOpened)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * An id with no row changes nothing and raises no error, and calling it again leaves opened at
   * 1.
   */
  public override suspend fun markOpened(id: Long) {
    val _sql: String = "UPDATE guy SET opened = 1 WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The when is exhaustive, so a new GuyKind constant fails to compile until it is mapped here and
   * also in guyKindStringToEnum.
   */
  private fun guyKindEnumToString(_value: GuyKind): String = when (_value) {
    GuyKind.BLOOP -> "BLOOP"
    GuyKind.NOMNOM -> "NOMNOM"
    GuyKind.BUFFER -> "BUFFER"
    GuyKind.TOASTY -> "TOASTY"
    GuyKind.GHOSTED -> "GHOSTED"
    GuyKind.BROKE -> "BROKE"
    GuyKind.PAYDAY -> "PAYDAY"
    GuyKind.SLEEPY -> "SLEEPY"
    GuyKind.GONE -> "GONE"
    GuyKind.STARRY_BLOOP -> "STARRY_BLOOP"
  }

  /**
   * Text that matches no listed name throws IllegalArgumentException, which aborts the query or
   * flow that read that row.
   */
  private fun guyKindStringToEnum(_value: String): GuyKind = when (_value) {
    "BLOOP" -> GuyKind.BLOOP
    "NOMNOM" -> GuyKind.NOMNOM
    "BUFFER" -> GuyKind.BUFFER
    "TOASTY" -> GuyKind.TOASTY
    "GHOSTED" -> GuyKind.GHOSTED
    "BROKE" -> GuyKind.BROKE
    "PAYDAY" -> GuyKind.PAYDAY
    "SLEEPY" -> GuyKind.SLEEPY
    "GONE" -> GuyKind.GONE
    "STARRY_BLOOP" -> GuyKind.STARRY_BLOOP
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  public companion object {
    /**
     * Empty because GuyKind is converted by the private functions above instead of a type
     * converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
