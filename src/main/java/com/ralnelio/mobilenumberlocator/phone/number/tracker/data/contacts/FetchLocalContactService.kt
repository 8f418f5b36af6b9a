/*
 * Looks up contacts in the device address book through the Android contacts provider: the
 * companion matches one phone number to a display name, and each instance reads every contact with
 * all fields as soon as it is built.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.contacts

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract

import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.MobileNumberTrackerApp
import com.tomash.androidcontacts.contactgetter.entity.ContactData
import com.tomash.androidcontacts.contactgetter.main.contactsGetter.ContactsGetterBuilder

class FetchLocalContactService {

    companion object {
        fun getContactName(phoneNumber: String?, context: Context): String {
            val uri: Uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber)
            )

            val projection = arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME)

            var contactName = ""
            val cursor: Cursor? = context.contentResolver.query(uri, projection, null, null, null)

            cursor?.let {
                // Only the first matching row is read; with no match or a null cursor the empty
                // string is returned.
                if (it.moveToFirst()) {
                    contactName = cursor.getString(0)
                }
                it.close()
            }

            return contactName
        }
    }

    /**
     * Filled at construction, so each new instance rereads the whole contact list.
     */
    val allContacts: List<ContactData> = ContactsGetterBuilder(MobileNumberTrackerApp.instance).allFields().buildList()

}
