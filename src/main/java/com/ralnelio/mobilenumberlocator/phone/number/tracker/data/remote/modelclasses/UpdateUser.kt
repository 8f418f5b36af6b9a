/*
 * Mutable Serializable holder of a user id, password, image and names, each defaulting to 0 or an
 * empty string.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

import java.io.Serializable

class UpdateUser : Serializable {
    var user_id: Long = 0

    var password: String = ""

    var image: String = ""

    var firstname: String = ""

    var lastname: String = ""
}
