// Shared start-up of the replacement HTTP servers (cloudcode_pa, Gemini REST): 127.0.0.1 on a free port.
package model

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.Executors

/** Starts an HTTP server on a free loopback port that hands every request to [handle], on daemon threads named [name]. */
fun startLoopbackServer(name: String, handle: (HttpExchange) -> Unit): HttpServer {
  val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  s.createContext("/") { handle(it) }
  s.executor = Executors.newCachedThreadPool { r -> Thread(r, name).apply { isDaemon = true } }
  s.start()
  return s
}

/** The root URI of a server from [startLoopbackServer]. */
val HttpServer.rootUri: URI
  get() = URI("http://127.0.0.1:${address.port}/")
