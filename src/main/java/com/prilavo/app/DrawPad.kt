/*
 * Keeps finger strokes in an off-screen bitmap and paints that bitmap whenever the view draws.
 * onSizeChanged replaces the bitmap with a white one of the view's size, which erases all strokes.
 * onTouchEvent draws one segment from the previous touch point to the current one on each move.
 */
package com.prilavo.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A pad that the finger draws strokes on, black on white. The strokes are kept in a bitmap, which
 * is what gets sent for recognition.
 */
class DrawPad(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * Starts at 1×1 so the field and the canvas exist before the first layout gives the view its
     * real size.
     */
    var bitmap: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    private var strokes = Canvas(bitmap)
    private val paint = Paint().apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = 12f
        strokeCap = Paint.Cap.ROUND
        isAntiAlias = true
    }
    private var lastX = 0f
    private var lastY = 0f

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        strokes = Canvas(bitmap)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_MOVE) {
            strokes.drawLine(lastX, lastY, event.x, event.y, paint)
            invalidate()
        }
        // Updated on every event, down included, so a new stroke's first segment starts at its own
        // down point and not at the end of the previous stroke.
        lastX = event.x
        lastY = event.y
        return true
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawBitmap(bitmap, 0f, 0f, null)
    }
}
