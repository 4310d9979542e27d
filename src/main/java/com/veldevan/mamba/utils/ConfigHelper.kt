/*
 * Keeps the app configuration as one JSON object in memory. It loads it from a downloaded file
 * under the app's files directory, or from a bundled raw resource when that file is missing or
 * cannot be parsed. fetchConfigFile requests the remote config, saves it only when it differs from
 * the stored copy, reloads jObject and then notifies the listener. Reads and writes run in
 * GlobalScope coroutines that share the volatile jObject, and the getters start a background
 * reload when it is still null.
 */
package com.veldevan.mamba.utils

import android.util.Log
import com.veldevan.mamba.MyApp
import com.veldevan.mamba.R
import com.veldevan.mamba.ScreenType
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONObject
import timber.log.Timber
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

object ConfigHelper {

    private val TAG = "ConfigHelper"

    /**
     * Resolved against filesDir, so the file sits in a subdirectory that createParentDirectories
     * makes before the first save.
     */
    private val CONFIG_FILE_PATH = "/SCOPE_TECHNOLOGY_CONFIG" + File.separator + "configuration.json"

    interface ConfigHelperListener {
        fun onConfigFileFetchFailed()
        fun onConfigFileFetched()
    }

    /**
     * Starts a load on first access to the object without blocking the caller, so jObject is
     * filled shortly afterwards.
     */
    init {
        GlobalScope.launch(Dispatchers.Main) {
            readConfigurationFile().await()
        }
    }

    // Loads the downloaded config if present, otherwise the bundled default
    fun readConfigurationFile() = GlobalScope.async {

        Log.i(TAG, "reading config...")
        val file = File(MyApp.context.filesDir, CONFIG_FILE_PATH)

        // A saved file that fails to parse falls back to the bundled default instead of keeping
        // the previous jObject.
        if(file.exists()) {
            try {
                jObject = readJsonFile(file)
                Log.i(TAG, "finished reading config...")
            } catch (e: Exception) {
                Timber.e("Error parsing configuration file: " + e.toString())
                readDefaultConfigurationFile()
                Log.i(TAG, "Saved config file could not be parsed. Reading default config")
            }
        } else {
            readDefaultConfigurationFile()
            Log.i(TAG, "Remote config file read failed. Reading default config")
        }

    }

    fun readJsonFile(file:File): JSONObject {

        // use closes the reader even when reading throws, and JSONObject throws if the text is not
        // a JSON object.
        val text = file.bufferedReader(Charsets.UTF_8).use { it.readText() }

        return JSONObject(text)
    }

    /**
     * Returns a Deferred that callers await before reading the file back. createNewFile does
     * nothing for an existing file, and the write then overwrites its content.
     */
    fun saveJsonFileAsync(file: File, jsonString:String) = GlobalScope.async {
        createParentDirectories(file)
        file.createNewFile()

        if(file.exists()) {
            file.bufferedWriter(Charsets.UTF_8).use { it.write(jsonString) }
        }
    }

    /**
     * Copies the raw resource into memory one byte at a time. After a read error it still parses
     * whatever bytes arrived, and a parse failure leaves jObject unchanged.
     */
    fun readDefaultConfigurationFile() {
        val inputStream = MyApp.context.resources.openRawResource(R.raw.configuration)
        val outputStream = ByteArrayOutputStream()

        try {
            var i = inputStream.read()

            while (i != -1) {
                outputStream.write(i)
                i = inputStream.read()
            }

            inputStream.close()

        } catch (e: IOException){
            Timber.e("Error parsing configuration file: " + e.toString())
        }

        try {
            jObject = JSONObject(outputStream.toString())
        } catch (e: Exception){
            Timber.e("Error parsing configuration file: " + e.toString())
        }
    }

    /**
     * Does nothing for a null file or for a file that has no parent.
     */
    fun createParentDirectories(inFile:File?) {
        inFile?.let { it ->
            it.parentFile?.let {
                if (!it.exists()) {
                    it.mkdirs()
                }
            }

        }
    }

