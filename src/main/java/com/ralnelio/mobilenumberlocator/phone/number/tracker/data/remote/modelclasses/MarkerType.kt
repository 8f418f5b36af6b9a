/*
 * Three marker states, with no fields or behaviour.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

enum class MarkerType {
    ENABLE, DISABLE, LAST
}
