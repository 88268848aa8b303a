/*
 * Shows a tab of ordered sections with pull-to-refresh, an optional cover image and a menu of
 * option buttons, leaving subclasses to supply the sections, keys and refresh logic. onCreate
 * prepares a persistent cover file and a scratch temp file, then onCreateView builds the sections,
 * sorts them by the saved grid order and loads and renders each one. Menu buttons start reorder,
 * selection, camera or gallery activities. onActivityResult routes their results: reorder re-reads
 * the order, a picture is copied into the temp file and sent to cropping, and a crop result
 * becomes the cover. Request codes it does not handle itself go to the sections that claim them.
 */
package com.ralrevio.virtualkeypad.tabs

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.CropActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.ReorderActivity
import com.ralrevio.virtualkeypad.controllers.OptionButtonController
import com.ralrevio.virtualkeypad.controllers.TextButtonOptionButtonController
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.GridManager
import com.ralrevio.virtualkeypad.managers.SpinnerManager
import com.ralrevio.virtualkeypad.sections.Section
import com.ralrevio.virtualkeypad.views.CellID
import com.ralrevio.virtualkeypad.views.SelectReorderActivity
import org.apache.commons.io.IOUtils
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivityForResult
import org.json.JSONArray
import org.json.JSONException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

abstract class AbstractOverviewTab: Tab() {
    /**
     * Sections sorted into saved display order; emptied in onDestroy.
     */
    internal var groups: List<Section> = ArrayList()
    /**
     * Section priorities in display order; a section's index in this list is its sort key
     * everywhere below.
     */
    var savedGroupOrder: List<Int> = ArrayList()
    /**
     * Setting this needs swipeRefreshView, so it may only be set after onCreateView has assigned
     * that lateinit field.
     */
    override var refreshable: Boolean = true
        set(value) {
            field = value
            swipeRefreshView.isEnabled = field
        }
    lateinit var controller: OptionButtonController<TextView>
    lateinit var sectionsView: ViewGroup
    lateinit var swipeRefreshView: SwipeRefreshLayout
    lateinit var scrollView: ScrollView
    /**
     * An empty coverFile means "no cover". tempFile receives camera output and is also the crop
     * target.
     */
    var coverFile: File? = null
    var tempFile: File? = null
    lateinit var coverView: ImageView

    /**
     * Subclasses supply the analytics key, the bundle and grid key used to look up the saved
     * order, and the cover file path relative to the files directory.
     */
    abstract val loggingKey: String
    abstract val gridKey: Int
    abstract val bundle: String
    abstract val coverPath: String
    @Throws(JSONException::class)
    abstract fun configureGroups(): List<Section>
    abstract suspend fun refresh()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.log(Logger.Level.ANALYTICS, loggingKey, "Visited")
        try {
            coverFile = File(context?.filesDir, coverPath)
            // The cover file is created empty, so it exists from the first visit; its zero length
            // keeps the image hidden until a photo is set.
            if (coverFile?.exists() != true) {
                coverFile?.createNewFile()
            }
            tempFile = File.createTempFile("temp_file", ".jpg", context?.cacheDir)
        } catch (ignored: Exception) {
            // On any failure both files stay null, which hides the cover-photo menu button and the
            // cover image.
            coverFile = null
            tempFile = null
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.layout_overview_tab, container, false)
        activity.menu.visibility = View.VISIBLE
        sectionsView = view.findViewById(R.id.master_list)
        swipeRefreshView = view.findViewById(R.id.swipeLayout)
        scrollView = view.findViewById(R.id.scrollView)
        controller = TextButtonOptionButtonController(activity.menu)

        coverView = view.findViewById(R.id.cover_view)
        when {
            coverFile?.exists() == true -> {
                val bitmap = BitmapFactory.decodeFile(coverFile?.absolutePath)
                coverView.setImageBitmap(bitmap)
            }
        }
        when {
            // Elvis binds tighter than the comparison, so this is (length ?: 0) > 0: a missing or
            // empty cover file gives 0 and the view is GONE.
            coverFile?.length() ?: 0 > 0 -> coverView.visibility = View.VISIBLE
            else -> coverView.visibility = View.GONE
        }

        // The first block runs the subclass refresh; the second clears the spinner and reloads
        // every section that would be shown. It does not re-render the list, because
        // renderMasterList shows nothing while isRefreshing is true.
        swipeRefreshView.setOnRefreshListener {
            swipeRefreshView.isRefreshing = true
            uiTryTo({
                refresh()
            }, {
                swipeRefreshView.isRefreshing = false
                for(group in groups) {
                    uiTryTo({
                        if (!group.supportsChange || group.included.isNotEmpty()) {
                            group.collect()
                            group.onLoad()
                            group.notifyDataSetChanged()
                        }
                    })
                }
            })
        }

