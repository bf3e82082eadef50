/*
 * Drives AddTaskActivity through its views under Robolectric and checks what ends up in the view
 * model's TaskData, in the result Intent and on a loopback TrackingServer. Server calls run on
 * real threads, so tests that need answers poll with waitFor, which also runs the paused main
 * looper so that posted LiveData values reach the activity. pickPlace runs a real
 * PlacePickerActivity and hands its result back by hand.
 */
package com.aldevio.android.Tasks.addTask

import android.app.*
import android.content.DialogInterface.BUTTON_POSITIVE
import android.gpswox.com.gpswoxclientv3.models.tasks.TaskStatus
import android.os.Looper
import android.view.View
import com.aldevio.android.Tasks.PlacePickerActivity
import com.aldevio.android.models.Device
import com.aldevio.android.models.DeviceData
import com.app.crrastreamento.R
import com.google.gson.Gson
import java.net.URL
import java.time.Duration
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_add_task_activitty.*
import kotlinx.android.synthetic.main.activity_place_picker.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import stubs.TrackingServer

@RunWith(RobolectricTestRunner::class)
class AddTaskActivityTest {

    private var server: TrackingServer? = null

    @After
    fun stopServer() {
        // Tests that use only open() start no server, so this may be null.
        server?.stop()
    }

    private fun open() = Robolectric.buildActivity(AddTaskActivity::class.java).setup().get()

    private fun waitFor(done: () -> Boolean) {
        // The deadline is wall-clock time, because answers come from background threads, not from
        // the looper.
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            // Runs what the worker threads posted to the main looper, so observers see new values
            // before done is asked again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
    }

    private fun openWithLists(): AddTaskActivity {
        val devices = listOf(Device("Van", DeviceData(7)), Device("Truck", DeviceData(12)))
        // The server binds the port and path of the app's own server_url, so the view model
        // reaches it unchanged.
        val url = URL(RuntimeEnvironment.getApplication().getString(R.string.server_url))
        server = TrackingServer(url, devices, listOf(TaskStatus(1, "Low"), TaskStatus(3, "Urgent")))
        val activity = open()
        // Both lists must have arrived, otherwise the device and priority dialogs would have no
        // items.
        waitFor { activity.viewModel.observeDevicesList().value != null && activity.viewModel.observeTaskPriorities().value != null }
        return activity
    }

    /**
     * Clicks a card, then returns the items of the dialog it opened after choosing the one at
     * index.
     */
    private fun choose(card: View, index: Int): List<CharSequence> {
        card.performClick()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        return dialog.items.toList().also { dialog.clickOnItem(index) }
    }

    @Test
    fun opensAndAsksForDevicesAndPriorities() {
        assertTrue(openWithLists().fabSave.isShown)
    }

    @Test
    fun choosingADeviceAndAPriorityShowsThemAndStoresTheirIds() {
        val activity = openWithLists()
        assertEquals(listOf("Van", "Truck"), choose(activity.cvBtnDevices, 1))
        assertEquals(listOf("Low", "Urgent"), choose(activity.cvBtnTaskPriority, 1))
        assertEquals("Truck", activity.tvSelectedDeviceValue.text.toString())
        assertEquals("Urgent", activity.tvSelectedTaskPriorityValue.text.toString())
        val task = activity.viewModel.getAddTaskItem()
        // Ids are stored as text from the chosen objects: Truck gives 12 from its DeviceData and
        // Urgent gives 3 from its TaskStatus id, not the list position 1.
        assertEquals(listOf("12", "3"), listOf(task.device_id, task.priority))
    }

    @Test
    fun typingStoresTitleCommentAndInvoiceNumber() {
        val activity = open()
        // No save is pressed, so each field must be stored as soon as its text changes.
        activity.etTaskTitle.setText("Boxes")
        activity.etTaskComment.setText("Back door")
        activity.etTaskInvoiceNumber.setText("INV-9")
        val task = activity.viewModel.getAddTaskItem()
        assertEquals(listOf("Boxes", "Back door", "INV-9"), listOf(task.title, task.comment, task.invoice_number))
    }

