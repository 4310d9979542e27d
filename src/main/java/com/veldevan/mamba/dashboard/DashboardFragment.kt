/*
 * Shows a dashboard list of trip groups, driving summary, driving skills, medal count and avatar,
 * and runs the avatar-changing flow. A presenter created in onCreate receives five load requests
 * from loadData; each result arrives through a DashboardContract.View callback that stores it in a
 * field and calls reloadList, which hands every cached field to the adapter at once. Avatar
 * changes go camera or picker, then a temp file, then CropImageActivity, then upload, save and
 * reloadList; a predefined avatar skips cropping. The back key collapses an expanded trip group
 * before it can leave the screen. The hosting activity must implement Listener, or onAttach
 * throws.
 */
package com.veldevan.mamba.dashboard

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller

import com.veldevan.mamba.AbsFragment
import com.veldevan.mamba.R
import com.veldevan.mamba.drivingSkills.DrivingSkillsItem
import com.veldevan.mamba.utils.FileUtil
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceError
import com.veldevan.portalapiclient.models.DrivingSummary
import com.veldevan.portalapiclient.models.Trip

import kotlinx.android.synthetic.main.fragment_dashboard.*

import java.io.File

/**
 * Acts both as the adapter's listener for taps in the list and as the presenter's view that
 * receives loaded data.
 */
class DashboardFragment: AbsFragment(), DashboardAdapterListener, DashboardContract.View {

    /**
     * Host activity callbacks; onAttach casts the activity to this type, so any hosting activity
     * must implement it.
     */
    interface Listener {
        fun onAssessmentClicked()
        fun onOpenAvatarMenu()
        fun onCloseAvatarMenu()
    }

    private val adapter = DashboardAdapter(this)
    /**
     * Replaced whole by onTripsLoaded; the expanded flags on these groups decide which group the
     * adapter shows open.
     */
    private var groups = arrayListOf<TripGroup>()
    /**
     * True while a group is expanded, so the back key collapses groups instead of leaving the
     * screen.
     */
    private var itemExpanded = false
    private var drivingSummary: DrivingSummary? = null
    private var drivingSkills: DrivingSkillsItem? = null
    /**
     * Null until onBadgesLoaded runs, and passed to the adapter as it is.
     */
    private var medalsCount: Int? = null
    /**
     * True selects the seven-day range; sent with the trips, summary and skills loads and to the
     * adapter.
     */
    private var sevenDaysSelected = true
    private lateinit var presenter: DashboardContract.Presenter
    private var listener: Listener? = null

