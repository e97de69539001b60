/*
 * Checks under Robolectric the helpers that BaseActivity gives its subclasses: the permission
 * gate, the message dialog, the toast, the document picker and string preferences. TestActivity
 * wraps each helper in a public call and keeps the Uri that fileOpened receives. Each test drives
 * a helper through it and reads the outcome from Robolectric shadows.
 */
package com.zenmebex.base.activity

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {
    class TestActivity : BaseActivity() {
        var opened: Uri? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            // Set before super.onCreate so that it applies; the dialog test reads
            // androidx.appcompat's alertTitle view, which needs an AppCompat theme.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat)
            super.onCreate(savedInstanceState)
        }

        override fun fileOpened(uri: Uri) {
            opened = uri
        }

        fun ask(permissions: List<String>, results: MutableList<String>) =
            runAfterPermissionsGranted(permissions, { results += "granted" }, { results += "denied" })
        fun dialog(message: String, title: String) = showMessageDialog(message, title)
        fun toast(message: String) = showToast(message)
        fun open(type: String) = openFile(type)
        fun save(key: String, value: String) = saveStringPreference(key, value)
        fun read(key: String) = getStringPreference(key)
        fun clear(key: String) = clearStringPreference(key)
        fun contains(key: String) = containsPreference(key)
    }

    /**
     * setup runs create, start and resume. JUnit makes a new class instance for every test method,
     * so each test gets its own activity and an empty results list.
     */
    private val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
    private val results = mutableListOf<String>()

    @Test
    fun permissionGateRunsBlockAtOnceOrRequestsOnlyTheMissing() {
        // With CAMERA already granted, the block runs at once and no request reaches the system,
        // so lastRequestedPermission stays null below.
        shadowOf(activity.application).grantPermissions(CAMERA)
        activity.ask(listOf(CAMERA), results)
        assertEquals(listOf("granted"), results)
        assertNull(shadowOf(activity).lastRequestedPermission)
        // Only RECORD_AUDIO is missing from this pair, so the request is expected to name it
        // alone.
        activity.ask(listOf(CAMERA, RECORD_AUDIO), results)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(RECORD_AUDIO), request.requestedPermissions)
        // A denied answer runs the denied block and a later granted answer for the same request
        // code runs the granted one, which gives the list granted, denied, granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf("granted", "denied", "granted"), results)
    }

    @Test
    fun messageDialogShowsTitleMessageAndOk() {
        activity.dialog("Saved", "Report")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // alertTitle is AppCompat's title view, and the cast above needs the dialog to be an
        // androidx.appcompat AlertDialog.
        assertEquals("Report", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals("Saved", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        // Only the positive button is checked, labelled with the platform's own OK string.
        assertEquals(activity.getString(android.R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
    }

    @Test
    fun toastShowsMessage() {
        activity.toast("Hello")
        assertEquals("Hello", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun openFileReachesFileOpenedOnlyWithAnOkResultAndUri() {
        activity.open("application/pdf")
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.action)
        assertTrue(started.hasCategory(Intent.CATEGORY_OPENABLE))
        assertEquals("application/pdf", started.type)
        val uri = Uri.parse("content://docs/report.pdf")
        // A cancelled result, even with a Uri, and an OK result without data both leave opened
        // null; only RESULT_OK with a data Uri reaches fileOpened.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, Intent().setData(uri))
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent())
        assertNull(activity.opened)
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(uri, activity.opened)
    }

    @Test
    fun stringPreferenceIsSavedReadAndCleared() {
        activity.save("name", "Ann")
        assertEquals("Ann", activity.read("name"))
        assertTrue(activity.contains("name"))
        // After clearing, reading gives null rather than an empty string, and contains turns
        // false.
        activity.clear("name")
        assertNull(activity.read("name"))
        assertFalse(activity.contains("name"))
    }
}