    @Test
    fun eachTimeButtonStoresItsOwnFieldAfterDateThenTime() {
        val activity = open()
        // Using next year keeps the chosen dates after the picker's minimum date.
        val year = Calendar.getInstance().get(Calendar.YEAR) + 1
        val buttons = listOf(activity.cvBtnTaskPickFromTime, activity.cvBtnTaskPickToTime, activity.cvBtnTaskDeliverFromTime, activity.cvBtnTaskDeliverToTime)
        buttons.forEachIndexed { i, button ->
            button.performClick()
            val date = ShadowDialog.getLatestDialog() as DatePickerDialog
            // The minimum date must lie within the last minute, so the picker refuses dates before
            // it was opened.
            assertTrue(System.currentTimeMillis() - date.datePicker.minDate in 0..60000)
            // Day 1+i tells the buttons apart: button i must store day i+1.
            date.updateDate(year, 0, 1 + i)
            date.onClick(date, BUTTON_POSITIVE)
            // Confirming the date opens a time dialog, and only confirming that one stores the
            // value.
            val time = ShadowDialog.getLatestDialog() as TimePickerDialog
            time.updateTime(21, 5)
            time.onClick(time, BUTTON_POSITIVE)
        }
        // Expected text is year, two-digit month and day, then 24-hour time, for example month 01,
        // day 01 at 21:05 for the first button.
        val expected = (1..4).map { "$year-01-0$it 21:05" }
        val task = activity.viewModel.getAddTaskItem()
        assertEquals(expected, listOf(task.pickup_time_from, task.pickup_time_to, task.delivery_time_from, task.delivery_time_to))
        assertEquals(expected[3], activity.tvDeliverToTimeValue.text.toString())
    }

    private fun pickPlace(card: View, address: String, latitude: String, longitude: String) {
        val activity = shadowOf(card.context as Activity)
        card.performClick()
        // Holds the intent the card started, which is passed back with the result.
        val started = activity.nextStartedActivityForResult
        val picker = Robolectric.buildActivity(PlacePickerActivity::class.java, started.intent).setup().get()
        picker.etAddress.setText(address)
        picker.etLatitude.setText(latitude)
        picker.etLongitude.setText(longitude)
        picker.btnConfirm.performClick()
        // Robolectric does not pass results between activities itself, so the picker's code and
        // intent are handed to the caller here.
        activity.receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    @Test
    fun pickupAndDeliveryAddressesFillTheirOwnFields() {
        val activity = open()
        pickPlace(activity.cvBtnTaskPickupAddress, "1 Main St", "52.5", "-13.4")
        // Empty coordinates make the picker's LatLng null.
        pickPlace(activity.cvBtnTaskDeliveryAddress, "2 Dock Rd", "", "")
        val task = activity.viewModel.getAddTaskItem()
        assertEquals(listOf("1 Main St", "52.5", "-13.4"), listOf(task.pickup_address, task.pickup_address_lat, task.pickup_address_lng))
        // A place without coordinates stores the text "null".
        assertEquals(listOf("2 Dock Rd", "null", "null"), listOf(task.delivery_address, task.delivery_address_lat, task.delivery_address_lng))
        // The labels show only the address, not the coordinates.
        assertEquals("1 Main St", activity.tvSelectedPickUpAddressValue.text.toString())
        assertEquals("2 Dock Rd", activity.tvSelectedDeliveryAddressValue.text.toString())
    }

    @Test
    fun savingSendsTheTaskAndReturnsTheServersAnswer() {
        val activity = openWithLists()
        // Index 0 is Van, so the stored device_id must be 7. A title and a device are enough for
        // the server to accept the task.
        choose(activity.cvBtnDevices, 0)
        activity.etTaskTitle.setText("Boxes")
        activity.fabSave.performClick()
        // The activity finishes only after the server has answered.
        waitFor { activity.isFinishing }
        val stored = server!!.tasks.single()
        assertEquals(listOf("Boxes", "7"), listOf(stored.title, stored.device_id))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result carries the server's echo as JSON, which matches the stored task because the
        // server answers with the very task it kept.
        assertEquals(Gson().toJson(stored), shadowOf(activity).resultIntent.getStringExtra(AddTaskActivity.DATA_OBJECT))
    }

    @Test
    fun aRefusedTaskOrNoServerShowsTheErrorAndTheSaveButtonAgain() {
        // The first pass has no title, so the server answers 422. Stopping the server then makes
        // the second pass fail to connect.
        val activity = openWithLists()
        for (message in listOf("A task needs a title", "Connection refused")) {
            activity.fabSave.performClick()
            // The button hides while the request runs, and the hide may still be animating.
            assertTrue(activity.fabSave.isOrWillBeHidden)
            waitFor { ShadowToast.getTextOfLatestToast()?.contains(message) == true }
            assertTrue(activity.fabSave.isOrWillBeShown)
            server!!.stop()
        }
    }

    @Test
    fun closeFinishes() {
        val activity = open()
        activity.fabClose.performClick()
        // Closing ends the screen without any server call.
        assertTrue(activity.isFinishing)
    }
}
