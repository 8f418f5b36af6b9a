/*
 * Builds one Retrofit setup over an OkHttp client with 60-second read, write and connect timeouts,
 * then creates typed proxies for the user, conversation, group and mail routes and hands them out
 * through read-only properties. The constructor does all the work: the init block fills the four
 * lateinit fields, so the getters at the bottom can be read as soon as construction returns. Each
 * interface method only builds a Call; no request goes out until the caller executes or enqueues
 * it, and the caller chooses the thread and handles the response or failure.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.services

import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Conversation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ConversationFriend
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.EmailResponse
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ForgetPassword
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.JSON
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.JoinGroup
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ResponseObject
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.UpdateUser
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.UserContact
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.MobileNumberTrackerApp
import com.syvidor.k4retrofit.k4retro.KRetrofitApi
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import java.util.concurrent.TimeUnit

/**
 * Api Service class representing all routes
 */
class ApiService {

    /**
     * Assigned only in init; the public getters read these, and construction always finishes init
     * before any getter can be called.
     */
    private lateinit var mUserApi: UserApi
    private lateinit var mConversationApi: ConversationApi
    private lateinit var mGroupApi: GroupApi
    private lateinit var mMailApi: EmailApi

    init {
        // A connect that stalls, or a read or write that makes no progress, fails only after a
        // minute, and the error reaches the caller through the Call's failure path.
        val okHttpClient = OkHttpClient.Builder()
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .connectTimeout(60, TimeUnit.SECONDS)
            .build()

        // The trailing slash matters because Retrofit resolves the route paths below, which have
        // no leading slash, against this base, giving for example <base_url>/v1/users/auth. This
        // must run before the create calls, which read the Retrofit instance it sets up.
        KRetrofitApi.initialize(MobileNumberTrackerApp.instance.getString(R.string.base_url) + "/v1/", okHttpClient)
        mUserApi = KRetrofitApi.retrofit.create(UserApi::class.java)
        mConversationApi = KRetrofitApi.retrofit.create(ConversationApi::class.java)
        mGroupApi = KRetrofitApi.retrofit.create(GroupApi::class.java)
        mMailApi=KRetrofitApi.retrofit.create(EmailApi::class.java)
    }

    /**
     * Account routes; eight of the ten POST a model as the request body, the two finders use GET
     * with a path value, and all answer with ResponseObject except findUsersContact, which returns
     * UserContact.
     */
    interface UserApi {

        @POST("users/forget/password")
        fun forgetPassword(@Body forgetPassword: ForgetPassword): Call<ResponseObject>

        @POST("users/profile/update")
        fun updateProfile(@Body updateUser: UpdateUser): Call<ResponseObject>

         @POST("users/profile/pic")
         fun updateProfilePic(@Body updateUser: UpdateUser): Call<ResponseObject>

         @POST("users/register")
         fun registerUser(@Body user: User): Call<ResponseObject>

         @POST("users/auth")
         fun auth(@Body user: User): Call<ResponseObject>

        @POST("users/email/check")
        fun checkEmailIsAvailable(@Body user: User): Call<ResponseObject>

         /**
          * The value goes into the URL path; Retrofit encodes path values by default, so a '/'
          * inside it does not split the route.
          */
         @GET("users/find/email/{email}")
         fun findByEmail(@Path("email")email:String): Call<ResponseObject>

        @GET("users/find/phone/{phone}")
        fun findUserByPhone(@Path("phone")phone:String): Call<ResponseObject>

         @POST("users/contacts/find")
         fun findUsersContact( @Body json:JSON): Call<UserContact>

        @POST("users/change/password")
        fun changePassword(@Body updateUser: UpdateUser): Call<ResponseObject>


}
    interface ConversationApi {
        @POST("conversations/create")
        fun createConversation(@Body conversationFriend: ConversationFriend): Call<Conversation>

        @GET("conversations/find/{userId}")
        fun findConversationByUserId(@Path("userId")userId:Long):Call<List<Conversation>>
    }

    /**
     * createGroup, editGroupTitle and changeGroupCover each send a whole Group and get a Group
     * back, while joinGroup sends a JoinGroup and gets a ResponseObject.
     */
    interface GroupApi{

        @POST("groups/create")
        fun createGroup(@Body group: Group):Call<Group>

        @GET("groups/find/{userId}")
        fun findGroupsByUserId(@Path("userId")userId:Long):Call<List<Group>>

        @POST("groups/user/add")
        fun joinGroup(@Body joinGroup: JoinGroup):Call<ResponseObject>

        @POST("groups/edit/title")
        fun editGroupTitle(@Body group: Group):Call<Group>

        @POST("groups/edit/cover")
        fun changeGroupCover(@Body group: Group):Call<Group>
    }

    interface EmailApi{

        /**
         * Both values go into the path, so an address and the code 4821 become mail/<encoded
         * address>/4821.
         */
        @GET("mail/{email}/{code}")
        fun sendMail(@Path("email")email:String,@Path("code")code:Int):Call<EmailResponse>

        /**
         * Posts the same ForgetPassword body as UserApi.forgetPassword but to mail/password and
         * answers with EmailResponse, so the two are separate requests.
         */
        @POST("mail/password")
        fun forgetPassword(@Body forgetPassword: ForgetPassword):Call<EmailResponse>

    }

    /**
     * Each getter returns the proxy made in init, the same instance on every access for the life
     * of this ApiService.
     */
    val userApi:UserApi get() = mUserApi
    val conversationApi:ConversationApi get() = mConversationApi
    val groupApi: GroupApi get() = mGroupApi
    val mailApi: EmailApi get() = mMailApi


}
