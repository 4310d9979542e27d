package com.veldevan.mamba.utils

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.veldevan.common.SharedConstants
import com.veldevan.ibeacons.scpBluetoothScanner.SCPBluetoothScannerService
import com.veldevan.lizy.utils.PrefUtils
import com.veldevan.mamba.MyApp
import com.veldevan.mamba.R
import com.veldevan.mamba.ecall.EmergencyCallActivity
import com.veldevan.mamba.ecall.EmergencyNotificationHelper
import com.veldevan.mamba.logfiles.FileLoggingTree
import com.veldevan.mamba.logfiles.FileUtil
import com.veldevan.mamba.logfiles.model.Firmware
import com.veldevan.mhub.utils.PermissionUtil
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse

import es.dmoral.toasty.Toasty

import java.io.File

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

import timber.log.Timber

/**
 * To retrieve the current visible fragment in AppCompatActivity.
 */
fun AppCompatActivity.getVisibleFragment(): Fragment? {
	// Returns the first visible fragment in the manager's list order. Child fragments are not
	// searched.
	val fragments = this.supportFragmentManager.fragments
	for (fragment in fragments) {
		if (fragment != null && fragment.isVisible)
			return fragment
	}
	return null
}

/**
 * Sends all the logs files located within logs folder by email (all zip files
 * will be removed) if argument is false. If argument is true then only today's
 * logs will be sent.
 */
fun sendLogFiles(activity: Activity, sendTodaysLogFile: Boolean) {
	// A finishing activity should not start the chooser, so nothing is zipped or deleted.
	if (activity.isFinishing) return
	val context = activity as Context
	// Retrieve all log files from logs folder.
	val logDirectory = FileLoggingTree.getLogDirectory(context) ?: return
	val format = "yyyy-MM-dd-HH-mm-ss"
	val dateTimeFormatter: DateTimeFormatter = DateTimeFormat.forPattern(format)

	val allLogFiles = if (sendTodaysLogFile) FileUtil.getTodaysLogFile(logDirectory) else FileUtil.getAllLogFiles(logDirectory)

	// Retrieve all zip files and delete them all. We don't need zip files now.
	val zipFiles = allLogFiles.filter { it.name.contains(".zip") }
	// Retrieve all text files to zip them.
	val logFiles = allLogFiles.filter { it.name.contains(".txt") }

	// Delete old zip files if have any.
	if (zipFiles.isNotEmpty()) zipFiles.filter { it.delete() }

	// With no .txt files nothing is sent and no message is shown.
	if (logFiles.isNotEmpty()) {
		// Create zip file in cache directory.
		val zipFileName = "ACME_Android_${dateTimeFormatter.print(DateTime.now())}"
		val zipFile = File(activity.cacheDir, "/ExampleTechLogs/$zipFileName.zip")
		val zipFilePath = zipFile.absolutePath
		FileUtil.writeZipFile(logFiles, zipFilePath)

		// Create intent to open email drivers.
		val intentBuilder = ShareCompat.IntentBuilder.from(activity)
			.setType("message/rfc822")

		// FileProvider throws IllegalArgumentException if the authority or the file's folder is
		// not configured for it.
		val contentUri = FileProvider.getUriForFile(activity.applicationContext,
			"com.acme.drivers", zipFile)

		intentBuilder.setSubject(activity.getString(R.string.advisor_email_subject))
		intentBuilder.setEmailTo(arrayOf("drivers@acme.example"))
		intentBuilder.setStream(contentUri)

		// The read grant lets the mail app open the content URI of the zip in this app's cache.
		val emailIntent = intentBuilder.createChooserIntent()
			.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

		// A null result means no app can handle the chooser, so a toast is shown instead.
		if (emailIntent.resolveActivity(activity.packageManager) != null) {
			// open intent of email drivers
			activity.startActivity(emailIntent)
		} else {
			Toasty.info(context, R.string.send_logs_email_failed_error, Toasty.LENGTH_LONG).show()
		}
	}
}

/**
 *  Registers the push notification configuration to Portal Service
 *  if firebase id is already retrieved and not registered before.
 *  The context is used to read and write the shared preference that marks the registration.
 **/
