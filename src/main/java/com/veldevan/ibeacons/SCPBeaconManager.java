/*
 * Scans for iBeacons through the AltBeacon library and keeps one in-memory list of ScpBeacon
 * objects, published as LiveData, that merges beacons stored in the local database with beacons
 * heard on air. After getInstance, start binds the scanning service, and onBeaconServiceConnect
 * installs a range notifier. Each ranging cycle then runs handleDetectedBeacons, then
 * invalidateBeaconStatuses, then republishes the list, notifies listeners and, while the user is
 * in the car, checks user activities for missing beacons. Pairing, activity edits and portal sync
 * write to the database through IBDatabaseHelper and to the portal through CCHelper, with an
 * offline flag kept in shared preferences. stop ends scanning; close releases the database helper,
 * the CC binding and the Bluetooth receiver.
 */
package com.veldevan.ibeacons;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.veldevan.common.models.AccessoryBeacon;
import com.veldevan.common.models.SDBeacon;
import com.veldevan.common.models.TimeBoundaries;
import com.veldevan.ibeacons.api.MultipleResponseListener;
import com.veldevan.ibeacons.api.ServiceCallback;
import com.veldevan.ibeacons.api.ServiceResponse;
import com.veldevan.ibeacons.db.IBDatabaseHelper;
import com.veldevan.ibeacons.interaction.CCHelper;
import com.veldevan.ibeacons.interaction.SDHelper;
import com.veldevan.ibeacons.model.ActivityBeacon;
import com.veldevan.ibeacons.model.ScpBeacon;
import com.veldevan.ibeacons.model.UserActivity;
import com.veldevan.ibeacons.util.GeocodingTask;
import com.veldevan.ibeacons.util.NetworkUtil;
import com.veldevan.ibeacons.util.iBFPrefUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.Logger;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.bluetooth.BluetoothMedic;

import timber.log.Timber;

/**
 * Acts as the AltBeacon consumer: the library binds its service through bindService and
 * unbindService below and calls onBeaconServiceConnect once the service is ready.
 */
public class SCPBeaconManager implements BeaconConsumer {
	private static final String TAG = "SCPBeaconManager";
	// notification
	private static final String NOTIFICATION_CHANNEL_ID = "SCPBeaconForegroundChannelId";
	/**
	 * User-visible channel name, used only when the fallback notification is built on Android O
	 * and later.
	 */
	private static final String NOTIFICATION_NAME = "SCPBeaconForegroundNotificationName";
	/**
	 * The only layout registered with the BeaconParser in start(); the parser list is cleared
	 * first, so beacons of other formats are not reported.
	 */
	private static final String BEACON_LAYOUT = "m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24";
	/**
	 * Used only with the notification built here; when SDHelper supplies its own notification, its
	 * own id is passed instead.
	 */
	private static final Integer FOREGROUND_NOTIFICATION_ID = 20191;
	/**
	 * handleDetectedBeacons keeps a scanned beacon only when its first identifier equals one of
	 * these strings, ignoring case; anything else is logged and dropped.
	 */
	private static final String[] mAcceptableDevices = new String[] {
			"E2C56DB5-DFFB-48D2-B060-D0F5A71096E0" };

	// Modified bluetooth LE scanning periods used as defaults for pre Lollipop devices
	public static final long DEFAULT_PRE_LOLLIPOP_BACKGROUND_BETWEEN_SCAN_PERIOD = 10000L;
	/**
	 * Despite the name, start() also writes the between-scan constant on Lollipop and later when
	 * no periods are stored.
	 */
	public static final long DEFAULT_PRE_LOLLIPOP_BACKGROUND_SCAN_PERIOD = 1500L;

	/**
	 * Created on the first getInstance call and never reset in this class, so every caller shares
	 * one instance.
	 */
	private static SCPBeaconManager sSCPBeaconManager = null;
	/**
	 * beaconIn starts a battery read only for paired beacons whose UUId equals this value,
	 * ignoring case.
	 */
	private static final String APS_IBEACON_UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
	/**
	 * Local broadcast action sent when a battery read returns a voltage below 2.7.
	 */
	public static final String IBEACON_LOW_BATTERY_BROADCAST = "com.veldevan.ibeacons.IBEACON_LOW_BATTERY_BROADCAST";

	/**
	 * Boolean preference set true whenever a local edit could not reach the portal, and set false
	 * by uploadChangesToPortal once its combined listener reports success.
	 */
	private static final String PREF_CHANGED_OFFLINE = "PREF_CHANGED_OFFLINE";
	/**
	 * Base root region, which will be ranged in background
	 */
	private Region backgroundRegion = new Region("backgroundRegion", null, null, null);
	/**
	 * Shared list read by scanning, pairing and status code; several paths add or remove in place
	 * and then republish the same reference with setScpBeacons, which is what notifies observers.
	 */
	private MutableLiveData<List<ScpBeacon>> scpBeacons = new MutableLiveData<>();
	/**
	 * Car presence: false at construction, true when a my-car beacon arrives, false when the last
	 * in-range my-car beacon leaves. Always written with postValue, so the new value appears only
	 * after the main thread runs.
	 */
	private MutableLiveData<Boolean> userIsInCar = new MutableLiveData<>();

	/**
	 * Assigned only inside start(); stop() relies on the isStarted() guard before touching it.
	 */
	private BeaconManager altBeaconManager;
	private IBDatabaseHelper mDatabaseHelper;
	/**
	 * Set by the Listener overload of start and cleared by stop(), so a stopped manager sends no
	 * Listener callbacks.
	 */
	private Listener mListener;
	private CCHelper mCCHelper;
	/**
	 * Starts as TODAY_ACTIVE; getCheckingMode switches it to CURRENTLY_ACTIVE once today's morning
	 * check has been recorded.
	 */
	private CheckingMode mCheckingMode = CheckingMode.TODAY_ACTIVE;
	/**
	 * Registered at most once: both start overloads check for null, and close() unregisters it and
	 * sets it back to null.
	 */
	private BluetoothBroadcastReceiver mBluetoothBroadcastReceiver;
	private boolean mIsStarted;
	/**
	 * Created only on API 18 and later; every use below is wrapped in the same SDK check.
	 */
	private BLEBatteryManager mBLEBatteryManager;
	/**
	 * Receives a separator and a count for each ranging cycle, plus one line per detected beacon
	 * with its identifiers and RSSI.
	 */
	public MutableLiveData<String> scanLogging = new MutableLiveData<>();
	/**
	 * Called back after each ranging cycle and when Bluetooth turns off, in reverse index order,
	 * each call wrapped in its own try block.
	 */
	private ArrayList<BeaconsListener> mBeaconsListeners = new ArrayList<>();

	private Context mContext;
	private BackgroundPowerSaver backgroundPowerSaver;
	/**
	 * Set only by the SDHelper overload of start and never cleared; it receives car status,
	 * detections, missing beacons and start or stop changes.
	 */
	private SDHelper mSDHelper;

	/**
	 * Keeps the application context so the singleton holds no activity. The database helper must
	 * exist before initScpBeacons reads the stored beacons.
	 */
	private SCPBeaconManager(Context context) {
		mContext = context.getApplicationContext();
		mDatabaseHelper = IBDatabaseHelper.getHelper(mContext);
		initScpBeacons();
		mCCHelper = new CCHelper(mContext);
		mCCHelper.bindCCFramework();
		setInVehicle(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			mBLEBatteryManager = new BLEBatteryManager(mContext);
		}
	}

	/**
	 * Returns the shared instance, building it with the given context on first use; later context
	 * arguments are ignored.
	 */
	public static SCPBeaconManager getInstance(Context context) {
		if (sSCPBeaconManager == null) {
			sSCPBeaconManager = new SCPBeaconManager(context);
		}
		return sSCPBeaconManager;
	}

	/**
	 * Calls resetInRangeState on every stored beacon and writes it back before publishing, so
	 * in-range state saved by an earlier session does not carry into the first ranging cycle.
	 */
	private void initScpBeacons() {
		List<ScpBeacon> beaconsList = getAllBeacons();
		for (ScpBeacon beacon : beaconsList) {
			beacon.resetInRangeState();
			mDatabaseHelper.updateBeacon(beacon);
		}
		setScpBeacons(beaconsList);
	}

	/**
	 * Saves a new my-car activity covering the current moment on every week day, then saves the
	 * beacon linked to that activity.
	 */
	public void saveMyCarBeaconLocally(ScpBeacon myCarBeacon) {
		List<UserActivity> myCarActivities = new ArrayList<>();
		myCarActivities.add(mDatabaseHelper.saveUserActivity(createMyCarActivityInstance(), null));
		mDatabaseHelper.saveBeacon(myCarBeacon, myCarActivities);
	}

