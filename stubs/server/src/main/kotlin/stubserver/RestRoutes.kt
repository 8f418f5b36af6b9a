// Stands in for the REST half of the app's backend (not part of this tree): every route of
// data/remote/services/ApiService.kt under /v1/, plus the pictures behind R.string.thumbnail_url
// (/v1/users/thumbnail/<_id>) and R.string.thumbnail_group_url (/v1/groups/thumbnail/<g_id>).
// Answers are computed from the in-memory Store; JSON uses the app's Gson field names.
package stubserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpHeaderValues
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpUtil
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import java.util.Base64

class Answer(val status: Int, val body: ByteArray, val type: String)

class RestRoutes(private val store: Store, private val mailbox: Mailbox, private val sockets: SocketRoutes) {
    private val gson = Gson()

    fun answer(method: String, p: List<String>, body: String): Answer = synchronized(store) {
        val json = if (method == "POST") JsonParser.parseString(body.ifBlank { "{}" }).asJsonObject else JsonObject()
        val route = "$method ${p.joinToString("/")}"
        when {
            route == "POST users/register" -> register(json)
            route == "POST users/auth" -> {
                val a = store.byEmail(json.str("email"))
                if (a != null && a.password.isNotEmpty() && a.password == json.str("password")) response(true, "Login successful", a)
                else response(false, "Invalid email or password")
            }
            route == "POST users/email/check" ->
                if (store.byEmail(json.str("email")) == null) response(true, "Email is available") else response(false, "Email already exists")
            method == "GET" && p.size == 4 && p[0] == "users" && p[1] == "find" && p[2] == "email" ->
                store.byEmail(p[3])?.let { response(true, "User found", it) } ?: response(false, "Invalid email")
            method == "GET" && p.size == 4 && p[0] == "users" && p[1] == "find" && p[2] == "phone" ->
                if (store.byPhone(p[3]) != null) response(true, "Phone number already registered") else response(false, "Phone number is available")
            route == "POST users/forget/password" -> store.byEmail(json.str("email"))?.let {
                it.password = store.newPassword()
                response(true, it.password)
            } ?: response(false, "Invalid email")
            route == "POST users/profile/update" -> store.accounts[json.long("user_id")]?.let {
                json.str("firstname")?.takeIf { s -> s.isNotBlank() }?.let { s -> it.firstname = s.trim() }
                json.str("lastname")?.takeIf { s -> s.isNotBlank() }?.let { s -> it.lastname = s.trim() }
                response(true, "Profile updated", it)
            } ?: response(false, "Invalid user")
            route == "POST users/profile/pic" -> store.accounts[json.long("user_id")]?.let {
                if (savePicture("user/${it.id}", json.str("image"))) response(true, "Profile picture updated", it)
                else response(false, "Invalid picture")
            } ?: response(false, "Invalid user")
            route == "POST users/change/password" -> store.accounts[json.long("user_id")]?.let {
                val password = json.str("password").orEmpty()
                if (password.isEmpty()) response(false, "Password is required")
                else {
                    it.password = password
                    response(true, "Password changed", it)
                }
            } ?: response(false, "Invalid user")
            route == "POST users/contacts/find" -> findContacts(JsonParser.parseString(json.str("json") ?: "{}").asJsonObject)
            route == "POST conversations/create" -> createConversation(json)
            method == "GET" && p.size == 3 && p[0] == "conversations" && p[1] == "find" -> {
                val userId = p[2].toLongOrNull() ?: 0L
                json(JsonArray().apply {
                    store.chats.values.filter { it.userOne == userId || it.userTwo == userId }.sortedByDescending { it.time }
                        .forEach { add(store.chatJson(it, userId)) }
                })
            }
            route == "POST groups/create" -> createGroup(json)
            method == "GET" && p.size == 3 && p[0] == "groups" && p[1] == "find" -> {
                val userId = p[2].toLongOrNull() ?: 0L
                json(JsonArray().apply { store.circles.values.filter { userId in it.members }.forEach { add(store.groupJson(it)) } })
            }
            route == "POST groups/user/add" -> {
                val g = store.circles[json.str("group_id").orEmpty().trim().uppercase()]
                val a = store.accounts[json.long("user_id")]
                when {
                    g == null -> response(false, "Invalid invite code")
                    a == null -> response(false, "Invalid user")
                    a.id in g.members -> response(false, "Already a member of this group")
                    else -> {
                        sockets.addMembers(g, listOf(a.id))
                        response(true, "Joined ${g.title}", a)
                    }
                }
            }
            route == "POST groups/edit/title" -> store.circleOf(json)?.let {
                json.str("title")?.takeIf { s -> s.isNotBlank() }?.let { s -> it.title = s.trim() }
                json(store.groupJson(it))
            } ?: error(404, "Group not found")
            route == "POST groups/edit/cover" -> store.circleOf(json)?.let {
                if (savePicture("group/${it.id}", json.str("image"))) json(store.groupJson(it)) else error(400, "Invalid picture")
            } ?: error(404, "Group not found")
            method == "GET" && p.size == 3 && p[0] == "mail" -> {
                mailbox.deliver(p[1], "Your verification code", "Your verification code is ${p[2]}")
                json(JsonObject().apply { addProperty("success", true) })
            }
            route == "POST mail/password" -> {
                mailbox.deliver(json.str("email").orEmpty(), "Your new password", "Your new password is ${json.str("password")}")
                json(JsonObject().apply { addProperty("success", true) })
            }
            method == "GET" && p.size == 3 && p[1] == "thumbnail" && (p[0] == "users" || p[0] == "groups") ->
                store.pictures["${p[0].removeSuffix("s")}/${p[2]}"]?.let { Answer(200, it, imageType(it)) } ?: error(404, "No picture")
            else -> error(404, "Unknown route $route")
        }
    }