fun Context.registerPushNotifications() {
	if (!PortalApiClient.getInstance().isUserLoggedIn) {
		Timber.d("Registering push notifications failed - user is not logged in yet!")
		return
	}
	val pushNotificationToken = MyApp.instance.fcmToken
	val isAlreadyRegisteredInPortal =
		PrefUtils.getBooleanPreference(this, "FCM_NOTIFICATIONS_REGISTERED", false)

	// An empty or null token skips registration.
	if (!pushNotificationToken.isNullOrEmpty() && !isAlreadyRegisteredInPortal) {
		Timber.d("Registering push notifications to Portal..")
		PortalApiClient.getInstance().pushNotificationConfig(pushNotificationToken,
			object : ServiceCallback<ServiceResponse<Void>> {
				override fun onResult(result: ServiceResponse<Void>) {
					if (result.isSuccessful) {
						Timber.d("Registering push notifications - successful!")
						// The flag is set only on success, so a failed call is retried on a later
						// call. The flag does not record which token was sent.
						PrefUtils.setBooleanPreference(this@registerPushNotifications, "FCM_NOTIFICATIONS_REGISTERED", true)
					}
				}
			})
	} else {
		Timber.d("Didn't register push notifications: notificationsRegisteredInPortal - $isAlreadyRegisteredInPortal, pushNotificationToken - $pushNotificationToken")
	}
}

/**
 * Logs an firebase event if firebaseAnalytics object is not null.
 * If the object is null then an error is printed in logcat,
 * which means firebase analytics wasn't initialized correctly.
 */
fun logAnalyticsEvent(eventKey: String) {
	// When this is null the event is dropped and only an error is logged.
	MyApp.instance.firebaseAnalytics?.let {
		it.logEvent(eventKey, null)
	} ?: run {
		Timber.e("logAnalyticsEvent() retrieves null firebase analytics object. Something is wrong!")
	}
}

@JvmName("logAnalyticsEventOf")
fun String.logAnalyticsEvent() = logAnalyticsEvent(this)

/**
 * Rotates the view from degree to another degree with some animation.
 */
fun View.rotateView(fromDegrees: Float, toDegrees: Float) {
	// A pivot of 0.5 relative to self rotates around the view's centre.
	val rotate = RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF,
		0.5f, Animation.RELATIVE_TO_SELF, 0.5f)

	rotate.duration = 200
	rotate.interpolator = LinearInterpolator()
	// fillAfter keeps the end angle after the 200 ms run. The view's own rotation property stays
	// unchanged.
	rotate.fillAfter = true
	this.startAnimation(rotate)
}

/**
 * Makes the given pattern inside the text clickable, or the whole text if no pattern is given.
 */
fun setTextWithLink(textView: TextView,
                    text: String,
                    pattern: String? = null,
                    color: Int? = null,
                    callback: () -> Unit) {
	// A null or empty pattern links the whole text. For example, "Watch video" with pattern
	// "video" spans 6 to 11.
	val indexOfLinkedText = if (!pattern.isNullOrEmpty()) text.indexOf(pattern) else 0
	val lastIndex = if (!pattern.isNullOrEmpty()) (indexOfLinkedText + pattern.length) else text.length
	// indexOf gives -1 when the pattern is absent, and the text is then left unchanged.
	if (indexOfLinkedText == -1) return

	val spannable = SpannableString(text)
	val youtubeClickableSpan = object : ClickableSpan() {
		override fun onClick(widget: View) {
			callback()
		}
		override fun updateDrawState(ds: TextPaint) {
			ds.isUnderlineText = false
		}
	}

	spannable.setSpan(youtubeClickableSpan, indexOfLinkedText, lastIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
	color?.let {
		spannable.setSpan(ForegroundColorSpan(it), indexOfLinkedText, lastIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
	}
	textView.text = spannable
	// Without LinkMovementMethod the ClickableSpan never receives clicks.
	textView.movementMethod = LinkMovementMethod.getInstance()
}

@JvmName("setTextWithLinkOn")
fun TextView.setTextWithLink(text: String, pattern: String? = null, color: Int? = null, callback: () -> Unit) =
	setTextWithLink(this, text, pattern, color, callback)

fun isOnline(): Boolean {
	val connectivityManager = MyApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE)
		as ConnectivityManager
	// Returns false when there is no active network.
	return connectivityManager.activeNetworkInfo?.isConnected == true
}

/**
 * Checks if battery optimization is disabled for the app,
 * which is a good practice for this app to work properly in background.
 *
 * WARNING:
 * This method returns true on versions lower than Marshmallow
 * or when the PowerManager is unavailable.
 */
fun Context.isIgnoringBatteryOptimizations(): Boolean {
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		val packageName = packageName
		val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager?
		powerManager?.let {
			val isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName)
			if (isIgnoringBatteryOptimizations) {
				Timber.i("Battery optimization feature is disabled. Which is GOOD!")
			} else {
				Timber.i("Battery optimization feature is enabled. Which is BAD!")
			}
			return isIgnoringBatteryOptimizations
		}
	}
	// Also reached when PowerManager is null.
	return true
}

