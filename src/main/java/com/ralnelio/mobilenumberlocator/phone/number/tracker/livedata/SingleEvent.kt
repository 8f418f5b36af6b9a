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
        private var pending = false

        override fun setValue(value: T) {
            pending = true
            super.setValue(value)
        }

        override fun observe(owner: LifecycleOwner, observer: Observer<in T>) =
            super.observe(owner, Observer { if (pending) { pending = false; observer.onChanged(it) } })
    }
    result.addSource(this) { result.setValue(it) }
    return result
}
