/*
 * Extension functions that run fragment transactions on the activity's supportFragmentManager.
 * replaceFragment always commits a replace, while addFragment first looks up its tag and only
 * builds a transaction when nothing is registered under it. Both pick commit or commitNow from
 * commitNow, and switch to the allowing-state-loss variants once the manager's state is saved,
 * since a plain commit then throws. removeFragmentByTag removes at once and does nothing for an
 * unknown tag.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils

import androidx.annotation.AnimRes
import androidx.annotation.AnimatorRes
import androidx.annotation.MainThread
import androidx.annotation.Nullable
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/**
 * The tag defaults to the class's simple name, so two instances of one class share a tag unless
 * one is passed. The fragment passed in is returned unchanged.
 */
@MainThread
inline fun <T : Fragment> AppCompatActivity.replaceFragment(
    fragment: T,
    tag: String = fragment::class.java.simpleName,
    containerViewId: Int,
    @AnimRes @AnimatorRes enterAnimation: Int = 0,
    @AnimRes @AnimatorRes exitAnimation: Int = 0,
    @AnimRes @AnimatorRes popEnterAnimation: Int = 0,
    @AnimRes @AnimatorRes popExitAnimation: Int = 0,
    commitNow: Boolean = false,
    addToBackStack: Boolean = false
): T {
    val fragmentManager = supportFragmentManager
    val transaction = fragmentManager.beginTransaction().setCustomAnimations(
        enterAnimation,
        exitAnimation,
        popEnterAnimation,
        popExitAnimation
    ).replace(containerViewId, fragment, tag)
    // The back stack entry is named by the tag; popping it brings the previous fragment back with
    // the pop animations.
    if (addToBackStack) transaction.addToBackStack(tag)
    // FragmentManager rejects commitNow on a transaction added to the back stack, so callers
    // should not set both commitNow and addToBackStack.
    if (supportFragmentManager.isStateSaved) {
        if (commitNow) transaction.commitNowAllowingStateLoss()
        else transaction.commitAllowingStateLoss()
    } else if (commitNow) transaction.commitNow()
    else transaction.commit()
    return fragment
}

@MainThread
inline fun <T : Fragment> AppCompatActivity.addFragment(
    fragment: T,
    tag: String = fragment::class.java.simpleName,
    containerViewId: Int = 0,
    @AnimRes @AnimatorRes enterAnimation: Int = 0,
    @AnimRes @AnimatorRes exitAnimation: Int = 0,
    @AnimRes @AnimatorRes popEnterAnimation: Int = 0,
    @AnimRes @AnimatorRes popExitAnimation: Int = 0,
    commitNow: Boolean = false,
    addToBackStack: Boolean = false
): T {

    // When a fragment already holds this tag, that instance is returned and the fragment argument
    // is neither added nor used.
    return findFragmentByTag(tag) as T? ?: run {
        val transaction = supportFragmentManager.beginTransaction()
            .setCustomAnimations(enterAnimation, exitAnimation, popEnterAnimation, popExitAnimation)
        // A containerViewId of 0, the default, adds the fragment without any view container.
        if (containerViewId == 0) {
            transaction.add(fragment, tag)
        } else {
            transaction.add(containerViewId, fragment, tag)
        }
        if (addToBackStack) transaction.addToBackStack(tag)
        if (supportFragmentManager.isStateSaved) {
            if (commitNow) transaction.commitNowAllowingStateLoss()
            else transaction.commitAllowingStateLoss()
        } else if (commitNow) transaction.commitNow()
        else transaction.commit()
        fragment
    }
}

@Nullable
@MainThread
fun AppCompatActivity.findFragmentByTag(tag: String): Fragment? {
    return supportFragmentManager.findFragmentByTag(tag)
}

@MainThread
fun AppCompatActivity.removeFragmentByTag(tag: String) {
    findFragmentByTag(tag)?.let {
        // The removal is committed synchronously, so a lookup of the same tag right after returns
        // null.
        supportFragmentManager.beginTransaction().remove(it).commitNowAllowingStateLoss()
    }
}
