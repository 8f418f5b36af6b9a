package com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toJson
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.DataManager
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.contacts.FetchLocalContactService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.entities.Contact
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Conversation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ConversationFriend
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.JSON
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.UserContact
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.sockets.SocketApi
import com.syvidor.k4retrofit.k4retro.imp.KResult
import com.tomash.androidcontacts.contactgetter.entity.ContactData

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ContactRepository(private val dataManager: DataManager) {

    private val socketService = SocketApi(dataManager.storageService)

    fun getLocalContacts(): List<ContactData> {
        return FetchLocalContactService().allContacts
    }

    fun getUser(): User {
        return dataManager.storageService.getUser()
    }

    fun loadAndInsertContacts(): MutableLiveData<KResult<UserContact>> {
        val contactList = arrayListOf<Contact>()
        for (contact in getLocalContacts()) {
            val nameData = contact.nameData
            val displayName = nameData.fullName
            for (number in contact.phoneList) {
                var phoneNumber = number.mainData
                val label = number.labelName
                val id = number.contactId

                val emails = mutableListOf<String>()
                for (email in contact.emailList)
                    emails.add(email.mainData)

                val phoneUtil = PhoneNumberUtil.getInstance()

                // Normalise to country code + national number, with "PK" as the default region
                try {
                    val parsedNumber: Phonenumber.PhoneNumber =
                        phoneUtil.parse(phoneNumber, "PK")

                    val nationalNumber: Long = parsedNumber.nationalNumber
                    phoneNumber = (parsedNumber.countryCode.toString() + "" + nationalNumber)

                } catch (e: NumberParseException) {
                    System.err.println("NumberParseException was thrown: $e")
                }

                val photoUri = contact.photoUri.toString()
                contactList.add(
                    Contact(
                        id!!,
                        displayName!!,
                        phoneNumber!!,
                        emails,
                        photoUri,
                        label!!
                    )
                )
            }
        }
        val json = toJson(
            UserContact(
                getUser(),
                contactList
            )
        )!!
        val call = dataManager.apiService.userApi.findUsersContact(JSON(json))
        val result = MutableLiveData<KResult<UserContact>>()
        result.value = KResult.Loading(true)
        call.enqueue(LoadAndInsertContactsCallback(result))
        return result
    }

    fun createNewConversation(user: User): MutableLiveData<KResult<Conversation>> {
        val conversation = ConversationFriend(
            getUser(), user
        )
        conversation.time = System.currentTimeMillis()
        val call = dataManager.apiService.conversationApi.createConversation(conversation)
        val result = MutableLiveData<KResult<Conversation>>()
        result.value = KResult.Loading(true)
        call.enqueue(CreateNewConversationCallback(result))
        return result
    }

    fun createNewGroup(group: Group?): MutableLiveData<KResult<Group>> {
        val call = dataManager.apiService.groupApi.createGroup(group!!)
        val result = MutableLiveData<KResult<Group>>()
        result.value = KResult.Loading(true)
        call.enqueue(CreateNewGroupCallback(result))
        return result
    }

    fun contacts(): LiveData<List<Contact>> {
        return dataManager.databaseService.contactDao().findAll()
    }

    fun addUserInGroup(group: Group) {
        socketService.addUserInGroup(group)
    }

    fun insertContact(contact: Contact) {
        doAsync {
            dataManager.databaseService.contactDao().insert(contact)
            uiThread { }
        }
    }

}
