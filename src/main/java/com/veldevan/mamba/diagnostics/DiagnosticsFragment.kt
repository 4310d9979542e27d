/*
 * Shows a diagnostics screen that lists device and beacon checks, each row with a "fix it" action.
 * The view model's LiveData values and a few direct checks are turned into a fresh list of
 * DiagnosticsItem rows, which is then pushed into the RecyclerView adapter. Most observed values
 * trigger that rebuild and refresh. Fix clicks are routed by item type to system settings screens,
 * permission requests, or view model actions such as beacon scans and trip resends. Automatic
 * connection is turned off and sensor monitoring started while the fragment is resumed, and both
 * are reversed on pause.
 */
package com.veldevan.mamba.diagnostics

import android.Manifest
import android.app.ActivityManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veldevan.ibeacons.model.ScpBeacon
import com.veldevan.mamba.AbsFragment
import com.veldevan.mamba.MyApp
import com.veldevan.mamba.R
import com.veldevan.mamba.com.scope.mamba.diagnostics.views.DiagnosticItemType
import com.veldevan.mamba.com.scope.mamba.diagnostics.views.DiagnosticsItem
import com.veldevan.mamba.com.scope.mamba.diagnostics.views.DiagnosticsItemListener
import com.veldevan.mamba.com.scope.mamba.diagnostics.views.DiagnosticsListAdapter
import com.veldevan.mamba.utils.PermissionsUtils
import es.dmoral.toasty.Toasty
import timber.log.Timber

class DiagnosticsFragment : AbsFragment(), DiagnosticsItemListener {

    /**
     * Created in onCreate with this fragment as its listener argument; being lateinit, any use
     * before onCreate throws.
     */
    private lateinit var diagnosticsViewModel: DiagnosticsViewModel
    /**
     * Null until initializeRecyclerView runs, so updateRecyclerView does nothing before then.
     */
    private var adapter: DiagnosticsListAdapter? = null
    /**
     * True between startSolvingConnectionIssue and stopSolvingConnectionIssue firing; only the
     * BeaconPaired fix action reads it, to drop repeated reconnection requests.
     */
    private var lockFixItButton: Boolean = false
    /**
     * Holds the last list built by updateDiagnosticItems; updateRecyclerView hands this same list
     * to the adapter, so a rebuild must come before a refresh for the screen to show current
     * values.
     */
    private var diagnosticItems: ArrayList<DiagnosticsItem> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        diagnosticsViewModel = DiagnosticsViewModel(
            MyApp.getInstance(),
            this
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_diagnostics, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers are registered before the adapter exists. LiveData that already hold a value
        // deliver it once the view lifecycle is started, which rebuilds and pushes the list after
        // the adapter has been created.
        registerObservers()
        updateDiagnosticItems()
        initializeRecyclerView()
    }

    override fun onResume() {
        super.onResume()
        // Automatic connection stays off only while this screen is in the foreground, so the fix
        // actions can drive the beacon connection themselves.
        diagnosticsViewModel.disableAutomaticConnection()
        diagnosticsViewModel.startMonitoringSensorChanges()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Re-enabled here as well as in onPause, so the setting is restored even if the fragment
        // is destroyed.
        diagnosticsViewModel.enableAutomaticConnection()
    }

