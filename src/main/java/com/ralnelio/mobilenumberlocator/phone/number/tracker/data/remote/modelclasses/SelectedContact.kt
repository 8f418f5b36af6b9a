package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.Contact

import java.io.Serializable

/**
 * Java serialization of this class also needs Contact to be Serializable, or it throws at runtime.
 */
data class SelectedContact(val contact: Contact, val isSelected: Boolean, val position: Int) :
    Serializable
