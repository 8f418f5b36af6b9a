/*
 * Wraps a Contact with a selection flag and a position; Java-serializing it also requires Contact
 * to be serializable.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.Contact

import java.io.Serializable

data class SelectedContact(val contact: Contact, val isSelected: Boolean, val position: Int) :
    Serializable
