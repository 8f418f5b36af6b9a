package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Conversation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Events
import kotlin.Unit
import org.greenrobot.eventbus.EventBus
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Returns Unit. Each resolution posts OnNewConversation to the default EventBus, carrying the
 * Conversation passed as the first parameter.
 */
internal object NewConversationEventDefinition : (Scope, DefinitionParameters) -> Unit {
    override operator fun invoke(scope: Scope, parameters: DefinitionParameters): Unit {
        EventBus.getDefault().post(
            Events.OnNewConversation(parameters.component1<Conversation>())

        )

    }

}
