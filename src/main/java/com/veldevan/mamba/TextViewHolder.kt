/*
 * Holds one list row whose item view is also exposed as textView.
 */
package com.veldevan.mamba

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class TextViewHolder(val textView: TextView, itemView: View) : RecyclerView.ViewHolder(itemView)
