/*
 * Produces color-tinted copies of images, looking up both the image and a color resource through
 * the context from MyApp. Drawables get a multiply filter on a mutated instance, while bitmaps are
 * decoded, made mutable and redrawn onto themselves through a lighting filter.
 */
package com.veldevan.mamba.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LightingColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import com.veldevan.mamba.MyApp

class ColorHelper {
    companion object{

        fun tintedDrawable(drawableId: Int, colorId: Int) : Drawable? {
            val context = MyApp.getContext()
            val tintDrawble = ContextCompat.getDrawable(context, drawableId)
            // mutate() keeps the filter off other drawables sharing this resource's state; a
            // missing drawable yields null.
            return tintDrawble?.mutate()?.apply {
                colorFilter = PorterDuffColorFilter(
                    ContextCompat.getColor(context, colorId),
                    PorterDuff.Mode.MULTIPLY
                )
            }
        }

        fun tintedDrawable(drawable: Drawable?, colorId: Int) : Drawable? {
            val context = MyApp.getContext()
            // Filters and returns the passed instance itself, or null for null.
            return drawable?.mutate()?.apply {
                colorFilter = PorterDuffColorFilter(
                    ContextCompat.getColor(context, colorId),
                    PorterDuff.Mode.MULTIPLY
                )
            }
        }

        fun tintedBitmap(drawableId: Int, colorId: Int): Bitmap {
            val context = MyApp.getContext()
            val tintedBmp = BitmapFactory.decodeResource(context.resources, drawableId)
                .copy(Bitmap.Config.ARGB_8888, true)
            val paint = Paint(ContextCompat.getColor(context, colorId))

            // Each RGB channel is scaled by the color's channel over 255, so red 200 with color
            // red 128 gives about 100; alpha is unchanged.
            paint.colorFilter = LightingColorFilter(
                ContextCompat.getColor(context, colorId), //mul
                1 //add
            )
            // Drawing the bitmap onto its own canvas replaces its pixels with the filtered ones.
            Canvas(tintedBmp).drawBitmap(tintedBmp, 0f, 0f, paint)
            return tintedBmp
        }

    }
}
