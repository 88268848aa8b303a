/*
 * Dagger module that binds each use-case interface to its implementation and provides the SQL
 * statement used to delete readers. The abstract @Binds methods only map types, while the
 * companion object holds the one concrete provider.
 */
package com.nortafen.sdk.commercial.dagger.modules

import androidx.sqlite.db.SupportSQLiteDatabase

import com.squareup.sqldelight.SqlDelightStatement
import com.nortafen.sdk.commercial.usecase.DeleteReaders
import com.nortafen.sdk.commercial.usecase.ReconcileCredentials
import com.nortafen.sdk.commercial.usecase.UpdateReaderName
import com.nortafen.sdk.commercial.usecase.impl.DeleteReadersImpl
import com.nortafen.sdk.commercial.usecase.impl.ReconcileCredentialsImpl
import com.nortafen.sdk.commercial.usecase.impl.UpdateReaderNameImpl
import com.nortafen.sdk.commercial.usecase.impl.UpdateServerPublicCertificateInteractor
import com.nortafen.sdk.common.usecase.UpdateServerPublicCertificate

import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.Reusable

import kotlin.jvm.JvmStatic

import wallet.db.ReaderModel

@Module
internal abstract class UseCaseModule {

    @Binds
    @Reusable
    internal abstract fun bindsUpdateServerPublicCertificate(impl: UpdateServerPublicCertificateInteractor): UpdateServerPublicCertificate

    @Binds
    internal abstract fun bindsDeleteReaders(impl: DeleteReadersImpl): DeleteReaders

    @Binds
    internal abstract fun bindsReconcileCredentials(impl: ReconcileCredentialsImpl): ReconcileCredentials

    @Binds
    internal abstract fun bindsUpdateReaderName(impl: UpdateReaderNameImpl): UpdateReaderName

    @Module
    companion object {
        @JvmStatic
        @Provides
        @JvmName("deleteReadersSqlStatement\$sdk_productionRelease")
        internal fun deleteReadersSqlStatement(sqLiteDatabase: SupportSQLiteDatabase): SqlDelightStatement {
            // The provider is unscoped, so each injection gets a new delete statement bound to the
            // database it was given.
            return ReaderModel.ReaderDeleteStatement(sqLiteDatabase)
        }
    }
}
