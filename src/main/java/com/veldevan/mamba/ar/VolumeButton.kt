/*
 * A FrameLayout that shows a volume icon and a switch, keeps both in step with a three-valued
 * state, and passes switch changes to an optional listener. Each constructor inflates the same
 * layout and checks the switch to match the initial VOLUME_ON. Only then does it attach the
 * checked-change listener, so that first setChecked reports nothing. On a toggle, the listener
 * writes state, the state setter updates the icon and the switch, and clickListener then gets the
 * new state.
 */
package com.veldevan.mamba.ar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import androidx.appcompat.widget.SwitchCompat
import com.veldevan.mamba.R

class VolumeButton : FrameLayout {

    enum class State {
        VOLUME_ON,
        VOLUME_OFF,
        /**
         * DISABLED shows the same icon and unchecked switch as VOLUME_OFF; nothing here disables
         * the views.
         */
        DISABLED,
    }

    private var volumeIcon: View? = null
    private var volumeSwitch: SwitchCompat? = null

    /**
     * Assigning state from code flips the switch when its checked value changes, and
     * CompoundButton then calls the listener, which rewrites state as VOLUME_ON or VOLUME_OFF and
     * calls clickListener. Setting DISABLED while checked therefore ends as VOLUME_OFF; while
     * already unchecked it stays DISABLED and no listener runs.
     */
    var state: State = State.VOLUME_ON
        set(value) {
            field = value

            when (value) {
                State.VOLUME_ON -> {
                    volumeIcon?.setBackgroundResource(R.drawable.ic_volume_up_white_36dp)
                    volumeSwitch?.isChecked = true
                }

                State.VOLUME_OFF,
                State.DISABLED -> {
                    volumeIcon?.setBackgroundResource(R.drawable.ic_volume_off_white_36dp)
                    volumeSwitch?.isChecked = false
                }
            }
        }

    /**
     * Receives the state after every checked change of the switch, whether a user tap or the state
     * setter caused it.
     */
    var clickListener: OnVoiceButtonClickListener? = null

    constructor(context: Context) : super(context) {
        // Inflated with no parent and then added as a child; if an id is missing, findViewById
        // yields null and the ?. calls do nothing.
        View.inflate(context, R.layout.volume_switch_button, null).let {
            volumeIcon = it.findViewById(R.id.volume_icon)
            volumeSwitch = it.findViewById(R.id.volume_switch)
            volumeSwitch?.isChecked = true
            addView(it)
        }

        volumeSwitch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(
                button: CompoundButton, isChecked: Boolean
            ) {
                // Writing state here sets isChecked to the value the switch already has, so the
                // listener is not entered again.
                if (isChecked) {
                    state = State.VOLUME_ON
                    invalidate()
                } else {
                    state = State.VOLUME_OFF
                    invalidate()
                }

                clickListener?.onClicked(state)
            }
        })
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        View.inflate(context, R.layout.volume_switch_button, null).let {
            volumeIcon = it.findViewById(R.id.volume_icon)
            volumeSwitch = it.findViewById(R.id.volume_switch)
            volumeSwitch?.isChecked = true
            addView(it)
        }

        volumeSwitch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(
                button: CompoundButton, isChecked: Boolean
            ) {
                if (isChecked) {
                    state = State.VOLUME_ON
                    invalidate()
                } else {
                    state = State.VOLUME_OFF
                    invalidate()
                }

                clickListener?.onClicked(state)
            }
        })
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        View.inflate(context, R.layout.volume_switch_button, null).let {
            volumeIcon = it.findViewById(R.id.volume_icon)
            volumeSwitch = it.findViewById(R.id.volume_switch)
            volumeSwitch?.isChecked = true
            addView(it)
        }
        volumeSwitch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(
                button: CompoundButton, isChecked: Boolean
            ) {
                if (isChecked) {
                    state = State.VOLUME_ON
                    invalidate()
                } else {
                    state = State.VOLUME_OFF
                    invalidate()
                }

                clickListener?.onClicked(state)
            }
        })
    }

    interface OnVoiceButtonClickListener {
        fun onClicked(newState: State)
    }
}
