/*
 * Builds ConversationRepository for Koin from one dependency resolved through the given scope.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories.ConversationRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Matching Koin's definition function shape lets this object be passed straight into a module
 * declaration in place of a lambda.
 */
internal object ConversationRepositoryDefinition : (Scope, DefinitionParameters) -> ConversationRepository {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ConversationRepository =
        ConversationRepository(scope.get())
}
