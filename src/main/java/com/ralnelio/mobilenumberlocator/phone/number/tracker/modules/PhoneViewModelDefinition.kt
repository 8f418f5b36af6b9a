/*
 * Creates PhoneViewModel for Koin, with its single dependency resolved from the container by type.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.fragments.userregisteration.phone.PhoneViewModel

import org.koin.core.definition.Definition

internal val PhoneViewModelDefinition: Definition<PhoneViewModel> = {
    PhoneViewModel(get())
}
