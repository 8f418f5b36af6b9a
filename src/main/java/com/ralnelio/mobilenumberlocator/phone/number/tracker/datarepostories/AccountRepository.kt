/*
 * Wraps the app's account network calls as observable results and keeps the signed-in user in
 * local storage, both reached through DataManager. Most methods follow one pattern: build a
 * Retrofit call, create a MutableLiveData, set it to Loading(true) at once, enqueue the call, then
 * set the outcome followed by Loading(false). Callers observe that sequence instead of handling
 * callbacks themselves. The two-argument forgetPassword reports only a boolean, and registerUser
 * reports through OnApiCallback after preparing the profile image on a background thread. The user
 * property, getUserName, logout, updateUserStorage and setUserLoggedIn read or write the stored
 * user and the logged-in flag without any network call.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.datarepostories

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.getBitmap
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.resize
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toBase64String
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.DataManager
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.EmailResponse
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ForgetPassword
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ResponseObject
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ResponseResult
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ResponseType
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.UpdateUser
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.syvidor.k4retrofit.k4retro.datas.APIError
import com.syvidor.k4retrofit.k4retro.imp.KResult
import com.syvidor.k4retrofit.k4retro.utils.ErrorUtils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException

/**
 * Keeps no state of its own, so each request method returns a new LiveData that belongs to that
 * single call.
 */
class AccountRepository(private val dataManager: DataManager) {

    /**
     * Reports only whether the request got a 2xx status; the response body is ignored and there is
     * no loading state.
     */
    fun forgetPassword(email: String, password: String?): LiveData<EmailResponse> {

        val data = MutableLiveData<EmailResponse>()

        // A null password is sent as the text "null", because toString is called on the nullable
        // value.
        dataManager.apiService.mailApi.forgetPassword(ForgetPassword(email, password.toString())).enqueue(object : Callback<EmailResponse> {
            override fun onFailure(call: Call<EmailResponse>, t: Throwable) {
                // Any transport or parsing failure is reported the same way as a non-2xx reply:
                // EmailResponse(false).
                data.postValue(EmailResponse(false))
            }

            override fun onResponse(call: Call<EmailResponse>, response: Response<EmailResponse>) {
                // postValue is used here, so this method may be called from any thread, unlike the
                // setValue-based methods below.
                data.postValue(EmailResponse(response.isSuccessful))
            }
        })
        return data
    }

    /**
     * Returns the live data in the Loading(true) state; the outcome arrives later from the
     * enqueued callback.
     */
    fun sendMail(email: String, code: Int): MutableLiveData<KResult<EmailResponse>> {
        val call = dataManager.apiService.mailApi.sendMail(email, code)

        val data = MutableLiveData<KResult<EmailResponse>>()
        // Setting Loading(true) before enqueueing means an observer never sees an empty value.
        // Because setValue is used, this method must be called on the main thread.
        data.value = KResult.Loading(true)

        call.enqueue(object : Callback<EmailResponse> {
            override fun onFailure(call: Call<EmailResponse>, t: Throwable) {
                // An IOException means the request never completed, such as no connection or a
                // timeout. Any other throwable is reported as a conversion error, for example a
                // body that could not be parsed.
                data.value = when (t) {
                    is IOException -> KResult.Failure.NetworkError(call, t.message)
                    else -> KResult.Failure.ConversionError(call, t.message)
                }
                // Loading(false) is always set last. Active observers see the outcome first and
                // then the end of loading. LiveData keeps only the latest value, so an observer
                // that attaches after this sees only Loading(false).
                data.value = KResult.Loading(false)

            }

            override fun onResponse(call: Call<EmailResponse>, response: Response<EmailResponse>) {
                if (response.isSuccessful)
                    // A 2xx reply with no body makes the !! throw here instead of producing a
                    // result.
                    data.value = KResult.Success(call, response, response.body()!!)
                else {
                    // For non-2xx replies, ErrorUtils parses the error body into an APIError,
                    // which is wrapped as Failure.Error.
                    val apiError: APIError = ErrorUtils.parseError(response)
                    data.value = KResult.Failure.Error(call, apiError)
                }
                data.value = KResult.Loading(false)

            }
        })

        return data
    }


