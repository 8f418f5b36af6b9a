/*
 * Koin definition that builds a new TimeAdapter with no dependencies or parameters.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import com.ralnelio.mobilenumberlocator.phone.number.tracker.customdialogs.TimeAdapter

import org.koin.core.definition.Definition

internal val TimeAdapterDefinition: Definition<TimeAdapter> = {
    TimeAdapter()
}
