/*
 * Describes rows of the capability table and the SQL that reads, writes and clears them.
 * CapabilityQueries holds the caller's creator and two ColumnAdapters that turn Type and
 * Availability into text and back. The insert statement and the row mapper both reach those
 * adapters through a CapabilityQueries, so one instance encodes on write and decodes on read.
 * Reads filter by device credential, inserts replace any row they collide with, and the delete
 * statement empties the table.
 */
package wallet.db;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteProgram;

import com.squareup.sqldelight.ColumnAdapter;
import com.squareup.sqldelight.RowMapper;
import com.squareup.sqldelight.SqlDelightQuery;
import com.squareup.sqldelight.SqlDelightStatement;
import com.squareup.sqldelight.internal.TableSet;
import com.nortafen.sdk.commercial.network.wallet.values.Capability;

public interface CapabilityModel {
  @NonNull
  Capability.Type type();

  @NonNull
  Capability.Availability status();

  /**
   * Receives the device credential as well as type and status, so an implementation can keep all
   * three stored columns even though the model exposes only two.
   */
  interface CapabilityCreator<T extends CapabilityModel> {
    T create(@NonNull String device_credential, @NonNull Capability.Type type, @NonNull Capability.Availability status);
  }

  final class CapabilityQueries<T extends CapabilityModel> {
    public final CapabilityCreator<T> creator;

    /**
     * Pass the same adapters everywhere this table is used, because text written by one adapter
     * must decode with the adapter that reads it back.
     */
    public CapabilityQueries(CapabilityCreator<T> creator,
        ColumnAdapter<Capability.Type, String> typeAdapter,
        ColumnAdapter<Capability.Availability, String> availabilityAdapter) {
      this.creator = creator;
      this.typeAdapter = typeAdapter;
      this.availabilityAdapter = availabilityAdapter;
    }

    public final ColumnAdapter<Capability.Type, String> typeAdapter;

    public final ColumnAdapter<Capability.Availability, String> availabilityAdapter;

    /**
     * Only captures the argument; it is bound to the SQL later, when the query runs and calls
     * bindTo.
     */
    public SqlDelightQuery byDeviceCredential(@NonNull String device_credential) {
      return new CapabilityByCredentialQuery(device_credential);
    }

    public CapabilityRowMapper<T> rowMapper() {
      return new CapabilityRowMapper<T>(this);
    }

    private final class CapabilityByCredentialQuery extends SqlDelightQuery {
      @NonNull
      private final String device_credential;

      CapabilityByCredentialQuery(@NonNull String device_credential) {
        // The TableSet names the table this query reads, so change notifications for capability
        // can be matched to it.
        super("SELECT *\nFROM capability\nWHERE device_credential = ?1", new TableSet("capability"));
        this.device_credential = device_credential;
      }

      @Override
      public void bindTo(SupportSQLiteProgram program) {
        // The @NonNull annotation is not checked at runtime, so a null still arrives here and
        // binds SQL NULL, and since "= NULL" is never true the query then returns no rows.
        if (device_credential == null) {
          program.bindNull(1);
        } else {
          program.bindString(1, device_credential);
        }
      }
    }
  }

  final class CapabilityInsertStatement extends SqlDelightStatement {
    private final CapabilityQueries<? extends CapabilityModel> queries;

    public CapabilityInsertStatement(SupportSQLiteDatabase database,
        CapabilityQueries<? extends CapabilityModel> queries) {
      // INSERT OR REPLACE deletes any existing row that breaks a uniqueness constraint before
      // inserting, so re-saving the same key overwrites rather than fails.
      super("capability", database.compileStatement(""
          + "INSERT OR REPLACE INTO capability(device_credential, type, status)\n"
          + "VALUES (?, ?, ?)"));
      this.queries = queries;
    }

    /**
     * Fills the three placeholders in column-list order and must be called before each execution;
     * the enums are stored as the strings their adapters produce.
     */
    public void bindValues(@NonNull String device_credential, @NonNull Capability.Type type,
        @NonNull Capability.Availability status) {
      if (device_credential == null) bindNull(1); else bindString(1, device_credential);
      bindString(2,queries.typeAdapter.encode(type));
      bindString(3,queries.availabilityAdapter.encode(status));
    }
  }

  final class CapabilityDeleteStatement extends SqlDelightStatement {
    public CapabilityDeleteStatement(SupportSQLiteDatabase database) {
      // Has no WHERE clause, so executing it removes every capability row.
      super("capability", database.compileStatement(""
          + "DELETE FROM capability"));
    }
  }

  final class CapabilityRowMapper<T extends CapabilityModel> implements RowMapper<T> {
    private final CapabilityQueries<T> queries;

    public CapabilityRowMapper(CapabilityQueries<T> queries) {
      this.queries = queries;
    }

    @Override
    public T map(@NonNull Cursor cursor) {
      // Reads by position 0, 1 and 2, which assumes SELECT * returns device_credential, type and
      // status in that order; reordering the table's columns would feed the wrong values to the
      // adapters.
      return queries.creator.create(cursor.isNull(0) ? null : cursor.getString(0), queries.typeAdapter.decode(cursor.getString(1)), queries.availabilityAdapter.decode(cursor.getString(2)));
    }
  }
}
