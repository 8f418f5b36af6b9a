/*
 * Wraps one Socket.IO client that carries chat, group and location-sharing traffic between the app
 * and the server. The companion invoke creates a single process-wide instance. That instance
 * builds the socket when a user is logged in, and connect() opens it and tracks a connected flag
 * through the server's "success" and disconnect events. Outgoing data goes out in two ways:
 * assigning a property, whose setter emits the value as JSON under a SocketEvents name, or calling
 * a send, leave or delete method that returns a LiveData filled from the server's acknowledgement.
 * Incoming events reach callers through on... getters, which each attach a fresh listener that
 * parses the first argument with fromJson and posts it. Handlers registered through onBackground
 * are recorded so offBackground can remove them together, and every emit, on and off is skipped
 * while the socket is null.
 */
package com.ralnelio.mobilenumberlocator.phone.number.tracker.data.sockets

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.Ack
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket
import com.ralnelio.mobilenumberlocator.phone.number.tracker.R
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.fromJson
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.log
import com.ralnelio.mobilenumberlocator.phone.number.tracker.baseUtils.toJson
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Conversation
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.ConversationReply
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.GroupReply
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.GroupUser
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.JoinGroup
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.LeaveGroup
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.LocationShare
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.OnlineStatus
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.UserTyping
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.sockets.SocketEvents.*
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Events
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.MobileNumberTrackerApp
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.Utils
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList

/**
 * The constructor is private, so instances come only from the companion invoke, which keeps one
 * per process.
 */
class SocketApi private constructor(private val storageService: StorageService) {

    /**
     * Filled only by the background handler from onStopPrivateLocationUpdate. Unlike the on...
     * getters, this is one shared LiveData, so every observer sees the same stop events.
     */
    val onStopLocationUpdate = MutableLiveData<LocationShare>()
    /**
     * Filled only by the background handler from onStopGroupLocationUpdateNotification, and shared
     * by all observers in the same way.
     */
    val onStopGroupLocationUpdate = MutableLiveData<LocationShare>()

    /**
     * Stays null until connectSocket runs with a logged-in user, and is replaced by a new object
     * each time connectSocket succeeds.
     */
    var socket: Socket? = null

    var changeUserOnlineStatus: OnlineStatus? = null
        set(value) {
            // Assigning emits first and stores second, so the emit happens even when the new value
            // equals the old one, and assigning null sends a null payload. Every setter property
            // below follows this pattern; the stored field only records the last value sent.
            socket?.emit(USER_OFFLINE.name, value?.toJson())
            field = value
        }

    var postStopLocationUpdate: LocationShare? = null
        set(value) {
            socket?.emit(STOP_PRIVATE_LOCATION.name, value?.toJson())
            field = value
        }

    var postStopGroupLocationUpdate: LocationShare? = null
        set(value) {
            socket?.emit(STOP_GROUP_LOCATION.name, value?.toJson())
            field = value
        }

    var postGroupLocationUpdate: LocationShare? = null
        set(value) {
            socket?.emit(GROUP_LOCATION.name, value?.toJson())
            field = value
        }

    var groupUsers: Group? = null
        set(value) {
            socket?.emit(SocketEvents.GROUP_USERS.name, value?.toJson())
            field = value
        }

    var postLocationUpdate: LocationShare? = null
        set(value) {
            socket?.emit(PRIVATE_LOCATION.name, value?.toJson())
            field = value
        }

    var joinGroup: JoinGroup? = null
        set(value) {
            socket?.emit(JOIN_USER_GROUP.name, value?.toJson())
            field = value
        }

    var joinCircle: Group? = null
        set(value) {
            socket?.emit(JOIN_CIRCLE.name, value?.toJson())
            field = value
        }

    var joinConversationRoom: Conversation? = null
        set(value) {
            socket?.emit(JOIN_CONVERSATION_ROOM.name, value?.toJson())
            field = value
        }

    var joinRoom: Conversation? = null
        set(value) {
            socket?.emit(JOIN_ROOM.name, value?.toJson())
            field = value
        }

    private val roomConnectedCallback = Emitter.Listener {

    }


    var getFriendDetail: User? = null
        set(value) {
            socket?.emit(SocketEvents.FRIEND_DETAIL.name, value?.toJson())
            field = value
        }

    var userTyping: UserTyping? = null
        set(value) {
            socket?.emit(USER_TYPING.name, value?.toJson())
            field = value
        }

