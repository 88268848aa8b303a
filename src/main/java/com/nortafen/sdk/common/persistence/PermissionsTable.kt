/*
 * Names the Permissions table and its columns and holds the SQL that creates it. UniKeyDatabase
 * uses these constants to build its where clauses and content values.
 */
package com.nortafen.sdk.common.persistence

internal object PermissionsTable {
    const val NAME = "Permissions"
    /**
     * Primary key, which UniKeyDatabase fills with the permission id.
     */
    const val ID_COL = "_id"

    /**
     * UniKeyDatabase also uses this name as the lock column of the devices table, so renaming it
     * affects both tables.
     */
    const val LOCK_ID_COL = "lock_id"
    const val NAME_COL = "name"
    const val MESSAGE_COL = "message"

    /**
     * The column is still created below, so existing rows and the schema keep it.
     */
    @Deprecated("this is always null. use the certificate column in the devices table instead")
    const val CERTIFICATE_COL = "certificate"

    const val GRANTEE_ID_COL = "grantee_id"
    const val GRANTEE_FIRST_NAME_COL = "grantee_firstname"
    const val GRANTEE_LAST_NAME_COL = "grantee_lastname"
    const val GRANTEE_USERNAME_COL = "grantee_username"

    const val GRANTOR_ID_COL = "grantor_id"
    const val GRANTOR_FIRST_NAME_COL = "grantor_firstname"
    const val GRANTOR_LAST_NAME_COL = "grantor_lastname"
    const val GRANTOR_USERNAME_COL = "grantor_username"

    const val STATUS_COL = "status"
    const val TYPE_COL = "type"
    const val VALID_FROM_COL = "validFrom"
    const val VALID_TO_COL = "validTo"
    const val START_COL = "start"
    const val END_COL = "end"
    const val EXPIRY_COL = "expiry"
    const val UPGRADE_STATUS_COL = "upgradeStatus"

    /**
     * Because of IF NOT EXISTS, running this on a database that already has the table changes
     * nothing, so a column added here will not reach existing installs. Every column except the
     * key is nullable TEXT, dates and status included.
     */
    internal const val CREATE =
        "CREATE TABLE IF NOT EXISTS $NAME (" +
                "$ID_COL TEXT NOT NULL PRIMARY KEY, " +
                "$LOCK_ID_COL TEXT, " +
                "$NAME_COL TEXT, " +
                "$MESSAGE_COL TEXT, " +
                "$CERTIFICATE_COL TEXT, " +
                "$GRANTEE_ID_COL TEXT, " +
                "$GRANTEE_FIRST_NAME_COL TEXT, " +
                "$GRANTEE_LAST_NAME_COL TEXT, " +
                "$GRANTEE_USERNAME_COL TEXT, " +
                "$GRANTOR_ID_COL TEXT, " +
                "$GRANTOR_FIRST_NAME_COL TEXT, " +
                "$GRANTOR_LAST_NAME_COL TEXT, " +
                "$GRANTOR_USERNAME_COL TEXT, " +
                "$STATUS_COL TEXT, " +
                "$TYPE_COL TEXT, " +
                "$VALID_FROM_COL TEXT, " +
                "$VALID_TO_COL TEXT, " +
                "$START_COL TEXT, " +
                "$END_COL TEXT, " +
                "$EXPIRY_COL TEXT, " +
                "$UPGRADE_STATUS_COL TEXT)"
}
