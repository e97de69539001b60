/*
 * Runs a camera screen whose layout holds a TextureView: start() finds that view and binds a
 * CameraX preview plus either video capture or frame analysis to the activity lifecycle, with the
 * chosen lens kept in a shared preference. When needVideoRecord is true, frames reach
 * consumeImageForAnalyze by polling 240x320 bitmaps from the preview. Otherwise they come from the
 * ImageAnalysis analyzer. Subclasses call start() after setting their layout, then may call
 * switchCamera, and startRecord or stopRecord in video mode only.
 */
package com.zenmebex.base.activity

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.os.Bundle
import android.util.Size
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraX
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageAnalysisConfig
import androidx.camera.core.PreviewConfig
import androidx.camera.core.VideoCapture
import androidx.camera.core.VideoCaptureConfig
import androidx.lifecycle.Lifecycle
import com.android.example.cameraxbasic.utils.AutoFitPreviewBuilder
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.zenmebex.base.common.ResultListener
import com.zenmebex.base.utils.delay
import com.zenmebex.base.utils.getAllChildren
import com.zenmebex.base.utils.mainThreadExecutor
import java.io.File
import java.util.concurrent.Executors

abstract class CameraActivity : BaseActivity() {

    protected lateinit var previewTexture: TextureView

    @Suppress("EnumEntryName")
    private enum class CameraFacing(val stringValue: String) {
        FRONT("front"),
        BACK("back")
    }

    protected abstract val needVideoRecord: Boolean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake while this window is shown, so a recording or analysis session
        // is not cut by the screen timeout.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onResume() {
        super.onResume()
        // Starts the bitmap polling loop. It ends once the activity leaves RESUMED, and the next
        // onResume starts it again.
        delay(100) { grabImageForAnalyse() }
    }

    private fun grabImageForAnalyse() {
        if (needVideoRecord && lifecycle.currentState == Lifecycle.State.RESUMED) {
            // start() must have set previewTexture before this first runs. getBitmap returns null
            // while the surface texture is not yet available, and that pass is then skipped.
            previewTexture.getBitmap(240, 320)?.also {
                val image = FirebaseVisionImage.fromBitmap(it)
                consumeImageForAnalyze(image)
            }
            // Reschedules itself only after a pass in which the guard above held, so a pause stops
            // the chain.
            delay(100) { grabImageForAnalyse() }
        }
    }

    protected open fun consumeImageForAnalyze(image: FirebaseVisionImage) {}
    protected open fun consumeImageForAnalyze(bitmap: Bitmap) {}

    private val imageListener = ImageAnalysis.Analyzer { image, rotationDegrees ->
        try {
            // Frames in other formats are dropped. Each frame is tagged with the rotation that
            // CameraX gives for the lens in use: ROTATION_0 to ROTATION_270 are 0 to 3.
            if (image.format == ImageFormat.YUV_420_888) {
                image.image?.also {
                    FirebaseVisionImage.fromMediaImage(it, rotationDegrees / 90).apply {
                        consumeImageForAnalyze(this)
                    }
                }
            }
        } catch (e: Error) {}
    }

    /**
     * Searches the content view's descendants and takes the first TextureView, so setContentView
     * must come first.
     */
    protected fun start() {
        val needView = (window.decorView.findViewById<View>(android.R.id.content) as ViewGroup)
            .getAllChildren()
            .firstOrNull { it is TextureView }
        // Throws if the layout has no TextureView, and the camera is then never bound.
        if (needView == null) throw NoSuchElementException("view layout must contain TextureView")
        previewTexture = needView as TextureView

        initCameraX()
    }

    protected fun switchCamera() {
        (getStringPreference(KEY_LENS_FACING) ?: CameraFacing.FRONT.stringValue).let {
            // With no stored value the current lens counts as front, so the first switch saves
            // "back".
            val switch = if (it == CameraFacing.FRONT.stringValue) CameraFacing.BACK.stringValue else CameraFacing.FRONT.stringValue
            saveStringPreference(KEY_LENS_FACING, switch)

            // Releases the bound use cases so initCameraX can bind new ones for the other lens.
            CameraX.unbindAll()
            initCameraX()
        }
    }

    @SuppressLint("RestrictedApi")
    private fun initCameraX() {
        // A missing preference gives FRONT, and any stored text other than "front" gives BACK.
        val lensFacing = getStringPreference(KEY_LENS_FACING)
            ?.let {
                if (it == CameraFacing.FRONT.stringValue) CameraX.LensFacing.FRONT else CameraX.LensFacing.BACK
            } ?: CameraX.LensFacing.FRONT

        val preview = PreviewConfig.Builder()
            .setLensFacing(lensFacing)
            .build()
            .let { AutoFitPreviewBuilder.build(it, previewTexture) }


        // In video mode no ImageAnalysis is bound, so analysis relies on the bitmap polling in
        // grabImageForAnalyse.
        if (needVideoRecord) {
            VideoCaptureConfig.Builder()
                .setLensFacing(lensFacing)
                .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                .setVideoFrameRate(30)
                .build()
                .apply {
                    video = VideoCapture(this)
                }
            CameraX.bindToLifecycle(this, preview, video)
        } else {
            // ACQUIRE_LATEST_IMAGE keeps only the newest frame, so frames arriving while the
            // analyzer is busy are dropped.
            val imageAnalysisConfig = ImageAnalysisConfig.Builder()
                .setLensFacing(lensFacing)
                .setTargetResolution(Size(320, 240))
                .setImageReaderMode(ImageAnalysis.ImageReaderMode.ACQUIRE_LATEST_IMAGE)
                .build()

            val imageAnalysis = ImageAnalysis(imageAnalysisConfig).apply {
                // The analyzer runs on one background thread, shared by every start, not the main thread.
                setAnalyzer(analysisExecutor, imageListener)
            }
            CameraX.bindToLifecycle(this, preview, imageAnalysis)
        }
    }

    /**
     * Assigned only by initCameraX when needVideoRecord is true; startRecord and stopRecord need
     * it set.
     */
    private lateinit var video: VideoCapture

    @SuppressLint("RestrictedApi")
    protected fun startRecord(file: File, listener: ResultListener) {
        // Both callbacks run on the main-thread executor. The saved file is not passed on, and an
        // error forwards only its message and cause.
        video.startRecording(file, mainThreadExecutor, object : VideoCapture.OnVideoSavedListener {
            override fun onVideoSaved(file: File) {
                listener.onSuccess()
            }

            override fun onError(videoCaptureError: VideoCapture.VideoCaptureError, message: String, cause: Throwable?) {
                listener.onError(message, cause)
            }
        })
    }

    @SuppressLint("RestrictedApi")
    protected fun stopRecord() {
        video.stopRecording()
    }

    companion object {
        /**
         * Stored in the default shared preferences, so the chosen lens persists across launches.
         */
        private const val KEY_LENS_FACING = "com.zenmebex.base.activity.KEY_LENS_FACING"
        /**
         * Lives in the companion, so it is created once and shared by every instance.
         */
        private val analysisExecutor = Executors.newSingleThreadExecutor()
    }

}
