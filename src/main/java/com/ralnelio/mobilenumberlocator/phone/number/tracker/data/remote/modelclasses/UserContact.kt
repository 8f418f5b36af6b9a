/*
 * Serializable pairing of one User with a list of Contact entities; the User's transient uri is
 * dropped when serialized.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.Contact

import java.io.Serializable

data class UserContact(val user: User, val contacts: List<Contact>): Serializable
