/*
 * Shows and edits one site person: name, photo, optional PIN, linked profiles, app-user access and
 * a list of credentials, with one SiteUserEditController drawing each credential. The companion
 * loads user, profile and site data, then starts the screen with either a person to edit or a
 * "new" flag and an optional credential. init keeps baseline copies of the original user codes and
 * credentials so that save can compare against them later. initFields wires the views and
 * listeners, renderAppUser redraws the name, profiles, access buttons and avatar from the shared
 * fields, and showUserCodes rebuilds the controller rows. save validates, fills in per-system user
 * codes, gives each person, user, user code and credential an OPERATIONS value by comparing with
 * the baselines, then sends the person and reloads.
 */
package com.ralrevio.virtualkeypad

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.ralrevio.virtualkeypad.api.LogosAPI
import com.ralrevio.virtualkeypad.fragments.SiteFragments.SiteUserEditController
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.ImageFileHelper
import com.ralrevio.virtualkeypad.helpers.Validator
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.PersonsManager
import com.ralrevio.virtualkeypad.managers.ProfileManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.managers.UnikeyManager
import com.ralrevio.virtualkeypad.managers.UserCodesManager
import com.ralrevio.virtualkeypad.managers.UserManager
import com.ralrevio.virtualkeypad.models.Credential
import com.ralrevio.virtualkeypad.models.Profile
import com.ralrevio.virtualkeypad.models.User
import com.ralrevio.virtualkeypad.models.UserPermission
import com.ralrevio.virtualkeypad.models.XRUserCode
import com.ralrevio.virtualkeypad.models.siteModels.OPERATIONS
import com.ralrevio.virtualkeypad.models.siteModels.Site
import com.ralrevio.virtualkeypad.models.siteModels.SiteCredential
import com.ralrevio.virtualkeypad.models.siteModels.SitePerson
import com.ralrevio.virtualkeypad.models.siteModels.SiteProfile
import com.ralrevio.virtualkeypad.models.siteModels.SiteUserCode

import java.io.File
import java.io.FileOutputStream

import kotlin.text.Regex

import org.apache.commons.io.IOUtils
import org.apache.commons.lang3.StringUtils
import org.jdeferred.DoneCallback
import org.jetbrains.anko.alert
import org.jetbrains.anko.dip
import org.jetbrains.anko.setHintResource
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

/**
 * Acts as the DeleteCallback and CredentialCheck handed to every SiteUserEditController it
 * creates, so the rows report deletions and credit checks back here.
 */
class SiteUserOverviewActivity : ExtendedActivity(), DeleteCallback, CredentialCheck  {
    /**
     * Holds one controller layout per visible credential; showUserCodes empties and refills it.
     */
    lateinit var
            userCodesSection: ViewGroup

    override
    /**
     * Ignores which credential was deleted and rebuilds the whole list; showUserCodes skips
     * credentials whose doDelete flag is set, so the deleted one drops off the screen.
     */
    fun doDelete(
            credential: Credential
    ) {
        uiTryTo {
            showUserCodes()
        }
    }

    /**
     * Credits left after subtracting mobile credentials that are new and not marked for deletion.
     * Example: initialCreds 3, with two new mobile credentials of which one is marked for
     * deletion, gives 3 - 1 = 2.
     */
    override val remainingMobileCredits: Int get() {
        val count = person.credentialList.filter {
            it.type === Credential.Type.mobile &&
                    it.isNew &&
                    !it.doDelete
        }.size
        return initialCreds - count
    }

    override
    /**
     * Re-renders every current controller in place, without rebuilding the list as showUserCodes
     * does.
     */
    fun updateCredentialInformation() {
        controllers.forEach { it.render() }
    }
    override
    var contentViewId : Int = R.layout.dialog_site_user_overview

    lateinit
            var photoView : ImageView

    lateinit
            var emailSection : View

    lateinit
            var emailView    : TextView

    lateinit
            var fNameView    : EditText

    lateinit
            var lNameView    : EditText

    lateinit
            var pinView      : EditText

    lateinit
            var pinBlock     : View

    lateinit
            var showPinView  : TextView

    lateinit
            var grantAccessView  : TextView

