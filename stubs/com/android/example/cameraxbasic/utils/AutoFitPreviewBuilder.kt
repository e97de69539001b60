// Stand-in for the CameraX sample's AutoFitPreviewBuilder, which no registry serves: it shows
// each preview output on the TextureView and scales it to keep its aspect ratio within the view.
package com.android.example.cameraxbasic.utils

import android.graphics.Matrix
import android.util.Size
import android.view.TextureView
import androidx.camera.core.Preview
import androidx.camera.core.PreviewConfig

object AutoFitPreviewBuilder {
    /**
     * Unlike the sample's builder, which also turns the preview by the display rotation and
     * follows display changes, this stub only scales.
     */
    fun build(config: PreviewConfig, viewFinder: TextureView): Preview {
        var bufferSize: Size? = null
        fun fit() {
            val size = bufferSize ?: return
            val width = viewFinder.width.toFloat()
            val height = viewFinder.height.toFloat()
            if (width == 0f || height == 0f) return
            // How much wider the output is than the view; the other side shrinks to match.
            val ratio = size.width * height / (size.height * width)
            viewFinder.setTransform(Matrix().apply {
                if (ratio > 1) setScale(1f, 1 / ratio, width / 2, height / 2)
                else setScale(ratio, 1f, width / 2, height / 2)
            })
        }
        viewFinder.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> fit() }
        return Preview(config).apply {
            onPreviewOutputUpdateListener = Preview.OnPreviewOutputUpdateListener {
                viewFinder.setSurfaceTexture(it.surfaceTexture)
                bufferSize = it.textureSize
                fit()
            }
        }
    }
}
