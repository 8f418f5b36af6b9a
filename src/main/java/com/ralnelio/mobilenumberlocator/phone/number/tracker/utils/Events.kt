/*
 * Each nested class wraps the one value a change concerns, so a subscriber picks the events it
 * handles by their type alone and reads the payload from its only field.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.utils

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Conversation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ConversationReply
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.GroupUser
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.LeaveGroup
import com.ralnelio.mobilenumberlocator.phone.number.tracker.language.Language

/**
 * The payloads posted on the default EventBus between screens.
 */
object Events {
    /**
     * The conversation may be null, so subscribers must check it before use.
     */
    class OnNewConversation(val conversation: Conversation?)
    class OnNewReply(val conversationReply: ConversationReply)
    class OnLanguageChange(val language: Language)
    /**
     * The group may be null here, unlike in OnGroupEdit, OnDeleteGroup and AddToGroup.
     */
    class OnGroupCreated(val group: Group?)
    class OnGroupEdit(val group: Group)
    class OnDeleteGroup(val group: Group)
    class OnLeaveGroup(val leaveGroup: LeaveGroup)
    class OnDeleteUserFromGroup(val groupUser: GroupUser)
    class AddToGroup(val group: Group)
}
