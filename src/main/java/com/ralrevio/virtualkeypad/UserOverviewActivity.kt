/*
 * Shows one person with their user codes and credentials on the current control system, lets them
 * be edited, and saves them. init builds the working state from the launch intent: a new person,
 * one code picked from a list cell, or every code of an existing person. Deep copies go into
 * originalUserCodes and originalCredentialMap, beside the editable userCodes and credentialMap.
 * initFields then wires listeners and shows or hides sections by panel family, and renderAppUser
 * redraws the screen from the shared fields. Child screens report back through onActivityResult,
 * save validates before handing off to performSave, and the companion preloads data through load
 * before launching.
 */
package com.ralrevio.virtualkeypad

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.DatePicker
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker

import androidx.appcompat.widget.SwitchCompat

import com.ralrevio.virtualkeypad.api.LogosAPI
import com.ralrevio.virtualkeypad.controllers.UserAuthorityController
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.ImageFileHelper
import com.ralrevio.virtualkeypad.helpers.Validator
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.PersonsManager
import com.ralrevio.virtualkeypad.managers.ProfileManager
import com.ralrevio.virtualkeypad.managers.SystemOptionsManager
import com.ralrevio.virtualkeypad.managers.UnikeyManager
import com.ralrevio.virtualkeypad.managers.UserCodesManager
import com.ralrevio.virtualkeypad.managers.UserManager
import com.ralrevio.virtualkeypad.models.ControlSystemPanel
import com.ralrevio.virtualkeypad.models.Credential
import com.ralrevio.virtualkeypad.models.Person
import com.ralrevio.virtualkeypad.models.User
import com.ralrevio.virtualkeypad.models.UserCode
import com.ralrevio.virtualkeypad.models.UserPermission
import com.ralrevio.virtualkeypad.models.XRUserCode
import com.ralrevio.virtualkeypad.models.XTUserCode
import com.ralrevio.virtualkeypad.sections.LoadAreasForXt30Action
import com.ralrevio.virtualkeypad.sections.LoadProfileForXr550Action
import com.ralrevio.virtualkeypad.sections.LoadUserCodesAction
import com.ralrevio.virtualkeypad.sections.LoadUsersAction
import com.ralrevio.virtualkeypad.views.CellID

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale

import org.apache.commons.io.IOUtils
import org.jetbrains.anko.alert
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.joda.time.DateTime

/**
 * Open so that subclasses can replace addUserCode; contentViewId selects dialog_user_overview as
 * the layout.
 */
open class UserOverviewActivity : ExtendedActivity() {

    lateinit var userCodesSection: ViewGroup
    lateinit var appUserBlock: View

    var person: Person? = null
    var isNew = false
    lateinit var photoView: ImageView
    lateinit var emailSection: View
    lateinit var emailView: TextView
    var personPhoto: Bitmap? = null
    lateinit var fNameView: EditText
    lateinit var lNameView: EditText
    var personFirstSet = false
    /**
     * initialCreds is the starting count of mobile credentials, and availableCreds is that count
     * minus the unsaved mobile codes, worked out in onActivityResult.
     */
    var initialCreds = 0
    var availableCreds = 0
    lateinit var grantAccessView: TextView
    lateinit var revokeAccessView: TextView
    lateinit var applyAreasSwitch: Switch
    lateinit var applyProfilesSwitch: Switch

    /**
     * Scratch JPEG in the cache directory, created in init and deleted in onDestroy. It receives
     * the copied camera or gallery image and the cropped result.
     */
    var tempFile: File? = null
    lateinit var dateFormat: SimpleDateFormat
    /**
     * Set before performSave starts so that a second tap on save returns at once.
     */
    var isSaving = false
    /**
     * Profile numbers kept as strings; they are parsed with toInt when passed to the profiles
     * dialog or listed on screen.
     */
    var profiles: MutableList<String> = mutableListOf()
    /**
     * Area numbers, filled from the first XT code's comma-separated areas string in inspectFields.
     */
    var areas: MutableList<Int> = mutableListOf()