    /**
     * Sends the given user to the auth endpoint. The resulting ResponseObject is passed to
     * observers without being inspected here.
     */
    fun authUser(user: User): MutableLiveData<KResult<ResponseObject>> {

        val call = dataManager.apiService.userApi.auth(user)

        val data = MutableLiveData<KResult<ResponseObject>>()
        data.value = KResult.Loading(true)

        call.enqueue(object : Callback<ResponseObject> {
            override fun onFailure(call: Call<ResponseObject>, t: Throwable) {
                data.value = when (t) {
                    is IOException -> KResult.Failure.NetworkError(call, t.message)
                    else -> KResult.Failure.ConversionError(call, t.message)
                }
                data.value = KResult.Loading(false)

            }

            override fun onResponse(call: Call<ResponseObject>, response: Response<ResponseObject>) {
                if (response.isSuccessful) {
                    // Success only means an HTTP 2xx reply; whether the login was accepted must be
                    // read from the ResponseObject by the observer.
                    data.value = KResult.Success(call, response, response.body()!!)
                } else {
                    val apiError: APIError = ErrorUtils.parseError(response)
                    data.value = KResult.Failure.Error(call, apiError)
                }
                data.value = KResult.Loading(false)

            }
        })

        return data

    }

    /**
     * A null phone is passed to the API as the text "null", with no check here.
     */
    fun findUserByPhone(phone: String?): MutableLiveData<KResult<ResponseObject>> {

        val call = dataManager.apiService.userApi.findUserByPhone(phone.toString())

        val data = MutableLiveData<KResult<ResponseObject>>()
        data.value = KResult.Loading(true)

        call.enqueue(object : Callback<ResponseObject> {
            override fun onFailure(call: Call<ResponseObject>, t: Throwable) {
                data.value = when (t) {
                    is IOException -> KResult.Failure.NetworkError(call, t.message)
                    else -> KResult.Failure.ConversionError(call, t.message)
                }
                data.value = KResult.Loading(false)

            }

            override fun onResponse(call: Call<ResponseObject>, response: Response<ResponseObject>) {
                // A 2xx reply is wrapped as Success even if no user was found; interpreting the
                // body is left to the observer.
                if (response.isSuccessful) {
                    data.value = KResult.Success(call, response, response.body()!!)
                } else {
                    val apiError: APIError = ErrorUtils.parseError(response)
                    data.value = KResult.Failure.Error(call, apiError)
                }
                data.value = KResult.Loading(false)

            }
        })

        return data

    }


    /**
     * Sends the whole User object, not just the email, to the availability check.
     */
    fun checkEmailAvailability(user: User): MutableLiveData<KResult<ResponseObject>> {
        val call = dataManager.apiService.userApi.checkEmailIsAvailable(user)

        val data = MutableLiveData<KResult<ResponseObject>>()
        data.value = KResult.Loading(true)

        call.enqueue(object : Callback<ResponseObject> {
            override fun onFailure(call: Call<ResponseObject>, t: Throwable) {
                data.value = when (t) {
                    is IOException -> KResult.Failure.NetworkError(call, t.message)
                    else -> KResult.Failure.ConversionError(call, t.message)
                }
                data.value = KResult.Loading(false)

            }

            override fun onResponse(call: Call<ResponseObject>, response: Response<ResponseObject>) {
                if (response.isSuccessful)
                    data.value = KResult.Success(call, response, response.body()!!)
                else {
                    val apiError: APIError = ErrorUtils.parseError(response)
                    data.value = KResult.Failure.Error(call, apiError)
                }
                data.value = KResult.Loading(false)
            }
        })

        return data
    }

