package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.services

import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

/**
 * The app's own Retrofit ApiService against the backend replacement at R.string.base_url:
 * register, log in, and a wrong password is refused.
 */
@RunWith(RobolectricTestRunner::class)
class ApiServiceTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun registerThenLogInThenWrongPasswordIsRefused() {
        StubServer.start(StubServer.DEFAULT_PORT)
        val userApi = ApiService().userApi
        val unique = System.nanoTime() % 1_000_000_000
        val email = "ann$unique@example.com"

        val registered = userApi.registerUser(
            User(firstname = "Ann", lastname = "Lee", email = email, phone = "44$unique", password = "secret1")
        ).execute().body()!!
        assertTrue(registered.success)
        assertTrue(registered.user!!._id > 0)

        val login = userApi.auth(User(email = email, password = "secret1")).execute().body()!!
        assertTrue(login.success)
        assertEquals(registered.user!!._id, login.user!!._id)
        assertEquals("Ann", login.user!!.firstname)

        val refused = userApi.auth(User(email = email, password = "wrong")).execute().body()!!
        assertFalse(refused.success)
        assertNull(refused.user)
    }
}
