package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.ConversationListViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Both arguments are resolved by type in order. If both have one type, both receive the same
 * instance.
 */
internal object ConversationListViewModelDefinition : Function2<Scope, DefinitionParameters, ConversationListViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ConversationListViewModel =
        ConversationListViewModel(scope.get(), scope.get())
}