    /**
     * Baseline copies of the codes, keyed by the code number as an Int. credentialMap uses the raw
     * number string, so code "12" sits under 12 here but under "12" there.
     */
    var originalUserCodes: MutableMap<Int?, UserCode> = hashMapOf()

    var userCodes: MutableList<UserCode> = mutableListOf<UserCode>()

    var credentialMap: MutableMap<String, Credential> = hashMapOf<String, Credential>()
    var originalCredentialMap: MutableMap<String, Credential> = hashMapOf<String, Credential>()
    override var contentViewId = R.layout.dialog_user_overview

    override fun init() {
        // A new temp file is made on each init, so a recreated activity never reuses an older
        // scratch image.
        tempFile = File.createTempFile("temp_file", ".jpg", cacheDir)
        // Asks the locale for its preferred order of year, month, day, 12-hour hour and minute, so
        // the expiry label follows local conventions.
        val best = DateFormat.getBestDateTimePattern(Locale.getDefault(), "yy MM d hh mm")
        dateFormat = SimpleDateFormat(best)

        userCodesSection = findViewById(R.id.user_codes_section)
        appUserBlock = findViewById(R.id.app_user_block)
        photoView = findViewById(R.id.photo_view)
        emailSection = findViewById(R.id.email_section)
        emailView = findViewById(R.id.email)
        fNameView = findViewById(R.id.first_name)
        lNameView = findViewById(R.id.last_name)
        grantAccessView = findViewById(R.id.grant_access_button)
        revokeAccessView = findViewById(R.id.revoke_access_button)
        applyAreasSwitch = findViewById(R.id.areas_switch)
        applyProfilesSwitch = findViewById(R.id.profiles_switch)
        val theSystem = ControlSystemsManager.currentSystem
        // Only XT30 panels get an authority controller. On other panels it stays null, and every
        // later authorityController?. call does nothing.
        if (theSystem?.panel?.hardwareFamily == ControlSystemPanel.Family.XT30){
            authorityController = UserAuthorityController(this,findViewById(R.id.authority_controller_holder),true)
        }

        // A launch without extras counts as editing, not creating.
        isNew = if (intent?.extras == null) false else (intent.extras!!.getBoolean("new", false))
        if (isNew) {
            person = Person()
            //When a credential is being created
            if (intent.hasExtra("userCode") && intent.hasExtra("credential")) {
                val userCode : UserCode = intent.extras?.getSerializable("userCode") as UserCode
                val originalUserCode : UserCode = intent.extras?.getSerializable("userCode") as UserCode
                userCodes.add(userCode)
                // The constructor is picked by runtime type: anything that is not an XTUserCode is
                // cast to XRUserCode for the baseline copy.
                originalUserCodes[originalUserCode.number?.toInt()] = when(originalUserCode){
                    is XTUserCode -> XTUserCode(originalUserCode)
                    else -> XRUserCode(originalUserCode as XRUserCode)
                }

                val cred: Credential = intent.extras?.getSerializable("credential") as Credential

                credentialMap.put(userCode.number!!, cred)
                originalCredentialMap.put(userCode.number!!,cred)
            }
        } else {
            // A missing "cell" extra falls back to UNSET, which matches neither branch below, so
            // person stays null and the lists stay empty.
            val cellId: CellID = intent?.extras?.get("cell") as CellID? ?: CellID(CellID.Type.UNSET, 0)
            if (cellId.type == CellID.Type.USER_CODE) {
                // This code object is the one edited in place. The baseline stored below is a copy
                // of a copy, so it shares no object with code.
                var code = UserCodesManager.findByNumber(cellId.id)
                var originalUC = when(code){
                    is XRUserCode -> XRUserCode(code)
                    else -> XTUserCode(code as XTUserCode)
                }

                originalUserCodes.put(cellId.id, when(originalUC){
                    is XTUserCode -> XTUserCode(originalUC)
                    else -> XRUserCode(originalUC as XRUserCode)
                })

                val person = code.credential?.person

                // A code with no linked person gets a Person built from the code's name, split at
                // its first space.
                if (person == null) {
                    //create person
                    this.person =  createPersonForStandalongUserCode(code)
                } else {
                    this.person = Person(person)
                }

                //create artificial user code list with one element
                userCodes.add(code)

                // The !! calls require the chosen code to have both a number and a credential. The
                // baseline gets a Credential copy, so edits to the working credential leave it
                // unchanged.
                credentialMap.put(code.number!!,code.credential!!)
                originalCredentialMap.put(code.number!!,Credential(code.credential!!))

            } else if (cellId.type == CellID.Type.PERSON) {
                // Works on a Person built from the entry PersonsManager holds at cellId.id.
                person = Person(PersonsManager.persons[cellId.id])

                // toMutableList copies only the list, so these are the same UserCode objects the
                // person holds. Only the copies made below are detached baselines.
                userCodes = (person?.userCodes?.toMutableList() ?: mutableListOf<UserCode>())
                userCodes.forEach{
                    credentialMap.put(it.number!!,it.credential!!)
                }

                person?.userCodes?.toMutableList()
                    ?.forEach {
                        val copy: UserCode = when(it){
                            is XTUserCode -> XTUserCode(it)
                            else -> XRUserCode(it as XRUserCode)
                        }
                        originalUserCodes.put(it.number?.toInt(),copy)
                        originalCredentialMap.put(it.number!!,Credential(it.credential!!))
                    }
            }
        }

        uiTryTo { initCredits() }

        //Check if we are assigning a linked user and then throw a warning
        if(userCodes.any{it is XRUserCode}){
            if(userCodes.any { it is XRUserCode && it.isLinked }){
                DialogHelper.alert(this,R.string.linked_user_warning)
                findViewById<FrameLayout>(R.id.frame_layout).foreground = ColorDrawable(Colors.get(R.color.transparent_black))
                findViewById<View>(R.id.save_button).isEnabled = false
                ViewHelper.disableViewGroup(findViewById(R.id.frame_layout))
            }
        }

    }




