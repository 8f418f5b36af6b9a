package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.ProfileViewModel

import org.koin.core.definition.Definition

/**
 * The constructor dependency is looked up by type when this definition is resolved.
 */
internal val ProfileViewModelDefinition: Definition<ProfileViewModel> = {
    ProfileViewModel(get())
}
