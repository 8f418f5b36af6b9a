package com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

/** A dialog whose content is inflated from getLayoutResource(). */
abstract class BaseDialogFragment : DialogFragment() {

    abstract fun getLayoutResource(): Int

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(getLayoutResource(), container, false)
}
