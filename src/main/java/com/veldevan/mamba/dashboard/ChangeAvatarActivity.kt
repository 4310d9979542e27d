/*
 * Lets the user pick one of a fixed set of predefined avatar images from a three-column grid and
 * hands the chosen file name back to the calling fragment. open() starts the activity for a result
 * and passes the current choice under KEY_SELECTED. onCreate turns that name into a grid index for
 * AvatarsAdapter, which keeps the selected position and moves the marker as rows are tapped. Done
 * reads the adapter's selection back and returns it as a RESULT_OK extra. Cancel and the home
 * button finish without setting a result.
 */
package com.veldevan.mamba.dashboard

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veldevan.mamba.AbsFragment
import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.utils.FileUtil

class ChangeAvatarActivity : ActionBarActivity() {

    override val contentLayoutResId = R.layout.activity_change_avatar
    override val titleResId = R.string.avatar_menu_change

    /**
     * These names are passed to FileUtil.getPredefinedAvatar, and their order fixes each avatar's
     * grid position and the index used for selection.
     */
    private val avatars = arrayOf("avatar_01.png", "avatar_02.png", "avatar_03.png", "avatar_04.png", "avatar_05.png",
            "avatar_06.png", "avatar_07.png", "avatar_08.png", "avatar_09.png", "avatar_10.png",
            "avatar_11.png", "avatar_12.png", "avatar_13.png", "avatar_14.png", "avatar_15.png",
            "avatar_16.png", "avatar_17.png", "avatar_18.png", "avatar_19.png", "avatar_20.png",
            "avatar_21.png", "avatar_22.png", "avatar_23.png", "avatar_24.png", "avatar_25.png",
            "avatar_26.png", "avatar_27.png", "avatar_28.png", "avatar_29.png", "avatar_30.png",
            "avatar_31.png")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = GridLayoutManager(context, 3)

            val predefined = avatars
            // indexOf gives -1 when the extra is absent or names no listed avatar, so nothing
            // starts marked; for example "avatar_03.png" gives 2.
            adapter = AvatarsAdapter(avatars, predefined.indexOf(intent.getStringExtra(KEY_SELECTED)))
        }

        findViewById<Button>(R.id.doneButton).apply {
            setOnClickListener {
                val result = Intent()
                // When nothing was ever selected, getSelected returns null, so the result carries
                // a null KEY_SELECTED.
                result.putExtra(KEY_SELECTED, (this@ChangeAvatarActivity.findViewById<RecyclerView>(R.id.recyclerView).adapter as AvatarsAdapter).getSelected())
                setResult(Activity.RESULT_OK, result)
                finish()
            }
        }

        findViewById<Button>(R.id.cancelButton).apply {
            setOnClickListener { finish() }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * selectedPosition is either -1, meaning nothing is selected, or an index into dataset.
     */
    class AvatarsAdapter(private val dataset: Array<String>, var selectedPosition: Int) : RecyclerView.Adapter<AvatarsAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AvatarsAdapter.ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_avatar, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: AvatarsAdapter.ViewHolder, position: Int) {
            holder.image.apply {
                setImageBitmap(FileUtil.getPredefinedAvatar(dataset[position]))
            }

            holder.selectedView.apply {
                // Rebinding alone decides the marker, so a recycled view never keeps a stale
                // highlight from another position.
                visibility = if (selectedPosition == position) View.VISIBLE else View.INVISIBLE
            }

            // The tapped row's marker is shown directly on its holder; only the previous row is
            // rebound, so its marker is hidden through onBindViewHolder.
            holder.view.setOnClickListener {
                val previousSelection = selectedPosition
                selectedPosition = position
                holder.selectedView.visibility = View.VISIBLE

                // With no earlier selection, previousSelection is -1 and there is no row to
                // refresh.
                if (previousSelection >= 0) {
                    notifyItemChanged(previousSelection)
                }
            }
        }

        fun getSelected(): String? {
            return if (selectedPosition >= 0) dataset[selectedPosition] else null
        }

        override fun getItemCount(): Int = dataset.size

        class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            val image: ImageView = view.findViewById(R.id.image)
            val selectedView: View = view.findViewById(R.id.selectedView)
        }
    }

    companion object {
        const val KEY_SELECTED = "KEY_SELECTED"

        /**
         * A null selected value, the default, opens the grid with nothing marked.
         */
        fun open(fragment: AbsFragment, requestCode: Int, selected: String? = null) {
            fragment.startActivityForResult(Intent(fragment.context, ChangeAvatarActivity::class.java).apply {
                putExtra(KEY_SELECTED, selected)
            }, requestCode)
        }
    }
}
