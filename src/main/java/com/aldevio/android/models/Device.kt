/*
 * A device as the server lists it, with its numeric id nested under device_data.
 */
package com.aldevio.android.models

class Device(val name: String, val device_data: DeviceData)

class DeviceData(val id: Int)
