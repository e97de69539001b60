/*
 * Builds a screen in code with a camera preview, a frame counter and a switch button, and starts
 * the camera only once the camera permission is granted. Each analysed frame raises the counter
 * through a block posted to the main thread.
 */
package com.zenmebex.base.example

import android.Manifest
import android.os.Bundle
import android.view.TextureView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.zenmebex.base.activity.CameraActivity
import com.zenmebex.base.utils.runOnMainThread

/** An app's screen on this library: a camera preview, the count of analysed frames, a switch. */
class ExampleActivity : CameraActivity() {
    override val needVideoRecord = false
    private lateinit var frameCount: TextView
    private var frames = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        super.onCreate(savedInstanceState)
        frameCount = TextView(this).apply { text = "Frames: 0" }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // start finds this TextureView for the preview; the fixed 480 by 640 size gives the
            // preview a size to fit within.
            addView(TextureView(context), LinearLayout.LayoutParams(480, 640))
            addView(frameCount)
            addView(Button(context).apply {
                text = "Switch camera"
                setOnClickListener { switchCamera() }
            })
        })
        runAfterPermissionsGranted(listOf(Manifest.permission.CAMERA), { start() }, {
            showMessageDialog("The camera can't be used without its permission.")
        })
    }

    override fun consumeImageForAnalyze(image: FirebaseVisionImage) {
        // Both the increment and the text update run in the posted block on the main thread, so
        // the count is only touched there.
        runOnMainThread { frameCount.text = "Frames: ${++frames}" }
    }
}
