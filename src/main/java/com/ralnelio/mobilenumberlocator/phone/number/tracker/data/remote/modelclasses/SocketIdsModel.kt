/*
 * Serializable record of a socket id, a maximum time and its IdsType.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

import java.io.Serializable

data class SocketIdsModel(
    val socketId: String,
    val maxTime: Long,
    val idsType : IdsType
) : Serializable
