/*
 * Shows a rating bar and a submit button that calls the rate extension. The button stays disabled
 * until the chosen rating is at least 3.5.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.activities

import android.os.Bundle
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.BaseActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.enable
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.rate
import kotlinx.android.synthetic.main.activity_rate_us.*

class RateAppActivity : BaseActivity() {
    override fun getLayoutResources(): Int  = R.layout.activity_rate_us

    override fun onActivityReady(savedInstanceState: Bundle?) {

        btn_submit.enable(false)

        btn_submit.setOnClickListener {
            this.rate()
        }

        ratingBar.setOnRatingBarChangeListener { _, rating, _ ->
            if(rating >= 3.5) {
                btn_submit.enable(true)
            } else btn_submit.enable(false)
        }

    }
}