    fun fetchConfigFile(listener:ConfigHelperListener?) {
        PortalApiClient.getInstance().getConfig(MyApp.context.getString(R.string.config_url), 162, object : ServiceCallback<ServiceResponse<String>> {
            override fun onResult(response: ServiceResponse<String>) {
                GlobalScope.launch(Dispatchers.Main) {

                    // Reloads the local saved or default config, so jObject is set before the
                    // failure is reported.
                    if (!response.isSuccessful) {
                        readConfigurationFile().await()
                        listener?.onConfigFileFetchFailed()
                        return@launch
                    }

                    // A null result becomes the text "null" through the string template,
                    // JSONObject rejects it, and the flow takes the failure branch.
                    val jsonObject = try {
                        JSONObject("${response.result}")
                    } catch (e: Exception) {
                        null
                    }
                    if (jsonObject == null) {
                        readConfigurationFile().await()
                        listener?.onConfigFileFetchFailed()
                        return@launch
                    }

                    val file = File(MyApp.context.filesDir, CONFIG_FILE_PATH)
                    var needToSaveFile = false
                    if (file.exists()) {
                        val jsonObjectFromFile = try { readJsonFile(file) } catch (e: Exception) { null }
                        // Compares the serialized forms. An unreadable saved file gives null here,
                        // so the mismatch forces a save of the raw response text.
                        if(jsonObject.toString() != jsonObjectFromFile?.toString()) {
                            // Save to file
                            needToSaveFile = true
                        }
                    } else {
                        needToSaveFile = true
                    }

                    if (needToSaveFile) {
                        saveJsonFileAsync(file, "${response.result}").await()
                    }

                    // Runs only after the save has been awaited, so the reload reads the new
                    // content.
                    readConfigurationFile().await()
                    listener?.onConfigFileFetched()
                }
            }
        })
    }


    /**
     * Returns false when the key is absent or its value is not a boolean.
     */
    fun supportPushNotifications() : Boolean {
        if(jObject == null) {
            GlobalScope.launch(Dispatchers.Main) {
                readConfigurationFile().await()
            }
        }

        try {
            if(jObject!!.has("pushNotifications")) {
                return jObject!!.getBoolean("pushNotifications")
            }
        } catch (e:Exception){
            Timber.e("Error parsing vehicle selection mode: " + e.toString())
        }

        return false
    }

    /**
     * Volatile, so assignments made in background coroutines are visible to getters running on
     * other threads.
     */
    @Volatile
    private var jObject: JSONObject? = null

    private const val NAVIGATION_TYPE_TABBAR = "tabBar"
    private const val NAVIGATION_TYPE_SIDEMENU = "sideMenu"

    private const val CONFIG_TYPE_DEFAULT = "default"
    private const val CONFIG_TYPE_MHUB = "MHub"
    private const val CONFIG_TYPE_SOFT = "Soft"

    /**
     * Maps the selected vehicle's unit type to a tabBar key. "Soft" and "Virtual" give "Soft", no
     * vehicle gives "default", and any other value gives "MHub".
     */
    private val configType: String
        get() {
            val defaultConfig = PortalApiClient.getInstance().selectedVehicle?.unitType
            return when (defaultConfig) {
                "Soft" -> CONFIG_TYPE_SOFT
                "Virtual" -> CONFIG_TYPE_SOFT
                null -> CONFIG_TYPE_DEFAULT
                else -> CONFIG_TYPE_MHUB
            }
        }

    /**
     * Reads navigation.tabBar.<configType>.items and keeps keys in order. Keys that
     * ScreenType.fromKey does not recognise are dropped, and a missing level returns the items
     * collected so far.
     */
    val tabBarItems: List<ScreenType>
        get() {

            if(jObject == null) {

                GlobalScope.launch(Dispatchers.Main) {
                    readConfigurationFile().await()
                }

            }

            val navigation: MutableList<ScreenType> = mutableListOf()

            try {
                val tabBar =
                        jObject!!.getJSONObject("navigation").getJSONObject(NAVIGATION_TYPE_TABBAR)

                // For example, with no selected vehicle this reads tabBar.default.items.
                val items = tabBar.getJSONObject(configType).getJSONArray("items")
                val itemsLength = items.length()
                for (i in 0 until itemsLength) {

                    ScreenType.fromKey(items.getString(i))?.let { navigation.add(it) }
                }

            } catch (e: java.lang.Exception) {
                Timber.e("Error parsing navigation object: " + e.localizedMessage)
            }
            return navigation
        }
}
