package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.ConversationListFragment
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * ConversationListFragment is created bare. Scope and parameters are ignored, so it takes no
 * injected dependencies here.
 */
internal object ConversationListFragmentDefinition : (Scope, DefinitionParameters) -> ConversationListFragment {
    override operator fun invoke(scope: Scope, parameters: DefinitionParameters): ConversationListFragment {
        return ConversationListFragment()

    }

}
