/*
 * Small UI helpers: two one-button alert dialogs that differ only in whether the message is a
 * string resource or literal text, and a dp-to-pixel conversion based on the application's display
 * density.
 */
package com.veldevan.mamba.utils

import android.app.AlertDialog
import android.content.Context
import android.content.res.Resources
import android.util.TypedValue

import com.veldevan.mamba.MyApp

object Utils {

    fun showAlertDialog(context: Context, title: Int, message: Int) {
        val builder = AlertDialog.Builder(context)
        val alertDialog: AlertDialog = builder.setMessage(message).setTitle(title).setNeutralButton("OK") { _, _ -> }.create()
        alertDialog.show()
    }

    fun showAlertDialog(context: Context, title: Int, message: String) {
        val builder = AlertDialog.Builder(context)
        val alertDialog: AlertDialog = builder.setMessage(message).setTitle(title).setNeutralButton("OK") { _, _ -> }.create()
        alertDialog.show()
    }

    /**
     * applyDimension multiplies by the display density and toInt truncates, so 3 dp at density 1.5
     * gives 4.5 and returns 4.
     */
    fun dpToPx(dp: Int): Int {
        val r: Resources = MyApp.context.resources
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics).toInt()
    }

}
