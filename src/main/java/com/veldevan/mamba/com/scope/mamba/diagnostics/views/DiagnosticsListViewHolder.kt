/*
 * Fills one row of a diagnostics RecyclerView list from a DiagnosticsItem, choosing its title,
 * icon, info and action texts, fix-it button, progress spinner and status checkbox from the item's
 * type, validation result and loading flag. Child views are looked up once when the holder is
 * built and are then rewritten on every bind, because the holder is reused for different rows.
 * bind runs one type branch and then a shared step that sets the checkbox and hides the fix-it
 * button on success, unless the branch has already returned. Each description line passes through
 * setDescriptionTexts, which sends it to formatDescriptionTexts to add a bold label.
 */
package com.veldevan.mamba.com.scope.mamba.diagnostics.views

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.veldevan.ibeacons.model.ScpBeacon
import com.veldevan.mamba.MyApp
import com.veldevan.mamba.R

/**
 * Each view is found once here and kept for the holder's life. Every bind must set whatever a
 * previous row may have changed, because a recycled row keeps its old state.
 */
class DiagnosticsListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val titleTextView: TextView = itemView.findViewById(com.macif.drivers.R.id.title_textView)
    private val infoTextView: TextView = itemView.findViewById(R.id.info_textView)
    private val actionTextView: TextView = itemView.findViewById(R.id.action_textView)
    private val validationCheckbox: ImageView = itemView.findViewById(R.id.validation_checkbox)

    private val fixItButton: TextView = itemView.findViewById(R.id.fixIt_button)
    private val activityIndicator: ProgressBar = itemView.findViewById(R.id.activityIndicator)

    private val iconImageView: ImageView = itemView.findViewById(R.id.icon_imageView)

    /**
     * The lint suppression covers the literal title set in the BeaconPaired branch.
     */
    @SuppressLint("SetTextI18n")
    fun bind(item: DiagnosticsItem, listener: DiagnosticsItemListener) {
        // A new click listener is set on each bind, so a recycled row never reports the item it
        // showed earlier.
        fixItButton.setOnClickListener { listener.onFixItClick(item) }

        // Resets the state that only some branches change. The spinner starts hidden, and the tint
        // is cleared because only the Bluetooth branch sets one; without this, a reused row would
        // keep the tint.
        activityIndicator.visibility = View.GONE
        iconImageView.clearColorFilter()

        when (item.type) {
            DiagnosticItemType.LocationSensor -> {
                titleTextView.text = MyApp.context.getString(R.string.diagnostics_location_sensor_title)
                iconImageView.setImageResource(R.drawable.ic_diagnostics_location)

                // The action line is shown only when the check fails. On success,
                // setDescriptionTexts hides it.
                if (item.validationPassed)
                    setDescriptionTexts(
                        MyApp.context.getString(R.string.diagnostics_location_sensor_info),
                        null
                    )
                else
                    setDescriptionTexts(
                        MyApp.context.getString(R.string.diagnostics_location_sensor_info),
                        MyApp.context.getString(R.string.diagnostics_location_sensor_action)
                    )
                fixItButton.visibility = View.VISIBLE
            }

            DiagnosticItemType.BluetoothSensor -> {
                titleTextView.text = MyApp.context.getString(R.string.diagnostics_bluetooth_sensor_title)
                iconImageView.setImageResource(R.drawable.ic_beacon_unpaired)
                // Passing null as the theme resolves the colour without theme attributes.
                val color = ResourcesCompat.getColor(MyApp.context.resources, R.color.colorPrimaryDark, null)
                iconImageView.setColorFilter(color)

                setDescriptionTexts(MyApp.context.getString(R.string.diagnostics_bluetooth_sensor_info), null)
                fixItButton.visibility = View.VISIBLE
            }

            DiagnosticItemType.BeaconPaired -> {
                titleTextView.text = "Connexion du bouton d'assistance"
                iconImageView.setImageResource(R.drawable.ic_diagnostics_beacons)

                setDescriptionTexts(MyApp.context.getString(R.string.diagnostics_mycar_info), null)
                fixItButton.visibility = View.VISIBLE
            }

            DiagnosticItemType.LocationPermission -> {
                titleTextView.text = MyApp.context.getString(R.string.diagnostics_location_permissions_title)
                iconImageView.setImageResource(R.drawable.ic_diagnostics_location)

                // On failure, the non-null state of diagnosticObject decides between two action
                // texts. The fix-it button is made visible only on this failure path. On success,
                // the shared step below hides it.
                if (item.validationPassed)
                    setDescriptionTexts(
                        MyApp.context.getString(R.string.diagnostics_location_permissions_info),
                        null
                    )
                else {
                    if (item.diagnosticObject != null)
                        setDescriptionTexts(
                            MyApp.context.getString(R.string.diagnostics_location_permissions_info),
                            MyApp.context.getString(R.string.diagnostics_location_permissions_action)
                        )
                    else
                        setDescriptionTexts(
                            MyApp.context.getString(R.string.diagnostics_location_permissions_info),
                            MyApp.context.getString(R.string.diagnostics_location_permissions_action_2)
                        )
                    fixItButton.visibility = View.VISIBLE
                }
            }

            DiagnosticItemType.BeaconBattery -> {
                titleTextView.text = MyApp.context.getString(R.string.diagnostics_beacon_battery_title)
                iconImageView.setImageResource(R.drawable.ic_diagnostics_battery)
                fixItButton.visibility = View.GONE

                // diagnosticObject must be an ScpBeacon or null here. Any other type fails the
                // cast. A missing beacon, a missing voltage, or a voltage that converts to 0 all
                // lead to the "unknown" path.
                val batteryValue: Int? = (item.diagnosticObject as ScpBeacon?)?.batteryVoltage?.toInt()

                // A known, non-zero reading shows the ok text or the low text with an action line.
                // The checkbox is then set by the shared step.
                if (batteryValue != null && batteryValue != 0) {
                    activityIndicator.visibility = View.GONE

                    if (item.validationPassed)
                        setDescriptionTexts(MyApp.context.getString(R.string.diagnostics_beacon_battery_ok_info), null)
                    else
                        setDescriptionTexts(
                            MyApp.context.getString(R.string.diagnostics_beacon_battery_low_info),
                            MyApp.context.getString(R.string.diagnostics_beacon_battery_action)
                        )
                } else {
                    // With no usable reading, the neutral checkbox is shown instead of checked or
                    // failed, and the fix-it button is offered.
                    setDescriptionTexts(MyApp.context.getString(R.string.diagnostics_beacon_battery_unknown_info), null)
                    validationCheckbox.background =
                        ContextCompat.getDrawable(MyApp.context, R.drawable.diagnostics_checkbox_neutral)
                    fixItButton.visibility = View.VISIBLE
                    activityIndicator.visibility = View.GONE

                    // While loading, the spinner replaces the fix-it button, and the pairing text
                    // replaces the unknown-battery text set just above.
                    if (item.isLoading) {
                        fixItButton.visibility = View.GONE
                        activityIndicator.visibility = View.VISIBLE
                        setDescriptionTexts(MyApp.context.getString(R.string.diagnostics_beacon_pairing_unknown_info), null)
                    }
                    // Checkbox already set: skip the common checkbox update below
                    return
                }
            }

            DiagnosticItemType.BatteryOptimisation -> {
                titleTextView.text = MyApp.context.getString(R.string.diagnostics_battery_optimisation_title)
                iconImageView.setImageResource(R.drawable.ic_diagnostics_battery_optimisation)
                fixItButton.visibility = View.GONE

                // A failed check returns early so that it keeps a neutral checkbox rather than the
                // failed one. A passed check continues to the shared step, which sets the checked
                // box.
                if (item.validationPassed)
                    setDescriptionTexts(MyApp.context.getString(R.string.diagnostics_battery_optimisation_info), null)
                else {
                    setDescriptionTexts(
                        MyApp.context.getString(R.string.diagnostics_battery_optimisation_info),
                        MyApp.context.getString(R.string.diagnostics_battery_optimisation_action)
                    )
                    validationCheckbox.background =
                        ContextCompat.getDrawable(MyApp.context, R.drawable.diagnostics_checkbox_neutral)
                    return
                }
            }

            // This branch always returns. It sets its own checkbox, using neutral instead of
            // failed when the check is not passed, and it never shows the fix-it button.
            DiagnosticItemType.PinApp -> {
                titleTextView.text = MyApp.context.getString(R.string.diagnostics_lock_app_title)
                iconImageView.setImageResource(R.drawable.ic_diagnostics_lock)
                fixItButton.visibility = View.GONE

                setDescriptionTexts(MyApp.context.getString(R.string.diagnostics_lock_app_info), null)

                if (item.validationPassed) {
                    validationCheckbox.background =
                        ContextCompat.getDrawable(MyApp.context, R.drawable.diagnostics_checkbox_checked)
                    fixItButton.visibility = View.GONE
                } else
                    validationCheckbox.background =
                        ContextCompat.getDrawable(MyApp.context, R.drawable.diagnostics_checkbox_neutral)
                return
            }

            DiagnosticItemType.InternetConnection -> {
                titleTextView.text = MyApp.context.getString(R.string.diagnostics_internet_connection_title)
                iconImageView.setImageResource(R.drawable.ic_diagnostics_network)
                fixItButton.visibility = View.GONE

                // The fix-it button is shown only when there is no connection. The shared step
                // below still sets the checked or failed box.
                if (item.validationPassed)
                    setDescriptionTexts(MyApp.context.getString(R.string.diagnostics_internet_connection_available_info), null)
                else {
                    fixItButton.visibility = View.VISIBLE
                    setDescriptionTexts(MyApp.context.getString(R.string.diagnostics_internet_connection_not_available_info), null)
                }
            }

            DiagnosticItemType.UnsentTrips -> {
                titleTextView.text = MyApp.context.getString(R.string.diagnostics_unsent_trips_title)
                iconImageView.setImageResource(R.drawable.ic_diagnostics_trips)

                // diagnosticObject must be an Int or null here. It fills the count in the not-ok
                // text.
                val unsentTripsCount = item.diagnosticObject as Int?

                if (item.validationPassed)
                    setDescriptionTexts(MyApp.context.getString(R.string.diagnostics_unsent_trips_ok_info), null)
                else
                    setDescriptionTexts(MyApp.context.getString(R.string.diagnostics_unsent_trips_not_ok_info, unsentTripsCount), null)

                // Sending is shown only when the trips are still unsent. The sending text then
                // replaces the count text set just above, and the spinner replaces the fix-it
                // button.
                if (item.isLoading && !item.validationPassed) {
                    fixItButton.visibility = View.GONE
                    activityIndicator.visibility = View.VISIBLE
                    setDescriptionTexts(MyApp.context.getString(R.string.diagnostics_unsent_trips_sending_info), null)
                } else {
                    // The fix-it button is made visible here even on success. The shared step
                    // below hides it again when validationPassed is true.
                    fixItButton.visibility = View.VISIBLE
                    activityIndicator.visibility = View.GONE
                }
            }

            else -> {
                // An unrecognised type clears the title, info text, icon and button.
                titleTextView.text = ""
                infoTextView.text = ""
                iconImageView.setImageDrawable(null)
                fixItButton.visibility = View.GONE
            }
        }

        // This shared step runs for every branch that did not return early. Success always ends
        // with a checked box and a hidden fix-it button, whatever the branch set before, and
        // failure ends with the failed box.
        if (item.validationPassed) {
            validationCheckbox.background =
                ContextCompat.getDrawable(MyApp.context, R.drawable.diagnostics_checkbox_checked)
            fixItButton.visibility = View.GONE
        } else
            validationCheckbox.background =
                ContextCompat.getDrawable(MyApp.context, R.drawable.diagnostics_checkbox_failed)
    }

    /**
     * With a null actionText, the action line is hidden, not emptied, so no label is left showing
     * on its own. A non-null actionText gets a bold label just like the info text.
     */
    private fun setDescriptionTexts(infoText: String, actionText: String?) {
        infoTextView.text = formatInfoTextView(infoText)

        if (actionText == null)
            actionTextView.visibility = View.GONE
        else {
            actionTextView.visibility = View.VISIBLE
            actionTextView.text = formatActionTextView(actionText)
        }
    }

    private fun formatInfoTextView(text: String): SpannableStringBuilder {
        return formatDescriptionTexts(MyApp.context.getString(R.string.diagnostics_info_title), text)
    }

    private fun formatActionTextView(text: String): SpannableStringBuilder {
        return formatDescriptionTexts(MyApp.context.getString(R.string.diagnostics_action_title), text)
    }

    /**
     * Joins the label and the text with one space, then bolds only the label. For example, a
     * 5-character label and the text "abc" give a 9-character string with bold over positions 0 to
     * 5, which leaves the space and "abc" in normal weight. SPAN_EXCLUSIVE_EXCLUSIVE keeps text
     * inserted at either end of the label from becoming bold.
     */
    private fun formatDescriptionTexts(prefix: String, text: String): SpannableStringBuilder {
        val sb = StringBuilder().append(prefix).append(" ").append(text).toString()
        val spannable = SpannableStringBuilder(sb)
        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, prefix.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        return spannable
    }
}
