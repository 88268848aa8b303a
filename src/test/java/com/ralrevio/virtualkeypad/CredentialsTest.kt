/*
 * Robolectric tests that run the app against a local cloud, with the customer's mobile credentials
 * switched on before each test and the saved customer body written back after it. Setup drops
 * login state and the customer cached in UserManager, then PUTs an edited customer. Each test
 * drives screens through the Screens helpers, polls with Screens.settle, and checks what the cloud
 * then holds or what the SDK reports. The Bluetooth tests pump the app's started-service intents
 * into one BluetoothService controller kept in `service` and reach its GATT server by reflection.
 * ReaderStandIn then feeds that server certificate writes signed with the secret it shares with
 * the reader permission. The remaining tests call SDK parts directly: network clear, HTTP error
 * mapping, reader upgrade and database migration.
 */
package com.ralrevio.virtualkeypad

import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothProfile
import android.content.ComponentName
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.nortafen.sdk.ble.gatt.GattUuids
import com.nortafen.sdk.commercial.ReaderService
import com.nortafen.sdk.commercial.UniKey
import com.nortafen.sdk.commercial.model.Reader
import com.nortafen.sdk.commercial.model.UniKeyMobileDevice
import com.nortafen.sdk.commercial.network.admin.values.Organization
import com.nortafen.sdk.commercial.values.AutoValueReader
import com.nortafen.sdk.common.ExceptionType
import com.nortafen.sdk.common.UniKeyException
import com.nortafen.sdk.common.compatibility.model.DeviceCompatibilityInfo
import com.nortafen.sdk.residential.network.legacy.NetworkService
import com.nortafen.sdk.support.bluetooth.service.BluetoothService
import com.nortafen.sdk.support.bluetooth.service.BluetoothServiceWorker
import com.nortafen.sdk.support.protocol.callback.LockUpgradeImageVerifiedCallback
import com.nortafen.sdk.support.protocol.callback.UniKeyProtocolCallbackManager
import com.nortafen.sdk.support.protocol.callback.model.LockUpgradeImageVerifiedResult
import com.nortafen.sdk.support.protocol.delegate.CryptoDelegate
import com.nortafen.sdk.support.protocol.model.certificate.HmacCertificateSigner
import com.nortafen.sdk.support.protocol.model.certificate.UniKeyCertificate
import com.nortafen.sdk.support.util.UuidUtil
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.UnikeyManager
import com.ralrevio.virtualkeypad.managers.UserManager
import com.ralrevio.virtualkeypad.services.MobileCredentialsInitService
import io.reactivex.Observable
import io.reactivex.Single
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.FileNotFoundException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.UUID
import kotlin.concurrent.thread

/** Mobile credentials (the embedded SDK as UnikeyManager and UnikeyCredentialsSection join it), for a customer that has them. */
@RunWith(RobolectricTestRunner::class)
class CredentialsTest {
    private val customer = "https://api.keypad-cloud.example/v2/customers/1"
    /**
     * Base path of the wallet server; the tests check what it holds under /devices and
     * /credentials and build a request for /readers from it.
     */
    private val wallet = "https://api.lockserver.example/uni-prd/v1"
    private lateinit var seededCustomer: String

    @Before
    fun mobileCredentialsEnabled() {
        // Login state is dropped before Screens.signedIn, so the sign-in and the next Screens.main
        // start from a fresh authentication and not a cached promise.
        LoginManager.logout()
        LoginManager.authPromise.clear()
        // UserManager (an object) still holds the customer an earlier test class cached, with mobile credentials off.
        UserManager::class.java.getDeclaredField("customerPromise").also { it.isAccessible = true }.get(UserManager).let { it.javaClass.getMethod("clear").invoke(it) }
        // Drops any credential channel an earlier test left on the UnikeyManager singleton.
        UnikeyManager.credChannel = null
        Screens.signedIn()
        // The body is kept exactly as fetched, so the restore in the @After method writes back the
        // same bytes.
        seededCustomer = Screens.cloud(customer)
        // A plain text replace: it only switches the setting on when the fetched JSON holds
        // exactly `"unikey_settings":{"enabled":false}`, without spaces. Otherwise the PUT sends
        // the body unchanged.
        send("PUT", customer, seededCustomer.replace("\"unikey_settings\":{\"enabled\":false}", "\"unikey_settings\":{\"enabled\":true}"))
    }

