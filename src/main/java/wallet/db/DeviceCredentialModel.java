/*
 * Describes device_credential rows, each linked to an organization, along with the SQL that lists,
 * inserts and clears them. DeviceCredentialQueries holds the creator and the adapters for
 * credential type and status. Its selectAll query joins each credential to its organization, and
 * joinOrganization pairs these queries with OrganizationQueries into a mapper that builds both
 * objects from one cursor row. The same adapters encode enums in the insert statement and decode
 * them in that mapper.
 */
package wallet.db;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.squareup.sqldelight.ColumnAdapter;
import com.squareup.sqldelight.RowMapper;
import com.squareup.sqldelight.SqlDelightQuery;
import com.squareup.sqldelight.SqlDelightStatement;
import com.squareup.sqldelight.internal.TableSet;
import com.nortafen.sdk.commercial.network.wallet.values.DeviceCredential;

public interface DeviceCredentialModel {
  @NonNull
  String id();

  @NonNull
  DeviceCredential.CredentialType credential_type();

  @Nullable
  String facility_code();

  @Nullable
  String card_number();

  @Nullable
  String credential_data();

  @Nullable
  Integer credential_data_bit_length();

  @Nullable
  String label();

  @NonNull
  DeviceCredential.CredentialStatus status();

  /**
   * Takes all nine stored columns in table order, including organization, which the model
   * interface itself does not expose.
   */
  interface DeviceCredentialCreator<T extends DeviceCredentialModel> {
    T create(@NonNull String id, @Nullable String organization, @NonNull DeviceCredential.CredentialType credential_type, @Nullable String facility_code, @Nullable String card_number, @Nullable String credential_data, @Nullable Integer credential_data_bit_length, @Nullable String label, @NonNull DeviceCredential.CredentialStatus status);
  }

  /**
   * Has no members of its own; a DeviceCredentialJoinCreator produces it from a credential and its
   * organization.
   */
  interface DeviceCredentialWithOrganization<T1 extends DeviceCredentialModel, T2 extends OrganizationModel> {
  }

  final class DeviceCredentialQueries<T extends DeviceCredentialModel> {
    public final DeviceCredentialCreator<T> creator;

    public DeviceCredentialQueries(DeviceCredentialCreator<T> creator,
        ColumnAdapter<DeviceCredential.CredentialType, String> typeAdapter,
        ColumnAdapter<DeviceCredential.CredentialStatus, String> statusAdapter) {
      this.creator = creator;
      this.typeAdapter = typeAdapter;
      this.statusAdapter = statusAdapter;
    }

    public final ColumnAdapter<DeviceCredential.CredentialType, String> typeAdapter;

    public final ColumnAdapter<DeviceCredential.CredentialStatus, String> statusAdapter;

    public SqlDelightQuery selectAll() {
      // This is an inner JOIN, so a credential whose organization is NULL or names no existing
      // organization row is left out of the result.
      String sql = ""
          + "SELECT *\n"
          + "FROM device_credential\n"
          + "JOIN organization ON device_credential.organization = organization.id";
      // Both tables go in the TableSet because a change to either one can change the joined
      // result.
      return new com.squareup.sqldelight.SqlDelightQuery(sql, new TableSet("device_credential", "organization"));
    }

    /**
     * Builds the joined mapper without running anything; the caller pairs it with the selectAll
     * query so that credential and organization objects come from the same row.
     */
    public <T2 extends OrganizationModel, R extends DeviceCredentialWithOrganization<T, T2>> DeviceCredentialJoinMapper<T, T2, R> joinOrganization(
          DeviceCredentialJoinCreator<T, T2, R> joinCreator,
          OrganizationModel.OrganizationQueries<T2> organizationQueries) {
      return new DeviceCredentialJoinMapper<>(joinCreator, this, organizationQueries);
    }
  }

  final class DeviceCredentialInsertStatement extends SqlDelightStatement {
    private final DeviceCredentialQueries<? extends DeviceCredentialModel> queries;

