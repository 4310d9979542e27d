/*
 * Builds a flat textured quad centred on the origin for one bitmap and draws it as a two-triangle
 * strip with OpenGL ES 1.x. The constructor fits the quad to the bitmap's proportions and fills
 * direct buffers. loadTexture must run with a current GL context before draw, since textureIDs[0]
 * stays 0 until then. The bitmap is kept so loadTexture can upload it again for a new context.
 */
package com.veldevan.mamba.ar.compass

import android.graphics.Bitmap
import android.opengl.GLUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.opengles.GL10

class CompassTextureObject(private var faceWidth: Float, private var faceHeight: Float, private val bitmap: Bitmap) {
    private val vertexBuffer: FloatBuffer = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    private val textureBuffer: FloatBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()

    private val textureIDs = IntArray(1)

    init {
        val bitmapWidth = bitmap.width
        val bitmapHeight = bitmap.height

        // Shrinks the shorter side to keep the bitmap's proportions, e.g. a 200×100 bitmap in a
        // 3.25 box gives 3.25 × 1.625; a square bitmap keeps both sides.
        if (bitmapWidth > bitmapHeight) {
            faceHeight = faceHeight * bitmapHeight / bitmapWidth
        } else {
            faceWidth = faceWidth * bitmapWidth / bitmapHeight
        }

        val left = -faceWidth / 2
        val right = faceWidth / 2

        val bottom = -faceHeight / 2
        val top = faceHeight / 2

        val z = 0.0f

        // Bottom-left, bottom-right, top-left, top-right makes both strip triangles
        // counterclockwise, matching GL_CCW in draw so culling keeps them.
        vertexBuffer.put(floatArrayOf(
            left, bottom, z,
            right, bottom, z,
            left, top, z,
            right, top, z
        ))
        vertexBuffer.position(0)

        // V is 1 at the bottom and 0 at the top because the bitmap's first row is uploaded as t =
        // 0, which keeps the image upright.
        textureBuffer.put(floatArrayOf(
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f
        ))
        textureBuffer.position(0)
    }

    fun draw(gl: GL10) {
        gl.glFrontFace(GL10.GL_CCW)

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY)

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer)
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer)

        gl.glPushMatrix()

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIDs[0])
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4)

        gl.glPopMatrix()

        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY)
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY)
    }

    fun loadTexture(gl: GL10) {
        gl.glGenTextures(1, textureIDs, 0)
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIDs[0])
        // Only level 0 is uploaded, so the minifying filter must not use mipmaps or the texture
        // would be incomplete.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST.toFloat())
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR.toFloat())
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE.toFloat())
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE.toFloat())
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0)
    }
}