    companion object {
        /**
         * Volatile because it is written inside socket listeners and read through isConnected,
         * possibly on different threads.
         */
        @Volatile
        private var mIsConnected = false
        /**
         * Read and written only inside the synchronized block in invoke.
         */
        private var instance: SocketApi? = null

        /**
         * Returns the existing instance when there is one, so the storageService passed on later
         * calls is ignored. For example, invoke(a) followed by invoke(b) returns the object built
         * with a both times.
         */
        operator fun invoke(storageService: StorageService): SocketApi {
            synchronized(this) {
                return instance ?: SocketApi(storageService).also { instance = it }
            }
        }
    }


    init {
        // Construction only builds the socket. Nothing is opened until connect() is called.
        connectSocket()
    }

    /**
     * When no user is logged in, this does nothing and any existing socket stays as it was.
     * Listeners attached to an earlier socket are not carried over, so connect() and the on...
     * getters must be used again after a new socket is built.
     */
    fun connectSocket() {
        if (storageService.isLoggedIn()) {
            val opts = IO.Options()
            // Sends the logged-in user's _id as a query parameter of the connection.
            opts.query = "_id=${storageService.user._id}"
            socket = IO.socket(MobileNumberTrackerApp.instance.getString(R.string.base_url), opts)
            // A new socket has not been confirmed by the server yet.
            mIsConnected = false
        }
    }



    /**
     * args[0] must be a JSONObject holding a socketId string. Any other type throws
     * ClassCastException, and a missing key throws JSONException, inside the listener.
     */
    private val onSuccessCallback = Emitter.Listener { args ->
        val data = args[0] as JSONObject
        val socketId = data.getString("socketId")
        MobileNumberTrackerApp.instance.log(socketId.toString())
        // Only the "success" event from the server sets this flag, and a disconnect clears it.
        // It lives in the companion, so it is shared by the whole process.
        mIsConnected = true
    }

    private val onDisconnectCallback = Emitter.Listener { mIsConnected = false }

    /**
     * True only between the server's success event and the next disconnect or connectSocket call.
     * A socket that has only started connecting reports false.
     */
    fun isConnected(): Boolean {
        return mIsConnected
    }

    /**
     * Opens the socket and then attaches the status handlers. It does nothing when logged out or
     * when connectSocket has not built a socket.
     */
    fun connect() {
        if (storageService.isLoggedIn()) {
            socket?.connect()
            socket?.on("success", onSuccessCallback)
            socket?.on(Socket.EVENT_DISCONNECT, onDisconnectCallback)
            socket?.on("RoomConnected", roomConnectedCallback)
        }
    }

    fun messageSeen(messageSeen: ConversationReply?) {
        socket?.emit(SocketEvents.MESSAGE_SEEN.name, messageSeen?.toJson())
    }

    /**
     * Each read of an on... property creates a new LiveData and adds another listener to the socket. Earlier
     * listeners stay attached and keep posting to their own LiveData, so call it once per
     * observer.
     */
    val onMessageSeen: MutableLiveData<ConversationReply> get() {
        val data = MutableLiveData<ConversationReply>()
        socket?.on(SocketEvents.ON_MESSAGE_SEEN.name) {
            if (!it.isNullOrEmpty())
                // Only the first argument is used; it is turned back into a JSON string and parsed
                // by fromJson. postValue can be called off the main thread, and values posted in
                // quick succession may be merged so observers see only the latest.
                data.postValue(it[0].toString().fromJson(ConversationReply::class.java))
        }
        return data
    }


    val onChatConversation: MutableLiveData<List<ConversationReply>> get() {
        val data = MutableLiveData<List<ConversationReply>>()
        socket?.on(CONVERSATION_CHAT.name) {
            // An empty list is posted when the event carries no arguments, so observers still get
            // a value in that case.
            val replies = ArrayList<ConversationReply>()
            MobileNumberTrackerApp.instance.log(it.toString())
            if (it.isNotEmpty()) {
                // The first argument must be a JSONArray, and each element becomes one
                // ConversationReply in order. For example, an array of three objects posts a list
                // of size three.
                val array = it[0] as JSONArray
                for (i in 0 until array.length()) {
                    replies.add(
                        array.getJSONObject(i).toString().fromJson(ConversationReply::class.java)
                    )
                }
            }
            data.postValue(replies)
        }
        return data
    }