    lateinit
            var revokeAccessView : TextView
    /**
     * Read only in save, where it becomes each credential's userPin when a linked profile requires
     * card plus PIN; otherwise the credentials get an empty PIN.
     */
    var userPin : String? = null
    /**
     * Replaced in init by a fresh SitePerson or by the one passed in the intent, then changed in
     * place by save before it is sent.
     */
    var person : SitePerson = SitePerson()
    /**
     * Holds the loaded or cropped photo, or else the generated initials avatar; once set,
     * renderAppUser reuses it instead of drawing new initials.
     */
    var personPhoto : Bitmap? = null
    /**
     * Working set of linked profile ids that applies to all credentials; save assigns this list to
     * each credential.
     */
    var linkedProfiles : MutableList<Int> = ArrayList()
    /**
     * Kept as it was when the screen opened; used only to tell whether card plus PIN was already
     * required before editing.
     */
    var originalProfiles : List<Int> = emptyList()
    /**
     * Decides the role label shown and the role and permissions written for the logged-in
     * account's user at save.
     */
    var isAdmin    = false
    var personFirstSet = false
    var isNew      = false
    /**
     * Blocks a second save while one is running; each early return and the error path set it back
     * to false.
     */
    var isSaving   = false

    var controllers : MutableList<SiteUserEditController> = ArrayList()

    /**
     * Baselines keyed by user code id; at save a code missing here counts as new, and one that
     * differs from its entry counts as updated.
     */
    var originalUserCodes: MutableMap<Int?, SiteUserCode> = HashMap()
    /**
     * Baseline credentials keyed by id; save marks a credential UPDATE when it no longer equals
     * its entry.
     */
    var originalCredentialMap: MutableMap<Int, Credential> = HashMap()
    /**
     * Base for remainingMobileCredits: init first sets it to the number of mobile credentials, and
     * initFields replaces it with the customer's available credits when mobile credentials are
     * supported.
     */
    var initialCreds = 0

    companion object {
        /**
         * Shows a progress dialog while the shared data loads and PersonsManager.show runs on the
         * person, then opens the screen with that person; the finally block cancels the dialog
         * even when loading throws.
         */
        suspend fun edit(context: Context, person: SitePerson) {
            val dialog = ProgressDialog(context)
            dialog.show()
            try {
                load()
                PersonsManager.show(person)
                context.startActivity<SiteUserOverviewActivity>(
                        "person" to person
                )
            } finally {
                dialog.cancel()
            }
        }

        /**
         * Opens in new and edit mode with the given credential already attached, unless
         * UserCodesManager.nextCode on an empty list returns an empty string, in which case only
         * the limit alert appears.
         */
        suspend fun create(context: Context, credential: Credential) {
            load()
            if (UserCodesManager.nextCode(listOf()) == "") {
                context.alert(R.string.users_limit_reached).show()
                return
            }
            context.startActivity<SiteUserOverviewActivity>(
                    "credential" to credential,
                    "new" to true,
                    "edit" to true
            )
        }

        /**
         * Opens in new and edit mode with no credential; unlike the other overload it does not
         * check the code limit first.
         */
        suspend fun create(context: Context) {
            load()
            context.startActivity<SiteUserOverviewActivity>(
                    "new" to true,
                    "edit" to true
            )
        }

        /**
         * Passes four fetches to awaitAll; the screen later reads UserManager.user,
         * ProfileManager's profiles and SiteManager.currentSite, so each entry point awaits this
         * before starting the activity.
         */
        suspend fun load() {
            awaitAll(
                    { UserManager.get() },
                    { ProfileManager.getSite() },
                    { ProfileManager.getSiteLinkedProfiles() },
                    { SiteManager.get() }
            )
        }
    }

