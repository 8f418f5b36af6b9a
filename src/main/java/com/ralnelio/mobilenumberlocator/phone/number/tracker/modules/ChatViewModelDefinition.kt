/*
 * Koin definition that builds ChatViewModel from one dependency, which is looked up in the given
 * scope.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.ChatViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ChatViewModelDefinition : (Scope, DefinitionParameters) -> ChatViewModel {
    /**
     * get() takes its type from the constructor parameter and throws if the scope has no binding
     * for that type.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ChatViewModel =
        ChatViewModel(scope.get())
}
