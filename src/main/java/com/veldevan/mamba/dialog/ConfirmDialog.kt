/*
 * Yes/no dialog whose texts travel in the fragment arguments and whose answer goes back through
 * Listener. The companion show overloads pack title, message and button labels into arguments and
 * show the dialog, either from an activity or with a target fragment. onAttach picks the listener,
 * and onCreateView copies the strings into the views and wires both buttons.
 */
package com.veldevan.mamba.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.veldevan.mamba.R
import kotlinx.android.synthetic.main.dialog_confirm.view.*

class ConfirmDialog : DialogFragmentBase() {

    interface Listener {

        /**
         * Gets the dialog's tag, so one listener can tell several dialogs apart.
         */
        fun onConfirmYesClicked(dlgTag: String?)

        /**
         * Default does nothing, so implementers only need the yes case.
         */
        fun onConfirmNoClicked(dlgTag: String?) {}

    }

    companion object {

        private const val KEY_TITLE = "KEY_TITLE"
        private const val KEY_MSG = "KEY_MSG"
        private const val KEY_YES_BTN = "KEY_YES_BTN"
        private const val KEY_NO_BTN = "KEY_NO_BTN"

        /**
         * Null values are stored as null entries and read back as null, leaving the layout's text
         * in place.
         */
        fun show(activity: FragmentActivity, tag: String? = null, title: String? = null, msg: String? = null, yesBtn: String? = null, noBtn: String? = null) {
            ConfirmDialog().apply {
                arguments = bundleOf(
                    KEY_TITLE to title,
                    KEY_MSG to msg,
                    KEY_YES_BTN to yesBtn,
                    KEY_NO_BTN to noBtn
                )
            }.show(activity.supportFragmentManager, tag)
        }

        /**
         * Resource ids are resolved to strings at once; msg comes before title here, unlike the
         * String overloads, so positional arguments land differently.
         */
        fun show(activity: FragmentActivity, tag: String? = null, msg: Int? = null, title: Int? = null, yesBtn: Int? = null, noBtn: Int? = null) {
            ConfirmDialog().apply {
                arguments = bundleOf().apply {
                    msg?.let { putString(KEY_MSG, activity.getString(it)) }
                    title?.let { putString(KEY_TITLE, activity.getString(title)) }
                    yesBtn?.let { putString(KEY_YES_BTN, activity.getString(yesBtn)) }
                    noBtn?.let { putString(KEY_NO_BTN, activity.getString(noBtn)) }
                }
            }.show(activity.supportFragmentManager, tag)
        }

        fun show(fragment: Fragment, tag: String? = null, title: String? = null, msg: String? = null, yesBtn: String? = null, noBtn: String? = null) {
            ConfirmDialog().apply {
                arguments = bundleOf(
                    KEY_TITLE to title,
                    KEY_MSG to msg,
                    KEY_YES_BTN to yesBtn,
                    KEY_NO_BTN to noBtn
                )
                // Makes this fragment the listener source in onAttach; request code 0 is not read
                // by this class.
                setTargetFragment(fragment, 0)
            }.show(fragment.parentFragmentManager, tag)
        }

        fun show(fragment: Fragment, tag: String? = null, msg: Int? = null, title: Int? = null, yesBtn: Int? = null, noBtn: Int? = null) {
            ConfirmDialog().apply {
                arguments = bundleOf().apply {
                    msg?.let { putString(KEY_MSG, fragment.getString(it)) }
                    title?.let { putString(KEY_TITLE, fragment.getString(title)) }
                    yesBtn?.let { putString(KEY_YES_BTN, fragment.getString(yesBtn)) }
                    noBtn?.let { putString(KEY_NO_BTN, fragment.getString(noBtn)) }
                }
                setTargetFragment(fragment, 0)
            }.show(fragment.parentFragmentManager, tag)
        }

    }

    private var listener: Listener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.dialog_confirm, container, false)
        // Click handlers are wired only inside this block; every show overload sets arguments, so
        // it runs for dialogs made through them.
        arguments?.let { args ->
            root.apply {
                // Title and message views are shown only when a value exists; otherwise they keep
                // the visibility set by the layout.
                titleView.let {
                    args.getString(KEY_TITLE)?.let { title ->
                        it.text = title
                        it.visibility = View.VISIBLE
                    }
                }
                msgView.let {
                    args.getString(KEY_MSG)?.let { msg ->
                        it.text = msg
                        it.visibility = View.VISIBLE
                    }
                }
                yesBtn.let {
                    args.getString(KEY_YES_BTN)?.let { btn ->
                        it.text = btn
                    }
                }
                noBtn.let {
                    args.getString(KEY_NO_BTN)?.let { btn ->
                        it.text = btn
                    }
                }
                yesBtn.setOnClickListener {
                    // The dialog is dismissed first, then the listener gets the tag; with no
                    // listener the click only closes it.
                    dismiss()
                    listener?.onConfirmYesClicked(this@ConfirmDialog.tag)
                }
                noBtn.setOnClickListener {
                    dismiss()
                    listener?.onConfirmNoClicked(this@ConfirmDialog.tag)
                }
            }
        }
        return root
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The target fragment wins over the host activity; if neither implements Listener,
        // listener stays null and answers are dropped.
        listener = targetFragment as? Listener ?: activity as? Listener
    }

}
