package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels.MapViewModel

import org.koin.core.definition.Definition

/**
 * Each get() resolves by its parameter type, so all three must be bound.
 */
internal val MapViewModelDefinition: Definition<MapViewModel> = {
    MapViewModel(get(), get(), get())
}
