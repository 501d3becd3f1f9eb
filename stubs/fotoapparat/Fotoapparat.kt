// Stand-in for the Fotoapparat camera library (io.fotoapparat): no camera device is here. Its one back lens
// "sees" the image file named by the system property fotoapparat.picture, or a blank white frame without one.
package io.fotoapparat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import io.fotoapparat.characteristic.LensPosition
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.log.Logger
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.view.CameraView

class Fotoapparat(
    context: Context,
    private val view: CameraView,
    scaleType: ScaleType,
    private val lensPosition: Iterable<LensPosition>.() -> LensPosition?,
    private val logger: Logger,
    private val cameraErrorCallback: (CameraException) -> Unit
) {
    init {
        if (scaleType == ScaleType.CenterCrop) view.scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
    }

    fun start() {
        logger.log("start")
        if (listOf(LensPosition.Back).lensPosition() == null) {
            cameraErrorCallback(CameraException("No camera at the selected lens position"))
        } else {
            view.setImageBitmap(frame())
        }
    }

    fun stop() {
        logger.log("stop")
        view.setImageDrawable(null)
    }

    fun autoFocus(): Fotoapparat = this

    fun takePicture(): PhotoResult {
        logger.log("takePicture")
        return PhotoResult(frame(), 0)
    }

    private fun frame(): Bitmap =
        System.getProperty("fotoapparat.picture")?.let { BitmapFactory.decodeFile(it) }
            ?: Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
}
