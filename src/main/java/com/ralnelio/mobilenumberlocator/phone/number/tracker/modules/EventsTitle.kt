package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

 /**
  * ON_NEW_CONVERSATION is the only constant. Adding one changes values() and the ordinals.
  */
 enum class EventsTitle {
    ON_NEW_CONVERSATION
}
