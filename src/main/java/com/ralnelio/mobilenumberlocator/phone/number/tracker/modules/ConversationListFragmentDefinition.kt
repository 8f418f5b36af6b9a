/*
 * Returns a newly constructed ConversationListFragment with no arguments, ignoring both the scope
 * and any parameters passed at resolution.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.ConversationListFragment
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ConversationListFragmentDefinition : (Scope, DefinitionParameters) -> ConversationListFragment {
    override operator fun invoke(scope: Scope, parameters: DefinitionParameters): ConversationListFragment {
        // A new fragment is made on each invocation.
        return ConversationListFragment()
    }
}