    override
    /**
     * Binds the views first, then picks a new or existing person from the extras; counting
     * credentials and initFields run only after person is set.
     */
    fun init() {
        // Scratch image file in the cache, shared by the camera, gallery copy and crop steps;
        // onDestroy deletes it.
        tempFile = File.createTempFile("temp_file", ".jpg", cacheDir)
        userCodesSection           = findViewById(R.id.user_codes_section)
        photoView                  = findViewById(R.id.photo_view)
        emailSection               = findViewById(R.id.email_section)
        emailView                  = findViewById(R.id.email)
        fNameView                  = findViewById(R.id.first_name)
        lNameView                  = findViewById(R.id.last_name)
        pinView                    = findViewById(R.id.pin)
        pinBlock                   = findViewById(R.id.pin_section)
        showPinView                = findViewById(R.id.show_pin)
        grantAccessView            = findViewById(R.id.grant_access_button)
        revokeAccessView           = findViewById(R.id.revoke_access_button)

        // A missing extras bundle or a missing flag both mean an existing person.
        isNew = intent?.extras?.getBoolean("new") ?: false

        when {
            isNew -> {
                person = SitePerson()

                // The passed credential goes into the person's list for editing and is also
                // registered in originalCredentialMap as the baseline for save.
                if (intent.hasExtra("credential")) {
                    val cred = intent.extras?.getSerializable("credential") as SiteCredential
                    person.credentialList.add(cred)
                    originalCredentialMap[cred.id] = (intent.extras?.getSerializable("credential") as SiteCredential)
                }
            }
            else -> {
                person = intent.extras?.get("person") as SitePerson

                // Builds baseline objects with SiteUserCode(...) and SiteCredential(...) for each
                // code and credential, keyed by id; iteration runs over a snapshot list of the
                // credentials.
                person.credentialList.toMutableList().forEach { cred ->
                    cred.userCodes.forEach { userCode ->
                        originalUserCodes[userCode.id] = SiteUserCode(userCode)
                    }
                    originalCredentialMap[cred.id] = (SiteCredential(cred))
                }
            }
        }

        uiTryTo {

            // Counts mobile credentials already on the person; for example, two mobile and one
            // other credential gives 2.
            initialCreds = 0

            with (person.credentialList) {
                forEach {
                    if (it.type === Credential.Type.mobile)
                    {
                        initialCreds += 1
                    }
                }
            }

            initFields()
        }
    }

    override
    fun onDestroy() {
        super.onDestroy()
        // Removes the scratch image once the screen is gone.
        tempFile?.delete()
    }

    var tempFile : File? = null

    protected override
    /**
     * Drives the photo flow: a camera or gallery result is copied into tempFile and sent to
     * CropActivity, and the crop result is loaded into personPhoto with its upload put off until
     * save. Non-OK results return before any branch runs.
     */
    fun onActivityResult(
            requestCode: Int,
            resultCode : Int,
            data       : Intent?
    ) {
        when {
            resultCode != Activity.RESULT_OK -> return

            requestCode == ApplicationActivity.REQUEST_TAKE_PICTURE ||
                    requestCode == ApplicationActivity.REQUEST_LOAD_PICTURE -> {

                // The camera wrote straight into tempFile, while a gallery pick arrives as a URI
                // in the result data; if either is missing, a NullPointerException aborts the
                // flow.
                val sourceUri = (
                        if (requestCode == ApplicationActivity.REQUEST_TAKE_PICTURE) Uri.fromFile(tempFile)
                        else data?.data
                ) ?: throw NullPointerException()
                val targetUri = Uri.fromFile(tempFile ?: throw NullPointerException())

                // Copies the picture into tempFile so the crop works from a local file; for a
                // camera result, source and target are the same file, and this works because all
                // bytes are read before the file is rewritten.
                writeData(sourceUri, tempFile ?: throw NullPointerException())

                // Crop size is 50 dp on each side, turned into pixels for the screen density.
                startActivityForResult<CropActivity>(
                        ApplicationActivity.REQUEST_CROP_PICTURE,
                        "sourceUri" to sourceUri,
                        "targetUri" to targetUri,
                        "height"    to dip(50).toFloat(),
                        "width"     to dip(50).toFloat())
            }

            requestCode == ApplicationActivity.REQUEST_CROP_PICTURE -> {

                val targetUri = Uri.fromFile(tempFile)
                personPhoto = ImageFileHelper.load(targetUri, this)
                photoView.invalidate()

                // Stored as a lambda instead of running now; it reads person.id only when save
                // calls it, after the person has been stored.
                personPhotoPromise = {
                    personPhoto?.let { PersonsManager.updatePhoto(person.id, it) }
                }

                renderAppUser()
            }

            else ->
                super.onActivityResult(requestCode, resultCode, data)

        }
    }