    /**
     * Runs even when a test fails, so later tests see the customer as it was seeded.
     */
    @After
    fun seededCustomerBack() = send("PUT", customer, seededCustomer)

    /**
     * With a body, the request sends it as JSON. With a null body, as for DELETE, nothing is
     * written.
     */
    private fun send(method: String, url: String, body: String? = null) {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        // Opening the input stream sends the request, and HttpURLConnection throws there on an
        // error status, so a refused write fails the test.
        c.inputStream.close()
    }

    /**
     * A FileNotFoundException from Screens.cloud becomes null, so a path the cloud does not have
     * reads as nothing held.
     */
    private fun held(url: String): String? = try { Screens.cloud(url) } catch (e: FileNotFoundException) { null }

    @Test
    fun startRegistersThisPhoneOnce() {
        Screens.main()
        // Polls for up to the limit of 10 until the SDK reports this phone registered.
        Screens.settle(10) { UniKey.deviceCredentialService().isDeviceRegistered }
        assertTrue(UniKey.deviceCredentialService().isDeviceRegistered)
        // The !! fails the test when the wallet server holds no device list at all.
        assertTrue(held("$wallet/devices")!!.contains("\"device_id\":\"5f1d0c2e9a7b4e13\""))

        // The next start finds the phone registered and sends no registration.
        send("DELETE", "$wallet/devices")
        // Clearing the auth promise makes the second Screens.main go through sign-in and start-up
        // again.
        LoginManager.authPromise.clear()
        Screens.main()
        // A settle with no condition just waits. A null list afterwards means no registration was
        // posted during that wait.
        Screens.settle(3)
        assertNull(held("$wallet/devices"))
    }