    public DeviceCredentialInsertStatement(SupportSQLiteDatabase database,
        DeviceCredentialQueries<? extends DeviceCredentialModel> queries) {
      super("device_credential", database.compileStatement(""
          + "INSERT OR REPLACE INTO device_credential(id, organization, credential_type, facility_code, card_number, credential_data, credential_data_bit_length, label, status)\n"
          + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"));
      this.queries = queries;
    }

    /**
     * Binds placeholders 1 through 9 in the order of the column list; each nullable argument binds
     * SQL NULL when absent instead of a string.
     */
    public void bindValues(@NonNull String id, @Nullable String organization,
        @NonNull DeviceCredential.CredentialType credential_type,
        @Nullable String facility_code, @Nullable String card_number,
        @Nullable String credential_data, @Nullable Integer credential_data_bit_length,
        @Nullable String label, @NonNull DeviceCredential.CredentialStatus status) {
      bindString(1, id);
      if (organization == null) bindNull(2); else bindString(2, organization);
      bindString(3,queries.typeAdapter.encode(credential_type));
      if (facility_code == null) bindNull(4); else bindString(4, facility_code);
      if (card_number == null) bindNull(5); else bindString(5, card_number);
      if (credential_data == null) bindNull(6); else bindString(6, credential_data);
      // Auto-unboxing widens the Integer to long for bindLong; for example, a bit length of 26 is
      // stored as the integer 26.
      if (credential_data_bit_length == null) bindNull(7); else bindLong(7, credential_data_bit_length);
      if (label == null) bindNull(8); else bindString(8, label);
      bindString(9,queries.statusAdapter.encode(status));
    }
  }

  final class DeviceCredentialDeleteStatement extends SqlDelightStatement {
    public DeviceCredentialDeleteStatement(SupportSQLiteDatabase database) {
      // Has no WHERE clause, so it clears the table; rows in organization are not touched.
      super("device_credential", database.compileStatement(""
          + "DELETE FROM device_credential"));
    }
  }

  final class DeviceCredentialJoinMapper<T1 extends DeviceCredentialModel, T2 extends OrganizationModel, T extends DeviceCredentialWithOrganization<T1, T2>>
      implements RowMapper<T> {
    private final DeviceCredentialJoinCreator<T1, T2, T> joinCreator;

    private final DeviceCredentialQueries<T1> queries;

    private final OrganizationModel.OrganizationQueries<T2> organizationQueries;

    public DeviceCredentialJoinMapper(DeviceCredentialJoinCreator<T1, T2, T> joinCreator,
        DeviceCredentialQueries<T1> queries,
        OrganizationModel.OrganizationQueries<T2> organizationQueries) {
      this.joinCreator = joinCreator;
      this.queries = queries;
      this.organizationQueries = organizationQueries;
    }

    @Override
    public T map(@NonNull Cursor cursor) {
      // A SELECT * over a join lists the left table's columns first, so positions 0 to 8 are the
      // nine device_credential columns and 9 and 10 are the organization's id and name. Adding a
      // column to device_credential would move the organization to 10 and 11 and break this
      // mapping. Nullable columns are tested with isNull first so absent values come back as null,
      // and position 6 is read with getInt and boxed.
      return joinCreator.create(queries.creator.create(cursor.getString(0), cursor.isNull(1) ? null : cursor.getString(1), queries.typeAdapter.decode(cursor.getString(2)), cursor.isNull(3) ? null : cursor.getString(3), cursor.isNull(4) ? null : cursor.getString(4), cursor.isNull(5) ? null : cursor.getString(5), cursor.isNull(6) ? null : cursor.getInt(6), !cursor.isNull(7) ? cursor.getString(7) : null, queries.statusAdapter.decode(cursor.getString(8))), organizationQueries.creator.create(cursor.getString(9), cursor.getString(10)));
    }
  }

  interface DeviceCredentialJoinCreator<T1 extends DeviceCredentialModel, T2 extends OrganizationModel, T extends DeviceCredentialWithOrganization<T1, T2>> {
    T create(T1 device_credential, T2 organization);
  }
}
