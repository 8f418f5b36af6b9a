package com.ralnelio.mobilenumberlocator.phone.number.tracker

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.github.nkzawa.socketio.client.Ack
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.MainActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.activities.MainDashboardActivity
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.db.database.AppDatabase
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.Group
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.modelclasses.User
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.remote.services.ApiService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.sockets.SocketApi
import com.ralnelio.mobilenumberlocator.phone.number.tracker.data.storage.StorageService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.services.LocationUpdateService
import com.ralnelio.mobilenumberlocator.phone.number.tracker.utils.MobileNumberTrackerApp
import org.json.JSONArray
import org.json.JSONObject
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import stubserver.StubServer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/**
 * What the job tests share: the backend replacement from stubs/server on R.string.base_url, users
 * registered on it through the app's own ApiService, and a clean app between tests.
 */
object AppTestSupport {
    private val unique = AtomicLong(System.currentTimeMillis() % 100_000_000 * 100)

    val server: StubServer.Handle by lazy { StubServer.start() }

    /** Registers a new user on the backend through the app's ApiService and returns it with its _id. */
    fun register(firstname: String = "Ann", password: String = "secret1"): User {
        server
        val n = unique.incrementAndGet()
        val user = User(firstname = firstname, lastname = "Test", email = "${firstname.lowercase()}$n@example.com",
            phone = "1$n", password = password) // country code and number, as the app's phone page keeps it
        val answer = ApiService().userApi.registerUser(user).execute().body()!!
        check(answer.success) { "register failed: ${answer.message}" }
        return answer.user!!.also { it.password = password }
    }

    /** Creates a group on the backend through the app's ApiService: its admin, then the other members. */
    fun createGroup(title: String, admin: User, vararg others: User): Group =
        ApiService().groupApi.createGroup(Group("", title, admin._id).apply { users = mutableListOf(admin, *others) })
            .execute().body()!!

    /** Opens the dashboard and returns its page of this type (FriendMapFragment or GroupMapFragment). */
    inline fun <reified T : Fragment> dashboardPage(): T =
        Robolectric.buildActivity(MainDashboardActivity::class.java).setup().get().supportFragmentManager.fragments.filterIsInstance<T>().single()

    /** Stores the user the way the app does after a successful login. */
    fun logIn(user: User) {
        val storage = StorageService()
        storage.user = user
        storage.setLoggedIn(true)
    }

