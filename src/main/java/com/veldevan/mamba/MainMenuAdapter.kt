/*
 * Supplies the rows of the main menu list, each showing a MainMenuItem's icon and title. The item
 * list comes from menuItems, which rebuilds it from PrefUtil.configType on every read, so
 * getCount, getItem and getView each see the configuration current at that moment. The BLE
 * configuration adds DIAGNOSTICS, giving eight items instead of seven.
 */
package com.veldevan.mamba

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.veldevan.mamba.com.scope.mamba.utils.ConfigType
import com.veldevan.mamba.models.MainMenuItem
import com.veldevan.mamba.utils.PrefUtil

class MainMenuAdapter(val context: Context) : BaseAdapter() {
    companion object {
        /** Built on each read, from the configuration type of the user signed in. */
        val menuItems: List<MainMenuItem> get() = getMenu()
        private fun getMenu(): List<MainMenuItem> {
            // For BLE, DIAGNOSTICS sits between DATA_PROTECTION and CONSENTS, and the other items
            // keep the same order in both lists.
            val menu = if (PrefUtil.configType == ConfigType.BLE) {
                listOf(MainMenuItem.ACCOUNT, MainMenuItem.FAQ, MainMenuItem.FEEDBACK, MainMenuItem.INFO, MainMenuItem.LEGAL, MainMenuItem.DATA_PROTECTION, MainMenuItem.DIAGNOSTICS, MainMenuItem.CONSENTS)
            } else {
                listOf(MainMenuItem.ACCOUNT, MainMenuItem.FAQ, MainMenuItem.FEEDBACK, MainMenuItem.INFO, MainMenuItem.LEGAL, MainMenuItem.DATA_PROTECTION, MainMenuItem.CONSENTS)
            }
            return menu
        }
    }

    /**
     * Inflates a new row on each call and fills its icon and title from menuItems at the given
     * position.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rowView = inflater.inflate(R.layout.item_main_menu_item, parent, false)

        val imageView = rowView.findViewById<ImageView>(R.id.icon_ImageView)
        val textView = rowView.findViewById<TextView>(R.id.title_TextView)

        imageView.setImageDrawable(
                ContextCompat.getDrawable(rowView.context, menuItems[position].iconResource))
        textView.text = rowView.context.getString(menuItems[position].titleResource)
        return rowView
    }

    override fun getItem(position: Int): MainMenuItem {
        return menuItems[position]
    }

    /**
     * The row id is the position itself, so it changes if the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return menuItems.size
    }
}
