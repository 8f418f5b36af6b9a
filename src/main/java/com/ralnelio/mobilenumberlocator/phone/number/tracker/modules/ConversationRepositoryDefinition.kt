package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.ConversationRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * The argument is resolved by the constructor's parameter type. Injection parameters are ignored,
 * so callers cannot supply a different instance.
 */
internal object ConversationRepositoryDefinition : Function2<Scope, DefinitionParameters, ConversationRepository> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ConversationRepository =
        ConversationRepository(scope.get())
}
