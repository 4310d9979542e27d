/*
 * Draws a tilted compass dial with OpenGL ES 1.x and turns it each frame by the device heading
 * read from the SensorProvider. onSurfaceCreated sets blending and culling and uploads both
 * textures on the GL thread before any frame. onSurfaceChanged sets the projection. onDrawFrame
 * draws the dial and, when directionArrowEnabled is true and objectAngle is set, an arrow and a
 * red arc.
 */
package com.veldevan.mamba.ar.compass

import android.content.Context
import android.graphics.BitmapFactory
import android.opengl.GLSurfaceView
import android.opengl.GLU
import com.veldevan.mamba.R
import com.veldevan.mamba.ar.representation.SensorProvider
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class CompassRenderer(context: Context, private val orientationProvider: SensorProvider) : GLSurfaceView.Renderer {
    private val compassTopMargin: Int =
        context.resources.getDimensionPixelSize(R.dimen.compass_top_margin)

    private val compassBg: CompassTextureObject =
        CompassTextureObject(3.25f, 3.25f, BitmapFactory.decodeResource(context.resources, R.drawable.compass_face))

    private val compassArrow: CompassTextureObject =
        CompassTextureObject(3.45f, 3.45f, BitmapFactory.decodeResource(context.resources, R.drawable.compass_arrow))

    private val directionFill: DirectionFill =
        DirectionFill(1.15f, 0.6f)

    var directionArrowEnabled: Boolean = false
    /**
     * Degrees, applied on top of the dial rotation; null hides the arrow and arc even when
     * enabled.
     */
    var objectAngle: Float? = null

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        gl.glDisable(GL10.GL_DITHER)
        gl.glClearColor(0f, 0f, 0f, 0f)
        gl.glClearDepthf(1.0f)
        gl.glEnable(GL10.GL_CULL_FACE)
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA)
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST)
        gl.glShadeModel(GL10.GL_SMOOTH)

        compassBg.loadTexture(gl)
        compassArrow.loadTexture(gl)

        gl.glEnable(GL10.GL_TEXTURE_2D)
    }

    override fun onSurfaceChanged(gl: GL10, w: Int, h: Int) {
        // Guards the aspect-ratio division against a zero-height surface.
        val height = if (h == 0) 1 else h
        val ratio = w.toFloat() / height
        // A negative y origin moves the viewport down, so the picture lands compassTopMargin
        // pixels lower with the full height kept for the ratio.
        gl.glViewport(0, -compassTopMargin, w, height)
        gl.glMatrixMode(GL10.GL_PROJECTION)
        gl.glLoadIdentity()
        GLU.gluPerspective(gl, 45.0f, ratio, 0.1f, 100.0f)
        gl.glMatrixMode(GL10.GL_MODELVIEW)
        gl.glLoadIdentity()
    }

    override fun onDrawFrame(gl: GL10) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT or GL10.GL_DEPTH_BUFFER_BIT)
        gl.glMatrixMode(GL10.GL_MODELVIEW)
        gl.glLoadIdentity()

        gl.glTranslatef(0f, 0.5f, -3f)

        val mOrientation = FloatArray(3)
        orientationProvider.getEulerAngles(mOrientation)

        // Index 0 is taken as heading in radians; negating it here and rotating by -yaw below
        // turns the dial by +heading, e.g. π/2 gives 90° about Z.
        val yaw = Math.toDegrees(-mOrientation[0].toDouble()).toFloat()

        gl.glRotatef(-60f, 1f, 0f, 0f)
        gl.glRotatef(-yaw, 0f, 0f, 1f)

        compassBg.draw(gl)

        if (directionArrowEnabled) {
            val objAngle = objectAngle
            if (objAngle != null) {
                gl.glRotatef(-objAngle, 0f, 0f, 1f)
                compassArrow.draw(gl)

                gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
                gl.glEnableClientState(GL10.GL_COLOR_ARRAY)

                gl.glDisable(GL10.GL_TEXTURE_2D)

                // The net Z rotation is now zero (-yaw - objAngle + yaw + objAngle), so the arc is
                // fixed to the tilted screen, not the dial.
                gl.glRotatef(yaw + objAngle, 0f, 0f, 1f)
                // Example: yaw -90 and objAngle 30 give 120, a counterclockwise arc; a negative
                // sum stays negative under %, e.g. -20, and DirectionFill then draws nothing.
                directionFill.draw(gl, (180 + yaw + objAngle) % 360)
            }
        }

        // Reset every frame, even when the arc was skipped, so the next frame's textured draws
        // start with texturing on and the color array off.
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY)
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY)
        gl.glEnable(GL10.GL_TEXTURE_2D)
    }
}
