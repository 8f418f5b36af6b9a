/*
 * Names event kinds, and ON_NEW_CONVERSATION is its only constant.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

enum class EventsTitle {
    ON_NEW_CONVERSATION
}
