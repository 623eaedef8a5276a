/*
 * Stores and reads TransactionEntity rows in the `transactions` table through Room's connection
 * API, offering single-row writes, one-shot reads and Flows that re-query on change. Writes go
 * through three adapter objects that bind an entity's columns, or just its id, into prepared
 * statements. Reads step a statement, find each column's index by name, and rebuild one entity per
 * row. Enum fields are stored as their constant names through private converter pairs, and the
 * boolean as 1 or 0. Flows made with createFlow run their query again whenever Room reports a
 * change to `transactions`, so any write made through this class makes them emit fresh results.
 */
package app.garsavik.`data`

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.garsavik.parse.Direction
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Holds only the database handle; the three adapters below are built once per instance and reused
 * for every write.
 */
public class TransactionDao_Impl(
  private val db: RoomDatabase,
) : TransactionDao {
  /**
   * The nullif(?, 0) turns an entity id of 0 into NULL, so a new entity gets an id from the
   * database while any other id is inserted as given; OR ABORT makes a constraint violation, such
   * as a clashing id, fail the statement.
   */
  private val insertAdapterOfTransactionEntity: EntityInsertAdapter<TransactionEntity> = object : EntityInsertAdapter<TransactionEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `transactions` (`id`,`source`,`amount`,`direction`,`merchant`,`timestamp`,`category`,`status`,`confidence`,`internalTransfer`,`coverageDays`,`rawText`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

    // Parameter positions 1 to 12 must follow the column list in createQuery exactly; adding or
    // reordering a column means changing both places together.
    protected override fun bind(statement: SQLiteStatement, entity: TransactionEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.source)
      statement.bindDouble(3, entity.amount)
      statement.bindText(4, this@TransactionDao_Impl.directionEnumToString(entity.direction))
      statement.bindText(5, entity.merchant)
      statement.bindLong(6, entity.timestamp)
      // Category is the only nullable column, so it is the only one with an explicit NULL branch;
      // every other getter is bound directly.
      val _tmpCategory: String? = entity.category
      if (_tmpCategory == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpCategory)
      }
      statement.bindText(8, this@TransactionDao_Impl.statusEnumToString(entity.status))
      statement.bindText(9, this@TransactionDao_Impl.confidenceEnumToString(entity.confidence))
      // The boolean is stored as 1 or 0, and the read paths treat any nonzero value as true.
      statement.bindLong(10, if (entity.internalTransfer) 1L else 0L)
      // coverageDays is an Int widened to Long for binding and narrowed back with toInt when read.
      statement.bindLong(11, entity.coverageDays.toLong())
      statement.bindText(12, entity.rawText)
    }
  }

  /**
   * Matches on id alone, so the other fields of the passed entity do not matter; an id not in the
   * table deletes nothing and raises no error.
   */
  private val deleteAdapterOfTransactionEntity: EntityDeleteOrUpdateAdapter<TransactionEntity> =
      object : EntityDeleteOrUpdateAdapter<TransactionEntity>() {
    protected override fun createQuery(): String = "DELETE FROM `transactions` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: TransactionEntity) {
      statement.bindLong(1, entity.id)
    }
  }

  /**
   * Rewrites every column of the row whose id matches, so fields the caller leaves at stale values
   * overwrite newer stored ones.
   */
  private val updateAdapterOfTransactionEntity: EntityDeleteOrUpdateAdapter<TransactionEntity> =
      object : EntityDeleteOrUpdateAdapter<TransactionEntity>() {
    protected override fun createQuery(): String = "UPDATE OR ABORT `transactions` SET `id` = ?,`source` = ?,`amount` = ?,`direction` = ?,`merchant` = ?,`timestamp` = ?,`category` = ?,`status` = ?,`confidence` = ?,`internalTransfer` = ?,`coverageDays` = ?,`rawText` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: TransactionEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.source)
      statement.bindDouble(3, entity.amount)
      statement.bindText(4, this@TransactionDao_Impl.directionEnumToString(entity.direction))
      statement.bindText(5, entity.merchant)
      statement.bindLong(6, entity.timestamp)
      val _tmpCategory: String? = entity.category
      if (_tmpCategory == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpCategory)
      }
      statement.bindText(8, this@TransactionDao_Impl.statusEnumToString(entity.status))
      statement.bindText(9, this@TransactionDao_Impl.confidenceEnumToString(entity.confidence))
      statement.bindLong(10, if (entity.internalTransfer) 1L else 0L)
      statement.bindLong(11, entity.coverageDays.toLong())
      statement.bindText(12, entity.rawText)
      // The 13th parameter is the WHERE id; because parameter 1 sets id to the same value, an
      // update never changes a row's id.
      statement.bindLong(13, entity.id)
    }
  }

  /**
   * Runs as a write inside a transaction and returns the row id of the inserted row, e.g. the
   * newly assigned id when the entity's id was 0.
   */
  public override suspend fun insert(entity: TransactionEntity): Long = performSuspending(db, false,
      true) { _connection ->
    val _result: Long = insertAdapterOfTransactionEntity.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * Runs in a write transaction; the adapter's count of affected rows is dropped, so callers
   * cannot tell whether a row was actually removed.
   */
  public override suspend fun delete(entity: TransactionEntity): Unit = performSuspending(db, false,
      true) { _connection ->
    deleteAdapterOfTransactionEntity.handle(_connection, entity)
  }

  /**
   * Same write-transaction setup as delete; an entity whose id has no row updates nothing and
   * returns normally.
   */
  public override suspend fun update(entity: TransactionEntity): Unit = performSuspending(db, false,
      true) { _connection ->
    updateAdapterOfTransactionEntity.handle(_connection, entity)
  }

  /**
   * Emits every row, newest timestamp first, and emits the whole list again after each change to
   * the table.
   */
  public override fun observeAll(): Flow<List<TransactionEntity>> {
    val _sql: String = "SELECT * FROM transactions ORDER BY timestamp DESC"
    // The table list tells Room which table's changes should make this query run again.
    return createFlow(db, false, arrayOf("transactions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up by name once per run rather than assumed by position, so SELECT *
        // still maps correctly if column order differs; a missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfMerchant: Int = getColumnIndexOrThrow(_stmt, "merchant")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfInternalTransfer: Int = getColumnIndexOrThrow(_stmt, "internalTransfer")
        val _columnIndexOfCoverageDays: Int = getColumnIndexOrThrow(_stmt, "coverageDays")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _result: MutableList<TransactionEntity> = mutableListOf()
        // Each step advances to the next row; an empty table leaves the list empty rather than
        // producing null.
        while (_stmt.step()) {
          val _item: TransactionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpDirection: Direction
          // Stored text goes back through the converter; text that matches no constant throws,
          // which ends the Flow with that error.
          _tmpDirection = this@TransactionDao_Impl.directionStringToEnum(_stmt.getText(_columnIndexOfDirection))
          val _tmpMerchant: String
          _tmpMerchant = _stmt.getText(_columnIndexOfMerchant)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpStatus: Status
          _tmpStatus = this@TransactionDao_Impl.statusStringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpConfidence: Confidence
          _tmpConfidence = this@TransactionDao_Impl.confidenceStringToEnum(_stmt.getText(_columnIndexOfConfidence))
          val _tmpInternalTransfer: Boolean
          val _tmp: Int
          // Read as a Long and narrowed, then compared with 0 to restore the boolean written by
          // the adapters.
          _tmp = _stmt.getLong(_columnIndexOfInternalTransfer).toInt()
          _tmpInternalTransfer = _tmp != 0
          val _tmpCoverageDays: Int
          _tmpCoverageDays = _stmt.getLong(_columnIndexOfCoverageDays).toInt()
          val _tmpRawText: String
          _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          _item = TransactionEntity(_tmpId,_tmpSource,_tmpAmount,_tmpDirection,_tmpMerchant,_tmpTimestamp,_tmpCategory,_tmpStatus,_tmpConfidence,_tmpInternalTransfer,_tmpCoverageDays,_tmpRawText)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a converter throws partway through
        // the rows.
        _stmt.close()
      }
    }
  }

  /**
   * Net total of counted rows: 'IN' adds the amount and any other direction subtracts it, e.g. IN
   * 100.0 and OUT 30.0 give 70.0; rows under review, ignored, or flagged internalTransfer are left
   * out, and COALESCE turns an empty set into 0.
   */
  public override fun observeNetFlow(): Flow<Double> {
    val _sql: String = """
        |
        |        SELECT COALESCE(SUM(CASE WHEN direction = 'IN' THEN amount ELSE -amount END), 0)
        |        FROM transactions
        |        WHERE status NOT IN ('NEEDS_REVIEW', 'IGNORED')
        |          AND internalTransfer = 0
        |        
        """.trimMargin()
    return createFlow(db, false, arrayOf("transactions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Double
        // An aggregate without GROUP BY yields one row, so the 0.0 branch is only a fallback if no
        // row comes back.
        if (_stmt.step()) {
          _result = _stmt.getDouble(0)
        } else {
          _result = 0.0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same signed sum and exclusions as observeNetFlow, limited to rows whose source equals the
   * argument exactly.
   */
  public override fun observeNetFlowForSource(source: String): Flow<Double> {
    val _sql: String = """
        |
        |        SELECT COALESCE(SUM(CASE WHEN direction = 'IN' THEN amount ELSE -amount END), 0)
        |        FROM transactions
        |        WHERE source = ?
        |          AND status NOT IN ('NEEDS_REVIEW', 'IGNORED')
        |          AND internalTransfer = 0
        |        
        """.trimMargin()
    return createFlow(db, false, arrayOf("transactions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The source is bound as text to parameter 1, the only placeholder in this query.
        _stmt.bindText(_argIndex, source)
        val _result: Double
        if (_stmt.step()) {
          _result = _stmt.getDouble(0)
        } else {
          _result = 0.0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Outgoing, counted rows whose timestamp is at or after since (inclusive), oldest first, with
   * the same status and internalTransfer exclusions as the sums.
   */
  public override fun observeOutflowsSince(since: Long): Flow<List<TransactionEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM transactions
        |        WHERE direction = 'OUT'
        |          AND status NOT IN ('NEEDS_REVIEW', 'IGNORED')
        |          AND internalTransfer = 0
        |          AND timestamp >= ?
        |        ORDER BY timestamp ASC
        |        
        """.trimMargin()
    return createFlow(db, false, arrayOf("transactions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // since is bound as a Long, so it must use the same units as the stored timestamp values.
        _stmt.bindLong(_argIndex, since)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfMerchant: Int = getColumnIndexOrThrow(_stmt, "merchant")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfInternalTransfer: Int = getColumnIndexOrThrow(_stmt, "internalTransfer")
        val _columnIndexOfCoverageDays: Int = getColumnIndexOrThrow(_stmt, "coverageDays")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _result: MutableList<TransactionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TransactionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpDirection: Direction
          _tmpDirection = this@TransactionDao_Impl.directionStringToEnum(_stmt.getText(_columnIndexOfDirection))
          val _tmpMerchant: String
          _tmpMerchant = _stmt.getText(_columnIndexOfMerchant)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpStatus: Status
          _tmpStatus = this@TransactionDao_Impl.statusStringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpConfidence: Confidence
          _tmpConfidence = this@TransactionDao_Impl.confidenceStringToEnum(_stmt.getText(_columnIndexOfConfidence))
          val _tmpInternalTransfer: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfInternalTransfer).toInt()
          _tmpInternalTransfer = _tmp != 0
          val _tmpCoverageDays: Int
          _tmpCoverageDays = _stmt.getLong(_columnIndexOfCoverageDays).toInt()
          val _tmpRawText: String
          _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          _item = TransactionEntity(_tmpId,_tmpSource,_tmpAmount,_tmpDirection,_tmpMerchant,_tmpTimestamp,_tmpCategory,_tmpStatus,_tmpConfidence,_tmpInternalTransfer,_tmpCoverageDays,_tmpRawText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists rows awaiting review, oldest first; unlike the other filtered queries it does not
   * exclude internalTransfer rows.
   */
  public override fun observeNeedsReview(): Flow<List<TransactionEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM transactions
        |        WHERE status = 'NEEDS_REVIEW'
        |        ORDER BY timestamp ASC
        |        
        """.trimMargin()
    return createFlow(db, false, arrayOf("transactions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfMerchant: Int = getColumnIndexOrThrow(_stmt, "merchant")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfInternalTransfer: Int = getColumnIndexOrThrow(_stmt, "internalTransfer")
        val _columnIndexOfCoverageDays: Int = getColumnIndexOrThrow(_stmt, "coverageDays")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _result: MutableList<TransactionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TransactionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpDirection: Direction
          _tmpDirection = this@TransactionDao_Impl.directionStringToEnum(_stmt.getText(_columnIndexOfDirection))
          val _tmpMerchant: String
          _tmpMerchant = _stmt.getText(_columnIndexOfMerchant)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpStatus: Status
          _tmpStatus = this@TransactionDao_Impl.statusStringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpConfidence: Confidence
          _tmpConfidence = this@TransactionDao_Impl.confidenceStringToEnum(_stmt.getText(_columnIndexOfConfidence))
          val _tmpInternalTransfer: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfInternalTransfer).toInt()
          _tmpInternalTransfer = _tmp != 0
          val _tmpCoverageDays: Int
          _tmpCoverageDays = _stmt.getLong(_columnIndexOfCoverageDays).toInt()
          val _tmpRawText: String
          _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          _item = TransactionEntity(_tmpId,_tmpSource,_tmpAmount,_tmpDirection,_tmpMerchant,_tmpTimestamp,_tmpCategory,_tmpStatus,_tmpConfidence,_tmpInternalTransfer,_tmpCoverageDays,_tmpRawText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts rows that look like the given transaction: same source and direction, amount within
   * 0.005, and timestamp within 120000 timestamp units either way. For example, a stored 12.499
   * against 12.50 differs by 0.001 and matches, and a stored timestamp 121000 against 1000 differs
   * by exactly 120000 and still matches, while 121001 does not. Rows of every status, including
   * ignored ones, are counted.
   */
  public override suspend fun countDuplicates(
    source: String,
    amount: Double,
    direction: Direction,
    timestamp: Long,
  ): Int {
    val _sql: String = """
        |
        |        SELECT COUNT(*) FROM transactions
        |        WHERE source = ?
        |          AND ABS(amount - ?) < 0.005
        |          AND direction = ?
        |          AND ABS(timestamp - ?) <= 120000
        |        
        """.trimMargin()
    // Read-only and outside a transaction, so a concurrent insert can land between this check and
    // a caller's later insert.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindDouble(_argIndex, amount)
        _argIndex = 3
        // The direction goes through the same converter used for storage, so the text comparison
        // matches stored values.
        _stmt.bindText(_argIndex, this@TransactionDao_Impl.directionEnumToString(direction))
        _argIndex = 4
        _stmt.bindLong(_argIndex, timestamp)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // COUNT returns a single Long, narrowed to Int for the return type.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot snapshot in the same newest-first order as observeAll, read-only and outside a
   * transaction.
   */
  public override suspend fun getAll(): List<TransactionEntity> {
    val _sql: String = "SELECT * FROM transactions ORDER BY timestamp DESC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfMerchant: Int = getColumnIndexOrThrow(_stmt, "merchant")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfInternalTransfer: Int = getColumnIndexOrThrow(_stmt, "internalTransfer")
        val _columnIndexOfCoverageDays: Int = getColumnIndexOrThrow(_stmt, "coverageDays")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _result: MutableList<TransactionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TransactionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpDirection: Direction
          _tmpDirection = this@TransactionDao_Impl.directionStringToEnum(_stmt.getText(_columnIndexOfDirection))
          val _tmpMerchant: String
          _tmpMerchant = _stmt.getText(_columnIndexOfMerchant)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpStatus: Status
          _tmpStatus = this@TransactionDao_Impl.statusStringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpConfidence: Confidence
          _tmpConfidence = this@TransactionDao_Impl.confidenceStringToEnum(_stmt.getText(_columnIndexOfConfidence))
          val _tmpInternalTransfer: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfInternalTransfer).toInt()
          _tmpInternalTransfer = _tmp != 0
          val _tmpCoverageDays: Int
          _tmpCoverageDays = _stmt.getLong(_columnIndexOfCoverageDays).toInt()
          val _tmpRawText: String
          _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          _item = TransactionEntity(_tmpId,_tmpSource,_tmpAmount,_tmpDirection,_tmpMerchant,_tmpTimestamp,_tmpCategory,_tmpStatus,_tmpConfidence,_tmpInternalTransfer,_tmpCoverageDays,_tmpRawText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row in a single write transaction; open Flows then run again and emit an empty
   * list or 0.0.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(db, false, true) { _connection
      ->
    val _sql: String = "DELETE FROM transactions"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // One step executes the DELETE; it returns no rows, so the result of step is not checked.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The names written here must equal the literals used in the queries ('IN', 'OUT',
   * 'NEEDS_REVIEW', 'IGNORED'); renaming an enum constant would stop those filters from matching,
   * and existing rows would fail to convert back.
   */
  private fun directionEnumToString(_value: Direction): String = when (_value) {
    Direction.IN -> "IN"
    Direction.OUT -> "OUT"
  }

  /**
   * Each Status constant is written as its own name; the when covers all four, so adding a
   * constant to Status requires a branch here.
   */
  private fun statusEnumToString(_value: Status): String = when (_value) {
    Status.OBSERVED -> "OBSERVED"
    Status.VERIFIED -> "VERIFIED"
    Status.NEEDS_REVIEW -> "NEEDS_REVIEW"
    Status.IGNORED -> "IGNORED"
  }

  /**
   * Confidence is stored by name exactly like Status and Direction, with one branch per constant.
   */
  private fun confidenceEnumToString(_value: Confidence): String = when (_value) {
    Confidence.HIGH -> "HIGH"
    Confidence.LOW -> "LOW"
  }

  /**
   * Inverse of directionEnumToString; any text other than the two names throws instead of
   * returning a default.
   */
  private fun directionStringToEnum(_value: String): Direction = when (_value) {
    "IN" -> Direction.IN
    "OUT" -> Direction.OUT
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: $_value")
  }

  /**
   * Inverse of statusEnumToString; the comparison is case-sensitive, so 'ignored' in lowercase
   * throws.
   */
  private fun statusStringToEnum(_value: String): Status = when (_value) {
    "OBSERVED" -> Status.OBSERVED
    "VERIFIED" -> Status.VERIFIED
    "NEEDS_REVIEW" -> Status.NEEDS_REVIEW
    "IGNORED" -> Status.IGNORED
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: $_value")
  }

  /**
   * Inverse of confidenceEnumToString, with the same throw on unknown text as the other readers.
   */
  private fun confidenceStringToEnum(_value: String): Confidence = when (_value) {
    "HIGH" -> Confidence.HIGH
    "LOW" -> Confidence.LOW
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: $_value")
  }

  public companion object {
    /**
     * This class needs no type converters supplied from outside, since its enum conversions are
     * all private functions above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
