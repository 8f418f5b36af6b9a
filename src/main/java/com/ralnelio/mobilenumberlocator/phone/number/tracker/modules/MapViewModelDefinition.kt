/*
 * Creates MapViewModel for Koin; each of its three constructor arguments is resolved by type.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.MapViewModel

import org.koin.core.definition.Definition

internal val MapViewModelDefinition: Definition<MapViewModel> = {
    MapViewModel(get(), get(), get())
}
