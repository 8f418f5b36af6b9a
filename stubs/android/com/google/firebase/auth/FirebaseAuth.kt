// Stand-in for Firebase Auth (com.google.firebase.auth, not served here; a sign-in service, not
// rebuilt): signInWithCredential checks nothing and completes at once through a play-services Task.
// The signed-in user is read from the Google ID token the credential carries (the "email" claim of
// its JWT payload, unverified); a token without one signs in no user. No account is made up.
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class FirebaseAuth private constructor() {

    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        currentUser = emailClaim(credential.idToken)?.let { FirebaseUser(it) }
        return Tasks.forResult(AuthResult())
    }

    private fun emailClaim(idToken: String?): String? = try {
        val payload = idToken!!.split('.')[1]
        val claims = JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)))
        claims.optString("email").ifEmpty { null }
    } catch (e: Exception) {
        null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(val email: String)

class AuthResult internal constructor()

class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}