    suspend
    /**
     * Suspends for the customer load; init calls it inside uiTryTo.
     */
    fun initFields() {

        // This person's user entry that belongs to the logged-in account, or null if there is
        // none.
        var user = person.users?.firstOrNull {
            it.accessibleId == LoginManager.currentUser?.accessibleId
        }
        //Access the "unikeySettings" on the CUSTOMER
        var unikeyEnabled = UnikeyManager.available(
                LoginManager.currentCustomer
        )
        // When mobile credentials are supported on the current system, the refreshed customer's
        // available credits replace the count made in init; a missing customer or settings gives
        // 0.
        if (Credential.Type.mobile.supported(ControlSystemsManager.currentSystem)) {
            var customer = UserManager.loadCustomer(LoginManager.currentUser?.accessibleId, doRefresh = true)
            initialCreds = customer?.unikeySettings?.availableCredits ?: 0
        }

        with(findViewById<View>(R.id.mobile_only_layout)) {
            visibility = if (unikeyEnabled) View.VISIBLE else View.GONE
        }

        // Starts checked only when unikey is available and the matched user exists but has no
        // permission for the site's billing system; with no user, the comparison gives null rather
        // than false, so the switch stays off.
        with (findViewById<SwitchCompat>(R.id.mobile_only_switch)) {
            isChecked =
                    unikeyEnabled &&
                            (user?.userPermissions?.containsKey(SiteManager.currentSite?.billingSystemId) == false)
        }

        isAdmin = user?.role == "admin"

        // Ensures at least one credential exists, so the firstOrNull cast below has a value.
        if (person.credentials.isEmpty()) {
            person.credentialList.add(SiteUserEditController.createCode())
        }

        fNameView.addTextChangedListener(SiteUserFirstNameWatcher(this))
        lNameView.addTextChangedListener(SiteUserLastNameWatcher(this))

        // Existing persons show a masked hint as long as the maximum PIN length, not their PIN.
        if (!isNew) {
            pinView.hint = StringUtils.repeat('\u25cf',
                    UserCodesManager.pinLength().maximum
            )
        }

        pinView.addTextChangedListener(PinWatcher(this))

        photoView.setOnClickListener(PhotoClickListener(this))

        // Profile links are read from the first credential only and then treated as shared by all
        // credentials.
        val credential = person.credentials.firstOrNull() as SiteCredential


        // Two separate copies: linkedProfiles gets edited, while originalProfiles keeps the
        // starting state.
        linkedProfiles = ArrayList(credential.linkedProfileIds)
        originalProfiles = ArrayList(credential.linkedProfileIds)


        showUserCodes()

        showPinView.apply {
            // Shown only to admin accounts; tapping it only hides the view here.
            visibility = if (UserManager.user.role == "admin") View.VISIBLE else View.GONE
            setOnClickListener { showPinView.visibility = View.GONE }
        }

        findViewById<View>(R.id.profile_prompt).setOnClickListener {
            showProfileDialog()
        }

        renderAppUser()

        // Loads the stored photo and redraws; any failure is ignored, so the initials avatar drawn
        // by the earlier renderAppUser stays.
        if (person.photoUuid?.isNotEmpty() == true) {
            try {
                personPhoto = PersonsManager.getPhoto(person, LogosAPI.ImageSize.MobileLarge)

                renderAppUser()
            } catch (e: Exception) {}
        }

        findViewById<View>(R.id.create_code).setOnClickListener {
            // The new code joins the person's list first and then gets its own row, without
            // rebuilding the other rows.
            addUserCode(SiteUserEditController.createCode().also { person.credentialList.add(it) })
        }

        findViewById<View>(R.id.back_button).setOnClickListener {
            onBackPressed()
        }

        findViewById<View>(R.id.save_button).setOnClickListener {
            uiTryTo { save() }
        }

        emailSection.setOnClickListener(ChangeEmailClickListener(this))
        grantAccessView.setOnClickListener(AddUserClickListener(this))
        revokeAccessView.setOnClickListener(RevokeAccessClickListener(this))
    }

