/*
 * Creates LocationHistoryViewModel for Koin, with its single dependency resolved from the
 * container by type.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.LocationHistoryViewModel

import org.koin.core.definition.Definition

internal val LocationHistoryViewModelDefinition: Definition<LocationHistoryViewModel> = {
    LocationHistoryViewModel(get())
}
