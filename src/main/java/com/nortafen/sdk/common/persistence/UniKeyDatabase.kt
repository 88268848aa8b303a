package com.nortafen.sdk.common.persistence

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import com.google.gson.Gson
import com.nortafen.sdk.commercial.network.wallet.values.Permission
import com.nortafen.sdk.common.persistence.PermissionsTable.ID_COL
import com.nortafen.sdk.common.persistence.PermissionsTable.LOCK_ID_COL
import com.nortafen.sdk.residential.network.legacy.model.UserFeature
import com.nortafen.sdk.support.crypto.KeyBundle
import com.nortafen.sdk.support.logging.Unilog
import com.nortafen.sdk.support.util.Assert
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import net.sqlcipher.Cursor
import org.json.JSONObject

/**
 * Reads and writes the Locks, Devices, Permissions, Certificates, Profile and UserFeatures tables
 * through Database.
 */
@Singleton
internal class UniKeyDatabase
@Inject
internal constructor(
    private val database: Database,
    private val context: Context
) {
    /**
     * Use this convenience method to read this [Cursor]'s [columnName]
     */
    private fun Cursor.readColumn(columnName: String) = this.getStringAtColumnNamed(columnName)

    /** Takes the given map of lock ids to permission ids and returns a list of lock ids that match the
     * stored map.
     */
    private fun findMatchingLockIds(
        validLockIdToPermissionIdMap: Map<String, String>,
        deviceLockIdToPermissionIdMap: Map<String, String>
    ): List<String> {
        val matchingLockIds = ArrayList<String>()
        // A lock missing from the stored map looks up null and never matches a non-null permission
        // id. Example: valid {A→p1, B→p2} and stored {A→p1, B→p9} give [A].
        for (lockId in validLockIdToPermissionIdMap.keys) {
            if (validLockIdToPermissionIdMap[lockId] == deviceLockIdToPermissionIdMap[lockId]) {
                matchingLockIds.add(lockId)
            }
        }
        return matchingLockIds
    }

    /**
     * Returns a Map with stored lockIds as key, permissionIds as values.
     *
     * @return Map of locks and permissions queried by the lock ID
     */
    private val devicePermissionMap: Map<String, String>
        get() {
            // Keeps cursor order. If a lock id appears on several device rows, the last permission
            // id read wins.
            val map = LinkedHashMap<String, String>()
            val columns = arrayOf(LOCK_ID_COL, "permission_id")

            // Get devices
            val cursor = database.query("Devices", columns, null)
            // A null cursor yields an empty map.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    val lockId = cursor.readColumn(LOCK_ID_COL)
                    val permissionId = cursor.readColumn("permission_id")
                    map[lockId] = permissionId
                }
                cursor.close()
            }
            return map
        }

    fun getSecret(lockId: UUID): String? {
        val lockDBColumns = arrayOf(ID_COL, "LockSharedSecret")
        val cursor = database.query("Locks", lockDBColumns, "$ID_COL='$lockId'")

        cursor?.let {
            if (!cursor.moveToFirst()) {
                cursor.close()
                return null
            }

            val sharedSecret =
                cursor!!.getString(cursor!!.getColumnIndex("LockSharedSecret"))
            cursor!!.close()

            // An empty stored secret is reported the same as a missing one.
            return if (sharedSecret == null || sharedSecret!!.isEmpty()) null else sharedSecret
        }

        return null
    }

    // The caller owns the returned cursor and must close it.
    fun getPermission(lockId: UUID): Cursor {
        return database.sqlDatabase.rawQuery(
            "SELECT * FROM devices WHERE $LOCK_ID_COL = ?", arrayOf(lockId.toString())
        )
    }

    // Inner joins: a permission appears only when both its lock row and a device row for that lock
    // exist. The caller closes the cursor.
    fun getKeyInfo(): Cursor {
        return database.sqlDatabase.rawQuery(
            "SELECT * FROM permissions" +
                    " JOIN locks ON permissions.lock_id = locks._id" +
                    " JOIN devices ON locks._id = devices.lock_id",
            null
        )
    }

    fun getIncompleteMobileDeviceCertPair(): KeyBundle? {
        val cursor = database.query("Certificates", null, null)
        if (!cursor.moveToFirst()) {
            cursor.close()
            return null
        }

        // Only the first Certificates row is read. A null key column throws NullPointerException,
        // and a malformed UUID throws IllegalArgumentException.
        val uuid = UUID.fromString(cursor.readColumn("UUID"))
        val publicSigningKey = cursor.readColumn("SignedPublicCertificate")!!
        val privateEncryptionKey = cursor.readColumn("PrivateKey")!!
        val privateSigningKey = cursor.readColumn("PrivateSigningKey")!!

        val keyBundle = KeyBundle(
            uuid,
            publicSigningKey,
            privateEncryptionKey,
            privateSigningKey
        )

        cursor.close()
        return keyBundle
    }

    // Always inserts a new row, with DeviceType fixed to "phone".
    // getIncompleteMobileDeviceCertPair reads only the first row.
    fun persistDevice(publicCertAndPrivateKeys: KeyBundle) {
        val values = ContentValues()
        values.put("UUID", publicCertAndPrivateKeys.uuid.toString())
        values.put(
            "PrivateKey",
            publicCertAndPrivateKeys.privateEncryptionKey
        )
        values.put(
            "PrivateSigningKey",
            publicCertAndPrivateKeys.privateSigningKey
        )
        values.put("DeviceType", "phone")

        values.put(
            "SignedPublicCertificate",
            publicCertAndPrivateKeys.publicCertificate
        )
        database.insert("Certificates", values)
    }

    fun clear() {
        Database.safeDelete(context)
    }

    /** Helper method that upserts a Lock. */
    private fun upsertLock(permission: Permission) {
        val lockValues = ContentValues()
        lockValues.put(ID_COL, permission.hardwareId)
        lockValues.put("LockSharedSecret", permission.sharedSecret)
        Unilog.d("Upserting lock " + permission.hardwareId)

        upsertRow(
            database,
            "locks",
            lockValues, "$ID_COL=" + sqlQuote(permission.hardwareId)
        )
    }

    /** Helper method that upserts a Device and Permission. */
    private fun saveDeviceAndPermission(permission: Permission) {
        // Construct ContentValues
        val deviceValues = ContentValues()
        deviceValues.put("permission_id", permission.id)
        // The device row is matched on lock_id, so each lock keeps one device row, and a later
        // permission for it overwrites permission_id and the secret.
        deviceValues.put(LOCK_ID_COL, permission.hardwareId)
        deviceValues.put("certificate", permission.certificate)
        deviceValues.put("deviceDbuToken", permission.sharedSecret)
        Unilog.d("Upserting device for lock " + permission.hardwareId + ", permission " + permission.id)

        // Update or insert device
        upsertRow(
            database,
            "devices",
            deviceValues,
            "$LOCK_ID_COL=" + sqlQuote(permission.hardwareId)
        )

        // Save permission
        val permissionValues = ContentValues()
        permissionValues.put(PermissionsTable.ID_COL, permission.id)
        permissionValues.put(PermissionsTable.LOCK_ID_COL, permission.hardwareId)

        // Matched on lock_id rather than _id, so a new permission id for the same lock rewrites
        // the existing row instead of adding a second one.
        upsertRow(
            database,
            PermissionsTable.NAME,
            permissionValues, "$LOCK_ID_COL=" + sqlQuote(permission.hardwareId)
        )
    }

    /**
     * This is a wrapper around [Database.update] and [Database.insert] such that if the update
     * affects no rows, we attempt the insert.
     *
     * @param table table name
     * @param values ContentValues
     * @param whereClause where clause
     * @see Database.update
     * @see Database.insert
     */
    private fun upsertRow(
        database: Database,
        table: String,
        values: ContentValues,
        whereClause: String
    ) {
        // update returns the number of affected rows, so 0 means no row matched and the values are
        // inserted instead.
        val updatedRows = database.update(table, values, whereClause)

        if (updatedRows <= 0) {
            database.insert(table, values)
        }
    }

    /**
     * Removes permissions and shared secrets not in the given map.
     *
     * **Note**: the given map cannot be empty.  If it is, an exception is
     * thrown.
     *
     * @param validLockIdToPermissionIdMap Map of valid lock id to permission ids
     * @throws IllegalArgumentException if there are not any permissions to remove
     */
    @Throws(IllegalArgumentException::class)
    fun removeMissingPermissionsAndSharedSecrets(validLockIdToPermissionIdMap: Map<String, String>) {
        // An empty map would make getWhereClauseString return "NOT ()", which is not valid SQL.
        require(!validLockIdToPermissionIdMap.isEmpty()) { "There are no permissions to remove!" }
        val matchingLockIds = findMatchingLockIds(
            validLockIdToPermissionIdMap,
            devicePermissionMap
        )
        if (!matchingLockIds.isEmpty()) {
            val locksWhereClause = getWhereClauseString(ID_COL, matchingLockIds)
            database.delete("Locks", locksWhereClause)
        } else {
            database.delete("Locks", null)
        }
        // Keeps only rows whose id is one of the map's permission ids. Example: values {p1, p2}
        // give "NOT (_id='p1' OR _id='p2')".
        val permissionsWhereClause = getWhereClauseString(
            PermissionsTable.ID_COL, validLockIdToPermissionIdMap.values
        )
        val devicesWhereClause = getWhereClauseString(
            "permission_id", validLockIdToPermissionIdMap.values
        )
        // Delete device and permission
        database.delete(PermissionsTable.NAME, permissionsWhereClause)
        database.delete("Devices", devicesWhereClause)
    }

    /**
     * Deletes all permissions.  Only use prudently.
     */
    fun removeAllPermissionsAndSharedSecrets() {
        // Certificates, Profile and UserFeatures are left untouched.
        Unilog.d("Removing all device permissions")
        database.delete(PermissionsTable.NAME, null)
        database.delete("Devices", null)
        database.delete("Locks", null)
    }

    /**
     * Saves a permission object to the permission table.  A shared secret is also upserted
     * with the appropriate lock ID.
     *
     * @param permission Permission to save table
     */
    fun savePermission(permission: Permission) {
        // The lock row is written first, and the device and permission rows then refer to it by
        // hardwareId.
        upsertLock(permission)
        saveDeviceAndPermission(permission)
    }

    /**
     * Saves the user's profile data into the local [Database] for reference.
     *
     * @param result [JSONObject] to be saved
     */
    fun saveProfileJsonToDatabase(result: JSONObject) {
        // A missing required key makes getJSONObject or getString throw. The catch logs it, and
        // nothing after that point is written.
        try {
            val userData = result.getJSONObject("profile")
            val profileValues = ContentValues()

            val id = result.getString("id")
            profileValues.put("UserID", id)
            profileValues.put("UserName", result.getString("username"))
            profileValues.put("FirstName", userData.getString("firstName"))
            profileValues.put("LastName", userData.getString("lastName"))

            // Update the encoded verification status to local database
            val account = result.optJSONObject("account")
            // Verified packs two flags: 2 for security questions plus 1 for a confirmed email,
            // giving 0 to 3. Example: questions set but email unconfirmed stores 2.
            var status = 0

            if (account?.getBoolean("hasSecurityQuestions") == true) {
                // if the user has security questions, the status starts at 2
                status = 2
            }

            if (account?.getBoolean("hasConfirmedEmail") == true) {
                // if the user has verified their email, increment  the status
                status++
            }
            profileValues.put("Verified", status)

            // Update user features
            result.optJSONArray("features")?.let {
                val gson = Gson()
                val userFeatureArray = gson.fromJson(it.toString(), Array<UserFeature>::class.java)

                val userFeatures = userFeatureArray.toList()

                // Clear out old features
                database.delete("UserFeatures", null)

                // Insert new features
                for (userFeature in userFeatures) {

                    val dbValues = ContentValues().apply {
                        userFeature.toContentValues(this)
                        // Every feature row is tagged with the profile's user id.
                        put("user_id", id)
                    }
                    database.insert("UserFeatures", dbValues)
                }
            }

            // First, try to update.
            val rowsUpdated = database.update(
                "Profile", profileValues,
                "UserID" + "=" + sqlQuote(result.getString("id"))
            )

            // If no rows matched the select...
            if (rowsUpdated <= 0) {
                // Attempt to insert a new row.
                val rowId = database.insert("Profile", profileValues)
                // We should have been able to insert a new row.
                Assert.that(rowId != -1L)
            }
        } catch (ex: Exception) {
            // If anything goes wrong don't fail
            Unilog.wtf("Couldn't save user data.", ex)
        }
    }

    /**
     * Add/Update shared secret for the given Lock ID
     *
     * @param lockId       lock uuid to set secret for
     * @param secret       shared secret
     * @return boolean indicating if persisting the secret was successful
     */
    fun upsertSecret(lockId: UUID, secret: String?): Boolean {
        var isInserted = false

        val secretValues = ContentValues()
        secretValues.put(ID_COL, lockId.toString())
        // A null secret is stored as NULL, which getSecret reports as null.
        secretValues.put("LockSharedSecret", secret)
        // First, try to update the secret.
        val updateResult = database.update(
            "Locks", secretValues,
            ID_COL + "='" + lockId + "'"
        )

        // If the update affected any rows...
        if (updateResult > 0) {
            // True when an existing row was updated or when the insert returned a positive row id.
            isInserted = true // return true, because update was already successful.
        } else {
            // Attempt to insert a new row.
            val insertResult = database.insert("Locks", secretValues)

            // if the insert result returns a row-id, return true.
            isInserted = insertResult > 0
        }

        return isInserted
    }

    /**
     * Gets the user's verified status, and provides a local integer.
     *
     * @param userId userId to determine verified status on
     * @return -1 not found
     * 0 not verified
     * 1 verified
     * 3 not applicable
     */
    fun getVerificationCode(userId: String): Int {
        val profileDBCols = arrayOf("UserID", "Verified")
        val c = database.query(
            "profile", profileDBCols,
            "UserID" + "=" + sqlQuote(userId)
        )

        // Stays -1 when the cursor is null or the user has no row.
        var verified = -1

        c?.let {


            val resultCount = it.count
            Assert.that(resultCount > 0)

            if (resultCount > 0) {
                c.moveToFirst()
                val verificationValue = c.getInt(
                    c.getColumnIndex("Verified")
                )

                // Maps the stored flags back. 2 (questions set, email unconfirmed) reads as 0, and
                // values outside 0 to 3 read as -1.
                verified = when (verificationValue) {
                    0 -> 0
                    1 -> 1
                    // awaiting email confirmation is reported as not verified
                    2 -> 0
                    3 -> 3
                    else -> -1
                }
            }
            it.close()
        }

        return verified
    }

    fun initialize(): Boolean {
        return database.initialize()
    }

    companion object {

        /**
         * Builds "NOT (col='a' OR col='b')" with each id escaped by sqlQuote. An empty collection
         * gives "NOT ()".
         */
        protected fun getWhereClauseString(idColumn: String?, ids: Collection<String>): String {
            val buffer = StringBuilder("NOT (")
            var isFirst = true

            for (id in ids) {
                if (isFirst) {
                    isFirst = false
                } else {
                    buffer.append(" OR ")
                }

                buffer.append(idColumn).append("=").append(sqlQuote(id))
            }

            buffer.append(")")
            return buffer.toString()
        }

        private fun sqlQuote(value: Any?): String {
            // A null value is quoted as the text 'null', not SQL NULL.
            return DatabaseUtils.sqlEscapeString(value.toString())
        }
    }
}