    fun addFromCamera() {
        // Passes the block to require with the camera permission; the camera is told to write its
        // image to tempFile's URI.
        require(arrayOf(android.Manifest.permission.CAMERA)) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(tempFile))
            startActivityForResult(intent, ApplicationActivity.REQUEST_TAKE_PICTURE)
        }
    }

    fun addFromGallery() {
        // Same pattern for the gallery: the picker is limited to images, and its result arrives in
        // onActivityResult.
        require(arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            val intent = Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            intent.type = "image/*"
            startActivityForResult(intent, ApplicationActivity.REQUEST_LOAD_PICTURE)
        }
    }

    fun writeData(sourceUri: Uri, targetFile: File) {
        // Reads the whole source into memory, then writes it out, replacing the target's contents.
        val data = contentResolver.openInputStream(sourceUri).use { IOUtils.toByteArray(it) }
        FileOutputStream(targetFile).use { it.write(data) }
    }

    /**
     * Fills a User, a fresh one by default, as this person's app user: an ADD permission with
     * reports for the site's billing system, keyed by that panel id, plus the current account's
     * accessibleId. Names come from the person or, when null, from the fields, and the role is
     * admin only when isAdmin is set. With no site, the panel id is 0.
     */
    fun makeUser(user: User = User()) = user.apply {
        personId = this@SiteUserOverviewActivity.person.id ?: 0
        val permission = UserPermission().apply {
            operation      = OPERATIONS.ADD
            reportsEnabled = true
            panelId        = SiteManager.currentSite?.billingSystemId ?: 0
        }
        userPermissions[permission.panelId] = permission

        accessibleId = UserManager.user.accessibleId
        firstName    = this@SiteUserOverviewActivity.person.firstName ?: fNameView.text.toString()
        lastName     = this@SiteUserOverviewActivity.person.lastName ?: lNameView.text.toString()
        reports      = true
        role         = if (isAdmin) "admin" else ""
    }

    private suspend
    /**
     * Steps run in a fixed order: validate; check the app user and credits; add missing per-system
     * codes; copy names and PINs; set operations for users, then codes, then credentials; and only
     * then send. Credentials come after codes because their DELETE depends on the operations of
     * their codes.
     */
    fun save() {

        if (isSaving) return
        val validator = Validator().apply {

            var profiles =  linkedProfiles

            val containsCardPlusPin = profilesContainCardPlusPin(profiles)
            val wasCardPlusPin = profilesContainCardPlusPin(originalProfiles)

            // A new person's PIN is checked only when the profiles require card plus PIN and that
            // requirement is new or a PIN was typed. Example: if the original profiles already
            // required it and the field is empty, the check is skipped.
            if (containsCardPlusPin && isNew) {
                if(!wasCardPlusPin || pinView.text.isNotEmpty()) {
                    validate(
                        pinView,
                        Validator.present,
                        Validator.minLength(UserCodesManager.pinLength().minimum),
                        Validator.minValue(1)
                    )
                }
            }

            validate(fNameView, Validator.present)
        }

        val valid = validator.valid()
        // all stops at the first controller whose prepareSave returns false, so the later
        // controllers are not prepared in that case.
        val codeValid = controllers.all { it.prepareSave() }

        if (valid && codeValid) {
            // A mobile credential needs the logged-in account as an app user of this person; if it
            // is missing, an alert stops the save before isSaving is set.
            var containsMobile  = person.credentialList.filter{ !it.doDelete }.any { it.type == Credential.Type.mobile }
            var containsAppUser = person.usersList.any { it.accessibleId == LoginManager.currentUser?.accessibleId }
            if (containsMobile && !containsAppUser) {
                DialogHelper.alert(this, R.string.app_user_needed)
            } else {
                isSaving = true
                try {

                var customer = UserManager.loadCustomer(LoginManager.currentUser?.accessibleId, doRefresh = true)
                var unikeySettings = customer?.unikeySettings

                if (unikeySettings?.enabled == true) {
                    // New mobile credentials are those with id 0 or below that are not marked for
                    // deletion. Example: 1 available credit and 2 such credentials shows the
                    // insufficient-credits alert and ends the save.
                    var newMobileCredentialCount = person.credentialList.filter { credential ->
                        credential.id <= 0 && credential.type === Credential.Type.mobile && !credential.doDelete
                    }.size

                    var available = unikeySettings?.availableCredits ?: 0
                    if (available < newMobileCredentialCount) {
                        DialogHelper.alert(this, R.string.insufficient_credits)
                        isSaving = false
                        return
                    }
                }

                //Populate a map with panelId as the key, for label mapping purposes.
                val labs = mutableMapOf<Int, MutableList<Profile>>()
                ProfileManager.profiles.forEach { profile ->
                    val profLabel: SiteProfile = profile as SiteProfile
                    if (!labs.containsKey(profLabel.panelId)) {
                        labs[profLabel.panelId] = mutableListOf<Profile>()
                    }
                    labs[profLabel.panelId]?.add(profile)
                }

                // Credentials both created and deleted during this edit are dropped, so they are
                // never sent.
                person.credentialList.removeAll { it.doDelete && it.isNew }

                //Loop through all the relevant systems and make sure all existing usercodes have all systems
                SiteManager.currentSite?.systems?.keys?.forEach {

                    // For every system of the current site, each credential with no code for that
                    // panel gets an empty SiteUserCode. Example: systems 1 and 2, and a credential
                    // holding only a code for 1, gains a code for 2.
                    var systemId = it
                    person.credentialList.forEach { credential ->
                        if (credential.userCodeList.none { userCode ->
                            userCode.panelId == systemId
                        }) {
                            credential.userCodeList.add(
                                    SiteUserCode().apply {
                                        panelId = systemId
                                    }
                            )
                        }
                    }
                }

                // With card-plus-PIN profiles, every credential gets the entered PIN; otherwise
                // the PIN is cleared.
                person.credentialList.forEach { credential ->
                    if (profilesContainCardPlusPin(linkedProfiles)) {
                        credential.userPin = userPin
                    } else {
                        credential.userPin = ""
                    }

                    // Each code copies the person's name and the credential's temp flag, dates and
                    // active state.
                    credential.userCodeList.forEach { userCode ->
                        userCode.name = person.name ?: ""
                        userCode.isTempCode = credential.isTemp
                        userCode.expiration = credential.expirationDate
                        userCode.startDate = credential.startDate
                        userCode.active = credential.isActive

                        // Only codes missing from the baseline take the credential's security code
                        // and, for card plus PIN, its PIN; that cast expects such codes to be
                        // XRUserCode.
                        if (!originalUserCodes.containsKey(userCode.id)) {

                            if(!credential.securityCode.isNullOrEmpty()) {
                                userCode.code = credential.securityCode
                            }

                            if(profilesContainCardPlusPin(linkedProfiles)) {
                                //If a card credential
                                (userCode as XRUserCode).userPin = credential.userPin
                            } else {
                                //User codes and Mobile won't ask for a new pin.
                                credential.userPin = ""
                            }
                        }
                    }
                }

                // A person without an id has not been stored yet.
                if (person.id == null) {
                    //New Person so ADD
                    person.operation = OPERATIONS.ADD
                } else {
                    //Existing Person so UPDATE
                    person.operation = OPERATIONS.UPDATE
                }

                person.users.forEach { user ->
                    user.firstName = person.firstName ?: fNameView.text.toString()
                    user.lastName = person.lastName ?: lNameView.text.toString()
                    // Existing users marked for deletion get DELETE. The logged-in account's user
                    // takes its role and billing-system permissions from isAdmin, and with the
                    // mobile-only switch on, that permission is marked for deletion. Any other
                    // user without an operation gets NONE.
                    when {
                        user.id > 0 && user.doDelete -> user.operation = OPERATIONS.DELETE
                        user.accessibleId == LoginManager.currentUser?.accessibleId -> {
                            user.role = if (isAdmin) "admin" else ""
                            user.userPermissions[SiteManager.currentSite?.billingSystemId]?.viewStoredUserCodes = isAdmin
                            user.userPermissions[SiteManager.currentSite?.billingSystemId]?.multiPanelUserCodesEnabled = isAdmin
                            if (findViewById<SwitchCompat>(R.id.mobile_only_switch).isChecked) {
                                user.userPermissions[SiteManager.currentSite?.billingSystemId]?.operation = OPERATIONS.DELETE
                            }
                            user.operation = if (user.id > 0) OPERATIONS.UPDATE else OPERATIONS.ADD
                        }
                        user.operation == null -> user.operation = OPERATIONS.NONE
                    }
                }

                person.userCodes.forEach {
                    val userCode = it as SiteUserCode
                    // Order matters: a code missing from the baseline is always ADD, even if
                    // doDelete is set; only then does a deleted existing code become DELETE. After
                    // that, a change in content or profiles gives UPDATE.
                    when {
                        !originalUserCodes.containsKey(userCode.id) -> userCode.operation = OPERATIONS.ADD
                        userCode.doDelete && !userCode.isNew -> userCode.operation = OPERATIONS.DELETE
                        (originalUserCodes[userCode.id]?.isEqual(userCode) == false)
                                || !userCode.pCredential.compareProfiles(linkedProfiles) ->
                            userCode.operation = OPERATIONS.UPDATE
                        else -> userCode.operation = OPERATIONS.NONE
                    }
                }

                // Every credential now refers to the same linkedProfiles list object.
                person.credentials.forEach {
                    (it as SiteCredential).linkedProfileIds = linkedProfiles
                }


                person.credentials.forEach {
                    val credential = it as SiteCredential
                    // Ids of 0 or below are ADD first; a credential whose codes are all DELETE
                    // becomes DELETE, and a credential with no codes is never deleted by this
                    // rule.
                    when {
                        credential.id <= 0 -> credential.operation = OPERATIONS.ADD
                        credential.userCodes.isNotEmpty() && credential.userCodes.all { it.operation === OPERATIONS.DELETE } -> credential.operation = OPERATIONS.DELETE
                        originalCredentialMap[credential.id]?.isEqual(credential) == false -> credential.operation = OPERATIONS.UPDATE
                        else -> credential.operation = OPERATIONS.NONE
                    }
                }

                when {
                    (person.credentialList.all {
                        it.doDelete
                    }) -> {
                        DialogHelper.alert(this, R.string.require_credential)
                        isSaving = false
                    }
                    else -> {
                        val dialog = SpinnerManager.spinDialog(this, R.string.saving)

                        // The second block passed to uiTryTo cancels the spinner and sets isSaving
                        // back to false.
                        uiTryTo({
                            // The returned id is kept only for a person that had none, so the
                            // photo upload right after it uses the new id.
                            PersonsManager.saveSitePerson(LoginManager.currentUser?.accessibleId, person)?.let { if (person.id == null) person.id = it }
                            personPhotoPromise()
                            // With mobile-only on, the site sync is replaced by
                            // reloading the mobile credentials.
                            if(findViewById<SwitchCompat>(R.id.mobile_only_switch).isChecked) {
                                UnikeyManager.initialize(this@SiteUserOverviewActivity)
                            }
                            else {
                                SiteManager.currentSite?.let { site ->
                                    sync(site)
                                }
                            }
                            finish()
                        }, {
                            dialog.cancel()
                            isSaving = false
                        })
                    }
                }
                } catch (e: Exception) {
                    isSaving = false
                    throw e
                }
            }
        }
    }

    internal
    /**
     * Rebuilds the rows from scratch. Sorting on the boolean puts credentials without
     * card-plus-PIN profiles first, since false sorts before true, and deleted credentials get no
     * row.
     */
    fun showUserCodes() {
        userCodesSection.removeAllViews()
        controllers.clear()
        person.credentialList
                .sortedBy { profilesContainCardPlusPin(it.linkedProfileIds) }
                .filter { !it.doDelete }
                .forEach { addUserCode(it) }
    }

    fun addUserCode(credential: SiteCredential) {
        if (credential.id > 0) {
            originalCredentialMap[credential.id]
        }
        // Each row reports deletions and credit checks back to this activity; the controller is
        // kept so that render and prepareSave can reach it.
        val controller = SiteUserEditController(
                this,
                container = userCodesSection,
                credential = credential,
                onDelete = this,
                onCheck = this
        )
        controllers.add(controller)
        userCodesSection.addView(controller.layout)
    }

    internal
    /**
     * Redraws everything derived from person, linkedProfiles, isAdmin and personPhoto; init, the
     * crop result and the stored-photo load each call it.
     */
    fun renderAppUser() {
        fNameView.setHintResource(R.string.first_name)
        lNameView.setHintResource(R.string.last_name)

        val fName = person.firstName
        val lName = person.lastName
        // When both names are present but blank, the fields are filled from the first user code
        // with a non-blank name, split on whitespace: "Ann Lee Ray" gives first "Ann" and last
        // "Ray", and a single word fills both. A null name goes to the else branch.
        if (fName?.isBlank() == true && lName?.isBlank() == true) {
            val name = person.userCodes.firstOrNull { !it.name.isBlank() }

            fNameView.setText(
                    name?.name?.split(Regex("""\s""")).let {
                        it?.first()
                    }
            )

            lNameView.setText(
                    name?.name?.split(Regex("""\s""")).let {
                        it?.last()
                    }
            )

        } else {
            lNameView.setText(person.lastName)
            fNameView.setText(
                    person.firstName
            )
        }

        // The PIN field appears only while the linked profiles require card plus PIN.
        pinBlock.visibility = if (profilesContainCardPlusPin(linkedProfiles)) View.VISIBLE else View.GONE

        val profileList = findViewById<ViewGroup>(R.id.profile_list)
        profileList.removeAllViews()
        // Names come from ProfileManager.linkedProfiles; an id with no match shows an empty row.
        linkedProfiles.forEach {
            val id = it
            val text = TextView(this).apply {

                text = ProfileManager.linkedProfiles.firstOrNull{
                    it.id == id
                }?.name

                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            profileList.addView(text)
        }

        if (person.usersList.isEmpty()) {
            with(emailSection) {
                visibility = View.GONE
            }
        } else {
            with(emailSection) {
                if(person.visibleEmail?.isEmpty() ?: true) visibility = View.GONE
                else visibility = View.VISIBLE
                emailView.text = if (person.visibleEmail == null || person.visibleEmail?.isEmpty() ?: true)  "" else person.visibleEmail
            }

        }
        // Overrides the email visibility set just above: if any user holds a permission for the
        // site's billing system, the revoke button and email show; otherwise the grant button
        // shows and the email is hidden.
        if (person.users?.any { it.userPermissions.containsKey(SiteManager.currentSite?.billingSystemId) } ?: false) {
            with(revokeAccessView) { visibility = View.VISIBLE }
            with(grantAccessView) { visibility = View.GONE }
            with(emailSection) { visibility = View.VISIBLE }
        } else {
            with(revokeAccessView) { visibility = View.GONE}
            with(grantAccessView) { visibility = View.VISIBLE }
            with(emailSection) { visibility = View.GONE }
        }

        uiTryTo {
            photoView.setImageBitmap(
                    personPhoto ?: run {

                        val personInitials = listOf(person.firstName?.firstOrNull() ?: '_',
                                person.lastName?.firstOrNull() ?: '_')

                        val nameCreator = ScratchAvatarCreator()

                        val personPhotoBitmap = nameCreator.createAvatarImage(personInitials,
                                100, 20  , 25)

                        personPhoto = personPhotoBitmap
                        personPhotoBitmap
                    }
            )
        }

        val role = findViewById<TextView>(R.id.role)

        role.setText(
                getString(
                        if (isAdmin) R.string.admin
                        else R.string.standard
                )
        )
    }

    /**
     * Photo upload run by save after the person is stored; it does nothing until a crop result
     * sets it.
     */
    var personPhotoPromise : suspend () -> Unit = {}

    // Reloads the site's persons, so the lists show what the save changed.
    private suspend fun sync(site: Site) {
        PersonsManager.getSitePersons()
    }

    internal

    /**
     * Opens the linked-profiles picker with a new list copied from linkedProfiles;
     * ProfileLinkCallback receives the result.
     */
    fun showProfileDialog() {
        DialogHelper.showLinkedProfilesDialog(this,
                R.string.user_settings,
                linkedProfiles.map { it },
                { true }
        ).done(ProfileLinkCallback(this))
    }

    internal
    /**
     * True when any profile whose linkedProfileId is in the list has its cardPPin option set to
     * true; an empty list gives false. Every profile must be a SiteProfile, or the cast throws.
     */
    fun profilesContainCardPlusPin(profiles: List<Int>) = ProfileManager.profiles.filter {
        profiles.contains((it as SiteProfile).linkedProfileId)
    }.any { it.optionMap["cardPPin"] == true }
}
