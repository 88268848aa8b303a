/*
 * Holds one Permissions row's text columns, read once at construction through fromCursor at the
 * cursor's current position. Each column is looked up by name with a scan that prefers the
 * earliest matching column. So when Permissions is joined first with a table that repeats names
 * such as _id, the Permissions values are still the ones read. Absent columns become null.
 */
package com.nortafen.sdk.residential.persistence.impl;

import android.database.Cursor;

/**
 * A row of the Permissions table: a user's key on a lock.
 */
public class Permission {
    /**
     * Every field is set once in the constructor and never changes, and each is null when its
     * column is missing from the cursor.
     */
    private final String id;
    private final String lockId;
    private final String status;
    private final String type;
    private final String start;
    private final String end;
    private final String granteeId;
    private final String granteeUsername;
    private final String granteeFirstName;
    private final String granteeLastName;
    private final String grantorId;
    private final String grantorUsername;
    private final String grantorFirstName;
    private final String grantorLastName;

    /**
     * The caller must already have moved the cursor to a row, because the constructor reads it in
     * place and never moves it.
     */
    private Permission(Cursor cursor) {
        id = string(cursor, "_id");
        lockId = string(cursor, "lock_id");
        status = string(cursor, "status");
        type = string(cursor, "type");
        start = string(cursor, "start");
        end = string(cursor, "end");
        granteeId = string(cursor, "grantee_id");
        granteeUsername = string(cursor, "grantee_username");
        granteeFirstName = string(cursor, "grantee_firstname");
        granteeLastName = string(cursor, "grantee_lastname");
        grantorId = string(cursor, "grantor_id");
        grantorUsername = string(cursor, "grantor_username");
        grantorFirstName = string(cursor, "grantor_firstname");
        grantorLastName = string(cursor, "grantor_lastname");
    }

    /**
     * Reads the permission at the cursor's current row. In a joined row the Permissions columns
     * come first, so each name is read from them.
     */
    public static Permission fromCursor(Cursor cursor) {
        return new Permission(cursor);
    }

    /**
     * Starts from getColumnIndex's answer, then checks every earlier column for a case-insensitive
     * match and takes the first one. For example, with _id at 0 and 12, if getColumnIndex gives
     * 12, the loop stops at 0.
     */
    private static String string(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        String[] names = cursor.getColumnNames();
        for (int i = 0; i < index; i++) {
            if (column.equalsIgnoreCase(names[i])) {
                index = i;
                break;
            }
        }
        // A column that getColumnIndex cannot find gives -1, so the loop does not run and null is
        // returned.
        return index < 0 ? null : cursor.getString(index);
    }

    public String getId() { return id; }

    public String getLockId() { return lockId; }

    public String getStatus() { return status; }

    public String getType() { return type; }

    public String getStart() { return start; }

    public String getEnd() { return end; }

    public String getGranteeId() { return granteeId; }

    public String getGranteeUsername() { return granteeUsername; }

    public String getGranteeFirstName() { return granteeFirstName; }

    public String getGranteeLastName() { return granteeLastName; }

    public String getGrantorId() { return grantorId; }

    public String getGrantorUsername() { return grantorUsername; }

    public String getGrantorFirstName() { return grantorFirstName; }

    public String getGrantorLastName() { return grantorLastName; }
}
