package com.zenmebex.base.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.annotation.StyleRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.preference.PreferenceManager

abstract class BaseActivity : AppCompatActivity() {

    private var blockAfterPermissionGranted: (() -> Unit)? = null
    private var blockAfterPermissionNotGranted: (() -> Unit)? = null

    /**
     * This method must be called from activity which is need permissions for work
     * @param permissions - list of permissions which are should be provided
     * @param block - callback after all of needed permissions are granted
     * @param notGrantedBlock - callback after any of needed permissions are not granted
     */
    protected fun runAfterPermissionsGranted(
        permissions: List<String>,
        block: () -> Unit,
        notGrantedBlock: () -> Unit
    ) {
        // Only one pair of callbacks is kept, so a second call before the result arrives replaces
        // the first pair.
        blockAfterPermissionGranted = block
        blockAfterPermissionNotGranted = notGrantedBlock

        // Only the permissions still missing are requested. If none are missing, block runs at
        // once, before this method returns.
        val notGrantedPermissions = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (notGrantedPermissions.isEmpty()) {
            block()
        } else {
            // Every request uses code 0.
            ActivityCompat.requestPermissions(this, notGrantedPermissions.toTypedArray(), 0)
        }
    }

    /**
     * Runs the callback stored by [runAfterPermissionsGranted] according to the permission request result
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The request code is not checked, so any permission result delivered to this activity
        // runs the stored callbacks. all() is true on an empty array, so an empty result runs the
        // granted callback.
        if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            blockAfterPermissionGranted?.invoke()
        } else {
            blockAfterPermissionNotGranted?.invoke()
        }
    }

    /**
     * Shows dialog with [message]
     * @param title - optional header of dialog
     * @param dialogStyle - theme of dialog which will be applied
     */
    protected fun showMessageDialog(
        message: String,
        title: String? = null,
        @StyleRes dialogStyle: Int = ResourcesCompat.ID_NULL
    ) {
        runOnUiThread {
            // Any exception from building or showing the dialog is dropped, so a failure shows
            // nothing.
            try {
                // With ID_NULL (0) as the theme, the builder uses the activity's default dialog
                // theme.
                AlertDialog.Builder(this, dialogStyle)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            } catch (ignored: Exception) {

            }
        }
    }

    /**
     * Shows toast with [message]
     */
    protected fun showToast(message: String) {
        runOnUiThread {
            try {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Opens file select dialog
     * @param type - The Mime data type filter for the intent query
     * @see fileOpened method will receive [Uri] of chosen file
     */
    protected fun openFile(type: String = "*/*") {
        Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            this.type = type
        }.also {
            startActivityForResult(it, OPEN_REQUEST_CODE)
        }
    }

    /**
     * This method should be override by implementation class
     * for get [Uri] from method openFile
     */
    open fun fileOpened(uri: Uri) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        // Cancelled picks, and OK results without a data Uri, never reach fileOpened.
        if (requestCode == OPEN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            resultData?.data?.also { fileOpened(it) }
        }

        // super runs for every result, so other request codes still reach their own handlers.
        super.onActivityResult(requestCode, resultCode, resultData)
    }

    /**
     * Util methods for preference key-values base actions
     */
    protected fun getStringPreference(key: String): String? {
        // Returns null when the key was never saved or was cleared.
        return PreferenceManager.getDefaultSharedPreferences(this)
            .getString(key, null)
    }

    protected fun saveStringPreference(key: String, value: String) {
        // apply() writes to disk asynchronously, but reads in this process see the new value at
        // once.
        PreferenceManager.getDefaultSharedPreferences(this)
            .edit()
            .putString(key, value)
            .apply()
    }

    protected fun clearStringPreference(key: String) {
        PreferenceManager.getDefaultSharedPreferences(this)
            .edit()
            .remove(key)
            .apply()
    }

    protected fun containsPreference(key: String): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(this)
            .contains(key)
    }


    companion object {
        private const val OPEN_REQUEST_CODE = 0
    }

}
