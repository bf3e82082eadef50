// Stand-in for Anko (org.jetbrains.anko), which no registry here serves: only the two calls the app makes.
package org.jetbrains.anko

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent

fun Context.selector(title: CharSequence?, items: List<CharSequence>, onClick: (DialogInterface, Int) -> Unit) {
    AlertDialog.Builder(this).setTitle(title).setItems(items.toTypedArray(), onClick).show()
}

/**
 * Takes no extras, unlike Anko's, which also accepts name and value pairs to put into the Intent.
 */
inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int) =
    startActivityForResult(Intent(this, T::class.java), requestCode)
