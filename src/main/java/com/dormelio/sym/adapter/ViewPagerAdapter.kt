/*
 * Provides a two-page pager: position SEARCH_FRAGMENT_POS builds a new SearchMediaFragment, any
 * other position a new SavedFragment, and every title is empty.
 */
package com.dormelio.sym.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.dormelio.sym.fragment.SavedFragment
import com.dormelio.sym.fragment.SearchMediaFragment

class ViewPagerAdapter(manager: FragmentManager) :
    FragmentPagerAdapter(manager) {

    companion object {
        /**
         * These are vars, and getItem compares against them at call time, so reassigning them
         * changes which page gets search.
         */
        var SEARCH_FRAGMENT_POS = 0
        var SAVED_FRAGMENT_POS = 1
    }

    override fun getItem(position: Int): Fragment {
        return if (position == SEARCH_FRAGMENT_POS) {
            SearchMediaFragment()
        } else {
            SavedFragment()
        }
    }

    override fun getCount(): Int {
        return 2
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return ""
    }

}
