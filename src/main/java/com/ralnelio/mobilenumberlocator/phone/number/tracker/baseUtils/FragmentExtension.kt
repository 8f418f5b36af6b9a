package com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils

import androidx.fragment.app.Fragment

/** A child fragment of this one, by tag. */
fun Fragment.findFragmentByTag(tag: String): Fragment? = childFragmentManager.findFragmentByTag(tag)

/** The host activity; throws when the fragment is detached or its host is no BaseActivity. */
val Fragment.baseActivity: BaseActivity
    get() = requireActivity() as BaseActivity

@JvmName("baseActivityOf")
fun Fragment.getBaseActivity() = baseActivity
