/*
 * Builds a ChatAdapter for Koin, taking the Conversation from the first caller-supplied parameter
 * and resolving the adapter's other dependency from the container.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.ChatAdapter
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Conversation

import org.koin.core.definition.Definition

internal val ChatAdapterDefinition: Definition<ChatAdapter> = {
    val conversation = it.component1<Conversation>()
    ChatAdapter(conversation, get())
}
