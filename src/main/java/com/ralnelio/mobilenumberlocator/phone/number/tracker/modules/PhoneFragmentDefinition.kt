/*
 * Creates a PhoneFragment that reports to an OnNextChangeListener, which must arrive as the first
 * definition parameter at resolution time.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.OnNextChangeListener
import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.phone.PhoneFragment
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PhoneFragmentDefinition : (Scope, DefinitionParameters) -> PhoneFragment {
    override operator fun invoke(scope: Scope, parameters: DefinitionParameters): PhoneFragment {
        // The scope is not consulted, so no other dependencies are injected.
        return PhoneFragment(
            parameters.component1<OnNextChangeListener>()
        )
    }
}