    /**
     * Depth first: the root, then each child's subtree in child-index order. A view that is not a
     * ViewGroup yields only itself.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The credential cells of the screen's list, each as its adapter makes it. */
    private fun cells(screen: Activity): List<View> {
        // Takes the first list that is shown; first throws NoSuchElementException when no
        // AbsListView is visible.
        val list = views(screen.window.decorView).filterIsInstance<AbsListView>().first { it.isShown }
        // Passing a null convertView makes the adapter build a fresh cell for every position,
        // including positions that are off screen.
        return (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
    }

    /**
     * Gives null when the view is GONE or INVISIBLE, so a hidden field compares equal to null.
     */
    private fun text(cell: View, id: Int) = cell.findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    /** The mobile credentials screen, as Splash opens it for a user whose customer has them. */
    private fun credentialsScreen(): Activity {
        Screens.main()
        // Registration is waited for first, so the screen opened next has the phone's credentials
        // to list.
        Screens.settle(10) { UniKey.deviceCredentialService().isDeviceRegistered }
        val screen = Screens.start(MobileOnlyActivity::class.java)
        // Three cells: the two unlinked invitations and the one linked credential.
        Screens.settle(10) { cells(screen).size == 3 }
        return screen
    }

    @Test
    fun credentialsListWithTheirOrganizations() {
        val cells = cells(credentialsScreen())
        // The invitations not yet linked, then the credential the wallet server holds for this phone.
        assertEquals(listOf("Unlinked credential", "Unlinked credential", "Linked credential"), cells.map { text(it, R.id.link_status_view) })
        // The third cell is the linked credential, and its organization line is the one checked.
        assertEquals("Organization: Main Office", text(cells[2], R.id.org_view))
    }

    @Test
    fun invitationLinksACredentialToThisPhone() {
        // Both credential lists are saved before the redemption changes them, mapped from URL to
        // body, so the finally block can put them back.
        val lists = listOf("$wallet/credentials", "https://api.keypad-cloud.example/v2/persons/1/credentials").associateWith { Screens.cloud(it) }
        try {
        val screen = credentialsScreen()
        // Clicks the action button of the first cell, an unlinked invitation.
        cells(screen)[0].findViewById<View>(R.id.action_button).performClick()
        // Credential 51 is the invitation in that first cell; the test waits until the cloud holds
        // its redeemed record.
        Screens.settle(10) { held("https://api.keypad-cloud.example/v2/credentials/51/redeemed") != null }
        // The wallet server took the invitation, then the keypad cloud records the phone that redeemed it.
        assertTrue(held("https://api.keypad-cloud.example/v2/credentials/51/redeemed")!!.contains("\"app_id\""))
        // A successful redemption leaves no dialog open.
        assertNull(Screens.dialog())
        // The list read again shows the credential linked.
        Screens.settle(10) { text(cells(screen)[0], R.id.link_status_view) == "Linked credential" }
        assertEquals("Linked credential", text(cells(screen)[0], R.id.link_status_view))

        // An invitation the wallet server refuses is shown as an error and redeems nothing.
        cells(screen)[1].findViewById<View>(R.id.action_button).performClick()
        // A lambda, so each poll looks up the dialog afresh, because the dialog only appears after
        // the wallet server answers.
        val message = { Screens.dialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString() }
        Screens.settle(10) { message() == screen.getString(R.string.an_error_occurred) }
        assertEquals(screen.getString(R.string.an_error_occurred), message())
        // Credential 52 is the refused invitation in the second cell; it must have no redeemed
        // record.
        assertNull(held("https://api.keypad-cloud.example/v2/credentials/52/redeemed"))
        } finally {
            // Restores both lists even when an assertion above failed.
            lists.forEach { (url, body) -> Screens.put(url, body) }
        }
    }

    /**
     * get() blocks on the returned future; the tag selects the compatibility work the app
     * schedules.
     */
    private fun compatibilityWork() = WorkManager.getInstance(Screens.app).getWorkInfosByTag("unikey://compatibility").get()

    @Test
    fun dailyCompatibilityUpdateIsScheduledUntilOverridden() {
        Screens.main()
        Screens.settle(10) { compatibilityWork().isNotEmpty() }
        // single() fails if more than one work item carries the tag, so a duplicate schedule fails
        // the test.
        val work = compatibilityWork().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        val db = (WorkManager.getInstance(Screens.app) as WorkManagerImpl).workDatabase
        var interval = 0L
        // The work spec is read on another thread and joined, so interval is set before the
        // assertion reads it.
        thread { interval = db.workSpecDao().getWorkSpec(work.id.toString())!!.intervalDuration }.join()
        // One day is 86,400,000 ms, the period the work must repeat with.
        assertEquals(Duration.ofDays(1).toMillis(), interval)

        // An override of this phone's compatibility turns the update off, also at the next start.
        UniKey.compatibilityService().overrideDeviceCompatibility(DeviceCompatibilityInfo(0, 0, false, false, false, false)).subscribe()
        // all is also true for an empty list, so this wait and the later check pass when no work
        // carries the tag.
        Screens.settle(5) { compatibilityWork().all { it.state == WorkInfo.State.CANCELLED } }
        LoginManager.authPromise.clear()
        Screens.main()
        Screens.settle(3)
        assertTrue(compatibilityWork().all { it.state == WorkInfo.State.CANCELLED })
    }

    /**
     * A getter, so each use reads the default adapter again.
     */
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    /**
     * One controller for the whole test, so the service is created once and every later intent
     * reaches the same instance.
     */
    private var service: ServiceController<BluetoothService>? = null

    /** Android handing each intent the app sent to the SDK's Bluetooth service (created once). */
    private fun runStartedServices() {
        // Drains the queue of started-service intents and returns once the shadow reports none
        // left.
        while (true) {
            val intent = shadowOf(Screens.app).nextStartedService ?: return
            // The controller is built and created with the first intent only, then kept in
            // service.
            val s = service ?: Robolectric.buildService(BluetoothService::class.java, intent).create().also { service = it }
            // Every intent, the first included, is delivered with flags 0 and start id 1.
            s.withIntent(intent).startCommand(0, 1)
        }
    }

    /**
     * Counts the advertising-set requests the shadow advertiser has recorded and not stopped.
     */
    private fun advertising() = shadowOf(adapter.bluetoothLeAdvertiser).advertisingSetRequestCount

    @Test
    fun advertisingFollowsBluetooth() {
        // Multiple-advertisement support and an enabled adapter are set before Screens.main, so
        // the service finds advertising possible when it starts.
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true)
        shadowOf(adapter).setEnabled(true)
        Screens.main()
        // Each poll pumps the queued service intents, because Robolectric only records
        // startService and does not run the service itself.
        Screens.settle(10) { runStartedServices(); advertising() > 0 }
        // Exactly one advertising set: starting the app must not advertise twice.
        assertEquals(1, advertising())

        // Bluetooth off stops advertising; on again, it comes back.
        shadowOf(adapter).setEnabled(false)
        // Besides the shadow state, the state change is broadcast as ACTION_STATE_CHANGED, which
        // is what the app's receivers get.
        Screens.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        Screens.settle(5) { runStartedServices(); advertising() == 0 }
        assertEquals(0, advertising())
        shadowOf(adapter).setEnabled(true)
        Screens.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        Screens.settle(5) { runStartedServices(); advertising() > 0 }
        // After Bluetooth comes back on there is again one set, not two.
        assertEquals(1, advertising())
    }

