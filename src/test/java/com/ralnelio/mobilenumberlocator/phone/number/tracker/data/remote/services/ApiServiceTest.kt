/*
 * Registers a user through AppTestSupport, then calls the app's ApiService auth endpoint twice
 * with a synchronous execute(). The right password yields a success body carrying the same user,
 * and a wrong one yields a body with success false and no user. Refusal therefore arrives as a
 * normal response body, not as an HTTP error. tearDown resets the shared test support after the
 * test.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.services

import com.ralnelio.mobilenumberlocator.phone.number.tracker.AppTestSupport
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's own Retrofit ApiService against the backend replacement at R.string.base_url:
 * register, log in, and a wrong password is refused.
 */
@RunWith(RobolectricTestRunner::class)
class ApiServiceTest {

    @After
    fun tearDown() = AppTestSupport.reset()

    @Test
    fun registerThenLogInThenWrongPasswordIsRefused() {
        val user = AppTestSupport.register("Ann", password = "secret1")
        // A positive _id shows that the backend assigned an id at registration.
        assertTrue(user._id > 0)
        val userApi = ApiService().userApi

        val login = userApi.auth(User(email = user.email, password = "secret1")).execute().body()!!
        assertTrue(login.success)
        assertEquals(user._id, login.user!!._id)
        assertEquals("Ann", login.user!!.firstname)

        // body()!! would throw if the refusal came back without a body.
        val refused = userApi.auth(User(email = user.email, password = "wrong")).execute().body()!!
        assertFalse(refused.success)
        assertNull(refused.user)
    }
}
