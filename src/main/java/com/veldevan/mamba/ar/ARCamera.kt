/*
 * Shows a live preview from an android.hardware.Camera in a SurfaceView. setCamera takes the
 * camera, frees any previous one and starts the preview. The surface callbacks registered in init
 * then set the display orientation, pick a preview size and restart the preview as the surface is
 * created and resized. When the surface is destroyed, the camera is released and the field is
 * cleared, so later callbacks skip all camera work until setCamera is called again.
 */
package com.veldevan.mamba.ar

import android.app.Activity
import android.hardware.Camera
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView

import java.io.IOException

import timber.log.Timber

class ARCamera(private val activity: Activity) : SurfaceView(activity), SurfaceHolder.Callback {

    private var camera: Camera? = null

    init {
        holder.addCallback(this)
    }

    /**
     * Combines the info of camera id 0 with the display rotation. For example, a back camera
     * mounted at 90 on a display at ROTATION_90 gives (90 - 90 + 360) % 360 = 0. A front camera at
     * 270 with no rotation gives 270, and the mirror step then gives (360 - 270) % 360 = 90.
     */
    private fun getCameraOrientation(): Int {
        val info = Camera.CameraInfo()
        var rotation = 0
        Camera.getCameraInfo(0, info)

        val wm = activity.windowManager
        val ro = wm.defaultDisplay.rotation
        when (ro) {
            Surface.ROTATION_90 -> rotation = 90
            Surface.ROTATION_180 -> rotation = 180
            Surface.ROTATION_270 -> rotation = 270
        }

        var result: Int
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + rotation) % 360
            result = (360 - result) % 360  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - rotation + 360) % 360
        }

        return result
    }

    fun setCamera(camera: Camera?) {
        // Passing the same camera again returns early, so that camera is not stopped and released.
        if (this.camera == camera) {
            return
        }

        stopPreviewAndFreeCamera()

        this.camera = camera

        camera?.also {
            requestLayout()

            // getParameters returns a copy, so changes take effect only when the copy is assigned
            // back.
            val parameters = it.parameters

            // Use auto-focus when the camera supports it
            if (parameters.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
                it.parameters = parameters
            }

            try {
                it.setPreviewDisplay(holder)
            } catch (e: IOException) {
                Timber.e(e, "IOException caused by setCamera()")
            }

            it.startPreview()
        }
    }

    private fun stopPreviewAndFreeCamera() {
        camera?.let {
            it.stopPreview()

            camera?.release()

            camera = null
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera?.let {
            val orientation = getCameraOrientation()
            it.setDisplayOrientation(orientation)

            val parameters = it.parameters
            parameters?.setRotation(orientation)
            it.parameters = parameters

            try {
                it.setPreviewDisplay(holder)
                it.startPreview()
            } catch (e: IOException) {
                Timber.e(e, "IOException caused by setPreviewDisplay()")
            }
        }

    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.let {
            it.setPreviewCallback(null)
            camera?.stopPreview()
            camera?.release()
            camera = null
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        if (holder.surface == null) {
            return
        }

        // The preview is stopped before its size is changed and is restarted below.
        camera?.stopPreview()

        val size = camera?.parameters?.supportedPreviewSizes?.let {
            // Takes the first size the camera lists, without comparing it to width or height.
            it[0]
        }

        size?.let {
            val parameters = camera?.parameters
            parameters?.setPreviewSize(it.width, it.height)
            camera?.parameters = parameters
        }

        try {
            camera?.setPreviewDisplay(holder)
            camera?.startPreview()
        } catch (e: IOException) {
            Timber.d(e, "Error starting camera preview: ")
        }
    }
}