    override fun onPause() {
        super.onPause()
        diagnosticsViewModel.stopMonitoringSensorChanges()
        diagnosticsViewModel.enableAutomaticConnection()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        // Both location request codes re-read the permission state first. On Q and later, if this
        // result granted fine location but not background, background is requested next. For
        // example, a fine-only request granted returns with hasBackground false, so code 300
        // follows. That follow-up result holds only the background permission, so hasFine stays
        // false and no further request is made.
        when (requestCode) {
            REQUEST_FINE_LOCATION_PERMISSION, REQUEST_BACKGROUND_LOCATION_PERMISSION -> {
                diagnosticsViewModel.checkLocationPermission()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    var hasFine = false
                    var hasBackground = false
                    permissions.forEachIndexed { index, permission ->
                        if (permission == Manifest.permission.ACCESS_FINE_LOCATION) {
                            hasFine = grantResults[index] == PackageManager.PERMISSION_GRANTED
                        }
                        if (permission == Manifest.permission.ACCESS_BACKGROUND_LOCATION) {
                            hasBackground = grantResults[index] == PackageManager.PERMISSION_GRANTED
                        }
                    }
                    if (hasFine && !hasBackground) {
                        requestPermissions(
                            arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                            REQUEST_BACKGROUND_LOCATION_PERMISSION
                        )
                    }
                }
            }
        }
    }

    /**
     * The adapter starts with an empty list; rows arrive only through updateRecyclerView.
     */
    private fun initializeRecyclerView() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.diagnosticsRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.visibility = View.VISIBLE
        adapter = DiagnosticsListAdapter(ArrayList(), this)
        recyclerView.adapter = adapter
    }

    private fun registerObservers() {
        diagnosticsViewModel.bluetoothEnabled.observe(viewLifecycleOwner, {
            updateDiagnosticItems()
            updateRecyclerView()
        })

        diagnosticsViewModel.locationEnabled.observe(viewLifecycleOwner, {
            updateDiagnosticItems()
            updateRecyclerView()
        })

        diagnosticsViewModel.locationPermission.observe(viewLifecycleOwner, {
            updateDiagnosticItems()
            updateRecyclerView()
        })

        diagnosticsViewModel.myCarBeaconPaired.observe(viewLifecycleOwner, {
            updateDiagnosticItems()
            updateRecyclerView()
        })

        diagnosticsViewModel.networkConnectionStatus.observe(viewLifecycleOwner, {
            updateDiagnosticItems()
            updateRecyclerView()
        })

        diagnosticsViewModel.tripCount.observe(viewLifecycleOwner, {
            updateDiagnosticItems()
            updateRecyclerView()
        })

        diagnosticsViewModel.sendingInProgress.observe(viewLifecycleOwner, {
            updateDiagnosticItems()
            updateRecyclerView()
        })

        // Shows the progress bar and sets the lock, but does not rebuild the list.
        diagnosticsViewModel.startSolvingConnectionIssue.observe(viewLifecycleOwner, {
            val progressBar = requireView().findViewById<ProgressBar>(R.id.diagnosticsProgressBar)
            progressBar.visibility = View.VISIBLE
            lockFixItButton = true
        })

        diagnosticsViewModel.stopSolvingConnectionIssue.observe(viewLifecycleOwner, {
            val progressBar = requireView().findViewById<ProgressBar>(R.id.diagnosticsProgressBar)
            progressBar.visibility = View.GONE
            lockFixItButton = false
        })
    }

    /**
     * Builds the rows in a fixed order: Bluetooth, location sensor, location permission, internet,
     * beacon paired, battery optimisation, unsent trips, then one battery row per qualifying
     * beacon. An unset LiveData boolean falls back to false, so it shows as a failing check. The
     * permission row's fourth argument is null when a rationale should be shown, otherwise true.
     * The unsent trips row passes only when the count is null or 0; with 3 unsent trips it fails
     * and carries 3. The rows are built in a local list that shadows the field.
     */
    private fun updateDiagnosticItems() {
        val diagnosticItems = ArrayList<DiagnosticsItem>()

        // Show bluetooth sensor diagnostics
        diagnosticItems.add(
            DiagnosticsItem(
                DiagnosticItemType.BluetoothSensor,
                diagnosticsViewModel.bluetoothEnabled.value ?: false,
                false
            )
        )

        // Show location sensor diagnostics
        diagnosticItems.add(
            DiagnosticsItem(
                DiagnosticItemType.LocationSensor,
                diagnosticsViewModel.locationEnabled.value ?: false,
                false
            )
        )

        // Show location permission diagnostics
        diagnosticItems.add(
            DiagnosticsItem(
                DiagnosticItemType.LocationPermission,
                diagnosticsViewModel.locationPermission.value ?: false,
                false,
                if (shouldShowLocationPermission()) null else true
            )
        )

        // Show network connection diagnostics
        diagnosticItems.add(
            DiagnosticsItem(
                DiagnosticItemType.InternetConnection,
                diagnosticsViewModel.isNetworkEnabled(),
                false
            )
        )

        // Show beacon paired diagnostics
        diagnosticItems.add(
            DiagnosticsItem(
                DiagnosticItemType.BeaconPaired,
                diagnosticsViewModel.myCarBeaconPaired.value ?: false,
                false
            )
        )

        // Show battery optimisation disabled diagnostics
        diagnosticItems.add(
            DiagnosticsItem(
                DiagnosticItemType.BatteryOptimisation,
                diagnosticsViewModel.batteryOptimisationDisabled(),
                false
            )
        )

        val activityManager = requireContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        diagnosticsViewModel.isAppPinned(activityManager)

        // Show unsent trip diagnostics
        diagnosticItems.add(
            DiagnosticsItem(
                DiagnosticItemType.UnsentTrips,
                diagnosticsViewModel.tripCount.value == null || diagnosticsViewModel.tripCount.value == 0,
                diagnosticsViewModel.sendingInProgress.value ?: false,
                diagnosticsViewModel.tripCount.value
            )
        )

        // Show one battery row per beacon
        for (beacon in diagnosticsViewModel.getBeacons()?.iterator() ?: ArrayList<ScpBeacon>().iterator()) {
            // Only show my car beacons that have been associated
            if (!beacon.isMyCar || !beacon.paired) {
                // Beacons that are not both marked as my car and paired get no battery row.
                continue
            }

            // The row passes when batteryVoltage is at least 40 or truncates to 0; for example 45
            // and 0 pass while 35 fails. Its second argument reflects whether the scanner is
            // running.
            diagnosticItems.add(
                DiagnosticsItem(
                    DiagnosticItemType.BeaconBattery,
                    beacon.batteryVoltage >= 40 || beacon.batteryVoltage.toInt() == 0,
                    diagnosticsViewModel.scannerIsActive,
                    beacon
                )
            )
        }

        // The field is replaced only once the whole list is built, so updateRecyclerView never
        // sees a half-filled list.
        this.diagnosticItems = diagnosticItems
    }

    private fun updateRecyclerView() {
        adapter?.items = diagnosticItems
        // A full refresh is used, since every rebuild produces a new list rather than individual
        // changes.
        adapter?.notifyDataSetChanged()
    }

    // region DiagnosticsItemListener

    var enableBluetooth: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    override fun onFixItClick(item: DiagnosticsItem) {
        when (item.type) {
            // If Bluetooth permissions are missing, they are requested instead of asking to enable
            // Bluetooth. That result arrives with request code 1, which matches no branch in
            // onRequestPermissionsResult, so enabling waits for another tap.
            DiagnosticItemType.BluetoothSensor -> {
                // Check if permissions needed for bluetooth switch are enabled
                if (!with(PermissionsUtils) { requireContext().isBluetoothPermissionsEnabled() }) {
                    requestBluetoothScannerPermissions()
                } else {
                    enableBluetooth.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                }
            }

            DiagnosticItemType.LocationSensor -> startActivityForResult(
                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                REQUEST_ENABLE_LOCATION
            )

            // Ignored while a reconnection is in progress, as tracked by the solving observers.
            DiagnosticItemType.BeaconPaired -> {
                if (lockFixItButton) {
                    Timber.i("We're already trying to connect, ignore connection request")
                } else {
                    diagnosticsViewModel.solveBeaconConnectionLost()
                }
            }

            DiagnosticItemType.LocationPermission -> {
                askLocationPermission()
            }

            // The item's diagnosticObject is cast to ScpBeacon, so any BeaconAddress or
            // BeaconBattery item must carry one or the cast throws. The listener rebuilds the list
            // when the scan ends, with an error toast on failure.
            DiagnosticItemType.BeaconAddress,
            DiagnosticItemType.BeaconBattery -> {
                diagnosticsViewModel.startBeaconScan(item.diagnosticObject as ScpBeacon, object :
                    DiagnosticsBLEScannerListener {
                    override fun onScannerFinishedWithSuccess() {
                        updateDiagnosticItems()
                        updateRecyclerView()
                        Timber.i("Scanner success")
                    }

                    override fun onScannerFinishedWithFailure() {
                        updateDiagnosticItems()
                        updateRecyclerView()
                        Toasty.error(requireContext(), "We were not able to find a beacon. Try again later.").show()
                        Timber.i("Scanner failure")
                    }

                })

                // Rebuilt right away as well, so the battery rows pick up the scanner's active
                // state while the scan runs.
                updateDiagnosticItems()
                updateRecyclerView()
            }

            DiagnosticItemType.InternetConnection -> {
                startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
            }

            DiagnosticItemType.UnsentTrips -> {
                // Retry trip sending
                diagnosticsViewModel.sendTrips()
            }

            else -> Timber.i("Fix Something Else")
        }
    }

    /**
     * On Q and later, once fine location is granted, background location is asked for with code
     * 300; otherwise fine location is asked for with code 200.
     */
    private fun askLocationPermission() {
        var requestBackgroundLocation = Manifest.permission.ACCESS_FINE_LOCATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            requestBackgroundLocation = Manifest.permission.ACCESS_BACKGROUND_LOCATION
        }
        requestPermissions(arrayOf(requestBackgroundLocation), if (requestBackgroundLocation ==  Manifest.permission.ACCESS_BACKGROUND_LOCATION) REQUEST_BACKGROUND_LOCATION_PERMISSION else REQUEST_FINE_LOCATION_PERMISSION)
    }

    /**
     * Checks the rationale flag for the same permission that askLocationPermission would request
     * next.
     */
    private fun shouldShowLocationPermission(): Boolean {
        return if (shouldShowRequestPermissionRationale(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) Manifest.permission.ACCESS_BACKGROUND_LOCATION else Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) true else {
            false
        }
    }

    private fun requestBluetoothScannerPermissions() {
        // Below Android S nothing is requested here. From S on, only the Bluetooth permissions not
        // yet granted are requested, and nothing at all if both are granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val permissions = arrayListOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
            val permissionsNotEnabled = permissions.filter { ContextCompat.checkSelfPermission(requireContext(), it) != PackageManager.PERMISSION_GRANTED} as ArrayList<String>
            if (permissionsNotEnabled.size > 0) {
                requestPermissions(permissionsNotEnabled.toTypedArray(), 1)
            }
        }
    }

    // endregion

    companion object {
        /**
         * Request codes matched in onRequestPermissionsResult; they must stay distinct from each
         * other and from the Bluetooth request code 1.
         */
        private const val REQUEST_ENABLE_LOCATION = 100
        private const val REQUEST_FINE_LOCATION_PERMISSION = 200
        private const val REQUEST_BACKGROUND_LOCATION_PERMISSION = 300
    }
}
