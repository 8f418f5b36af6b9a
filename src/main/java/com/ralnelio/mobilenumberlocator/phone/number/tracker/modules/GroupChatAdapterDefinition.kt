/*
 * Builds a GroupChatAdapter for Koin, filling its one constructor argument from the container.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.groupsadpter.GroupChatAdapter

import org.koin.core.definition.Definition

internal val GroupChatAdapterDefinition: Definition<GroupChatAdapter> = {
    GroupChatAdapter(get())
}
