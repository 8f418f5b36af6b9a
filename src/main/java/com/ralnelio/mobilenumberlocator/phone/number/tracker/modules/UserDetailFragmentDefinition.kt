/*
 * Returns a new UserDetailFragment. Unlike the other registration-step fragments, it takes no
 * OnNextChangeListener, so no definition parameters are read.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.profile.UserDetailFragment
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object UserDetailFragmentDefinition : (Scope, DefinitionParameters) -> UserDetailFragment {
    override operator fun invoke(scope: Scope, parameters: DefinitionParameters): UserDetailFragment {
        return UserDetailFragment()
    }
}
