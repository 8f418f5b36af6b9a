/*
 * Group keyed by g_id with an admin id from created_by; body properties stay out of equals and
 * hashCode.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Group(
        @SerializedName("g_id")
        var _id: String,
        var title: String,
        @SerializedName("created_by")
        var adminId: Long
) : Serializable {
        /**
         * Reading users or admin before assignment throws UninitializedPropertyAccessException.
         */
        lateinit var users: MutableList<User>

        @SerializedName("created_at")
        var createdAt: String = ""

        var image: String? = ""

        var members: List<User>? = null



        lateinit var admin: User


        var isSelected: Boolean = false
}
