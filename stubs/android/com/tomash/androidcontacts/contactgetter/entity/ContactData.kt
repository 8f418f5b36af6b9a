// Stand-in for androidcontacts' contact entities (com.tomash.androidcontacts, not served here): one
// device contact with only the fields the app reads: name, phone numbers, e-mails and photo.
package com.tomash.androidcontacts.contactgetter.entity

import android.net.Uri

class ContactData(
    val contactId: Int,
    val nameData: NameData,
    val photoUri: Uri,
    val phoneList: MutableList<PhoneNumber> = mutableListOf(),
    val emailList: MutableList<Email> = mutableListOf()
)

class NameData(val fullName: String?)

/** mainData is the number as stored; labelName its type label ("Mobile", "Home", a custom label). */
class PhoneNumber(val mainData: String, val labelName: String, val contactId: Int)

class Email(val mainData: String, val contactId: Int)