    /**
     * Reports through the optional callback rather than LiveData. With a null callback the request
     * still runs but nobody is notified.
     */
    fun registerUser(user: User, callback: OnApiCallback?) {
        // The loader is shown on the caller's thread before any background work starts.
        callback?.onShowLoader(true)
        // Decoding and resizing the image are done off the main thread; the request is also
        // enqueued from this background thread.
        doAsync {
            val uri = user.uri
            if (uri != null) {
                // Replaces user.image with a base64 string of the bitmap resized with an argument
                // of 225. If resize returns null, the image becomes null. When uri is null,
                // user.image is left as it was.
                user.image = uri.getBitmap().resize(225)?.toBase64String()
            }
            dataManager.apiService.userApi.registerUser(user).enqueue(object : Callback<ResponseObject> {
                override fun onFailure(call: Call<ResponseObject>, t: Throwable) {
                    // Results are switched to the UI thread so the callback can touch views, and
                    // the loader is hidden before data is delivered.
                    uiThread {
                        callback?.onShowLoader(false)
                        // Transport failures become FAILED with the throwable's message, or the
                        // text "null" if it has none.
                        callback?.onData(ResponseResult(ResponseType.FAILED, t.message.toString()))
                    }
                }

                override fun onResponse(call: Call<ResponseObject>, response: Response<ResponseObject>) {
                    uiThread {
                        callback?.onShowLoader(false)
                        // Three outcomes are possible. A 2xx reply with success=true gives SUCCESS
                        // with the server message and user. A 2xx reply with success=false gives
                        // ERROR with the server message. Any non-2xx reply gives ERROR with a
                        // fixed text.
                        if (response.isSuccessful) {
                            val responseObject: ResponseObject = response.body()!!
                            if (responseObject.success) {
                                callback?.onData(ResponseResult(ResponseType.SUCCESS, responseObject.message, responseObject.user))
                            } else
                                callback?.onData(ResponseResult(ResponseType.ERROR, body = responseObject.message))
                        } else
                            callback?.onData(ResponseResult(ResponseType.ERROR, "Something went wrong!"))
                    }
                }
            })
        }
    }


    /**
     * Read from storage on every access, so it reflects the latest stored user after logout or
     * update.
     */
    val user: User
        get() = dataManager.storageService.user


    fun getUserName(): String {
        // Joins the stored first and last names with one space; for example "Ana" and "Lee" give
        // "Ana Lee".
        return  user.firstname+" "+user.lastname
    }

    /**
     * Clears the logged-in flag first and then removes the stored user.
     */
    fun logout() {
        dataManager.storageService.setLoggedIn(false)
        dataManager.storageService.user = null
    }

    /**
     * Same Loading → outcome → Loading(false) sequence as the other calls, sending the UpdateUser
     * unchanged.
     */
    fun changePassword(updateUser: UpdateUser): MutableLiveData<KResult<ResponseObject>> {
        val call = dataManager.apiService.userApi.changePassword(updateUser)

        val data = MutableLiveData<KResult<ResponseObject>>()
        data.value = KResult.Loading(true)

        call.enqueue(object : Callback<ResponseObject> {
            override fun onFailure(call: Call<ResponseObject>, t: Throwable) {
                data.value = when (t) {
                    is IOException -> KResult.Failure.NetworkError(call, t.message)
                    else -> KResult.Failure.ConversionError(call, t.message)
                }
                data.value = KResult.Loading(false)

            }

            override fun onResponse(call: Call<ResponseObject>, response: Response<ResponseObject>) {
                if (response.isSuccessful)
                    data.value = KResult.Success(call, response, response.body()!!)
                else {
                    val apiError: APIError = ErrorUtils.parseError(response)
                    data.value = KResult.Failure.Error(call, apiError)
                }
                data.value = KResult.Loading(false)
            }
        })

        return data
    }

    /**
     * Only sends the update. The stored copy is not changed here; updateUserStorage does that
     * separately.
     */
    fun updateProfile(updateUser: UpdateUser): MutableLiveData<KResult<ResponseObject>> {
        val call = dataManager.apiService.userApi.updateProfile(updateUser)

        val data = MutableLiveData<KResult<ResponseObject>>()
        data.value = KResult.Loading(true)

        call.enqueue(object : Callback<ResponseObject> {
            override fun onFailure(call: Call<ResponseObject>, t: Throwable) {
                data.value = when (t) {
                    is IOException -> KResult.Failure.NetworkError(call, t.message)
                    else -> KResult.Failure.ConversionError(call, t.message)
                }
                data.value = KResult.Loading(false)

            }

            override fun onResponse(call: Call<ResponseObject>, response: Response<ResponseObject>) {
                if (response.isSuccessful)
                    data.value = KResult.Success(call, response, response.body()!!)
                else {
                    val apiError: APIError = ErrorUtils.parseError(response)
                    data.value = KResult.Failure.Error(call, apiError)
                }
                data.value = KResult.Loading(false)
            }
        })

        return data
    }

