/*
 * Runs ExampleActivity with the camera permission granted, feeds it two frames, waits until the
 * counter shows them, presses the switch button and prints the counter and the lens now bound.
 */
package com.zenmebex.base.example

import android.Manifest
import android.graphics.ImageFormat
import android.widget.Button
import android.widget.TextView
import androidx.camera.core.CameraX
import com.zenmebex.base.activity.frame
import com.zenmebex.base.activity.idleUntil
import com.zenmebex.base.utils.findFirst
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the example as a device would, and prints what its screen shows. Not a test. */
@RunWith(RobolectricTestRunner::class)
class ExampleRunner {
    @Test
    fun run() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        // Button is a subclass of TextView, but the counter comes first in the layout, so the
        // first TextView found is the counter.
        val frameCount = activity.findFirst<TextView>()!!
        repeat(2) { CameraX.deliverFrame(frame(ImageFormat.YUV_420_888)) }
        idleUntil { frameCount.text == "Frames: 2" }
        activity.findFirst<Button>()!!.performClick()
        println(frameCount.text)
        // distinct folds the lens of each bound use case into one entry; after one switch from the
        // default FRONT it prints BACK.
        println("Lens bound: " + CameraX.boundUseCases.keys.map { it.useCaseConfig.lensFacing }.distinct())
    }
}