	/**
	 * The my-car activity is saved in both cases; when isPaired is false the list is emptied, so
	 * the beacon is updated with no linked activities.
	 */
	public void updateMyCarBeaconLocally(ScpBeacon myCarBeacon, boolean isPaired) {
		List<UserActivity> myCarActivities = new ArrayList<>();
		myCarActivities.add(mDatabaseHelper.saveUserActivity(createMyCarActivityInstance(), null));
		if (!isPaired) {
			myCarActivities.clear();
		}
		mDatabaseHelper.updateBeacon(myCarBeacon, myCarActivities);
	}

	/**
	 * Keeps the Listener, sets the mode and starts scanning, then registers the Bluetooth state
	 * receiver that stops scanning when Bluetooth goes off and starts it again when it comes on.
	 */
	public void start(Listener listener, CheckingMode checkingMode) {
		mListener = listener;
		setCheckingMode(checkingMode);
		start();

		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		if (mBluetoothBroadcastReceiver == null) {
			mBluetoothBroadcastReceiver = new BluetoothBroadcastReceiver();
			mContext.registerReceiver(mBluetoothBroadcastReceiver, filter);
		}
	}

	/**
	 * Same as the Listener overload, except car and beacon events are forwarded to the given
	 * SDHelper.
	 */
	public void start(SDHelper sdHelper, CheckingMode checkingMode) {
		mSDHelper = sdHelper;
		setCheckingMode(checkingMode);
		start();

		if (mBluetoothBroadcastReceiver == null) {
			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			mBluetoothBroadcastReceiver = new BluetoothBroadcastReceiver();
			mContext.registerReceiver(mBluetoothBroadcastReceiver, filter);
		}
	}