    /**
     * Sends a chat message
     *
     * @param conversationReply message to send
     * @return data filled with the reply the server acknowledges
     */
    fun sendMessage(
        conversationReply: ConversationReply?
    ): MutableLiveData<ConversationReply> {
        // If socket is null, nothing is sent and this LiveData never receives a value.
        val data = MutableLiveData<ConversationReply>()
        socket?.emit(
            SocketEvents.MESSAGE.name, conversationReply?.toJson(),
            object : Ack {
                override fun call(vararg args: Any?) {
                    // An ack with no arguments also leaves the LiveData without a value.
                    if (args.isNotEmpty()) {
                        data.postValue(args[0].toString().fromJson(ConversationReply::class.java))
                    }
                }
            }
        )
        return data
    }

    /**
     * Each read adds another ON_MESSAGE listener. The handler from onMessageBackground, when
     * registered, listens to the same event and fires alongside it.
     */
    val onMessage: MutableLiveData<ConversationReply> get() {
        val data = MutableLiveData<ConversationReply>()
        socket?.on(SocketEvents.ON_MESSAGE.name) {
            if (it.isNotEmpty())
                data.postValue(it[0].toString().fromJson(ConversationReply::class.java))
        }
        return data
    }

    val onOnlineStatus: MutableLiveData<OnlineStatus> get() {
        val data = MutableLiveData<OnlineStatus>()
        socket?.on(SocketEvents.ON_USER_ONLINE_STATUS.name) {
            if (it.isNotEmpty()) {
                data.postValue(it[0].toString().fromJson(OnlineStatus::class.java))
            }
        }
        return data
    }

    val onUserTyping: MutableLiveData<UserTyping> get() {
        val data = MutableLiveData<UserTyping>()
        socket?.on(SocketEvents.ON_USER_TYPING.name) {
            if (it.isNotEmpty()) {
                data.postValue(it[0].toString().fromJson(UserTyping::class.java))
            }
        }
        return data
    }

    val onFriendDetail: MutableLiveData<User> get() {
        val data = MutableLiveData<User>()
        socket?.on(SocketEvents.ON_FRIEND_DETAIL.name) {
            if (it.isNotEmpty())
                data.postValue(it[0].toString().fromJson(User::class.java))
        }
        return data
    }

    val onLocationUpdate: MutableLiveData<LocationShare> get() {
        val data = MutableLiveData<LocationShare>()
        socket?.on(SocketEvents.ON_PRIVATE_LOCATION.name) {
            if (it.isNotEmpty()) {
                data.postValue(it[0].toString().fromJson(LocationShare::class.java))
            }
        }
        return data
    }

    /**
     * Returned as read-only LiveData, unlike the sibling getters, so callers cannot post to it.
     */
    val onGroupMessage: LiveData<GroupReply> get() {
        val data = MutableLiveData<GroupReply>()
        socket?.on(SocketEvents.ON_GROUP_MESSAGE.name) {
            if (it.isNotEmpty()) {
                data.postValue(it[0].toString().fromJson(GroupReply::class.java))
            }
        }
        return data
    }

    /**
     * Follows the same ack flow as sendMessage, but for GROUP_MESSAGE and GroupReply. A null
     * socket or an empty ack leaves the result without a value.
     */
    fun sendGroupMessage(groupReply: GroupReply?): MutableLiveData<GroupReply> {
        val data = MutableLiveData<GroupReply>()
        socket?.emit(
            SocketEvents.GROUP_MESSAGE.name, groupReply?.toJson(),
            object : Ack {
                override fun call(vararg args: Any?) {
                    if (args.isNotEmpty()) {
                        data.postValue(args[0].toString().fromJson(GroupReply::class.java))
                    }
                }
            }
        )
        return data
    }

    val onUserGroupJoined: MutableLiveData<String> get() {
        val data = MutableLiveData<String>()
        socket?.on(SocketEvents.ON_JOINED_USER_GROUP.name) {
            if (it.isNotEmpty()) {
                // Posts the first argument's string form without parsing, whatever its JSON type.
                data.postValue(it[0].toString())
            }
        }
        return data
    }

