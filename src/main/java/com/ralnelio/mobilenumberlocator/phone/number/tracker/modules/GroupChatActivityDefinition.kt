/*
 * Hands Koin a new GroupChatActivity made with its no-argument constructor. The scope and the
 * parameters play no part in building it.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups.GroupChatActivity
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GroupChatActivityDefinition : (Scope, DefinitionParameters) -> GroupChatActivity {
    override operator fun invoke(scope: Scope, parameters: DefinitionParameters): GroupChatActivity {
        return GroupChatActivity()
    }
}
