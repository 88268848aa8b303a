/*
 * Reads and writes the two sequence numbers kept in each row of the Locks table, keyed by the
 * lock's UUID. get wraps a query in a Maybe, and store wraps an update in a Completable. Both
 * build the same _id filter, so a value written by store for a lock is what get returns for that
 * UUID. No work runs until the returned stream is subscribed.
 */
package com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory.data.local

import android.content.ContentValues
import com.nortafen.sdk.common.persistence.Database
import com.nortafen.sdk.residential.legacy.serverlocksync.lockhistory.data.remote.response.LockHistoryResponse
import com.nortafen.sdk.support.logging.Unilog
import com.nortafen.sdk.support.protocol.model.LockSequenceNumbers
import io.reactivex.Completable
import io.reactivex.Maybe
import net.sqlcipher.Cursor
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SequenceNumberLocalDataStore @Inject constructor(private val database: Database) : SequenceNumberDataStore {
    companion object {
        private val tableName = "Locks"
        /**
         * The UUID is placed straight into the WHERE text rather than bound as an argument. Both
         * get and store use this filter.
         */
        private val rowIdWhereFormat = "_id='%s'"

        private val sequenceNumberColumn = "sequenceNumber"
        private val historySequenceNumberColumn = "historySequenceNumber"

        private val projectionColumns = arrayOf(
            sequenceNumberColumn,
            historySequenceNumberColumn
        )
    }

    /**
     * Emits the pair when a row matches. It completes empty when the cursor has no rows or is
     * null, so callers must handle an empty Maybe.
     */
    override fun get(uuid: UUID): Maybe<LockSequenceNumbers> {
        return Maybe.create { emitter ->
            val where = String.format(rowIdWhereFormat, uuid.toString())
            val cursor: Cursor? = database.query(tableName, projectionColumns, where)
            cursor?.let {
                if (it.moveToFirst()) {
                    // Both columns are read as Int and widened to Long for LockSequenceNumbers.
                    val sequenceNumber = it.getInt(it.getColumnIndex(sequenceNumberColumn))
                    val historySequenceNumber = it.getInt(it.getColumnIndex(historySequenceNumberColumn))
                    Unilog.v("SEQUENCE NUMBER $sequenceNumber")
                    Unilog.v("HISTORY SEQUENCE NUMBER $historySequenceNumber")
                    emitter.onSuccess(LockSequenceNumbers(sequenceNumber.toLong(), historySequenceNumber.toLong()))
                } else {
                    Unilog.w("Cursor providing sequence number data was empty!")
                    emitter.onComplete()
                }
                // The cursor is closed only on the non-null path, after the emitter has already
                // been signalled.
                it.close()
            } ?: {
                Unilog.w("Cursor was null!")
                emitter.onComplete()
            }()
        }
    }

    /**
     * Updates the existing row for response.lockId and never inserts one. The Completable
     * completes even when no row matches. If database.update throws, Completable.create turns the
     * exception into onError.
     */
    override fun store(response: LockHistoryResponse): Completable {
        return Completable.create { emitter ->
            val values = ContentValues()
            values.put(sequenceNumberColumn, response.sequenceNumber.toLong())
            values.put(historySequenceNumberColumn, response.historySequenceNumber.toLong())
            val where = String.format(rowIdWhereFormat, response.lockId.toString())
            Unilog.i("Storing sequenceNumber " + response.sequenceNumber)
            Unilog.i("Storing historySequenceNumber " + response.historySequenceNumber)
            database.update(tableName, values, where)
            emitter.onComplete()
        }
    }
}
