/*
 * Two constants that tell whether an id is a user or a group.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

enum class IdsType {
    USER, GROUP
}
