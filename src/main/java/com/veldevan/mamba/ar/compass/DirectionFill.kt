/*
 * Precomputes a red ring as triangle strips in two sweep directions and draws an arc of it whose
 * length comes from an angle. Each strip alternates an inner vertex at radius × objectThickness
 * with an outer vertex at radius, in half-degree steps: 362 steps, 724 vertices. draw expects the
 * vertex and color arrays enabled and texturing off, as CompassRenderer sets them.
 */
package com.veldevan.mamba.ar.compass

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.opengles.GL10

class DirectionFill(radius: Float, objectThickness: Float) {
    private val vertexBuffer: FloatBuffer
    private val vertexBufferCCW: FloatBuffer
    private val colorBuffer: FloatBuffer

    init {
        val v = FloatArray(362 * 2 * 2)
        var n = 0
        run {
            // i from 361 down to 0 gives angles 90.5° down to -90°, a clockwise sweep from the top
            // to the bottom.
            var i = 361
            while (i >= 0) {
                val a = Math.toRadians((i / 2.0f - 90).toDouble())
                v[n++] = Math.cos(a).toFloat() * radius * objectThickness
                v[n++] = Math.sin(a).toFloat() * radius * objectThickness
                v[n++] = Math.cos(a).toFloat() * radius
                v[n++] = Math.sin(a).toFloat() * radius
                i--
            }
        }

        val vCCW = FloatArray(362 * 2 * 2)
        n = 0
        // i from -361 up to 0 gives -270.5° up to -90°, the same half-ring swept counterclockwise
        // from the top.
        var i = -361
        while (i <= 0) {
            val a = Math.toRadians((i / 2.0f - 90).toDouble())
            vCCW[n++] = Math.cos(a).toFloat() * radius * objectThickness
            vCCW[n++] = Math.sin(a).toFloat() * radius * objectThickness
            vCCW[n++] = Math.cos(a).toFloat() * radius
            vCCW[n++] = Math.sin(a).toFloat() * radius
            i++
        }

        // One opaque red RGBA entry per vertex; 724 covers either vertex buffer.
        val c = FloatArray(724 * 4)
        n = 0
        var j = 0
        while (j < 724) {
            c[n++] = 1.0f
            c[n++] = 0.0f
            c[n++] = 0.0f
            c[n++] = 1.0f
            j++
        }

        vertexBuffer = ByteBuffer.allocateDirect(v.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        vertexBuffer.put(v)
        vertexBuffer.position(0)

        vertexBufferCCW = ByteBuffer.allocateDirect(vCCW.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        vertexBufferCCW.put(vCCW)
        vertexBufferCCW.position(0)

        colorBuffer = ByteBuffer.allocateDirect(c.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        colorBuffer.put(c)
        colorBuffer.position(0)
    }

    fun draw(gl: GL10, degrees: Float) {
        // Negative angles draw nothing.
        if (degrees < 0) return

        gl.glEnable(GL10.GL_CULL_FACE)
        gl.glShadeModel(GL10.GL_SMOOTH)
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer)

        // Each half-degree step adds two vertices, so (degrees - 180) × 4 + 2 spans degrees - 180
        // degrees: 270 gives 362 vertices, a 90° clockwise arc; 180 gives 2, too few for a
        // triangle. Below 180 the arc is 180 - degrees long and counterclockwise, at most 722
        // vertices at 0, within the 724 stored.
        if (degrees >= 180) {
            // The winding flag follows the buffer, since the two sweeps order their triangles
            // oppositely; with culling on, the other setting would discard the arc.
            gl.glFrontFace(GL10.GL_CW)
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer)
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, Math.round((degrees - 180) * 2 * 2 + 2))
        } else {
            gl.glFrontFace(GL10.GL_CCW)
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBufferCCW)
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, Math.round((180 - degrees) * 2 * 2 + 2))
        }
    }
}
