/*
 * Runs a beacon registration step: it scans for nearby beacons, lets the user pick one from a
 * spinner, pairs and bonds it, then passes the registration data on to
 * StickBeaconOnWindowActivity. The view model drives the flow through LiveData: the view mode
 * switches among three screen layouts, and the beacon list fills the spinner. The scanner
 * manager's bonding and connection results update the bonding state. The IBFHelper events receiver
 * reports pairing, and that starts bonding. The flags beaconPaired, beaconBonded and
 * startedBeaconBondingProcess are shared by these callbacks and by the option tap, which decides
 * whether to pair, bond or move on.
 */
package com.veldevan.mamba.beaconflow

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.google.android.material.progressindicator.CircularProgressIndicator
import com.veldevan.ibeacons.IBFHelper
import com.veldevan.ibeacons.scpBluetoothScanner.SCPBluetoothScannerManager
import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.beaconflow.beacons.BeaconAdapter
import com.veldevan.mamba.beaconflow.beacons.BeaconScanningViewModel
import com.veldevan.mamba.beaconflow.beacons.BeaconScanningViewModel.ViewMode
import com.veldevan.mamba.beaconflow.beacons.BeaconView
import com.veldevan.mamba.beaconflow.beacons.PairBeaconView
import com.veldevan.mamba.login.ScopeRegistrationData
import com.veldevan.mamba.utils.buildUserInfoString
import com.veldevan.mamba.utils.sendLogFiles

import timber.log.Timber

class BeaconScanningActivity : ActionBarActivity(), AdapterView.OnItemSelectedListener {
    /**
     * Read from the intent in onCreate. When it is null, every ?. write below is skipped and
     * StickBeaconOnWindowActivity is never opened.
     */
    private var registrationData: ScopeRegistrationData? = null

    /**
     * Set to true when bonding starts (from onBeaconPaired or the option tap) and cleared by the
     * bonding result or by an already-bonded connection result; while it is true, onBackPressed
     * does nothing.
     */
    private var startedBeaconBondingProcess: Boolean = false

    /**
     * Only onBeaconPaired sets this; the option tap reads it with beaconBonded to choose between
     * pairing, bonding and opening the next screen.
     */
    private var beaconPaired: Boolean = false
    /**
     * Only the bonding result observer writes this; FAILED and any other result reset it to false.
     */
    private var beaconBonded: Boolean = false
    /**
     * Last beacon chosen in the spinner; until one is chosen, pairing from the option tap and the
     * connection result handling are skipped.
     */
    private var beaconToPair: BeaconView? = null

    private val viewModel: BeaconScanningViewModel by viewModels()

    override val contentLayoutResId: Int = R.layout.activity_beacon_scanning
    override val showHelpButton: Boolean  = true
    override var showBackButton: Boolean = true

    /**
     * With no registration data, the safe call yields null and buildUserInfoString runs on a null
     * receiver.
     */
    override val problemHiddenMessage get() = registrationData?.macifData.buildUserInfoString()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The key matches the one open() uses, so data passed through open() is found here.
        registrationData = intent.getParcelableExtra(KEY_REGISTRATION_DATA)
        // Scanning starts before the observers are attached; LiveData hands the latest value to
        // each new observer, so a state set meanwhile is still shown.
        viewModel.startBeaconScanning()

        setClickListeners()
        setupObservables()

        // Registered here and removed in onDestroy, so pairing events reach this screen for its
        // whole lifetime, not only while it is resumed.
        IBFHelper.registerEventsReceiver(this, beaconEventsReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()

        IBFHelper.unregisterEventsReceiver(this, beaconEventsReceiver)
    }

    override fun onResume() {
        super.onResume()
        // The option tap leaves the checkbox checked, so returning to this screen shows it
        // unchecked again.
        resetCheckbox()
    }

