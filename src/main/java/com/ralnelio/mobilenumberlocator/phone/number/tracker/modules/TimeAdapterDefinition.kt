package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.customdialogs.TimeAdapter

import org.koin.core.definition.Definition

/**
 * Takes no dependencies; any parameters passed by the caller are ignored.
 */
internal val TimeAdapterDefinition: Definition<TimeAdapter> = {
    TimeAdapter()
}