    private fun register(json: JsonObject): Answer {
        val email = json.str("email").orEmpty().trim()
        val phone = json.str("phone").orEmpty().trim()
        return when {
            email.isEmpty() -> response(false, "Email is required")
            store.byEmail(email) != null -> response(false, "Email already exists")
            store.byPhone(phone) != null -> response(false, "Phone number already registered")
            else -> {
                val a = Account(store.newId(), json.str("firstname").orEmpty().trim(), json.str("lastname").orEmpty().trim(),
                    email, phone, json.str("password").orEmpty())
                store.accounts[a.id] = a
                savePicture("user/${a.id}", json.str("image"))
                response(true, "User registered", a)
            }
        }
    }

    /** Sets each contact's user to the registered user with the same phone number (the asker excluded). */
    private fun findContacts(userContact: JsonObject): Answer {
        val askerId = userContact.obj("user")?.long("_id") ?: 0L
        val contacts = JsonArray()
        userContact.array("contacts").filter { it.isJsonObject }.map { it.asJsonObject }.forEach { contact ->
            val match = store.byPhone(contact.str("phone"))?.takeIf { it.id != askerId }
            contact.add("user", match?.let { store.userJson(it) } ?: JsonNull.INSTANCE)
            contacts.add(contact)
        }
        return json(JsonObject().apply {
            add("user", store.accounts[askerId]?.let { store.userJson(it) } ?: userContact.obj("user") ?: JsonObject())
            add("contacts", contacts)
        })
    }

    private fun createConversation(json: JsonObject): Answer {
        val one = store.accounts[json.obj("user_one")?.long("_id")]
        val two = store.accounts[json.obj("user_two")?.long("_id")]
        if (one == null || two == null || one == two) return error(404, "Unknown user")
        if (store.chats.values.any { it.userOne == one.id && it.userTwo == two.id || it.userOne == two.id && it.userTwo == one.id })
            return error(409, "Conversation already exists")
        val time = json.long("time").takeIf { it > 0 } ?: System.currentTimeMillis()
        val id = store.newId()
        val c = Chat(id, "conversation-$id", one.id, two.id, "added you", one.id, time)
        store.chats[c.id] = c
        // The chat screen shows a reply "added you" as the row that opens a conversation.
        store.replies.add(Reply(store.newId(), c.id, one.id, c.lastMessage, time, 1))
        return json(store.chatJson(c, one.id))
    }

    private fun createGroup(json: JsonObject): Answer {
        val admin = store.accounts[json.long("created_by")] ?: return error(404, "Unknown user")
        val g = Circle(store.newGroupId(), json.str("title").orEmpty().trim(), admin.id, store.now())
        g.members.add(admin.id)
        json.array("users").filter { it.isJsonObject }.map { it.asJsonObject.long("_id") }
            .filter { store.accounts.containsKey(it) }.forEach { g.members.add(it) }
        store.circles[g.id] = g
        savePicture("group/${g.id}", json.str("image"))
        sockets.addedToGroup(g, g.members - admin.id)
        return json(store.groupJson(g))
    }

    private fun savePicture(key: String, base64: String?): Boolean {
        if (base64.isNullOrBlank()) return false
        val bytes = try {
            Base64.getMimeDecoder().decode(base64.substringAfter("base64,"))
        } catch (e: IllegalArgumentException) {
            return false
        }
        if (bytes.isEmpty()) return false
        store.pictures[key] = bytes
        return true
    }

    private fun imageType(b: ByteArray) = when {
        b.size > 3 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() -> "image/png"
        b.size > 3 && b[0] == 'R'.code.toByte() && b[1] == 'I'.code.toByte() -> "image/webp"
        b.size > 3 && b[0] == 'G'.code.toByte() && b[1] == 'I'.code.toByte() -> "image/gif"
        else -> "image/jpeg"
    }

    private fun response(success: Boolean, msg: String, user: Account? = null) = json(JsonObject().apply {
        addProperty("success", success)
        addProperty("msg", msg)
        if (user != null) add("user", store.userJson(user))
    })

    fun error(status: Int, msg: String) = json(JsonObject().apply {
        addProperty("success", false)
        addProperty("msg", msg)
        addProperty("message", msg)
        addProperty("status", status)
    }, status)

    private fun json(el: JsonElement, status: Int = 200) = Answer(status, gson.toJson(el).toByteArray(), "application/json; charset=utf-8")
}

/** Netty handler placed after the socket.io handlers: answers /v1/... requests, passes on the rest. */
class RestHandler(private val routes: RestRoutes) : ChannelInboundHandlerAdapter() {
    override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
        val path = (msg as? FullHttpRequest)?.let { QueryStringDecoder(it.uri()).path() }
        if (msg !is FullHttpRequest || path == null || !path.startsWith("/v1/")) {
            ctx.fireChannelRead(msg)
            return
        }
        val keepAlive = HttpUtil.isKeepAlive(msg)
        val answer = try {
            routes.answer(msg.method().name(), path.removePrefix("/v1/").split('/'), msg.content().toString(Charsets.UTF_8))
        } catch (e: RuntimeException) {
            routes.error(400, "Bad request: ${e.message}")
        } finally {
            msg.release()
        }
        val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(answer.status), Unpooled.wrappedBuffer(answer.body))
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, answer.type).setInt(HttpHeaderNames.CONTENT_LENGTH, answer.body.size)
        if (keepAlive) response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE)
        val future = ctx.writeAndFlush(response)
        if (!keepAlive) future.addListener(ChannelFutureListener.CLOSE)
    }
}
