/*
 * Checks the top-level helpers in com.zenmebex.base.utils under Robolectric: a start and end
 * profiler that logs durations, helpers for background and main-looper work, view tree searches,
 * unit and rectangle conversions, and the display name of a content Uri. Results are read from
 * ShadowLog, the paused main looper and a shadow content resolver.
 */
package com.zenmebex.base.utils

import android.app.Activity
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zenmebex.base.activity.idleUntil
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun profilerLogsDurationOnlyAfterStart() {
        // e with no earlier s logs nothing; s then e with the same name logs one line under the
        // empty tag.
        e("never started")
        s("load")
        e("load")
        val logs = ShadowLog.getLogsForTag("").map { it.msg }
        assertEquals(1, logs.size)
        assertTrue(logs[0].matches(Regex("load duration was \\d+ ms")))
    }

    @Test
    fun asyncWorkRunsOffTheMainThreadAndCompletesOnIt() {
        val threads = mutableListOf<Thread>()
        // runAsync is expected to run its first block off the main thread and the second on the
        // main thread after it, while delay posts to the main thread no sooner than the given 200
        // ms.
        runAsync({ threads += Thread.currentThread() }, { threads += Thread.currentThread() })
        val start = System.currentTimeMillis()
        delay(200) { threads += Thread.currentThread() }
        idleUntil { threads.size == 3 }
        assertTrue(System.currentTimeMillis() - start >= 200)
        assertNotSame(Looper.getMainLooper().thread, threads[0])
        assertEquals(listOf(Looper.getMainLooper().thread, Looper.getMainLooper().thread), threads.drop(1))
    }

    @Test
    fun mainThreadHelpersPostInsteadOfRunningInline() {
        var runs = 0
        runOnMainThread { runs++ }
        mainThreadExecutor.execute { runs++ }
        // Robolectric's main looper is paused here, so posted work waits for idle; neither helper
        // runs the block inline, even when called on the main thread.
        assertEquals(0, runs)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, runs)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun viewAndGeometryHelpers() {
        val text = TextView(activity)
        val button = Button(activity)
        val group = FrameLayout(activity).apply {
            addView(LinearLayout(activity).apply { addView(text) })
            addView(button)
        }
        activity.setContentView(group)
        // Only leaves are returned, depth first: the LinearLayout holding the text is skipped, but
        // its TextView is listed.
        assertEquals(listOf(text, button), group.getAllChildren())
        // From an activity, findFirst searches its content view and gives null when nothing
        // matches.
        assertSame(button, activity.findFirst<Button>())
        assertNull(activity.findFirst<ImageView>())
        assertSame(text, group.findFirst<TextView>())
        // xhdpi has a density of 2, so 8 dp gives 16 pixels.
        assertEquals(16f, activity.dp(8f))
        assertEquals(RectF(1f, 2f, 3f, 4f), Rect(1, 2, 3, 4).toRectF())
        // Mirrors x about 50: left 10 becomes 2*50-10 = 90 and right 30 becomes 70, kept in that
        // order; top and bottom stay.
        assertEquals(Rect(90, 0, 70, 5), Rect(10, 0, 30, 5).flipHorizontal(50))
    }

    @Test
    fun filenameIsTheDisplayNameColumn() {
        val uri = Uri.parse("content://docs/7")
        shadowOf(activity.contentResolver).setCursor(uri, object : BaseCursor() {
            private var columns = arrayOf<String>()

            // The shadow resolver passes the query's projection here, so getString can map a
            // column index back to its name.
            override fun setQuery(uri: Uri, projection: Array<String>, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) {
                columns = projection
            }

            override fun moveToFirst() = true
            override fun getString(columnIndex: Int) = mapOf(OpenableColumns.DISPLAY_NAME to "report.pdf")[columns[columnIndex]]
            override fun close() {}
        })
        // getFilename is expected to read the DISPLAY_NAME column; a cursor with no first row
        // gives null.
        assertEquals("report.pdf", activity.getFilename(uri))
        shadowOf(activity.contentResolver).setCursor(uri, object : BaseCursor() {
            override fun moveToFirst() = false
            override fun close() {}
        })
        assertNull(activity.getFilename(uri))
    }
}
