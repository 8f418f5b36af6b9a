/*
 * Resolving this definition returns no object. Instead it posts an Events.OnNewConversation to the
 * default EventBus, carrying the Conversation passed as the first definition parameter.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Conversation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Events
import org.greenrobot.eventbus.EventBus
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object NewConversationEventDefinition : (Scope, DefinitionParameters) -> Unit {
    override operator fun invoke(scope: Scope, parameters: DefinitionParameters): Unit {
        // Posting happens on each invocation and reaches subscribers registered on the
        // process-wide default bus.
        EventBus.getDefault().post(
            Events.OnNewConversation(parameters.component1<Conversation>())
        )
    }
}
