// Stands in for a WebDAV server (a NAS or cloud drive): a small server on 127.0.0.1 that keeps its
// files in a local folder and answers PROPFIND (Depth 0), PUT, GET and MKCOL.
package com.brarinex.app.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class LocalWebDavServer(private val root: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        start()
    }

    /** Base URL of the served folder, on the free port the server got. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val file = File(root, path.trimStart('/'))
        when (exchange.requestMethod) {
            "PROPFIND" -> {
                if (!file.exists()) return reply(exchange, 404)
                val body = """<?xml version="1.0" encoding="utf-8"?>
                    |<d:multistatus xmlns:d="DAV:"><d:response><d:href>$path</d:href><d:propstat><d:prop>
                    |<d:resourcetype>${if (file.isDirectory) "<d:collection/>" else ""}</d:resourcetype>
                    |<d:getcontentlength>${if (file.isFile) file.length() else 0}</d:getcontentlength>
                    |</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response></d:multistatus>""".trimMargin()
                reply(exchange, 207, body.toByteArray())
            }
            "PUT" -> {
                if (file.parentFile?.isDirectory != true) return reply(exchange, 409)
                val existed = file.exists()
                file.writeBytes(exchange.requestBody.readBytes())
                reply(exchange, if (existed) 204 else 201)
            }
            "GET" -> if (file.isFile) reply(exchange, 200, file.readBytes()) else reply(exchange, 404)
            "MKCOL" -> reply(exchange, if (file.exists()) 405 else if (file.mkdir()) 201 else 409)
            else -> reply(exchange, 405)
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, body: ByteArray? = null) {
        exchange.sendResponseHeaders(code, body?.size?.toLong() ?: -1)
        body?.let { exchange.responseBody.write(it) }
    }

    override fun close() = server.stop(0)
}
