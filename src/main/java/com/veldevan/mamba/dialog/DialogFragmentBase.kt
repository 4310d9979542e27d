/*
 * Base dialog fragment that builds its dialog with the app's Dialog style and creates it before
 * returning it.
 */
package com.veldevan.mamba.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.veldevan.mamba.R

open class DialogFragmentBase : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireContext(), R.style.Dialog).apply {
            create()
        }
    }

}
