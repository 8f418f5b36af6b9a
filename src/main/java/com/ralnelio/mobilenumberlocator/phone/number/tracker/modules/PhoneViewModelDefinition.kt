package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.phone.PhoneViewModel

import org.koin.core.definition.Definition

/**
 * The one dependency comes from the Koin scope when this is requested.
 */
internal val PhoneViewModelDefinition: Definition<PhoneViewModel> = {
    PhoneViewModel(get())
}
