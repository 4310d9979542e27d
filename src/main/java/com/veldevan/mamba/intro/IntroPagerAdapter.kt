/*
 * Supplies one IntroPagerFragment per PageType in the given list, in list order, so the page count
 * always equals the list size.
 */
package com.veldevan.mamba.intro

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class IntroPagerAdapter(fm: FragmentManager,
                        private val screensList: List<IntroPagerFragment.PageType>,
                        private val listener: IntroPagerAdapterListener) : FragmentPagerAdapter(fm) {

    /**
     * Each fragment receives its page type's enum name under ARG_PAGE_TYPE and the shared
     * listener, through which pages report next-button enablement.
     */
    override fun getItem(position: Int): Fragment {
        val fragment = IntroPagerFragment()
        val args = Bundle()
        args.putString("ARG_PAGE_TYPE", screensList[position].name)
        fragment.setArguments(args)
        fragment.setListener(listener)
        return fragment
    }

    override fun getCount(): Int {
        return screensList.size
    }

    interface IntroPagerAdapterListener{
        fun nextButtonStateChanged(enabled: Boolean)
    }
}
