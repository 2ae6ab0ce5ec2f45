/*
 * Paints black over the whole view except the picture rectangle, hiding everything outside the
 * visible video. Setting a different picture redraws the view; a null picture draws nothing.
 */
package site.renroren.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

class VideoPictureMask(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var picture: PictureRect? = null
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        val picture = picture ?: return
        canvas.save()
        canvas.clipOutRect(
            picture.left.toFloat(),
            picture.top.toFloat(),
            (picture.left + picture.width).toFloat(),
            (picture.top + picture.height).toFloat(),
        )
        canvas.drawColor(Color.BLACK)
        canvas.restore()
    }
}
