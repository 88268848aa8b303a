// Stand-in for SQLCipher's query builder (its native library does not load on the host JVM): builds
// the query with android.database.sqlite's builder on the plain database.
package net.sqlcipher.database;

public class SQLiteQueryBuilder {
    private final android.database.sqlite.SQLiteQueryBuilder builder = new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String tables) {
        builder.setTables(tables);
    }

    public net.sqlcipher.Cursor query(SQLiteDatabase db, String[] columns, String selection, String[] selectionArgs,
                                      String groupBy, String having, String sortOrder) {
        return new SQLiteDatabase.PlainCursor(builder.query(db.db, columns, selection, selectionArgs, groupBy, having, sortOrder));
    }
}
