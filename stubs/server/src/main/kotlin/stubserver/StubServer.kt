// Stands in for the app's backend server (not part of this tree): one process on this machine that
// serves the REST routes under /v1/ and socket.io (Engine.IO v3, netty-socketio) on the same host
// and port, as the app's single R.string.base_url expects (http://localhost:3000).
// Standalone: mvn -q -f stubs/server/pom.xml compile exec:java   (port: -Dstubserver.port=3000)
// In-process (tests): StubServer.start(port) ... handle.stop()
package stubserver

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOChannelInitializer
import com.corundumstudio.socketio.SocketIOServer
import com.corundumstudio.socketio.Transport
import io.netty.channel.ChannelPipeline
import java.io.File
import java.net.BindException
import java.util.concurrent.CountDownLatch

object StubServer {
    const val DEFAULT_PORT = 3000
    private val running = HashMap<Int, Handle>()

    /** A running server. ownsPort is false when the port was already served (another class loader or process). */
    class Handle internal constructor(val port: Int, private val server: SocketIOServer?, val mailbox: File) {
        val baseUrl get() = "http://localhost:$port"
        val ownsPort get() = server != null

        fun stop() = StubServer.stop(port)

        internal fun shutdown() {
            server?.stop()
        }
    }

    /** Starts a server on localhost:port, or returns the running one; a port already in use counts as running. */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun start(port: Int = Integer.getInteger("stubserver.port", DEFAULT_PORT)): Handle {
        running[port]?.let { return it }
        val mailbox = Mailbox(File(System.getProperty("stubserver.mailbox", "target/mailbox")).absoluteFile)
        val config = Configuration()
        config.hostname = System.getProperty("stubserver.host", "127.0.0.1")
        config.port = port
        config.isAllowCustomRequests = true
        config.maxHttpContentLength = 16 * 1024 * 1024
        config.maxFramePayloadLength = 16 * 1024 * 1024
        config.socketConfig.isReuseAddress = true
        // Long-polling only: an upgrade to websocket can stall until the server next has data for the client
        // (its pending poll holds the client's upgrade and emits), and netty-socketio then drops the client.
        config.setTransports(Transport.POLLING)
        val server = SocketIOServer(config)
        val store = Store()
        val sockets = SocketRoutes(server, store)
        val rest = RestRoutes(store, mailbox, sockets)
        server.setPipelineFactory(object : SocketIOChannelInitializer() {
            override fun addSocketioHandlers(pipeline: ChannelPipeline) {
                super.addSocketioHandlers(pipeline)
                pipeline.addBefore(WRONG_URL_HANDLER, "stubserverRest", RestHandler(rest))
            }
        })
        sockets.register()
        val handle = try {
            server.start()
            Handle(port, server, mailbox.folder)
        } catch (e: Exception) {
            server.stop()
            if (e !is BindException && e.message?.contains("in use") != true) throw e
            Handle(port, null, mailbox.folder)
        }
        running[port] = handle
        return handle
    }

    @JvmStatic
    @Synchronized
    fun stop(port: Int) {
        running.remove(port)?.shutdown()
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val handle = start(args.firstOrNull()?.toIntOrNull() ?: Integer.getInteger("stubserver.port", DEFAULT_PORT))
        if (!handle.ownsPort) {
            System.err.println("Port ${handle.port} is already in use")
            System.exit(1)
        }
        println("Backend stand-in at ${handle.baseUrl} (REST under /v1/, socket.io at /socket.io/)")
        println("Mailbox: ${handle.mailbox}")
        val done = CountDownLatch(1)
        Runtime.getRuntime().addShutdownHook(Thread { handle.stop(); done.countDown() })
        done.await()
    }
}
