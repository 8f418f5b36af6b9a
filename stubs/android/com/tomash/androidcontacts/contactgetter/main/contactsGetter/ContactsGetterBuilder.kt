// Stand-in for androidcontacts' ContactsGetterBuilder (com.tomash.androidcontacts, not served here):
// reads the device's contacts through ContactsContract: Contacts (id, display name, photo), then the
// phone numbers and e-mail addresses of each, from the Phone and Email content URIs.
package com.tomash.androidcontacts.contactgetter.main.contactsGetter

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import com.tomash.androidcontacts.contactgetter.entity.ContactData
import com.tomash.androidcontacts.contactgetter.entity.NameData
import com.tomash.androidcontacts.contactgetter.entity.PhoneNumber
import com.tomash.androidcontacts.contactgetter.entity.Email as EmailData

class ContactsGetterBuilder(private val context: Context) {

    /** Every field this stand-in reads is always read, so there is nothing more to switch on. */
    fun allFields(): ContactsGetterBuilder = this

    fun buildList(): List<ContactData> {
        val contacts = LinkedHashMap<Int, ContactData>()
        query(Contacts.CONTENT_URI, Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_URI) {
            val id = int(Contacts._ID)
            contacts[id] = ContactData(id, NameData(string(Contacts.DISPLAY_NAME)),
                string(Contacts.PHOTO_URI)?.let { Uri.parse(it) } ?: Uri.EMPTY)
        }
        query(Phone.CONTENT_URI, Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE, Phone.LABEL) {
            val id = int(Phone.CONTACT_ID)
            val label = Phone.getTypeLabel(context.resources, int(Phone.TYPE), string(Phone.LABEL)).toString()
            contacts[id]?.phoneList?.add(PhoneNumber(string(Phone.NUMBER) ?: "", label, id))
        }
        query(Email.CONTENT_URI, Email.CONTACT_ID, Email.ADDRESS) {
            val id = int(Email.CONTACT_ID)
            contacts[id]?.emailList?.add(EmailData(string(Email.ADDRESS) ?: "", id))
        }
        return contacts.values.toList()
    }

    private fun query(uri: Uri, vararg columns: String, row: Cursor.() -> Unit) {
        context.contentResolver.query(uri, arrayOf(*columns), null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) cursor.row()
        }
    }

    private fun Cursor.string(column: String): String? = getColumnIndex(column).let { if (it < 0) null else getString(it) }

    private fun Cursor.int(column: String): Int = getColumnIndex(column).let { if (it < 0) 0 else getInt(it) }
}
