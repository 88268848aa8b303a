/*
 * Describes organization rows, each an id and a name, and the SQL that lists, inserts and clears
 * them. The creator held by OrganizationQueries builds objects both here and in the credential and
 * reader join mappers, which reuse it for the joined columns.
 */
package wallet.db;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.squareup.sqldelight.RowMapper;
import com.squareup.sqldelight.SqlDelightQuery;
import com.squareup.sqldelight.SqlDelightStatement;
import com.squareup.sqldelight.internal.TableSet;

public interface OrganizationModel {
  @NonNull
  String id();

  @NonNull
  String name();

  interface OrganizationCreator<T extends OrganizationModel> {
    T create(@NonNull String id, @NonNull String name);
  }

  final class OrganizationQueries<T extends OrganizationModel> {
    public final OrganizationCreator<T> creator;

    public OrganizationQueries(OrganizationCreator<T> creator) {
      this.creator = creator;
    }

    /**
     * Has no parameters to bind, so the query can run as it is.
     */
    public SqlDelightQuery selectAll() {
      String sql = ""
          + "SELECT * FROM organization";
      return new com.squareup.sqldelight.SqlDelightQuery(sql, new TableSet("organization"));
    }

    public OrganizationRowMapper<T> rowMapper() {
      return new OrganizationRowMapper<T>(this);
    }
  }

  final class OrganizationInsertStatement extends SqlDelightStatement {
    public OrganizationInsertStatement(SupportSQLiteDatabase database) {
      // INSERT OR REPLACE overwrites a row that collides on a unique key, so saving an
      // organization again updates its name instead of failing.
      super("organization", database.compileStatement(""
          + "INSERT OR REPLACE INTO organization (id, name)\n"
          + "VALUES (?, ?)"));
    }

    /**
     * The id goes to the first placeholder and the name to the second, matching the column list.
     */
    public void bindValues(@NonNull String id, @NonNull String name) {
      bindString(1, id);
      bindString(2, name);
    }
  }

  final class OrganizationDeleteStatement extends SqlDelightStatement {
    public OrganizationDeleteStatement(SupportSQLiteDatabase database) {
      // Empties the table; any rows in other tables that refer to these organizations are left as
      // they are.
      super("organization", database.compileStatement(""
          + "DELETE FROM organization"));
    }
  }

  final class OrganizationRowMapper<T extends OrganizationModel> implements RowMapper<T> {
    private final OrganizationQueries<T> queries;

    public OrganizationRowMapper(OrganizationQueries<T> queries) {
      this.queries = queries;
    }

    @Override
    public T map(@NonNull Cursor cursor) {
      // Reads positions 0 and 1 as id and name, so it assumes the table holds those two columns in
      // that order.
      return queries.creator.create(cursor.getString(0), cursor.getString(1));
    }
  }
}
