/*
 * An address with optional coordinates, as the place picker returns it.
 */
package com.aldevio.android.Tasks

class PlacePickerData(val address: String, private val latLng: LatLng?) {
    fun getLatLng() = latLng
}

class LatLng(val latitude: Double, val longitude: Double)
