package com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

/** A dialog whose content is inflated from getLayoutResource(). */
abstract class BaseDialogFragment : DialogFragment() {

    abstract fun getLayoutResource(): Int

    /**
     * True for a dialog that is handed what it works on through its constructor. The system
     * recreates a dialog (after a rotation, or process death) through the no-argument constructor,
     * without it, so such a copy closes at once.
     */
    protected open val closesWhenRestored = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null && closesWhenRestored) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(getLayoutResource(), container, false)
}
