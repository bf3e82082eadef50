/*
 * Lets the user type an address and optional coordinates, then hands them back to the calling
 * activity as a JSON-encoded PlacePickerData and closes itself.
 */
package com.aldevio.android.Tasks

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.app.crrastreamento.R
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_place_picker.*

class PlacePickerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_place_picker)
        btnConfirm.setOnClickListener {
            val latitude = etLatitude.text.toString().toDoubleOrNull()
            val longitude = etLongitude.text.toString().toDoubleOrNull()
            val latLng = if (latitude != null && longitude != null) LatLng(latitude, longitude) else null
            val place = PlacePickerData(etAddress.text.toString(), latLng)
            // The extra key is fixed, whichever address the caller asked for.
            setResult(Activity.RESULT_OK, Intent().putExtra("pickup_address_info", Gson().toJson(place)))
            finish()
        }
    }
}
