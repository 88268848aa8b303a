/*
 * Deletes stored readers by executing the injected SqlDelight statement and logging how many rows
 * it removed.
 */
package com.nortafen.sdk.commercial.usecase.impl

import com.squareup.sqldelight.SqlDelightStatement
import com.nortafen.sdk.commercial.usecase.DeleteReaders
import com.nortafen.sdk.support.logging.Unilog
import io.reactivex.Completable
import javax.inject.Inject

internal class DeleteReadersImpl @Inject constructor(
  private val deleteStatement: SqlDelightStatement
) : DeleteReaders {

  /**
   * Nothing runs until subscription, and each subscription executes the delete again.
   */
  override fun invoke() = Completable.create {
    val deletedRows = deleteStatement.executeUpdateDelete()
    Unilog.d("Deleted $deletedRows reader(s)")
    it.onComplete()
  }

}
