package com.ralnelio.mobilenumberlocator.phone.number.tracker.livedata

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

/**
 * A LiveData that hands each value of this one to its observers once: a value already seen is
 * not delivered again, e.g. to an observer that subscribes later or after a rotation.
 */
fun <T> LiveData<T>.toSingleEvent(): LiveData<T> {
    val result = object : MediatorLiveData<T>() {
        // Counts the values set, so that each observer gets every value that comes after it
        // subscribed, once, and none from before.
        private var version = 0

        override fun setValue(value: T) {
            version++
            super.setValue(value)
        }

        override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
            var seen = version
            super.observe(owner, Observer { if (seen != version) { seen = version; observer.onChanged(it) } })
        }
    }
    result.addSource(this) { result.setValue(it) }
    return result
}
