/*
 * Creates ProfileViewModel for Koin, resolving its one constructor argument from the container.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.ProfileViewModel

import org.koin.core.definition.Definition

internal val ProfileViewModelDefinition: Definition<ProfileViewModel> = {
    ProfileViewModel(get())
}