        groups = configureGroups()
        savedGroupOrder = GridManager.getOrderedList(bundle, gridKey).map { it.id }
        // Without a saved order, fall back to the sections' priorities
        if (savedGroupOrder.isEmpty()) {
            savedGroupOrder = groups.map { it.priority }.sorted()
        }
        // A priority missing from savedGroupOrder has index -1 and sorts first. With order [2, 1]
        // and priorities 1, 2, 5, the indices are 1, 0, -1, giving 5, 2, 1.
        groups = groups.sortedWith({
            section1: Section, section2: Section -> compareValues(savedGroupOrder.indexOf(section1.priority),
                savedGroupOrder.indexOf(section2.priority))
        }).toMutableList()
        groups.map {
            // groupMap lives in the companion, so every tab instance shares it, keyed by priority
            // alone. The controller and the list are rebuilt once per loaded section, so the list
            // fills in as sections load.
            groupMap[it.priority] = it
            uiTryTo({
                if (!it.supportsChange || it.included.isNotEmpty()) {
                    it.collect()
                    updateController()
                    it.onLoad()
                    renderMasterList()
                }
            })
        }
        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the order is re-read here. groups keeps its old order because renderMasterList
        // sorts by savedGroupOrder itself.
        if (requestCode == ApplicationActivity.REQUEST_REORDER && resultCode == Activity.RESULT_OK) {
            savedGroupOrder = GridManager.getOrderedList(bundle, gridKey).map { it.id }
            renderMasterList()
        } else if ((requestCode == ApplicationActivity.REQUEST_TAKE_PICTURE || requestCode == ApplicationActivity.REQUEST_LOAD_PICTURE) && resultCode == Activity.RESULT_OK) {
            // For the camera, the picture was already written to tempFile through EXTRA_OUTPUT, so
            // the source is tempFile itself. For the gallery, it is the returned data URI.
            var uri  = Uri.fromFile(tempFile)
            var inputImage: Uri? = null
            if (requestCode == ApplicationActivity.REQUEST_TAKE_PICTURE) {
                inputImage = uri
            } else if (data != null) {
                inputImage = data!!.getData()
            }
            writeData(inputImage!!, tempFile!!)
            // The crop reads the source and writes to tempFile, at a height of 150dp and the width
            // of the sections view.
            startActivityForResult<CropActivity>(
                ApplicationActivity.REQUEST_CROP_PICTURE, "sourceUri" to inputImage!!,
                "targetUri" to uri, "height" to activity.dip(150).toFloat(), "width" to sectionsView.width.toFloat())
        } else if (requestCode == ApplicationActivity.REQUEST_CROP_PICTURE && resultCode == Activity.RESULT_OK) {
            var uri  = Uri.fromFile(tempFile)
            writeData(uri, coverFile!!)
            // Clearing the URI first forces a reload, since ImageView ignores setImageURI with the
            // URI it already shows.
            coverView.setImageURI(null)
            coverView.invalidate()
            coverView.setImageURI(Uri.fromFile(coverFile))
            if (coverFile?.length() ?: 0 > 0 == true) {
                coverView.visibility = View.VISIBLE
            } else {
                coverView.visibility = View.GONE
            }
        } else {
            // Any other result goes to each section that declares support for the request code.
            groups.filter { it.supportsActivityRequest(requestCode) }
                .map { it.onActivityResult(requestCode, resultCode, data) }
        }
    }

    override fun onResume() {
        super.onResume()
        updateController()
        coverView.invalidate()
        // Rebuilds the menu and refreshes every section's data display whenever the tab returns.
        groups.map { it.notifyDataSetChanged() }
    }

    override fun onDestroy() {
        super.onDestroy()
        groups.map { it.onDestroy() }
        groups = emptyList()
        // Removes the scratch image; coverFile stays, so the cover survives the next visit.
        tempFile?.delete()
    }

    override fun supportsActivityRequest(requestCode: Int): Boolean {
        // The || short-circuits, so once a section matches, later sections are not asked.
        return groups.fold(false, { supported: Boolean, group -> supported || group.supportsActivityRequest(requestCode) })
    }

    /**
     * Open so subclasses can change the activity used to pick items for a changeable section.
     */
    open val selectIntent: Intent
        get() = Intent(activity, SelectReorderActivity::class.java)

    fun renderMasterList() {
        sectionsView.removeAllViews()
        // While refreshing, this filter drops every section and the list renders empty. Otherwise
        // a section shows if it does not support change, or if it has included items.
        val shownSections = groups.filter { !swipeRefreshView.isRefreshing && (!it.supportsChange || it.included.isNotEmpty()) }
        val sortedSections = shownSections.sortedWith(Comparator {
            section1: Section, section2: Section ->
                val section1Index = if(savedGroupOrder.isNotEmpty()) savedGroupOrder.indexOf(section1.priority) else section1.priority
                val section2Index = if(savedGroupOrder.isNotEmpty()) savedGroupOrder.indexOf(section2.priority) else section2.priority
                compareValues(section1Index, section2Index)
            }
        )
        sortedSections.map { sectionsView.addView(it.renderGroup(context, sectionsView)) }
        scrollView.scrollTo(0, 0)
    }

    @Throws(IOException::class)
    fun writeData(sourceUri: Uri, targetFile: File) {
        val stream = activity.contentResolver.openInputStream(sourceUri)
        // The whole source is read into memory before the target is opened and truncated, so
        // source and target may be the same file, as in the camera case.
        val data = stream.use { IOUtils.toByteArray(it) }
        FileOutputStream(targetFile).use { it.write(data) }
    }

    fun updateController() {
        // Rebuilt from scratch on each call, so calling it repeatedly does not duplicate buttons.
        controller.clear()
        // One button per changeable section, ordered by priority rather than saved order. A click
        // collects fresh data under a spinner, then opens selectIntent with the section's JSON,
        // bundle and back key.
        groups.filter {
            it.supportsChange
        }.sortedBy {
            it.priority
        }.forEach {
            controller.add(it.name, {
                uiTryTo {
                    SpinnerManager.spin(swipeRefreshView)
                    it.collect()
                    SpinnerManager.unspin(swipeRefreshView)
                    // REQUEST_REORDER is reused here, so a result from the selection screen also
                    // re-reads the saved order.
                    startActivityForResult(
                        selectIntent
                            .putExtra(ReorderActivity.ITEM_KEY, it.jsonify())
                            .putExtra(ReorderActivity.BUNDLE_KEY, it.bundle)
                            .putExtra(ReorderActivity.BACK_KEY, name()),
                        ApplicationActivity.REQUEST_REORDER
                    )
                }
            })
        }
        // Present only when the cover file exists, meaning onCreate managed to create it.
        if (coverFile?.exists() == true) {
            controller.add(getString(R.string.cover_photo),
                {
                    Logger.log(Logger.Level.ANALYTICS, loggingKey, "Set Cover Photo")
                    val choices = mutableListOf<String?>()
                    choices.add(context?.getString(R.string.take_photo))
                    choices.add(context?.getString(R.string.choose_photo))
                    choices.add(context?.getString(R.string.clear_photo))
                    uiTryTo {
                        val selection = DialogHelper.selectDialog(activity, "", choices.toTypedArray())
                        // Index 0 is camera, 1 is gallery and 2 is clear. Any other value does
                        // nothing.
                        when (selection) {
                            0 -> {
                                addFromCamera()
                            }
                            1 -> {
                                addFromGallery()
                            }
                            2 -> {
                                clearPhoto()
                            }
                        }
                    }
                })
        }
        controller.add(getString(R.string.reorder),
            {
                val intent = Intent(activity, ReorderActivity::class.java)
                // Only sections that would be shown are offered, in their current saved order,
                // each as a SECTION cell keyed by priority.
                val cells = groups.filter { !it.supportsChange || !it.included.isEmpty() }
                    .sortedBy { savedGroupOrder.indexOf(it.priority) }
                    .map { CellID(CellID.Type.SECTION, it.priority) }
                val array = JSONArray()
                cells.forEach { array.put(it.jsonify()) }
                startActivityForResult(
                    intent
                        .putExtra(ReorderActivity.ITEM_KEY, array.toString())
                        .putExtra(ReorderActivity.BUNDLE_KEY, bundle)
                        .putExtra(ReorderActivity.BACK_KEY, name()),
                    ApplicationActivity.REQUEST_REORDER
                )
            })
    }

    private fun clearPhoto() {
        // Truncates the file to zero length instead of deleting it. The file keeps existing, so
        // the cover-photo button remains, and the zero length keeps the image hidden on later
        // loads.
        val data = ByteArray(0)
        val output = FileOutputStream(coverFile)
        output.write(data)
        output.close()
        coverView.visibility = View.GONE
    }

    private fun addFromCamera() {
        require(arrayOf(android.Manifest.permission.CAMERA)) {
            context ?: return@require
            // The camera app gets a FileProvider URI for tempFile, under the authority built from
            // the package name.
            val photoUri: Uri = FileProvider.getUriForFile(context!!, context!!.packageName + ".fileprovider", tempFile!!)
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            try {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                startActivityForResult(takePictureIntent, ApplicationActivity.REQUEST_TAKE_PICTURE)
                // hosting is set only after a successful launch and reset when no camera activity
                // is found.
                activity.hosting = true
            } catch (ex: ActivityNotFoundException) {
                activity.hosting = false
            }
        }
    }

    private fun addFromGallery() {
        require(arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            val gallery = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            // The picked image returns as REQUEST_LOAD_PICTURE and follows the same copy-and-crop
            // path as a camera photo.
            startActivityForResult(gallery, ApplicationActivity.REQUEST_LOAD_PICTURE)
            activity.hosting = true
        }
    }

    companion object {
        val groupMap = HashMap<Int, Section>()
    }
}
