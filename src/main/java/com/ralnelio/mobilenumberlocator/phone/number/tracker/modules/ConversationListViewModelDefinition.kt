/*
 * Koin definition that creates ConversationListViewModel from two dependencies looked up in the
 * scope.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.ConversationListViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ConversationListViewModelDefinition : (Scope, DefinitionParameters) -> ConversationListViewModel {
    /**
     * Each get() takes its type from the constructor parameter in that position, so both types
     * need bindings or creation throws.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ConversationListViewModel =
        ConversationListViewModel(scope.get(), scope.get())
}
