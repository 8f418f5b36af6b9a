package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.mail

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** One background thread for disk and network work, and the main thread. */
class AppExecutors {
    private val diskIO = Executors.newSingleThreadExecutor()
    private val mainThread = Executor { Handler(Looper.getMainLooper()).post(it) }

    fun diskIO(): Executor = diskIO

    fun mainThread(): Executor = mainThread
}