    val onGroupUsers: MutableLiveData<List<User>> get() {
        val data = MutableLiveData<List<User>>()
        socket?.on(SocketEvents.ON_GROUP_USERS.name) {
            val users = ArrayList<User>()
            if (it.isNotEmpty()) {
                // Parsed the same way as onChatConversation, but into User objects. A missing
                // argument posts an empty list.
                val array = it[0] as JSONArray
                for (i in 0 until array.length()) {
                    users.add(
                        array.getJSONObject(i).toString().fromJson(User::class.java)
                    )
                }
            }
            data.postValue(users)
        }
        return data
    }

    val onGroupLocationUpdates: MutableLiveData<LocationShare> get() {
        val data = MutableLiveData<LocationShare>()
        socket?.on(SocketEvents.ON_GROUP_LOCATION.name) {
            if (it.isNotEmpty()) {
                data.postValue(it[0].toString().fromJson(LocationShare::class.java))
            }
        }
        return data
    }


    /**
     * The handlers that the service puts on the socket, through the on...Background functions
     * below, kept so that offBackground can take them off again when the service goes.
     */
    private val backgroundListeners = ArrayList<Pair<String, Emitter.Listener>>()

    /**
     * Stores the exact listener object with its event name, because off needs that same object to
     * detach it.
     */
    fun onBackground(event: SocketEvents, listener: Emitter.Listener) {
        socket?.on(event.name, listener)
        backgroundListeners.add(event.name to listener)
    }

    /**
     * Removes only listeners recorded by onBackground; listeners from the on... getters and
     * connect stay attached. The list is cleared afterwards, so a second call removes nothing.
     */
    fun offBackground() {
        backgroundListeners.forEach { (event, listener) -> socket?.off(event, listener) }
        backgroundListeners.clear()
    }

    /**
     * This adds a second ON_MESSAGE listener alongside any from onMessage, so both fire for
     * each message. This one shows a notification only while the app is not in the foreground.
     */
    fun onMessageBackground(context: Context) {
        onBackground(SocketEvents.ON_MESSAGE) {
            // appIsForeground is read each time an event arrives, not when the listener is
            // registered.
            if (!MobileNumberTrackerApp.appIsForeground) {
                if (it.isNotEmpty()) {
                    val reply = it[0].toString().fromJson(ConversationReply::class.java)
                    Utils.generateNotification(context, reply)
                }
            }
        }
    }


    fun onGroupMessageBackground(context: Context) {
        // The group counterpart of onMessageBackground: it parses a GroupReply and notifies only
        // while the app is not in the foreground.
        onBackground(SocketEvents.ON_GROUP_MESSAGE) {
            if (!MobileNumberTrackerApp.appIsForeground) {
                if (it.isNotEmpty()) {
                    val reply = it[0].toString().fromJson(GroupReply::class.java)
                    Utils.generateGroupNotification(context, reply)
                }
            }
        }
    }

    fun onAddedToGroup(context: Context) {
        // Unlike the message handlers, this runs whether or not the app is in the foreground. It
        // posts an EventBus AddToGroup event and then always shows a notification.
        onBackground(SocketEvents.ON_ADDED_TO_GROUP) {
            if (!it.isNullOrEmpty()) {
                val group = it[0].toString().fromJson(Group::class.java)
                EventBus.getDefault().post(Events.AddToGroup(group))
                Utils.generateGroupAddedNotification(context, group)
            }
        }
    }


    fun getGroupChat(group: Group?): LiveData<List<GroupReply>> {
        // Emits the request first and then attaches a new ON_GROUP_CHAT listener. Each call adds
        // another listener, and every one of them posts to its own LiveData whenever any
        // ON_GROUP_CHAT arrives.
        socket?.emit(SocketEvents.GROUP_CHAT.name, group?.toJson())
        val data = MutableLiveData<List<GroupReply>>()
        socket?.on(SocketEvents.ON_GROUP_CHAT.name) {
            val replies = ArrayList<GroupReply>()
            if (it.isNotEmpty()) {
                val array = it[0] as JSONArray
                for (i in 0 until array.length()) {
                    replies.add(
                        array.getJSONObject(i).toString().fromJson(GroupReply::class.java)
                    )
                }
            }
            data.postValue(replies)
        }
        return data
    }


    val onAddGroupUsers: MutableLiveData<Group> get() {
        val data = MutableLiveData<Group>()
        socket?.on(SocketEvents.ON_ADD_GROUP_USERS.name) {
            if (!it.isNullOrEmpty()) {
                data.postValue(it[0].toString().fromJson(Group::class.java))
            }
        }
        return data
    }

