package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.groups.GroupChatActivity
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * GroupChatActivity is built with its no-argument constructor. Scope and parameters are ignored,
 * so nothing is injected here.
 */
internal object GroupChatActivityDefinition : (Scope, DefinitionParameters) -> GroupChatActivity {
    override operator fun invoke(scope: Scope, parameters: DefinitionParameters): GroupChatActivity {
        return GroupChatActivity()

    }

}
