/*
 * Describes reader rows, each tied to an organization and carrying firmware details, along with
 * the SQL that finds, inserts and clears them. ReaderQueries holds the creator, and byOrganization
 * returns readers joined with their organization for a single organization. joinOrganization
 * builds a mapper that turns each joined row into a reader object and an organization object
 * through the two creators.
 */
package wallet.db;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteProgram;

import com.squareup.sqldelight.RowMapper;
import com.squareup.sqldelight.SqlDelightQuery;
import com.squareup.sqldelight.SqlDelightStatement;
import com.squareup.sqldelight.internal.TableSet;

public interface ReaderModel {
  @NonNull
  String id();

  @Nullable
  String name();

  @NonNull
  String firmwareVersion();

  long isUpgradeAvailable();

  @Nullable
  String availableFirmwareVersion();

  interface ReaderCreator<T extends ReaderModel> {
    /**
     * Takes all six stored columns in table order, including organization, which the model
     * interface does not expose.
     */
    T create(@NonNull String id, @Nullable String name, @NonNull String organization, @NonNull String firmwareVersion, long isUpgradeAvailable, @Nullable String availableFirmwareVersion);
  }

  /**
   * Has no members of its own; ReaderJoinCreator builds it from a reader and its organization.
   */
  interface ReaderWithOrganization<T1 extends ReaderModel, T2 extends OrganizationModel> {
  }

  final class ReaderQueries<T extends ReaderModel> {
    public final ReaderCreator<T> creator;

    public ReaderQueries(ReaderCreator<T> creator) {
      this.creator = creator;
    }

    /**
     * Only captures the organization id; it is bound when the query runs.
     */
    public SqlDelightQuery byOrganization(@NonNull String organization) {
      return new ReaderByOrganizationQuery(organization);
    }

    public <T2 extends OrganizationModel, R extends ReaderWithOrganization<T, T2>> ReaderJoinMapper<T, T2, R> joinOrganization(
          ReaderJoinCreator<T, T2, R> joinCreator,
          OrganizationModel.OrganizationQueries<T2> organizationQueries) {
      return new ReaderJoinMapper<>(joinCreator, this, organizationQueries);
    }

    private final class ReaderByOrganizationQuery extends SqlDelightQuery {
      @NonNull
      private final String organization;

      ReaderByOrganizationQuery(@NonNull String organization) {
        // The inner JOIN drops readers whose organization has no matching row, and ?1 is the
        // single placeholder that bindTo fills.
        super("SELECT *\nFROM reader\nJOIN organization ON reader.organization = organization.id\nWHERE organization = ?1", new TableSet("reader", "organization"));
        this.organization = organization;
      }

      @Override
      public void bindTo(SupportSQLiteProgram program) {
        program.bindString(1, organization);
      }
    }
  }

  final class ReaderInsertStatement extends SqlDelightStatement {
    public ReaderInsertStatement(SupportSQLiteDatabase database) {
      super("reader", database.compileStatement(""
          + "INSERT OR REPLACE INTO reader (id, name, organization, firmwareVersion, isUpgradeAvailable, availableFirmwareVersion)\n"
          + "VALUES (?, ?, ?, ?, ?, ?)"));
    }

    /**
     * Binds the six placeholders in column-list order; isUpgradeAvailable is stored as an integer
     * through bindLong.
     */
    public void bindValues(@NonNull String id, @NonNull String name, @NonNull String organization,
        @NonNull String firmwareVersion, long isUpgradeAvailable,
        @NonNull String availableFirmwareVersion) {
      bindString(1, id);
      bindString(2, name);
      bindString(3, organization);
      bindString(4, firmwareVersion);
      bindLong(5, isUpgradeAvailable);
      bindString(6, availableFirmwareVersion);
    }
  }

  final class ReaderDeleteStatement extends SqlDelightStatement {
    public ReaderDeleteStatement(SupportSQLiteDatabase database) {
      // Has no WHERE clause, so it removes every reader row.
      super("reader", database.compileStatement(""
          + "DELETE FROM reader"));
    }
  }

  final class ReaderJoinMapper<T1 extends ReaderModel, T2 extends OrganizationModel, T extends ReaderWithOrganization<T1, T2>>
      implements RowMapper<T> {
    private final ReaderJoinCreator<T1, T2, T> joinCreator;

    private final ReaderQueries<T1> queries;

    private final OrganizationModel.OrganizationQueries<T2> organizationQueries;

    public ReaderJoinMapper(ReaderJoinCreator<T1, T2, T> joinCreator,
        ReaderQueries<T1> queries,
        OrganizationModel.OrganizationQueries<T2> organizationQueries) {
      this.joinCreator = joinCreator;
      this.queries = queries;
      this.organizationQueries = organizationQueries;
    }

    @Override
    public T map(@NonNull Cursor cursor) {
      // Positions 0 to 5 are the reader columns, with the organization id at 2 and
      // isUpgradeAvailable read as a long at 4. Positions 6 and 7 are the joined organization's id
      // and name, because SELECT * lists the reader columns first. Adding a column to reader would
      // shift those two positions.
      return joinCreator.create(queries.creator.create(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4), cursor.getString(5)), organizationQueries.creator.create(cursor.getString(6), cursor.getString(7)));
    }
  }

  interface ReaderJoinCreator<T1 extends ReaderModel, T2 extends OrganizationModel, T extends ReaderWithOrganization<T1, T2>> {
    T create(T1 reader, T2 organization);
  }
}