    override fun onBackPressed() {
        Timber.i("BackPressed startedBeaconBondingProcess: $startedBeaconBondingProcess")

        // Leaving the screen is blocked while the beacon is being bonded
        if (!startedBeaconBondingProcess) {
            super.onBackPressed()
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val dropdown = findViewById<Spinner>(R.id.dropdown)

        val adapter = dropdown.adapter
        // Adapter items are cast to BeaconView; a null item leaves the earlier choice unchanged.
        val item = adapter.getItem(position) as BeaconView?

        Timber.i("onItemSelected: $item")

        if(item != null) {
            beaconToPair = item
            // The MAC goes into the registration data as soon as it is selected, before any
            // pairing, so a later selection overwrites it.
            registrationData?.scopeData?.beaconMac = item.beacon.macAddress
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    private val beaconEventsReceiver: IBFHelper.EventsReceiver = object : IBFHelper.EventsReceiver() {
        override fun onEmergencyButtonPressed() {}
        override fun onMissingBeacons(msg: String) {}
        override fun onMyCarFound() {}
        override fun onMyCarLost() {}

        // The name is ignored: any pairing event marks the chosen beacon as paired and starts
        // bonding at once.
        override fun onBeaconPaired(name: String) {
            beaconPaired = true
            startedBeaconBondingProcess = true
            viewModel.bondBeacon()

            // The beacon to link is stored only if one was selected; bonding is requested either
            // way.
            beaconToPair?.let { beacon ->
                registrationData?.beacon = PairBeaconView(beacon.subscriptionId, beacon.beacon.macAddress)
            }
        }

        override fun onBeaconUnpaired(name: String) {}
        override fun onBeaconInRange(name: String) {}
        override fun onBeaconOutOfRange(name: String) {}
        override fun onBeaconUpdated(name: String) {}
    }

    private fun setupObservables() {
        viewModel.scanningProgressValue.observe(this) { value ->
            val progress = findViewById<CircularProgressIndicator>(R.id.scanningProgress)
            progress.progress = value
        }

        viewModel.beaconsViewMode.observe(this) { viewMode ->
            resetCheckbox()
            viewMode?.let {
                when(it) {
                    ViewMode.SCANNING -> showScanningViews()
                    ViewMode.READY_TO_PAIR -> showReadyToPairViews()
                    ViewMode.NOTHING_FOUND -> showNothingFoundViews()
                    else -> {}
                }
            }
        }

        // An empty list keeps the previous adapter, so earlier results stay in the spinner.
        viewModel.beaconsContent.observe(this) { beacons ->
            if (beacons.isNotEmpty()) { setSpinner(beacons) }
        }

        // If retrieveInstance() returns null, no observer is attached and this screen never sees
        // bonding results.
        retrieveBluetoothScannerManager()?.onBondingResult?.observe(this) { result ->

            findViewById<FrameLayout>(R.id.progressView).visibility = View.GONE
            // The back block is lifted whatever the outcome, so the user can leave after a failed
            // bond too.
            startedBeaconBondingProcess = false

            // SUCCESSFUL shows the success icon; FAILED and every other result are handled the
            // same way, with the flag false and the wait icon.
            when (result) {
                SCPBluetoothScannerManager.BondingResult.SUCCESSFUL -> {
                    beaconBonded = true
                    ContextCompat.getDrawable(this, R.drawable.ic_beacon_bluetooth_success).also { res ->
                        findViewById<ImageView>(R.id.beaconImage)?.setImageDrawable(res)
                    }
                }
                SCPBluetoothScannerManager.BondingResult.FAILED -> {
                    beaconBonded = false
                    ContextCompat.getDrawable(this, R.drawable.ic_beacon_bluetooth_wait).also { res ->
                        findViewById<ImageView>(R.id.beaconImage)?.setImageDrawable(res)
                    }
                }
                else -> {
                    beaconBonded = false
                    ContextCompat.getDrawable(this, R.drawable.ic_beacon_bluetooth_wait).also { res ->
                        findViewById<ImageView>(R.id.beaconImage)?.setImageDrawable(res)
                    }
                }
            }
        }

        // The result value is not read. If the selected beacon is already bonded, bonding is
        // skipped and the next screen opens; otherwise bonding is requested again without setting
        // the back block.
        retrieveBluetoothScannerManager()?.onConnectionResult?.observe(this) { result ->
            beaconToPair?.let { beacon ->
                if (viewModel.beaconBondedAlready(beacon.beacon.macAddress)) {
                    findViewById<FrameLayout>(R.id.progressView).visibility = View.GONE
                    startedBeaconBondingProcess = false
                    // The success screen links the beacon stored here (as onBeaconPaired does).
                    registrationData?.beacon = PairBeaconView(beacon.subscriptionId, beacon.beacon.macAddress)
                    registrationData?.let { data ->
                        StickBeaconOnWindowActivity.open(this, data)
                    }
                } else {
                    viewModel.bondBeacon()
                }
            }
        }
    }

    private fun setSpinner(beacons: List<BeaconView>) {
        val dropdown = findViewById<Spinner>(R.id.dropdown)
        // Each call builds a new adapter, replacing the earlier list.
        dropdown.adapter = BeaconAdapter(
            this,
            beacons
        )
    }

    private fun showNothingFoundViews() {
        // When a beacon is already connected, the not-found layout is not shown. The next screen
        // opens only if the selected beacon is bonded; otherwise the views stay as the previous
        // mode left them.
        if (viewModel.connectedWithBeaconAlready()) {
            if (beaconToPair?.let { viewModel.beaconBondedAlready(it.beacon.macAddress) } == true) {
                beaconToPair?.let { registrationData?.beacon = PairBeaconView(it.subscriptionId, it.beacon.macAddress) }
                registrationData?.let {
                    StickBeaconOnWindowActivity.open(this, it)
                }
            }

        } else {
            findViewById<CircularProgressIndicator>(R.id.scanningProgress).visibility = View.GONE
            findViewById<TextView>(R.id.beaconStateNotFoundSubtitle).visibility = View.VISIBLE
            findViewById<TextView>(R.id.beaconStateFoundSubtitle).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.optionOneContainer).visibility = View.VISIBLE
            findViewById<TextView>(R.id.beaconStateFoundDropdownSubtitle).visibility = View.GONE
            findViewById<Spinner>(R.id.dropdown).visibility = View.GONE
            findViewById<TextView>(R.id.beaconStateTitle).text = getString(R.string.beacon_scanning_nothing_found_title)
            // In this mode the option is relabelled, and tapping it restarts scanning (see
            // setClickListeners).
            findViewById<TextView>(R.id.checkboxTitleOne).text = getString(R.string.beacon_scanning_nothing_found_checkbox_title)

            ContextCompat.getDrawable(this, R.drawable.ic_beacon_bluetooth_error).also { res ->
                findViewById<ImageView>(R.id.beaconImage)?.setImageDrawable(res)
            }
        }
    }

    /**
     * Hides every result and option view, leaving only the progress indicator and the title.
     */
    private fun showScanningViews() {
        findViewById<TextView>(R.id.beaconStateNotFoundSubtitle).visibility = View.GONE
        findViewById<TextView>(R.id.beaconStateFoundSubtitle).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.optionOneContainer).visibility = View.GONE

        findViewById<Spinner>(R.id.dropdown).visibility = View.GONE
        findViewById<TextView>(R.id.beaconStateFoundDropdownSubtitle).visibility = View.GONE
        findViewById<CircularProgressIndicator>(R.id.scanningProgress).visibility = View.VISIBLE

        findViewById<TextView>(R.id.beaconStateTitle).text = getString(R.string.beacon_scanning_title)

        ContextCompat.getDrawable(this, R.drawable.ic_beacon_bluetooth).also { res ->
            findViewById<ImageView>(R.id.beaconImage)?.setImageDrawable(res)
        }
    }

    /**
     * Shows the spinner and the option, now labelled to continue; tapping it runs the pair/bond
     * path.
     */
    private fun showReadyToPairViews() {
        findViewById<CircularProgressIndicator>(R.id.scanningProgress).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.optionOneContainer).visibility = View.VISIBLE
        findViewById<TextView>(R.id.beaconStateFoundSubtitle).visibility = View.VISIBLE
        findViewById<Spinner>(R.id.dropdown).visibility = View.VISIBLE
        findViewById<TextView>(R.id.beaconStateFoundDropdownSubtitle).visibility = View.VISIBLE
        findViewById<TextView>(R.id.beaconStateTitle).text = getString(R.string.beacon_scanning_found_title)
        findViewById<TextView>(R.id.checkboxTitleOne).text = getString(R.string.registration_done_continue)

        ContextCompat.getDrawable(this, R.drawable.ic_beacon_bluetooth_wait).also { res ->
            findViewById<ImageView>(R.id.beaconImage)?.setImageDrawable(res)
        }
    }

