package com.ralnelio.mobilenumberlocator.phone.number.tracker.mainviews.viewutils

import android.view.View

class SlidingUpPanelLayout {
    /** Override only the panel events wanted. */
    open class SimplePanelSlideListener {
        open fun onPanelExpanded(panel: View?) {}
    }
}
