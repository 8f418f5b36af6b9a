/*
 * Names the two screens the splash screen can lead to.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.viewmodels

sealed class SplashState {
    object HomeActivity: SplashState()
    object AccountActivity: SplashState()
}
