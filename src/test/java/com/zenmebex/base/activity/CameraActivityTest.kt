/*
 * Drives CameraActivity under Robolectric against the CameraX stub. start binds use cases to the
 * activity, frames pushed with CameraX.deliverFrame reach consumeImageForAnalyze, and the activity
 * queues each FirebaseVisionImage it gets. frame builds a fake camera frame and idleUntil pumps
 * the main looper; the example runner uses both. The bound use cases live in a process-wide map,
 * so it is emptied before each test.
 */
package com.zenmebex.base.activity

import android.graphics.ImageFormat
import android.media.Image
import android.os.Bundle
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import androidx.camera.core.CameraX
import androidx.camera.core.ImageProxy
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata
import com.zenmebex.base.common.ResultListener
import com.zenmebex.base.utils.findFirst
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** A frame as the camera device would hand it on: an ImageProxy over an android.media.Image. */
fun frame(format: Int): ImageProxy = object : ImageProxy {
    override val format = format
    // The image has a fixed 320 by 240 size and no planes; the tests check only its format and
    // identity.
    override val image = object : Image() {
        override fun getFormat() = format
        override fun getWidth() = 320
        override fun getHeight() = 240
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = arrayOf<Plane>()
        override fun close() {}
    }
}

/** Runs the main looper's posted work until [done], or for [millis] at most. */
fun idleUntil(millis: Long = 5000, done: () -> Boolean = { false }) {
    // Sleeps between idles so that work posted from other threads can reach the main looper. On
    // timeout it returns without failing, so callers assert afterwards.
    val end = System.currentTimeMillis() + millis
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {
    open class AnalysisActivity : CameraActivity() {
        override val needVideoRecord = false
        /**
         * A blocking queue, so that poll with a timeout can wait for images that analysis hands
         * over from another thread.
         */
        val images = LinkedBlockingQueue<FirebaseVisionImage>()

        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat)
            super.onCreate(savedInstanceState)
            // start looks up this TextureView for the preview; the no-TextureView test swaps it
            // for a plain View.
            setContentView(TextureView(this))
        }

        override fun consumeImageForAnalyze(image: FirebaseVisionImage) {
            images.add(image)
        }

        fun begin() = start()
        fun switch() = switchCamera()
        fun record(file: File, listener: ResultListener) = startRecord(file, listener)
        fun stop() = stopRecord()
    }

    class VideoActivity : AnalysisActivity() {
        override val needVideoRecord = true
    }

    /**
     * The lens of every bound use case, in binding order, so that a rebind shows up as a changed
     * list.
     */
    private fun lenses() = CameraX.boundUseCases.keys.map { it.useCaseConfig.lensFacing }

    /**
     * CameraX is an object that survives between tests, so bindings left by one test would show up
     * in the next.
     */
    @Before
    fun unbind() = CameraX.unbindAll()

    @Test
    fun startShowsPreviewAndHandsOnlyYuvFramesToAnalysis() {
        val activity = Robolectric.buildActivity(AnalysisActivity::class.java).setup().get()
        activity.begin()
        assertNotNull(activity.findFirst<TextureView>()!!.surfaceTexture)
        // start is expected to keep the screen on while the camera runs.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val yuv = frame(ImageFormat.YUV_420_888)
        // The JPEG frame is dropped; only the YUV_420_888 frame becomes an image, wrapping the
        // very same android.media.Image.
        CameraX.deliverFrame(frame(ImageFormat.JPEG))
        CameraX.deliverFrame(yuv)
        val image = activity.images.poll(5, TimeUnit.SECONDS)!!
        assertSame(yuv.image, image.mediaImage)
        // The default lens is FRONT, for which the stub reports 270 degrees; the activity turns
        // that into Firebase's ROTATION_270 constant, and BACK's 90 into ROTATION_90.
        assertEquals(FirebaseVisionImageMetadata.ROTATION_270, image.rotation)
        // Exactly one image came through, so the JPEG frame produced none.
        assertTrue(activity.images.isEmpty())
    }

    @Test
    fun startWithoutTextureViewThrows() {
        val activity = Robolectric.buildActivity(AnalysisActivity::class.java).setup().get()
        activity.setContentView(View(activity))
        // With no TextureView in the content view, start is expected to throw
        // NoSuchElementException.
        assertThrows(NoSuchElementException::class.java) { activity.begin() }
    }

    @Test
    fun switchCameraRebindsWithTheOtherLens() {
        val activity = Robolectric.buildActivity(AnalysisActivity::class.java).setup().get()
        activity.begin()
        // Two use cases are bound, both on FRONT; each switch unbinds them and binds the pair
        // again on the other lens.
        assertEquals(listOf(CameraX.LensFacing.FRONT, CameraX.LensFacing.FRONT), lenses())
        activity.switch()
        assertEquals(listOf(CameraX.LensFacing.BACK, CameraX.LensFacing.BACK), lenses())
        CameraX.deliverFrame(frame(ImageFormat.YUV_420_888))
        assertEquals(FirebaseVisionImageMetadata.ROTATION_90, activity.images.poll(5, TimeUnit.SECONDS)!!.rotation)
        activity.switch()
        assertEquals(listOf(CameraX.LensFacing.FRONT, CameraX.LensFacing.FRONT), lenses())
    }

    @Test
    fun recordingReportsSavedFileOrError() {
        val activity = Robolectric.buildActivity(VideoActivity::class.java).setup().get()
        activity.begin()
        val results = mutableListOf<String>()
        val listener = object : ResultListener {
            override fun onSuccess() {
                results += "saved"
            }

            override fun onError(message: String, error: Throwable?) {
                results += "error"
            }
        }
        val file = File(activity.cacheDir, "clip.mp4")
        activity.record(file, listener)
        // The stub creates the file as recording starts; stop closes it and posts onVideoSaved to
        // the executor.
        assertTrue(file.exists())
        activity.stop()
        // A folder that doesn't exist makes FileOutputStream throw, which the stub reports as
        // onError; both reports come through the executor, hence the wait.
        activity.record(File(activity.cacheDir, "missing/clip.mp4"), listener)
        idleUntil { results.size == 2 }
        assertEquals(listOf("saved", "error"), results)
    }

    @Test
    fun videoModePollsTextureBitmapsWhileResumed() {
        val controller = Robolectric.buildActivity(VideoActivity::class.java).setup()
        val activity = controller.get()
        activity.begin()
        // With needVideoRecord true, images arrive without deliverFrame: the activity takes them
        // from the TextureView as bitmaps, over and over.
        idleUntil { activity.images.size >= 2 }
        val bitmap = activity.images.peek()!!.bitmap!!
        // The bitmap is expected to measure 240 wide by 320 high.
        assertEquals(240 to 320, bitmap.width to bitmap.height)
        // After pause, one idle lets any work already posted finish, the queue is cleared, and a
        // second idle must add nothing; resume restarts the polling.
        controller.pause()
        idleUntil(300)
        activity.images.clear()
        idleUntil(300)
        assertTrue(activity.images.isEmpty())
        controller.resume()
        idleUntil { activity.images.isNotEmpty() }
        assertTrue(activity.images.isNotEmpty())
    }
}