    /**
     * Creating the LiveData before the call makes no difference, since nothing is emitted until
     * Loading(true) is set.
     */
    fun updateProfilePic(updateUser: UpdateUser): MutableLiveData<KResult<ResponseObject>> {
        val data = MutableLiveData<KResult<ResponseObject>>()
        val call = dataManager.apiService.userApi.updateProfilePic(updateUser)

        data.value = KResult.Loading(true)

        call.enqueue(object : Callback<ResponseObject> {
            override fun onFailure(call: Call<ResponseObject>, t: Throwable) {
                data.value = when (t) {
                    is IOException -> KResult.Failure.NetworkError(call, t.message)
                    else -> KResult.Failure.ConversionError(call, t.message)
                }
                data.value = KResult.Loading(false)

            }

            override fun onResponse(call: Call<ResponseObject>, response: Response<ResponseObject>) {
                if (response.isSuccessful) {
                    data.value = KResult.Success(call, response, response.body()!!)
                } else {
                    val apiError: APIError = ErrorUtils.parseError(response)
                    data.value = KResult.Failure.Error(call, apiError)
                }
                data.value = KResult.Loading(false)

            }
        })

        return data
    }

    /**
     * This overload uses the user API with only the email and returns a full KResult, unlike the
     * two-argument version above.
     */
    fun forgetPassword(email: String): LiveData<KResult<ResponseObject>> {

        val call = dataManager.apiService.userApi.forgetPassword(ForgetPassword(email))

        val data = MutableLiveData<KResult<ResponseObject>>()
        data.value = KResult.Loading(true)

        call.enqueue(object : Callback<ResponseObject> {
            override fun onFailure(call: Call<ResponseObject>, t: Throwable) {
                data.value = when (t) {
                    is IOException -> KResult.Failure.NetworkError(call, t.message)
                    else -> KResult.Failure.ConversionError(call, t.message)
                }
                data.value = KResult.Loading(false)

            }

            override fun onResponse(call: Call<ResponseObject>, response: Response<ResponseObject>) {
                if (response.isSuccessful)
                    data.value = KResult.Success(call, response, response.body()!!)
                else {
                    val apiError: APIError = ErrorUtils.parseError(response)
                    data.value = KResult.Failure.Error(call, apiError)
                }
                data.value = KResult.Loading(false)

            }
        })
        return data
    }

    /**
     * Copies only first and last name from the update; every other stored field keeps its value.
     */
    fun updateUserStorage(updateUser: UpdateUser) {
        val user = this.user
        user.firstname = updateUser.firstname
        user.lastname = updateUser.lastname
        // Writing the user back is what saves the change, since the user getter reads from storage
        // on every access.
        dataManager.storageService.user = user
    }

    /**
     * The logged-in flag is set to true even when user is null.
     */
    fun setUserLoggedIn(user: User?) {
        dataManager.storageService.setLoggedIn(true)
        dataManager.storageService.user = user
    }

    /**
     * A null email is passed to the API as the text "null", which matches no account.
     */
    fun userFindByEmail(email: String?): MutableLiveData<KResult<ResponseObject>> {
        val call = dataManager.apiService.userApi.findByEmail(email.toString())
        val data = MutableLiveData<KResult<ResponseObject>>()
        data.value = KResult.Loading(true)
        // Follows the same callback handling as the other lookups: a network failure or a non-2xx
        // reply ends in a Failure result, then Loading(false).
        call.enqueue(object : Callback<ResponseObject> {
            override fun onFailure(call: Call<ResponseObject>, t: Throwable) {
                data.value = when (t) {
                    is IOException -> KResult.Failure.NetworkError(call, t.message)
                    else -> KResult.Failure.ConversionError(call, t.message)
                }
                data.value = KResult.Loading(false)

            }

            override fun onResponse(call: Call<ResponseObject>, response: Response<ResponseObject>) {
                if (response.isSuccessful)
                    data.value = KResult.Success(call, response, response.body()!!)
                else {
                    val apiError: APIError = ErrorUtils.parseError(response)
                    data.value = KResult.Failure.Error(call, apiError)
                }
                data.value = KResult.Loading(false)

            }
        })

        return data
    }
}