    override fun onDestroy() {
        super.onDestroy()
        tempFile?.delete()
    }


    fun addFromCamera() {
        val cameraPermission = android.Manifest.permission.CAMERA
        // The camera flow runs in the block passed to require with the CAMERA permission.
        require(arrayOf(cameraPermission)) { UserOverviewActivityAddFromCamera(this)() }
    }

    fun addFromGallery() {
        val readPermission = android.Manifest.permission.READ_EXTERNAL_STORAGE
        require(arrayOf(readPermission)) { UserOverviewActivityAddFromGallery(this)() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results return early, so super.onActivityResult is skipped for them.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            ApplicationActivity.REQUEST_TAKE_PICTURE, ApplicationActivity.REQUEST_LOAD_PICTURE -> {
                val targetUri = Uri.fromFile(tempFile)
                // The camera writes straight into tempFile, so source and target are the same
                // file; a gallery pick supplies its own URI.
                val sourceUri = if (requestCode == ApplicationActivity.REQUEST_TAKE_PICTURE) targetUri else data?.data
                // For the camera case this copies the file onto itself. That works only because
                // writeData reads every byte and closes the input before FileOutputStream
                // truncates the file.
                writeData(sourceUri!!, tempFile!!)
                // The crop size is 50dp converted to pixels; for example, on a screen with density
                // 2.0 that is 100 pixels each way.
                startActivityForResult<CropActivity>(
                    ApplicationActivity.REQUEST_CROP_PICTURE,
                    "sourceUri" to sourceUri,
                    "targetUri" to targetUri,
                    "height" to dip(50).toFloat(),
                    "width" to dip(50).toFloat())
            }
            ApplicationActivity.REQUEST_CROP_PICTURE -> {
                val imageUri = Uri.fromFile(tempFile)
                // The cropped image is loaded back from tempFile, and the photo step is swapped
                // for PersonPhotoUpdater so the new image is sent later.
                personPhoto = ImageFileHelper.load(imageUri, this)
                photoView.invalidate()
                personPhotoPromise = PersonPhotoUpdater(this)::update
                renderAppUser()
            }
            else -> {
                // Every other request code is treated as a returning user-code editor. It must
                // supply "userCode" and "originalUserCode", plus "credential" unless the code was
                // deleted.
                var changedUserCode = data?.extras?.getSerializable("userCode") as UserCode
                var originaluserCode = data?.extras?.getSerializable("originalUserCode") as UserCode

                // The returned original replaces the baseline for that number.
                originalUserCodes[originaluserCode.number?.toInt()] = originaluserCode

                // Entries equal to the changed code are removed here and added back below unless
                // it is being dropped.
                userCodes.removeAll { it == changedUserCode }

                //Remove any user code that is being deleted from the collection of user codes to save

                if(changedUserCode.doDelete && (changedUserCode.credentialId?:-1) <= 0){
                    userCodes.removeIf { it == changedUserCode }
                    credentialMap.remove(changedUserCode.number!!)
                }else{
                    userCodes.add(changedUserCode)
                    val cred = data?.extras?.getSerializable("credential") as Credential
                    credentialMap.put(changedUserCode.number!!,cred)
                }

                // New mobile credentials that are not saved yet use up the remaining ones
                val sanitizedCodes = userCodes.filter {
                    val cred = credentialMap[it.number!!]
                    return@filter (cred?.type == Credential.Type.mobile).and((it.credentialId?: -1) <= 0)
                }
                availableCreds = initialCreds - sanitizedCodes.count()

                showUserCodes()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    suspend fun initFields() {
        fNameView.addTextChangedListener(FirstNameWatcher(this))
        lNameView.addTextChangedListener(LastNameWatcher(this))
        photoView.setOnClickListener(AddPhotoClickListener(this))
        // Picks the person's User whose accessibleId matches the logged-in user.
        val user = person?.users?.firstOrNull {
            it.accessibleId == LoginManager.currentUser?.accessibleId
        }
        val mobileAvailable = UnikeyManager.available(LoginManager.currentCustomer)
        findViewById<View>(R.id.mobile_only_layout).visibility =
            if (mobileAvailable) View.VISIBLE else View.GONE
        // Checked only when mobile is available and that user exists but has no permission for the
        // current system. If user is null, the comparison null == false is false, so the switch
        // stays unchecked.
        findViewById<SwitchCompat>(R.id.mobile_only_switch).isChecked = mobileAvailable &&
            (user?.userPermissions?.containsKey(ControlSystemsManager.currentSystem?.id) == false)
        findViewById<SwitchCompat>(R.id.mobile_only_switch).setOnCheckedChangeListener(
            AppAccessToggleListener(this)
        )

        applyAreasSwitch.setOnCheckedChangeListener(RenderAppUserCheckListener(this))

        applyProfilesSwitch.setOnCheckedChangeListener(RenderAppUserListener(this))

        showUserCodes()

        appUserBlock.visibility = View.VISIBLE

        val supportsProfiles = ControlSystemsManager.currentSystem?.panel?.hardwareFamily?.supportsProfile
        if (supportsProfiles != true) {
            findViewById<View>(R.id.profile_section).visibility = View.GONE
        }

        // Authorities are shown only on XT30 panels with a NORMAL keypad type; every other case
        // hides them.
        if(ControlSystemsManager.currentSystem?.panel?.hardwareFamily == ControlSystemPanel.Family.XT30){
            val keypadType = ControlSystemsManager.checkKeypadType()
            if(keypadType == SystemOptionsManager.KEYPAD_TYPE.NORMAL){
                authorityController?.showAuthorities()
            }else{
                authorityController?.hideAuthorities()
            }
        }else{
            authorityController?.hideAuthorities()
        }
        // The areas row stays visible only for an XT30 whose arming system is "AREA" and which is
        // not a single-area system.
        if(ControlSystemsManager.currentSystem?.panel?.hardwareFamily == ControlSystemPanel.Family.XT30){
            if (ControlSystemsManager.currentSystem!!.panel.armingSystem != "AREA"){
                findViewById<View>(R.id.areas_section).visibility = View.GONE
            }else if(ControlSystemsManager.currentSystem?.capabilities?.singleAreaSystem == true){
                findViewById<View>(R.id.areas_section).visibility = View.GONE
            }
        }else{
            findViewById<View>(R.id.areas_section).visibility = View.GONE
        }

        findViewById<View>(R.id.apply_areas_section).visibility = View.VISIBLE
        findViewById<View>(R.id.apply_profiles_section).visibility = View.VISIBLE

        // Content sections start hidden. renderAppUser shows them from the switch states, which
        // inspectFields may turn on first.
        findViewById<View>(R.id.areas_content_section).visibility = View.GONE
        findViewById<View>(R.id.profiles_content_section).visibility = View.GONE


        findViewById<View>(R.id.profile_prompt).setOnClickListener(ProfileDialogClickListener(this))
        findViewById<View>(R.id.areas_section).setOnClickListener(AreaDialogClickListener(this))
        findViewById<View>(R.id.expiry).setOnClickListener(ExpiryClickListener(this))

        // Must run before renderAppUser so that switches set from the shared code values decide
        // what is shown.
        inspectFields()
        renderAppUser()

        // The photo is fetched only when the person has a photo UUID. Any failure is ignored, and
        // the screen keeps whatever photo it already had.
        if (person?.photoUuid?.isNullOrEmpty() == false) {
            try {
                personPhoto = person?.let { PersonsManager.getPhoto(it, LogosAPI.ImageSize.MobileLarge) }
                renderAppUser()
            } catch (_: Exception) { }
        }

        findViewById<View>(R.id.create_code).setOnClickListener(CreateCodeClickListener(this))
        // A code whose credential is null also passes this test, because credential?.personId is
        // then null.
        val hasOtherCreds: Boolean = UserCodesManager.userCodes.any { it.credential?.personId == null }
        if (hasOtherCreds) { findViewById<View>(R.id.choose_code).setOnClickListener(ChooseCodeClickListener(this)) }
        else { findViewById<View>(R.id.choose_code).visibility = View.GONE }

        findViewById<View>(R.id.back_button).setOnClickListener(BackButtonClickListener(this))
        findViewById<View>(R.id.save_button).setOnClickListener(SaveButtonClickListener(this))
        emailSection.setOnClickListener(EmailSectionClickListener(this))
        grantAccessView.setOnClickListener(AddAppUserListener(this))
        revokeAccessView.setOnClickListener(GrantAccessClickListener(this))
    }





    companion object {

        suspend fun edit(context: Context, cell: CellID) {
            // The progress dialog covers the data load. finally closes it even if load or the
            // launch throws.
            val progress = ProgressDialog(context)
            progress.show()
            try {
                UserOverviewActivity.load()
                context.startActivity<UserOverviewActivity>("cell" to cell)
            } finally {
                progress.cancel()
            }
        }

        suspend fun create(context: Context, code: UserCode, credential: Credential?) {
            UserOverviewActivity.load()
            // An empty next code means no free number is left, so the limit alert is shown instead
            // of opening the screen. The number is then fetched a second time for the code itself.
            if (UserCodesManager.nextCode(emptyList()) == "") {
                context.alert(R.string.users_limit_reached).show()
                return
            }

            code.number = UserCodesManager.nextCode(emptyList())
            context.startActivity<UserOverviewActivity>(
                "userCode" to code,
                "credential" to credential,
                "new" to true, "edit" to true)
        }

        fun create(context: Context) {
            context.startActivity<UserOverviewActivity>("new" to true, "edit" to true)
        }


        /**
         * Waits until users, user codes, XR550 profiles and XT30 areas have all been loaded.
         */
        suspend fun load() {
            awaitAll(
                LoadUsersAction(),
                LoadUserCodesAction(),
                LoadProfileForXr550Action(),
                LoadAreasForXt30Action()
            )
        }
    }

    fun writeData(sourceUri: Uri, targetFile: File) {
        // The whole source is read into memory and the input closed before the target is opened;
        // copying a file onto itself depends on this order.
        val bytes = contentResolver.openInputStream(sourceUri)!!.use { IOUtils.toByteArray(it) }
        val output = FileOutputStream(targetFile)
        output.use {
            it.write(bytes)
        }
    }


    /**
     * A non-mobile user gets a permission entry keyed by the current system id; a mobile one has
     * that key removed. Both paths throw if no system is selected. When person or its names are
     * null, the names fall back to the text fields.
     */
    fun makeUser(person: Person? = null, isMobile: Boolean): User {
        return User().apply {
            personId = person?.id ?: 0

            if (!isMobile) {
                userPermissions.put(ControlSystemsManager.currentSystem?.id!!, UserPermission().apply {
                    panelId = ControlSystemsManager.currentSystem?.id!!
                })
            }else{
                userPermissions.remove(ControlSystemsManager.currentSystem?.id!!)
            }
            accessibleId = UserManager.user.accessibleId
            firstName = person?.firstName ?: fNameView.text.toString()
            lastName = person?.lastName ?: lNameView.text.toString()

        }
    }

    fun showProfileDialog() {
        // Profile strings are parsed to Int here, so a non-numeric entry throws.
        DialogHelper.showProfilesDialog(
            this,
            R.string.user_settings,
            profiles.map{it.toInt()},
            ProfileControlsUpdater
        ).done(ProfilesDoneCallback(this))
    }

    fun showAreaDialog() {
        // Only areas 0 to 5 are passed, in ascending order; for example, areas [7, 3, 1] becomes
        // [1, 3].
        var intList = mutableListOf<Int>()
        for(i in 0..5){
            if(areas.contains(i)){
                intList.add(i)
            }
        }
        DialogHelper.showAreaDialog(this, R.string.user_settings, intList).done(AreaDoneCallback(this))
    }

    fun showTimeDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(LayoutInflater.from(this).inflate(R.layout.dialog_date_time_picker, null))

        val datePicker = dialog.findViewById<DatePicker>(R.id.date_picker)
        val timePicker = dialog.findViewById<TimePicker>(R.id.time_picker)

        // DatePicker months start at 0 while Joda months start at 1, so March (3) becomes 2.
        datePicker.updateDate(expirationDate.year, expirationDate.monthOfYear - 1, expirationDate.dayOfMonth)
        timePicker.currentHour = expirationDate.hourOfDay
        timePicker.currentMinute = expirationDate.minuteOfHour

        // The chosen date and time are read when the dialog is dismissed, not on each change.
        dialog.setOnDismissListener(TimeDialogDismissListener(this, datePicker, timePicker))
        dialog.show()
    }

    /**
     * The checks run in this order: first name, email for mobile codes, the all-deleted guard,
     * then profiles. Any failure shows an alert and returns before isSaving is set.
     */
    fun save() {
        if (isSaving) return

        val validator = Validator()
        validator.validate(fNameView, Validator.present)

        if (!validator.valid()) { return }
        // A mobile credential needs an app user with an email
        val anyMobile = userCodes.any {
            !it.doDelete && credentialMap[it.number]?.type == Credential.Type.mobile
        }
        if (anyMobile && emailView.text.isBlank()) {
            DialogHelper.alert(this, R.string.app_user_needed)
            return
        }

        // Blank names become the first name plus the number; for example, "Ana" and code "5" give
        // "Ana 5". This happens even if a later check stops the save.
        userCodes.filter{it.name!!.isBlank()}
            .forEach{ it.name = "${fNameView.text} ${it.number}" }

        //Determine if all are deleted
        if (userCodes.all{it.doDelete}) {

            DialogHelper.alert(this, R.string.require_code)
            return
        }


        val supportsProfiles = ControlSystemsManager.currentSystem?.panel?.hardwareFamily?.supportsProfile
        if (supportsProfiles == true) {
            if (applyProfilesSwitch.isChecked && profiles.isEmpty()) {
                DialogHelper.alert(this, R.string.error_no_profile)
                return
            }
            if (!applyProfilesSwitch.isChecked) {
                // With the shared switch off, each code must carry its own profiles. The cast
                // assumes panels that support profiles only use XR codes.
                val anyEmpty: Boolean = userCodes.any{(it as XRUserCode).profiles.isEmpty()}
                if (anyEmpty) {
                    DialogHelper.alert(this, R.string.error_no_profile)
                    return
                }
            }
        }

        isSaving = true
        uiTryTo({ performSave() }, { onSaveComplete() })
    }


    fun createPersonForStandalongUserCode(userCode: UserCode) : Person{
        return Person().apply {
            // Splits at the first space: "Ana Maria Lopez" gives "Ana" and "Maria Lopez", and
            // "Ana" gives "Ana" and "".
            var firstName = (userCode.name!!.substringBefore(' ', userCode.name!!))
            var lastName = (userCode.name!!.substringAfter(' ',""))

            this.firstName = firstName
            this.lastName = lastName
        }
    }

    private fun showUserCodes() {
        // Rows are rebuilt from scratch, sorted by numeric value with null numbers first, and
        // codes marked for deletion are left out.
        userCodesSection.removeAllViews()
        userCodes
            .sortedBy{ it.number?.toInt()}
            .filter{!it.doDelete }
            .forEach{addUserCode(it)}
    }

    open fun addUserCode(usercode: UserCode) {
        val view = LayoutInflater.from(this).inflate(
                R.layout.partial_usercode, userCodesSection, false)
        val titleView: TextView = view.findViewById(R.id.title_view)
        titleView.text = "${usercode.number} - ${usercode.name}"
        // Tapping a row opens that code through UserOverviewActivityAddUserCode.
        view.setOnClickListener(UserOverviewActivityAddUserCode(this, usercode))
        userCodesSection.addView(view)
    }

    fun renderAppUser() {

        fNameView.setHint(R.string.first_name)
        lNameView.setHint(R.string.last_name)

        // When both names are blank, they come from the first code with a non-blank name, using
        // its first and last whitespace-separated words. "Ana Maria Lopez" fills in "Ana" and
        // "Lopez"; "Ana" fills in "Ana" for both fields.
        if (person?.firstName?.isBlank() == true && person?.lastName?.isBlank() == true) {
            val code = userCodes.firstOrNull { !it.name!!.isBlank() }
            fNameView.setText(
                code?.name
                    ?.split("""\s""".toRegex())
                    ?.first()
            )

            lNameView.setText(
                code?.name
                    ?.split("""\s""".toRegex())
                    ?.last()
            )
        } else {
            lNameView.setText(person?.lastName)
            fNameView.setText(person?.firstName)
        }


        findViewById<TextView>(R.id.expiry).text = dateFormat.format(expirationDate.toDate())

        // Each profile is prefixed with a comma and the first comma is then removed; for example,
        // ["3", "10"] becomes ",3,10" and then "3,10".
        findViewById<TextView>(R.id.profile_list).text = run {
            var listText: String = ""
            profiles.forEach {item ->
                listText += ",${item?.toInt() ?: ""}"
            }
            listText
        }.replaceFirst(",","")

        // Values that are not numbers become -1, which no profile number is expected to match.
        val currentProfiles = profiles.map{
            var toret = -1
            try{
                if (it != null) toret = it.toInt()
            }catch(exception: Exception){
            }
            return@map toret
        }

        // The expiry row is shown only if a selected profile is temporary.
        val anyTemporary = ProfileManager.profiles.any { currentProfiles.contains(it.number) && it.temporary() }
        findViewById<View>(R.id.expiration_section).visibility = if (anyTemporary) View.VISIBLE else View.GONE

        findViewById<View>(R.id.areas_content_section).visibility = if(applyAreasSwitch.isChecked == true) View.VISIBLE else View.GONE
        findViewById<View>(R.id.profiles_content_section).visibility = if(applyProfilesSwitch.isChecked == true) View.VISIBLE else View.GONE


        // A person without an id has no account yet, so the email and gear are hidden.
        if (person?.id == null) {
            emailSection.visibility = View.GONE
            findViewById<View>(R.id.gear).visibility = View.GONE
        } else {
            val email = person?.visibleEmail
            emailSection.visibility = if (email.isNullOrEmpty()) View.GONE else View.VISIBLE
            if(email != null && !email.isBlank()){
                emailView.setText(person?.visibleEmail)
            }
        }

        // Access counts as granted if any of the person's users holds a permission for the current
        // system id; this decides whether grant or revoke is shown.
        val isGranted = person?.users?.any{
            it.userPermissions.containsKey(ControlSystemsManager.currentSystem?.id)
        } ?: false
        if (isGranted) {
            revokeAccessView.visibility = View.VISIBLE
            grantAccessView.visibility = View.GONE
        } else {
            revokeAccessView.visibility = View.GONE
            grantAccessView.visibility = View.VISIBLE
        }
        uiTryTo { renderAppUserPhoto() }
    }

    /**
     * Each switch is turned on only when every code shares that setting; the shared values are
     * then taken from the first code.
     */
    fun inspectFields() {
        if (!applyProfilesSwitch.isChecked && inspectProfiles()){
            applyProfilesSwitch.isChecked = true
            profiles = (userCodes.firstOrNull() as XRUserCode?)?.profiles ?: mutableListOf()
            // If the first code has no expiration, the value passed is null, which Joda's DateTime
            // treats as the current time.
            expirationDate = DateTime ((userCodes.firstOrNull() as XRUserCode?)?.expiration)
        }

        if (authorityController?.applyAuthoritiesSwitch?.isChecked==false && inspectAuthority()){
            authorityController?.applyAuthoritiesSwitch?.isChecked = true
            authorityController?.updateSwitches(userCodes.firstOrNull() as XTUserCode?)
        }

        authorityController?.checkMobiles(userCodes,credentialMap)

        if (applyAreasSwitch.isChecked == false && inspectAreas()){
            applyAreasSwitch.isChecked = true
            val userCode = (userCodes.firstOrNull() as XTUserCode?)
            // An areas string such as "1,3" becomes [1, 3], and an empty one becomes an empty
            // list.
            areas = userCode?.areas?.let {
                return@let if (!it.isEmpty()){it.split(",").map{it.toInt()}.toMutableList()} else {
                mutableListOf()
            }
            }?: mutableListOf()
        }
    }

    /**
     * Compares the codes' profile sets, so order and duplicates do not matter: ["1", "2"] equals
     * ["2", "1"]. With no codes it returns true on panels that support profiles.
     */
    fun inspectProfiles(): Boolean {
        var common: Set<Int?>? = null
        if (!(ControlSystemsManager.currentSystem?.panel?.hardwareFamily?.supportsProfile ?: false)){
            return false
        }
        userCodes.forEach{
            val current = (it as XRUserCode).profiles.map{ it?.toInt() }.toSet()
            common = common ?: current
            if (common != current){ return false }
        }
        return true
    }


    /**
     * Compares the raw areas strings, so "1,3" and "3,1" count as different. It returns true only
     * for XT30 when the shared value is not blank, so with no codes it returns false.
     */
    fun inspectAreas(): Boolean{
        if(ControlSystemsManager.currentSystem?.panel?.hardwareFamily == ControlSystemPanel.Family.XT30){
            var common : String? = null
            userCodes.forEach {
                common = common ?: (it as XTUserCode).areas
                if (common != (it as XTUserCode).areas){
                    return false
                }
            }

            return !(common?.isNullOrBlank() ?: true)
        }
        return false
    }

    /**
     * On XT30, true only when user level, arm-only and the old temporary flag all match across
     * codes. With no codes it is true.
     */
    fun inspectAuthority(): Boolean{
        if (ControlSystemsManager.currentSystem?.panel?.hardwareFamily == ControlSystemPanel.Family.XT30) {
            var common : Int? = null
            var commonArmOnly : Boolean? = null
            var commonTemporary : Boolean? = null

            userCodes.forEach { system ->
                common = common ?: (system as XTUserCode).userLevel
                if (common != (system as XTUserCode).userLevel) {
                    return false
                }
                commonArmOnly = commonArmOnly ?: system.armOnly
                if (commonArmOnly != system.armOnly) {
                    return false
                }
                commonTemporary = commonTemporary ?: system.oldTemporary()
                if (commonTemporary != system.oldTemporary()) {
                    return false
                }
            }
            return true
        }
        return false
    }

    /**
     * Starts at the moment the activity is created until inspectFields or the time dialog replaces
     * it.
     */
    var expirationDate: DateTime = DateTime()

    var authorityController : UserAuthorityController? = null

    /**
     * The photo step run during saving; a successful crop swaps it for PersonPhotoUpdater.
     */
    var personPhotoPromise: suspend () -> Unit = PersonPhotoPromise()

    var appAccessPromise: (suspend (Boolean) -> Unit)? = null

    var appliedSystemsMap: Map<Int, Switch> = hashMapOf()


}
