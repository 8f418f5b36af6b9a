package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses

import java.io.Serializable

/**
 * Java serialization of this class also needs IdsType to be Serializable, or it throws at runtime.
 */
data class SocketIdsModel(
    val socketId: String,
    val maxTime: Long,
    val idsType : IdsType
) : Serializable
