// Stand-in for CameraX 1.0.0-alpha06 (androidx.camera.core), which no registry serves: only the
// members that this library calls. The camera device is not rebuilt: a bound Preview gets one
// blank output at once, and deliverFrame is the device side that hands a frame to what is bound.
package androidx.camera.core

import android.graphics.SurfaceTexture
import android.media.Image
import android.util.Size
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executor

object CameraX {
    enum class LensFacing { FRONT, BACK }

    /** Each bound use case with the owner it is bound to. */
    val boundUseCases = mutableMapOf<UseCase, LifecycleOwner>()

    /**
     * Unlike CameraX, which hands a Preview its output once the camera opens, whenever its
     * listener is set, this stub calls the listener during the bind, and only if it is already set
     * at that moment.
     */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, vararg useCases: UseCase) {
        useCases.forEach {
            boundUseCases[it] = lifecycleOwner
            (it as? Preview)?.onPreviewOutputUpdateListener
                ?.onUpdated(Preview.PreviewOutput(SurfaceTexture(0), Size(640, 480)))
        }
    }

    fun unbindAll() = boundUseCases.clear()

    /** The device side: hands a frame to every bound ImageAnalysis. */
    fun deliverFrame(image: ImageProxy) =
        boundUseCases.keys.filterIsInstance<ImageAnalysis>().forEach { it.analyze(image) }
}

enum class AspectRatio { RATIO_4_3 }

interface ImageProxy {
    val format: Int
    val image: Image?
}

open class UseCaseConfig {
    var lensFacing: CameraX.LensFacing? = null
}

abstract class UseCase(val useCaseConfig: UseCaseConfig)

class PreviewConfig : UseCaseConfig() {
    class Builder {
        private val config = PreviewConfig()
        fun setLensFacing(lensFacing: CameraX.LensFacing) = apply { config.lensFacing = lensFacing }
        fun build() = config
    }
}

class Preview(config: PreviewConfig) : UseCase(config) {
    class PreviewOutput(val surfaceTexture: SurfaceTexture, val textureSize: Size)

    fun interface OnPreviewOutputUpdateListener {
        fun onUpdated(output: PreviewOutput)
    }

    var onPreviewOutputUpdateListener: OnPreviewOutputUpdateListener? = null
}

class ImageAnalysisConfig : UseCaseConfig() {
    var targetResolution: Size? = null
    var imageReaderMode: ImageAnalysis.ImageReaderMode? = null

    class Builder {
        private val config = ImageAnalysisConfig()
        fun setLensFacing(lensFacing: CameraX.LensFacing) = apply { config.lensFacing = lensFacing }
        fun setTargetResolution(resolution: Size) = apply { config.targetResolution = resolution }
        fun setImageReaderMode(mode: ImageAnalysis.ImageReaderMode) = apply { config.imageReaderMode = mode }
        fun build() = config
    }
}

class ImageAnalysis(config: ImageAnalysisConfig) : UseCase(config) {
    enum class ImageReaderMode { ACQUIRE_LATEST_IMAGE }

    fun interface Analyzer {
        fun analyze(image: ImageProxy, rotationDegrees: Int)
    }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    internal fun analyze(image: ImageProxy) {
        val analyzer = analyzer ?: return
        // The stand-in device is a phone held upright, its front sensor turned 270 degrees, its back 90.
        val rotationDegrees = if (useCaseConfig.lensFacing == CameraX.LensFacing.BACK) 90 else 270
        executor?.execute { analyzer.analyze(image, rotationDegrees) }
    }
}

class VideoCaptureConfig : UseCaseConfig() {
    var targetAspectRatio: AspectRatio? = null
    var videoFrameRate = 0

    class Builder {
        private val config = VideoCaptureConfig()
        fun setLensFacing(lensFacing: CameraX.LensFacing) = apply { config.lensFacing = lensFacing }
        fun setTargetAspectRatio(aspectRatio: AspectRatio) = apply { config.targetAspectRatio = aspectRatio }
        fun setVideoFrameRate(frameRate: Int) = apply { config.videoFrameRate = frameRate }
        fun build() = config
    }
}

/** Records no frames: the file is created at the start and closed at the stop. */
class VideoCapture(config: VideoCaptureConfig) : UseCase(config) {
    enum class VideoCaptureError { MUXER_ERROR }

    interface OnVideoSavedListener {
        fun onVideoSaved(file: File)
        fun onError(videoCaptureError: VideoCaptureError, message: String, cause: Throwable?)
    }

    private var stop: (() -> Unit)? = null

    fun startRecording(file: File, executor: Executor, listener: OnVideoSavedListener) {
        try {
            val output = FileOutputStream(file)
            stop = {
                output.close()
                executor.execute { listener.onVideoSaved(file) }
            }
        } catch (e: IOException) {
            executor.execute { listener.onError(VideoCaptureError.MUXER_ERROR, e.message.toString(), e) }
        }
    }

    fun stopRecording() {
        stop?.invoke()
        stop = null
    }
}
