/*
 * Backs the contact list screen by passing calls through to ContactRepository. It reads the stored
 * contacts and the current user, starts conversations and groups, and loads and inserts contacts.
 * Methods that return MutableLiveData of KResult hand back the repository's result holder as is.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.Contact
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Conversation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.UserContact
import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.ContactRepository
import com.syvidor.k4retrofit.k4retro.imp.KResult

class ContactListViewModel(private val contactRepository: ContactRepository) : ViewModel() {

    fun contacts(): LiveData<List<Contact>> {
        return contactRepository.contacts()
    }

    /**
     * Calls getUser on each use and takes its _id, so it always reflects the user the repository
     * returns at that moment.
     */
    fun getUserId(): Long {
        return contactRepository.getUser()._id
    }

    fun getUser(): User {
        return contactRepository.getUser()
    }

    fun createNewConversation(user: User): MutableLiveData<KResult<Conversation>> {
        return contactRepository.createNewConversation(user)
    }

    /**
     * Forwards to loadAndInsertContacts; the repository both loads the contacts and inserts them.
     */
    fun loadAndInsertContact(): MutableLiveData<KResult<UserContact>> {
        return contactRepository.loadAndInsertContacts()
    }

    /**
     * A null group is passed through unchanged; how it is handled is left to the repository.
     */
    fun createNewGroup(group: Group?): MutableLiveData<KResult<Group>> {
        return contactRepository.createNewGroup(group)
    }

    /**
     * Forwards to addUserInGroup and returns nothing, so the caller gets no result back.
     */
    fun addUsersInGroup(group: Group) {
        contactRepository.addUserInGroup(group)
    }

    fun insertContact(contact: Contact) {
        contactRepository.insertContact(contact)
    }
}
