/*
 * Keeps the task being built and the server calls about it. Each public fetch or save starts a
 * thread through request. The decoded answer is posted to its own LiveData, and an IOException's
 * message goes to errorMessage instead. addTaskItem is the one object the screen edits and the one
 * saveTask sends.
 */
package com.aldevio.android.Tasks.addTask

import android.app.Application
import android.gpswox.com.gpswoxclientv3.models.tasks.TaskData
import android.gpswox.com.gpswoxclientv3.models.tasks.TaskStatus
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.app.crrastreamento.R
import com.aldevio.android.models.Device
import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** Talks to the tracking server off the main thread; its answers and failures come as LiveData. */
class AddTaskViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Paths are appended by plain concatenation, so server_url must end with a slash to give, for
     * example, a URL ending in /devices.
     */
    private val serverUrl = application.getString(R.string.server_url)
    private val gson = Gson()
    private val addTaskItem = TaskData()
    private val devicesList = MutableLiveData<List<Device>>()
    private val taskPriorities = MutableLiveData<List<TaskStatus>>()
    private val errorMessage = MutableLiveData<String>()
    /**
     * Receives the task as the server echoes it back, not addTaskItem itself.
     */
    private val saveObject = MutableLiveData<TaskData>()

    fun observeDevicesList(): LiveData<List<Device>> = devicesList
    fun observeTaskPriorities(): LiveData<List<TaskStatus>> = taskPriorities
    fun observeErrorMessage(): LiveData<String> = errorMessage
    fun observeSaveObject(): LiveData<TaskData> = saveObject
    fun getAddTaskItem() = addTaskItem

    /**
     * The server answers with a JSON array, so it is decoded as an Array and then copied to a
     * List.
     */
    fun getDevicesList() = request("devices", null, Array<Device>::class.java) { devicesList.postValue(it.toList()) }
    fun getTaskPriorities() = request("task_priorities", null, Array<TaskStatus>::class.java) { taskPriorities.postValue(it.toList()) }
    fun saveTask() = request("tasks", addTaskItem, TaskData::class.java) { saveObject.postValue(it) }

    /** GETs [path], or POSTs [body] to it as JSON, and reads the answer as [type]. */
    private fun <T> request(path: String, body: Any?, type: Class<T>, onAnswer: (T) -> Unit) = thread {
        try {
            // With no body the connection stays a GET, and setting doOutput below turns it into a
            // POST.
            val connection = URL(serverUrl + path).openConnection() as HttpURLConnection
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
            }
            // A status of 400 or more turns the server's error body into the exception message, so
            // that text is what errorMessage shows.
            if (connection.responseCode >= 400) throw IOException(connection.errorStream.reader().readText())
            // onAnswer runs on the worker thread, which is why every callback uses postValue
            // rather than setValue.
            onAnswer(connection.inputStream.reader().use { gson.fromJson(it, type) })
        } catch (e: IOException) {
            // A refused connection is also an IOException, so its message reaches errorMessage the
            // same way as a server refusal.
            errorMessage.postValue(e.message)
        }
    }
}
