// Stands in for the socket.io half of the app's backend (not part of this tree): every event that
// data/sockets/SocketApi.kt emits (names from data/sockets/SocketEvents.kt), answered, acked and
// relayed to the right sockets and rooms from the in-memory Store. Payloads are read both as a
// JSON string (the app emits toJson() strings) and as a JSON object.
package stubserver

import com.corundumstudio.socketio.AckRequest
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID

class SocketRoutes(private val server: SocketIOServer, private val store: Store) {
    private val mapper = ObjectMapper()
    private val sessionUser = HashMap<UUID, Long>()

    fun register() {
        server.addConnectListener { client -> synchronized(store) { connect(client) } }
        server.addDisconnectListener { client -> synchronized(store) { disconnect(client) } }

        on("USER_OFFLINE") { client, json, _ ->
            val a = store.accounts[json.long("_id")] ?: store.accounts[sessionUser[client.sessionId]] ?: return@on
            a.online = json.get("online")?.asBoolean == true
            a.lastSeen = json.long("last_seen").takeIf { it > 0 } ?: System.currentTimeMillis()
            announceStatus(a)
        }
        on("JOIN_CONVERSATION_ROOM") { client, json, _ ->
            val c = store.chatOf(json) ?: return@on
            client.joinRoom(c.room)
            client.sendEvent("CONVERSATION_CHAT", node(JsonArray().apply {
                store.replies.filter { it.chatId == c.id }.sortedBy { it.time }.forEach { add(store.replyJson(it)) }
            }))
        }
        on("JOIN_ROOM") { client, json, _ -> (store.chatOf(json)?.room ?: json.str("room"))?.let { client.joinRoom(it) } }
        on("MESSAGE") { client, json, ack ->
            val c = store.chatOf(json.obj("conversation")) ?: return@on
            val senderId = json.obj("sender")?.long("_id")?.takeIf { it > 0 } ?: sessionUser[client.sessionId] ?: return@on
            val r = Reply(store.newId(), c.id, senderId, json.str("reply").orEmpty(), json.long("time").takeIf { it > 0 } ?: System.currentTimeMillis(), 1)
            store.replies.add(r)
            c.lastMessage = r.text
            c.senderId = senderId
            c.time = r.time
            ack(ack, store.replyJson(r))
            emit(socketsOf(listOf(c.other(senderId))), "ON_MESSAGE", store.replyJson(r))
        }
        on("MESSAGE_SEEN") { _, json, _ ->
            val r = store.replies.firstOrNull { it.id == json.long("cr_id") } ?: return@on
            r.delivered = 2
            emit(socketsOf(listOf(r.senderId)), "ON_MESSAGE_SEEN", store.replyJson(r))
        }
        on("USER_TYPING") { client, json, _ ->
            val room = json.str("roomId") ?: return@on
            emit(roomSockets(room) - client.sessionId, "ON_USER_TYPING", json)
        }
        on("FRIEND_DETAIL") { client, json, _ ->
            store.accounts[json.long("_id")]?.let { client.sendEvent("ON_FRIEND_DETAIL", node(store.userJson(it))) }
        }
        for (event in listOf("PRIVATE_LOCATION", "STOP_PRIVATE_LOCATION")) on(event) { client, json, _ ->
            // socket_id carries the friend's user _id; the friend hears the sender's _id there, the other party of its share.
            val to = json.str("socket_id") ?: return@on
            val targets = store.accounts[to.toLongOrNull()]?.sockets ?: roomSockets(to)
            (json.obj("user")?.long("_id")?.takeIf { it > 0 } ?: sessionUser[client.sessionId])?.let { json.addProperty("socket_id", it.toString()) }
            emit(targets - client.sessionId, "ON_$event", json)
        }
        on("JOIN_CIRCLE") { client, json, _ -> (store.circleOf(json)?.id ?: json.str("g_id"))?.let { client.joinRoom(it) } }
        for (event in listOf("GROUP_LOCATION", "STOP_GROUP_LOCATION")) on(event) { client, json, _ ->
            // socket_id carries the group's g_id.
            val room = json.str("socket_id") ?: return@on
            emit((store.circles[room]?.let { groupSockets(it) } ?: roomSockets(room)) - client.sessionId, "ON_$event", json)
        }
        on("GROUP_CHAT") { client, json, _ ->
            val id = store.circleOf(json)?.id
            client.sendEvent("ON_GROUP_CHAT", node(JsonArray().apply {
                store.circleReplies.filter { it.circleId == id }.sortedBy { it.time }.forEach { add(store.groupReplyJson(it)) }
            }))
        }
        on("GROUP_USERS") { client, json, _ ->
            val g = store.circleOf(json) ?: return@on
            client.sendEvent("ON_GROUP_USERS", node(JsonArray().apply { g.members.forEach { add(store.userJson(store.accounts[it])) } }))
        }
        on("GROUP_MESSAGE") { client, json, ack ->
            val g = store.circleOf(json.obj("group")) ?: return@on
            val senderId = json.obj("sender")?.long("_id")?.takeIf { it > 0 } ?: sessionUser[client.sessionId] ?: return@on
            val r = CircleReply(store.newId(), g.id, senderId, json.str("reply").orEmpty(), json.long("time").takeIf { it > 0 } ?: System.currentTimeMillis(), 1)
            store.circleReplies.add(r)
            ack(ack, store.groupReplyJson(r))
            emit(groupSockets(g) - client.sessionId, "ON_GROUP_MESSAGE", store.groupReplyJson(r))
        }
        on("ADD_GROUP_USERS") { _, json, _ ->
            val g = store.circleOf(json) ?: return@on
            addMembers(g, json.array("users").filter { it.isJsonObject }.map { it.asJsonObject.long("_id") }
                .filter { store.accounts.containsKey(it) && it !in g.members }.distinct())
        }
        on("JOIN_USER_GROUP") { client, json, _ ->
            val g = store.circles[json.str("group_id")] ?: return@on
            val userId = json.long("user_id")
            if (store.accounts.containsKey(userId) && userId !in g.members) addMembers(g, listOf(userId))
            client.joinRoom(g.id)
            emit(roomSockets(g.id), "ON_JOINED_USER_GROUP", store.groupJson(g))
        }
        on("REMOVE_USER_FROM_GROUP") { _, json, _ ->
            val g = store.circles[json.str("groupId")] ?: return@on
            val userId = json.obj("user")?.long("_id") ?: return@on
            val targets = groupSockets(g)
            g.members.remove(userId)
            emit(targets, "ON_USER_REMOVED_FROM_GROUP", JsonObject().apply {
                addProperty("groupId", g.id)
                addProperty("title", g.title)
                add("removedBy", store.accounts[json.obj("removedBy")?.long("_id")]?.let { store.userJson(it) } ?: json.obj("removedBy"))
                add("user", store.userJson(store.accounts[userId]))
            })
            socketsOf(listOf(userId)).forEach { server.getClient(it)?.leaveRoom(g.id) }
        }
        on("LEAVE_GROUP") { _, json, ack ->
            val g = store.circleOf(json.obj("group")) ?: return@on
            val userId = json.obj("user")?.long("_id") ?: return@on
            val own = socketsOf(listOf(userId))
            val targets = groupSockets(g) - own
            g.members.remove(userId)
            val left = JsonObject().apply {
                add("group", store.groupJson(g))
                add("user", store.userJson(store.accounts[userId]))
            }
            ack(ack, left)
            emit(targets, "ON_LEAVE_GROUP", left)
            own.forEach { server.getClient(it)?.leaveRoom(g.id) }
        }
        on("DELETE_GROUP") { client, json, ack ->
            val g = store.circleOf(json) ?: return@on
            val deleted = store.groupJson(g)
            val targets = groupSockets(g)
            ack(ack, deleted)
            emit(targets - client.sessionId, "ON_DELETE_GROUP", deleted)
            targets.forEach { server.getClient(it)?.leaveRoom(g.id) }
            store.circles.remove(g.id)
            store.circleReplies.removeAll { it.circleId == g.id }
            store.pictures.remove("group/${g.id}")
        }
    }

