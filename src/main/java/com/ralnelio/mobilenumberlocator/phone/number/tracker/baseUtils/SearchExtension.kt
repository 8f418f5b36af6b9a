/*
 * Kotlin extensions that reduce two listener interfaces to a single lambda each: one for search
 * text changes and one for the selected pager page. All other events are ignored.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils

import androidx.viewpager.widget.ViewPager
import com.miguelcatalan.materialsearchview.MaterialSearchView

fun MaterialSearchView.onChange(callback: ((search: String?) -> Unit)?) {
    this.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
        override fun onQueryTextChange(newText: String?): Boolean {
            callback?.invoke(newText)
            // Both events return false, so neither is reported as handled here.
            return false
        }

        override fun onQueryTextSubmit(query: String?): Boolean {
            return false
        }
    })
}

fun ViewPager.onChange(callback: ((page: Int) -> Unit)?) {

    this.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {

        }

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {

        }

        // This fires only for a settled selection, not while scrolling. A null callback leaves the
        // listener doing nothing.
        override fun onPageSelected(position: Int) {
            callback?.invoke(position)
        }
    })

}
