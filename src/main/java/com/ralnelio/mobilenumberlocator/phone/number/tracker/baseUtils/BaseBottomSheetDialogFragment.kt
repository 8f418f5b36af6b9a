package com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** A bottom sheet whose content is inflated from getLayoutResources(). */
abstract class BaseBottomSheetDialogFragment : BottomSheetDialogFragment() {

    abstract fun getLayoutResources(): Int

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(getLayoutResources(), container, false)
}
