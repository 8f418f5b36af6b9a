/*
 * Builds a PagerAdapter for Koin around the FragmentManager that the caller passes as the first
 * injection parameter.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.modules

import androidx.fragment.app.FragmentManager

import com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters.PagerAdapter

import org.koin.core.definition.Definition

internal val PagerAdapterDefinition: Definition<PagerAdapter> = {
    val fragmentManager = it.component1<FragmentManager>()
    PagerAdapter(fragmentManager)
}
