package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.Contact

import java.io.Serializable

/**
 * Java serialization of this class also needs every Contact in the list to be Serializable.
 */
data class UserContact(val user: User, val contacts: List<Contact>): Serializable