    /** New members: the group's present sockets hear ON_ADD_GROUP_USERS, the new ones ON_ADDED_TO_GROUP. */
    fun addMembers(g: Circle, userIds: List<Long>) {
        if (userIds.isEmpty()) return
        val present = groupSockets(g)
        g.members.addAll(userIds)
        emit(present, "ON_ADD_GROUP_USERS", store.groupJson(g, userIds))
        addedToGroup(g, userIds)
    }

    /** The users' sockets join the group's room and are told with the whole group (admin and users). */
    fun addedToGroup(g: Circle, userIds: Collection<Long>) {
        val sockets = socketsOf(userIds)
        sockets.forEach { server.getClient(it)?.joinRoom(g.id) }
        emit(sockets, "ON_ADDED_TO_GROUP", store.groupJson(g))
    }

    private fun connect(client: SocketIOClient) {
        val a = store.accounts[client.handshakeData.getSingleUrlParam("_id")?.toLongOrNull()]
        if (a != null) {
            sessionUser[client.sessionId] = a.id
            a.sockets.add(client.sessionId)
            if (!a.online) {
                a.online = true
                announceStatus(a)
            }
        }
        client.sendEvent("success", node(JsonObject().apply { addProperty("socketId", client.sessionId.toString()) }))
    }

    private fun disconnect(client: SocketIOClient) {
        val a = store.accounts[sessionUser.remove(client.sessionId)] ?: return
        a.sockets.remove(client.sessionId)
        if (a.sockets.isEmpty() && a.online) {
            a.online = false
            a.lastSeen = System.currentTimeMillis()
            announceStatus(a)
        }
    }

    private fun announceStatus(a: Account) = emit(socketsOf(store.partners(a.id)), "ON_USER_ONLINE_STATUS", JsonObject().apply {
        addProperty("_id", a.id)
        addProperty("online", a.online)
        addProperty("last_seen", a.lastSeen)
    })

    private fun socketsOf(userIds: Collection<Long>): Set<UUID> = userIds.flatMap { store.accounts[it]?.sockets.orEmpty() }.toSet()

    private fun roomSockets(room: String): Set<UUID> = server.getRoomOperations(room).clients.map { it.sessionId }.toSet()

    private fun groupSockets(g: Circle) = roomSockets(g.id) + socketsOf(g.members)

    private fun node(el: JsonElement): JsonNode = mapper.readTree(el.toString())

    private fun emit(targets: Collection<UUID>, event: String, el: JsonElement) {
        if (targets.isEmpty()) return
        val data = node(el)
        targets.forEach { server.getClient(it)?.sendEvent(event, data) }
    }

    private fun ack(ack: AckRequest, el: JsonElement) {
        if (ack.isAckRequested) ack.sendAckData(node(el))
    }

    private fun on(event: String, handler: (SocketIOClient, JsonObject, AckRequest) -> Unit) {
        server.addEventListener(event, JsonNode::class.java) { client, data, ack ->
            try {
                val json = when {
                    data == null || data.isNull -> null
                    data.isTextual -> JsonParser.parseString(data.textValue())
                    else -> JsonParser.parseString(data.toString())
                }
                if (json != null && json.isJsonObject) synchronized(store) { handler(client, json.asJsonObject, ack) }
            } catch (e: RuntimeException) {
                System.err.println("stubserver: $event failed: $e")
            }
        }
    }
}