    fun addUserInGroup(group: Group) {
        // No ack is requested here, so nothing is returned to the caller.
        socket?.emit(SocketEvents.ADD_GROUP_USERS.name, group.toJson())
    }

    fun removeFromGroup(groupUser: GroupUser) {
        socket?.emit(REMOVE_USER_FROM_GROUP.name, groupUser.toJson())
    }

    /**
     * The result arrives only through the server's ack on this emit. ON_LEAVE_GROUP broadcasts are
     * handled separately by onLeaveGroup.
     */
    fun leaveGroup(leaveGroup: LeaveGroup): MutableLiveData<LeaveGroup> {
        val data = MutableLiveData<LeaveGroup>()
        socket?.emit(LEAVE_GROUP.name, leaveGroup.toJson(), object : Ack {
            override fun call(vararg args: Any?) {
                if (args.isNotEmpty()) {
                    data.postValue(args[0].toString().fromJson(LeaveGroup::class.java))
                }
            }
        })
        return data
    }

    fun deleteGroup(group: Group): MutableLiveData<Group> {
        val data = MutableLiveData<Group>()
        // Works like leaveGroup: the returned LiveData gets the Group from the server's ack, or
        // stays empty when the ack has no arguments or the socket is null.
        socket?.emit(DELETE_GROUP.name, group.toJson(), object : Ack {
            override fun call(vararg args: Any?) {
                if (args.isNotEmpty()) {
                    data.postValue(args[0].toString().fromJson(Group::class.java))
                }
            }
        })
        return data
    }

    val onDeleteGroup: MutableLiveData<Group> get() {
        val data = MutableLiveData<Group>()
        socket?.on(ON_DELETE_GROUP.name) {
            if (!it.isNullOrEmpty()) {
                data.postValue(it[0].toString().fromJson(Group::class.java))
            }
        }
        return data
    }

    val onLeaveGroup: MutableLiveData<LeaveGroup> get() {
        val data = MutableLiveData<LeaveGroup>()
        socket?.on(ON_LEAVE_GROUP.name) {
            if (!it.isNullOrEmpty()) {
                data.postValue(it[0].toString().fromJson(LeaveGroup::class.java))
            }
        }
        return data
    }

    val onUserRemovedFromGroup: MutableLiveData<GroupUser> get() {
        val data = MutableLiveData<GroupUser>()
        socket?.on(SocketEvents.ON_USER_REMOVED_FROM_GROUP.name) {
            if (!it.isNullOrEmpty()) {
                data.postValue(it[0].toString().fromJson(GroupUser::class.java))
            }
        }
        return data
    }

    /**
     * This shares ON_USER_REMOVED_FROM_GROUP with the onUserRemovedFromGroup property, but notifies only
     * when the removed user is the logged-in user.
     */
    fun onUserRemovedFromGroup(context: Context) {
        onBackground(SocketEvents.ON_USER_REMOVED_FROM_GROUP) {
            if (!it.isNullOrEmpty()) {
                val groupUser = it[0].toString().fromJson(GroupUser::class.java)
                // storageService.user is read when each event arrives, so its _id is compared with
                // the removed user's _id at that time.
                if (storageService.user._id == groupUser.user._id) {
                    Utils.generateRemovedUserNotification(context, groupUser)
                }
            }
        }
    }

    fun onStopPrivateLocationUpdate(context: Context) {
        // Posts the share to the shared onStopLocationUpdate and shows a notification, whether or
        // not the app is in the foreground.
        onBackground(SocketEvents.ON_STOP_PRIVATE_LOCATION) {
            if (it.isNotEmpty()) {
                val share = it[0].toString().fromJson(LocationShare::class.java)
                onStopLocationUpdate.postValue(share)
                Utils.generateLocationUpdatesNotification(context, share)
            }
        }
    }

    fun onStopGroupLocationUpdateNotification(context: Context) {
        // The group counterpart: it posts to onStopGroupLocationUpdate and uses the same
        // notification helper as the private stop handler.
        onBackground(SocketEvents.ON_STOP_GROUP_LOCATION) {
            if (it.isNotEmpty()) {
                val share = it[0].toString().fromJson(LocationShare::class.java)
                onStopGroupLocationUpdate.postValue(share)
                Utils.generateLocationUpdatesNotification(context, share)
            }
        }
    }


}
