/*
 * Models group-item click events as one closed type, each carrying the tapped Group, so a single
 * listener can branch on which event arrived.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.groupsadpter

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group

/**
 * Because the class is sealed, a when expression used as a value must cover every subclass, so
 * adding an event surfaces each unhandled branch at compile time.
 */
sealed class GroupItemClick {
    data class OnGroupChange(val group: Group):GroupItemClick()
    data class OnGroupDetail(val group: Group):GroupItemClick()
    data class OnGroupChat(val group: Group):GroupItemClick()
    data class OnItemGroup(val group: Group):GroupItemClick()
    /**
     * This and the next three events also carry an Int position beside the group.
     */
    data class OnChangeCover(val group: Group,val position: Int):GroupItemClick()
    data class OnDeleteGroup(val group: Group, val position: Int):GroupItemClick()
    data class OnEditTitle(val group:Group,val position: Int):GroupItemClick()
    data class OnLeaveGroup(val group: Group, val position: Int):GroupItemClick()

}