/**
 * Shows an emergency notification with a sound that opens the emergency call screen.
 */
fun Context.showEmergencyNotification() {
	// Reuses the shared helper instance, or creates one on first use.
	val emHelper = EmergencyNotificationHelper.retrieveInstance() ?: EmergencyNotificationHelper.createInstance(this)

	// There should be only one alert stack notification, so the previous one is removed first.
	removeEmergencyNotification()

	val soundUri = Uri.parse("android.resource://${this.applicationContext.packageName}/${R.raw.mhub_notification_sound}")
	val emergencyCallIntent = Intent(this, EmergencyCallActivity::class.java)
	// NEW_TASK allows the start from a non-activity context. SINGLE_TOP reuses the screen if it is
	// already on top.
	emergencyCallIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
	// FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so the latest
	// intent is the one delivered.
	val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= 30) {
		PendingIntent.getActivity(this, 0, emergencyCallIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT)
	} else {
		PendingIntent.getActivity(this, 0, emergencyCallIntent, PendingIntent.FLAG_CANCEL_CURRENT)
	}

	val notificationMsg = "Alerte secours, clique ici."
	val notificationTitle = "Acme Drivers"
	val notificationIcon = R.drawable.ic_notification
	val notification = emHelper
		.getNotification(notificationTitle, notificationMsg, pendingIntent, notificationIcon)
		.setSound(soundUri)
	emHelper.notify(notification)
}

/**
 * Removes the emergency notification if it is still in progress.
 */
fun Context.removeEmergencyNotification() {
	val emHelper = EmergencyNotificationHelper.retrieveInstance() ?: EmergencyNotificationHelper
		.createInstance(this)

	emHelper.clearNotification()
}

/**
 * Starts SCPBluetoothScannerService if the build is released with the Bluetooth scanner
 * feature and all mandatory Bluetooth scanner permissions are granted. Otherwise stops it.
 */
fun Context.runSCPBluetoothScannerService(isBLEBuild: Boolean) {
	// Both conditions must hold. Passing false always stops the service.
	if (isBLEBuild && PermissionUtil.allMandatoryBluetoothScannerPermissionsGranted(this)) {
		SCPBluetoothScannerService.startSCPBluetoothScannerService(applicationContext)
		// The firmware the service's check loads: its description, then its zip, saved with its URI and description kept.
		PortalApiClient.getInstance().getLatestFirmware { info ->
			if (info.isSuccessful) Gson().run { fromJson(toJsonTree(info.result), Firmware::class.java) }.let { firmware ->
				PortalApiClient.getInstance().getFirmwareFile(firmware.firmwareRevision) { zip ->
					if (zip.isSuccessful && FileUtil.saveResponseBodyAsFile(this, firmware to zip.result)) {
						PrefUtil.setString(SharedConstants.PREFERENCES_FIRMWARE_FILE_URI, FileUtil.getFirmwareZipFileUri(this).toString())
						PrefUtil.setString(SharedConstants.PREFERENCES_FIRMWARE_HARDWARE_REVISION, firmware.hardwareRevision)
						PrefUtil.setString(SharedConstants.PREFERENCES_FIRMWARE_MANUFACTURER, firmware.manufacturer)
						PrefUtil.setString(SharedConstants.PREFERENCES_FIRMWARE_REVISION, firmware.firmwareRevision)
					}
				}
			}
		}
	} else {
		SCPBluetoothScannerService.stopSCPBluetoothScannerService(applicationContext)
	}
}
