/*
 * Enumerates two adapter kinds, SELECTION and SIMPLE, which carry no data.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.adapters

enum class AdapterType {
    SELECTION,
    SIMPLE
}