    private fun resetCheckbox() {
        ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option).also { res ->
            findViewById<ImageView>(R.id.checkboxOptionOne)?.setImageDrawable(res)
        }
    }

    private fun setClickListeners() {
        // Loaded once and shared by every tap on the option.
        val checkboxCheckedOption =
            ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option_checked)

        findViewById<ImageView>(R.id.sendLogsButton).setOnClickListener {
            sendLogFiles(this, false)
        }

        findViewById<Spinner>(R.id.dropdown).setOnItemSelectedListener(this)
        findViewById<ConstraintLayout>(R.id.optionOneContainer).setOnClickListener {

            // NOTHING_FOUND turns the tap into a rescan; SCANNING, READY_TO_PAIR and a null mode
            // go to the pairing path.
            if (viewModel.beaconsViewMode.value != null
                && viewModel.beaconsViewMode.value == ViewMode.NOTHING_FOUND) {
                findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(checkboxCheckedOption)
                viewModel.startBeaconScanning()
            } else {
                findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(checkboxCheckedOption)
                // The overlay stays visible until a bonding result or an already-bonded connection
                // result hides it, unless both steps are already done.
                findViewById<FrameLayout>(R.id.progressView).visibility = View.VISIBLE

                Timber.i("Scanned beacon found, paired: $beaconPaired, bonded: $beaconBonded, beacon: ${beaconToPair}")

                // Example: on the first tap both flags are false, so only pairBeacon runs.
                // onBeaconPaired then bonds, and a SUCCESSFUL result sets beaconBonded. A second
                // tap then opens the next screen.
                if (beaconPaired && beaconBonded) {
                    findViewById<FrameLayout>(R.id.progressView).visibility = View.GONE
                    registrationData?.let { data ->
                        StickBeaconOnWindowActivity.open(this, data)
                    }

                } else {
                    // Pairing needs a selected beacon; without one nothing is requested and the
                    // overlay stays shown.
                    if (!beaconPaired) {
                        beaconToPair?.let { beacon ->
                            viewModel.pairBeacon(beacon)
                        }
                    }
                    // Retries bonding when the beacon is paired but a bond failed; when neither is
                    // done, this tap only pairs, since beaconPaired is still false.
                    if (!beaconBonded && beaconPaired) {
                        startedBeaconBondingProcess = true
                        viewModel.bondBeacon()
                    }
                }
            }

        }
    }

    /**
     * Fetched again on each call; each observer above makes its own call.
     */
    private fun retrieveBluetoothScannerManager() = SCPBluetoothScannerManager.retrieveInstance()

    companion object {

        // Shared by open() and onCreate as the extra's key.
        private const val KEY_REGISTRATION_DATA = "KEY_SCOPE_REGISTRATION_DATA"

        // Starts this screen with the registration data as a parcelable extra; the calling
        // activity stays on the back stack.
        fun open(activity: Activity, registrationData: ScopeRegistrationData) {
            val intent = Intent(activity, BeaconScanningActivity::class.java)
                .putExtra(KEY_REGISTRATION_DATA, registrationData)
            activity.startActivity(intent)
        }
    }
}
