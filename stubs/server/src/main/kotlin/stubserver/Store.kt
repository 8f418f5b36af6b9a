// Stands in for the app's backend database (not part of this tree): users, conversations, chat
// replies, groups, group replies and pictures, kept in memory, with the JSON shapes of the app's
// model classes (data/remote/modelclasses, Gson field names).
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID

class Account(val id: Long, var firstname: String, var lastname: String, val email: String, val phone: String, var password: String) {
    val sockets = LinkedHashSet<UUID>()
    var online = false
    var lastSeen = 0L
}

class Chat(val id: Long, val room: String, val userOne: Long, val userTwo: Long, var lastMessage: String, var senderId: Long, var time: Long) {
    fun other(userId: Long) = if (userId == userOne) userTwo else userOne
}

class Reply(val id: Long, val chatId: Long, val senderId: Long, val text: String, val time: Long, var delivered: Int)

class Circle(val id: String, var title: String, val adminId: Long, val createdAt: String) {
    val members = LinkedHashSet<Long>()
}

class CircleReply(val id: Long, val circleId: String, val senderId: Long, val text: String, val time: Long, var delivered: Int)

/** All state of one server; callers hold its monitor while they read or change it. */
class Store {
    val accounts = LinkedHashMap<Long, Account>()
    val chats = LinkedHashMap<Long, Chat>()
    val replies = ArrayList<Reply>()
    val circles = LinkedHashMap<String, Circle>()
    val circleReplies = ArrayList<CircleReply>()
    /** Pictures by "user/<_id>" or "group/<g_id>". */
    val pictures = HashMap<String, ByteArray>()
    private var nextId = 1L
    private val random = SecureRandom()

    fun newId() = nextId++

    /** A new g_id: 8 characters, also typed by people as the invite code. */
    fun newGroupId(): String {
        val letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        var id: String
        do {
            id = (1..8).map { letters[random.nextInt(letters.length)] }.joinToString("")
        } while (circles.containsKey(id))
        return id
    }

    fun newPassword(): String = (1..8).map { "abcdefghijkmnpqrstuvwxyz23456789"[random.nextInt(32)] }.joinToString("")

    fun now(): String = Instant.now().toString()

    fun byEmail(email: String?) = accounts.values.firstOrNull { it.email.equals(email?.trim(), ignoreCase = true) }

    fun byPhone(phone: String?): Account? {
        val digits = digits(phone)
        return if (digits.isEmpty()) null else accounts.values.firstOrNull { digits(it.phone) == digits }
    }

    fun chatOf(json: JsonObject?): Chat? =
        json?.let { chats[it.long("c_id")] ?: chats.values.firstOrNull { c -> c.room == it.str("room") } }

    fun circleOf(json: JsonObject?): Circle? = json?.let { circles[it.str("g_id")] }

    /** Users who see this user's online status: conversation partners and fellow group members. */
    fun partners(userId: Long): Set<Long> {
        val ids = LinkedHashSet<Long>()
        chats.values.filter { it.userOne == userId || it.userTwo == userId }.forEach { ids.add(it.other(userId)) }
        circles.values.filter { userId in it.members }.forEach { ids.addAll(it.members) }
        ids.remove(userId)
        return ids
    }

    fun userJson(a: Account?): JsonObject = JsonObject().apply {
        addProperty("_id", a?.id ?: 0L)
        addProperty("firstname", a?.firstname ?: "")
        addProperty("lastname", a?.lastname ?: "")
        addProperty("email", a?.email ?: "")
        addProperty("phone", a?.phone ?: "")
        addProperty("socket_id", a?.sockets?.firstOrNull()?.toString() ?: "")
        addProperty("last_seen", a?.lastSeen ?: 0L)
        addProperty("online", if (a?.online == true) 1 else 0)
    }

    /** A conversation as the viewer sees it: friend is the other participant. */
    fun chatJson(c: Chat, viewerId: Long): JsonObject = JsonObject().apply {
        addProperty("c_id", c.id)
        addProperty("room", c.room)
        addProperty("lastmessage", c.lastMessage)
        addProperty("sender_id", c.senderId)
        add("friend", userJson(accounts[c.other(viewerId)]))
        addProperty("time", c.time)
        addProperty("isLocationEnabled", false)
    }

    /** A reply carries its conversation as the sender sees it, so friend is the receiver. */
    fun replyJson(r: Reply): JsonObject = JsonObject().apply {
        addProperty("cr_id", r.id)
        addProperty("reply", r.text)
        add("sender", userJson(accounts[r.senderId]))
        addProperty("time", r.time)
        add("conversation", chatJson(chats.getValue(r.chatId), r.senderId))
        addProperty("is_deliverd", r.delivered)
    }

    fun groupJson(g: Circle, users: Collection<Long> = g.members): JsonObject = JsonObject().apply {
        addProperty("g_id", g.id)
        addProperty("title", g.title)
        addProperty("created_by", g.adminId)
        addProperty("created_at", g.createdAt)
        addProperty("image", "")
        add("users", JsonArray().apply { users.forEach { add(userJson(accounts[it])) } })
        add("admin", userJson(accounts[g.adminId]))
        addProperty("isSelected", false)
    }

    fun groupReplyJson(r: CircleReply): JsonObject = JsonObject().apply {
        addProperty("gr_id", r.id)
        addProperty("reply", r.text)
        addProperty("time", r.time)
        add("group", circles[r.circleId]?.let { groupJson(it) } ?: JsonObject().apply { addProperty("g_id", r.circleId) })
        add("sender", userJson(accounts[r.senderId]))
        addProperty("is_deliverd", r.delivered)
    }

    companion object {
        fun digits(s: String?) = s.orEmpty().filter { it.isDigit() }
    }
}

fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

fun JsonObject.long(name: String): Long = str(name)?.let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() } ?: 0L

fun JsonObject.obj(name: String): JsonObject? = get(name)?.takeIf { it.isJsonObject }?.asJsonObject

fun JsonObject.array(name: String): List<JsonElement> = get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.toList() ?: emptyList()