	/**
	 * Does nothing but log when already started. Otherwise it asks a temporary SDHelper for the
	 * app's current foreground notification and configures and binds AltBeacon inside that
	 * callback.
	 */
	public void start() {
		Timber.i("Starting beacon manager! Bluetooth is enabled: %s", bluetoothIsEnabled());
		if (!isStarted()) {
			altBeaconManager = BeaconManager.getInstanceForApplication(mContext);
			SDHelper sdHelper = new SDHelper(mContext);
			sdHelper.getCurrentForegroundNotification((notification, notificationId) -> {
				// Configures and binds only when no consumer is bound yet; when one already is,
				// the callback only marks this manager as started.
				if (!altBeaconManager.isAnyConsumerBound()) {

					// Reloads the list from the database, so unpaired beacons that were only heard
					// on air are dropped at each fresh start.
					setScpBeacons(getAllBeacons());
					// Clearing first leaves exactly one parser, even if an earlier start left one
					// registered.
					altBeaconManager.getBeaconParsers().clear();

					altBeaconManager.getBeaconParsers()
							.add(new BeaconParser().setBeaconLayout(BEACON_LAYOUT));
					// Uses SDHelper's notification when there is one, so both features share a
					// single foreground notification; otherwise builds this class's fallback
					// notification.
					if (notification == null) {
						altBeaconManager.enableForegroundServiceScanning(
								createForegroundNotification().build(), FOREGROUND_NOTIFICATION_ID);
					} else {
						altBeaconManager.enableForegroundServiceScanning(notification,
								notificationId);
					}
					// Turns off scheduled scan jobs, so scanning runs in the foreground service
					// enabled above.
					altBeaconManager.setEnableScheduledScanJobs(false);

					// Stored scan period settings
					iBFPrefUtil iBFPrefUtil =
							com.veldevan.ibeacons.util.iBFPrefUtil.Companion.getInstance(mContext);
					long foregroundScanPeriod = iBFPrefUtil.getForegroundScanPeriod();
					long foregroundBetweenScanPeriod = iBFPrefUtil.getForegroundBetweenScanPeriod();
					long backgroundScanPeriod = iBFPrefUtil.getBackgroundScanPeriod();
					long backgroundBetweenScanPeriod = iBFPrefUtil.getBackgroundBetweenScanPeriod();
					// Defaults are written only when all four stored periods are negative; if any
					// one is zero or more, nothing is written. Example: all four at -1 on API 21
					// or later gives a background between-scan period of 10000 ms, and the other
					// three stay at the library defaults because the block below skips negatives.
					if (!(foregroundScanPeriod >= 0 || foregroundBetweenScanPeriod >= 0
							|| backgroundScanPeriod >= 0 || backgroundBetweenScanPeriod >= 0)) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
							// Setting the custom defaults for pre Lollipop Android devices
							iBFPrefUtil.setForegroundScanPeriod(1100L);
							iBFPrefUtil.setForegroundBetweenScanPeriod(0L);
							iBFPrefUtil.setBackgroundScanPeriod(DEFAULT_PRE_LOLLIPOP_BACKGROUND_SCAN_PERIOD);
							iBFPrefUtil.setBackgroundBetweenScanPeriod(
									DEFAULT_PRE_LOLLIPOP_BACKGROUND_BETWEEN_SCAN_PERIOD);

							// We are sure that values will be set, so just retrieve them
							foregroundScanPeriod = iBFPrefUtil.getForegroundScanPeriod();
							foregroundBetweenScanPeriod =
									iBFPrefUtil.getForegroundBetweenScanPeriod();
							backgroundScanPeriod = iBFPrefUtil.getBackgroundScanPeriod();
							backgroundBetweenScanPeriod =
									iBFPrefUtil.getBackgroundBetweenScanPeriod();
						} else {
							iBFPrefUtil.setBackgroundBetweenScanPeriod(
									DEFAULT_PRE_LOLLIPOP_BACKGROUND_BETWEEN_SCAN_PERIOD);
							backgroundBetweenScanPeriod =
									iBFPrefUtil.getBackgroundBetweenScanPeriod();
						}
					}

					if (foregroundScanPeriod >= 0 || foregroundBetweenScanPeriod >= 0
							|| backgroundScanPeriod >= 0 || backgroundBetweenScanPeriod >= 0) {
						// Once any period is set, Android L scanning is turned off for the whole
						// library through this static call, and each negative period is then
						// skipped on its own.
						BeaconManager.setAndroidLScanningDisabled(true);
						if (foregroundScanPeriod >= 0) {
							altBeaconManager.setForegroundScanPeriod(foregroundScanPeriod);
						}
						if (foregroundBetweenScanPeriod >= 0) {
							altBeaconManager
									.setForegroundBetweenScanPeriod(foregroundBetweenScanPeriod);
						}
						if (backgroundScanPeriod >= 0) {
							altBeaconManager.setBackgroundScanPeriod(backgroundScanPeriod);
						}
						if (backgroundBetweenScanPeriod >= 0) {
							altBeaconManager
									.setBackgroundBetweenScanPeriod(backgroundBetweenScanPeriod);
						}
					}

					// Binding goes through bindService below and ends in onBeaconServiceConnect,
					// which starts ranging.
					altBeaconManager.bind(SCPBeaconManager.this);
					// The temporary SDHelper was needed only to fetch the notification.
					sdHelper.unbindSDFramework();
					backgroundPowerSaver = new BackgroundPowerSaver(mContext);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						BluetoothMedic.getInstance().enablePowerCycleOnFailures(mContext);
					}
					startPeriodicVehicleUpdates();
				}
				// The started flag is set only inside the callback, so isStarted() stays false
				// until SDHelper calls back, and it is set even when another consumer was already
				// bound.
				mIsStarted = true;
			});
			// Also called right away; startPeriodicVehicleUpdates removes any pending run first,
			// so calling it again inside the callback still leaves one repeating task.
			startPeriodicVehicleUpdates();
			if (mSDHelper != null) {
				mSDHelper.notifyBeaconMangerStatusChanged(true);
			}
		} else {
			Timber.i("Beacon Manager was already started");
		}
	}

	/**
	 * Sends the serial number of each my-car beacon that is in range; nothing is sent when the
	 * list has not been published yet or no SDHelper is set.
	 */
	public void sendUpdatesForAllInRangeBeacons() {
		Timber.i("Broadcasting current in range beacons");
		List<ScpBeacon> beacons = getBeacons();
		if (beacons != null) {
			for (ScpBeacon beacon : beacons) {
				if (beacon.isMyCar() && beacon.isInRange()) {
					if (mSDHelper != null) {
						mSDHelper.notifyMyCarDetected(beacon.subscriptionUnitSerialNumber);
					}
				}
			}
		}
	}

	/**
	 * Stops ranging and the periodic status task, unbinds, and drops the Listener. The Bluetooth
	 * receiver stays registered, so turning Bluetooth on later starts scanning again.
	 */
	public void stop() {
		Timber.i("Stopping beacon manager");
		if (isStarted()) {
			mListener = null;
			try {
				// A failure here is only logged, so the unbind below still runs.
				altBeaconManager.stopRangingBeaconsInRegion(backgroundRegion);
			} catch (Exception e) {
				Timber.i(e);
			}
			stopPeriodicVehicleUpdates();
			altBeaconManager.unbind(this);
			if (mSDHelper != null) {
				mSDHelper.notifyBeaconMangerStatusChanged(false);
			}
		}
		// Cleared even when the manager was not started, which lets a pending start be retried.
		mIsStarted = false;
	}

	/**
	 * Releases the database helper, the CC framework binding and the Bluetooth receiver. It does
	 * not stop scanning, so stop() has to be called first for that.
	 */
	public void close() {
		OpenHelperManager.releaseHelper();
		if (mCCHelper != null) {
			mCCHelper.unbindCCFramework();
		}
		if (mBluetoothBroadcastReceiver != null) {
			mContext.unregisterReceiver(mBluetoothBroadcastReceiver);
			mBluetoothBroadcastReceiver = null;
		}
	}

	public boolean isStarted() {
		return mIsStarted;
	}

	/**
	 * Keeps mSDHelper and the checking mode, but drops the Listener, because stop() clears it and
	 * the plain start() does not set it again.
	 */
	public void restart() {
		stop();
		start();
	}

	/**
	 * Has a side effect: once the stored morning-check date equals today, the mode is switched to
	 * CURRENTLY_ACTIVE and stays there until setCheckingMode changes it.
	 */
	public CheckingMode getCheckingMode() {
		if (haveWeShownMorningCheckMessageToday()) {
			mCheckingMode = CheckingMode.CURRENTLY_ACTIVE;
		}
		return mCheckingMode;
	}

	public void setCheckingMode(CheckingMode checkingMode) {
		mCheckingMode = checkingMode;
	}

	/**
	 * Returns the shared list itself, not a copy. It can be null briefly when the constructor ran
	 * off the main thread, because the first value was posted.
	 */
	public List<ScpBeacon> getBeacons() {
		return scpBeacons.getValue();
	}

	public LiveData<List<ScpBeacon>> getLiveBeacons() {
		return scpBeacons;
	}

	public LiveData<Boolean> getLiveInCarStatus() {
		return userIsInCar;
	}

	/**
	 * Rebuilds the list from the database and appends current entries that the database lacks,
	 * compared with equals. Example: database [A, B] and current [B, C] give [A, B, C], where B is
	 * the database copy. The current list is copied first so iterating it is not affected by later
	 * changes.
	 */
	private void refreshBeacons() {
		CopyOnWriteArrayList<ScpBeacon> inRangeBeacons
				= new CopyOnWriteArrayList<>(scpBeacons.getValue() != null ?
				scpBeacons.getValue() : new ArrayList<>());
		List<ScpBeacon> allBeacons = getAllBeacons();
		for (ScpBeacon beacon : inRangeBeacons) {
			if (!allBeacons.contains(beacon)) {
				allBeacons.add(beacon);
			}
		}
		setScpBeacons(allBeacons);
	}

	//</editor-fold>

	//<editor-fold desc="Listeners">
	public enum CheckingMode {
		/**
		 * Selects activities with isActive(now) when the range notifier checks for missing
		 * beacons.
		 */
		CURRENTLY_ACTIVE,
		/**
		 * Selects activities with isActiveToday(now).
		 */
		TODAY_ACTIVE
	}

	/**
	 * myCarDetected and myCarNotDetected are posted to the main looper; onMissingBeaconsChecked is
	 * called on the thread that delivers the ranging results.
	 */
	public interface Listener {

		void myCarDetected();

		void myCarNotDetected();

		/**
		 * The map contains only activities that have at least one beacon out of range, and it can
		 * be empty.
		 */
		void onMissingBeaconsChecked(HashMap<UserActivity, List<ScpBeacon>> missingBeacons,
									 CheckingMode checkingMode);

	}

	/**
	 * Receives the shared live list, so a listener that changes it changes the manager's state.
	 */
	public interface BeaconsListener {

		void onBeaconsUpdated(List<ScpBeacon> beacons);

	}

	/**
	 * Called from the portal callbacks of the pairing methods with the final response, whether or
	 * not it succeeded.
	 */
	public interface BeaconActionsListener {
		void beaconPaired(ScpBeacon sBeacon, ServiceResponse response);
	}

	/**
	 * Recreates the list if it is missing; adding the same listener twice makes it be called
	 * twice.
	 */
	public void addListener(BeaconsListener beaconsListener) {
		if (mBeaconsListeners == null) {
			mBeaconsListeners = new ArrayList<>();
		}
		mBeaconsListeners.add(beaconsListener);
	}

	public void removeListener(BeaconsListener beaconsListener) {
		mBeaconsListeners.remove(beaconsListener);
	}
	//</editor-fold>

	//<editor-fold desc="Utility methods">
	public void clearLocalData() {
		// Clears only the database; logout() also empties the in-memory list.
		mDatabaseHelper.clearUserActivities();
		mDatabaseHelper.clearAllBeacons();
	}

	public void logout() {
		clearLocalData();
		setScpBeacons(new ArrayList<>());
	}

	/**
	 * Builds the fallback foreground notification, whose tap opens BeaconForegroundActivity. On O
	 * and later it first creates the channel the notification needs; creating a channel id that
	 * already exists does not make a duplicate.
	 */
	private Notification.Builder createForegroundNotification() {
		Notification.Builder builder = new Notification.Builder(mContext);
		builder.setSmallIcon(R.drawable.mbeacon_header_icon);
		builder.setContentTitle(mContext.getString(R.string.foreground_notification_title));

		Intent intent = new Intent(mContext, BeaconForegroundActivity.class);
		PendingIntent pi;
		// FLAG_IMMUTABLE is added on R and later; from Android 12 on a PendingIntent must declare
		// whether it is mutable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			pi = PendingIntent.getActivity(mContext, 0, intent,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			pi = PendingIntent.getActivity(mContext, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
		builder.setContentIntent(pi);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel notificationChannel =
					new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_NAME, importance);
			notificationChannel.setDescription("My Notification Channel Description");
			NotificationManager notificationManager =
					(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(notificationChannel);
			builder.setChannelId(notificationChannel.getId());
		}
		return builder;
	}

	/**
	 * Needs either location permission; without one, or without any last known location, nothing
	 * happens. GPS is tried first, then the network provider. The address is geocoded
	 * asynchronously, and the coordinates stored come from the same fix that was geocoded.
	 */
	private void requestAddress(ScpBeacon beacon) {
		if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED ||
				ActivityCompat
						.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
						== PackageManager.PERMISSION_GRANTED
		) {
			LocationManager locationManager =
					(LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null) {
				Location lastKnownLocation =
						locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

				if (lastKnownLocation == null) {
					lastKnownLocation =
							locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				if (lastKnownLocation != null) {
					final Location finalLastKnownLocation = lastKnownLocation;
					new GeocodingTask(mContext, new GeocodingTask.Listener() {
						@Override
						public void onAddressReceived(String lastAddress) {
							beacon.lastAddress = lastAddress;
							beacon.timeAddressUpdated = System.currentTimeMillis();
							beacon.latitude = finalLastKnownLocation.getLatitude();
							beacon.longitude = finalLastKnownLocation.getLongitude();
							mDatabaseHelper.updateBeacon(beacon, null);
						}
					}).execute(lastKnownLocation);
				}
			}
		}
	}

	/**
	 * On the main thread setValue publishes at once, so a getValue right after it sees the new
	 * list. From other threads postValue defers the change, and getValue returns the old list
	 * until the main thread runs.
	 */
	private void setScpBeacons(List<ScpBeacon> beacons) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			scpBeacons.setValue(beacons);
		} else {
			scpBeacons.postValue(beacons);
		}
	}

	private void setInVehicle(boolean isInCar) {
		userIsInCar.postValue(isInCar);
	}

	/**
	 * For a paired beacon, records its address and sends an out-of-range notice. For a my-car
	 * beacon, the car-lost path runs only when no other my-car beacon is still in range. Example:
	 * car beacons A and B both in range and A leaves, so nothing happens because B still counts.
	 */
	private void beaconOut(final ScpBeacon beacon) {
		if (beacon.paired) {
			requestAddress(beacon);
			IBFHelper.INSTANCE.notifyBeaconOutOfRange(mContext, beacon);
		}

		if (beacon.isMyCar()) {
			boolean myOtherVehicleDetected = false;
			if (scpBeacons.getValue() != null) {
				for (ScpBeacon checkBeacon : scpBeacons.getValue()) {
					if (!beacon.equals(checkBeacon) &&
							checkBeacon.isInRange() && checkBeacon.isMyCar()) {
						myOtherVehicleDetected = true;
					}
				}
			}

			if (!myOtherVehicleDetected) {
				// Posted to the main looper, so Listener and SDHelper are called on the main
				// thread whichever thread ranging runs on.
				new Handler(mContext.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (mListener != null) {
							mListener.myCarNotDetected();
						}
						if (mSDHelper != null) {
							mSDHelper.notifyMyCarNotDetected();
						}
						IBFHelper.INSTANCE.notifyMyCarLost(mContext);
					}
				});
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					// Ends any battery read that beaconIn started, since the car is no longer
					// near.
					mBLEBatteryManager.stopScan();
				}
				setInVehicle(false);
			}
		}
	}

	/**
	 * A my-car beacon marks the user as in the car and notifies on the main thread; any other
	 * beacon gets an in-range notice. Paired beacons then get an address lookup, and a possible
	 * battery read.
	 */
	private void beaconIn(final ScpBeacon beacon) {
		if (beacon.isMyCar()) {
			setInVehicle(true);
			new Handler(mContext.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (mListener != null) {
						mListener.myCarDetected();
					}
					if (mSDHelper != null) {
						mSDHelper.notifyMyCarDetected(beacon.subscriptionUnitSerialNumber);
					}
					IBFHelper.INSTANCE.notifyMyCarFound(mContext);
				}
			});
		} else {
			IBFHelper.INSTANCE.notifyBeaconInRange(mContext, beacon);
		}
		if (beacon.paired) {
			requestAddress(beacon);
			if (beacon.UUId.equalsIgnoreCase(APS_IBEACON_UUID)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					Date date = new Date(beacon.lastBatteryUpdate);
					Calendar lastUpdate = Calendar.getInstance();
					Calendar today = Calendar.getInstance();
					lastUpdate.setTime(date);
					today.setTime(new Date());
					// Battery status is refreshed at most once per day
					if (lastUpdate.get(Calendar.YEAR) != today.get(Calendar.YEAR) ||
							lastUpdate.get(Calendar.DAY_OF_YEAR) != today.get(Calendar.DAY_OF_YEAR)
					) {
						// The listener is replaced each time. Readings whose major and minor do
						// not match this beacon are ignored and the scan goes on.
						mBLEBatteryManager
								.setBatteryStatusListener(new BLEBatteryStatusListener() {
									@Override
									public void onBatteryStatusReceived(float voltage, int major,
																		int minor) {
										super.onBatteryStatusReceived(voltage, major, minor);
										if (beacon.majorId == major && beacon.minorId == minor) {
											Timber.i(
													"Battery status: " + voltage + " IDs:" + major +
															"-" +
															minor);
											beacon.batteryVoltage = voltage;
											mBLEBatteryManager.stopScan();
											// A low reading is broadcast locally before the
											// upload, so it goes out even if the upload fails.
											if (voltage < 2.7) {
												LocalBroadcastManager.getInstance(mContext)
														.sendBroadcast(new Intent(
																IBEACON_LOW_BATTERY_BROADCAST));
											}
											if (mCCHelper != null) {
												mCCHelper.updateBeaconBatteryStatus(beacon,
														new ServiceCallback<ServiceResponse<Void>>() {
															@Override
															public void onResult(
																	ServiceResponse<Void> response) {
																// The timestamp advances only after a successful
																// upload, so a failed upload leads to another read
																// the next time the beacon arrives, even on the same
																// day.
																if (response.isSuccessful()) {
																	Date date = new Date();
																	beacon.lastBatteryUpdate =
																			date.getTime();
																	IBDatabaseHelper.getHelper(
																			mContext)
																			.updateBeacon(beacon);
																}
															}
														});
											}
										}
									}
								});
						mBLEBatteryManager.startScan();
					}
				}
			}
		}
	}

	/**
	 * Matches each scanned beacon against the shared list, updating distance and time for known
	 * ones and appending new unpaired entries. At the end, the ranges of matched my-car beacons go
	 * to SDHelper.
	 */
	private void handleDetectedBeacons(Collection<Beacon> beacons) {
		ArrayList<SDBeacon> beaconsToNotify = new ArrayList<>();
		ScpBeacon currentBeacon;
		for (Beacon beacon : beacons) {
			String message = "Beacon: " + beacon.getId1() + " : " + beacon.getId2() + " : "
					+ beacon.getId3() + " RSSI: " + beacon.getRssi();
			scanLogging.setValue(message);
			Timber.d(message);
			// Only logs the first data field and does not store it.
			if (beacon.getExtraDataFields().size() > 0 || beacon.getDataFields().size() > 0) {
				long battery = beacon.getDataFields().get(0);
				Log.i(TAG, "beacon battery:" + battery);
			}
			boolean deviceIsAccepted = false;
			for (String id : mAcceptableDevices) {
				if (beacon.getId1().toString().equalsIgnoreCase(id)) {
					deviceIsAccepted = true;
				}
			}
			if (deviceIsAccepted) {
				// Walks the list backwards and compares with ScpBeacon.equals. deviceIsAccepted is
				// reused as a not-yet-matched flag and is cleared on a match, so no duplicate
				// entry is created. On ConcurrentModificationException the method returns at once,
				// skipping the remaining beacons and the SDHelper call.
				try {
					ListIterator<ScpBeacon> iterator =
							scpBeacons.getValue().listIterator(scpBeacons.getValue().size());
					while (iterator.hasPrevious()) {
						currentBeacon = iterator.previous();
						if (currentBeacon.equals(beacon)) {
							currentBeacon.range = beacon.getDistance();
							currentBeacon.lastTimeUpdated = System.currentTimeMillis();
							// Paired beacons are written to the database on every sighting;
							// unpaired ones exist only in memory.
							if (currentBeacon.paired) {
								mDatabaseHelper.updateBeacon(currentBeacon);
							}
							if (currentBeacon.isMyCar()) {
								beaconsToNotify.add(
										new SDBeacon(currentBeacon.subscriptionUnitSerialNumber,
												currentBeacon.minorId, currentBeacon.majorId,
												currentBeacon.range));
							}
							deviceIsAccepted = false;
						}
					}
				} catch (ConcurrentModificationException e) {
					Log.i(TAG, "ConcurrentModificationException detected");
					return;
				}
				// A new entry is appended to the shared list without republishing; the range
				// notifier republishes after invalidateBeaconStatuses.
				if (deviceIsAccepted) {
					Timber.i(
							"handleDetectedBeacons() Chaning remote beacon macAddress to uuid: %s",
							beacon.getBluetoothAddress());
					currentBeacon =
							new ScpBeacon(mContext.getString(R.string.mbeacon_unpaired_title),
									beacon.getId1().toString(), beacon.getId2().toInt(),
									beacon.getId3().toInt());
					currentBeacon.range = beacon.getDistance();
					currentBeacon.lastTimeUpdated = System.currentTimeMillis();
					currentBeacon.macAddress = beacon.getBluetoothAddress();
					scpBeacons.getValue().add(currentBeacon);
				}
			}
		}
		if (mSDHelper != null) {
			mSDHelper.sendCurrentMyVehicleBeacons(beaconsToNotify);
		}
	}

	/**
	 * Compares each entry's isInRange with its stored wasInRange flag. A paired beacon turning in
	 * runs beaconIn, and one turning out runs beaconOut, each persisted. An unpaired entry out of
	 * range is removed, and an unpaired entry in range is kept. Counting down by index keeps
	 * removal from skipping the next element.
	 */
	private void invalidateBeaconStatuses() {
		ScpBeacon beacon;
		for (int i = scpBeacons.getValue().size() - 1; i >= 0; i--) {
			beacon = scpBeacons.getValue().get(i);
			if (beacon.isInRange()) {
				if (beacon.paired && !beacon.wasInRange) {
					beaconIn(beacon);
					beacon.wasInRange = true;
					mDatabaseHelper.updateBeacon(beacon);
				}
			} else if (beacon.paired) {
				if (beacon.wasInRange) {
					beaconOut(beacon);
					beacon.wasInRange = false;
					mDatabaseHelper.updateBeacon(beacon);
				}
			} else {
				scpBeacons.getValue().remove(beacon);
			}
		}
	}
	//</editor-fold>

	//<editor-fold desc="iBeacon methods">
	@Override
	public void onBeaconServiceConnect() {
		// Runs once the scanning service is bound, and again after each re-bind.
		Timber.i("BeaconServiceConnected");
		try {
			altBeaconManager.updateScanPeriods();
		} catch (Exception e) {
			Log.i(TAG, e.getLocalizedMessage());
		}
		// Removing earlier notifiers first keeps a re-bind from stacking a second notifier. In
		// each cycle, detection and status changes finish before the list is republished and
		// listeners are called.
		altBeaconManager.removeAllRangeNotifiers();
		altBeaconManager.addRangeNotifier(new RangeNotifier() {
			@Override
			public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
				String message = "Beacons detected: " + collection.size();
				scanLogging.setValue("---------");
				scanLogging.setValue(message);
				Timber.i(message);
				handleDetectedBeacons(collection);
				invalidateBeaconStatuses();
				setScpBeacons(scpBeacons.getValue());
				for (int i = mBeaconsListeners.size() - 1; i >= 0; i--) {
					try {
						// Checked for each listener, so with Bluetooth off, every listener
						// receives the list after clearInRangeBeaconList has trimmed it.
						if (!bluetoothIsEnabled()) {
							clearInRangeBeaconList();
						}
						mBeaconsListeners.get(i).onBeaconsUpdated(scpBeacons.getValue());
					} catch (Exception e) {
						Log.i(TAG, e.getLocalizedMessage());
					}
				}
				// Activity checks run only while the user is in the car. The database query
				// applies the last-notified filter, the mode narrows it further, and
				// checkActivityBeacons stamps each checked activity.
				if (userIsInCar.getValue() != null && userIsInCar.getValue()) {
					List<UserActivity> activitiesToCheck;
					switch (getCheckingMode()) {
						case CURRENTLY_ACTIVE:
						default:
							activitiesToCheck = getActiveActivities(
									mDatabaseHelper.getCustomUserActivitiesWithLastNotifiedFilter());
							break;
						case TODAY_ACTIVE:
							activitiesToCheck = getTodayActivities(
									mDatabaseHelper.getCustomUserActivitiesWithLastNotifiedFilter());
							break;
					}
					checkUserActivities(activitiesToCheck);
				}
			}
		});
		try {
			// The region has no identifiers, so every beacon is ranged; the UUID filter is applied
			// in handleDetectedBeacons.
			altBeaconManager.startRangingBeaconsInRegion(backgroundRegion);
		} catch (RemoteException e) {
			Timber.d("Exception of ranging start%s", e.getLocalizedMessage());
		}
	}

	/**
	 * True only when the PREF_LAST_MORNING_CHECK value stored in default preferences equals
	 * today's date formatted as yyyy-MM-dd.
	 */
	public boolean haveWeShownMorningCheckMessageToday() {
		Calendar today = Calendar.getInstance();
		SharedPreferences sharedPreferences =
				PreferenceManager.getDefaultSharedPreferences(mContext);
		String currentDateStamp =
				new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(today.getTime());
		String dateOfLastMorningCheck = sharedPreferences.getString("PREF_LAST_MORNING_CHECK", "");
		return currentDateStamp.equals(dateOfLastMorningCheck);
	}

	@Override
	public void unbindService(ServiceConnection serviceConnection) {
		Timber.i("unbind Service");
		mContext.unbindService(serviceConnection);
	}

	@Override
	public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
		Timber.i("bind Service");
		return mContext.bindService(intent, serviceConnection, i);
	}

	@Override
	public Context getApplicationContext() {
		return mContext;
	}

	/**
	 * The no-argument Handler uses the looper of the thread that creates this instance, so the
	 * periodic task runs on the thread that first called getInstance.
	 */
	private final Handler handler = new Handler();
	/**
	 * Reports whether any my-car beacon has wasInRange set. The serial is that beacon's, or, when
	 * none is in range, the last my-car beacon's in the list, or null. Example: A out of range and
	 * B with wasInRange gives true with B's serial.
	 */
	private Runnable periodicRunnable = new Runnable() {
		@Override
		public void run() {
			boolean isInCar = false;
			String vehicleSerialNumber = null;
			for (ScpBeacon scpBeacon : getBeacons()) {
				if (scpBeacon.isMyCar()) {
					vehicleSerialNumber = scpBeacon.subscriptionUnitSerialNumber;
					if (scpBeacon.wasInRange) {
						isInCar = true;
						break;
					}
				}
			}
			if (mSDHelper != null) {
				mSDHelper.notifyCurrentMyCarStatus(isInCar, vehicleSerialNumber);
			}
			// Schedules itself again every 60 seconds until stopPeriodicVehicleUpdates removes it.
			handler.postDelayed(this, 60 * 1000);
		}
	};

	private void startPeriodicVehicleUpdates() {
		// Removing before posting keeps a single copy of the task, however often it is started.
		handler.removeCallbacks(periodicRunnable);
		handler.post(periodicRunnable);
	}

	private void stopPeriodicVehicleUpdates() {
		handler.removeCallbacks(periodicRunnable);
	}
	//</editor-fold>

	//<editor-fold desc="Misc methods">
	private HashMap<UserActivity, List<ScpBeacon>> checkActivityBeacons(
			List<UserActivity> userActivities) {
		HashMap<UserActivity, List<ScpBeacon>> checkedActivities = new HashMap<>();
		for (UserActivity userActivity : userActivities) {
			for (ActivityBeacon activityBeacon : userActivity.activityBeacons) {
				ScpBeacon scpBeacon = activityBeacon.beacon;
				if (!scpBeacon.isInRange()) {
					if (!checkedActivities.containsKey(userActivity)) {
						checkedActivities.put(userActivity, new ArrayList<>());
					}
					checkedActivities.get(userActivity).add(scpBeacon);
				}
			}
			userActivity.userLastTimeNotified = new Date().getTime();
			mDatabaseHelper.updateUserActivity(userActivity);
		}
		return checkedActivities;
	}

	/**
	 * An empty input does nothing. Listener and SDHelper are told even when no beacon is missing,
	 * while the system notification is sent only when the map is non-empty.
	 */
	private void checkUserActivities(List<UserActivity> userActivities) {
		if (userActivities.size() > 0) {
			HashMap<UserActivity, List<ScpBeacon>> missingActivities =
					checkActivityBeacons(userActivities);
			if (mListener != null) {
				mListener.onMissingBeaconsChecked(missingActivities, mCheckingMode);
			}
			if (mSDHelper != null) {
				mSDHelper.notifyMissingBeacons(missingActivities, mCheckingMode);
			}
			if (!missingActivities.isEmpty()) {
				IBFHelper.INSTANCE.notifyMissingBeacons(mContext, missingActivities);
			}
		}
	}

	/**
	 * Keeps the activities for which isActive returns true at the current time.
	 */
	private List<UserActivity> getActiveActivities(List<UserActivity> allUserActivities) {
		Calendar now = Calendar.getInstance();
		List<UserActivity> activeUserActivities = new ArrayList<>();
		for (UserActivity userActivity : allUserActivities) {
			if (userActivity.isActive(now)) {
				activeUserActivities.add(userActivity);
			}
		}
		return activeUserActivities;
	}

	/**
	 * Keeps the activities for which isActiveToday returns true for the current day.
	 */
	private List<UserActivity> getTodayActivities(List<UserActivity> allUserActivities) {
		Calendar now = Calendar.getInstance();
		List<UserActivity> activeUserActivities = new ArrayList<>();
		for (UserActivity userActivity : allUserActivities) {
			if (userActivity.isActiveToday(now)) {
				activeUserActivities.add(userActivity);
			}
		}
		return activeUserActivities;
	}

	public List<UserActivity> getAllUserActivities() {
		return mDatabaseHelper.getAllUserActivities();
	}

	public List<UserActivity> getCustomUserActivities() {
		return mDatabaseHelper.getCustomUserActivities();
	}

	public UserActivity getUserActivityForId(int activityId) {
		return mDatabaseHelper.getUserActivityForId(activityId);
	}

	public UserActivity getUserActivityForName(String activityName) {
		return mDatabaseHelper.getUserActivityForName(activityName);
	}

	public UserActivity getMyCarActivity() {
		return mDatabaseHelper.getMyCarActivity();
	}

	public List<ScpBeacon> getAllBeacons() {
		return mDatabaseHelper.getAllBeacons();
	}

	public List<ScpBeacon> getObjectBeacons() {
		return mDatabaseHelper.getObjectBeacons();
	}

	/**
	 * Tries to load a beacon from the local DB based on major and minor
	 * ID's.
	 *
	 * @param major The major id of the beacon.
	 * @param minor The minor id of the beacon.
	 * @return The beacon object found in the database or null if it wasn't found.
	 */
	public ScpBeacon getBeaconFromDb(int major, int minor) {
		return mDatabaseHelper.getBeacon(major, minor);
	}

	/**
	 * commit writes synchronously, so the flag is stored before the caller continues.
	 */
	private void changedOffline(boolean changedOffline) {
		SharedPreferences sharedPreferences =
				PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(PREF_CHANGED_OFFLINE, changedOffline);
		editor.commit();
	}

	public boolean changedOffline() {
		SharedPreferences sharedPreferences =
				PreferenceManager.getDefaultSharedPreferences(mContext);
		return sharedPreferences.getBoolean(PREF_CHANGED_OFFLINE, false);
	}

	/**
	 * Builds an activity that starts and ends at this moment, both date and time, repeated on
	 * every week-day code from resources.
	 */
	private UserActivity createMyCarActivityInstance() {
		UserActivity myCarActivity = new UserActivity("kMyCarActivityID");
		Date date = new Date();
		myCarActivity.startDate = UserActivity.DATE_FORMAT.format(date);
		myCarActivity.endDate = UserActivity.DATE_FORMAT.format(date);
		TimeBoundaries timeBoundaries = new TimeBoundaries();
		timeBoundaries.from = UserActivity.TIME_FORMAT.format(date);
		timeBoundaries.till = UserActivity.TIME_FORMAT.format(date);
		myCarActivity.timeBoundaries = timeBoundaries;
		int[] weekDayCodes = mContext.getResources().getIntArray(R.array.week_day_codes);
		for (int weekDayCode : weekDayCodes) {
			myCarActivity.repeat.put(weekDayCode, true);
		}
		return myCarActivity;
	}

	public UserActivity createMyCarActivity() {
		return addUserActivity(createMyCarActivityInstance(), null, null);
	}

	/**
	 * Saves locally first and returns the saved activity at once. The list is refreshed only when
	 * beacons were given. The portal is called only when online; offline, the changed-offline flag
	 * is set and callback is never called.
	 */
	public UserActivity addUserActivity(UserActivity userActivity, List<ScpBeacon> beacons,
										final ServiceCallback<ServiceResponse<Void>> callback) {
		final UserActivity savedActivity = mDatabaseHelper.saveUserActivity(userActivity, beacons);
		if (beacons != null && !beacons.isEmpty()) {
			refreshBeacons();
		}
		if (mCCHelper != null) {
			if (NetworkUtil.isOnline(mContext)) {
				mCCHelper.addUserActivity(savedActivity, new ServiceCallback<ServiceResponse<Void>>() {
					@Override
					public void onResult(ServiceResponse<Void> response) {
						if (callback != null) {
							callback.onResult(response);
						}
					}
				});
			} else {
				changedOffline(true);
			}
		}
		return savedActivity;
	}

	/**
	 * After the local update, the activity is read back, and only beacons from beaconsForActivity
	 * that the stored activity does not already hold are uploaded, each as its database copy.
	 * callback runs only when CCHelper exists and the device is online.
	 */
	public void updateUserActivity(UserActivity userActivity, List<ScpBeacon> beaconsToUpdate,
								   final String newName,
								   List<ScpBeacon> beaconsForActivity,
								   final ServiceCallback<ServiceResponse<Void>> callback) {


		mDatabaseHelper.updateUserActivity(userActivity, beaconsToUpdate);
		refreshBeacons();

		final UserActivity savedActivity = getUserActivityForId(userActivity.id);
		if (savedActivity != null) {
			if (mCCHelper != null) {
				final List<ScpBeacon> beaconsToAdd = new ArrayList<>();
				if (NetworkUtil.isOnline(mContext)) {
					for (ScpBeacon newBeacon : beaconsForActivity) {
						//compare the new beacons for the activity with the existing ones
						boolean isNew = true;
						for (ActivityBeacon userBeacon : savedActivity.activityBeacons) {
							if (newBeacon.equals(userBeacon.beacon)) {
								isNew = false;
								break;
							}
						}
						if (isNew) {
							beaconsToAdd.add(getBeaconFromDb(newBeacon.majorId, newBeacon.minorId));
						}
					}
					mCCHelper.updateUserActivity(savedActivity, newName, beaconsToAdd,
							new ServiceCallback<ServiceResponse<Void>>() {
								@Override
								public void onResult(ServiceResponse<Void> response) {
									callback.onResult(response);
								}
							});
				} else {
					changedOffline(true);
				}
			}
		}
	}

	/**
	 * The activity's beacons are collected before the local delete, and the portal receives their
	 * database copies. Offline, the change is only flagged and callback is not called.
	 */
	public void removeUserActivity(final UserActivity userActivity,
								   final ServiceCallback<ServiceResponse<Void>> callback) {
		List<ScpBeacon> activityBeaconsList = new ArrayList<>();
		for (ActivityBeacon activityBeacon : userActivity.activityBeacons) {
			activityBeaconsList.add(activityBeacon.beacon);
		}
		mDatabaseHelper.deleteUserActivity(userActivity);
		refreshBeacons();
		if (mCCHelper != null) {
			if (NetworkUtil.isOnline(mContext)) {
				List<ScpBeacon> beaconsToRemove = new ArrayList<>();
				for (ScpBeacon b : activityBeaconsList) {
					beaconsToRemove.add(getBeaconFromDb(b.majorId, b.minorId));
				}
				mCCHelper.removeUserActivity(userActivity, beaconsToRemove,
						new ServiceCallback<ServiceResponse<Void>>() {
							@Override
							public void onResult(ServiceResponse<Void> response) {
								callback.onResult(response);
							}
						});
			} else {
				changedOffline(true);
			}
		}
	}

	/**
	 * Returns null and does nothing for a beacon already paired. Otherwise beaconIn runs at once,
	 * whatever the portal does; the paired flag and the local save come only from a successful
	 * recording-beacon response. Offline, the listener is never called.
	 */
	public ScpBeacon pairBeaconNoActivities(final ScpBeacon finalBeacon,
											final int sdSubscriptionId,
											final BeaconActionsListener beaconActionsListener) {
		finalBeacon.lastTimeUpdated = System.currentTimeMillis();
		if (!finalBeacon.paired) {
			if (mCCHelper != null) {
				if (NetworkUtil.isOnline(mContext)) {
					mCCHelper.setRecordingBeacon(sdSubscriptionId, finalBeacon,
							new ServiceCallback<ServiceResponse<Void>>() {
								@Override
								public void onResult(ServiceResponse<Void> response) {
									if (response.isSuccessful()) {
										finalBeacon.paired = true;
										updateMyCarBeaconLocally(finalBeacon, true);
										IBFHelper.INSTANCE
												.notifyBeaconPaired(mContext, finalBeacon);
									}
									beaconActionsListener.beaconPaired(finalBeacon, response);
								}
							});
				} else {
					changedOffline(true);
				}
			}
			beaconIn(finalBeacon);
			return finalBeacon;
		}
		return null;
	}

	/**
	 * The beacon is stored with its activities even when already paired, and in that case null is
	 * returned. A paired notice follows any saveBeacon response. After a success, a my-car beacon
	 * also goes through setRecordingBeacon, whose callback marks it paired and passes that
	 * response on.
	 */
	public ScpBeacon pairBeacon(final ScpBeacon finalBeacon, List<UserActivity> beaconActivities,
								final int smartDriveSubscriptionId,
								final BeaconActionsListener beaconActionsListener) {
		finalBeacon.lastTimeUpdated = System.currentTimeMillis();
		mDatabaseHelper.insertOrUpdateBeacon(finalBeacon, beaconActivities);
		if (!finalBeacon.paired) {
			if (mCCHelper != null) {
				if (NetworkUtil.isOnline(mContext)) {
					mCCHelper.saveBeacon(finalBeacon, new ServiceCallback<ServiceResponse<Void>>() {
						@Override
						public void onResult(ServiceResponse<Void> response) {
							IBFHelper.INSTANCE.notifyBeaconPaired(mContext, finalBeacon);
							if (response.isSuccessful()) {
								if (finalBeacon.isMyCar()) {
									mCCHelper.setRecordingBeacon(smartDriveSubscriptionId,
											finalBeacon, new ServiceCallback<ServiceResponse<Void>>() {
												@Override
												public void onResult(ServiceResponse<Void> response) {
													finalBeacon.paired = true;
													mDatabaseHelper.updateBeacon(finalBeacon);
													beaconActionsListener.beaconPaired(finalBeacon, response);
												}
											});
								} else {
									finalBeacon.paired = true;
									mDatabaseHelper.updateBeacon(finalBeacon);
									beaconActionsListener.beaconPaired(finalBeacon, response);
								}
							} else {
								beaconActionsListener.beaconPaired(finalBeacon, response);
							}
						}
					});
				} else {
					changedOffline(true);
				}
			}
			beaconIn(finalBeacon);
			return finalBeacon;
		}
		return null;
	}

	/**
	 * Creates the my-car activity, which is also sent to the portal when online, before pairing
	 * the beacon with it.
	 */
	public ScpBeacon pairMyCarBeacon(final ScpBeacon carBeacon,
									 final int smartDriveSubscriptionId,
									 BeaconActionsListener beaconActionsListener) {
		List<UserActivity> activities = new ArrayList<>();
		activities.add(createMyCarActivity());
		return pairBeacon(carBeacon, activities, smartDriveSubscriptionId, beaconActionsListener);
	}

	public ScpBeacon pairActivitiesBeacon(ScpBeacon beacon, List<UserActivity> beaconActivities,
										  int sdSubscriptionId,
										  BeaconActionsListener beaconActionsListener) {
		return pairBeacon(beacon, beaconActivities, sdSubscriptionId, beaconActionsListener);
	}

	/**
	 * Pairs locally only, with no portal call: sets the subscription fields and saves the beacon
	 * with a new my-car activity.
	 */
	public void pairAccessoryBeacon(ScpBeacon scpBeacon, int subscriptionId,
									String subscriptionUnitSerialNumber) {
		scpBeacon.lastTimeUpdated = System.currentTimeMillis();
		scpBeacon.paired = true;
		scpBeacon.isSBeacon = true;
		scpBeacon.subscriptionId = subscriptionId;
		scpBeacon.subscriptionUnitSerialNumber = subscriptionUnitSerialNumber;

		updateMyCarBeaconLocally(scpBeacon, true);
		IBFHelper.INSTANCE.notifyBeaconPaired(mContext, scpBeacon);
	}

	/**
	 * Local only; isSBeacon stays true and the beacon is saved with no activities.
	 */
	public void unpairAccessoryBeacon(ScpBeacon scpBeacon) {
		scpBeacon.lastTimeUpdated = System.currentTimeMillis();
		scpBeacon.paired = false;
		scpBeacon.isSBeacon = true;

		updateMyCarBeaconLocally(scpBeacon, false);
		IBFHelper.INSTANCE.notifyBeaconUnpaired(mContext, scpBeacon);
	}

	/**
	 * Sends the request with no callback, so its result is not seen.
	 */
	private void setRecordingBeacon(int sdSubscriptionId, ScpBeacon sBeacon) {
		if (mCCHelper != null) {
			mCCHelper.setRecordingBeacon(sdSubscriptionId, sBeacon, null);
		}
	}

	/**
	 * Saves locally, then uploads when online; callback is called only on that online path.
	 */
	public void updateBeacon(final ScpBeacon finalBeacon, List<UserActivity> beaconActivities,
							 final ServiceCallback<ServiceResponse<Void>> callback) {
		mDatabaseHelper.updateBeacon(finalBeacon, beaconActivities);
		if (mCCHelper != null) {
			if (NetworkUtil.isOnline(mContext)) {
				mCCHelper.saveBeacon(finalBeacon, new ServiceCallback<ServiceResponse<Void>>() {
					@Override
					public void onResult(ServiceResponse<Void> response) {
						if (response.isSuccessful()) {
							IBFHelper.INSTANCE.notifyBeaconUpdated(mContext, finalBeacon);
						}
						callback.onResult(response);
					}
				});
			} else {
				changedOffline(true);
			}
		}
	}

	/**
	 * beaconOut runs while paired is still true, so the out-of-range notice and address lookup
	 * happen. An entry still in range stays in the list as unpaired. Online, the recording link is
	 * removed and then the beacon, whatever the first result was; callback gets the second
	 * response.
	 */
	public void unpairBeacon(final ScpBeacon beacon, int sdSubscriptionId,
							 final ServiceCallback<ServiceResponse<Void>> callback) {
		beaconOut(beacon);
		beacon.name = mContext.getString(R.string.mbeacon_unpaired_title);
		beacon.paired = false;
		if (!beacon.isInRange() && scpBeacons.getValue() != null) {
			scpBeacons.getValue().remove(beacon);
			setScpBeacons(scpBeacons.getValue());
		}
		mDatabaseHelper.deleteBeacon(beacon);

		if (mCCHelper != null) {
			if (NetworkUtil.isOnline(mContext)) {
				mCCHelper.removeRecordingBeacon(sdSubscriptionId, beacon,
						new ServiceCallback<ServiceResponse<Void>>() {
							@Override
							public void onResult(ServiceResponse<Void> response) {
								mCCHelper.removeBeacon(beacon, new ServiceCallback<ServiceResponse<Void>>() {
									@Override
									public void onResult(ServiceResponse<Void> response) {
										if (response.isSuccessful()) {
											IBFHelper.INSTANCE.notifyBeaconUnpaired(mContext, beacon);
										}
										callback.onResult(response);
									}
								});
							}
						});
			} else {
				changedOffline(true);
			}
		}
	}

	/**
	 * Loads all beacon's and user activities information from the portal
	 * and stores them in the local db. Overrides any existing user
	 * activities and updates the beacon info where needed.
	 *
	 * @param callback Callback listener for the operation
	 */
	public void loadItemsFromPortal(final ServiceCallback<ServiceResponse<?>> callback) {
		if (mCCHelper != null) {
			mCCHelper.getUserActivities(new ServiceCallback<ServiceResponse<List<UserActivity>>>() {
				@Override
				public void onResult(ServiceResponse<List<UserActivity>> response) {
					if (response.isSuccessful()) {
						final ArrayList<UserActivity> remoteActivities =
								new ArrayList<UserActivity>(response.getResult());
						mCCHelper.getBeacons(new ServiceCallback<ServiceResponse<List<ScpBeacon>>>() {
							@Override
							public void onResult(ServiceResponse<List<ScpBeacon>> response) {
								new DataUpdateTask(callback, remoteActivities).execute(response);
							}
						});
					} else {
						if (callback != null) {
							callback.onResult(response);
						}
					}
				}
			});
		}
	}

	/**
	 * Sends the firmware values stored in preferences for the beacon matched by address; the
	 * response is ignored.
	 */
	public void updateBeaconFirmwareInfo(String macAddress) {
		if (mCCHelper != null) {
			ScpBeacon scpBeacon = getBeaconByAddress(macAddress);
			iBFPrefUtil prefUtil =
					com.veldevan.ibeacons.util.iBFPrefUtil.Companion.getInstance(getApplicationContext());
			if (scpBeacon != null) {
				AccessoryBeacon accessoryBeacon =
						new AccessoryBeacon(scpBeacon.macAddress, prefUtil.getFirmwareHardwareRevision(),
								prefUtil.getFirmwareManufacturer(), prefUtil.getFirmwareRevision());
				accessoryBeacon.setMajorId(scpBeacon.majorId);
				accessoryBeacon.setMinorId(scpBeacon.minorId);
				accessoryBeacon.setUuid(scpBeacon.UUId);
				accessoryBeacon.setSubscriptionId(scpBeacon.subscriptionId);
				mCCHelper.updateBeaconFirmware(accessoryBeacon, new ServiceCallback<ServiceResponse<Void>>() {
					@Override
					public void onResult(ServiceResponse<Void> response) {
					}
				});
			}
		}
	}

	/**
	 * Drops the last two characters and returns the first stored beacon whose address contains the
	 * rest. Example: AA:BB:CC:DD:EE:FF becomes AA:BB:CC:DD:EE:, which also matches a beacon ending
	 * in a different final byte.
	 */
	public ScpBeacon getBeaconByAddress(String macAddress) {
		String shortenedAddress = macAddress.substring(0, macAddress.length() - 2);
		for (ScpBeacon scpBeacon : getAllBeacons()) {
			if (scpBeacon.macAddress.contains(shortenedAddress)) {
				return scpBeacon;
			}
		}
		return null;
	}

	/**
	 * Uploads any changes in local data to the portal.
	 *
	 * @param sdSubscriptionId Smart Drive subscription id
	 * @param callback Callback listener for the operation
	 */
	public void uploadChangesToPortal(final int sdSubscriptionId,
									  final ServiceCallback<ServiceResponse<?>> callback) {
		if (mCCHelper != null) {
			final ArrayList<UserActivity> remoteActivities = new ArrayList<UserActivity>();
			final ArrayList<ScpBeacon> remoteBeacons = new ArrayList<ScpBeacon>();
			mCCHelper.getUserActivities(new ServiceCallback<ServiceResponse<List<UserActivity>>>() {
				@Override
				public void onResult(ServiceResponse<List<UserActivity>> activitiesRes) {
					if (activitiesRes.isSuccessful()) {
						remoteActivities.addAll(activitiesRes.getResult());
						mCCHelper.getBeacons(new ServiceCallback<ServiceResponse<List<ScpBeacon>>>() {
							@Override
							public void onResult(ServiceResponse<List<ScpBeacon>> beaconsRes) {
								if (beaconsRes.isSuccessful()) {
									remoteBeacons.addAll(beaconsRes.getResult());
									List<UserActivity> localActivities = getAllUserActivities();
									List<ScpBeacon> localBeacons = getAllBeacons();
									MultipleResponseListener resultsListener =
											new MultipleResponseListener() {
												@Override
												public void onSuccess(ServiceResponse response) {
													changedOffline(false);
													if (callback != null) {
														callback.onResult(response);
													}
												}

												@Override
												public void onError(ServiceResponse response) {
													if (callback != null) {
														callback.onResult(response);
													}
												}
											};
									// upload or update the local activities to the portal
									for (UserActivity localActivity : localActivities) {
										if (remoteActivities.contains(localActivity)) {
											mCCHelper.updateUserActivity(localActivity,
													localActivity.name,
													new ArrayList<ScpBeacon>(),
													resultsListener.listen());
										} else {
											mCCHelper.addUserActivity(localActivity,
													resultsListener.listen());
										}
									}

									// remove all the remote activities not available locally
									for (UserActivity remoteActivity : remoteActivities) {
										if (!localActivities.contains(remoteActivity)) {
											mCCHelper.removeUserActivity(remoteActivity,
													new ArrayList<ScpBeacon>(),
													resultsListener.listen());
										}
									}

									// Add/Update local beacons
									for (final ScpBeacon localBeacon : localBeacons) {
										// listen() is called here for registration only; the
										// saveBeacon callback forwards its result to
										// resultsListener by hand.
										resultsListener.listen();
										mCCHelper.saveBeacon(localBeacon,
												new ServiceCallback<ServiceResponse<Void>>() {
													@Override
													public void onResult(ServiceResponse<Void> result) {
														resultsListener.onResult(result);

														if (result.isSuccessful()) {
															if (localBeacon.isMyCar() &&
																	sdSubscriptionId != 0) {
																setRecordingBeacon(
																		sdSubscriptionId,
																		localBeacon);
															}
														}
													}
												});
									}

									// Remove any beacons that no longer exist locally
									for (final ScpBeacon remoteBeacon : remoteBeacons) {
										if (!localBeacons.contains(remoteBeacon)) {
											resultsListener.listen();

											mCCHelper.removeRecordingBeacon(sdSubscriptionId,
													remoteBeacon,
													new ServiceCallback<ServiceResponse<Void>>() {
														@Override
														public void onResult(
																final ServiceResponse<Void> result) {
															mCCHelper.removeBeacon(
																	remoteBeacon,
																	new ServiceCallback<ServiceResponse<Void>>() {
																		@Override
																		public void onResult(
																				ServiceResponse<Void> result) {
																			resultsListener
																					.onResult(
																							result);
																		}
																	});
														}
													});
										}
									}
								} else if (callback != null) {
									callback.onResult(beaconsRes);
								}
							}
						});
					} else {
						if (callback != null) {
							callback.onResult(activitiesRes);
						}
					}
				}
			});
		}
	}

	/**
	 * Applies the portal data to the database off the main thread and then reports to the caller
	 * on the main thread.
	 */
	private class DataUpdateTask
			extends AsyncTask<ServiceResponse<List<ScpBeacon>>, Void, ServiceResponse<List<ScpBeacon>>> {
		private ArrayList<ScpBeacon> mRemoteBeacons = new ArrayList<ScpBeacon>();
		private ArrayList<UserActivity> mRemoteActivities;
		private ServiceCallback<ServiceResponse<?>> mCallback;

		private DataUpdateTask(ServiceCallback<ServiceResponse<?>> callback,
							   ArrayList<UserActivity> remoteActivities) {
			mCallback = callback;
			mRemoteActivities = remoteActivities;
		}

		@Override
		protected ServiceResponse<List<ScpBeacon>> doInBackground(
				ServiceResponse<List<ScpBeacon>>... beaconsResponse) {
			// Last-notified times are copied onto the remote activities before local activities
			// are cleared, so saving them keeps those times. refreshBeacons runs even on failure,
			// and from this background thread it publishes with postValue.
			ServiceResponse<List<ScpBeacon>> result = beaconsResponse[0];
			if (result.isSuccessful()) {
				mRemoteBeacons.addAll(result.getResult());
				mDatabaseHelper.updateRemoteUserActivitiesWithUserLastTimeNotified(
						mRemoteActivities);
				mDatabaseHelper.clearUserActivities();
				for (UserActivity ua : mRemoteActivities) {
					mDatabaseHelper.saveUserActivity(ua, null);
				}
				mDatabaseHelper.updateExistingBeacons(mRemoteBeacons);
				mDatabaseHelper.addMissingRemoteBeacons(mRemoteBeacons, false);
			}
			refreshBeacons();
			return result;
		}

		@Override
		protected void onPostExecute(ServiceResponse<List<ScpBeacon>> result) {
			super.onPostExecute(result);
			if (mCallback != null) {
				mCallback.onResult(result);
			}
		}
	}

	private boolean bluetoothIsEnabled() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// False when the device has no Bluetooth adapter.
		return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
	}

	/**
	 * Logger that forwards warnings and errors to Timber and drops debug, info and verbose
	 * messages.
	 */
	private Logger mLogger = new Logger() {
		@Override
		public void d(String s, String s1, Object... objects) {

		}

		@Override
		public void d(Throwable throwable, String s, String s1, Object... objects) {

		}

		@Override
		public void i(String s, String s1, Object... objects) {

		}

		@Override
		public void i(Throwable throwable, String s, String s1, Object... objects) {

		}

		@Override
		public void w(String s, String s1, Object... objects) {
			Timber.w(s1, objects);
		}

		@Override
		public void w(Throwable throwable, String s, String s1, Object... objects) {
			Timber.w(throwable, s1, objects);
		}

		@Override
		public void e(String s, String s1, Object... objects) {
			Timber.e(s1, objects);
		}

		@Override
		public void e(Throwable throwable, String s, String s1, Object... objects) {
			Timber.e(throwable, s1, objects);
		}

		@Override
		public void v(String s, String s1, Object... objects) {

		}

		@Override
		public void v(Throwable throwable, String s, String s1, Object... objects) {

		}
	};

	/**
	 * Keeps only paired beacons. Each paired beacon in range has its state reset, saved and passed
	 * to beaconOut, and unpaired entries are dropped. The result is published as a new list.
	 */
	private void clearInRangeBeaconList() {
		Timber.i("clearInRangeBeaconList");
		if (scpBeacons.getValue() == null) {
			return;
		}
		List<ScpBeacon> outOfRangeBeacons = new ArrayList<>();
		for (ScpBeacon beacon : scpBeacons.getValue()) {
			if (!beacon.paired) {
				continue;
			}
			if (beacon.isInRange()) {
				beacon.resetInRangeState();
				mDatabaseHelper.updateBeacon(beacon);
				beaconOut(beacon);
			}
			outOfRangeBeacons.add(beacon);
		}
		setScpBeacons(outOfRangeBeacons);
	}

	/**
	 * On STATE_OFF it stops scanning, trims the list and notifies listeners; on STATE_ON it
	 * switches to CURRENTLY_ACTIVE and starts again. The turning states are only logged.
	 */
	private class BluetoothBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action == null) {
				return;
			}
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state =
						intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
					case BluetoothAdapter.STATE_OFF:
						Timber.i("Bluetooth off");
						stop();
						clearInRangeBeaconList();
						for (int i = mBeaconsListeners.size() - 1; i >= 0; i--) {
							try {
								mBeaconsListeners.get(i).onBeaconsUpdated(scpBeacons.getValue());
							} catch (Exception e) {
								Log.i(TAG, e.getLocalizedMessage());
							}
						}
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						Timber.i("Turning Bluetooth off...");
						break;
					case BluetoothAdapter.STATE_ON:
						Timber.i("Bluetooth on");
						setCheckingMode(CheckingMode.CURRENTLY_ACTIVE);
						start();
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						Timber.i("Turning Bluetooth on...");
						break;
				}
			}
		}
	}
}
//</editor-fold>
