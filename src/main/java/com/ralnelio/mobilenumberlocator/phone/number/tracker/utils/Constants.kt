/*
 * Keeps intent-extra keys under Extra and user-facing texts under Message, so the sending and
 * reading sides use the same literal.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.utils

object Constants {
    /**
     * Each value must stay distinct, or two extras on one intent would overwrite each other.
     */
    object Extra {
        const val GOOGLE_ACCOUNT_DATA = "extra_google_account_data"
        const val USER = "extra_user"
        const val CONVERSATION = "extra_conversation"
        const val CONVERSATION_LIST = "extra_conversation_list"
        const val GROUP = "extra_group"
        const val PARTICIPANTS = "extra_participants"
        const val PARTICIPANTS_COUNT = "extra_participants_count"
        const val ADD_USER_TO_GROUP = "extra_add_user_to_group"
        const val USER_IDS = "extra_user_ids"
        const val SIGN_IN_WITH_GMAIL = "extra_sign_in_with_gmail"
        const val LANGUAGE = "extra_language"
    }

    object Message {
        const val INVALID_EMAIL = "Invalid email"
    }
}
