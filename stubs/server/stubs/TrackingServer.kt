// Stand-in for the tracking server, which cannot be had here: it serves on loopback the devices and
// priorities it is given, and keeps each task that has a title and a device.
package stubs

import android.gpswox.com.gpswoxclientv3.models.tasks.TaskData
import android.gpswox.com.gpswoxclientv3.models.tasks.TaskStatus
import com.aldevio.android.models.Device
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

class TrackingServer(url: URL, devices: List<Device>, priorities: List<TaskStatus>) {
    val tasks = CopyOnWriteArrayList<TaskData>()
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), url.port), 0)

    init {
        server.createContext(url.path + "devices") { it.answer(200, devices) }
        server.createContext(url.path + "task_priorities") { it.answer(200, priorities) }
        server.createContext(url.path + "tasks") { exchange ->
            val task = exchange.requestBody.reader().use { gson.fromJson(it, TaskData::class.java) }
            when {
                task.title.isNullOrBlank() -> exchange.answer(422, "A task needs a title")
                task.device_id == null -> exchange.answer(422, "A task needs a device")
                else -> exchange.answer(200, task.also { tasks.add(it) })
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun HttpExchange.answer(status: Int, body: Any) {
        val bytes = (body as? String ?: gson.toJson(body)).toByteArray()
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }
}
