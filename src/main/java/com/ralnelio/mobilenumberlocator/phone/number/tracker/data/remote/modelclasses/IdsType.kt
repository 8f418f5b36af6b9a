package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

/**
 * Reordering these constants changes their ordinal values, and renaming changes name() and
 * valueOf().
 */
enum class IdsType {
    USER, GROUP
}