    /** Logs in on the login screen, in this process that started logged out, and waits until it hands over to the dashboard. */
    fun logInOnTheLoginScreen(user: User) {
        val login = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.et_email).setText(user.email)
        login.findViewById<EditText>(R.id.et_password).setText(user.password)
        login.findViewById<View>(R.id.btn_enter).performClick()
        waitFor("the dashboard") { login.isFinishing }
    }

    /**
     * Logs the user in as the login screen goes on after a login: the socket is built and the service
     * that Android would start (LocationUpdateService) is started, which connects it.
     */
    fun goOnline(user: User) {
        logIn(user)
        asOnADevice()
        SocketApi(StorageService()).connectSocket()
        MobileNumberTrackerApp.instance.startService()
        Robolectric.buildService(LocationUpdateService::class.java,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedService).create().startCommand(0, 1)
        waitFor("socket") { SocketApi(StorageService()).isConnected() }
    }

    /**
     * Starts the app again as a returning user's process starts: logged in before the Application's
     * onCreate, so its socket and repositories are built for this user.
     */
    fun startLoggedIn(user: User): MobileNumberTrackerApp {
        logIn(user)
        reset()
        asOnADevice()
        return (RuntimeEnvironment.getApplication() as MobileNumberTrackerApp).apply { onCreate() }
    }

    /**
     * As on a device, the process lifecycle starts with the app (Robolectric starts providers only
     * when asked), and the notification sound can play.
     */
    private fun asOnADevice() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
    }

    /** Runs the main looper until the condition holds; answers from the network arrive on other threads. */
    fun waitFor(what: String = "condition", timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** The text of the newest mail the backend delivered to this address, or null. */
    fun lastMail(email: String): String? =
        server.mailbox.listFiles { f: File -> f.name.endsWith("$email.eml") }?.maxByOrNull { it.name }?.readText()

    /** The result Intent Play services hands back for a Google sign-in whose ID token carries this email. */
    fun googleSignInResult(email: String): Intent {
        val claims = Base64.encodeToString("{\"email\":\"$email\"}".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val account = GoogleSignInAccount.zaa(JSONObject().put("tokenId", "e30.$claims.sig").put("email", email)
            .put("expirationTime", "${Long.MAX_VALUE / 2}").put("obfuscatedIdentifier", email).put("grantedScopes", JSONArray()).toString())
        return Intent().putExtra("googleSignInAccount", account)
    }

    /** Drops what the app keeps in statics, so that the next test starts like a new process. */
    fun reset() {
        stopKoin()
        fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
        val instance = field(SocketApi::class.java, "instance")
        (instance.get(null) as SocketApi?)?.let { (field(SocketApi::class.java, "socket").get(it) as Socket?)?.disconnect() }
        instance.set(null, null)
        field(SocketApi::class.java, "mIsConnected").set(null, false)
        // socket.io keeps one connection per address, opened with the first user's _id.
        (field(IO::class.java, "managers").get(null) as MutableMap<*, *>).clear()
        AppDatabase.destroyInstance()
        // ProcessLifecycleOwner outlives the app: the next app starts in a process with no screen.
        val owner = ProcessLifecycleOwner.get()
        field(ProcessLifecycleOwner::class.java, "mRegistry").set(owner, LifecycleRegistry(owner).apply { currentState = Lifecycle.State.CREATED })
        listOf("mStartedCounter", "mResumedCounter").forEach { field(ProcessLifecycleOwner::class.java, it).setInt(owner, 0) }
        listOf("mPauseSent", "mStopSent").forEach { field(ProcessLifecycleOwner::class.java, it).setBoolean(owner, true) }
        MobileNumberTrackerApp.appIsForeground = false
    }
}

/** A second user's socket.io client (the client library the app uses), keeping what it receives. */
class PartnerSocket(val user: User) {
    val received = CopyOnWriteArrayList<Pair<String, Any?>>()
    val socket: Socket = IO.socket(AppTestSupport.server.baseUrl, IO.Options().apply { query = "_id=${user._id}"; forceNew = true })

    init {
        socket.connect()
    }

    /** Starts keeping the payloads of these events. */
    fun listen(vararg events: String) = apply {
        events.forEach { event -> socket.on(event) { args -> received.add(event to args.firstOrNull()) } }
    }

    fun emit(event: String, payload: JSONObject, ack: ((Any?) -> Unit)? = null) {
        if (ack == null) socket.emit(event, payload) else socket.emit(event, arrayOf<Any>(payload), Ack { ack(it.firstOrNull()) })
    }

    /** Payloads of an event received so far, as JSON objects (arrays are kept whole). */
    fun payloads(event: String): List<Any?> = received.filter { it.first == event }.map { (_, p) ->
        if (p is String && p.startsWith("{")) JSONObject(p) else if (p is String && p.startsWith("[")) JSONArray(p) else p
    }

    fun close() = socket.disconnect()
}

/** The device's contacts, as ContactsContract serves them: contact rows, then phones and e-mails. */
class PhoneBook : ContentProvider() {
    companion object {
        var rows: List<Pair<Int, Pair<String, String>>> = listOf()
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor? =
        when (uri.path) {
            "/contacts" -> MatrixCursor(arrayOf("_id", "display_name", "photo_uri")).apply {
                rows.forEach { (id, contact) -> addRow(arrayOf<Any?>(id, contact.first, null)) }
            }
            "/data/phones" -> MatrixCursor(arrayOf("contact_id", "data1", "data2", "data3")).apply {
                rows.forEach { (id, contact) -> addRow(arrayOf<Any?>(id, contact.second, 2, null)) }
            }
            "/data/emails" -> MatrixCursor(arrayOf("contact_id", "data1"))
            else -> null
        }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
