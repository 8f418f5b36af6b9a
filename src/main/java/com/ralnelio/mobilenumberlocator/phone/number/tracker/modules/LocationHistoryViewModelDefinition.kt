package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.LocationHistoryViewModel

import org.koin.core.definition.Definition

/**
 * The constructor argument is resolved by type, so its binding must exist.
 */
internal val LocationHistoryViewModelDefinition: Definition<LocationHistoryViewModel> = {
    LocationHistoryViewModel(get())
}