    companion object {
        /**
         * Codes 1 to 4 tell onActivityResult which avatar step returned; the permission code is
         * matched separately in onRequestPermissionsResult, so sharing the value 1 does not clash.
         */
        private const val REQUEST_IMAGE_CAPTURE = 1
        private const val REQUEST_PICK_IMAGE = 2
        private const val REQUEST_EDIT_IMAGE = 3
        private const val REQUEST_CHANGE_AVATAR = 4
        private const val PERMISSION_REQUEST_CAMERA = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        presenter = DashboardPresenter()
        // Loads are not started here but in onViewCreated, once the widgets that the callbacks
        // update exist.
        presenter.subscribe(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view =  inflater.inflate(R.layout.fragment_dashboard, container, false)

        // The view must be focusable and focused for its key listener to receive the back key.
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.setOnKeyListener{ _, keyCode, _ ->
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    // Returning true consumes back to collapse the groups; false lets the activity
                    // handle it as usual.
                    if (itemExpanded) {
                        closeAllTripGroups()
                        true
                    }
                    else {
                        false
                    }
                }
                else -> false
            }

        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recycler_view.layoutManager = LinearLayoutManager(context)
        recycler_view.adapter = adapter

        // Draws whatever the fields already hold before any presenter result arrives.
        reloadList()
        // forceRefresh is false here, while pull-to-refresh below passes true.
        loadData(false)

        swipe_refresh_layout.setOnRefreshListener {
            loadData(true)
        }

        avatar_menu_photo.setOnClickListener {
            context!!.let {
                // With camera permission the camera opens at once; otherwise the answer comes back
                // through onRequestPermissionsResult.
                val permission = ContextCompat.checkSelfPermission(it, Manifest.permission.CAMERA)
                if (permission
                    == PackageManager.PERMISSION_GRANTED) {
                    openCamera()
                }
                else {
                    this.requestPermissions(
                        arrayOf(Manifest.permission.CAMERA),
                        PERMISSION_REQUEST_CAMERA
                    )
                }
            }
        }

        avatar_menu_choose.setOnClickListener {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_PICK
            // The picked image returns as REQUEST_PICK_IMAGE, with its URI in the result intent's
            // data.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.pick_image_title)), REQUEST_PICK_IMAGE)
        }

        avatar_menu_change.setOnClickListener {
            // Its result arrives as REQUEST_CHANGE_AVATAR, carrying the chosen key under
            // KEY_SELECTED.
            ChangeAvatarActivity.open(this, REQUEST_CHANGE_AVATAR)
        }

        avatar_menu_close.setOnClickListener {
            closeAvatarMenu()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_REQUEST_CAMERA -> {
                // The index is looked up because grantResults runs parallel to permissions; an
                // absent or denied camera entry does nothing.
                val cameraPermissionIndex = permissions.indexOf(Manifest.permission.CAMERA)
                if (cameraPermissionIndex >= 0) {
                    if (grantResults[cameraPermissionIndex] == PackageManager.PERMISSION_GRANTED) {
                        openCamera()
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        presenter.unSubscribe()
        super.onDestroy()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            listener = activity as Listener
        } catch (e: ClassCastException) {
            // Rethrows the failed cast with a message naming the activity that lacks Listener.
            throw ClassCastException("${activity!!} must implement DashboardFragment.Listener")
        }
    }

    private fun openCamera() {
        // The capture app writes into avatarPhotoTmp, so its directory must exist first; it gets a
        // FileProvider URI rather than a raw path.
        val file = avatarPhotoTmp.parentFile
        file.mkdirs()
        with(Intent(MediaStore.ACTION_IMAGE_CAPTURE)) {
            putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context!!, "com.veldevan.mamba.fileprovider", avatarPhotoTmp))
            // If no app handles image capture, nothing starts and the menu stays open.
            if (resolveActivity(context!!.packageManager) != null) {
                startActivityForResult(this, REQUEST_IMAGE_CAPTURE)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result, including cancellations and unknown codes, closes the avatar menu first.
        closeAvatarMenu()

        when (requestCode) {
            REQUEST_IMAGE_CAPTURE -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The captured photo is copied to a temp avatar file and the raw capture
                    // deleted before cropping.
                    val file = FileUtil.saveAvatarTmp(avatarPhotoTmp)
                    avatarPhotoTmp.delete()
                    CropImageActivity.editFile(this, REQUEST_EDIT_IMAGE, file)
                }
            }
            REQUEST_PICK_IMAGE -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val uri = data.data
                    if (uri != null) {
                        val file = FileUtil.saveAvatarTmp(uri)
                        CropImageActivity.editFile(this, REQUEST_EDIT_IMAGE, file)
                    }
                }
            }
            REQUEST_EDIT_IMAGE -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The cropped file; upload happens only when one is returned.
                    val epFile = CropImageActivity.getSavedFile(data)
                    if (epFile != null) {
                        PortalApiClient.getInstance().uploadAvatar(epFile, ServiceCallback {
                            // Runs in the upload callback: the uploaded file is stored as the
                            // avatar and deleted, and the list redraws only if an avatar can be
                            // read back.
                            FileUtil.saveAvatar(epFile)
                            epFile.delete()
                            if (FileUtil.getAvatar() != null) {
                                reloadList()
                            }
                        })
                    }
                }
            }
            REQUEST_CHANGE_AVATAR -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    data.getStringExtra("KEY_SELECTED")?.let {
                        // A predefined avatar skips cropping and goes straight to upload through a
                        // temp file.
                        val image = FileUtil.getPredefinedAvatar(it)
                        if (image != null) {
                            val file = FileUtil.saveAvatarTmp(image)
                            PortalApiClient.getInstance().uploadAvatar(file, ServiceCallback {
                                FileUtil.saveAvatar(file)
                                file.delete()
                                if (FileUtil.getAvatar() != null) {
                                    reloadList()
                                }
                            })
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun loadData(forceRefresh: Boolean) {
        // Five separate presenter requests; each answer comes through its own View callback, which
        // redraws the whole list.
        presenter.loadTrips(sevenDaysSelected, forceRefresh)
        presenter.loadSummary(sevenDaysSelected, forceRefresh)
        presenter.loadDrivingSkills(sevenDaysSelected, forceRefresh)
        presenter.loadAvatar()
        presenter.loadBadges()
    }

    /**
     * Initialised when the fragment is constructed, so it exists before any click handler or
     * result uses it.
     */
    private val avatarPhotoTmp = File(FileUtil.avatarDir,"avatar_photo")

    private fun closeAvatarMenu() {
        avatar_menu_layout.visibility = View.GONE
        dimView.visibility = View.GONE

        listener?.onCloseAvatarMenu()
    }

    private fun closeAllTripGroups() {
        // Collapses every group, then clears itemExpanded so the back key is no longer consumed.
        for (i in 0 until groups.size) {
            groups[i].expanded = false
        }

        itemExpanded = false
        reloadList()
    }

    /**
     * Sends all cached fields to the adapter together; whatever setData returns is passed back to
     * the caller.
     */
    internal fun reloadList() = adapter.setData(groups, drivingSummary, drivingSkills, medalsCount, sevenDaysSelected)

    /* region DashboardAdapterListener */
    override fun onTripGroupSelected(group: TripGroup, groupIndex: Int) {
        // Leaves exactly one group expanded: selecting index 2 of 4 gives flags false, false,
        // true, false.
        for (i in 0 until groups.size) {
            groups[i].expanded = i == groupIndex
        }

        // The value returned by adapter.setData serves as the smooth-scroll target position.
        val position = reloadList()
        val smoothScroller = object: LinearSmoothScroller(context) {
            override fun getVerticalSnapPreference():Int {
                // SNAP_TO_START brings the target item to the top rather than just into view.
                return LinearSmoothScroller.SNAP_TO_START
            }
        }
        smoothScroller.targetPosition = position
        recycler_view.layoutManager?.startSmoothScroll(smoothScroller)
        itemExpanded = true
    }

    override fun onTripSelected(trip: Trip, group: TripGroup) {
        with(Intent(activity, TripDetailsActivity::class.java)) {
            // The cast picks the Parcelable overload of putExtra; the trip travels under
            // TRIP_EXTRA_KEY.
            putExtra("TRIP_EXTRA_KEY", trip as android.os.Parcelable)
            startActivity(this)
        }
    }

    override fun onDateRangePickerChange(sevenDaysSelected: Boolean) {
        // A range change reloads all data with forceRefresh false.
        this.sevenDaysSelected = sevenDaysSelected
        loadData(false)
    }

    override fun onAssessmentClicked() {
        listener?.onAssessmentClicked()
    }

    override fun onAvatarClicked() {

        // Show avatar menu, add dim view
        if (avatar_menu_layout.visibility == View.GONE) {
            avatar_menu_layout.visibility = View.VISIBLE
            dimView.visibility = View.VISIBLE
            listener?.onOpenAvatarMenu()
        }
    }
    /* endregion */

    /* region DashboardContract.View */
    override fun isClosing(): Boolean {
        // True when no activity is attached or the attached activity is finishing.
        return activity == null || activity!!.isFinishing
    }

    override fun onLoadingStatusChange(inProgress: Boolean) {
        // One indicator serves both pull-to-refresh and presenter-driven loads.
        swipe_refresh_layout.isRefreshing = inProgress
    }

    override fun onTripsLoaded(tripsList: ArrayList<TripGroup>) {
        // The list is kept by reference, so its expanded flags are used exactly as delivered.
        groups = tripsList
        // Recomputed from the delivered flags so the back key matches what the list shows.
        itemExpanded = tripsList.any { it.expanded }
        reloadList()
    }

    override fun onSummaryLoaded(summary: DrivingSummary?) {
        drivingSummary = summary
        reloadList()
    }

    override fun onDrivingSkillsLoaded(skills: DrivingSkillsItem?) {
        drivingSkills = skills
        reloadList()
    }

    override fun onAvatarLoaded(bitmap: Bitmap?) {
        // A null bitmap leaves the stored avatar and the list untouched.
        if (bitmap != null) {
            FileUtil.saveAvatar(bitmap)
            reloadList()
        }
    }

    override fun onBadgesLoaded(badgesEarned: Int) {
        medalsCount = badgesEarned
        reloadList()
    }

    override fun onNetworkError(error: ServiceError) {
    }
    /* endregion */

    override val analyticsEvent: String get() {
        // A fixed value, whatever range is selected or group is expanded.
        return "LOGBOOK"
    }
}