    /**
     * A reader at the door, with the id and secret of the reader permission the wallet server holds
     * for this phone: touched, it connects to the phone's GATT server, reads the phone's request from
     * the certificate characteristic and answers with [result] (1: accepted, -13: refused); having
     * accepted, it opens and writes the touch-to-open result (bolt unlocked); then it disconnects.
     */
    private class ReaderStandIn(private val server: BluetoothGattServer, private val phone: BluetoothGattServerCallback) {
        /**
         * A fixed remote address identifies the reader in every callback.
         */
        private val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        /**
         * Finds the certificate characteristic among all the server's services; first throws if
         * the phone's server lacks it.
         */
        private val certificate = server.services.flatMap { it.characteristics }.first { it.uuid == GattUuids.CERTIFICATE_CHARACTERISTIC_UUID }

        fun touch(result: Byte) {
            // Connect, an MTU of 517, then a read request with request id 1 at offset 0, in the
            // order a reader would send them.
            phone.onConnectionStateChange(device, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
            phone.onMtuChanged(device, 517)
            phone.onCharacteristicReadRequest(device, 1, 0, certificate)
            // The phone's answer to the read is the last response the shadow server recorded; the
            // data under tag 23 of that certificate is the nonce the writes are signed over.
            val nonce = UniKeyCertificate(shadowOf(server).responses.last()).getData(23)
            // The first write carries only the result under tag 0xB1.
            write(nonce, mapOf(0xB1 to byteArrayOf(result)))
            // Only an accepted touch, result 1, sends the second write; a refusal ends after the
            // first one.
            if (result == 1.toByte()) write(nonce, mapOf(0xB1 to byteArrayOf(1), 0x50 to byteArrayOf(5, 0, 2), 0xB5 to byteArrayOf(2), 0xBC to byteArrayOf(0, 0, 0, 7)))
            // Disconnecting closes the session, so the next touch starts a new one.
            phone.onConnectionStateChange(device, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        }

        /**
         * Builds a certificate with tag -80 first, then the given fields in map order, then tag 49
         * with the reader ID. It is HMAC-signed over the nonce with the decoded SECRET and written
         * with request id 2, responseNeeded true and offset 0.
         */
        private fun write(nonce: ByteArray?, fields: Map<Int, ByteArray>) {
            val cert = UniKeyCertificate().apply {
                putData(-80, 16)
                fields.forEach { (tag, value) -> putData(tag.toByte(), value) }
                putData(49, UuidUtil.toBytes(ID))
            }
            HmacCertificateSigner(CryptoDelegate(), Base64.decode(SECRET, Base64.DEFAULT)).sign(cert, nonce)
            phone.onCharacteristicWriteRequest(device, 2, certificate, false, true, 0, cert.asByteArray())
        }

        /**
         * ID and SECRET must match the reader permission the wallet server holds for this phone,
         * or the phone rejects the signed writes.
         */
        companion object {
            val ID: UUID = UUID.fromString("3c9d2e1f-7a6b-4c5d-9e8f-0a1b2c3d4e5f")
            const val SECRET = "c3QcabSuyZ4rrlPxUESkPFPcR8MhoT=="
        }
    }

    /**
     * getDeclaredField searches only the runtime class, not its superclasses. The cast is
     * unchecked, so a wrong T only fails where the value is used.
     */
    private fun <T> field(owner: Any, name: String): T =
        @Suppress("UNCHECKED_CAST") (owner.javaClass.getDeclaredField(name).also { it.isAccessible = true }.get(owner) as T)

    /**
     * Touch to open, as UnikeyManager logs it, at the reader of the permission the wallet server gave
     * this phone's linked credential (with the secret they share), touched once for each of [results],
     * [apart] milliseconds apart.
     */
    private fun touchToOpen(vararg results: Byte, apart: Long = 600): List<String?> {
        // Collects, in order, every message logged under the tag UnikeyManager.
        val seen = mutableListOf<String?>()
        val sub = object : Logger.Sub {
            override fun log(level: Logger.Level, tag: String, message: String?, throwable: Throwable?, bundle: Bundle?) {
                if (tag == "UnikeyManager") seen.add(message)
            }
        }
        // Subscribed before any touch and removed in the finally block, so later tests do not feed
        // this list.
        Logger.subscribe(sub)
        try {
            shadowOf(adapter).setIsMultipleAdvertisementSupported(true)
            shadowOf(adapter).setEnabled(true)
            // The screen is opened so the phone is registered and its credential list loaded
            // before a reader touches it.
            credentialsScreen()
            Screens.settle(10) { runStartedServices(); advertising() > 0 }
            // The phone's running Bluetooth service: its GATT server and the callbacks it opened it with.
            val gattServer = field<BluetoothServiceWorker>(service!!.get(), "mServiceWorker").gattServer
            // The reader gets the platform server from mGatt's `server` field and the phone's
            // callback from a weak reference; the !! fails if that callback has been collected.
            val reader = ReaderStandIn(field(field<Any>(gattServer, "mGatt"), "server"), field<WeakReference<BluetoothGattServerCallback>>(gattServer, "callbacks").get()!!)
            results.forEachIndexed { i, result ->
                // The SDK takes what a reader reports within half a second of the same report as one.
                if (i > 0) Thread.sleep(apart)
                reader.touch(result)
                // With a gap, the wait after each touch expects two messages per touch so far, for
                // example 4 after the second. With apart 0 it waits only after the last touch.
                if (apart > 0 || i == results.lastIndex) Screens.settle(5) { seen.size >= 2 * (i + 1) }
            }
            return seen
        } finally {
            Logger.subscribers.remove(sub)
        }
    }

    @Test
    fun networkServiceClearDropsTheServerEtagAndEveryScheduledJob() {
        // Android creates the SDK's network service from the manifest; its clear() is what the SDK's database upgrade calls.
        val service = Robolectric.buildService(NetworkService::class.java).create().get()
        val prefs = service.getSharedPreferences("com.nortafen.kevo.NETWORK_SERVICE_PREFERENCES", 0)
        // commit writes synchronously, so the key is stored before clear runs.
        prefs.edit().putString("com.nortafen.kevo.SERVER_ETAG_KEY", "\"etag-7\"").commit()
        val jobs = service.getSystemService(JobScheduler::class.java)
        // Job 7 has a 60 s minimum latency, so it is still pending when clear runs.
        jobs.schedule(JobInfo.Builder(7, ComponentName(service, MobileCredentialsInitService::class.java)).setMinimumLatency(60_000).build())
        NetworkService.clear(service.applicationContext)
        // clear removes the stored ETag key, not only its value.
        assertFalse(prefs.contains("com.nortafen.kevo.SERVER_ETAG_KEY"))
        // Every pending job is cancelled, including one scheduled for the app's own service.
        assertTrue(jobs.allPendingJobs.isEmpty())
    }

    @Test
    fun touchAtAReaderPresentsTheCredential() {
        // A reader that refuses the credential gives INVALID_CREDENTIAL.
        assertEquals(listOf("BEGIN", "CREDENTIAL_PRESENTED", "BEGIN", "INVALID_CREDENTIAL"), touchToOpen(1, -13))
    }

    @Test
    fun aTouchRepeatedWithinHalfASecondIsTakenAsOne() {
        // Two accepted touches with no gap log one BEGIN and one CREDENTIAL_PRESENTED, not two of
        // each.
        assertEquals(listOf("BEGIN", "CREDENTIAL_PRESENTED"), touchToOpen(1, 1, apart = 0))
    }

    @Test
    fun aRefusalWithAnUnknownSubStatusIsUnknown() {
        // The lock server's 403 names a sub-status that no ExceptionType has.
        val refused = okhttp3.Response.Builder().code(403).message("Forbidden").protocol(okhttp3.Protocol.HTTP_1_1)
            .request(okhttp3.Request.Builder().url("$wallet/readers").build())
            .header("X-unikey-response-substatuscode", "reader_retired").build()
        // A null media type and an empty JSON object: only the status and the header matter here.
        val body = okhttp3.ResponseBody.create(null, "{}")
        // The 403 reaches UniKeyException wrapped in a Retrofit HttpException, as a failed call
        // would deliver it.
        val error = UniKeyException(retrofit2.HttpException(retrofit2.Response.error<Any>(body, refused)))
        // The header names a sub-status with no matching type, so the type falls back to UNKNOWN.
        assertEquals(ExceptionType.UNKNOWN, error.type)
    }

    @Test
    fun anUpgradeEndsWithItsOwnReadersVerifiedImage() {
        // A reader as ReaderService makes it, upgrading while another reader upgrades too.
        val callbacks = UniKeyProtocolCallbackManager(Handler(Looper.getMainLooper()), emptySet())
        // The reader's ID is ReaderStandIn.ID, with current version 1.0.0 and target 1.1.0; the
        // never-ending observable supplies no further events.
        val reader = Reader(AutoValueReader.create(ReaderStandIn.ID, "Front door", Organization.create("1", "Main Office"), "1.0.0", "1.1.0", true), callbacks, Observable.never())
        // test() subscribes at once and returns an observer that records completion.
        val upgrade = reader.upgrade(Single.just(UniKeyMobileDevice.UpgradeInfo(ByteArray(0), ByteArray(0), "1.1.0")), object : ReaderService.OnProgressUpdateListener {
            override fun onProgressUpdate(percentage: Int) {}
        }).test()
        // Lets the main looper run so the upgrade is waiting on the callbacks before any is fired.
        Screens.settle(1)
        // The other reader's image, verified first, leaves this upgrade running.
        callbacks.fireCallback(LockUpgradeImageVerifiedCallback::class.java, LockUpgradeImageVerifiedResult(UUID.randomUUID().toString(), "2.0.0", null))
        Screens.settle(1)
        upgrade.assertNotComplete()
        // The upgraded version stays null until this reader's own image is verified.
        assertNull(reader.upgradedDeviceVersionString)
        // Same ID and target version as this reader, so this callback completes the upgrade.
        callbacks.fireCallback(LockUpgradeImageVerifiedCallback::class.java, LockUpgradeImageVerifiedResult(ReaderStandIn.ID.toString(), "1.1.0", null))
        Screens.settle(1)
        upgrade.assertComplete()
        // The version comes from the verified callback, 1.1.0.
        assertEquals("1.1.0", reader.upgradedDeviceVersionString)
    }

    @Test
    fun anOlderSdkDatabaseKeepsEachDeviceToken() {
        // The SDK's database as a version-12 app left it, with one device row.
        val file = Screens.app.getDatabasePath("kevo").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            // These tables are the schema the SDK's database had at version 12.
            execSQL("CREATE TABLE Certificates (PrivateKey TEXT, PrivateSigningKey TEXT, PublicSigningKey TEXT, SignedPublicCertificate TEXT, UUID TEXT, DeviceName TEXT, Expiry TEXT, DeviceType TEXT)")
            execSQL("CREATE TABLE Locks (_id TEXT NOT NULL PRIMARY KEY)")
            execSQL("CREATE TABLE Profile (UserID TEXT NOT NULL PRIMARY KEY, Username TEXT, FirstName TEXT, LastName TEXT, Verified NUMERIC)")
            execSQL("CREATE TABLE Devices (permission_id TEXT NOT NULL PRIMARY KEY, lock_id TEXT, deviceDbuToken TEXT, deviceVerificationToken TEXT, grantee_device_id TEXT, grantor_user_id TEXT, certificate TEXT, status TEXT, name TEXT)")
            execSQL("INSERT INTO Devices (permission_id, lock_id, deviceDbuToken, deviceVerificationToken) VALUES ('p1', 'l1', 'dbu', 'verification')")
            // Version 12 is set before closing, so the SDK's open runs its upgrade steps from 12
            // to 16.
            version = 12
            close()
        }
        // Registering this phone opens it, upgraded.
        Screens.main()
        // Each call opens a fresh read-only handle, closed by use, so the SDK's own connection is
        // never held open by the test.
        val read = { SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY) }
        // Waits until the file reports version 16, the end of the upgrade.
        Screens.settle(10) { read().use { it.version } == 16 }
        read().use { db ->
            db.rawQuery("SELECT deviceDbuToken, deviceVerificationToken FROM Devices WHERE permission_id = 'p1'", null).use { c ->
                assertTrue(c.moveToFirst())
                // Both tokens of row p1 must come through the upgrade unchanged.
                assertEquals(listOf("dbu", "verification"), listOf(c.getString(0), c.getString(1)))
            }
        }
    }
}
