/*
 * Holds one task as nullable strings, even coordinates and times. The view model fills it as the
 * user edits, and Gson sends it to the server as JSON and reads the server's answer back into it.
 */
package android.gpswox.com.gpswoxclientv3.models.tasks

class TaskData {
    var title: String? = null
    var comment: String? = null
    var invoice_number: String? = null
    var device_id: String? = null
    var priority: String? = null
    var pickup_address: String? = null
    var pickup_address_lat: String? = null
    var pickup_address_lng: String? = null
    var delivery_address: String? = null
    var delivery_address_lat: String? = null
    var delivery_address_lng: String? = null
    var pickup_time_from: String? = null
    var pickup_time_to: String? = null
    var delivery_time_from: String? = null
    var delivery_time_to: String? = null
}
