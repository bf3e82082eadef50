/*
 * Collects the fields of a new task on one screen, writes each into the view model's task item,
 * and hands the saved task back to the caller as JSON. onCreate wires the close and save buttons,
 * the date, address and text inputs, and the observers. Only then does it ask the view model for
 * devices and priorities, so the device and priority selectors only work once those lists arrive.
 * Addresses come back from PlacePickerActivity results, and date-times come from a date dialog
 * followed by a time dialog. Tapping save hides the save button until either an error message
 * shows it again or a saved TaskData finishes the screen with RESULT_OK.
 */
package com.aldevio.android.Tasks.addTask

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.gpswox.com.gpswoxclientv3.models.tasks.TaskData
import android.gpswox.com.gpswoxclientv3.models.tasks.TaskStatus
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.DatePicker
import android.widget.TimePicker
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.app.crrastreamento.R
import com.google.gson.Gson
import com.aldevio.android.Tasks.PlacePickerActivity
import com.aldevio.android.Tasks.PlacePickerData
import com.aldevio.android.models.Device
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.android.synthetic.main.activity_add_task_activitty.*
import org.jetbrains.anko.selector
import org.jetbrains.anko.startActivityForResult

class AddTaskActivity : AppCompatActivity() {

    /**
     * Format of every stored time value: date, then 24-hour hour and minute, with no seconds.
     */
    private val dateFormatFull = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())


    private val dateFormatDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    private val dateFormatTime = SimpleDateFormat("HH:mm", Locale.getDefault())


    /* init viewModel */
    val viewModel: AddTaskViewModel by lazy {
        // Fetched through ViewModelProviders scoped to this activity, so the same view model and
        // its task item outlive configuration changes.
        ViewModelProviders.of(this).get(AddTaskViewModel::class.java)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_task_activitty)
        setNavigation()
        setListeners()
        setObservers()

        // Runs after setObservers, so the device and priority observers are already attached when
        // these loads are triggered.
        getDataForEditing()

    }

    private fun setObservers() {
        viewModel.observeDevicesList().observe(this, object : Observer<List<Device>> {
            override fun onChanged(t: List<Device>?) {
                // The names list keeps the order of t, so index i chosen in the selector maps
                // straight back to t[i].
                val devices = t?.map { it.name }
                // The device button does nothing until a list has arrived, and each new list
                // replaces the previous click listener.
                cvBtnDevices.setOnClickListener {
                    if (devices != null) {
                        selector("Devices", devices) { dialogInterface: DialogInterface, i: Int ->
                            val selectedItem = t!![i]
                            tvSelectedDeviceValue.text = selectedItem.name
                            // The task stores the device's device_data id as text, not the name
                            // that is shown on screen.
                            viewModel.getAddTaskItem().device_id = selectedItem.device_data.id.toString()
                        }
                    }
                }
            }
        })

        viewModel.observeErrorMessage().observe(this, object : Observer<String> {
            override fun onChanged(t: String?) {
                // Brings back the save button hidden in setNavigation, so the user can try again
                // after a failed save.
                fabSave.show()
                Toast.makeText(this@AddTaskActivity, "$t", Toast.LENGTH_SHORT).show()
            }
        })

        viewModel.observeTaskPriorities().observe(this, object : Observer<List<TaskStatus>> {
            override fun onChanged(t: List<TaskStatus>?) {

                cvBtnTaskPriority.setOnClickListener {
                    // Mapped inside the click, so the titles always come from the list of the
                    // emission that set this listener.
                    val priorities = t?.map { it.title }
                    if (priorities != null) {
                        selector("Priorities", priorities) { dialogInterface: DialogInterface, i: Int ->
                            val selectedItem = t!![i]
                            tvSelectedTaskPriorityValue.text = selectedItem.title
                            // As with devices, the priority is stored as its id in string form.
                            viewModel.getAddTaskItem().priority = selectedItem.id.toString()
                        }
                    }
                }
            }
        })

        viewModel.observeSaveObject().observe(this, object : Observer<TaskData> {
            override fun onChanged(t: TaskData?) {
                // The task is serialized with Gson and put into this activity's own intent under
                // DATA_OBJECT, which is then returned as the result.
                val json = Gson().toJson(t)
                intent.putExtra(DATA_OBJECT, json)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })
    }

    private fun getDataForEditing() {
        // getDevices
        viewModel.getDevicesList()
        // get priorities
        viewModel.getTaskPriorities()
    }

    private fun setListeners() {

        // Each time button passes its own type constant, and setDate uses that constant to choose
        // the label and task field to fill.
        cvBtnTaskPickFromTime.setOnClickListener {
            showDateTimePicker(PICKUP_FROM_TIME)
        }
        cvBtnTaskPickToTime.setOnClickListener {
            showDateTimePicker(PICKUP_TO_TIME)
        }
        cvBtnTaskDeliverFromTime.setOnClickListener {
            showDateTimePicker(DELIVER_FROM_TIME)
        }
        cvBtnTaskDeliverToTime.setOnClickListener {
            showDateTimePicker(DELIVER_TO_TIME)
        }

        // Both address buttons open PlacePickerActivity, and only the request code tells
        // onActivityResult which address to fill.
        cvBtnTaskPickupAddress.setOnClickListener {
            startActivityForResult(
                Intent(this@AddTaskActivity, PlacePickerActivity::class.java),
                REQUEST_PICKUP_ADDRESS
            )
        }

        cvBtnTaskDeliveryAddress.setOnClickListener {
            startActivityForResult<PlacePickerActivity>(
                REQUEST_DELIVERY_ADDRESS
            )
        }

        etTaskComment.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {}
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            // The whole text is copied on every change, so the task item mirrors the field,
            // including an empty string once it is cleared; the same holds for the two watchers
            // below.
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                if (charSequence != null) {
                    viewModel.getAddTaskItem().comment = charSequence.toString()
                }
            }
        })

        etTaskInvoiceNumber.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {}
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                if (charSequence != null) {
                    viewModel.getAddTaskItem().invoice_number = charSequence.toString()
                }
            }
        })

        etTaskTitle.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {}
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                if (charSequence != null) {
                    viewModel.getAddTaskItem().title = charSequence.toString()
                }
            }
        })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks are ignored, so the labels and task fields keep their earlier values.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_PICKUP_ADDRESS) {
                val dataSTR = data?.getStringExtra("pickup_address_info")
                if (dataSTR != null) {
                    Log.e("data", dataSTR)
                    val data = Gson().fromJson(dataSTR, PlacePickerData::class.java)
                    tvSelectedPickUpAddressValue.text = data.address
                    viewModel.getAddTaskItem().pickup_address = data.address
                    // If getLatLng() returns null, the safe call gives null, and toString() stores
                    // the literal text "null".
                    viewModel.getAddTaskItem().pickup_address_lat = data.getLatLng()?.latitude.toString()
                    viewModel.getAddTaskItem().pickup_address_lng = data.getLatLng()?.longitude.toString()
                }
            } else if (requestCode == REQUEST_DELIVERY_ADDRESS) {
                // The delivery result is read from the same extra key as the pickup result.
                val dataSTR = data?.getStringExtra("pickup_address_info")
                if (dataSTR != null) {
                    Log.e("data", dataSTR)
                    val data = Gson().fromJson(dataSTR, PlacePickerData::class.java)
                    tvSelectedDeliveryAddressValue.text = data.address
                    viewModel.getAddTaskItem().delivery_address = data.address
                    viewModel.getAddTaskItem().delivery_address_lat = data.getLatLng()?.latitude.toString()
                    viewModel.getAddTaskItem().delivery_address_lng = data.getLatLng()?.longitude.toString()
                }
            }
        }
    }


    private fun setNavigation() {
        fabClose.setOnClickListener {
            finish()
        }
        fabSave.setOnClickListener {
            // Hidden so that a second tap cannot send another save while one is pending.
            fabSave.hide()
            viewModel.saveTask()
        }
    }

    fun showDateTimePicker(type: Int) {
        // Starts at the current moment. It supplies the dialogs' initial values and is later
        // overwritten with the picked ones.
        val currentDate = Calendar.getInstance(Locale.getDefault())
        DatePickerDialog(
            this,
            object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(datePicker: DatePicker, year: Int, month: Int, day: Int) {
                    // The time dialog opens only after a date is set. Cancelling either dialog
                    // leaves the field untouched.
                    TimePickerDialog(
                        this@AddTaskActivity,
                        object : TimePickerDialog.OnTimeSetListener {
                            override fun onTimeSet(timePicker: TimePicker, hour: Int, minute: Int) {
                                // DatePicker months are zero-based, like Calendar.MONTH, so no
                                // offset is needed. Seconds left over from now are dropped by the
                                // format.
                                currentDate.set(Calendar.YEAR, year)
                                currentDate.set(Calendar.MONTH, month)
                                currentDate.set(Calendar.DATE, day)
                                currentDate.set(Calendar.HOUR_OF_DAY, hour)
                                currentDate.set(Calendar.MINUTE, minute)
                                setDate(type, currentDate)
                            }
                        }, currentDate.get(Calendar.HOUR_OF_DAY), currentDate.get(Calendar.MINUTE), true
                    ).show()
                }
            }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DATE)
        ).apply {
            // Days before today cannot be picked, but the time dialog has no limit, so an earlier
            // hour of today is still accepted.
            datePicker.minDate = currentDate.timeInMillis
        }.show()
    }

    fun setDate(type: Int, calendar: Calendar) {
        // For example, picking hour 9 and minute 5 ends in "09:05" after the date part.
        val time = dateFormatFull.format(calendar.time)
        // A type matching none of the four constants formats the time but stores and shows
        // nothing.
        if (type == PICKUP_FROM_TIME) {
            tvPickFromTimeValue.text = time
            viewModel.getAddTaskItem().pickup_time_from = time
        } else if (type == PICKUP_TO_TIME) {
            tvPickToTimeValue.text = time
            viewModel.getAddTaskItem().pickup_time_to = time
        } else if (type == DELIVER_FROM_TIME) {
            tvDeliverFromTimeValue.text = time
            viewModel.getAddTaskItem().delivery_time_from = time
        } else if (type == DELIVER_TO_TIME) {
            tvDeliverToTimeValue.text = time
            viewModel.getAddTaskItem().delivery_time_to = time
        }
    }

    companion object {
        /**
         * These values only have to differ from one another, because setDate compares them with
         * ==.
         */
        const val PICKUP_FROM_TIME = -44
        const val PICKUP_TO_TIME = -2
        const val DELIVER_FROM_TIME = 1
        const val DELIVER_TO_TIME = 2
        /**
         * Request codes that onActivityResult uses to route a picked place to the pickup or the
         * delivery fields.
         */
        const val REQUEST_PICKUP_ADDRESS = 91
        const val REQUEST_DELIVERY_ADDRESS = 92
        /**
         * Intent extra key under which the caller finds the saved task's JSON.
         */
        const val DATA_OBJECT = "data_object_save"
    }
}
