/*
 * Shows the emergency-services screen as two question rows whose answers sit in ExpandableLayouts,
 * toggled by tapping the row while an arrow rotates to match. Listeners are wired in onViewCreated
 * rather than onCreateView because they look up views through requireView(), which needs the view
 * to already exist. The root view takes focus and intercepts the back key so it can pop the top
 * back-stack entry itself.
 */
package com.veldevan.mamba.assistance

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import com.veldevan.mamba.AbsFragment
import com.veldevan.mamba.R
import com.veldevan.mamba.utils.rotateView
import net.cachapa.expandablelayout.ExpandableLayout

class EmergencyServicesFragment : AbsFragment() {

    companion object {
        const val TAG = "EmergencyServicesFragment"
    }

    override val analyticsEvent: String get() {
        return "SCREEN_EMERGENCY_SERVICES"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_emergency_services, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClickListeners()
    }

    private fun setClickListeners() {
        requireView().findViewById<ConstraintLayout>(R.id.first_question_container).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // Reads the expansion state from the layout at the moment of the tap, so the arrow
                // and the answer always follow the layout's own state rather than a separately
                // stored flag.
                onExpandableViewClicked(requireView().findViewById(R.id.first_question_arrow), (requireView().findViewById(R.id.first_answer_container)), (requireView().findViewById<net.cachapa.expandablelayout.ExpandableLayout>(R.id.first_answer_container)).isExpanded)
            }
        })
        requireView().findViewById<ConstraintLayout>(R.id.second_question_container).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                onExpandableViewClicked(requireView().findViewById(R.id.second_question_arrow), (requireView().findViewById(R.id.second_answer_container)), (requireView().findViewById<net.cachapa.expandablelayout.ExpandableLayout>(R.id.second_answer_container)).isExpanded)
            }

        })
        // The root must be focusable in touch mode and hold focus, otherwise key events such as
        // back never reach the listener set below.
        view?.apply {
            isFocusableInTouchMode = true
            requestFocus()
            setOnKeyListener { _, i, event ->
                when (i) {
                    KeyEvent.KEYCODE_BACK -> {
                        // Both the down and the up event come here: only the up event pops.
                        if (event.action == KeyEvent.ACTION_UP) requireActivity().supportFragmentManager.run {
                            // Takes the id of the newest entry, at index backStackEntryCount - 1,
                            // and pops it inclusively, which removes that entry itself. For
                            // example, with three entries it pops the entry at index 2.
                            popBackStack(getBackStackEntryAt(backStackEntryCount - 1).id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                        }
                        // Returning true for both the down and the up event consumes the back key,
                        // so nothing else handles it.
                        true
                    }
                    else -> false
                }
            }
        }
    }

    /**
     * Passes 180 then 0 to rotateView when collapsing and 0 then 180 when expanding, so the arrow
     * ends half-turned exactly when the answer is open.
     */
    private fun onExpandableViewClicked(arrowView: View, expandableView: ExpandableLayout, isExpanded: Boolean) {
        if (isExpanded) {
            arrowView.rotateView(180.0f, 0.0f)
            expandableView.collapse()
        } else {
            arrowView.rotateView(0.0f, 180.0f)
            expandableView.expand()
        }
    }
}
